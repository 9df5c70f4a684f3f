/* Stand-in for the Bukkit API's org.bukkit.configuration.Configuration: a root section with defaults. */
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
