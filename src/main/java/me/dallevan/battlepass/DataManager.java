package me.dallevan.battlepass;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Менеджер данных для DallevanBattlePass
 * Управляет сохранением и загрузкой данных игроков в базу данных или YAML файл
 * Если база данных недоступна, использует YAML файлы как резервный вариант
 */
public class DataManager {
    
    private final BattlePass plugin;           // Ссылка на главный класс плагина
    private final HashMap<UUID, PlayerData> playerData = new HashMap<>(); // Кэш данных игроков в памяти
    private final Set<UUID> loading = new HashSet<>(); // Игроки, чьи данные еще загружаются из базы данных
    private FileConfiguration playersData;    // Конфигурация для резервного YAML файла
    private File playersFile;                 // Файл players.yml для резервного хранения
    private DatabaseManager databaseManager;  // Менеджер базы данных
    private boolean useDatabase = false;      // Флаг использования базы данных
    
    public DataManager(BattlePass plugin) {
        this.plugin = plugin;
        // The database manager is only constructed here. setupDataFile() decides whether it is
        // actually used.
        databaseManager = new DatabaseManager(plugin);
    }
    
    /**
     * Инициализирует систему хранения данных
     * Сначала пытается использовать базу данных,
     * если это не удается, создает резервный YAML файл
     */
    public void setupDataFile() {
        // Инициализируем базу данных
        useDatabase = databaseManager.initialize();
        
        // players.yml and playersData are set up only when the database fails to initialise. Every
        // YAML branch relies on them being non-null.
        if (!useDatabase) {
            // Если база данных недоступна, используем YAML файлы
            playersFile = new File(plugin.getDataFolder(), "players.yml");
            if (!playersFile.exists()) {
                try {
                    playersFile.createNewFile();
                } catch (IOException e) {
                    plugin.getLogger().log(Level.SEVERE, "Не удалось создать players.yml", e);
                }
            }
            playersData = YamlConfiguration.loadConfiguration(playersFile);
        }
    }
    
