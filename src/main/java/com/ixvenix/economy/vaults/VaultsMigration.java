/*
 * Migrates another plugin's data folder, found as a sibling of this plugin's data folder, into a
 * vaults subfolder here, and separately adds an enabled switch to that folder's config.yml. run
 * copies the whole old tree into a vaults.part staging folder and compares the .yml counts of its
 * backpacks and clanvaults subfolders against the source. It then renames staging to vaults and
 * moves or copies the old folder under migrated/. Once vaults exists, later calls return
 * NOTHING_TO_DO. addSwitch uses withSwitch for the text edit and writes only after the parsed
 * values match.
 */
package com.ixvenix.economy.vaults;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Moves the data of the separate BotchedVaults plugin into BotchedEconomy+'s {@code vaults/}
 * folder. Never partially migrates: it copies everything to a staging folder, verifies the
 * counts, and only then moves it into place. The old folder is backed up to a plain directory
 * under {@code migrated/}.
 */
public final class VaultsMigration {

    /**
     * OLD_JAR_PRESENT and NOTHING_TO_DO are returned before any file is touched; MIGRATED is
     * returned once staging has become vaults and the old folder has been backed up.
     */
    public enum Result { NOTHING_TO_DO, MIGRATED, OLD_JAR_PRESENT, FAILED }

    private final File economyFolder;
    private final File pluginsDir;
    private final Logger log;
    /** Whether the old BotchedVaults plugin is still loaded. */
    Supplier<Boolean> oldJarPresent;

    /**
     * The plugins directory is taken as the parent of the data folder, and the check asks the
     * server's plugin manager for BotchedVaults each time run is called. This replaces the
     * always-false default set by the other constructor.
     */
    public VaultsMigration(JavaPlugin owner) {
        this(owner.getDataFolder(), owner.getDataFolder().getParentFile(), owner.getLogger());
        this.oldJarPresent = () -> owner.getServer().getPluginManager().getPlugin("BotchedVaults") != null;
    }

    /**
     * Takes explicit folders; oldJarPresent starts as a supplier that always answers false, so run
     * goes straight to the folder checks unless the field is reassigned.
     */
    VaultsMigration(File economyFolder, File pluginsDir, Logger log) {
        this.economyFolder = economyFolder;
        this.pluginsDir = pluginsDir;
        this.log = log;
        this.oldJarPresent = () -> false;
    }

