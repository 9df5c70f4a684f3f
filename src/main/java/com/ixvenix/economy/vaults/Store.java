/*
 * Saves vault YAML text on one daemon background thread. writeLater stores the newest text for a
 * file's absolute path in pending and queues a task that writes whatever is pending when it runs;
 * the entry is then cleared only if nothing newer replaced it. read checks pending and queued
 * deletes before the disk. delete shares the thread, so it runs in queue order with the writes.
 * finish drains the queue, because a daemon thread alone would not keep the JVM alive to do so.
 */
package com.ixvenix.economy.vaults;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Where vault files get written to disk. Every save happens on one background
 * thread and writes to a temp file that it then swaps into place, so a crash
 * mid-save can't leave a half-written file behind.
 *
 * There's one reason reading is special here: a save that's still waiting in the
 * queue isn't on disk yet, so it is read from memory instead of the file.
 */
final class Store {

    private final Logger log;
    /**
     * A single thread means queued writes and deletes always run in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BotchedEconomy-vaults-save");
        t.setDaemon(true);
        return t;
    });

    Store(Logger log) { this.log = log; }

    static String encode(ItemStack item) {
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    static ItemStack decode(String base64) {
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(base64));
    }

    /**
     * The text of saves that are queued but not written yet, keyed by file.
     * Putting the same key again replaces the old text, so a queued write always
     * uses the newest contents.
     */
    private final ConcurrentHashMap<File, String> pending = new ConcurrentHashMap<>();
    /** Files whose queued delete hasn't run yet, so read no longer finds them on disk. */
    private final java.util.Set<File> deleting = ConcurrentHashMap.newKeySet();

    void writeLater(File file, String contents) {
        // Keys are absolute, so two File objects for one path share a single pending entry; read
        // and delete normalise paths the same way.
        File key = file.getAbsoluteFile();
        pending.put(key, contents);
        // Each call queues its own task, even if one is already waiting. Example: text A and then
        // text B are queued before the thread runs. The first task writes B and removes it, and
        // the second finds null and returns.
        io.execute(() -> {
            String now = pending.get(key);
            if (now == null) return;
            writeNow(key, now);
            pending.remove(key, now);   // only if nothing newer was queued meanwhile
        });
    }

    /** Reads a vault file, preferring an unwritten save over what's on disk.
     *  null if the file isn't there. */
    YamlConfiguration read(File file) {
        String queued = pending.get(file.getAbsoluteFile());
        if (queued != null) {
            YamlConfiguration y = new YamlConfiguration();
            try {
                y.loadFromString(queued);
                return y;
            } catch (InvalidConfigurationException e) {
                // A queued text that won't parse does not fail the read; the disk copy is used
                // instead.
                log.warning("Couldn't read the queued save for " + file.getName()
                        + ", using the file on disk: " + e.getMessage());
            }
        }
        if (deleting.contains(file.getAbsoluteFile())) return null;
        return file.exists() ? YamlConfiguration.loadConfiguration(file) : null;
    }

    /** Write the text to the file at once. It writes to a temp file and only swaps
     *  that in once it's all there. */
    void writeNow(File file, String contents) {
        try {
            Path target = file.toPath();
            Files.createDirectories(target.getParent());
            // The temp file sits beside the target (vault.yml gives vault.yml.tmp), so the move
            // stays within one directory.
            Path tmp = target.resolveSibling(file.getName() + ".tmp");
            Files.writeString(tmp, contents, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailed) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING); // no atomic moves on this filesystem
            }
        } catch (IOException e) {
            // Errors are logged rather than thrown, so the save thread keeps serving later tasks.
            log.severe("Couldn't save " + file + ": " + e);
        }
    }

    /** Queue up the file being deleted (a queued save for it is dropped). */
    void delete(File file) {
        // Dropping the entry first makes any write already queued for this file find null and
        // skip, so a stale save can't bring the file back after the delete.
        pending.remove(file.getAbsoluteFile());
        deleting.add(file.getAbsoluteFile());
        io.execute(() -> {
            if (file.exists() && !file.delete()) log.warning("Couldn't delete " + file);
            deleting.remove(file.getAbsoluteFile());
        });
    }

    /** Write everything still queued, then stop the background thread. */
    void finish() {
        // Tasks already queued still run. After this, writeLater and delete are rejected by the
        // executor.
        io.shutdown();
        try {
            if (!io.awaitTermination(15, TimeUnit.SECONDS)) {
                log.severe("Saving took longer than 15 seconds; some changes may not be on disk.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. Queued saves keep running on the daemon
            // thread.
            Thread.currentThread().interrupt();
        }
    }
}
