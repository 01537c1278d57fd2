// Stand-in for the Minecraft server (not the real one): it loads the plug-in, fires events and reads actions a line each.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Loads the plug-in named in plugin.yml on the classpath with its data folder plugins/NAME under
 * the working folder, and plays the part of the game for it: players, their commands, clicks and
 * the events of play. Game commands that no plug-in declares are only printed.
 */
public class Server {
    private final File workFolder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final CommandSender console;
    private JavaPlugin plugin;

    public Server(File workFolder, PrintStream out) {
        this.workFolder = workFolder;
        this.out = out;
        this.console = message -> out.println("[console] " + message);
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out);
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.run(line)) {
            out.flush();
        }
        server.disable();
    }

    /** Creates the plug-in's main class, declares its commands and enables it. */
    public JavaPlugin enable() throws ReflectiveOperationException, IOException {
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml is not on the classpath");
            description.set("plugin", new org.yaml.snakeyaml.Yaml().load(in));
        }
        String name = description.getString("plugin.name", "plugin");
        ConfigurationSection declared = description.getConfigurationSection("plugin.commands");
        if (declared != null) {
            for (String command : declared.getKeys(false)) {
                commands.put(command.toLowerCase(), new PluginCommand(command));
            }
        }
        plugin = (JavaPlugin) Class.forName(description.getString("plugin.main", "")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(workFolder, "plugins/" + name), out);
        plugin.onEnable();
        return plugin;
    }

    public void disable() {
        plugin.onDisable();
    }

    /**
     * Runs one action: join NAME, quit NAME, perm NAME NODE, cmd NAME LINE, console LINE,
     * click NAME SLOT, break NAME MATERIAL, kill NAME ENTITY_TYPE, fish NAME, walk NAME N, stop.
     * Returns false for stop. The tasks handed to the main thread run first.
     */
    public boolean run(String action) {
        String[] words = action.trim().split(" ", 3);
        String arg = words.length > 2 ? words[2] : "";
        Player player = words.length > 1 ? players.get(words[1]) : null;
        try {
            // Main-thread tasks run only when an action arrives, whereas Bukkit's scheduler runs
            // them every server tick.
            scheduler.runPendingTasks();
            switch (words[0]) {
                case "stop" -> {
                    return false;
                }
                case "" -> {
                }
                case "join" -> {
                    UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
                    player = new Player(words[1], id, out);
                    players.put(words[1], player);
                    pluginManager.callEvent(new PlayerJoinEvent(player));
                }
                case "console" -> execute(console, action.trim().substring("console".length()).trim());
                default -> {
                    if (player == null) {
                        out.println("[server] no player online named " + (words.length > 1 ? words[1] : ""));
                    } else {
                        play(words[0], player, arg);
                    }
                }
            }
        } catch (RuntimeException e) {
            out.println("[server] " + action + ": " + e);
        }
        return true;
    }

    private void play(String verb, Player player, String arg) {
        switch (verb) {
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                players.remove(player.getName());
            }
            case "perm" -> player.addPermission(arg);
            case "cmd" -> execute(player, arg);
            case "click" -> {
                if (player.getOpenInventory() == null) {
                    out.println("[server] " + player.getName() + " has no menu open");
                    return;
                }
                InventoryClickEvent click = new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(arg));
                pluginManager.callEvent(click);
                out.println("[" + player.getName() + "] click " + arg + (click.isCancelled() ? " cancelled" : " not cancelled"));
            }
            case "break" -> pluginManager.callEvent(new BlockBreakEvent(new Block(Material.valueOf(arg)), player));
            case "kill" -> pluginManager.callEvent(new EntityDeathEvent(new LivingEntity(EntityType.valueOf(arg), player)));
            case "fish" -> pluginManager.callEvent(new PlayerFishEvent(player, PlayerFishEvent.State.CAUGHT_FISH));
            case "walk" -> {
                for (int column = 0; column < Integer.parseInt(arg); column++) {
                    pluginManager.callEvent(new PlayerMoveEvent(player, new Location(column, 64, 0), new Location(column + 1, 64, 0)));
                }
            }
            default -> out.println("[server] unknown action " + verb);
        }
    }

    /** Runs a command that a plug-in declared; any other is left unknown. */
    private boolean execute(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            if (sender instanceof Player) sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** Prints the command; runs it when a plug-in declared it, as the game's own commands are not rebuilt here. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        out.println("[dispatch] " + commandLine);
        return execute(sender, commandLine);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Online players only. */
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayer(String name) {
        // This is an exact, case-sensitive name lookup, whereas Bukkit's getPlayer(String) also
        // matches case-insensitively and by name prefix.
        return players.get(name);
    }
}
