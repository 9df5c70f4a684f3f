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
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

import com.ixvenix.economy.util.Text;

/**
 * One guide book: the {@code title}, {@code author} and MiniMessage {@code pages} of a guide.yml,
 * opened with {@code /<command> guide}.
 */
public final class Guide implements Listener {

    private final Book book;
    /** "/command", lower case. */
    private final String root;

    private Guide(Book book, String root) {
        this.book = book;
        this.root = root;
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
        List<Component> pages = new ArrayList<>();
        for (String p : y.getStringList("pages")) pages.add(Text.mini(p));
        String title = y.getString("title", id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1) + " Guide");
        Bukkit.getPluginManager().registerEvents(new Guide(Book.book(Text.mini(title),
                Text.mini(y.getString("author", namespace)), pages), "/" + command.toLowerCase(Locale.ROOT)), plugin);
    }

    /** Opens the book for "/<command> guide" and cancels that command line. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        // "/crates guide" splits into [/crates, guide]; "/crates", "/crates guide 2" and
        // "/crates give ..." pass through untouched.
        String[] a = e.getMessage().trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (a.length != 2 || !a[1].equals("guide") || !a[0].equals(root)) return;
        e.setCancelled(true);
        e.getPlayer().openBook(book);
    }
}
