/*
 * Loads player-facing texts from messages.yml in the plugin's data folder and turns them into chat
 * lines. Each lookup fills {name} placeholders from name and value pairs, then translates &-colour
 * codes. Other code sends through sendMessage, which adds the configured prefix, or through
 * sendMessageNoPrefix. reloadMessages swaps in a freshly read file, so lookups made afterwards see
 * edits. Money amounts and roulette numbers are also formatted here for use in those texts.
 */
package com.example.coinflipz;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class MessageManager {
    private final CoinFlipZ plugin;
    private FileConfiguration messages;

    public MessageManager(CoinFlipZ plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    /**
     * Loads messages.yml from the data folder, saving the bundled default there first when it is
     * missing.
     */
    public void reloadMessages() {
        plugin.saveResource("messages.yml", false);
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    /**
     * The key's text with colour codes translated and each placeholder pair ("name", value) filling
     * {name}. A missing key is shown as the key itself.
     */
    public String getMessage(String key, String... placeholders) {
        return format(messages.getString(key, key), placeholders);
    }

    /**
     * getStringList gives an empty list for a missing or non-list key, so callers get no lines
     * rather than the key.
     */
    public List<String> getMessageList(String key, String... placeholders) {
        List<String> lines = new ArrayList<>();
        for (String line : messages.getStringList(key)) {
            lines.add(format(line, placeholders));
        }
        return lines;
    }

    public void sendMessage(CommandSender sender, String key, String... placeholders) {
        // The prefix goes through getMessage too, so its colour codes are translated; with no
        // prefix key the literal word "prefix" leads the line.
        sender.sendMessage(getPrefix() + getMessage(key, placeholders));
    }

    public void sendMessageNoPrefix(Player player, String key, String... placeholders) {
        player.sendMessage(getMessage(key, placeholders));
    }

    public String getPrefix() {
        return getMessage("prefix");
    }

    public String formatCurrency(double amount) {
        // No Locale is passed, so grouping and decimal marks follow the default locale; in English
        // 1234.5 gives $1,234.50.
        return String.format("$%,.2f", amount);
    }

    /**
     * Zero is green; the other numbers follow parity, even red and odd black, as the menu's wool
     * and the spin's payouts do.
     */
    public String getRouletteNumberColor(int number) {
        if (number == 0) {
            return ChatColor.GREEN.toString();
        }
        // In Java -3 % 2 is -1, so a negative odd number also comes out black.
        return number % 2 == 0 ? ChatColor.RED.toString() : ChatColor.BLACK.toString();
    }

    public String getBetDescription(String betType, int number) {
        return betType.equals("number") ? "number " + number : betType;
    }

    private String format(String text, String... placeholders) {
        // Pairs are read two at a time and a trailing name with no value is ignored, so ("player",
        // "alice", "amount") fills only {player}; replacements run in order, so a value holding a
        // later {name} is replaced as well.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace("{" + placeholders[i] + "}", placeholders[i + 1]);
        }
        // Translation runs after substitution, so &-codes inside placeholder values are coloured
        // too.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
