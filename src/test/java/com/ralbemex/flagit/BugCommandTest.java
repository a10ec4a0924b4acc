package com.ralbemex.flagit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BugCommandTest {

    @TempDir
    Path root;

    @Test
    void bugReportReachesPlayerStaffDiscordLogAndDatabase() throws Exception {
        try (TestServer server = new TestServer(root, "storage: sqlite\nstaff-role-id: '42'\n")) {
            server.run("join Alex", "join Mod op");
            server.expect("Alex /bug the door\tat spawn is stuck",
                    "[Alex] §aThank you! Your bug report",
                    "[Mod] §6[Bug] §eAlex§7: §fthe door at spawn is stuck",
                    "[Discord #global] <@&42>",
                    "[Discord #global] 🐛 BUG REPORT",
                    "[Discord #global] Description: the door at spawn is stuck");

            String log = Files.readString(server.dataFolder.resolve("reports.log"));
            assertTrue(log.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] \\[BUG] Alex: the door at spawn is stuck\\R"), log);
            try (Connection db = server.sqlite();
                 ResultSet rs = db.createStatement().executeQuery("SELECT reporter, description FROM bug_reports")) {
                assertTrue(rs.next());
                assertEquals("Alex", rs.getString(1));
                assertEquals("the door at spawn is stuck", rs.getString(2));
            }
        }
    }

    @Test
    void rejectedBugReportsStartNoCooldown() throws Exception {
        try (TestServer server = new TestServer(root, "storage: file\nmax-reason-length: 10\n")) {
            server.run("join Alex", "join Eve -flagit.bugreport");
            server.expect("Alex /bug", "[Alex] §eUsage: /bug");
            server.expect("console /bug hello", "[console] §cOnly players");
            server.expect("Eve /bug hello", "[Eve] §cYou don't have permission");
            server.expect("Alex /bug 12345\t78901", "[Alex] §cYour report is too long (at most 10 characters)");
            server.expect("Alex /bug 12345\t7890", "[Alex] §aThank you!");
            server.expect("Alex /bug again", "[Alex] §cPlease wait 30 seconds");
        }
    }
}
