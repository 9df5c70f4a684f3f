/*
 * MiniMessage helpers for the economy. mini hands parsing to the crates module's Text.mini, so the
 * whole plugin reads chat, board and menu text one way; escape makes player or config text show
 * as typed inside a MiniMessage line.
 */
package com.ixvenix.economy.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/** MiniMessage in and out: parse a line, or escape text so its tags stay literal. */
public final class Text {

    private Text() {}

    /** Parse a MiniMessage line; legacy codes are accepted and bad markup shows as plain text. */
    public static Component mini(String s) {
        return com.ixvenix.crates.util.Text.mini(s);
    }

    /** Escape tags, so the text is shown literally when put into a MiniMessage line. */
    public static String escape(String s) {
        return s == null ? "" : MiniMessage.miniMessage().escapeTags(s);
    }
}
