/*
 * Checks the plugin as seen from outside: as the economy provider that Vault's services manager
 * hands out, and through PlaceholderAPI placeholders for online and offline players. Money is
 * added with console /eco give, and the results are read back through each hook and compared with
 * the plugin's own BigDecimal balances.
 */
package com.ixvenix.economy.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvenix.economy.ServerTest;

import java.math.BigDecimal;
import java.nio.file.Files;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Vault's Economy service and the %botchedeconomy_...% placeholders. */
class HooksTest extends ServerTest {

    @Test
    void vaultEconomyAnswersFromTheseBalances() throws Exception {
        // Turns on registration with Vault before start(). Without this change the getRegistration
        // lookup below would have nothing to return.
        try (var in = getClass().getResourceAsStream("/config.yml")) {
            Files.createDirectories(data("").toPath());
            Files.writeString(data("config.yml").toPath(), new String(in.readAllBytes())
                    .replace("register-as-economy: false", "register-as-economy: true"));
        }
        start(true, false);
        Economy v = server.getServicesManager().getRegistration(Economy.class).getProvider();
        assertEquals("BotchedEconomy", v.getName());
        Player alex = server.join("Alex");
        console("eco give Alex 40");
        // Vault works in doubles, so 40.00 comes back as 40.0.
        assertEquals(40.0, v.getBalance(alex));
        // Lookup works both by player object and by name. 40.01 is more than the 40 held.
        assertTrue(v.has(alex, 40) && !v.has("Alex", 40.01));
        EconomyResponse r = v.depositPlayer(alex, 2.5);
        assertTrue(r.transactionSuccess());
        // The response carries the new balance: 40 + 2.5 = 42.5.
        assertEquals(42.5, r.balance);
        // 100 is more than 42.5, so the withdrawal fails and nothing changes.
        assertFalse(v.withdrawPlayer("Alex", 100).transactionSuccess());
        assertTrue(v.withdrawPlayer("Alex", 12.5).transactionSuccess());
        // 42.5 - 12.5 leaves 30.00 in the plugin's own two-decimal balance.
        assertEquals(new BigDecimal("30.00"), plugin().economy().balance(alex.getUniqueId(), "coins"));
        assertEquals("$1,234.50", v.format(1234.5));
    }

    @Test
    void placeholdersGiveTheValues() {
        start(false, true);
        Player alex = server.join("Alex");
        server.join("Bob");
        // 1234567.891 is stored cut to 1234567.89. The short form gives 1.23M, and Alex ranks 1.
        console("eco give Alex 1234567.891");
        console("eco give Bob 5");
        // Bob goes offline so the console parse below has to resolve an offline player.
        server.quit(server.getPlayerExact("Bob"));
        assertEquals("$1,234,567.89 | $1.23M | 1234567.89 | 1 | Coins | $ | Alex | $5.00",
                PlaceholderAPI.setPlaceholders(alex, "%botchedeconomy_balance% | %botchedeconomy_balance_short%"
                        + " | %botchedeconomy_balance_raw% | %botchedeconomy_rank% | %botchedeconomy_currency%"
                        + " | %botchedeconomy_symbol% | %botchedeconomy_top_1_name% | %botchedeconomy_top_2_balance%"));
        // an offline player gets the balance and rank ones
        assertEquals("$5.00 | 5.00 | 2", console("papi parse Bob %botchedeconomy_balance%"
                + " | %botchedeconomy_balance_coins_raw% | %botchedeconomy_rank_coins%"));
    }
}