    public Result run() {
        // While the old plugin runs it still owns the data, so touch nothing.
        if (oldJarPresent.get()) {
            log.severe("=================================================================");
            log.severe("The old BotchedVaults jar is still in your plugins folder.");
            log.severe("BotchedEconomy+ now includes backpacks and clan vaults, so remove");
            log.severe("BotchedVaults-*.jar and restart. Until then the old plugin keeps");
            log.severe("running them and BotchedEconomy+'s vaults stay off. Nothing was changed.");
            log.severe("=================================================================");
            return Result.OLD_JAR_PRESENT;
        }

        // old is the data folder the other plugin used, next to this plugin's own data folder;
        // target is where the vaults data is kept from now on.
        File old = new File(pluginsDir, "BotchedVaults");
        File target = new File(economyFolder, "vaults");
        if (!old.isDirectory()) {
            return Result.NOTHING_TO_DO; // clean install, or already tidied up
        }
        // An existing target means an earlier run already finished, so the leftover old folder is
        // only reported and never copied again.
        if (target.exists()) {
            log.info("plugins/BotchedVaults is left over from before Economy 1.6.0. "
                    + "Your backpacks already moved, so you can delete it.");
            return Result.NOTHING_TO_DO;
        }

        // Copy into a staging folder first, so a failure leaves nothing half-done.
        File staging = new File(economyFolder, "vaults.part");
        try {
            // Clears any vaults.part left by an earlier failed attempt, so its files can't be
            // counted as part of this copy.
            deleteTree(staging.toPath());
            copyTree(old.toPath(), staging.toPath(), true); // guide.yml isn't carried over

            // Count both stores and move nothing unless every file came across.
            int backpacks = count(new File(staging, "backpacks"));
            int clanvaults = count(new File(staging, "clanvaults"));
            // Only .yml files directly inside each store are counted, and a missing store counts
            // as 0 on both sides. So an old folder with 12 backpacks and no clanvaults folder
            // passes with 12 and 0.
            if (backpacks != count(new File(old, "backpacks"))
                    || clanvaults != count(new File(old, "clanvaults"))) {
                throw new IOException("the copy is missing files");
            }

            // A single rename of the verified staging folder, so target appears all at once rather
            // than file by file.
            Files.move(staging.toPath(), target.toPath());

            // The backup name is picked only after target exists; createDirectories makes
            // migrated/ first because Files.move does not create parent folders.
            File backup = backupFolder();
            Files.createDirectories(backup.getParentFile().toPath());
            try {
                Files.move(old.toPath(), backup.toPath());
            } catch (IOException e) {
                // Couldn't move it; copy it to the backup instead and leave the old folder.
                copyTree(old.toPath(), backup.toPath(), false);
                log.warning("Couldn't move plugins/BotchedVaults, so it was copied to "
                        + rel(backup) + " instead. You can delete the old folder.");
            }

            log.info("=================================================================");
            log.info("Moved BotchedVaults into BotchedEconomy+:");
            log.info(" - " + backpacks + " backpack" + (backpacks == 1 ? "" : "s")
                    + " and " + clanvaults + " clan vault" + (clanvaults == 1 ? "" : "s")
                    + " copied to " + rel(target));
            log.info(" - old folder backed up to " + rel(backup));
            log.info("Commands and permissions didn't change: /backpack, /clanvault and /bvaults still work.");
            log.info("=================================================================");
            return Result.MIGRATED;

        } catch (Exception e) {
            // Failure to delete staging is ignored so that the original error is the one reported.
            try { deleteTree(staging.toPath()); } catch (IOException ignored) {}
            // Drop the partial copy; the old folder stays as it was.
            log.severe("Couldn't move the BotchedVaults data: " + e.getMessage() + ". "
                    + "plugins/BotchedVaults wasn't changed, and backpacks stay off until this works, "
                    + "so nothing gets lost.");
            return Result.FAILED;
        }
    }

    /**
     * A folder under {@code migrated/} named after today's date. Never overwrites a previous
     * backup.
     */
    private File backupFolder() {
        // Returns the first free name: the stem with today's ISO date, then the same stem with -2,
        // -3 and so on when earlier backups from the same day exist.
        File base = new File(economyFolder, "migrated");
        String stem = "BotchedVaults-" + LocalDate.now();
        File candidate = new File(base, stem);
        int i = 2;
        while (candidate.exists()) {
            candidate = new File(base, stem + "-" + (i++));
        }
        return candidate;
    }

