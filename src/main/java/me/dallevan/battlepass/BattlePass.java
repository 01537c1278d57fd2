package me.dallevan.battlepass;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Главный класс плагина DallevanBattlePass.
 * Отвечает за управление системой BattlePass, квестами, наградами и GUI интерфейсом.
 */
public class BattlePass extends JavaPlugin implements Listener {
    // Статический экземпляр для доступа из других классов
    private static BattlePass instance;
    
    // Менеджеры для различных функций плагина
    private DataManager dataManager;      // Управление данными игроков
    private MenuManager menuManager;      // Управление GUI меню
    private QuestManager questManager;    // Управление квестами
    
    // Кэш выбранных категорий для каждого игрока
    private HashMap<UUID, String> selectedCategory = new HashMap<>();
    
    // Файлы конфигурации
    private FileConfiguration config;     // Основной конфиг
    private FileConfiguration levels;     // Конфиг уровней и наград
    private FileConfiguration quests;     // Конфиг квестов
    private File configFile;              // Файл основного конфига
    private File levelsFile;              // Файл конфига уровней
    private File questsFile;              // Файл конфига квестов
    
    /**
     * Безопасно получает материал по списку возможных названий
     * @param possibleNames массив возможных названий материала
     * @return найденный материал или STONE как запасной выбор
     */
    public Material getMaterial(String... possibleNames) {
        // Names are tried in the order given and the first valid enum constant wins. An unknown
        // name is skipped, and an empty argument list falls straight through to STONE.
        for (String name : possibleNames) {
            try {
                return Material.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Продолжаем поиск в списке возможных названий
            }
        }
        return Material.STONE; // Возвращаем стандартный материал если ничего не найдено
    }
    
    /**
     * Преобразует Minecraft цветовые коды
     * Конвертирует символы & в цветовые коды Minecraft (§)
     * @param message исходное сообщение с цветовыми кодами
     * @return сообщение с преобразованными цветовыми кодами
     */
    public String colorize(String message) {
        // A null message becomes an empty string, so callers can concatenate or compare the result
        // without a null check.
        if (message == null) return "";
        return message.replace('&', '§');
    }
    
    /**
     * Метод, вызываемый при включении плагина
     * Инициализирует все системы и настраивает обработчики событий
     */
    @Override
    public void onEnable() {
        // The static instance is set before the managers are built, so getInstance() already works
        // inside their constructors.
        instance = this;

        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }


        // The config files must be loaded before the managers are created and before any click
        // handler reads titles or levels from them.
        setupConfigs();
        
        dataManager = new DataManager(this);
        menuManager = new MenuManager(this);
        questManager = new QuestManager(this);
        
        // The storage backend has to be chosen first. Loading below reads either the database or
        // players.yml depending on this result.
        dataManager.setupDataFile();
        dataManager.loadAllPlayerData();

        // Listeners are registered only after the cached data exists, so early joins and clicks
        // find the managers ready.
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(questManager, this);

        // getCommand returns null for a command not declared in plugin.yml, so both "bp" and
        // "bpreload" must be declared there.
        getCommand("bp").setExecutor(this);
        getCommand("bpreload").setExecutor(this);
        
