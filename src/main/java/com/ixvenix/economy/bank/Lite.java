/*
 * Holds the notice text for this edition's limits; the private constructor prevents instances.
 */
package com.ixvenix.economy.bank;

/**
 * The Lite edition's boundary: a savings vault only, without interest or clan vaults.
 */
public final class Lite {

    public static final String UPGRADE_LINE = "<gray>This edition has a savings vault only: no interest and no clan vaults.";

    private Lite() {
    }
}
