/*
 * Runs coin flip and roulette wagers for a Bukkit server on top of a Vault economy, with player
 * and server statistics kept in memory only. onEnable loads the config and messages and finds the
 * Economy provider, disabling the plugin if there is none. It then registers the listener and both
 * command executors and starts a repeating cleanup. onCommand routes the /coinflipz and /cfz
 * subcommands: it opens inventory menus, creates coin flip games by withdrawing the stake up front
 * into pendingCoinFlips, forwards join and admin actions to the listener, and edits config keys.
 * Settled results come back through recordBet and recordGame, and onDisable refunds every stake
 * still held in either game map.
 */
package com.example.coinflipz;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class CoinFlipZ extends JavaPlugin {
    /**
     * Set only by setupEconomy and null until then; static so getEconomy can hand it out without a
     * plugin reference.
     */
    private static Economy econ = null;
    private MessageManager messageManager;
    private CoinFlipZListener listener;
    
    /**
     * Keyed by the creator's UUID. The stake of every entry has already been withdrawn, so an
     * entry removed without being settled or refunded loses that money; onDisable refunds whatever
     * is still here.
     */
    private final HashMap<UUID, CoinFlipGame> pendingCoinFlips = new HashMap<>();
    /**
     * onDisable refunds the stake of every bet still held by a game in this map before clearing
     * it.
     */
    private final HashMap<UUID, RouletteGame> activeRoulettes = new HashMap<>();
    // Stats are kept in memory for the server's run
    private final HashMap<UUID, PlayerStats> playerStats = new HashMap<>();
    /**
     * Server-wide totals, changed only by recordGame and recordBet; nothing here saves them, so
     * they start at zero on each enable.
     */
    private int gamesPlayed;
    private double moneyWagered;
    private double moneyPaidOut;
    private final Random random = new Random();
    
    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();
        
        // Initialize message manager
        messageManager = new MessageManager(this);
        
        // Setup economy
        if (!setupEconomy()) {
            // The return below skips registering the listener and the executors. onDisable still
            // runs during disablePlugin, but both maps are empty then, so the null econ is never
            // used.
            getLogger().severe(messageManager.getMessage("errors.economy-not-found"));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Initialize listener and register events
        listener = new CoinFlipZListener(this);
        // The listener must exist before the executors are set, because the join and admin
        // subcommands call into it.
        getServer().getPluginManager().registerEvents(listener, this);
        
        // Register commands
        getCommand("coinflipz").setExecutor(this);
        // Both commands share this executor and onCommand ignores the label, so they behave the
        // same.
        getCommand("cfz").setExecutor(this);
        
        // Start cleanup task
        startCleanupTask();
        
        getLogger().info(messageManager.getMessage("success.plugin-loaded"));
    }
    
    @Override
    public void onDisable() {
        // Cancel all pending games and refund their creators
        for (CoinFlipGame game : pendingCoinFlips.values()) {
            // getPlayer(UUID) returns null for offline players. They are refunded too, without a
            // message.
            Player player = Bukkit.getPlayer(game.getCreator());
            // The deposit goes through the OfflinePlayer, so the refund is made whether or not the
            // creator is online.
            econ.depositPlayer(Bukkit.getOfflinePlayer(game.getCreator()), game.getBetAmount());
            if (player != null) {
                messageManager.sendMessageNoPrefix(player, "coinflip.game-cancelled-shutdown");
            }
        }
        
        // Roulette games are dropped without any payout, and their bets are refunded.
        activeRoulettes.values().forEach(this::refundRouletteBets);
        // The maps are cleared only after every stake in them has been returned.
        pendingCoinFlips.clear();
        activeRoulettes.clear();
        
        getLogger().info(messageManager.getMessage("success.plugin-unloaded"));
    }
    
    /**
     * Returns false when the Vault plugin is absent or no Economy service is registered, and true
     * only once a non-null provider is stored in econ.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }
    
    public static Economy getEconomy() {
        return econ;
    }
    
    public MessageManager getMessageManager() {
        return messageManager;
    }
    
    public CoinFlipZListener getListener() {
        return listener;
    }
    
    private void startCleanupTask() {
        // Delay and period are both 20 ticks × 30 = 600 ticks. The task runs on the main server
        // thread, so it touches the listener's maps without locking.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (listener != null) {
                listener.cleanupExpiredGames();
                long timeout = 300000L; // 5 minute timeout
                // removeIf on the entry set drops expired entries from the listener's own map.
                // 300000 is five minutes if isExpired measures milliseconds.
                listener.getBetInputStates().entrySet().removeIf(entry -> 
                    entry.getValue().isExpired(timeout)
                );
            }
        }, 20L * 30, 20L * 30); // Run every 30 seconds
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand needs a Player, whether to open an inventory or to move money, so the
        // console and command blocks are refused here.
        if (!(sender instanceof Player)) {
            sender.sendMessage(messageManager.getMessage("player-only"));
            return true;
        }
        
        Player player = (Player) sender;
        
        // While games are turned off only admins are answered, so that they can turn them on again
        if (!getConfig().getBoolean("enabled", true) && !player.hasPermission("coinflipz.admin")) {
            messageManager.sendMessage(player, "admin.plugin-disabled");
            return true;
        }
        
        // With no arguments, the main menu is opened.
        if (args.length == 0) {
            openMainMenu(player);
            return true;
        }
        
        // Lower-casing lets "CoinFlip" or "JOIN" match. Every branch returns true, so Bukkit never
        // prints the command's usage text.
        switch (args[0].toLowerCase()) {
            case "coinflip":
                // A missing amount gets the minimum-bet message, which shows the configured
                // minimum (default 10).
                if (args.length < 2) {
                    messageManager.sendMessage(player, "coinflip.min-bet-error", 
                        "min_bet", messageManager.formatCurrency(getConfig().getDouble("coinflip.min-bet", 10)));
                    return true;
                }
                
                try {
                    // parseDouble also accepts "NaN" and "Infinity". createCoinFlipGame rejects
                    // NaN explicitly, and Infinity fails its max-bet check.
                    double amount = Double.parseDouble(args[1]);
                    createCoinFlipGame(player, amount);
                } catch (NumberFormatException e) {
                    messageManager.sendMessage(player, "invalid-number");
                }
                return true;
                
            case "join":
                if (args.length < 2) {
                    // Without a game argument, the player is told that there are no active games.
                    messageManager.sendMessage(player, "coinflip.no-active-games");
                    return true;
                }
                
                // listener is null only when onEnable stopped early.
                if (listener != null) {
                    listener.handleJoinCommand(player, args[1]);
                }
                return true;
                
            case "roulette":
                openRouletteMenu(player);
                return true;
                
            case "stats":
                showPlayerStats(player);
                return true;
                
            case "help":
                showHelp(player);
                return true;
                
            case "admin":
                if (!player.hasPermission("coinflipz.admin")) {
                    messageManager.sendMessage(player, "no-permission");
                    return true;
                }
                
                if (args.length > 1) {
                    String action = args[1];
                    // target is null for "/cfz admin <action>" with no third word.
                    String target = args.length > 2 ? args[2] : null;
                    listener.handleAdminAction(player, action, target);
                } else {
                    openAdminPanel(player);
                }
                return true;
                
            case "reload":
                if (!player.hasPermission("coinflipz.admin")) {
                    messageManager.sendMessage(player, "no-permission");
                    return true;
                }
                
                // The config is re-read before the messages, and then the confirmation is sent
                // using the reloaded text.
                reloadConfig();
                messageManager.reloadMessages();
                messageManager.sendMessage(player, "admin.config-reloaded");
                return true;
                
            case "config":
                if (!player.hasPermission("coinflipz.admin")) {
                    messageManager.sendMessage(player, "no-permission");
                    return true;
                }
                
                // Needs both a key path and a value, e.g. "/cfz config coinflip.min-bet 25".
                if (args.length < 3) {
                    messageManager.sendMessage(player, "admin.config-key-invalid",
                        "key", "Use /cfz config <key> <value>");
                    return true;
                }
                
                // Only keys already present can be set, so a mistyped path is refused instead of
                // creating a new key.
                if (!getConfig().contains(args[1])) {
                    messageManager.sendMessage(player, "admin.config-key-invalid", "key", args[1]);
                    return true;
                }
                
                // The value keeps the kind that the key holds: a number, true/false, or text
                Object current = getConfig().get(args[1]);
                try {
                    if (current instanceof Number) {
                        // Numbers are always stored as Double, so "25" on an integer key becomes
                        // 25.0.
                        getConfig().set(args[1], Double.parseDouble(args[2]));
                    } else if (current instanceof Boolean) {
                        // parseBoolean never throws; anything other than "true" in any case is
                        // stored as false.
                        getConfig().set(args[1], Boolean.parseBoolean(args[2]));
                    } else {
                        getConfig().set(args[1], args[2]);
                    }
                } catch (NumberFormatException e) {
                    messageManager.sendMessage(player, "invalid-number");
                    return true;
                }
                // The change is written to disk at once, and the reply echoes the value exactly as
                // typed, not as it was converted.
                saveConfig();
                messageManager.sendMessage(player, "admin.config-key-set", "key", args[1], "value", args[2]);
                return true;
                
            default:
                messageManager.sendMessage(player, "unknown-command");
                return true;
        }
    }
    
    private void openMainMenu(Player player) {
        String title = messageManager.getMessage("gui.main-menu-title");
        // Three rows of 27 slots with no holder. The three buttons sit at 11, 13 and 15 in the
        // middle row.
        Inventory menu = Bukkit.createInventory(null, 27, title);
        
        // Fill with glass panes
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        
        // The filler is laid first so that the buttons placed afterwards overwrite it. Its name is
        // a single space, so hovering shows a blank name.
        for (int i = 0; i < 27; i++) {
            menu.setItem(i, filler);
        }
        
        // Coin flip button
        ItemStack coinflipItem = new ItemStack(Material.GOLD_INGOT);
        ItemMeta coinflipMeta = coinflipItem.getItemMeta();
        coinflipMeta.setDisplayName(messageManager.getMessage("gui.coinflip-item-name"));
        coinflipMeta.setLore(messageManager.getMessageList("gui.coinflip-item-lore"));
        coinflipItem.setItemMeta(coinflipMeta);
        menu.setItem(11, coinflipItem);
        
        // Roulette button
        ItemStack rouletteItem = new ItemStack(Material.EMERALD);
        ItemMeta rouletteMeta = rouletteItem.getItemMeta();
        rouletteMeta.setDisplayName(messageManager.getMessage("gui.roulette-item-name"));
        rouletteMeta.setLore(messageManager.getMessageList("gui.roulette-item-lore"));
        rouletteItem.setItemMeta(rouletteMeta);
        menu.setItem(15, rouletteItem);
        
        // Stats button
        ItemStack statsItem = new ItemStack(Material.BOOK);
        ItemMeta statsMeta = statsItem.getItemMeta();
        statsMeta.setDisplayName(messageManager.getMessage("gui.stats-item-name"));
        statsMeta.setLore(messageManager.getMessageList("gui.stats-item-lore"));
        statsItem.setItemMeta(statsMeta);
        menu.setItem(13, statsItem);
        
        player.openInventory(menu);
    }
    
    /**
     * The checks run in the order minimum, maximum, balance, and the withdrawal happens only after
     * all of them pass. A rejected bet therefore never touches the balance.
     */
    private void createCoinFlipGame(Player player, double amount) {
        // Check minimum bet
        double minBet = getConfig().getDouble("coinflip.min-bet", 10);
        // NaN compares false with everything, so amount < minBet alone would let it through. With
        // min-bet 10, an amount of 5 is rejected here.
        if (Double.isNaN(amount) || amount < minBet) {
            messageManager.sendMessage(player, "coinflip.min-bet-error", 
                "min_bet", messageManager.formatCurrency(minBet));
            return;
        }
        
        // Check maximum bet
        double maxBet = getConfig().getDouble("coinflip.max-bet", 10000);
        // Positive infinity is greater than any finite maxBet, so it stops here. With the default
        // 10000, an amount of 10000 passes and 10000.01 does not.
        if (amount > maxBet) {
            messageManager.sendMessage(player, "coinflip.max-bet-error", 
                "max_bet", messageManager.formatCurrency(maxBet));
            return;
        }
        
        // Check balance
        if (!econ.has(player, amount)) {
            messageManager.sendMessage(player, "not-enough-money");
            return;
        }
        
        // Withdraw money
        econ.withdrawPlayer(player, amount);
        
        // Create game
        CoinFlipGame game = new CoinFlipGame(player.getUniqueId(), amount);
        // The map is keyed by creator, so each creator has at most one entry, and a second put for
        // the same creator replaces the first, whose bet is refunded.
        CoinFlipGame replaced = pendingCoinFlips.put(player.getUniqueId(), game);
        // The old stake is returned so that only the new bet stays withdrawn. For example, a bet
        // of 100 followed by a bet of 200 withdraws 100, then 200, then deposits 100, leaving 200
        // held.
        if (replaced != null) {
            econ.depositPlayer(player, replaced.getBetAmount());
        }
        
        // Broadcast if enabled
        if (getConfig().getBoolean("coinflip.broadcast-new-games", true)) {
            String broadcast = messageManager.getMessage("coinflip.game-created-broadcast",
                "player", player.getName(),
                "amount", messageManager.formatCurrency(amount));
            Bukkit.broadcastMessage(broadcast);
        }
        
        messageManager.sendMessage(player, "coinflip.waiting-opponent");
    }
    
    private void openRouletteMenu(Player player) {
        String title = messageManager.getMessage("gui.roulette-menu-title");
        // Six rows of 54 slots: zero in the top row at slot 4, numbers 1 to 27 in slots 9 to 35,
        // numbers 28 to 36 in slots 36 to 44, bet buttons at 45, 47, 49 and 51, and spin at 53.
        Inventory menu = Bukkit.createInventory(null, 54, title);
        
        // Fill with glass panes
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        
        for (int i = 0; i < 54; i++) {
            menu.setItem(i, filler);
        }
        
        // Zero
        ItemStack zeroItem = new ItemStack(Material.LIME_WOOL);
        ItemMeta zeroMeta = zeroItem.getItemMeta();
        zeroMeta.setDisplayName(messageManager.getMessage("gui.roulette-number-0"));
        zeroItem.setItemMeta(zeroMeta);
        menu.setItem(4, zeroItem);
        
        // Numbers 1-27
        int[] slots = {9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 
                      27, 28, 29, 30, 31, 32, 33, 34, 35};
        
        // The wool colour follows parity, so even numbers get red and odd numbers get black. The
        // name is the colour prefix from getRouletteNumberColor followed by the number. For
        // example, 7 becomes black wool at slots[6] = 15.
        for (int i = 1; i <= 27; i++) {
            Material material;
            String color;
            
            if (i % 2 == 0) {
                material = Material.RED_WOOL;
                color = messageManager.getRouletteNumberColor(i);
            } else {
                material = Material.BLACK_WOOL;
                color = messageManager.getRouletteNumberColor(i);
            }
            
            ItemStack numberItem = new ItemStack(material);
            ItemMeta numberMeta = numberItem.getItemMeta();
            numberMeta.setDisplayName(color + i);
            numberItem.setItemMeta(numberMeta);
            // The index is offset by one because i starts at 1: i = 1 goes to slot 9 and i = 27 to
            // slot 35.
            menu.setItem(slots[i-1], numberItem);
        }
        
        // Numbers 28-36
        int[] row4Slots = {36, 37, 38, 39, 40, 41, 42, 43, 44};
        for (int i = 28; i <= 36; i++) {
            Material material;
            String color;
            
            if (i % 2 == 0) {
                material = Material.RED_WOOL;
                color = messageManager.getRouletteNumberColor(i);
            } else {
                material = Material.BLACK_WOOL;
                color = messageManager.getRouletteNumberColor(i);
            }
            
            ItemStack numberItem = new ItemStack(material);
            ItemMeta numberMeta = numberItem.getItemMeta();
            numberMeta.setDisplayName(color + i);
            numberItem.setItemMeta(numberMeta);
            // Offset by 28: i = 28 goes to slot 36 and i = 36 to slot 44.
            menu.setItem(row4Slots[i-28], numberItem);
        }
        
        // Bet type buttons
        ItemStack redBet = new ItemStack(Material.RED_DYE);
        ItemMeta redMeta = redBet.getItemMeta();
        redMeta.setDisplayName(messageManager.getMessage("gui.roulette-bet-red"));
        redBet.setItemMeta(redMeta);
        menu.setItem(45, redBet);
        
        ItemStack blackBet = new ItemStack(Material.BLACK_DYE);
        ItemMeta blackMeta = blackBet.getItemMeta();
        blackMeta.setDisplayName(messageManager.getMessage("gui.roulette-bet-black"));
        blackBet.setItemMeta(blackMeta);
        menu.setItem(47, blackBet);
        
        ItemStack evenBet = new ItemStack(Material.PAPER);
        ItemMeta evenMeta = evenBet.getItemMeta();
        evenMeta.setDisplayName(messageManager.getMessage("gui.roulette-bet-even"));
        evenBet.setItemMeta(evenMeta);
        menu.setItem(49, evenBet);
        
        ItemStack oddBet = new ItemStack(Material.PAPER);
        ItemMeta oddMeta = oddBet.getItemMeta();
        oddMeta.setDisplayName(messageManager.getMessage("gui.roulette-bet-odd"));
        oddBet.setItemMeta(oddMeta);
        menu.setItem(51, oddBet);
        
        // Spin button
        ItemStack spinButton = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta spinMeta = spinButton.getItemMeta();
        spinMeta.setDisplayName(messageManager.getMessage("gui.roulette-spin-button"));
        spinButton.setItemMeta(spinMeta);
        menu.setItem(53, spinButton);
        
        player.openInventory(menu);
    }
    
    public void showPlayerStats(Player player) {
        // getOrDefault hands a player with no record a fresh all-zero PlayerStats without adding
        // it to the map.
        PlayerStats stats = playerStats.getOrDefault(player.getUniqueId(), new PlayerStats());
        // Integer division truncates, so 2 wins in 3 games shows 66. The zero check avoids
        // dividing by zero for a player with no games.
        int winRate = stats.getGamesPlayed() == 0 ? 0 : stats.getGamesWon() * 100 / stats.getGamesPlayed();
        messageManager.sendMessageNoPrefix(player, "stats.header");
        messageManager.sendMessageNoPrefix(player, "stats.games-played", "games", String.valueOf(stats.getGamesPlayed()));
        messageManager.sendMessageNoPrefix(player, "stats.games-won", "won", String.valueOf(stats.getGamesWon()));
        messageManager.sendMessageNoPrefix(player, "stats.win-rate", "rate", String.valueOf(winRate));
        messageManager.sendMessageNoPrefix(player, "stats.total-wagered", "wagered", messageManager.formatCurrency(stats.getTotalWagered()));
        messageManager.sendMessageNoPrefix(player, "stats.total-winnings", "winnings", messageManager.formatCurrency(stats.getTotalWinnings()));
        // Winnings minus stakes, so it is negative when losses outweigh payouts; 300 wagered with
        // 200 won shows -100.
        messageManager.sendMessageNoPrefix(player, "stats.net-profit", "profit",
            messageManager.formatCurrency(stats.getTotalWinnings() - stats.getTotalWagered()));
        messageManager.sendMessageNoPrefix(player, "stats.biggest-win", "biggest_win", messageManager.formatCurrency(stats.getBiggestWin()));
    }
    
    private void showHelp(Player player) {
        messageManager.sendMessageNoPrefix(player, "help.header");
        messageManager.sendMessageNoPrefix(player, "help.main-menu");
        messageManager.sendMessageNoPrefix(player, "help.coinflip");
        messageManager.sendMessageNoPrefix(player, "help.join");
        messageManager.sendMessageNoPrefix(player, "help.roulette");
        messageManager.sendMessageNoPrefix(player, "help.stats");
        
        // The admin lines are shown only to players who can use the admin subcommands.
        if (player.hasPermission("coinflipz.admin")) {
            messageManager.sendMessageNoPrefix(player, "help.admin");
            messageManager.sendMessageNoPrefix(player, "help.admin-cleanup");
            messageManager.sendMessageNoPrefix(player, "help.admin-cancel");
            messageManager.sendMessageNoPrefix(player, "help.admin-stats");
            messageManager.sendMessageNoPrefix(player, "help.reload");
        }
    }
    
    private void openAdminPanel(Player player) {
        String title = messageManager.getMessage("gui.admin-panel-title");
        // Same three-row layout as the main menu, with red filler and buttons at 11, 13 and 15.
        Inventory menu = Bukkit.createInventory(null, 27, title);
        
        // Fill with red glass panes
        ItemStack filler = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        
        for (int i = 0; i < 27; i++) {
            menu.setItem(i, filler);
        }
        
        // Toggle games button
        ItemStack toggleItem = new ItemStack(Material.LEVER);
        ItemMeta toggleMeta = toggleItem.getItemMeta();
        toggleMeta.setDisplayName(messageManager.getMessage("gui.admin-toggle-name"));
        toggleMeta.setLore(messageManager.getMessageList("gui.admin-toggle-lore"));
        toggleItem.setItemMeta(toggleMeta);
        menu.setItem(11, toggleItem);
        
        // Statistics button
        ItemStack statsItem = new ItemStack(Material.BOOK);
        ItemMeta statsMeta = statsItem.getItemMeta();
        statsMeta.setDisplayName(messageManager.getMessage("gui.admin-stats-name"));
        statsMeta.setLore(messageManager.getMessageList("gui.admin-stats-lore"));
        statsItem.setItemMeta(statsMeta);
        menu.setItem(13, statsItem);
        
        // Settings button
        ItemStack settingsItem = new ItemStack(Material.REDSTONE_TORCH);
        ItemMeta settingsMeta = settingsItem.getItemMeta();
        settingsMeta.setDisplayName(messageManager.getMessage("gui.admin-settings-name"));
        settingsMeta.setLore(messageManager.getMessageList("gui.admin-settings-lore"));
        settingsItem.setItemMeta(settingsMeta);
        menu.setItem(15, settingsItem);
        
        player.openInventory(menu);
    }
    
    // Getters
    public HashMap<UUID, CoinFlipGame> getPendingCoinFlips() {
        return pendingCoinFlips;
    }
    
    public HashMap<UUID, RouletteGame> getActiveRoulettes() {
        return activeRoulettes;
    }
    
    public int getGamesPlayed() {
        return gamesPlayed;
    }
    
    public double getMoneyWagered() {
        return moneyWagered;
    }
    
    public double getMoneyPaidOut() {
        return moneyPaidOut;
    }
    
    // Stats
    /**
     * Counts a settled bet for its player and the server. winnings is zero for a lost bet.
     */
    public void recordBet(UUID player, double wagered, double winnings) {
        // computeIfAbsent creates the player's record on their first settled bet. The server
        // totals grow by the same amounts, including a winnings of zero.
        playerStats.computeIfAbsent(player, id -> new PlayerStats()).addBet(wagered, winnings);
        moneyWagered += wagered;
        moneyPaidOut += winnings;
    }
    
    /**
     * Counts a settled coin flip or roulette spin once for the server.
     */
    public void recordGame() {
        // Kept apart from recordBet because recordBet counts once per bet; the server count can
        // therefore be lower than the sum of the players' game counts.
        gamesPlayed++;
    }
    
    /**
     * Gives back the stakes of a roulette game's bets that were not spun, and clears them.
     */
    public void refundRouletteBets(RouletteGame game) {
        for (Map.Entry<UUID, RouletteBet> bet : game.getBets().entrySet()) {
            // Stakes go back through the OfflinePlayer, so players who have left are refunded too.
            econ.depositPlayer(Bukkit.getOfflinePlayer(bet.getKey()), bet.getValue().getAmount());
        }
        // Clearing after the deposits means a second call on the same game refunds nothing.
        game.getBets().clear();
    }
    
    // Game classes
    public class CoinFlipGame {
        private final UUID creator;
        private final double betAmount;
        private UUID opponent;
        
        public CoinFlipGame(UUID creator, double betAmount) {
            this.creator = creator;
            this.betAmount = betAmount;
        }
        
        public UUID getCreator() { return creator; }
        public double getBetAmount() { return betAmount; }
        public UUID getOpponent() { return opponent; }
        public void setOpponent(UUID opponent) { this.opponent = opponent; }
    }
    
    public class RouletteGame {
        private final UUID creator;
        /**
         * Keyed by player, so each player holds at most one bet per game.
         */
        private final HashMap<UUID, RouletteBet> bets;
        /**
         * Starts false for every new game and is changed only through setSpinning.
         */
        private boolean isSpinning;
        
        public RouletteGame(UUID creator) {
            this.creator = creator;
            this.bets = new HashMap<>();
            this.isSpinning = false;
        }
        
        public UUID getCreator() { return creator; }
        public HashMap<UUID, RouletteBet> getBets() { return bets; }
        public boolean isSpinning() { return isSpinning; }
        public void setSpinning(boolean spinning) { this.isSpinning = spinning; }
        /**
         * put replaces an earlier bet from the same player without refunding its stake.
         */
        public void addBet(UUID player, RouletteBet bet) { bets.put(player, bet); }
    }
    
    public class RouletteBet {
        private final String betType;
        private final int number;
        private final double amount;
        
        public RouletteBet(String betType, int number, double amount) {
            this.betType = betType;
            this.number = number;
            this.amount = amount;
        }
        
        public String getBetType() { return betType; }
        public int getNumber() { return number; }
        public double getAmount() { return amount; }
    }
    
    public class PlayerStats {
        private int gamesPlayed;
        private int gamesWon;
        private double totalWagered;
        private double totalWinnings;
        private double biggestWin;
        
        /**
         * Every call counts as a game played, but only positive winnings count as a win. For
         * example, addBet(50, 0) then addBet(50, 100) gives 2 played, 1 won, 100 wagered, 100 won
         * and a biggest win of 100.
         */
        public void addBet(double wagered, double winnings) {
            gamesPlayed++;
            totalWagered += wagered;
            if (winnings > 0) {
                gamesWon++;
                totalWinnings += winnings;
                biggestWin = Math.max(biggestWin, winnings);
            }
        }
        
        public int getGamesPlayed() { return gamesPlayed; }
        public int getGamesWon() { return gamesWon; }
        public double getTotalWagered() { return totalWagered; }
        public double getTotalWinnings() { return totalWinnings; }
        public double getBiggestWin() { return biggestWin; }
    }
}
