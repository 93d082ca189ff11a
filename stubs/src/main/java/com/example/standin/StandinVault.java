// Stand-in for the Vault plug-in and its economy provider: each player's balance is kept in memory.
package com.example.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Balances sit in a UUID-keyed map, absent ones reading zero; overdrawing withdrawals fail
 * unchanged, deposits always succeed.
 */
class StandinVault extends JavaPlugin implements Economy {
    final Map<UUID, Double> balances = new HashMap<>();

    double balance(UUID id) {
        return balances.getOrDefault(id, 0.0);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balance(player.getUniqueId()) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (!has(player, amount)) {
            return new EconomyResponse(0, balance(player.getUniqueId()), false);
        }
        balances.merge(player.getUniqueId(), -amount, Double::sum);
        return new EconomyResponse(amount, balance(player.getUniqueId()), true);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        balances.merge(player.getUniqueId(), amount, Double::sum);
        return new EconomyResponse(amount, balance(player.getUniqueId()), true);
    }
}
