/*
 * Carries a withdraw's status plus a message that only REFUSED fills with the economy's own status
 * text; of() leaves the message empty.
 */
package com.ixvenix.economy.vaults;

/**
 * Outcome of a withdraw through BotchedEconomyAPI.
 *
 * {@code NO_ECONOMY} covers the API being absent and the default currency
 * being missing.
 */
record MoneyResult(MoneyResult.Status status, String message) {

    enum Status { OK, NOT_ENOUGH, INVALID_AMOUNT, NO_ECONOMY, REFUSED }

    boolean ok() { return status == Status.OK; }

    static MoneyResult of(Status s) { return new MoneyResult(s, ""); }
}
