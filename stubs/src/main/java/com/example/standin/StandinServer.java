// Stand-in for a Minecraft server that speaks the Bukkit API: it loads plug-ins, fires their events,
// runs their tasks on a tick counter, and takes what players do from its console, one line each.
package com.example.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandinServer implements Server, PluginManager, ServicesManager, BukkitScheduler, CommandSender {
    private static final Set<String> PLAYER_VERBS = Set.of("op", "cmd", "click", "chat", "quit");

    private final File pluginsFolder;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final List<Plugin> enabled = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<EventCall> eventCalls = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    private final StandinVault vault;
    private long tick;

    public StandinServer(File pluginsFolder, PrintStream out, boolean withVault) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[console] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + " ") + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        vault = withVault ? new StandinVault() : null;
        if (vault != null) {
            vault.init(this, "Vault", new File(pluginsFolder, "Vault"));
            plugins.put("Vault", vault);
            services.put(Economy.class, vault);
        }
    }

    /**
     * Starts the server with the plug-in jars or class folders given, then reads the console.
     */
    public static void main(String[] args) throws IOException {
        List<String> paths = new ArrayList<>(List.of(args));
        StandinServer server = new StandinServer(new File("plugins"), System.out, !paths.remove("--no-vault"));
        for (String path : paths) {
            server.load(new File(path));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && server.console(line)) {
            // each line is done by console
        }
        server.stop();
    }

    /**
     * Loads a plug-in from its jar or class folder, declares its commands and enables it.
     */
    public Plugin load(File file) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create the main class of " + name, e);
        }
        plugin.init(this, name, new File(pluginsFolder, name));
        plugins.put(name, plugin);
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Object label : declared.keySet()) {
                // Only the label is registered here: aliases and the permission from plugin.yml
                // are not read, so no alias works and no permission is checked before execute,
                // unlike Bukkit.
                commands.put(label.toString().toLowerCase(), new PluginCommand(label.toString(), plugin));
            }
        }
        logger.info("Enabling " + name);
        enabled.add(plugin);
        // onLoad is never called in this stub, whereas Bukkit calls it before enabling the plugin.
        plugin.onEnable();
        return plugin;
    }

    /**
     * Does one console line; false once the server has stopped.
     */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String name = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        StandinPlayer player = players.get(name.toLowerCase());
        if (player == null && PLAYER_VERBS.contains(words[0])) {
            print("[console] " + name + " is not online");
            return true;
        }
        try {
            switch (words[0]) {
                case "join" -> join(name, rest);
                case "op" -> player.op = true;
                case "cmd" -> player.performCommand(rest);
                case "console" -> dispatch(this, line.trim().substring("console".length()));
                case "click" -> player.click(Integer.parseInt(rest));
                case "chat" -> chat(player, rest);
                case "quit" -> quit(player);
                case "wait" -> runTicks(Long.parseLong(name));
                case "balance" -> print("[" + name + "] balance " + vault.balance(StandinPlayer.idOf(name)));
                case "stop" -> {
                    stop();
                    return false;
                }
                case "" -> {
                }
                default -> print("[console] unknown console line: " + line);
            }
        } catch (RuntimeException e) {
            print("[console] SEVERE " + e);
        }
        return true;
    }

    /**
     * Disables every plug-in that is still enabled.
     */
    public void stop() {
        for (Plugin plugin : new ArrayList<>(enabled)) {
            disablePlugin(plugin);
        }
    }

    void print(String text) {
        out.println(ChatColor.stripColor(text));
    }

    boolean dispatch(CommandSender sender, String text) {
        String[] words = text.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    void fire(Event event) {
        for (EventCall call : new ArrayList<>(eventCalls)) {
            if (call.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    call.method().invoke(call.listener(), event);
                } catch (InvocationTargetException e) {
                    logger.severe("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void join(String name, String balance) {
        StandinPlayer player = new StandinPlayer(this, name);
        players.put(name.toLowerCase(), player);
        if (vault != null && balance.isEmpty()) {
            vault.balances.putIfAbsent(player.getUniqueId(), 1000.0);
        } else if (vault != null) {
            vault.balances.put(player.getUniqueId(), Double.parseDouble(balance));
        }
    }

    private void chat(StandinPlayer player, String text) {
        // The event is fired on the calling thread, and the broadcast ignores its format, message
        // and recipients; Bukkit normally fires this event off the main thread and sends the
        // formatted message only to the recipients.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        fire(event);
        if (!event.isCancelled()) {
            broadcastMessage("<" + player.getName() + "> " + text);
        }
    }

    private void quit(StandinPlayer player) {
        fire(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase());
        player.online = false;
    }

    private void runTicks(long count) {
        for (long i = 0; i < count; i++) {
            tick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.nextTick != tick) {
                    continue;
                }
                if (task.period > 0) {
                    task.nextTick += task.period;
                } else {
                    tasks.remove(task);
                }
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    logger.severe("A task threw " + e);
                }
            }
        }
    }

    // Server

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new Offline(id);
    }

    @Override
    public int broadcastMessage(String message) {
        players.values().forEach(player -> player.sendMessage(message));
        return players.size();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is dropped here, while in Bukkit the inventory keeps it as its holder.
        return new StandinInventory(size, title);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    // PluginManager

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Every public @EventHandler method is added and the plugin argument is ignored; priority
        // and ignoreCancelled are not honoured, so fire calls listeners in registration order,
        // while Bukkit orders them by priority and skips cancelled events for ignoreCancelled
        // handlers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                eventCalls.add(new EventCall(listener, method));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (enabled.remove(plugin)) {
            logger.info("Disabling " + plugin.getName());
            plugin.onDisable();
            // Only the commands go here; listeners and scheduled tasks stay, whereas Bukkit also
            // unregisters the plugin's listeners and services and cancels its tasks on disable.
            commands.values().removeIf(command -> command.getPlugin() == plugin);
        }
    }

    // ServicesManager

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<>(service.cast(provider));
    }

    // BukkitScheduler

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(task, tick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    // CommandSender: the console

    @Override
    public void sendMessage(String message) {
        print("[console] " + message);
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    private record EventCall(Listener listener, Method method) {
    }

    /**
     * A player who is not online, known by the id alone.
     */
    private record Offline(UUID id) implements OfflinePlayer {
        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public boolean isOnline() {
            return false;
        }
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        private Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }
}
