/*
 * Bundles the outcome status with the amount and the post-operation balance; success() is a
 * shorthand for the SUCCESS check.
 */
package com.ixvenix.economy.api;

import java.math.BigDecimal;

/**
 * The outcome of a money-moving call.
 *
 * @param status  the result
 * @param amount  the amount involved
 * @param balance the account's balance after the operation
 */
public record TransactionResult(TransactionStatus status, BigDecimal amount, BigDecimal balance) {

    public boolean success() {
        return status == TransactionStatus.SUCCESS;
    }
}
