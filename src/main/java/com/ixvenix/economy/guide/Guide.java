/*
 * Turns a guide.yml into a written book and opens it for a player who types "/<command> guide".
 * enable saves the bundled guide.yml into the data folder when it is absent; start reads the file
 * once and registers a listener with the plugin, so an edited file shows after a restart. The
 * listener catches the command line before the command runs and only takes the exact
 * "<command> guide" form, so every other use of the command is left alone. The crates part hands
 * its own guide.yml over to start.
 */
package com.ixvenix.economy.guide;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One guide book: the {@code title}, {@code author} and MiniMessage {@code pages} of a guide.yml,
 * opened with {@code /<command> guide}.
 */
public final class Guide implements Listener {

    private final Book book;
    /** The "/command" and "/plugin:command" forms, lower case. */
    private final Set<String> roots = new HashSet<>();

    private Guide(Book book) {
        this.book = book;
    }

    /** Saves the bundled guide.yml when it is absent and starts the plugin's guide book. */
    public static void enable(JavaPlugin plugin, String id, String namespace, String command) {
        File file = new File(plugin.getDataFolder(), "guide.yml");
        if (!file.exists()) plugin.saveResource("guide.yml", false);
        start(plugin, file, id, namespace, command);
    }

    /**
     * Reads {@code file} into a book and opens it for "/<command> guide", listening through
     * {@code plugin}. A missing title is the id ("Crates Guide"), a missing author the namespace.
     */
    public static void start(JavaPlugin plugin, File file, String id, String namespace, String command) {
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        MiniMessage mm = MiniMessage.miniMessage();
        List<Component> pages = new ArrayList<>();
        for (String p : y.getStringList("pages")) pages.add(mm.deserialize(p));
        String title = y.getString("title", id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1) + " Guide");
        Guide g = new Guide(Book.book(mm.deserialize(title), mm.deserialize(y.getString("author", namespace)), pages));

        // The command also answers with the plugin's prefix, as Bukkit registers it.
        String c = command.toLowerCase(Locale.ROOT);
        g.roots.add("/" + c);
        g.roots.add("/" + plugin.getName().toLowerCase(Locale.ROOT) + ":" + c);
        Bukkit.getPluginManager().registerEvents(g, plugin);
    }

    /** Opens the book for "/<command> guide" and cancels that command line. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        // "/crates guide" splits into [/crates, guide]; "/crates", "/crates guide 2" and
        // "/crates give ..." pass through untouched.
        String[] a = e.getMessage().trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (a.length != 2 || !a[1].equals("guide") || !roots.contains(a[0])) return;
        e.setCancelled(true);
        e.getPlayer().openBook(book);
    }
}
