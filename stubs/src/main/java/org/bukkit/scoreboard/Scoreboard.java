/* Stand-in for the Paper API's org.bukkit.scoreboard.Scoreboard: objectives with their scores, and teams. */
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class Scoreboard {
    final Map<String, Objective> objectives = new LinkedHashMap<>();
    final Map<DisplaySlot, Objective> slots = new EnumMap<>(DisplaySlot.class);
    final Map<String, Team> teams = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective o = new Objective(this, name, criteria, displayName == null ? Component.text(name) : displayName);
        objectives.put(name, o);
        return o;
    }

    public Objective getObjective(DisplaySlot slot) { return slots.get(slot); }

    public void resetScores(String entry) { for (Objective o : objectives.values()) o.scores.remove(entry); }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team t = new Team(this, name);
        teams.put(name, t);
        return t;
    }
    public Team getTeam(String name) { return teams.get(name); }
    /**
     * A mutable copy, unlike Bukkit's immutable set; adding to it or removing from it leaves the
     * board's teams unchanged.
     */
    public Set<Team> getTeams() { return new HashSet<>(teams.values()); }
    public Team getEntryTeam(String entry) {
        for (Team t : teams.values()) if (t.entries.contains(entry)) return t;
        return null;
    }

    /** Stand-in: the sidebar as shown, title first, then the lines by score (highest first). */
    public List<String> sidebarLines() {
        List<String> out = new ArrayList<>();
        Objective o = slots.get(DisplaySlot.SIDEBAR);
        if (o == null) return out;
        out.add(Objective.plain(o.displayName()));
        List<Map.Entry<String, Objective.Data>> rows = new ArrayList<>(o.scores.entrySet());
        rows.sort((a, b) -> a.getValue().value != b.getValue().value ? Integer.compare(b.getValue().value, a.getValue().value) : a.getKey().compareTo(b.getKey()));
        for (Map.Entry<String, Objective.Data> r : rows.subList(0, Math.min(15, rows.size()))) {
            Objective.Data d = r.getValue();
            String text;
            if (d.name != null) text = Objective.plain(d.name);
            else {
                Team t = getEntryTeam(r.getKey());
                String entry = Objective.plain(LegacyComponentSerializer.legacySection().deserialize(r.getKey())); // "§a" shows as nothing
                text = t == null ? entry : Objective.plain(t.prefix()) + entry + Objective.plain(t.suffix());
            }
            var fmt = d.format != null ? d.format : o.numberFormat();
            String number = fmt != null ? fmt.render(d.value) : String.valueOf(d.value);
            out.add(number.isEmpty() ? text : text + "  " + number);
        }
        return out;
    }
}
