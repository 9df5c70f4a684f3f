/*
 * Carries a read-only record of one account's balance change in a single currency: the operation
 * type, the balances before and after, and the reason text. Every field is final and there is no
 * setter or cancel flag, so listeners can observe the change but never alter it. The event marks
 * itself asynchronous whenever it is built off the server's main thread.
 */
package com.ixvenix.economy.api.event;

import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.api.TransactionType;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when an account's balance changes. Read-only. Async when fired off the main thread.
 */
public class BalanceChangeEvent extends Event {

    /**
     * Bukkit finds listeners through the static getHandlerList(), so this single list is shared by
     * every instance and returned from both accessors.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID account;
    private final Currency currency;
    private final TransactionType type;
    private final BigDecimal oldBalance;
    private final BigDecimal newBalance;
    private final String reason;

    public BalanceChangeEvent(UUID account, Currency currency, TransactionType type,
                              BigDecimal oldBalance, BigDecimal newBalance, String reason) {
        // The async flag is decided from whichever thread builds the event. Listeners on an async
        // instance must not touch main-thread-only server state.
        super(!Bukkit.isPrimaryThread());
        this.account = account;
        this.currency = currency;
        this.type = type;
        this.oldBalance = oldBalance;
        this.newBalance = newBalance;
        this.reason = reason;
    }

    public UUID account() {
        return account;
    }

    public Currency currency() {
        return currency;
    }

    public TransactionType type() {
        return type;
    }

    public BigDecimal oldBalance() {
        return oldBalance;
    }

    public BigDecimal newBalance() {
        return newBalance;
    }

    public BigDecimal change() {
        // Derived rather than stored, and negative for a loss. For example, an old balance of
        // 50.00 and a new one of 35.50 give -14.50.
        return newBalance.subtract(oldBalance);
    }

    public String reason() {
        return reason;
    }

    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
