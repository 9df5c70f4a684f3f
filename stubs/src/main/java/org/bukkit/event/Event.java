/* Stand-in for the Bukkit API's org.bukkit.event.Event. */
package org.bukkit.event;

/**
 * No callEvent() here, unlike Paper's Event.
 */
public abstract class Event {
    private final boolean async;
    private String name;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

    public abstract HandlerList getHandlers();

    public String getEventName() {
        if (name == null) name = getClass().getSimpleName();
        return name;
    }

    public final boolean isAsynchronous() { return async; }
}
