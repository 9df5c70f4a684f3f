/*
 * Exports bundled resource-pack files from a jar into the host's pack-export folder. Matching
 * entries are first written to a temporary folder while a SHA-1 is built over each relative name
 * and its bytes. The result is compared with a stamp file from the last run. Only when the digest
 * differs, or the namespace folder is missing, is the namespace folder cleared and refilled from
 * the temporary copy and the stamp rewritten. Then a pack rebuild on the skills plugin is
 * scheduled if that plugin is present.
 */
package com.ixvenix.crates;

import com.ixvenix.economy.part.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.bukkit.Bukkit;

/**
 * Copies the plugin's bundled resource-pack files out of its jar into pack-export/ on disk
 * and asks BotchedSkills to rebuild its pack. A SHA-1 digest of the exported entries is
 * stamped, so nothing is rewritten when the files haven't changed.
 */
public final class PackExport {
    /**
     * Only static members; not meant to be instantiated.
     */
    private PackExport() {}

    /** Exports the crate pack files. */
    public static boolean export(Part plugin, File jar) {
        // Fills in the crate prefix, namespace, stamp file name and the message logged when the
        // skills plugin is absent.
        return export(plugin, jar, "crates/pack/", "botchedcrates", "pack-export.sha1",
                "BotchedSkills isn't installed, so players see vanilla-looking crates. "
                        + "Install it to send the 3D crate models to players automatically.");
    }

    /**
     * Copies {@code prefix + "assets/..."} jar entries into the host's pack-export/ folder.
     * Returns {@code true} when the exported files changed, {@code false} when they were
     * unchanged or the export failed.
     */
    public static boolean export(Part plugin, File jar, String prefix, String namespace, String stampName, String noSkills) {
        // The export lands in the host's data folder, while the stamp and the temporary folder
        // live in this part's own data folder.
        File dir = new File(plugin.host().getDataFolder(), "pack-export");
        File stamp = new File(plugin.getDataFolder(), stampName);
        File tmp = new File(plugin.getDataFolder(), "pack-export.tmp");
        try (JarFile jf = new JarFile(jar)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // Clears anything left by an earlier run that stopped halfway.
            deleteTree(tmp);
            int count = 0;
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                String name = e.getName();
                if (e.isDirectory() || !name.startsWith(prefix + "assets/")) continue;
                // For example, prefix "crates/pack/" turns
                // "crates/pack/assets/botchedcrates/x.json" into "assets/botchedcrates/x.json".
                String rel = name.substring(prefix.length()); // assets/...
                // Names containing ".." are skipped so no entry can be written outside the
                // temporary folder.
                if (rel.contains("..")) continue;
                File out = new File(tmp, rel);
                out.getParentFile().mkdirs();
                try (InputStream in = jf.getInputStream(e)) {
                    byte[] data = in.readAllBytes();
                    // Hashing the name as well as the bytes means a renamed or moved file changes
                    // the digest. The digest also follows the jar's entry order.
                    sha.update(rel.getBytes(StandardCharsets.UTF_8));
                    sha.update(data);
                    Files.write(out.toPath(), data);
                }
                count++;
            }
            String hash = HexFormat.of().formatHex(sha.digest());
            String old = stamp.isFile() ? Files.readString(stamp.toPath()).trim() : "";
            // The namespace folder check forces a re-export when the digest matches but the live
            // files were deleted.
            if (hash.equals(old) && new File(dir, "assets/" + namespace).isDirectory()) {
                deleteTree(tmp); // unchanged - leave the live export alone
                return false;
            }

            // Clear the namespace before syncing so removed files don't linger.
            deleteTree(new File(dir, "assets/" + namespace));
            try (Stream<Path> walk = Files.walk(tmp.toPath())) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    if (!Files.isRegularFile(p)) continue;
                    // Maps each temporary file to the same relative path under pack-export.
                    Path dest = dir.toPath().resolve(tmp.toPath().relativize(p).toString());
                    Files.createDirectories(dest.getParent());
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            deleteTree(tmp);
            // The stamp is written only after every copy succeeds. A failure part way leaves the
            // old stamp, so the next run retries.
            Files.writeString(stamp.toPath(), hash);
            plugin.getLogger().info("Exported " + count + " resource pack files to pack-export/.");

            // Ask BotchedSkills to rebuild its pack, 40 ticks from now.
            if (Bukkit.getPluginManager().getPlugin("BotchedSkills") != null) {
                Bukkit.getScheduler().runTaskLater(plugin.host(), () -> {
                    if (!Bukkit.getPluginManager().isPluginEnabled("BotchedSkills")) return;
                    try {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "bsk kitchen pack");
                    } catch (Throwable t) {
                        plugin.getLogger().warning("Couldn't ask BotchedSkills to rebuild its pack: " + t.getMessage());
                    }
                }, 40L);
            } else {
                plugin.getLogger().info(noSkills);
            }
            return true;
        } catch (IOException | NoSuchAlgorithmException e) {
            plugin.getLogger().warning("Couldn't export the resource pack files: " + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes a file or a whole folder tree; a missing path is a no-op. Walking in reverse sorted
     * order lists children before their parent folder, so each folder is empty by the time it is
     * deleted.
     */
    public static void deleteTree(File f) throws IOException {
        if (!f.exists()) return;
        try (Stream<Path> walk = Files.walk(f.toPath())) {
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator)
                Files.deleteIfExists(p);
        }
    }
}
