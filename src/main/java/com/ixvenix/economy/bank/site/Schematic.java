/*
 * A block volume to paste: its size, a palette of block data strings and one palette index per
 * block. read loads the .bhs file the jar ships for each design. The file is big-endian binary as
 * DataInputStream reads it: the magic "BHS1", then sx, sy and sz as ints, the palette length as an
 * int and each palette string as writeUTF wrote it, then one int index per block in data order
 * to the end of the file. Every way a file can be wrong ends in an IOException, so BankSite's
 * paste can release its busy flag.
 */
package com.ixvenix.economy.bank.site;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocks in x fastest, then z, then y order: index = x + z * sx + y * sx * sz.
 *
 * Palette entries are block data strings such as "minecraft:stone_bricks". "air" clears a block
 * and "~keep" leaves it as it is.
 */
final class Schematic {

    /** "BHS1" in ASCII, the first four bytes of every .bhs file. */
    private static final int MAGIC = 0x42485331;

    final int sx, sy, sz;
    final String[] palette;
    final int[] data;

    Schematic(int sx, int sy, int sz, String[] palette, int[] data) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        this.palette = palette;
        this.data = data;
    }

    int volume() {
        return sx * sy * sz;
    }

    /**
     * Reads a .bhs file. The stream is not closed here, so the caller still owns it.
     */
    static Schematic read(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);
        if (d.readInt() != MAGIC) {
            throw new IOException("not a .bhs file");
        }
        int sx = d.readInt(), sy = d.readInt(), sz = d.readInt();
        // Checked as a long, so a broken header can't overflow into a small or negative volume.
        long vol = (long) sx * sy * sz;
        if (sx <= 0 || sy <= 0 || sz <= 0 || vol > Integer.MAX_VALUE / 4) {
            throw new IOException("bad size " + sx + "x" + sy + "x" + sz);
        }
        // An empty or negative palette length is caught by the index check below.
        int n = d.readInt();
        // Grown as read, so a broken length ends in an EOFException instead of a huge array.
        List<String> palette = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            palette.add(d.readUTF());
        }
        // The rest of the file is the block indexes, exactly one int per block.
        byte[] rest = d.readAllBytes();
        if (rest.length != vol * 4) {
            throw new IOException("expected " + vol * 4 + " bytes of blocks, found " + rest.length);
        }
        int[] data = new int[(int) vol];
        ByteBuffer.wrap(rest).asIntBuffer().get(data);
        for (int i = 0; i < data.length; i++) {
            if (data[i] < 0 || data[i] >= n) {
                throw new IOException("block " + i + " has palette index " + data[i] + " of " + n);
            }
        }
        return new Schematic(sx, sy, sz, palette.toArray(new String[0]), data);
    }
}
