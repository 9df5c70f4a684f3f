/*
 * Computes bank interest: the whole periods passed since the last claim, the payout for those
 * periods, and a short readable duration. All methods are static and keep no state, so callers
 * supply every time and amount.
 */
package com.ixvenix.economy.bank;

/**
 * Pure interest maths, kept apart from the menus. Periods caught up are capped at a saved maximum.
 */
public final class Interest {

    private Interest() {
    }

    /** Whole periods owed since {@code lastClaim}, clamped to {@code maxSaved} and never negative. */
    public static int periodsReady(long lastClaim, long now, long periodMs, int maxSaved) {
        // A lastClaim of zero or less is treated as never claimed and pays no periods.
        if (lastClaim <= 0 || periodMs <= 0 || now <= lastClaim) return 0;
        long periods = (now - lastClaim) / periodMs;
        // maxSaved below 1 still allows one period. Example: period 3,600,000 ms and 10,000,000 ms
        // elapsed gives 2; with maxSaved 0 the result is 1.
        long capped = Math.max(0, Math.min(Math.max(1, maxSaved), periods));
        return (int) capped;
    }

    /**
     * Interest earned over the held periods: balance × rate/100 per period (capped at
     * {@code capPerPeriod} when positive), truncated to the allowed decimals. A non-positive or
     * non-finite rate, a balance below the minimum, or no periods pays nothing.
     */
    public static java.math.BigDecimal amount(java.math.BigDecimal earning, double ratePercent,
            java.math.BigDecimal capPerPeriod, java.math.BigDecimal minimum, int periods, int decimals) {
        if (earning == null || periods <= 0 || ratePercent <= 0 || !Double.isFinite(ratePercent)
                || earning.signum() <= 0 || (minimum != null && earning.compareTo(minimum) < 0)) {
            // Zero is returned at the requested scale; negative decimals count as 0.
            return java.math.BigDecimal.ZERO.setScale(Math.max(0, decimals), java.math.RoundingMode.DOWN);
        }
        // Example: 1000 at 2.5% gives 25 per period; with a cap of 20 it is 20, and 3 periods at 2
        // decimals pay 60.00.
        java.math.BigDecimal per = earning
                .multiply(java.math.BigDecimal.valueOf(ratePercent))
                .divide(java.math.BigDecimal.valueOf(100), 10, java.math.RoundingMode.DOWN);
        if (capPerPeriod != null && capPerPeriod.signum() > 0 && per.compareTo(capPerPeriod) > 0) per = capPerPeriod;
        return per.multiply(java.math.BigDecimal.valueOf(periods))
                .setScale(Math.max(0, decimals), java.math.RoundingMode.DOWN);
    }

    /**
     * Example: 3,725,000 ms gives "1h 2m" with seconds dropped; 75,000 ms gives "1m 15s"; under a
     * second gives "0s".
     */
    public static String duration(long ms) {
        if (ms <= 0) return "now";
        long s = ms / 1000, h = s / 3600, m = (s % 3600) / 60;
        if (h > 0) return h + "h " + m + "m";
        return m > 0 ? m + "m " + (s % 60) + "s" : (s % 60) + "s";
    }
}
