/*
 * Base of the plugin's tests: starts the stand-in server in a fresh folder with the plugin from the
 * class path, as the console does, and stops it after each test.
 */
package com.ixvenix.economy;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.standin.Actions;
import org.bukkit.standin.StandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

public abstract class ServerTest {
    @TempDir
    protected Path dir;
    protected Server server;

    /** Starts (or restarts) the server in this test's folder. */
    protected Server start(boolean vault, boolean papi) {
        server = StandIn.start(dir.toFile(), vault, papi);
        return server;
    }

    protected Server start() { return start(false, false); }

    protected void restart() {
        server.stop();
        start();
    }

    /** The plugin's data folder. */
    protected File data(String path) {
        return new File(dir.toFile(), "plugins/BotchedEconomy/" + path);
    }

    protected BotchedEconomyPlugin plugin() {
        return (BotchedEconomyPlugin) server.getPluginManager().getPlugin("BotchedEconomy");
    }

    /** The player types a line; returns what they were sent for it, one message a line. */
    protected String run(Player p, String line) {
        p.clearReceived();
        Actions.command(p, line);
        return String.join("\n", p.received());
    }

    /** A console command; returns what the console was sent for it. */
    protected String console(String line) {
        int before = server.getConsoleSender().received().size();
        server.dispatchCommand(server.getConsoleSender(), line);
        List<String> all = server.getConsoleSender().received();
        return String.join("\n", all.subList(before, all.size()));
    }

    protected List<String> severe() {
        return server.logLines().stream().filter(l -> l.startsWith("[SEVERE]")).toList();
    }

    @AfterEach
    void stopServer() {
        if (server != null && server.isRunning()) server.stop();
    }
}
