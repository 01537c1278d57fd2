/*
 * Makes a JDBC driver for the configured database type available at runtime and registers it with
 * DriverManager. loadAllRequiredDrivers reads the storage settings and, for database storage,
 * calls loadDriver, which runs on a background thread. loadDriver resolves the driver class name,
 * skips the work if that class is already visible, looks for a jar on disk, downloads one if none
 * is found, then loads the jar in a new class loader and registers a DriverWrapper around the
 * driver. cleanupOldDrivers runs apart from this and deletes jars in the libs folder that were
 * last modified more than thirty days ago.
 */
package me.dallevan.battlepass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

public class DependencyManager {

    private final BattlePass plugin;
    private final File libsFolder;
    /**
     * Keyed by lower-case type name ("mysql", "postgresql", "sqlite") and holding each jar's
     * download address; it has the same keys as driverClasses.
     */
    private final Map<String, String> driverUrls;
    /**
     * Holds the fully qualified driver class per type; findLocalDriver also reads it to check jars
     * found in the plugins folder.
     */
    private final Map<String, String> driverClasses;

    public DependencyManager(BattlePass plugin) {
        this.plugin = plugin;
        this.libsFolder = new File(plugin.getDataFolder(), "libs");

        this.driverUrls = new HashMap<>();
        this.driverClasses = new HashMap<>();

        // Both maps must be filled before any lookup, and the constructor is the only place they
        // are written.
        setupDriverInfo();
        createLibsFolder();
    }

    private void setupDriverInfo() {
        driverUrls.put("mysql", "https://repo1.maven.org/maven2/mysql/mysql-connector-java/8.0.33/mysql-connector-java-8.0.33.jar");
        driverClasses.put("mysql", "com.mysql.cj.jdbc.Driver");

        driverUrls.put("postgresql", "https://repo1.maven.org/maven2/org/postgresql/postgresql/42.7.3/postgresql-42.7.3.jar");
        driverClasses.put("postgresql", "org.postgresql.Driver");

        driverUrls.put("sqlite", "https://repo1.maven.org/maven2/org/xerial/sqlite-jdbc/3.45.3.0/sqlite-jdbc-3.45.3.0.jar");
        driverClasses.put("sqlite", "org.sqlite.JDBC");
    }

    /**
     * A failure here is only logged; a later download then fails when opening its output file, and
     * that IOException is caught in downloadDriver.
     */
    private void createLibsFolder() {
        if (!libsFolder.exists()) {
            if (libsFolder.mkdirs()) {
                plugin.getLogger().info("Создана папка для драйверов БД: " + libsFolder.getPath());
            } else {
                plugin.getLogger().warning("Не удалось создать папку для драйверов БД!");
            }
        }
    }

    /**
     * The future completes with false rather than exceptionally, because every exception,
     * including one from a null dbType, is caught inside the task.
     */
    public CompletableFuture<Boolean> loadDriver(String dbType) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Lower-casing lets "MySQL" and "mysql" share one entry; an unknown type returns
                // false before the disk is touched.
                String driverClass = driverClasses.get(dbType.toLowerCase());
                if (driverClass == null) {
                    plugin.getLogger().warning("Неизвестный тип БД: " + dbType);
                    return false;
                }

                // Class.forName looks only at this class's own loader, so this finds drivers
                // already on the plugin's classpath.
                if (isDriverLoaded(driverClass)) {
                    plugin.getLogger().info("Драйвер " + dbType + " уже загружен");
                    return true;
                }

                // downloadDriver saves to "<type>-driver.jar", which matches the second candidate
                // name here, so a finished download is reused at the next start.
                File driverFile = findLocalDriver(dbType.toLowerCase());

                if (driverFile == null) {
                    plugin.getLogger().info("Драйвер " + dbType + " не найден локально, скачиваем...");
                    driverFile = downloadDriver(dbType);
                }

                if (driverFile != null && driverFile.exists()) {
                    return loadDriverFromFile(driverFile, driverClass);
                }

