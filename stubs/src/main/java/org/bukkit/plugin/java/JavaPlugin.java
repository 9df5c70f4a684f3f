/* Stand-in for the Bukkit API's org.bukkit.plugin.java.JavaPlugin: data folder, logger, config and resources from the plugin's jar. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin implements Plugin, TabExecutor {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, configFile;
    private URL resources;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /**
     * This constructor does nothing, and init supplies the fields, while Bukkit's constructor
     * throws unless the plugin class loader creates the instance.
     */
    public JavaPlugin() {}

    /** Stand-in: called by the server right after construction. resources is the root the plugin.yml was found in. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URL resources, ClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.resources = resources;
        this.logger = new PluginLogger(description.getName(), server.getLogger());
    }

    /** The running instance of a plugin's main class. */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        // The plugin is found by exact class among the manager's plugins, while Bukkit finds it
        // through the plugin class loader and throws IllegalStateException when called from a
        // static initializer.
        for (Plugin p : org.bukkit.Bukkit.getPluginManager().getPlugins()) if (p.getClass() == clazz) return clazz.cast(p);
        throw new IllegalArgumentException(clazz + " is not the main class of a loaded plugin");
    }

    public void onLoad() {}

    public void onEnable() {}

    public void onDisable() {}

    /** Stand-in for the loader's enable/disable: runs onEnable/onDisable on a change. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }

    @Override public final String getName() { return description.getName(); }

    @Override public final File getDataFolder() { return dataFolder; }

    @Override public final Logger getLogger() { return logger; }

    @Override public final Server getServer() { return server; }

    @Override public final PluginMeta getPluginMeta() { return description; }

    public final PluginDescriptionFile getDescription() { return description; }

    public InputStream getResource(String filename) {
        try {
            // There is no null check on filename, which Bukkit rejects with
            // IllegalArgumentException, and the file is read relative to the resources URL rather
            // than through the class loader.
            URLConnection c = new URL(resources, filename).openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + getName());
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(configFile);
        InputStream in = getResource("config.yml");
        if (in != null) c.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        config = c;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand c = server.getPluginCommand(alias);
        if (c == null || c.getPlugin() != this) c = server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + alias);
        return c != null && c.getPlugin() == this ? c : null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    @Override public String toString() { return description.getFullName(); }
}
