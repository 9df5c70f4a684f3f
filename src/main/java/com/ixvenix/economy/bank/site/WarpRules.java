/*
 * The timing rules of the bank warp, kept apart from the server so they can be checked alone.
 * It remembers, per player, the last warp, the last fight and the last damage of any kind, all as
 * millisecond times passed in by the caller. check answers the cooldown and combat lock, hurtSince
 * answers whether a warm-up was interrupted, and moved whether the player left their spot.
 */
package com.ixvenix.economy.bank.site;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cooldown, combat lock and warm-up interruptions for warping to the bank.
 *
 * Only used on the main thread, so plain maps are enough.
 */
final class WarpRules {

    enum Verdict { OK, COOLDOWN, IN_COMBAT }

    /** secondsLeft is 0 for OK, and otherwise rounded up so it never reads 0. */
    record Check(Verdict verdict, long secondsLeft) {
    }

    private final Map<UUID, Long> warps = new HashMap<>();
    private final Map<UUID, Long> fights = new HashMap<>();
    /** Damage of any kind, fights included. */
    private final Map<UUID, Long> hurts = new HashMap<>();

    /**
     * Whether a player may warp now. Bypass always may; otherwise a recent fight is reported
     * before a running cooldown.
     */
    Check check(UUID id, long now, long cooldownMs, long combatMs, boolean bypass) {
        if (bypass) {
            return new Check(Verdict.OK, 0);
        }
        Long f = fights.get(id);
        if (f != null && now - f < combatMs) {
            return new Check(Verdict.IN_COMBAT, seconds(f + combatMs - now));
        }
        Long w = warps.get(id);
        if (w != null && now - w < cooldownMs) {
            return new Check(Verdict.COOLDOWN, seconds(w + cooldownMs - now));
        }
        return new Check(Verdict.OK, 0);
    }

    /** Starts the cooldown. */
    void warped(UUID id, long now) {
        warps.put(id, now);
    }

    /** A hit given or taken in a fight: starts the combat lock and counts as being hurt. */
    void fought(UUID id, long now) {
        fights.put(id, now);
        hurts.put(id, now);
    }

    /** Damage without an attacker. */
    void hurt(UUID id, long now) {
        hurts.put(id, now);
    }

    /** Whether the player was hurt, or fought, at or after since. */
    boolean hurtSince(UUID id, long since) {
        Long h = hurts.get(id);
        return h != null && h >= since;
    }

    /** Whether a player is more than half a block from where the warm-up started. */
    static boolean moved(double fx, double fy, double fz, double tx, double ty, double tz) {
        double dx = tx - fx, dy = ty - fy, dz = tz - fz;
        return dx * dx + dy * dy + dz * dz > 0.25;
    }

    /** Milliseconds to whole seconds, rounded up: 1 ms gives 1. */
    private static long seconds(long ms) {
        return (ms + 999) / 1000;
    }
}
