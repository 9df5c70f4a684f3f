/*
 * Starts and stops the bundled modules listed in ALL, each a Part subclass created by reflection.
 * For every spec that isn't full-only, start checks in turn for a still-loaded old plugin, then a
 * feature switch in the host config, then a leftover old data folder to migrate. If any of these
 * blocks it, or starting fails, off rebinds the module's commands to forward to the old plugin or
 * to answer with a reason. Started parts are kept in running in start order; stopAll stops them in
 * reverse, and running(id) reports whether one is live.
 */
package com.ixvenix.economy.part;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts the bundled parts that used to be plugins of their own. Parts
 * marked full-only are skipped.
 * <p>
 * If an old plugin's jar is still installed, its part stays off and the
 * part's commands are handed on to the old plugin.
 */
public final class Parts {

    /** ID, old plugin name, folder, main class, whether it's full-only, and its commands. */
    record Spec(String id, String oldName, String folder, String mainClass,
                boolean fullOnly, String... commands) {}

    /**
     * The ids also name each features.<id> switch in the host config. The command names are the
     * ones off rebinds when that part isn't started.
     */
    static final List<Spec> ALL = List.of(
            new Spec("crates", "BotchedCrates", "crates",
                    "com.ixvenix.crates.BotchedCrates", false,
                    "crates"),
            new Spec("kits", "BotchedKits", "kits",
                    "com.ixvenix.kits.BotchedKits", true,
                    "bkit", "branks", "brankup", "bkadmin", "cosmetics"),
            new Spec("market", "BotchedMarket", "market",
                    "com.ixvenix.botchedmarket.BotchedMarket", true,
                    "ah", "shop", "botchedmarket"));

    private final JavaPlugin host;
    private final Logger log;
    /**
     * Holds only parts whose start returned normally, in start order.
     */
    private final List<Part> running = new ArrayList<>();
    /** Whether a plugin with the given name is loaded. */
    Predicate<String> oldJarPresent;

    public Parts(JavaPlugin host) {
        this.host = host;
        this.log = host.getLogger();
        // The default test asks the plugin manager for a plugin of that name. The field is
        // package-visible and non-final, so another predicate can replace it.
        this.oldJarPresent = name -> host.getServer().getPluginManager().getPlugin(name) != null;
    }

    public void startAll() {
        for (Spec s : ALL) {
            // Full-only specs are skipped entirely, so their commands aren't rebound here.
            if (s.fullOnly()) continue;
            start(s);
        }
    }

    private void start(Spec s) {
        // The old-plugin check comes first: while that plugin is loaded, neither the config switch
        // nor migration is consulted. off gets a null reason, so the commands forward to the old
        // plugin.
        if (oldJarPresent.test(s.oldName())) {
            log.severe("=================================================================");
            log.severe("The old " + s.oldName() + " jar is still in your plugins folder.");
            log.severe("BotchedEconomy+ now includes it, so remove " + s.oldName() + "-*.jar");
            log.severe("and restart. Until then the old plugin keeps running and the");
            log.severe("built-in " + s.id() + " stays off. Nothing was changed.");
            log.severe("=================================================================");
            off(s, null);
            return;
        }

        // A missing switch defaults to true, so a part runs unless features.<id> is set to false.
        if (!host.getConfig().getBoolean("features." + s.id(), true)) {
            log.info(cap(s.id()) + " is turned off in config.yml (features." + s.id() + ").");
            off(s, cap(s.id()) + " isn't turned on on this server.");
            return;
        }

        // Move the old plugin's folder in before the part starts.
        if (!migrate(host.getDataFolder(), host.getDataFolder().getParentFile(),
                s.oldName(), s.folder(), log)) {
            off(s, cap(s.id()) + " is paused while the server moves it over. Please tell staff.");
            return;
        }

        Part part;
        try {
            // The main class needs a no-argument constructor. Throwable is caught below, so errors
            // as well as exceptions end in off rather than aborting startAll.
            part = (Part) Class.forName(s.mainClass()).getDeclaredConstructor().newInstance();
            // The part's name is the old plugin's name, which is what running(id) matches against.
            part.attach(host, s.oldName(), s.folder());
            part.start();
        } catch (Throwable t) {
            // Never let one part stop the others loading.
            log.log(Level.SEVERE, cap(s.id()) + " couldn't start", t);
            off(s, cap(s.id()) + " couldn't start. Please tell staff.");
            return;
        }
        // A part is added only after start returned normally, so stopAll never calls stop on a
        // part that failed.
        running.add(part);
    }

    public void stopAll() {
        List<Part> list = new ArrayList<>(running);
        // Parts are stopped in reverse start order. Each stop is wrapped on its own, so one
        // failure doesn't keep the rest from stopping.
        Collections.reverse(list);
        for (Part p : list) {
            try {
                p.stop();
            } catch (Throwable t) {
                log.log(Level.WARNING, "Couldn't stop " + p.getName() + " cleanly", t);
            }
        }
        running.clear();
    }

    /** Whether one of the merged plugins is actually running. */
    public boolean running(String id) {
        for (Part p : running) {
            for (Spec s : ALL) {
                // A part counts only if its name equals the spec's old name and it still reports
                // enabled; an unknown id gives false.
                if (s.id().equals(id) && s.oldName().equals(p.getName())) return p.isEnabled();
            }
        }
        return false;
    }

