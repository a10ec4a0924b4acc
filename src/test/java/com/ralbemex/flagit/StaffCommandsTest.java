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

/** The staff jobs on SQLite storage, with two reports against Bob made by /report. */
class StaffCommandsTest {

    @TempDir
    Path root;

    private TestServer serverWithReports(String config) throws Exception {
        TestServer server = new TestServer(root, config);
        server.run("join Alex", "join Bob", "join Cara", "join Mod op", "join Helper op -flagit.admin",
                "Alex /report Bob flying over the spawn", "Cara /report Bob x-ray");
        return server;
    }

    @Test
    void reportViewShowsDetailsTotalAndStatusButtonsForAdmins() throws Exception {
        try (TestServer server = serverWithReports("storage: sqlite\n")) {
            server.expect("Mod /reportview 1", "[Mod] §6§l=== Report #1 ===\n[Mod] §7Reporter: §eAlex\n"
                            + "[Mod] §7Reported: §eBob\n[Mod] §7Category: §bother\n[Mod] §7Reason: §fflying over the spawn\n"
                            + "[Mod] §7Status: §aOPEN\n",
                    "[Mod] §7Total Reports Against Bob: §e2",
                    "[Mod] §a[OPEN] {/flagit status 1 open} §e[IN PROGRESS] {/flagit status 1 in_progress} "
                            + "§2[RESOLVED] {/flagit status 1 resolved} §8[DISMISSED] {/flagit status 1 dismissed}");
            String helper = server.run("Helper /reportview 2");
            assertTrue(helper.contains("[Helper] §7Reason: §fx-ray"), helper);
            assertFalse(helper.contains("{/flagit status"), helper);

            server.expect("Mod /reportview", "[Mod] §eUsage: /reportview <id>");
            server.expect("Mod /reportview one", "[Mod] §eUsage: /reportview <id>");
            server.expect("Mod /reportview 9", "[Mod] §cReport #9 not found.");
            server.expect("Alex /reportview 1", "[Alex] §cYou don't have permission");
        }
        try (TestServer server = new TestServer(root, "storage: file\n")) {
            server.run("join Mod op");
            server.expect("Mod /reportview 1", "[Mod] §cThis needs database storage");
        }
    }

    @Test
    void statusChangeShowsInReportView() throws Exception {
        try (TestServer server = serverWithReports("storage: sqlite\n")) {
            server.expect("Mod /flagit status 1 Resolved", "[Mod] §aReport #1 is now RESOLVED.");
            server.expect("Mod /reportview 1", "[Mod] §7Status: §2RESOLVED");
            server.expect("Mod /flagit status 1 done", "[Mod] §cInvalid status.");
            server.expect("Mod /flagit status 9 open", "[Mod] §cReport #9 not found.");
            server.expect("Alex /flagit status 1 open", "[Alex] §cYou don't have permission");
        }
    }

    @Test
    void purgeDeletesByPlayerAndByAge() throws Exception {
        try (TestServer server = serverWithReports("storage: sqlite\n")) {
            server.run("Mod /report Alex spamming");
            try (Connection db = server.sqlite()) {
                db.createStatement().executeUpdate(
                        "UPDATE player_reports SET timestamp = datetime('now', '-40 days') WHERE id = 3");
            }
            server.expect("Mod /flagit purge old 30", "[Mod] §aDeleted 1 reports.");
            server.expect("Mod /flagit purge old 0", "[Mod] §cInvalid number of days.");
            server.expect("Mod /flagit purge old", "[Mod] §eUsage: /flagit purge");
            server.expect("Mod /flagit purge Bob", "[Mod] §aDeleted 2 reports.");
            try (Connection db = server.sqlite();
                 ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM player_reports")) {
                assertEquals(0, rs.getInt(1));
            }
        }
    }

    @Test
    void reloadAppliesChangedSettingsAndReconnects() throws Exception {
        try (TestServer server = new TestServer(root, "storage: file\n")) {
            server.run("join Mod op");
            server.expect("Mod /reportview 1", "[Mod] §cThis needs database storage");
            Files.writeString(server.dataFolder.resolve("config.yml"), "storage: sqlite\n");
            server.expect("Mod /flagit reload", "[Mod] §aFlagIt config reloaded.", "[FlagIt] INFO: Connected to SQLITE!");
            server.expect("Mod /reportview 1", "[Mod] §cReport #1 not found.");
        }
    }

    @Test
    void flagitTabCompletion() throws Exception {
        try (TestServer server = new TestServer(root, "storage: file\n")) {
            server.run("join Alex", "join Mod op");
            server.expect("tab Mod /flagit ", "[Mod] [reload, status, purge]");
            server.expect("tab Mod /flagit purge ", "[Mod] [old, Alex, Mod]");
            server.expect("tab Mod /flagit purge a", "[Mod] [Alex]");
            server.expect("tab Mod /flagit status 1 ", "[Mod] [open, in_progress, resolved, dismissed]");
            server.expect("tab Alex /flagit ", "[Alex] []");
        }
    }

    @Test
    void unopenableSqliteFallsBackToFileAndUnreachableMysqlStaysMysql() throws Exception {
        try (TestServer server = new TestServer(root, "storage: sqlite\nsqlite:\n  file: missing/reports.db\n")) {
            server.run("join Mod op");
            server.expect("Mod /reportview 1", "[Mod] §cThis needs database storage");
        }
        try (TestServer server = new TestServer(root, "storage: mysql\nmysql:\n  host: localhost\n  port: 1\n")) {
            server.run("join Mod op");
            server.expect("Mod /reportview 1", "[Mod] §cReport #1 not found.");
        }
    }
}
