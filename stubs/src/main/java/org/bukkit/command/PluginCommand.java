/* Stand-in for the Bukkit API's org.bukkit.command.PluginCommand: a plugin.yml command run by its executor. */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * The real PluginCommand also has getExecutor and getTabCompleter, and its constructor is
 * protected rather than public.
 */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
        this.executor = owner instanceof CommandExecutor e ? e : null;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owner.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin " + owner.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) return true;
        boolean ok;
        try {
            ok = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin " + owner.getName(), t);
        }
        if (!ok && !usageMessage.isEmpty()) {
            for (String line : usageMessage.replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = null;
        try {
            if (completer != null) out = completer.onTabComplete(sender, this, alias, args);
            else if (executor instanceof TabCompleter t) out = t.onTabComplete(sender, this, alias, args);
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias + "' in plugin " + owner.getName(), t);
        }
        return out == null ? super.tabComplete(sender, alias, args) : out;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? (owner instanceof CommandExecutor e ? e : null) : executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
