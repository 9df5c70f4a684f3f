/* Stand-in for the Bukkit API's org.bukkit.command.CommandSender: an Adventure Audience with a name and permissions. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Bukkit;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
