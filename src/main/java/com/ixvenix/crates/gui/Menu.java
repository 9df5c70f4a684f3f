/*
 * Base for inventory menus: each instance owns one inventory whose holder is itself, which is how
 * the click listener recognises a menu and finds the object that drew it. Subclasses draw in
 * render() and react in click(); open() always renders before showing, so the first view is
 * already filled.
 */
package com.ixvenix.crates.gui;

import com.ixvenix.crates.ui.Ui;
import com.ixvenix.crates.util.Items;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Base for every menu.
 */
public abstract class Menu implements InventoryHolder {

    protected final Inventory inv;
    protected final Player viewer;

    protected Menu(Player viewer, int size, String title, String right) {
        this.viewer = viewer;
        // Size is given in slots and turned into rows, e.g. 54 slots gives 6 rows, so it should be
        // a multiple of 9.
        this.inv = Ui.create(this, viewer, size / 9, title, right, true);
    }

    protected Menu(Player viewer, int size, String title) {
        this(viewer, size, title, null);
    }

    @Override public Inventory getInventory() { return inv; }
    public Player viewer() { return viewer; }

    public void open() {
        render();
        // The inventory is shown only after render() has filled it.
        viewer.openInventory(inv);
    }

    /** Draw the menu into the inventory. */
    public abstract void render();

    /** A slot in the menu was used. Everything in here is cancelled already. */
    public abstract void click(int slot, ClickType type);

    /** Called for shift+clicks out of the player's own inventory. Default refuses. */
    public boolean shiftIn(ItemStack item) { return false; }

    protected void set(int slot, ItemStack it) { inv.setItem(slot, it); }
    protected void set(int slot, Material m, String name, List<String> lore) { inv.setItem(slot, Items.of(m, name, lore)); }
    /** Clear the inventory and redraw the toolbar. */
    protected void clear() { inv.clear(); Ui.toolbar(inv, viewer); }
}
