/* Stand-in for the Bukkit API's org.bukkit.plugin.PluginDescriptionFile: what plugin.yml says. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginDescriptionFile implements PluginMeta {
    private final String name, main, version;
    private final List<String> depend, softDepend, loadBefore;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(Reader reader) {
        // Bad input throws IllegalArgumentException or the YAML library's own exception, where
        // Bukkit's constructor throws InvalidDescriptionException.
        this(asMap(new Yaml(new SafeConstructor(new LoaderOptions())).load(reader)));
    }

    @SuppressWarnings("unchecked")
    private PluginDescriptionFile(Map<String, Object> map) {
        // Bukkit also rejects a name with characters other than letters, digits, space,
        // underscore, dot and hyphen, while this stub accepts any name.
        name = required(map, "name").replace(' ', '_');
        // Bukkit also rejects a main class in the org.bukkit package; this stub does not.
        main = required(map, "main");
        // A missing version becomes an empty string here, while Bukkit rejects a plugin.yml
        // without one.
        version = String.valueOf(map.getOrDefault("version", ""));
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
        loadBefore = list(map.get("loadbefore"));
        asMap(map.get("commands")).forEach((k, v) -> commands.put(k, v instanceof Map ? (Map<String, Object>) v : Map.of()));
        PermissionDefault fallback = map.get("default-permission") == null ? Permission.DEFAULT_PERMISSION
                : PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
        asMap(map.get("permissions")).forEach((node, v) -> {
            Map<String, Object> p = asMap(v);
            PermissionDefault def = p.get("default") == null ? fallback : PermissionDefault.getByName(String.valueOf(p.get("default")));
            if (def == null) throw new IllegalArgumentException("'default' of permission " + node + " is not valid: " + p.get("default"));
            Map<String, Boolean> children = new LinkedHashMap<>();
            Object c = p.get("children");
            if (c instanceof List<?> l) for (Object o : l) children.put(String.valueOf(o), true);
            else asMap(c).forEach((ck, cv) -> children.put(ck, !(cv instanceof Boolean b) || b));
            permissions.add(new Permission(node, (String) p.get("description"), def, children));
        });
    }

    public static PluginDescriptionFile of(String yaml) { return new PluginDescriptionFile(new java.io.StringReader(yaml)); }

    @Override public String getName() { return name; }

    @Override public String getVersion() { return version; }

    public String getMain() { return main; }

    public String getFullName() { return name + " v" + version; }

    public List<String> getDepend() { return depend; }

    public List<String> getSoftDepend() { return softDepend; }

    public List<String> getLoadBefore() { return loadBefore; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    public List<Permission> getPermissions() { return permissions; }

    private static String required(Map<String, Object> map, String key) {
        Object v = map.get(key);
        if (v == null) throw new IllegalArgumentException("plugin.yml has no '" + key + "'");
        return v.toString();
    }

    private static Map<String, Object> asMap(Object o) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (o instanceof Map<?, ?> m) m.forEach((k, v) -> out.put(String.valueOf(k), v));
        return out;
    }

    private static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object e : l) out.add(String.valueOf(e));
        else if (o != null) out.add(o.toString());
        return out;
    }
}
