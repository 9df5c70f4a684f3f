/* Stand-in for the Paper API's org.bukkit.GameRule: the rules the plugin sets. */
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>(Boolean.class, true);
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>(Boolean.class, true);
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>(Boolean.class, true);
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>(Boolean.class, true);

    private final Class<T> type;
    private final T def;

    private GameRule(Class<T> type, T def) { this.type = type; this.def = def; }

    public Class<T> getType() { return type; }
    /** Stand-in: the vanilla default value. */
    public T defaultValue() { return def; }
}
