/* Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI: replaces %identifier_params% through the registered expansions. */
package me.clip.placeholderapi;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new LinkedHashMap<>();

    private PlaceholderAPI() {}

    public static String setPlaceholders(Player player, String text) { return setPlaceholders((OfflinePlayer) player, text); }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        present();
        if (text == null) return null;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e;
            synchronized (EXPANSIONS) { e = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT)); }
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    public static boolean registerExpansion(PlaceholderExpansion e) {
        present();
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) return false;
        synchronized (EXPANSIONS) { return EXPANSIONS.putIfAbsent(e.getIdentifier().toLowerCase(Locale.ROOT), e) == null; }
    }

    public static boolean unregisterExpansion(PlaceholderExpansion e) {
        synchronized (EXPANSIONS) { return EXPANSIONS.remove(e.getIdentifier().toLowerCase(Locale.ROOT), e); }
    }

    /** Stand-in: PlaceholderAPI disabling drops every expansion. */
    public static void unregisterAll() {
        synchronized (EXPANSIONS) { EXPANSIONS.clear(); }
    }

    /** Without the PlaceholderAPI plugin on the server, fail as the missing class would. */
    private static void present() {
        // The stub throws NoClassDefFoundError itself when the PlaceholderAPI plugin is absent. On
        // a real server, the JVM raises that error when code first uses the missing class.
        if (Bukkit.getServer() == null || Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            throw new NoClassDefFoundError("me/clip/placeholderapi/PlaceholderAPI");
        }
    }
}
