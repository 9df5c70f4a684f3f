/*
 * Text helpers for the backpack and clan vault module. Every method hands over to the crates
 * module's Text, which reads legacy & colour codes as well as MiniMessage, so module chat, button
 * names and lore are parsed the same way as elsewhere in the plugin.
 */
package com.ixvenix.economy.vaults;

import java.util.List;

import net.kyori.adventure.text.Component;

/**
 * The module's short names for {@link com.ixvenix.crates.util.Text}: {@code c} for chat,
 * {@code item} and {@code lore} for non-italic item text, {@code capitalize} for material names.
 */
final class Text {

    private Text() {}

    /** A chat line with & colour codes. */
    static Component c(String s) {
        return com.ixvenix.crates.util.Text.mini(s);
    }

    /** A non-italic item name or lore line. */
    static Component item(String s) {
        return com.ixvenix.crates.util.Text.item(s);
    }

    static List<Component> lore(List<String> lines) {
        return com.ixvenix.crates.util.Text.lore(lines);
    }

    /** "DIAMOND_SWORD" to "Diamond Sword". */
    static String capitalize(String s) {
        return com.ixvenix.crates.util.Text.pretty(s);
    }
}
