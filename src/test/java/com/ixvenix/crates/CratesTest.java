/*
 * Drives the crates part on a test server through player commands, console commands, inventory
 * clicks and Bukkit events, checking the menu, key giving, placed stands, openings and payouts,
 * stand protection, boss drops, reload reports, moving the old data folder, the on/off switch and
 * pack export. The helpers share a fixed ground block: stand places a crate stand on it and aims
 * the player at the new block, displays counts the entities shown around that block, and inv dumps
 * an inventory as text for the assertions. Tests that need their own crates.yml write it with
 * crates before calling start.
 */
package com.ixvenix.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvenix.economy.ServerTest;
import com.ixvenix.economy.part.Part;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.Actions;
import org.junit.jupiter.api.Test;

/** The crates part's jobs, driven as the console does. */
class CratesTest extends ServerTest {
    /** One prize per crate, so an opening's outcome is known. */
    static final String ONE_PRIZE = """
            crates:
              common: {tier: common, rewards: [{money: 100}]}
              rare: {tier: rare, rewards: [{item: diamond, amount: 2, rarity: legendary}]}
              epic: {tier: epic, rewards: [{key: rare}]}
              legendary: {tier: legendary, rewards: [{command: "eco give {player} 7"}]}
            """;

    /**
     * Writes crates.yml into the part's data folder. It must run before start, or be followed by
     * /crates reload, for the part to see the file.
     */
    void crates(String yml) throws IOException {
        data("crates").mkdirs();
        Files.writeString(data("crates/crates.yml").toPath(), yml);
    }

    /**
     * Joins the player and makes them an operator, so staff commands like give, place and reload
     * are allowed.
     */
    Player op(String name) {
        Player p = server.join(name);
        server.setOp(name, true);
        return p;
    }

    /**
     * The stand goes one block above this one, so it sits at 2 65 2, as /crates list later
     * reports.
     */
    Block ground() { return server.getWorlds().get(0).getBlockAt(2, 64, 2); }

    /** Places a stand on the ground block and looks at it. */
    Block stand(Player p, String crate) {
        // The player must look at the ground for place to target it. The id p1 is expected because
        // each test starts from empty data.
        Actions.look(p, ground());
        assertTrue(run(p, "/crates place " + crate).contains("Placed crate stand p1"), p.received().toString());
        Block b = ground().getRelative(0, 1, 0);
        Actions.look(p, b);
        return b;
    }

    static long displays(Block b) {
        // Counts the non-player entities in a 2 by 3 by 2 box around the stand block. After a
        // restart 2 are expected, and 0 once the stand is removed.
        return b.getWorld().getNearbyEntities(b.getLocation(), 2, 3, 2).stream().filter(e -> !(e instanceof Player)).count();
    }

    static String inv(Player p) { return Actions.describeInventory(p); }

    @Test
    void startsWithFourCratesAndTheMoneySource() {
        start();
        // On a fresh start the log line must report the four default crates, no stands and no key
        // batches, with BotchedEconomy as the money source, and there must be no severe log lines.
        assertTrue(server.logLines().contains("[INFO] [BotchedEconomy] [Crates] Crates ready: 4 crate(s), 0 placed stand(s), 0 key batch(es). Money: BotchedEconomy."), server.logLines().toString());
        assertEquals(List.of(), severe());
    }

