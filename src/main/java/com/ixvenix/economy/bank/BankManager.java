/*
 * Keeps per-player bank vaults as ordinary core accounts and tracks interest timers beside them.
 * Deposit and withdraw run a core transfer between the player's account and a vault account whose
 * UUID is recomputed from the player's UUID each time. On success they update the in-memory State
 * map and raise the dirty flag. The read methods ready, earningOn, untilNext and lifetime only
 * read that map. load replaces the map from the YAML file and saveNow writes it back, so load must
 * run before any deposit or withdraw, because its clear discards state changed earlier.
 */
package com.ixvenix.economy.bank;

import com.ixvenix.economy.BotchedEconomyPlugin;
import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.api.TransactionResult;
import com.ixvenix.economy.api.TransactionStatus;
import com.ixvenix.economy.core.EconomyService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Bank vaults.
 *
 * <p>A player's vault is a core account keyed at a deterministic UUID derived
 * from the player's UUID. Deposit and withdraw are core transfers between the
 * player's wallet and that vault account.
 *
 * <p>Interest accrues to each player's personal timer over their low-water
 * mark: the lowest vault balance observed since the last settlement. Mark
 * updates piggyback on deposit/withdraw instead of a scan. The timers persist
 * to data/bank.yml in the plugin's data folder.
 */
public final class BankManager {

    /** Mutable per-player interest state. */
    static final class State {
        /**
         * Wall-clock millis; deposit restarts the timer when this is zero or negative, and
         * untilNext treats such values as no timer running.
         */
        long lastClaim;           // millis of last settlement; 0 = never
        /**
         * Only deposit (on a timer restart) sets this upward; withdraw can only lower it.
         */
        BigDecimal low = BigDecimal.ZERO;    // lowest vault balance since settlement
        /**
         * Round-tripped through the YAML file as a plain decimal string and returned by lifetime.
         */
        BigDecimal earned = BigDecimal.ZERO; // lifetime interest (informational)
    }

    private final BotchedEconomyPlugin plugin;
    private final EconomyService eco;
    private final File file;
    private final Map<UUID, State> states = new ConcurrentHashMap<>();
    /**
     * Volatile so saveIfDirty on another thread sees the flag; it is cleared only after a write
     * succeeds.
     */
    private volatile boolean dirty;

    public BankManager(BotchedEconomyPlugin plugin, EconomyService eco) {
        this.plugin = plugin;
        this.eco = eco;
        this.file = new File(plugin.getDataFolder(), "data/bank.yml");
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("bank.enabled", true);
    }

    /** The bank currency: bank.currency if set, else the server default. */
    public Currency currency() {
        String id = plugin.getConfig().getString("bank.currency", "");
        // A blank setting becomes a null lookup; any lookup that comes back empty, such as an
        // unregistered id, falls back to the default currency.
        return eco.currency(id == null || id.isBlank() ? null : id).orElse(eco.defaultCurrency());
    }

    public double ratePercent() {
        // Interest is not paid: deposits are safekeeping. Hardcoded 0.
        return 0;
    }

    public long periodMs() {
        // Hours are clamped to at least 1 before scaling: 0 or -5 gives 3,600,000 ms, and the
        // default 24 gives 86,400,000 ms.
        return Math.max(1, plugin.getConfig().getLong("bank.interest.period-hours", 24)) * 3_600_000L;
    }

    public int maxSaved() {
        return Math.max(1, plugin.getConfig().getInt("bank.interest.max-saved-periods", 1));
    }

    public BigDecimal capPerPeriod() {
        // Negative settings clamp to 0; the value passes through a double, so the default becomes
        // 10000.0.
        return BigDecimal.valueOf(Math.max(0, plugin.getConfig().getDouble("bank.interest.max-per-period", 10_000)));
    }

    public BigDecimal minimumToEarn() {
        return BigDecimal.valueOf(Math.max(0, plugin.getConfig().getDouble("bank.interest.minimum-balance", 100)));
    }

    public BigDecimal maxStored() {
        // Zero means unlimited: deposit only checks the cap when this is positive.
        return BigDecimal.valueOf(Math.max(0, plugin.getConfig().getDouble("bank.max-stored", 0)));
    }

