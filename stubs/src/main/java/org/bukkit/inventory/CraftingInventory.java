/* Stand-in for the Paper API's org.bukkit.inventory.CraftingInventory: slot 0 the result, then the grid. */
package org.bukkit.inventory;

import java.util.Arrays;
import org.bukkit.event.inventory.InventoryType;

public class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryHolder holder, InventoryType type) { super(type, type.getDefaultSize(), holder, null); }

    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack it) { setItem(0, it); }
    public ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, getSize()); }
    /**
     * Ignores extra entries; CraftBukkit rejects an array longer than the grid.
     */
    public void setMatrix(ItemStack[] m) { for (int i = 1; i < getSize(); i++) setItem(i, i - 1 < m.length ? m[i - 1] : null); }
}
