/*
 * The chat message catalogue. reload reads messages.yml from the data folder, writing the bundled
 * copy there first when it is absent, and lays the file over the jar's copy so a key the file
 * lacks still has its text. The result is published as one unmodifiable table that is swapped
 * whole, because send runs from async tasks too. Sending expands :icon: tokens, fills {name}
 * placeholders with values escaped by p, keeps icon glyphs white and parses the line as
 * MiniMessage through Text.mini.
 */
package com.ixvenix.economy.util;

import com.ixvenix.economy.core.IconFont;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Messages from {@code messages.yml}: one MiniMessage line per key (or a list of
 * lines), with {@code {name}} placeholders. {@link #send} puts the {@code prefix}
 * key in front; {@link #sendRaw} doesn't.
 */
public final class Messages {

    /** A {@code {name}} placeholder; the value is already escaped for MiniMessage. */
    public record Placeholder(String name, String value) {}

    private static final Pattern TOKEN = Pattern.compile("\\{([a-z0-9_-]+)\\}");

    private final JavaPlugin plugin;
    /**
     * Key → lines; a plain key is a one-line list. Replaced whole by reload and never edited, so
     * async senders see either the old table or the new one.
     */
    private volatile Map<String, List<String>> table = Map.of();

    public Messages(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Re-read messages.yml; keys it lacks come from the copy in the jar. */
    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) plugin.saveResource("messages.yml", false);
        Map<String, List<String>> t = new HashMap<>();
        // The jar's copy goes in first, so the file's own keys overwrite it.
        try (InputStream in = plugin.getResource("messages.yml")) {
            if (in != null) read(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8)), t);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read the bundled messages.yml: " + e.getMessage());
        }
        read(YamlConfiguration.loadConfiguration(file), t);
        table = Map.copyOf(t);
    }

    private static void read(YamlConfiguration y, Map<String, List<String>> into) {
        for (String k : y.getKeys(false)) {
            into.put(k, y.isList(k) ? List.copyOf(y.getStringList(k)) : List.of(y.getString(k, "")));
        }
    }

    /** A placeholder pair; the value (text, int, long...) is escaped, since players type some of it. */
    public static Placeholder p(String name, Object value) {
        return new Placeholder(name, Text.escape(String.valueOf(value)));
    }

    /** The template of a key as written, or "" when the key isn't set. */
    public String raw(String key) {
        List<String> l = table.get(key);
        return l == null ? "" : String.join("\n", l);
    }

    /** Send a key with the prefix. A key set to "" sends nothing. */
    public void send(CommandSender to, String key, Placeholder... placeholders) {
        String t = raw(key);
        if (!t.isEmpty()) to.sendMessage(Text.mini(render(raw("prefix") + t, placeholders)));
    }

    /** Send a key without the prefix, e.g. the rows under a header. */
    public void sendRaw(CommandSender to, String key, Placeholder... placeholders) {
        String t = raw(key);
        if (!t.isEmpty()) to.sendMessage(Text.mini(render(t, placeholders)));
    }

    /** Send a list-valued key one line at a time, without the prefix. */
    public void sendList(CommandSender to, String key) {
        for (String line : table.getOrDefault(key, List.of())) {
            to.sendMessage(Text.mini(render(line)));
        }
    }

    /**
     * Icon tokens are expanded in the template only, before the values go in, so a value typed as
     * :coin: stays text. The values are put in one pass, so a value holding {braces} is left as it
     * is; whitening comes last, so glyphs in formatted amounts stay white too.
     */
    private static String render(String template, Placeholder... placeholders) {
        String s = IconFont.expand(template);
        if (placeholders.length > 0 && s.indexOf('{') >= 0) {
            Matcher m = TOKEN.matcher(s);
            StringBuilder b = new StringBuilder();
            while (m.find()) {
                String v = m.group();
                for (Placeholder p : placeholders) if (p.name().equals(m.group(1))) v = p.value();
                m.appendReplacement(b, Matcher.quoteReplacement(v));
            }
            m.appendTail(b);
            s = b.toString();
        }
        return IconFont.whitenMini(s);
    }
}
