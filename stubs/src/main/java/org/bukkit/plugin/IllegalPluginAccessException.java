/* Stand-in for the Bukkit API's org.bukkit.plugin.IllegalPluginAccessException: a disabled plugin tried to schedule or listen. */
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
