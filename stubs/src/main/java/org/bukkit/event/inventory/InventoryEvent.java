/* Stand-in for the Paper API's org.bukkit.event.inventory.InventoryEvent. */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Lacks getViewers(), which Bukkit's InventoryEvent has.
 */
public abstract class InventoryEvent extends Event {
    protected final InventoryView transaction;

    public InventoryEvent(InventoryView transaction) { this.transaction = transaction; }

    public InventoryView getView() { return transaction; }
    /** The top inventory. */
    public Inventory getInventory() { return transaction.getTopInventory(); }
}
