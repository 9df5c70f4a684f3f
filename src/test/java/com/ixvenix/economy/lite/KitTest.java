/*
 * Checks the starter kit: the items and money it gives, its cooldown before and after a restart, a
 * staff reset, reloading kit.yml, and the once-ever mode that kit.yml's cooldown-hours: 0 switches
 * on. waitFor gives the milliseconds still to wait, with 0 meaning it can be claimed now and -1
 * meaning never again. The duration formatter that builds the "again in" text is tested on its
 * own.
 */
package com.ixvenix.economy.lite;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvenix.economy.ServerTest;
import java.nio.file.Files;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class KitTest extends ServerTest {
    @Test
    void kitGivesItemsAndMoneyOncePerCooldownAcrossARestart() {
        start();
        Player alex = server.join("Alex");
        assertEquals("[Economy] You got the Starter Kit!", run(alex, "/kit"));
        // The four kit items land in the first four inventory slots in kit.yml order.
        assertEquals(List.of("STONE_SWORD 1", "STONE_PICKAXE 1", "BREAD 16", "TORCH 16"),
                List.of(0, 1, 2, 3).stream().map(i -> alex.getInventory().getItem(i)).map(i -> i.getType() + " " + i.getAmount()).toList());
        // Each claim also pays $100.00.
        assertTrue(run(alex, "/balance").contains("$100.00"));
        // The one-day cooldown is reported as "1d 0h".
        assertEquals("[Economy] You can claim the Starter Kit again in 1d 0h.", run(alex, "/kit"));
        // A player without permission cannot reset. The console can.
        assertTrue(run(alex, "/bkit reset Alex").contains("permission"));
        assertEquals("[Economy] Alex can claim the starter kit again.", console("bkit reset Alex"));
        assertEquals("[Economy] You got the Starter Kit!", run(alex, "/kit"));
        assertEquals("[Economy] Starter kit reloaded (4 items).", console("bkit reload"));
        restart();
        Player again = server.join("Alex");
        assertTrue(run(again, "/kit").contains("again in"));
        // Both claims paid, 2 × 100 = 200, and the cooldown from the second claim survived the
        // restart.
        assertTrue(run(again, "/balance").contains("$200.00"));
    }

    @Test
    void cooldownWindowAndOnceEver() throws Exception {
        start();
        Player alex = server.join("Alex");
        // before and after bracket the claim time, so the one-minute check below allows 1 ms plus
        // the length of that window.
        long before = System.currentTimeMillis();
        run(alex, "/kit");
        long after = System.currentTimeMillis(), day = 86_400_000L;
        LiteKit kit = plugin().liteKit();
        // Bob never claimed, so he can claim now.
        assertEquals(0, kit.waitFor(server.join("Bob").getUniqueId(), after));
        // One minute after the claim, the wait left is 86,400,000 - 60,000 ms.
        assertEquals(day - 60_000, kit.waitFor(alex.getUniqueId(), before + 60_000), 1.0 + after - before);
        // A full day later nothing is left to wait.
        assertEquals(0, kit.waitFor(alex.getUniqueId(), after + day));
        // cooldown-hours: 0 makes the kit once ever. The 70 diamonds are given as a single stack
        // of 64, as the last check shows.
        Files.writeString(data("kit.yml").toPath(), "cooldown-hours: 0\nitems: [\"DIAMOND 70\"]\n");
        console("bkit reload");
        // Even 1000 days later Alex gets -1, meaning never again.
        assertEquals(-1, kit.waitFor(alex.getUniqueId(), after + 1000 * day));
        assertEquals("[Economy] You've already claimed the Starter Kit.", run(alex, "/kit"));
        assertEquals("[Economy] You got the Starter Kit!", run(server.join("Bob"), "/kit"));
        assertEquals(Material.DIAMOND, server.join("Bob").getInventory().getItem(0).getType());
        assertEquals(64, server.join("Bob").getInventory().getItem(0).getAmount());
    }

    @Test
    void durationRoundsUpToTheMinute() {
        // Rounds up to the whole minute with a floor of 1m, so -5 and 1 both give 1m and 60,001
        // gives 2m. 3,540,001 ms is 59 minutes plus 1 ms, which rounds to 1h 0m. 86,340,001 rounds
        // to 1d 0h.
        assertEquals(List.of("1m", "1m", "1m", "2m", "59m", "1h 0m", "2h 5m", "23h 59m", "1d 0h", "1d 1h"),
                List.of(-5L, 1L, 60_000L, 60_001L, 3_540_000L, 3_540_001L, 7_500_000L, 86_340_000L, 86_340_001L, 90_000_000L)
                        .stream().map(Lite::duration).toList());
    }
}
