/*
 * Runs the plug-in on SQLite by editing the shipped config before the first start, then checks
 * what survives restarts, early quits and unreadable rows. Loads and saves happen on the database
 * thread, so a player's data is null at first. awaitLoaded therefore keeps running main-thread
 * tasks until the data arrives. Rows are inspected through a separate JDBC connection to the same
 * battlepass.db file.
 */
package me.dallevan.battlepass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;

class DatabaseManagerTest extends StandInServerTest {

    private void startSqlite() throws Exception {
        // Before the first start no config.yml exists yet, so editConfig edits the shipped one and
        // writes it where the plug-in will find it.
        editConfig("type: file", "type: database");
        editConfig("db-type: mysql", "db-type: sqlite");
        start();
    }

    /** Starts on SQLite, and Steve joins and makes progress once his stored data is loaded. */
    private void startSqliteWithProgress() throws Exception {
        startSqlite();
        run("join Steve");
        awaitLoaded("Steve");
        makeProgress();
    }

    /** Runs the server's main-thread tasks until the players' stored data has arrived. */
    private void awaitLoaded(String... names) throws InterruptedException {
        // One 10-second deadline is shared by all the names, not one per name.
        long deadline = System.currentTimeMillis() + 10_000;
        for (String name : names) {
            while (data(name) == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                // The empty action does nothing but run the server's pending main-thread tasks,
                // which is where loaded data is handed over.
                run("");
            }
        }
    }

    private Connection database() throws SQLException {
        // This is the file the plug-in builds from the default database name "battlepass".
        return DriverManager.getConnection("jdbc:sqlite:" + dataFile("battlepass.db"));
    }

    /** The player's stored row as the database holds it now, or "" for none. */
    private String row(String name) throws SQLException {
        StringBuilder text = new StringBuilder();
        try (Connection connection = database();
             PreparedStatement select = connection.prepareStatement("SELECT * FROM battlepass_players WHERE uuid = ?")) {
            select.setString(1, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString());
            try (ResultSet row = select.executeQuery()) {
                while (row.next()) {
                    // All six columns are joined with '|', so any change to the stored row changes
                    // the string.
                    for (int column = 1; column <= 6; column++) {
                        text.append(row.getString(column)).append('|');
                    }
                }
            }
        }
        return text.toString();
    }

    /** Restarts with many more players stored, so that the startup load takes a while. */
    private void restartWithManyStoredPlayers() throws Exception {
        stop();
        try (Connection connection = database();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO battlepass_players VALUES (?, 1, 0, '', '', '')")) {
            // With autocommit off, the 50,000 inserts are committed as one transaction. They run
            // while the plug-in is stopped, and their UUIDs, new UUID(0, i), differ from every
            // player's.
            connection.setAutoCommit(false);
            for (int i = 0; i < 50_000; i++) {
                insert.setString(1, new UUID(0, i).toString());
                insert.addBatch();
            }
            insert.executeBatch();
            connection.commit();
        }
        start();
    }

    @Test
    void sqliteKeepsProgressAcrossRestartAndALaterJoin() throws Exception {
        startSqliteWithProgress();
        // Confirms that the database path was taken rather than the fallback to players.yml.
        assertTrue(BattlePass.getInstance().getDataManager().isUsingDatabase());
        run("quit Steve", "join Alex");
        awaitLoaded("Alex");
        // The change exists only in memory, so it must be saved when the server is disabled.
        data("Alex").setExp(7);
        restart();
        run("join Steve", "join Alex");
        awaitLoaded("Steve", "Alex");
        assertEquals(7, data("Alex").getExp());
        assertProgressKept();
    }

    @Test
    void playerWhoJoinsDuringTheStartupLoadGetsNoRewardTwice() throws Exception {
        startSqliteWithProgress();
        restartWithManyStoredPlayers();
        // These actions run right after start, while the load of over 50,000 rows is still queued.
        // Steve's data is not there yet, so the click must dispatch nothing, and his
        // already-claimed level 1 must be intact once loaded.
        String out = run("join Steve", "cmd Steve bp", "click Steve 11", "click Steve 0");
        awaitLoaded("Steve");
        assertFalse(out.contains("[dispatch]"));
        assertProgressKept();
    }

    @Test
    void quittingBeforeTheLoadFinishesLeavesTheStoredRecord() throws Exception {
        startSqliteWithProgress();
        restartWithManyStoredPlayers();
        String stored = row("Steve");
        // Steve leaves before his data is loaded; his stored row must not be replaced by empty
        // data.
        run("join Steve", "quit Steve", "join Alex");
        awaitLoaded("Alex");
        run("quit Alex");
        // Alex's row is written after all that was queued before it.
        long deadline = System.currentTimeMillis() + 10_000;
        // Because the single database thread runs tasks in order, Alex's row appearing means
        // everything queued before it, including anything for Steve, has finished.
        while (row("Alex").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(stored, row("Steve"));
    }

    @Test
    void recordThatFailsToLoadIsNotOverwritten() throws Exception {
        startSqliteWithProgress();
        stop();
        try (Connection connection = database()) {
            // "weekly:x" cannot be parsed, so loading Steve fails; the following play and quit
            // must leave the row byte for byte as it was.
            connection.createStatement().executeUpdate("UPDATE battlepass_players SET completed_quests = 'weekly:x'");
        }
        String stored = row("Steve");
        start();
        run("join Steve", "break Steve STONE", "quit Steve");
        stop();
        assertEquals(stored, row("Steve"));
    }

    @Test
    void databaseThatCannotBeOpenedLeavesThePluginOnPlayersYml() throws Exception {
        // The database file is placed in a subfolder that does not exist, and the test expects the
        // plug-in to stay on players.yml.
        editConfig("database: battlepass", "database: missing/battlepass");
        startSqlite();
        assertFalse(BattlePass.getInstance().getDataManager().isUsingDatabase());
        run("join Steve");
        String uuid = server.getPlayer("Steve").getUniqueId().toString();
        run("quit Steve");
        // File storage writes the player's UUID as a key into players.yml on quit.
        assertTrue(Files.readString(dataFile("players.yml").toPath()).contains(uuid));
    }

    @Test
    void anotherPluginsJarNamedLikeTheDatabaseIsNotTakenAsItsDriver() throws Exception {
        // The jar contains only plugin.yml. Its name contains "postgresql", and it must be neither
        // taken as the driver nor mentioned in the log.
        Path jar = workFolder.toPath().resolve("plugins/postgresql-bridge.jar");
        Files.createDirectories(jar.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
        }
        editConfig("type: file", "type: database");
        editConfig("db-type: mysql", "db-type: postgresql");
        start();
        String log = output.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("Драйвер postgresql не найден локально"));
        assertFalse(log.contains("postgresql-bridge.jar"));
    }
}