                plugin.getLogger().severe("Не удалось получить драйвер " + dbType);
                return false;

            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Ошибка загрузки драйвера " + dbType, e);
                return false;
            }
        });
    }

    private boolean isDriverLoaded(String driverClass) {
        try {
            Class.forName(driverClass);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Search order for "sqlite": sqlite-connector.jar, sqlite-driver.jar and sqlite.jar in libs,
     * then any libs jar whose lower-cased name contains "sqlite", then plugins-folder jars that
     * match by name and also hold org/sqlite/JDBC.class. The first match wins, and null means
     * nothing was found.
     */
    private File findLocalDriver(String dbType) {
        String[] possibleNames = {
                dbType + "-connector.jar",
                dbType + "-driver.jar",
                dbType + ".jar"
        };

        for (String name : possibleNames) {
            File file = new File(libsFolder, name);
            if (file.exists()) {
                return file;
            }
        }

        // In libs only the name is checked, not the contents, and listFiles gives no fixed order
        // when several jars match.
        File[] files = libsFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName().toLowerCase();
                if (fileName.contains(dbType) && fileName.endsWith(".jar")) {
                    return file;
                }
            }
        }

        File pluginsFolder = plugin.getDataFolder().getParentFile();
        if (pluginsFolder != null && pluginsFolder.exists()) {
            files = pluginsFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName().toLowerCase();
                    // Other plug-ins' jars may hold the type in their names too, so the jar must hold
                    // the driver class.
                    if (fileName.contains(dbType) && fileName.endsWith(".jar") && holdsClass(file, driverClasses.get(dbType))) {
                        return file;
                    }
                }
            }
        }

        return null;
    }

    /**
     * "org.postgresql.Driver" becomes the entry "org/postgresql/Driver.class"; a file that cannot
     * be opened as a zip yields false instead of an exception.
     */
    private boolean holdsClass(File jar, String className) {
        try (ZipFile zip = new ZipFile(jar)) {
            return zip.getEntry(className.replace('.', '/') + ".class") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The file name uses dbType as passed, so "MySQL" writes "MySQL-driver.jar". On a
     * case-sensitive disk the fixed names in findLocalDriver miss it, but the lower-cased scan of
     * libs still finds it.
     */
    private File downloadDriver(String dbType) {
        String url = driverUrls.get(dbType.toLowerCase());
        if (url == null) {
            return null;
        }

        String fileName = dbType + "-driver.jar";
        File outputFile = new File(libsFolder, fileName);

        try {
            plugin.getLogger().info("Скачивание драйвера " + dbType + " с " + url);

            URL downloadUrl = new URL(url);
            try (ReadableByteChannel rbc = Channels.newChannel(downloadUrl.openStream());
                 FileOutputStream fos = new FileOutputStream(outputFile)) {
                // The source channel blocks, so a count of Long.MAX_VALUE keeps copying until the
                // stream ends, writing from the start of the file.
                fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            }

            plugin.getLogger().info("Драйвер " + dbType + " успешно скачан: " + outputFile.getName());
            return outputFile;

        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Ошибка скачивания драйвера " + dbType, e);
            // A partly written jar would be taken as the driver at every later start.
            outputFile.delete();
            return null;
        }
    }

    private boolean loadDriverFromFile(File driverFile, String driverClass) {
        try {
            plugin.getLogger().info("Загрузка драйвера из файла: " + driverFile.getName());

            URL[] urls = {driverFile.toURI().toURL()};
            // A new loader is made on each call, and the plugin's own loader is its parent, so the
            // jar's classes can still see classes from the plugin and the server.
            URLClassLoader classLoader = new URLClassLoader(urls, this.getClass().getClassLoader());

            // Passing true runs the class's static initialiser before an instance is built through
            // its no-argument constructor.
            Class<?> driverClassObj = Class.forName(driverClass, true, classLoader);
            Driver driver = (Driver) driverClassObj.getDeclaredConstructor().newInstance();

            // DriverManager hands out only drivers whose class the caller's loader can see, and
            // this class loader cannot see the driver's class. The wrapper's class comes from the
            // plugin's loader, which lets lookups by URL reach the driver.
            DriverManager.registerDriver(new DriverWrapper(driver));

            plugin.getLogger().info("Драйвер успешно загружен: " + driverClass);
            return true;

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Ошибка загрузки драйвера из файла " + driverFile.getName(), e);
            return false;
        }
    }

    public CompletableFuture<Boolean> loadAllRequiredDrivers() {
        // The database type defaults to "mysql" and the storage type to "file". Any storage type
        // other than "database", compared ignoring case, completes at once with true.
        String dbType = plugin.getConfig().getString("storage.database.db-type", "mysql");
        String storageType = plugin.getConfig().getString("storage.type", "file");

        if (storageType.equalsIgnoreCase("database")) {
            plugin.getLogger().info("Загрузка драйвера для " + dbType);
            return loadDriver(dbType);
        } else {
            plugin.getLogger().info("Использование файлового хранения, драйверы БД не требуются");
            return CompletableFuture.completedFuture(true);
        }
    }

    public void cleanupOldDrivers() {
        if (!libsFolder.exists()) return;

        File[] files = libsFolder.listFiles();
        if (files == null) return;

        long currentTime = System.currentTimeMillis();
        // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. The 30L keeps this in long arithmetic,
        // since it exceeds the int maximum of about 2.147 billion.
        long maxAge = 30L * 24 * 60 * 60 * 1000;

        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".jar")) {
                // Every jar in libs is judged by age, including ones placed there by hand.
                // lastModified gives 0 on an I/O error, which makes such a file count as old.
                if (currentTime - file.lastModified() > maxAge) {

                    if (file.delete()) {
                        plugin.getLogger().info("Удален старый драйвер: " + file.getName());
                    }
                }
            }
        }
    }

    /**
     * Passes every call straight to the wrapped driver; its only role is to carry a class from the
     * plugin's own loader into DriverManager.
     */
    private static class DriverWrapper implements Driver {
        private final Driver driver;

        public DriverWrapper(Driver driver) {
            this.driver = driver;
        }

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            return driver.connect(url, info);
        }

        @Override
        public boolean acceptsURL(String url) throws SQLException {
            return driver.acceptsURL(url);
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
            return driver.getPropertyInfo(url, info);
        }

        @Override
        public int getMajorVersion() {
            return driver.getMajorVersion();
        }

        @Override
        public int getMinorVersion() {
            return driver.getMinorVersion();
        }

        @Override
        public boolean jdbcCompliant() {
            return driver.jdbcCompliant();
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return driver.getParentLogger();
        }
    }
}
