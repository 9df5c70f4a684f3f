package com.ixvenix.economy.api;

import java.math.BigDecimal;
import java.util.UUID;

/** A single balance-leaderboard row: the account, its name and its balance. */
public record BalanceEntry(UUID account, String name, BigDecimal balance) {
}
