/*
 * Shared helpers for the lite commands. They send prefixed chat messages, build components from
 * ampersand colour codes, and turn remaining milliseconds into a short "d h", "h m" or "m" string.
 */
package com.ixvenix.economy.lite;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

/** Tiny bits the lite commands share: colored feedback and a cooldown formatter. */
final class Lite {

    static final String PREFIX = "&8[&6Economy&8] &7";

    private Lite() {}

    static void msg(CommandSender s, String text) {
        s.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(PREFIX + text));
    }

    /** A display name / lore line with the ampersand formatting users expect. */
    static Component c(String text) {
        // Italic is switched off explicitly because item display names and lore otherwise render
        // in italic by default.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text).decoration(TextDecoration.ITALIC, false);
    }

    /** "2h 5m" / "3d 1h" - what's LEFT, rounded up to the minute so it never reads "0m". */
    static String duration(long ms) {
        // Adding 59,999 before dividing rounds up: 7,500,000 ms gives 125 minutes, shown as "2h
        // 5m". Zero or negative input still becomes 1 minute.
        long m = Math.max(1, (ms + 59_999) / 60_000);
        long h = m / 60;
        m %= 60;
        // From a full day on, minutes are dropped: 90,000,000 ms is 1500 minutes or 25 hours,
        // shown as "1d 1h".
        if (h >= 24) return (h / 24) + "d " + (h % 24) + "h";
        return h > 0 ? h + "h " + m + "m" : m + "m";
    }
}
