/*
 * Carries a payment's status plus a readable message: REFUSED carries the economy's own status
 * text, of() puts the status itself into words, and only OK has an empty message.
 */
package com.ixvenix.common.money;

/**
 * Outcome of a withdraw or deposit through BotchedEconomyAPI (or Vault).
 *
 * {@code NO_ECONOMY} covers the API being absent and the default currency
 * being missing.
 */
public record MoneyResult(MoneyResult.Status status, String message) {

    public enum Status { OK, NOT_ENOUGH, INVALID_AMOUNT, NO_ECONOMY, REFUSED }

    public boolean ok() { return status == Status.OK; }

    /** A failure reads as its status in words, e.g. "no economy", so a message is never empty. */
    static MoneyResult of(Status s) {
        return new MoneyResult(s, s == Status.OK ? "" : s.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' '));
    }
}
