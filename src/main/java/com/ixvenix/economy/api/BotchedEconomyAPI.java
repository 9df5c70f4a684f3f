/*
 * Defines the contract other plugins use to read and move money, published through Bukkit's
 * services manager so callers never build an implementation themselves. The static get and find
 * methods look up whichever provider is registered. Accounts are addressed by UUID and currencies
 * by string id, and amounts are BigDecimal. Every money-moving call reports its outcome as a
 * TransactionResult holding a status and the resulting balance. A few default methods give
 * fallbacks, so an implementation only has to supply the core lookups, transactions, formatting
 * and parsing.
 */
package com.ixvenix.economy.api;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The public API of BotchedEconomy, registered as a Bukkit service. Any {@code UUID} is an account.
 * Every money-moving method returns a {@link TransactionResult}; amounts are {@code BigDecimal}.
 */
public interface BotchedEconomyAPI {

    /** The registered services-manager lookup. */
    static BotchedEconomyAPI get() {
        // Fails fast with an IllegalStateException when no provider is registered. Callers that
        // must keep working without the economy should use find() instead.
        return find().orElseThrow(() -> new IllegalStateException("BotchedEconomy is not enabled"));
    }

    static Optional<BotchedEconomyAPI> find() {
        // getRegistration returns null when nothing registered this interface, so the null check
        // is what turns an absent economy into an empty Optional.
        RegisteredServiceProvider<BotchedEconomyAPI> rsp =
                Bukkit.getServicesManager().getRegistration(BotchedEconomyAPI.class);
        return rsp == null ? Optional.empty() : Optional.of(rsp.getProvider());
    }

    // ------------------------------------------------------------------
    // Currencies
    // ------------------------------------------------------------------

    /** The default currency. */
    Currency defaultCurrency();

    /** Every defined currency. */
    Collection<Currency> currencies();

    /** A currency by id, or empty if it isn't defined. */
    Optional<Currency> currency(String id);

    // ------------------------------------------------------------------
    // Accounts
    // ------------------------------------------------------------------

    /** Whether an account exists. */
    boolean hasAccount(UUID account);

    /** Create an account if it doesn't exist. Returns true if created. */
    boolean createAccount(UUID account, String name);

    /** The remembered name for an account. */
    Optional<String> accountName(UUID account);

    /** An account by name, or empty. */
    Optional<UUID> findAccount(String name);

    // ------------------------------------------------------------------
    // Balances
    // ------------------------------------------------------------------

    /** An account's balance in a currency. */
    BigDecimal balance(UUID account, String currency);

    /** Convenience: the default currency. */
    default BigDecimal balance(UUID account) {
        // Passes null as the currency id. Every implementation of balance(UUID, String) therefore
        // has to read a null currency as the default one for this overload to work.
        return balance(account, null);
    }

    /** Whether an account can cover {@code amount} in {@code currency}. */
    boolean has(UUID account, String currency, BigDecimal amount);

    // ------------------------------------------------------------------
    // Transactions (each returns a TransactionResult)
    // ------------------------------------------------------------------

    TransactionResult deposit(UUID account, String currency, BigDecimal amount, String reason);

    /**
     * Like the other money-moving calls, failure is reported through the result's status rather
     * than an exception. Callers must check success() before assuming the balance moved.
     */
    TransactionResult withdraw(UUID account, String currency, BigDecimal amount, String reason);

    /**
     * The returned balance field carries the account's balance after the operation, so callers can
     * show it without a second balance() lookup.
     */
    TransactionResult set(UUID account, String currency, BigDecimal amount, String reason);

    /** Move funds between two accounts. */
    TransactionResult transfer(UUID from, UUID to, String currency, BigDecimal amount, String reason);

    // ------------------------------------------------------------------
    // Ranking
    // ------------------------------------------------------------------

    /** Top {@code limit} accounts by balance in a currency, starting at {@code offset}. */
    List<BalanceEntry> top(String currency, int offset, int limit);

    // ------------------------------------------------------------------
    // Formatting
    // ------------------------------------------------------------------

    /** A full human-readable amount in a currency. */
    String format(String currency, BigDecimal amount);

    /** A compact amount; by default the same as {@link #format}. */
    default String formatShort(String currency, BigDecimal amount) {
        // Implementations without a compact style inherit the full format unchanged.
        return format(currency, amount);
    }

    /** Parse a human amount in a currency; empty if it isn't a valid amount. */
    Optional<BigDecimal> parse(String currency, String text);

    // ------------------------------------------------------------------
    // Ranking helpers
    // ------------------------------------------------------------------

    /** Rank by balance in a currency, or -1 if unknown. */
    default int rank(UUID account, String currency) {
        // Unless an implementation overrides this, every account reports -1, so callers must treat
        // -1 as "no rank available" rather than a position.
        return -1;
    }

    /** Total circulation in a currency. */
    default BigDecimal circulation(String currency) {
        // Without an override, circulation reads as zero for every currency, including unknown
        // ids.
        return BigDecimal.ZERO;
    }
}
