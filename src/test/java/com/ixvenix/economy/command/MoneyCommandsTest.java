/*
 * Drives the money commands through a simulated server, as players and the console would type
 * them, and checks the reply text each command produces. Every test starts the plugin with
 * start(), creates players with server.join, and sends command lines with run or console, which
 * return the reply. The config helper rewrites the bundled config.yml into the data folder. Each
 * test that uses it calls it before start(), so the plugin loads the changed settings. Only the
 * payment test advances ticks for deferred messages, and the baltop test does so for replies sent
 * asynchronously.
 */
package com.ixvenix.economy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvenix.economy.ServerTest;

import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** /balance, /pay, /paytoggle and /baltop as players type them. */
class MoneyCommandsTest extends ServerTest {

    /** Writes the bundled config with pairs of (text, replacement) swapped in. */
    private void config(String... swaps) throws Exception {
        // Reads the config.yml shipped on the test classpath as the starting text.
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            String c = new String(in.readAllBytes());
            // Swaps are consumed in pairs, so an odd count throws at swaps[i + 1]. String.replace
            // changes every occurrence, and a search text that is absent changes nothing without
            // any error.
            for (int i = 0; i < swaps.length; i += 2) c = c.replace(swaps[i], swaps[i + 1]);
            // Creates the data folder first so that writeString does not fail on a missing
            // directory.
            Files.createDirectories(data("").toPath());
            Files.writeString(data("config.yml").toPath(), c);
        }
    }

    @Test
    void balanceOwnOthersAndUnknown() {
        start();
        Player alex = server.join("Alex"), bob = server.join("Bob");
        console("eco give Bob 12.5");
        // Alex has received no money yet, so his own balance shows zero.
        assertTrue(run(alex, "/balance").contains("Coins: $0.00"));
        // Without op, asking for another player's balance is refused. Op is granted on the next
        // line.
        assertTrue(run(alex, "/balance Bob").contains("You don't have permission for that."));
        alex.setOp(true);
        // Bob's 12.5 is shown with two decimals as $12.50, and he ranks #1 as the only player
        // holding money. The second argument is printed only if the assertion fails.
        assertTrue(run(alex, "/balance Bob").contains("Bob's balances:\n Coins: $12.50 (#1)"), alex.received().toString());
        assertTrue(run(alex, "/balance Nobody").contains("No player called Nobody."));
    }

    @Test
    void payMovesMoneyAndAnswersMistakes() {
        start();
        Player alex = server.join("Alex"), bob = server.join("Bob");
        console("eco give Alex 100");
        // Clears Bob's earlier messages so the check below sees only what the payment sent him.
        bob.clearReceived();
        // 100 - 30 leaves Alex with 70.00, and the payee gets a matching notice.
        assertTrue(run(alex, "/pay Bob 30").contains("You paid Bob $30.00. Balance: $70.00"));
        assertTrue(String.join("\n", bob.received()).contains("Alex paid you $30.00. Balance: $30.00"));
        assertTrue(run(alex, "/pay Alex 5").contains("You can't pay yourself."));
        assertTrue(run(alex, "/pay Bob abc").contains("abc isn't an amount."));
        // A request for 500 is refused against the 70.00 that remains.
        assertTrue(run(alex, "/pay Bob 500").contains("You only have $70.00."));
        // /paytoggle off refuses, on again lets it through
        assertTrue(run(bob, "/paytoggle").contains("You no longer accept payments."));
        assertTrue(run(alex, "/pay Bob 1").contains("Bob doesn't accept payments."));
        assertTrue(run(bob, "/paytoggle").contains("You accept payments again."));
        assertTrue(run(alex, "/pay Bob 1").contains("You paid Bob $1.00"));
    }

    @Test
    void payConfirmCooldownAndOfflineWelcomeBack() throws Exception {
        // Raises the confirmation threshold from 0 to 50 and the cooldown from 0 to 30 seconds. A
        // payment of 60 or 55 then needs /pay confirm, and a payment of 4 does not.
        config("confirm-above: \"0\"", "confirm-above: \"50\"", "cooldown-seconds: 0", "cooldown-seconds: 30");
        start();
        Player alex = server.join("Alex"), bob = server.join("Bob");
        console("eco give Alex 200");
        assertTrue(run(alex, "/pay Bob 60").contains("Pay $60.00 to Bob? Type /pay confirm within 20s."));
        // The pending payment has not moved any money yet, so Bob's balance is still zero.
        assertEquals(0, plugin().economy().balance(bob.getUniqueId(), "coins").signum());
        assertTrue(run(alex, "/pay confirm").contains("You paid Bob $60.00"));
        // A confirmation is used up once it succeeds, so a second one finds nothing.
        assertTrue(run(alex, "/pay confirm").contains("There is no payment to confirm."));
        // The payment that was just confirmed started the 30-second cooldown.
        assertTrue(run(alex, "/pay Bob 1").contains("Wait 30s before paying again."));
        // quitting forgets the cooldown and a pending confirmation
        assertTrue(run(alex, "/pay Bob 55").contains("/pay confirm"));
        server.quit(alex);
        alex = server.join("Alex");
        // The rejoined Alex has lost the pending 55 payment.
        assertTrue(run(alex, "/pay confirm").contains("There is no payment to confirm."));
        server.quit(bob);
        // 4 is below the threshold, and the quit cleared the cooldown, so the payment goes through
        // at once even though Bob is offline.
        assertTrue(run(alex, "/pay Bob 4").contains("Bob is offline and will be told when they come back."));
        bob = server.join("Bob");
        bob.clearReceived();
        // 40 ticks (2 s at 20 ticks per second) lets the welcome-back summary be sent after Bob
        // joins.
        server.tick(40);
        assertTrue(String.join("\n", bob.received()).contains("While you were away you got $4.00 in 1 payment(s)."), bob.received().toString());
    }

    /** The line runs as the player; async replies arrive on the next tick. */
    private String runAsync(Player p, String line) {
        // The direct reply is discarded. The whole reply is read from received() after one tick,
        // once the asynchronous lines have arrived.
        run(p, line);
        server.tick(1);
        return String.join("\n", p.received());
    }

    @Test
    void baltopPagesAndYourLine() throws Exception {
        // A page size of 2 splits the four players into two pages.
        config("page-size: 10", "page-size: 2");
        start();
        for (String n : new String[] {"A", "B", "C"}) server.join(n);
        Player d = server.join("D");
        console("eco give A 10");
        console("eco give B 40");
        console("eco give C 30");
        // Page 1 holds the top two players, B at 40 and C at 30. Page 2 continues the numbering at
        // 3. D has 0, ranks last (#4), and his own line closes every page.
        assertEquals("[Economy] Richest players (Coins, page 1/2)\n1. B $40.00\n2. C $30.00\n"
                + "Next page: /baltop coins 2\nYou are #4 with $0.00", runAsync(d, "/baltop"));
        assertEquals("[Economy] Richest players (Coins, page 2/2)\n3. A $10.00\n4. D $0.00\n"
                + "You are #4 with $0.00", runAsync(d, "/baltop 2"));
    }
}
