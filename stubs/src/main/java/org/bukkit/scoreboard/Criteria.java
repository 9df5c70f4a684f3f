/* Stand-in for the Paper API's org.bukkit.scoreboard.Criteria. */
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria("dummy");

    private final String name;

    private Criteria(String name) { this.name = name; }

    public static Criteria create(String name) { return name.equals("dummy") ? DUMMY : new Criteria(name); }
    public String getName() { return name; }
    public boolean isReadOnly() { return false; }
}
