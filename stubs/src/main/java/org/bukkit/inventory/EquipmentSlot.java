/* Stand-in for the Paper API's org.bukkit.inventory.EquipmentSlot. */
package org.bukkit.inventory;

public enum EquipmentSlot { HAND }
