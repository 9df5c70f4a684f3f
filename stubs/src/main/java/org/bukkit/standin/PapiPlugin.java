/* Stand-in for the PlaceholderAPI plugin: keeps the expansions while enabled; console command "papi parse <player> <text>". */
package org.bukkit.standin;

import java.util.Arrays;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class PapiPlugin extends JavaPlugin {
    static final PluginDescriptionFile DESCRIPTION = PluginDescriptionFile.of("""
            name: PlaceholderAPI
            version: 2.11.6-standin
            main: org.bukkit.standin.PapiPlugin
            commands:
              papi:
                aliases: [placeholderapi]
                permission: placeholderapi.admin
                usage: "/papi parse <player|me> <text>"
            permissions:
              placeholderapi.admin:
                default: op
            """);

    @Override
    public void onDisable() { PlaceholderAPI.unregisterAll(); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the parse subcommand is handled, and anything else returns false, whereas the real
        // PlaceholderAPI command has many more subcommands.
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) return false;
        OfflinePlayer who = args[1].equalsIgnoreCase("me") && sender instanceof Player p ? p : Bukkit.getOfflinePlayer(args[1]);
        sender.sendMessage(PlaceholderAPI.setPlaceholders(who, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
