// Stand-in for the Bukkit API: a chest-like menu of item slots.
package org.bukkit.inventory;

public interface Inventory {
    void setItem(int index, ItemStack item);
}
