/*
 * Drives the plugin end to end: each test starts a StandinServer on a fresh temporary plugins
 * folder and loads the plugin from target/classes. Tests then feed console lines (join, cmd,
 * click, chat, wait, quit, stop) through play and assert on the printed transcript. Balances are
 * read back through the server's balance line, so money checks go through the same economy the
 * plugin uses. The plugin and its plugin.yml must be built into target/classes before these tests
 * run.
 */
package com.example.coinflipz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.standin.StandinServer;

/**
 * Plays CoinFlipZ on the stand-in server, as players on its console would, and reads what they get.
 */
class CoinFlipZTest {
    /**
     * JUnit gives each test its own folder, so messages.yml and other files saved by one test
     * never reach the next.
     */
    @TempDir
    Path plugins;

    /**
     * Collects everything the server prints, including the enable lines from start, which stay
     * here until the first play resets it.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandinServer server;

    @BeforeEach
    void start() throws IOException {
        // The last argument installs the economy; players who join without an amount get 1000.
        server = new StandinServer(plugins.toFile(), new PrintStream(output, true), true);
        server.load(new File("target/classes"));
    }

    /**
     * Runs the console lines and returns what they printed.
     */
    private String play(String... lines) {
        // Resetting first makes each call return only the lines its own console input produced.
        output.reset();
        for (String line : lines) {
            server.console(line);
        }
        return output.toString();
    }

    private double balance(String name) {
        // The server answers with a line such as "[alice] balance 970.0"; the last word parses to
        // 970.0.
        String line = play("balance " + name).trim();
        return Double.parseDouble(line.substring(line.lastIndexOf(' ') + 1));
    }

    private void assertFlipSettled() {
        double alice = balance("alice");
        double bob = balance("bob");
        // The winner has both stakes less the 5% house edge; the loser has lost the stake
        assertEquals(1998, alice + bob, 0.001);
        // With 20 staked each from 1000, the winner has 1000 - 20 + 38 = 1018 and the loser 980,
        // summing to 1998.
        assertTrue(alice == 1018 || bob == 1018, alice + " " + bob);
    }

    @Test
    void enablesAndAnswersBothCommands() {
        assertTrue(output.toString().contains("[CoinFlipZ] CoinFlipZ is enabled."));
        String out = play("join alice", "cmd alice cfz", "cmd alice coinflipz");
        // Splitting on the title counts its occurrences as pieces minus one; this holds because
        // slot lines follow each title, so the text never ends with it.
        assertEquals(2, out.split("opens \"CoinFlipZ - Main Menu\"").length - 1, out);
    }

    @Test
    void disablesItselfWithoutVault() throws IOException {
        output.reset();
        // A separate subfolder gives this server its own data folder, and false leaves it with no
        // economy.
        server = new StandinServer(plugins.resolve("novault").toFile(), new PrintStream(output, true), false);
        server.load(new File("target/classes"));
        assertTrue(output.toString().contains("No Vault economy was found, so CoinFlipZ is disabled."));
        assertTrue(output.toString().contains("Disabling CoinFlipZ"));
        // Once the plugin is disabled its command is gone, so the server's own unknown-command
        // reply reaches alice.
        assertTrue(play("join alice", "cmd alice cfz").contains("[alice] Unknown command"));
    }

    @Test
    void mainMenuButtonsOpenTheirJobs() {
        String out = play("join alice", "cmd alice cfz");
        assertTrue(out.contains("slot 11: GOLD_INGOT \"Coin Flip\" | Bet against another player"), out);
        assertTrue(out.contains("slot 13: BOOK \"Your Stats\""), out);
        assertTrue(out.contains("slot 15: EMERALD \"Roulette\""), out);
        out = play("click alice 11");
        assertTrue(out.contains("There are no open coin flips.") && out.contains("Type the amount to bet"), out);
        assertTrue(play("cmd alice cfz", "click alice 13").contains("[alice] Games played: 0"));
        assertTrue(play("cmd alice cfz", "click alice 15").contains("opens \"CoinFlipZ - Roulette\""));
        // A coin flip made in chat replaces the earlier one and refunds it
        play("cmd alice cfz", "click alice 11", "chat alice 20", "wait 1");
        assertTrue(play("cmd alice cfz", "click alice 11", "click alice 13", "chat alice 30", "wait 1").contains("Waiting for an opponent"));
        // The 20 comes back when the 30 flip replaces it, leaving 1000 - 30 = 970.
        assertEquals(970, balance("alice"));
    }

