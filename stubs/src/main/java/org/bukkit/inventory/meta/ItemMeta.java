/* Stand-in for the Paper API's org.bukkit.inventory.meta.ItemMeta: name, lore, flags, enchantments,
   persistent data, model data and the 1.21 item components the plugin sets. Held by ItemStack as a
   private copy; getItemMeta hands out copies. */
package org.bukkit.inventory.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private PersistentDataContainer pdc = new PersistentDataContainer();
    private Integer customModelData;
    private CustomModelDataComponent modelData = new CustomModelDataComponent();
    private Boolean glint;
    private NamespacedKey itemModel;
    private boolean hideTooltip, unbreakable;
    private Integer maxStackSize;

    public Component displayName() { return displayName; }
    public void displayName(Component c) { displayName = c; }
    public boolean hasDisplayName() { return displayName != null; }

    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> l) { lore = l == null || l.isEmpty() ? null : new ArrayList<>(l); }
    public boolean hasLore() { return lore != null; }

    public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }

    /**
     * Accepts levels below the enchantment's start level even when restricted; Paper's meta also
     * refuses those unless restrictions are ignored.
     */
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && level > e.getMaxLevel()) return false;
        return !Objects.equals(enchants.put(e, level), level);
    }

    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    public CustomModelDataComponent getCustomModelDataComponent() { return modelData.copy(); }
    public void setCustomModelDataComponent(CustomModelDataComponent c) { modelData = c == null ? new CustomModelDataComponent() : c.copy(); }

    public void setEnchantmentGlintOverride(Boolean b) { glint = b; }

    public void setItemModel(NamespacedKey k) { itemModel = k; }

    public boolean isHideTooltip() { return hideTooltip; }
    public void setHideTooltip(boolean b) { hideTooltip = b; }

    public boolean hasMaxStackSize() { return maxStackSize != null; }
    /**
     * Returns 0 when unset in this stub, where Paper throws an IllegalStateException, so callers
     * should check hasMaxStackSize first.
     */
    public int getMaxStackSize() { return maxStackSize == null ? 0 : maxStackSize; }
    public void setMaxStackSize(Integer v) {
        if (v != null && (v < 1 || v > 99)) throw new IllegalArgumentException("Max stack size must be between 1 and 99");
        maxStackSize = v;
    }

    /** Stand-in: nothing set, so a stack holding this has no meta. */
    public boolean isEmpty() { return equals(this instanceof SkullMeta ? new SkullMeta() : new ItemMeta()); }

    @Override public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.flags = EnumSet.copyOf(flags);
            c.enchants = new LinkedHashMap<>(enchants);
            c.pdc = pdc.copy();
            c.modelData = modelData.copy();
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
                && m.flags.equals(flags) && m.enchants.equals(enchants) && m.pdc.equals(pdc)
                && Objects.equals(m.customModelData, customModelData) && m.modelData.equals(modelData)
                && Objects.equals(m.glint, glint) && Objects.equals(m.itemModel, itemModel) && m.hideTooltip == hideTooltip
                && m.unbreakable == unbreakable && Objects.equals(m.maxStackSize, maxStackSize) && extraEquals(m);
    }
    protected boolean extraEquals(ItemMeta m) { return m.getClass() == getClass(); }
    @Override public int hashCode() { return Objects.hash(displayName, lore, flags, enchants, pdc, customModelData, glint, itemModel); }
    @Override public String toString() { return getClass().getSimpleName() + "{name=" + displayName + ",lore=" + lore + ",pdc=" + pdc + "}"; }

    // ---- the stand-in's own binary form (used by ItemStack.serializeAsBytes) ----

    private static final MiniMessage MM = MiniMessage.miniMessage();

    protected static void writeText(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }
    protected static String readText(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeBoolean(displayName != null);
        if (displayName != null) writeText(out, MM.serialize(displayName));
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) for (Component c : lore) writeText(out, MM.serialize(c));
        out.writeInt(flags.size());
        for (ItemFlag f : flags) out.writeUTF(f.name());
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) { out.writeUTF(e.getKey().getKey().toString()); out.writeInt(e.getValue()); }
        pdc.write(out);
        out.writeInt(customModelData == null ? Integer.MIN_VALUE : customModelData);
        List<String> s = modelData.getStrings();
        out.writeInt(s.size());
        for (String x : s) writeText(out, x);
        List<Float> fl = modelData.getFloats();
        out.writeInt(fl.size());
        for (Float x : fl) out.writeFloat(x);
        out.writeByte(glint == null ? -1 : glint ? 1 : 0);
        out.writeUTF(itemModel == null ? "" : itemModel.toString());
        out.writeBoolean(hideTooltip);
        out.writeBoolean(unbreakable);
        out.writeInt(maxStackSize == null ? 0 : maxStackSize);
    }

    public void read(DataInputStream in) throws IOException {
        if (in.readBoolean()) displayName = MM.deserialize(readText(in));
        int n = in.readInt();
        if (n >= 0) { lore = new ArrayList<>(); for (int i = 0; i < n; i++) lore.add(MM.deserialize(readText(in))); }
        for (int i = in.readInt(); i > 0; i--) flags.add(ItemFlag.valueOf(in.readUTF()));
        for (int i = in.readInt(); i > 0; i--) {
            Enchantment e = Enchantment.getByKey(PersistentDataContainer.key(in.readUTF()));
            int level = in.readInt();
            if (e != null) enchants.put(e, level);
        }
        pdc.read(in);
        int cmd = in.readInt();
        customModelData = cmd == Integer.MIN_VALUE ? null : cmd;
        List<String> s = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) s.add(readText(in));
        modelData.setStrings(s);
        List<Float> fl = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) fl.add(in.readFloat());
        modelData.setFloats(fl);
        byte g = in.readByte();
        glint = g < 0 ? null : g == 1;
        String model = in.readUTF();
        itemModel = model.isEmpty() ? null : PersistentDataContainer.key(model);
        hideTooltip = in.readBoolean();
        unbreakable = in.readBoolean();
        int max = in.readInt();
        maxStackSize = max == 0 ? null : max;
    }
}
