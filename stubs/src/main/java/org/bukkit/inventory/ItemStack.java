// Stand-in for the Bukkit API: an item in a slot, with its name and lore.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = type == Material.PLAYER_HEAD ? new Skull() : new Meta();
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        // Returns the live meta, so edits apply without setItemMeta, whereas Bukkit hands out a
        // copy.
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }

    private static class Meta implements ItemMeta {
        private String displayName = "";
        private List<String> lore = List.of();

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String name) {
            displayName = name;
        }

        @Override
        public List<String> getLore() {
            return lore;
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore;
        }
    }

    private static class Skull extends Meta implements SkullMeta {
        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            return true;
        }
    }
}
