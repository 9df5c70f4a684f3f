/*
 * Describes a pending economy transaction that listeners can veto by cancelling it. It records the
 * operation type, the acting account, the transfer recipient when there is one, the currency, the
 * amount and the reason. All of those fields are final. Only the cancelled flag changes after
 * construction, and it starts out false. The event marks itself asynchronous whenever it is built
 * off the main thread, so listeners must not assume they run on the server thread.
 */
package com.ixvenix.economy.api.event;

import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.api.TransactionType;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired for an economy transaction. Cancellable. Async when fired off the main thread.
 */
public class EconomyTransactionEvent extends Event implements Cancellable {

    /**
     * Bukkit reads this through getHandlerList(), so one list serves every instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final TransactionType type;
    private final UUID account;
    private final UUID other;            // TRANSFER's recipient, else null
    private final Currency currency;
    private final String reason;
    private final BigDecimal amount;
    /**
     * Not final and defaults to false: this is the one value listeners can change, through
     * setCancelled.
     */
    private boolean cancelled;

    public EconomyTransactionEvent(TransactionType type, UUID account, @Nullable UUID other,
                                   Currency currency, BigDecimal amount, String reason) {
        // Async is chosen from the constructing thread, so the same transaction type can arrive
        // sync or async depending on where it was started.
        super(!Bukkit.isPrimaryThread());
        this.type = type;
        this.account = account;
        this.other = other;
        this.currency = currency;
        this.amount = amount;
        this.reason = reason;
    }

    public TransactionType type() {
        return type;
    }

    public UUID account() {
        return account;
    }

    /** The recipient of a {@link TransactionType#TRANSFER}, otherwise {@code null}. */
    @Nullable
    public UUID other() {
        return other;
    }

    public Currency currency() {
        return currency;
    }

    public BigDecimal amount() {
        return amount;
    }

    public String reason() {
        return reason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        // Repeated calls simply overwrite the flag, so a later listener can clear a cancel set by
        // an earlier one.
        this.cancelled = cancel;
    }

    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
