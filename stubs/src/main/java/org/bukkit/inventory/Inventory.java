/* Stand-in for the Paper API's org.bukkit.inventory.Inventory: slots holding live stacks (getItem
   returns the stored stack, so edits to it land in the inventory; setItem/addItem store copies). */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory implements Iterable<ItemStack> {
    private final InventoryType type;
    private final ItemStack[] items;
    private final InventoryHolder holder;
    private final Component title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    /** What Bukkit.createInventory(holder, size, title) makes: a chest-like inventory. */
    public Inventory(InventoryHolder holder, int size, Component title) {
        this(InventoryType.CHEST, size, holder, title);
        if (size < 9 || size > 54 || size % 9 != 0)
            throw new IllegalArgumentException("Chest inventories must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
    }

    protected Inventory(InventoryType type, int size, InventoryHolder holder, Component title) {
        this.type = type; this.items = new ItemStack[size]; this.holder = holder;
        this.title = title != null ? title : Component.text(type == InventoryType.CHEST ? "Chest" : type.name());
    }

    public int getSize() { return items.length; }
    public InventoryType getType() { return type; }
    public InventoryHolder getHolder() { return holder; }
    public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
    public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    /** Stand-in: the title views of this inventory show. */
    public Component title() { return title; }
    /** Stand-in: kept by HumanEntity.openInventory/closeInventory. */
    public List<HumanEntity> viewerList() { return viewers; }
    public int getMaxStackSize() { return 64; }

    /** The live stack, or null when the slot is empty. */
    public ItemStack getItem(int i) {
        ItemStack it = items[i];
        if (it != null && it.isEmpty()) items[i] = it = null;
        return it;
    }

    public void setItem(int i, ItemStack it) { items[i] = it == null || it.isEmpty() ? null : it.clone(); }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }
    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storageSize()); }

    public void clear() { Arrays.fill(items, null); }

    /** Stand-in: the slots addItem/firstEmpty use (a player's 36 storage slots, else all). */
    protected int storageSize() { return items.length; }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack it = add[a];
            if (it == null || it.isEmpty()) continue;
            int rest = it.getAmount(), max = Math.min(it.getMaxStackSize(), getMaxStackSize());
            for (int i = 0; i < storageSize() && rest > 0; i++) {
                ItemStack s = getItem(i);
                if (s == null || !s.isSimilar(it) || s.getAmount() >= max) continue;
                int put = Math.min(rest, max - s.getAmount());
                s.setAmount(s.getAmount() + put);
                rest -= put;
            }
            for (int i = 0; i < storageSize() && rest > 0; i++) {
                if (getItem(i) != null) continue;
                int put = Math.min(rest, max);
                items[i] = it.asQuantity(put);
                rest -= put;
            }
            if (rest > 0) left.put(a, it.asQuantity(rest));
        }
        return left;
    }

    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
