/*
 * Teleports a player to the bank's spawn, on request. A request must pass a config switch, a
 * permission, a ready site, a one-per-player limit, and cooldown and combat checks done by
 * WarpRules. A request that passes either teleports at once or starts a warm-up timer. The timer
 * is tracked in the pending map by player id and is cancelled by movement or damage. go runs the
 * asynchronous teleport and tells WarpRules when a warp succeeded, while the damage listener feeds
 * WarpRules hurt and combat times. Death, changing world and quitting drop any pending warm-up,
 * and shutdown drops them all.
 */
package com.ixvenix.economy.bank.site;

import com.ixvenix.economy.BotchedEconomyPlugin;
import com.ixvenix.economy.util.Text;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Warping to the bank: permission, a cooldown, a combat lock and a short warm-up that is
 * cancelled if the player moves or gets hurt.
 *
 * The timings are read from the plugin config, with defaults here.
 */
public final class BankWarp implements Listener {

    public static final String PERM = "botchedeconomy.bank.warp";
    public static final String BYPASS = "botchedeconomy.bank.warp.bypass";

    /**
     * One running warm-up: its repeating task, the spot the player must stay at, and the start
     * time that later damage is compared against.
     */
    private record Pending(BukkitTask task, Location from, long started) {
    }

    private final BotchedEconomyPlugin plugin;
    private final BankSite site;
    private final WarpRules rules = new WarpRules();
    /**
     * Holds an entry while a warm-up runs. Every path that ends a warm-up removes the entry and
     * cancels its task.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();

    public BankWarp(BotchedEconomyPlugin plugin, BankSite site) {
        this.plugin = plugin;
        this.site = site;
    }

    public boolean enabled() {
        // Warping is on when the key is missing from the config.
        return plugin.getConfig().getBoolean("bank.warp.enabled", true);
    }

    public void start(Player p) {
        if (!enabled()) {
            say(p, "<gray>Warping to the bank is turned off on this server.");
            return;
        }
        if (!p.hasPermission(PERM)) {
            say(p, "<red>You can't warp to the bank.");
            return;
        }
        // A null spawn means the site cannot be used yet. busy only chooses which of the two
        // messages explains why.
        Location to = site.spawn();
        if (to == null) {
            say(p, site.busy() ? "<gray>The bank is still being built. Try again in a moment."
                    : "<gray>The bank isn't open yet.");
            return;
        }
        // Stops a repeated command from stacking a second timer for the same player.
        if (pending.containsKey(p.getUniqueId())) {
            say(p, "<gray>You're already on your way. Stand still.");
            return;
        }

        long now = System.currentTimeMillis();
        // Config values are whole seconds clamped at zero, passed on as milliseconds; the default
        // cooldown of 60 becomes 60000. The bypass flag is handed to the rules as well.
        WarpRules.Check c = rules.check(p.getUniqueId(), now,
                seconds("cooldown-seconds", 60) * 1000L,
                seconds("combat-seconds", 15) * 1000L,
                p.hasPermission(BYPASS));
        switch (c.verdict()) {
            case IN_COMBAT -> {
                say(p, "<red>You can't warp to the bank in a fight. Wait <white>" + c.secondsLeft() + "s</white>.");
                return;
            }
            case COOLDOWN -> {
                say(p, "<gray>You can warp to the bank again in <white>" + c.secondsLeft() + "s</white>.");
                return;
            }
            default -> {
            }
        }

        // A warm-up of 0, including a negative value clamped to 0, goes straight to the teleport.
        // So does the bypass permission.
        long warm = seconds("warmup-seconds", 3);
        if (warm <= 0 || p.hasPermission(BYPASS)) {
            go(p);
            return;
        }

        say(p, "<gold>Warping to the bank in <white>" + warm + "s</white>. <gray>Don't move.");
        Location from = p.getLocation();
        // Runs every 5 ticks after a 5-tick delay. ticks counts elapsed server ticks, so a
        // 3-second warm-up ends on the twelfth run, when ticks reaches 60.
        BukkitTask t = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            int ticks;

            @Override
            public void run() {
                Pending me = pending.get(p.getUniqueId());
                if (me == null) {
                    return; // already handled elsewhere
                }
                if (!p.isOnline() || p.isDead()) {
                    cancel(p, null);
                    return;
                }
                Location l = p.getLocation();
                // Changing world counts as moving, the same as a change of position.
                if (!l.getWorld().equals(from.getWorld())
                        || WarpRules.moved(from.getX(), from.getY(), from.getZ(), l.getX(), l.getY(), l.getZ())) {
                    cancel(p, "<red>Warp cancelled: you moved.");
                    return;
                }
                // Only damage recorded after this warm-up started cancels it; hits taken earlier
                // do not.
                if (rules.hurtSince(p.getUniqueId(), me.started())) {
                    cancel(p, "<red>Warp cancelled: you were hurt.");
                    return;
                }
                ticks += 5;
                p.getWorld().spawnParticle(Particle.WAX_ON, l.clone().add(0, 1, 0), 6, 0.4, 0.6, 0.4, 0);
                // warm is in seconds and the server runs 20 ticks per second, so the warm-up needs
                // warm * 20 ticks.
                if (ticks >= warm * 20L) {
                    // The entry is removed and the timer stopped before teleporting, so go cannot
                    // run twice for one warm-up.
                    pending.remove(p.getUniqueId()).task().cancel();
                    go(p);
                }
            }
        }, 5L, 5L);
        // The entry is stored after scheduling. The first run is 5 ticks away, so the entry is in
        // place before the task first looks it up.
        pending.put(p.getUniqueId(), new Pending(t, from, now));
    }

    private void go(Player p) {
        // Spawn is read again because the site may have closed during the warm-up.
        Location to = site.spawn();
        if (to == null) {
            say(p, "<gray>The bank closed before you got there.");
            return;
        }
        // Dismounts the player and drops any passengers, so the player travels alone.
        if (p.isInsideVehicle()) {
            p.leaveVehicle();
        }
        p.eject();
        // The teleport finishes later. The warp time is recorded only on success, so a failed
        // attempt does not start a cooldown. Fall distance is cleared so the landing does no fall
        // damage.
        p.teleportAsync(to, PlayerTeleportEvent.TeleportCause.COMMAND).thenAccept(ok -> {
            if (!ok) {
                say(p, "<red>Couldn't take you to the bank.");
                return;
            }
            rules.warped(p.getUniqueId(), System.currentTimeMillis());
            p.setFallDistance(0);
            p.playSound(p.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.2f);
            say(p, "<gold>Welcome to the bank.");
        });
    }

    /**
     * With no pending warm-up, nothing is cancelled and only the message, if any, is sent.
     */
    private void cancel(Player p, String why) {
        Pending pd = pending.remove(p.getUniqueId());
        if (pd != null) {
            pd.task().cancel();
        }
        if (why != null && p.isOnline()) {
            say(p, why);
        }
    }

