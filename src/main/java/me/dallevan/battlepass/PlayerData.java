/*
 * Holds one player's battle pass state in memory: level, running experience total, claimed reward
 * levels, completed quest ids per category and progress counters keyed by category then quest id.
 * Experience added through addExp climbs levels against thresholds in the levels config and
 * messages the player if online. loadFromConfig and saveToConfig map this state to and from a
 * section with the keys level, exp, claimed_rewards, completed_quests and quest_progress, writing
 * quest ids as strings and parsing them back to integers. The VIP check uses a cached value once
 * setVipPermission has been called and a live permission lookup otherwise.
 */
package me.dallevan.battlepass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class PlayerData {
    private final UUID uuid;
    private int level;
    /**
     * Experience is a running total: leveling up never subtracts from it, so each level's
     * required-exp is compared with the whole sum.
     */
    private int exp;
    /**
     * claimReward checks contains before adding, so this list holds no duplicates, and
     * getClaimedRewards hands out a set copy rather than the list itself.
     */
    private final List<Integer> claimedRewards;
    private final HashMap<String, List<Integer>> completedQuests;
    /**
     * Reading through getQuestProgress(category, id) inserts an empty map for an unknown category,
     * so such categories are written as empty sections on save.
     */
    private final HashMap<String, HashMap<Integer, Integer>> questProgress;

    public PlayerData(UUID uuid) {
        this.uuid = uuid;
        this.level = 1;
        this.exp = 0;
        this.claimedRewards = new ArrayList<>();
        this.completedQuests = new HashMap<>();
        this.questProgress = new HashMap<>();
    }

    public void addExp(int amount) {
        this.exp += amount;
        checkLevelUp();
    }

    /**
     * Raises the level one step at a time while the total meets the next level's required-exp, up
     * to settings.max-level (100 if unset), sending one message per level gained. A level with no
     * configured threshold gets Integer.MAX_VALUE and stops the climb. Example: level 1, exp 250,
     * thresholds 100 for level 2, 200 for 3 and 300 for 4 end at level 3 with two messages.
     */
    private void checkLevelUp() {
        int maxLevel = BattlePass.getInstance().getConfig().getInt("settings.max-level", 100);

        while (level < maxLevel) {
            int nextLevelExp = BattlePass.getInstance().getLevelsConfig()
                    .getInt("levels." + (level + 1) + ".required-exp", Integer.MAX_VALUE);
            
            if (exp >= nextLevelExp) {
                level++;
                // Отправляем сообщение о повышении уровня (если игрок онлайн)
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    player.sendMessage(BattlePass.getInstance().colorize(
                        BattlePass.getInstance().getConfig().getString("settings.level-up-message", 
                            "&6Поздравляем! Вы достигли уровня %level%!")
                        .replace("%level%", String.valueOf(level))
                    ));
                }
            } else {
                break;
            }
        }
    }

    public void claimReward(int level) {
        if (!claimedRewards.contains(level)) {
            claimedRewards.add(level);
        }
    }

    public boolean hasClaimedReward(int level) {
        return claimedRewards.contains(level);
    }

    /**
     * Appends without checking for duplicates; processQuestReward checks hasCompletedQuest before
     * calling this.
     */
    public void completeQuest(String category, int questId) {
        completedQuests.computeIfAbsent(category, k -> new ArrayList<>()).add(questId);
    }

    public boolean hasCompletedQuest(String category, int questId) {
        // The default list is temporary, so unlike getQuestProgress this read adds no category to
        // the map.
        return completedQuests.getOrDefault(category, new ArrayList<>()).contains(questId);
    }

    public int getQuestProgress(String category, int questId) {
        return questProgress.computeIfAbsent(category, k -> new HashMap<>())
                .getOrDefault(questId, 0);
    }

    public void setQuestProgress(String category, int questId, int progress) {
        questProgress.computeIfAbsent(category, k -> new HashMap<>())
                .put(questId, progress);
    }

    public void loadFromConfig(ConfigurationSection playerSection) {
        if (playerSection == null) return;

        // Загружаем базовые данные
        this.setLevel(playerSection.getInt("level", 1));
        // Level and exp are set directly, so no level-up check runs and no message is sent on
        // load.
        this.setExp(playerSection.getInt("exp", 0));

        // Загружаем полученные награды
        List<Integer> claimedRewards = playerSection.getIntegerList("claimed_rewards");
        // Claimed rewards are replaced outright, whereas completed quests and progress below are
        // merged: categories absent from the section keep what this object already held.
        this.claimedRewards.clear();
        this.claimedRewards.addAll(claimedRewards);

        // Загружаем выполненные квесты
        ConfigurationSection completedQuests = playerSection.getConfigurationSection("completed_quests");
        if (completedQuests != null) {
            for (String category : completedQuests.getKeys(false)) {
                List<Integer> quests = completedQuests.getIntegerList(category);
                this.completedQuests.put(category, new ArrayList<>(quests));
            }
        }

        // Загружаем прогресс квестов
        ConfigurationSection questProgress = playerSection.getConfigurationSection("quest_progress");
        if (questProgress != null) {
            for (String category : questProgress.getKeys(false)) {
                ConfigurationSection categorySection = questProgress.getConfigurationSection(category);
                if (categorySection != null) {
                    for (String questId : categorySection.getKeys(false)) {
                        int progress = categorySection.getInt(questId, 0);
                        // Keys must be numeric; a non-numeric quest key makes Integer.parseInt
                        // throw and stops the load partway.
                        this.setQuestProgress(category, Integer.parseInt(questId), progress);
                    }
                }
            }
        }
    }

    public void saveToConfig(ConfigurationSection playerSection) {
        if (playerSection == null) return;

        // Сохраняем базовые данные
        playerSection.set("level", this.getLevel());
        playerSection.set("exp", this.getExp());

        // Сохраняем полученные награды
        playerSection.set("claimed_rewards", new ArrayList<>(this.getClaimedRewards()));

        // Сохраняем выполненные квесты
        ConfigurationSection completedQuests = playerSection.createSection("completed_quests");
        for (String category : this.getCompletedQuests().keySet()) {
            completedQuests.set(category, new ArrayList<>(this.getCompletedQuests().get(category)));
        }

        // Сохраняем прогресс квестов
        ConfigurationSection questProgress = playerSection.createSection("quest_progress");
        for (String category : this.getQuestProgress().keySet()) {
            ConfigurationSection categorySection = questProgress.createSection(category);
            for (Integer questId : this.getQuestProgress().get(category).keySet()) {
                // Quest ids become string keys, which loadFromConfig parses back into integers.
                categorySection.set(questId.toString(), this.getQuestProgress(category, questId));
            }
        }
    }

    // Getters and setters
    public UUID getUuid() { return uuid; }
    public int getLevel() { return level; }
    public int getExp() { return exp; }
    public HashMap<String, List<Integer>> getCompletedQuests() { return completedQuests; }
    public HashMap<String, HashMap<Integer, Integer>> getQuestProgress() { return questProgress; }

    /**
     * These setters skip checkLevelUp, so setting exp past a threshold raises no level until the
     * next addExp.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    public int getExperience() {
        return exp;
    }

    public void setExperience(int experience) {
        this.exp = experience;
    }

    public Set<Integer> getClaimedRewards() {
        return new HashSet<>(claimedRewards);
    }

    public void setClaimedRewards(Set<Integer> rewards) {
        this.claimedRewards.clear();
        this.claimedRewards.addAll(rewards);
    }

    public void setQuestProgress(Map<String, Map<Integer, Integer>> progress) {
        this.questProgress.clear();
        for (Map.Entry<String, Map<Integer, Integer>> entry : progress.entrySet()) {
            this.questProgress.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
    }

    /**
     * Null means no value was pushed through setVipPermission; once set, it is returned instead of
     * the player's current permission.
     */
    private Boolean vipPermissionCached = null;

    public void setVipPermission(boolean hasVip) {
        this.vipPermissionCached = hasVip;
    }

    public boolean hasVipPermission() {
        if (vipPermissionCached != null) {
            return vipPermissionCached;
        }
        
        // Without a cached value the permission named in settings.vip-permission (battlepass.vip
        // if unset) is checked on each call, and an offline player gets false.
        Player player = Bukkit.getPlayer(uuid);
        String vipPermission = BattlePass.getInstance().getConfig().getString("settings.vip-permission", "battlepass.vip");
        return player != null && player.hasPermission(vipPermission);
    }
}
