/*
 * Adapts the Vault Economy interface onto EconomyService. It always uses the service's default
 * currency and one balance per player, and every world-specific overload forwards to its
 * world-less form. Incoming doubles are checked and converted to BigDecimal by amount(), and
 * players resolve to a UUID through the two account() methods. withdraw and deposit turn the
 * service's TransactionResult back into an EconomyResponse, with refusal statuses mapped to
 * readable text by why(). The read-only calls (hasAccount, getBalance, has) only look accounts up,
 * while withdrawals, deposits and createPlayerAccount create an account for a player who has a
 * UUID.
 */
package com.ixvenix.economy.hook;

import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.api.TransactionResult;
import com.ixvenix.economy.core.EconomyService;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Vault's {@link Economy} over our {@link EconomyService}. Amounts are BigDecimal
 * inside; Vault only ever hears about the doubles its interface uses. Pure
 * delegation - the money handling lives in the service.
 */
public final class VaultBridge implements Economy {

    private final EconomyService eco;
    /**
     * Asked on every isEnabled() call rather than cached, so Vault always sees whatever the
     * supplier reports at that moment.
     */
    private final BooleanSupplier enabled;

    public VaultBridge(EconomyService eco, BooleanSupplier enabled) {
        this.eco = eco;
        this.enabled = enabled;
    }

    /**
     * Looked up on each call instead of stored, so every operation follows whatever the service
     * currently reports as its default currency.
     */
    private Currency currency() { return eco.defaultCurrency(); }

    /** An amount to feed the service: finite, non-negative, and inside the hard ceiling. Empty = Vault sent us garbage, which we answer with FAILURE, not an exception. */
    static Optional<BigDecimal> amount(double value) {
        // NaN, both infinities and negatives are rejected here. BigDecimal.valueOf goes through
        // Double.toString, so 0.1 becomes exactly 0.1 rather than the long binary expansion that
        // new BigDecimal(0.1) would give.
        if (!Double.isFinite(value) || value < 0) return Optional.empty();
        BigDecimal b = BigDecimal.valueOf(value);
        // The ceiling is inclusive: a value equal to HARD_MAX is accepted, and only values
        // strictly above it are refused.
        return b.compareTo(EconomyService.HARD_MAX) > 0 ? Optional.empty() : Optional.of(b);
    }

    /**
     * Balances become doubles only at this boundary, so very large or very precise BigDecimal
     * balances can lose precision when Vault reads them.
     */
    private double balanceOf(UUID id) { return eco.balance(id, currency().id()).doubleValue(); }

    // ---- account resolution: Vault may hand us an OfflinePlayer or a raw name; both end up as a UUID ----

    /** Our identity for an OfflinePlayer, creating its account if it has none yet. */
    private UUID account(OfflinePlayer p) {
        // A null player resolves to null, which withdraw and deposit turn into a "no account"
        // FAILURE.
        if (p == null) return null;
        UUID id = p.getUniqueId();
        // An account is created only when the UUID is non-null and unknown; an existing account is
        // never re-created or renamed here.
        if (id != null && !eco.hasAccount(id)) {
            String name = p.getName();
            // A missing or blank name falls back to the UUID's string form, so the new account
            // always gets some display name.
            eco.createAccount(id, name == null || name.isBlank() ? id.toString() : name);
        }
        return id;
    }

    /** Our identity for a raw name: a known account, else a player the server has cached. */
    private UUID account(String name) {
        if (name == null || name.isBlank()) return null;
        // An account the service already knows wins over the server cache, so a name that has an
        // account never reaches Bukkit.
        Optional<UUID> known = eco.findAccount(name);
        if (known.isPresent()) return known.get();
        // Only the server's cached profiles are consulted, so a name the server has never seen
        // yields null. A cached player without an account gets one through the OfflinePlayer
        // overload.
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached == null ? null : account(cached);
    }

    // ---- the moves ----

    private EconomyResponse fail(double amount, UUID id, String why) {
        // Reports zero moved and, when the player is known, their current balance, so callers that
        // read the response balance still get a real number on failure.
        return new EconomyResponse(0, id == null ? 0 : balanceOf(id), ResponseType.FAILURE, why);
    }

