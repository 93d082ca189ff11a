/*
 * Runs the coin flip and roulette menus from three inputs: clicks in the plugin's inventories, bet
 * amounts typed in chat, and player quits. Clicking a bet option or the create button stores a
 * BetInputState in betInputStates. The player's next chat message is then read as the amount and
 * passed, on the main thread, to the coin flip or roulette handler. Pending coin flips and active
 * roulette games live in maps on the plugin, keyed by player UUID. Every path that drops an entry
 * (quit, join, cleanup, admin cancel) either refunds or settles its stake through the economy and
 * the plugin's bet and game counters.
 */
package com.example.coinflipz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * One listener instance holds the amount prompts for all players, while the game maps stay on the
 * plugin.
 */
public class CoinFlipZListener implements Listener {

    private final CoinFlipZ plugin;
    private final MessageManager messageManager;
    /**
     * Shared by roulette spins and coin flips, and used only inside tasks scheduled on the main
     * thread.
     */
    private final Random random = new Random();
    /**
     * Maps each player waiting to type a bet amount to what they are betting on. While an entry
     * exists, onPlayerChat swallows that player's chat. Entries are removed after any parsable
     * amount, on cancel, on quit and after a spin. An unparsable amount keeps the entry, so the
     * player can type again.
     */
    private final HashMap<UUID, BetInputState> betInputStates = new HashMap<>();

    public CoinFlipZListener(CoinFlipZ plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The view title is the only key used to tell the plugin's menus apart.
        String title = event.getView().getTitle();

        // Check if it's one of our inventories
        if (!title.contains("CoinFlipZ")) {
            return;
        }

        // Cancelled before any other check, so no item can be moved into or out of a plugin menu,
        // even by a click on an empty slot.
        event.setCancelled(true);

        // Filler panes are real items and pass this check; only empty slots stop here.
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) {
            return;
        }

        Player player = (Player) event.getWhoClicked();

        // Main menu
        if (title.equals(messageManager.getMessage("gui.main-menu-title"))) {
            handleMainMenuClick(player, event.getCurrentItem().getType(), event.getSlot());
        }
        // Roulette menu
        else if (title.equals(messageManager.getMessage("gui.roulette-menu-title"))) {
            handleRouletteClick(player, event.getCurrentItem(), event.getSlot());
        }
        // Admin panel
        else if (title.equals(messageManager.getMessage("gui.admin-panel-title"))) {
            handleAdminPanelClick(player, event.getCurrentItem().getType(), event.getSlot());
        }
        // Coin flip game selection
        else if (title.equals(messageManager.getMessage("gui.coinflip-menu-title"))) {
            handleCoinFlipGameSelectionClick(player, event.getCurrentItem(), event.getSlot());
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // Only players waiting for an amount have their chat taken. Cancelling the event keeps the
        // typed amount out of public chat.
        if (betInputStates.containsKey(player.getUniqueId())) {
            event.setCancelled(true);

            // Read here on the chat thread, so the task below captures the text itself rather than
            // the event.
            String input = event.getMessage();

            // Chat comes in off the main thread, so the input is handled on the main thread, which
            // owns the bet states, the games and the economy
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Allow canceling bet input
                if (input.equalsIgnoreCase("cancel") || input.equalsIgnoreCase("exit")) {
                    betInputStates.remove(player.getUniqueId());
                    messageManager.sendMessage(player, "roulette.bet-cancelled");
                    return;
                }

                try {
                    // Any text Double.parseDouble accepts counts as an amount, so "50" and "1e3"
                    // (1000) both parse. Other text goes to the catch below, which keeps the state
                    // and lets the player try again.
                    double amount = Double.parseDouble(input);

                    BetInputState state = betInputStates.get(player.getUniqueId());

                    // The coin flip prompt is stored with type "coinflip" and number -1. Any other
                    // type is a roulette bet, whose number matters only for "number" bets.
                    if (state.getBetType().equals("coinflip")) {
                        // Handle coinflip bet amount
                        processCoinFlipBetInput(player, amount);
                    } else {
                        // Handle roulette bet amount
                        processRouletteBetInput(player, state.getBetType(), state.getNumber(), amount);
                    }

                    // Reached for any parsable amount, even one the handlers refused for limits or
                    // funds. The player must click again to retry.
                    betInputStates.remove(player.getUniqueId());
                } catch (NumberFormatException e) {
                    messageManager.sendMessage(player, "invalid-number");
                }
            });
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Return money for coin flip games
        if (plugin.getPendingCoinFlips().containsKey(playerId)) {
            // The stake taken when the game was created is paid back before the entry goes, so
            // quitting while waiting costs the creator nothing.
            CoinFlipZ.CoinFlipGame game = plugin.getPendingCoinFlips().get(playerId);
            CoinFlipZ.getEconomy().depositPlayer(player, game.getBetAmount());
            plugin.getPendingCoinFlips().remove(playerId);

            String broadcast = messageManager.getMessage("coinflip.game-cancelled-quit",
                    "player", player.getName());
            Bukkit.broadcastMessage(broadcast);
        }

