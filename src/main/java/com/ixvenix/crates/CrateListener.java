/*
 * Routes Bukkit events to the crate stands, keys and delivery stash that the plugin object holds.
 * Each block handler first asks plugin.spots() whether a block is a stand. If it is, the handler
 * cancels or filters the event, so a stand can't be used directly, broken, blown up or pushed.
 * Clicks go to plugin.opener(), and mob kills roll each crate's drop chance into plugin.stash().
 * Joins and resource-pack loads schedule delayed tasks, and each task checks that the player is
 * still online before it acts.
 */
package com.ixvenix.crates;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Interactions with the booths, keys that try to be crafted, and offline drops. */
public final class CrateListener implements Listener {

    /**
     * Shared owner of the spot, key, crate, stash and opener services that every handler reads
     * through.
     */
    private final BotchedCrates plugin;
    /**
     * One generator is reused for every kill roll rather than one per event.
     */
    private final Random random = new Random();

    public CrateListener(BotchedCrates plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at HIGH, after the lower priorities, and without ignoreCancelled, so it also handles
     * clicks that other plugins already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent e) {
        Block b = e.getClickedBlock();
        // Air clicks have no block. The hand check keeps one click from being handled twice, since
        // Bukkit fires this event once for each hand.
        if (b == null || e.getHand() != EquipmentSlot.HAND) return;

        Spot s = plugin.spots().at(b);
        if (s == null) return;

        Player p = e.getPlayer();
        // The click is cancelled before the permission check, so even a refused player can't
        // interact with the block underneath.
        e.setCancelled(true);

        if (!p.hasPermission("botchedcrates.use")) {
            plugin.msg(p, "<red>You can't use crates.");
            return;
        }
        // Left-click only previews, and that works on hub-owned stands too; the hub deferral below
        // applies only to opening.
        if (e.getAction() == Action.LEFT_CLICK_BLOCK) {
            plugin.opener().preview(p, s.crate);
            return;
        }
        // A stand BotchedHub already owns stays with BotchedHub. Every other
        // stand here is ours to handle.
        if (s.hub && hubHandles()) return;
        // Sneaking is passed as the last argument of use; what it changes is decided inside the
        // opener.
        if (e.getAction() == Action.RIGHT_CLICK_BLOCK) {
            plugin.opener().use(p, s, s.crate, p.isSneaking());
        }
    }

    /** Only defer a hub-owned stand to BotchedHub if BotchedHub is really running it. */
    private boolean hubHandles() {
        // Looked up on every right-click, so enabling or disabling BotchedHub while the server
        // runs takes effect at once.
        Plugin hub = Bukkit.getPluginManager().getPlugin("BotchedHub");
        if (hub == null || !hub.isEnabled()) return false;
        try {
            // The method is only looked up, never invoked.
            hub.getClass().getMethod("crateSpots"); // present only on a BotchedHub that handles crate stands
            return true;
        } catch (NoSuchMethodException ex) {
            return false;
        }
    }

    /**
     * LOWEST runs first, so the break is already cancelled when later handlers see it. Only
     * players with the admin permission get the hint about the remove command.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onBreak(BlockBreakEvent e) {
        Spot s = plugin.spots().at(e.getBlock());
        if (s == null) return;
        e.setCancelled(true);
        if (e.getPlayer().hasPermission("botchedcrates.admin"))
            plugin.msg(e.getPlayer(), "<gray>Use <white>/crates remove <gray>to take this crate stand away.");
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        // Dropping the stand blocks from the list spares them, while the rest of the explosion
        // still goes ahead.
        e.blockList().removeIf(b -> plugin.spots().at(b) != null);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPiston(BlockPistonExtendEvent e) {
        for (Block b : e.getBlocks()) {
            // One stand anywhere among the moved blocks cancels the whole push, since a piston
            // moves its blocks together.
            if (plugin.spots().at(b) != null) { e.setCancelled(true); return; }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPiston(BlockPistonRetractEvent e) {
        for (Block b : e.getBlocks()) {
            // A retract uses the same rule for blocks pulled back by a sticky piston.
            if (plugin.spots().at(b) != null) { e.setCancelled(true); return; }
        }
    }

    @EventHandler
    public void onCraft(PrepareItemCraftEvent e) {
        for (ItemStack it : e.getInventory().getMatrix()) {
            // A key anywhere in the grid blanks the result, so a key can't be used as an
            // ingredient in any recipe.
            if (plugin.keys().isKey(it)) { e.getInventory().setResult(null); return; }
        }
    }

    /**
     * LOWEST, so an unfinished opening is settled by finishNow before later quit handlers run.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent e) {
        Opening o = plugin.opener().of(e.getPlayer());
        if (o != null) o.finishNow();
    }

    /** Offline deliveries: store purchases, votes, and prizes that didn't fit. */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();