    private EconomyResponse withdraw(UUID id, double raw) {
        // Order matters here: identity first, then amount validity, then the zero shortcut, so a
        // null id never reaches balanceOf.
        if (id == null) return fail(raw, null, "That player has no account.");
        Optional<BigDecimal> amt = amount(raw);
        if (amt.isEmpty()) return fail(raw, id, "Invalid amount.");
        // A zero withdrawal succeeds without calling the service at all and reports the unchanged
        // balance.
        if (amt.get().signum() == 0) return new EconomyResponse(0, balanceOf(id), ResponseType.SUCCESS, null);
        TransactionResult r = eco.withdraw(id, currency().id(), amt.get(), "Vault");
        // On success, both the moved amount and the resulting balance come from the service's
        // result rather than from the requested amount.
        return r.success()
                ? new EconomyResponse(r.amount().doubleValue(), r.balance().doubleValue(), ResponseType.SUCCESS, null)
                : new EconomyResponse(0, r.balance().doubleValue(), ResponseType.FAILURE, why(r));
    }

    /**
     * Mirrors withdraw step for step and differs only in the service call, so any change to
     * validation belongs in both.
     */
    private EconomyResponse deposit(UUID id, double raw) {
        if (id == null) return fail(raw, null, "That player has no account.");
        Optional<BigDecimal> amt = amount(raw);
        if (amt.isEmpty()) return fail(raw, id, "Invalid amount.");
        if (amt.get().signum() == 0) return new EconomyResponse(0, balanceOf(id), ResponseType.SUCCESS, null);
        TransactionResult r = eco.deposit(id, currency().id(), amt.get(), "Vault");
        return r.success()
                ? new EconomyResponse(r.amount().doubleValue(), r.balance().doubleValue(), ResponseType.SUCCESS, null)
                : new EconomyResponse(0, r.balance().doubleValue(), ResponseType.FAILURE, why(r));
    }

    private static String why(TransactionResult r) {
        // Turns each refusal status into a sentence for the response's error message. Any unlisted
        // status falls to default, which includes the raw status name so it can still be
        // identified.
        return switch (r.status()) {
            case INSUFFICIENT_FUNDS -> "Not enough money.";
            case MAX_BALANCE -> "That would go over the maximum balance.";
            case INVALID_AMOUNT -> "Invalid amount.";
            case NO_ACCOUNT -> "That player has no account.";
            case CANCELLED -> "The payment was cancelled.";
            case STORAGE_ERROR -> "The economy couldn't save; nothing was changed.";
            default -> "The economy refused this (" + r.status() + ").";
        };
    }

    private boolean has(UUID id, double raw) {
        Optional<BigDecimal> amt = amount(raw);
        // The short-circuit order means an unknown player or an invalid amount answers false
        // without asking the service.
        return id != null && amt.isPresent() && eco.has(id, currency().id(), amt.get());
    }

    // ---- Economy contract ----

    @Override public boolean isEnabled() { return enabled.getAsBoolean(); }
    @Override public String getName() { return "BotchedEconomy"; }
    @Override public boolean hasBankSupport() { return false; }      // we don't fake banks

    /** Decimal places taken from the default currency, not hardcoded. */
    @Override public int fractionalDigits() { return currency().decimals(); }

    /** Rendered by the service for the default currency. */
    @Override public String format(double amount) {
        // Non-finite amounts render as "?" because BigDecimal.valueOf throws NumberFormatException
        // on NaN or infinity.
        return Double.isFinite(amount) ? eco.format(currency().id(), BigDecimal.valueOf(amount)) : "?";
    }
    @Override public String currencyNamePlural() { return currency().plural(); }
    @Override public String currencyNameSingular() { return currency().singular(); }

    /** Probe - does NOT create (deprecated string form: we can't know it's a real name). */
    @Override public boolean hasAccount(String playerName) {
        return eco.findAccount(playerName).isPresent();
    }
    /** Probe - does NOT create. */
    @Override public boolean hasAccount(OfflinePlayer player) {
        return player != null && eco.hasAccount(player.getUniqueId());
    }
    /**
     * World names are ignored throughout: every world shares the one balance, so each world
     * overload simply forwards.
     */
    @Override public boolean hasAccount(String playerName, String worldName) { return hasAccount(playerName); }
    @Override public boolean hasAccount(OfflinePlayer player, String worldName) { return hasAccount(player); }

