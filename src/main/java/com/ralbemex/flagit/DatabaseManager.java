/*
 * Stores player and bug reports in SQLite or MySQL through one shared JDBC connection, or stores
 * nothing when file storage is chosen. connect, or reload, picks the storage type from config and
 * opens the connection and tables. Each public query then takes LOCK and calls ready() to confirm
 * or reopen the connection. On failure it logs and returns a neutral value (-1, 0, false, null or
 * an empty list) instead of throwing. Errors from reopening the connection are logged at most once
 * a minute.
 */
package com.ralbemex.flagit;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class DatabaseManager {

    public enum StorageType {
        FILE,
        SQLITE,
        MYSQL
    }

    /**
     * Guards the connection, storage-type changes and lastConnectionErrorLog. Java monitors are
     * reentrant, so reload can call connect while already holding it.
     */
    private static final Object LOCK = new Object();
    private static final long ERROR_LOG_INTERVAL_MS = 60_000L;

    /**
     * Volatile so isConnected and getStorageType can read without taking LOCK.
     */
    private static volatile Connection connection;
    private static volatile StorageType storageType = StorageType.FILE;
    /**
     * Read and written only while LOCK is held, so it need not be volatile.
     */
    private static long lastConnectionErrorLog;

    public static StorageType getStorageType() {
        return storageType;
    }

    public static void connect() {
        synchronized (LOCK) {
            Main plugin = Main.getInstance();

            String storageStr = plugin.getConfig().getString("storage", null);

            // An explicit storage key wins. It is matched case-insensitively, so "SQLite" selects
            // SQLITE, and any unknown value selects FILE.
            if (storageStr != null) {
                switch (storageStr.toLowerCase()) {
                    case "mysql" -> storageType = StorageType.MYSQL;
                    case "sqlite" -> storageType = StorageType.SQLITE;
                    default -> storageType = StorageType.FILE;
                }
            } else if (plugin.getConfig().getBoolean("mysql.enabled", false)) {
                storageType = StorageType.MYSQL;
            } else {
                storageType = StorageType.FILE;
            }

            if (storageType == StorageType.FILE) {
                plugin.getLogger().info("Using file-based logging (no database).");
                // No connection is opened, so ready() returns false and every query method returns
                // its neutral value.
                return;
            }

            try {
                openConnection();
                createTables();
                plugin.getLogger().info("Connected to " + storageType + "!");
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to connect to " + storageType + ": " + e.getMessage());
                // SQLite falls back to file-based logging. MySQL is kept so that
                // ensureConnection() reconnects on the next operation.
                if (storageType == StorageType.SQLITE) {
                    plugin.getLogger().info("Falling back to file-based logging.");
                    storageType = StorageType.FILE;
                } else {
                    plugin.getLogger().warning("Reports will not be stored until MySQL is reachable. "
                            + "The connection is retried on every database operation.");
                }
            }
        }
    }

    public static void reload() {
        synchronized (LOCK) {
            // Close the old connection and reset the error throttle before reconnecting.
            closeQuietly();
            // Zeroing the throttle means the first connection error after a reload is logged at
            // once, instead of being hidden by the previous minute's window.
            lastConnectionErrorLog = 0L;
            connect();
        }
    }

    /**
     * Anything other than SQLITE opens MySQL, and callers reach this only for SQLITE or MYSQL.
     */
    private static void openConnection() throws Exception {
        if (storageType == StorageType.SQLITE) {
            connectSQLite();
        } else {
            connectMySQL();
        }
    }

    private static void connectSQLite() throws Exception {
        // Loads the driver by name. A missing driver throws here, and connect then falls back to
        // file storage.
        Class.forName("org.sqlite.JDBC");

        File dataFolder = Main.getInstance().getDataFolder();
        // The data folder must exist before SQLite can create the database file in it.
        if (!dataFolder.exists()) dataFolder.mkdirs();

        // The file name is resolved inside the plugin's data folder and defaults to reports.db.
        String fileName = Main.getInstance().getConfig().getString("sqlite.file", "reports.db");
        String path = new File(dataFolder, fileName).getAbsolutePath();

        connection = DriverManager.getConnection("jdbc:sqlite:" + path);
    }

    private static void connectMySQL() throws SQLException {
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            // Wrapped so the method only throws SQLException.
            throw new SQLException("MySQL JDBC driver is not on the classpath", e);
        }

        Main plugin = Main.getInstance();
        String host = plugin.getConfig().getString("mysql.host", "localhost");
        String port = plugin.getConfig().getString("mysql.port", "3306");
        String database = plugin.getConfig().getString("mysql.database", "reportsystem");
        String username = plugin.getConfig().getString("mysql.username", "root");
        String password = plugin.getConfig().getString("mysql.password", "");

        // The 5-second connect timeout and 30-second socket timeout cap how long a call can block
        // while holding LOCK.
        connection = DriverManager.getConnection(
                "jdbc:mysql://" + host + ":" + port + "/" + database +
                        "?autoReconnect=true&useSSL=false&allowPublicKeyRetrieval=true" +
                        "&connectTimeout=5000&socketTimeout=30000",
                username, password
        );
    }

    /**
     * Every statement uses IF NOT EXISTS, so this runs again on each reconnect and leaves existing
     * tables and rows in place.
     */
    private static void createTables() throws SQLException {
        if (storageType == StorageType.SQLITE) {
            // SQLite accepts no INDEX clause inside CREATE TABLE, so the index on reported is a
            // separate statement here but inline in the MySQL branch.
            executeSql(
                    "CREATE TABLE IF NOT EXISTS player_reports (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "reporter TEXT NOT NULL," +
                            "reported TEXT NOT NULL," +
                            "reason TEXT NOT NULL," +
                            "category TEXT DEFAULT 'other'," +
                            "status TEXT DEFAULT 'OPEN'," +
                            "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP" +
                            ");",
                    "CREATE INDEX IF NOT EXISTS idx_reported ON player_reports(reported);",
                    "CREATE TABLE IF NOT EXISTS bug_reports (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "reporter TEXT NOT NULL," +
                            "description TEXT NOT NULL," +
                            "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP" +
                            ");"
            );
        } else {
            // reporter and reported are VARCHAR(16), the Minecraft player-name length limit.
            executeSql(
                    "CREATE TABLE IF NOT EXISTS player_reports (" +
                            "id INT AUTO_INCREMENT PRIMARY KEY," +
                            "reporter VARCHAR(16) NOT NULL," +
                            "reported VARCHAR(16) NOT NULL," +
                            "reason TEXT NOT NULL," +
                            "category VARCHAR(32) DEFAULT 'other'," +
                            "status VARCHAR(16) DEFAULT 'OPEN'," +
                            "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP," +
                            "INDEX idx_reported (reported)" +
                            ");",
                    "CREATE TABLE IF NOT EXISTS bug_reports (" +
                            "id INT AUTO_INCREMENT PRIMARY KEY," +
                            "reporter VARCHAR(16) NOT NULL," +
                            "description TEXT NOT NULL," +
                            "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP" +
                            ");"
            );
        }
    }

    private static void executeSql(String... statements) throws SQLException {
        // All statements share one Statement and run in order. The first failure throws and skips
        // the rest.
        try (Statement stmt = connection.createStatement()) {
            for (String sql : statements) {
                stmt.execute(sql);
            }
        }
    }

    /**
     * Returns whether a usable connection exists, reopening it if it was closed or has gone
     * stale. Must be called while holding {@link #LOCK}.
     */
    private static boolean ensureConnection() {
        try {
            // SQLite connections are not validated; only MySQL connections are checked for staleness.
            if (connection != null && !connection.isClosed()
                    && (storageType == StorageType.SQLITE || connection.isValid(3))) {
                return true;
            }
            // A missing, closed or invalid connection is discarded and reopened, and the tables
            // are recreated in case the database is new.
            closeQuietly();
            openConnection();
            createTables();
            return connection != null && !connection.isClosed();
        } catch (Exception e) {
            // Any failure, including a missing driver, goes through the one-minute throttle and
            // returns false, so callers return their neutral value.
            logConnectionError(e);
            return false;
        }
    }

    private static boolean ready() {
        // File storage short-circuits, so no connection attempt is made.
        return isDatabaseStorage() && ensureConnection();
    }

    private static void logConnectionError(Exception e) {
        long now = System.currentTimeMillis();
        // Example: an error at 0 s is logged, one at 30 s is skipped, and one at 61 s is logged
        // and restarts the window.
        if (now - lastConnectionErrorLog < ERROR_LOG_INTERVAL_MS) return;
        lastConnectionErrorLog = now;
        Main.getInstance().getLogger().log(Level.SEVERE,
                "Database connection unavailable (" + storageType + ")", e);
    }

    public static int savePlayerReport(String reporter, String reported, String reason, String category) {
        synchronized (LOCK) {
            // Returns -1 when storage is unavailable, the insert fails or no key comes back.
            // Otherwise it returns the new row's generated id.
            if (!ready()) return -1;

            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO player_reports (reporter, reported, reason, category) VALUES (?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, reporter);
                ps.setString(2, reported);
                ps.setString(3, reason);
                // A null category is written as "other" explicitly, because binding NULL would
                // override the column default.
                ps.setString(4, category != null ? category : "other");
                ps.executeUpdate();

                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) return keys.getInt(1);
                }
            } catch (SQLException e) {
                Main.getInstance().getLogger().log(Level.SEVERE, "Failed to save player report", e);
            }
            return -1;
        }
    }

    public static void saveBugReport(String reporter, String description) {
        synchronized (LOCK) {
            if (!ready()) return;

            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO bug_reports (reporter, description) VALUES (?, ?)")) {
                ps.setString(1, reporter);
                ps.setString(2, description);
                ps.executeUpdate();
            } catch (SQLException e) {
                Main.getInstance().getLogger().log(Level.SEVERE, "Failed to save bug report", e);
            }
        }
    }

    public static int getReportCount(String playerName) {
        synchronized (LOCK) {
            // An unavailable database returns 0, the same as a player with no reports.
            if (!ready()) return 0;

            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT COUNT(*) FROM player_reports WHERE reported = ?")) {
                ps.setString(1, playerName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getInt(1);
                }
            } catch (SQLException e) {
                Main.getInstance().getLogger().log(Level.SEVERE, "Failed to get report count", e);
            }
            return 0;
        }
    }

    public static Report getReportById(int id) {
        synchronized (LOCK) {
            // A null result means either no such id or no usable database.
            if (!ready()) return null;

            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT * FROM player_reports WHERE id = ?")) {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return mapReport(rs);
                }
            } catch (SQLException e) {
                Main.getInstance().getLogger().log(Level.SEVERE, "Failed to get report by ID", e);
            }
            return null;
        }
    }

    public static List<Report> getReports(int page, int perPage) {
        synchronized (LOCK) {
            List<Report> results = new ArrayList<>();
            if (!ready()) return results;

            // Pages start at 1: page 3 with 10 per page gives offset 20, which returns rows 21 to
            // 30 in newest-first id order.
            int offset = (page - 1) * perPage;

            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT * FROM player_reports ORDER BY id DESC LIMIT ? OFFSET ?")) {
                ps.setInt(1, perPage);
                ps.setInt(2, offset);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        results.add(mapReport(rs));
                    }
                }
            } catch (SQLException e) {
                Main.getInstance().getLogger().log(Level.SEVERE, "Failed to get reports", e);
            }
            return results;
        }
    }

    public static int getTotalReportCount() {
        synchronized (LOCK) {
            if (!ready()) return 0;

            try (PreparedStatement ps = connection.prepareStatement(
                         "SELECT COUNT(*) FROM player_reports");
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            } catch (SQLException e) {
                Main.getInstance().getLogger().log(Level.SEVERE, "Failed to get total report count", e);
            }
            return 0;
        }
    }

    public static boolean updateReportStatus(int id, String status) {
        synchronized (LOCK) {
            if (!ready()) return false;

            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE player_reports SET status = ? WHERE id = ?")) {
                // Uppercased so stored values match the case of the OPEN default.
                ps.setString(1, status.toUpperCase());
                ps.setInt(2, id);
                // An id with no row gives an update count of 0, and so false.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                Main.getInstance().getLogger().log(Level.SEVERE, "Failed to update report status", e);
                return false;
            }
        }
    }

    public static int purgeReportsByPlayer(String playerName) {
        synchronized (LOCK) {
            if (!ready()) return 0;

            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM player_reports WHERE reported = ?")) {
                ps.setString(1, playerName);
                // Returns the number of deleted rows, or 0 on failure.
                return ps.executeUpdate();
            } catch (SQLException e) {
                Main.getInstance().getLogger().log(Level.SEVERE, "Failed to purge reports", e);
                return 0;
            }
        }
    }

    public static int purgeOldReports(int days) {
        synchronized (LOCK) {
            if (!ready()) return 0;

            String sql;
            if (storageType == StorageType.MYSQL) {
                // days is an int concatenated into each dialect's date arithmetic: days = 30 gives
                // INTERVAL 30 DAY on MySQL and '-30 days' on SQLite.
                sql = "DELETE FROM player_reports WHERE timestamp < DATE_SUB(NOW(), INTERVAL " + days + " DAY)";
            } else {
                // SQLite's datetime('now') and CURRENT_TIMESTAMP are both UTC, so the comparison
                // lines up with the stored timestamps.
                sql = "DELETE FROM player_reports WHERE timestamp < datetime('now', '-" + days + " days')";
            }

            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                return ps.executeUpdate();
            } catch (SQLException e) {
                Main.getInstance().getLogger().log(Level.SEVERE, "Failed to purge old reports", e);
                return 0;
            }
        }
    }

    /**
     * Reads columns by name. timestamp is taken as a string, so its text format is whatever the
     * driver returns.
     */
    private static Report mapReport(ResultSet rs) throws SQLException {
        return new Report(
                rs.getInt("id"),
                rs.getString("reporter"),
                rs.getString("reported"),
                rs.getString("reason"),
                rs.getString("category"),
                rs.getString("status"),
                rs.getString("timestamp")
        );
    }

    /** Fully disconnects. */
    public static void disconnect() {
        synchronized (LOCK) {
            // storageType is left as it is, so a later query method reopens the connection through
            // ensureConnection.
            closeQuietly();
        }
    }

    private static void closeQuietly() {
        if (connection == null) return;

        try {
            connection.close();
        } catch (SQLException e) {
            Main.getInstance().getLogger().log(Level.WARNING, "Failed to close database connection", e);
        } finally {
            // Cleared even when close fails, so ensureConnection opens a fresh connection next
            // time.
            connection = null;
        }
    }

    public static boolean isConnected() {
        // Reads the volatile field once without LOCK. It reports only that a connection object is
        // open, not that it is still valid.
        Connection conn = connection;
        try {
            return conn != null && !conn.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public static boolean isDatabaseStorage() {
        // True for MYSQL even while its connection is down.
        return storageType != StorageType.FILE;
    }
}