    /**
     * Загружает данные всех игроков из базы данных или YAML файла
     * Вызывается при запуске плагина
     */
    public void loadAllPlayerData() {
        if (useDatabase) {
            // Loading from the database finishes asynchronously, so the cache can still be empty
            // right after enable. The result is put into the cache on the main thread, and entries
            // created by joins in the meantime are kept: their own load fills them.
            databaseManager.loadAllPlayerData().thenAccept(loadedData -> Bukkit.getScheduler().runTask(plugin, () -> {
                loadedData.forEach(playerData::putIfAbsent);
                plugin.getLogger().info("Загружено " + loadedData.size() + " игроков из базы данных");
            })).exceptionally(throwable -> {
                plugin.getLogger().log(Level.SEVERE, "Ошибка загрузки данных из БД", throwable);
                return null;
            });
        } else {
            // A file with no "players" section loads nothing, which is the normal state for a
            // freshly created players.yml.
            if (playersData.getConfigurationSection("players") == null) {
                return;
            }
            
            // Загружаем данные всех игроков из файла
            for (String uuidStr : playersData.getConfigurationSection("players").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    ConfigurationSection playerSection = playersData.getConfigurationSection("players." + uuidStr);
                    
                    PlayerData data = new PlayerData(uuid);
                    data.loadFromConfig(playerSection);
                    playerData.put(uuid, data);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().log(Level.WARNING, "Неверный UUID: " + uuidStr, e);
                }
            }
        }
    }
    
    /**
     * Сохраняет данные всех игроков в базу данных или YAML файл
     * Вызывается при выключении плагина
     */
    public void saveAllPlayerData() {
        if (useDatabase) {
            // Сохраняем данные в базу данных
            for (UUID uuid : playerData.keySet()) {
                savePlayerData(uuid);
            }
        } else {
            // Сохраняем данные в YAML файл
            playersData.set("players", null);
            
            for (UUID uuid : playerData.keySet()) {
                savePlayerData(uuid);
            }
            
            try {
                // The file is written once after all players are placed into the section.
                playersData.save(playersFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Не удалось сохранить данные игроков", e);
            }
        }
    }
    
    /**
     * Сохраняет данные конкретного игрока в базу данных или YAML файл
     * @param uuid UUID игрока, данные которого нужно сохранить
     */
    public void savePlayerData(UUID uuid) {
        PlayerData data = playerData.get(uuid);
        // The empty data of a player still loading from the database is not saved over the stored record.
        if (data == null || loading.contains(uuid)) return;
        
        if (useDatabase) {
            // Сохраняем в базу данных
            databaseManager.savePlayerData(data);
        } else {
            // Сохраняем в YAML файл
            String uuidStr = uuid.toString();
            // createSection replaces any existing section for this player, so stale keys never
            // survive a save.
            ConfigurationSection playerSection = playersData.createSection("players." + uuidStr);
            data.saveToConfig(playerSection);
        }
    }
    
    /**
     * Получает данные игрока из кэша
     * @param uuid UUID игрока
     * @return PlayerData или null если данные не найдены или еще загружаются
     */
    public PlayerData getPlayerData(UUID uuid) {
        // Until the stored data arrives, the player counts as having none, so nothing is done on
        // the empty data that the load replaces.
        return loading.contains(uuid) ? null : playerData.get(uuid);
    }
    
    /**
     * Получает данные игрока из кэша или создает новые если их нет
     * @param uuid UUID игрока
     * @return PlayerData (существующие или новые)
     */
    public PlayerData getOrCreatePlayerData(UUID uuid) {
        // New players get default data and are cached immediately. Repeated calls return the same
        // object.
        if (!playerData.containsKey(uuid)) {
            playerData.put(uuid, new PlayerData(uuid));
        }
        return playerData.get(uuid);
    }
    
    /**
     * Загружает данные игрока при входе на сервер
     * Сначала создает пустые данные, затем загружает из базы данных или файла
     * @param player игрок, который зашел на сервер
     */
    public void loadPlayerOnJoin(Player player) {
        UUID uuid = player.getUniqueId();
        // A player already in the cache, for example after rejoining, keeps the in-memory data and
        // nothing is reloaded.
        if (!playerData.containsKey(uuid)) {
            if (useDatabase) {
                // Создаем пустые данные для нового игрока
                playerData.put(uuid, new PlayerData(uuid));
                loading.add(uuid);
                
                // Загружаем данные из базы данных
                // The result goes into the cache on the main thread. If the load fails, the player
                // stays loading, so the empty data is never saved over the stored record.
                databaseManager.loadPlayerData(uuid).thenAccept(loadedData -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (loadedData != null) {
                        playerData.put(uuid, loadedData);
                    }
                    loading.remove(uuid);
                })).exceptionally(throwable -> {
                    plugin.getLogger().log(Level.WARNING, "Ошибка загрузки данных игрока " + uuid, throwable);
                    return null;
                });
            } else {
                playerData.put(uuid, new PlayerData(uuid));
                
                ConfigurationSection playerSection = playersData.getConfigurationSection("players." + uuid.toString());
                if (playerSection != null) {
                    playerData.get(uuid).loadFromConfig(playerSection);
                }
            }
        }
    }
    
    /**
     * Сохраняет данные игрока при выходе с сервера
     * @param player игрок, который вышел с сервера
     */
    public void savePlayerOnQuit(Player player) {
        UUID uuid = player.getUniqueId();
        if (playerData.containsKey(uuid)) {
            savePlayerData(uuid);
            // In YAML mode every quit rewrites the whole players.yml. In database mode the single
            // player is saved through the database manager.
            if (!useDatabase) {
                try {
                    playersData.save(playersFile);
                } catch (IOException e) {
                    plugin.getLogger().log(Level.SEVERE, "Не удалось сохранить данные игрока " + player.getName(), e);
                }
            }
        }
    }
    
    /**
     * Перезагружает данные из файла
     * Используется при перезагрузке конфигураций
     */
    public void reloadData() {
        // In database mode nothing is reloaded and only the message is logged.
        if (!useDatabase) {
            playersData = YamlConfiguration.loadConfiguration(playersFile);
        }
        plugin.getLogger().log(Level.INFO, "Данные игроков перезагружены");
    }
    
    /**
     * Закрывает соединение с базой данных
     * Должен вызываться при выключении плагина
     */
    public void close() {
        if (databaseManager != null) {
            databaseManager.close();
        }
    }
    
    /**
     * Возвращает все данные игроков из кэша
     * @return HashMap с данными всех игроков
     */
    public HashMap<UUID, PlayerData> getAllPlayerData() {
        // This is the live cache map, not a copy, so changes made through it affect what gets
        // saved.
        return playerData;
    }
    
    /**
     * Проверяет, используется ли база данных
     * @return true если используется база данных, false если YAML файлы
     */
    public boolean isUsingDatabase() {
        return useDatabase;
    }
}
