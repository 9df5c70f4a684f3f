/*
 * Decides where the bank building belongs. It holds no state: BankSite passes in the saved place,
 * the hub's lot, whether the old zones bank world is installed and the auto setting, and gets back
 * one Decision to act on. The order is fixed: a hub lot wins, a saved place is kept, an installed
 * zones world is adopted, and only then is the bank's own world built, and only when auto is on.
 * It also picks the design id for a mode and answers the two box tests BankSite needs.
 */
package com.ixvenix.economy.bank.site;

/**
 * Where the bank stands, and what to do about it.
 */
final class SitePlan {

    /** How the bank got its place. BankSite's info switches over exactly these four. */
    enum Mode { HUB, WORLD, CUSTOM, ZONES }

    /** What BankSite.refresh does with a decision. */
    enum Action { NONE, KEEP, ADOPT, REBUILD, BUILD }

    /**
     * A place for the bank: the world and the corner of its build box. hub names the hub for a hub
     * lot and is null otherwise.
     */
    record Place(Mode mode, String world, int x, int y, int z, String hub) {

        /** Same world and corner; the mode and hub don't matter. */
        boolean sameSpot(Place o) {
            return world.equals(o.world) && x == o.x && y == o.y && z == o.z;
        }
    }

    /**
     * Target and design are null only for NONE. clearOld asks a BUILD to empty the current place
     * once the new one is finished.
     */
    record Decision(Action action, Place target, String design, boolean clearOld) {
    }

    private SitePlan() {
    }

    /**
     * Picks what refresh should do.
     *
     * @param current          the saved place, or null
     * @param currentDesign    the saved design id
     * @param zonesInstalled   whether the old BotchedZones bank world is installed
     * @param hubLot           BotchedHub's bank lot, or null
     * @param auto             whether the bank may build itself in its own world
     * @param ownWorldFallback the place in the bank's own world
     * @param lite             whether this is the Lite edition
     */
    static Decision decide(Place current, String currentDesign, boolean zonesInstalled, Place hubLot,
                           boolean auto, Place ownWorldFallback, boolean lite) {
        // A hub lot wins. When the bank isn't on it yet, it is built there and the old place is
        // cleared; BankSite leaves a zones world alone.
        if (hubLot != null && (current == null || !current.sameSpot(hubLot))) {
            return new Decision(Action.BUILD, hubLot, designFor(Mode.HUB, lite), current != null);
        }
        if (current != null) {
            // A saved place is kept. A saved design that isn't this edition's is pasted again in
            // place, except in the zones world, which the bank never builds.
            String want = designFor(current.mode(), lite);
            if (current.mode() != Mode.ZONES && !want.equals(currentDesign)) {
                return new Decision(Action.REBUILD, current, want, false);
            }
            return new Decision(Action.KEEP, current,
                    currentDesign == null ? want : currentDesign, false);
        }
        // The zones bank world is taken over as it is, at the same corner as the own world's box.
        if (zonesInstalled) {
            return new Decision(Action.ADOPT, new Place(Mode.ZONES, "bz_bank",
                    ownWorldFallback.x(), ownWorldFallback.y(), ownWorldFallback.z(), null),
                    designFor(Mode.ZONES, lite), false);
        }
        if (auto) {
            return new Decision(Action.BUILD, ownWorldFallback, designFor(Mode.WORLD, lite), false);
        }
        return new Decision(Action.NONE, null, null, false);
    }

    /**
     * The design id for a mode: bank/&lt;id&gt;.json and bank/&lt;id&gt;.bhs.
     */
    static String designFor(Mode mode, boolean lite) {
        // This jar ships only the branch, so every mode gets it.
        return "branch";
    }

    /** Whether a lot of sx by sy by sz is at least the needed size on every axis. */
    static boolean fits(int sx, int sy, int sz, int needX, int needY, int needZ) {
        return sx >= needX && sy >= needY && sz >= needZ;
    }

    /**
     * Whether a block lies in a box given as {minX, minY, minZ, maxX, maxY, maxZ}, both corners
     * included. A null box holds nothing.
     */
    static boolean inBox(int x, int y, int z, int[] box) {
        return box != null
                && x >= box[0] && y >= box[1] && z >= box[2]
                && x <= box[3] && y <= box[4] && z <= box[5];
    }
}
