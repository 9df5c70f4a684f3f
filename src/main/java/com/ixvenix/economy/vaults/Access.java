/*
 * What a clan rank may do in its clan vault. The constants run from no access to full access, and
 * the settings menu cycles through them in that order with next and prev, wrapping at both ends.
 * Each level includes the ones before it: depositing needs viewing, taking needs depositing.
 */
package com.ixvenix.economy.vaults;

/** One rank's access to the clan vault, lowest first. */
enum Access {
    NONE("No access", "Can't open the clan vault."),
    VIEW("View only", "Can look inside, but can't put in or take out."),
    DEPOSIT("Deposit only", "Can look inside and put items in."),
    TAKE("Deposit and take", "Can put items in and take them out, up to the daily limit.");

    /** Short name shown in the settings menu and the log. */
    final String label;
    /** One line explaining the level, shown under the access button. */
    final String help;

    Access(String label, String help) {
        this.label = label;
        this.help = help;
    }

    boolean canView() { return this != NONE; }

    boolean canDeposit() { return this == DEPOSIT || this == TAKE; }

    boolean canTake() { return this == TAKE; }

    /** The next level up; TAKE wraps round to NONE. */
    Access next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** The next level down; NONE wraps round to TAKE. */
    Access prev() {
        return values()[(ordinal() + values().length - 1) % values().length];
    }
}
