/* Stand-in for the Paper API's org.bukkit.entity.Item: a dropped stack lying in the world. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack = new ItemStack(Material.STONE);
    private int pickupDelay = 10;

    public Item(Location at) { super(EntityType.ITEM, at); }

    public ItemStack getItemStack() { return stack.clone(); }
    public void setItemStack(ItemStack it) { stack = it.clone(); }
    public int getPickupDelay() { return pickupDelay; }
    public void setPickupDelay(int d) { pickupDelay = d; }
}
