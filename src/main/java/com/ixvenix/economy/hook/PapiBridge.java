/*
 * Calls PlaceholderAPI's `setPlaceholders` inside a catch-all, so this plugin can expand other
 * plugins' placeholders without needing PlaceholderAPI present. The `available` flag is set by
 * `check` and cleared by any failed `apply`. It stays false until `check` runs again.
 */
package com.ixvenix.economy.hook;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Optional PlaceholderAPI support: expands other plugins' placeholders for a
 * player, falling back to the unchanged text when PlaceholderAPI fails.
 */
public final class PapiBridge {

    /**
     * Volatile because `check` and `apply` may write the flag from different threads than the ones
     * reading it.
     */
    private static volatile boolean available;

    private PapiBridge() {}

    /** Re-detect whether PlaceholderAPI is enabled. */
    public static void check() {
        available = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    /** True while PlaceholderAPI was last seen enabled and hasn't failed. */
    public static boolean available() {
        return available;
    }

    /**
     * Expand other plugins' PAPI placeholders in {@code text} for {@code viewer}.
     * On any error (including PlaceholderAPI missing) returns {@code text}
     * untouched and marks PlaceholderAPI unavailable.
     */
    public static String apply(Player viewer, String text) {
        try {
            // If PlaceholderAPI is absent, this call fails with a linkage error. The catch of
            // Throwable turns that into a fallback.
            return PlaceholderAPI.setPlaceholders(viewer, text);
        } catch (Throwable t) {
            available = false; // stop reporting a broken/unloaded PAPI as available
            return text;
        }
    }
}
