package com.ralbemex.flagit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.Server;

/**
 * The stand-in server in-process, loading the plug-in from target/classes as it loads a jar, with
 * its data folder in a test's temporary folder and the given settings in its config.yml.
 */
class TestServer implements AutoCloseable {

    final Path dataFolder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Server server;
    private int read;

    TestServer(Path root, String config) throws Exception {
        dataFolder = root.resolve("plugins/FlagIt");
        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve("config.yml"), config);
        server = new Server(new File("target/classes"), root.toFile(),
                new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Types the lines and returns what was printed since the last call. */
    String run(String... lines) throws Exception {
        for (String line : lines) {
            server.run(line);
        }
        String all = output.toString(StandardCharsets.UTF_8);
        String printed = all.substring(read);
        read = all.length();
        return printed;
    }

    /** Types one line and checks that what it printed holds each expected text. */
    void expect(String line, String... expected) throws Exception {
        String printed = run(line);
        for (String text : expected) {
            assertTrue(printed.contains(text), line + " printed:\n" + printed + "\nnot: " + text);
        }
    }

    Connection sqlite() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + dataFolder.resolve("reports.db"));
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
