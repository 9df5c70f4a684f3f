/*
 * A record of one scoreboard as read from scoreboard.yml: lowercased id, priority, world and
 * permission filters, board condition, animated title and at most fifteen conditional lines.
 */
package com.ixvenix.economy.board;

import java.util.List;
import java.util.Set;

/** One scoreboard definition, resolved from its yml node. */
public record BoardDef(
        String id,
        int priority,
        Set<String> worlds,
        String permission,
        String condition,
        Animated title,
        List<Line> lines
) {
    /** A line plus the condition (if any) that decides whether it is shown. */
    public record Line(Animated text, String condition) {}

    public boolean animatedTitle() {
        return title.animated();
    }
}
