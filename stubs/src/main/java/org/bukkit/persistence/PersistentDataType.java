/* Stand-in for the Paper API's org.bukkit.persistence.PersistentDataType: BYTE and STRING. */
package org.bukkit.persistence;

/**
 * Bukkit's interface also declares getComplexType, which this stub lacks.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();
    P toPrimitive(C complex, PersistentDataAdapterContext context);
    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) { this.type = type; }

        public Class<P> getPrimitiveType() { return type; }
        public P toPrimitive(P c, PersistentDataAdapterContext ctx) { return c; }
        public P fromPrimitive(P p, PersistentDataAdapterContext ctx) { return p; }
    }
}
