/* Stand-in for the Paper API's org.bukkit.entity.Villager. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Villager extends LivingEntity {
    public enum Profession { NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH }
    public enum Type { DESERT, JUNGLE, PLAINS, SAVANNA, SNOW, SWAMP, TAIGA }

    private Profession profession = Profession.NONE;
    private Type villagerType = Type.PLAINS;
    private int level = 1;

    public Villager(Location at) { super(EntityType.VILLAGER, at); }

    public Profession getProfession() { return profession; }
    public void setProfession(Profession p) { profession = p; }
    public Type getVillagerType() { return villagerType; }
    public void setVillagerType(Type t) { villagerType = t; }
    public int getVillagerLevel() { return level; }
    public void setVillagerLevel(int l) {
        if (l < 1 || l > 5) throw new IllegalArgumentException("Level must be between 1 and 5");
        level = l;
    }
}
