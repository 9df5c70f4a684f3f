/*
 * Checks selling by command (hand, all, price) and through the 54-slot sell menu. Only plain items
 * on the price list are bought, while renamed or unpriced items stay with the player. In the menu,
 * the bottom row holds buttons and refuses clicks and drags. Selling pays for the priced items,
 * and closing the menu, by button or otherwise, gives the rest back exactly once.
 */
package com.ixvenix.economy.lite;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvenix.economy.ServerTest;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.standin.Actions;
import org.junit.jupiter.api.Test;

class SellTest extends ServerTest {
    /**
     * Sums the amounts of every stack of the given material in the player's inventory, skipping
     * empty slots.
     */
    static int count(Player p, Material m) {
        return Arrays.stream(p.getInventory().getContents()).filter(Objects::nonNull)
                .filter(i -> i.getType() == m).mapToInt(ItemStack::getAmount).sum();
    }

    @Test
    void sellHandAllAndPriceSkipUnpricedAndRenamedItems() {
        start();
        Player alex = server.join("Alex");
        // The hand is still empty here.
        assertEquals("[Economy] Nothing there can be sold. Only plain items on the price list are bought.", run(alex, "/sell hand"));
        assertEquals("[Economy] The item in your hand can't be sold here.", run(alex, "/sell price"));
        // A display name makes the wheat a non-plain item, so it must never be bought.
        ItemStack renamed = new ItemStack(Material.WHEAT, 4);
        ItemMeta m = renamed.getItemMeta();
        m.displayName(Component.text("Golden wheat"));
        renamed.setItemMeta(m);
        // addItem fills the first free slots: wheat in 0 (the held slot), diamonds in 1, dirt in
        // 2, and the renamed wheat in 3.
        alex.getInventory().addItem(new ItemStack(Material.WHEAT, 10), new ItemStack(Material.DIAMOND, 2),
                new ItemStack(Material.DIRT, 5), renamed);
        // Wheat is priced at $1.00, so the 10 in hand are worth $10.00.
        assertEquals("[Economy] Worth $1.00 each, $10.00 for 10.", run(alex, "/sell price"));
        assertEquals("[Economy] Sold 10 items for $10.00.", run(alex, "/sell hand"));
        assertNull(alex.getInventory().getItem(0));
        // "all" sells only the 2 diamonds, at $100 each. The dirt is unpriced and the renamed
        // wheat is skipped.
        assertEquals("[Economy] Sold 2 items for $200.00.", run(alex, "/sell all"));
        assertEquals(5, count(alex, Material.DIRT));
        assertEquals(renamed, alex.getInventory().getItem(3));
        assertNull(plugin().liteSell().unitPrice(renamed));
        // 10 + 200 = $210.00.
        assertTrue(run(alex, "/balance").contains("$210.00"));
    }

    @Test
    void sellMenuPaysGivesTheRestBackOnceAndGuardsItsButtons() {
        start();
        Player alex = server.join("Alex");
        alex.getInventory().addItem(new ItemStack(Material.WHEAT, 10), new ItemStack(Material.DIRT, 5));
        run(alex, "/sell");
        InventoryView v = alex.getOpenInventory();
        assertEquals("Sell items", v.getTitle());
        assertEquals(54, v.getTopInventory().getSize());
        // Under a 54-slot top, raw slots 54 to 80 are the main inventory and 81 onward the hotbar.
        // Raw 81 and 82 are therefore hotbar slots 0 and 1, which hold the wheat and the dirt.
        Actions.click(alex, 81, ClickType.SHIFT_LEFT);
        Actions.click(alex, 82, ClickType.SHIFT_LEFT);
        // Slots 45 to 53 form the button row. Plain and shift clicks there are refused and lift
        // nothing onto the cursor.
        assertFalse(Actions.click(alex, 45, ClickType.LEFT));
        assertFalse(Actions.click(alex, 50, ClickType.SHIFT_LEFT));
        assertTrue(alex.getItemOnCursor().isEmpty());
        ItemStack dirt = new ItemStack(Material.DIRT);
        // A drag that touches slot 46 in the button row is cancelled as a whole, even though it
        // also covers slot 10.
        InventoryDragEvent drag = new InventoryDragEvent(v, null, dirt, false, Map.of(10, dirt, 46, dirt));
        server.getPluginManager().callEvent(drag);
        assertTrue(drag.isCancelled());
        alex.clearReceived();
        // Slot 49 sells the priced items. The unpriced dirt stays in menu slot 1.
        Actions.click(alex, 49, ClickType.LEFT);
        assertEquals("[Economy] Sold 10 items for $10.00.", String.join("\n", alex.received()));
        assertEquals(Material.DIRT, v.getItem(1).getType());
        // Slot 53 closes the menu. One tick later the player's own view (CRAFTING) is open again.
        Actions.click(alex, 53, ClickType.LEFT);
        server.tick(1);
        assertEquals(InventoryType.CRAFTING, alex.getOpenInventory().getType());
        // The dirt came back once, 5 and not 10.
        assertEquals(5, count(alex, Material.DIRT));
        assertEquals(0, count(alex, Material.WHEAT));

        run(alex, "/sell");
        Actions.click(alex, 81, ClickType.SHIFT_LEFT);
        // Closing without the button also returns the dirt, and only once.
        Actions.close(alex);
        assertEquals(5, count(alex, Material.DIRT));
    }
}
