/*
 * Static helpers that turn BigDecimal amounts into text and typed text back into amounts for one
 * Currency, using only that currency's decimals, symbol and names. Every path truncates with
 * RoundingMode.DOWN, both when scaling to the currency's decimals and inside the formatters.
 * format and formatShort differ only in which number string, full or compact, they pass to the
 * shared template filler apply.
 */
package com.ixvenix.economy.core;

import com.ixvenix.economy.api.Currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Optional;

/**
 * Amount handling that is not tied to a {@link CurrencyRegistry} instance: rounding to a currency's
 * decimals, number and compact formatting and building lang strings, parsing typed amounts. Balances
 * are always rounded down so a shown balance is never more than what is really there.
 */
public final class AmountFormat {

    /**
     * Indexed by the tier counted in compact, one step per division by 1000; the last entry is the
     * cap, so amounts of 1000^5 and above all get "Q" with a leading number that can exceed 1000.
     */
    private static final String[] SUFFIX = {"", "k", "M", "B", "T", "Q"};

    /**
     * Only static members, so no instance is ever made.
     */
    private AmountFormat() {}

    /** Round down to the currency's decimals, exact values so big balances never lose precision. */
    public static BigDecimal scale(BigDecimal v, Currency c) {
        return v.setScale(c.decimals(), RoundingMode.DOWN);
    }

    /** Full number with thousands separators, forced dot, fixed decimals, always truncating. */
    public static String number(BigDecimal v, Currency c) {
        // For 2 decimals the pattern is "#,##0.00", so 1234.567 prints as "1,234.56"; US symbols
        // keep the comma and dot the same under any server locale.
        String pattern = c.decimals() > 0 ? "#,##0." + "0".repeat(c.decimals()) : "#,##0";
        DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        df.setRoundingMode(RoundingMode.DOWN);
        return df.format(v);
    }

    /** Compact number: 7300 becomes "7.3k", full plain value under 1000. */
    public static String compact(BigDecimal v, Currency c) {
        BigDecimal a = v.abs();
        String sign = v.signum() < 0 ? "-" : "";
        if (a.compareTo(BigDecimal.valueOf(1000)) < 0) {
            // For 999.999 with 2 decimals this yields "999.99"; stripTrailingZeros turns 100 into
            // 1E+2, whose negative scale the next line resets so toPlainString gives "100".
            BigDecimal s = scale(a, c).stripTrailingZeros();
            if (s.scale() < 0) s = s.setScale(0);
            return sign + s.toPlainString();
        }
        int tier = 0;
        BigDecimal x = a;
        BigDecimal k = BigDecimal.valueOf(1000);
        while (x.compareTo(k) >= 0 && tier < SUFFIX.length - 1) {
            // Six decimals are kept at each step so later tiers still have digits to truncate. For
            // 7300 the loop runs once, giving 7.300000 at tier 1, which becomes "7.3k".
            x = x.divide(k, 6, RoundingMode.DOWN);
            tier++;
        }
        // keep roughly three significant digits, always truncating
        int decimals = x.compareTo(BigDecimal.valueOf(100)) >= 0 ? 0 : (x.compareTo(BigDecimal.TEN) >= 0 ? 1 : 2);
        BigDecimal s = x.setScale(decimals, RoundingMode.DOWN).stripTrailingZeros();
        if (s.scale() < 0) s = s.setScale(0);
        return sign + s.toPlainString() + SUFFIX[tier];
    }

    /** Build a lang message: {symbol}, {amount} (full) and {name} (plural name; an amount of exactly 1 picks singular). */
    public static String format(BigDecimal amount, Currency c, String template) {
        return apply(template, c, number(amount, c), amount);
    }

    /** Short form with compact amounts. */
    public static String formatShort(BigDecimal amount, Currency c, String template) {
        return apply(template, c, compact(amount, c), amount);
    }

    private static String apply(String tpl, Currency c, String amount, BigDecimal value) {
        // compareTo rather than equals, so 1.00 also picks the singular; the unscaled value is
        // tested, not the displayed one.
        String name = value.compareTo(BigDecimal.ONE) == 0 ? c.singular() : c.plural();
        return tpl.replace("{symbol}", c.symbol()).replace("{amount}", amount).replace("{name}", name);
    }

    /**
     * Parse a typed amount (1000, 5,000.5, 12k, 1.5m, 4T, optionally with the currency symbol). Commas
     * and underscores are dropped and the symbol is removed; a k/m/b/t suffix multiplies the number.
     * Commas are always thousands separators so $1,000 is one thousand, not 1.0. Only positive amounts
     * are returned.
     */
    public static Optional<BigDecimal> parse(String input, Currency c) {
        if (input == null) return Optional.empty();
        // The 32-character limit below is checked after commas, underscores and the symbol are
        // gone but before the suffix is removed.
        String s = input.trim().toLowerCase(Locale.ROOT).replace(",", "").replace("_", "");
        if (!c.symbol().isEmpty()) s = s.replace(c.symbol().toLowerCase(Locale.ROOT), "");
        if (s.isEmpty() || s.length() > 32) return Optional.empty();
        BigDecimal mult = BigDecimal.ONE;
        switch (s.charAt(s.length() - 1)) {
            case 'k': mult = BigDecimal.TEN.pow(3); break;
            case 'm': mult = BigDecimal.TEN.pow(6); break;
            case 'b': mult = BigDecimal.TEN.pow(9); break;
            case 't': mult = BigDecimal.TEN.pow(12); break;
            default: break;
        }
        // mult is still the BigDecimal.ONE object unless a suffix case replaced it, so this
        // reference check detects a suffix. For "$1.5m" with symbol "$", "1.5" times 10^6 scales
        // to 1500000.00.
        if (mult != BigDecimal.ONE) s = s.substring(0, s.length() - 1);
        // Only digits with an optional single dot pass, so signs, exponents and leftover letters
        // are rejected before the BigDecimal constructor sees them.
        if (!s.matches("\\d+(\\.\\d+)?|\\.\\d+")) return Optional.empty();
        BigDecimal v = scale(new BigDecimal(s).multiply(mult), c);
        // Zero, and values truncated to zero such as 0.001 with 2 decimals, give empty.
        return v.signum() > 0 ? Optional.of(v) : Optional.empty();
    }
}
