/* Stand-in for the Paper API's org.bukkit.entity.Projectile. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

/**
 * getShooter is always null in this stub, since nothing sets the shooter, unlike Paper, which
 * returns the source that launched the projectile.
 */
public class Projectile extends Entity {
    private ProjectileSource shooter;

    public Projectile(EntityType type, Location at) { super(type, at); }

    public ProjectileSource getShooter() { return shooter; }
}
