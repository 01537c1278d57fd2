/*
 * Listens to Bukkit events and turns block breaks, player kills, fish catches and horizontal
 * movement into quest progress stored in each player's PlayerData. Every handler walks all quests
 * under categories.<category>.quests in the quests config and acts only on those whose type field
 * matches the event, comparing block or entity names case-insensitively. Progress stops growing
 * once it reaches the quest's required count and the player is told the quest is done, but rewards
 * are paid only when processQuestReward is called separately. Walking steps are counted in a
 * per-player in-memory map that lives until removePlayerData is called.
 */
package me.dallevan.battlepass;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public class QuestManager implements Listener {
    private final BattlePass plugin;
    /**
     * Count of horizontal block-column changes per player; it is never reset except by
     * removePlayerData and is not saved.
     */
    private final HashMap<UUID, Integer> distanceWalked = new HashMap<>();

    public QuestManager(BattlePass plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void handleBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerData(player.getUniqueId());
        
        // Players without loaded data are ignored, so their events give no progress.
        if (data == null) return;

        Material blockType = event.getBlock().getType();
        String blockName = blockType.name();

        // Проверяем все категории квестов
        if (plugin.getQuestsConfig().getConfigurationSection("categories") != null) {
            for (String category : plugin.getQuestsConfig().getConfigurationSection("categories").getKeys(false)) {
                if (plugin.getQuestsConfig().getConfigurationSection("categories." + category + ".quests") != null) {
                    // Quest keys are parsed as integers when progress is updated, so a non-numeric
                    // key under quests throws during the event.
                    for (String questId : plugin.getQuestsConfig().getConfigurationSection("categories." + category + ".quests").getKeys(false)) {
                        ConfigurationSection questSection = plugin.getQuestsConfig()
                                .getConfigurationSection("categories." + category + ".quests." + questId);
                        
                        if (questSection == null) continue;

                        // A quest without a type defaults to an empty string and matches no
                        // handler.
                        if (questSection.getString("type", "").equalsIgnoreCase("block_break")) {
                            String targetBlock = questSection.getString("block", "");
                            // Compared with the Material enum name, so a configured block of stone
                            // matches STONE.
                            if (targetBlock.equalsIgnoreCase(blockName)) {
                                updateQuestProgress(player, data, category, Integer.parseInt(questId), 1, questSection);
                            }
                        }
                    }
                }
            }
        }
    }

    @EventHandler
    public void handleEntityDeath(EntityDeathEvent event) {
        // Deaths with no player killer are skipped.
        if (event.getEntity().getKiller() == null) return;
        
        Player player = event.getEntity().getKiller();
        PlayerData data = plugin.getPlayerData(player.getUniqueId());
        
        if (data == null) return;

        String entityType = event.getEntityType().name();

        // Проверяем все категории квестов
        if (plugin.getQuestsConfig().getConfigurationSection("categories") != null) {
            for (String category : plugin.getQuestsConfig().getConfigurationSection("categories").getKeys(false)) {
                if (plugin.getQuestsConfig().getConfigurationSection("categories." + category + ".quests") != null) {
                    for (String questId : plugin.getQuestsConfig().getConfigurationSection("categories." + category + ".quests").getKeys(false)) {
                        ConfigurationSection questSection = plugin.getQuestsConfig()
                                .getConfigurationSection("categories." + category + ".quests." + questId);
                        
                        if (questSection == null) continue;

                        if (questSection.getString("type", "").equalsIgnoreCase("entity_kill")) {
                            String targetEntity = questSection.getString("entity", "");
                            if (targetEntity.equalsIgnoreCase(entityType)) {
                                updateQuestProgress(player, data, category, Integer.parseInt(questId), 1, questSection);
                            }
                        }
                    }
                }
            }
        }
    }

    @EventHandler
    public void handlePlayerFish(PlayerFishEvent event) {
        // Other fishing states are skipped; any catch counts, as fish_caught quests name no item.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH) return;

        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerData(player.getUniqueId());
        
        if (data == null) return;

        // Проверяем все категории квестов
        if (plugin.getQuestsConfig().getConfigurationSection("categories") != null) {
            for (String category : plugin.getQuestsConfig().getConfigurationSection("categories").getKeys(false)) {
                if (plugin.getQuestsConfig().getConfigurationSection("categories." + category + ".quests") != null) {
                    for (String questId : plugin.getQuestsConfig().getConfigurationSection("categories." + category + ".quests").getKeys(false)) {
                        ConfigurationSection questSection = plugin.getQuestsConfig()
                                .getConfigurationSection("categories." + category + ".quests." + questId);
                        
                        if (questSection == null) continue;

                        if (questSection.getString("type", "").equalsIgnoreCase("fish_caught")) {
                            updateQuestProgress(player, data, category, Integer.parseInt(questId), 1, questSection);
                        }
                    }
                }
            }
        }
    }

    @EventHandler
    public void handlePlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Проверяем только если игрок действительно переместился
        if (event.getFrom().getBlockX() == event.getTo().getBlockX() &&
            event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
            return;
        }

        // Увеличиваем счетчик пройденного расстояния
        int walked = distanceWalked.getOrDefault(playerId, 0) + 1;
        distanceWalked.put(playerId, walked);

        // Обновляем прогресс каждые 10 блоков
        if (walked % 10 == 0) {
            PlayerData data = plugin.getPlayerData(playerId);
            // The step counter was already bumped, so a player without data still advances toward
            // the next multiple of ten.
            if (data == null) return;

            // Проверяем все категории квестов
            if (plugin.getQuestsConfig().getConfigurationSection("categories") != null) {
                for (String category : plugin.getQuestsConfig().getConfigurationSection("categories").getKeys(false)) {
                    if (plugin.getQuestsConfig().getConfigurationSection("categories." + category + ".quests") != null) {
                        for (String questId : plugin.getQuestsConfig().getConfigurationSection("categories." + category + ".quests").getKeys(false)) {
                            ConfigurationSection questSection = plugin.getQuestsConfig()
                                    .getConfigurationSection("categories." + category + ".quests." + questId);
                            
                            if (questSection == null) continue;

                            if (questSection.getString("type", "").equalsIgnoreCase("distance_walk")) {
                                int currentProgress = data.getQuestProgress(category, Integer.parseInt(questId));
                                int required = questSection.getInt("required", 1);
                                
                                // Quests already at required are left alone, so the message is
                                // sent once per quest.
                                if (currentProgress < required) {
                                    int newProgress = Math.min(currentProgress + 10, required);
                                    data.setQuestProgress(category, Integer.parseInt(questId), newProgress);
                                    
                                    // Проверяем выполнение квеста
                                    if (newProgress >= required) {
                                        player.sendMessage(plugin.colorize("&aВы выполнили квест: &e" + 
                                            questSection.getString("name", "")));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds increment only while progress is below required and sends the completion message on the
     * call that reaches it. Progress is not capped, so an increment above one could overshoot;
     * with the handlers' increment of 1 and required 3, progress goes 2 to 3, the message is sent,
     * and later events change nothing.
     */
    private void updateQuestProgress(Player player, PlayerData data, String category, int questId, int increment, ConfigurationSection questSection) {
        int currentProgress = data.getQuestProgress(category, questId);
        int required = questSection.getInt("required", 1);

        if (currentProgress < required) {
            data.setQuestProgress(category, questId, currentProgress + increment);
            
            if (currentProgress + increment >= required) {
                player.sendMessage(plugin.colorize("&aВы выполнили квест: &e" + 
                    questSection.getString("name", "")));
            }
        }
    }

    /**
     * Drops the walking counter for a player, so their next count starts from zero.
     */
    public void removePlayerData(UUID playerId) {
        distanceWalked.remove(playerId);
    }

    /**
     * Pays out a quest once: it needs progress at least equal to required and no earlier
     * completion, then runs each reward string as a console command with %player% replaced by the
     * player's name, records the completion and adds the quest's exp. Returns true only when the
     * reward was paid; missing data or quest section, unmet progress or an earlier payout give
     * false.
     */
    public boolean processQuestReward(Player player, String category, int questId) {
        PlayerData data = plugin.getPlayerData(player.getUniqueId());
        if (data == null) return false;

        ConfigurationSection questSection = plugin.getQuestsConfig()
                .getConfigurationSection("categories." + category + ".quests." + questId);
        
        if (questSection == null) return false;

        int required = questSection.getInt("required", 1);
        int progress = data.getQuestProgress(category, questId);

        if (progress >= required && !data.hasCompletedQuest(category, questId)) {
            // Выдаем награды
            List<String> rewards = questSection.getStringList("rewards");
            for (String reward : rewards) {
                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), 
                    reward.replace("%player%", player.getName()));
            }

            // Recording the completion is what makes a later call with the same category and id
            // return false instead of paying again.
            data.completeQuest(category, questId);
            // The quest's exp (none means 0) is paid with the reward and may raise the level.
            data.addExp(questSection.getInt("exp", 0));
            player.sendMessage(plugin.colorize("&aВы получили награду за выполнение квеста!"));
            return true;
        }

        return false;
    }
}
