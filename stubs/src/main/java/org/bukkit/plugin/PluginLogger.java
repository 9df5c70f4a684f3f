/* Stand-in for the Bukkit API's org.bukkit.plugin.PluginLogger: a logger named after the plugin that puts "[Name] " before each message. */
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(String name, Logger parent) {
        super(name, null);
        prefix = "[" + name + "] ";
        setParent(parent);
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
