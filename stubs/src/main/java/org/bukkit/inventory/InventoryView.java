/* Stand-in for the Paper API's org.bukkit.inventory.InventoryView: the top inventory over the player's
   own. Raw slots: the top's slots first, then player storage 9-35, then the hotbar 0-8. The player's
   own crafting view numbers like vanilla: 0-4 crafting, 5-8 armor (helmet first), 9-35, 36-44 hotbar, 45 off hand. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    public static final int OUTSIDE = -999;

    private final Inventory top;
    private final HumanEntity player;

    public InventoryView(Inventory top, HumanEntity player) { this.top = top; this.player = player; }

    public Inventory getTopInventory() { return top; }
    public PlayerInventory getBottomInventory() { return player.getInventory(); }
    public HumanEntity getPlayer() { return player; }
    public InventoryType getType() { return top.getType(); }
    public Component title() { return top.title(); }
    public String getTitle() { return PlainTextComponentSerializer.plainText().serialize(top.title()); }

    private boolean crafting() { return top.getType() == InventoryType.CRAFTING; }

    public int countSlots() { return crafting() ? 46 : top.getSize() + 36; }

    /** The inventory a raw slot belongs to; null outside the window. */
    public Inventory getInventory(int raw) {
        if (raw == OUTSIDE || raw < 0 || raw >= countSlots()) return null;
        return raw < top.getSize() ? top : getBottomInventory();
    }

    /** The slot index within getInventory(raw). */
    public int convertSlot(int raw) {
        if (raw < top.getSize()) return raw;
        if (crafting()) {
            if (raw < 9) return 44 - raw;   // 5 helmet (39) .. 8 boots (36)
            if (raw < 36) return raw;
            if (raw < 45) return raw - 36;
            return 40;
        }
        int r = raw - top.getSize();
        return r < 27 ? r + 9 : r - 27;
    }

    public ItemStack getItem(int raw) {
        Inventory inv = getInventory(raw);
        return inv == null ? null : inv.getItem(convertSlot(raw));
    }
    public void setItem(int raw, ItemStack it) {
        Inventory inv = getInventory(raw);
        if (inv != null) inv.setItem(convertSlot(raw), it);
    }
}
