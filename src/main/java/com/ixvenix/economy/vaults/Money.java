/*
 * Looks the economy API up on every call, so purchases work or fail according to whether it is
 * present at that moment. A withdraw first rejects bad amounts, then resolves the currency,
 * withdraws, and folds the API's result into a MoneyResult; format falls back to plain number
 * formatting when the API is absent.
 */
package com.ixvenix.economy.vaults;

import com.ixvenix.economy.api.BotchedEconomyAPI;
import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.api.TransactionResult;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Charges storage purchases through {@link BotchedEconomyAPI}.
 *
 * <p>If the API is absent the purchases fail instead of handing out tiers for
 * nothing. A named currency that does not exist falls back to the default
 * currency, warned once.
 */
final class Money {

    private final org.bukkit.plugin.java.JavaPlugin host;
    /**
     * The last missing currency name warned about; only one is remembered, so two different
     * missing names used in turn each warn again.
     */
    private String warned;

    Money(org.bukkit.plugin.java.JavaPlugin host) {
        this.host = host;
    }

    private BotchedEconomyAPI api() {
        return BotchedEconomyAPI.find().orElse(null);
    }

    /** Whether BotchedEconomy's API is reachable right now. */
    boolean available() {
        return api() != null;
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
    MoneyResult withdraw(UUID player, String currency, BigDecimal amount, String reason) {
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

    /** Formats an amount in the given currency (blank = the default) via the API, for display. */
    String format(String currency, double amount) {
        BotchedEconomyAPI api = api();
        // Without the API, 1234.5 prints as 1,234.50.
        if (api == null) return String.format(java.util.Locale.ROOT, "%,.2f", amount);
        return api.format(resolve(api, currency), BigDecimal.valueOf(amount));
    }
}
