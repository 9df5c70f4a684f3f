/*
 * Shows a crate's available rewards, 45 per page, each with its rarity and chance, plus an info
 * button drawn from the crate's key. The reward list is filtered and sorted once in the
 * constructor, render() draws the current page from it, and click() moves the page and re-renders.
 * With a stand (spot) the info button opens the crate; with a tier in back, the bottom-left slot
 * returns to that tier's list.
 */
package com.ixvenix.crates.gui;

import com.ixvenix.crates.BotchedCrates;
import com.ixvenix.crates.CrateDef;
import com.ixvenix.crates.Reward;
import com.ixvenix.crates.Spot;
import com.ixvenix.crates.ui.Ui;
import com.ixvenix.crates.util.Text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shows what a crate contains. From the crates menu it just shows the prizes;
 * from a stand it can also open the crate when the player has a key.
 */
public final class PreviewMenu extends Menu {

    private static final int PER_PAGE = 45;

    private final BotchedCrates plugin;
    private final CrateDef crate;
    private final Spot spot;
    private final String back;
    /**
     * Fixed at construction; a change in a reward's availability shows only in a newly built menu.
     */
    private final List<Reward> list = new ArrayList<>();
    /**
     * Zero-based page index, kept within 0..pages()-1 by click().
     */
    private int page;

    public PreviewMenu(BotchedCrates plugin, Player viewer, CrateDef crate, Spot spot) {
        this(plugin, viewer, crate, spot, null);
    }

    public PreviewMenu(BotchedCrates plugin, Player viewer, CrateDef crate, Spot spot, String back) {
        super(viewer, 54, Text.plain(crate.name), "Prizes");
        this.plugin = plugin;
        this.crate = crate;
        this.spot = spot;
        this.back = back;
        for (Reward r : crate.rewards) if (r.available(plugin)) list.add(r);
        // Highest rarity index first, and within one rarity, lowest weight first.
        list.sort(Comparator.comparingInt(Reward::rarityIndex).reversed()
                .thenComparingDouble(r -> r.weight));
    }

    /**
     * Ceiling division with a floor of one page: 0 rewards gives 1, 45 gives 1, 46 gives 2.
     */
    private int pages() { return Math.max(1, (list.size() + PER_PAGE - 1) / PER_PAGE); }

    @Override public void render() {
        clear();
        // Chances are computed against the crate's own total weight.
        double total = crate.totalWeight(plugin);
        for (int i = 0; i < PER_PAGE; i++) {
            // Page 1 covers list indices 45 to 89; on the last page the loop stops at the list's
            // end.
            int idx = page * PER_PAGE + i;
            if (idx >= list.size()) break;
            Reward r = list.get(idx);
            // Cloned so the meta edits go to a copy, not the stack the icon call returned.
            ItemStack it = plugin.hooks().icon(r).clone();
            ItemMeta m = it.getItemMeta();
            List<String> lore = new ArrayList<>();
            String col = plugin.rarityColor(r.rarity);
            lore.add("<" + col + ">" + plugin.rarityName(r.rarity));
            lore.add("<gray>Chance: <white>" + chance(r.weight, total));
            if (r.kind == Reward.Kind.MONEY) lore.add("<gray>Paid straight into your balance.");
            if (r.kind == Reward.Kind.KIT) lore.add("<gray>Gives the whole kit, even if it's on cooldown.");
            if (r.kind == Reward.Kind.COMMAND && !r.lore.isEmpty()) for (String l : r.lore) lore.add("<gray>" + l);
            m.displayName(Text.item("<" + col + ">" + Text.plain(r.label(plugin))));
            m.lore(Text.lore(lore));
            // Adds every item flag so vanilla tooltip lines are hidden under the custom lore.
            m.addItemFlags(ItemFlag.values());
            it.setItemMeta(m);
            set(i, it);
        }
        int size = inv.getSize();
        int keys = plugin.keys().count(viewer, List.of(crate.id)).getOrDefault(crate.id, 0);
        List<String> info = new ArrayList<>();
        for (String d : crate.description) info.add("<gray>" + d);
        info.add("");
        info.add("<gray>Your keys: <white>" + keys);
        info.add("<gray>Prizes: <white>" + list.size());
        // Three cases: keys plus a stand means it can be opened now, no keys points to where keys
        // come from, keys without a stand says to take one to a stand.
        if (keys > 0 && spot != null) info.add("<yellow>Click to open one now.");
        else if (keys == 0) info.add("<dark_gray>Get keys from votes, the store and bosses.");
        else info.add("<dark_gray>Take your key to a crate stand to open it.");
        set(Ui.infoSlot(size), withName(
                plugin.keys().create(crate, Math.max(1, Math.min(64, keys)), false), crate.keyName, info));

        // Slot size - 9 is the first slot of the bottom row, 45 in a 54-slot menu.
        if (back != null) set(size - 9, Ui.back(plugin.crates().tierCrateName(back)));
        if (page > 0) set(Ui.previousSlot(size), Ui.previous(page, pages()));
        // Page labels are one-based: from page index 0 the next button reads page 2.
        if (page < pages() - 1) set(Ui.nextSlot(size), Ui.next(page + 2, pages()));
        set(Ui.closeSlot(size), Ui.close());
        Ui.toolbar(inv, viewer);
    }

    static String chance(double w, double total) {
        // A zero or negative total shows 0% instead of dividing by it.
        if (total <= 0) return "0%";
        double pct = w * 100.0 / total;
        // At 1% or more the value goes through Text.num; below that it is fixed to two decimals,
        // e.g. weight 1 of total 400 gives 0.25%.
        if (pct >= 1) return Text.num(pct) + "%";
        return String.format(Locale.ROOT, "%.2f", pct) + "%";
    }

    /**
     * Changes the given stack's name and lore in place and returns that same stack, so it can wrap
     * a create call directly.
     */
    static ItemStack withName(ItemStack it, String name, List<String> lore) {
        ItemMeta m = it.getItemMeta();
        m.displayName(Text.item(name));
        m.lore(Text.lore(lore));
        it.setItemMeta(m);
        return it;
    }

    @Override public void click(int slot, ClickType type) {
        int size = inv.getSize();
        if (slot == Ui.closeSlot(size)) { viewer.closeInventory(); return; }
        // The page bounds are checked here too, so clicking the empty next or previous slot on the
        // last or first page does nothing.
        if (slot == Ui.nextSlot(size) && page < pages() - 1) { page++; render(); return; }
        if (slot == Ui.previousSlot(size) && page > 0) { page--; render(); return; }
        // Returns to the tier list in preview mode, keeping the same stand.
        if (slot == size - 9 && back != null) { new PickMenu(plugin, viewer, back, spot, true).open(); return; }
        if (slot == Ui.infoSlot(size) && spot != null) {
            viewer.closeInventory();
            // Opens one key at the stand, never with the shift flag.
            plugin.opener().open(viewer, spot, crate, false);
        }
    }
}
