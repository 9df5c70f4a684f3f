/*
 * Lists the crates of one tier, either to choose which key to use at a stand or, in preview mode,
 * just to browse. render() fills shown in the same order as SLOTS, so click() finds a crate by the
 * position of its slot in SLOTS. In pick mode a left-click closes the menu and opens the crate at
 * the stand; a right-click, or any click in preview mode, opens that crate's prize preview with
 * this tier as its way back.
 */
package com.ixvenix.crates.gui;

import com.ixvenix.crates.BotchedCrates;
import com.ixvenix.crates.CrateDef;
import com.ixvenix.crates.Spot;
import com.ixvenix.crates.ui.Ui;
import com.ixvenix.crates.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Chooses a crate of one tier. Either opens one directly, or shows it.
 */
public final class PickMenu extends Menu {

    /**
     * Three rows of seven that leave the outer columns empty; its 21 entries cap how many crates
     * can show.
     */
    private static final int[] SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};

    private final BotchedCrates plugin;
    private final String tier;
    private final Spot spot;
    private final boolean preview;
    private final List<CrateDef> shown = new ArrayList<>();

    public PickMenu(BotchedCrates plugin, Player viewer, String tier, Spot spot, boolean preview) {
        super(viewer, 54, Text.plain(plugin.crates().tierCrateName(tier)), preview ? "Prizes" : "Pick a key");
        this.plugin = plugin;
        this.tier = tier;
        this.spot = spot;
        this.preview = preview;
    }

    @Override public void render() {
        clear();
        shown.clear();

        // Key counts are requested only for this tier's crate ids.
        List<String> ids = new ArrayList<>();
        for (CrateDef c : plugin.crates().ofTier(tier)) ids.add(c.id);
        Map<String, Integer> have = plugin.keys().count(viewer, ids);
        for (CrateDef c : plugin.crates().ofTier(tier)) {
            // Preview shows listed crates plus any the viewer has a count entry for; pick mode
            // shows only crates with a count entry.
            if (preview ? (c.listed || have.containsKey(c.id)) : have.containsKey(c.id)) {
                // Crates past the 21st are not drawn.
                if (shown.size() >= SLOTS.length) break;
                // Adding before drawing makes shown.size() - 1 this crate's index, so its slot is
                // SLOTS at that index and click() can reverse the mapping.
                shown.add(c);
                int n = have.getOrDefault(c.id, 0);
                List<String> lore = new ArrayList<>();
                for (String d : c.description) lore.add("<gray>" + d);
                lore.add("");
                lore.add("<gray>Your keys: <white>" + n);
                // Only rewards that report themselves available are counted, the same filter the
                // preview uses for its list.
                lore.add("<gray>Prizes: <white>" + c.rewards.stream().filter(r -> r.available(plugin)).count());
                lore.add("");
                if (preview) lore.add("<yellow>Click to see the prizes.");
                else {
                    lore.add("<yellow>Left-click to open one.");
                    lore.add("<yellow>Right-click to see the prizes.");
                }
                set(SLOTS[shown.size() - 1], PreviewMenu.withName(
                        plugin.keys().create(c, Math.max(1, Math.min(64, n)), false), c.name, lore));
            }
        }

        int size = inv.getSize();
        set(Ui.infoSlot(size), Ui.button(Material.BOOK,
                "<" + plugin.crates().tierColor(tier) + ">" + plugin.crates().tierName(tier) + " crates",
                preview
                        ? List.of("<gray>Every " + plugin.crates().tierName(tier) + " key opens at this stand.",
                                  "<gray>Pick a crate to see what it gives.")
                        : List.of("<gray>You have keys for more than one of these.", "<gray>Pick which one to open.")));
        set(Ui.closeSlot(size), Ui.close());
        Ui.toolbar(inv, viewer);
    }

    @Override public void click(int slot, ClickType type) {
        if (slot == Ui.closeSlot(inv.getSize())) { viewer.closeInventory(); return; }
        // Scans only the filled positions, so slots past the last crate do nothing.
        for (int i = 0; i < shown.size(); i++) {
            if (SLOTS[i] != slot) continue;
            CrateDef c = shown.get(i);
            if (!preview && !type.isRightClick()) {
                viewer.closeInventory();
                // A shift-click is handed to the opener as a flag.
                plugin.opener().open(viewer, spot, c, type.isShiftClick());
            } else {
                // Passing the tier gives the preview a back button to this tier's list.
                new PreviewMenu(plugin, viewer, c, spot, tier).open();
            }
            return;
        }
    }
}
