/*
 * Starts the crates part's guide book. The book itself is the economy's guide; this hands it the
 * part's own guide.yml (which BotchedCrates saves from the jar) and the host plugin to listen
 * through, since a part can't register listeners itself.
 */
package com.ixvenix.crates.guide;

import com.ixvenix.economy.part.Part;

import java.io.File;

/** The crates guide book, opened with {@code /crates guide}. */
public final class Guide {

    private Guide() {}

    /** Reads the part's guide.yml into a book that "/<command> guide" opens. */
    public static void enable(Part part, String id, String namespace, String command) {
        com.ixvenix.economy.guide.Guide.start(part.host(), new File(part.getDataFolder(), "guide.yml"),
                id, namespace, command);
    }
}
