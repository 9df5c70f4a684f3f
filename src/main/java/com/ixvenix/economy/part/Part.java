/*
 * Gives a bundled module the subset of JavaPlugin services it uses, all backed by a host plugin.
 * attach fixes the host, name, folder and bundled-resource prefix and builds a tagging logger.
 * start and stop then drive the subclass's onEnable and onDisable while tracking an enabled flag.
 * Files go to a subfolder of the host's data folder, and bundled files are read from the matching
 * folder in the host's jar. attach must run first, because every other member reads the fields it
 * sets.
 */
package com.ixvenix.economy.part;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A bundled part of BotchedEconomy+ that used to be a plugin of its own.
 * Instead of registering with the server it is started by BotchedEconomy+
 * and keeps its files in a folder inside BotchedEconomy+'s data folder.
 * <p>
 * Offers a subset of the JavaPlugin methods, backed by the host plugin.
 */
public abstract class Part {

    private JavaPlugin host;
    private String name;
    private String namespace;
    private File folder;
    private String resources;
    private FileConfiguration config;
    private Logger logger;
    private boolean enabled;

    /** BotchedEconomy+ calls this; the part itself doesn't. */
    public final void attach(JavaPlugin host, String name, String folderName) {
        this.host = host;
        this.name = name;
        // The key namespace is the lower-cased name; for example BotchedCrates gives
        // botchedcrates.
        this.namespace = name.toLowerCase(Locale.ROOT);
        this.folder = new File(host.getDataFolder(), folderName);
        // With folder crates, getResource("config.yml") reads crates/config.yml from the host's
        // jar.
        this.resources = folderName + "/";

        // Prefix every message with the part's short name.
        String tag = "[" + name.replace("Botched", "") + "] ";
        Logger parent = host.getLogger();
        // The subclass puts the tag in front of each record's message and hands it straight to the
        // host logger, so the host's handlers and level decide what is shown. For BotchedCrates
        // the tag is "[Crates] ". Level ALL means this logger filters nothing itself.
        this.logger = new Logger(host.getName(), null) {
            @Override
            public void log(LogRecord r) {
                r.setMessage(tag + r.getMessage());
                parent.log(r);
            }
        };
        this.logger.setParent(parent);
        this.logger.setLevel(Level.ALL);
    }

    /** Called from start(). */
    public abstract void onEnable();

    /** Called from stop(), only if the part is enabled. */
    public abstract void onDisable();

    /** Creates the data folder and enables the part. */
    public final void start() {
        folder.mkdirs();
        // enabled is set before onEnable runs, so isEnabled is already true during it. It is
        // rolled back if onEnable throws, so a later stop won't call onDisable.
        enabled = true;
        try {
            onEnable();
        } catch (RuntimeException e) {
            enabled = false;
            throw e;
        }
    }

    public final void stop() {
        if (!enabled) return;
        try {
            // The finally block clears the flag even if onDisable throws, so a second stop does
            // nothing.
            onDisable();
        } finally {
            enabled = false;
        }
    }

    /** The BotchedEconomy+ plugin itself. */
    public final JavaPlugin host() {
        return host;
    }

    public final String getName() {
        return name;
    }

    /** Namespaced by part, so "spinner" from two parts can't collide. */
    public final NamespacedKey key(String key) {
        return new NamespacedKey(namespace, key);
    }

    /** True between start() and stop(), while the host plugin is enabled. */
    public final boolean isEnabled() {
        // Also false once the host plugin is disabled, even if stop was never called.
        return enabled && host.isEnabled();
    }

    public final File getDataFolder() {
        return folder;
    }

    /** The host plugin's jar, or null if it can't be found. */
    public final File getFile() {
        try {
            // Any failure while resolving the host class's code source, such as a missing code
            // source, yields null instead of an exception.
            return new File(host.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return null;
        }
    }

    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return host.getServer();
    }

    public final PluginMeta getPluginMeta() {
        return host.getPluginMeta();
    }

    public final PluginCommand getCommand(String name) {
        return host.getCommand(name);
    }

    public final InputStream getResource(String file) {
        return host.getResource(resources + file);
    }

    public final void saveResource(String file, boolean replace) {
        File out = new File(folder, file);
        // Existing files are kept unless replace is true, in which case REPLACE_EXISTING
        // overwrites them.
        if (out.exists() && !replace) return;
        out.getParentFile().mkdirs();
        try (InputStream in = getResource(file)) {
            // A missing bundled file escapes as an unchecked exception, because only IOException
            // is caught and logged.
            if (in == null) throw new IllegalArgumentException("No bundled file " + resources + file);
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.warning("Couldn't write " + out + ": " + e.getMessage());
        }
    }

    public final void saveDefaultConfig() {
        if (!new File(folder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public final FileConfiguration getConfig() {
        // Loaded lazily on first use; later calls return the same object until reloadConfig
        // replaces it.
        if (config == null) reloadConfig();
        return config;
    }

    public final void reloadConfig() {
        // A missing file gives an empty configuration, so every value then comes from the bundled
        // defaults set below.
        YamlConfiguration y = YamlConfiguration.loadConfiguration(new File(folder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                y.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException ignored) {
        }
        config = y;
    }

    public final void saveConfig() {
        try {
            getConfig().save(new File(folder, "config.yml"));
        } catch (IOException e) {
            logger.warning("Couldn't save " + resources + "config.yml: " + e.getMessage());
        }
    }
}
