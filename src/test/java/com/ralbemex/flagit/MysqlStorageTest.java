package com.ralbemex.flagit;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The report flow on MySQL storage, against the MariaDB server and database that .ci/run sets up. */
class MysqlStorageTest {

    private static final String SETTINGS = "storage: mysql\nmysql:\n  host: localhost\n  port: 3306\n"
            + "  database: flagit_test\n  username: flagit\n  password: flagit\n";

    @TempDir
    Path root;

    @Test
    void reportFlowOnMysql() throws Exception {
        try (Connection db = database()) {
            db.createStatement().execute("DROP TABLE IF EXISTS player_reports, bug_reports");
        }
        try (TestServer server = new TestServer(root, SETTINGS)) {
            server.run("join Alex", "join Bob", "join Mod op");
            server.expect("Alex /report Bob flying", "[Mod] §c[Report] §eAlex §7reported §eBob§7: §fflying §b[View #1] {/reportview 1}",
                    "[Discord #global] Total Reports Against Bob: 1");
            server.expect("Mod /flagit status 1 resolved", "[Mod] §aReport #1 is now RESOLVED.");
            server.expect("Mod /reportview 1", "[Mod] §7Reason: §fflying", "[Mod] §7Status: §2RESOLVED");
            server.expect("Mod /reports", "[Mod] §e#1 §fBob §7by §eAlex §7[RESOLVED] §fflying");
            try (Connection db = database()) {
                db.createStatement().executeUpdate("UPDATE player_reports SET timestamp = NOW() - INTERVAL 40 DAY");
            }
            server.run("Mod /report Bob x-ray");
            server.expect("Mod /flagit purge old 30", "[Mod] §aDeleted 1 reports.");
            server.expect("Mod /flagit purge Bob", "[Mod] §aDeleted 1 reports.");
            server.expect("Mod /flagit reload", "[FlagIt] INFO: Connected to MYSQL!");
            server.expect("Mod /reportview 2", "[Mod] §cReport #2 not found.");
        }
    }

    private static Connection database() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/flagit_test", "flagit", "flagit");
    }
}
