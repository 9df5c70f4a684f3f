/* Stand-in for the Bukkit API's org.bukkit.Server: a small in-memory server (plugins, players, worlds, commands, services, ticks). */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.standin.Loader;
import org.bukkit.standin.ServerLog;

public class Server {
    private final File root;
    private final boolean vault, papi;
    private final Logger logger = Logger.getLogger("StandIn");
    private final ServerLog log = new ServerLog();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final ServicesManager servicesManager = new ServicesManager();
    private final CommandMap commandMap = new CommandMap();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, Known> known = new LinkedHashMap<>();
    private final Map<UUID, Player> left = new HashMap<>();
    private final List<World> worlds = new ArrayList<>();
    private final List<AutoCloseable> loaders = new ArrayList<>();
    private volatile Thread primary;
    private long tick;
    private boolean running;

    /** Stand-in: a server in folder root; vault / papi add the built-in Vault and PlaceholderAPI plugins. */
    public Server(File root, boolean vault, boolean papi) {
        this.root = root.getAbsoluteFile();
        this.vault = vault;
        this.papi = papi;
    }

    // ---- stand-in lifecycle ----

    /** Stand-in: becomes Bukkit's server, loads and enables the plugins in load order, then runs the first tick. */
    public Server start() {
        primary = Thread.currentThread();
        log.install(logger);
        Bukkit.setServer(this);
        File plugins = new File(root, "plugins");
        plugins.mkdirs();
        readKnown();
        logger.info("Starting stand-in server in " + root);
        Loader.load(this, plugins, vault, papi, loaders);
        worlds.add(new World("world", null));
        for (org.bukkit.plugin.Plugin p : pluginManager.getPlugins()) pluginManager.enablePlugin(p);
        running = true;
        logger.info("Done! For help, type \"help\"");
        tick();
        return this;
    }

    /** Stand-in: disables the plugins in reverse order, lets the players go, saves the worlds and drops every task. */
    public void stop() {
        if (!running) return;
        running = false;
        primary = Thread.currentThread();
        logger.info("Stopping server");
        pluginManager.disablePlugins();
        for (Player p : new ArrayList<>(online.values())) quit(p);
        for (World w : worlds) {
            try { w.save(); } catch (RuntimeException e) { logger.log(Level.SEVERE, "Couldn't save world " + w.getName(), e); }
        }
        scheduler.clear();
        writeKnown();
        for (AutoCloseable c : loaders) {
            try { c.close(); } catch (Exception ignored) { }
        }
        logger.info("Server stopped");
    }

    public boolean isRunning() { return running; }

    /** Stand-in: one tick: due tasks, then the worlds' clocks. The calling thread is the server thread. */
    public void tick() {
        primary = Thread.currentThread();
        tick++;
        scheduler.tick(tick);
        for (World w : new ArrayList<>(worlds)) w.tick();
    }

    public void tick(int n) { for (int i = 0; i < n; i++) tick(); }

    public long currentTick() { return tick; }

    /** Stand-in: every log line printed so far ("[LEVEL] message"). */
    public List<String> logLines() { return log.lines(); }

    // ---- players ----

    /** Stand-in: the named player joins at the first world's spawn (PlayerJoinEvent); the same one if already online. */
    public Player join(String name) {
        Player already = getPlayerExact(name);
        if (already != null) return already;
        Known k = knownByName(name);
        boolean before = k != null;
        if (k == null) k = new Known(offlineId(name), name, false, true);
        k.name = name;
        known.put(k.id, k);
        Player p = left.remove(k.id); // who left during this run comes back with their data
        if (p == null) p = new Player(k.id, name, worlds.get(0).getSpawnLocation());
        p.setOp(k.op);
        p.setPlayedBefore(before);
        online.put(p.getUniqueId(), p);
        writeKnown();
        logger.info(name + " joined the game");
        PlayerJoinEvent ev = new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(ev);
        if (ev.joinMessage() != null) for (Player o : getOnlinePlayers()) o.sendMessage(ev.joinMessage());
        return p;
    }

    /** Stand-in: the player leaves (PlayerQuitEvent, then an open inventory is closed) and is remembered as offline. */
    public void quit(Player p) {
        if (online.get(p.getUniqueId()) != p) return;
        PlayerQuitEvent ev = new PlayerQuitEvent(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(ev);
        p.closeInventory();
        online.remove(p.getUniqueId());
        left.put(p.getUniqueId(), p);
        logger.info(p.getName() + " left the game");
        if (ev.quitMessage() != null) for (Player o : getOnlinePlayers()) o.sendMessage(ev.quitMessage());
    }

    /** Stand-in: ops a player by name (online or not); kept across restarts. */
    public void setOp(String name, boolean op) {
        Player p = getPlayerExact(name);
        Known k = knownByName(name);
        if (k == null) {
            k = new Known(p != null ? p.getUniqueId() : offlineId(name), name, op, true);
            known.put(k.id, k);
        }
        k.op = op;
        if (p != null) p.setOp(op);
        writeKnown();
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private Known knownByName(String name) {
        for (Known k : known.values()) if (k.name.equalsIgnoreCase(name)) return k;
        return null;
    }

    /**
     * This returns a snapshot copy that does not follow later joins or quits, unlike Bukkit, which
     * returns a live unmodifiable view.
     */
    public Collection<Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    public Player getPlayer(UUID id) { return online.get(id); }

    public Player getPlayerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = online.get(id);
        if (p != null) return p;
        Known k = known.get(id);
        return k != null ? k : new Known(id, null, false, false);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        Known k = knownByName(name);
        // An unknown name always gets the offline-mode id built from the name, with no profile
        // lookup, unlike an online-mode server, which may look the name up and block while doing
        // so.
        return k != null ? k : new Known(offlineId(name), name, false, false);
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        return p != null ? p : knownByName(name);
    }

    /**
     * This is fixed at 20 here; Bukkit reads the limit from the server's configuration.
     */
    public int getMaxPlayers() { return 20; }

    public int broadcast(Component message) {
        console.sendMessage(message);
        Collection<Player> all = getOnlinePlayers();
        for (Player p : all) p.sendMessage(message);
        return all.size();
    }

    // ---- worlds ----

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }

    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    /** Loads (from root/name) or makes the world; the loaded one if it already is. */
    public World createWorld(WorldCreator creator) {
        World w = getWorld(creator.name());
        if (w != null) return w;
        // No WorldInitEvent or WorldLoadEvent is called here, unlike Bukkit, which fires both when
        // it creates or loads a world.
        w = new World(creator);
        worlds.add(w);
        logger.info("Preparing level \"" + creator.name() + "\"");
        return w;
    }

