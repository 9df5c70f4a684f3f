/*
 * Turns a player's right-click or command into a crate opening: use works out which crate a key
 * fits, open runs every check, spends one key, rolls the prize and registers an Opening for the
 * player, and give pays out a prize by its kind. The running map, keyed by player UUID, is the
 * state these methods share. ended removes an entry only while it still holds the same Opening, so
 * an old opening finishing never drops a newer one. quick skips the animation and loops find, use,
 * roll and give until keys or the limit run out, then sends one summary.
 */
package com.ixvenix.crates;

import com.ixvenix.common.money.MoneyResult;
import com.ixvenix.crates.gui.PickMenu;
import com.ixvenix.crates.gui.PreviewMenu;
import com.ixvenix.crates.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Opens crates. Decides where the animation plays, validates the key, rolls the reward and either
 * starts the animation or hands the prize over at once.
 *
 * <p>The reward is rolled and the key is consumed before the animation starts.
 */
public final class Opener {

    private final BotchedCrates plugin;
    /**
     * Holds at most one entry per player. A finished Opening can stay here until ended is called,
     * which is why opening also checks done.
     */
    private final Map<UUID, Opening> running = new HashMap<>();

    public Opener(BotchedCrates plugin) {
        this.plugin = plugin;
    }

    public boolean opening(Player p) {
        Opening o = running.get(p.getUniqueId());
        // A finished Opening that has not yet been removed counts as not opening, so the player
        // can start the next one.
        return o != null && !o.done();
    }

    public Opening of(Player p) {
        return running.get(p.getUniqueId());
    }

    void ended(Opening o) {
        // The two-argument remove only removes when the stored value is this very Opening; if the
        // player has since started another one, that one stays.
        running.remove(o.player.getUniqueId(), o);
    }

    /** Finishes every running opening at once and forgets them. */
    public void finishAll() {
        // Iterates a copy so the map may change during finishNow without breaking the loop; clear
        // afterwards drops whatever entries are left.
        for (Opening o : new ArrayList<>(running.values())) o.finishNow();
        running.clear();
    }

    /** Shows every running opening to the given player. */
    public void showLids(Player p) {
        for (Opening o : running.values()) o.show(p);
    }

    // -- getting started -----------------------------------------------------------------------------

    /**
     * The crate with this id, or all of a tier's crates when the id names a tier. Empty if nothing by
     * that id is set up.
     */
    public List<CrateDef> crates(String crateOrTier) {
        List<CrateDef> out = new ArrayList<>();
        // A tier name wins: an id that is both a tier and a crate id returns the tier's crates.
        if (plugin.crates().isTier(crateOrTier)) out.addAll(plugin.crates().ofTier(crateOrTier));
        else {
            CrateDef c = plugin.crates().get(crateOrTier);
            if (c != null) out.add(c);
        }
        return out;
    }

    /** Shows the prize list for a crate, or a picker when a tier has several in it. */
    public void preview(Player p, String crateOrTier) {
        List<CrateDef> list = crates(crateOrTier);
        if (list.isEmpty()) {
            plugin.msg(p, "<red>That crate isn't set up. Ask staff.");
            return;
        }
        // A single crate goes straight to its prize list, while several crates open a picker
        // instead.
        if (list.size() == 1) new PreviewMenu(plugin, p, list.get(0), null).open();
        else new PickMenu(plugin, p, crateOrTier, null, true).open();
    }

