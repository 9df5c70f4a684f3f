/*
 * Bootstraps the single-currency economy and owns its whole lifecycle. onEnable loads balances
 * from the Ledger into EconomyService and stops if they can't be read, then registers the API
 * service, optional Vault support, commands, bank, listeners and timers. It defers plugin linking
 * and bank-site placement to the first server tick, then starts backpacks, parts, kit, sell shop
 * and guide. onDisable stops timers, saves and shuts down each piece, and closes the ledger last,
 * after a final snapshot. reloadEverything rebuilds the config-derived state.
 */
package com.ixvenix.economy;

import com.ixvenix.economy.api.BotchedEconomyAPI;
import com.ixvenix.economy.bank.BankCommand;
import com.ixvenix.economy.bank.BankManager;
import com.ixvenix.economy.bank.BankMenu;
import com.ixvenix.economy.bank.Bankers;
import com.ixvenix.economy.bank.site.BankSite;
import com.ixvenix.economy.bank.site.BankWarp;
import com.ixvenix.economy.bank.site.SiteGuard;
import com.ixvenix.economy.board.BoardManager;
import com.ixvenix.economy.command.BalanceCommand;
import com.ixvenix.economy.command.BaltopCommand;
import com.ixvenix.economy.command.EcoCommand;
import com.ixvenix.economy.command.PayCommand;
import com.ixvenix.economy.command.ScoreboardCommand;
import com.ixvenix.economy.core.CurrencyRegistry;
import com.ixvenix.economy.core.EconomyService;
import com.ixvenix.economy.core.IconFont;
import com.ixvenix.economy.hook.EconomyExpansion;
import com.ixvenix.economy.hook.PapiBridge;
import com.ixvenix.economy.hook.SuiteHooks;
import com.ixvenix.economy.hook.VaultHook;
import com.ixvenix.economy.lite.LiteKit;
import com.ixvenix.economy.lite.LiteSell;
import com.ixvenix.economy.part.Parts;
import com.ixvenix.economy.storage.Ledger;
import com.ixvenix.economy.util.Messages;
import com.ixvenix.economy.util.PlayerPrefs;
import com.ixvenix.economy.vaults.VaultsModule;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * BotchedEconomy+ Lite.
 *
 * One currency. /pay, /baltop, scoreboards, a savings vault, crates, a
 * one-page backpack, a sell shop and a starter kit, all running off one
 * shared wallet.
 */
public final class BotchedEconomyPlugin extends JavaPlugin implements Listener {

    /**
     * Shared by every command, menu, hook and timer built in onEnable; the one source of balances.
     */
    private EconomyService economy;
    private Ledger ledger;
    private Messages messages;
    private PlayerPrefs prefs;
    private SuiteHooks hooks;
    private BoardManager boards;
    /**
     * One PayCommand instance serves both /pay and /paytoggle, so both see the same state, and
     * onQuit tells it to forget a leaving player.
     */
    private PayCommand pay;
    /**
     * Timer handles are kept so scheduleTasks can cancel them before rescheduling, and onDisable
     * can stop them before the final saves.
     */
    private BukkitTask autosave;
    private BukkitTask topRefresh;
    /**
     * Cast to its real type only after a null check, and cleared when PlaceholderAPI disables so
     * linkPlugins can register a fresh one.
     */
    private Object expansion;   // typed EconomyExpansion when PAPI is present
    private Object vault;       // typed VaultHook when registered
    private BankManager bank;
    private VaultsModule vaults;   // null when the backpack module is not running
    private Parts parts;
    private Bankers bankers;

    private BankSite bankSite;
    private BankWarp bankWarp;
    private LiteKit liteKit;
    private LiteSell liteSell;