    @Test
    void menuShowsKeysPrizesPagesAndClaimsTheStash() throws IOException {
        StringBuilder many = new StringBuilder("crates:\n  common:\n    rewards:\n");
        // Forty-six money rewards of 1 to 46 make the common crate's prize list span two pages.
        for (int i = 1; i <= 46; i++) many.append("      - {money: ").append(i).append("}\n");
        crates(many + "  rare: {tier: rare, rewards: [{item: diamond}]}\n");
        start();
        // Alex joins once so the server knows him, then quits, so the console's keys land in his
        // stash.
        server.join("Alex");
        server.quit(server.getPlayerExact("Alex"));
        console("crates give Alex rare 2");
        Player alex = server.join("Alex");
        run(alex, "/crates");
        // The crate icons sit in slots 19 and 21, and slot 49 holds the stash chest.
        assertTrue(inv(alex).contains("19: PAPER x1 'Common Crate'") && inv(alex).contains("21: PAPER x1 'Rare Crate'"), inv(alex));
        assertTrue(inv(alex).contains("49: CHEST"), inv(alex));
        Actions.click(alex, 49, ClickType.LEFT);
        assertTrue(alex.received().contains("[Crates] Claimed 2 thing(s)."), alex.received().toString());
        assertTrue(inv(alex).contains("Your keys: 2"), inv(alex));
        Actions.click(alex, 19, ClickType.LEFT);
        assertTrue(inv(alex).contains("Common Crate") && inv(alex).contains("Chance: ") && inv(alex).contains("Page 2 of 2"), inv(alex));
        // Slot 52 is expected to turn to the page holding the $46 prize.
        Actions.click(alex, 52, ClickType.LEFT);
        assertTrue(inv(alex).contains("'$46.00'") && inv(alex).contains("Page 1 of 2"), inv(alex));
    }

    @Test
    void giveHandsKeysOutOrStashesThemForOfflinePlayers() {
        start();
        Player alex = op("Alex");
        server.quit(server.join("Bob"));
        assertTrue(run(alex, "/crates give Alex common 3").contains("You got 3x Common Key"));
        assertTrue(inv(alex).contains("PAPER x3 'Common Key'"), inv(alex));
        assertTrue(run(alex, "/crates give Bob rare 2").contains("Bob is offline. They'll get 2x Rare Key when they join."));
        // The expected errors, in order: an unknown crate (with the list of crate ids), an amount
        // that isn't a number, an amount past the 1 to 1000 range, and a player who never joined.
        assertEquals("[Crates] No crate 'nope'. Crates: common, rare, epic, legendary\n[Crates] Amount must be a number.\n"
                + "[Crates] Amount must be 1 to 1000.\n[Crates] Zed has never joined this server.",
                run(alex, "/crates give Alex nope") + "\n" + run(alex, "/crates give Alex common x") + "\n"
                        + run(alex, "/crates give Alex common 1001") + "\n" + run(alex, "/crates give Zed common"));
        Player bob = server.join("Bob");
        // Stashed keys arrive exactly 40 ticks after joining: not after 39 ticks, but after one
        // more.
        server.tick(39);
        assertFalse(inv(bob).contains("Rare Key"));
        server.tick(1);
        assertTrue(inv(bob).contains("PAPER x2 'Rare Key'"), inv(bob));
        assertEquals("[Crates] Nothing is waiting for you.", run(bob, "/crates claim"));
    }

    @Test
    void placedStandSurvivesARestartAndIsRemoved() {
        start();
        Player alex = op("Alex");
        Block b = stand(alex, "rare");
        assertEquals(Material.BARRIER, b.getType());
        restart();
        alex = op("Alex");
        b = ground().getRelative(0, 1, 0);
        // 25 ticks after the restart, the barrier block and both display entities are expected
        // back.
        server.tick(25);
        assertEquals(Material.BARRIER, b.getType());
        assertEquals(2, displays(b));
        assertTrue(run(alex, "/crates list").contains("p1 rare (grasslands) at world 2 65 2"), alex.received().toString());
        Actions.look(alex, b);
        assertEquals("[Crates] Removed crate stand p1.", run(alex, "/crates remove"));
        assertEquals(Material.AIR, b.getType());
        assertEquals(0, displays(b));
    }

