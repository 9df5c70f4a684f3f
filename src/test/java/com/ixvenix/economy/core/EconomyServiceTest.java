/*
 * Exercises the economy core directly and through the public API. It covers parsing and formatting
 * amounts, the balance cap and the zero floor, account creation and renaming on join, and the
 * events another plugin receives. A registered listener cancels large transactions and records
 * each balance change, so the test can check both what was allowed and the order in which changes
 * were reported. Expected amounts are written with two decimals because BigDecimal.equals compares
 * scale as well as value.
 */
package com.ixvenix.economy.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvenix.economy.ServerTest;
import com.ixvenix.economy.api.BotchedEconomyAPI;
import com.ixvenix.economy.api.Currency;
import com.ixvenix.economy.api.TransactionStatus;
import com.ixvenix.economy.api.event.BalanceChangeEvent;
import com.ixvenix.economy.api.event.EconomyTransactionEvent;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** Amounts, limits, accounts on join and the API another plugin sees. */
class EconomyServiceTest extends ServerTest {

    /**
     * new BigDecimal(String) keeps the written scale, so d("10.00") and d("10") are not equal
     * under assertEquals.
     */
    private static BigDecimal d(String s) { return new BigDecimal(s); }

    @Test
    void amountsParseAndFormat() {
        Currency c = new Currency("coins", "Coin", "Coins", "$", 2, BigDecimal.ZERO, null, true);
        // Grouping commas are dropped and the result is given two decimals: 5,000.5 becomes
        // 5000.50.
        assertEquals(Optional.of(d("5000.50")), AmountFormat.parse("5,000.5", c));
        // The symbol is stripped and M multiplies by a million: 1.5 × 1,000,000 = 1500000.00.
        assertEquals(Optional.of(d("1500000.00")), AmountFormat.parse("$1.5M", c));
        assertEquals(Optional.of(d("12000.00")), AmountFormat.parse(" 12k ", c));
        // Extra digits are cut, not rounded: 0.999 becomes 0.99.
        assertEquals(Optional.of(d("0.99")), AmountFormat.parse("0.999", c));
        // Rejected inputs are non-numbers, negatives, zero, amounts that cut to zero (0.001
        // becomes 0.00), exponent notation, repeated points, a bare suffix, and the empty string.
        for (String bad : new String[] {"abc", "-5", "0", "0.001", "1e5", "1.2.3", "k", ""}) {
            assertEquals(Optional.empty(), AmountFormat.parse(bad, c), bad);
        }
        // Formatting cuts to two places as well (1234.567 becomes 1,234.56) and fills the {symbol}
        // and {amount} slots.
        assertEquals("$1,234.56", AmountFormat.format(d("1234.567"), c, "{symbol}{amount}"));
        // Exactly one takes the singular name. Two, on the next line, takes the plural.
        assertEquals("1.00 Coin", AmountFormat.format(d("1"), c, "{amount} {name}"));
        assertEquals("2.00 Coins", AmountFormat.format(d("2"), c, "{amount} {name}"));
        // Compact form keeps up to three significant digits, cut rather than rounded: 1239999
        // becomes 1.23M and 12399999999 becomes 12.3B. Values under a thousand stay plain, so
        // 999.999 becomes 999.99 and 100 drops its zero decimals. The minus sign is kept.
        assertEquals("7.3k 999.99 1.23M 100 12.3B -5.5k", String.join(" ", AmountFormat.compact(d("7300"), c),
                AmountFormat.compact(d("999.999"), c), AmountFormat.compact(d("1239999"), c),
                AmountFormat.compact(d("100"), c), AmountFormat.compact(d("12399999999"), c),
                AmountFormat.compact(d("-5500"), c)));
    }

