/* Stand-in for the Paper API's org.bukkit.event.inventory.InventoryClickEvent. */
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;

    /**
     * hotbarKey is dropped in this stub, while Paper keeps it for getHotbarButton. Paper also
     * offers getCursor and setCurrentItem, which this stub lacks.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action, int hotbarKey) {
        super(view); this.rawSlot = rawSlot; this.click = click; this.action = action;
    }

    public int getRawSlot() { return rawSlot; }
    /** The index within getClickedInventory(). */
    public int getSlot() { return rawSlot < 0 ? rawSlot : transaction.convertSlot(rawSlot); }
    public Inventory getClickedInventory() { return transaction.getInventory(rawSlot); }
    public ItemStack getCurrentItem() { return rawSlot < 0 ? null : transaction.getItem(rawSlot); }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public boolean isShiftClick() { return click.isShiftClick(); }
}