    public File getWorldContainer() { return root; }

    // ---- the rest of the host ----

    public Logger getLogger() { return logger; }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public ServicesManager getServicesManager() { return servicesManager; }

    public CommandMap getCommandMap() { return commandMap; }

    public PluginCommand getPluginCommand(String name) { return commandMap.getCommand(name) instanceof PluginCommand c ? c : null; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public ScoreboardManager getScoreboardManager() { return scoreboards; }

    public ItemFactory getItemFactory() { return ItemFactory.INSTANCE; }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) { return new Inventory(holder, size, title); }

    public BlockData createBlockData(String data) { return BlockData.parse(data); }

    /**
     * This is true only on the thread that last ran start, tick or stop, and only outside a task
     * the scheduler runs as async; Paper ties it to the one main server thread.
     */
    public boolean isPrimaryThread() { return Thread.currentThread() == primary && !scheduler.inAsyncTask(); }

    public int getCurrentTick() { return (int) tick; }

    /**
     * This always returns three 20s, unlike Paper, which reports the measured ticks per second
     * averaged over the last 1, 5 and 15 minutes.
     */
    public double[] getTPS() { return new double[] { 20, 20, 20 }; }

    /** Runs a command line (leading '/' optional) as the sender; "Unknown command" and false when there is none. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        if (sender instanceof Player) logger.info(sender.getName() + " issued server command: /" + line);
        try {
            if (commandMap.dispatch(sender, line)) return true;
        } catch (CommandException e) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
            logger.log(Level.SEVERE, e.getMessage(), e.getCause() != null ? e.getCause() : e);
            return false;
        }
        sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help.", NamedTextColor.RED));
        return false;
    }

    /** Stand-in: what pressing tab after buffer ("/cmd arg...") offers the sender, after TabCompleteEvent. */
    public List<String> tabComplete(CommandSender sender, String buffer) {
        String line = buffer.startsWith("/") ? buffer.substring(1) : buffer;
        List<String> offered;
        try {
            offered = commandMap.tabComplete(sender, line);
        } catch (CommandException e) {
            logger.log(Level.SEVERE, e.getMessage(), e.getCause());
            offered = null;
        }
        TabCompleteEvent ev = new TabCompleteEvent(sender, buffer, offered == null ? List.of() : offered);
        pluginManager.callEvent(ev);
        return ev.isCancelled() ? List.of() : ev.getCompletions();
    }

    // ---- the player cache (root/usercache.txt: uuid name op) ----

    private void readKnown() {
        File f = new File(root, "usercache.txt");
        if (!f.isFile()) return;
        try {
            for (String line : Files.readAllLines(f.toPath())) {
                String[] p = line.trim().split(" ");
                if (p.length == 3) known.put(UUID.fromString(p[0]), new Known(UUID.fromString(p[0]), p[1], p[2].equals("op"), true));
            }
        } catch (IOException | IllegalArgumentException e) {
            logger.log(Level.WARNING, "Couldn't read " + f, e);
        }
    }

    private void writeKnown() {
        List<String> lines = new ArrayList<>();
        for (Known k : known.values()) if (k.played) lines.add(k.id + " " + k.name + " " + (k.op ? "op" : "-"));
        try {
            Files.write(new File(root, "usercache.txt").toPath(), lines);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Couldn't write the player cache", e);
        }
    }

    /** A player known to the server (joined before), or one looked up by name or id. */
    private final class Known implements OfflinePlayer {
        final UUID id;
        String name;
        boolean op;
        final boolean played;

        Known(UUID id, String name, boolean op, boolean played) {
            this.id = id; this.name = name; this.op = op; this.played = played;
        }

        @Override public UUID getUniqueId() { return id; }

        @Override public String getName() { return name; }

        @Override public boolean isOnline() { return online.containsKey(id); }

        @Override public boolean hasPlayedBefore() { return played; }

        @Override public Player getPlayer() { return online.get(id); }

        @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && id.equals(p.getUniqueId()); }

        @Override public int hashCode() { return id.hashCode(); }

        @Override public String toString() { return "OfflinePlayer{" + name + "}"; }
    }
}