    @Test
    void aKeyOpensTheStandAndPaysThePrize() throws IOException {
        crates(ONE_PRIZE);
        start();
        Player alex = op("Alex");
        Player bob = server.join("Bob");
        stand(alex, "rare");
        // With no key, using the stand shows the prizes instead of opening the crate.
        Actions.interactBlock(alex, true);
        assertTrue(alex.received().contains("[Crates] You don't have a key for this crate. Here's what's inside."));
        assertTrue(inv(alex).contains("2x Diamond"), inv(alex));
        alex.closeInventory();
        run(alex, "/crates give Alex rare 1");
        // The other interaction opens a view with the key hint. Clicking its slot 49 must not pay
        // anything out.
        Actions.interactBlock(alex, false);
        assertTrue(inv(alex).contains("Take your key to a crate stand to open it."), inv(alex));
        Actions.click(alex, 49, ClickType.LEFT);
        server.tick(100);
        alex.closeInventory();
        assertFalse(inv(alex).contains("DIAMOND"));
        Actions.interactBlock(alex, true);
        // The prize must not arrive after 90 ticks but must be there after 100. Bob, who is
        // online, sees the broadcast.
        server.tick(90);
        assertFalse(inv(alex).contains("DIAMOND"));
        server.tick(10);
        assertTrue(inv(alex).contains("DIAMOND x2"), inv(alex));
        assertTrue(bob.received().contains("[Crates] Alex opened a Rare Crate and got 2x Diamond!"), bob.received().toString());
        server.tick(50);
        run(alex, "/crates give Alex rare 2");
        alex.setSneaking(true);
        Actions.interactBlock(alex, true);
        alex.setSneaking(false);
        // Sneaking with two keys opens both at once: 2 diamonds from before plus 2 times 2 gives
        // 6.
        assertTrue(inv(alex).contains("DIAMOND x6"), "sneaking opens both keys at once: " + inv(alex));
        run(alex, "/crates give Alex legendary 1");
        run(alex, "/crates use legendary");
        // The legendary prize runs "eco give {player} 7", so the balance must show $7.00.
        server.tick(100);
        assertTrue(run(alex, "/balance").contains("$7.00"), alex.received().toString());
    }

    @Test
    void quittingPaysAndStandsWithstandBreakingBlastsPistonsAndCrafting() throws IOException {
        crates(ONE_PRIZE);
        start();
        Player alex = op("Alex");
        Block b = stand(alex, "common");
        run(alex, "/crates give Alex common 1");
        Actions.interactBlock(alex, true);
        // Alex quits 30 ticks into the opening; on rejoin the common prize of $100 must already be
        // paid.
        server.tick(30);
        server.quit(alex);
        assertTrue(run(server.join("Alex"), "/balance").contains("$100.00"));
        alex = server.getPlayerExact("Alex");
        // Breaking the stand must fail. The blast list must lose the stand but keep the ground
        // block, and the piston push must be cancelled.
        assertFalse(Actions.breakBlock(alex, b));
        List<Block> blast = new ArrayList<>(List.of(b, ground()));
        server.getPluginManager().callEvent(new EntityExplodeEvent(null, b.getLocation(), blast, 1f));
        BlockPistonExtendEvent push = new BlockPistonExtendEvent(ground(), List.of(b), BlockFace.UP);
        server.getPluginManager().callEvent(push);
        assertTrue(blast.equals(List.of(ground())) && push.isCancelled() && b.getType() == Material.BARRIER);
        run(alex, "/crates give Alex common 1");
        CraftingInventory grid = (CraftingInventory) alex.getOpenInventory().getTopInventory();
        // A key placed in the crafting grid must leave the craft result empty.
        grid.setMatrix(new ItemStack[] {alex.getInventory().getItem(0)});
        grid.setResult(new ItemStack(Material.PAPER));
        server.getPluginManager().callEvent(new PrepareItemCraftEvent(grid, alex.getOpenInventory(), false));
        assertNull(grid.getResult());
    }

