/* Stand-in server internals (not API): the entry for tests. A running stand-in server is stopped first. */
package org.bukkit.standin;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Server;

public final class StandIn {
    private StandIn() {}

    /** Starts a server in root (plugins from root/plugins/*.jar and a plugin.yml on the class path), after its first tick. */
    public static Server start(File root, boolean vault, boolean papi) {
        Server old = Bukkit.getServer();
        if (old != null && old.isRunning()) old.stop();
        return new Server(root, vault, papi).start();
    }
}
