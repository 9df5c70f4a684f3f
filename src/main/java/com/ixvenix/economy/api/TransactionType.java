/*
 * Names the kind of operation that events report.
 */
package com.ixvenix.economy.api;

/** What a transaction did, for the {@code EconomyTransactionEvent} / {@code BalanceChangeEvent}. */
public enum TransactionType {
    DEPOSIT,
    WITHDRAW,
    SET,
    TRANSFER
}