        getLogger().info("DallevanBattlePass успешно запущен!");
    }
    
    /**
     * Метод, вызываемый при выключении плагина
     * Сохраняет все данные игроков перед выключением
     */
    @Override
    public void onDisable() {
        // Сохраняем данные всех игроков перед выключением
        dataManager.saveAllPlayerData();
        
        // Закрываем соединение с базой данных
        dataManager.close();
        
        getLogger().info("DallevanBattlePass успешно выключен!");
    }
    
    /**
     * Загружает или создает файлы конфигурации
     * Если файлы не существуют, создает их из ресурсов плагина
     */
    private void setupConfigs() {
        configFile = new File(getDataFolder(), "config.yml");
        levelsFile = new File(getDataFolder(), "levels.yml");
        questsFile = new File(getDataFolder(), "quests.yml");


        // saveResource with false never overwrites, so files already edited on disk are kept. Only
        // missing files are copied from the jar.
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
        if (!levelsFile.exists()) {
            saveResource("levels.yml", false);
        }
        if (!questsFile.exists()) {
            saveResource("quests.yml", false);
        }


        // These are separate YamlConfiguration objects read straight from disk, independent of
        // JavaPlugin.getConfig().
        config = YamlConfiguration.loadConfiguration(configFile);
        levels = YamlConfiguration.loadConfiguration(levelsFile);
        quests = YamlConfiguration.loadConfiguration(questsFile);
    }
    
    // Геттеры для доступа к компонентам плагина
    
    /**
     * Возвращает статический экземпляр плагина
     * @return экземпляр BattlePass
     */
    public static BattlePass getInstance() { return instance; }
    
    /**
     * Возвращает менеджер данных
     * @return DataManager для работы с данными игроков
     */
    public DataManager getDataManager() { return dataManager; }
    
    /**
     * Возвращает менеджер меню
     * @return MenuManager для работы с GUI интерфейсом
     */
    public MenuManager getMenuManager() { return menuManager; }
    
    /**
     * Возвращает менеджер квестов
     * @return QuestManager для работы с квестами
     */
    public QuestManager getQuestManager() { return questManager; }
    
    /**
     * Возвращает конфигурацию уровней
     * @return FileConfiguration с настройками уровней и наград
     */
    public FileConfiguration getLevelsConfig() { return levels; }
    
    /**
     * Возвращает конфигурацию квестов
     * @return FileConfiguration с настройками квестов
     */
    public FileConfiguration getQuestsConfig() { return quests; }
    
    /**
     * Получает данные игрока по UUID
     * @param uuid уникальный идентификатор игрока
     * @return PlayerData или null если не найден
     */
    public PlayerData getPlayerData(UUID uuid) {
        return dataManager.getPlayerData(uuid);
    }
    
    /**
     * Получает данные игрока или создает новые если их нет
     * @param uuid уникальный идентификатор игрока
     * @return PlayerData с данными игрока
     */
    public PlayerData getOrCreatePlayerData(UUID uuid) {
        return dataManager.getOrCreatePlayerData(uuid);
    }
    
    /**
     * Обрабатывает команды плагина
     * /bp - открывает главное меню BattlePass (только для игроков)
     * /bpreload - перезагружает конфиги (требует разрешения tatsubattlepass.admin)
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        // Both commands, including /bpreload, are refused for the console and command blocks.
        if (!(sender instanceof Player)) {
            sender.sendMessage(colorize("&cЭта команда только для игроков!"));
            return true;
        }
        
        Player player = (Player) sender;

        // Player data is created even when the command only reloads configs, so any player running
        // a command gets a cache entry.
        PlayerData data = getOrCreatePlayerData(player.getUniqueId());
        
        // Обработка команды /bp
        if (cmd.getName().equalsIgnoreCase("bp")) {
            // Проверяем на команду перезагрузки
            if (args.length > 0 && args[0].equalsIgnoreCase("reload") && player.hasPermission("tatsubattlepass.admin")) {
                reloadConfigs();
                player.sendMessage(colorize("&aКонфигурация перезагружена!"));
                return true;
            }
            // Открываем главное меню BattlePass
            menuManager.openMainMenu(player, data);
            return true;
        }
        // Обработка команды /bpreload
        else if (cmd.getName().equalsIgnoreCase("bpreload")) {
            // Проверяем разрешение на перезагрузку
            if (!player.hasPermission("tatsubattlepass.admin")) {
                player.sendMessage(colorize("&cУ вас нет прав на это действие!"));
                return true;
            }
            
            reloadConfigs();
            player.sendMessage(colorize("&aКонфигурация BattlePass перезагружена!"));
            return true;
        }
        
        return false;
    }
    
    /**
     * Перезагружает все конфигурационные файлы
     * Вызывается командой /bpreload
     */
    private void reloadConfigs() {

        // The references are replaced and getConfig() is reread, which the menus and player data
        // use. Titles and reward lists are read at click time, so the new values apply at once.
        reloadConfig();
        config = YamlConfiguration.loadConfiguration(configFile);
        levels = YamlConfiguration.loadConfiguration(levelsFile);
        quests = YamlConfiguration.loadConfiguration(questsFile);

        // In database mode this only logs. In YAML mode it rereads players.yml but does not touch
        // the in-memory cache.
        dataManager.reloadData();
        
        getLogger().log(Level.INFO, "Конфигурации перезагружены");
    }
    
    /**
     * Обрабатывает клики по главному меню BattlePass
     * @param event событие клика в инвентаре
     * @param player игрок, который кликнул
     */
    private void handleMainMenuClick(InventoryClickEvent event, Player player) {
        // getSlot is the index inside the clicked inventory. Slots 11 and 15 must match where the
        // main menu places its buttons.
        int slot = event.getSlot();
        PlayerData data = getPlayerData(player.getUniqueId());
        
        if (data == null) {
            return;
        }
        
        // Обработка кликов по кнопкам в главном меню
        if (slot == 11) {
            // Если клик по блоку BattlePass - открываем меню уровней
            menuManager.openBattlePassMenu(player, data);
        } else if (slot == 15) {
            // Если клик по блоку квестов - открываем меню квестов
            selectedCategory.put(player.getUniqueId(), null);
            // The selected category is reset first, so the quests menu always opens with every
            // category collapsed.
            menuManager.openQuestsMenu(player, data, null);
        }
    }
    
    /**
     * Обработчик события клика в инвентаре
     * Определяет, что именно нужно делать при клике в зависимости от открытого меню
     * @param event событие клика в инвентаре
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players have inventories to route. Other HumanEntity clickers are ignored.
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        InventoryView view = event.getView();
        
        // Получаем название инвентаря
        String title;
        // view.title() exists only on Paper. On other servers it throws NoSuchMethodError, and the
        // legacy string title is used instead.
        try {
            // Пробуем использовать метод из Paper API
            title = PlainTextComponentSerializer.plainText().serialize(view.title());
        } catch (NoSuchMethodError e) {
            // Если не сработал, используем стандартный метод
            title = view.getTitle();
        }
        
        // Если не удалось получить название, выходим
        if (title == null) return;
        
        // Проверяем, относится ли инвентарь к нашему плагину
        boolean isOurInventory = false;
        // Each configured title gets the same & to § conversion as the menu texts before
        // comparison. An unchanged default title still matches.
        String mainMenuTitle = colorize(config.getString("menu.main.title", "&6BattlePass"));
        String battlePassTitle = colorize(config.getString("menu.battlepass.title", "&6Уровни BattlePass"));
        String questsTitle = colorize(config.getString("menu.quests.title", "&6Квесты"));
        
        if (title.equals(mainMenuTitle) || 
            title.equals(battlePassTitle) || 
            title.equals(questsTitle)) {
            isOurInventory = true;
        }
        
        // Если инвентарь не наш - выходим
        if (!isOurInventory) return;
        
        // Отменяем событие, чтобы игрок не мог взять предмет из инвентаря
        event.setCancelled(true);
        // A click in the player's own inventory, whose raw slots follow the menu's, presses no
        // button of the menu.
        if (event.getRawSlot() >= view.getTopInventory().getSize()) return;
        
        // Логирование для отладки
        getLogger().info("Обрабатываем клик в инвентаре BattlePass: " + title);
        
        // Обработка кликов в разных меню
        if (title.equals(mainMenuTitle)) {
            // The main menu handler runs its own null check on player data, so nothing else is
            // needed here.
            handleMainMenuClick(event, player);
            return;
        }
        
        if (title.equals(battlePassTitle)) {
            ItemStack clicked = event.getCurrentItem();
            // Items without meta, such as empty slots or plain fillers, carry no level name and
            // are ignored.
            if (clicked == null || !clicked.hasItemMeta()) return;
            
            String displayName = clicked.getItemMeta().getDisplayName();
            // The level number comes only from the display name. It must be one of these two
            // prefixes followed by the number; for example "§6Уровень 12 §b[VIP]" gives level 12.
            if (displayName.startsWith(colorize("&6Уровень ")) || displayName.startsWith(colorize("&a✔ Уровень "))) {
                // A tag after the number, such as [VIP] or [COMBO], is cut off at the first space. A
                // missing number makes parseInt fail; that click is only logged as a warning.
                try {
                    // Извлекаем номер уровня из названия предмета
                    int level = Integer.parseInt(displayName.replace(colorize("&6Уровень "), "").replace(colorize("&a✔ Уровень "), "").split(" ")[0]);
                    PlayerData data = getPlayerData(player.getUniqueId());
                    
                    if (data == null) return;
                    
                    // Проверяем, может ли игрок получить эту награду
                    if (data.getLevel() >= level && !data.hasClaimedReward(level)) {
                        // A level without a type counts as "free". The rewards are granted only
                        // once the level is reached and not yet claimed.
                        String rewardType = levels.getString("levels." + level + ".type", "free");
                        boolean hasVipPermission = data.hasVipPermission();
                        
                        // Проверяем права на получение VIP наград
                        if (!rewardType.equalsIgnoreCase("vip") || hasVipPermission) {

                            // For combo levels the free list is always granted, and the VIP list
                            // only with the permission. The whole level is then marked claimed, so
                            // the VIP part cannot be taken later.
                            if (rewardType.equalsIgnoreCase("combo")) {
                                List<String> freeRewards = levels.getStringList("levels." + level + ".free-rewards");
                                List<String> vipRewards = levels.getStringList("levels." + level + ".vip-rewards");
                                

                                for (String reward : freeRewards) {
                                    // Reward entries run as console commands, with %player%
                                    // replaced by the clicker's name. An empty list grants nothing
                                    // but the level is still marked claimed.
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), 
                                        reward.replace("%player%", player.getName()));
                                }

                                if (hasVipPermission) {
                                    for (String reward : vipRewards) {
                                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), 
                                            reward.replace("%player%", player.getName()));
                                    }
                                    player.sendMessage(colorize("&aВы получили COMBO награду за уровень " + level + "! (Free + VIP)"));
                                } else {
                                    player.sendMessage(colorize("&aВы получили Free часть COMBO награды за уровень " + level + "!"));
                                }
                            } else {

                                // Every non-combo type, including "vip" and unknown values, reads
                                // its commands from the single "rewards" list.
                                List<String> rewards = levels.getStringList("levels." + level + ".rewards");
                                for (String reward : rewards) {
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), 
                                        reward.replace("%player%", player.getName()));
                                }
                                
                                player.sendMessage(colorize("&aВы получили " + rewardType.toUpperCase() + 
                                    " награду за уровень " + level + "!"));
                            }

                            // The claim is recorded after the commands are dispatched. Reopening
                            // the menu below redraws the level as claimed.
                            data.claimReward(level);

                            menuManager.openBattlePassMenu(player, data);
                        } else {
                            // У игрока нет прав на эту VIP награду
                            String vipPermission = config.getString("settings.vip-permission", "battlepass.vip");
                            // The permission node is read from config only to show it in the
                            // message. The actual check is data.hasVipPermission().
                            player.sendMessage(colorize("&cУ вас нет прав для получения этой награды! Требуется: " + vipPermission));
                        }
                    }
                } catch (NumberFormatException e) {
                    getLogger().log(Level.WARNING, "Ошибка обработки уровня в BattlePass", e);
                }
            }
        }
        else if (title.equals(questsTitle)) {
            // Обрабатываем клики в меню квестов
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) return;
            
            PlayerData data = getPlayerData(player.getUniqueId());
            if (data == null) return;
            
            int slot = event.getSlot();
            
            // Клик по категории (первая строка)
            if (slot >= 0 && slot <= 8) {
                // Ищем категорию по слоту
                if (quests.getConfigurationSection("categories") != null) {
                    // The category is found by comparing its configured slot with the clicked one,
                    // and a missing slot counts as 0. If two categories share a slot, the first
                    // key in file order wins.
                    for (String category : quests.getConfigurationSection("categories").getKeys(false)) {
                        ConfigurationSection catSection = quests.getConfigurationSection("categories." + category);
                        if (catSection == null) continue;
                        
                        int categorySlot = catSection.getInt("slot", 0);
                        if (categorySlot == slot) {
                            // Тумблер: если категория уже выбрана - сворачиваем, иначе разворачиваем
                            if (category.equals(selectedCategory.get(player.getUniqueId()))) {
                                selectedCategory.put(player.getUniqueId(), null); // Сворачиваем
                            } else {
                                selectedCategory.put(player.getUniqueId(), category); // Разворачиваем
                            }
                            menuManager.openQuestsMenu(player, data, selectedCategory.get(player.getUniqueId()));
                            return;
                        }
                    }
                }
            }
            
            // Клик по квесту в выбранной категории
            String currentCategory = selectedCategory.get(player.getUniqueId());
            // Quest slots start at 9 right after the category row, and they are handled only while
            // a category is expanded.
            if (currentCategory != null && slot >= 9) {
                if (quests.getConfigurationSection("categories." + currentCategory + ".quests") != null) {
                    // Вычисляем индекс квеста (slot - 9)
                    int questIndex = slot - 9;
                    
                    // Получаем список всех квестов в категории
                    List<String> questIds = new ArrayList<>(quests.getConfigurationSection("categories." + currentCategory + ".quests").getKeys(false));
                    
                    if (questIndex >= 0 && questIndex < questIds.size()) {
                        // Quest keys must be integers. A non-numeric key makes Integer.parseInt
                        // throw out of this handler.
                        String questId = questIds.get(questIndex);
                        ConfigurationSection questSection = quests.getConfigurationSection("categories." + currentCategory + ".quests." + questId);
                        if (questSection == null) return;
                        
                        // Обработка получения награды
                        if (questManager.processQuestReward(player, currentCategory, Integer.parseInt(questId))) {
                            // The menu is redrawn only when processQuestReward reports success. On
                            // failure the current view stays as it is.
                            menuManager.openQuestsMenu(player, data, currentCategory);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Обработчик события входа игрока на сервер
     * Загружает данные игрока в память
     * @param event событие входа игрока
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Loading happens on join so the cache holds an entry before the player can open any menu.
        dataManager.loadPlayerOnJoin(player);
    }
    
    /**
     * Обработчик события выхода игрока с сервера
     * Сохраняет данные игрока и очищает кэш
     * @param event событие выхода игрока
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Data is saved before the quest state is dropped, and the cached PlayerData itself stays
        // in memory after quitting.
        dataManager.savePlayerOnQuit(player);
        

        // This removes only the quest manager's per-player state. The selectedCategory entry for
        // the player is kept.
        questManager.removePlayerData(player.getUniqueId());
    }
}