    /**
     * What a player does when they right-click a placed spot: figure out which crate the key in their
     * hand opens, and open that. With no key in hand, look through their inventory; with no fitting
     * key at all, show what is inside.
     */
    public void use(Player p, Spot spot, String crateOrTier, boolean sneak) {
        List<CrateDef> list = crates(crateOrTier);
        if (list.isEmpty()) {
            plugin.msg(p, "<red>That crate isn't set up. Ask staff.");
            return;
        }
        List<String> ids = new ArrayList<>();
        // The ids let the held key and the inventory count be matched against exactly these
        // crates.
        for (CrateDef c : list) ids.add(c.id);

        // A key in hand is what they meant to use, so it wins over anything else in their bag.
        String inHand = plugin.keys().crateOf(p.getInventory().getItemInMainHand());
        if (inHand != null && ids.contains(inHand)) {
            open(p, spot, plugin.crates().get(inHand), sneak);
            return;
        }
        // A key is in hand, but it is not for this crate. Do not silently open with some other key.
        if (inHand != null) {
            CrateDef held = plugin.crates().get(inHand);
            // held is null when the key names a crate that is no longer set up, so the message
            // uses a generic wording without a crate name.
            String what = held == null ? "That key" : "Your " + held.keyName;
            plugin.msg(p, "<gray>" + what + " <gray>doesn't fit this crate. "
                    + (held == null ? "" : "It opens a " + held.name + "<gray>."));
            p.playSound(p.getLocation(), Sound.BLOCK_CHEST_LOCKED, 0.6f, 1.0f);
            return;
        }

        // No key in hand: open directly when their keys fit just one of these crates.
        Map<String, Integer> have = plugin.keys().count(p, ids);
        // The number of distinct crate ids in have decides the outcome: none shows the preview,
        // one opens that crate directly, and two or more send the player to the picker for this
        // spot.
        if (have.isEmpty()) {
            plugin.msg(p, "<gray>You don't have a key for this crate. Here's what's inside.");
            preview(p, crateOrTier);
            return;
        }
        if (have.size() == 1) {
            open(p, spot, plugin.crates().get(have.keySet().iterator().next()), sneak);
            return;
        }
        new PickMenu(plugin, p, crateOrTier, spot, false).open();
    }

    /**
     * Opens a specific crate. {@code spot} may be {@code null} for a commanded crate, which animates
     * just in front of the player instead of at a chest.
     */
    public void open(Player p, Spot spot, CrateDef c, boolean sneak) {
        if (c == null) return;
        // All refusals below come before keys().use, so any refusal leaves the key untouched.
        if (opening(p)) {
            plugin.msg(p, "<gray>Wait for your crate to finish opening.");
            return;
        }
        // A total weight of zero or less means roll has nothing to pick from.
        if (c.totalWeight(plugin) <= 0) {
            plugin.msg(p, "<red>This crate has nothing to give right now. Ask staff.");
            return;
        }
        // spot.busy is the Opening using that spot; once it is done it no longer blocks others.
        if (spot != null && spot.busy != null && !spot.busy.done()) {
            plugin.msg(p, "<gray>Someone is opening this crate. Give it a few seconds.");
            return;
        }
        // Defense in depth: even a spot in the world cannot open a crate its key cannot reach.
        if (!plugin.spots().accepts(spot == null ? dummy(c) : spot, c)) {
            plugin.msg(p, "<red>That key doesn't fit this crate.");
            return;
        }

        // Sneaking opens up to opening.quick-open-max keys at once with no animation.
        if (sneak) {
            quick(p, c, plugin.quickMax());
            return;
        }
        ItemStack k = plugin.keys().find(p, c.id);
        if (k == null) {
            plugin.msg(p, "<gray>You need a " + c.keyName + " <gray>to open this.");
            return;
        }
        // why is a one-slot out-parameter that use may fill. Here, any result other than exactly
        // one key used is reported as a spent key.
        Keys.Use[] why = new Keys.Use[1];
        if (plugin.keys().use(k, 1, why) != 1) {
            spent(p);
            return;
        }

        // The prize is fixed here, before any animation, and the Opening is given it to play out.
        Reward r = plugin.crates().roll(plugin, c);
        boolean temp = spot == null;
        // temp is passed along to mark a spot that was built just for this opening.
        Spot at = temp ? tempSpot(p, c) : spot;
        Opening o = new Opening(plugin, p, at, c, r, temp);
        // put replaces any older entry for this player; opening() has already refused if that
        // entry was still running.
        running.put(p.getUniqueId(), o);
        o.start();
    }

    private Spot dummy(CrateDef c) {
        // Built fresh on each call with fixed coordinates and look; open uses it only as the spot
        // argument to accepts.
        return new Spot("x", c.id, "grasslands", "world", 0, 0, 0, 0f, false);
    }

