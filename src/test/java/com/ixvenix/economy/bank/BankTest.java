/*
 * Drives the bank through a started server: commands and menu clicks go in through Actions, and
 * results are read back from the plugin's BankManager as BigDecimal sums or from the text of the
 * open inventory. atBank gives most tests a player with 5000 in the wallet, standing at the bank
 * site's spawn. /bank only opens there or by a banker. One test restarts the server to show a
 * vault block survives, so it fetches the world and players again afterwards.
 */
package com.ixvenix.economy.bank;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import com.ixvenix.economy.ServerTest;
import com.ixvenix.economy.api.TransactionStatus;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.standin.Actions;
import org.junit.jupiter.api.Test;

/** /bank: the vault menu, the commands, bankers and vault blocks, and the vault's limits. */
class BankTest extends ServerTest {
    /** Starts with the branch built and the named player, given 5000, at its spawn near the banker. */
    private Player atBank(String name) {
        // The forty-tick wait is the same one BankSiteTest's built() uses for the first-start
        // build, so bankSite().spawn() is ready before the player is moved there.
        start();
        server.tick(40);
        Player p = server.join(name);
        console("eco give " + name + " 5000");
        p.teleport(plugin().bankSite().spawn());
        return p;
    }

    /**
     * When no menu is open the text starts with "No inventory open", which the tests use to see a
     * menu close.
     */
    private String open(Player p) { return Actions.describeInventory(p); }
    /**
     * Sums are checked with compareTo or signum, not equals, because BigDecimal.equals also
     * compares scale, so 900 and 900.00 would differ.
     */
    private BigDecimal vault(Player p) { return plugin().bank().stored(p.getUniqueId()); }
    private BigDecimal wallet(Player p) { return plugin().bank().wallet(p.getUniqueId()); }
    private static BigDecimal bd(long v) { return BigDecimal.valueOf(v); }

    @Test
    void vaultMenuAndCommandsMoveMoneyBetweenWalletAndVault() {
        Player alex = atBank("Alex");
        run(alex, "/bank");
        assertTrue(open(alex).contains("Wallet: $5,000.00 / In the vault: $0.00"), open(alex));
        // Trace: the wallet starts at 5000, the deposit makes it 4000 with 1000 stored, and the
        // withdrawal leaves 4100 and 900.
        Actions.click(alex, 11, ClickType.LEFT);                    // deposit 1000
        Actions.click(alex, 28, ClickType.LEFT);                    // withdraw 100
        assertEquals(0, vault(alex).compareTo(bd(900)));
        Actions.click(alex, 14, ClickType.LEFT);                    // deposit all
        assertEquals(0, wallet(alex).signum());
        Actions.click(alex, 32, ClickType.LEFT);                    // withdraw all
        assertEquals(0, vault(alex).signum());
        // Choosing a typed amount closes the menu and waits for the amount in chat; the test ticks
        // twice before checking that the 250 landed and the menu came back.
        Actions.click(alex, 16, ClickType.LEFT);                    // deposit a typed amount
        assertTrue(open(alex).startsWith("No inventory open"), open(alex));
        Actions.chat(alex, "250");
        server.tick(2);
        assertEquals(0, vault(alex).compareTo(bd(250)));
        assertTrue(open(alex).contains("In the vault: $250.00"), open(alex));
        Actions.click(alex, 44, ClickType.LEFT);
        assertTrue(open(alex).startsWith("No inventory open"));
        // With 250 stored and 4750 in the wallet, depositing everything makes the vault exactly
        // 5000.
        assertTrue(run(alex, "/bank deposit all").contains("Vault: $5,000.00"));
        assertTrue(run(alex, "/bank withdraw 50").contains("Withdrew $50.00"));
        // After withdrawing 50 the wallet holds only 50, so 999 is refused and the reply quotes
        // the wallet.
        assertTrue(run(alex, "/bank deposit 999").contains("You don't have that much. Wallet: $50.00"));
        assertTrue(run(alex, "/bank withdraw abc").contains("abc isn't a valid amount."));
        // Far from any banker the command answers with a refusal instead of opening the menu.
        alex.teleport(new Location(server.getWorlds().get(0), 100, 65, 100));
        assertTrue(run(alex, "/bank").contains("Visit a Banker to use your vault."));
    }

