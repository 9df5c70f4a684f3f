/* Stand-in for the Paper API's org.bukkit.entity.HumanEntity: inventory, the open view and the cursor. */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView ownView;
    private InventoryView view;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean closing;

    public HumanEntity(UUID id, EntityType type, Location at) {
        super(id, type, at);
        ownView = view = new InventoryView(new CraftingInventory(this, InventoryType.CRAFTING), this);
    }

    @Override public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }

    /** The open view; the player's own crafting view when no other is open. */
    public InventoryView getOpenInventory() { return view; }

    /** Closes what is open (firing InventoryCloseEvent), then opens the inventory. */
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        view = new InventoryView(inv, this);
        inv.viewerList().add(this);
        return view;
    }

    /** Fires InventoryCloseEvent and puts the cursor back into the inventory (dropping what does not fit). */
    public void closeInventory() {
        if (closing) return; // a handler opening another inventory while this one closes
        if (view == ownView) { returnCursor(); return; }
        InventoryView was = view;
        closing = true;
        try {
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(was));
        } finally {
            closing = false;
        }
        was.getTopInventory().viewerList().remove(this);
        if (view == was) view = ownView;
        returnCursor();
    }

    private void returnCursor() {
        if (cursor == null || cursor.isEmpty()) { cursor = null; return; }
        for (ItemStack left : inventory.addItem(cursor).values()) getWorld().dropItemNaturally(getLocation(), left);
        cursor = null;
    }

    /** The live cursor stack; an air stack when empty. */
    public ItemStack getItemOnCursor() {
        if (cursor != null && cursor.isEmpty()) cursor = null;
        return cursor != null ? cursor : new ItemStack(org.bukkit.Material.AIR);
    }
    public void setItemOnCursor(ItemStack it) { cursor = it == null || it.isEmpty() ? null : it.clone(); }
    /** Stand-in: the cursor stack itself (null when empty), for Actions. */
    public ItemStack cursor() { return cursor != null && !cursor.isEmpty() ? cursor : null; }
    /** Stand-in: puts a stack on the cursor without copying it. */
    public void cursor(ItemStack it) { cursor = it; }
}
