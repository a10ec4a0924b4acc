package com.ralbemex.flagit;

import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles the {@code /reportview <id>} command.
 * <p>
 * Allows staff to view the full details of a specific report.
 * Results are fetched asynchronously to avoid blocking the main server thread.
 * </p>
 *
 */
public class ReportViewCommand implements CommandExecutor, TabCompleter {

    /**
     * Executes the report view logic.
     *
     * @param sender  The source of the command.
     * @param command The command being executed.
     * @param label   The alias used for the command.
     * @param args    The command arguments (report ID).
     * @return true always.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("flagit.view")) {
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        // This check comes before the ID is parsed, so without database storage every invocation
        // gets the storage message, whatever the arguments.
        if (!DatabaseManager.isDatabaseStorage()) {
            sender.sendMessage(getMessage("storage-required"));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(getMessage("view-usage"));
            return true;
        }

        int id;
        try {
            id = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            // A non-numeric ID shows the usage message, not a separate invalid-ID message.
            sender.sendMessage(getMessage("view-usage"));
            return true;
        }

        // Run database lookup asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(Main.getInstance(), () -> {
            Report report = DatabaseManager.getReportById(id);
            int totalReports = report != null ? DatabaseManager.getReportCount(report.reported()) : 0;

            // Switch back to main thread for UI interactions
            Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                if (report == null) {
                    sender.sendMessage(getMessage("report-not-found").replace("{id}", String.valueOf(id)));
                    return;
                }

                String statusColor = getStatusColor(report.status());

                sender.sendMessage("§6§l=== Report #" + report.id() + " ===");
                sender.sendMessage("§7Reporter: §e" + report.reporter());
                sender.sendMessage("§7Reported: §e" + report.reported());
                // Category is optional and its line is left out when it is null. The other fields
                // are printed as they are, so a null shows as the text "null".
                if (report.category() != null) {
                    sender.sendMessage("§7Category: §b" + report.category());
                }
                sender.sendMessage("§7Reason: §f" + report.reason());
                sender.sendMessage("§7Status: " + statusColor + report.status());
                // The timestamp is printed with its own string form. No date formatting is done
                // here.
                sender.sendMessage("§7Date: §e" + report.timestamp());
                sender.sendMessage("§7Total Reports Against " + report.reported() + ": §e" + totalReports);
                sender.sendMessage("");

                // Add status change buttons for players who have admin permission
                if (sender instanceof Player p && sender.hasPermission("flagit.admin")) {
                    TextComponent buttons = new TextComponent("");
                    buttons.addExtra(createStatusButton(id, "OPEN", "§a"));
                    buttons.addExtra(new TextComponent(" "));
                    buttons.addExtra(createStatusButton(id, "IN_PROGRESS", "§e"));
                    buttons.addExtra(new TextComponent(" "));
                    buttons.addExtra(createStatusButton(id, "RESOLVED", "§2"));
                    buttons.addExtra(new TextComponent(" "));
                    buttons.addExtra(createStatusButton(id, "DISMISSED", "§8"));

                    p.spigot().sendMessage(buttons);
                }

                sender.sendMessage("§6§l========================");
            });
        });

        return true;
    }

    /**
     * Creates an interactive chat button to change a report's status.
     *
     * @param reportId  The ID of the report.
     * @param status    The target status value.
     * @param color     The color code to use for display.
     * @return A TextComponent containing the button text and click/hover events.
     */
    private TextComponent createStatusButton(int reportId, String status, String color) {
        // Underscores become spaces only in the label and hover text, for example "IN_PROGRESS"
        // shows as "[IN PROGRESS]".
        String displayName = status.replace("_", " ");
        TextComponent btn = new TextComponent(color + "[" + displayName + "]");
        btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
            "/flagit status " + reportId + " " + status.toLowerCase()));
        btn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder("§7Set status to " + displayName).create()));
        return btn;
    }

    /**
     * Gets the associated color code for a report status.
     *
     * @param status The report status string.
     * @return The color prefix (e.g., "§a" for open).
     */
    private String getStatusColor(String status) {
        if (status == null) return "§7";
        // Matching ignores case, so stored lower-case statuses get the same colours as the
        // buttons. Unknown values and null fall back to gray.
        return switch (status.toUpperCase()) {
            case "OPEN" -> "§a";
            case "IN_PROGRESS" -> "§e";
            case "RESOLVED" -> "§2";
            case "DISMISSED" -> "§8";
            default -> "§7";
        };
    }

    /**
     * No tab completion is provided for this command.
     *
     * @return An empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }

    /**
     * Retrieves a message from the configuration.
     *
     * @param key The key for the message in the "messages" section.
     * @return The configured message, or a fallback naming the missing key.
     */
    private String getMessage(String key) {
        String msg = Main.getInstance().getConfig().getString("messages." + key);
        return msg != null ? msg : "§cMissing message: " + key;
    }
}
