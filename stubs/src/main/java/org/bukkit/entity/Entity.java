/* Stand-in for the Paper API's org.bukkit.entity.Entity: position, persistent data, custom name,
   flags, metadata and removal. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private final PersistentDataContainer pdc = new PersistentDataContainer();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private Component customName;
    private boolean invulnerable;
    private boolean removed;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType type, Location at) { this(UUID.randomUUID(), type, at); }

    public Entity(UUID uuid, EntityType type, Location at) {
        this.uuid = uuid; this.type = type; this.location = at.clone();
    }

    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public String getName() {
        return customName != null ? PlainTextComponentSerializer.plainText().serialize(customName) : type.getKey().getKey();
    }

    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /** Stand-in: moves without events. */
    public void setLocation(Location l) { location = l.clone(); }
    public void setRotation(float yaw, float pitch) { location.setYaw(yaw); location.setPitch(pitch); }
    public BlockFace getFacing() {
        return switch (Math.floorMod(Math.round(location.getYaw() / 90f), 4)) {
            case 0 -> BlockFace.SOUTH; case 1 -> BlockFace.WEST; case 2 -> BlockFace.NORTH; default -> BlockFace.EAST;
        };
    }

    public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (removed) return false;
        location = to.clone();
        return true;
    }
    public CompletableFuture<Boolean> teleportAsync(Location to, PlayerTeleportEvent.TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(to, cause));
    }

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, dx, dy, dz));
        out.remove(this);
        return out;
    }

    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    public Component customName() { return customName; }
    public void customName(Component c) { customName = c; }
    /**
     * These setters ignore their arguments in this stub, while Paper applies each one to the
     * entity.
     */
    public void setCustomNameVisible(boolean b) { }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public void setSilent(boolean b) { }
    public void setPersistent(boolean b) { }
    public void setGlowing(boolean b) { }
    public void setVisibleByDefault(boolean b) { }
    public void setFallDistance(float f) { }

    public boolean isInsideVehicle() { return vehicle != null; }
    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        vehicle.passengers.remove(this);
        vehicle = null;
        return true;
    }
    public boolean eject() {
        if (passengers.isEmpty()) return false;
        for (Entity p : new ArrayList<>(passengers)) p.leaveVehicle();
        return true;
    }

    /** Removes the entity from its world; it is then neither valid nor found by queries. */
    public void remove() {
        if (removed) return;
        removed = true;
        leaveVehicle();
        eject();
        getWorld().removeEntity(this);
    }
    public boolean isValid() { return !removed; }
    public boolean isDead() { return removed; }

    /**
     * This class never fills the private metadata map, so this stub always gives an empty list,
     * while Bukkit returns the values plugins stored with setMetadata.
     */
    public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }

    @Override public String toString() { return getClass().getSimpleName() + "{" + type + "," + getName() + "," + location + "}"; }
}
