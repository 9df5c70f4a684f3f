/*
 * Moves a server that runs the lite edition over to the full bundled files on startup. Each of
 * config.yml, crates.yml and guide.yml is looked at on its own: a file counts only if it exists
 * and is stamped lite, is backed up, and then gets the server's settings or crate sections written
 * onto the bundled full version, or, for the guide, is deleted. run calls all three and logs once
 * if any changed, and any exception is reported as a single warning instead of stopping the
 * plugin.
 */
package com.ixvenix.crates;

import com.ixvenix.economy.part.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * <h3>Lite editions move over in place</h3>
 *
 * <p>A {@code config.yml} / {@code crates.yml} / {@code guide.yml} stamped {@code edition: lite}
 * is backed up as {@code *.lite-backup} first. Its settings and crate sections are then carried onto
 * the bundled full files; the lite guide is removed. A full file isn't stamped lite, so a second
 * pass does nothing.</p>
 */
final class LiteUpgrade {

    private LiteUpgrade() {}

    /** Move a lite server's config, crates and guide over. */
    static void run(Part plugin) {
        try {
            boolean any = false;
            // The non-short-circuit |= makes all three steps run even after an earlier one reports
            // a change.
            any |= config(plugin);
            any |= crates(plugin);
            any |= guide(plugin);
            if (any)
                plugin.getLogger().info("Upgraded the crates from Economy Lite (or BotchedCrates Lite). "
                        + "Your settings and General crate prizes were kept, and the 32 skill crates were added. "
                        + "The old files are saved as *.lite-backup.");
        } catch (Exception e) {
            plugin.getLogger().warning("Couldn't move the BotchedCrates Lite files over: " + e.getMessage()
                    + ". Delete crates.yml to get the full set of crates.");
        }
    }

    /** True when this parsed file is the lite build's. */
    static boolean isLite(YamlConfiguration y) {
        // Matching ignores case, and a file without an edition key is treated as full.
        return "lite".equalsIgnoreCase(y.getString("edition", ""));
    }

    // ── config.yml: existing settings move onto the full config ──

    private static YamlConfiguration bundled(Part plugin, String name) throws IOException {
        try (InputStream in = plugin.getResource(name)) {
            // A resource missing from the jar is raised as IOException, so run reports it as a
            // failed move.
            if (in == null) throw new IOException(name + " is missing from the jar");
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** A backup of {@code f} next to it ({@code x.lite-backup}); returns the backup. */
    private static File backup(File f) throws IOException {
        File b = new File(f.getParentFile(), f.getName() + ".lite-backup");
        // An existing backup is overwritten, so a later lite file replaces an older backup.
        Files.copy(f.toPath(), b.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return b;
    }

    private static boolean config(Part plugin) throws IOException {
        File f = new File(plugin.getDataFolder(), "config.yml");
        if (!f.isFile()) return false;
        YamlConfiguration lite = YamlConfiguration.loadConfiguration(f);
        if (!isLite(lite)) return false;
        backup(f);
        // The bundled config is the base; the server's own leaf values are copied onto the paths
        // that exist there.
        YamlConfiguration full = bundled(plugin, "config.yml");
        // Walks every path at every depth but copies only leaves; edition is skipped so the stamp
        // of the bundled file is the one saved.
        for (String key : lite.getKeys(true)) {
            if (key.equals("edition") || lite.isConfigurationSection(key)) continue;
            // A lite value is copied only onto a path that is also a leaf in the bundled file:
            // settings.sound: false carries over if the bundled file has it, and keys it lacks are
            // dropped.
            if (full.contains(key) && !full.isConfigurationSection(key)) full.set(key, lite.get(key));
        }
        full.save(f);
        return true;
    }

    private static boolean crates(Part plugin) throws IOException {
        File f = new File(plugin.getDataFolder(), "crates.yml");
        if (!f.isFile()) return false;
        YamlConfiguration lite = YamlConfiguration.loadConfiguration(f);
        if (!isLite(lite)) return false;
        backup(f);
        // The lite tier and crate sections replace their counterparts in the bundled crates.yml.
        YamlConfiguration full = bundled(plugin, "crates.yml");
        // The saved file is the bundled one, so tiers and crates the lite file lacks keep their
        // bundled content.
        merge(full, lite, "crates");
        full.save(f);
        return true;
    }

    /** Copy every tier's {@code tiers.<tier>} and {@code <cratesKey>.<tier>} section from lite into full. */
    static void merge(YamlConfiguration full, YamlConfiguration lite, String cratesKey) {
        // Only tiers listed in Crates.TIERS are moved; other sections in the lite file are not
        // carried over.
        for (String tier : Crates.TIERS) {
            ConfigurationSection t = lite.getConfigurationSection("tiers." + tier);
            // createSection replaces the whole bundled section, so bundled entries the lite
            // section doesn't have are dropped for that tier.
            if (t != null) full.createSection("tiers." + tier, map(t));
            ConfigurationSection c = lite.getConfigurationSection(cratesKey + "." + tier);
            if (c != null) full.createSection(cratesKey + "." + tier, map(c));
        }
    }

    /** A lite guide.yml is backed up and removed; true when the backup exists. */
    private static boolean guide(Part plugin) throws IOException {
        File f = new File(plugin.getDataFolder(), "guide.yml");
        if (!f.isFile()) return false;
        if (!isLite(YamlConfiguration.loadConfiguration(f))) return false;
        File b = backup(f);
        // Deleted only after the backup copy succeeds, since a failed copy throws first.
        Files.delete(f.toPath());
        return b.isFile();
    }

    /** A ConfigurationSection deep-copied to plain Java maps. */
    static Map<String, Object> map(ConfigurationSection s) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : s.getKeys(false)) {
            Object v = s.get(k);
            // Nested sections are copied recursively, so the result is made of plain maps that
            // createSection can rebuild at any depth.
            out.put(k, v instanceof ConfigurationSection cs ? map(cs) : v);
        }
        return out;
    }
}
