/*
 * Turns currency icon PNGs into single characters of a custom font and swaps `:id:` tokens in chat
 * text for them. `load` scans the icons folder and gives each valid image a Private Use Area
 * codepoint. Those codepoints are kept stable across restarts in data/icons.yml. `load` then
 * publishes the table through the shared volatile `glyphs` map and calls `export` to write the
 * font JSON and textures. The expand methods read that map to replace tokens. The whitening
 * helpers keep the glyphs white so coloured text around them doesn't tint the bitmap. `load` must
 * run before anything expands tokens; until then the table is empty and every method returns its
 * input.
 */
package com.ixvenix.economy.core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Currency icons as drawable characters. Each icon image becomes one glyph (a
 * Private Use Area codepoint) in a custom font; icon tokens written as
 * {@code :name:} are turned into that character, which the client draws from
 * the bitmap.
 *
 * <p>Each icon is one PNG in <code>plugins/BotchedEconomy/icons/</code>, named
 * after its token (e.g. <code>emerald.png</code>). Loading rebuilds the glyph
 * table and exports the font and textures into
 * <code>plugins/BotchedEconomy/pack-export/</code>.
 */
public final class IconFont {

    /**
     * Matches a token of 1 to 32 characters drawn from a-z, 0-9, underscore and hyphen, wrapped in
     * colons. This is the same rule `load` applies to PNG file names, so every loaded id can be
     * written as a token.
     */
    private static final Pattern TOKEN = Pattern.compile(":([a-z0-9_\\-]{1,32}):");
    /** PUA codepoints for icons start here. */
    private static final int FIRST = 0xEB00;

    /**
     * The live id→glyph table. `load` replaces it wholesale with a new unmodifiable map and never
     * edits it in place, so readers on other threads see either the old table or the new one.
     */
    private static volatile Map<String, Character> glyphs = Map.of();

    private IconFont() {}

    /** True if {@code c} lies in the icon glyph range. */
    public static boolean isGlyph(char c) {
        // The upper bound allows 1024 codepoints starting at FIRST (0xEF00 - 0xEB00).
        return c >= FIRST && c < 0xEF00;
    }

    /**
     * Wrap every icon glyph in a MiniMessage line in {@code <white>} tags so the
     * icon isn't tinted by the surrounding colour. Returns the input unchanged
     * when no icons are loaded or the line holds no glyph.
     */
    public static String whitenMini(String mini) {
        if (mini == null || glyphs.isEmpty()) return mini;
        boolean any = false;
        // A first pass only looks for a glyph, so lines without icons return the same string and
        // skip building a copy.
        for (int i = 0; i < mini.length() && !any; i++) any = isGlyph(mini.charAt(i));
        if (!any) return mini;
        StringBuilder b = new StringBuilder(mini.length() + 16);
        for (int i = 0; i < mini.length(); i++) {
            char c = mini.charAt(i);
            if (isGlyph(c)) b.append("<white>").append(c).append("</white>");
            else b.append(c);
        }
        return b.toString();
    }

