/* Stand-in for the Bukkit API's org.bukkit.metadata.FixedMetadataValue: a value set by a plugin, converted on read. */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owner;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owner = owningPlugin;
        this.value = value;
    }

    @Override public Object value() { return value; }

    @Override public int asInt() { return (int) asDouble(); }

    @Override public long asLong() { return value instanceof Number n ? n.longValue() : (long) asDouble(); }

    @Override
    public double asDouble() {
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof Boolean b) return b ? 1 : 0;
        try { return value == null ? 0 : Double.parseDouble(value.toString()); } catch (NumberFormatException e) { return 0; }
    }

    @Override
    public boolean asBoolean() {
        if (value instanceof Boolean b) return b;
        if (value instanceof Number n) return n.intValue() != 0;
        return value != null && Boolean.parseBoolean(value.toString());
    }

    @Override public String asString() { return value == null ? "" : value.toString(); }

    @Override public Plugin getOwningPlugin() { return owner; }

    @Override public void invalidate() {}
}
