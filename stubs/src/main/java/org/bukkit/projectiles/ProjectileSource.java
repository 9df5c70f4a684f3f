/* Stand-in for the Paper API's org.bukkit.projectiles.ProjectileSource. */
package org.bukkit.projectiles;

public interface ProjectileSource { }
