/* Stand-in for the Paper API's org.bukkit.event.inventory.InventoryType. */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), HOPPER(5), CRAFTING(5), PLAYER(41);

    private final int size;

    InventoryType(int size) { this.size = size; }

    public int getDefaultSize() { return size; }
}