    /**
     * Takes over a part's commands while it's off. Without a reason they pass
     * on to the old plugin's command if there is one; otherwise they answer
     * with the reason.
     */
    private void off(Spec s, String why) {
        for (String c : s.commands()) {
            PluginCommand cmd = host.getCommand(c);
            if (cmd == null) continue;
            // The old plugin's command under its own prefix.
            String theirs = s.oldName().toLowerCase(Locale.ROOT) + ":" + c;
            cmd.setExecutor((sender, command, label, args) -> {
                if (why == null) {
                    Command other = host.getServer().getCommandMap().getCommand(theirs);
                    // The identity check keeps the executor from calling back into this same
                    // command, which would recurse.
                    if (other != null && other != command) {
                        return other.execute(sender, label, args);
                    }
                }
                // With a reason, that text is sent. With none, the fallback text is used only when
                // no distinct old command was found.
                sender.sendMessage(Component.text(
                        why != null ? why : cap(s.id()) + " is paused while the server finishes updating.",
                        NamedTextColor.RED));
                return true;
            });
            // Tab completion follows the executor: it forwards to the old command when passing
            // through, and otherwise offers nothing.
            cmd.setTabCompleter((sender, command, label, args) -> {
                if (why == null) {
                    Command other = host.getServer().getCommandMap().getCommand(theirs);
                    if (other != null && other != command) {
                        return other.tabComplete(sender, label, args);
                    }
                }
                return List.of();
            });
        }
    }

    private static String cap(String id) {
        // Upper-cases the first character only: crates becomes Crates.
        return Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }

    /**
     * Moves an old plugin's folder in if it's still there, and never touches
     * it if it isn't. Returns false if the move failed.
     */
    static boolean migrate(File economyFolder, File pluginsDir, String oldName, String folder, Logger log) {
        File old = new File(pluginsDir, oldName);
        File target = new File(economyFolder, folder);

        // With no old folder there is nothing to do, and the target is left as it is.
        if (!old.isDirectory()) return true; // Nothing to move.

        // An existing target means the move already happened. The old folder is only reported,
        // never overwritten or moved.
        if (target.exists()) {
            log.info("plugins/" + oldName + " is left over from before BotchedEconomy+ 1.7.0. "
                    + "Its files already moved to plugins/" + economyFolder.getName() + "/" + folder
                    + ", so you can delete it.");
            return true;
        }

        // Copy to a temporary folder first, then rename it into place.
        Path tmp = new File(economyFolder, folder + ".part").toPath();
        try {
            deleteTree(tmp);
            Files.createDirectories(economyFolder.toPath());
            copyTree(old.toPath(), tmp);

            // Check the copy is complete before moving it into place.
            long oldCount = count(old.toPath());
            long newCount = count(tmp);
            // Only regular files are counted, so empty directories don't affect the check.
            if (newCount != oldCount) {
                throw new IOException("the copy is missing files");
            }

            Files.move(tmp, target.toPath());

            // Keep the old folder in migrated/, under a name that isn't taken yet.
            File backup = new File(new File(economyFolder, "migrated"),
                    oldName + "-" + LocalDate.now());
            int i = 2;
            while (backup.exists()) {
                backup = new File(new File(economyFolder, "migrated"),
                        oldName + "-" + LocalDate.now() + "-" + i++);
            }
            Files.createDirectories(backup.getParentFile().toPath());
            try {
                // If this move fails, the old folder stays where it is. On the next start the
                // existing target makes migrate return true without touching it.
                Files.move(old.toPath(), backup.toPath());
            } catch (IOException e) {
                // The copy is already in place either way.
                log.warning("Moved " + oldName + " in, but couldn't move the old folder to "
                        + backup + " (" + e.getMessage() + "). You can delete plugins/" + oldName + " by hand.");
            }
            log.info("Moved plugins/" + oldName + " into plugins/" + economyFolder.getName()
                    + "/" + folder + ". The old folder is kept in migrated/.");
            return true;
        } catch (IOException e) {
            log.severe("Couldn't move plugins/" + oldName + " in: " + e.getMessage()
                    + ". Nothing was changed; fix it and restart.");
            // The temporary copy is removed on failure, and the false return makes start turn the
            // part off with a message.
            try {
                deleteTree(tmp);
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (var walk = Files.walk(from)) {
            for (Iterator<Path> it = walk.iterator(); it.hasNext();) {
                Path p = it.next();
                // Each entry keeps its path relative to the source root under the destination.
                Path dest = to.resolve(from.relativize(p).toString());
                // Files.walk visits a directory before its contents, so parent directories exist
                // by the time files are copied. COPY_ATTRIBUTES keeps timestamps where the file
                // system supports it.
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.createDirectories(dest.getParent());
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    private static long count(Path dir) throws IOException {
        try (var walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).count();
        }
    }

    private static void deleteTree(Path p) throws IOException {
        // A missing path is not an error, so callers can clear the temporary folder whether or not
        // it exists.
        if (!Files.exists(p)) return;
        try (var walk = Files.walk(p)) {
            // Reverse order puts every entry before its parent directory, so each directory is
            // already empty when it is deleted.
            for (Path x : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(x);
            }
        }
    }
}
