/* Stand-in for the Paper API's org.bukkit.scoreboard.Objective. */
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * This stub is a class, while Paper's Objective is an interface.
 */
public class Objective {
    static final class Data { int value; Component name; NumberFormat format; }

    private final Scoreboard board;
    private Component displayName;
    private NumberFormat numberFormat;
    private boolean registered = true;
    final Map<String, Data> scores = new LinkedHashMap<>();

    /**
     * The name and criteria are dropped, while Paper's Objective keeps them for getName and
     * getTrackedCriteria.
     */
    Objective(Scoreboard board, String name, Criteria criteria, Component displayName) {
        this.board = board; this.displayName = displayName;
    }

    static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    private void check() { if (!registered) throw new IllegalStateException("Unregistered scoreboard component"); }

    public Component displayName() { return displayName; }
    public void displayName(Component c) { check(); displayName = c == null ? Component.empty() : c; }
    public NumberFormat numberFormat() { return numberFormat; }
    public void numberFormat(NumberFormat f) { check(); numberFormat = f; }

    /** An objective takes the slot from whichever had it. */
    public void setDisplaySlot(DisplaySlot slot) {
        check();
        board.slots.values().removeIf(o -> o == this);
        if (slot != null) board.slots.put(slot, this);
    }

    public Score getScore(String entry) { check(); return new Score(this, entry); }
}
