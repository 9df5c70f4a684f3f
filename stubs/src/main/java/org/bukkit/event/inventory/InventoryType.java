/* Stand-in for the Paper API's org.bukkit.event.inventory.InventoryType. */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), DISPENSER(9), DROPPER(9), HOPPER(5), BARREL(27), ENDER_CHEST(27), SHULKER_BOX(27),
    WORKBENCH(10), CRAFTING(5), PLAYER(41);

    private final int size;

    InventoryType(int size) { this.size = size; }

    public int getDefaultSize() { return size; }
}
