/*
 * Defines the two hooks the economy calls around a balance change: allow before a transaction
 * settles, where false stops it, and changed after the new balance exists. NONE allows everything
 * and reports nothing. BUKKIT turns each hook into a Bukkit event fired through the plugin
 * manager. Exceptions from listeners are logged and never stop the caller.
 */
package com.ixvenix.economy.core;

import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.api.TransactionType;
import com.ixvenix.economy.api.event.BalanceChangeEvent;
import com.ixvenix.economy.api.event.EconomyTransactionEvent;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * How transactions and balance changes reach other plugins. {@link #NONE} does nothing;
 * {@link #BUKKIT} bridges to Bukkit events.
 */
public interface EconomyEvents {

    /** Called before a transaction settles. Returning {@code false} cancels it. */
    boolean allow(TransactionType type, UUID player, UUID other, Currency currency, BigDecimal amount, String source);

    /** Called after every balance change. */
    void changed(
            UUID player,
            Currency currency,
            TransactionType type,
            BigDecimal before,
            BigDecimal after,
            String source);

    /** No-op implementation that allows every transaction. */
    EconomyEvents NONE = new EconomyEvents() {
        @Override
        public boolean allow(
                TransactionType type, UUID p, UUID o, Currency c, BigDecimal a, String source) {
            // With no listeners nothing can veto, so every transaction goes ahead.
            return true;
        }

        @Override
        public void changed(
                UUID p, Currency c, TransactionType t, BigDecimal b, BigDecimal a, String s) {}
    };

    /** The Bukkit bridge: fires an {@link EconomyTransactionEvent} and a {@link BalanceChangeEvent}. */
    EconomyEvents BUKKIT = new EconomyEvents() {
        // One logger shared by both hooks of this instance, used only for listener failures.
        private final Logger log = Logger.getLogger("BotchedEconomy");

        @Override
        public boolean allow(
                TransactionType type, UUID p, UUID o, Currency c, BigDecimal a, String source) {
            // Built once so that any listener's cancellation is still visible on the same object
            // after callEvent returns.
            EconomyTransactionEvent ev = new EconomyTransactionEvent(type, p, o, c, a, source);
            // A listener that throws must not decide a payment: log it and let the payment go ahead.
            try {
                Bukkit.getPluginManager().callEvent(ev);
            } catch (RuntimeException thrown) {
                log.log(
                        Level.WARNING,
                        "A plugin's economy listener threw an error; the payment went ahead.",
                        thrown);
                return true;
            }
            // Any listener that cancels the event makes the transaction fail; otherwise it
            // proceeds.
            return !ev.isCancelled();
        }

        @Override
        public void changed(
                UUID p, Currency c, TransactionType t, BigDecimal b, BigDecimal a, String s) {
            // The balance change is already saved, so a throwing listener is only logged.
            try {
                // Nothing is returned, so listeners can only observe the before and after values,
                // not change or undo them.
                Bukkit.getPluginManager().callEvent(new BalanceChangeEvent(p, c, t, b, a, s));
            } catch (RuntimeException thrown) {
                log.log(
                        Level.WARNING,
                        "A plugin's balance listener threw an error (the balance change itself is saved).",
                        thrown);
            }
        }
    };
}
