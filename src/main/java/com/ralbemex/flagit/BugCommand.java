/*
 * Handles the player bug-report command. It checks the sender, permission, arguments and cooldown
 * in turn, joins the arguments into one line and rejects text over the configured length. It then
 * passes the report to ReportLogger on the calling thread and to DatabaseManager and
 * DiscordMessenger on an async task, which schedules StaffNotifier back on the main thread. The
 * cooldown starts once the report is accepted and does not wait for storage or Discord.
 */
package com.ralbemex.flagit;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BugCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are turned away first, because the report needs a player name, UUID
        // and world.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(getMessage("players-only"));
            return true;
        }

        if (!player.hasPermission("flagit.bugreport")) {
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(getMessage("bug-usage"));
            return true;
        }

        // The cooldown is checked only after the usage check, so a mistyped command neither starts
        // nor consumes one.
        if (CooldownManager.isOnCooldown(CooldownManager.Type.BUG, player.getUniqueId())) {
            int seconds = CooldownManager.getSecondsLeft(CooldownManager.Type.BUG, player.getUniqueId());
            sender.sendMessage(getMessage("on-cooldown")
                    .replace("{seconds}", String.valueOf(seconds)));
            return true;
        }

        // Arguments are joined with single spaces. sanitize keeps the length the same, so the
        // limit below applies to the text as typed.
        String description = sanitize(String.join(" ", args));
        // Falls back to 500 characters when max-reason-length is unset.
        int maxLength = Main.getInstance().getConfig().getInt("max-reason-length", 500);
        if (description.length() > maxLength) {
            sender.sendMessage(getMessage("reason-too-long")
                    .replace("{max}", String.valueOf(maxLength)));
            return true;
        }

        String reporter = player.getName();
        String uuid = player.getUniqueId().toString();
        String world = player.getWorld().getName();

        ReportLogger.logBugReport(reporter, description);

        // Database + Discord (async); return to main thread for the staff notification.
        Bukkit.getScheduler().runTaskAsynchronously(Main.getInstance(), () -> {
            DatabaseManager.saveBugReport(reporter, description);
            DiscordMessenger.sendBugReport(reporter, uuid, world, description);
            Bukkit.getScheduler().runTask(Main.getInstance(), () ->
                    StaffNotifier.notifyBugReport(reporter, description));
        });

        // Reached only when every check has passed, so rejected attempts never start a cooldown.
        CooldownManager.setCooldown(CooldownManager.Type.BUG, player.getUniqueId());
        sender.sendMessage(getMessage("bug-submitted"));
        return true;
    }

    /**
     * Replaces each line feed, carriage return and tab one-for-one with a space, so "a\nb" becomes
     * "a b" and the report stays on one line.
     */
    static String sanitize(String input) {
        return input
                .replace("\n", " ")
                .replace("\r", " ")
                .replace("\t", " ");
    }

    private String getMessage(String key) {
        String msg = Main.getInstance().getConfig().getString("messages." + key);
        // A missing key still gives a visible reply, prefixed with §c (red in Minecraft
        // formatting).
        return msg != null ? msg : "\u00A7cMissing message: " + key;
    }
}
