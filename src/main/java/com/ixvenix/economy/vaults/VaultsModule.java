/*
 * Runs player backpacks and clan vaults inside a host plugin. It keeps its own YAML config in a
 * "vaults" subfolder, loads clan vault files at start and holds backpacks and vaults in in-memory
 * maps. Open methods check the world, mode and rights, record a Session keyed by player UUID, and
 * then show either a page inventory or a locked-page or stack-upgrade menu whose holder marks the
 * inventory as this module's. Purchases withdraw money first and only then change pages or stack
 * size, write the container and reopen it. A half-second heartbeat writes dirty containers after a
 * delay, rechecks clan vault viewers and detects disbanded clans. enable must run first, because
 * it creates the store and money objects that later calls use.
 */
package com.ixvenix.economy.vaults;

import com.ixvenix.common.money.Money;
import com.ixvenix.common.money.MoneyResult;
import com.ixvenix.economy.vaults.ui.Ui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultsModule {
    private final JavaPlugin host;
    private final File folder;
    /**
     * Loaded lazily by getConfig and replaced as a whole by reloadConfig.
     */
    private FileConfiguration config;
    /**
     * Set only at the end of enable and cleared at the start of disable, so a second disable call
     * does nothing.
     */
    private boolean running;
    /**
     * Prepended to every message sent through msg, so all module chat carries the same tag.
     */
    static final String PREFIX = "&8[&6Vaults&8] &7";

    public VaultsModule(JavaPlugin host) {
        this.host = host;
        // All module files, config and container data alike, live under this subfolder of the
        // host's data folder.
        folder = new File(host.getDataFolder(), "vaults");
    }

    public JavaPlugin host() {
        return host;
    }

    public boolean running() {
        return running;
    }

    File getDataFolder() {
        return folder;
    }

    Logger getLogger() {
        return host.getLogger();
    }

    Server getServer() {
        return host.getServer();
    }

    FileConfiguration getConfig() {
        // The first access loads the file, so callers never see a null config after that.
        if (config == null) reloadConfig();
        return config;
    }

    private File configFile() {
        return new File(folder, "config.yml");
    }

    /**
     * Copies the bundled default only when no file exists, so user edits are never overwritten. If
     * the jar has no such resource, nothing is written and reloadConfig falls back to an empty
     * config.
     */
    void saveDefaultConfig() {
        File f = configFile();
        if (f.exists())
            return;
        folder.mkdirs();
        try (InputStream in = host.getResource("vaults/config.yml")) {
            if (in != null) Files.copy(in, f.toPath()
            );
        } catch (IOException e) {
            getLogger().warning("Couldn't write vaults/config.yml: " + e.getMessage());
        }
    }

    void reloadConfig() {
        // loadConfiguration returns an empty config for a missing or unreadable file, so the jar
        // defaults set below are what answer every getX call in that case.
        YamlConfiguration y = YamlConfiguration.loadConfiguration(configFile());
        try (InputStream in = host.getResource("vaults/config.yml")) {
            if (in != null) y.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in,
                    StandardCharsets.UTF_8
            )));
        } catch (IOException ignored) {
        }
        // The field is swapped only after defaults are attached, so readers never see a config
        // without them.
        config = y;
    }

    void saveConfig() {
        try {
            config.save(configFile());
        } catch (IOException e) {
            getLogger().warning("Couldn't save vaults/config.yml: " + e.getMessage());
        }
    }

    /**
     * Static so the host can decide before building the module. A missing file counts as enabled,
     * and so does a file with no "enabled" key.
     */
    public static boolean wanted(JavaPlugin host) {
        File f = new File(new File(host.getDataFolder(), "vaults"), "config.yml");
        return !f.isFile() || YamlConfiguration.loadConfiguration(f).getBoolean("enabled", true);
    }

    /**
     * rights shows how each mode is used: ADMIN needs the admin permission, RECOVERY lets the last
     * owner of a disbanded clan view and take but not deposit, and MEMBER goes through clan rank
     * checks.
     */
    enum Mode {OWNER, ADMIN, MEMBER, RECOVERY}

    /**
     * Records what a player last opened through this module; checkViewers compares the container
     * by identity to spot a stale or foreign menu.
     */
    record Session(Container container, Mode mode) {
    }

    /**
     * Marks a locked-page menu. inv is filled in after Ui.create returns, because the holder has
     * to exist before the inventory is built.
     */
    static final class LockedHolder implements InventoryHolder {
        final Container container;
        final int page;
        final Mode mode;
        Inventory inv;

        LockedHolder(Container container, int page, Mode mode) {
            this.container = container;
            this.page = page;
            this.mode = mode;
        }

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }

    /**
     * from and to hold the stack sizes shown when the menu was drawn, so buyStack can refuse if
     * either changed before the click.
     */
    static final class StackHolder implements InventoryHolder {
        final Container container;
        final int page, from, to;
        final Mode mode;
        Inventory inv;

        StackHolder(Container container, int page, Mode mode, int from, int to) {
            this.container = container;
            this.page = page;
            this.mode = mode;
            this.from = from;
            this.to = to;
        }

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }

    /**
     * Backpacks are loaded on demand by backpack() and dropped again by unloadIfIdle.
     */
    private final Map<UUID, Backpack> backpacks = new HashMap<>();
    /**
     * Insertion order is kept, so recoverable lists vaults in load order and openClanVault
     * recovers the first of them.
     */
    private final Map<String, ClanVault> vaults = new LinkedHashMap<>();
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Files already copied aside by keepBroken. Each file is copied at most once per run, and
     * every later flush of it logs a warning.
     */
    private final Set<File> brokenKept = new HashSet<>();
    private Set<Material> blocked = new HashSet<>();
    private Set<String> blockedWorlds = new HashSet<>();
    /**
     * Counts heartbeats, so slower checks can run on every Nth beat.
     */
    private int tick;

    /**
     * Order matters: the default config file is written before anything reads it, and the store
     * and money exist before containers are loaded or prices formatted.
     */
    public void enable() {
        saveDefaultConfig();
        Gui.init(this);
        store = new Store(getLogger());
        money = new Money(host);
        readConfig();
        registerPagePermissions();
        loadVaults();
        VaultListener listener = new VaultListener(this);
        getServer().getPluginManager().registerEvents(listener, host);
        Commands cmds = new Commands(this);
        // Commands missing from the host's command list are skipped instead of failing.
        for (String c : List.of("backpack", "clanvault", "bvaults")) {
            if (host.getCommand(c) != null) {
                host.getCommand(c).setExecutor(cmds);
                host.getCommand(c).setTabCompleter(cmds);
            }
        }
        // Runs every 10 ticks, half a second at the standard 20 ticks per second.
        Bukkit.getScheduler().runTaskTimer(host, this::heartbeat, 10L, 10L);
        running = true;
        getLogger().info("Backpacks & Vaults on: backpacks " + (backpackEnabled()
                                                                        ? "on (" + backpackMax() + " pages max)"
                                                                        : "off") + ", clan vaults " + (!vaultEnabled()
                                                                                                               ? "off"
                                                                                                               : ClanHook.enabled()
                                                                                                                         ? "on (" + vaults.size() + " loaded)"
                                                                                                                         : "waiting for BotchedMobs clans") + ".");
    }

    /**
     * Shuts down in order: menus are closed so no one keeps editing after the final write, dirty
     * containers are queued, the store finishes its writes, and then player data is saved.
     */
    public void disable() {
        if (!running) return;
        running = false;
        for (Player p : Bukkit.getOnlinePlayers()) {
            InventoryHolder h = p.getOpenInventory().getTopInventory().getHolder(false);
            if (isOurs(h))
                p.closeInventory();
        }
        for (Backpack b : backpacks.values())
            if (b.dirty) flush(b);
        for (ClanVault v : vaults.values())
            if (v.dirty) flush(v);
        store.finish();
        // Items may have moved between player inventories and containers, so every online player's
        // file is saved to match the container files just written.
        for (Player p : Bukkit.getOnlinePlayers())
            p.saveData();
        sessions.clear();
    }

    /**
     * Adds the nodes pages.1 to pages.50, defaulting to false. A node that already exists is
     * skipped, because addPermission throws on a duplicate, which also makes a repeat call
     * harmless.
     */
    private void registerPagePermissions() {
        PluginManager pm = getServer().getPluginManager();
        for (int n = 1; n <= 50; n++) {
            String node = "botchedvaults.backpack.pages." + n;
            if (pm.getPermission(node) == null) pm.addPermission(new Permission(node,
                    "Backpack has at least " + n + " pages",
                    PermissionDefault.FALSE
            ));
        }
    }

    static boolean isOurs(InventoryHolder h) {
        return h instanceof Container.PageHolder || h instanceof LockedHolder || h instanceof StackHolder
                || h instanceof SettingsMenu.Holder;
    }

    /**
     * Copies a stack-upgrades section from the jar defaults only when the user's file lacks the
     * whole section. contains(path, true) ignores defaults, so a default alone doesn't count as
     * present.
     */
    private void updateConfig() {
        Configuration def = getConfig().getDefaults();
        if (def == null)
            return;
        boolean added = false;
        for (String path : List.of("backpack.stack-upgrades", "clan-vault.stack-upgrades"))
            if (!getConfig().contains(path, true) && def.isConfigurationSection(path)) {
                List<String> keys = new ArrayList<>(
                        def.getConfigurationSection(path).getKeys(true));
                // Only leaf values are set, since setting a leaf creates its parent sections.
                for (String key : keys) {
                    Object val = def.get(path + "." + key);
                    if (!(val instanceof ConfigurationSection))
                        getConfig().set(path + "." + key, val);
                }
                // Comments are copied in a second pass, after every value is set, so each path
                // exists when its comments are attached.
                for (String key : keys)
                    getConfig().setComments(path + "." + key, def.getComments(path + "." + key));
                getConfig().setComments(path, def.getComments(path));
                added = true;
            }
        // The file is written and config-version set to 2 only when a section was actually added.
        if (added) {
            getConfig().set("config-version", 2);
            saveConfig();
            getLogger().info("Added the new stack upgrade settings to config.yml.");
        }
    }

    /**
     * Fresh sets are built and then swapped in, so checks never see a half-filled set. Open
     * containers are refreshed afterwards to show the new settings.
     */
    void readConfig() {
        reloadConfig();
        updateConfig();
        Set<Material> b = new HashSet<>();
        for (String s : getConfig().getStringList("blocked-items")) {
            Material m = Material.matchMaterial(s);
            // Unknown item names are logged and skipped; the rest of the list still applies.
            if (m == null) {
                getLogger().warning("blocked-items: unknown item '" + s + "'");
                continue;
            }
            b.add(m);
        }
        blocked = b;
        Set<String> w = new HashSet<>();
        for (String s : getConfig().getStringList("blocked-worlds"))
            w.add(s.toLowerCase(Locale.ROOT));
        blockedWorlds = w;
        registerStackPermissions();
        for (Backpack bp : backpacks.values())
            bp.refreshAll();
        for (ClanVault v : vaults.values())
            v.refreshAll();
    }

    /**
     * Level 1 is the base size and gets no node. Existing nodes are skipped, so a reload doesn't
     * add duplicates.
     */
    private void registerStackPermissions() {
        PluginManager pm = getServer().getPluginManager();
        for (int n : stackLevels("backpack")) {
            String node = "botchedvaults.backpack.stack." + n;
            if (n > 1 && pm.getPermission(node) == null) pm.addPermission(new Permission(node,
                    "Backpack slots hold " + n + "x a normal stack",
                    PermissionDefault.FALSE
            ));
        }
    }

    private static String stackBase(Container c) {
        return c instanceof Backpack ? "backpack" : "clan-vault";
    }

    List<Integer> stackLevels(Container c) {
        return stackLevels(stackBase(c));
    }

    /**
     * Turns level keys into a sorted list that always starts with 1. Whitespace is trimmed, the
     * key is lower-cased and every "x" is removed, then values from 2 to 100 are kept. Example:
     * keys "16x", " 4X " and "4" give [1, 4, 16]. Duplicates merge, and out-of-range numbers are
     * dropped without a warning.
     */
    private List<Integer> stackLevels(String base) {
        java.util.TreeSet<Integer> set = new java.util.TreeSet<>();
        set.add(1);
        ConfigurationSection sec = getConfig().getConfigurationSection(base + ".stack-upgrades.levels");
        if (sec != null)
            for (String k : sec.getKeys(false))
                try {
                    int n = Integer.parseInt(k.trim().toLowerCase(Locale.ROOT).replace("x", ""));
                    if (n >= 2 && n <= 100) set.add(n);
                } catch (NumberFormatException e) {
                    getLogger().warning(base + ".stack-upgrades.levels: '" + k + "' isn't a number");
                }
        return new ArrayList<>(set);
    }

    boolean stackBuyEnabled(Container c) {
        return false;
    }

    /**
     * Finds the key whose normalized form equals the level, using the same rule as stackLevels. If
     * several keys match, the last one wins. NaN, infinite and negative prices become 0, which is
     * shown as Free.
     */
    double stackPrice(Container c, int level) {
        ConfigurationSection sec = getConfig().getConfigurationSection(stackBase(c) + ".stack-upgrades.levels");
        double p = 0;
        if (sec != null)
            for (String k : sec.getKeys(false))
                if (k.trim().toLowerCase(Locale.ROOT).replace("x", "").equals(String.valueOf(level)))
                    p = sec.getDouble(k);
        return Double.isFinite(p) ? Math.max(0, p) : 0;
    }

    /**
     * Returns the first configured level above the current size. With levels [1, 4, 16], size 4
     * gives 16, size 10 set by staff also gives 16, and size 16 gives -1, meaning the maximum is
     * reached.
     */
    int nextStack(Container c) {
        int now = c.stackSize();
        for (int n : stackLevels(c))
            if (n > now) return n;
        return -1;
    }

    /**
     * Returns null, meaning no button, only when no upgrade level is configured and the container
     * is still at 1x. The diamond figure is 64 times the size, for example 4x gives 256.
     */
    ItemStack stackButton(Container c) {
        List<Integer> levels = stackLevels(c);
        int now = c.stackSize();
        if (levels.size() <= 1 && now <= 1)
            return null;
        int next = nextStack(c);
        List<String> lore = new ArrayList<>();
        lore.add("&7Stack size: &f" + now + "x");
        lore.add("&7One slot holds &f" + String.format("%,d", 64 * now) + " &7diamonds.");
        lore.add("");
        if (next < 0) lore.add("&aMax stack size"
        ); else {
            lore.add("&7Next: &f" + next + "x &8(" + String.format("%,d", 64 * next) + " diamonds a slot)");
            if (!stackBuyEnabled(c)) lore.add("&7Ask staff about bigger stacks."
            ); else {
                double price = stackPrice(c, next);
                lore.add("&7Price: &f" + (price <= 0
                                                  ? "Free"
                                                  : fmt(price)) + (c instanceof ClanVault
                                                                           ? " &8(" + buyRank().label + " &8and up)"
                                                                           : ""));
                lore.add("&8Click to upgrade");
            }
        }
        lore.add("&8Tools, armor and other single items stay one a slot.");
        return Gui.button(Material.HOPPER, "stack", "&6Stack upgrade", lore);
    }

    /**
     * Refuses at the maximum size and in ADMIN or RECOVERY mode before building anything. The menu
     * has three rows: a filler bottom row (slots 18 to 26), the upgrade button in slot 13 and Back
     * in slot 26.
     */
    void openStackUpgrade(Player p, Container c, int page, Mode mode) {
        int next = nextStack(c);
        if (next < 0) {
            msg(p, "This " + (c instanceof Backpack
                                      ? "backpack"
                                      : "clan vault") + " already has the biggest stacks (&f" + c.stackSize() + "x&7).");
            return;
        }
        if (mode == Mode.ADMIN || mode == Mode.RECOVERY) {
            msg(p,
                mode == Mode.ADMIN
                        ? "Staff can change stack size with &f/bvaults givestack &7or &f/bvaults vaultstack&7."
                        : "This vault is take-out only now.");
            return;
        }
        if (!stackBuyEnabled(c)) {
            msg(p, "Bigger stacks can't be bought here. Ask staff.");
            return;
        }
        int now = c.stackSize();
        StackHolder h = new StackHolder(c, page, mode, now, next);
        Inventory inv = Ui.create(h, p, 3, "Stack upgrade", now + "x now", true);
        h.inv = inv;
        for (int s = 18; s < 27; s++)
            inv.setItem(s, Gui.filler(Ui.art(p)));
        double price = stackPrice(c, next);
        List<String> lore = new ArrayList<>();
        lore.add("&7Now: &f" + now + "x &8(" + String.format("%,d", 64 * now) + " diamonds a slot)");
        lore.add("&7After: &f" + next + "x &8(" + String.format("%,d", 64 * next) + " diamonds a slot)");
        lore.add("&7Every page gets the bigger slots.");
        lore.add("");
        lore.add("&7Price: &f" + (price <= 0
                                          ? "Free"
                                          : fmt(price)));
        Material icon = Material.GOLD_INGOT;
        String id = "buystack";
        // Clan members below buyRank get an inert "none" button that still shows the price.
        if (c instanceof ClanVault v) {
            VRank r = ClanHook.rank(v.id, p.getUniqueId());
            if (r == null || !r.atLeast(buyRank())) {
                icon = Material.GRAY_DYE;
                id = "none";
                lore.add("&7Only " + buyRank().label + " &7and up can buy bigger stacks.");
            } else
                lore.add("&7Paid by you, for the whole clan.");
        }
        if (id.equals("buystack")) {
            lore.add("");
            lore.add("&eClick to buy");
        }
        inv.setItem(13, Gui.button(icon, id, "&6Upgrade to " + next + "x stacks", lore));
        inv.setItem(26, Gui.button(Material.ARROW, "back", "&eBack", "&7Return to page " + (page + 1)));
        // The session is stored before the menu opens, so checkViewers finds it on its first
        // check.
        sessions.put(p.getUniqueId(), new Session(c, mode));
        p.openInventory(inv);
    }

    /**
     * Checks everything again at click time, because the menu may be stale. If staff raised the
     * size from 4x to 16x after the menu was drawn, from no longer matches and nothing is charged.
     */
    void buyStack(Player p, StackHolder h) {
        Container c = h.container;
        if (!stackBuyEnabled(c) || h.mode == Mode.ADMIN || h.mode == Mode.RECOVERY)
            return;
        if (c.stackSize() != h.from || nextStack(c) != h.to) {
            msg(p, "The stack size changed to &f" + c.stackSize() + "x&7. Nothing was charged.");
            reopen(p, c, h.page, h.mode);
            return;
        }
        if (c instanceof ClanVault v) {
            if (v.disbandedAt > 0) {
                p.closeInventory();
                return;
            }
            VRank r = ClanHook.rank(v.id, p.getUniqueId());
            if (r == null || !r.atLeast(buyRank())) {
                msg(p, "Only " + buyRank().label + " &7and up can buy bigger stacks.");
                p.closeInventory();
                return;
            }
        } else if (c instanceof Backpack bp && !bp.owner.equals(p.getUniqueId())) return;
        double price = stackPrice(c, h.to);
        // Money is taken before the size changes, so a failed withdrawal leaves the container as
        // it was.
        if (price > 0) {
            MoneyResult res = money.withdraw(p.getUniqueId(),
                    currency(),
                    BigDecimal.valueOf(price),
                    (c instanceof Backpack
                             ? "Backpack "
                             : "Clan vault ") + h.to + "x stacks"
                                                   );
            if (!res.ok()) {
                switch (res.status()) {
                    case NOT_ENOUGH -> msg(p, "You need &f" + fmt(price) + " &7for " + h.to + "x stacks.");
                    case NO_ECONOMY -> msg(p,
                            "There's no economy on this server, so stacks can't be bought. Ask staff.");
                    default -> msg(p, "The payment didn't go through" + (res.message().isEmpty()
                                                                                 ? "."
                                                                                 : ": " + res.message()));
                }
                return;
            }
        }
        c.stack = h.to;
        c.changed(p);
        if (c instanceof ClanVault v)
            v.log("&f" + p.getName() + " &6upgraded stacks to " + h.to + "x" + (price > 0
                                                                                        ? " &7for " + fmt(price)
                                                                                        : ""));
        if (c instanceof ClanVault v)
            for (Player m : Bukkit.getOnlinePlayers())
                if (m != p && ClanHook.rank(v.id, m.getUniqueId()) != null)
                    msg(m,
                        "&f" + p.getName() + " &7upgraded the clan vault to &f" + h.to + "x &7stacks."
                       );
        // Written at once instead of waiting for the heartbeat, so a paid upgrade is stored right
        // away.
        flush(c);
        c.refreshAll();
        msg(p, "Stacks upgraded to &f" + h.to + "x" + (price > 0
                                                               ? " &7for &f" + fmt(price)
                                                               : "") + "&7. One slot now holds &f" + String.format(
                "%,d",
                64 * h.to) + " &7diamonds.");
        reopen(p, c, h.page, h.mode);
    }

    /**
     * Clamps to 1..100, so 0 becomes 1 and 250 becomes 100, then writes and redraws at once. The
     * returned value is what the container reports afterwards.
     */
    int setStack(Container c, int size) {
        c.stack = Math.max(1, Math.min(100, size));
        c.changed(null);
        flush(c);
        c.refreshAll();
        return c.stackSize();
    }

    boolean backpackEnabled() {
        return getConfig().getBoolean("backpack.enabled", true);
    }

    boolean vaultEnabled() {
        return false;
    }

    int backpackMax() {
        return 1;
    }

    /**
     * Clamped to 1..18 pages; a missing key gives 6.
     */
    int vaultMax() {
        return Math.max(1, Math.min(18, getConfig().getInt("clan-vault.max-pages", 6)));
    }

    /**
     * An unparseable rank name falls back to ADMIN.
     */
    VRank buyRank() {
        VRank r = VRank.parse(getConfig().getString("clan-vault.buy.rank", "ADMIN"));
        return r == null
               ? VRank.ADMIN
               : r;
    }

    /**
     * An unparseable rank name falls back to OWNER.
     */
    VRank settingsRank() {
        VRank r = VRank.parse(getConfig().getString("clan-vault.settings-rank", "OWNER"));
        return r == null
               ? VRank.OWNER
               : r;
    }

    /**
     * Null or empty slots are never blocked.
     */
    boolean blocked(ItemStack it) {
        return it != null && blocked.contains(it.getType());
    }

    boolean blockedWorld(Player p) {
        return blockedWorlds.contains(p.getWorld().getName().toLowerCase(Locale.ROOT));
    }

    private String priceBase(Container c) {
        return c instanceof Backpack
               ? "backpack.buy"
               : "clan-vault.buy";
    }

    boolean buyEnabled(Container c) {
        return false;
    }

    double price(Container c, int page) {
        return priceAt(priceBase(c), page);
    }

    /**
     * The page index is 0-based but price keys are 1-based, so page 2 looks up prices."3". Without
     * that key the default-price, 25000 by default, applies. Non-finite and negative prices become
     * 0.
     */
    private double priceAt(String base, int page) {
        ConfigurationSection prices = getConfig().getConfigurationSection(base + ".prices");
        String key = String.valueOf(page + 1);
        double p = prices != null && prices.contains(key)
                   ? prices.getDouble(key)
                   : getConfig().getDouble(base + ".default-price", 25_000);
        return Double.isFinite(p) ? Math.max(0, p) : 0;
    }

    String currency() {
        return getConfig().getString("currency", "");
    }

    /**
     * Without an economy, formats with plain grouping and two decimals under the root locale, so
     * 25000 becomes "25,000.00".
     */
    String fmt(double amount) {
        if (!money.available())
            return String.format(Locale.ROOT, "%,.2f", amount);
        return money.format(currency(), amount);
    }

    String backpackPriceLine(int page) {
        return "&7This edition has one backpack page.";
    }

    String vaultPriceLine(int page) {
        if (!getConfig().getBoolean("clan-vault.buy.enabled", true)) return "&7Ask staff how to unlock more pages.";
        double p = priceAt("clan-vault.buy", page);
        return p <= 0
               ? "&7Free"
               : "&7Price: &f" + fmt(p) + " &8(" + buyRank().label + " &8and up)";
    }

    static void msg(CommandSender s, String text) {
        s.sendMessage(Text.c(PREFIX + text));
    }

    Session session(Player p) {
        return sessions.get(p.getUniqueId());
    }

    void endSession(Player p) {
        sessions.remove(p.getUniqueId());
    }

    /**
     * Returns the cached backpack, renaming it only when a name is given. Otherwise it builds one
     * and loads its file through the store. If there is no data, the defaults stay. Loaded values
     * are clamped: bought at least 0, stack at least 1. The stored name is used only when the
     * caller gave none.
     */
    Backpack backpack(UUID owner, String name) {
        Backpack b = backpacks.get(owner);
        if (b != null) {
            if (name != null) b.name = name;
            return b;
        }
        b = new Backpack(this, owner, name == null
                                      ? owner.toString()
                                      : name);
        YamlConfiguration y = store.read(b.file());
        if (y != null) {
            b.bought = Math.max(0, y.getInt("bought", 0));
            b.stack = Math.max(1, y.getInt("stack", 1));
            if (name == null) b.name = y.getString("name", b.name);
            b.readPages(y.getConfigurationSection("pages"));
        }
        backpacks.put(owner, b);
        return b;
    }

    void openBackpack(Player viewer, Backpack bp, int page, boolean admin) {
        if (!admin && !backpackEnabled()) {
            msg(viewer, "Backpacks are turned off on this server.");
            return;
        }
        if (!admin && blockedWorld(viewer)) {
            msg(viewer, "You can't open your backpack in this world.");
            return;
        }
        // Staff see at least every page that holds content or is unlocked; owners see only
        // unlocked pages.
        int pages = admin
                    ? Math.max(bp.adminPages(), bp.unlocked())
                    : bp.unlocked();
        if (page < 0) page = 0;
        if (page >= pages) {
            // An owner asking for any page past the unlocked ones sees the first locked page, not
            // the requested one, because pages must be unlocked in order.
            if (!admin && page < bp.maxPages()) openLocked(viewer, bp, bp.unlocked(), Mode.OWNER
            ); else msg(viewer, "That page doesn't exist.");
            return;
        }
        Inventory inv = bp.page(page, viewer);
        bp.drawNav(page, inv);
        sessions.put(viewer.getUniqueId(), new Session(bp, admin
                                                           ? Mode.ADMIN
                                                           : Mode.OWNER));
        viewer.openInventory(inv);
    }

    /**
     * Keeps the backpack while its owner is online, someone views it or a session still points at
     * it. Otherwise pending changes are written before it leaves the map.
     */
    void unloadIfIdle(Backpack bp) {
        if (Bukkit.getPlayer(bp.owner) != null || !bp.viewers().isEmpty()) return;
        for (Session s : sessions.values())
            if (s.container() == bp) return;
        if (bp.dirty) flush(bp);
        backpacks.remove(bp.owner);
    }

    /**
     * Counts from the higher of bought and unlocked, so pages already open aren't counted again.
     * The result is clamped to 0..backpackMax(), and a negative amount removes pages. The backpack
     * is written and unloaded if idle, so an offline target leaves no cached copy.
     */
    int addBackpackPages(OfflinePlayer target, int amount) {
        Backpack bp = backpack(target.getUniqueId(), target.getName());
        int start = Math.max(bp.bought, bp.unlocked());
        bp.bought = Math.max(0, Math.min(backpackMax(), start + amount));
        bp.changed(null);
        flush(bp);
        bp.refreshNav();
        unloadIfIdle(bp);
        return bp.bought;
    }

    int setBackpackPages(OfflinePlayer target, int pages) {
        Backpack bp = backpack(target.getUniqueId(), target.getName());
        bp.bought = Math.max(0, Math.min(backpackMax(), pages));
        bp.changed(null);
        flush(bp);
        bp.refreshNav();
        unloadIfIdle(bp);
        return bp.bought;
    }

    /**
     * A missing folder makes listFiles return null, and nothing loads. Vaults are keyed by the id
     * stored in the file, not by file name; files without an id are skipped.
     */
    private void loadVaults() {
        File dir = new File(getDataFolder(), "clanvaults");
        File[] files = dir.listFiles((d, n) -> n.endsWith(".yml"));
        if (files == null) return;
        for (File f : files) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
            String id = y.getString("id", "");
            if (id.isEmpty()) continue;
            ClanVault v = new ClanVault(this, id);
            v.read(y);
            vaults.put(id, v);
        }
    }

    Map<String, ClanVault> vaults() {
        return vaults;
    }

    /**
     * Creates the vault the first time a clan is seen and otherwise keeps its tag, name and last
     * owner in step with the clan. A null owner never erases the stored one. A new vault is put in
     * the map without calling changed.
     */
    ClanVault vaultFor(ClanHook.ClanInfo c) {
        ClanVault v = vaults.get(c.id());
        if (v == null) {
            v = new ClanVault(this, c.id());
            v.tag = c.tag();
            v.name = c.name();
            v.lastOwner = c.owner();
            vaults.put(c.id(), v);
        } else if (!c.tag().equals(v.tag) || !c.name().equals(v.name) || c.owner() != null && !c
                .owner()
                .equals(v.lastOwner)) {
            v.tag = c.tag();
            v.name = c.name();
            if (c.owner() != null) v.lastOwner = c.owner();
            v.changed(null);
        }
        return v;
    }

    /**
     * Lists disbanded vaults whose last owner is this player and that still hold items.
     */
    List<ClanVault> recoverable(UUID player) {
        List<ClanVault> out = new ArrayList<>();
        for (ClanVault v : vaults.values())
            if (v.disbandedAt > 0 && player.equals(v.lastOwner) && !v.isEmpty()) out.add(v);
        return out;
    }

    /**
     * limit is -1 for staff and recovery access; why holds the text shown when view is false.
     */
    record Rights(boolean view, boolean deposit, boolean take, int limit, VRank rank, String why) {
        static Rights none(String why) {
            return new Rights(false, false, false, 0, null, why);
        }
    }

    /**
     * ADMIN checks the permission on every call, so checkViewers closes the menu once it is
     * revoked. MEMBER checks run in order: feature on, clan not disbanded, still in the clan, rank
     * can view, then any rank lock on the page; the first failure gives the reason.
     */
    Rights rights(Player p, ClanVault v, int page, Mode mode) {
        switch (mode) {
            case ADMIN -> {
                return p.hasPermission("botchedvaults.admin") ? new Rights(true,
                        true,
                        true,
                        -1,
                        VRank.OWNER,
                        ""
                ) : Rights.none("You don't have permission for that any more.");
            }
            case RECOVERY -> {
                return v.disbandedAt > 0 && p.getUniqueId().equals(v.lastOwner)
                       ? new Rights(true, false, true, -1, VRank.OWNER, "")
                       : Rights.none("You can't open that vault any more.");
            }
            default -> {
                if (!vaultEnabled()) return Rights.none("Clan vaults are turned off on this server.");
                if (v.disbandedAt > 0) return Rights.none("That clan was disbanded.");
                VRank r = ClanHook.enabled() ? ClanHook.rank(v.id, p.getUniqueId()) : null;
                if (r == null) return Rights.none("You're not in that clan any more.");
                Access a = v.accessOf(r);
                if (!a.canView())
                    return Rights.none("Your rank (" + r.label + "&7) can't open the clan vault.");
                VRank lock = v.pageRank(page);
                if (lock != null && !r.atLeast(lock))
                    return Rights.none("Page " + (page + 1) + " is for " + lock.label + " &7and up.");
                return new Rights(true, a.canDeposit(), a.canTake(), v.limitOf(r), r, "");
            }
        }
    }

    /**
     * A player with no clan but a disbanded vault as last owner is sent to the first such vault in
     * recovery mode.
     */
    void openClanVault(Player p, int page) {
        if (!vaultEnabled()) {
            msg(p, "Clan vaults are turned off on this server.");
            return;
        }
        if (!ClanHook.enabled()) {
            msg(p, "Clan vaults need BotchedMobs clans, which aren't running right now.");
            return;
        }
        ClanHook.ClanInfo c = ClanHook.of(p.getUniqueId());
        if (c == null) {
            var old = recoverable(p.getUniqueId());
            if (!old.isEmpty()) {
                ClanVault v = old.get(0);
                msg(p,
                    "Your old clan &f[" + v.tag + "]&7 was disbanded. You can take its items out until it's empty."
                   );
                openVault(p, v, page, Mode.RECOVERY);
                return;
            }
            msg(p, "You're not in a clan. &f/clan create <tag> <name>");
            return;
        }
        openVault(p, vaultFor(c), page, Mode.MEMBER);
    }

    void openVault(Player p, ClanVault v, int page, Mode mode) {
        if (mode != Mode.ADMIN && blockedWorld(p)) {
            msg(p, "You can't open the clan vault in this world.");
            return;
        }
        if (page < 0) page = 0;
        // Members see unlocked pages. Staff see the larger of the view count and unlocked pages,
        // and other modes see at least one page.
        int pages = mode == Mode.MEMBER
                    ? v.unlocked()
                    : Math.max(v.viewPages(), mode == Mode.ADMIN
                                                      ? v.unlocked()
                                                      : 1);
        // Recovery shows pages up to the highest one with items, so items on pages 0 and 2 give 3
        // pages.
        if (mode == Mode.RECOVERY) pages = Math.max(1, v.highestUsed() + 1);
        if (page >= pages) {
            // Rights are checked against page 0 before the locked menu, so someone outside the
            // clan can't see it.
            if (mode == Mode.MEMBER && page < v.maxPages()) {
                Rights r = rights(p, v, 0, mode);
                if (!r.view()) {
                    msg(p, r.why());
                    return;
                }
                openLocked(p, v, v.unlocked(), mode);
            } else msg(p, "That page doesn't exist.");
            return;
        }
        Rights r = rights(p, v, page, mode);
        if (!r.view()) {
            msg(p, r.why());
            return;
        }
        Inventory inv = v.page(page, p);
        v.drawNav(page, inv);
        sessions.put(p.getUniqueId(), new Session(v, mode));
        p.openInventory(inv);
    }

    /**
     * Builds a 5-row menu with a filler bottom row (slots 36 to 44), the unlock button in slot 22,
     * Previous in slot 42 when page > 0, and Close in slot 44. Only the first locked page can be
     * bought; later pages show "unlock first". The storage line is inserted at the top after the
     * branches, so it leads every lore.
     */
    void openLocked(Player p, Container c, int page, Mode mode) {
        LockedHolder h = new LockedHolder(c, page, mode);
        Inventory inv = Ui.create(h,
                p,
                5,
                c instanceof ClanVault cv
                        ? "Clan Vault [" + cv.tag + "]"
                        : "Backpack",
                "Page " + (page + 1) + " locked",
                true
                                 );
        h.inv = inv;
        for (int s = Gui.STORAGE; s < Gui.SIZE; s++)
            inv.setItem(s, Gui.filler(Ui.art(p)));
        double price = price(c, page);
        boolean next = page == c.unlocked();
        List<String> lore = new ArrayList<>();
        Material icon;
        String id;
        if (!buyEnabled(c)) {
            icon = Material.GRAY_DYE;
            id = "none";
            lore.add("&7Pages can't be bought here.");
            lore.add("&7Ask staff how to unlock more pages.");
        } else if (!next) {
            icon = Material.GRAY_DYE;
            id = "none";
            lore.add("&7Unlock page " + (c.unlocked() + 1) + " first.");
        } else if (c instanceof ClanVault v && mode == Mode.MEMBER) {
            VRank r = ClanHook.rank(v.id, p.getUniqueId());
            if (r == null || !r.atLeast(buyRank())) {
                icon = Material.GRAY_DYE;
                id = "none";
                lore.add("&7Price: &f" + (price <= 0
                                                  ? "Free"
                                                  : fmt(price)));
                lore.add("&7Only " + buyRank().label + " &7and up can buy clan vault pages.");
            } else {
                icon = Material.GOLD_INGOT;
                id = "buy";
                lore.add("&7Price: &f" + (price <= 0
                                                  ? "Free"
                                                  : fmt(price)));
                lore.add("&7Paid by you, for the whole clan.");
                lore.add("");
                lore.add("&eClick to unlock");
            }
        } else if (mode == Mode.ADMIN || mode == Mode.RECOVERY) {
            icon = Material.GRAY_DYE;
            id = "none";
            lore.add("&7Use /bvaults to change pages.");
        } else {
            icon = Material.GOLD_INGOT;
            id = "buy";
            lore.add("&7Price: &f" + (price <= 0
                                              ? "Free"
                                              : fmt(price)));
            lore.add("");
            lore.add("&eClick to unlock");
        }
        lore.add(0, "&7Adds 4 more rows of storage.");
        inv.setItem(22, Gui.button(icon, id, "&6Unlock page " + (page + 1), lore));
        if (page > 0)
            inv.setItem(Gui.BACK, Gui.button(Material.ARROW, "back", "&ePrevious page", "&7Page " + page));
        inv.setItem(Gui.CLOSE, Gui.button(Material.BARRIER, "close", "&cClose"));
        sessions.put(p.getUniqueId(), new Session(c, mode));
        p.openInventory(inv);
    }

    /**
     * A page that is already unlocked, for example bought by another member a moment earlier, just
     * reopens with no charge. Only the next page within maxPages can be bought, and payment comes
     * before bought changes.
     */
    void buy(Player p, Container c, int page, Mode mode) {
        if (!buyEnabled(c) || mode == Mode.ADMIN || mode == Mode.RECOVERY)
            return;
        if (page < c.unlocked()) {
            reopen(p, c, page, mode);
            return;
        }
        if (page != c.unlocked() || page >= c.maxPages()) {
            msg(p, "You can't unlock that page.");
            return;
        }
        if (c instanceof ClanVault v) {
            VRank r = ClanHook.rank(v.id, p.getUniqueId());
            if (r == null || !r.atLeast(buyRank())) {
                msg(p, "Only " + buyRank().label + " &7and up can buy clan vault pages.");
                p.closeInventory();
                return;
            }
        } else if (c instanceof Backpack bp && !bp.owner.equals(p.getUniqueId())) return;
        double price = price(c, page);
        if (price > 0) {
            MoneyResult res = money.withdraw(p.getUniqueId(),
                    currency(),
                    BigDecimal.valueOf(price),
                    (c instanceof Backpack
                             ? "Backpack page "
                             : "Clan vault page ") + (page + 1)
                                                   );
            if (!res.ok()) {
                switch (res.status()) {
                    case NOT_ENOUGH -> msg(p,
                            "You need &f" + fmt(price) + " &7to unlock page " + (page + 1) + ".");
                    case NO_ECONOMY -> msg(p,
                            "There's no economy on this server, so pages can't be bought. Ask staff.");
                    default -> msg(p, "The payment didn't go through" + (res.message().isEmpty()
                                                                                 ? "."
                                                                                 : ": " + res.message()));
                }
                return;
            }
        }
        // Setting bought to page + 1 unlocks exactly this page, since pages are bought in order.
        c.bought = page + 1;
        c.changed(p);
        if (c instanceof ClanVault v) v.log("&f" + p.getName() + " &6unlocked page " + (page + 1) + (price > 0
                                                                                                             ? " &7for " + fmt(
                                                                                                                     price)
                                                                                                             : ""));
        if (c instanceof ClanVault v) for (Player m : Bukkit.getOnlinePlayers())
            if (m != p && ClanHook.rank(v.id, m.getUniqueId()) != null) msg(m,
                    "&f" + p.getName() + " &7unlocked clan vault page &f" + (page + 1) + "&7."
                                                                                 );
        flush(c);
        c.refreshNav();
        msg(p, "Unlocked page &f" + (page + 1) + (price > 0
                                                          ? " &7for &f" + fmt(price)
                                                          : "") + "&7.");
        reopen(p, c, page, mode);
    }

    /**
     * Backpacks reopen as staff only in ADMIN mode; clan vaults keep whatever mode they had.
     */
    void reopen(Player p, Container c, int page, Mode mode) {
        if (c instanceof Backpack bp) openBackpack(p, bp, page, mode == Mode.ADMIN);
        else if (c instanceof ClanVault v) openVault(p, v, page, mode);
    }

    private Store store;
    private Money money;

    Money money() {
        return money;
    }

    /**
     * Takes the snapshot now and hands it to the store to write later, then clears dirty. Players
     * who moved items in this container are saved too, so their inventory file matches the
     * container file. touched is cleared so they aren't saved again next time.
     */
    void flush(Container c) {
        String text = c.snapshot();
        if (brokenKept.contains(c.file()))
            getLogger().warning(c.file().getName() + " had an unreadable item; the original was kept as a .broken copy.");
        store.writeLater(c.file(), text);
        c.dirty = false;
        for (UUID u : c.touched) {
            Player p = Bukkit.getPlayer(u);
            if (p != null) p.saveData();
        }
        c.touched.clear();
    }

    /**
     * Copies the file beside itself with a millisecond timestamp, once per file per run. A failed
     * copy is logged as severe but doesn't stop the caller.
     */
    void keepBroken(File f) {
        if (!brokenKept.add(f)) return;
        try {
            Files.copy(f.toPath(),
                    new File(f.getParentFile(), f.getName() + ".broken-" + System.currentTimeMillis()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                      );
        } catch (IOException e) {
            getLogger().severe("Couldn't back up " + f + ": " + e);
        }
    }

    @SuppressWarnings("deprecation")
    private void heartbeat() {
        tick++;
        long now = System.currentTimeMillis();
        // The delay is in seconds and is clamped to at least 0; the default of 2 means a container
        // is written 2000 ms after its last change.
        long delay = Math.max(0, getConfig().getLong("save-delay-seconds", 2)) * 1000L;
        for (Backpack b : new ArrayList<>(backpacks.values()))
            if (b.dirty && now - b.changedAt >= delay) flush(b);
        for (ClanVault v : vaults.values())
            if (v.dirty && now - v.changedAt >= delay) flush(v);
        // Every 2 beats is once a second, and every 60 beats is every 30 seconds.
        if (tick % 2 == 0) checkViewers();
        if (tick % 60 == 0) checkDisbanded();
    }

    /**
     * Applies only to clan vault page and stack menus; backpacks are not rechecked. A menu closes
     * if its session is missing, points at another container, or the player lost view rights, for
     * example after a demotion below a page's rank lock.
     */
    @SuppressWarnings("deprecation")
    private void checkViewers() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            InventoryHolder h = p.getOpenInventory().getTopInventory().getHolder(false);
            if (h instanceof StackHolder sh && sh.container instanceof ClanVault sv) {
                Session s = session(p);
                if (s == null || s.container() != sv || !rights(p, sv, sh.page, s.mode()).view())
                    p.closeInventory();
                continue;
            }
            if (!(h instanceof Container.PageHolder ph) || !(ph.container instanceof ClanVault v))
                continue;
            Session s = session(p);
            if (s == null || s.container() != v) {
                p.closeInventory();
                continue;
            }
            Rights r = rights(p, v, ph.page, s.mode());
            if (!r.view()) {
                p.closeInventory();
                msg(p, r.why());
            }
        }
    }

    /**
     * Does nothing while clans aren't available, so a missing clan system isn't mistaken for
     * disbanded clans.
     */
    private void checkDisbanded() {
        if (!ClanHook.enabled()) return;
        long keepDays = getConfig().getLong("clan-vault.disbanded-keep-days", 0);
        for (ClanVault v : new ArrayList<>(vaults.values())) {
            if (v.disbandedAt == 0) {
                ClanHook.ClanInfo c = ClanHook.byId(v.id);
                // A clan that no longer exists gets its disband time stamped and logged. Viewers
                // other than staff are closed out, and the last owner is told if items remain.
                if (c == null) {
                    v.disbandedAt = System.currentTimeMillis();
                    v.log("&cThe clan was disbanded.");
                    v.changed(null);
                    for (HumanEntity h : v.viewers()) {
                        Session s = h instanceof Player ? session((Player) h) : null;
                        if (s != null && s.mode() == Mode.ADMIN) continue;
                        h.closeInventory();
                    }
                    Player owner = v.lastOwner == null ? null : Bukkit.getPlayer(v.lastOwner);
                    if (owner != null && !v.isEmpty()) msg(owner,
                            "Your clan's vault still has &f" + v.itemCount() + " &7items. Use &f/clanvault &7to take them out."
                                                          );
                    getLogger()
                            .info("Clan [" + v.tag + "] is gone; its vault (" + v.itemCount() + " items) is kept for its last Owner.");
                } else vaultFor(c);
                continue;
            }
            // A keep of 0 days means the vault is kept until empty; 7 days means 604,800,000 ms
            // after disbanding.
            boolean expired = keepDays > 0 && System.currentTimeMillis() - v.disbandedAt > keepDays * 86_400_000L;
            if (v.isEmpty() || expired) {
                // Deletion waits until no one has the vault open.
                if (!v.viewers().isEmpty()) continue;
                if (expired && !v.isEmpty()) getLogger()
                        .warning("Deleting the vault of disbanded clan [" + v.tag + "] with " + v.itemCount() + " items (disbanded-keep-days: " + keepDays + ").");
                vaults.remove(v.id);
                store.delete(v.file());
            }
        }
    }

    /**
     * Does the same as endSession.
     */
    void forgetSession(Player p) {
        sessions.remove(p.getUniqueId());
    }

    Map<UUID, Backpack> backpacks() {
        return backpacks;
    }
}
