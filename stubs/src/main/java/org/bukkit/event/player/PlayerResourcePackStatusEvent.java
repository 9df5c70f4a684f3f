/* Stand-in for the Paper API's org.bukkit.event.player.PlayerResourcePackStatusEvent (the stand-in never sends packs). */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerResourcePackStatusEvent extends PlayerEvent {
    /**
     * Paper also has DECLINED, FAILED_DOWNLOAD and ACCEPTED statuses, which this stub lacks.
     */
    public enum Status { SUCCESSFULLY_LOADED }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private final Status status;

    public PlayerResourcePackStatusEvent(Player player, Status status) { super(player); this.status = status; }

    public Status getStatus() { return status; }
}
