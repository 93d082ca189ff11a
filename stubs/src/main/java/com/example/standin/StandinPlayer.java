// Stand-in for a Minecraft server's player: what it receives and sees is printed by the stand-in server.
package com.example.standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

class StandinPlayer implements Player {
    private final StandinServer server;
    private final String name;
    boolean online = true;
    boolean op;
    private StandinInventory openInventory;

    StandinPlayer(StandinServer server, String name) {
        this.server = server;
        this.name = name;
    }

    /**
     * A player's id follows from the name, as on a server in offline mode.
     */
    static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name.toLowerCase()).getBytes(StandardCharsets.UTF_8));
    }

    void click(int slot) {
        if (openInventory == null) {
            server.print("[console] " + name + " has no inventory open");
            return;
        }
        server.fire(new InventoryClickEvent(openInventory, this, slot, openInventory.getItem(slot)));
    }

    @Override
    public UUID getUniqueId() {
        return idOf(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Any permission holds exactly when op is set, whatever its name; in Bukkit, a permission
        // whose default is true also holds for players who are not op.
        return op;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatch(this, command);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        openInventory = (StandinInventory) inventory;
        server.print("[" + name + "] opens \"" + openInventory.getTitle() + "\"");
        openInventory.describe(server);
        return openInventory;
    }

    @Override
    public void closeInventory() {
        if (openInventory != null) {
            openInventory = null;
            server.print("[" + name + "] closes inventory");
        }
    }
}
