/* Stand-in for the Paper API's io.papermc.paper.scoreboard.numbers.NumberFormat: how a score's number shows. */
package io.papermc.paper.scoreboard.numbers;

import net.kyori.adventure.text.ComponentLike;

public interface NumberFormat {
    /** Stand-in: the text shown for a score. */
    String render(int score);

    static NumberFormat blank() { return s -> ""; }
    static FixedFormat fixed(ComponentLike text) { return text::asComponent; }
}
