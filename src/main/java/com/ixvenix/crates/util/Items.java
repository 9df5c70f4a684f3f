/*
 * Builds Bukkit ItemStacks whose display text is parsed by Text. of makes a named, flag-hidden
 * item; token builds on it to make a glinting single-stack paper that can borrow another
 * material's model; name and key read names back.
 */
package com.ixvenix.crates.util;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Bukkit ItemStack builders. */
public final class Items {
    private Items() {}

    public static ItemStack of(Material m, String name, List<String> lore) {
        // Null, non-item or air materials are replaced by a barrier, so a stack is always created.
        ItemStack it = new ItemStack(m == null || !m.isItem() || m.isAir() ? Material.BARRIER : m);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.displayName(Text.item(name));
            if (lore != null && !lore.isEmpty()) meta.lore(Text.lore(lore));
            meta.addItemFlags(ItemFlag.values());
            it.setItemMeta(meta);
        }
        return it;
    }

    /** Glinting, unstackable paper item, optionally using another material's item model. */
    public static ItemStack token(Material looks, String name, List<String> lore) {
        ItemStack it = of(Material.PAPER, name, lore);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            try {
                // Borrows the look of another material while the item stays paper.
                if (looks != null && looks.isItem()) meta.setItemModel(looks.getKey());
            } catch (Throwable ignored) { /* Item model API may be unavailable. */ }
            meta.setEnchantmentGlintOverride(true);
            // Stack size 1 keeps each token in its own slot.
            meta.setMaxStackSize(1);
            it.setItemMeta(meta);
        }
        return it;
    }

    /** Display name Component of an ItemStack, with vanilla fallback. */
    public static Component name(ItemStack it) {
        ItemMeta m = it.getItemMeta();
        // Without a custom name, a translatable component lets each client show the vanilla name
        // in its own language.
        return m != null && m.hasDisplayName() ? m.displayName()
                : Component.translatable(it.getType().translationKey());
    }

    /** NamespacedKey of a material. */
    public static NamespacedKey key(Material m) { return m.getKey(); }
}