    /** Tells the player and the log that a copied or used-up key was tried. */
    private void spent(Player p) {
        plugin.msg(p, "<red>That key was copied or already used, so it crumbled away.");
        p.playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.8f, 0.8f);
        plugin.getLogger().info(p.getName() + " tried to use a crate key that was already used up (copied key).");
    }

    /**
     * Builds a throwaway spot for a commanded crate, about two blocks in front of the player.
     */
    private Spot tempSpot(Player p, CrateDef c) {
        Location l = p.getLocation();
        // Yaw 0 faces +z, so x moves by minus sin and z by plus cos. For example, yaw 90 gives sin
        // 1 and cos about 0, which places the spot 2.2 blocks toward -x.
        double r = Math.toRadians(l.getYaw());
        double x = l.getX() - Math.sin(r) * 2.2;
        double z = l.getZ() + Math.cos(r) * 2.2;
        // floor rather than a cast, so a coordinate such as -0.4 lands in block -1, not 0.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Move up out of solid blocks, then down onto the ground, a few blocks at most each way.
        int by = l.getBlockY();
        World w = l.getWorld();
        // First rises at most 3 blocks while the block itself is solid, then drops at most 3 while
        // the block below is passable. For example, at y 64 facing a two-high wall, by becomes 66;
        // the second loop then stops at once because 65 is solid.
        for (int i = 0; i < 3 && !w.getBlockAt(bx, by, bz).isPassable(); i++) by++;
        for (int i = 0; i < 3 && w.getBlockAt(bx, by - 1, bz).isPassable(); i++) by--;

        // The look comes from config, with grasslands when the key is absent, and is passed
        // through Spots.look.
        String look = plugin.getConfig().getString("placed.default-look", "grasslands");
        // Turned by the player's snapped facing.
        return new Spot("temp:" + p.getUniqueId(), c.id, Spots.look(look), w.getName(),
                bx, by, bz, Spots.snap(l.getYaw()), false);
    }

    // -- opening outright for every key someone's holding ---------------------------

    public void quick(Player p, CrateDef c, int max) {
        // Opens up to max crates of c with no animation, using one key per round. Each prize is
        // paid with announce off, so only one summary message goes out at the end.
        // A total weight of zero or less means roll has nothing to pick from, so no key is used.
        if (c.totalWeight(plugin) <= 0) {
            plugin.msg(p, "<red>This crate has nothing to give right now. Ask staff.");
            return;
        }
        int done = 0;
        Map<String, Integer> won = new LinkedHashMap<>();
        Reward best = null;
        Keys.Use[] why = new Keys.Use[1];
        while (done < max) {
            ItemStack k = plugin.keys().find(p, c.id);
            if (k == null) break;
            // A failed use is reported only when why says SPENT; either way the round is not
            // counted and the loop looks for another key.
            if (plugin.keys().use(k, 1, why) != 1) { if (why[0] == Keys.Use.SPENT) spent(p); continue; }
            Reward r = plugin.crates().roll(plugin, c);
            // A null roll ends the run, and prizes from earlier rounds stay paid.
            if (r == null) break;
            give(p, c, r, false);
            // Prizes are grouped by plain label in the order first won. For example, three Diamond
            // and one 100 Coins read "3x Diamond, 100 Coins".
            won.merge(Text.plain(r.label(plugin)), 1, Integer::sum);
            // best is the rarest prize by rarityIndex, and a tie keeps the earlier one.
            if (best == null || r.rarityIndex() > best.rarityIndex()) best = r;
            done++;
        }
        // Nothing was paid, so the player gets the same missing-key message as open.
        if (done == 0) {
            plugin.msg(p, "<gray>You need a " + c.keyName + " <gray>to open this.");
            return;
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> e : won.entrySet())
            parts.add((e.getValue() > 1 ? e.getValue() + "x " : "") + e.getKey());
        plugin.msg(p, "<green>You opened " + done + "x " + c.name + "<green>: <white>"
                + String.join("<gray>, <white>", parts));
        // Only a best prize of rarityIndex 3 or higher gets the bigger sound.
        p.playSound(p.getLocation(), best != null && best.rarityIndex() >= 3
                ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.2f);
    }

    // -- paying it out ---------------------------------------------------------------------------------

    /** Hands a reward to a player and logs it; with {@code announce} also tells them and maybe the server. */
    public void give(Player p, CrateDef c, Reward r, boolean announce) {
        String label = r.label(plugin);
        // Throwables of any kind are caught and logged, so plugin.log and the announcement below
        // still run after a failed payout.
        try {
            switch (r.kind) {
                case MONEY -> {
                    // The currency comes from r.value and the amount from r.money. A failed
                    // deposit is logged and shown to the player, but logging and announcing still
                    // go ahead.
                    MoneyResult res = plugin.money().deposit(p.getUniqueId(), plugin.currency(r.value),
                            r.money, "Crate prize: " + c.id);
                    if (!res.ok()) {
                        plugin.getLogger().warning("Couldn't pay " + p.getName() + " " + r.money
                                + " from " + c.id + ": " + res.message());
                        plugin.msg(p, "<red>The money prize couldn't be paid (" + res.message()
                                + "). Staff have been told.");
                    }
                }
                // Goes through items, so an amount larger than one stack is split into several
                // stacks.
                case ITEM -> plugin.stash().give(p, items(r));
                case KITCHEN, MOBS, BOX, MINION -> {
                    // These kinds get their items from hooks, and a null list means the prize
                    // could not be made.
                    List<ItemStack> l = plugin.hooks().realItems(r);
                    if (l == null) {
                        plugin.getLogger().warning("Couldn't make the prize '" + r.value + "' ("
                                + r.kind + ") for " + p.getName() + " from " + c.id + ".");
                        plugin.msg(p, "<red>That prize couldn't be made. Staff have been told.");
                    } else {
                        plugin.stash().give(p, l);
                    }
                }
                // The command keeps its {player} token, and p is passed alongside it.
                case KIT -> plugin.hooks().console("bkadmin givekit {player} " + r.value, p);
                case KEY -> {
                    // r.value names the crate whose keys are given and r.amount how many. An
                    // unknown crate id gives nothing and sends no message.
                    CrateDef k = plugin.crates().get(r.value);
                    if (k != null) plugin.stash().give(p, plugin.keys().batch(k, r.amount));
                }
                case COMMAND -> { for (String cmd : r.commands) plugin.hooks().console(cmd, p); }
                default -> { }
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("Giving a prize from " + c.id + " to " + p.getName() + " failed: " + t);
        }

        plugin.log(p, c, r);

        // Quick opens sum up their prizes themselves.
        if (!announce) return;

        plugin.msg(p, "<green>You opened a " + c.name + " <green>and got <white>" + label + "<green>!");

        // A prize's own announce setting wins. When it is unset, the rarity is compared against
        // the configured threshold.
        boolean shout = r.announce != null ? r.announce : r.rarityIndex() >= plugin.announceFrom();
        if (shout) {
            String line = plugin.getConfig().getString("messages.announce",
                    "<gold>{player} <gray>opened a {crate} <gray>and got <{color}>{prize}<gray>!");
            // The placeholders are replaced in the config line before Text.mini parses it. The
            // prize uses the plain label, so its own formatting does not carry into the broadcast.
            Bukkit.broadcast(Text.mini(plugin.prefixText() + line
                    .replace("{player}", p.getName())
                    .replace("{crate}", c.name)
                    .replace("{color}", plugin.rarityColor(r.rarity))
                    .replace("{prize}", Text.plain(label))));
        }
    }

    /** Splits an item prize across as many full stacks as it needs, so big amounts never vanish. */
    static List<ItemStack> items(Reward r) {
        List<ItemStack> out = new ArrayList<>();
        ItemStack one = item(r);
        int left = r.amount;
        // max is at least 1, so each round makes progress. For example, 130 of a 64-stack item
        // gives stacks of 64, 64 and 2; an amount of 0 or less gives an empty list.
        int max = Math.max(1, one.getMaxStackSize());
        while (left > 0) {
            ItemStack it = one.clone();
            it.setAmount(Math.min(max, left));
            out.add(it);
            left -= it.getAmount();
        }
        return out;
    }

    /** The prize item itself, at most one stack of it. */
    static ItemStack item(Reward r) {
        Material m = Material.matchMaterial(r.value);
        // An unknown material, or one that is not an item, becomes stone.
        if (m == null || !m.isItem()) m = Material.STONE;
        // The amount is clamped to between 1 and one stack; items then sets each clone's amount
        // itself.
        ItemStack it = new ItemStack(m, Math.max(1, Math.min(m.getMaxStackSize(), r.amount)));
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // Name and lore are set only when given, so an empty one keeps the material's default.
            if (!r.name.isBlank()) meta.displayName(Text.item(r.name));
            if (!r.lore.isEmpty()) meta.lore(Text.lore(r.lore));
            for (Map.Entry<Enchantment, Integer> e : r.enchants.entrySet())
                meta.addEnchant(e.getKey(), e.getValue(), true);
            it.setItemMeta(meta);
        }
        return it;
    }
}
