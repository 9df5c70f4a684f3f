/* Stand-in for the Bukkit API's org.bukkit.event.HandlerList: one per event class, sorted by priority. */
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> handlers = new ArrayList<>();
    private volatile RegisteredListener[] baked;

    public HandlerList() { ALL.add(this); }

    /**
     * A listener that is already registered is added again here, unlike Bukkit, which throws
     * IllegalStateException for a duplicate.
     */
    public synchronized void register(RegisteredListener l) {
        handlers.add(l);
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority)); // stable: same priority keeps order
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        if (handlers.removeIf(l -> l.getPlugin() == plugin)) baked = null;
    }

    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] b = baked;
        if (b == null) synchronized (this) { b = baked = handlers.toArray(new RegisteredListener[0]); }
        return b;
    }

    public static void unregisterAll(Plugin plugin) { for (HandlerList h : ALL) h.unregister(plugin); }
}
