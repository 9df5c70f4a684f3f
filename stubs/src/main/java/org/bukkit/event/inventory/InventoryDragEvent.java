/* Stand-in for the Paper API's org.bukkit.event.inventory.InventoryDragEvent. */
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private final Map<Integer, ItemStack> newItems;
    private ItemStack cursor;

    /**
     * oldCursor and right are dropped here, while Paper keeps them for getOldCursor and getType.
     * Paper also offers setCursor and getNewItems.
     */
    public InventoryDragEvent(InventoryView view, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> newItems) {
        super(view); this.cursor = newCursor; this.newItems = newItems;
    }

    public Set<Integer> getRawSlots() { return Set.copyOf(newItems.keySet()); }
    public ItemStack getCursor() { return cursor; }
}
