/* Stand-in for the Paper API's org.bukkit.entity.LivingEntity: health, attributes, damage and death
   (firing the damage and death events), AI flags and what it looks at. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private double health;
    private Player killer;
    private Object lookTarget;

    public LivingEntity(EntityType type, Location at) { this(java.util.UUID.randomUUID(), type, at); }

    public LivingEntity(java.util.UUID id, EntityType type, Location at) {
        super(id, type, at);
        health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Attribute a) { return attributes.computeIfAbsent(a, AttributeInstance::new); }
    public double getHealth() { return health; }
    public void setHealth(double h) {
        if (h < 0 || h > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + " (" + h + ")");
        health = h;
        if (h == 0) die();
    }
    public double getMaxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }

    /**
     * These setters ignore their arguments in this stub, while Paper applies them to the entity.
     */
    public void setAI(boolean b) { }
    public void setRemoveWhenFarAway(boolean b) { }
    public void setCollidable(boolean b) { }
    public Player getKiller() { return killer; }

    /**
     * Fixed at a standing player's eye height for every type in this stub, while Paper gives each
     * entity type its own.
     */
    public double getEyeHeight() { return 1.62; }
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    // ---- what it looks at (set by the stand-in's Actions.look) ----

    /** Stand-in: the block or entity this entity looks at, or null. */
    public void lookAt(Object blockOrEntity) { lookTarget = blockOrEntity; }

    /**
     * This stub does no ray trace: it gives the block last passed to lookAt when that block is not
     * air, is in the same world and is within reach, while Paper traces the line of sight.
     */
    public Block getTargetBlockExact(int maxDistance) {
        if (!(lookTarget instanceof Block b) || b.getWorld() != getWorld() || b.getType().isAir()) return null;
        return inReach(b.getLocation().add(0.5, 0.5, 0.5), maxDistance) ? b : null;
    }
    public Entity getTargetEntity(int maxDistance) {
        if (!(lookTarget instanceof Entity e) || !e.isValid() || e.getWorld() != getWorld()) return null;
        return inReach(e.getLocation(), maxDistance) ? e : null;
    }
    private boolean inReach(Location l, int max) { return l.distanceSquared(getEyeLocation()) <= (double) (max + 1) * (max + 1); }

    // ---- damage and death ----

    /** Fires EntityDamage(ByEntity)Event; when not cancelled takes the health, and dies at 0. */
    public void damage(double amount, Entity source) {
        if (!isValid() || health <= 0) return;
        EntityDamageEvent ev = source == null ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        if (isInvulnerable()) ev.setCancelled(true);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return;
        if (source instanceof Player p) killer = p;
        health = Math.max(0, health - ev.getDamage());
        if (health <= 0) die();
    }

    /** What a kill drops. */
    protected List<ItemStack> drops() {
        List<ItemStack> d = new ArrayList<>();
        switch (getType()) {
            case ZOMBIE -> d.add(new ItemStack(Material.ROTTEN_FLESH));
            case SKELETON -> { d.add(new ItemStack(Material.BONE)); d.add(new ItemStack(Material.ARROW)); }
            case CREEPER -> d.add(new ItemStack(Material.GUNPOWDER));
            case SPIDER -> d.add(new ItemStack(Material.STRING));
            case COW -> { d.add(new ItemStack(Material.BEEF)); d.add(new ItemStack(Material.LEATHER)); }
            case PIG -> d.add(new ItemStack(Material.PORKCHOP));
            case SHEEP -> { d.add(new ItemStack(Material.MUTTON)); d.add(new ItemStack(Material.WHITE_WOOL)); }
            case CHICKEN -> { d.add(new ItemStack(Material.CHICKEN)); d.add(new ItemStack(Material.FEATHER)); }
            default -> { }
        }
        return d;
    }

    /** Fires EntityDeathEvent, drops what it lists and removes the entity. */
    protected void die() {
        health = 0;
        // Every living type gives 5 experience in this stub, while in Paper the amount depends on
        // the mob.
        EntityDeathEvent ev = new EntityDeathEvent(this, drops(), getType().isAlive() ? 5 : 0);
        Bukkit.getPluginManager().callEvent(ev);
        for (ItemStack it : ev.getDrops()) if (it != null && !it.isEmpty()) getWorld().dropItemNaturally(getLocation(), it);
        remove();
    }
}
