/*
 * Draws a 54-slot crates overview for one viewer and routes its clicks. render() rebuilds
 * everything from the viewer's key counts: each crate is placed at its tier's grid slot or pushed
 * to an overflow row, and bySlot remembers which crate sits where so click() can map a slot back
 * to its crate. Clicking a crate opens its prize preview without a stand, and clicking the info
 * button claims anything waiting in the stash and redraws.
 */
package com.ixvenix.crates.gui;

import com.ixvenix.crates.BotchedCrates;
import com.ixvenix.crates.CrateDef;
import com.ixvenix.crates.Crates;
import com.ixvenix.crates.ui.Ui;
import com.ixvenix.crates.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The crates menu: each known tier gets a fixed grid slot. Crates that don't
 * fit the grid are listed after it so they aren't thrown away.
 */
public final class CratesMenu extends Menu {
    private final BotchedCrates plugin;
    /**
     * Maps slot to crate for the current render only; it is emptied at the start of every render
     * so slots from an earlier draw no longer point at crates.
     */
    private final Map<Integer, CrateDef> bySlot = new HashMap<>();

    public CratesMenu(BotchedCrates plugin, Player viewer) {
        super(viewer, 54, "Crates", "Your keys");
        this.plugin = plugin;
    }

    @Override public void render() {
        clear();
        bySlot.clear();
        // Key counts keyed by crate id; a crate with no entry is treated as zero keys below.
        Map<String, Integer> have = plugin.keys().count(viewer, null);

        // fixed grid slot per tier; everything else goes to the extra list
        List<CrateDef> extra = new ArrayList<>();
        for (CrateDef c : plugin.crates().all()) {
            // Unlisted crates appear only when the viewer's count map has an entry for them.
            if (!c.listed && !have.containsKey(c.id)) continue;
            int row = Crates.TIERS.indexOf(c.tier);
            int col = Crates.SKILLS.indexOf(c.skill);
            // The slot comes from the tier's position alone; the skill column is used only to send
            // crates with an unknown skill to the overflow row.
            int slot = row < 0 ? -1 : LITE_SLOTS[row];
            if (slot < 0) { extra.add(c); continue; }
            // The first crate of a tier claims that tier's slot and any later one of the same tier
            // goes to overflow, e.g. two tier-1 crates: the first lands on 21, the second on 36.
            if (row < 0 || col < 0 || bySlot.containsKey(slot)) { extra.add(c); continue; }
            put(slot, c, have.getOrDefault(c.id, 0));
        }

        int s = 36;
        // Overflow fills slots 36 to 44, so at most nine such crates are drawn and the rest are
        // skipped.
        for (CrateDef c : extra) if (s < 45) put(s++, c, have.getOrDefault(c.id, 0));

        int total = have.values().stream().mapToInt(Integer::intValue).sum();
        int size = inv.getSize();
        // When the stash holds something, the info button becomes a chest and gains the claim
        // text.
        int waiting = plugin.stash().waiting(viewer.getUniqueId());
        List<String> info = new ArrayList<>(List.of(
                "<gray>Keys you're carrying: <white>" + total, "",
                "<gray>Take a key to a crate stand in the hub",
                "<gray>and right-click the crate to open it.", "",
                "<gray>Get keys from votes, the store and bosses."));
        if (waiting > 0) info.addAll(List.of("", "<yellow>" + waiting + " thing(s) waiting for you.",
                "<yellow>Click to claim them."));
        set(Ui.infoSlot(size), Ui.button(waiting > 0 ? Material.CHEST : Material.BOOK,
                "<gold>Crates", info));
        set(Ui.closeSlot(size), Ui.close());
        Ui.toolbar(inv, viewer);
    }

    /** Grid slot for each tier, indexed by its position in the tier list. */
    private static final int[] LITE_SLOTS = {19, 21, 23, 25};
    private static final int UPGRADE_SLOT = 45;

    /**
     * Records the crate for click lookup and draws its key item, whose stack size is the key count
     * clamped to 1..64 (0 keys shows 1, 100 shows 64).
     */
    private void put(int slot, CrateDef c, int n) {
        bySlot.put(slot, c);
        List<String> lore = new ArrayList<>();
        for (String d : c.description) lore.add("<gray>" + d);
        lore.add("");
        lore.add("<gray>Your keys: <white>" + n);
        lore.add("<yellow>Click to see the prizes.");
        ItemStack it = PreviewMenu.withName(
                plugin.keys().create(c, Math.max(1, Math.min(64, n)), false),
                c.name, lore);
        set(slot, it);
        // With no keys, the glint is switched off on the stack now sitting in the slot, so crates
        // the viewer lacks look plain.
        if (n == 0) {
            ItemStack item = inv.getItem(slot);
            ItemMeta m = item.getItemMeta();
            m.setEnchantmentGlintOverride(false);
            item.setItemMeta(m);
        }
    }

    @Override public void click(int slot, ClickType type) {
        int size = inv.getSize();
        if (slot == Ui.closeSlot(size)) { viewer.closeInventory(); return; }
        if (slot == Ui.infoSlot(size)) {
            // Re-rendering after a claim refreshes the counts and the info button, whether or not
            // anything was claimed.
            int got = plugin.stash().claim(viewer);
            if (got > 0) plugin.msg(viewer, "<green>Claimed " + got + " thing(s).");
            render();
            return;
        }
        CrateDef c = bySlot.get(slot);
        // A null spot makes the preview view-only, so it cannot open the crate from here.
        if (c != null) new PreviewMenu(plugin, viewer, c, null).open();
    }

    static String plain(String s) { return Text.plain(s); }
}