    @Test
    void liteNoticeConsoleOpenAndHelp() {
        start();
        Player bob = server.join("Bob");
        for (String w : new String[] {"clan", "collect", "interest", "claim"})
            assertTrue(run(bob, "/bank " + w).contains("savings vault only"), w);
        assertTrue(run(bob, "/bank help").contains("/bank warp - go to the bank"));
        console("bank open Bob");
        assertTrue(open(bob).contains("\"Bank Vault\""), open(bob));
    }

    @Test
    void depositStopsAtMaxStoredAndBothWaysAtTheFunds() {
        Player alex = atBank("Alex");
        BankManager bank = plugin().bank();
        // The limit is changed in the live config without a reload. 900 fits, but 101 more would
        // make 1001, so that deposit is refused and the vault stays at 900.
        plugin().getConfig().set("bank.max-stored", 1000);
        assertTrue(bank.deposit(alex, bd(900)).success());
        assertEquals(TransactionStatus.MAX_BALANCE, bank.deposit(alex, bd(101)).status());
        assertEquals(0, vault(alex).compareTo(bd(900)));
        assertTrue(run(alex, "/bank deposit 200").contains("The vault can't hold that much (limit $1,000.00)"));
        // 100 more reaches exactly 1000, so a deposit up to the limit is allowed.
        assertTrue(bank.deposit(alex, bd(100)).success());
        // With the limit set to 0, a 5000 deposit against a 4000 wallet is refused for funds, not
        // size. The 1001 withdrawal from a vault of 1000 fails the same way, and the wallet stays
        // at 4000.
        plugin().getConfig().set("bank.max-stored", 0);
        assertEquals(TransactionStatus.INSUFFICIENT_FUNDS, bank.deposit(alex, bd(5000)).status());
        assertEquals(TransactionStatus.INSUFFICIENT_FUNDS, bank.withdraw(alex, bd(1001)).status());
        assertEquals(0, wallet(alex).compareTo(bd(4000)));
    }

    @Test
    void bankersAndVaultBlocksOpenTheBankAndOutliveARestart() {
        start();
        World w = server.getWorlds().get(0);
        Player alex = server.join("Alex"), bob = server.join("Bob");
        server.setOp("Alex", true);
        alex.teleport(new Location(w, 0.5, 65, 0.5));
        bob.teleport(new Location(w, 2.5, 65, 0.5));
        run(alex, "/bank banker spawn");
        Villager banker = (Villager) w.getEntities().stream().filter(e -> e instanceof Villager).findFirst().orElseThrow();
        // A hit from a player must leave the banker at full health.
        Actions.damage(banker, 5, bob);
        assertEquals(banker.getMaxHealth(), banker.getHealth());
        Actions.interactEntity(bob, banker);
        assertTrue(open(bob).contains("\"Bank Vault\""), open(bob));
        assertTrue(run(alex, "/bank banker remove").contains("Removed 1 Banker(s)."));
        assertFalse(banker.isValid());
        Block b = w.getBlockAt(0, 64, 3);
        Actions.look(alex, b);
        assertTrue(run(alex, "/bank banker vault").contains("now opens the bank"));
        // After the restart the old Player and Block objects belong to the stopped server, so both
        // players join again and the block is looked up anew.
        restart();
        w = server.getWorlds().get(0);
        b = w.getBlockAt(0, 64, 3);
        bob = server.join("Bob");
        alex = server.join("Alex");
        Actions.look(bob, b);
        Actions.interactBlock(bob, true);
        assertTrue(open(bob).contains("\"Bank Vault\""), open(bob));
        // An op who isn't sneaking can't break the vault block either; only the sneaking op breaks
        // it, and that also takes it off the vault block list.
        assertFalse(Actions.breakBlock(bob, b));
        assertFalse(Actions.breakBlock(alex, b));
        alex.setSneaking(true);
        assertTrue(Actions.breakBlock(alex, b));
        assertFalse(plugin().bankers().isVaultBlock(w.getBlockAt(0, 64, 3)));
        alex.setSneaking(false);
        alex.teleport(new Location(w, 20.5, 65, 20.5));
        // Building here should place a vault block at the checked spot and one banker. The one
        // spawned earlier was removed, so the count of one is the new banker.
        run(alex, "/bank banker build");
        Block vault = w.getBlockAt(20, 66, 27);
        assertTrue(plugin().bankers().isVaultBlock(vault), vault.getType().toString());
        assertEquals(1, w.getEntities().stream().filter(plugin().bankers()::isBanker).count());
    }
}
