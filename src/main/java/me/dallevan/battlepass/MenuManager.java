/*
 * Builds three chest menus (main, level rewards and quests) from the plugin's config, levels
 * config and quests config plus one player's PlayerData, then opens the chosen menu for that
 * player. Each public method works in the same order: create an inventory with no holder, fill
 * every slot with a filler item, then overwrite chosen slots with buttons or entries, so any slot
 * not set keeps the filler. The main menu hands its progress bar and two buttons to private
 * helpers that only write into the inventory they are given. The only field is the plugin
 * reference, and settings are read from the config objects on every call. Each public method
 * catches any exception, logs it and messages the player; openInventory is the last step, so a
 * failure opens no menu.
 */
package me.dallevan.battlepass;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MenuManager {

    /**
     * The owning plugin, which supplies all three configs, material lookup, colour-code
     * translation and the logger.
     */
    private final BattlePass plugin;

    public MenuManager(BattlePass plugin) {
        this.plugin = plugin;
    }

    /**
     * Открывает главное меню
     *
     * @param player Игрок
     * @param data   Данные игрока
     */
    public void openMainMenu(Player player, PlayerData data) {
        try {
            String title = plugin.colorize(plugin.getConfig().getString("menu.main.title", "&6BattlePass"));
            // The helpers write to slots 0–8, 11 and 15, so the configured size must be a multiple
            // of nine that Bukkit accepts for a chest and at least 18.
            int size = plugin.getConfig().getInt("menu.main.size", 27);

            Inventory menu = Bukkit.createInventory(null, size, Component.text(title));

            // The configured name comes first; the two literal names are further candidates passed
            // to getMaterial with it.
            Material fillerMaterial = plugin.getMaterial(
                    plugin.getConfig().getString("menu.main.filler.material", "BLACK_STAINED_GLASS_PANE"),
                    "BLACK_STAINED_GLASS_PANE",
                    "STAINED_GLASS_PANE");

            ItemStack filler = new ItemStack(fillerMaterial);
            ItemMeta fillerMeta = filler.getItemMeta();
            if (fillerMeta != null) {
                fillerMeta.setDisplayName(plugin.colorize(plugin.getConfig().getString("menu.main.filler.name", " ")));
                filler.setItemMeta(fillerMeta);
            }

            // The filler has to go in before the helpers run, or it would cover the progress bar
            // and both buttons.
            for (int i = 0; i < size; i++) {
                menu.setItem(i, filler);
            }

            createProgressBar(menu, data);
            createLevelsButton(menu, data);
            createQuestsButton(menu);

            player.openInventory(menu);
        } catch (Exception e) {
            // Logs the failure with its stack trace; the player only sees a short error line.
            plugin.getLogger().log(Level.SEVERE, "Ошибка при открытии главного меню", e);
            player.sendMessage(plugin.colorize("&cПроизошла ошибка при открытии меню!"));
        }
    }

    /**
     * Создает шкалу прогресса в главном меню
     *
     * @param menu Инвентарь
     * @param data Данные игрока
     */
    private void createProgressBar(Inventory menu, PlayerData data) {
        int currentLevel = data.getLevel();
        int currentExp = data.getExp();
        // A missing next-level entry defaults to Integer.MAX_VALUE, so at the last configured
        // level the span is huge and the bar stays empty. Subtracting a non-negative
        // currentLevelExp from it cannot overflow.
        int nextLevelExp = plugin.getLevelsConfig().getInt("levels." + (currentLevel + 1) + ".required-exp", Integer.MAX_VALUE);
        // A level with no required-exp entry is treated as starting at 0 exp.
        int currentLevelExp = plugin.getLevelsConfig().getInt("levels." + currentLevel + ".required-exp", 0);
        // Example: level 3 with 250 exp, where level 3 needs 200 and level 4 needs 400. The span
        // is 200 and the progress is 50, giving 0.25 below.
        int expForNextLevel = nextLevelExp - currentLevelExp;
        int currentProgress = currentExp - currentLevelExp;

        // A non-positive span means the next level is set at or below the current one. Forcing it
        // to 1 keeps the double division finite, and with the clamp below any progress then reads
        // as a full bar.
        if (expForNextLevel <= 0) expForNextLevel = 1;
        // Exp below the current level's threshold counts as no progress.
        if (currentProgress < 0) currentProgress = 0;

        // Bounded to 0..1, so surplus exp never reports more than 100%.
        double progressPercent = Math.min(1.0, Math.max(0.0, (double) currentProgress / expForNextLevel));

        Material filledMaterial = plugin.getMaterial(
                plugin.getConfig().getString("menu.main.progress-bar.filled.material", "LIME_STAINED_GLASS_PANE"),
                "LIME_STAINED_GLASS_PANE", "STAINED_GLASS_PANE");

        Material emptyMaterial = plugin.getMaterial(
                plugin.getConfig().getString("menu.main.progress-bar.empty.material", "RED_STAINED_GLASS_PANE"),
                "RED_STAINED_GLASS_PANE", "STAINED_GLASS_PANE");

        // The bar takes the first nine slots (the top row), replacing the filler there.
        for (int i = 0; i < 9; i++) {
            // Slot i is filled once progress reaches (i+1)/9. At 0.25 the thresholds 0.111 and
            // 0.222 pass but 0.333 does not, so slots 0–1 are filled and 2–8 are empty. Slot 8
            // fills only at exactly 100%.
            double slotThreshold = (double) (i + 1) / 9;

            ItemStack progressItem;
            ItemMeta meta;

            if (progressPercent >= slotThreshold) {
                progressItem = new ItemStack(filledMaterial);
                meta = progressItem.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(plugin.colorize(plugin.getConfig().getString("menu.main.progress-bar.filled.name", "&aПрогресс уровня")));
                }
            } else {
                progressItem = new ItemStack(emptyMaterial);
                meta = progressItem.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(plugin.colorize(plugin.getConfig().getString("menu.main.progress-bar.empty.name", "&cПрогресс уровня")));
                }
            }

            // Every pane, filled or empty, carries the same lore, so hovering any part of the bar
            // gives the full figures.
            if (meta != null) {
                List<String> lore = new ArrayList<>();
                lore.add(plugin.colorize("&7Уровень: &e" + currentLevel));
                lore.add(plugin.colorize("&7Опыт: &e" + currentExp + "&7/&a" + nextLevelExp));
                // String.format uses the default locale, so the decimal separator may be a comma.
                lore.add(plugin.colorize("&7Прогресс: &e" + String.format("%.1f", progressPercent * 100) + "%"));
                meta.setLore(lore);
                progressItem.setItemMeta(meta);
            }

            menu.setItem(i, progressItem);
        }
    }

    /**
     * Создает кнопку уровней в главном меню
     *
     * @param menu Инвентарь
     * @param data Данные игрока
     */
    private void createLevelsButton(Inventory menu, PlayerData data) {
        Material material = plugin.getMaterial(
                plugin.getConfig().getString("menu.main.levels-button.material", "GOLD_INGOT"),
                "GOLD_INGOT");

        ItemStack levelsButton = new ItemStack(material);
        ItemMeta meta = levelsButton.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(plugin.colorize(plugin.getConfig().getString("menu.main.levels-button.name", "&6Уровни")));

            List<String> lore = new ArrayList<>();
            // getStringList returns an empty list for a missing path, so the button then has no
            // lore lines.
            List<String> configLore = plugin.getConfig().getStringList("menu.main.levels-button.lore");
            for (String line : configLore) {
                lore.add(plugin.colorize(line));
            }
            meta.setLore(lore);

            levelsButton.setItemMeta(meta);
        }

        // Slot 11 is in the second row, so the menu needs at least two rows.
        menu.setItem(11, levelsButton);
    }

    /**
     * Создает кнопку квестов в главном меню
     *
     * @param menu Инвентарь
     */
    private void createQuestsButton(Inventory menu) {
        Material material = plugin.getMaterial(
                plugin.getConfig().getString("menu.main.quests-button.material", "BOOK"),
                "BOOK");

        ItemStack questsButton = new ItemStack(material);
        ItemMeta meta = questsButton.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(plugin.colorize(plugin.getConfig().getString("menu.main.quests-button.name", "&eКвесты")));

            List<String> lore = new ArrayList<>();
            // Same pattern as the levels button: each configured line is colour-translated in
            // order.
            List<String> configLore = plugin.getConfig().getStringList("menu.main.quests-button.lore");
            for (String line : configLore) {
                lore.add(plugin.colorize(line));
            }
            meta.setLore(lore);

            questsButton.setItemMeta(meta);
        }

        // Slot 15 is in the second row, so size 18 is the smallest menu that fits both buttons.
        menu.setItem(15, questsButton);
    }

    /**
     * Открывает меню наград BattlePass
     *
     * @param player Игрок
     * @param data   Данные игрока
     */
    public void openBattlePassMenu(Player player, PlayerData data) {
        try {
            int currentLevel = data.getLevel();
            // The %level% placeholder becomes the player's current level before colour codes are
            // translated.
            String title = plugin.colorize(plugin.getConfig().getString("menu.battlepass.title", "&6Уровни BattlePass")
                    .replace("%level%", String.valueOf(currentLevel)));
            // With the default 54, level entries use at most slots 0–44, so the bottom row keeps
            // the filler.
            int size = plugin.getConfig().getInt("menu.battlepass.size", 54);

            Inventory menu = Bukkit.createInventory(null, size, Component.text(title));

            Material fillerMaterial = plugin.getMaterial(
                    plugin.getConfig().getString("menu.battlepass.filler.material", "GRAY_STAINED_GLASS_PANE"),
                    "GRAY_STAINED_GLASS_PANE",
                    "STAINED_GLASS_PANE");

            ItemStack filler = new ItemStack(fillerMaterial);
            ItemMeta fillerMeta = filler.getItemMeta();
            if (fillerMeta != null) {
                fillerMeta.setDisplayName(plugin.colorize(plugin.getConfig().getString("menu.battlepass.filler.name", " ")));
                filler.setItemMeta(fillerMeta);
            }

            for (int i = 0; i < size; i++) {
                menu.setItem(i, filler);
            }

            int maxLevel = plugin.getConfig().getInt("settings.max-level", 100);
            // At most 45 levels are shown, one per slot. For example, max-level 100 shows levels
            // 1–45 and max-level 20 shows 1–20. Nothing here shows levels past 45.
            int levelsPerPage = Math.min(45, maxLevel);

            for (int level = 1; level <= maxLevel && level <= levelsPerPage; level++) {
                // A level without a type counts as "free". Any type other than vip or combo
                // (ignoring case) also gets the free icon and lore below.
                String rewardType = plugin.getLevelsConfig().getString("levels." + level + ".type", "free");
                boolean hasVipPermission = data.hasVipPermission();

                ItemStack levelItem;
                ItemMeta meta;

                // Icon precedence: a claimed reward comes first, then a VIP level the player lacks
                // permission for is shown locked. Only after that does reached versus unreached
                // decide the icon.
                if (data.hasClaimedReward(level)) {
                    levelItem = new ItemStack(plugin.getMaterial("GREEN_DYE", "INK_SACK"));
                    meta = levelItem.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName(plugin.colorize("&a✔ Уровень " + level));
                    }
                } else if (rewardType.equalsIgnoreCase("vip") && !hasVipPermission) {
                    levelItem = new ItemStack(plugin.getMaterial("RED_STAINED_GLASS", "STAINED_GLASS"));
                    meta = levelItem.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName(plugin.colorize("&6Уровень " + level + " &b[VIP]"));
                    }
                } else {
                    // Reached levels get DIAMOND for combo and GOLD_INGOT for anything else.
                    // Levels above the player's current level get PAPER whatever their type.
                    if (rewardType.equalsIgnoreCase("combo")) {
                        levelItem = new ItemStack(currentLevel >= level ?
                                plugin.getMaterial("DIAMOND") :
                                plugin.getMaterial("PAPER"));
                    } else {
                        levelItem = new ItemStack(currentLevel >= level ?
                                plugin.getMaterial("GOLD_INGOT") :
                                plugin.getMaterial("PAPER"));
                    }

                    meta = levelItem.getItemMeta();
                    if (meta != null) {
                        // A VIP tag here means the player holds the permission, because the locked
                        // case was handled above.
                        String displayName = "&6Уровень " + level;
                        if (rewardType.equalsIgnoreCase("vip")) {
                            displayName += " &b[VIP]";
                        } else if (rewardType.equalsIgnoreCase("combo")) {
                            displayName += " &d[COMBO]";
                        }
                        meta.setDisplayName(plugin.colorize(displayName));
                    }
                }

                if (meta != null) {
                    List<String> lore = new ArrayList<>();
                    // Shows 100 when the level has no required-exp entry.
                    lore.add(plugin.colorize("&7Требуется EXP: " + plugin.getLevelsConfig().getInt("levels." + level + ".required-exp", 100)));

                    if (rewardType.equalsIgnoreCase("vip")) {
                        lore.add(plugin.colorize("&bТип: VIP награда"));
                        // The permission name is listed only for players who lack it.
                        if (!hasVipPermission) {
                            String vipPermission = plugin.getConfig().getString("settings.vip-permission", "battlepass.vip");
                            lore.add(plugin.colorize("&cТребуется право: " + vipPermission));
                        }
                    } else if (rewardType.equalsIgnoreCase("combo")) {
                        lore.add(plugin.colorize("&dТип: COMBO награда"));
                        lore.add(plugin.colorize("&7Дает 2 награды: Free + VIP"));
                    } else {
                        lore.add(plugin.colorize("&aТип: Free награда"));
                    }

                    // The blank line separates the type details from the status line.
                    lore.add("");

                    // The claim prompt appears only for reached levels. A claimed VIP level shows as
                    // claimed, as its icon does, even without the permission.
                    if (currentLevel >= level) {
                        if (rewardType.equalsIgnoreCase("vip") && !hasVipPermission && !data.hasClaimedReward(level)) {
                            lore.add(plugin.colorize("&cНедоступно - требуется VIP"));
                        } else {
                            lore.add(data.hasClaimedReward(level) ?
                                    plugin.colorize("&aНаграда получена") :
                                    plugin.colorize("&eНажмите, чтобы получить награду!"));
                        }
                    } else {
                        lore.add(plugin.colorize("&cВы еще не достигли этого уровня"));
                    }

                    meta.setLore(lore);
                    levelItem.setItemMeta(meta);
                }

                // Level N goes into slot N-1, so the configured size must hold every level shown.
                menu.setItem(level - 1, levelItem);
            }

            player.openInventory(menu);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Ошибка при открытии меню BattlePass", e);
            player.sendMessage(plugin.colorize("&cПроизошла ошибка при открытии меню!"));
        }
    }

    /**
     * Открывает меню квестов
     *
     * @param player          Игрок
     * @param data            Данные игрока
     * @param currentCategory Текущая категория квестов (null если не выбрана)
     */
    public void openQuestsMenu(Player player, PlayerData data, String currentCategory) {
        try {
            String title = plugin.colorize(plugin.getConfig().getString("menu.quests.title", "&6Квесты"));
            // The size is fixed at 54 whatever the config says. The top row holds category tabs
            // and slots 9–53 hold up to 45 quests.
            Inventory menu = Bukkit.createInventory(null, 54, Component.text(title));

            Material fillerMaterial = plugin.getMaterial(
                    plugin.getConfig().getString("menu.quests.filler.material", "BLACK_STAINED_GLASS_PANE"),
                    "BLACK_STAINED_GLASS_PANE",
                    "STAINED_GLASS_PANE");

            ItemStack filler = new ItemStack(fillerMaterial);
            ItemMeta fillerMeta = filler.getItemMeta();
            if (fillerMeta != null) {
                fillerMeta.setDisplayName(plugin.colorize(plugin.getConfig().getString("menu.quests.filler.name", " ")));
                filler.setItemMeta(fillerMeta);
            }

            for (int i = 0; i < 54; i++) {
                menu.setItem(i, filler);
            }

            // With no categories section, the menu shows only filler.
            if (plugin.getQuestsConfig().getConfigurationSection("categories") != null) {
                for (String category : plugin.getQuestsConfig().getConfigurationSection("categories").getKeys(false)) {
                    ConfigurationSection catSection = plugin.getQuestsConfig().getConfigurationSection("categories." + category);
                    if (catSection == null) continue;

                    // A missing slot defaults to 0, so categories without one share slot 0 and the
                    // one iterated last stays visible.
                    int slot = catSection.getInt("slot", 0);
                    // Tabs are allowed only in the top row. A category outside it gets no tab, but
                    // its quests are still listed if it is the current category.
                    if (slot < 0 || slot > 8) continue;

                    ItemStack categoryItem;
                    // A null currentCategory matches no key, so every tab shows as a book.
                    if (category.equals(currentCategory)) {
                        categoryItem = new ItemStack(plugin.getMaterial("GREEN_STAINED_GLASS_PANE", "STAINED_GLASS_PANE"));
                        ItemMeta meta = categoryItem.getItemMeta();
                        if (meta != null) {
                            meta.setDisplayName(plugin.colorize(catSection.getString("name", "Категория")));
                            List<String> lore = new ArrayList<>();
                            lore.add(plugin.colorize("&aВыбрано"));
                            meta.setLore(lore);
                            categoryItem.setItemMeta(meta);
                        }
                    } else {
                        categoryItem = new ItemStack(plugin.getMaterial("BOOK"));
                        ItemMeta meta = categoryItem.getItemMeta();
                        if (meta != null) {
                            meta.setDisplayName(plugin.colorize(catSection.getString("name", "Категория")));
                            List<String> lore = new ArrayList<>();
                            lore.add(plugin.colorize("&7Нажмите, чтобы просмотреть квесты"));
                            meta.setLore(lore);
                            categoryItem.setItemMeta(meta);
                        }
                    }

                    menu.setItem(slot, categoryItem);
                }
            }

            // Quests are listed only when a category is selected and that category has a quests
            // section.
            if (currentCategory != null && plugin.getQuestsConfig().getConfigurationSection("categories." + currentCategory + ".quests") != null) {
                // Quests fill slots from 9 onward in the order the section returns its keys.
                int questSlot = 9;
                for (String questId : plugin.getQuestsConfig().getConfigurationSection("categories." + currentCategory + ".quests").getKeys(false)) {
                    ConfigurationSection questSection = plugin.getQuestsConfig().getConfigurationSection(
                            "categories." + currentCategory + ".quests." + questId);

                    // After slot 53 is used, the remaining quests are not placed. A missing quest
                    // section is skipped without using a slot, so it leaves no gap.
                    if (questSection == null || questSlot >= 54) continue;

                    ItemStack questItem = new ItemStack(plugin.getMaterial("PAPER"));
                    ItemMeta meta = questItem.getItemMeta();

                    if (meta != null) {
                        meta.setDisplayName(plugin.colorize(questSection.getString("name", "Квест")));

                        List<String> lore = new ArrayList<>();
                        lore.add(plugin.colorize(questSection.getString("description", "Описание отсутствует")));
                        lore.add("");

                        // Quest keys are parsed as integers. A non-numeric key throws
                        // NumberFormatException, which the outer catch turns into the error
                        // message, and no menu opens.
                        int progress = data.getQuestProgress(currentCategory, Integer.parseInt(questId));
                        // With the default of 1, a quest without "required" counts as done after
                        // one unit of progress.
                        int required = questSection.getInt("required", 1);

                        lore.add(plugin.colorize("&7Прогресс: &e" + progress + "&7/&a" + required));
                        lore.add("");

                        if (progress >= required) {
                            lore.add(plugin.colorize("&aЗадание выполнено!"));
                            // Reaching the target and collecting the reward are tracked apart.
                            // hasCompletedQuest decides between the claim prompt and the claimed
                            // line.
                            if (!data.hasCompletedQuest(currentCategory, Integer.parseInt(questId))) {
                                lore.add(plugin.colorize("&eНажмите, чтобы получить награду"));
                            } else {
                                lore.add(plugin.colorize("&aНаграда получена"));
                            }
                        } else {
                            lore.add(plugin.colorize("&cЗадание не выполнено"));
                        }

                        meta.setLore(lore);
                        questItem.setItemMeta(meta);
                    }

                    // The item goes into the current slot, then the counter moves on for the next
                    // quest.
                    menu.setItem(questSlot++, questItem);
                }
            }

            player.openInventory(menu);
        } catch (Exception e) {
            // Same handling as the other menus, with a quest-specific log text and player message.
            plugin.getLogger().log(Level.SEVERE, "Ошибка при открытии меню квестов", e);
            player.sendMessage(plugin.colorize("&cПроизошла ошибка при открытии меню квестов!"));
        }
    }
}
