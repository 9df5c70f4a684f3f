/* Stand-in for the Bukkit API's org.bukkit.plugin.PluginManager: plugins, enable/disable, the event bus and permissions. */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * This stub is a class, while Bukkit's PluginManager is an interface.
 */
public class PluginManager {
    private final Server server;
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    public PluginManager(Server server) { this.server = server; }

    /** Stand-in: a loaded (not yet enabled) plugin, in load order. */
    public void addPlugin(Plugin plugin) { plugins.add(plugin); }

    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equals(name.replace(' ', '_'))) return p;
        return null;
    }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    /** Registers the plugin.yml permissions and commands, then onEnable and PluginEnableEvent; a failing plugin is disabled again. */
    public void enablePlugin(Plugin plugin) {
        // Plugins that are not JavaPlugin are silently ignored here, while Bukkit hands any plugin
        // to its own loader.
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin jp)) return;
        PluginDescriptionFile d = jp.getDescription();
        for (Permission p : d.getPermissions()) {
            if (getPermission(p.getName()) == null) addPermission(p);
            else server.getLogger().warning("Plugin " + d.getFullName() + " tried to register permission '" + p.getName() + "' but it's already registered");
        }
        d.getCommands().forEach((name, info) -> server.getCommandMap().register(d.getName(), command(name, info, plugin)));
        jp.getLogger().info("Enabling " + d.getFullName());
        try {
            jp.setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + d.getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
            return;
        }
        if (plugin.isEnabled()) callEvent(new PluginEnableEvent(plugin));
    }

    private static PluginCommand command(String name, Map<String, Object> info, Plugin owner) {
        PluginCommand c = new PluginCommand(name, owner);
        if (info.get("description") != null) c.setDescription(info.get("description").toString());
        if (info.get("usage") != null) c.setUsage(info.get("usage").toString());
        if (info.get("permission") != null) c.setPermission(info.get("permission").toString());
        if (info.get("permission-message") != null) c.setPermissionMessage(info.get("permission-message").toString());
        Object aliases = info.get("aliases");
        List<String> list = new ArrayList<>();
        if (aliases instanceof List<?> l) for (Object a : l) list.add(String.valueOf(a));
        else if (aliases != null) list.add(aliases.toString());
        c.setAliases(list);
        return c;
    }

    /** PluginDisableEvent, onDisable, then its tasks, services and listeners go. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin jp)) return;
        jp.getLogger().info("Disabling " + jp.getDescription().getFullName());
        callEvent(new PluginDisableEvent(plugin));
        try {
            jp.setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + jp.getDescription().getFullName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** Disables every plugin, the last loaded first. */
    public void disablePlugins() {
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Method> sorted = new ArrayList<>(methods);
        // Sorting by name fixes the order of same-priority handlers within one listener, while
        // Bukkit gathers them in a HashSet with no set order.
        sorted.sort(Comparator.comparing(Method::getName));
        for (Method m : sorted) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                server.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            handlerList(params[0].asSubclass(Event.class)).register(new RegisteredListener(listener, m, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    /** The HandlerList from the static getHandlerList() of the event class or the nearest superclass that has one. */
    private static HandlerList handlerList(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (!Modifier.isStatic(m.getModifiers())) continue;
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException("Unable to read the handler list of " + c.getName() + ": " + e);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    /** Runs the handlers by priority; one that throws is logged SEVERE and the others still run. */
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            if (!l.getPlugin().isEnabled()) continue;
            try {
                l.callEvent(event);
            } catch (EventException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + l.getPlugin(), e.getCause());
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + l.getPlugin(), t);
            }
        }
    }

    public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    /**
     * Unlike Bukkit, adding a permission does not recalculate default permissions or refresh
     * permissibles.
     */
    public void addPermission(Permission perm) {
        String key = perm.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(key)) throw new IllegalArgumentException("The permission " + key + " is already defined!");
        permissions.put(key, perm);
    }

    public Set<Permission> getPermissions() { return new LinkedHashSet<>(permissions.values()); }
}
