/* Stand-in server internals (not API): permission checks as Bukkit's PermissibleBase makes them. */
package org.bukkit.standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;

public final class Perms {
    private Perms() {}

    /**
     * Whether a sender with this op flag and these explicit grants (node -> value) has the node:
     * explicit grants and the registered defaults, each with their children, decide; an unknown
     * node is granted to ops only.
     */
    public static boolean has(boolean op, Map<String, Boolean> grants, String node) {
        String name = node.toLowerCase(Locale.ROOT);
        PluginManager pm = Bukkit.getServer() == null ? null : Bukkit.getPluginManager();
        Map<String, Boolean> effective = new HashMap<>();
        if (pm != null) {
            for (Permission p : pm.getPermissions()) {
                if (p.getDefault().getValue(op)) add(pm, effective, p.getName(), true, new HashSet<>());
            }
        }
        grants.forEach((k, v) -> add(pm, effective, k, v, new HashSet<>()));
        Boolean v = effective.get(name);
        if (v != null) return v;
        Permission p = pm == null ? null : pm.getPermission(name);
        return p != null ? p.getDefault().getValue(op) : Permission.DEFAULT_PERMISSION.getValue(op);
    }

    private static void add(PluginManager pm, Map<String, Boolean> into, String node, boolean value, Set<String> seen) {
        into.put(node.toLowerCase(Locale.ROOT), value);
        Permission p = pm == null ? null : pm.getPermission(node);
        if (p == null || !seen.add(p.getName())) return;
        // a child set to false inverts the parent's value, as in Bukkit
        p.getChildren().forEach((child, childValue) -> add(pm, into, child, value == childValue, seen));
    }
}
