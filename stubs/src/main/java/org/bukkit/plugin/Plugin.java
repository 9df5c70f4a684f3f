/* Stand-in for the Bukkit API's org.bukkit.plugin.Plugin: what the plugin calls on it. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Logger getLogger();

    File getDataFolder();

    Server getServer();

    PluginMeta getPluginMeta();
}
