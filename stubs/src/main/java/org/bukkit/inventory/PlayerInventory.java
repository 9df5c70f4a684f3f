/* Stand-in for the Paper API's org.bukkit.inventory.PlayerInventory: 0-8 hotbar, 9-35 storage,
   36-39 boots/leggings/chestplate/helmet, 40 off hand. */
package org.bukkit.inventory;

import java.util.Arrays;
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
    public void setItemInMainHand(ItemStack it) { setItem(held, it); }
    public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    public void setItemInOffHand(ItemStack it) { setItem(40, it); }

    public ItemStack getItem(EquipmentSlot slot) { return orAir(getItem(index(slot))); }
    public void setItem(EquipmentSlot slot, ItemStack it) { setItem(index(slot), it); }

    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }
    public ItemStack[] getExtraContents() { return new ItemStack[]{getItem(40)}; }
    public ItemStack getHelmet() { return getItem(39); }
    public void setHelmet(ItemStack it) { setItem(39, it); }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held; case OFF_HAND -> 40; case FEET -> 36; case LEGS -> 37; case CHEST -> 38; case HEAD -> 39;
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        };
    }

    private static ItemStack orAir(ItemStack it) { return it != null ? it : new ItemStack(Material.AIR); }
}
