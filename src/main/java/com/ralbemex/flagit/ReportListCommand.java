package com.ralbemex.flagit;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles the {@code /reports [page]} command.
 * <p>
 * Lists the stored player reports, newest first, one page at a time. Results are fetched
 * asynchronously to avoid blocking the main server thread.
 * </p>
 *
 */
public class ReportListCommand implements CommandExecutor {

    /** Number of reports shown on one page. */
    private static final int PER_PAGE = 10;

    /**
     * Executes the report list logic.
     *
     * @param sender  The source of the command.
     * @param command The command being executed.
     * @param label   The alias used for the command.
     * @param args    The command arguments (optional page number).
     * @return true always.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("flagit.view")) {
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        if (!DatabaseManager.isDatabaseStorage()) {
            sender.sendMessage(getMessage("storage-required"));
            return true;
        }

        // No argument means the first page. Pages below 1 are rejected here, so no negative
        // offset reaches the database.
        int page;
        try {
            page = args.length < 1 ? 1 : Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1) {
            sender.sendMessage(getMessage("list-usage"));
            return true;
        }

        int requestedPage = page;
        Bukkit.getScheduler().runTaskAsynchronously(Main.getInstance(), () -> {
            List<Report> reports = DatabaseManager.getReports(requestedPage, PER_PAGE);
            int total = DatabaseManager.getTotalReportCount();

            // Switch back to main thread for UI interactions
            Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                if (reports.isEmpty()) {
                    sender.sendMessage(getMessage("no-reports"));
                    return;
                }

                int pages = (total + PER_PAGE - 1) / PER_PAGE;
                sender.sendMessage("§6§l=== Reports (page " + requestedPage + "/" + pages + ") ===");
                for (Report report : reports) {
                    sender.sendMessage("§e#" + report.id() + " §f" + report.reported() + " §7by §e"
                            + report.reporter() + " §7[" + report.status() + "] §f" + report.reason());
                }
            });
        });

        return true;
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
