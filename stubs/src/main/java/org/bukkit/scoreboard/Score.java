/* Stand-in for the Paper API's org.bukkit.scoreboard.Score: a handle on one entry's score in an objective. */
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public class Score {
    private final Objective objective;
    private final String entry;

    Score(Objective objective, String entry) { this.objective = objective; this.entry = entry; }

    private Objective.Data data() { return objective.scores.computeIfAbsent(entry, k -> new Objective.Data()); }
    private Objective.Data peek() { return objective.scores.get(entry); }

    /**
     * Like Paper's, this gives 0 for an entry with no score set, but it makes no
     * unregistered-objective check, whereas Paper throws IllegalStateException.
     */
    public int getScore() { return peek() == null ? 0 : peek().value; }
    public void setScore(int v) { data().value = v; }
    public void customName(Component c) { data().name = c; }
    public void numberFormat(NumberFormat f) { data().format = f; }
}
