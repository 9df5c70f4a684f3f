/*
 * Parses a bank build from JSON and checks it before use. Both constructors lead into the
 * JsonObject one. It reads the required box size and spawn, fills the optional fields with
 * defaults, and fills the four lists in JSON order. It then rejects vaults or a spawn outside the
 * box. On each axis the box runs from origin up to, but not including, origin plus size; inside
 * tests against it and offset shifts points by its corner.
 */
package com.ixvenix.economy.bank.site;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A bank build read from JSON: its box, origin, spawn point and the optional bankers,
 * vaults, holograms and particle effects placed inside it.
 *
 * "size" and "spawn" are required. "origin", "edge", "time", "bankers", "bank-vaults",
 * "holograms" and "particles" are optional.
 */
public final class BankDesign {

    /**
     * Starts every validation error message, so a rejected design can be traced by name.
     */
    public final String id;
    /** Build box, relative to the origin corner. */
    public final int sx, sy, sz;
    /** Corner of the build box - 0,0,0 by default. */
    public final int[] origin;
    /** Build-local. x,y,z then optional yaw, pitch. */
    public final double[] spawn;
    /** Optional "edge" values. Null when absent. */
    public final int[] edge;
    /** Optional "time" value. -1 when absent. */
    public final long time;

    /**
     * These references are final, but the lists stay modifiable after the constructor fills them.
     */
    public final List<Banker> bankers = new ArrayList<>();
    /**
     * Each vault is the raw integer array from "bank-vaults". It must hold at least three numbers,
     * because validation reads indexes 0 to 2.
     */
    public final List<int[]> vaults = new ArrayList<>();
    public final List<Hologram> holograms = new ArrayList<>();
    public final List<Effect> effects = new ArrayList<>();

    public record Banker(double x, double y, double z, float yaw) {
    }

    public record Hologram(String id, double x, double y, double z, List<String> lines, String color, float size) {
    }

    public record Effect(String type, double x, double y, double z, double dx, double dy, double dz, int count) {
    }

    /**
     * Reads the stream as UTF-8 and requires the top-level value to be an object. The stream is
     * not closed here, so the caller still owns it.
     */
    public BankDesign(String id, InputStream in) {
        this(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public BankDesign(String id, JsonObject o) {
        this.id = id;
        int[] size = ints(o.getAsJsonArray("size"));
        // Size must be exactly three positive numbers. For example, [10, 0, 5] and [10, 5] both
        // fail with "bad size".
        if (size.length != 3 || size[0] <= 0 || size[1] <= 0 || size[2] <= 0) {
            throw new IllegalArgumentException(id + ": bad size");
        }
        sx = size[0];
        sy = size[1];
        sz = size[2];
        // Origin is taken as given, with no length check. Both inside and offset read three
        // entries from it.
        origin = o.has("origin") ? ints(o.getAsJsonArray("origin")) : new int[]{0, 0, 0};

        // Spawn needs x, y and z. Yaw and pitch default to 0, so [1.5, 64, 2.5, 90] gives yaw 90
        // and pitch 0.
        JsonArray sp = o.getAsJsonArray("spawn");
        spawn = new double[]{
                sp.get(0).getAsDouble(), sp.get(1).getAsDouble(), sp.get(2).getAsDouble(),
                sp.size() > 3 ? sp.get(3).getAsDouble() : 0, sp.size() > 4 ? sp.get(4).getAsDouble() : 0};

        edge = o.has("edge") ? ints(o.getAsJsonArray("edge")) : null;
        // -1 marks an absent time, so it cannot be confused with a stated time of zero or more.
        time = o.has("time") ? o.get("time").getAsLong() : -1L;

        if (o.has("bankers")) {
            for (JsonElement e : o.getAsJsonArray("bankers")) {
                JsonObject b = e.getAsJsonObject();
                JsonArray p = b.getAsJsonArray("pos");
                bankers.add(new Banker(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble(),
                        b.has("yaw") ? b.get("yaw").getAsFloat() : 0));
            }
        }
        if (o.has("bank-vaults")) {
            for (JsonElement e : o.getAsJsonArray("bank-vaults")) {
                vaults.add(ints(e.getAsJsonArray()));
            }
        }
        if (o.has("holograms")) {
            for (JsonElement e : o.getAsJsonArray("holograms")) {
                JsonObject h = e.getAsJsonObject();
                JsonArray p = h.getAsJsonArray("pos");
                List<String> lines = new ArrayList<>();
                for (JsonElement l : h.getAsJsonArray("lines")) {
                    lines.add(l.getAsString());
                }
                // Each hologram requires only "pos" and "lines". Id, color and size fall back to
                // the defaults written here.
                holograms.add(new Hologram(h.has("id") ? h.get("id").getAsString() : "",
                        p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble(), lines,
                        h.has("color") ? h.get("color").getAsString() : "#ffffff",
                        h.has("size") ? h.get("size").getAsFloat() : 1f));
            }
        }
        if (o.has("particles")) {
            for (JsonElement e : o.getAsJsonArray("particles")) {
                JsonObject p = e.getAsJsonObject();
                JsonArray pos = p.getAsJsonArray("pos");
                // Each particle requires "type" and "pos". Without "spread", all three spread
                // values are 0, and count defaults to 1.
                JsonArray spread = p.has("spread") ? p.getAsJsonArray("spread") : null;
                effects.add(new Effect(p.get("type").getAsString(),
                        pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble(),
                        spread == null ? 0 : spread.get(0).getAsDouble(),
                        spread == null ? 0 : spread.get(1).getAsDouble(),
                        spread == null ? 0 : spread.get(2).getAsDouble(),
                        p.has("count") ? p.get("count").getAsInt() : 1));
            }
        }

        // Reject designs whose vaults or spawn lie outside the build box.
        for (int[] v : vaults) {
            // A vault exactly at origin plus size on any axis already counts as outside.
            if (!inside(v[0], v[1], v[2])) {
                throw new IllegalArgumentException(id + ": vault outside the build");
            }
        }
        // Spawn is floored to its block before the test. With origin 0 and sx 10, x 9.7 becomes 9
        // and passes, but x -0.5 floors to -1 and fails.
        if (!inside((int) Math.floor(spawn[0]), (int) Math.floor(spawn[1]), (int) Math.floor(spawn[2]))) {
            throw new IllegalArgumentException(id + ": spawn outside the build");
        }
    }

    /**
     * With origin [0,0,0] and size 10x5x10, valid x is 0..9, y is 0..4 and z is 0..9.
     */
    public boolean inside(int x, int y, int z) {
        return x >= origin[0] && x < origin[0] + sx
                && y >= origin[1] && y < origin[1] + sy
                && z >= origin[2] && z < origin[2] + sz;
    }

    /** Build-local to paste-volume local. */
    public int[] offset(int px, int py, int pz) {
        // Makes the origin corner (0,0,0). With origin [2, 0, -3], the point (5, 1, 0) becomes (3,
        // 1, 3).
        return new int[]{px - origin[0], py - origin[1], pz - origin[2]};
    }

    /**
     * Every element must convert to int. The result has the array's length, so an empty array
     * gives an empty result.
     */
    private static int[] ints(JsonArray a) {
        int[] r = new int[a.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = a.get(i).getAsInt();
        }
        return r;
    }
}