        // Clean up any pending bet input
        betInputStates.remove(playerId);

        // Remove active roulette game and refund its bets
        CoinFlipZ.RouletteGame roulette = plugin.getActiveRoulettes().remove(playerId);
        if (roulette != null) {
            plugin.refundRouletteBets(roulette);
        }
    }

    /**
     * Dispatches on slot alone and never reads type; clicks on any other slot do nothing.
     */
    private void handleMainMenuClick(Player player, Material type, int slot) {
        switch (slot) {
            case 11: // Coin Flip Button
                openCoinFlipMenu(player);
                break;

            case 13: // Stats Button
                showPlayerStats(player);
                break;

            case 15: // Roulette Button
                openRouletteMenu(player);
                break;
        }
    }

    private void openCoinFlipMenu(Player player) {
        // Closed first, so both outcomes, a chat prompt or a new menu, start with no inventory
        // open.
        player.closeInventory();

        // With no pending games there is nothing to join, so the player goes straight to creating
        // one by typing an amount.
        if (plugin.getPendingCoinFlips().isEmpty()) {
            messageManager.sendMessage(player, "coinflip.no-active-games");
            messageManager.sendMessage(player, "roulette.bet-amount-prompt");
            betInputStates.put(player.getUniqueId(), new BetInputState("coinflip", -1));
            return;
        }

        // Create a menu showing available coin flip games
        // One row more than the games need, so that the control row leaves room for every head
        int inventorySize = ((plugin.getPendingCoinFlips().size() / 9) + 2) * 9;
        // For 5 pending games the size is (0 + 2) * 9 = 18, and for 9 games it is (1 + 2) * 9 =
        // 27. From 45 games up the result passes 54 and is capped: 50 games give 63, which becomes
        // 54.
        if (inventorySize > 54) inventorySize = 54; // Max inventory size

        String title = messageManager.getMessage("gui.coinflip-menu-title");
        Inventory menu = Bukkit.createInventory(null, inventorySize, title);

        // Fill with gray glass panes
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        // A single space keeps the pane from showing a name on hover.
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        // Every slot is filled first; the heads and the create button then overwrite their own
        // slots.
        for (int i = 0; i < inventorySize; i++) {
            menu.setItem(i, filler);
        }

        // Add create game button
        ItemStack createButton = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta createMeta = createButton.getItemMeta();
        createMeta.setDisplayName(ChatColor.GREEN + "Create New Coin Flip Game");

        List<String> createLore = new ArrayList<>();
        createLore.add(ChatColor.GRAY + "Click to create a new coin flip game");
        createMeta.setLore(createLore);
        createButton.setItemMeta(createMeta);

        // inventorySize - 5 is the middle of the bottom row: slot 13 in an 18-slot menu, slot 49
        // in a 54-slot one. handleCoinFlipGameSelectionClick recognises this button by its emerald
        // block type, not by its slot.
        menu.setItem(inventorySize - 5, createButton);

        // Add player heads for each available game
        int slot = 0;
        for (Map.Entry<UUID, CoinFlipZ.CoinFlipGame> entry : plugin.getPendingCoinFlips().entrySet()) {
            // Heads stay above the bottom row, so with the 54 cap at most 45 are shown.
            if (slot >= inventorySize - 9) break; // Leave space for control items

            UUID creatorId = entry.getKey();
            CoinFlipZ.CoinFlipGame game = entry.getValue();
            // Bukkit.getPlayer returns null for an offline creator, and that game is left out of
            // the menu.
            Player creator = Bukkit.getPlayer(creatorId);

            if (creator == null || creator.equals(player)) continue; // Don't show own games

            ItemStack playerHead = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta skullMeta = (SkullMeta) playerHead.getItemMeta();
            // Joining later looks the creator up by this display name with colours stripped, so it
            // must stay the plain player name after the colour code.
            skullMeta.setOwningPlayer(creator);
            skullMeta.setDisplayName(ChatColor.YELLOW + creator.getName());

            // The lore lines come from the message list, with the formatted stake put in for
            // amount.
            List<String> lore = messageManager.getMessageList("gui.coinflip-game-lore",
                    "amount", messageManager.formatCurrency(game.getBetAmount()));
            skullMeta.setLore(lore);

            playerHead.setItemMeta(skullMeta);
            menu.setItem(slot, playerHead);
            slot++;
        }

        player.openInventory(menu);
    }

    private void showPlayerStats(Player player) {
        player.closeInventory();
        plugin.showPlayerStats(player);
    }

    private void processCoinFlipBetInput(Player player, double amount) {
        // Validate bet amount
        double minBet = plugin.getConfig().getDouble("coinflip.min-bet", 10);
        if (amount < minBet) {
            messageManager.sendMessage(player, "coinflip.min-bet-error",
                    "min_bet", messageManager.formatCurrency(minBet));
            return;
        }

        double maxBet = plugin.getConfig().getDouble("coinflip.max-bet", 10000);
        if (amount > maxBet) {
            messageManager.sendMessage(player, "coinflip.max-bet-error",
                    "max_bet", messageManager.formatCurrency(maxBet));
            return;
        }

        // Check if player has enough money
        if (!CoinFlipZ.getEconomy().has(player, amount)) {
            messageManager.sendMessage(player, "not-enough-money");
            return;
        }

        // Deduct money and create game
        CoinFlipZ.getEconomy().withdrawPlayer(player, amount);
        // plugin.new builds the inner CoinFlipGame bound to this plugin instance.
        CoinFlipZ.CoinFlipGame game = plugin.new CoinFlipGame(player.getUniqueId(), amount);
        // A new game replaces the player's earlier one, whose bet is refunded
        CoinFlipZ.CoinFlipGame replaced = plugin.getPendingCoinFlips().put(player.getUniqueId(), game);
        // put returns the earlier entry, so a refund happens only when one existed. Example: a
        // player with a pending 100 game who enters 250 pays 250 and gets 100 back, a net cost of
        // 150.
        if (replaced != null) {
            CoinFlipZ.getEconomy().depositPlayer(player, replaced.getBetAmount());
        }

        // Broadcast to server if enabled
        if (plugin.getConfig().getBoolean("coinflip.broadcast-new-games", true)) {
            String broadcast = messageManager.getMessage("coinflip.game-created-broadcast",
                    "player", player.getName(),
                    "amount", messageManager.formatCurrency(amount));
            Bukkit.broadcastMessage(broadcast);
        }

        messageManager.sendMessage(player, "coinflip.waiting-opponent");
    }

    private void openRouletteMenu(Player player) {
        player.closeInventory();

        // Makes sure the player has a RouletteGame before the command runs.
        // processRouletteBetInput creates games the same way when one is missing.
        if (!plugin.getActiveRoulettes().containsKey(player.getUniqueId())) {
            plugin.getActiveRoulettes().put(player.getUniqueId(),
                    plugin.new RouletteGame(player.getUniqueId()));
        }

        // Use the player command to open the roulette GUI
        player.performCommand("cfz roulette");
    }

    private void handleRouletteClick(Player player, ItemStack clickedItem, int slot) {
        if (clickedItem == null) return;

        // Check what item was clicked and handle accordingly
        String itemName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName());

        // A display name made only of digits is a number bet, for example "17" bets on 17. matches
        // requires the whole name to be digits.
        if (itemName.matches("\\d+")) {
            // Number betting
            int number = Integer.parseInt(itemName);
            requestBetAmount(player, "number", number);
        } else if (itemName.equals(ChatColor.stripColor(messageManager.getMessage("gui.roulette-bet-red")))) {
            requestBetAmount(player, "red", -1);
        } else if (itemName.equals(ChatColor.stripColor(messageManager.getMessage("gui.roulette-bet-black")))) {
            requestBetAmount(player, "black", -1);
        } else if (itemName.equals(ChatColor.stripColor(messageManager.getMessage("gui.roulette-bet-even")))) {
            requestBetAmount(player, "even", -1);
        } else if (itemName.equals(ChatColor.stripColor(messageManager.getMessage("gui.roulette-bet-odd")))) {
            requestBetAmount(player, "odd", -1);
        } else if (itemName.equals(ChatColor.stripColor(messageManager.getMessage("gui.roulette-spin-button")))) {
            // Spin the wheel
            spinRouletteWheel(player);
        }
    }

    private void requestBetAmount(Player player, String betType, int number) {
        // Closed so the player can reach chat to type the amount.
        player.closeInventory();

        String betDescription = messageManager.getBetDescription(betType, number);
        messageManager.sendMessage(player, "roulette.bet-amount-prompt");
        player.sendMessage(messageManager.getPrefix() + "Betting " + betDescription + " - Enter amount or 'cancel':");

        // The amount arrives later through onPlayerChat, which passes this type and number to
        // processRouletteBetInput. A second request before typing replaces the first state.
        betInputStates.put(player.getUniqueId(), new BetInputState(betType, number));
    }

    private void processRouletteBetInput(Player player, String betType, int number, double amount) {
        // Validate bet amount
        double minBet = plugin.getConfig().getDouble("roulette.min-bet", 5);
        if (amount < minBet) {
            messageManager.sendMessage(player, "roulette.min-bet-error",
                    "min_bet", messageManager.formatCurrency(minBet));
            return;
        }

        double maxBet = plugin.getConfig().getDouble("roulette.max-bet", 500000);
        if (amount > maxBet) {
            messageManager.sendMessage(player, "roulette.max-bet-error",
                    "max_bet", messageManager.formatCurrency(maxBet));
            return;
        }

        // Check if player has enough money
        if (!CoinFlipZ.getEconomy().has(player, amount)) {
            messageManager.sendMessage(player, "not-enough-money");
            return;
        }

        // Deduct money
        CoinFlipZ.getEconomy().withdrawPlayer(player, amount);

        // Create or get roulette game
        if (!plugin.getActiveRoulettes().containsKey(player.getUniqueId())) {
            plugin.getActiveRoulettes().put(player.getUniqueId(),
                    plugin.new RouletteGame(player.getUniqueId()));
        }

        CoinFlipZ.RouletteGame game = plugin.getActiveRoulettes().get(player.getUniqueId());
        // The new bet replaces the player's earlier one, whose stake is refunded
        CoinFlipZ.RouletteBet replaced = game.getBets().get(player.getUniqueId());
        // Example: a player who bet 50 on red and now bets 80 on 17 pays 80 and gets 50 back; only
        // the 80 bet stays.
        if (replaced != null) {
            CoinFlipZ.getEconomy().depositPlayer(player, replaced.getAmount());
        }
        // The player's UUID is the key, so each game holds at most one bet per player.
        game.addBet(player.getUniqueId(), plugin.new RouletteBet(betType, number, amount));

        String betDescription = messageManager.getBetDescription(betType, number);
        messageManager.sendMessage(player, "roulette.bet-placed",
                "amount", messageManager.formatCurrency(amount),
                "bet_description", betDescription);

        // Open the roulette menu again
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The menu reopens after 10 ticks, half a second at Bukkit's 20 ticks per second. The
            // player may have left by then, hence the online check.
            if (player.isOnline()) {
                openRouletteMenu(player);
            }
        }, 10L);
    }

    private void spinRouletteWheel(Player player) {
        if (!plugin.getActiveRoulettes().containsKey(player.getUniqueId())) {
            messageManager.sendMessage(player, "roulette.no-active-game");
            return;
        }

        // The order is existence, then bets, then spinning, so the player always gets the first
        // reason that applies.
        CoinFlipZ.RouletteGame game = plugin.getActiveRoulettes().get(player.getUniqueId());
        if (game.getBets().isEmpty()) {
            messageManager.sendMessage(player, "roulette.no-bets-placed");
            return;
        }

        if (game.isSpinning()) {
            messageManager.sendMessage(player, "roulette.wheel-spinning");
            return;
        }

        // Set before the delayed task, so a second click on spin during the delay hits the check
        // above. The task clears it once the bets are settled.
        game.setSpinning(true);
        player.closeInventory();

        messageManager.sendMessage(player, "roulette.spinning-message");

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // nextInt(37) gives 0 to 36 with equal chance.
            int result = random.nextInt(37); // 0-36
            String color = messageManager.getRouletteNumberColor(result);

            String resultMessage = messageManager.getMessage("roulette.wheel-result",
                    "color", color, "number", String.valueOf(result));

            // Send result to the spinning player and all other bettors
            player.sendMessage(resultMessage);

            // Each bettor other than the spinner gets the result once; the spinner already got it
            // just above.
            for (UUID bettorId : game.getBets().keySet()) {
                Player bettor = Bukkit.getPlayer(bettorId);
                if (bettor != null && !bettor.equals(player)) {
                    bettor.sendMessage(resultMessage);
                }
            }

            // Process bets
            for (Map.Entry<UUID, CoinFlipZ.RouletteBet> entry : game.getBets().entrySet()) {
                UUID bettorId = entry.getKey();
                CoinFlipZ.RouletteBet bet = entry.getValue();
                Player bettor = Bukkit.getPlayer(bettorId);

                if (bettor == null) continue;

                boolean won = false;
                double multiplier = 0;

                // Check win condition based on bet type
                switch (bet.getBetType()) {
                    case "number":
                        if (bet.getNumber() == result) {
                            won = true;
                            multiplier = plugin.getConfig().getDouble("roulette.payouts.number", 36);
                        }
                        break;
                    case "red":
                        if (result != 0 && result % 2 == 0) {
                            won = true;
                            multiplier = plugin.getConfig().getDouble("roulette.payouts.color", 2);
                        }
                        break;
                    case "black":
                        if (result != 0 && result % 2 == 1) {
                            won = true;
                            multiplier = plugin.getConfig().getDouble("roulette.payouts.color", 2);
                        }
                        break;
                    case "even":
                        if (result != 0 && result % 2 == 0) {
                            won = true;
                            multiplier = plugin.getConfig().getDouble("roulette.payouts.even-odd", 2);
                        }
                        break;
                    case "odd":
                        if (result != 0 && result % 2 == 1) {
                            won = true;
                            multiplier = plugin.getConfig().getDouble("roulette.payouts.even-odd", 2);
                        }
                        break;
                }

                if (won) {
                    // Winnings include the stake, which was withdrawn when the bet was placed.
                    // With the defaults, 100 on 14 hitting gives 100 * 36 = 3600, less the 5
                    // percent house edge, so 3420 is deposited; 100 on red winning gives 200 *
                    // 0.95 = 190.
                    double winnings = bet.getAmount() * multiplier;

                    // Apply house edge
                    double houseEdge = plugin.getConfig().getDouble("house-edge-percentage", 5) / 100.0;
                    winnings *= (1 - houseEdge);

                    CoinFlipZ.getEconomy().depositPlayer(bettor, winnings);
                    // Stake and payout are both recorded, with 0 paid on a loss.
                    plugin.recordBet(bettorId, bet.getAmount(), winnings);
                    messageManager.sendMessage(bettor, "roulette.bet-won",
                            "winnings", messageManager.formatCurrency(winnings));
                } else {
                    plugin.recordBet(bettorId, bet.getAmount(), 0);
                    messageManager.sendMessage(bettor, "roulette.bet-lost");
                }

                // Any amount prompt the bettor still had open is dropped along with the settled
                // bet.
                betInputStates.remove(bettor.getUniqueId());
            }

            // Clear the game
            plugin.recordGame();
            game.getBets().clear();
            game.setSpinning(false);

            betInputStates.remove(player.getUniqueId());

            // Reopen the roulette menu after a delay
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    openRouletteMenu(player);
                }
            }, 60L);

        }, 40L); // 2 second delay
    }

    private void handleAdminPanelClick(Player player, Material type, int slot) {
        // Permission is checked on every click, not only when the panel opens.
        if (!player.hasPermission("coinflipz.admin")) {
            player.closeInventory();
            messageManager.sendMessage(player, "no-permission");
            return;
        }

        switch (slot) {
            case 11: // Toggle Plugin
                // isEnabled is the value before the toggle, so true sends the disabled message.
                // saveConfig writes the new value to disk at once.
                boolean isEnabled = plugin.getConfig().getBoolean("enabled", true);
                plugin.getConfig().set("enabled", !isEnabled);
                plugin.saveConfig();
                if (isEnabled) {
                    messageManager.sendMessage(player, "admin.plugin-disabled");
                } else {
                    messageManager.sendMessage(player, "admin.plugin-enabled");
                }
                break;
            case 13: // Stats Button
                showGlobalStats(player);
                break;
            case 15: // Config command hint
                // Slot 15 only closes the menu and shows the config command's usage through the
                // invalid-key message.
                player.closeInventory();
                messageManager.sendMessage(player, "admin.config-key-invalid",
                        "key", "Use /cfz config <key> <value>");
                break;
        }
    }

    private void showGlobalStats(Player player) {
        // House profit is wagered minus paid out. For example, 1000 wagered and 950 paid shows 50,
        // and the figure turns negative when payouts exceed stakes.
        player.closeInventory();

        messageManager.sendMessageNoPrefix(player, "admin.stats-header");
        messageManager.sendMessageNoPrefix(player, "admin.stats-games-played",
                "games", String.valueOf(plugin.getGamesPlayed()));
        messageManager.sendMessageNoPrefix(player, "admin.stats-money-wagered",
                "wagered", messageManager.formatCurrency(plugin.getMoneyWagered()));
        messageManager.sendMessageNoPrefix(player, "admin.stats-house-profit",
                "profit", messageManager.formatCurrency(plugin.getMoneyWagered() - plugin.getMoneyPaidOut()));
    }

    private void handleCoinFlipGameSelectionClick(Player player, ItemStack clickedItem, int slot) {
        if (clickedItem == null) return;

        // Items are told apart by type: the emerald block creates a game, a head joins one, and
        // filler panes fall through with no effect.
        if (clickedItem.getType() == Material.EMERALD_BLOCK) {
            // Create new game
            player.closeInventory();
            messageManager.sendMessage(player, "roulette.bet-amount-prompt");
            // Same state as the empty-list path in openCoinFlipMenu, so the typed amount goes to
            // processCoinFlipBetInput.
            betInputStates.put(player.getUniqueId(), new BetInputState("coinflip", -1));
            return;
        }

        if (clickedItem.getType() == Material.PLAYER_HEAD) {
            // Join existing game
            String playerName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName());
            Player creator = Bukkit.getPlayer(playerName);

            if (creator == null) {
                messageManager.sendMessage(player, "player-not-found");
                return;
            }

            joinCoinFlipGame(player, creator);
        }
    }

    private void joinCoinFlipGame(Player challenger, Player creator) {
        // All checks run before any money moves: not one's own game, the game still pending, then
        // the challenger's balance.
        if (challenger.getUniqueId().equals(creator.getUniqueId())) {
            messageManager.sendMessage(challenger, "coinflip.cannot-join-own");
            return;
        }

        if (!plugin.getPendingCoinFlips().containsKey(creator.getUniqueId())) {
            messageManager.sendMessage(challenger, "coinflip.game-not-exists");
            return;
        }

        // The stake is read from the game, so the challenger always matches the creator's amount.
        CoinFlipZ.CoinFlipGame game = plugin.getPendingCoinFlips().get(creator.getUniqueId());
        double betAmount = game.getBetAmount();

        // Check if challenger has enough money
        if (!CoinFlipZ.getEconomy().has(challenger, betAmount)) {
            messageManager.sendMessage(challenger, "coinflip.insufficient-funds-join");
            return;
        }

        // Deduct money from challenger
        CoinFlipZ.getEconomy().withdrawPlayer(challenger, betAmount);

        // Set opponent and start game. It leaves the pending games now, so that no one else joins
        // it and the creator's quit refunds nothing.
        game.setOpponent(challenger.getUniqueId());
        plugin.getPendingCoinFlips().remove(creator.getUniqueId());

        // Notify players
        messageManager.sendMessage(creator, "coinflip.opponent-joined",
                "challenger", challenger.getName());
        messageManager.sendMessage(challenger, "coinflip.game-joined",
                "creator", creator.getName());

        // Close any inventories
        creator.closeInventory();
        challenger.closeInventory();

        // Short delay before flipping
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            creator.sendMessage(messageManager.getMessage("prefix") + ChatColor.YELLOW + "Flipping the coin...");
            challenger.sendMessage(messageManager.getMessage("prefix") + ChatColor.YELLOW + "Flipping the coin...");

            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // nextBoolean gives each side an even chance.
                boolean creatorWins = random.nextBoolean();
                Player winner = creatorWins ? creator : challenger;
                Player loser = creatorWins ? challenger : creator;

                // Calculate winnings with house edge
                double houseEdge = plugin.getConfig().getDouble("house-edge-percentage", 5) / 100.0;
                // Both stakes form the pot, less the house edge. At 100 each with the default 5
                // percent, the winner gets 200 * 0.95 = 190 and the loser gets nothing back.
                double prize = (betAmount * 2) * (1 - houseEdge);

                // Award winnings
                CoinFlipZ.getEconomy().depositPlayer(winner, prize);
                // Both stakes are recorded as wagered, the prize counts only for the winner, and
                // the flip counts as one game.
                plugin.recordBet(winner.getUniqueId(), betAmount, prize);
                plugin.recordBet(loser.getUniqueId(), betAmount, 0);
                plugin.recordGame();

                // Notify winner and loser
                messageManager.sendMessage(winner, "coinflip.game-won",
                        "winnings", messageManager.formatCurrency(prize));
                messageManager.sendMessage(loser, "coinflip.game-lost");

                // Broadcast result
                String broadcast = messageManager.getMessage("coinflip.game-won-broadcast",
                        "winner", winner.getName(),
                        "prize", messageManager.formatCurrency(prize),
                        "loser", loser.getName());
                Bukkit.broadcastMessage(broadcast);

            }, 30L); // 1.5 second delay
        }, 10L);
    }

    // Joins the pending coin flip game of the named player
    public void handleJoinCommand(Player player, String targetPlayerName) {
        // Lookup by name finds online players only, so a game whose creator has left cannot be
        // joined this way.
        Player targetPlayer = Bukkit.getPlayer(targetPlayerName);
        if (targetPlayer == null) {
            messageManager.sendMessage(player, "player-not-found");
            return;
        }

        if (!plugin.getPendingCoinFlips().containsKey(targetPlayer.getUniqueId())) {
            messageManager.sendMessage(player, "coinflip.game-not-exists");
            return;
        }

        joinCoinFlipGame(player, targetPlayer);
    }

    /**
     * Remove games whose players are offline, refunding their bets
     */
    public void cleanupExpiredGames() {
        // Remove coin flip games of players that disconnected
        plugin.getPendingCoinFlips().entrySet().removeIf(entry -> {
            UUID creatorId = entry.getKey();
            Player creator = Bukkit.getPlayer(creatorId);
            // Treats both a missing Player and one that Bukkit reports as offline as gone.
            boolean offline = creator == null || !creator.isOnline();
            if (offline) {
                // The refund goes through getOfflinePlayer because the creator is no longer online
                // as a Player.
                CoinFlipZ.getEconomy().depositPlayer(Bukkit.getOfflinePlayer(creatorId), entry.getValue().getBetAmount());
            }
            return offline;
        });

        // Remove roulette games of players that disconnected
        plugin.getActiveRoulettes().entrySet().removeIf(entry -> {
            UUID playerId = entry.getKey();
            Player player = Bukkit.getPlayer(playerId);
            boolean offline = player == null || !player.isOnline();
            if (offline) {
                // Bets are refunded inside the predicate, before removeIf drops the entry.
                plugin.refundRouletteBets(entry.getValue());
            }
            return offline;
        });
    }

    /**
     * Get the message manager instance
     */
    public MessageManager getMessageManager() {
        return messageManager;
    }

    /**
     * Get the bet input states
     */
    public HashMap<UUID, BetInputState> getBetInputStates() {
        // Returns the live map, not a copy, so changes made by callers act directly on chat
        // handling.
        return betInputStates;
    }

    /**
     * Clear bet input state for a player
     */
    public void clearBetInputState(UUID playerId) {
        // Silent, unlike cancelBetInput, which also tells the player.
        betInputStates.remove(playerId);
    }

    /**
     * Check if player is in bet input mode
     */
    public boolean isInBetInputMode(UUID playerId) {
        return betInputStates.containsKey(playerId);
    }

    /**
     * Force cleanup of all pending games, refunding coin flip creators and roulette bets
     */
    public void forceCleanup() {
        // Return money to all players in pending coin flips
        for (Map.Entry<UUID, CoinFlipZ.CoinFlipGame> entry : plugin.getPendingCoinFlips().entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // Every creator is refunded through getOfflinePlayer, online or not; only online
            // creators get the shutdown message.
            CoinFlipZ.getEconomy().depositPlayer(Bukkit.getOfflinePlayer(entry.getKey()), entry.getValue().getBetAmount());
            if (player != null) {
                messageManager.sendMessage(player, "coinflip.game-cancelled-shutdown");
            }
        }
        // Roulette bets are refunded before the maps are cleared below; clearing first would leave
        // nothing to refund.
        plugin.getActiveRoulettes().values().forEach(plugin::refundRouletteBets);

        // Clear all data
        plugin.getPendingCoinFlips().clear();
        plugin.getActiveRoulettes().clear();
        // Any half-finished amount prompt is dropped without telling its player.
        betInputStates.clear();
    }

    /**
     * A player's pending chat input of a bet amount
     */
    public class BetInputState {
        /**
         * One of "coinflip", "number", "red", "black", "even" or "odd", as set by the menus.
         */
        private final String betType;
        /**
         * The roulette number for "number" bets, and -1 for every other type.
         */
        private final int number;
        /**
         * Creation time in milliseconds, taken in the constructor.
         */
        private final long timestamp;

        public BetInputState(String betType, int number) {
            this.betType = betType;
            this.number = number;
            this.timestamp = System.currentTimeMillis();
        }

        public String getBetType() {
            return betType;
        }

        public int getNumber() {
            return number;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public boolean isExpired(long timeoutMillis) {
            // Strictly greater, so a state exactly timeoutMillis old is not expired yet.
            return System.currentTimeMillis() - timestamp > timeoutMillis;
        }

        public String getDescription() {
            // Used in admin listings. A number bet on 7 gives "Roulette Number 7" and a red bet
            // gives "Roulette RED".
            if (betType.equals("coinflip")) {
                return "Coin Flip Game Creation";
            } else if (betType.equals("number")) {
                return "Roulette Number " + number;
            } else {
                return "Roulette " + betType.toUpperCase();
            }
        }

        /**
         * Check if this bet state has the given bet type
         */
        public boolean isBetType(String type) {
            // Case-insensitive, so "RED" matches a state stored as "red".
            return betType.equalsIgnoreCase(type);
        }

        /**
         * Get age in seconds since this state was created
         */
        public long getAgeSeconds() {
            // Whole seconds rounded down, so 2999 ms reads as 2.
            return (System.currentTimeMillis() - timestamp) / 1000;
        }
    }

    /**
     * Get all players currently in bet input mode with a description of their bet
     */
    public Map<UUID, String> getPlayersInBetMode() {
        // Builds a fresh map, so callers can change the result without touching betInputStates.
        Map<UUID, String> result = new HashMap<>();
        for (Map.Entry<UUID, BetInputState> entry : betInputStates.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getDescription());
        }
        return result;
    }

    /**
     * Cancel bet input for a specific player
     */
    public boolean cancelBetInput(UUID playerId) {
        // remove both clears the state and shows whether one existed, which decides the return
        // value. An offline player is cleared without a message.
        BetInputState state = betInputStates.remove(playerId);
        if (state != null) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                messageManager.sendMessage(player, "roulette.bet-cancelled");
            }
            return true;
        }
        return false;
    }

    /**
     * Get count of active coin flip games
     */
    public int getActiveCoinFlipCount() {
        // Counts every pending game, including those of creators who went offline and have not
        // been cleaned up yet.
        return plugin.getPendingCoinFlips().size();
    }

    /**
     * Get count of active roulette games
     */
    public int getActiveRouletteCount() {
        return plugin.getActiveRoulettes().size();
    }

    /**
     * Get count of players in bet input mode
     */
    public int getBetInputCount() {
        return betInputStates.size();
    }

    /**
     * Handle admin actions
     */
    public void handleAdminAction(Player player, String action, String target) {
        if (!player.hasPermission("coinflipz.admin")) {
            messageManager.sendMessage(player, "no-permission");
            return;
        }

        // The action is lower-cased, so "Cleanup" and "CLEANUP" both match.
        switch (action.toLowerCase()) {
            case "cleanup":
                // Refunds and clears every pending game and prompt on the server, not just the
                // admin's own.
                forceCleanup();
                messageManager.sendMessage(player, "admin.config-reloaded");
                break;
            case "cancel":
                if (target != null) {
                    Player targetPlayer = Bukkit.getPlayer(target);
                    if (targetPlayer != null) {
                        UUID targetId = targetPlayer.getUniqueId();

                        // Cancel pending coin flip
                        if (plugin.getPendingCoinFlips().containsKey(targetId)) {
                            CoinFlipZ.CoinFlipGame game = plugin.getPendingCoinFlips().remove(targetId);
                            CoinFlipZ.getEconomy().depositPlayer(targetPlayer, game.getBetAmount());
                            messageManager.sendMessage(targetPlayer, "coinflip.game-cancelled-shutdown");
                            messageManager.sendMessage(player, "admin.config-key-set",
                                    "key", "cancelled game for", "value", target);
                        }

                        // Cancel bet input
                        if (cancelBetInput(targetId)) {
                            // cancelBetInput has already told the target; the admin is told only
                            // when a prompt existed.
                            messageManager.sendMessage(player, "admin.config-key-set",
                                    "key", "cancelled bet input for", "value", target);
                        }

                        // Remove roulette game and refund its bets
                        CoinFlipZ.RouletteGame roulette = plugin.getActiveRoulettes().remove(targetId);
                        if (roulette != null) {
                            plugin.refundRouletteBets(roulette);
                        }

                    } else {
                        messageManager.sendMessage(player, "player-not-found");
                    }
                } else {
                    messageManager.sendMessage(player, "admin.config-key-invalid",
                            "key", "target player required");
                }
                break;
            case "stats":
                showDetailedAdminStats(player);
                break;
            default:
                // Unknown actions are echoed back as the invalid key.
                messageManager.sendMessage(player, "admin.config-key-invalid", "key", action);
                break;
        }
    }

    /**
     * Show detailed admin statistics
     */
    private void showDetailedAdminStats(Player player) {
        player.sendMessage(ChatColor.GOLD + "===== " + ChatColor.YELLOW + "Detailed CoinFlipZ Stats" + ChatColor.GOLD + " =====");
        // Only reads the maps and changes nothing.
        player.sendMessage(ChatColor.YELLOW + "Active Coin Flip Games: " + ChatColor.WHITE + getActiveCoinFlipCount());
        player.sendMessage(ChatColor.YELLOW + "Active Roulette Games: " + ChatColor.WHITE + getActiveRouletteCount());
        player.sendMessage(ChatColor.YELLOW + "Players in Bet Input: " + ChatColor.WHITE + getBetInputCount());

        if (!betInputStates.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "Bet Input Details:");
            for (Map.Entry<UUID, BetInputState> entry : betInputStates.entrySet()) {
                Player betPlayer = Bukkit.getPlayer(entry.getKey());
                // Players who left but still hold a prompt show as Unknown.
                String playerName = betPlayer != null ? betPlayer.getName() : "Unknown";
                BetInputState state = entry.getValue();
                player.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + playerName +
                        ChatColor.GRAY + ": " + state.getDescription() +
                        " (" + state.getAgeSeconds() + "s ago)");
            }
        }

        if (!plugin.getPendingCoinFlips().isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "Pending Coin Flip Games:");
            for (Map.Entry<UUID, CoinFlipZ.CoinFlipGame> entry : plugin.getPendingCoinFlips().entrySet()) {
                Player creator = Bukkit.getPlayer(entry.getKey());
                String creatorName = creator != null ? creator.getName() : "Unknown";
                CoinFlipZ.CoinFlipGame game = entry.getValue();
                player.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + creatorName +
                        ChatColor.GRAY + ": " + messageManager.formatCurrency(game.getBetAmount()));
            }
        }
    }
}
