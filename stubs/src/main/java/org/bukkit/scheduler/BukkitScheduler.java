/* Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitScheduler: tick-based; async tasks also run on the tick thread. */
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * This stub is a class, while Bukkit's BukkitScheduler is an interface, and async tasks run one at
 * a time inside tick, so one that blocks holds up every task after it.
 */
public class BukkitScheduler {
    private final Logger log;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
    private int nextId = 1;
    private long now;
    private boolean inAsync;

    public BukkitScheduler(Logger log) { this.log = log; }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, true); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, true); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, period, true); }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, false); }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, period, false); }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : queue) if (t.plugin == plugin) t.cancelled = true;
    }

    /** Stand-in: true while an async task runs (on the tick thread). */
    public boolean inAsyncTask() { return inAsync; }

    /** Stand-in: runs every task due at this tick, in due order; tasks added meanwhile wait for a later tick. */
    public void tick(long tick) {
        now = tick;
        while (true) {
            Task t;
            synchronized (this) {
                t = queue.peek();
                if (t == null || t.next > tick) return;
                queue.poll();
            }
            if (t.cancelled) continue;
            boolean was = inAsync;
            inAsync = !t.sync;
            try {
                t.task.run();
            } catch (Throwable e) {
                log.log(Level.WARNING, "Task #" + t.id + " for " + t.plugin + " generated an exception", e);
            } finally {
                inAsync = was;
            }
            synchronized (this) {
                if (t.period > 0 && !t.cancelled) {
                    t.next = tick + t.period;
                    queue.add(t);
                } else {
                    t.cancelled = true;   // a finished one-shot task reports cancelled, like Bukkit's
                }
            }
        }
    }

    /** Stand-in: drops every task (server stop). */
    public synchronized void clear() {
        for (Task t : queue) t.cancelled = true;
        queue.clear();
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable task, long delay, long period, boolean sync) {
        if (plugin == null || task == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task t = new Task(nextId++, plugin, task, sync, period == 0 ? 1 : Math.max(-1, period));
        t.next = now + Math.max(1, delay);
        queue.add(t);
        return t;
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable task;
        final boolean sync;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable task, boolean sync, long period) {
            this.id = id; this.plugin = plugin; this.task = task; this.sync = sync; this.period = period;
        }

        @Override public void cancel() { cancelled = true; }
    }
}
