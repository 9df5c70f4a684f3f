/* Stand-in for the Paper API's org.bukkit.event.entity.EntityDamageByEntityEvent. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    /** Shares EntityDamageEvent's handler list, as in the real API, so its listeners see hits too. */
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) { super(damagee, cause, damage); this.damager = damager; }

    public Entity getDamager() { return damager; }
}
