/*
 * Starts and stops the crate plugin part. On enable it writes the default config files, builds the
 * shared money, key, stash, stand and opener objects and loads their data. It then registers the
 * command, the listeners and two repeating tasks. Other classes reach those objects through the
 * getters here, so they exist only after onEnable has run. The config lookups and message helpers
 * read config.yml on every call, so a reload takes effect without a restart. On disable, openings
 * are finished before stands are removed, and stored data is saved.
 */
package com.ixvenix.crates;

import com.ixvenix.common.money.Money;
import com.ixvenix.crates.gui.MenuListener;
import com.ixvenix.crates.guide.Guide;
import com.ixvenix.crates.util.Text;
import com.ixvenix.economy.part.Part;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class BotchedCrates extends Part {

    private Money money;
    private Hooks hooks;
    private Crates crates;
    private Keys keys;
    private Stash stash;
    private Spots spots;
    private Opener opener;
    private long ticks;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // saveDefaultConfig only covers config.yml, so these two files are copied from the jar
        // resources, and only when they are absent, which keeps a server's own edits.
        for (String f : List.of("crates.yml", "guide.yml")) {
            if (!new File(getDataFolder(), f).exists()) saveResource(f, false);
        }
        // money has to exist before loadConfigs, which calls useVault on it. crates also has to
        // exist first, because loadConfigs fills it.
        money = new Money(host());
        hooks = new Hooks(this);
        crates = new Crates();
        keys = new Keys(this);
        stash = new Stash(this);
        spots = new Spots(this);
        opener = new Opener(this);

        // Config problems are only logged as warnings, and startup carries on with whatever did
        // load.
        for (String p : loadConfigs()) getLogger().warning(p);
        keys.load();
        stash.load();
        spots.load();
        spots.sweep();
        PackExport.export(this, getFile());

        CrateCommand cmd = new CrateCommand(this);
        PluginCommand pc = getCommand("crates");
        // getCommand gives null when the command isn't declared, so the executor and completer are
        // set only when it exists.
        if (pc != null) {
            pc.setExecutor(cmd);
            pc.setTabCompleter(cmd);
        }
        Bukkit.getPluginManager().registerEvents(new MenuListener(), host());
        CrateListener listener = new CrateListener(this);
        Bukkit.getPluginManager().registerEvents(listener, host());
        listener.hookVotes();
        // stands tick every two seconds; hub crates are re-synced every hub.check-seconds (at least 5)
        Bukkit.getScheduler().runTaskTimer(host(), () -> spots.tick(ticks++), 20L, 40L);
        // With check-seconds set to 3 the period is max(5, 3) = 5 seconds, or 100 ticks. When it
        // is unset the period is 15 seconds, or 300 ticks.
        Bukkit.getScheduler().runTaskTimer(host(), spots::syncHubs, 60L,
                20L * Math.max(5, getConfig().getInt("hub.check-seconds", 15)));
        // Throwable is caught, not just Exception, so any failure starting the guide books, even a
        // linkage error, leaves the rest of the plugin running.
        try {
            Guide.enable(this, "crates", "botchedcrates", "crates");
        } catch (Throwable t) {
            getLogger().warning("Guide books could not start: " + t);
        }
        getLogger()
                .info("BotchedEconomy+ Lite has the 4 General crates with keys, stands and previews.");
        getLogger().info("Crates ready: " + crates.all().size() + " crate(s), " + spots.placed().size()
                + " placed stand(s), " + keys.batches() + " key batch(es). Money: " + money.source() + ".");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onDisable can run after an onEnable that stopped
        // early. Openings are finished first, while their stands still exist, and the stash is
        // saved after them.
        if (opener != null) opener.finishAll();
        if (spots != null) {
            spots.despawnAll();
            spots.restoreHubs();
        }
        if (stash != null) stash.save();
        if (keys != null) keys.shutdown();
    }

    /** Loads crates.yml and the economy settings. Returns everything that doesn't look right. */
    public List<String> loadConfigs() {
        // The config is reloaded first so that the economy switch and the currency check below
        // read the fresh file.
        reloadConfig();
        money.useVault(getConfig().getBoolean("economy.use-vault", true));
        // The list from crates.load is copied into a new ArrayList so the currency problem can be
        // appended to it.
        List<String> problems = new ArrayList<>(crates.load(
                YamlConfiguration.loadConfiguration(new File(getDataFolder(), "crates.yml"))));
        String cur = getConfig().getString("economy.currency", "");
        // The check runs only when an economy is available. An empty setting means the default
        // currency and is never reported.
        if (!cur.isEmpty() && money.available() && !money.hasCurrency(cur)) {
            problems.add("config.yml economy.currency '" + cur
                    + "' doesn't exist, the default currency is used");
        }
        return problems;
    }

    /** Reloads configs, refreshes every stand and re-syncs the hub crates. */
    public List<String> reloadAll() {
        List<String> p = loadConfigs();
        // Every stand is refreshed so it reflects any crate that changed in the reload.
        for (Spot s : spots.all()) spots.refresh(s);
        spots.syncHubs();
        return p;
    }

    // ---------------------------------------------------------------- shared wiring

    public Money money() {
        return money;
    }

    public Hooks hooks() {
        return hooks;
    }

    public Crates crates() {
        return crates;
    }

    public Keys keys() {
        return keys;
    }

    public Stash stash() {
        return stash;
    }

    public Spots spots() {
        return spots;
    }

    public Opener opener() {
        return opener;
    }

    /** The currency a crate uses: its own, else the config default, else the server default. */
    public String currency(String wanted) {
        // Example: wanted "gems" with gems unknown to money falls through to defaultCurrency. So
        // does wanted null when the config setting is empty.
        String c =
                wanted != null && !wanted.isBlank() ? wanted : getConfig().getString("economy.currency", "");
        if (c == null || c.isBlank()) return money.defaultCurrency();
        return money.hasCurrency(c) ? c : money.defaultCurrency();
    }

    /** A price formatted in a crate's currency, shown as coins when no economy is available. */
    public String formatMoney(String currency, double amount) {
        // money is null until onEnable builds it, so this check lets the method fall back to the
        // plain coin text before then.
        if (money != null && money.available())
            return money.format(currency(currency), amount);
        return Text.num(amount) + " coins";
    }

    // ---------------------------------------------------------------- config lookups

    public int quickMax() {
        // The setting is clamped to 1..64: 0 gives 1, 100 gives 64, and unset gives 10.
        return Math.max(1, Math.min(64, getConfig().getInt("opening.quick-open-max", 10)));
    }

    /** Rarity order index at which rewards get announced, lower numbers announce more. */
    public int announceFrom() {
        // The configured name is lowercased before the lookup, and a name missing from RARITIES
        // falls back to index 3.
        int i = Reward.RARITIES.indexOf(
                getConfig().getString("opening.announce-from", "epic").toLowerCase(Locale.ROOT));
        return i < 0 ? 3 : i;
    }

    /** A rarity's color, always as #RRGGBB. */
    public String rarityColor(String r) {
        String def = switch (r) {
            case "uncommon" -> "#86efac";
            case "rare" -> "#60a5fa";
            case "epic" -> "#c084fc";
            case "legendary" -> "#facc15";
            default -> "#e5e7eb";
        };
        String c = getConfig().getString("rarities." + r + ".color", def);
        // A configured value that isn't exactly # plus six hex digits, such as "#fff" or "red", is
        // replaced by the built-in default.
        return c != null && c.matches("#[0-9a-fA-F]{6}") ? c : def;
    }

    public String rarityName(String r) {
        // When no name is configured, the rarity id is passed through Text.pretty.
        return getConfig().getString("rarities." + r + ".name", Text.pretty(r));
    }

    public String prefixText() {
        return getConfig().getString("messages.prefix", "<dark_gray>[<gradient:#facc15:#c084fc>Crates</gradient><dark_gray>] <reset>");
    }

    public void msg(CommandSender s, String mini) {
        s.sendMessage(Text.mini(prefixText() + mini));
    }

    /** Appends one line per opening to data/openings.log, off the main thread while enabled. */
    public void log(Player p, CrateDef c, Reward r) {
        // Returns before building the line when log-openings is false.
        if (!getConfig().getBoolean("log-openings", true)) return;
        String line = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " " + p.getName()
                + " " + c.id + " -> " + Text.plain(r.label(this)) + " (" + r.rarity + ")\n";
        File f = new File(getDataFolder(), "data/openings.log");
        Runnable job = () -> {
            // Locking on the class keeps concurrent writes from interleaving, so each job appends
            // a whole line.
            synchronized (BotchedCrates.class) {
                f.getParentFile().mkdirs();
                try (FileWriter w = new FileWriter(f, true)) {
                    w.write(line);
                } catch (IOException ignored) {
                }
            }
        };
        // While enabled, the write runs as an async scheduler task; otherwise it runs on the
        // calling thread. A failed write drops the line without notice.
        if (isEnabled()) Bukkit.getScheduler().runTaskAsynchronously(host(), job);
        else job.run();
    }
}