    @Override
    public void onEnable() {
        // Must run first: it writes the bundled config.yml if the file is absent, so the steps
        // that follow read a real file.
        saveDefaultConfig();
        // Runs before addMissingConfig so the old key is gone and the vault section's comments are
        // in place before defaults are merged.
        replaceOldVaultSetting();
        addMissingConfig();

        messages = new Messages(this);
        ledger = new Ledger(getDataFolder().toPath().resolve("data"),
                getLogger(), getConfig().getBoolean("storage.fsync", false));

        // Records whether the icon font changed; the resource-pack rebuild is deferred to the
        // first tick, after other plugins have enabled.
        boolean iconsChanged = IconFont.load(this);

        CurrencyRegistry registry = CurrencyRegistry.load(getConfig(), getLogger());
        economy = new EconomyService(ledger, registry, getLogger());

        // Balances are the whole world: if we cannot read them, we cannot run.
        try {
            // If this throws, the plugin disables itself and returns before anything else is
            // built, so onDisable then runs with most fields still null, which is why every step
            // there is null-guarded.
            economy.loadFrom(ledger.load());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE,
                    "Could not load balances. Disabling so no money is lost.", e);
            economy = null; // so onDisable writes no empty snapshot over the unread files
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Returns how many account/currency pairs were given a starting balance, such as when a
        // new currency is added to the config.
        int filled = economy.fillMissingCurrencies();
        if (filled > 0) {
            getLogger().info("Gave starting balances for " + filled
                    + " new account/currency pairs.");
        }
        applyTopOptions();
        // Writes a snapshot at once, rotating the journal once it passes rotateBytes().
        economy.snapshot(rotateBytes());

        // Highest priority, so code asking the services manager for BotchedEconomyAPI gets this
        // EconomyService ahead of lower-priority providers.
        getServer().getServicesManager().register(BotchedEconomyAPI.class,
                economy, this, ServicePriority.Highest);

        // Register as Vault's economy only on request.
        if (getConfig().getBoolean("vault.register-as-economy", false)
                && getServer().getPluginManager().getPlugin("Vault") != null) {
            // Throwable is caught, not only Exception, so a linkage error from Vault's classes is
            // logged as a warning and the plugin keeps running without it.
            try {
                VaultHook hook = new VaultHook(this);
                hook.register(economy);
                vault = hook;
            } catch (Throwable t) {
                getLogger().log(Level.WARNING,
                        "Vault is installed but BotchedEconomy couldn't register "
                                + "with it.", t);
            }
        }

        prefs = new PlayerPrefs(new File(getDataFolder(), "data/players.yml"),
                getLogger());
        hooks = new SuiteHooks(getLogger());
        boards = new BoardManager(this, economy, prefs, hooks);

        pay = new PayCommand(this, economy, messages, prefs);
        register("balance", new BalanceCommand(economy, messages));
        register("pay", pay);
        register("paytoggle", pay);
        register("baltop", new BaltopCommand(this, economy, messages));
        register("eco", new EcoCommand(this, economy, messages));
        register("bsidebar", new ScoreboardCommand(this, messages, prefs));
        // The bank keeps its own save.
        bank = new BankManager(this, economy);
        bank.load();
        BankMenu bankMenu = new BankMenu(this, economy, bank);
        bankers = new Bankers(this, bankMenu);
        bankers.load();
        // The bank site and its warp.
        bankSite = new BankSite(this, bankers);
        bankWarp = new BankWarp(this, bankSite);
        register("bank", new BankCommand(this, economy, bank, bankMenu, bankers, bankWarp));
        getServer().getPluginManager().registerEvents(bankMenu, this);
        getServer().getPluginManager().registerEvents(bankers, this);
        getServer().getPluginManager().registerEvents(new SiteGuard(bankSite), this);
        getServer().getPluginManager().registerEvents(bankWarp, this);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(boards, this);
        // Players already online (for instance after a reload) never fire PlayerJoinEvent, so
        // their accounts are created here.
        getServer().getOnlinePlayers().forEach(p ->
                economy.createAccount(p.getUniqueId(), p.getName()));

        scheduleTasks();

        // First boot: the server's plugins are enabling at this very moment.
        getServer().getScheduler().runTask(this, () -> {
            linkPlugins();
            boards.load();
            // If BotchedHub places the bank lot, leave the site to it;
            // otherwise commit it here.
            if (!hubPlacesBank()) refreshBankSite(null);
            if (iconsChanged) IconFont.requestPackRebuild(this);
            if (vault != null) ((VaultHook) vault).checkOthers();
        });

        getLogger().info(Edition.NAME + " " + getPluginMeta().getVersion()
                + ": one currency, /pay, /baltop, the sidebar, a savings vault"
                + " at the Gilded Reserve Branch, 4 crates, a one-page backpack,"
                + " a starter kit and a sell shop.");
        getLogger().info("Loaded " + economy.accountCount() + " accounts and "
                + registry.all().size() + " currencies (default: "
                + registry.defaultCurrency().id() + ").");

        // Started after the economy and bank are live; each of these three steps catches its own
        // failures, so one broken module doesn't stop the rest.
        startVaults();
        parts = new Parts(this);
        parts.startAll();
        startLiteExtras();
        try {
            com.ixvenix.economy.guide.Guide.enable(this,
                    "economy", "botchedeconomy", "bsidebar");
        } catch (Throwable t) {
            getLogger().warning("Guide books could not start: " + t);
        }
    }

