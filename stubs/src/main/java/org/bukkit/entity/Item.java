/* Stand-in for the Paper API's org.bukkit.entity.Item: a dropped stack lying in the world. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    public Item(Location at) { super(EntityType.ITEM, at); }

    public void setItemStack(ItemStack it) { }
}
