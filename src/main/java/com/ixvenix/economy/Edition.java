/*
 * Holds the build's compile-time edition flags, and the display name that BotchedEconomyPlugin
 * logs at startup is chosen from LITE.
 */
package com.ixvenix.economy;

/**
 * The plugin edition.
 */
public final class Edition {

    /** True in the Lite jar. */
    public static final boolean LITE = true;

    public static final String NAME = LITE ? "BotchedEconomy+ Lite" : "BotchedEconomy+";

    /** Where the lite jar points upgraders. */
    public static final String UPGRADE_URL = "";

    /** Whether this jar is a promotion build. */
    public static final boolean PROMO = false;

    private Edition() {}
}
