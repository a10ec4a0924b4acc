package com.ralbemex.flagit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportCommandTest {

    @TempDir
    Path root;

    @Test
    void playerReportIsStoredAnnouncedAndAlertsAtThreshold() throws Exception {
        try (TestServer server = new TestServer(root, "storage: sqlite\nauto-notify:\n  threshold: 2\n")) {
            server.run("join Alex", "join Bob", "join Cara", "join Mod op");
            String first = server.run("Alex /report Bob flying over\tthe spawn");
            for (String text : new String[]{
                    "[Alex] §aThank you! Your report against Bob",
                    "[Mod] §c[Report] §eAlex §7reported §eBob§7: §fflying over the spawn §b[View #1] {/reportview 1}",
                    "[Discord #global] 🚨 PLAYER REPORT",
                    "[Discord #global] Reported World: world",
                    "[Discord #global] Total Reports Against Bob: 1"}) {
                assertTrue(first.contains(text), first);
            }
            assertFalse(first.contains("[Alert]"), first);

            server.expect("Cara /report Bob x-ray",
                    "[View #2] {/reportview 2}",
                    "[Discord #global] Total Reports Against Bob: 2",
                    "[Mod] §4[Alert] §eBob §chas been reported 2 times!");

            assertTrue(Files.readString(server.dataFolder.resolve("reports.log"))
                    .contains("[REPORT] Alex -> Bob: flying over the spawn"));
            try (Connection db = server.sqlite();
                 ResultSet rs = db.createStatement().executeQuery(
                         "SELECT reporter, reported, reason, category, status FROM player_reports WHERE id = 1")) {
                assertTrue(rs.next());
                assertEquals("Alex Bob flying over the spawn other OPEN", String.join(" ", rs.getString(1),
                        rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)));
            }
        }
    }

    @Test
    void rejectedReportsAndReportCooldownLeavesBugsOpen() throws Exception {
        try (TestServer server = new TestServer(root, "storage: file\n")) {
            server.run("join Alex", "join Bob");
            server.expect("Alex /report Bob", "[Alex] §eUsage: /report <player> <reason>");
            server.expect("Alex /report Nobody griefing", "[Alex] §cPlayer Nobody is not online.");
            server.expect("Alex /report Bob griefing", "[Alex] §aThank you!");
            server.expect("Alex /report Bob again", "[Alex] §cPlease wait 30 seconds");
            server.expect("Alex /bug the door is stuck", "[Alex] §aThank you! Your bug report");
        }
    }
}
