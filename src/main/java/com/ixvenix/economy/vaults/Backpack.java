/*
 * One player's backpack: the Container pages plus its owner and last known name, kept in
 * vaults/backpacks/<uuid>.yml. Pages open to the owner are the most of one free page, the pages
 * bought or set by staff, and the highest botchedvaults.backpack.pages.N node the online owner
 * holds, never more than the module allows. The stack size is the stored one, raised by the
 * highest botchedvaults.backpack.stack.N node held for a configured level.
 */
package com.ixvenix.economy.vaults;

import java.io.File;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A player's paged backpack. Permissions are read only while the owner is online; offline, the
 * stored pages and stack size count alone.
 */
final class Backpack extends Container {

    final UUID owner;
    /** Last known player name, written to the file as name. */
    String name;

    Backpack(VaultsModule plugin, UUID owner, String name) {
        super(plugin);
        this.owner = owner;
        this.name = name;
    }

    /** Pages holding items; staff are shown at least these, even when they are locked now. */
    int adminPages() {
        return highestUsed() + 1;
    }

    @Override
    File file() {
        return new File(plugin.getDataFolder(), "backpacks/" + owner + ".yml");
    }

    @Override
    String title(int page) {
        return "Backpack";
    }

    @Override
    int maxPages() {
        return plugin.backpackMax();
    }

    @Override
    int unlocked() {
        int n = Math.max(1, bought);
        Player p = Bukkit.getPlayer(owner);
        // Counts down from the most pages allowed, so the first node found is the highest.
        if (p != null)
            for (int i = maxPages(); i > n; i--)
                if (p.hasPermission("botchedvaults.backpack.pages." + i)) { n = i; break; }
        return Math.min(maxPages(), n);
    }

    @Override
    int stackSize() {
        int n = stack;
        Player p = Bukkit.getPlayer(owner);
        if (p != null)
            for (int level : plugin.stackLevels(this))
                if (level > n && p.hasPermission("botchedvaults.backpack.stack." + level)) n = level;
        return n;
    }

    /**
     * Filler, then the stack button, back, next and close. On the last open page the next button
     * carries the price line of the page after it, or becomes an inert "none" button when no
     * further page can exist.
     */
    @Override
    void drawNav(int page, Inventory inv) {
        for (int s = Gui.STORAGE; s < Gui.SIZE; s++) inv.setItem(s, Gui.filler(inv));
        ItemStack stack = plugin.stackButton(this);
        if (stack != null) inv.setItem(Gui.STACK_BACKPACK, stack);
        if (page > 0) inv.setItem(Gui.BACK, Gui.button(Material.ARROW, "back", "&ePrevious page", "&7Page " + page));
        if (page + 1 < unlocked())
            inv.setItem(Gui.NEXT, Gui.button(Material.ARROW, "next", "&eNext page", "&7Page " + (page + 2)));
        else if (page + 1 < maxPages())
            inv.setItem(Gui.NEXT, Gui.button(Material.ARROW, "next", "&ePage " + (page + 2) + " &7(locked)",
                    plugin.backpackPriceLine(page + 1)));
        else
            inv.setItem(Gui.NEXT, Gui.button(Material.GRAY_DYE, "none", "&7No more pages",
                    plugin.backpackPriceLine(page + 1)));
        inv.setItem(Gui.CLOSE, Gui.button(Material.BARRIER, "close", "&cClose"));
    }

    @Override
    void writeExtra(YamlConfiguration yml) {
        yml.set("name", name);
    }
}
