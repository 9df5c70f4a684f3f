/* Stand-in for the Bukkit API's org.bukkit.command.CommandExecutor. */
package org.bukkit.command;

@FunctionalInterface
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
