/*
 * Looks the economy API up on every call, so purchases and prizes work or fail according to
 * whether it is present at that moment. A withdraw or deposit first rejects bad amounts, then
 * resolves the currency, moves the money, and folds the API's result into a MoneyResult; format
 * falls back to plain number formatting when the API is absent. With useVault(true), Vault's
 * economy stands in for an absent API (one currency, so every name means its default).
 */
package com.ixvenix.common.money;

import com.ixvenix.economy.api.BotchedEconomyAPI;
import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.api.TransactionResult;

import java.math.BigDecimal;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Charges storage purchases and pays crate prizes through {@link BotchedEconomyAPI}.
 *
 * <p>If the API is absent the purchases fail instead of handing out tiers for
 * nothing, unless Vault is allowed as a fallback. A named currency that does
 * not exist falls back to the default currency, warned once.
 */
public final class Money {

    private final org.bukkit.plugin.java.JavaPlugin host;
    /** Whether Vault's economy may be used when the API is absent; off until useVault(true). */
    private boolean vault;
    /**
     * The last missing currency name warned about; only one is remembered, so two different
     * missing names used in turn each warn again.
     */
    private String warned;

    public Money(org.bukkit.plugin.java.JavaPlugin host) {
        this.host = host;
    }

    /** Allows or forbids Vault's economy as the fallback when the API is absent. */
    public void useVault(boolean use) {
        this.vault = use;
    }

    private BotchedEconomyAPI api() {
        return BotchedEconomyAPI.find().orElse(null);
    }

    /**
     * Vault's economy, or null when Vault isn't allowed or has none. The plugin check comes first,
     * so Vault's classes are only touched when Vault is loaded.
     */
    private Economy vaultEconomy() {
        if (!vault || Bukkit.getPluginManager().getPlugin("Vault") == null) return null;
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        return rsp == null ? null : rsp.getProvider();
    }

    /** Whether BotchedEconomy's API (or the allowed Vault fallback) is reachable right now. */
    public boolean available() {
        return api() != null || vaultEconomy() != null;
    }

    /** Whether the API knows this currency, in any case; Vault has no named currencies. */
    public boolean hasCurrency(String id) {
        BotchedEconomyAPI api = api();
        return api != null && id != null && api.currency(id.toLowerCase(java.util.Locale.ROOT)).isPresent();
    }

    /** The API's default currency id, or "" (which format and deposit read as the default). */
    public String defaultCurrency() {
        BotchedEconomyAPI api = api();
        Currency d = api == null ? null : api.defaultCurrency();
        return d == null ? "" : d.id();
    }

    /** Names where the money goes, for the start-up log. */
    public String source() {
        if (api() != null) return "BotchedEconomy";
        Economy v = vaultEconomy();
        return v == null ? "none" : "Vault (" + v.getName() + ")";
    }

    /** Resolves which currency to charge, warning once when the named one is missing. */
    private String resolve(BotchedEconomyAPI api, String wanted) {
        if (wanted != null && !wanted.isBlank()) {
            // Names are matched and returned in lower case, so Gems and gems in the config resolve
            // alike.
            if (api.currency(wanted.toLowerCase(java.util.Locale.ROOT)).isPresent()) {
                return wanted.toLowerCase(java.util.Locale.ROOT);
            }
            if (!wanted.equals(warned)) {
                warned = wanted;
                host.getLogger().warning("vaults/config.yml: currency '" + wanted
                        + "' doesn't exist, so the default currency is used.");
            }
        }
        Currency d = api.defaultCurrency();
        // A null here makes withdraw report NO_ECONOMY.
        return d == null ? null : d.id();
    }

    /** Withdraws {@code amount} in the given currency (blank = the default). */
    public MoneyResult withdraw(UUID player, String currency, BigDecimal amount, String reason) {
        // Null, zero and negative amounts are refused before the API is touched.
        if (amount == null || amount.signum() <= 0) return MoneyResult.of(MoneyResult.Status.INVALID_AMOUNT);
        BotchedEconomyAPI api = api();
        if (api == null) return MoneyResult.of(MoneyResult.Status.NO_ECONOMY);
        String cur = resolve(api, currency);
        if (cur == null) return MoneyResult.of(MoneyResult.Status.NO_ECONOMY);
        TransactionResult r = api.withdraw(player, cur, amount, reason);
        if (r.success()) return MoneyResult.of(MoneyResult.Status.OK);
        // Any other refusal passes its status on as readable text.
        return switch (r.status()) {
            case INSUFFICIENT_FUNDS, NO_ACCOUNT -> MoneyResult.of(MoneyResult.Status.NOT_ENOUGH);
            case INVALID_AMOUNT -> MoneyResult.of(MoneyResult.Status.INVALID_AMOUNT);
            // Any other status name becomes lower-case words, underscores turned to spaces, and is
            // carried as the REFUSED message.
            default -> new MoneyResult(MoneyResult.Status.REFUSED, r.status().name().toLowerCase(java.util.Locale.ROOT).replace('_', ' '));
        };
    }

    /** Deposits {@code amount} in the given currency (blank = the default), falling back to Vault. */
    public MoneyResult deposit(UUID player, String currency, double amount, String reason) {
        if (amount <= 0) return MoneyResult.of(MoneyResult.Status.INVALID_AMOUNT);
        BotchedEconomyAPI api = api();
        if (api == null) {
            Economy v = vaultEconomy();
            if (v == null) return MoneyResult.of(MoneyResult.Status.NO_ECONOMY);
            EconomyResponse r = v.depositPlayer(Bukkit.getOfflinePlayer(player), amount);
            if (r.transactionSuccess()) return MoneyResult.of(MoneyResult.Status.OK);
            return r.errorMessage == null || r.errorMessage.isBlank()
                    ? MoneyResult.of(MoneyResult.Status.REFUSED)
                    : new MoneyResult(MoneyResult.Status.REFUSED, r.errorMessage);
        }
        String cur = resolve(api, currency);
        if (cur == null) return MoneyResult.of(MoneyResult.Status.NO_ECONOMY);
        TransactionResult r = api.deposit(player, cur, BigDecimal.valueOf(amount), reason);
        if (r.success()) return MoneyResult.of(MoneyResult.Status.OK);
        // Any refusal, such as MAX_BALANCE, is carried as lower-case words ("max balance").
        return new MoneyResult(MoneyResult.Status.REFUSED, r.status().name().toLowerCase(java.util.Locale.ROOT).replace('_', ' '));
    }

    /** Formats an amount in the given currency (blank = the default) via the API, for display. */
    public String format(String currency, double amount) {
        BotchedEconomyAPI api = api();
        if (api == null) {
            Economy v = vaultEconomy();
            // Without the API or Vault, 1234.5 prints as 1,234.50.
            return v != null ? v.format(amount) : String.format(java.util.Locale.ROOT, "%,.2f", amount);
        }
        return api.format(resolve(api, currency), BigDecimal.valueOf(amount));
    }
}
