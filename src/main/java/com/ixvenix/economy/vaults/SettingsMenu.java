/*
 * Shows and edits a clan vault's per-rank settings in a six-row menu tied to the vault by its
 * Holder. open checks allowed, builds the inventory, and draw fills it with tagged buttons; click
 * reads the clicked button's id, re-checks allowed, then cycles an access level, adjusts a daily
 * take limit or cycles a page's lock rank. Each edit is logged, marked on the vault through
 * changed, and redrawn in the same inventory, while moves to another inventory run on the next
 * tick through the scheduler.
 */
package com.ixvenix.economy.vaults;

import com.ixvenix.economy.vaults.ui.Ui;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * The vault settings menu: one row per non-owner rank - what they may do, and
 * how many items per day they may take out - plus a paged row editing which
 * rank may open each page.
 */
final class SettingsMenu {

    /** Holds which vault this menu edits. */
    static final class Holder implements org.bukkit.inventory.InventoryHolder {
        final ClanVault vault;
        final VaultsModule.Mode mode;
        final int offset;   // page block for the lock row: 0 = pages 1-9, 9 = pages 10-18
        /**
         * Set by open after the inventory is created, from the viewer's Ui.art flag, so draw's
         * filler matches the view style.
         */
        boolean art;        // border / title style
        org.bukkit.inventory.Inventory inv;
        Holder(ClanVault vault, VaultsModule.Mode mode, int offset) {
            this.vault = vault; this.mode = mode; this.offset = offset;
        }
        @Override public org.bukkit.inventory.Inventory getInventory() { return inv; }
    }

    /** Explicit menu order + the item each rank is drawn with. */
    private static final VRank[] RANKS = {VRank.MEMBER, VRank.MODERATOR, VRank.ADMIN};
    /**
     * Matched to RANKS by index.
     */
    private static final Material[] RANK_ICON = {
        Material.LEATHER_HELMET, Material.IRON_HELMET, Material.DIAMOND_HELMET};

    private SettingsMenu() {}

    /** Admins in admin mode, or clan members at the settings rank or above while the clan exists. */
    static boolean allowed(VaultsModule plugin, Player p, ClanVault v, VaultsModule.Mode mode) {
        // Admin mode needs only the permission, even for a disbanded clan.
        if (mode == VaultsModule.Mode.ADMIN) return p.hasPermission("botchedvaults.admin");
        if (mode != VaultsModule.Mode.MEMBER || v.disbandedAt > 0) return false;
        VRank r = ClanHook.rank(v.id, p.getUniqueId());
        // rank is null for a non-member, which is refused.
        return r != null && r.atLeast(plugin.settingsRank());
    }

    /** Opens the settings menu, or refuses. */
    static void open(VaultsModule plugin, Player p, ClanVault v, VaultsModule.Mode mode, int offset) {
        if (!allowed(plugin, p, v, mode)) {
            VaultsModule.msg(p, "Only " + plugin.settingsRank().label + " &7can change the clan vault settings.");
            return;
        }
        Holder h = new Holder(v, mode, offset);
        // Six rows give the 54 slots that draw works over.
        org.bukkit.inventory.Inventory inv = Ui.create(h, p, 6, "Vault Settings", "[" + v.tag + "]", true);
        h.art = Ui.art(p);
        h.inv = inv;
        draw(plugin, h);
        p.openInventory(inv);
    }

    private static String limitText(int limit) {
        // Negative means no limit, 0 blocks taking, and a limit of 1 gets the singular item.
        if (limit < 0) return "&fNo daily limit";
        if (limit == 0) return "&fCan't take anything";
        return "&fCan take " + limit + " item" + (limit == 1 ? "" : "s") + " a day";
    }

