/* Stand-in for the Bukkit API's org.bukkit.configuration.MemorySection: values by dotted path over the root's defaults, comments per key. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected final Map<String, List<String>> comments = new HashMap<>();
    private final Configuration root;
    private final String fullPath;

    protected MemorySection() {
        if (!(this instanceof Configuration c)) throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        root = c;
        fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    public static String createPath(ConfigurationSection section, String key) {
        String base = section.getCurrentPath();
        return base == null || base.isEmpty() ? key : key == null || key.isEmpty() ? base : base + "." + key;
    }

    /**
     * Here, and in getValues, keys of the defaults are never added; the real methods add them when
     * the root's copyDefaults option is on.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        walk("", deep, (k, v) -> out.add(k));
        return out;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        walk("", deep, out::put);
        return out;
    }

    private void walk(String prefix, boolean deep, java.util.function.BiConsumer<String, Object> to) {
        map.forEach((k, v) -> {
            to.accept(prefix + k, v);
            if (deep && v instanceof MemorySection s) s.walk(prefix + k + ".", true, to);
        });
    }

    @Override public boolean contains(String path) { return contains(path, false); }

    @Override public boolean contains(String path, boolean ignoreDefault) { return (ignoreDefault ? get(path, null) : get(path)) != null; }

    @Override public String getCurrentPath() { return fullPath; }

    @Override public Configuration getRoot() { return root; }

    @Override public Object get(String path) { return get(path, getDefault(path)); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection s = holder(path, false);
        if (s == null) return def;
        Object v = s.map.get(last(path));
        return v == null ? def : v;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is not rejected here, so the value goes under an empty key; the real set
        // throws IllegalArgumentException.
        MemorySection s = holder(path, value != null);
        if (s == null) return;
        String key = last(path);
        if (value == null) {
            s.map.remove(key);
            s.comments.remove(key);
        } else {
            s.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // An empty path is accepted here too, where the real createSection throws.
        MemorySection s = holder(path, true);
        MemorySection made = new MemorySection(s, last(path));
        s.map.put(last(path), made);
        return made;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection s = createSection(path);
        values.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) s.createSection(k.toString(), m);
            else s.set(k.toString(), v);
        });
        return s;
    }

    /** The section that holds the last key of path (made on the way when create), or null. */
    private MemorySection holder(String path, boolean create) {
        MemorySection s = this;
        int start = 0, dot;
        // The separator is fixed at '.' here; the real section takes it from the root's options.
        while ((dot = path.indexOf('.', start)) != -1) {
            String node = path.substring(start, dot);
            Object next = s.map.get(node);
            if (!(next instanceof MemorySection)) {
                if (!create) return null;
                next = new MemorySection(s, node);
                s.map.put(node, next);
            }
            s = (MemorySection) next;
            start = dot + 1;
        }
        return s;
    }

    private static String last(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    protected Object getDefault(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    @Override public String getString(String path) { Object d = getDefault(path); return getString(path, d == null ? null : d.toString()); }

    @Override public String getString(String path, String def) { Object v = get(path, def); return v == null ? def : v.toString(); }

    @Override public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }

    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    @Override public double getDouble(String path) { return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0); }

    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    @Override public long getLong(String path) { return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0); }

    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    @Override public List<?> getList(String path) { return getList(path, getDefault(path) instanceof List<?> l ? l : null); }

    @Override public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }

    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        // only the defaults have it: Bukkit makes an (empty) section that reads through to them
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public List<String> getComments(String path) {
        MemorySection s = holder(path, false);
        List<String> c = s == null ? null : s.comments.get(last(path));
        return c == null ? Collections.emptyList() : Collections.unmodifiableList(c);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        MemorySection s = holder(path, false);
        if (s == null || !s.map.containsKey(last(path))) return;
        if (lines == null || lines.isEmpty()) s.comments.remove(last(path));
        else s.comments.put(last(path), new ArrayList<>(lines));
    }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + (root == null ? null : root.getClass().getSimpleName()) + "']"; }
}
