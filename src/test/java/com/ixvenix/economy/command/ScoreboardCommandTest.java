/*
 * Checks the sidebar command as players and op staff use it. That covers switching one's own
 * sidebar, listing boards, forcing a board on a player, reloading, and switching someone else off.
 * The test then checks that those choices come back after a restart. A rendered sidebar is read
 * through the simulated scoreboard's lines, and its first line is taken as the title.
 */
package com.ixvenix.economy.command;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvenix.economy.ServerTest;
import java.util.List;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ScoreboardCommandTest extends ServerTest {
    /**
     * Returns null when no sidebar is shown, so a null title means the sidebar is off.
     */
    static String title(Player p) {
        List<String> l = p.getScoreboard().sidebarLines();
        return l.isEmpty() ? null : l.get(0);
    }

    @Test
    void sidebarCommandsAndTheirChoicesSurviveARestart() {
        start();
        Player alex = server.join("Alex"), bob = server.join("Bob");
        server.setOp("Bob", true);
        // Advances time after the joins, so the first check sees boards that have already been set
        // up.
        server.tick(12);
        assertEquals("[Economy] Sidebar off.", run(alex, "/bsidebar"));
        // Toggling takes effect on a later tick, so each title check follows a one-tick advance.
        server.tick(1);
        assertNull(title(alex));
        assertEquals("[Economy] Sidebar on.", run(alex, "/bsidebar toggle"));
        server.tick(1);
        assertEquals("Economy", title(alex));
        assertTrue(run(alex, "/bsidebar list").contains(" rich priority 10, all worlds, 6 lines, if {balance_raw} >= 10000"));
        // Alex has no op, so each staff subcommand answers with the permission message. The
        // command line is passed as the failure message.
        for (String op : List.of("/bsidebar board rich", "/bsidebar reload", "/bsidebar off Bob"))
            assertEquals("[Economy] You don't have permission for that.", run(alex, op), op);
        assertEquals("[Economy] No board called nope.", run(bob, "/bsidebar board nope"));
        assertEquals("[Economy] Bob now sees the rich board.", run(bob, "/bsidebar board rich"));
        assertEquals("[Economy] Reloaded scoreboard.yml: 2 board(s).", run(bob, "/bsidebar reload"));
        assertTrue(run(bob, "/bsidebar off Alex").endsWith("Sidebar off for Alex."));
        // This permission lets Alex choose his own board. Switching others off stays with Bob, who
        // is op.
        alex.grant("botchedeconomy.scoreboard.choose", true);
        assertEquals("[Economy] Alex now sees the rich board.", run(alex, "/bsidebar board rich"));
        assertEquals("[Economy] Alex's board is picked automatically again.", run(alex, "/bsidebar board auto"));
        // "auto" cleared Alex's board choice but not his sidebar-off state, which Bob sets again
        // here.
        assertTrue(run(bob, "/bsidebar off Alex").endsWith("Sidebar off for Alex."));
        server.tick(1);
        // Bob was forced onto the rich board, whose title is "High Roller".
        assertEquals("High Roller", title(bob));
        assertNull(title(alex));

        // After the restart, Bob's forced board and Alex's switched-off sidebar are both restored
        // from storage.
        restart();
        alex = server.join("Alex");
        bob = server.join("Bob");
        server.tick(12);
        assertEquals("High Roller", title(bob));
        assertNull(title(alex));
    }
}
