/* Stand-in for the Paper API's org.bukkit.event.block.BlockPlaceEvent. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean c) { cancelled = c; }
    private final Block against;
    private final ItemStack item;
    private final Player player;
    private final EquipmentSlot hand;

    public BlockPlaceEvent(Block placed, Block against, ItemStack item, Player player, EquipmentSlot hand) {
        super(placed); this.against = against; this.item = item; this.player = player; this.hand = hand;
    }

    public Block getBlockPlaced() { return block; }
    public Block getBlockAgainst() { return against; }
    public ItemStack getItemInHand() { return item; }
    public Player getPlayer() { return player; }
    public EquipmentSlot getHand() { return hand; }
}