    @Test
    void aWitherDropsAnEpicKey() {
        start();
        Player alex = server.join("Alex");
        Actions.kill(alex, (LivingEntity) alex.getWorld().spawnEntity(alex.getLocation(), EntityType.ZOMBIE));
        // The zombie drops nothing; only the wither gives an Epic Key. The sublist skips the first
        // message Alex received.
        Actions.kill(alex, (LivingEntity) alex.getWorld().spawnEntity(alex.getLocation(), EntityType.WITHER));
        assertEquals(List.of("[Crates] The boss dropped a Epic Key!"), alex.received().subList(1, alex.received().size()));
        assertTrue(inv(alex).contains("PAPER x1 'Epic Key'"), inv(alex));
    }

    @Test
    void reloadListsProblemsAndHelpAndUpgradeAnswer() throws IOException {
        start();
        Player alex = op("Alex");
        // The new file is written after start, so only the reload below reads it. Common's two bad
        // rewards leave it with none, so it is skipped and rare is the only crate listed.
        crates("crates:\n  common: {tier: common, rewards: [{money: 0}, {item: diamond, weight: 0}]}\n  rare: {tier: rare, rewards: [{item: stone}]}\n");
        assertEquals("[Crates] Reloaded with 3 problem(s):\n[Crates] - crates.yml common reward 1: money must be more than 0\n"
                + "[Crates] - crates.yml common reward 2: weight must be more than 0\n[Crates] - crates.yml common: has no rewards, so it was skipped",
                run(alex, "/crates reload"));
        assertTrue(run(alex, "/crates list").startsWith("[Crates] Crates: rare\n"));
        assertTrue(run(alex, "/crates help").contains("/crates reload"));
        assertEquals("[Crates] BotchedEconomy+ Lite runs the 4 General crates.", run(alex, "/crates upgrade"));
    }

    @Test
    void theOldFolderMovesInAndTheSwitchTurnsCratesOff() throws IOException {
        File old = new File(dir.toFile(), "plugins/BotchedCrates/data");
        old.mkdirs();
        // A stand saved under the old BotchedCrates folder must be moved into crates/data, with
        // the old folder deleted, and still be listed.
        Files.writeString(new File(old, "spots.yml").toPath(), "spots:\n  p1: {crate: rare, look: grasslands, world: world, x: 2, y: 65, z: 2, yaw: 0.0}\n");
        start();
        assertTrue(data("crates/data/spots.yml").isFile() && !old.exists());
        assertTrue(run(op("Alex"), "/crates list").contains("p1 rare"));
        server.stop();
        File cfg = data("config.yml");
        // Turning the crates switch off in the main config before the next start makes /crates
        // reply that crates are off.
        Files.writeString(cfg.toPath(), Files.readString(cfg.toPath()).replaceFirst("crates: true", "crates: false"));
        start();
        assertEquals("Crates isn't turned on on this server.", run(server.join("Alex"), "/crates"));
    }

    @Test
    void packFilesAreExportedOnceUntilTheyChange() throws IOException {
        start();
        File jar = new File(dir.toFile(), "plugin.jar");
        String entry = "crates/pack/assets/botchedcrates/lang/en_us.json";
        // Builds a jar whose only entry is the language file copied from the test resources.
        try (InputStream in = getClass().getResourceAsStream("/" + entry);
             JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        Part part = new BotchedCrates();
        part.attach(plugin(), "BotchedCrates", "crates");
        // The first export writes the file and returns true. A second export of the unchanged jar
        // returns false.
        assertTrue(PackExport.export(part, jar));
        assertTrue(data("pack-export/assets/botchedcrates/lang/en_us.json").isFile());
        assertFalse(PackExport.export(part, jar));
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // Rewriting the jar with only an empty de_de entry counts as a change: export returns
            // true again and removes the en_us file it wrote before.
            out.putNextEntry(new JarEntry(entry.replace("en_us", "de_de")));
        }
        assertTrue(PackExport.export(part, jar));
        assertFalse(data("pack-export/assets/botchedcrates/lang/en_us.json").exists());
    }
}