        // Checking the count first avoids scheduling a task when nothing is waiting, which is the
        // usual case.
        if (plugin.stash().waiting(p.getUniqueId()) <= 0) return;
        // A delay of 40 ticks, about two seconds at 20 ticks per second, lets the join settle
        // first; the online check covers a player who left in that time.
        Bukkit.getScheduler().runTaskLater(plugin.host(), () -> {
            if (!p.isOnline()) return;
            int n = plugin.stash().claim(p);
            // claim returns how many things it delivered, and zero sends no message.
            if (n > 0) plugin.msg(p, "<green>You got " + n + " thing(s) that were waiting for you"
                    + " (keys from the store or votes, or prizes that didn't fit).");
        }, 40L);
    }

    /** Re-shows the crate lids once the resource pack has loaded. */
    @EventHandler
    public void onPack(PlayerResourcePackStatusEvent e) {
        // Any other status, such as declined or failed, leaves the lids as they are.
        if (e.getStatus() != PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED) return;
        Player p = e.getPlayer();
        // After 5 ticks the lids are shown only if the player is still online and Spots.art allows
        // the art for them.
        Bukkit.getScheduler().runTaskLater(plugin.host(), () -> {
            if (!p.isOnline()) return;
            if (Spots.art(p)) plugin.opener().showLids(p);
        }, 5L);
    }

    /** Rolls each crate's key drop chance for the mob a player killed. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onKill(EntityDeathEvent e) {
        // MONITOR runs last, after every other handler. Player deaths never drop keys, and kills
        // with no player killer are skipped.
        LivingEntity dead = e.getEntity();
        if (dead instanceof Player) return;
        Player killer = dead.getKiller();
        if (killer == null) return;

        // The id from Hooks.mobId is matched against each crate's drops map, whose keys were
        // lower-cased when crates.yml was loaded.
        String id = Hooks.mobId(dead);
        for (CrateDef c : plugin.crates().all()) {
            Double pct = c.drops.get(id);
            // Each crate rolls on its own, so one kill can drop several keys. With pct 25, a roll
            // of 0.2 gives 20, which hits; a roll of 0.3 gives 30, which misses. At 100 the key
            // always drops.
            if (pct == null || random.nextDouble() * 100 >= pct) continue;
            plugin.stash().give(killer, plugin.keys().batch(c, 1));
            plugin.msg(killer, "<gold>The boss dropped a " + c.keyName + "<gold>!");
            killer.playSound(killer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.6f);
        }
    }

    // ---- votes ---------------------------------------------------------------

    /**
     * This edition registers no vote hook; it only notes when a Votifier
     * plugin is installed.
     */
    public void hookVotes() {
        // Only logs a message; finding either plugin name gives the same line.
        if (Bukkit.getPluginManager().getPlugin("Votifier") != null
                || Bukkit.getPluginManager().getPlugin("NuVotifier") != null)
            plugin.getLogger().info("NuVotifier found, but this edition has no vote keys.");
    }

    /** Reads a Votifier vote event by reflection and hands the voter's name to {@link #vote}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void handleVote(Class cls, Listener listener, Event event) throws EventException {
        if (!cls.isInstance(event)) return;
        try {
            Object vote = event.getClass().getMethod("getVote").invoke(event);
            String name = String.valueOf(vote.getClass().getMethod("getUsername").invoke(vote));
            Bukkit.getScheduler().runTask(plugin.host(), () -> vote(name));
        } catch (ReflectiveOperationException err) {
            plugin.getLogger().warning("Couldn't read a vote: " + err.getMessage());
        }
    }

    /** Gives vote keys to an online voter, or stashes them for a known offline one. */
    void vote(String name) {
        // The crate id comes from votes.crate and defaults to common. get lower-cases it and
        // returns null for an unknown id, which ends the vote without a message.
        CrateDef c = plugin.crates().get(plugin.getConfig().getString("votes.crate", "common"));
        // Math.max keeps the amount at 1 or more, so a configured 0 or negative amount still gives
        // one key.
        int n = Math.max(1, plugin.getConfig().getInt("votes.amount", 1));
        // The name must be 1 to 16 letters, digits or underscores before it is used for any
        // lookup.
        if (c == null || name == null || !name.matches("[A-Za-z0-9_]{1,16}")) return;

        Player p = Bukkit.getPlayerExact(name);
        if (p != null) {
            plugin.stash().give(p, plugin.keys().batch(c, n));
            plugin.msg(p, "<green>Thanks for voting! You got " + (n > 1 ? n + "x " : "a ") + c.keyName + "<green>.");
        } else {
            // A vote shouldn't need anyone online.
            OfflinePlayer off = Bukkit.getOfflinePlayerIfCached(name);
            // Only a cached player can be resolved to a UUID, so an unknown name gets nothing. For
            // a known player, the stash keeps the keys by crate id.
            if (off != null) plugin.stash().addKeys(off.getUniqueId(), c.id, n);
        }
    }
}
