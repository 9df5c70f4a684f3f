/* Stand-in for the Vault plugin: present so that plugins find "Vault"; economies register through the ServicesManager. */
package org.bukkit.standin;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin {
    static final PluginDescriptionFile DESCRIPTION = PluginDescriptionFile.of(
            "name: Vault\nversion: 1.7.3-standin\nmain: " + VaultPlugin.class.getName() + "\n");
}