    @Override
    public void onDisable() {
        // Timers are cancelled before anything is saved, so an autosave can't run while the
        // shutdown saves are in progress.
        if (autosave != null) autosave.cancel();
        if (topRefresh != null) topRefresh.cancel();
        if (boards != null) boards.shutdown();
        if (prefs != null) prefs.saveIfDirty();
        if (liteSell != null) { liteSell.closeAll(); liteSell = null; }
        if (parts != null) { parts.stopAll(); parts = null; }
        if (vaults != null) { vaults.disable(); vaults = null; }
        if (bankWarp != null) bankWarp.shutdown();
        if (bankSite != null) bankSite.shutdown();
        if (bank != null) bank.saveNow();
        unregisterExpansion();
        if (vault != null) {
            ((VaultHook) vault).unregister();
            vault = null;
        }
        // Unregistered before the final snapshot, so other plugins stop reaching the API while
        // balances are written.
        if (economy != null) {
            getServer().getServicesManager().unregister(BotchedEconomyAPI.class,
                    economy);
            // Leave a fresh snapshot on the way out.
            economy.snapshot(rotateBytes());
        }
        // Closed last, because the snapshot just above writes through it.
        if (ledger != null) ledger.close();
    }

    /** Reloads the config and everything built from it. */
    public void reloadEverything() {
        // Tasks are rescheduled, so new autosave and refresh intervals take effect; linkPlugins
        // only registers an expansion when none is held, so reloading doesn't register one twice.
        reloadConfig();
        addMissingConfig();
        if (IconFont.load(this)) IconFont.requestPackRebuild(this);
        messages.reload();
        economy.setRegistry(CurrencyRegistry.load(getConfig(), getLogger()));
        economy.fillMissingCurrencies();
        applyTopOptions();
        scheduleTasks();
        linkPlugins();
        boards.load();
        refreshBankSite(null);
    }

    /** Commit the bank site again; who may be null. */
    public void refreshBankSite(org.bukkit.command.CommandSender who) {
        if (bankSite != null) bankSite.refresh(who);
    }

    public BankSite bankSite() { return bankSite; }

    public EconomyService economy() { return economy; }

    public Bankers bankers() { return bankers; }

    /** Open the bank for a player. */
    public void openBank(Player p) {
        if (bankers != null) bankers.openFor(p);
    }

    /**
     * Turn the backpack module on, unless the old BotchedVaults jar is still
     * present, the move-over failed, or the module is switched off.
     */
    private void startVaults() {
        // Migration runs before anything else here; its result decides whether the module starts,
        // hands over to the old plugin, or pauses.
        com.ixvenix.economy.vaults.VaultsMigration.Result result =
                new com.ixvenix.economy.vaults.VaultsMigration(this).run();

        if (result == com.ixvenix.economy.vaults.VaultsMigration.Result.OLD_JAR_PRESENT) {
            vaultsOff(null);   // carry on serving through the old plugin
            return;
        }
        if (result == com.ixvenix.economy.vaults.VaultsMigration.Result.FAILED) {
            vaultsOff("Backpacks are paused while the server moves them over. Please tell staff.");
            return;
        }

        // Make sure vaults/config.yml carries its on/off switch.
        com.ixvenix.economy.vaults.VaultsMigration.addSwitch(
                new File(new File(getDataFolder(), "vaults"),
                        "config.yml"), getLogger());

        if (!VaultsModule.wanted(this)) {
            getLogger().info("Backpacks & Vaults are turned off in vaults/config.yml.");
            // Keep the commands, so players get a message rather than
            // "unknown command".
            vaultsOff("Backpacks aren't turned on on this server.");
            return;
        }

        // Any Throwable from construction or enable leaves vaults null, which onDisable and the
        // vaults() accessor treat as not running, and the commands switch to a paused message.
        try {
            vaults = new VaultsModule(this);
            vaults.enable();
        } catch (Throwable t) {
            getLogger().severe("Backpacks & Vaults couldn't start: " + t);
            vaults = null;
            vaultsOff("Backpacks couldn't start. Please tell staff.");
        }
    }

