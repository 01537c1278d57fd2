/*
 * Keeps each player's battle pass progress in one battlepass_players table over JDBC, on MySQL,
 * PostgreSQL or SQLite. initialize decides whether database storage is used at all: it loads the
 * driver, opens the single Connection and creates the table. Every later load or save is handed to
 * the single-thread executor, so queries run one at a time in the order they were submitted. close
 * drains that queue and then closes the connection. Reward and quest sets and maps are flattened
 * into text columns by the join helpers and parsed back by readPlayerData.
 */
package me.dallevan.battlepass;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Менеджер базы данных для DallevanBattlePass
 * Хранит данные игроков в MySQL, PostgreSQL или SQLite.
 * Все запросы идут по очереди в одном потоке, поэтому одно соединение не используется из двух потоков.
 */
public class DatabaseManager {

    // Один и тот же текст SQL для всех трех типов баз данных
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS battlepass_players ("
            + "uuid VARCHAR(36) PRIMARY KEY, level INT NOT NULL, exp INT NOT NULL, "
            + "claimed_rewards TEXT NOT NULL, completed_quests TEXT NOT NULL, quest_progress TEXT NOT NULL)";
    /**
     * loadPlayerData reuses this column list and only appends a WHERE clause, so readPlayerData
     * can read columns by name in both cases.
     */
    private static final String SELECT = "SELECT uuid, level, exp, claimed_rewards, completed_quests, quest_progress FROM battlepass_players";
    private static final String UPDATE = "UPDATE battlepass_players SET level = ?, exp = ?, claimed_rewards = ?, "
            + "completed_quests = ?, quest_progress = ? WHERE uuid = ?";
    /**
     * The columns are listed with uuid last so that the same six-value array binds in the same
     * order as UPDATE, whose last placeholder is the WHERE uuid.
     */
    private static final String INSERT = "INSERT INTO battlepass_players (level, exp, claimed_rewards, completed_quests, "
            + "quest_progress, uuid) VALUES (?, ?, ?, ?, ?, ?)";

    private final BattlePass plugin;                 // Ссылка на главный класс плагина
    /**
     * With one thread, tasks finish in submission order, so a save queued before a later load of
     * the same player is written first.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(); // Поток для запросов к БД
    private Connection connection;                   // Соединение с базой данных

    public DatabaseManager(BattlePass plugin) {
        this.plugin = plugin;
    }

    /**
     * Подключается к базе данных и создает таблицу игроков
     * @return true, если storage.type = database и база данных готова к работе
     */
    public boolean initialize() {
        FileConfiguration config = plugin.getConfig();
        // Any type other than "database", in any letter case, returns here before a driver is
        // loaded, so connection stays null.
        if (!config.getString("storage.type", "file").equalsIgnoreCase("database")) {
            return false;
        }

        String dbType = config.getString("storage.database.db-type", "mysql").toLowerCase();
        try {
            // Драйвер загружается из classpath, из папки libs или скачивается
            if (!new DependencyManager(plugin).loadAllRequiredDrivers().join()) {
                plugin.getLogger().severe("Драйвер " + dbType + " недоступен, используется players.yml");
                return false;
            }

            String database = config.getString("storage.database.database", "battlepass");
            // For SQLite, host and port are ignored and the database name becomes a file in the
            // data folder, e.g. "battlepass" gives battlepass.db.
            String url = dbType.equals("sqlite")
                    ? "jdbc:sqlite:" + new File(plugin.getDataFolder(), database + ".db").getPath()
                    : "jdbc:" + dbType + "://" + config.getString("storage.database.host", "localhost") + ":"
                        + config.getInt("storage.database.port", 3306) + "/" + database;
            connection = DriverManager.getConnection(url,
                    config.getString("storage.database.username", "root"),
                    config.getString("storage.database.password", ""));

            try (Statement statement = connection.createStatement()) {
                // IF NOT EXISTS makes a restart against an existing table a no-op and keeps its
                // rows.
                statement.executeUpdate(CREATE_TABLE);
            }
            plugin.getLogger().info("Подключено к базе данных " + dbType);
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Не удалось подключиться к базе данных " + dbType + ", используется players.yml", e);
            return false;
        }
    }

    /**
     * Загружает данные всех игроков
     * @return данные игроков по UUID
     */
    public CompletableFuture<Map<UUID, PlayerData>> loadAllPlayerData() {
        // The query runs on the database thread. A SQLException is wrapped so the returned future
        // completes exceptionally instead of yielding a partial map.
        return CompletableFuture.supplyAsync(() -> {
            Map<UUID, PlayerData> result = new HashMap<>();
            try (PreparedStatement statement = connection.prepareStatement(SELECT);
                 ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    PlayerData data = readPlayerData(rows);
                    // uuid is the primary key, so each row adds a distinct key.
                    result.put(data.getUuid(), data);
                }
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
            return result;
        }, executor);
    }

    /**
     * Загружает данные одного игрока
     * @return данные игрока или null, если их нет в базе
     */
    public CompletableFuture<PlayerData> loadPlayerData(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (PreparedStatement statement = connection.prepareStatement(SELECT + " WHERE uuid = ?")) {
                statement.setString(1, uuid.toString());
                try (ResultSet rows = statement.executeQuery()) {
                    // Only the first row is read; the primary key allows at most one.
                    return rows.next() ? readPlayerData(rows) : null;
                }
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * Сохраняет данные игрока: обновляет строку, а если ее нет - добавляет.
     * Значения берутся сразу, запись идет в потоке БД.
     */
    public void savePlayerData(PlayerData data) {
        // The values are captured as strings and numbers on the caller's thread before queuing, so
        // later in-memory changes cannot alter what this save writes. Their order matches the
        // placeholders of both UPDATE and INSERT.
        Object[] values = {data.getLevel(), data.getExperience(), joinIds(data.getClaimedRewards()),
                joinCompletedQuests(data.getCompletedQuests()), joinQuestProgress(data.getQuestProgress()),
                data.getUuid().toString()};
        executor.execute(() -> {
            try {
                // executeUpdate returns the number of matched rows. Zero means no row exists for
                // this uuid yet, so the same values are inserted instead.
                if (execute(UPDATE, values) == 0) {
                    execute(INSERT, values);
                }
            } catch (SQLException e) {
                // A failed save is only logged; the caller is not informed, and the in-memory data
                // is kept as it is.
                plugin.getLogger().log(Level.SEVERE, "Не удалось сохранить данные игрока " + data.getUuid(), e);
            }
        });
    }

    /**
     * Binds the values to placeholders 1..n in array order; setObject lets the driver map Integer
     * and String values.
     */
    private int execute(String sql, Object[] values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            return statement.executeUpdate();
        }
    }

    /**
     * Дожидается всех начатых сохранений и закрывает соединение
     */
    public void close() {
        // shutdown refuses new tasks but lets already-queued saves run. awaitTermination waits up
        // to 30 seconds, and its result is not checked before the connection is closed.
        executor.shutdown();
        try {
            executor.awaitTermination(30, TimeUnit.SECONDS);
            if (connection != null) {
                connection.close();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored; on this path the connection is not closed.
            Thread.currentThread().interrupt();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Ошибка закрытия соединения с БД", e);
        }
    }

    private PlayerData readPlayerData(ResultSet rows) throws SQLException {
        // Parsing exceptions are not caught here. For example, a completed_quests value of
        // "weekly:x" makes parseIds throw NumberFormatException, which fails the future returned
        // by the load method.
        PlayerData data = new PlayerData(UUID.fromString(rows.getString("uuid")));
        data.setLevel(rows.getInt("level"));
        data.setExperience(rows.getInt("exp"));
        data.setClaimedRewards(new HashSet<>(parseIds(rows.getString("claimed_rewards"))));

        // Формат: "категория:1,2;категория2:3"
        for (String[] category : parseCategories(rows.getString("completed_quests"))) {
            // For example, "daily:1,2;weekly:3" gives daily→[1, 2] and weekly→[3].
            data.getCompletedQuests().put(category[0], parseIds(category[1]));
        }

        // Формат: "категория:1=5,2=3;категория2:1=10"
        Map<String, Map<Integer, Integer>> progress = new HashMap<>();
        for (String[] category : parseCategories(rows.getString("quest_progress"))) {
            Map<Integer, Integer> quests = new HashMap<>();
            // For example, "1=5,2=3" gives {1=5, 2=3}. An empty value such as "daily:" splits to
            // [""], which is skipped, so the category is kept with an empty map.
            for (String quest : category[1].split(",")) {
                if (!quest.isEmpty()) {
                    String[] idAndProgress = quest.split("=");
                    quests.put(Integer.parseInt(idAndProgress[0]), Integer.parseInt(idAndProgress[1]));
                }
            }
            progress.put(category[0], quests);
        }
        data.setQuestProgress(progress);
        return data;
    }

    /**
     * Ids are joined in the iteration order of the collection; an empty collection gives "".
     */
    private static String joinIds(Iterable<Integer> ids) {
        StringJoiner joiner = new StringJoiner(",");
        ids.forEach(id -> joiner.add(String.valueOf(id)));
        return joiner.toString();
    }

    private static String joinCompletedQuests(Map<String, List<Integer>> completed) {
        StringJoiner joiner = new StringJoiner(";");
        completed.forEach((category, ids) -> joiner.add(category + ":" + joinIds(ids)));
        return joiner.toString();
    }

    /**
     * For example, {daily={1=5, 2=3}} gives "daily:1=5,2=3". A category with no entries gives
     * "daily:", which parseCategories still keeps.
     */
    private static String joinQuestProgress(Map<String, HashMap<Integer, Integer>> progress) {
        StringJoiner joiner = new StringJoiner(";");
        progress.forEach((category, quests) -> {
            StringJoiner entries = new StringJoiner(",");
            quests.forEach((id, value) -> entries.add(id + "=" + value));
            joiner.add(category + ":" + entries);
        });
        return joiner.toString();
    }

    private static List<Integer> parseIds(String text) {
        List<Integer> ids = new ArrayList<>();
        // "".split(",") yields [""], so the isEmpty check turns an empty column into an empty list
        // instead of a NumberFormatException.
        for (String id : text.split(",")) {
            if (!id.isEmpty()) {
                ids.add(Integer.parseInt(id));
            }
        }
        return ids;
    }

    /** Разбивает "категория:значения;..." на пары {категория, значения} */
    private static List<String[]> parseCategories(String text) {
        List<String[]> categories = new ArrayList<>();
        for (String part : text.split(";")) {
            // lastIndexOf keeps any ':' inside a category name, since values never contain one.
            // colon > 0 drops parts with no colon or an empty name, such as the lone "" from an
            // empty column.
            int colon = part.lastIndexOf(':');
            if (colon > 0) {
                categories.add(new String[] {part.substring(0, colon), part.substring(colon + 1)});
            }
        }
        return categories;
    }
}
