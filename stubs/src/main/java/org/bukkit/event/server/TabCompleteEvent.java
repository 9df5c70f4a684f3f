/* Stand-in for the Bukkit API's org.bukkit.event.server.TabCompleteEvent: fired after a command's completions are found. */
package org.bukkit.event.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class TabCompleteEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String buffer;
    private List<String> completions;
    private boolean cancelled;

    /**
     * Ignores the sender and checks no argument for null; Bukkit stores the sender for getSender
     * and rejects null arguments.
     */
    public TabCompleteEvent(CommandSender sender, String buffer, List<String> completions) {
        this.buffer = buffer;
        this.completions = new ArrayList<>(completions);
    }

    public String getBuffer() { return buffer; }

    public List<String> getCompletions() { return completions; }

    public void setCompletions(List<String> completions) { this.completions = completions; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