    private static void draw(VaultsModule plugin, Holder h) {
        org.bukkit.inventory.Inventory inv = h.inv;
        ClanVault v = h.vault;
        // Every redraw clears rows 0 to 4 and refills the bottom row 45 to 53 with filler, so
        // stale buttons never linger.
        for (int s = 0; s < 54; s++) inv.setItem(s, s >= 45 ? Gui.filler(h.art) : null);

        inv.setItem(4, Gui.button(Material.ENDER_CHEST, "info", "&6[" + v.tag + "] Clan Vault Settings",
            "&7Choose what each rank can do.", "&7The Owner always has full access."));

        // One row per non-owner rank: access level + daily take limit.
        for (int i = 0; i < RANKS.length; i++) {
            VRank r = RANKS[i];
            // Rank i uses row i+1 with buttons in columns 1, 3 and 5; MODERATOR, for example,
            // lands in slots 19, 21 and 23.
            int base = (i + 1) * 9;
            Access a = v.accessOf(r);
            inv.setItem(base + 1, Gui.button(RANK_ICON[i], "rank", r.label));
            java.util.List<String> al = new java.util.ArrayList<>();
            al.add("&7" + a.help);
            al.add("");
            for (Access each : Access.values()) {
                al.add((each == a ? "&a> " : "&8  ") + each.label);
            }
            al.add("");
            al.add("&eLeft-click: next  &7|  &eRight-click: back");
            inv.setItem(base + 3, Gui.button(icon(a), "access:" + r.name(), "&fAccess: " + a.label, al));
            int limit = v.limitOf(r);
            java.util.List<String> ll = new java.util.ArrayList<>();
            ll.add(limitText(limit));
            if (!a.canTake()) ll.add("&8Only matters when access is Deposit and take.");
            ll.add("");
            ll.add("&eLeft-click &7+1   &eRight-click &7-1");
            ll.add("&eShift-left &7+10   &eShift-right &7no limit / none");
            inv.setItem(base + 5, Gui.button(Material.CLOCK, "limit:" + r.name(), "&fDaily take limit", ll));
        }

        // Lock row: nine pages from the current offset in slots 36-44 (the
        // "Pages" button switches between the blocks). Clicking cycles which
        // rank may open that page.
        int max = v.maxPages();
        int open = v.viewPages();
        for (int i = 0; i < 9; i++) {
            int page = h.offset + i;
            // Pages past maxPages leave their slot empty, and pages at or past viewPages get a
            // black not-unlocked pane. Example: 12 pages and offset 9 fill slots 36 to 38 with
            // pages 10 to 12.
            if (page >= max) continue;
            int slot = 36 + i;
            if (page >= open) {
                inv.setItem(slot, Gui.button(Material.BLACK_STAINED_GLASS_PANE,
                    "none", "&7Page " + (page + 1), "&8Not unlocked yet"));
            } else {
                VRank lock = v.pageRank(page);
                Material m = lock == null ? Material.LIME_STAINED_GLASS_PANE
                    : lock == VRank.MODERATOR ? Material.LIGHT_BLUE_STAINED_GLASS_PANE
                    : lock == VRank.ADMIN ? Material.RED_STAINED_GLASS_PANE
                    : lock == VRank.MEMBER ? Material.LIME_STAINED_GLASS_PANE
                    : Material.ORANGE_STAINED_GLASS_PANE;
                inv.setItem(slot, Gui.button(m, "page:" + page, "&fPage " + (page + 1),
                    lock == null ? "&7Open to every rank that can open the vault"
                        : "&7Only " + lock.label + " &7and up",
                    "", "&eClick to change who can open this page"));
            }
        }

        inv.setItem(53, Gui.button(Material.ARROW, "vault", "&eBack", "&7Return to the clan vault"));
        // The page switch only appears past 9 pages, its label naming the other block.
        if (max > 9) {
            inv.setItem(52, Gui.button(Material.PAPER, "more",
                h.offset == 0 ? "&ePages 10-" + max : "&ePages 1-9"));
        }
    }

    private static Material icon(Access a) {
        return switch (a) {
            case NONE -> Material.BARRIER;
            case VIEW -> Material.ENDER_EYE;
            case DEPOSIT -> Material.HOPPER;
            case TAKE -> Material.CHEST;
        };
    }

