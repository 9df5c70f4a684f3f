/* Stand-in for the Bukkit API's org.bukkit.event.Listener. */
package org.bukkit.event;

public interface Listener {
}
