package com.ralbemex.flagit;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Handles real-time notifications to staff members.
 * <p>
 * This class broadcasts various types of alerts (player reports, bug reports,
 * and threshold alerts) to all online players with the configured staff
 * permission.
 * </p>
 *
 */
public class StaffNotifier {

    /**
     * Notifies staff about a new player report.
     * Includes a clickable button for quick access to report details if the report
     * ID is positive.
     *
     * @param reporter The name of the player who filed the report.
     * @param reported The name of the player being reported.
     * @param reason   The reason provided for the report.
     * @param reportId The database ID of the report (used for interactive
     *                 buttons).
     */
    public static void notifyPlayerReport(String reporter, String reported, String reason, int reportId) {
        Main plugin = Main.getInstance();
        // Player reports and bug reports share the staff-notify switch. The threshold alert below
        // uses auto-notify.enabled instead, while still reusing the staff-notify permission.
        if (!plugin.getConfig().getBoolean("staff-notify.enabled", true)) return;

        String perm = plugin.getConfig().getString("staff-notify.permission", "flagit.staff");
        // Placeholders are filled once, before the loop, so each staff member receives the same
        // string. The replace calls throw if any argument is null.
        String msg = getMessage("staff-notify")
                .replace("{reporter}", reporter)
                .replace("{reported}", reported)
                .replace("{reason}", reason);

        // Staff are selected again on every call by permission, so recipients reflect who is
        // online and permitted at that moment.
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (!staff.hasPermission(perm)) continue;

            // A reportId of zero or less marks a report with no database ID. Those staff members
            // get plain text, because a view button would run /reportview with an invalid ID.
            if (reportId > 0) {
                // Add clickable view button for report ID
                TextComponent text = new TextComponent(msg + " ");
                TextComponent viewBtn = new TextComponent("§b[View #" + reportId + "]");
                viewBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/reportview " + reportId));
                viewBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder("§7Click to view report details").create()));
                // The message and the button go out as one chat line of two components. The
                // trailing space in the text keeps them apart.
                staff.spigot().sendMessage(new BaseComponent[]{text, viewBtn});
            } else {
                staff.sendMessage(msg);
            }
        }
    }

    /**
     * Notifies staff about a new bug report submitted by a player.
     *
     * @param reporter    The name of the player who filed the bug report.
     * @param description The bug description.
     */
    public static void notifyBugReport(String reporter, String description) {
        Main plugin = Main.getInstance();
        if (!plugin.getConfig().getBoolean("staff-notify.enabled", true)) return;

        String perm = plugin.getConfig().getString("staff-notify.permission", "flagit.staff");
        String msg = getMessage("bug-staff-notify")
                .replace("{reporter}", reporter)
                .replace("{description}", description);

        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.hasPermission(perm)) {
                staff.sendMessage(msg);
            }
        }
    }

    /**
     * Broadcasts an alert when a player reaches the report threshold.
     *
     * @param reported The name of the player who reached the threshold.
     * @param count    The total number of reports they have at that time.
     */
    public static void notifyThreshold(String reported, int count) {
        Main plugin = Main.getInstance();
        // Both settings default to true, so when the keys are missing from the config,
        // notifications stay enabled.
        if (!plugin.getConfig().getBoolean("auto-notify.enabled", true)) return;

        // The same permission node as the other alerts is used here, so the threshold alert
        // reaches the same staff audience even though its switch is separate.
        String perm = plugin.getConfig().getString("staff-notify.permission", "flagit.staff");
        String msg = getMessage("auto-notify-alert")
                .replace("{reported}", reported)
                .replace("{count}", String.valueOf(count));

        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.hasPermission(perm)) {
                staff.sendMessage(msg);
            }
        }
    }

    /**
     * Retrieves a message from the configuration.
     *
     * @param key The key for the message in the "messages" section.
     * @return The configured message, or a fallback naming the missing key.
     */
    private static String getMessage(String key) {
        String msg = Main.getInstance().getConfig().getString("messages." + key);
        return msg != null ? msg : "§cMissing message: " + key;
    }
}
