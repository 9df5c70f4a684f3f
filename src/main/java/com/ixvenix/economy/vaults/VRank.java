/*
 * A clan rank as the vault sees it, ordered from the lowest to the highest, so atLeast is a
 * comparison of positions. parse reads rank names from config and button ids, and the rank names
 * BotchedMobs reports, ignoring case. Each label carries its own colour, matching the panes of the
 * settings menu's page lock row.
 */
package com.ixvenix.economy.vaults;

/** Clan ranks, lowest first. */
enum VRank {
    MEMBER("&aMember"),
    MODERATOR("&bModerator"),
    ADMIN("&cAdmin"),
    OWNER("&6Owner");

    /** Coloured display name; callers follow it with their own colour code. */
    final String label;

    VRank(String label) {
        this.label = label;
    }

    /** The rank with this name in any case, or null when there is none (or the text is null). */
    static VRank parse(String s) {
        for (VRank r : values())
            if (r.name().equalsIgnoreCase(s)) return r;
        return null;
    }

    /** True when this rank is the other one or higher. */
    boolean atLeast(VRank other) {
        return compareTo(other) >= 0;
    }
}