    @Override public double getBalance(String playerName) {
        // A name without an account reads as 0. Unlike withdrawPlayer and depositPlayer, this
        // neither creates an account nor checks the server cache.
        UUID id = eco.findAccount(playerName).orElse(null);
        return id == null ? 0 : balanceOf(id);
    }
    @Override public double getBalance(OfflinePlayer player) {
        // The UUID goes straight to the service without checking or creating the account; what an
        // unknown UUID returns is decided by EconomyService.
        return player == null ? 0 : balanceOf(player.getUniqueId());
    }
    @Override public double getBalance(String playerName, String world) { return getBalance(playerName); }
    @Override public double getBalance(OfflinePlayer player, String world) { return getBalance(player); }

    @Override public boolean has(String playerName, double amount) {
        return has(eco.findAccount(playerName).orElse(null), amount);
    }
    @Override public boolean has(OfflinePlayer player, double amount) {
        return player != null && has(player.getUniqueId(), amount);
    }
    @Override public boolean has(String playerName, String worldName, double amount) { return has(playerName, amount); }
    @Override public boolean has(OfflinePlayer player, String worldName, double amount) { return has(player, amount); }

    @Override public EconomyResponse withdrawPlayer(String playerName, double amount) {
        // Name-based calls may create an account for a cached player before withdrawing, so even a
        // refused withdrawal can leave a newly created account behind.
        return withdraw(account(playerName), amount);
    }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return withdraw(account(player), amount);       // real player = UUID, always
    }
    @Override public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
        return withdrawPlayer(playerName, amount);
    }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) {
        return withdrawPlayer(player, amount);
    }

    @Override public EconomyResponse depositPlayer(String playerName, double amount) {
        // Uses the same resolution as withdrawPlayer: a known account or a cached player, and
        // anything else fails with "That player has no account."
        return deposit(account(playerName), amount);
    }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return deposit(account(player), amount);
    }
    @Override public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
        return depositPlayer(playerName, amount);
    }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) {
        return depositPlayer(player, amount);
    }

    @Override public boolean createPlayerAccount(String playerName) {
        // Returns true both when the account already existed and when it was just created; false
        // only when no UUID could be found.
        return account(playerName) != null;
    }
    @Override public boolean createPlayerAccount(OfflinePlayer player) {
        return account(player) != null;
    }
    @Override public boolean createPlayerAccount(String playerName, String worldName) {
        return createPlayerAccount(playerName);
    }
    @Override public boolean createPlayerAccount(OfflinePlayer player, String worldName) {
        return createPlayerAccount(player);
    }

    // ---- banks: none. Answer NOT_IMPLEMENTED, never throw. ----

    private static EconomyResponse noBanks() {
        // Zero amount and balance with NOT_IMPLEMENTED let callers detect the missing feature from
        // the response type instead of catching an exception.
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED, "BotchedEconomy doesn't offer Vault banks.");
    }
    @Override public EconomyResponse createBank(String n, String p) { return noBanks(); }
    @Override public EconomyResponse createBank(String n, OfflinePlayer p) { return noBanks(); }
    @Override public EconomyResponse deleteBank(String n) { return noBanks(); }
    @Override public EconomyResponse bankBalance(String n) { return noBanks(); }
    @Override public EconomyResponse bankHas(String n, double a) { return noBanks(); }
    @Override public EconomyResponse bankWithdraw(String n, double a) { return noBanks(); }
    @Override public EconomyResponse bankDeposit(String n, double a) { return noBanks(); }
    @Override public EconomyResponse isBankOwner(String n, String p) { return noBanks(); }
    @Override public EconomyResponse isBankOwner(String n, OfflinePlayer p) { return noBanks(); }
    @Override public EconomyResponse isBankMember(String n, String p) { return noBanks(); }
    @Override public EconomyResponse isBankMember(String n, OfflinePlayer p) { return noBanks(); }
    /**
     * Returns an empty list rather than null, consistent with hasBankSupport returning false.
     */
    @Override public List<String> getBanks() { return Collections.emptyList(); }
}
