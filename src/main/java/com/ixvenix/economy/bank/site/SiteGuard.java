/*
 * Protects the bank building while it runs, using BankSite's own box and entity tag. Players
 * without the bank admin permission can't break or place blocks inside the site box, nothing can
 * hurt an entity the site spawned, and a player who falls below the site's floor inside its box is
 * put back at the bank's spawn. Outside a running site only the entity guard still acts, on leftovers.
 */
package com.ixvenix.economy.bank.site;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Keeps the bank building and its bankers intact, and catches players who fall out of it.
 */
public final class SiteGuard implements Listener {

    /** The bank admin permission, the same one /bank banker needs. */
    private static final String ADMIN = "botchedeconomy.bank.admin";

    private final BankSite site;

    public SiteGuard(BankSite site) {
        this.site = site;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (site.inSite(e.getBlock().getLocation()) && !e.getPlayer().hasPermission(ADMIN)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (site.inSite(e.getBlock().getLocation()) && !e.getPlayer().hasPermission(ADMIN)) {
            e.setCancelled(true);
        }
    }

    /** Site bankers and holograms take no damage, whatever the cause. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (site.isSiteEntity(e.getEntity())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Location to = e.getTo();
        // The cheap height test comes first, since this runs on every move. The box reaches 8
        // below the base and the floor is 4 below it, so even a player falling at full speed is
        // seen inside the box once before leaving it.
        if (to.getY() >= site.floorY() || !site.inSite(to)) {
            return;
        }
        // inSite is only true while the site runs in this world, so spawn() is there.
        Player p = e.getPlayer();
        e.setTo(site.spawn());
        p.setFallDistance(0);
    }
}
