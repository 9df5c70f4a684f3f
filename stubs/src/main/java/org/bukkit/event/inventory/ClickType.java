/* Stand-in for the Paper API's org.bukkit.event.inventory.ClickType. */
package org.bukkit.event.inventory;

public enum ClickType {
    /**
     * Paper's ClickType also has SWAP_OFFHAND, UNKNOWN and window-border clicks, which this stub
     * lacks.
     */
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE, NUMBER_KEY, DOUBLE_CLICK, DROP, CONTROL_DROP, CREATIVE;

    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
}
