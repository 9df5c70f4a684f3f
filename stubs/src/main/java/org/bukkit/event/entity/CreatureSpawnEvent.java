/* Stand-in for the Paper API's org.bukkit.event.entity.CreatureSpawnEvent (fired by World.spawn for living entities). */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    public enum SpawnReason { COMMAND, CUSTOM }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean c) { cancelled = c; }

    /**
     * The reason is dropped in this stub, while Paper keeps it for getSpawnReason.
     */
    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason reason) { super(spawnee); }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
}
