/* Stand-in for the Paper API's org.bukkit.GameRule: the rules the plugin sets. */
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", Boolean.class, true);
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle", Boolean.class, true);
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning", Boolean.class, true);
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>("doFireTick", Boolean.class, true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", Boolean.class, false);

    private final String name;
    private final Class<T> type;
    private final T def;

    private GameRule(String name, Class<T> type, T def) { this.name = name; this.type = type; this.def = def; }

    public String getName() { return name; }
    public Class<T> getType() { return type; }
    /** Stand-in: the vanilla default value. */
    public T defaultValue() { return def; }
}
