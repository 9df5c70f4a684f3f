/*
 * Exercises per-player backpacks in the simulated server. Items are moved with clicks and drags on
 * raw slots, and results are read from the inventory dump that Actions.describeInventory produces.
 * A slot can hold several vanilla stacks, up to a per-player stack size that staff set and
 * permissions raise. Contents are kept through close, quit and restart in one YAML file per player
 * UUID. The tests also cover the vaults config (blocked items, blocked worlds, switched off),
 * reading both stored slot forms, setting a broken file aside, and moving in an old BotchedVaults
 * folder.
 */
package com.ixvenix.economy.vaults;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.Actions;
import org.junit.jupiter.api.Test;

import com.ixvenix.economy.ServerTest;

class BackpackTest extends ServerTest {
    /** Raw slot of hotbar slot 0 under a 45-slot page. */
    static final int HOTBAR = 72;

    /**
     * Returns the command's reply followed by a dump of the open inventory, so one string holds
     * both.
     */
    private String open(Player p, String cmd) {
        String said = run(p, cmd);
        return said + "\n" + Actions.describeInventory(p);
    }

    private void give(Player p, Material m, int n) {
        p.getInventory().addItem(new ItemStack(m, n));
    }

    /**
     * The path is relative to the server folder, not the plugin's data folder, so callers include
     * plugins/....
     */
    private void write(String path, String text) throws Exception {
        File f = new File(dir.toFile(), path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    @Test
    void backpackKeepsItemsThroughCloseQuitAndRestart() throws Exception {
        start();
        Player alex = server.join("Alex");
        give(alex, Material.DIAMOND, 40);
        open(alex, "/backpack");
        Actions.click(alex, HOTBAR, ClickType.SHIFT_LEFT);           // all 40 in, slot 0
        Actions.click(alex, 0, ClickType.RIGHT);                     // half (20) onto the cursor
        assertFalse(Actions.drag(alex, new int[] {1, 2}));           // drags over the page are refused
        Actions.click(alex, 5, ClickType.LEFT);                      // cursor down into slot 5
        Actions.close(alex);
        // Ticks around the quit let the close and quit handling save the page before the player
        // rejoins.
        server.tick(2);
        server.quit(alex);
        server.tick(2);
        alex = server.join("Alex");
        String inv = open(alex, "/backpack");
        assertTrue(inv.contains("  0: DIAMOND x20\n  5: DIAMOND x20\n"), inv);
        // Each player's backpack is saved as vaults/backpacks/<uuid>.yml.
        assertTrue(data("vaults/backpacks/" + alex.getUniqueId() + ".yml").isFile());
        // Only one page is allowed, so page 2 is refused.
        assertTrue(run(alex, "/backpack 2").contains("That page doesn't exist."));
        restart();
        alex = server.join("Alex");
        assertTrue(open(alex, "/backpack").contains("  0: DIAMOND x20\n  5: DIAMOND x20\n"));

        // Blocks dirt, and the reload below applies it without a restart.
        Files.writeString(data("vaults/config.yml").toPath(), Files.readString(data("vaults/config.yml").toPath())
                .replace("blocked-items: []", "blocked-items: [DIRT]"));
        console("bvaults reload");
        give(alex, Material.DIRT, 3);
        Actions.click(alex, HOTBAR, ClickType.SHIFT_LEFT);
        // Shift-clicking the dirt in is refused with the item's name in the message.
        assertTrue(alex.received().toString().contains("Dirt can't go in a backpack on this server."), alex.received().toString());
        Actions.close(alex);
        Files.writeString(data("vaults/config.yml").toPath(), Files.readString(data("vaults/config.yml").toPath())
                .replace("blocked-worlds: []", "blocked-worlds: [" + alex.getWorld().getName() + "]"));
        console("bvaults reload");
        // Blocking Alex's current world stops the backpack from opening at all.
        assertTrue(run(alex, "/backpack").contains("You can't open your backpack in this world."));
    }

    @Test
    void staffSetStackOpenOthersAndPages() {
        start();
        Player alex = server.join("Alex"), bob = server.join("Bob");
        server.setOp("Alex", true);
        assertTrue(run(bob, "/bvaults givestack Bob 4").contains("You don't have permission"));
        // A stack size of 4 lets one slot hold 4 × 64 = 256 diamonds.
        assertTrue(run(alex, "/bvaults givestack Bob 4").contains("Bob's backpack slots now hold 4x"));
        for (int i = 0; i < 3; i++) give(bob, Material.DIAMOND, 64);
        open(bob, "/backpack");
        for (int i = 0; i < 3; i++) Actions.click(bob, HOTBAR + i, ClickType.SHIFT_LEFT);
        String inv = Actions.describeInventory(bob);
        // Three shift-clicks of 64 pile into slot 0: 192 stored of 256, still shown as a 64 stack.
        assertTrue(inv.contains("0: DIAMOND x64 [Stored: 192 / 256]") && inv.contains("[Stack size: 4x"), inv);

        open(alex, "/bvaults open Bob");
        Actions.click(alex, 0, ClickType.LEFT);                      // staff lifts one vanilla stack
        // One click by staff lifts a single 64 stack, leaving 192 - 64 = 128.
        assertTrue(Actions.describeInventory(bob).contains("0: DIAMOND x64 [Stored: 128 / 256]"));
        assertEquals(64, alex.getItemOnCursor().getAmount());
        // Both adding and setting pages are capped at the server's limit of 1.
        assertTrue(run(alex, "/bvaults addpages Bob 3").contains("pages are set to 1 (this server allows at most 1)"));
        assertTrue(run(alex, "/bvaults setpages Bob 5").contains("pages are set to 1 (this server allows at most 1)"));
        assertTrue(run(alex, "/bvaults reload").contains("Reloaded vaults/config.yml."));
    }

    @Test
    void stackSizeIsCappedPerSlotAndAtAHundred() {
        start();
        Player alex = server.join("Alex");
        // A request for 500 is capped to 100.
        assertTrue(console("bvaults givestack Alex 500").contains("hold 100x"));
        console("bvaults givestack Alex 0");
        assertTrue(console("bvaults givestack Alex 2").contains("hold 2x"));
        give(alex, Material.COBBLESTONE, 64);
        give(alex, Material.COBBLESTONE, 64);
        give(alex, Material.COBBLESTONE, 64);
        give(alex, Material.DIAMOND_SWORD, 1);
        give(alex, Material.DIAMOND_SWORD, 1);
        open(alex, "/backpack");
        for (int i = 0; i < 5; i++) Actions.click(alex, HOTBAR + i, ClickType.SHIFT_LEFT);
        String inv = Actions.describeInventory(alex);
        // At 2x a slot holds 128. The three 64 cobblestone stacks fill slot 0 to 128 and put the
        // last 64 in slot 1. Each sword is non-stacking and takes a slot of its own.
        assertTrue(inv.contains("  0: COBBLESTONE x64 [Stored: 128 / 128]\n  1: COBBLESTONE x64 [Stored: 64 / 128]\n"
                + "  2: DIAMOND_SWORD x1\n  3: DIAMOND_SWORD x1\n"), inv);
        alex.grant("botchedvaults.backpack.stack.16", true);         // a configured level's node raises it
        Actions.close(alex);
        // Reopening picks up the higher level that the permission grants.
        assertTrue(open(alex, "/backpack").contains("[Stack size: 16x"));
    }

    @Test
    void readsBothSlotFormsAndSkipsABrokenOne() throws Exception {
        start();
        String id = server.join("Alex").getUniqueId().toString();
        server.stop();
        // Stack 8 gives 8 × 64 = 512 per slot. Slot 0 uses the bare encoded form, slot 1 uses
        // "count:encoded" with 300 stored, and slot 2 cannot be read.
        write("plugins/BotchedEconomy/vaults/backpacks/" + id + ".yml", "stack: 8\npages:\n  '0':\n"
                + "    '0': " + Store.encode(new ItemStack(Material.DIAMOND, 5)) + "\n"
                + "    '1': 300:" + Store.encode(new ItemStack(Material.COBBLESTONE)) + "\n"
                + "    '2': not-an-item\n");
        start();
        String inv = open(server.join("Alex"), "/backpack");
        // The dump jumps from slot 1 to slot 36, so the broken slot 2 was left out.
        assertTrue(inv.contains("  0: DIAMOND x5 [Stored: 5 / 512]\n  1: COBBLESTONE x64 [Stored: 300 / 512]\n  36:"), inv);
        assertTrue(severe().toString().contains("Couldn't read an item in " + id + ".yml page 1 slot 2"), severe().toString());
        // Exactly one copy of the original file is kept under a name ending in .broken-.
        assertTrue(data("vaults/backpacks").list((d, n) -> n.startsWith(id + ".yml.broken-")).length == 1);
    }

    @Test
    void switchedOffInConfig() throws Exception {
        write("plugins/BotchedEconomy/vaults/config.yml", "enabled: false\n");
        start();
        assertTrue(run(server.join("Alex"), "/backpack").contains("Backpacks aren't turned on on this server."));
    }

    @Test
    void oldBotchedVaultsFolderIsMovedIn() throws Exception {
        start();
        String id = server.join("Alex").getUniqueId().toString();
        server.stop();
        // Removes the existing vaults folder so that start() finds only the old folder and moves
        // it in.
        deleteTree(data("vaults"));
        write("plugins/BotchedVaults/config.yml", "config-version: 1\nblocked-items: []\n");
        write("plugins/BotchedVaults/backpacks/" + id + ".yml",
                "pages:\n  '0':\n    '3': " + Store.encode(new ItemStack(Material.EMERALD, 7)) + "\n");
        start();
        // The old folder is gone, and one entry is recorded under migrated.
        assertFalse(new File(dir.toFile(), "plugins/BotchedVaults").exists());
        assertEquals(1, data("migrated").list().length);
        // The moved config gains enabled: true, which the old one lacked.
        assertTrue(Files.readString(data("vaults/config.yml").toPath()).contains("enabled: true"));
        assertTrue(open(server.join("Alex"), "/backpack").contains("  3: EMERALD x7\n"));
    }

    /**
     * Deletes depth first. listFiles returns null for a plain file, which ends the recursion.
     */
    private static void deleteTree(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) deleteTree(c);
        f.delete();
    }
}