    public boolean requireBanker() {
        return plugin.getConfig().getBoolean("bank.require-banker", true);
    }

    /** Deterministic vault account for a player — no table needed to find it. */
    public static UUID vaultAccount(UUID player) {
        // nameUUIDFromBytes builds a name-based (MD5, type 3) UUID, so the same player always maps
        // to the same vault across restarts.
        return UUID.nameUUIDFromBytes(("botchedeconomy:bank:" + player).getBytes(StandardCharsets.UTF_8));
    }

    private UUID ensure(Player p) {
        eco.createAccount(p.getUniqueId(), p.getName());
        UUID id = vaultAccount(p.getUniqueId());
        // The vault is created on first use with a "#bank-" label so the transfers below have a
        // target.
        if (!eco.hasAccount(id)) {
            eco.createAccount(id, "#bank-" + p.getName());
        }
        return id;
    }

    public BigDecimal stored(UUID player) {
        UUID id = vaultAccount(player);
        // Reports zero without creating the vault, unlike ensure.
        return eco.hasAccount(id) ? eco.balance(id, currency().id()) : BigDecimal.ZERO;
    }

    public BigDecimal wallet(UUID player) {
        return eco.balance(player, currency().id());
    }

    private State state(UUID player) {
        return states.computeIfAbsent(player, k -> new State());
    }

    // ---- deposit / withdraw ----------------------------------------------

    public TransactionResult deposit(Player p, BigDecimal amount) {
        Currency c = currency();
        UUID vault = ensure(p);
        BigDecimal before = eco.balance(vault, c.id());
        BigDecimal max = maxStored();
        // The cap uses the balance read before the transfer: max 1000, before 900, amount 200
        // gives 1100 > 1000, so MAX_BALANCE is returned carrying 900 and nothing moves.
        if (max.signum() > 0 && before.add(amount).compareTo(max) > 0) {
            return new TransactionResult(TransactionStatus.MAX_BALANCE, amount, before);
        }
        TransactionResult r = eco.transfer(p.getUniqueId(), vault, c.id(), amount, "bank deposit");
        if (r.success()) {
            State s = state(p.getUniqueId());
            // Re-read from the core rather than computed as before plus amount.
            BigDecimal after = eco.balance(vault, c.id());
            // Only a first deposit or a refill from empty resets the mark; otherwise a deposit
            // leaves low unchanged, so with low 100, depositing 500 keeps low at 100 until the
            // next restart.
            if (s.lastClaim <= 0 || before.signum() <= 0) {
                // First deposit (or refill from empty): start the timer now.
                s.lastClaim = System.currentTimeMillis();
                s.low = after;
            }
            dirty = true;
        }
        return r;
    }

    public TransactionResult withdraw(Player p, BigDecimal amount) {
        Currency c = currency();
        UUID vault = ensure(p);
        TransactionResult r = eco.transfer(vault, p.getUniqueId(), c.id(), amount, "bank withdraw");
        if (r.success()) {
            State s = state(p.getUniqueId());
            BigDecimal after = eco.balance(vault, c.id());
            // Compares against the stored mark and only ever lowers it.
            if (after.compareTo(s.low) < 0) {
                s.low = after;   // withdrawals pull the mark down — no riding a peak
            }
            dirty = true;
        }
        return r;
    }

    // ---- interest --------------------------------------------------------

    public BigDecimal ready(UUID player) {
        State s = states.get(player);
        // Players with no recorded state have never deposited since load, so nothing is computed.
        if (s == null) {
            return BigDecimal.ZERO;
        }
        // Passes wall-clock now and lastClaim, with the configured period length and saved-period
        // limit.
        int periods = Interest.periodsReady(s.lastClaim, System.currentTimeMillis(), periodMs(), maxSaved());
        // Withdrawals between settlements can pull the current vault below the
        // observed floor — the lower of the two is what was genuinely there.
        BigDecimal earning = s.low.min(stored(player));
        // Passes ratePercent, which is always 0, plus the currency's decimal places for rounding.
        return Interest.amount(earning, ratePercent(), capPerPeriod(), minimumToEarn(), periods, currency().decimals());
    }