    private long seconds(String key, long def) {
        // A missing key uses the default. A negative value such as -5 becomes 0, meaning no wait.
        return Math.max(0, plugin.getConfig().getLong("bank.warp." + key, def));
    }

    // ---- listeners -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHurt(EntityDamageEvent e) {
        // MONITOR priority with ignoreCancelled means only damage that actually went through is
        // recorded.
        long now = System.currentTimeMillis();
        Entity a = null;
        if (e instanceof EntityDamageByEntityEvent be) {
            a = be.getDamager();
            if (a instanceof Projectile pr && pr.getShooter() instanceof Entity s) {
                a = s; // an arrow is the archer's fault
            }
        }
        // Damage with no source entity, such as a fall, or damage the player caused, such as their
        // own arrow, counts as being hurt rather than as combat.
        boolean fight = a != null && a != e.getEntity();
        if (e.getEntity() instanceof Player p) {
            if (fight) {
                rules.fought(p.getUniqueId(), now);
            } else {
                rules.hurt(p.getUniqueId(), now);
            }
        }
        // The attacking player is marked as fighting too, so both sides get the combat lock.
        if (fight && a instanceof Player p) {
            rules.fought(p.getUniqueId(), now);
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        // Don't let a pending warm-up fire after death.
        cancel(e.getPlayer(), null);
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent e) {
        cancel(e.getPlayer(), null);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        cancel(e.getPlayer(), null);
    }

    /**
     * Stops every running warm-up timer and empties the map without sending any messages.
     */
    public void shutdown() {
        pending.values().forEach(pd -> pd.task().cancel());
        pending.clear();
    }

    private static void say(Player p, String mini) {
        p.sendMessage(Text.mini(mini));
    }
}
