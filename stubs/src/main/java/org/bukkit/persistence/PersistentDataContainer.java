/* Stand-in for the Paper API's org.bukkit.persistence.PersistentDataContainer: a map of keys to
   primitive values, copied with its holder and written into item bytes. */
package org.bukkit.persistence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements PersistentDataAdapterContext {
    /**
     * Only these classes can be written; Paper's container also holds nested containers and
     * container arrays.
     */
    private static final Class<?>[] TAGS = {Byte.class, Short.class, Integer.class, Long.class, Float.class,
            Double.class, String.class, byte[].class, int[].class, long[].class};

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null value throws NullPointerException and a null key is accepted here; Paper rejects
        // both with IllegalArgumentException.
        Objects.requireNonNull(value, "value");
        values.put(key, type.toPrimitive(value, this));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v))
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName() + ") cannot store " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(v), this);
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        C v = get(key, type);
        return v != null ? v : def;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    /** Stand-in: a copy (values are immutable apart from arrays, which are copied). */
    public PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        values.forEach((k, v) -> c.values.put(k, v instanceof byte[] b ? b.clone() : v instanceof int[] i ? i.clone()
                : v instanceof long[] l ? l.clone() : v));
        return c;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            out.writeUTF(e.getKey().toString());
            Object v = e.getValue();
            int tag = 0;
            while (!TAGS[tag].isInstance(v)) tag++;
            out.writeByte(tag);
            switch (tag) {
                case 0 -> out.writeByte((Byte) v);
                case 1 -> out.writeShort((Short) v);
                case 2 -> out.writeInt((Integer) v);
                case 3 -> out.writeLong((Long) v);
                case 4 -> out.writeFloat((Float) v);
                case 5 -> out.writeDouble((Double) v);
                case 6 -> { byte[] b = ((String) v).getBytes(java.nio.charset.StandardCharsets.UTF_8); out.writeInt(b.length); out.write(b); }
                case 7 -> { byte[] b = (byte[]) v; out.writeInt(b.length); out.write(b); }
                case 8 -> { int[] a = (int[]) v; out.writeInt(a.length); for (int x : a) out.writeInt(x); }
                default -> { long[] a = (long[]) v; out.writeInt(a.length); for (long x : a) out.writeLong(x); }
            }
        }
    }

    public void read(DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            NamespacedKey key = key(in.readUTF());
            Object v;
            switch (in.readByte()) {
                case 0 -> v = in.readByte();
                case 1 -> v = in.readShort();
                case 2 -> v = in.readInt();
                case 3 -> v = in.readLong();
                case 4 -> v = in.readFloat();
                case 5 -> v = in.readDouble();
                case 6 -> { byte[] b = new byte[in.readInt()]; in.readFully(b); v = new String(b, java.nio.charset.StandardCharsets.UTF_8); }
                case 7 -> { byte[] b = new byte[in.readInt()]; in.readFully(b); v = b; }
                case 8 -> { int[] a = new int[in.readInt()]; for (int j = 0; j < a.length; j++) a[j] = in.readInt(); v = a; }
                default -> { long[] a = new long[in.readInt()]; for (int j = 0; j < a.length; j++) a[j] = in.readLong(); v = a; }
            }
            values.put(key, v);
        }
    }

    /** Stand-in: "namespace:key" back to a key. */
    public static NamespacedKey key(String s) {
        int i = s.indexOf(':');
        return i < 0 ? NamespacedKey.minecraft(s) : new NamespacedKey(s.substring(0, i), s.substring(i + 1));
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof PersistentDataContainer c) || !c.values.keySet().equals(values.keySet())) return false;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet())
            if (!Objects.deepEquals(e.getValue(), c.values.get(e.getKey()))) return false;
        return true;
    }
    @Override public int hashCode() {
        int h = 0;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet())
            h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[]{e.getValue()});
        return h;
    }
    @Override public String toString() { return values.keySet().toString(); }
}
