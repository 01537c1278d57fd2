// Stand-in for the Bukkit/Paper server API (not the real one): only what the plug-in calls.
package org.bukkit;

/** Only the materials that the plug-in and its YAML files name; legacy names are absent, as on a current server. */
public enum Material {
    STONE, PAPER, BOOK, GOLD_INGOT, DIAMOND, GREEN_DYE, RED_STAINED_GLASS,
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE
}
