/*
 * Checks that claiming a finished quest adds its exp and raises the level from it. The first daily
 * quest gives 100 exp, which takes a new player to level 2. Exp large enough for many levels must
 * stop at settings.max-level.
 */
package me.dallevan.battlepass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QuestExpTest extends StandInServerTest {

    /** Finishes the first daily quest and clicks it twice in the quests menu. */
    private String finishAndClaimTwice() {
        // A progress of 10 finishes the quest, the same as ten stone breaks do in BattlePassTest.
        data("Steve").setQuestProgress("daily", 1, 10);
        run("cmd Steve bp", "click Steve 15", "click Steve 2");
        return run("click Steve 9", "click Steve 9");
    }

    @Test
    void claimingAFinishedQuestAddsItsExpOnce() throws Exception {
        start();
        run("join Steve");
        String out = finishAndClaimTwice();
        assertEquals(100, data("Steve").getExp());
        assertEquals(2, data("Steve").getLevel());
        assertEquals(1, count(out, "[Steve] §6Поздравляем! Вы достигли уровня 2!"));
    }

    @Test
    void expClimbsSeveralLevelsButNoFurtherThanMaxLevel() throws Exception {
        start();
        run("join Steve");
        // The loaded configurations are edited in memory without a reload. 5000 exp with max-level
        // 4 must announce levels 3 and 4 but never 5.
        BattlePass.getInstance().getQuestsConfig().set("categories.daily.quests.1.exp", 5000);
        BattlePass.getInstance().getConfig().set("settings.max-level", 4);
        String out = finishAndClaimTwice();
        assertEquals(4, data("Steve").getLevel());
        assertTrue(out.contains("уровня 3!"));
        assertTrue(out.contains("уровня 4!"));
        assertFalse(out.contains("уровня 5!"));
    }
}
