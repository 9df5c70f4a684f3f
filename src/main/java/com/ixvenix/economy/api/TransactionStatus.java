/*
 * Lists every outcome a money-moving call can report, from success through the separate
 * validation, permission-like and storage failures.
 */
package com.ixvenix.economy.api;

/**
 * Only SUCCESS makes TransactionResult.success() return true; every other constant is a reason for
 * failure.
 */
public enum TransactionStatus {
    /** The money moved. */
    SUCCESS,
    /** The source account couldn't cover the amount. */
    INSUFFICIENT_FUNDS,
    /** The recipient would exceed the currency's max balance. */
    MAX_BALANCE,
    /** The amount was zero, negative, or malformed. */
    INVALID_AMOUNT,
    /** The currency isn't defined. */
    UNKNOWN_CURRENCY,
    /** The account doesn't exist. */
    NO_ACCOUNT,
    /** This currency can't be paid between players. */
    NOT_PAYABLE,
    /** A transfer targeted the same account. */
    SAME_ACCOUNT,
    /** A listener cancelled the {@code EconomyTransactionEvent}. */
    CANCELLED,
    /** A storage error occurred. */
    STORAGE_ERROR
}
