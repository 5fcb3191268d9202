/*
 * Runs the Blackjack MIDlet inside the emulator host and checks its screens, commands, bank and
 * round results by reading and writing its private fields through reflection. Each test starts a
 * fresh MIDlet in launch, then drives it with command and key, both of which wait on the display
 * queue through screen; command also waits for the game's pauser threads through settle. Rounds
 * are rigged by lay, which replaces currentDeck with chosen ranks so every deal, draw and payout
 * is known in advance. Expected banks follow from a start of 19 in the bank and 1 on the bet.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host and drives it as a player does: the MIDlet's own
 * commands through commandAction, keys through the current screen's keyPressed.
 */
public class BlackjackTest {

    /**
     * The running MIDlet, replaced before every test; all reflective reads and writes go to it.
     */
    private Blackjack game;

    @Before
    public void launch() {
        // The MIDletBridge call below returns the instance this start created, which the tests
        // cast and inspect.
        Headless.main(new String[] {"--usesystemclassloader", "Blackjack"});
        game = (Blackjack) MIDletBridge.getCurrentMIDlet();
    }

    // ---------- jobs

    @Test
    public void launchShowsTitleWithImagesAndStartExit() throws Exception {
        assertSame(get("titlescreen"), screen());
        assertEquals(Arrays.asList("Start", "Exit"), commands());
        for (String image : new String[] {"heart", "spade", "club", "diamond", "back", "title"}) {
            assertNotNull(image, get(image));
        }
        // Paints the title into an offscreen image the size of the screen; the test passes as long
        // as the call does not throw.
        Image frame = Image.createImage(screen().getWidth(), screen().getHeight());
        screen().getClass().getMethod("paint", Graphics.class).invoke(screen(), frame.getGraphics());
    }

    @Test
    public void fireShowsScoringAndFireGoesBack() throws Exception {
        key(Canvas.FIRE);
        assertSame(get("scorescreen"), screen());
        key(Canvas.FIRE);
        assertSame(get("titlescreen"), screen());
    }

    @Test
    public void startOpensTableWithBankAndBet() throws Exception {
        command("start");
        assertSame(get("mainscreen"), screen());
        assertTable(19, 1);
        assertEquals(get("BET"), get("mode"));
        assertEquals(Arrays.asList("Deal", "Quit"), commands());
    }

    @Test
    public void upAndDownMoveTheBetAgainstTheBank() throws Exception {
        command("start");
        key(Canvas.UP);
        key(Canvas.UP);
        // Each UP moves one from bank to bet, so 19/1 becomes 17/3, and DOWN moves one back to
        // 18/2.
        assertTable(17, 3);
        key(Canvas.DOWN);
        assertTable(18, 2);
    }

    @Test
    public void dealTurnsCardsAndScoresThePlayer() throws Exception {
        // Cards go dealer, player, dealer, player: the dealer holds 9 and 5 with only the 9 shown,
        // and the player holds 10 and 7 for 17.
        deal("9", "10", "5", "7", "2");
        assertEquals(2, get("playerHandLen"));
        assertTrue(Arrays.equals(new boolean[] {true, false, false, false, false}, (boolean[]) get("dealerShown")));
        assertTrue(Arrays.equals(new boolean[] {true, true, false, false, false}, (boolean[]) get("playerShown")));
        assertEquals("17", get("playerScoreStr"));
        assertEquals(Arrays.asList("Hit", "Stand"), commands());
    }

    @Test
    public void dealtBlackjackPaysTenAtOnce() throws Exception {
        // The player gets A and K, a natural; the bank goes from 19 to 29, ten at a bet of 1, and
        // the dealer keeps two cards.
        deal("5", "A", "9", "K", "2");
        assertRoundOver("WIN", "Blackjack!", 29);
        assertEquals(2, get("dealerHandLen"));
    }

    @Test
    public void hitOverTwentyOneBusts() throws Exception {
        // Dealer 9 and 8, player 10 and 6 for 16; the hit draws 8 for 24, and the lost bet leaves
        // 19.
        deal("9", "10", "8", "6", "8", "2");
        command("hit");
        assertRoundOver("LOSE", "Busted!", 19);
        assertEquals("24", get("playerScoreStr"));

        // a second Hit while the card is still being turned is ignored
        deal("10", "2", "7", "2", "2", "2");
        // Calling commandAction directly skips settle, so the second Hit arrives while the first
        // card's pauser may still run; the player ends with three cards, not four.
        game.commandAction((Command) get("hitCommand"), screen());
        command("hit");
        assertEquals(3, get("playerHandLen"));

        // five cards hand over to the dealer
        deal("10", "2", "7", "2", "2", "2", "3");
        // Player 2 and 2 draws 2, 2 and 3 to five cards worth 11; the turn passes to the dealer,
        // whose 17 wins.
        command("hit", "hit", "hit");
        assertRoundOver("LOSE", "You Lose!", 19);
        assertEquals(5, get("playerHandLen"));
    }

