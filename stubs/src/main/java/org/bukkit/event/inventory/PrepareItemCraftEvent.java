/* Stand-in for the Paper API's org.bukkit.event.inventory.PrepareItemCraftEvent (the stand-in has no crafting; nothing fires it). */
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

public class PrepareItemCraftEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /**
     * The crafting inventory passed in and the repair flag are dropped here. Paper keeps the
     * repair flag for isRepair.
     */
    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view, boolean repair) { super(view); }

    @Override public CraftingInventory getInventory() { return (CraftingInventory) transaction.getTopInventory(); }
}
