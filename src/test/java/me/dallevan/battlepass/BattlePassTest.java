package me.dallevan.battlepass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.bukkit.Material;
import org.bukkit.event.player.PlayerFishEvent;
import org.junit.jupiter.api.Test;

class BattlePassTest extends StandInServerTest {

    @Test
    void enableCreatesTheDataFolderWithTheConfigFiles() throws Exception {
        start();
        // Enabling the plug-in must copy all three shipped YAML files into its data folder.
        for (String name : List.of("config.yml", "levels.yml", "quests.yml")) {
            assertTrue(dataFile(name).isFile(), name);
        }
    }

    @Test
    void bpOpensTheMainMenuAndTheConsoleIsRefused() throws Exception {
        start();
        // run returns only what was printed during these actions; the title shows the '&6' colour
        // code already turned into '§6'.
        assertTrue(run("join Steve", "cmd Steve bp").contains("[Steve] opens \"§6BattlePass\""));
        // The whole top row, slots 0 to 8, is filled with red panes.
        for (int i = 0; i < 9; i++) {
            assertEquals(Material.RED_STAINED_GLASS_PANE, slot("Steve", i).getType());
        }
        assertEquals(Material.GOLD_INGOT, slot("Steve", 11).getType());
        assertEquals(Material.BOOK, slot("Steve", 15).getType());
        // The console has no menu to open, so it gets the players-only message.
        assertTrue(run("console bp").contains("[console] §cЭта команда только для игроков!"));
    }

    @Test
    void mainMenuClicksOpenTheLevelsAndQuestsMenusAndAreCancelled() throws Exception {
        start();
        String levels = run("join Steve", "cmd Steve bp", "click Steve 11");
        assertTrue(levels.contains("[Steve] opens \"§6Уровни BattlePass\""));
        assertTrue(levels.contains("[Steve] click 11 cancelled"));
        // Running bp again reopens the main menu from the levels menu, so slot 15 is clicked in
        // the main menu.
        String quests = run("cmd Steve bp", "click Steve 15");
        assertTrue(quests.contains("[Steve] opens \"§6Квесты\""));
        assertTrue(quests.contains("[Steve] click 15 cancelled"));
    }

    @Test
    void levelsMenuMarksClaimedLockedReachedAndUnreachedLevels() throws Exception {
        start();
        run("join Steve");
        // Data is changed directly before the menu opens: level 4 is reached and level 1 is
        // already claimed. Slot i shows level i + 1, so slot 1 is level 2, which LevelRewardsTest
        // shows needs battlepass.vip.
        data("Steve").setLevel(4);
        data("Steve").claimReward(1);
        run("cmd Steve bp", "click Steve 11");
        assertEquals(Material.GREEN_DYE, slot("Steve", 0).getType());
        assertEquals(Material.RED_STAINED_GLASS, slot("Steve", 1).getType());
        assertEquals(Material.DIAMOND, slot("Steve", 2).getType());
        assertEquals(Material.GOLD_INGOT, slot("Steve", 3).getType());
        assertEquals(Material.PAPER, slot("Steve", 5).getType());
    }

