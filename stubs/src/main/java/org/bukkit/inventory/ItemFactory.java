/* Stand-in for the Paper API's org.bukkit.inventory.ItemFactory: fresh metas and meta equality. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemFactory {
    public static final ItemFactory INSTANCE = new ItemFactory();

    /** A new, empty meta for the material; null for air. */
    public ItemMeta getItemMeta(Material m) {
        if (m == null || m.isAir()) return null;
        return m == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    /** Null counts as an empty meta. */
    public boolean equals(ItemMeta a, ItemMeta b) {
        boolean ea = a == null || a.isEmpty(), eb = b == null || b.isEmpty();
        if (ea || eb) return ea && eb;
        return a.equals(b);
    }
}
