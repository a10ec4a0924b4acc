package com.ralbemex.flagit;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ReportCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(getMessage("players-only"));
            return true;
        }

        if (!player.hasPermission("flagit.report")) {
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(getMessage("report-usage"));
            return true;
        }

        // Only online players can be reported, so their UUID and world are known for the embed.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(getMessage("player-not-found").replace("{player}", args[0]));
            return true;
        }

        if (CooldownManager.isOnCooldown(CooldownManager.Type.REPORT, player.getUniqueId())) {
            int seconds = CooldownManager.getSecondsLeft(CooldownManager.Type.REPORT, player.getUniqueId());
            sender.sendMessage(getMessage("on-cooldown")
                    .replace("{seconds}", String.valueOf(seconds)));
            return true;
        }

        // The reason is everything after the player's name, sanitized and length-checked as a bug
        // description is.
        String reason = BugCommand.sanitize(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        int maxLength = Main.getInstance().getConfig().getInt("max-reason-length", 500);
        if (reason.length() > maxLength) {
            sender.sendMessage(getMessage("reason-too-long")
                    .replace("{max}", String.valueOf(maxLength)));
            return true;
        }

        String reporter = player.getName();
        String reporterUUID = player.getUniqueId().toString();
        String reporterWorld = player.getWorld().getName();
        String reported = target.getName();
        String reportedUUID = target.getUniqueId().toString();
        String reportedWorld = target.getWorld().getName();
        int threshold = Main.getInstance().getConfig().getInt("auto-notify.threshold", 5);

        // The file log is written synchronously, before the async work, so it does not depend on
        // the database or Discord succeeding.
        ReportLogger.logPlayerReport(reporter, reported, reason);

        // Database + Discord (async); return to main thread for the staff notifications.
        Bukkit.getScheduler().runTaskAsynchronously(Main.getInstance(), () -> {
            int id = DatabaseManager.savePlayerReport(reporter, reported, reason, null);
            int count = DatabaseManager.getReportCount(reported);
            DiscordMessenger.sendPlayerReport(reporter, reporterUUID, reporterWorld,
                    reported, reportedUUID, reportedWorld, reason, null, count);
            Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                StaffNotifier.notifyPlayerReport(reporter, reported, reason, id);
                // File storage counts 0, so the threshold alert needs database storage.
                if (count >= threshold) {
                    StaffNotifier.notifyThreshold(reported, count);
                }
            });
        });

        // As with bug reports, only an accepted report starts the cooldown.
        CooldownManager.setCooldown(CooldownManager.Type.REPORT, player.getUniqueId());
        sender.sendMessage(getMessage("report-submitted").replace("{player}", reported));
        return true;
    }

    private String getMessage(String key) {
        String msg = Main.getInstance().getConfig().getString("messages." + key);
        return msg != null ? msg : "\u00A7cMissing message: " + key;
    }
}
