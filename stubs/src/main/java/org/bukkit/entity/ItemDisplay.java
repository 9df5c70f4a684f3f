/* Stand-in for the Paper API's org.bukkit.entity.ItemDisplay. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    public enum ItemDisplayTransform { NONE, GUI, FIXED }

    private ItemStack item;

    public ItemDisplay(Location at) { super(EntityType.ITEM_DISPLAY, at); }

    public ItemStack getItemStack() { return item == null ? null : item.clone(); }
    public void setItemStack(ItemStack it) { item = it == null ? null : it.clone(); }
    /**
     * This setter ignores its argument in this stub, while Paper sets the transform.
     */
    public void setItemDisplayTransform(ItemDisplayTransform t) { }
}