    @Test
    void maxBalanceCapsRisesAndBalancesNeverGoBelowZero() throws Exception {
        // Caps balances at 100 by editing the bundled config before start().
        try (var in = getClass().getResourceAsStream("/config.yml")) {
            Files.createDirectories(data("").toPath());
            Files.writeString(data("config.yml").toPath(),
                    new String(in.readAllBytes()).replace("max-balance: \"-1\"", "max-balance: \"100\""));
        }
        start();
        EconomyService eco = plugin().economy();
        UUID a = server.join("Alex").getUniqueId(), b = server.join("Bob").getUniqueId();
        assertEquals(TransactionStatus.SUCCESS, eco.deposit(a, "coins", d("100"), "t").status());
        // Alex already holds exactly 100, so even 0.01 more is over the cap.
        assertEquals(TransactionStatus.MAX_BALANCE, eco.deposit(a, "coins", d("0.01"), "t").status());
        assertEquals(TransactionStatus.MAX_BALANCE, eco.set(a, "coins", d("101"), "t").status());
        assertEquals("[Economy] Alex can't hold that much.", console("eco give Alex 1"));
        eco.set(b, "coins", d("10"), "t");
        // The cap is checked on the receiving side too: Alex at 100 cannot take 1 from Bob.
        assertEquals(TransactionStatus.MAX_BALANCE, eco.transfer(b, a, "coins", d("1"), "t").status());
        // Alex goes from 100 to 10 and Bob from 10 to 100, which is exactly the cap.
        assertEquals(TransactionStatus.SUCCESS, eco.transfer(a, b, "coins", d("90"), "t").status());
        assertEquals(TransactionStatus.INSUFFICIENT_FUNDS, eco.withdraw(a, "coins", d("10.01"), "t").status());
        // 11 is more than Alex's 10, so the transfer fails on the payer's side.
        assertEquals(TransactionStatus.INSUFFICIENT_FUNDS, eco.transfer(a, b, "coins", d("11"), "t").status());
        assertEquals(TransactionStatus.INVALID_AMOUNT, eco.deposit(a, "coins", d("-1"), "t").status());
        // The rejected calls changed nothing, so the balances match the one successful transfer.
        assertEquals(d("10.00"), eco.balance(a, "coins"));
        assertEquals(d("100.00"), eco.balance(b, "coins"));
    }

    @Test
    void joinCreatesTheAccountAndPicksUpANewName() {
        start();
        EconomyService eco = plugin().economy();
        UUID alex = server.join("Alex").getUniqueId();
        assertTrue(eco.hasAccount(alex));
        // The account is created under the UUID built from "OfflinePlayer:Bob". The later join of
        // Bob must arrive with that same UUID for the rename check to hold.
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes());
        eco.createAccount(bob, "OldName");
        eco.deposit(bob, "coins", d("7"), "t");
        server.join("Bob");
        // The join replaced the stored name, so only the new name resolves, and the balance of 7
        // is kept.
        assertEquals(Optional.of(bob), eco.findAccount("Bob"));
        assertEquals(Optional.empty(), eco.findAccount("OldName"));
        assertEquals(d("7.00"), eco.balance(bob, "coins"));
    }

    /**
     * A test listener that cancels any transaction above refuseAbove and records each balance
     * change as "TYPE old->new change".
     */
    public static final class Watcher implements Listener {
        final List<String> seen = new ArrayList<>();
        BigDecimal refuseAbove = d("1000");

        @EventHandler
        public void on(EconomyTransactionEvent e) {
            // compareTo > 0 lets exactly 1000 through. Only larger amounts are cancelled.
            if (e.amount().compareTo(refuseAbove) > 0) e.setCancelled(true);
        }

        @EventHandler
        public void on(BalanceChangeEvent e) {
            seen.add(e.type() + " " + e.oldBalance() + "->" + e.newBalance() + " " + e.change());
        }
    }

    @Test
    void anotherPluginFindsTheApiAndItsEventsCancelAndReport() {
        start();
        Watcher w = new Watcher();
        server.getPluginManager().registerEvents(w, plugin());
        BotchedEconomyAPI api = BotchedEconomyAPI.find().orElseThrow();
        UUID a = server.join("Alex").getUniqueId(), b = server.join("Bob").getUniqueId();
        assertTrue(api.deposit(a, "coins", d("50"), "shop").success());
        assertTrue(api.withdraw(a, "coins", d("20"), "shop").success());
        assertTrue(api.transfer(a, b, "coins", d("10"), "gift").success());
        assertEquals(d("20.00"), api.balance(a));
        // A transfer raises two balance-change events, the payer's negative one first and then the
        // receiver's positive one.
        assertEquals(List.of("DEPOSIT 0.00->50.00 50.00", "WITHDRAW 50.00->30.00 -20.00",
                "TRANSFER 30.00->20.00 -10.00", "TRANSFER 0.00->10.00 10.00"), w.seen);
        // a cancelled transaction changes nothing and reports nothing
        assertEquals(TransactionStatus.CANCELLED, api.deposit(a, "coins", d("5000"), "x").status());
        assertEquals(TransactionStatus.CANCELLED, api.transfer(a, b, "coins", d("5000"), "x").status());
        // The console's 2k (2000) is also above 1000, so the command reports the cancellation.
        assertEquals("[Economy] That transaction was cancelled.", console("eco give Alex 2k"));
        assertEquals(d("20.00"), api.balance(a));
        // Still four entries: cancelled transactions raised no balance-change events.
        assertEquals(4, w.seen.size());
    }
}
