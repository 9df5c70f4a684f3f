/* Stand-in for the Bukkit API's org.bukkit.configuration.MemoryConfiguration: a root section with optional defaults. */
package org.bukkit.configuration;

import java.util.Map;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;

    public MemoryConfiguration() {}

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    @Override public void addDefaults(Map<String, Object> values) { values.forEach(this::addDefault); }

    @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }

    @Override public Configuration getDefaults() { return defaults; }

    @Override public ConfigurationSection getParent() { return null; }
}