    /**
     * Turn a plain line containing icon glyphs into a {@link Component}: each glyph
     * becomes its own white text component, and the text between glyphs is kept as
     * uncoloured plain text.
     */
    public static Component component(String plain) {
        TextComponent.Builder b = Component.text();
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (isGlyph(c)) {
                if (run.length() > 0) { b.append(Component.text(run.toString())); run.setLength(0); }
                b.append(Component.text(String.valueOf(c), NamedTextColor.WHITE));
            } else {
                run.append(c);
            }
        }
        // Appends the text after the last glyph; without this, a line that doesn't end in a glyph
        // would lose its tail.
        if (run.length() > 0) b.append(Component.text(run.toString()));
        return b.build();
    }

    /** True if this string contains any character in the icon glyph range. */
    public static boolean hasGlyph(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) if (isGlyph(s.charAt(i))) return true;
        return false;
    }

    /** Currently-loaded glyph table (id → its PUA char). Unmodifiable; empty when
     *  icons are disabled or none are loaded. */
    public static Map<String, Character> glyphs() { return glyphs; }

    /** Replace {@code :id:} tokens whose icon is loaded with that icon's glyph;
     *  tokens without a loaded icon are left as they are. Returns the input
     *  untouched when no icons are loaded. */
    public static String expand(String text) {
        // Returns early when there is no colon, because no token can exist without one.
        if (text == null || text.indexOf(':') < 0 || glyphs.isEmpty()) return text;
        Matcher m = TOKEN.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // A token whose id has no glyph is put back exactly as matched. Quoting the
            // replacement stops `$` or `\` in the text from being read as group references by
            // appendReplacement.
            Character g = glyphs.get(m.group(1).toLowerCase(Locale.ROOT));
            m.appendReplacement(sb, Matcher.quoteReplacement(g == null ? m.group() : g.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Same replacement as {@link #expand}: loaded icons become their glyph, any
     * other token is kept as written.
     */
    public static String expandPlain(String text) {
        if (text == null || text.indexOf(':') < 0 || glyphs.isEmpty()) return text;
        Matcher m = TOKEN.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Character g = glyphs.get(m.group(1).toLowerCase(Locale.ROOT));
            m.appendReplacement(sb, Matcher.quoteReplacement(g == null ? m.group() : g.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * (Re)read the icon folder, assign each image a glyph, and write the font pack
     * into <code>pack-export/</code>. The built-in starter PNGs are copied into the
     * folder when it doesn't exist yet. Returns true when the exported pack content
     * changed.
     */
    public static boolean load(JavaPlugin plugin) {
        Logger log = plugin.getLogger();
        File dir = new File(plugin.getDataFolder(), "icons");
        // Seed the built-in starter set only when the icons folder is first created.
        if (!dir.isDirectory()) {
            // The starter PNGs come from the plugin jar under icons/. A name missing from the jar
            // is skipped silently, and a failed copy only logs, so seeding never stops the load.
            dir.mkdirs();
            for (String n : List.of("coin", "gem", "ruby", "emerald", "amethyst",
                    "token", "star", "heart", "skull", "crown")) {
                try (InputStream in = plugin.getResource("icons/" + n + ".png")) {
                    if (in != null) Files.copy(in, new File(dir, n + ".png").toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    log.warning("Could not copy the built-in " + n + " icon: " + e.getMessage());
                }
            }
        }

        // Off-switch: clear the live glyph table and leave pack-export/ untouched.
        boolean enabled = plugin.getConfig().getBoolean("icons.enabled", true);
        // Disabling clears the table, so `expand` and `whitenMini` return text unchanged from then
        // on. Existing export files are not removed.
        if (!enabled) { glyphs = Map.of(); return false; }
        // The height is clamped to 1..32. For example, a configured 40 becomes 32 and a configured
        // 0 becomes 1.
        int height = Math.max(1, Math.min(32, plugin.getConfig().getInt("icons.height", 9)));
        // Ascent may not exceed the icon height.
        int ascent = Math.min(height, plugin.getConfig().getInt("icons.ascent", 8));

        // Stable id→codepoint map: existing entries keep their glyph; new icons take
        // the next free one.
        File mapFile = new File(plugin.getDataFolder(), "data/icons.yml");
        YamlConfiguration map = YamlConfiguration.loadConfiguration(mapFile);
        Map<String, Integer> codes = new TreeMap<>();
        // Every stored id is kept, including ids whose PNG is gone. Their codepoints therefore
        // stay reserved and are never handed to a new icon.
        for (String k : map.getKeys(false)) codes.put(k, map.getInt(k));
        int next = FIRST;
        // The next free codepoint is one past the highest stored value. For example, stored EB00
        // and EB01 give EB02, and an empty file gives FIRST.
        for (int stored : codes.values()) next = Math.max(next, stored + 1);

        // Scan the PNGs.
        Map<String, Character> found = new LinkedHashMap<>();
        Map<String, File> files = new TreeMap<>();
        File[] pngs = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".png"));
        if (pngs != null) {
            for (File f : pngs) {
                // Drops the 4-character extension and lowercases the rest, so "Emerald.PNG" gets
                // the id "emerald".
                String id = f.getName().substring(0, f.getName().length() - 4).toLowerCase(Locale.ROOT);
                if (!id.matches("[a-z0-9_\\-]{1,32}")) {
                    log.warning("Icon " + f.getName() + " skipped: names may use a-z, 0-9, _ and - only.");
                    continue;
                }
                try {
                    BufferedImage img = ImageIO.read(f);
                    // ImageIO returns null for files it can't decode, so a broken file is skipped
                    // just like an oversized one, and it gets no codepoint.
                    if (img == null || img.getWidth() > 256 || img.getHeight() > 256) {
                        log.warning("Icon " + f.getName() + " skipped: it must be a PNG no bigger than 256x256.");
                        continue;
                    }
                } catch (IOException e) { log.warning("Icon " + f.getName() + " skipped: " + e.getMessage()); continue; }
                Integer code = codes.get(id);
                // Only an id that is new to the map takes `next` and advances it. An icon already
                // seen keeps its stored codepoint.
                if (code == null) { code = next++; codes.put(id, code); }
                found.put(id, (char) code.intValue());
                files.put(id, f);
            }
        }
        // The table has to be published before `export`, because `export` reads glyph characters
        // from this static field.
        glyphs = Collections.unmodifiableMap(found);

        // Persist the assignments so indices survive a restart.
        YamlConfiguration out = new YamlConfiguration();
        // Saves the whole `codes` map, not only the icons found, so reserved codepoints persist.
        codes.forEach(out::set);
        try { mapFile.getParentFile().mkdirs(); out.save(mapFile); }
        catch (IOException e) { log.warning("Could not save data/icons.yml: " + e.getMessage()); }

        // `files` holds only the icons that passed validation. Its TreeMap ordering sorts the
        // exported providers by id, so unchanged input always yields identical JSON.
        return export(plugin, files, height, ascent);
    }

    /**
     * Write the font JSON + textures into {@code pack-export/} (the drop-in
     * {@code assets/} tree). Returns true if anything was created, changed or
     * deleted.
     */
    private static boolean export(JavaPlugin plugin, Map<String, File> files, int height, int ascent) {
        // Files go under pack-export/assets, with the font definition in the minecraft namespace
        // and the textures in the botchedeconomy namespace.
        File export = new File(plugin.getDataFolder(), "pack-export");
        File fontDir = new File(export, "assets/minecraft/font");
        File texDir = new File(export, "assets/botchedeconomy/textures/font");

        StringBuilder json = new StringBuilder("{\"providers\":[");
        boolean first = true;
        for (Map.Entry<String, File> e : files.entrySet()) {
            Character c = glyphs.get(e.getKey());
            // Skips any file whose id is missing from the table. Each provider maps one PNG to one
            // character.
            if (c == null) continue;
            if (!first) json.append(',');
            first = false;
            json.append("{\"type\":\"bitmap\",\"file\":\"botchedeconomy:font/").append(e.getKey()).append(".png\"")
                .append(",\"ascent\":").append(ascent).append(",\"height\":").append(height)
                .append(",\"chars\":[\"").append(String.format("\\u%04x", (int) c)).append("\"]}");
        }
        json.append("]}");

        try {
            // Existing exported json → lets us detect a content change without
            // writing anything when nothing's new.
            String before = "";
            File fontFile = new File(fontDir, "default.json");
            if (fontFile.exists()) before = Files.readString(fontFile.toPath(), StandardCharsets.UTF_8);
            // No icon PNGs: delete a stale font file; only that counts as a change.
            if (files.isEmpty()) {
                // With no icons, the only possible change is removing an old default.json. Texture
                // files are left in place.
                if (fontFile.exists()) { Files.delete(fontFile.toPath()); return true; }
                return false;
            }
            fontDir.mkdirs();
            texDir.mkdirs();
            // Starts from a text comparison of the old JSON and the new JSON. Any texture that is
            // new or differs byte for byte also marks a change.
            boolean changed = !before.contentEquals(json);
            for (Map.Entry<String, File> e : files.entrySet()) {
                File target = new File(texDir, e.getKey() + ".png");
                byte[] src = Files.readAllBytes(e.getValue().toPath());
                if (!target.exists() || !Arrays.equals(src, Files.readAllBytes(target.toPath()))) {
                    Files.write(target.toPath(), src);
                    changed = true;
                }
            }
            // default.json is rewritten only when something changed, so its timestamp stays put
            // and a repeat load returns false.
            if (changed) Files.writeString(fontFile.toPath(), json, StandardCharsets.UTF_8);
            return changed;
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write the currency icon pack files: " + e.getMessage());
            // An I/O failure is logged and reported as "no change", so callers do not request a
            // pack rebuild.
            return false;
        }
    }

    /**
     * If BotchedSkills is enabled, ask it to rebuild its resource pack via a console
     * command; otherwise log where the exported icon files are.
     */
    public static void requestPackRebuild(JavaPlugin plugin) {
        if (!Bukkit.getPluginManager().isPluginEnabled("BotchedSkills")) {
            plugin.getLogger().info("Currency icons are in plugins/BotchedEconomy/pack-export/. Add them to your server resource pack (BotchedSkills does this automatically)."); return;
        }
        try {
            // Runs the rebuild as a console command so there is no compile-time dependency on
            // BotchedSkills. Any failure, including errors from the command, is only logged.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "bsk kitchen pack");
            plugin.getLogger().info("Currency icons changed: asked BotchedSkills to rebuild the resource pack.");
        } catch (Throwable t) {
            plugin.getLogger().warning("Couldn't ask BotchedSkills to rebuild its pack: " + t.getMessage());
        }
    }
}