    /**
     * Counts names ending in .yml directly in dir, without descending; listFiles gives null for a
     * missing or unreadable folder, which counts as 0.
     */
    private static int count(File dir) {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".yml"));
        return files == null ? 0 : files.length;
    }

    /** The path relative to the folder that holds plugins/, for log messages. */
    private String rel(File dir) {
        // base is the parent of plugins/. relativize throws IllegalArgumentException when the two
        // paths can't be related, such as paths on different roots, and the plain path is logged
        // instead. Backslashes become slashes so messages read the same on Windows.
        Path base = pluginsDir.toPath().toAbsolutePath().getParent();
        try {
            return base == null ? dir.getPath()
                    : base.relativize(dir.toPath().toAbsolutePath()).toString().replace('\\', '/');
        } catch (IllegalArgumentException e) {
            return dir.getPath();
        }
    }

    /**
     * Files.walk visits each directory before its contents, so directories are created before
     * files are copied into them, and existing destination files are overwritten. With skipGuide,
     * any entry whose path relative to from starts with guide.yml is left out.
     */
    private static void copyTree(Path from, Path to, boolean skipGuide) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path rel = from.relativize(p);
                if (skipGuide && rel.toString().startsWith("guide.yml")) continue;
                // Resolving the string form rather than the Path avoids mixing Path objects from
                // two file system providers.
                Path t = to.resolve(rel.toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else {
                    Files.createDirectories(t.getParent());
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Sorting in reverse order puts deeper paths such as a/b before a, so each directory
            // is already empty when it is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(x);
            }
        }
    }

    /**
     * Add the {@code enabled} switch to a config.yml. Splices one keyed line in after the file's
     * own {@code config-version} and relabels the old header, then verifies that the result parses
     * identically to the original plus the one new key before writing it. Writes nothing once the
     * key exists.
     */
    public static void addSwitch(File config, Logger log) {
        // A missing config.yml is left alone; the switch is only added to a file that exists.
        if (!config.isFile()) return;
        try {
            String before = Files.readString(config.toPath(), StandardCharsets.UTF_8);
            String after = withSwitch(before);
            if (after.equals(before)) {
                return; // already has the switch
            }
            YamlConfiguration yb = new YamlConfiguration();
            YamlConfiguration ya = new YamlConfiguration();
            yb.loadFromString(before);
            ya.loadFromString(after);
            // a holds the original values and b the patched ones minus enabled. Equal string forms
            // show the splice changed nothing else, and the getBoolean check confirms the new line
            // really parses as true.
            Map<String, Object> a = yb.getValues(true);
            Map<String, Object> b = ya.getValues(true);
            b.remove("enabled");
            if (!String.valueOf(a).equals(String.valueOf(b)) || !ya.getBoolean("enabled", false)) {
                log.warning("vaults/config.yml: couldn't add the 'enabled:' switch safely, so it was left as it is (it still counts as on).");
                return;
            }
            // Writes to a sibling temp file and then moves it over config.yml, so a failed write
            // leaves the original file intact.
            Path tmp = config.toPath().resolveSibling("config.yml.tmp");
            Files.writeString(tmp, after, StandardCharsets.UTF_8);
            Files.move(tmp, config.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            log.info("vaults/config.yml: added the 'enabled:' switch. Your settings weren't changed.");
        } catch (Exception e) {
            log.warning("vaults/config.yml: couldn't add the 'enabled:' switch (" + e.getMessage()
                    + "). It still counts as on.");
        }
    }

    /** The file with the switch spliced in, or unchanged if it's already there. */
    static String withSwitch(String text) {
        // Any line starting with enabled: at column 0 counts as present, so repeated calls return
        // the text unchanged and addSwitch writes nothing.
        if (Pattern.compile("(?m)^enabled:").matcher(text).find()) {
            return text;
        }
        // The spliced lines and header replacements follow the file's own line endings; a file
        // containing any CRLF is treated as all CRLF.
        String nl = text.contains("\r\n") ? "\r\n" : "\n";
        // Relabel the old plugin's header.
        String out = text.replace(
                "# BotchedVaults - personal backpacks and clan vaults." + nl,
                "# Backpacks & Vaults - personal backpacks and clan vaults, part of BotchedEconomy+." + nl
                        + "# (Before Economy 1.6.0 this was the separate BotchedVaults plugin. Its settings and data were moved here.)" + nl);
        out = out.replace("# Uses BotchedEconomy if installed, otherwise any Vault economy." + nl, "");

        String block = nl
                + "# Turn backpacks and clan vaults off completely (restart after changing). Money and the bank keep working." + nl
                + "enabled: true" + nl;

        // Example: for config-version: 3, newline, foo: 1, newline, the match ends before the
        // first newline and lineEnd steps past it. The result is the version line, a blank line,
        // the comment, enabled: true, then foo: 1. If the version line ends the file without a
        // newline, lineEnd equals end and a newline is inserted first.
        Matcher v = Pattern.compile("(?m)^config-version:.*$").matcher(out);
        if (v.find()) {
            int end = v.end();
            int lineEnd = out.startsWith(nl, end) ? end + nl.length() : end; // line + its newline
            return out.substring(0, lineEnd) + (lineEnd == end ? nl : "") + block + out.substring(lineEnd);
        }
        // With no version line, the block goes at the top without its leading blank line, followed
        // by one newline before the original text.
        return block.substring(nl.length()) + nl + out;  // no version line: put it first
    }
}