    /** Milliseconds until the first period becomes claimable; -1 if no timer is running. */
    public long untilNext(UUID player) {
        State s = states.get(player);
        if (s == null || s.lastClaim <= 0) {
            return -1;
        }
        long next = s.lastClaim + periodMs();
        // Clamped at zero once the period has passed: lastClaim T, 24 h period, now T+25 h gives
        // 0.
        return Math.max(0, next - System.currentTimeMillis());
    }

    public BigDecimal earningOn(UUID player) {
        State s = states.get(player);
        // Same floor as ready: the lower of the mark and the current vault balance.
        return s == null ? BigDecimal.ZERO : s.low.min(stored(player));
    }

    public BigDecimal lifetime(UUID player) {
        State s = states.get(player);
        return s == null ? BigDecimal.ZERO : s.earned;
    }

    public enum Claim { PAID, NOT_READY, NOTHING_EARNED, FAILED }

    public record ClaimResult(Claim outcome, BigDecimal amount) { }

    public ClaimResult collect(Player p) {
        // Interest is a hardcoded 0: there is never anything to claim,
        // so this is a no-op. Deposits are safekeeping.
        return new ClaimResult(Claim.NOTHING_EARNED, BigDecimal.ZERO);
    }

    // ---- persistence -----------------------------------------------------

    public void load() {
        // Cleared first, so a missing file or a missing players section leaves an empty map.
        states.clear();
        if (!file.exists()) {
            return;
        }
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection sec = y.getConfigurationSection("players");
        if (sec == null) {
            return;
        }
        for (String key : sec.getKeys(false)) {
            try {
                // A key that is not a valid UUID throws IllegalArgumentException and is skipped
                // with a warning; parse never throws.
                UUID id = UUID.fromString(key);
                State s = new State();
                s.lastClaim = sec.getLong(key + ".last-claim", 0);
                s.low = parse(sec.getString(key + ".low", "0"));
                s.earned = parse(sec.getString(key + ".earned", "0"));
                states.put(id, s);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Skipped a broken entry in data/bank.yml: " + key);
            }
        }
    }

    private static BigDecimal parse(String s) {
        try {
            // Null reads as 0 and whitespace is trimmed, so " 12.50 " gives 12.50; negatives clamp
            // to 0 and unparseable text gives 0.
            BigDecimal b = new BigDecimal(s == null ? "0" : s.trim());
            return b.signum() < 0 ? BigDecimal.ZERO : b;
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** Flushes only when state changed since the last save. */
    public void saveIfDirty() {
        if (dirty) {
            saveNow();
        }
    }

    /**
     * Synchronized so concurrent saves never share the temporary file; the whole map is written
     * every time.
     */
    public synchronized void saveNow() {
        YamlConfiguration y = new YamlConfiguration();
        y.options().setHeader(java.util.List.of(
                "BotchedEconomy bank vault interest timers. Balances themselves are in balances.dat."));
        // Lowered before the copy, so a change made while saving raises it again and is saved next
        // time.
        dirty = false;
        // Iteration over the ConcurrentHashMap is weakly consistent, so entries added during the
        // save may or may not be included.
        states.forEach((id, s) -> {
            String k = "players." + id;
            y.set(k + ".last-claim", s.lastClaim);
            // Stored as exact decimal strings rather than YAML floats, so parse restores them
            // without rounding.
            y.set(k + ".low", s.low.toPlainString());
            y.set(k + ".earned", s.earned.toPlainString());
        });
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Writing to a sibling .tmp and then renaming means a crash mid-write leaves the
            // previous file intact.
            File tmp = new File(file.getPath() + ".tmp");
            y.save(tmp);
            java.nio.file.Files.move(tmp.toPath(), file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (java.io.IOException e) {
            // AtomicMoveNotSupportedException is an IOException, so filesystems without atomic
            // rename end up here and write the file in place.
            try {
                y.save(file);       // non-atomic fallback
            } catch (java.io.IOException e2) {
                // dirty is raised again, so the next saveIfDirty tries again.
                dirty = true;
                plugin.getLogger().log(java.util.logging.Level.WARNING, "Could not save data/bank.yml", e2);
            }
        }
    }
}
