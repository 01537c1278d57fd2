package me.dallevan.battlepass;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Менеджер базы данных: пока без базы, данные хранятся в players.yml
 */
public class DatabaseManager {

    public DatabaseManager(BattlePass plugin) {
    }

    public boolean initialize() {
        return false;
    }

    public CompletableFuture<Map<UUID, PlayerData>> loadAllPlayerData() {
        return CompletableFuture.completedFuture(new HashMap<>());
    }

    public CompletableFuture<PlayerData> loadPlayerData(UUID uuid) {
        return CompletableFuture.completedFuture(null);
    }

    public void savePlayerData(PlayerData data) {
    }

    public void close() {
    }
}
