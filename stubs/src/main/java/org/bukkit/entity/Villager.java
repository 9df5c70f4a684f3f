/* Stand-in for the Paper API's org.bukkit.entity.Villager. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Villager extends LivingEntity {
    public enum Profession { LIBRARIAN }
    public enum Type { PLAINS }

    public Villager(Location at) { super(EntityType.VILLAGER, at); }

    /**
     * The profession and type setters store nothing in this stub, unlike Paper. The level setter
     * stores nothing either, but it keeps Paper's rejection of levels outside 1 to 5.
     */
    public void setProfession(Profession p) { }
    public void setVillagerType(Type t) { }
    public void setVillagerLevel(int l) {
        if (l < 1 || l > 5) throw new IllegalArgumentException("Level must be between 1 and 5");
    }
}