    @Test
    void coinFlipTakesTheStakeAndRefusesBadAmounts() {
        // Alice starts with 100, so 200 is under the maximum but more than she has.
        play("join alice 100", "join bob");
        assertTrue(play("cmd alice cfz coinflip 5").contains("The minimum bet is $10.00."));
        // NaN parses as a number, so it must be refused by the minimum check rather than the
        // number check.
        assertTrue(play("cmd alice cfz coinflip NaN").contains("The minimum bet is $10.00."));
        assertTrue(play("cmd alice cfz coinflip 20000").contains("The maximum bet is $10,000.00."));
        assertTrue(play("cmd alice cfz coinflip abc").contains("Please enter a valid number."));
        assertTrue(play("cmd alice cfz coinflip 200").contains("You do not have enough money."));
        // None of the refused bets took money.
        assertEquals(100, balance("alice"));
        String out = play("cmd alice cfz coinflip 20");
        assertTrue(out.contains("[bob] [CoinFlipZ] alice started a coin flip for $20.00."), out);
        assertEquals(80, balance("alice"));
        play("cmd alice cfz coinflip 30");
        // 80 becomes 70, not 50: the 20 flip was refunded and replaced by the 30 one.
        assertEquals(70, balance("alice"));
    }

    @Test
    void joinByCommandFlipsAndRefusesBadJoins() {
        // Carol's 5 cannot cover a 20 stake; dave is kept to try joining after the flip is taken.
        play("join alice", "join bob", "join carol 5", "join dave", "cmd alice cfz coinflip 20");
        assertTrue(play("cmd alice cfz join alice").contains("You cannot join your own coin flip."));
        assertTrue(play("cmd bob cfz join nobody").contains("That player is not online."));
        assertTrue(play("cmd bob cfz join carol").contains("That player has no open coin flip."));
        assertTrue(play("cmd carol cfz join alice").contains("not have enough money to join"));
        play("cmd bob cfz join alice");
        // Once bob has joined, the flip is no longer open to anyone else.
        assertTrue(play("cmd dave cfz join alice").contains("That player has no open coin flip."));
        // Forty ticks are assumed to be enough for the flip's delay to run out and settle it.
        String out = play("wait 40");
        assertTrue(out.contains("[bob] [CoinFlipZ] Flipping the coin..."), out);
        // 38 is both 20 stakes less the 5% house edge: 40 - 2.
        assertTrue(out.contains("won $38.00 in a coin flip against"), out);
        assertFlipSettled();
        // Refused players keep their balances untouched.
        assertEquals(5, balance("carol"));
        assertEquals(1000, balance("dave"));
    }

    @Test
    void joinByClickingAHeadInTheCoinFlipList() {
        play("join alice", "join bob", "cmd alice cfz coinflip 20");
        String out = play("cmd bob cfz", "click bob 11");
        // The open flip is shown as alice's head in the first slot of the list.
        assertTrue(out.contains("slot 0: PLAYER_HEAD \"alice\" | Bet: $20.00 | Click to join"), out);
        assertTrue(play("click bob 0").contains("You joined the coin flip of alice!"));
        // A creator who leaves after the join gets no refund: the flip still settles
        assertFalse(play("quit alice").contains("cancelled"));
        play("wait 40");
        assertFlipSettled();
    }

