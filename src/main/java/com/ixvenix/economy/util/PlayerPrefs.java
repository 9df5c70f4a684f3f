/*
 * Per-player settings kept in data/players.yml: blocked payments, the sidebar's hidden flag and
 * chosen board, and the payments received while offline. The constructor loads the file; get
 * creates an entry, peek doesn't. Callers change the fields on the main thread and call changed;
 * saveIfDirty runs on the async autosave too, so the maps it walks are concurrent, and it clears
 * the dirty flag before copying, so a change made during the write is saved next time.
 */
package com.ixvenix.economy.util;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Player preferences, one entry per UUID, saved as YAML with amounts as text. */
public final class PlayerPrefs {

    /** One player's settings; mutable, changed in place by the commands. */
    public static final class Prefs {
        /** Set by /paytoggle: /pay to this player is refused. */
        public boolean paymentsBlocked;
        /** Set by /bsidebar off: no sidebar for this player. */
        public boolean boardHidden;
        /** The chosen board id; "" picks one automatically. */
        public String board = "";
        /** Currency id → the sum paid to this player while offline; cleared by the welcome back. */
        public Map<String, BigDecimal> away = new ConcurrentHashMap<>();
        /** How many payments make up the away sums. */
        public int awayPayments;
    }

    private final File file;
    private final Logger log;
    private final Map<UUID, Prefs> prefs = new ConcurrentHashMap<>();
    private volatile boolean dirty;

    public PlayerPrefs(File file, Logger log) {
        this.file = file;
        this.log = log;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        for (String k : y.getKeys(false)) {
            ConfigurationSection s = y.getConfigurationSection(k);
            if (s == null) continue;
            try {
                Prefs p = new Prefs();
                p.paymentsBlocked = s.getBoolean("payments-blocked", false);
                p.boardHidden = s.getBoolean("board-hidden", false);
                p.board = s.getString("board", "");
                p.awayPayments = s.getInt("away-payments", 0);
                ConfigurationSection a = s.getConfigurationSection("away");
                if (a != null) for (String cur : a.getKeys(false)) p.away.put(cur, new BigDecimal(a.getString(cur, "0")));
                prefs.put(UUID.fromString(k), p);
            } catch (IllegalArgumentException e) {
                // NumberFormatException is an IllegalArgumentException, so a bad amount lands here
                // too.
                log.warning("Skipped a broken entry in data/players.yml: " + k);
            }
        }
    }

    /** This player's settings, created on first use. */
    public Prefs get(UUID id) {
        return prefs.computeIfAbsent(id, k -> new Prefs());
    }

    /** This player's settings, or null if nothing is stored for them. */
    public Prefs peek(UUID id) {
        return prefs.get(id);
    }

    /** Mark the file for the next save; call after changing a Prefs. */
    public void changed() {
        dirty = true;
    }

    /** Write data/players.yml if anything changed since the last save. */
    public synchronized void saveIfDirty() {
        if (!dirty) return;
        dirty = false;
        YamlConfiguration y = new YamlConfiguration();
        prefs.forEach((id, p) -> {
            String k = id.toString();
            y.set(k + ".payments-blocked", p.paymentsBlocked);
            y.set(k + ".board-hidden", p.boardHidden);
            y.set(k + ".board", p.board);
            y.set(k + ".away-payments", p.awayPayments);
            p.away.forEach((cur, amt) -> y.set(k + ".away." + cur, amt.toPlainString()));
        });
        try {
            file.getParentFile().mkdirs();
            y.save(file);
        } catch (IOException e) {
            // Raised again, so the next autosave tries again.
            dirty = true;
            log.warning("Could not save data/players.yml: " + e.getMessage());
        }
    }
}
