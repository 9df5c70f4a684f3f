/* Stand-in for the Bukkit API's org.bukkit.command.CommandMap: commands by name, alias and "plugin:name". */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    /** Registers name and aliases (a name beats an earlier alias; an alias never replaces a name) and fallbackPrefix:each. */
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String name = command.getName().toLowerCase(Locale.ROOT).trim();
        known.put(prefix + ":" + name, command);
        Command old = known.get(name);
        boolean took = old == null || !old.getName().equalsIgnoreCase(name);
        if (took) known.put(name, command);
        List<String> kept = new ArrayList<>();
        for (String a : command.getAliases()) {
            String alias = a.toLowerCase(Locale.ROOT).trim();
            known.put(prefix + ":" + alias, command);
            if (!known.containsKey(alias)) {
                known.put(alias, command);
                kept.add(a);
            }
        }
        command.setAliases(kept);
        return took;
    }

    public Command getCommand(String name) { return known.get(name.toLowerCase(Locale.ROOT)); }

    /** Runs "label args..." (no leading slash); false when no such command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        Command c = getCommand(parts[0]);
        if (c == null) return false;
        c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** Completions for a partly typed "label args..." line (no leading slash): command names for the first word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            List<String> out = new ArrayList<>();
            String typed = line.toLowerCase(Locale.ROOT);
            known.forEach((label, c) -> {
                if (label.startsWith(typed) && c.testPermissionSilent(sender)) out.add("/" + label);
            });
            return out;
        }
        Command c = getCommand(line.substring(0, space));
        if (c == null) return null;
        String[] args = line.substring(space + 1).split(" ", -1);
        return c.tabComplete(sender, line.substring(0, space), args);
    }
}
