// Stand-in for a Minecraft server's inventory menu, which is also the view of the player who opens it.
package com.example.standin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Inventory and view are one object in this stub, whereas a Bukkit InventoryView joins a top and a
 * bottom inventory for one player.
 */
class StandinInventory extends InventoryView implements Inventory {
    private final ItemStack[] items;
    private final String title;

    StandinInventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    ItemStack getItem(int index) {
        return index >= 0 && index < items.length ? items[index] : null;
    }

    /**
     * Prints each slot that holds something other than the blank filler.
     */
    void describe(StandinServer server) {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null || items[slot].getItemMeta().getDisplayName().equals(" ")) {
                continue;
            }
            StringBuilder line = new StringBuilder("  slot " + slot + ": " + items[slot].getType()
                    + " \"" + items[slot].getItemMeta().getDisplayName() + "\"");
            items[slot].getItemMeta().getLore().forEach(lore -> line.append(" | ").append(lore));
            server.print(line.toString());
        }
    }
}