    @Test
    void rouletteTakesBetsInChatAndPaysTheSpin() {
        play("join alice", "join bob");
        assertTrue(play("cmd bob cfz roulette", "click bob 53").contains("You have no roulette game"));
        assertTrue(play("cmd alice cfz", "click alice 15", "click alice 53").contains("Place a bet before you spin."));
        // Slot 4 of the roulette menu is the bet on number 0.
        assertTrue(play("click alice 4").contains("Betting number 0 - Enter amount or 'cancel':"));
        assertTrue(play("chat alice cancel", "wait 1").contains("[alice] [CoinFlipZ] Bet cancelled."));
        assertTrue(play("cmd alice cfz roulette", "click alice 45", "chat alice 1", "wait 1").contains("minimum roulette bet is $5.00"));
        assertTrue(play("cmd alice cfz roulette", "click alice 45", "chat alice 600000", "wait 1").contains("maximum roulette bet is $500,000.00"));
        String out = play("cmd alice cfz roulette", "click alice 45", "chat alice 100", "wait 1");
        assertTrue(out.contains("You bet $100.00 on red."), out);
        // The amount typed in chat is taken as the bet, so it is never broadcast as a chat line.
        assertFalse(out.contains("<alice>"), out);
        assertEquals(900, balance("alice"));
        // A second bet replaces the first and refunds its stake
        play("wait 10", "click alice 45", "chat alice 100", "wait 1");
        // Still 900: the first 100 was refunded and the second 100 taken.
        assertEquals(900, balance("alice"));
        out = play("wait 10", "click alice 53", "wait 40");
        Matcher result = Pattern.compile("The ball landed on (\\d+)\\.").matcher(out);
        assertTrue(result.find(), out);
        int number = Integer.parseInt(result.group(1));
        // Zero is green and even numbers are red, as getRouletteNumberColor decides; e.g. 14 wins
        // 2 x 100 less 5% = 190, giving 900 + 190 = 1090.
        boolean red = number != 0 && number % 2 == 0;
        assertTrue(out.contains(red ? "You won $190.00!" : "You lost your bet."), out);
        assertEquals(red ? 1090 : 900, balance("alice"));
    }

    @Test
    void statsCountFlipsAndSpins() {
        play("join alice", "join bob", "join carol", "op carol", "cmd alice cfz coinflip 20", "cmd bob cfz join alice", "wait 40");
        play("cmd alice cfz roulette", "click alice 45", "chat alice 100", "wait 11", "click alice 53", "wait 40");
        String alice = play("cmd alice cfz stats");
        // Alice staked 20 on the flip and 100 on roulette, 120 in all; bob staked only the 20.
        assertTrue(alice.contains("Games played: 2") && alice.contains("Total wagered: $120.00"), alice);
        String bob = play("cmd bob cfz stats");
        assertTrue(bob.contains("Games played: 1") && bob.contains("Total wagered: $20.00"), bob);
        String admin = play("cmd carol cfz admin", "click carol 13");
        // The panel adds up every player's games and stakes: 20 + 20 + 100 = 140.
        assertTrue(admin.contains("Games played: 2") && admin.contains("Money wagered: $140.00"), admin);
        // Alice and bob started with 2000 between them and nobody else bet, so what they now lack
        // is the house's; the flip's 2 plus a lost 100 spin gives 102.
        double houseProfit = 2000 - balance("alice") - balance("bob");
        // The expected text is built with the same pattern formatCurrency uses.
        assertTrue(admin.contains("House profit: " + String.format("$%,.2f", houseProfit)), admin);
    }

    @Test
    void helpShowsAdminLinesToAdminsOnly() {
        play("join alice", "join bob", "op bob");
        String player = play("cmd alice cfz help");
        assertTrue(player.contains("/cfz join <player> - Join a player's coin flip game"), player);
        assertFalse(player.contains("/cfz admin"), player);
        assertTrue(play("cmd bob cfz help").contains("/cfz admin cleanup - Force cleanup all games"));
    }

