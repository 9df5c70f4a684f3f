/*
 * Guards every inventory view whose top inventory is a Menu. Clicks are cancelled first; clicks in
 * the top inventory go to the menu's click(), shift-clicks in the player's own inventory go to
 * shiftIn(), and plain clicks there are let through except pickup-all. Drags that touch any top
 * slot are cancelled.
 */
package com.ixvenix.crates.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Locks every GUI down. Clicks inside the menu are cancelled and handed to the
 * menu; shift-clicks in the player's own inventory are offered to the menu,
 * and other clicks there are allowed except pickup-all.
 */
public final class MenuListener implements Listener {

    /**
     * LOWEST priority runs this before other handlers, so they already see the event cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder(false) instanceof Menu menu)) return;
        e.setCancelled(true);

        // Clicks from anyone other than the menu's viewer stay cancelled and are not passed on.
        if (!(e.getWhoClicked() instanceof Player p) || !p.equals(menu.viewer())) return;
        Inventory clicked = e.getClickedInventory();
        if (clicked == null) return;

        if (clicked.equals(e.getView().getTopInventory())) {
            // pickup-all and hotbar swaps are ignored inside the menu
            if (e.getAction() == InventoryAction.COLLECT_TO_CURSOR
                    || e.getAction() == InventoryAction.HOTBAR_SWAP) return;
            menu.click(e.getSlot(), e.getClick());
            return;
        }

        // own inventory: shift-click out only for menus that want items
        if (e.isShiftClick()) {
            ItemStack it = e.getCurrentItem();
            if (it == null || it.getType().isAir()) return;
            // When shiftIn accepts, the stack is written back into the clicked slot so a changed
            // amount shows; an amount of zero or less empties the slot.
            if (menu.shiftIn(it)) clicked.setItem(e.getSlot(), it.getAmount() <= 0 ? null : it);
        } else if (e.getAction() != InventoryAction.COLLECT_TO_CURSOR) {
            e.setCancelled(false);     // normal bag clicks for browsing are fine
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getView().getTopInventory().getHolder(false) instanceof Menu)) return;
        int top = e.getView().getTopInventory().getSize();
        // Raw slots below the top inventory's size belong to the menu; one such slot cancels the
        // whole drag, while drags only across the player's own inventory go through.
        for (int raw : e.getRawSlots()) if (raw < top) { e.setCancelled(true); return; }
    }
}
