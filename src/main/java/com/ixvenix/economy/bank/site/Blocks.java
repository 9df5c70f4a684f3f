/*
 * Resolves schematic palette strings to block data for the running server. Each string's result is
 * cached, failures included, so every distinct string is parsed at most once. Block names that
 * could not be resolved are collected once each, in sorted order.
 */
package com.ixvenix.economy.bank.site;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Turns a schematic palette string into a BlockData for THIS server build.
 *
 * Tries the string exactly, then against a small rename table (with its states, then bare),
 * then the block name with its states stripped. A block it still can't resolve becomes air
 * and its name is recorded in {@code unknown}.
 */
final class Blocks {

    /** Renamed blocks. Both directions, so either name still pastes. */
    private static final Map<String, String> RENAMED = Map.of(
            "chain", "iron_chain",
            "iron_chain", "chain",
            "short_grass", "grass",
            "grass", "short_grass");

    /**
     * A failed string is cached as the shared air value, so it is never retried.
     */
    private final Map<String, BlockData> cache = new HashMap<>();
    final Set<String> unknown = new TreeSet<>();
    private final BlockData air = Material.AIR.createBlockData();

    BlockData get(String s) {
        BlockData d = cache.get(s);
        if (d == null) {
            d = resolve(s);
            cache.put(s, d);
        }
        return d;
    }

    private BlockData resolve(String s) {
        BlockData d = tryParse(s);
        if (d != null) {
            return d;
        }

        // For example, "minecraft:chain[axis=y]" splits into the base "chain" and the states
        // "[axis=y]". The rename step then tries "iron_chain[axis=y]" and, failing that,
        // "iron_chain".
        int br = s.indexOf('[');
        String base = br < 0 ? s : s.substring(0, br);
        // The 10 characters removed are the "minecraft:" prefix. Other namespaces stay part of the
        // base name.
        if (base.startsWith("minecraft:")) {
            base = base.substring(10);
        }
        String states = br < 0 ? "" : s.substring(br);

        String alt = RENAMED.get(base);
        if (alt != null) {
            // Try the renamed block with whatever states came with it first, then bare.
            d = tryParse(alt + states);
            if (d == null) {
                d = tryParse(alt);
            }
            if (d != null) {
                return d;
            }
        }
        d = tryParse(base);
        if (d != null) {
            return d;
        }
        // The base name is stored rather than the full string, so one block seen with different
        // states is listed once.
        unknown.add(base);
        return air;
    }

    private static BlockData tryParse(String s) {
        try {
            // A name without a namespace gets "minecraft:". Any failure, errors included, becomes
            // null so that resolve can try its next option.
            return Bukkit.createBlockData(s.contains(":") ? s : "minecraft:" + s);
        } catch (Throwable t) {
            return null;
        }
    }
}
