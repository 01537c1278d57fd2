/*
 * Checks level rewards gated by the battlepass.vip permission. Level 2 gives its reward only to
 * holders of the permission, and names the permission to anyone else. Level 3 gives its free
 * reward to everyone and its VIP reward only with the permission. Slot n - 1 in the levels menu
 * shows level n.
 */
package me.dallevan.battlepass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class LevelRewardsTest extends StandInServerTest {

    /** Opens the levels menu of an online player at the given level. */
    private void openLevels(String name, int level) {
        // The level is set directly in memory, and the levels menu is then reached through slot 11
        // of the main menu.
        data(name).setLevel(level);
        run("cmd " + name + " bp", "click " + name + " 11");
    }

    @Test
    void reachedVipLevelWithThePermissionIsClaimedOnce() throws Exception {
        start();
        run("join Steve", "perm Steve battlepass.vip");
        openLevels("Steve", 2);
        // A second click on the claimed level must dispatch nothing, and the slot must then show
        // the claimed-level green dye.
        String out = run("click Steve 1", "click Steve 1");
        assertEquals(1, count(out, "[dispatch] give Steve minecraft:emerald 5"));
        assertEquals(Material.GREEN_DYE, slot("Steve", 1).getType());
    }

    @Test
    void vipLevelWithoutThePermissionNamesItAndGrantsNothing() throws Exception {
        start();
        run("join Steve");
        openLevels("Steve", 2);
        String out = run("click Steve 1");
        assertTrue(out.contains("[Steve] §cУ вас нет прав для получения этой награды! Требуется: battlepass.vip"));
        assertFalse(out.contains("[dispatch]"));
        assertFalse(data("Steve").hasClaimedReward(2));
    }

    @Test
    void comboLevelGrantsItsVipRewardsOnlyWithThePermission() throws Exception {
        start();
        run("join Steve", "join Alex", "perm Alex battlepass.vip");
        openLevels("Steve", 3);
        String free = run("click Steve 2");
        assertTrue(free.contains("[dispatch] give Steve minecraft:iron_ingot 10"));
        // Without the permission, the VIP part of the same level is left out entirely.
        assertFalse(free.contains("gold_ingot"));
        openLevels("Alex", 3);
        String both = run("click Alex 2");
        assertTrue(both.contains("[dispatch] give Alex minecraft:iron_ingot 10"));
        assertTrue(both.contains("[dispatch] give Alex minecraft:gold_ingot 10"));
    }
}
