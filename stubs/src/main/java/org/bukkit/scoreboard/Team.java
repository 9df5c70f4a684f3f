/* Stand-in for the Paper API's org.bukkit.scoreboard.Team. */
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class Team {
    /**
     * Paper's OptionStatus also has NEVER, FOR_OTHER_TEAMS and FOR_OWN_TEAM; this stub has only
     * ALWAYS.
     */
    public enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }
    public enum OptionStatus { ALWAYS }

    private final Scoreboard board;
    private final String name;
    final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private Component displayName, prefix = Component.empty(), suffix = Component.empty();
    private NamedTextColor color;
    private boolean friendlyFire = true, seeInvisibles = true, registered = true;

    Team(Scoreboard board, String name) { this.board = board; this.name = name; this.displayName = Component.text(name); }

    private void check() { if (!registered) throw new IllegalStateException("Unregistered scoreboard component"); }

    /**
     * The getters here skip check(), so they still answer after unregister(), unlike Paper, where
     * they throw IllegalStateException.
     */
    public String getName() { return name; }
    public Component displayName() { return displayName; }
    public void displayName(Component c) { check(); displayName = c == null ? Component.empty() : c; }
    public Component prefix() { return prefix; }
    public void prefix(Component c) { check(); prefix = c == null ? Component.empty() : c; }
    public Component suffix() { return suffix; }
    public void suffix(Component c) { check(); suffix = c == null ? Component.empty() : c; }
    public boolean hasColor() { return color != null; }
    public NamedTextColor color() {
        if (color == null) throw new IllegalStateException("Team colors must have hex values");
        return color;
    }
    public void color(NamedTextColor c) { check(); color = c; }
    public boolean allowFriendlyFire() { return friendlyFire; }
    public void setAllowFriendlyFire(boolean b) { check(); friendlyFire = b; }
    public boolean canSeeFriendlyInvisibles() { return seeInvisibles; }
    public void setCanSeeFriendlyInvisibles(boolean b) { check(); seeInvisibles = b; }
    public OptionStatus getOption(Option o) { return options.getOrDefault(o, OptionStatus.ALWAYS); }
    public void setOption(Option o, OptionStatus s) { check(); options.put(o, s); }

    public Set<String> getEntries() { return new HashSet<>(entries); }
    /** An entry belongs to one team of a scoreboard at a time. */
    public void addEntry(String e) {
        check();
        for (Team t : board.teams.values()) t.entries.remove(e);
        entries.add(e);
    }
    public boolean removeEntry(String e) { check(); return entries.remove(e); }
    public void unregister() { check(); registered = false; board.teams.remove(name); }
}
