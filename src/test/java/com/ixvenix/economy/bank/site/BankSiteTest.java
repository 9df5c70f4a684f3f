/*
 * Tests the bank building's life: the first start builds it once in the botched_bank world,
 * data/bank-site.yml keeps it across a restart, /eco bank moves, rebuilds and removes it, /bank
 * warp takes players there, and a guard protects it. Builds and clears run over many ticks, so
 * tests wait with built() or settle() before checking single blocks at positions the build is
 * expected to fill.
 */
package com.ixvenix.economy.bank.site;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvenix.economy.ServerTest;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.standin.Actions;
import org.junit.jupiter.api.Test;

/** The bank building in its own world, the warp to it, /eco bank and the site guard. */
class BankSiteTest extends ServerTest {
    /** Starts the server and lets the first-start build finish. */
    private World built() {
        start();
        server.tick(40);
        return server.getWorld("botched_bank");
    }

    /** Ticks until no build or clear is running. */
    private void settle() {
        // The 5000-tick cap makes a build that never finishes fail the assert instead of hanging
        // the test.
        for (int i = 0; i < 5000 && plugin().bankSite().busy(); i++) server.tick();
        assertFalse(plugin().bankSite().busy());
    }

    @Test
    void firstStartBuildsTheBranchAndARestartKeepsIt() {
        World w = built();
        assertEquals(Material.ENDER_CHEST, w.getBlockAt(-54, 41, -51).getType());
        assertEquals(Material.STONE, w.getBlockAt(-58, 40, -58).getType());
        // A finished build has one villager, the banker, and one text display.
        assertEquals(1, w.getEntities().stream().filter(e -> e instanceof Villager).count());
        assertEquals(1, w.getEntities().stream().filter(e -> e instanceof TextDisplay).count());
        String info = console("eco bank info");
        assertTrue(info.contains("Gilded Reserve Branch") && info.contains("Running: true"), info);
        assertTrue(data("data/bank-site.yml").isFile());
        // With the site on file, the second start must log no "Building" line, keeping the same
        // corner and a spawn.
        restart();
        server.tick(40);
        assertTrue(server.logLines().stream().noneMatch(l -> l.contains("Building")), server.logLines().toString());
        assertTrue(console("eco bank info").contains("botched_bank -58, 40, -58"));
        assertNotNull(plugin().bankSite().spawn());
    }

    @Test
    void warpWaitsOutTheWarmUpAndRefusesInCooldownOrFight() {
        built();
        Player bob = server.join("Bob"), dan = server.join("Dan");
        run(bob, "/bank warp");
        // Seventy ticks cover the warm-up, after which Bob stands exactly on the site's spawn and
        // a second warp is refused with the 60s cooldown.
        server.tick(70);
        assertTrue(bob.received().contains("Welcome to the bank."), bob.received().toString());
        assertEquals(plugin().bankSite().spawn(), bob.getLocation());
        assertTrue(run(bob, "/bank warp").contains("again in 60s"));
        run(dan, "/bank warp");
        Location at = dan.getLocation();
        // Moving two blocks during the warm-up cancels it.
        Actions.move(dan, at.clone().add(2, 0, 0));
        server.tick(10);
        assertTrue(dan.received().contains("Warp cancelled: you moved."), dan.received().toString());
        run(dan, "/bank warp");
        // Damage with no attacker also cancels a warm-up. Damage from a player then marks Dan as
        // fighting, so a new warp is refused with 15s to wait, and Dan never reaches the bank
        // world.
        Actions.damage(dan, 1, null);
        server.tick(10);
        assertTrue(dan.received().contains("Warp cancelled: you were hurt."), dan.received().toString());
        Actions.damage(dan, 1, bob);
        assertTrue(run(dan, "/bank warp").contains("in a fight. Wait 15s"), dan.received().toString());
        assertNotEquals("botched_bank", dan.getWorld().getName());
    }

    @Test
    void ecoBankInstallHereRebuildMoveToHubAndRemove() {
        World bank = built(), w = server.getWorlds().get(0);
        Player alex = server.join("Alex");
        server.setOp("Alex", true);
        alex.teleport(new Location(w, 40.5, 65, 40.5));
        // A plain install here is refused because the space isn't empty; force builds over it, and
        // the old site in the bank world is cleared to air.
        run(alex, "/eco bank install here");
        server.tick(5);
        assertTrue(String.join("\n", alex.received()).contains("space isn't empty"), alex.received().toString());
        run(alex, "/eco bank install here force");
        settle();
        assertEquals(Material.ENDER_CHEST, w.getBlockAt(40, 65, 46).getType());
        assertEquals(Material.AIR, bank.getBlockAt(-54, 41, -51).getType());
        // Removing the chest and rebuilding shows the rebuild puts missing blocks back.
        w.getBlockAt(40, 65, 46).setType(Material.AIR);
        run(alex, "/eco bank rebuild");
        settle();
        assertEquals(Material.ENDER_CHEST, w.getBlockAt(40, 65, 46).getType());
        assertTrue(run(alex, "/eco bank move-to-hub").contains("No BotchedHub hub"));
        // Force removal clears the building, and info then reports nothing placed.
        run(alex, "/eco bank remove force");
        settle();
        assertEquals(Material.AIR, w.getBlockAt(40, 65, 46).getType());
        assertTrue(run(alex, "/eco bank info").contains("isn't placed"));
    }

    @Test
    void guardKeepsPlainPlayersFromTheBuildingAndCatchesFalls() {
        World w = built();
        Player bob = server.join("Bob");
        Location spawn = plugin().bankSite().spawn();
        bob.teleport(spawn);
        // A plain player can neither break the building nor hurt the banker.
        assertFalse(Actions.breakBlock(bob, w.getBlockAt(-54, 40, -55)));
        assertEquals(Material.STONE, w.getBlockAt(-54, 40, -55).getType());
        Villager banker = (Villager) w.getEntities().stream().filter(e -> e instanceof Villager).findFirst().orElseThrow();
        banker.setInvulnerable(false);   // so only the listeners stand between the hit and the banker
        double health = banker.getHealth();
        Actions.damage(banker, 5, bob);
        assertEquals(health, banker.getHealth());
        // Moving down to y 35 inside the site is caught and the player is put back on the spawn.
        Actions.move(bob, new Location(w, -53.5, 35, -55));
        assertEquals(spawn, bob.getLocation());
        server.setOp("Bob", true);
        // The same block breaks once Bob is op.
        assertTrue(Actions.breakBlock(bob, w.getBlockAt(-54, 40, -55)));
    }
}