    @Test
    void adminPanelTogglesGamesAndConfigChangesSettings() {
        play("join alice", "join bob", "op bob");
        assertTrue(play("cmd alice cfz admin").contains("You do not have permission"));
        assertTrue(play("cmd bob cfz admin").contains("opens \"CoinFlipZ - Admin Panel\""));
        // Slot 11 of the admin panel switches games off.
        assertTrue(play("click bob 11").contains("[bob] [CoinFlipZ] CoinFlipZ games are turned off."));
        String out = play("cmd alice cfz", "cmd alice cfz coinflip 20");
        // While games are off a player gets neither the menu nor a new flip, but the admin in the
        // next line still opens the menu.
        assertFalse(out.contains("opens") || out.contains("started a coin flip"), out);
        assertTrue(play("cmd bob cfz").contains("opens \"CoinFlipZ - Main Menu\""));
        assertTrue(play("cmd bob cfz admin", "click bob 11").contains("CoinFlipZ games are turned on."));
        assertTrue(play("cmd alice cfz").contains("opens \"CoinFlipZ - Main Menu\""));
        assertTrue(play("cmd bob cfz admin", "click bob 15").contains("Check the command: Use /cfz config <key> <value>"));
        assertTrue(play("cmd bob cfz config nope 1").contains("Check the command: nope"));
        assertTrue(play("cmd alice cfz config coinflip.min-bet 50").contains("You do not have permission"));
        assertTrue(play("cmd bob cfz config coinflip.min-bet 50").contains("coinflip.min-bet: 50"));
        // The new minimum applies at once, with no reload.
        assertTrue(play("cmd alice cfz coinflip 20").contains("The minimum bet is $50.00."));
    }

    @Test
    void adminActionsCancelCleanupAndList() {
        play("join alice", "join bob", "op bob", "cmd alice cfz coinflip 20");
        play("cmd alice cfz roulette", "click alice 45", "chat alice 50", "wait 1");
        String out = play("cmd bob cfz admin stats");
        // Only the coin flip is listed; the roulette bet is not counted among coin flip games.
        assertTrue(out.contains("Active Coin Flip Games: 1") && out.contains("alice: $20.00"), out);
        out = play("cmd bob cfz admin cancel alice");
        assertTrue(out.contains("[alice] [CoinFlipZ] Your coin flip is cancelled") && out.contains("cancelled game for: alice"), out);
        // Back at 1000, so both the 20 flip and the 50 roulette stake were refunded.
        assertEquals(1000, balance("alice"));
        assertTrue(play("cmd bob cfz admin cancel").contains("Check the command: target player required"));
        play("cmd alice cfz coinflip 20", "cmd alice cfz roulette", "click alice 45", "chat alice 50", "wait 1");
        assertTrue(play("cmd bob cfz admin cleanup").contains("[alice] [CoinFlipZ] Your coin flip is cancelled"));
        // Cleanup refunds the same pending flip and roulette stakes as a targeted cancel.
        assertEquals(1000, balance("alice"));
        assertTrue(play("cmd alice cfz admin stats").contains("You do not have permission"));
    }

    @Test
    void reloadReadsChangedMessages() throws IOException {
        Path messages = plugins.resolve("CoinFlipZ/messages.yml");
        // The file exists because the plugin saved it on enable; the edit only shows after the
        // reload command.
        Files.writeString(messages, Files.readString(messages).replace("Unknown command. Use /cfz help.", "No such thing."));
        play("join alice", "op alice");
        assertTrue(play("cmd alice cfz reload").contains("CoinFlipZ is refreshed."));
        assertTrue(play("cmd alice cfz nope").contains("[alice] [CoinFlipZ] No such thing."));
    }

    @Test
    void pendingGamesAreRefundedOnQuitAndStop() {
        play("join alice", "join bob", "cmd alice cfz coinflip 20", "cmd bob cfz coinflip 30");
        play("cmd alice cfz roulette", "click alice 45", "chat alice 100", "cmd bob cfz roulette", "click bob 47", "chat bob 50", "wait 1");
        // Alice's quit cancels her open flip and tells the other online players.
        assertTrue(play("quit alice").contains("[bob] [CoinFlipZ] The coin flip of alice is cancelled: they left."));
        // Both her 20 flip and her 100 roulette bet come back on quit.
        assertEquals(1000, balance("alice"));
        // Stopping the server disables the plugin, which refunds bob's pending 30 flip and 50
        // roulette bet.
        assertTrue(play("stop").contains("[bob] Your coin flip is cancelled and your bet is refunded."));
        assertEquals(1000, balance("bob"));
    }

    @Test
    void consoleIsRefusedAndUnknownSubcommandsAnswered() {
        // console routes the rest of the line through dispatch with the server itself as sender.
        assertTrue(play("console cfz").contains("[console] Only players can use this command."));
        assertTrue(play("join alice", "cmd alice cfz nope").contains("[alice] [CoinFlipZ] Unknown command. Use /cfz help."));
    }
}
