/* Stand-in for the Paper API's org.bukkit.entity.Player: a connected player that records and prints
   what it is sent, with op, permissions, scoreboard, teleport events and the player-only state. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.standin.Perms;

public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private final String name;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Boolean> grants = new HashMap<>();
    private final Set<UUID> hidden = new HashSet<>(), shown = new HashSet<>();
    private Component displayName;
    private boolean op, sneaking, playedBefore;
    private int food = 20, level;
    private Scoreboard scoreboard;

    public Player(UUID id, String name, Location at) {
        super(id, EntityType.PLAYER, at);
        this.name = name;
    }

    @Override public String getName() { return name; }
    public Component displayName() { return displayName != null ? displayName : Component.text(name); }

    // ---- OfflinePlayer ----

    @Override public boolean isOnline() { return Bukkit.getPlayer(getUniqueId()) == this; }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    /** Stand-in: the server sets it once the first join is over. */
    public void setPlayedBefore(boolean b) { playedBefore = b; }
    @Override public boolean isValid() { return super.isValid() && isOnline(); }
    /**
     * Does nothing in this stub, while Paper writes the player's data to disk.
     */
    public void saveData() { }

    // ---- what the player is sent: recorded and printed ----

    /** Stand-in: every line sent to this player, as plain text ("[action bar] ..." etc. for the other kinds). */
    public List<String> received() { synchronized (received) { return new ArrayList<>(received); } }
    /** Stand-in: forgets what was received. */
    public void clearReceived() { received.clear(); }

    private void record(String kind, String text) {
        for (String line : text.split("\n", -1)) {
            received.add(kind == null ? line : "[" + kind + "] " + line);
            System.out.println("[" + name + (kind == null ? "" : " " + kind) + "] " + line);
        }
    }
    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    /**
     * In this stub the text is recorded and printed to standard output, not sent to a client as in
     * Paper.
     */
    @Override public void sendMessage(String message) { sendMessage(LegacyComponentSerializer.legacySection().deserialize(message)); }
    @Override public void sendMessage(Component message) { record(null, plain(message)); }
    @Override public void sendActionBar(Component message) { record("action bar", plain(message)); }
    @Override public void openBook(Book book) {
        List<Component> pages = book.pages();
        for (int i = 0; i < pages.size(); i++) record("book", "page " + (i + 1) + ": " + plain(pages.get(i)).replace("\n", " | "));
    }

    /**
     * Sounds are ignored in this stub, while Paper plays them to the player.
     */
    public void playSound(Location at, Sound s, float volume, float pitch) { }
    public void playSound(Location at, String s, float volume, float pitch) { }

    // ---- op and permissions ----

    public void setOp(boolean b) { op = b; }

    /** Stand-in: an explicit per-player permission value (like a permission attachment). */
    public void grant(String permission, boolean value) { grants.put(permission.toLowerCase(java.util.Locale.ROOT), value); }

    /** Explicit grants, else the registered defaults against op (children included); unknown: op only. */
    @Override public boolean hasPermission(String permission) { return Perms.has(op, grants, permission); }

    // ---- player state ----

    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean b) { sneaking = b; }
    /**
     * In this stub the food level stays 20 and the level stays 0, because nothing in this class
     * changes them.
     */
    public int getFoodLevel() { return food; }
    public int getLevel() { return level; }
    /**
     * Always 0 in this stub, while Paper reports the measured latency.
     */
    public int getPing() { return 0; }

    public Scoreboard getScoreboard() {
        if (scoreboard == null) scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        return scoreboard;
    }
    public void setScoreboard(Scoreboard s) { scoreboard = s; }

    /**
     * In this stub these calls only update the two sets, while Paper also stops or resumes sending
     * the entity to this player's client.
     */
    public void hideEntity(Plugin plugin, Entity e) { hidden.add(e.getUniqueId()); shown.remove(e.getUniqueId()); }
    public void showEntity(Plugin plugin, Entity e) { shown.add(e.getUniqueId()); hidden.remove(e.getUniqueId()); }

    // ---- movement ----

    /** Fires PlayerTeleportEvent, then moves (and fires PlayerChangedWorldEvent across worlds). */
    @Override public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (isDead()) return false;
        PlayerTeleportEvent ev = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled() || ev.getTo() == null) return false;
        World from = getWorld();
        if (isInsideVehicle()) leaveVehicle();
        setLocation(ev.getTo());
        if (from != getWorld()) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }
    @Override public CompletableFuture<Boolean> teleportAsync(Location to, PlayerTeleportEvent.TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(to, cause));
    }

    // ---- death: drops the inventory and respawns at the world spawn ----

    @Override protected void die() {
        // In this stub the player respawns at once at the world spawn, with no respawn screen and
        // no respawn event. Paper waits for the client to respawn.
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack it : getInventory().getContents()) if (it != null) drops.add(it.clone());
        PlayerDeathEvent ev = new PlayerDeathEvent(this, drops, getLevel(), Component.text(name + " died"));
        Bukkit.getPluginManager().callEvent(ev);
        if (!ev.getKeepInventory()) {
            getInventory().clear();
            for (ItemStack it : ev.getDrops()) if (it != null && !it.isEmpty()) getWorld().dropItemNaturally(getLocation(), it);
        }
        // In this stub only this player gets the death message, while Paper broadcasts it to the
        // server.
        if (ev.deathMessage() != null) record("death", plain(ev.deathMessage()));
        closeInventory();
        setHealth(getMaxHealth());
        setFallDistance(0);
        setLocation(getWorld().getSpawnLocation());
    }

    @Override public boolean equals(Object o) { return o instanceof Player p && p.getUniqueId().equals(getUniqueId()); }
    @Override public int hashCode() { return getUniqueId().hashCode(); }
    @Override public String toString() { return "Player{" + name + "}"; }
}
