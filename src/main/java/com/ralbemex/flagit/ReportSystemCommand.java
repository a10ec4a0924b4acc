package com.ralbemex.flagit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Handles the administrative {@code /flagit} command and its subcommands.
 * <p>
 * This class provides administrative tools for managing the reporting system,
 * such as reloading configurations, changing report statuses, and purging old data.
 * </p>
 *
 */
public class ReportSystemCommand implements CommandExecutor, TabCompleter {

    /** List of valid status values for report management. */
    private static final List<String> VALID_STATUSES = List.of("open", "in_progress", "resolved", "dismissed");

    /**
     * Executes the administrative command logic.
     *
     * @param sender  The source of the command.
     * @param command The command which was executed.
     * @param label   The alias of the command.
     * @param args    The arguments passed to the command.
     * @return true always, as all subcommands are consumed by this handler.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Tab completion checks the same "flagit.admin" permission, so completions are offered
        // only to senders who may run the command.
        if (!sender.hasPermission("flagit.admin")) {
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        if (args.length < 1) {
            sendUsage(sender);
            return true;
        }

        // The subcommand is matched without regard to case, but the order of its arguments is
        // fixed by position.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                Main.getInstance().reloadConfig();
                // Only the database reload runs off the main thread. The config reload above runs
                // synchronously, so this confirmation is sent before the database reload has
                // finished.
                Bukkit.getScheduler().runTaskAsynchronously(Main.getInstance(), () -> {
                    DatabaseManager.reload();
                });
                sender.sendMessage(getMessage("config-reloaded"));
            }
            case "status" -> handleStatus(sender, args);
            case "purge" -> handlePurge(sender, args);
            default -> sendUsage(sender);
        }
        return true;
    }

    /**
     * Handles the status change subcommand.
     * Updates the resolution status of a specific report in the database.
     *
     * @param sender The source executing the command.
     * @param args   The arguments passed (status, reportId, newStatus).
     */
    private void handleStatus(CommandSender sender, String[] args) {
        // The status and purge subcommands both need database storage, and this check runs before
        // argument parsing. A misconfigured server therefore reports the storage requirement, even
        // when the arguments are also wrong.
        if (!DatabaseManager.isDatabaseStorage()) {
            sender.sendMessage(getMessage("storage-required"));
            return;
        }

        if (args.length < 3) {
            sender.sendMessage("§eUsage: /flagit status <id> <open|in_progress|resolved|dismissed>");
            return;
        }

        int id;
        try {
            id = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid report ID.");
            return;
        }

        // Statuses are checked in lower case, which matches VALID_STATUSES and the commands sent by
        // the chat buttons in ReportViewCommand. updateReportStatus stores them in upper case, as
        // the success message shows them.
        String status = args[2].toLowerCase();
        if (!VALID_STATUSES.contains(status)) {
            sender.sendMessage(getMessage("invalid-status"));
            return;
        }

        // The database update runs off the main thread. The reply is then scheduled back onto the
        // main thread with runTask, because Bukkit messaging is meant to run there. id and status
        // are effectively final, so the lambdas can capture them.
        Bukkit.getScheduler().runTaskAsynchronously(Main.getInstance(), () -> {
            // A false result is reported as "report-not-found". Any other cause of failure inside
            // updateReportStatus therefore reaches the sender as that same message.
            boolean success = DatabaseManager.updateReportStatus(id, status);
            Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                if (success) {
                    sender.sendMessage(getMessage("status-changed")
                            .replace("{id}", String.valueOf(id))
                            .replace("{status}", status.toUpperCase()));
                } else {
                    sender.sendMessage(getMessage("report-not-found").replace("{id}", String.valueOf(id)));
                }
            });
        });
    }

    /**
     * Handles the purge subcommand.
     * Deletes reports based on player name or age (days).
     *
     * @param sender The source executing the command.
     * @param args   The arguments passed (purge, type, value).
     */
    private void handlePurge(CommandSender sender, String[] args) {
        if (!DatabaseManager.isDatabaseStorage()) {
            sender.sendMessage(getMessage("storage-required"));
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(getMessage("purge-usage"));
            return;
        }

        // "old" is matched before the player branch. A player whose name is literally "old" cannot
        // be purged by name: "/flagit purge old" without days only shows the usage message.
        if (args[1].equalsIgnoreCase("old")) {
            if (args.length < 3) {
                sender.sendMessage(getMessage("purge-usage"));
                return;
            }

            int days;
            try {
                days = Integer.parseInt(args[2]);
                // Zero and negative day counts are rejected through the same catch as non-numeric
                // input, so every bad value produces one message.
                if (days < 1) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                sender.sendMessage("§cInvalid number of days.");
                return;
            }

            Bukkit.getScheduler().runTaskAsynchronously(Main.getInstance(), () -> {
                int count = DatabaseManager.purgeOldReports(days);
                Bukkit.getScheduler().runTask(Main.getInstance(), () ->
                        sender.sendMessage(getMessage("purge-success")
                                .replace("{count}", String.valueOf(count))));
            });
        } else {
            // Purge by player
            String playerName = args[1];
            Bukkit.getScheduler().runTaskAsynchronously(Main.getInstance(), () -> {
                int count = DatabaseManager.purgeReportsByPlayer(playerName);
                Bukkit.getScheduler().runTask(Main.getInstance(), () ->
                        sender.sendMessage(getMessage("purge-success")
                                .replace("{count}", String.valueOf(count))));
            });
        }
    }

    /**
     * Sends a list of available administrative commands to the sender.
     *
     * @param sender The source to send the usage to.
     */
    private void sendUsage(CommandSender sender) {
        sender.sendMessage("§6FlagIt Commands:");
        sender.sendMessage("§e/flagit reload §7- Reload the config");
        sender.sendMessage("§e/flagit status <id> <status> §7- Change report status");
        sender.sendMessage("§e/flagit purge <player> §7- Delete all reports for a player");
        sender.sendMessage("§e/flagit purge old <days> §7- Delete reports older than X days");
    }

    /**
     * Provides tab completion for administrative commands and status values.
     *
     * @param sender  The source of the command.
     * @param command The command being typed.
     * @param alias   The alias used.
     * @param args    The current argument context.
     * @return A list of suggestions for subcommands and parameters.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("flagit.admin")) return Collections.emptyList();

        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            // Only the first argument is lower-cased before matching, because the candidates are
            // already lower case.
            return List.of("reload", "status", "purge").stream()
                    .filter(s -> s.startsWith(partial))
                    .collect(Collectors.toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("purge")) {
            String partial = args[1].toLowerCase();
            List<String> options = new ArrayList<>(List.of("old"));
            // Online player names keep their case for insertion, so the filter lower-cases each
            // one before comparing. Offline players are not suggested, even though purging by name
            // accepts them.
            Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
            return options.stream()
                    .filter(s -> s.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("status")) {
            String partial = args[2].toLowerCase();
            return VALID_STATUSES.stream()
                    .filter(s -> s.startsWith(partial))
                    .collect(Collectors.toList());
        }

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
        // A missing key yields a visible placeholder instead of null. This keeps the later replace
        // calls from throwing.
        return msg != null ? msg : "§cMissing message: " + key;
    }
}
