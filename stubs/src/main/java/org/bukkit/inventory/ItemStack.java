/* Stand-in for the Paper API's org.bukkit.inventory.ItemStack: type, amount and a private meta copy;
   serializeAsBytes uses the stand-in's own binary form. */
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private static final int MAGIC = 0x53544931; // "STI1"

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int a) { amount = a; }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public int getMaxStackSize() { return meta != null && meta.hasMaxStackSize() ? meta.getMaxStackSize() : type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null; }

    /** A copy of the meta (a fresh one when none is set); null for air. */
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : ItemFactory.INSTANCE.getItemMeta(type); }

    public boolean setItemMeta(ItemMeta m) {
        meta = m == null || m.isEmpty() ? null : m.clone();
        return true;
    }

    public boolean isSimilar(ItemStack o) {
        if (o == null) return false;
        if (o == this) return true;
        return o.type == type && Objects.equals(o.meta, meta);
    }

    public ItemStack asOne() { return asQuantity(1); }
    public ItemStack asQuantity(int n) { ItemStack c = clone(); c.amount = n; return c; }

    @Override public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.clone();
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, meta); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }

    public byte[] serializeAsBytes() {
        if (isEmpty()) throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeByte(meta == null ? 0 : meta instanceof org.bukkit.inventory.meta.SkullMeta ? 2 : 1);
            if (meta != null) meta.write(out);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /**
     * Reads only the layout that serializeAsBytes writes in this stub, so bytes made by a Paper
     * server cannot be read here.
     */
    public static ItemStack deserializeBytes(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != MAGIC) throw new IllegalArgumentException("Not item bytes");
            String name = in.readUTF();
            Material m = Material.matchMaterial(name);
            if (m == null) throw new IllegalArgumentException("Unknown material " + name);
            ItemStack it = new ItemStack(m, in.readInt());
            int kind = in.readByte();
            if (kind != 0) {
                ItemMeta meta = kind == 2 ? new org.bukkit.inventory.meta.SkullMeta() : new ItemMeta();
                meta.read(in);
                it.meta = meta;
            }
            return it;
        } catch (IOException e) { throw new IllegalArgumentException("Bad item bytes", e); }
    }
}
