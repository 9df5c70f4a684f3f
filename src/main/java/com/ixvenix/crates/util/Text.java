/*
 * Converts configuration strings into Adventure components and formats numbers, durations and
 * identifiers for display. mini is the single parsing entry point, and item, lore and plain all go
 * through it, so legacy & and § codes are accepted everywhere.
 */
package com.ixvenix.crates.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Small MiniMessage helpers with legacy colour-code import support. */
public final class Text {
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Text() {}

    public static Component mini(String s) {
        if (s == null) return Component.empty();
        /* Any & or § triggers conversion of legacy codes to MiniMessage first. */
        if (s.indexOf('&') >= 0 || s.indexOf('§') >= 0)
            s = MM.serialize(LegacyComponentSerializer.legacyAmpersand().deserialize(s.replace('§', '&')))
                  .replace("\\<", "<");
        // After the legacy round-trip above, undoing the \< escapes lets MiniMessage tags written
        // alongside legacy codes still parse; any parse failure falls back to the literal string.
        try { return MM.deserialize(s); } catch (Exception e) { return Component.text(s); }
    }

    /** Convert to a non-italic item display component. */
    public static Component item(String s) {
        // Only sets non-italic where the markup left italic unset, so explicit italics survive.
        return mini(s).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    public static List<Component> lore(List<String> lines) {
        List<Component> out = new ArrayList<>();
        // Null lines become empty components, since mini returns empty for null.
        for (String l : lines) out.add(item(l));
        return out;
    }

    public static String plain(String mini) {
        return PlainTextComponentSerializer.plainText().serialize(mini(mini));
    }

    /** Prettify snake_case or kebab-case identifiers for fallback names. */
    public static String pretty(String id) {
        if (id == null || id.isEmpty()) return "";
        StringBuilder b = new StringBuilder();
        // Example: "FIRE-sword__x" becomes "fire_sword__x", splits into fire, sword, an empty
        // piece (skipped) and x, giving "Fire Sword X".
        for (String w : id.toLowerCase(Locale.ROOT).replace('-', '_').split("_")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    public static String num(double v) {
        // Rounds to one decimal half-up: 2.25 gives "2.3", 3.0 gives "3", and 10.0 gives "10"
        // because toPlainString avoids exponent form.
        BigDecimal d = BigDecimal.valueOf(v).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros();
        return d.toPlainString();
    }

    public static String time(long ms) {
        // Rounds up to whole seconds and clamps negatives to 0: 1500 ms gives "2s", 61000 gives
        // "1m 1s", 3725000 gives "1h 2m".
        long s = Math.max(0, (ms + 999L) / 1000L);
        if (s >= 3600) return (s / 3600) + "h " + ((s % 3600) / 60) + "m";
        if (s >= 60) return (s / 60) + "m " + (s % 60) + "s";
        return s + "s";
    }
}
