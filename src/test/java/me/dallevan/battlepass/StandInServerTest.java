package me.dallevan.battlepass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in on the stand-in server in a fresh working folder, as the start command does. */
abstract class StandInServerTest {
    /**
     * JUnit gives every test a new empty folder.
     */
    @TempDir
    File workFolder;
    /**
     * Kept across restarts; run() clears it before each batch of actions.
     */
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    Server server;

    void start() throws Exception {
        server = new Server(workFolder, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.enable();
    }

    void restart() throws Exception {
        stop();
        start();
    }

    @AfterEach
    void stop() {
        // Tests also call this mid-test, so it must tolerate being called twice.
        if (server != null) server.disable();
        server = null;
    }

    /** Runs the actions and returns what the server printed meanwhile. */
    String run(String... actions) {
        output.reset();
        for (String action : actions) {
            server.run(action);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    File dataFile(String name) {
        return new File(workFolder, "plugins/DallevanBattlePass/" + name);
    }

    /** Writes a config file into the data folder before the plug-in copies its own. */
    void writeDataFile(String name, String text) throws IOException {
        Files.createDirectories(dataFile(name).getParentFile().toPath());
        Files.writeString(dataFile(name).toPath(), text, StandardCharsets.UTF_8);
    }

    /** Replaces text in the data folder's config.yml, or in the shipped one before the first start. */
    void editConfig(String from, String to) throws IOException {
        String text = dataFile("config.yml").exists()
                ? Files.readString(dataFile("config.yml").toPath(), StandardCharsets.UTF_8)
                : new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        writeDataFile("config.yml", text.replace(from, to));
    }

    /** Steve, online, claims level 1, advances a quest, finishes another and gets a level and exp. */
    void makeProgress() {
        // The clicks claim level 1. The two stone breaks leave daily quest 1 at 2, which
        // assertProgressKept checks.
        run("cmd Steve bp", "click Steve 11", "click Steve 0", "break Steve STONE", "break Steve STONE");
        data("Steve").setLevel(2);
        data("Steve").setExp(120);
        data("Steve").completeQuest("weekly", 1);
    }

    void assertProgressKept() {
        assertEquals(2, data("Steve").getLevel());
        assertEquals(120, data("Steve").getExp());
        assertEquals(Set.of(1), data("Steve").getClaimedRewards());
        assertEquals(2, data("Steve").getQuestProgress("daily", 1));
        assertTrue(data("Steve").hasCompletedQuest("weekly", 1));
        assertFalse(data("Steve").hasCompletedQuest("daily", 1));
    }

    PlayerData data(String name) {
        // Null for a player whose data has not loaded yet.
        return BattlePass.getInstance().getPlayerData(server.getPlayer(name).getUniqueId());
    }

    ItemStack slot(String name, int slot) {
        return server.getPlayer(name).getOpenInventory().getTopInventory().getItem(slot);
    }

    static int count(String text, String part) {
        // The -1 limit keeps trailing empty parts, so a match at the end still counts:
        // count("a,b,", ",") is 2. quote() makes "[" literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
