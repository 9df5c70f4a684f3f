/*
 * Keeps, per player and currency, a running sum of balance changes and a deadline after which that
 * sum is no longer shown. record is fed by balance events, recent and active are read when
 * painting, and forget drops a player on quit. The window length comes from showSeconds on each
 * settings load.
 */
package com.ixvenix.economy.board;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers recent balance changes so boards can show them beside a figure.
 *
 * <p>Repeated changes inside the display window accumulate into one figure
 * rather than flickering between them.
 */
public final class ChangeTracker {

    /** One currency's change for one player, and when it stops being shown. */
    private record Change(java.math.BigDecimal sum, long until) {}

    private final Map<UUID, Map<String, Change>> recent = new ConcurrentHashMap<>();
    private volatile long showMs = 4000;

    public void showSeconds(int seconds) {
        this.showMs = seconds * 1000L;
    }

    public void record(UUID id, String currency, java.math.BigDecimal delta) {
        // Nothing is kept when the window is 0 or the change is null or zero.
        if (showMs <= 0 || delta == null || delta.signum() == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // Each change restarts the window: with 4 seconds, +5 at 0 s and +3 at 2 s show +8 until 6
        // s, while a change after the old deadline starts over from its own amount.
        recent.computeIfAbsent(id, k -> new ConcurrentHashMap<>())
                .compute(currency, (k, old) -> new Change(
                        old == null || old.until < now ? delta : old.sum.add(delta),
                        now + showMs));
    }

    /** The accumulated recent change, or {@code null} when there is none worth showing. */
    public java.math.BigDecimal recent(UUID id, String currency) {
        Map<String, Change> m = recent.get(id);
        if (m == null) {
            return null;
        }
        Change c = m.get(currency);
        if (c == null) {
            return null;
        }
        if (c.until < System.currentTimeMillis()) {
            // Removing by key and value leaves in place a newer change recorded in the meantime.
            m.remove(currency, c);
            return null;
        }
        return c.sum;
    }

    /** Whether any change is still on show, dropping expired ones. */
    public boolean active(UUID id) {
        Map<String, Change> m = recent.get(id);
        if (m == null || m.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Expired entries are pruned here, so a player whose changes have all lapsed reports
        // inactive.
        m.values().removeIf(c -> c.until < now);
        return !m.isEmpty();
    }

    public void forget(UUID id) {
        recent.remove(id);
    }
}