    /**
     * Stand the backpack commands down, but keep their names.
     *
     * @param why a reason to show, or null to hand the command over to the
     *            BotchedVaults plugin if it is the one still running
     */
    private void vaultsOff(String why) {
        // Commands absent from plugin.yml give null and are skipped. The lambdas capture why and
        // the name c, so each command keeps its own behaviour.
        for (String c : new String[] { "backpack", "clanvault", "bvaults" }) {
            PluginCommand cmd = getCommand(c);
            if (cmd == null) continue;

            cmd.setExecutor((sender, command, label, args) -> {
                // With a null reason, the call goes to the "botchedvaults:"-prefixed command if it
                // is still registered. If not, the generic paused message is sent instead.
                if (why == null) {
                    // The old plugin kept its names in another namespace; hand
                    // the command over to it rather than apologise.
                    org.bukkit.command.Command theirs =
                            getServer().getCommandMap().getCommand("botchedvaults:" + c);
                    if (theirs != null) {
                        return theirs.execute(sender, label, args);
                    }
                }
                sender.sendMessage(net.kyori.adventure.text.Component.text(
                        why != null ? why
                                : "Backpacks are paused while the server finishes updating.",
                        net.kyori.adventure.text.format.NamedTextColor.RED));
                // Returning true stops the server from printing the command's usage text after the
                // message.
                return true;
            });
            cmd.setTabCompleter((sender, command, label, args) -> {
                if (why == null) {
                    org.bukkit.command.Command theirs =
                            getServer().getCommandMap().getCommand("botchedvaults:" + c);
                    if (theirs != null) {
                        return theirs.tabComplete(sender, label, args);
                    }
                }
                // An empty list offers no completions, rather than leaving the server to suggest
                // anything itself.
                return java.util.List.of();
            });
        }
    }

    /** Start the starter kit and the sell shop. */
    private void startLiteExtras() {
        // One try covers both, so if the kit fails the sell shop never starts. If the sell shop
        // fails, the kit stays registered.
        try {
            liteKit = new LiteKit(this);
            liteKit.load();
            register("bkit", liteKit);

            liteSell = new LiteSell(this);
            liteSell.load();
            register("bsell", liteSell);
            getServer().getPluginManager().registerEvents(liteSell, this);

            getLogger().info("Starter kit (" + liteKit.itemCount() + " items) and sell shop ("
                    + liteSell.priceCount() + " prices) ready.");
        } catch (Throwable t) {
            getLogger().severe("The starter kit or sell shop couldn't start: " + t);
        }
    }

    public LiteKit liteKit() { return liteKit; }
    public LiteSell liteSell() { return liteSell; }

    public Parts parts() { return parts; }

    /** The backpack and clan vault module, or null if it is not loaded. */
    public VaultsModule vaults() { return vaults; }

    /** The bank. */
    public BankManager bank() { return bank; }

    public BoardManager boards() { return boards; }

    /** The links to BotchedSkills and BotchedMobs; the clan vaults use its clan lookups. */
    public SuiteHooks hooks() { return hooks; }

    // ---- cross-plugin hooks --------------------------------------------

    /** Re-read which sibling plugins are present and wire up what needs wiring. */
    private void linkPlugins() {
        // Called on the first tick, after each reload and one tick after a relevant plugin enables
        // or disables, so it must stay safe to repeat.
        hooks.refresh();
        PapiBridge.check();
        // The expansion == null guard keeps repeat calls from registering a second expansion.
        // register() returning false leaves the field null, so a later call tries again.
        if (PapiBridge.available() && expansion == null) {
            try {
                EconomyExpansion ex = new EconomyExpansion(this, economy,
                        boards.placeholders());
                if (ex.register()) {
                    expansion = ex;
                    getLogger().info("PlaceholderAPI found: %botchedeconomy_...% placeholders are ready.");
                }
            } catch (Throwable t) {
                getLogger().warning("Could not register PlaceholderAPI placeholders: " + t);
            }
        }
        // Log the link only when something actually changes, so a healthy
        // server does not repeat itself after every plugin enable.
        java.util.List<String> linked = new java.util.ArrayList<>();
        if (hooks.hasSkills()) linked.add("BotchedSkills");
        if (hooks.hasMobs()) linked.add("BotchedMobs");
        if (PapiBridge.available()) linked.add("PlaceholderAPI");
        String summary = String.join(", ", linked);
        // With no linked plugins nothing is logged. The first non-empty summary always differs
        // from the initial "" and logs once. If the same plugins are found again, the summary
        // matches lastLinked and stays quiet; if one drops out, the shorter summary differs and
        // logs.
        if (!linked.isEmpty() && !summary.equals(lastLinked)) {
            lastLinked = summary;
            getLogger().info("Scoreboard placeholders linked to: "
                    + String.join(", ", linked) + ".");
        }
    }

