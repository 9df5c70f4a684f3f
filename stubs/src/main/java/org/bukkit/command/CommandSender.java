/* Stand-in for the Bukkit API's org.bukkit.command.CommandSender: an Adventure Audience with a name and permissions. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Bukkit;
import org.bukkit.Server;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String m : messages) sendMessage(m);
    }

    String getName();

    boolean hasPermission(String name);

    boolean isOp();

    default Server getServer() { return Bukkit.getServer(); }
}
