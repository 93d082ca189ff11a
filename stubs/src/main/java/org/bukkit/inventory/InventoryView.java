// Stand-in for the Bukkit API: an inventory as a player sees it open.
package org.bukkit.inventory;

public abstract class InventoryView {
    public abstract String getTitle();
}