    @Test
    public void standPlaysTheDealerUntilBust() throws Exception {
        // Dealer 16 against the player's 18, so Stand makes the dealer draw the 9 to 25, with
        // three dealer cards shown.
        deal("10", "10", "6", "8", "9", "2");
        command("stand");
        assertRoundOver("WIN", "Dealer Bust!", 21);
        assertTrue(Arrays.equals(new boolean[] {true, true, true, false, false}, (boolean[]) get("dealerShown")));
    }

    @Test
    public void insuranceIsOfferedOnceOnADealersAce() throws Exception {
        // The dealer's A over 9 opens the round in INSURANCE mode while the player holds 10 and 2.
        deal("A", "10", "9", "2", "3", "2");
        assertEquals(get("INSURANCE"), get("mode"));
        assertEquals("Insurance?", get("message"));
        assertEquals(Arrays.asList("Yes", "No"), commands());
        command("no");
        assertEquals(Arrays.asList("Hit", "Stand"), commands());
        command("hit");
        assertEquals(get("PLAYERTURN"), get("mode"));
        assertEquals(Arrays.asList("Hit", "Stand"), commands());

        // a dealt blackjack ends the round before any offer
        deal("A", "A", "5", "K", "2");
        assertRoundOver("WIN", "Blackjack!", 29);
    }

    @Test
    public void againTakesTheDefaultBetFromTheBank() throws Exception {
        // Both hands make 18, so the bet comes back and the bank reads 20; Again then moves 1 onto
        // the new bet.
        deal("10", "10", "8", "8", "2");
        command("stand");
        assertRoundOver("PUSHM", "Push!", 20);
        command("again");
        assertTable(19, 1);
        assertEquals(get("BET"), get("mode"));
        assertEquals(Arrays.asList("Deal", "Quit"), commands());
    }

