/*
 * Builds the shared 45-slot vault layout, with storage in slots 0 to 35 and controls in the bottom
 * row, and marks every control and filler item with a string id in its persistent data under the
 * botchedvaults:button key. Click handlers call id to tell a tagged item from stored loot, so init
 * must run before any button is built or read, as key is null until then.
 */
package com.ixvenix.economy.vaults;

import com.ixvenix.economy.vaults.ui.Ui;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Layout helpers shared by every vault inventory: the 45-slot layout
 * (36 storage + a 9-slot control row), button items tagged by id in their PDC
 * so clicks map back to buttons and never to filler or stored loot, and a
 * readable item-name formatter.
 */
final class Gui {

    /**
     * Four rows of nine for storage; SIZE adds the fifth row that holds the control slots 36 to
     * 44.
     */
    static final int STORAGE = 36;
    static final int SIZE = 45;

    // Control row.
    static final int EXTRA = 36;
    static final int STACK_BACKPACK = 36;
    static final int STACK_CLAN = 37;
    static final int INFO = 40;
    static final int BACK = 42;
    static final int NEXT = 43;
    static final int CLOSE = 44;

    private static NamespacedKey key;

    private Gui() {}

    static void init(VaultsModule plugin) {
        key = new NamespacedKey("botchedvaults", "button");
    }

    /** Builds a named, tagged button with lore. */
    static ItemStack button(Material m, String id, String name, String... lore) {
        return button(m, id, name, Arrays.asList(lore));
    }

    /**
     * Null lore lines are dropped so callers can pass optional lines as null; if none remain, lore
     * is left unset. Every item flag is added to hide the item's own tooltip details.
     */
    static ItemStack button(Material m, String id, String name, List<String> lore) {
        ItemStack it = new ItemStack(m);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(Text.item(name));
        List<String> lines = new java.util.ArrayList<>();
        for (String l : lore) if (l != null) lines.add(l);
        if (!lines.isEmpty()) meta.lore(Text.lore(lines));
        meta.addItemFlags(ItemFlag.values());
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, id);
        it.setItemMeta(meta);
        return it;
    }

    /** Dead control-row filler, tagged so it can never be taken. */
    static ItemStack filler(boolean art) {
        ItemStack it = Ui.filler(art);
        ItemMeta meta = it.getItemMeta();
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, "filler");
        it.setItemMeta(meta);
        return it;
    }

    /** {@link #filler} in the style of whichever view the inventory belongs to. */
    static ItemStack filler(Inventory inv) {
        // getHolder(false) reads the holder without a snapshot; an inventory not held by a
        // PageHolder gets the non-art filler.
        return filler(inv.getHolder(false) instanceof Container.PageHolder ph && ph.art);
    }

    /** Button id on an item, or null when it is stored loot. */
    static String id(ItemStack it) {
        // An item that has meta but no tag also gives null.
        if (it == null || !it.hasItemMeta()) return null;
        return it.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    static boolean isButton(ItemStack it) {
        return id(it) != null;
    }

    /** Readable item name: the display name, or the capitalized material name. */
    static String pretty(ItemStack it) {
        if (it == null) return "nothing";
        ItemMeta meta = it.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            // Display names are stripped to plain text.
            String plain = PlainTextComponentSerializer.plainText().serialize(meta.displayName());
            // A blank plain name falls back to the material name.
            if (!plain.isBlank()) return plain;
        }
        return Text.capitalize(it.getType().name());
    }
}
