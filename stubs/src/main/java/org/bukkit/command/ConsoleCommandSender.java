/* Stand-in for the Bukkit API's org.bukkit.command.ConsoleCommandSender: prints what it is sent as "[CONSOLE] text". */
package org.bukkit.command;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.standin.Perms;

/**
 * A class here, though the real ConsoleCommandSender is an interface, and it prints to standard
 * output rather than to the server console.
 */
public class ConsoleCommandSender implements CommandSender {
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        received.add(text);
        System.out.println("[CONSOLE] " + text);
    }

    @Override
    public void sendMessage(String message) { sendMessage(LegacyComponentSerializer.legacySection().deserialize(message)); }

    @Override public String getName() { return "CONSOLE"; }

    @Override public boolean hasPermission(String name) { return Perms.has(true, Map.of(), name); }

    /** Stand-in: everything sent to the console, as plain text. */
    public List<String> received() { return Collections.unmodifiableList(received); }
}
