/* Stand-in for the Bukkit API's org.bukkit.permissions.Permission: a node with a default and children. */
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private PermissionDefault def;
    private final Map<String, Boolean> children = new LinkedHashMap<>();

    public Permission(String name, String description, PermissionDefault def) { this(name, description, def, null); }

    /**
     * Drops the description, which Bukkit keeps for getDescription.
     */
    public Permission(String name, String description, PermissionDefault def, Map<String, Boolean> children) {
        this.name = name;
        this.def = def == null ? DEFAULT_PERMISSION : def;
        if (children != null) this.children.putAll(children);
    }

    public String getName() { return name; }

    public PermissionDefault getDefault() { return def; }

    public Map<String, Boolean> getChildren() { return children; }
}