    @Test
    public void quitGoesBackToTheTitle() throws Exception {
        deal("10", "10", "9", "8", "2");
        command("stand");
        command("quit");
        assertSame(get("titlescreen"), screen());
        assertEquals(Arrays.asList("Start", "Exit"), commands());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        command("exit");
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    // ---------- rules

    @Test
    public void handScoring() throws Exception {
        // Each case scores laid ranks with the MIDlet's own methods; A and 6 give two totals,
        // while A, A, 9 and A, 6, 10 show one.
        assertScore("17", "10", "7");
        assertScore("13 or 3", "A", "A", "A");
        assertScore("21", "A", "A", "9");
        assertScore("17", "A", "6", "10");
        assertScore("24", "10", "6", "8");
        assertScore("17 or 7", "A", "6");
    }

    @Test
    public void dealerDrawsOrStands() throws Exception {
        // Dealer 17 keeps two cards and loses to 18.
        deal("10", "10", "7", "8");
        command("stand");
        assertRoundOver("WIN", "Win!", 21);
        assertEquals(2, get("dealerHandLen"));

        // Dealer 15 keeps two cards and beats the player's 14.
        deal("10", "10", "5", "4");
        command("stand");
        assertRoundOver("LOSE", "You Lose!", 19);
        assertEquals(2, get("dealerHandLen"));

        // Dealer 15 against 19 draws the 6 to 21.
        deal("10", "10", "5", "9", "6");
        command("stand");
        assertRoundOver("LOSE", "You Lose!", 19);
        assertEquals("21", get("dealerScoreStr"));

        // Dealer 2 and 2 against 12 draws 2, 2 and 3, stops at five cards on 11, and loses.
        deal("2", "10", "2", "2", "2", "2", "3");
        command("stand");
        assertRoundOver("WIN", "Win!", 21);
        assertEquals(5, get("dealerHandLen"));

        // a dealer blackjack against a player's 21 in three cards
        deal("10", "5", "A", "6", "10");
        // Dealer holds 10 and A; the player's 5 and 6 hit the 10 for 21.
        command("hit");
        assertRoundOver("PUSHM", "Push!", 20);
    }

    @Test
    public void insurancePaysBackPartOfTheBetOnADealerBlackjack() throws Exception {
        command("start");
        // Four UPs make the bet 5 with 15 in the bank; Yes then takes 2 more, leaving 13.
        for (int i = 0; i < 4; i++) key(Canvas.UP);
        lay("A", "10", "K", "8");
        command("deal", "yes");
        assertTable(13, 5);
        command("stand");
        // The dealer's A and K lose the bet of 5, yet the bank rises from 13 to 16 on the
        // insurance.
        assertRoundOver("LOSE", "Blackjack!", 16);

        deal("A", "10", "K", "8");
        command("no", "stand");
        // Declining leaves the bet of 1 as the only loss, so 19 remains.
        assertRoundOver("LOSE", "Blackjack!", 19);
    }

    @Test
    public void betLimits() throws Exception {
        command("start");
        key(Canvas.DOWN);
        assertTable(19, 1);
        // The bet cannot pass the bank: 21 UPs stop at 0 and 20, and with a bank of 100, thirty
        // more stop at a bet of 50.
        for (int i = 0; i < 21; i++) key(Canvas.UP);
        assertTable(0, 20);
        set("bank", 100);
        for (int i = 0; i < 30; i++) key(Canvas.UP);
        assertTable(70, 50);
        lay("10", "10", "7", "8");
        command("deal");
        // Once cards are dealt, DOWN no longer moves the bet.
        key(Canvas.DOWN);
        assertTable(70, 50);
    }

    @Test
    public void emptyBankIsBustedAndAgainStartsANewGame() throws Exception {
        command("start");
        // All 20 goes on the bet; dealer 19 beats 18, and the empty bank ends in BUSTED mode.
        for (int i = 0; i < 19; i++) key(Canvas.UP);
        lay("10", "10", "9", "8");
        command("deal", "stand");
        assertRoundOver("BUSTED", "You Lose!", 0);
        command("again");
        assertTable(19, 1);
        assertEquals(get("BET"), get("mode"));
    }

    // ---------- helpers

    private Object get(String name) throws Exception {
        return field(name).get(game);
    }

    private void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    private Field field(String name) throws Exception {
        // getDeclaredField finds only fields declared on Blackjack itself; setAccessible opens
        // private ones to get and set.
        Field f = Blackjack.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The screen on show, once the host has shown what the MIDlet asked for. */
    private Canvas screen() throws Exception {
        CountDownLatch shown = new CountDownLatch(1);
        // The task runs on the display's event queue, so waiting for it lets earlier queued work
        // finish; the assertion fails the test after five seconds.
        Display.getDisplay(game).callSerially(shown::countDown);
        assertTrue(shown.await(5, TimeUnit.SECONDS));
        return (Canvas) Display.getDisplay(game).getCurrent();
    }

    private void key(int gameAction) throws Exception {
        // getKeyCode turns the game action into this screen's key code before keyPressed is
        // invoked by reflection.
        screen().getClass().getMethod("keyPressed", int.class).invoke(screen(), screen().getKeyCode(gameAction));
    }

    /** Gives each named command (start, deal, hit, ...) to the current screen, waiting for the deal after each. */
    private void command(String... names) throws Exception {
        for (String name : names) {
            // The command is the MIDlet's field named after it, such as startCommand; settle then
            // waits for any pauser thread it started.
            game.commandAction((Command) get(name + "Command"), screen());
            settle();
        }
    }

    private List<String> commands() throws Exception {
        // getCommands is a non-public emulator method returning the added commands as a Vector;
        // labels keep its order, which the list comparisons rely on.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        List<String> labels = new ArrayList<String>();
        for (Object c : (Vector<?>) m.invoke(screen())) labels.add(((Command) c).getLabel());
        return labels;
    }

    /** Starts a new game from wherever the player is, lays the round's cards and deals them. */
    private void deal(String... cards) throws Exception {
        // Start is a title-screen command, so a table on show is quit first.
        if (screen() == get("mainscreen")) command("quit");
        command("start");
        lay(cards);
        command("deal");
    }

    private void assertScore(String shown, String... cards) throws Exception {
        Method calc = Blackjack.class.getDeclaredMethod("calcScore", int[][].class, int.class);
        Method str = Blackjack.class.getDeclaredMethod("getScoreStr", int[].class);
        calc.setAccessible(true);
        str.setAccessible(true);
        lay(cards);
        // calcScore takes the whole laid deck with the card count, and getScoreStr formats the int
        // array it returns.
        assertEquals(shown, str.invoke(game, calc.invoke(game, get("currentDeck"), cards.length)));
    }

    /** Lays the round's cards in deal order (dealer, player, dealer, player, then the draws). */
    private void lay(String... ranks) throws Exception {
        int[][] deck = new int[10][2];
        for (int i = 0; i < ranks.length; i++) {
            // Suits cycle 0 to 3; the rank is the name's index in cardRank, and slots past the
            // given ranks stay zero.
            deck[i][0] = i % 4;
            deck[i][1] = Arrays.asList((String[]) get("cardRank")).indexOf(ranks[i]);
        }
        set("currentDeck", deck);
    }

    /** Waits for the Pauser that deals, and for the dealer's Pauser that it may start. */
    private void settle() throws Exception {
        Thread t;
        // A deal's pauser may start the dealer's pauser, so the loop joins again until the field
        // still holds the thread just joined, or null.
        do {
            t = (Thread) get("pauser");
            if (t != null) t.join();
        } while (t != get("pauser"));
    }

    private void assertTable(int bank, int bet) throws Exception {
        assertEquals(bank, get("bank"));
        assertEquals(bet, get("bet"));
    }

    private void assertRoundOver(String mode, String message, int bank) throws Exception {
        assertEquals(get(mode), get("mode"));
        assertEquals(message, get("message"));
        assertEquals(bank, get("bank"));
        assertEquals(Arrays.asList("Again", "Quit"), commands());
    }
}