    /** Click dispatch for the settings menu. */
    static void click(VaultsModule plugin, Player p, Holder h, int slot, ClickType click) {
        ItemStack it = h.inv.getItem(slot);
        String id = Gui.id(it);
        // Empty slots and untagged items are ignored.
        if (id == null) return;
        ClanVault v = h.vault;
        // Re-checked on every click, since rank or clan state can change while the menu is open.
        if (!allowed(plugin, p, v, h.mode)) {
            org.bukkit.Bukkit.getScheduler().runTask(plugin.host(), p::closeInventory);
            VaultsModule.msg(p, "You can't change the clan vault settings any more.");
            return;
        }
        String change = null;
        if (id.startsWith("access:")) {
            VRank r = VRank.parse(id.substring(7));
            Access now = v.accessOf(r);
            // Right-click steps to the previous access level, any other click to the next.
            Access to = click.isRightClick() ? now.prev() : now.next();
            v.access.put(r, to);
            change = r.label + " &7access set to " + to.label;
        } else if (id.startsWith("limit:")) {
            VRank r = VRank.parse(id.substring(6));
            int now = v.limitOf(r);
            int to;
            // Worked steps: from no limit (-1), left gives 1, right 0, shift-left 10, shift-right
            // 0; from 0, shift-right gives -1; from 5, right gives 4. Increases stop at 2304.
            if (click == ClickType.SHIFT_RIGHT) to = now < 0 ? 0 : -1;      // none ↔ unlimited
            else if (click == ClickType.SHIFT_LEFT) to = Math.min(2304, Math.max(0, now) + 10);
            else if (click.isRightClick()) to = now < 0 ? 0 : Math.max(0, now - 1);
            else to = Math.min(2304, Math.max(0, now) + 1);
            v.takeLimit.put(r, to);
            change = r.label + " &7daily take limit: " + limitText(to);
        } else if (id.startsWith("page:")) {
            int page = Integer.parseInt(id.substring(5));
            VRank now = v.pageRank(page);
            VRank[] order = {null, VRank.MODERATOR, VRank.ADMIN, VRank.OWNER};
            // Left-click steps everyone → mod+ → admin+ → owner only →, right-click steps back.
            int at = 0;
            // A current rank outside the order, such as MEMBER, leaves the index at 0 and is
            // treated as open to everyone.
            for (int i = 0; i < order.length; i++) if (order[i] == now) at = i;
            // Right-click adds length minus one, which steps back modulo 4: from open to everyone
            // at index 0 it goes to OWNER at index 3.
            VRank to = order[(at + (click.isRightClick() ? order.length - 1 : 1)) % order.length];
            // Going back to open removes the entry instead of storing null; refreshNav then
            // redraws the nav on every open vault page view.
            if (to == null) v.pageRank.remove(page); else v.pageRank.put(page, to);
            v.refreshNav();
            change = "page " + (page + 1) + " &7is now for "
                + (to == null ? "every rank with access" : to.label + " &7and up");
        } else if (id.equals("more")) {
            // Toggles between the 0 and 9 blocks by opening a fresh menu on the next tick.
            int off = h.offset == 0 ? 9 : 0;
            org.bukkit.Bukkit.getScheduler().runTask(plugin.host(), () -> open(plugin, p, v, h.mode, off));
            return;
        } else if (id.equals("vault")) {
            org.bukkit.Bukkit.getScheduler().runTask(plugin.host(), () -> plugin.openVault(p, v, 0, h.mode));
            return;
        } else if (id.equals("close")) {
            org.bukkit.Bukkit.getScheduler().runTask(plugin.host(), p::closeInventory);
            return;
        } else return;
        if (change != null) {
            // Logged under the player's name, then marked changed by that player and redrawn in
            // place.
            v.log("&f" + p.getName() + " &eset " + change);
            v.changed(p);
            draw(plugin, h);
        }
    }
}
