/*
 * Holds board text as a fixed list of MiniMessage frames and picks one by dividing the server tick
 * by a per-frame interval. Config is read into frames once, through read: a plain string, a list
 * of frames, or an effect block that shine or wave expands ahead of time. Lookup on each tick is
 * then only an index into that list.
 */
package com.ixvenix.economy.board;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A piece of board text: either a static string or a cycle of precomputed
 * MiniMessage frames, advanced every {@code interval} ticks.
 */
public final class Animated {

    private final List<String> frames;
    private final int interval;

    /**
     * Empty input becomes a single empty frame and the interval is clamped to at least 1, so index
     * never divides by zero or reads from an empty list.
     */
    private Animated(List<String> frames, int interval) {
        this.frames = frames.isEmpty() ? List.of("") : List.copyOf(frames);
        this.interval = Math.max(1, interval);
    }

    public static Animated of(String text) {
        return new Animated(List.of(text == null ? "" : text), 1);
    }

    public boolean animated() {
        return frames.size() > 1;
    }

    /** Which frame is current at this tick. */
    public int index(long tick) {
        // Each frame lasts interval ticks, then the cycle wraps: with 3 frames at interval 20,
        // tick 45 gives 45 / 20 = 2, frame 2, and tick 65 gives 3 % 3 = 0, back to the first
        // frame.
        return frames.size() == 1 ? 0 : (int) (tick / interval % frames.size());
    }

    public String frame(long tick) {
        return frames.get(index(tick));
    }

    public int size() {
        return frames.size();
    }

    /** Read an animation from config: a plain string, a list of frames, or an effect block. */
    public static Animated read(ConfigurationSection parent, String key) {
        if (parent.isConfigurationSection(key)) {
            return read(parent.getConfigurationSection(key));
        }
        if (parent.isList(key)) {
            // A bare list of frames advances one frame every 20 ticks.
            return new Animated(parent.getStringList(key), 20);
        }
        return of(parent.getString(key, ""));
    }

    public static Animated read(ConfigurationSection s) {
        String effect = s.getString("effect", "").toLowerCase(Locale.ROOT);
        // Effects default to 2 ticks per frame for smooth motion, while plain frame blocks default
        // to 20.
        int interval = s.getInt("interval", effect.equals("shine") ? 2 : effect.equals("wave") ? 2 : 20);
        if (effect.equals("shine")) {
            // The pause is configured in ticks and converted to frames: 60 ticks at interval 2
            // holds the resting text for 30 frames.
            return new Animated(
                    shine(s.getString("text", ""), s.getString("style", ""), s.getString("base", "<gold>"),
                            s.getString("edge", "<yellow>"), s.getString("highlight", "<white>"),
                            Math.max(0, s.getInt("pause", 60)) / Math.max(1, interval)),
                    interval);
        }
        if (effect.equals("wave")) {
            List<String> colors = s.getStringList("colors");
            // Fewer than two colours cannot form a gradient, so a built-in two-colour palette is
            // used instead.
            if (colors.size() < 2) {
                colors = List.of("#ffd166", "#ef8a17");
            }
            return new Animated(
                    wave(s.getString("text", ""), s.getString("style", ""), colors, Math.max(2, s.getInt("steps", 24))),
                    interval);
        }
        return new Animated(s.getStringList("frames"), interval);
    }

    /**
     * Sweeps a highlighted character, flanked by the edge colour, across the text,
     * then holds the plain base-coloured text for {@code pause} frames.
     */
    static List<String> shine(String text, String style, String base, String edge, String bright, int pause) {
        List<String> frames = new ArrayList<>();
        int n = text.length();
        // Starting at -2 and ending at n + 1 lets the highlight slide in and out: at pos -1 only
        // the first character gets the edge colour. Text of length 2 yields positions -2 to 3, six
        // frames before the pause.
        for (int pos = -2; pos <= n + 1; pos++) {
            if (pos >= 0 && pos < n && text.charAt(pos) == ' ') {
                continue; // a highlight on a space would be invisible
            }
            StringBuilder frame = new StringBuilder(style);
            String current = null;
            for (int i = 0; i < n; i++) {
                int d = Math.abs(i - pos);
                String colour = d == 0 ? bright : d == 1 ? edge : base;
                // A colour tag is written only when the colour changes, so runs of base-coloured
                // characters share one tag and frames stay short.
                if (!colour.equals(current)) {
                    frame.append(colour);
                    current = colour;
                }
                frame.append(escape(String.valueOf(text.charAt(i))));
            }
            frames.add(frame.toString());
        }
        String resting = style + base + escape(text);
        for (int i = 0; i < pause; i++) {
            frames.add(resting);
        }
        return frames;
    }

    /**
     * The phase runs over {@code [-1, 1)} and the palette ends on its first colour,
     * so the gradient scrolls through one seamless cycle.
     */
    static List<String> wave(String text, String style, List<String> colors, int steps) {
        List<String> frames = new ArrayList<>();
        // Repeating the first colour at the end makes the last gradient stop match the first, so
        // the cycle wraps without a jump.
        String palette = String.join(":", colors) + ":" + colors.get(0);
        for (int i = 0; i < steps; i++) {
            // With 24 steps the phase runs -1.000, -0.917, and so on up to 0.917; the ROOT locale
            // keeps the decimal separator a dot inside the tag.
            double phase = -1d + 2d * i / steps;
            frames.add(style + "<gradient:" + palette + ":"
                    + String.format(Locale.ROOT, "%.3f", phase) + ">" + escape(text) + "</gradient>");
        }
        return frames;
    }

    /**
     * For example a\<b becomes a\\\<b: the backslash is doubled, then the < gets its own escape.
     */
    private static String escape(String s) {
        // Backslash first, then <, so a literal backslash is not consumed as an escape.
        return s.replace("\\", "\\\\").replace("<", "\\<");
    }
}
