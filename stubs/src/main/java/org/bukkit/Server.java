// Stand-in for the Bukkit server (not the real one): it loads plug-ins by their plugin.yml, runs their commands,
// events and delayed tasks on one main thread, and reads console lines from standard input:
//   join NAME IP [ITEM...]   a player joins from IP holding the items
//   quit NAME                the player leaves
//   inv NAME                 prints what the player holds and whether it is blinded
//   NAME /command args...    a player types a command
//   /command args...         the console types a command
//   stop                     disables the plug-ins and ends (so does the end of input)
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File root;
    private final PrintStream out;
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
    private final BukkitScheduler scheduler = new BukkitScheduler(mainThread);
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final CommandSender console = message -> print("[console] " + message);

    /** root holds the plugins/ folder; every line the server shows goes to out. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
            } catch (Exception e) {
                e.printStackTrace(out);
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                server.dispatch(line);
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        }
        server.stop();
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> commands = new HashMap<>();
        ((Map<String, ?>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(command -> commands.put(command, new PluginCommand(command)));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + name), commands, logger(name));
        // An exception from onEnable reaches the caller of loadPlugin wrapped in
        // IllegalStateException, whereas Bukkit logs it and carries on.
        run(() -> {
            plugin.onEnable();
            plugins.add(plugin);
        });
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Runs one console line on the main thread and waits for it. */
    public void dispatch(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) {
            return;
        }
        run(() -> {
            if (words[0].startsWith("/")) {
                command(console, words, 0);
            } else if (words[0].equals("join")) {
                join(words);
            } else {
                boolean about = words[0].equals("quit") || words[0].equals("inv");
                Player player = players.get(words[about ? 1 : 0]);
                if (player == null) {
                    print("[server] " + words[about ? 1 : 0] + " is not online");
                } else if (words[0].equals("quit")) {
                    quit(player);
                } else if (words[0].equals("inv")) {
                    print("[" + player.getName() + " inventory] items " + held(player.getInventory().getContents())
                            + ", armour " + held(player.getInventory().getArmorContents())
                            + ", blinded " + player.hasPotionEffect(PotionEffectType.BLINDNESS));
                } else {
                    command(player, words, 1);
                }
            }
        });
    }

    private static List<ItemStack> held(ItemStack[] items) {
        return Arrays.stream(items).filter(Objects::nonNull).toList();
    }

    private void join(String[] words) throws Exception {
        Player player = new Player(this, words[1], new InetSocketAddress(InetAddress.getByName(words[2]), 25565));
        player.getInventory().setContents(Arrays.stream(words, 3, words.length).map(ItemStack::new)
                .toArray(ItemStack[]::new));
        // A second join under a name already online replaces the old Player without a quit event,
        // whereas a Minecraft server disconnects the old session first.
        players.put(player.getName(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
    }

    private void command(CommandSender sender, String[] words, int at) {
        String label = words[at].substring(1).toLowerCase();
        String[] args = Arrays.copyOfRange(words, at + 1, words.length);
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null && command.getExecutor() != null) {
                // The executor's boolean result is ignored, whereas Bukkit sends the command's
                // usage text from plugin.yml when onCommand returns false.
                command.getExecutor().onCommand(sender, command, label, args);
                return;
            }
        }
        sender.sendMessage("Unknown command: /" + label);
    }

    /** Waits for the asynchronous tasks, then disables the plug-ins. */
    public void stop() throws InterruptedException {
        scheduler.shutdown();
        run(() -> plugins.forEach(JavaPlugin::onDisable));
        mainThread.shutdownNow();
    }

    private void run(Action action) {
        try {
            mainThread.submit(() -> {
                action.run();
                return null;
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e instanceof ExecutionException ? e.getCause() : e);
        }
    }

    private interface Action {
        void run() throws Exception;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Player getPlayer(String name) {
        return players.get(name);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // This is the live values view of the player map, whereas Bukkit's getOnlinePlayers gives
        // a read-only view.
        return players.values();
    }

    /** A kicked player quits, as on the server. */
    public void kick(Player player, String reason) {
        if (player.isOnline()) {
            print("[" + player.getName() + " kicked] " + reason);
            quit(player);
        }
    }

    public void print(String line) {
        out.println(line);
    }
}