    @Test
    void categoryClickExpandsItsQuestsAndASecondClickCollapsesThem() throws Exception {
        start();
        run("join Steve", "cmd Steve bp", "click Steve 15", "click Steve 2");
        // When expanded, the category button turns into a green pane and the first quest fills
        // slot 9. Collapsing it restores the book and the black filler pane.
        assertEquals(Material.GREEN_STAINED_GLASS_PANE, slot("Steve", 2).getType());
        assertEquals("§fШахтёр", slot("Steve", 9).getItemMeta().getDisplayName());
        run("click Steve 2");
        assertEquals(Material.BOOK, slot("Steve", 2).getType());
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, slot("Steve", 9).getType());
    }

    @Test
    void reachedFreeLevelRewardIsDispatchedOnce() throws Exception {
        start();
        run("join Steve", "cmd Steve bp", "click Steve 11");
        // count checks that the second click on the now-claimed level dispatches nothing more.
        String out = run("click Steve 0", "click Steve 0");
        assertEquals(1, count(out, "[dispatch] give Steve minecraft:diamond 1"));
        assertTrue(data("Steve").hasClaimedReward(1));
    }

    @Test
    void levelsMenuWithoutAConfiguredTitleStillClaims() throws Exception {
        // Removes the levels menu title line, with its four-space YAML indent, before the first
        // start.
        editConfig("    title: '&6Уровни BattlePass'\n", "");
        start();
        run("join Steve", "cmd Steve bp", "click Steve 11");
        assertTrue(run("click Steve 0").contains("[dispatch] give Steve minecraft:diamond 1"));
    }

    @Test
    void eachQuestTypeAdvancesItsQuest() throws Exception {
        start();
        // walk 10 fires ten moves, each into the next block column, which matches weekly quest 2
        // reaching 10. The PAPER break is an extra action the asserted counts must not reflect.
        run("join Steve", "break Steve STONE", "break Steve PAPER", "kill Steve ZOMBIE", "fish Steve", "walk Steve 10");
        // The FISHING state is fired directly, separately from the "fish" action, which sends
        // CAUGHT_FISH.
        server.getPluginManager().callEvent(new PlayerFishEvent(server.getPlayer("Steve"), PlayerFishEvent.State.FISHING));
        assertEquals(1, data("Steve").getQuestProgress("daily", 1));
        assertEquals(1, data("Steve").getQuestProgress("daily", 2));
        assertEquals(1, data("Steve").getQuestProgress("weekly", 1));
        assertEquals(10, data("Steve").getQuestProgress("weekly", 2));
    }

    @Test
    void finishedQuestRewardIsClaimedOnce() throws Exception {
        start();
        run("join Steve");
        // Nine breaks leave the first daily quest one short; QuestExpTest finishes it by setting
        // progress to 10.
        for (int i = 0; i < 9; i++) {
            run("break Steve STONE");
        }
        assertTrue(run("break Steve STONE").contains("[Steve] §aВы выполнили квест: §e§fШахтёр"));
        run("cmd Steve bp", "click Steve 15", "click Steve 2");
        // Slot 9 is the finished quest; its reward must be dispatched once, and the second click
        // must give nothing.
        String out = run("click Steve 9", "click Steve 9");
        assertEquals(1, count(out, "[dispatch] eco give Steve 100"));
        assertTrue(data("Steve").hasCompletedQuest("daily", 1));
    }

    @Test
    void bpreloadNeedsTheAdminPermission() throws Exception {
        start();
        assertTrue(run("join Steve", "cmd Steve bpreload").contains("[Steve] §cУ вас нет прав на это действие!"));
        assertTrue(run("perm Steve tatsubattlepass.admin", "cmd Steve bpreload").contains("[Steve] §aКонфигурация BattlePass перезагружена!"));
    }

    @Test
    void playersYmlKeepsProgressAcrossQuitAndRestart() throws Exception {
        start();
        run("join Steve");
        // With the default file storage, restart goes through disable and enable in the same
        // folder, so the progress must survive players.yml.
        makeProgress();
        run("quit Steve");
        restart();
        run("join Steve");
        assertProgressKept();
    }

    @Test
    void bpreloadAppliesANewMenuTitleToTheMenuAndItsClicks() throws Exception {
        start();
        run("join Steve", "perm Steve tatsubattlepass.admin");
        // Only the main menu title changes; the levels menu keeps its own title and its clicks
        // must still be cancelled after the reload.
        editConfig("title: '&6BattlePass'", "title: '&6Пропуск'");
        String out = run("cmd Steve bpreload", "cmd Steve bp", "click Steve 11");
        assertTrue(out.contains("[Steve] opens \"§6Пропуск\""));
        assertTrue(out.contains("[Steve] opens \"§6Уровни BattlePass\""));
        assertTrue(out.contains("[Steve] click 11 cancelled"));
    }
}
