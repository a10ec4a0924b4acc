package com.ralbemex.flagit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Appends one dated line per report to {@code reports.log} in the data folder, whatever the
 * storage, so every report is kept even when the database or Discord fails.
 */
public class ReportLogger {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Logs a bug report.
     *
     * @param reporter    The name of the player who filed the bug report.
     * @param description The sanitized bug description.
     */
    public static void logBugReport(String reporter, String description) {
        write("[BUG] " + reporter + ": " + description);
    }

    /**
     * Logs a player report.
     *
     * @param reporter The name of the player who filed the report.
     * @param reported The name of the reported player.
     * @param reason   The sanitized reason.
     */
    public static void logPlayerReport(String reporter, String reported, String reason) {
        write("[REPORT] " + reporter + " -> " + reported + ": " + reason);
    }

    /**
     * Writes one line. A failure is logged as a warning and never reaches the command.
     *
     * @param entry The report's text, without the date.
     */
    private static synchronized void write(String entry) {
        Path file = Main.getInstance().getDataFolder().toPath().resolve("reports.log");
        String line = "[" + LocalDateTime.now().format(DATE_FORMAT) + "] " + entry + System.lineSeparator();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Main.getInstance().getLogger().warning("Failed to write report log: " + e.getMessage());
        }
    }
}
