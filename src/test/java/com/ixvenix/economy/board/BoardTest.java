/*
 * Tests the sidebar boards: when they appear after joining, which board is chosen, how lines
 * follow balance, how condition text is judged, and how animated text becomes frames. sidebar()
 * lists the rendered lines top-down with the title first, as the expected lists show. conditions
 * and animationFrames call Condition.test and Animated directly instead of reading a player's
 * board.
 */
package com.ixvenix.economy.board;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvenix.economy.ServerTest;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.WorldCreator;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.junit.jupiter.api.Test;

class BoardTest extends ServerTest {
    static List<String> sidebar(Player p) { return p.getScoreboard().sidebarLines(); }

    @Test
    void sidebarAfterJoinDelayShowsBalanceRankChangeAndShiningTitle() {
        start();
        Player alex = server.join("Alex"), bob = server.join("Bob");
        // Empty after 5 ticks and filled after 12 puts the join delay between those two.
        server.tick(5);
        assertEquals(List.of(), sidebar(alex), "still in join-delay-ticks");
        server.tick(7);
        // Both players have $0.00, so Alex ranks 1 of the 2 online.
        assertEquals(List.of("Economy", "", "Balance  $0.00", "Rank  1", "Online  2", "", "IxveNix"), sidebar(alex));
        console("eco give Bob 100");
        // Bob pays Alex 30 of his 100; one tick later Alex's board shows the new balance and the
        // change.
        run(bob, "/pay Alex 30");
        server.tick(1);
        assertTrue(sidebar(alex).containsAll(List.of("Balance  $30.00", "Change  +$30")), sidebar(alex).toString());
        Set<Object> titles = new HashSet<>();
        // The title is sampled on each of 90 ticks; more than five distinct titles show the title
        // changes over time.
        for (int i = 0; i < 90; i++, server.tick()) titles.add(alex.getScoreboard().getObjective(DisplaySlot.SIDEBAR).displayName());
        assertTrue(titles.size() > 5, "the shine title moves: " + titles.size());
    }

    @Test
    void conditionBoardFollowsBalance() {
        start();
        Player alex = server.join("Alex");
        server.tick(12);
        // At 10000 the High Roller board wins; taking 1 leaves 9999 and the default board returns.
        console("eco give Alex 10000");
        server.tick(1);
        assertEquals("High Roller", sidebar(alex).get(0));
        console("eco take Alex 1");
        server.tick(1);
        assertEquals("Economy", sidebar(alex).get(0));
    }

    @Test
    void boardChoiceByPriorityWorldAndPermission() throws Exception {
        // The file is written before the start so the plugin loads it on its first start.
        Files.createDirectories(data("").toPath());
        Files.writeString(data("scoreboard.yml").toPath(), """
                boards:
                  low: {title: Low, lines: [l]}
                  staff: {priority: 20, permission: test.staff, title: Staff, lines: [s]}
                  nether: {priority: 30, worlds: [The_Nether], title: Nether, lines: [n]}
                  mid: {priority: 10, title: Mid, lines: [m]}
                """);
        start();
        Player alex = server.join("Alex");
        server.tick(12);
        // Mid (10) beats Low (no priority). Staff (20) needs a permission Alex lacks, and Nether
        // (30) needs a world he isn't in.
        assertEquals(List.of("Mid", "m"), sidebar(alex), "highest priority that fits, not file order");
        alex.grant("test.staff", true);
        server.tick(10);
        assertEquals("Staff", sidebar(alex).get(0));
        // The file names The_Nether while the world is the_nether, so the world check ignores
        // case.
        alex.teleport(new Location(server.createWorld(new WorldCreator("the_nether")), 0, 64, 0));
        server.tick(1);
        assertEquals("Nether", sidebar(alex).get(0));
    }

    @Test
    void conditions() {
        start();
        Player alex = server.join("Alex");
        Placeholders ph = plugin().boards().placeholders();
        // These must hold. An empty test is true, and money text like $1,250.50 compares as the
        // number 1250.5. == ignores case, text compares in order, and bare words such as x or yes
        // count as true. {balance_raw} is 0 and {player} is alex for this new player.
        for (String t : List.of("", "10 > 9", "$1,250.50 >= 1250.5", "abc == ABC", "b > a", "0 || yes",
                "x && y", "!none", "!-", "{balance_raw} < 1 && {player} == alex", "1 != 2"))
            assertTrue(Condition.test(ph, alex, t), t);
        // 0, false, -, no and anything joined by && with one of them are false. "1.2k > 2" fails,
        // so 1.2k isn't read as 1200 here.
        for (String t : List.of("9 > 10", "0", "false", "-", "no", "yes && 0", "!x", "{balance_raw} > 0", "1.2k > 2"))
            assertFalse(Condition.test(ph, alex, t), t);
    }

    @Test
    void animationFrames() throws Exception {
        YamlConfiguration y = new YamlConfiguration();
        y.loadFromString("""
                list: [a, b, c]
                block: {frames: [p, q], interval: 5}
                shine: {effect: shine, text: "H i", pause: 4}
                wave: {effect: wave, text: W, steps: 4}
                still: plain
                """);
        Animated list = Animated.read(y, "list"), block = Animated.read(y, "block");
        // A plain list changes every 20 ticks and wraps: ticks 0 and 19 give a, 20 gives b, 40
        // gives c, 60 gives a again.
        assertEquals(List.of("a", "a", "b", "c", "a"), List.of(list.frame(0), list.frame(19), list.frame(20), list.frame(40), list.frame(60)));
        // With interval 5, tick 4 is still p, 5 is q, and 10 wraps back to p.
        assertEquals(List.of("p", "q", "p"), List.of(block.frame(4), block.frame(5), block.frame(10)));
        Animated shine = Animated.read(y, "shine"); // 6 sweep frames (the space skipped) + 4/2 resting, 2 ticks each
        assertEquals(8, shine.size());
        // At two ticks a frame, tick 0 is frame 0, tick 4 frame 2, tick 6 frame 3 and tick 15
        // frame 7. Frames 0 and 7 are plain gold, while 2 and 3 show the white sweep on H and then
        // on i.
        assertEquals("<gold>H i", shine.frame(0));
        assertEquals("<white>H<yellow> <gold>i", shine.frame(4));
        assertEquals("<gold>H<yellow> <white>i", shine.frame(6));
        assertEquals("<gold>H i", shine.frame(15));
        Animated wave = Animated.read(y, "wave");
        // Four steps give four frames, and the single letter sits in one gradient tag with its own
        // phase.
        assertEquals(4, wave.size());
        assertEquals("<gradient:#ffd166:#ef8a17:#ffd166:-0.500>W</gradient>", wave.frame(2));
        Animated still = Animated.read(y, "still");
        // A plain string isn't animated and gives the same text at any tick.
        assertFalse(still.animated());
        assertEquals("plain", still.frame(99));
    }
}
