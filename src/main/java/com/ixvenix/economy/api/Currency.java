package com.ixvenix.economy.api;

import java.math.BigDecimal;

/** An immutable snapshot of a currency definition. */
public record Currency(
        String id,                 // storage key
        String singular,           // singular name
        String plural,             // plural name
        String symbol,             // display symbol
        int decimals,              // 0 = whole units; 2+ = cents
        BigDecimal starting,       // balance given when an account is created
        BigDecimal max,            // balance ceiling
        boolean payable            // whether players may pay this currency to each other
) {}
