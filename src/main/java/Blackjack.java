import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Blackjack extends MIDlet implements CommandListener {

    private Command againCommand, dealCommand, standCommand, hitCommand, quitCommand, yesCommand, noCommand, exitCommand, startCommand;
    private Display display;
    private MainScreen mainscreen;
    private ScoreScreen scorescreen;
    private TitleScreen titlescreen;
    private Image heart, diamond, spade, club, back, title;
    private final int fwidth = 96, fheight = 100;
    private static int width, height, ox, oy, hcenter;
    private final Font fp = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            fb = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            fs = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int BET = 0, INSURANCE = 1, PLAYERTURN = 2, DEALERTURN = 3, WIN = 4, LOSE = 5, PUSHM = 6, BUSTED = 7; //game modes/state
    private final int SPADES = 0, DIAMONDS = 1, CLUBS = 2, HEARTS = 3; //suits
    private final String[] cardRank = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};
    private final int[] cardVal = {2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10, 11};
    private final int BLACKJACK = 10, HIGH = 2, PUSH = 1, LGREEN = 0xBB00, DGREEN = 0x6400, RED = 0xFF0000, ORANGE = 0xFF9100, YELLOW = 0xFFFF00, WHITE = 0xFFFFFF, BLACK = 0; //payouts (X:1) and colors
    private int bank, bet, insbet;
    private int[][] dealerHand = new int[5][2], playerHand = new int[5][2]; //dealer and player hands
    private int dealerHandLen = 0, playerHandLen = 0;
    private int[] dealerScore = new int[2], playerScore = new int[2]; //dealer and player scores
    private String dealerScoreStr = "", playerScoreStr = "";
    private int finalDealerScore = 0, finalPlayerScore = 0;
    private int[][] deck = new int[52][2]; //52 cards, 2 attributes each [ suit : rank ]
    private int[][] currentDeck = new int[10][2]; //current deck (used)
    private Random shuffle = new Random();
    private Pauser pauser; //also used for dealing cards
    private boolean dealerShown[] = new boolean[5], playerShown[] = new boolean[5]; //true if card should be drawn
    private int dealno; //deal counter
    private boolean dealing; //true while cards are being dealt: determines dealer pause and when to re-query scores
    private boolean ins; //has insurance been queried
    private int mode; //gamemode
    private int modifier; //winnings modifier (payout)
    private String message;
    private int hpos; //used in hand drawing loop
    private int card; //see shuffleDeck()
    private int[][] temphand; //used by dealCards()
    private Image cardimg; //temporary card image
    private int tempscore; 
    private int aces; //number of aces in the hand

    public Blackjack() {
        display = Display.getDisplay(this);
        mainscreen = new MainScreen(this);
        scorescreen = new ScoreScreen(this);
        titlescreen = new TitleScreen(this);
        width = mainscreen.getWidth();
        height = mainscreen.getHeight();
        // All screens draw into a fixed 96x100 frame centred by this offset. These values are
        // static, so the nested canvases read them directly.
        ox = (width - fwidth) / 2; //middle of the screen
        oy = (height - fheight) / 2; //middle of the screen
        hcenter = width / 2;
        //load card and title images
        try {
            heart = Image.createImage("/heart.png");
            spade = Image.createImage("/spade.png");
            club = Image.createImage("/club.png");
            diamond = Image.createImage("/diamond.png");
            back = Image.createImage("/back.png");
            title = Image.createImage("/blackjacktitle.png");
        } catch (IOException ioe) {
        }
        againCommand = new Command("Again", Command.SCREEN, 1);
        dealCommand = new Command("Deal", Command.SCREEN, 1);
        standCommand = new Command("Stand", Command.SCREEN, 1);
        hitCommand = new Command("Hit", Command.SCREEN, 1);
        exitCommand = new Command("Exit", Command.EXIT, 1);
        yesCommand = new Command("Yes", Command.SCREEN, 1);
        noCommand = new Command("No", Command.SCREEN, 1);
        startCommand = new Command("Start", Command.SCREEN, 1);
        quitCommand = new Command("Quit", Command.SCREEN, 1);
        // The game state is set up before any screen is shown, so that the canvases never paint
        // empty hands or a zero bank.
        initGame();
    }

    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(titlescreen); //startup screen
        addBeginCommands();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean arg0) {
    }

    //####################################

    public void rp() { //repaint command
        mainscreen.repaint();
    }

    /**
     * Start a new game with a fresh bank
     */
    private void initGame() {
        bank = 20; //$20
        bet = 1; //$1
        initDeck();
        initRound();
        bank -= bet; //the first bet is taken from the bank, as in again()
    }

    /**
     * Create the deck
     */
    private void initDeck() {
        int n = 0;
        for (int j = 0; j < 4; j++) { //suits
            for (int f = 0; f < 13; f++) { //ranks
                deck[n][0] = j;
                deck[n][1] = f;
                n++;
            }
        }
    }

    /**
     * Reset player hands and settings
     */
    private void initRound() {
        shuffleDeck(); //shuffle the deck :)
        //reset player hands
        for (int g = 0; g < 5; g++) {
            playerHand[g][0] = -1;
            playerHand[g][1] = -1;
            dealerHand[g][0] = -1;
            dealerHand[g][1] = -1;
            playerShown[g] = false;
            dealerShown[g] = false;
        }
        //reset player scores
        playerScore[0] = playerScore[1] = dealerScore[0] = dealerScore[1] = 0;
        dealerScoreStr = playerScoreStr = "";
        playerHandLen = dealerHandLen = 0; //number of cards in hand
        dealing = false;
        modifier = 0;
        mode = BET;
        bet = 1;
        insbet = 0; //set them back to default
        ins = false; //no insurance has been asked
        message = "";
    }

    /**
     * Clean up and display scores and add command
     */
    private void endGame() {
        updateCash();
        removePlayCommands();
        addEndCommands();
        rp();
    }

    /**
     *
     * @param num number of cards to deal
     * @return temphand card hand to chuck to player
     */
    private int[][] dealCards(int num) {
        temphand = new int[num][2];
        for (int k = 0; k < num; k++) {
            temphand[k][0] = currentDeck[0][0]; //store the card to be returned
            temphand[k][1] = currentDeck[0][1]; //store attribute
            // Moves row references up one slot; currentDeck[8] and [9] then alias the same row, so
            // slot 9 is never refilled. At most ten cards can come out between shuffles, which
            // covers five for the player and five for the dealer.
            for (int h = 1; h < 10; h++) {
                currentDeck[h - 1] = currentDeck[h]; //shift up (overwrite) deck
            }
            //doesn't wrap around - shuffles before being dealt to again
        }
        return temphand;
    }

    /**
     * Shuffle cards, pick randomly from deck (ref array) then copy into deck
     * (working array)
     */
    private void shuffleDeck() {
        int num = deck.length; //number of cards (52)
        // Only ten cards are drawn per round, because a hand is capped at five cards each and
        // initRound reshuffles before every round.
        currentDeck = new int[10][2]; //5*2 => 5 for player, 5 for dealer
        int[] ref = new int[10]; //temporary storage for references (card: occurrence) - used to prevent duplicates
        for (int t = 0; t < 10; t++) ref[t] = -1; //no card picked yet
        for (int t = 0; t < 10; t++) {
            do {
                // Math.abs(Integer.MIN_VALUE) is still negative, so the remainder could in
                // principle be negative; for other values it falls in 0..51.
                card = Math.abs(shuffle.nextInt()) % num;
            } while (getOcc(ref, card) > 0); //until no dupes
            currentDeck[t][0] = deck[card][0];
            currentDeck[t][1] = deck[card][1];
            ref[t] = card;
        }
    }

    /**
     * Get the number of occurrences of an item within an array
     *
     * @param list array of integers to check for matching
     * @param f value to match against list
     * @return int number of matches
     */
    private int getOcc(final int[] list, final int f) {
        int matches = 0;
        for (int i : list) if(i == f) matches++;
        return matches;
    }

    //##########Card Game Stuff

    /**
     * Player clicks deal
     */
    private void deal() { //deal button
        mode = PLAYERTURN;
        try {
            removeStartCommands();
            addPlayCommands();
            temphand = dealCards(4);
            // Cards alternate dealer, player, dealer, player from the four drawn. Slots 2..4 are
            // reset to -1 so stale cards from a previous round cannot be drawn.
            for (int i = 0, j = playerHandLen; j < 5; j++) { //for player and dealer
                if (i < temphand.length) { //2 cards each
                    dealerHand[j][0] = temphand[i][0];
                    dealerHand[j][1] = temphand[i][1];
                    playerHand[j][0] = temphand[i + 1][0];
                    playerHand[j][1] = temphand[i + 1][1];
                    i += 2;
                } else {
                    dealerHand[j][0] = -1;
                    dealerHand[j][1] = -1;
                    playerHand[j][0] = -1;
                    playerHand[j][1] = -1;
                }
            }
            dealerShown[0] = true;
            dealerShown[1] = false; //hide the top one
            playerShown[0] = false; //hide them all
            playerShown[1] = false;
            playerHandLen = 2;
            dealerHandLen = 2;
            dealing = true;
            // One iteration reveals the player's two cards and then scores them. Ending in
            // PLAYERTURN routes the result into checkPlayerScore.
            pauser = new Pauser(this, 1);
            pauser.start();
            rp();
        } catch (Exception e) {
            db("ex: deal command\n" + e);
        }
    }

    /**
     * Player clicks hit
     */
    private void hit() {
        if (pauser.isAlive()) return; //the last card is still being dealt
        mode = PLAYERTURN;
        try {
            temphand = dealCards(1);
            // No bound check here; a hit after five cards would overrun the five-slot hand, so
            // checkPlayerScore moves on to the dealer at five cards.
            playerHand[playerHandLen][0] = temphand[0][0]; //merge with playerHand
            playerHand[playerHandLen][1] = temphand[0][1]; //merge with playerHand
            playerHandLen++;
        } catch (Exception e) {
            db("ex: hit command\n" + e);
        }
        dealing = true;
        pauser = new Pauser(this, 1);
        pauser.start();
        rp();
    }

    /**
     * Player clicks Stand
     */
    private void stand() {
        if (pauser.isAlive()) return; //the last card is still being dealt
        doDealerTurn();
    }

    /**
     * Player clicks Yes - to insurance
     */
    private void yes() {
        mode = PLAYERTURN;
        // Integer half of the bet, with at least 1: bet 3 gives 1, and bet 1 gives 0 raised to 1.
        insbet = bet / 2;
        insbet = (insbet < 1) ? 1 : insbet; //minimum insurance of $1
        bank -= insbet; //the insurance is paid from the bank
        removeConfirmCommands();
        addPlayCommands();
        rp();
    }

    /**
     * Player clicks No - to insurance
     */
    private void no() {
        mode = PLAYERTURN;
        insbet = 0;
        removeConfirmCommands();
        addPlayCommands();
        rp();
    }

    /**
     * Player clicks Again - new round, or new game when busted
     */
    private void again() {
        if (mode == BUSTED) {
            initGame();
        } else {
            initRound();
            // Places the default $1 bet. If the bank is 0 it becomes the bet and the bank stays at
            // 0; otherwise the bet is taken from the bank up front.
            if (bank - bet < 0) { //can only win what you can lose
                bet = bank;
                bank = 0;
            } else bank -= bet;
        }
        removeEndCommands();
        addStartCommands();
        rp();
    }

    /**
     * Player clicks Start on the title screen
     */
    private void start() {
        removeBeginCommands();
        initGame();
        display.setCurrent(mainscreen);
        addStartCommands();
    }

    /**
     * Player clicks Quit - back to the title screen
     */
    private void quit() {
        display.setCurrent(titlescreen);
        removeEndCommands();
        addBeginCommands();
    }

    /**
     * Player clicks Exit
     */
    private void exit() {
        pauser = null;
        destroyApp(false);
        notifyDestroyed();
    }

    //##########Score Stuff

    /**
     * Calculates the player score and decides what to do next
     */
    private void checkPlayerScore() {
        //set score..
        playerScore = calcScore(playerHand, playerHandLen);
        playerScoreStr = getScoreStr(playerScore); //store this for later
        // Exactly two cards totalling 21 is paid as BLACKJACK (x10) and ends the round at once,
        // without a dealer turn.
        if ((playerScore[0] == 21 || playerScore[1] == 21) && playerHandLen == 2) { //if just been dealt 21 - blackjack!
            mode = WIN;
            modifier = BLACKJACK;
            message = "Blackjack!";
            endGame(); //game over! - player wins
        } else if ((playerScore[0] == 21 || playerScore[1] == 21)  && playerHandLen > 2) { //hit 21
            // playerScore[2] holds the total from before the bust zeroing, so the displayed value
            // stays readable.
            playerScoreStr = playerScore[2] + ""; //overwrite score array with final value
            doDealerTurn(); //automatically give way to dealer
        } else if (playerScore[0] == 0 && playerScore[1] == 0) { //player busted
            playerScoreStr = playerScore[2] + ""; //overwrite score array with final value
            mode = LOSE;
            message = "Busted!";
            endGame();
        } else if (playerHandLen == 5) { // score less than 21 in 5 cards - end of the game!
            playerScoreStr = playerScore[2] + ""; //overwrite score array with final value
            doDealerTurn();
        }
        rp();
    }

    /**
     * Deal to the dealer and eventually decide if they win or not
     */
    private void checkDealerScore() {
        dealerScore = calcScore(dealerHand, dealerHandLen);
        dealerScoreStr = getScoreStr(dealerScore);
        // A dealer blackjack loses the round for the player unless the player stood on 21.
        // finalPlayerScore is only set in doDealerTurn, so a stale value from an earlier round may
        // also count here.
        if ((dealerScore[0] == 21 || dealerScore[1] == 21) && dealerHandLen == 2 && finalPlayerScore != 21) {
            mode = LOSE;
            message = "Blackjack!";
            //insurance pays back part of the bet
            if(insbet > 0) {
                // Returns the unrounded half of the bet. For example bet 5 gives bank += 3.
                bank += bet - bet / 2;
                checkForSkint();
            }
            endGame();
        } else if ((dealerScore[0] == 21 || dealerScore[1] == 21) && dealerHandLen > 2) { //hit 21
            dealerScoreStr = dealerScore[2] + ""; //overwrite score array with final value
            checkForWinner();
        } else if (dealerScore[0] == 0 && dealerScore[1] == 0) { //dealer busted
            dealerScoreStr = dealerScore[2] + ""; //overwrite score array with final value
            mode = WIN;
            modifier = HIGH;
            message = "Dealer Bust!";
            endGame();
        } else if ((dealerScore[0] > finalPlayerScore && dealerScore[0] < 21) || (dealerScore[1] > finalPlayerScore && dealerScore[1] < 21)) {
            dealerScoreStr = dealerScore[2] + ""; //overwrite score array with final value
            mode = LOSE;
            message = "You Lose!";
            endGame();
        } else if ((dealerScore[0] < 17 && dealerScore[1] < 17)) { //not available on either score
            if (dealerHandLen == 5) { // score less than 21 in 5 cards - end of the game!
                dealerScoreStr = dealerScore[2] + ""; //overwrite score array with final value
                checkForWinner(); //defaults to win/lose unless a push occurs
            }
        } else {
            dealerScoreStr = dealerScore[2] + ""; //overwrite score array with final value
            checkForWinner();
        }
        rp();
    }

    /**
     * push or player wins or dealer wins - because they haven't win or lost
     * yet
     */
    private void checkForWinner() {
        finalDealerScore = getFScore(dealerScore);
        dealerScoreStr = finalDealerScore + ""; //to String
        // A bust player never reaches this point, because busting ends the round in
        // checkPlayerScore. A player score of 0 therefore means no score at all.
        if (finalPlayerScore > finalDealerScore) { //playerScore higher than dealerScore
            mode = WIN;
            modifier = HIGH;
            message = "Win!";
        } else if (finalDealerScore > finalPlayerScore) {
            mode = LOSE;
            message = "You Lose!";
        } else { //they're equal
            mode = PUSHM;
            modifier = PUSH;
            message = "Push!"; //bet is returned
        }
        endGame();
    }

    /**
     * get score score from a valid hand array
     *
     * @param hand hand to be checked
     * @param length number of cards in hand
     * @return int score (high, low, final)
     */
    private int[] calcScore(final int[][] hand, final int length) {
        tempscore = 0;
        int[] score = new int[3]; //score array this is going to return
        score[0] = score[1] = score[2] = 0; //zero out so we don't feed in past scores...
        aces = 0; //number of aces
        for (int i = 0; i < length; i++) {
            if (cardVal[hand[i][1]] == 11) {
                aces++;
            } else tempscore += cardVal[hand[i][1]]; //calculate full score without counts for aces
        }
        if (aces != 0) { //at least one ace exists
            // One ace counted as 11 and any others as 1. For example A, A, 5 gives tempscore 5 and
            // score[0] = 5 + 11 + 1 = 17.
            score[0] = tempscore + 11 + (aces - 1);
            // Each pass overwrites score[1], so the loop ends with every ace counted as 1: for A,
            // A, 5 that is 5 + 2 = 7.
            for (int i = 0; i < aces; i++) { //set all possible scores
                score[1] = tempscore + (i + 1); //all aces are 1
            }
        } else { // no aces exist
            score[0] = tempscore;
            score[1] = 0; //no secondary score
        }
        // score[2] is taken before the bust check, so it keeps the raw total of a bust hand (for
        // example 24) for display after the two soft/hard values are zeroed.
        score[2] = (score[0] >= score[1] && (score[0] < 22 || score[1] == 0)) ? score[0] : score[1]; //final score for dealer to compare to playerScore
        // From here a 0 means either busted or no secondary score, and callers test for bust as
        // both entries being 0.
        score[0] = checkValidScore(score[0]);
        score[1] =  checkValidScore(score[1]);
        // When either total is exactly 21, the other is cleared so the score string shows a single
        // 21 rather than "21 or 11".
        if(score[0] == 21 ) {
            score[1] = 0;
        } else if( score[1] == 21 ) {
            score[0] = 0;
        }
        return score;
    }

    /**
     * used to show a score, could be "16 or 6" or a single value
     *
     * @param score score array
     *
     * @return String score translation
     */
    private String getScoreStr(final int[] score) {
        // Both totals are shown only when both are still live, such as "17 or 7"; otherwise the
        // stored final value is shown, which for a bust hand is the raw over-21 total.
        return (score[0] != 0 && score[1] != 0) ? score[0] + " or " + score[1] : score[2] + "";
    }

    /**
     * get optimum score from score object
     *
     * @param score
     * @return
     */
    private int getFScore(final int[] score) {//get optimum score - use this and not score[2]
        // A zeroed high total falls back to the low total, so a busted soft hand is counted as
        // hard. A fully busted hand yields 0.
        return (score[0] != 0) ? ((score[0] > score[1]) ? score[0] : score[1]) : score[1]; //dealer choice
    }

    /**
     * returns the number supplied if it's valid, otherwise returns 0. Score is
     * still stored what ever happens, decisions are based on that score number.
     * Returning zero allows a decision to be made on the numerical value of the
     * hand, anything over 21 is busted.
     * @param score
     * @return 
     */
    private int checkValidScore(final int score) { //if hand has cards but is not within scoring limit
        return (score > 21) ? 0 : score;
    }

    /**
     * Mode = winning modifier
     */
    private void updateCash() {
        // The bet was already taken from bank when it was placed, so a win of x2 returns stake
        // plus winnings. With LOSE, modifier stays 0 from initRound and nothing comes back. Bet 3
        // on HIGH gives bank += 6.
        bank += bet * modifier;
        checkForSkint();
    }

    /**
     * When player runs out of money
     */
    private void checkForSkint() {
        // Ending with no money switches to BUSTED, and the next Again then starts a fresh game
        // through initGame.
        if (bank < 1) {
            bank = 0;
            bet = 0;
            mode = BUSTED;
            // Again is added here as well, so a bust that comes from an insurance payout still
            // offers a restart.
            mainscreen.addCommand(againCommand);
        }
        rp();
    }

    /**
     * Dealer reveals hidden card
     */
    private void doDealerTurn() {
        mode = DEALERTURN;
        removePlayCommands();
        finalPlayerScore = getFScore(playerScore); //get final score for player
        playerScoreStr = finalPlayerScore + ""; //for display to player
        // The dealing flag blanks the score bar until the Pauser has revealed the cards, so hidden
        // values are not drawn early.
        dealing = true;
        // Four iterations: the first reveals the hidden card, and each later one draws one more
        // card. That gives the dealer up to five cards from the two dealt.
        pauser = new Pauser(this, 4); //call run()
        pauser.start();
        rp();
    }

    //##########Commands
    public void commandAction(Command c, Displayable d) {
        if (c == againCommand) {
            again();
        } else if (c == dealCommand) {
            deal();
        } else if (c == hitCommand) {
            hit();
        } else if (c == standCommand) {
            stand();
        } else if (c == yesCommand) {
            yes();
        } else if (c == noCommand) {
            no();
        } else if (c == quitCommand) {
            quit();
        } else if (c == startCommand) {
            start();
        } else if (c == exitCommand) {
            exit();
        }
    }

    private void removeConfirmCommands() {
        mainscreen.removeCommand(yesCommand);
        mainscreen.removeCommand(noCommand);
    }

    private void addConfirmCommands() {
        mainscreen.addCommand(yesCommand);
        mainscreen.addCommand(noCommand);
    }

    private void removePlayCommands() {
        mainscreen.removeCommand(hitCommand);
        mainscreen.removeCommand(standCommand);
    }

    private void addPlayCommands() {
        mainscreen.addCommand(hitCommand);
        mainscreen.addCommand(standCommand);
    }

    private void removeStartCommands() {
        mainscreen.removeCommand(quitCommand);
        mainscreen.removeCommand(dealCommand);
    }

    private void addStartCommands() {
        mainscreen.addCommand(dealCommand);
        mainscreen.addCommand(quitCommand);
        // The listener is attached again on each call, so the main screen receives commands from
        // its first use.
        mainscreen.setCommandListener(this);
    }

    private void removeEndCommands() {
        mainscreen.removeCommand(quitCommand);
        mainscreen.removeCommand(againCommand);
    }

    private void addEndCommands() {
        mainscreen.addCommand(againCommand);
        mainscreen.addCommand(quitCommand);
    }

    private void removeBeginCommands() {
        titlescreen.removeCommand(exitCommand);
        titlescreen.removeCommand(startCommand);
    }

    private void addBeginCommands() {
        titlescreen.addCommand(startCommand);
        titlescreen.addCommand(exitCommand);
        titlescreen.setCommandListener(this);
    }
    
    //########## Debug stuff
    private void dbCards(int[][] hand) {
        for(int i = 0; i < hand.length; i++) {
            db(i + ": " + hand[i][0] + "," + hand[i][1]);
        }
    }
    private void dbScore() {
       db("playerHandLen: " + playerHandLen + "\tdealerHandLen: " +  dealerHandLen);
        for(int i = 0; i < 5; i++) {
            db(i  + "\t " + playerShown[i] + "\t" + dealerShown[i]);
        }
    }
    
    public void db(String s) {
        System.out.println(s);
    }

    /**
     * Title Screen
     */
    static class TitleScreen extends Canvas {

        private final int width, height;
        private final Blackjack d;
        private int hcenter, x;

        TitleScreen(Blackjack d) {
            this.d = d;
            width = getWidth();
            height = getHeight();
        }

        @Override
        public void paint(Graphics g) {
            g.setColor(d.DGREEN);
            g.fillRect(0, 0, width, height);
            g.setFont(d.fs);
            hcenter = width / 2;

            //draw logo
            g.drawImage(d.title, ox, oy + 5, Graphics.TOP | Graphics.LEFT);

            //draw white banner
            g.setColor(d.WHITE);
            g.fillRoundRect(ox + 12, oy + 22, 72, 19, 3, 3);
            x = ox + 16;
            g.drawImage(d.heart, x, oy + 24, Graphics.TOP | Graphics.LEFT);
            g.drawImage(d.spade, x + 16, oy + 24, Graphics.TOP | Graphics.LEFT);
            g.drawImage(d.diamond, x + 32, oy + 24, Graphics.TOP | Graphics.LEFT);
            g.drawImage(d.club, x + 48, oy + 24, Graphics.TOP | Graphics.LEFT);

            //draw bottom banner
            g.setColor(d.LGREEN);
            g.fillRoundRect(ox + 2, oy + 81, d.fwidth - 4, 16, 3, 3);
            g.setColor(d.YELLOW);
            g.drawString("Press Fire to", hcenter, oy + 50, Graphics.TOP | Graphics.HCENTER);
            g.drawString("view scoring", hcenter, oy + 60, Graphics.TOP | Graphics.HCENTER);
            //Print website
            g.drawString("www.cardtable.example", hcenter, oy + 81, Graphics.TOP | Graphics.HCENTER);
        }

        @Override
        public void keyPressed(int keyCode) {
            int action = getGameAction(keyCode);
            if (action == FIRE) {
                d.display.setCurrent(d.scorescreen); //show the scoring screen
            }
        }
    }

    /**
     * Score Screen for the Blackjack game
     */
    static class ScoreScreen extends Canvas {

        private int x1, x2, y;
        private final Blackjack d;

        ScoreScreen(Blackjack d) {
            this.d = d;
        }

        @Override
        public void paint(Graphics g) {
            g.setColor(d.DGREEN);
            g.fillRect(0, 0, width, height);

            g.setColor(d.LGREEN);
            g.fillRoundRect(ox + 2, oy + 2, d.fwidth - 4, d.fheight - 4, 8, 8);
            g.setColor(d.WHITE);
            x1 = ox + 6; //x1
            x2 = ox + d.fwidth - 4; //x2
            y = oy + 1;
            g.drawString("Blackjack", x1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString("High", x1, y + 10, Graphics.TOP | Graphics.LEFT);
            g.drawString("Push", x1, y + 20, Graphics.TOP | Graphics.LEFT);
            g.drawString("A", x1, y + 35, Graphics.TOP | Graphics.LEFT);
            g.drawString("K,Q,J,10", x1, y + 45, Graphics.TOP | Graphics.LEFT);
            g.drawString("9-2", x1, y + 55, Graphics.TOP | Graphics.LEFT);
            g.drawString("Insurance", x1, y + 70, Graphics.TOP | Graphics.LEFT);
            g.drawString("Dealer stand", x1, y + 80, Graphics.TOP | Graphics.LEFT);

            g.setColor(d.YELLOW);
            g.drawString("x" + d.BLACKJACK, x2, y, Graphics.TOP | Graphics.RIGHT);
            g.drawString("x" + d.HIGH, x2, y + 10, Graphics.TOP | Graphics.RIGHT);
            g.drawString("x" + d.PUSH, x2, y + 20, Graphics.TOP | Graphics.RIGHT);
            g.drawString("11 or 1", x2, y + 35, Graphics.TOP | Graphics.RIGHT);
            g.drawString("10", x2, y + 45, Graphics.TOP | Graphics.RIGHT);
            g.drawString("9-2", x2, y + 55, Graphics.TOP | Graphics.RIGHT);
            g.drawString("2:1", x2, y + 70, Graphics.TOP | Graphics.RIGHT);
            g.drawString("17", x2, y + 80, Graphics.TOP | Graphics.RIGHT);
            //separator
            g.setColor(d.DGREEN);
            g.drawLine(x1, y + 35, x2, y + 35);
            g.drawLine(x1, y + 70, x2, y + 70);
        }

        public void keyPressed(int keyCode) {
            int action = getGameAction(keyCode);
            if (action == FIRE) {
                d.display.setCurrent(d.titlescreen); //go back to starting screen
            }
        }
    }

    /**
     * Represents the main game
     */
    static class MainScreen extends Canvas {

        private final Blackjack d;

        MainScreen(Blackjack d) {
            this.d = d;
        }

        @Override
        public void paint(Graphics g) {
            try {

                g.setColor(d.DGREEN); //green
                g.fillRect(0, 0, width, height);
                //dealer and player areas
                g.setColor(d.LGREEN); //light green
                g.fillRoundRect(ox + 2, oy + 3, d.fwidth - 4, 36, 3, 3);
                g.fillRoundRect(ox + 2, oy + 42, d.fwidth - 4, 36, 3, 3);
                g.fillRoundRect(ox + 2, oy + 81, d.fwidth - 4, 16, 3, 3);
                g.setFont(d.fp);
                g.setColor(0x009900); //darkish green
                g.drawString("Dealer", hcenter, oy + 14, Graphics.TOP | Graphics.HCENTER);
                g.drawString("You", hcenter, oy + 53, Graphics.TOP | Graphics.HCENTER);
                //Hands
                drawHand(g, d.dealerHand, d.dealerHandLen, d.dealerShown, oy + 6);
                drawHand(g, d.playerHand, d.playerHandLen, d.playerShown, oy + 45);
                //paint scores
                if(d.dealing)
                {
                    paintMessage(g, d.WHITE, d.LGREEN, "");
                } else if(d.mode == d.BET) {
                    g.setFont(d.fp);
                    paintMessage(g, d.WHITE, d.LGREEN, "Place Bet");
                    g.setFont(d.fp);
                    g.setColor(d.YELLOW);
                    g.drawString("$" + d.bank, ox + 3, oy + 81, Graphics.TOP | Graphics.LEFT);
                    g.setColor(d.RED);
                    g.drawString("$" + d.bet, ox + d.fwidth - 3, oy + 81, Graphics.TOP | Graphics.RIGHT);
                } else if (d.mode == d.PLAYERTURN || d.mode == d.DEALERTURN) {
                   paintScores(g, d.WHITE, d.WHITE);
                } else if (d.mode == d.INSURANCE) {
                    paintMessage(g, d.BLACK, d.YELLOW, d.message);
                } else if (d.mode == d.WIN) {
                    paintMessage(g, d.BLACK, d.YELLOW, d.message);
                    paintScores(g, d.RED, d.BLACK);
                } else if (d.mode == d.LOSE) {
                    paintMessage(g, d.BLACK, d.ORANGE, d.message);
                    paintScores(g, d.BLACK, d.RED);
                } else if (d.mode == d.PUSHM) {
                    paintMessage(g, d.BLACK, d.ORANGE, d.message);
                    paintScores(g, d.WHITE, d.WHITE);
                } else if (d.mode == d.BUSTED) {
                    paintMessage(g, d.WHITE, d.RED, "Busted!");
                    paintScores(g, d.RED, d.WHITE);
                }
            } catch (Exception e) {
                d.db("Exception in mainscreen paint:\n" + e);
            }

        }

        private void drawHand(Graphics g, int[][] hand, int len, boolean[] shown, int oy) {
            g.setFont(d.fp);
            d.hpos = ox + 4; //reset
            for (int p = 0; p < len; p++) { //0-4 5 cards each
                if (hand != null) {
                    g.setColor(d.WHITE);
                    d.cardimg = getCardImage(hand, p);
                    if (d.cardimg != null) {
                        if (shown[p] == true) {
                            drawCard(g, d.cardimg, d.hpos, oy);
                            g.setColor(d.BLACK); //black card rank
                            // The x offset of 8 centres the rank on the 16-pixel card face drawn
                            // by drawCard.
                            g.drawString(d.cardRank[hand[p][1]], d.hpos + 8, oy + 16, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            drawCard(g, d.back, d.hpos, oy); //show the back of the card
                        }
                    }
                }
                // Card slots are 18 pixels apart, so five cards span 88 pixels of the 96-pixel
                // play area.
                d.hpos += 18; //next hand position
            }
        }

        private void drawCard(Graphics g, Image c, int x, int y) { //use card image and position
            g.fillRoundRect(x, y, 16, 30, 3, 3);
            g.drawImage(c, x + 1, y + 1, Graphics.TOP | Graphics.LEFT); //open card so show image as well
        }

        /**
         * paint the scores for player and dealer
         */
        private void paintScores(final Graphics g, final int playerc, final int dealerc) {
            g.setColor(playerc);
            g.drawString(d.playerScoreStr, ox + d.fwidth - 4, oy + 81, Graphics.TOP | Graphics.RIGHT);
            g.setColor(dealerc);
            g.drawString(d.dealerScoreStr, ox + 4, oy + 81, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * paints the messages to the screen - you win, or confirm buttons
         */
        private void paintMessage(final Graphics g, final int textColor, final int bgColor, final String msg) {
            g.setColor(bgColor); //color can be dependent on mode (ie lose vs win)
            g.fillRoundRect(ox + 2, oy + 81, d.fwidth - 4, 16, 3, 3);
            g.setColor(textColor);
            g.drawString(msg, hcenter, oy + 81, Graphics.TOP | Graphics.HCENTER);
        }

        /**
         * adjust bet during BET mode only
         * @param keyCode 
         */
        public void keyPressed(int keyCode) {
            int action = this.getGameAction(keyCode);
            if (action == UP && d.mode == d.BET) { //increase bet amount
                // The bet is capped at 50, and each point added is taken from the bank so that
                // bank + bet stays constant while betting.
                if (d.bet + 1 < 51 && d.bank - 1 > -1) {
                    d.bet += 1; //increase bet
                    d.bank -= 1; //decrease bank
                    repaint();
                }
            } else if (action == DOWN && d.mode == d.BET && d.bet - 1 > 0) { //decrease bet amount
                d.bet -= 1; //decrease bet
                d.bank += 1; //increase bank
                repaint();
            }
        }

        private Image getCardImage(int[][] hand, int pos) {
            d.cardimg = null;
            if (hand[pos][0] == d.HEARTS) {
                d.cardimg = d.heart;
            } else if (hand[pos][0] == d.SPADES) {
                d.cardimg = d.spade;
            } else if (hand[pos][0] == d.DIAMONDS) {
                d.cardimg = d.diamond;
            } else if (hand[pos][0] == d.CLUBS) {
                d.cardimg = d.club;
            }
            return d.cardimg;
        }
    }

    /**
     * Pauserthread - used to update one card at a time during dealt
     */
    static class Pauser extends Thread {
        
        private int iterations; //number of counts to loop
        private int handLen; //number of cards for a paused thread to loop
        private boolean[] shown; //which hand to update
        private final Blackjack d;

        public Pauser(Blackjack d, int num) {
            this.d = d;
            this.iterations = num;
        }

        /**
         * Called by Thread.start()
         */
        public void run() {
            for (int i = 0; i < iterations; i++) { //number of times to loop through
                //set the correct hand and handlen
                if (d.mode == d.PLAYERTURN || d.mode == d.BET || d.mode == d.LOSE) {
                    handLen = d.playerHandLen;
                    shown = d.playerShown;
                } else if (d.mode == d.DEALERTURN) {
                    // Iteration 0 only flips the dealer's hidden card, and later iterations add a
                    // card first. Once checkDealerScore changes mode away from DEALERTURN, the
                    // remaining iterations add no cards.
                    if (i > 0) { //deal and pause unless running for first time
                        //deal a new card first
                        d.temphand = d.dealCards(1);
                        d.dealerHand[d.dealerHandLen][0] = d.temphand[0][0];
                        d.dealerHand[d.dealerHandLen][1] = d.temphand[0][1];
                        d.dealerHandLen++;
                        this.pause(500);
                    }
                    handLen = d.dealerHandLen;
                    shown = d.dealerShown;
                }
                for (int t = 0; t < handLen; t++) { //update the hand
                    d.rp();
                    // Only cards not yet face-up pause, so cards revealed earlier are redrawn
                    // without delay.
                    if (shown[t] == false) this.pause(350); //pause between cards unless already drawn
                    shown[t] = true; //card t is now shown
                    d.rp();
                }
                //update scores at the end
                d.dealing = false; //used to limit repaint during dealing
                if (d.mode == d.BET) { //start or end of the round
                    d.playerShown = shown; //set reference to hand passed in
                    d.mainscreen.addCommand(d.dealCommand); //add the deal command
                    d.rp();
                } else if (d.mode == d.PLAYERTURN) { //top card deal or user hit button
                    d.playerShown = shown; //set reference to hand passed in
                    d.checkPlayerScore(); //check if player wins or keeps on hitting
                    d.rp();
                } else if (d.mode == d.DEALERTURN) { //must be DEALERTURN
                    this.pause(500); //pause before calculating dealer score
                    d.dealerShown = shown; //set reference to hand passed in
                    d.checkDealerScore(); //both hands are now shown
                    d.rp();
                }
            }
            
            //offer insurance once, while the player's turn is open, when the dealer's first card is an ace
            if (d.mode == d.PLAYERTURN && d.dealerHand[0][1] == 12 && !d.ins) {
                d.mode = d.INSURANCE;
                d.message = "Insurance?";
                d.removePlayCommands();
                d.addConfirmCommands();
                d.ins = true;
            }
        } //end run

        private void pause(final long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
            }
        }
        
    }
}
