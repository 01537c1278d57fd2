package me.dallevan.battlepass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class DatabaseManagerTest extends StandInServerTest {

    @Test
    void sqliteKeepsProgressAcrossRestartAndALaterJoin() throws Exception {
        editConfig("type: file", "type: database");
        editConfig("db-type: mysql", "db-type: sqlite");
        start();
        assertTrue(BattlePass.getInstance().getDataManager().isUsingDatabase());
        makeProgress();
        run("quit Steve", "join Alex");
        data("Alex").setExp(7);
        restart();
        run("join Steve", "join Alex");
        // Loading from the database completes on its own thread.
        long deadline = System.currentTimeMillis() + 10_000;
        while ((data("Steve").getLevel() != 2 || data("Alex").getExp() != 7) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(7, data("Alex").getExp());
        assertProgressKept();
    }

    @Test
    void databaseThatCannotBeOpenedLeavesThePluginOnPlayersYml() throws Exception {
        editConfig("type: file", "type: database");
        editConfig("db-type: mysql", "db-type: sqlite");
        editConfig("database: battlepass", "database: missing/battlepass");
        start();
        assertFalse(BattlePass.getInstance().getDataManager().isUsingDatabase());
        run("join Steve");
        String uuid = server.getPlayer("Steve").getUniqueId().toString();
        run("quit Steve");
        assertTrue(Files.readString(dataFile("players.yml").toPath()).contains(uuid));
    }
}