    /**
     * Holds the last logged summary; starts empty so the first real link is reported.
     */
    private String lastLinked = "";

    private void unregisterExpansion() {
        if (expansion != null) {
            // Errors while unregistering are swallowed, so shutdown always carries on to the saves
            // that follow.
            try { ((EconomyExpansion) expansion).unregister(); } catch (Throwable ignored) {}
            expansion = null;
        }
    }

    // ---- scheduling ----------------------------------------------------

    private void applyTopOptions() {
        economy.setTopOptions(getConfig().getStringList("baltop.hidden-accounts"),
                Math.max(2L, getConfig().getLong("baltop.refresh-seconds", 10)) * 1000L);
    }

    private void scheduleTasks() {
        // Cancels earlier timers first, so calling this again from reloadEverything replaces them
        // rather than running two sets.
        if (autosave != null) autosave.cancel();
        if (topRefresh != null) topRefresh.cancel();

        // Seconds are clamped to at least 10 and turned into ticks at 20 per second: the default
        // 60 gives 1200 ticks, and a configured 3 becomes 10, or 200 ticks.
        long ticks = Math.max(10L, getConfig().getLong("storage.autosave-seconds", 60)) * 20L;
        // The bank is saved on the same beat.
        autosave = getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            economy.snapshot(rotateBytes());
            prefs.saveIfDirty();
            if (bank != null) bank.saveIfDirty();
        }, ticks, ticks);

        // Clamped to at least 2 seconds, so the default 10 gives 200 ticks; the first refresh
        // comes 20 ticks after scheduling.
        long top = Math.max(2L, getConfig().getLong("baltop.refresh-seconds", 10)) * 20L;
        topRefresh = getServer().getScheduler().runTaskTimerAsynchronously(this,
                economy::refreshBoards, 20L, top);
    }

    /** The journal rotation threshold, in bytes. */
    private long rotateBytes() {
        // The megabyte setting is clamped to at least 1: the default 5 gives 5 × 1024 × 1024 =
        // 5,242,880 bytes.
        return Math.max(1L, getConfig().getLong("storage.journal-rotate-mb", 5)) * 1024L * 1024L;
    }

    // ---- config --------------------------------------------------------

    /**
     * Drop the old vault.enabled setting, bring in the vault section's
     * comments from the bundled config and tell the admin about
     * vault.register-as-economy.
     */
    private void replaceOldVaultSetting() {
        // Passing true checks only the saved file, not the bundled defaults, so this runs once,
        // while the old key is actually present.
        if (!getConfig().contains("vault.enabled", true)) return;

        // Setting null removes the key. Its old value isn't carried over to
        // vault.register-as-economy, which stays off unless the admin sets it.
        getConfig().set("vault.enabled", null);
        java.io.InputStream in = getResource("config.yml");
        if (in != null) {
            org.bukkit.configuration.file.YamlConfiguration def =
                    org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(
                            new java.io.InputStreamReader(in,
                                    java.nio.charset.StandardCharsets.UTF_8));
            getConfig().setComments("vault", def.getComments("vault"));
        }
        saveConfig();

        getLogger().info("vault.enabled was replaced by vault.register-as-economy, "
                + "which is off by default, so BotchedEconomy no longer takes over "
                + "other economies through Vault. Set it to true if you want "
                + "BotchedEconomy to be the server's main Vault economy.");
    }

    /**
     * Write any key the bundled defaults have that the saved config lacks.
     * User values are never touched.
     */
    private void addMissingConfig() {
        java.io.InputStream in = getResource("config.yml");
        if (in == null) return;
        org.bukkit.configuration.file.YamlConfiguration def =
                org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(
                        new java.io.InputStreamReader(in,
                                java.nio.charset.StandardCharsets.UTF_8));
        int added = 0;
        // Deep keys include both sections and leaves. Sections are skipped, so only leaf values
        // are copied; a section missing from the file still appears, because its leaves are set by
        // full path.
        for (String key : def.getKeys(true)) {
            // Currencies are left as configured.
            if (key.equals("currencies") || key.startsWith("currencies.")) continue;
            // Passing true ignores the defaults attached from the jar; without it every bundled
            // key would look present and nothing would ever be added.
            if (def.isConfigurationSection(key) || getConfig().contains(key, true)) continue;
            getConfig().set(key, def.get(key));
            java.util.List<String> c = def.getComments(key);
            if (!c.isEmpty()) getConfig().setComments(key, c);
            // Bring the top-level section's comments along if it has none yet.
            String parent = key.contains(".") ? key.substring(0, key.indexOf('.')) : null;
            if (parent != null && getConfig().getComments(parent).isEmpty()
                    && !def.getComments(parent).isEmpty()) {
                getConfig().setComments(parent, def.getComments(parent));
            }
            added++;
        }
        // The file is only rewritten when something was added, so an up-to-date config is left
        // untouched.
        if (added > 0) {
            saveConfig();
            getLogger().info("Added " + added + " new setting(s) to config.yml.");
        }
    }

    /**
     * The same object serves as executor and tab completer. A name missing from plugin.yml is
     * logged as severe and the command is skipped, not treated as fatal.
     */
    private void register(String name, org.bukkit.command.TabExecutor executor) {
        PluginCommand cmd = getCommand(name);
        if (cmd == null) {
            getLogger().severe("Command /" + name + " is missing from plugin.yml");
            return;
        }
        cmd.setExecutor(executor);
        cmd.setTabCompleter(executor);
    }

    // ---- listeners -----------------------------------------------------

    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        boolean created = economy.createAccount(
                event.getPlayer().getUniqueId(), event.getPlayer().getName());
        if (created && getConfig().getBoolean("debug", false)) {
            getLogger().info("Created account for " + event.getPlayer().getName());
        }
        // Welcome back a moment later, once the player has settled in.
        getServer().getScheduler().runTaskLater(this, () -> {
            if (event.getPlayer().isOnline()) pay.welcomeBack(event.getPlayer());
        }, 40L);
    }

    /**
     * MONITOR runs after every other handler, so the pay state is dropped last.
     */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        pay.forget(event.getPlayer().getUniqueId());
    }

    /** A suite plugin appearing mid-session is hooked in straight away. */
    @org.bukkit.event.EventHandler
    public void onPluginEnable(org.bukkit.event.server.PluginEnableEvent event) {
        String n = event.getPlugin().getName();
        // Deferred a tick so the enabling plugin has finished setting itself up before linkPlugins
        // asks about it.
        if (n.equals("BotchedSkills") || n.equals("BotchedMobs")
                || n.equals("PlaceholderAPI")) {
            // Next tick: let the plugin finish enabling before asking after it.
            getServer().getScheduler().runTask(this, this::linkPlugins);
        }
        // A BotchedHub that does not place the bank lot leaves the site to us.
        if (n.equals("BotchedHub") && !hubPlacesBank()) {
            // Waits 20 ticks before placing the site itself when the newly enabled hub won't place
            // the bank lot.
            getServer().getScheduler().runTaskLater(this,
                    () -> refreshBankSite(null), 20L);
        }
    }

    /** Whether BotchedHub is enabled and offers a bank lot. */
    private boolean hubPlacesBank() {
        org.bukkit.plugin.Plugin hub = getServer().getPluginManager().getPlugin("BotchedHub");
        if (hub == null || !hub.isEnabled()) return false;
        try {
            // The hub counts as placing the bank when its class has a public no-argument bankLot
            // method; its result is never called here.
            hub.getClass().getMethod("bankLot");
            return true;
        } catch (NoSuchMethodException e) {
            return false;        // an older Hub
        }
    }

    @org.bukkit.event.EventHandler
    public void onPluginDisable(org.bukkit.event.server.PluginDisableEvent event) {
        String n = event.getPlugin().getName();
        // Nothing to re-link while we are disabling too.
        if (!isEnabled()) return;
        if (n.equals("BotchedSkills") || n.equals("BotchedMobs")
                || n.equals("PlaceholderAPI")) {
            // The expansion goes with PlaceholderAPI.
            if (n.equals("PlaceholderAPI")) expansion = null;
            getServer().getScheduler().runTask(this, this::linkPlugins);
        }
    }
}
