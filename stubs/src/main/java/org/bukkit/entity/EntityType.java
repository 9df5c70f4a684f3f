/* Stand-in for the Paper API's org.bukkit.entity.EntityType: the types the plugin, its bundled files, tests and the stand-in's drops name. */
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER(Player.class), VILLAGER(Villager.class), TEXT_DISPLAY(TextDisplay.class), ITEM_DISPLAY(ItemDisplay.class),
    ITEM(Item.class), ZOMBIE(LivingEntity.class), SKELETON(LivingEntity.class), CREEPER(LivingEntity.class),
    SPIDER(LivingEntity.class), COW(LivingEntity.class), PIG(LivingEntity.class), SHEEP(LivingEntity.class),
    CHICKEN(LivingEntity.class), WITHER(LivingEntity.class), ENDER_DRAGON(LivingEntity.class);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz) { this.clazz = clazz; }

    public Class<? extends Entity> getEntityClass() { return clazz; }
    public boolean isAlive() { return LivingEntity.class.isAssignableFrom(clazz); }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** Stand-in: the type World.spawn makes for a class (its only type). */
    public static EntityType of(Class<? extends Entity> clazz) {
        for (EntityType t : values()) if (t.clazz == clazz && clazz != LivingEntity.class) return t;
        throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
    }

    /** Stand-in: a new entity of this type at the location, not yet in the world. */
    public Entity create(Location at) {
        if (clazz == Villager.class) return new Villager(at);
        if (clazz == TextDisplay.class) return new TextDisplay(at);
        if (clazz == ItemDisplay.class) return new ItemDisplay(at);
        if (clazz == Item.class) return new Item(at);
        if (clazz == LivingEntity.class) return new LivingEntity(this, at);
        throw new IllegalArgumentException("Cannot spawn " + this);
    }
}
