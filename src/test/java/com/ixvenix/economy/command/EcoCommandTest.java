/*
 * Drives /eco from the console and from players and compares whole replies, prefix and money
 * format included. console() returns only what a command sent before it returned. The history and
 * stats checks use consoleAsync, which also ticks once, and read their replies after that tick.
 */
package com.ixvenix.economy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvenix.economy.ServerTest;

import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The admin /eco command from the console and as players. */
class EcoCommandTest extends ServerTest {

    /**
     * Marks the reply count before the command and runs a tick before collecting, so replies sent
     * during that tick are returned too.
     */
    private String consoleAsync(String line) {
        int before = server.getConsoleSender().received().size();
        console(line);
        server.tick(1);
        var all = server.getConsoleSender().received();
        return String.join("\n", all.subList(before, all.size()));
    }

    @Test
    void giveTakeSetResetGiveallNotifyTheTarget() {
        start();
        Player alex = server.join("Alex"), bob = server.join("Bob");
        // Trace: give 100 makes 100 and take 30 leaves 70, so taking 1000 is refused. set reads
        // 1.5k as 1500, giveall adds 2 to both online players, and Bob's later +5 makes 1507.
        assertEquals("[Economy] Gave Alex $100.00. Balance: $100.00", console("eco give Alex 100"));
        assertEquals("[Economy] Took $30.00 from Alex. Balance: $70.00", console("eco take Alex 30"));
        assertTrue(alex.received().contains("[Economy] An admin changed your Coins. Balance: $70.00"));
        assertEquals("[Economy] Alex only has $70.00.", console("eco take Alex 1000"));
        assertEquals("[Economy] Set Bob to $1,500.00. Balance: $1,500.00", console("eco set Bob 1.5k"));
        assertEquals("[Economy] Set Alex to $0.00. Balance: $0.00", console("eco reset Alex"));
        assertEquals("[Economy] Gave $2.00 to 2 player(s).", console("eco giveall 2"));
        assertTrue(bob.received().contains("[Economy] You got $2.00."));
        assertEquals("[Economy] No player called Nobody.", console("eco give Nobody 5"));
        // Without op Alex is refused, even on himself.
        assertTrue(run(alex, "/eco give Alex 5").contains("You don't have permission for that."));
        alex.setOp(true);
        assertTrue(run(alex, "/eco give Bob 5").contains("Gave Bob $5.00. Balance: $1,507.00"));
    }

    @Test
    void historyStatsAndCurrencies() {
        start();
        server.join("Alex");
        server.join("Bob");
        // Gives of 1 to 9 total 45. Page 1 has a header and eight entries, newest first, and page
        // 2 has the header, the give of 1 and the starting balance.
        for (int i = 1; i <= 9; i++) console("eco give Alex " + i);
        String p1 = consoleAsync("eco history Alex");
        assertTrue(p1.startsWith("[Economy] History of Alex (page 1/2)\n"), p1);
        assertTrue(p1.contains("+$9.00 = $45.00 DEPOSIT /eco give by CONSOLE"), p1);
        assertEquals(9, p1.split("\n").length);
        String p2 = consoleAsync("eco history Alex 2");
        assertTrue(p2.contains("(page 2/2)") && p2.contains("+$1.00 = $1.00 DEPOSIT"), p2);
        assertEquals(3, p2.split("\n").length); // header, the first give, the starting balance
        // The average is 45 over the two accounts, Alex and Bob: 22.50.
        assertEquals("[Economy] Economy 2 accounts, journal at #13\n"
                + " Coins: total $45.00, average $22.50, richest Alex ($45.00)", consoleAsync("eco stats"));
        assertEquals("[Economy] Currencies:\n coins (Coins): $1,234.50, short $1.23M, starts at $0.00, max none,"
                + " payable yes (default)", console("eco currencies"));
    }

    @Test
    void currencyEditIsSavedReloadedAndShown() throws Exception {
        start();
        Player alex = server.join("Alex");
        console("eco give Alex 2");
        // Each edit is saved and answered with a sample; a format without {amount} is refused.
        assertEquals("Saved. coins now looks like: 1,234.50 Coins", console("eco currency coins format {amount} {name}"));
        assertEquals("Saved. coins now looks like: 1,234.50 Bucks", console("eco currency coins plural Bucks"));
        assertTrue(console("eco currency coins format nope").contains("A format needs {amount}"));
        console("eco currency coins singular Buck");
        // A balance of 2 uses the plural and 1 the singular, and the plural is written to
        // config.yml.
        assertTrue(run(alex, "/balance").contains("Bucks: 2.00 Bucks"));
        assertTrue(Files.readString(data("config.yml").toPath()).contains("plural: Bucks"));
        assertEquals("1.00 Buck", plugin().economy().format("coins", java.math.BigDecimal.ONE));
    }

    @Test
    void iconsReloadAndUpgrade() {
        start();
        // Listing icons also writes the resource-pack files checked next.
        String icons = console("eco icons");
        assertTrue(icons.startsWith("Currency icons") && icons.contains(":coin:") && icons.contains(":skull:"), icons);
        assertTrue(data("pack-export/assets/botchedeconomy/textures/font/coin.png").isFile());
        assertTrue(data("pack-export/assets/minecraft/font/default.json").isFile());
        // The reload reply counts one currency and the two boards.
        assertEquals("[Economy] Reloaded: 1 currency(ies), 2 board(s).", console("eco reload"));
        assertEquals("BotchedEconomy+ Lite is free. Thanks for using it.", console("eco upgrade"));
    }
}
