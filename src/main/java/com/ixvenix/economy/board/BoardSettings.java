/*
 * Parses scoreboard.yml into one object of public fields, which BoardManager swaps in on load and
 * reads every tick. load applies defaults and clamps, lowercases world names and board ids, and
 * builds each board node into a BoardDef whose title and lines are read through Animated. Finally
 * it sorts the boards by priority into ordered. A file with no boards yields a disabled scoreboard
 * rather than an error.
 */
package com.ixvenix.economy.board;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** The parsed {@code scoreboard.yml}: everything the board loop needs, in one object. */
public final class BoardSettings {

    /** Minecraft shows at most fifteen lines on a sidebar; the rest are dropped. */
    public static final int MAX_LINES = 15;

    public boolean enabled = true;
    public int updateTicks = 10;
    public boolean hideNumbers = true;
    public boolean defaultShown = true;
    public boolean respectOthers = true;
    public boolean mirrorTeams = true;
    public int joinDelayTicks = 10;
    public java.util.Set<String> disabledWorlds = new java.util.HashSet<>();
    public Map<String, String> worldNames = new HashMap<>();
    public String timeFormat = "h:mm a";
    public String dateFormat = "MMM d, yyyy";
    public String serverName = "IxveNix";
    public String unrankedText = "-";
    public String noClanText = "None";
    public int changeSeconds = 4;
    public String changeGain = "<green>+{amount}";
    public String changeLoss = "<red>-{amount}";
    public boolean changeShort = true;

    /**
     * Keyed by lowercased id in file order, which the stable sort into ordered relies on for ties.
     */
    public final Map<String, BoardDef> boards = new LinkedHashMap<>();
    /** Boards ordered by priority descending, ties kept in file order. */
    public List<BoardDef> ordered = List.of();

    public static BoardSettings load(YamlConfiguration y, java.util.logging.Logger log) {
        BoardSettings s = new BoardSettings();
        s.enabled = y.getBoolean("enabled", true);
        // Clamped to at least 1 because the board loop uses it as a modulus.
        s.updateTicks = Math.max(1, y.getInt("update-ticks", 10));
        s.hideNumbers = y.getBoolean("hide-numbers", true);
        s.defaultShown = y.getBoolean("shown-by-default", true);
        s.respectOthers = y.getBoolean("respect-other-scoreboards", true);
        s.mirrorTeams = y.getBoolean("mirror-teams", true);
        s.joinDelayTicks = Math.max(1, y.getInt("join-delay-ticks", 10));
        y.getStringList("disabled-worlds").forEach(w -> s.disabledWorlds.add(w.toLowerCase(java.util.Locale.ROOT)));

        ConfigurationSection wn = y.getConfigurationSection("world-names");
        if (wn != null) {
            for (String k : wn.getKeys(false)) {
                // Keys are lowercased to match world lookups; a missing value falls back to the
                // key itself.
                s.worldNames.put(k.toLowerCase(java.util.Locale.ROOT), wn.getString(k, k));
            }
        }

        s.timeFormat = y.getString("formats.time", s.timeFormat);
        s.dateFormat = y.getString("formats.date", s.dateFormat);
        s.serverName = y.getString("formats.server-name", s.serverName);
        s.unrankedText = y.getString("formats.unranked", s.unrankedText);
        s.noClanText = y.getString("formats.no-clan", s.noClanText);
        // Negative values become 0, and a window of 0 makes ChangeTracker ignore every change.
        s.changeSeconds = Math.max(0, y.getInt("balance-change.show-seconds", 4));
        s.changeGain = y.getString("balance-change.gain", s.changeGain);
        s.changeLoss = y.getString("balance-change.loss", s.changeLoss);
        s.changeShort = y.getBoolean("balance-change.short-numbers", true);

        ConfigurationSection boards = y.getConfigurationSection("boards");
        if (boards != null) {
            for (String id : boards.getKeys(false)) {
                ConfigurationSection b = boards.getConfigurationSection(id);
                if (b == null) {
                    continue;
                }

                List<BoardDef.Line> lines = new java.util.ArrayList<>();
                // Typed loosely: the same node holds plain strings and {text, if} maps.
                List<?> raw = b.getList("lines", List.of());
                for (Object o : raw) {
                    // Entries past the fifteenth are cut off with one warning, and the loop stops
                    // so later entries are never read.
                    if (lines.size() >= MAX_LINES) {
                        log.warning("Board '" + id + "' has more than " + MAX_LINES
                                + " lines; the rest are ignored (Minecraft's limit).");
                        break;
                    }
                    if (o instanceof Map<?, ?> m) {
                        // Each map entry is copied into a throwaway configuration so Animated.read
                        // can use the normal section API on it.
                        YamlConfiguration tmp = new YamlConfiguration();
                        copyInto(tmp, m);
                        // With a text key, that value may be a string, a list or an effect block;
                        // without one, the map itself is the block, such as {frames: [...],
                        // interval: 10}.
                        Animated text = tmp.contains("text")
                                ? Animated.read(tmp, "text")
                                : Animated.read(tmp);
                        // The if value is the line's condition; when absent it is empty, and
                        // Condition treats empty as always true.
                        lines.add(new BoardDef.Line(text, tmp.getString("if", "")));
                    } else {
                        // Plain entries become static text, and a null entry becomes an empty
                        // line.
                        lines.add(new BoardDef.Line(Animated.of(o == null ? "" : String.valueOf(o)), ""));
                    }
                }

                java.util.Set<String> worlds = new java.util.HashSet<>();
                b.getStringList("worlds").forEach(w -> worlds.add(w.toLowerCase(java.util.Locale.ROOT)));

                BoardDef def = new BoardDef(
                        id.toLowerCase(java.util.Locale.ROOT),
                        b.getInt("priority", 0),
                        worlds,
                        b.getString("permission", ""),
                        b.getString("if", ""),
                        Animated.read(b, "title"),
                        List.copyOf(lines));
                // A later board whose id differs only in case replaces the earlier one.
                s.boards.put(def.id(), def);
            }
        }

        List<BoardDef> list = new java.util.ArrayList<>(s.boards.values());
        // List.sort is stable, so boards with equal priority keep their file order: priorities 5,
        // 10, 5 sort as 10, 5, 5, with the first 5 still ahead of the second.
        list.sort(Comparator.comparingInt(BoardDef::priority).reversed());
        s.ordered = List.copyOf(list);

        // Checked after parsing, so a file whose board nodes are all malformed also switches the
        // scoreboard off.
        if (s.boards.isEmpty()) {
            log.warning("scoreboard.yml has no boards; the scoreboard is off.");
            s.enabled = false;
        }
        return s;
    }

    /** Deep-ish copy of a map into a ConfigurationSection, so nested nodes still read. */
    private static void copyInto(ConfigurationSection into, Map<?, ?> map) {
        // Nested maps become sections rather than raw values, so a line such as text: {effect:
        // shine} reads as a configuration section; lists and scalars are set as they are.
        map.forEach((k, v) -> {
            if (v instanceof Map<?, ?> inner) {
                copyInto(into.createSection(String.valueOf(k)), inner);
            } else {
                into.set(String.valueOf(k), v);
            }
        });
    }
}
