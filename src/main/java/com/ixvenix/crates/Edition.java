/*
 * Compile-time switches for which edition the build is: a Lite flag, the display name derived from
 * it, an upgrade target and a promo flag.
 */
package com.ixvenix.crates;

/**
 * The edition this JAR was built as.
 */
public final class Edition {

    /** What this build was cut as. */
    public static final boolean LITE = true;

    /** The edition name shown to players. */
    public static final String NAME = LITE ? "BotchedEconomy+ Lite" : "BotchedEconomy+";

    /** Where /crates upgrade points. Empty when there is none. */
    public static final String UPGRADE_URL = "";

    /** Whether /crates mentions Plus at all. */
    public static final boolean PROMO = false;

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private Edition() {}
}
