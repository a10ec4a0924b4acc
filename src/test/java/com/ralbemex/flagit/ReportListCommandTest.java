package com.ralbemex.flagit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportListCommandTest {

    @TempDir
    Path root;

    @Test
    void reportsAreListedNewestFirstTenAPage() throws Exception {
        try (TestServer server = new TestServer(root, "storage: sqlite\n")) {
            try (Connection db = server.sqlite(); PreparedStatement insert = db.prepareStatement(
                    "INSERT INTO player_reports (reporter, reported, reason) VALUES ('Alex', ?, 'cheating')")) {
                for (int i = 1; i <= 11; i++) {
                    insert.setString(1, "Player" + i);
                    insert.executeUpdate();
                }
            }
            server.run("join Mod op", "join Alex");

            String first = server.run("Mod /reports");
            assertTrue(first.startsWith("[Mod] §6§l=== Reports (page 1/2) ===\n"
                    + "[Mod] §e#11 §fPlayer11 §7by §eAlex §7[OPEN] §fcheating\n"), first);
            assertTrue(first.endsWith("[Mod] §e#2 §fPlayer2 §7by §eAlex §7[OPEN] §fcheating\n"), first);
            assertEquals(11, first.lines().count(), first);
            server.expect("Mod /reports 2", "=== Reports (page 2/2) ===\n[Mod] §e#1 §fPlayer1 §7by §eAlex");

            server.expect("Mod /reports x", "[Mod] §eUsage: /reports [page]");
            server.expect("Mod /reports 0", "[Mod] §eUsage: /reports [page]");
            server.expect("Mod /reports 3", "[Mod] §7No reports on that page.");
            server.expect("Alex /reports", "[Alex] §cYou don't have permission");
        }
    }

    @Test
    void listNeedsDatabaseStorage() throws Exception {
        try (TestServer server = new TestServer(root, "storage: file\n")) {
            server.run("join Mod op");
            server.expect("Mod /reports", "[Mod] §cThis needs database storage");
        }
    }
}
