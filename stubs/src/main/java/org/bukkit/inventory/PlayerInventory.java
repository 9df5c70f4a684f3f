/* Stand-in for the Paper API's org.bukkit.inventory.PlayerInventory: 0-8 hotbar, 9-35 storage,
   36-39 boots/leggings/chestplate/helmet, 40 off hand. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private final HumanEntity owner;
    private int held;

    public PlayerInventory(HumanEntity owner) {
        super(InventoryType.PLAYER, 41, null, null);
        this.owner = owner;
    }

    @Override public HumanEntity getHolder() { return owner; }
    @Override public HumanEntity getHolder(boolean useSnapshot) { return owner; }
    @Override protected int storageSize() { return 36; }

    public int getHeldItemSlot() { return held; }
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    /** The live stack in hand, or a detached air stack when the hand is empty. */
    public ItemStack getItemInMainHand() { return orAir(getItem(held)); }
    public ItemStack getItemInOffHand() { return orAir(getItem(40)); }

    private static ItemStack orAir(ItemStack it) { return it != null ? it : new ItemStack(Material.AIR); }
}
