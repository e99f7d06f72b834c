/*
 * Runs one slot-machine screen. enterStage builds it over nine calls, loading the stage from a
 * packed resource along with sprites, sounds and starting credits. After that, paint is called
 * once per frame and branches on the state field to draw the machine and handle input. Bets, holds
 * and spins start in state 100 through runAction, with updateButtons deciding which buttons work.
 * A spin then runs through states 125, 105 and 106: shuffleReels fills the 3×3 reels grid,
 * scoreRound pays the lines through findRule and scoreFor, and state 107 counts a win up while
 * state 115 resets after a loss. Bonus offers run in states 110–112 through drawPhase, setupRound
 * and updateResultType. Nearly every animation and one-off redraw is timed by the shared frame
 * counter, which setState resets, while needRedrawFlag, overlayShown and the cached
 * backgroundImage decide what gets repainted.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All per-screen state lives in package fields. The static fields (random, pendingRow, lastSymbol,
 * spriteBase, spriteStep, targetScore, lastFrameTime, deadline) are shared by every instance.
 */
final class SlotScreen {
    /**
     * Frame of playerActor.anim drawn for each stageIndex on the off beat of the win flash in
     * drawScene mode 1. It alternates with frame 2 every two frames.
     */
    int[] slotPositions = {4, 11, 13};
    /**
     * dialogX to dialogHeight hold the rectangle last recorded by drawDialog: x is its minX
     * argument and width is the box width plus 40. paint and runAction clip to it to erase a
     * message that was dismissed.
     */
    int dialogX;
    int dialogY;
    int dialogWidth;
    int dialogHeight;
    /**
     * Width of the three reel columns, set to columnSpacing * 3 each time drawScene mode 3 clips
     * to the reel window.
     */
    int strideWidth;
    /**
     * Height of the reel-window clip: 69 when reelCount > 1 and 47 otherwise. It is chosen
     * together with the matching window sprite in enterStage step 8.
     */
    int panelHeight;
    /**
     * Number of rows in ruleTable as read from the stage record. findRule and the steering in
     * shuffleReels scan exactly this many rows.
     */
    int slotCount;
    /**
     * Highest capped credit value seen while repainting phase 0. States 116 and 127 copy it into
     * GameCanvas.bestScores only when it beats the stored value.
     */
    int bestScore = 0;
    /**
     * True until the first confirm in phase 1 dismisses the intro dialog (textTable[242]).
     * enterStage clears it early for a resumed game that already had firstLap set.
     */
    boolean introPending = true;
    /**
     * Symbol pushed out below column 2 by the nudge in state 106. -1 means no nudge this spin;
     * state 128 draws it as a fourth row while animating.
     */
    static int pendingRow;
    /**
     * Symbol one strip position above column 2's top row after the last shuffle. The nudge moves
     * it into the top row.
     */
    static int lastSymbol;
    /**
     * Track requested when the reels start and prefetched at frame 5 of state 100; enterStage sets
     * it to 10.
     */
    int musicTrack;
    /**
     * Bet steps still to add after a max-bet press. runAction(1) sets it to maxSpin - spinLevel,
     * and while it is non-zero state 100 calls runAction(0) once per frame instead of reading
     * keys.
     */
    int countdown = 0;
    boolean[] lineActive = {false, false, false, false, false};
    /**
     * Menu cursor before handleMenuInput runs. It is compared afterwards so the option area is
     * repainted only when the cursor moved.
     */
    int previousChoice = 0;
    boolean bonusAwarded = false;
    /**
     * Set when the menu in state 90 opens. While it is set, several states repaint the two bottom
     * corner areas from the background; state 130 clears it on return.
     */
    boolean overlayShown = false;
    /**
     * Measured width of the current panel text plus 18 pixels of margin, used to centre panels on
     * x 88.
     */
    int textWidth = 0;
    /**
     * Number of this world's stages already starred in GameCanvas.levelStars. enterStage counts it
     * only when stage < 0, and while it exceeds stagesBought, phase 1 in bonus mode can advance
     * stages without paying.
     */
    int hitCount = 0;
    /**
     * Size class of the last win: 0 to 3 from stageThresholds, forced to 7 when three or more wild
     * symbols showed. It selects the banner text and the lamp effects.
     */
    int tierIndex = 0;
    /**
     * Difficulty index unlocked on finishing the world, found in state 102. 0 means none was
     * unlocked.
     */
    int unlockedDifficulty = 0;
    /**
     * True when finishing this world unlocked the next world. It decides whether page 3 of state
     * 116 is shown and which menu option on page 5 continues.
     */
    boolean promoted = false;
    boolean promotionReady = false;
    /**
     * Bet shown in the paytable (state 97). It cycles through 1..maxSpin and starts from the
     * current spinLevel, or from 1 when no bet is placed.
     */
    int betLevel = 1;
    /**
     * Payout the win banner counts up to in state 107, copied from payout when scoring ends.
     */
    static int targetScore = 0;
    /**
     * Set when credits reach zero after a loss or a bonus result. State 100 then clears the keys
     * and moves to state 126.
     */
    boolean bankrupt = false;
    /**
     * True once the reels have been shuffled for the current spin. On a resumed game it sends
     * enterStage to state 106 instead of state 100.
     */
    boolean rolled = false;
    /**
     * Stages bought so far on this visit. It is compared with lastStage and hitCount to choose
     * prompts and to apply the 100-credit reserve rule.
     */
    int stagesBought = 0;
    /**
     * Index into the three-entry layout tables (stageOffsetX, stageThresholds and so on). It stays
     * -1 until enterStage step 7 runs with stage >= 0.
     */
    int stageIndex = -1;
    int worldIndex = -1;
    /**
     * Set to 1 by drawResults after exactly 100 idle bonus frames. While it is positive, every
     * drawResults call adds it to scoreDelta and returns before the idle check.
     */
    int pendingBonus = 0;
    /**
     * 0 while phase 1 shows its purchase prompt. It is set to 1 by a key or whenever a bonus is
     * running, which replaces the prompt with a held panel.
     */
    int holdFlag = 0;
    /**
     * Extra height of the credits panel: 12 while a bonus runs so the bonus amount fits below, 6
     * on the frame a bonus is accepted, otherwise 0.
     */
    int flashFrames = 0;
    /**
     * Request to open the menu in state 90, handled at the end of paint. During the state 107
     * count-up it shortens the count instead.
     */
    boolean interruptRequested;
    /**
     * When set, states 108, 110 and 111 clear it and open state 90, saving where to return.
     */
    boolean exitRequested = false;
    /**
     * Frame base in sprites[10] for the button panel, read from the stage header. Frame spriteBase
     * is the panel overlay, and button v uses frame spriteBase + 1 + 2v when unlit and the next
     * frame when lit.
     */
    public static short spriteBase;
    /**
     * Frame in playerActor.anim of the first pay-line indicator. Line n uses spriteStep + n - 1,
     * and spriteStep - 1 is the per-column overlay for a held reel.
     */
    public static short spriteStep;
    /**
     * Icon frame numbers passed to drawTextIcons. sprites[8] frame 0 is drawn as the paytable
     * backdrop, so symbol s is shown as frame s + 1.
     */
    int[] labelIds = {0, 0, 0};
    /**
     * Roll in 0..98, redrawn at set points. It is compared with 50, 60 or 90 as a percent chance
     * for messages and streak counts, and taken mod 5 to pick one of five text variants.
     */
    int randomRoll = 0;
    /**
     * Lowest index in lineWins still positive during the count-up; -1 once every paying line has
     * been cleared.
     */
    int activeLine = -1;
    /**
     * Payout per line for the last spin: entries 0..4 are the five pay lines and entry 5 is the
     * bonus for three or more wild symbols.
     */
    int[] lineWins = {0, 0, 0, 0, 0, 0};
    /**
     * X offset of the button panel for each GameCanvas.selectedLevel.
     */
    int[] reelShift;
    /**
     * Vertical offsets for the nudge animation in state 128, one per frame. The state ends when
     * frame reaches the table length, 11.
     */
    int[] bounceTable;
    /**
     * Right edge x and vertical anchor y shared by every drawDialog box.
     */
    int[] dialogBounds;
    /**
     * For each stageIndex, the three payout limits that separate win tiers 0 to 3 in state 106.
     */
    int[][] stageThresholds;
    /**
     * For each stageIndex, {x, y} of the sprites[0] marker on the machine (drawn only when x > 0),
     * then {x, y} where it sits on the paytable.
     */
    int[][] stageMarkers;
    /**
     * For each layout, the point where the paytable prints betLevel, with arrow glyphs drawn 20
     * pixels left and 12 pixels right of it. It is indexed by stageIndex in state 97 and by
     * selectedLevel in drawPayouts.
     */
    int[][] stageCenters;
    /**
     * Offset of the reel-window sprite from the machine origin, per stageIndex; stageOffsetY is
     * its vertical counterpart.
     */
    int[] stageOffsetX;
    int[] stageOffsetY;
    /**
     * missCount through flatStreak feed checkMessage. The streak increments that are guarded by
     * randomRoll < 90 advance only nine times in ten.
     */
    int missCount;
    int roundCount;
    int losingStreak;
    int winStreak;
    int lowStreak;
    int highStreak;
    int flatStreak;
    /**
     * totalRounds, totalBet, multiplier and sessionCount are the terms of the jackpot growth
     * formula in state 106. A jackpot resets all four to 1.
     */
    int totalRounds;
    int totalBet;
    /**
     * Jackpot value, capped at 99999. It is set from the jackpot combination's weight at start and
     * after a jackpot, and grows after each spin.
     */
    int pot;
    /**
     * Value shown in the win banner during the count-up and in hud field 2 afterwards.
     */
    int lastPayout;
    /**
     * lastFrameTime and deadline bound the count-up in milliseconds. The banner shows the full
     * payout once the clock is within 500 ms of deadline.
     */
    static long lastFrameTime;
    static long deadline;
    /**
     * Id 1..16 of the pending hint message for drawMessage; 0 means none. It is set by rolls and
     * by checkMessage, and cleared when its dialog is erased.
     */
    int pendingMessage;
    /**
     * Requests a full repaint on the next paint of the current state. Each state clears it after
     * repainting.
     */
    boolean needRedrawFlag;
    /**
     * Frames spent in state 100 while a bonus runs outside bonus mode. When it equals 100 the top
     * banner switches between bonus progress and bonus rules.
     */
    int idleTicks;
    int scoreDelta;
    /**
     * Top banner mode for drawResults: 0 purchase hints, 1 bonus progress, 2 bonus rules.
     */
    int resultState;
    /**
     * Per combination id: [0] base value, [1] minimum bet for it to pay, [2] cumulative percent
     * threshold used when shuffleReels steers a result.
     */
    int[][] weights;
    int sessionCount;
    /**
     * Starts at 1 and rises by one for each accepted bonus. It speeds up jackpot growth.
     */
    int multiplier;
    /**
     * Spins since the last bonus offer. A new bonus kind can only be rolled once this reaches 15.
     */
    int spinsSinceWin;
    /**
     * Bonus type 1..8 chosen at the end of a spin, 0 when none. It drives setupRound, the per-spin
     * tracking and the settlement in state 112.
     */
    int bonusKind;
    /**
     * 0 means no bonus and 1 means running. 2 and 3 are the two settled outcomes: state 112
     * credits on 2 and deducts or gives nothing on 3.
     */
    int bonusState;
    /**
     * Losses in a row. From the fifth loss, extraFrames grows so shuffleReels steers to a win more
     * often; it resets when a win finishes counting.
     */
    int stageRepeats;
    /**
     * Percent chance per spin, compared with randomRoll, that shuffleReels steers the reels onto a
     * paying combination.
     */
    int extraFrames;
    /**
     * roundValue through targetSymbol3 are the parameters of the running bonus. setupRound sets
     * them and they are cleared when the bonus ends or is declined.
     */
    int roundValue;
    int roundsLeft;
    int targetSymbol;
    int roundsRequired;
    int matchesLeft;
    int bonusCap;
    int bonusAmount;
    int minTarget;
    int hitsScored;
    int bonusPerRound;
    int targetSymbol2;
    int targetSymbol3;
    /**
     * True when the last spin showed targetSymbol on a played row. Bonus kinds 6 and 7 decide on
     * it.
     */
    boolean matchedTarget;
    /**
     * Makes the next shuffleReels write a fixed set of symbols into the top two rows. Key bit 0x80
     * sets it in phase 0 when GameCanvas.allUnlocked is true.
     */
    boolean resetReelsFlag;
    /**
     * Set once every stage of the world has been bought. It stops further purchases and changes
     * the phase 1 prompts.
     */
    boolean firstLap;
    /**
     * True from a jackpot payout until the count-up completes. Until counting starts, the banner
     * shows textTable[215].
     */
    boolean jackpotReady;
    /**
     * 1 for the frame after a bet button press. drawActor then shows the pressed button and draws
     * the cursor 4 pixels lower, and the next paint undraws it.
     */
    short pressFrames;
    /**
     * Pay lines played, from 1 up to reelCount. It grows with each bet step after the first.
     */
    short activeLines;
    /**
     * Cursor spot. 0..5 are the buttons, matching the rows of nextState and the button frames. 20
     * is the spot at spriteX/spriteY whose action spins, and 30 is the spot at fixedX/fixedY whose
     * action slides the view.
     */
    short cursorPosition;
    boolean debugOverlay;
    /**
     * Number of held columns, 0..2. -1 blocks holds for one spin after a spin with holds, and also
     * after a win count-up when holds are enabled.
     */
    int holdLevel;
    /**
     * Credits after the current stake is taken. In state 100, displayCredits is credits plus the
     * stake (payoutStep).
     */
    int credits;
    int displayCredits;
    /**
     * 0 shows the machine; 1 shows the view slid out by toggleSlide, where stages are bought.
     */
    int phase;
    /**
     * State and frame to restore when leaving the menu or the paytable.
     */
    int returnState;
    /**
     * lastStage - stagesRemaining is the index of the current stage in payoutTable, levelStars and
     * the world sprite frames. It starts at 0.
     */
    int lastStage;
    int stagesRemaining;
    /**
     * In phase 1, buttons are refreshed only while this is 1. toggleSlide resets it to 0, and
     * state 124 leaves as soon as it is 0.
     */
    int phaseStep;
    /**
     * Number of wild symbols on the played rows in the last spin; diagonals are not counted.
     */
    int symbolMatches;
    /**
     * Page number of the multi-page dialogs in states 111 and 116.
     */
    int messageIndex;
    /**
     * Stake of the current spin: spinLevel, or spinLevel * 2 * holdLevel when reels are held. For
     * example, bet 3 with one hold costs 6, and with two holds 12.
     */
    int payoutStep;
    /**
     * Total payout of the last spin, kept so a resumed game can restore payout.
     */
    int rollResult;
    int payout;
    /**
     * Bet per line, 0..maxSpin. 0 means no bet is placed, which disables the spin button.
     */
    int spinLevel;
    /**
     * Symbol counted by scoreRound. Three or more on the played rows pay combination id wildSymbol
     * + 1.
     */
    int wildSymbol;
    /**
     * reelSpacingX to columnSpacing place the symbols: x = reelSpacingX + column * columnSpacing
     * and y = reelOffsetY + row * rowSpacing, measured from the machine origin.
     */
    int reelSpacingX;
    int reelOffsetY;
    int rowSpacing;
    int columnSpacing;
    /**
     * 1 when this stage allows holding columns. Other values hide the hold buttons and skip the
     * hold hints.
     */
    short reelEnabled;
    /**
     * Highest bet per line, read from the stage header.
     */
    short maxSpin;
    /**
     * Number of pay lines the stage offers, and so the ceiling of activeLines. It also picks the
     * window sprite and the frame draw order.
     */
    short reelCount;
    /**
     * spriteX to panelY are header bytes biased by 126. spriteX/spriteY place bonusActor and
     * cursor spot 20; panelX/panelY place the pot on the paytable.
     */
    int spriteX;
    int spriteY;
    int panelX;
    int panelY;
    /**
     * For cursor 0..5, the neighbour in each of four directions (columns 0..3); a negative value
     * means no move.
     */
    short[][] nextState;
    /**
     * Positions of the five hud number fields, biased by 126 like the header.
     */
    short[][] reelLayout;
    /**
     * Reel strips: symbolSets[i][c] is the symbol at strip position i of column c. The visible
     * rows show three consecutive strip positions.
     */
    short[][] symbolSets;
    /**
     * Rows {a, b, c, id}. A row matches when each of the three symbols equals its entry or the
     * entry is negative. Rows for one id must be contiguous for the steering in shuffleReels.
     */
    short[][] ruleTable;
    int[][] reels;
    /**
     * Per button 0..5, whether pressing it acts and whether its lamp is lit: 0 bet step, 1 max
     * bet, 2 spin, 3..5 hold column 0..2. updateButtons recomputes them each frame, and draw code
     * may clear 0 and 1 so those lamps blink.
     */
    boolean[] actionReady;
    static Random random = null;
    /**
     * True for each column that will be respun. Holding a column sets it false, and the end of
     * every stop animation sets all three back to true.
     */
    boolean[] reelLocked;
    /**
     * Thirteen sprite slots, filled across enterStage steps 2..9.
     */
    Sprite[] sprites;
    AnimSprite playerActor;
    AnimSprite reelsActor;
    AnimSprite leverActor;
    AnimSprite bonusActor;
    /**
     * Five hud number fields drawn by drawPrizes relative to the machine.
     */
    AnimSprite[] hudActors;
    /**
     * Combination id of the jackpot. It pays pot only at maximum bet with all lines played.
     */
    int specialLine;
    /**
     * skipOffset, fixedX, fixedY and stageSize come from the world record: the y of the world
     * frame in the background, cursor spot 30, and the number of stages.
     */
    int skipOffset;
    int fixedX;
    int fixedY;
    int stageSize;
    /**
     * Cost of each stage in credits, read from bytes 6..7 of each world entry.
     */
    int[] payoutTable;
    /**
     * Where state 130 returns after the menu. It also tells state 90 which menu to show when it is
     * 97.
     */
    int previousState;
    int savedFrame;
    /**
     * Number of paints since the last setState. The first paint in a state sees 1, and many states
     * tie one-off work to that frame.
     */
    int frame;
    int state;
    /**
     * Off-screen image of the machine, built by drawPlayfield and drawn at the machine's x. It is
     * created once, spriteX + 14 wide and bufferHeight tall.
     */
    Graphics bufferGraphics;
    Image bufferImage;
    int bufferHeight;
    /**
     * Set by a max-bet press. When the bet countdown that follows ends, state 100 starts a spin
     * through runAction(20).
     */
    boolean pendingExitFlag;
    /**
     * For each column k, the two other columns. drawStatusLines uses them to find matching pairs
     * beside a held column.
     */
    byte[][] lineRules;
    /**
     * Cached background of the current stage. It is set to null when a stage is bought so the next
     * draw rebuilds it with the new frame.
     */
    Image backgroundImage;
    Graphics backgroundGraphics;

    /**
     * Sets the fixed layout tables and counters. Creating an instance also reseeds the shared
     * static Random from the clock.
     */
    SlotScreen() {
        reelShift = new int[]{2, 5, 5};
        bounceTable = new int[]{-25, -25, -20, -16, -12, -9, -6, -3, -1, 2, 0};
        dialogBounds = new int[]{85, 46};
        stageThresholds = new int[][]{{50, 200, 475}, {299, 450, 1000}, {200, 500, 1200}};
        stageMarkers = new int[][]{{0, 0, 88, 16}, {0, 0, 88, 18}, {60, -30, 88, 16}};
        stageCenters = new int[][]{{88, 48}, {99, 51}, {87, 47}};
        stageOffsetX = new int[]{20, 24, 24};
        stageOffsetY = new int[]{26, 10, -9};
        missCount = 0;
        roundCount = 0;
        losingStreak = 0;
        winStreak = 0;
        lowStreak = 0;
        highStreak = 0;
        flatStreak = 0;
        totalRounds = 0;
        totalBet = 0;
        pot = 0;
        lastPayout = 0;
        pendingMessage = 0;
        needRedrawFlag = false;
        idleTicks = 0;
        scoreDelta = 0;
        resultState = 0;
        sessionCount = 1;
        multiplier = 1;
        spinsSinceWin = 0;
        bonusKind = 0;
        bonusState = 0;
        stageRepeats = 0;
        extraFrames = 0;
        resetReelsFlag = false;
        firstLap = false;
        jackpotReady = false;
        pressFrames = 0;
        activeLines = 1;
        cursorPosition = 1;
        debugOverlay = false;
        holdLevel = 0;
        symbolMatches = 0;
        messageIndex = 1;
        payoutStep = 0;
        actionReady = new boolean[]{true, true, true, true, true, true, true, true, true};
        reelLocked = new boolean[]{true, true, true};
        bufferHeight = 183;
        pendingExitFlag = false;
        lineRules = new byte[][]{{1, 2}, {0, 2}, {0, 1}};
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Builds the screen one step per call, for steps 1 to 9; any other value only pauses. Later
     * steps read what earlier ones made: step 8 reads reelCount from step 1, and step 9 uses
     * sprites[5] and sprites[10] from step 7 and bonusActor from step 5. With stage < 0 the
     * machine sprites are skipped and step 9 takes the bonus-mode path.
     */
    public final void enterStage(int stage, int world, int step) {
        try {
            // Short pause before each step; an interrupt during it is ignored.
            Thread.sleep(2L);
        } catch (Exception e) {
            // ignored
        }
        switch (step) {
            case 1:
                {
                    sprites = new Sprite[13];
                    try {
                        // A negative stage still loads stage 0's tables, so the reel data, weights
                        // and world record exist for the bonus-mode path.
                        if (stage >= 0) {
                            loadStageData(stage, world);
                        } else {
                            loadStageData(0, world);
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                    // Stops the current sound and releases its players before the large
                    // allocations; step 9 loads players again.
                    GameCanvas.soundManager.stopCurrent();
                    GameCanvas.soundManager.release();
                    // The buffer width depends on spriteX, so it is created only after
                    // loadStageData. Once made it is kept for later stages.
                    createBuffer();
                    worldIndex = world;
                    // stagesRemaining starts equal to lastStage, so lastStage - stagesRemaining
                    // starts at 0, the first stage.
                    lastStage = stageSize - 1;
                    stagesRemaining = lastStage;
                    reels = new int[3][3];
                    break;
                }
            case 2:
                sprites[8] = new Sprite();
                if (stage >= 0) {
                    // The resource name is "/1" + stage + ".dd" (for example stage 2 reads
                    // "/12.dd"); the second argument picks a chunk inside it. sprites[8] holds the
                    // symbol icons and the paytable backdrop.
                    sprites[8].load(GameCanvas.readResourceChunk(new StringBuffer().append("/1").append(stage).append(".dd").toString(), 1), 0);
                    sprites[8].addLayer(0, 0, -1, -1);
                    sprites[8].build();
                    sprites[0] = new Sprite();
                    sprites[0].load(GameCanvas.readResourceChunk(new StringBuffer().append("/1").append(stage).append(".dd").toString(), 3), 0);
                    sprites[0].addLayer(0, 0, -1, -1);
                    sprites[0].build();
                }
                break;
            case 3:
                sprites[1] = new Sprite();
                // World 0 takes its world sprite from chunk 0 of its file; other worlds take chunk
                // 1.
                if (world == 0) {
                    sprites[1].load(GameCanvas.readResourceChunk(new StringBuffer().append("/0").append(world).append(".dd").toString(), 0), 0);
                    break;
                }
                sprites[1].load(GameCanvas.readResourceChunk(new StringBuffer().append("/0").append(world).append(".dd").toString(), 1), 0);
                break;
            case 4:
                sprites[2] = new Sprite();
                // sprites[2] gets two layers. reelsActor is animated from its frame 53 and
                // leverActor from frame 0; both are reused by drawStatus.
                sprites[2].load(GameCanvas.readResourceChunk("/06.dd", 0), 0);
                sprites[2].addLayer(0, 0, -1, -1);
                sprites[2].addLayer(1, 0, -1, -1);
                sprites[2].build();
                reelsActor = new AnimSprite(sprites[2], 53, 3, null);
                leverActor = new AnimSprite(sprites[2], 0, 1, null);
                break;
            case 5:
                sprites[3] = new Sprite();
                sprites[3].load(GameCanvas.readResourceChunk("/06.dd", 2), 0);
                sprites[3].addLayer(0, 0, -1, -1);
                sprites[3].build();
                bonusActor = new AnimSprite();
                bonusActor.anim = sprites[3];
                break;
            case 6:
                sprites[4] = new Sprite();
                // World 0 takes its background from chunk 0 of "/01.dd", the same file world 1
                // uses.
                if (world == 0) {
                    sprites[4].load(GameCanvas.readResourceChunk("/01.dd", 0), 0);
                } else {
                    sprites[4].load(GameCanvas.readResourceChunk(new StringBuffer().append("/0").append(world).append(".dd").toString(), 0), 0);
                }
                sprites[4].addLayer(0, 0, -1, -1);
                sprites[4].build();
                // World 3 gets an extra layer, sprites[9], which drawBackground paints over the
                // background.
                if (world == 3) {
                    sprites[9] = new Sprite();
                    sprites[9].load(GameCanvas.readResourceChunk("/03.dd", 2), 0);
                    sprites[9].addLayer(0, 0, -1, -1);
                    sprites[9].build();
                }
                break;
            case 7:
                if (stage >= 0) {
                    sprites[5] = new Sprite();
                    sprites[5].load(GameCanvas.readResourceChunk(new StringBuffer().append("/1").append(stage).append(".dd").toString(), 0), 0);
                    sprites[5].addLayer(0, 0, -1, -1);
                    sprites[5].build();
                    sprites[10] = new Sprite();
                    sprites[10].load(GameCanvas.readResourceChunk("/06.dd", 6), 0);
                    sprites[10].addLayer(0, 0, -1, -1);
                    sprites[10].build();
                    // stageIndex is only set here, so it stays -1 when stage < 0.
                    stageIndex = stage;
                }
                break;
            case 8:
                if (stage >= 0) {
                    sprites[6] = new Sprite();
                    sprites[6].load(GameCanvas.readResourceChunk(new StringBuffer().append("/1").append(stage).append(".dd").toString(), 2), 0);
                    sprites[6].addLayer(0, 0, -1, -1);
                    sprites[6].build();
                    sprites[11] = new Sprite();
                    // The window sprite and panelHeight depend on how many pay lines the stage
                    // offers.
                    if (reelCount > 1) {
                        panelHeight = 69;
                        sprites[11].load(GameCanvas.readResourceChunk("/06.dd", 7), 0);
                    } else {
                        panelHeight = 47;
                        sprites[11].load(GameCanvas.readResourceChunk("/06.dd", 8), 0);
                    }
                    sprites[11].addLayer(0, 0, -1, -1);
                    sprites[11].build();
                }
                break;
            case 9:
                // Sound players are loaded here. A real stage prefetches track 10; the bonus-mode
                // path prefetches track 4.
                GameCanvas.soundManager.loadPlayers(1);
                if (stage >= 0) {
                    GameCanvas.soundManager.setPrefetchTrack(10);
                    sprites[7] = new Sprite();
                    sprites[7].load(GameCanvas.readResourceChunk("/06.dd", 4), 0);
                    sprites[7].addLayer(0, 0, -1, -1);
                    sprites[7].build();
                    sprites[12] = new Sprite();
                    sprites[12].load(GameCanvas.readResourceChunk("/06.dd", 1), 0);
                    sprites[12].addLayer(0, 0, -1, -1);
                    sprites[12].build();
                    playerActor = new AnimSprite();
                    playerActor.anim = sprites[5];
                    // Rests the machine above the bottom edge: 204 minus the machine height, plus
                    // 50, minus the button-panel height. For example, heights 150 and 40 give y =
                    // 204 - 150 + 50 - 40 = 64.
                    playerActor.y = 204 - sprites[5].frameHeight(0) + 50 - sprites[10].frameHeight(5);
                    // bonusActor sits at the stage's spriteX/spriteY offset from the machine.
                    bonusActor.setPosition(playerActor.x + spriteX, playerActor.y + spriteY);
                } else {
                    GameCanvas.soundManager.setPrefetchTrack(4);
                }
                musicTrack = 10;
                activeLines = 1;
                // A new visit starts with 50 credits and no bet; the resume path below may
                // overwrite these.
                credits = 50;
                displayCredits = credits;
                spinsSinceWin = 0;
                spinLevel = 0;
                // Fills the reels grid from the strips; it needs symbolSets from loadStageData and
                // reels from step 1.
                shuffleReels();
                hudActors = new AnimSprite[5];
                // Each hud field sits at its reelLayout point, raised by 50, and draws digits from
                // sprites[7].
                for (int i = 0; i < 5; i++) {
                    if (hudActors[i] == null) {
                        hudActors[i] = new AnimSprite();
                    }
                    hudActors[i].setPosition(reelLayout[i][0], reelLayout[i][1] - 50);
                    hudActors[i].anim = sprites[7];
                }
                reelsActor.setAnim(0);
                leverActor.setAnim(1);
                phase = 1;
                resultState = 0;
                // Outside bonus mode the music track is prefetched now; state 100 prefetches it
                // again at frame 5.
                if (!GameCanvas.bonusMode) {
                    GameCanvas.soundManager.setPrefetchTrack(musicTrack);
                }
                if (stage >= 0) {
                    // The starting jackpot uses the same formula as scoreFor at maximum bet. For
                    // example, weight 4 and maxSpin 5 give 20 * 20 * 3 = 1200.
                    pot = weights[specialLine][0] * maxSpin * (weights[specialLine][0] * maxSpin) * 3;
                    // The machine starts 135 pixels to the left; state 124 or toggleSlide moves it
                    // back in.
                    playerActor.x -= 135;
                    scoreDelta = 6;
                    pendingBonus = -1;
                    missCount = 0;
                    // The first game shows message 15 and the second message 8. After that the
                    // roll gives 15 half the time, 8 for rolls 50..89, and nothing otherwise.
                    if (GameCanvas.gameCount == 1) {
                        pendingMessage = 15;
                        GameCanvas.gameCount++;
                    } else if (GameCanvas.gameCount == 2) {
                        pendingMessage = 8;
                        GameCanvas.gameCount++;
                    } else {
                        randomRoll = randomRange(0, 99);
                        if (randomRoll < 50) {
                            pendingMessage = 15;
                        } else if (randomRoll < 90) {
                            pendingMessage = 8;
                        }
                    }
                    // Resuming a saved stage. persistStage(false) runs first, then the machine is
                    // placed at x 0 in phase 0, and the flags left in the fields decide which
                    // state resumes.
                    if (GameCanvas.startLevelPending) {
                        GameCanvas.persistStage(false);
                        playerActor.x = 0;
                        // credits is reset from displayCredits, which includes the stake. The
                        // stake is then recomputed from spinLevel and holdLevel and taken again
                        // below.
                        credits = displayCredits;
                        payout = rollResult;
                        phase = 0;
                        // If the world was already finished, the intro dialog is not shown again.
                        if (firstLap) {
                            introPending = false;
                        }
                        phaseStep = 0;
                        // Continuing means starting a fresh round: bet, holds and bonus are
                        // cleared, every column is released, the reels are reshuffled, and state
                        // 124 slides the machine in.
                        if (GameCanvas.continueFlag) {
                            playerActor.x -= 135;
                            phase = 1;
                            phaseStep = 1;
                            rolled = false;
                            bonusKind = 0;
                            bonusState = 0;
                            holdLevel = 0;
                            payout = 0;
                            spinLevel = 0;
                            activeLines = 1;
                            for (int i = 0; i < 3; i++) {
                                reelLocked[i] = true;
                            }
                            shuffleReels();
                            setState(124);
                        } else {
                            if (holdLevel > 0) {
                                payoutStep = spinLevel * (holdLevel * 2);
                            } else {
                                payoutStep = spinLevel;
                            }
                            credits -= payoutStep;
                            // A bonus in progress shows its progress banner straight away.
                            if (bonusKind > 0 && bonusState > 0) {
                                resultState = 1;
                            }
                            // If the reels were already rolled, state 106 resumes. frame is set
                            // after setState, so the first paint sees 2; 106 then skips its
                            // frame-1 shuffle and pot growth and, because rolled is cleared here,
                            // only repaints the background and replays the stop on the saved
                            // reels.
                            if (rolled) {
                                setState(106);
                                frame = 1;
                                rolled = false;
                                needRedrawFlag = true;
                            } else {
                                // Otherwise input is locked for a moment and the idle state takes
                                // over.
                                GameCanvas.setInputLock(250);
                                setState(100);
                            }
                        }
                    }
                    // A level that has just begun goes straight to the slide-in state 124 with
                    // phaseStep 1.
                    if (GameCanvas.levelBegun) {
                        phaseStep = 1;
                        setState(124);
                    }
                } else {
                    // Bonus-mode path: counts the stages of this world already starred, which
                    // later gates free advancement in phase 1.
                    stagesBought = 0;
                    firstLap = false;
                    for (int i = 0; i < lastStage; i++) {
                        if (GameCanvas.levelStars[worldIndex][i] == 1) {
                            hitCount++;
                        }
                    }
                    GameCanvas.setInputLock(250);
                    setState(100);
                }
                // Selects the frames of sprites[1] for the current stage: stage index n uses
                // frames 3n to 3n + 2, so index 1 uses frames 3 to 5.
                sprites[1].addLayer(0, (lastStage - stagesRemaining) * 3, (lastStage - stagesRemaining) * 3 + 2, -1);
                interruptRequested = false;
                break;
            default:
                break;
        }
        GameCanvas.gcAndPause();
    }

    /**
     * Reads one stage record and one world record from "/out.bin". The file starts with a stage
     * count byte and a world count byte, then a 16-bit offset for each stage and each world. Each
     * record starts at its offset counted from the end of those tables. The caller's try block
     * catches any exception here.
     */
    private void loadStageData(int stageNo, int worldNo) throws Exception {
        InputStream inputstream;
        int stageCountValue = (inputstream = getClass().getResourceAsStream("/out.bin")).read();
        int worldCountValue = inputstream.read();
        // The offset tables size the later skips; only the chosen stage and world records are
        // read.
        int[] stageOffsets = new int[stageCountValue];
        int[] worldOffsets = new int[worldCountValue];
        for (int k = 0; k < stageCountValue; k++) {
            // Little-endian 16-bit value: low byte first. For example, bytes 0x34, 0x12 give
            // 0x1234.
            stageOffsets[k] = inputstream.read() & 0xff | inputstream.read() << 8 & 0xff00;
        }
        for (int k = 0; k < worldCountValue; k++) {
            worldOffsets[k] = inputstream.read() & 0xff | inputstream.read() << 8 & 0xff00;
        }
        // skip is relative to the current position, just after the offset tables, so offsets are
        // measured from there.
        inputstream.skip(stageOffsets[stageNo]);
        // Seventeen header bytes follow: flags, geometry, the pot, and the two frame bases.
        byte[] header = new byte[17];
        for (int idx = 0; idx < header.length; idx++) {
            header[idx] = (byte) inputstream.read();
        }
        reelEnabled = header[0];
        maxSpin = header[1];
        reelCount = header[2];
        wildSymbol = header[3];
        reelSpacingX = header[4];
        reelOffsetY = header[5];
        rowSpacing = header[6];
        columnSpacing = header[7];
        // Signed header bytes are biased by 126, so the stored range -128..127 maps to -2..253
        // pixels.
        spriteX = header[8] + 126;
        spriteY = header[9] + 126;
        panelX = header[10] + 126;
        panelY = header[11] + 126;
        // The starting pot is a 16-bit little-endian value in bytes 12 and 13.
        pot = header[12] & 0xff;
        pot |= header[13] << 8 & 0xff00;
        spriteBase = header[14];
        spriteStep = header[15];
        // Five hud positions follow as ten biased x/y bytes.
        reelLayout = new short[5][2];
        byte[] layoutBytes = new byte[10];
        for (int idx = 0; idx < layoutBytes.length; idx++) {
            layoutBytes[idx] = (byte) inputstream.read();
        }
        for (int idx = 0; idx < 5; idx++) {
            reelLayout[idx][0] = (short) (layoutBytes[idx * 2] + 126);
            reelLayout[idx][1] = (short) (layoutBytes[idx * 2 + 1] + 126);
        }
        int symbolRows;
        // A count byte, then three signed bytes per strip position (one per column).
        byte[] symbolBytes = new byte[(symbolRows = inputstream.read()) * 3];
        symbolSets = new short[symbolRows][3];
        for (int idx = 0; idx < symbolBytes.length; idx++) {
            symbolBytes[idx] = (byte) inputstream.read();
        }
        int pos = 0;
        for (int idx = 0; idx < symbolRows; idx++) {
            for (int col = 0; col < 3; col++) {
                symbolSets[idx][col] = symbolBytes[pos++];
            }
        }
        // Rule rows: a count byte, then four signed bytes each; negative symbol entries act as
        // wildcards in findRule.
        slotCount = inputstream.read();
        byte[] ruleBytes = new byte[slotCount * 4];
        ruleTable = new short[slotCount][4];
        for (int idx = 0; idx < ruleBytes.length; idx++) {
            ruleBytes[idx] = (byte) inputstream.read();
        }
        pos = 0;
        for (int idx = 0; idx < slotCount; idx++) {
            for (int col = 0; col < 4; col++) {
                ruleTable[idx][col] = ruleBytes[pos++];
            }
        }
        int nextRows;
        // Cursor neighbour rows: a count byte, then four signed bytes each; negative entries mean
        // no move.
        byte[] nextBytes = new byte[(nextRows = inputstream.read()) * 4];
        nextState = new short[nextRows][4];
        for (int idx = 0; idx < nextBytes.length; idx++) {
            nextBytes[idx] = (byte) inputstream.read();
        }
        pos = 0;
        for (int idx = 0; idx < nextRows; idx++) {
            for (int col = 0; col < 4; col++) {
                nextState[idx][col] = nextBytes[pos++];
            }
        }
        short weightRows;
        // Weight rows: a count byte, then three little-endian 16-bit values each.
        byte[] weightBytes = new byte[(weightRows = (short) inputstream.read()) * 6];
        for (int idx = 0; idx < weightBytes.length; idx++) {
            weightBytes[idx] = (byte) inputstream.read();
        }
        weights = new int[weightRows][3];
        pos = 0;
        for (int idx = 0; idx < weightRows; idx++) {
            weights[idx][0] = weightBytes[pos++] & 0xff;
            weights[idx][0] |= weightBytes[pos++] << 8 & 0xff00;
            weights[idx][1] = weightBytes[pos++] & 0xff;
            weights[idx][1] |= weightBytes[pos++] << 8 & 0xff00;
            weights[idx][2] = weightBytes[pos++] & 0xff;
            weights[idx][2] |= weightBytes[pos++] << 8 & 0xff00;
        }
        // Last byte of the stage record: the jackpot combination id.
        specialLine = (short) inputstream.read();
        int skipLen;
        // This assumes each stage record ends exactly where the next one starts, and the last
        // stage record where world 0's starts; the skip then lands on the chosen world record. For
        // example, the next stage at 200 and world 2 at 900 gives a skip of 700.
        if (stageNo == stageCountValue - 1) {
            skipLen = worldOffsets[worldNo] - worldOffsets[0];
        } else {
            skipLen = worldOffsets[worldNo] - stageOffsets[stageNo + 1];
        }
        inputstream.skip(skipLen);
        byte[] stageBytes = new byte[6];
        for (int idx = 0; idx < stageBytes.length; idx++) {
            stageBytes[idx] = (byte) inputstream.read();
        }
        // World header: stage count, frame y of the world sprite, and the biased position of
        // cursor spot 30.
        stageSize = stageBytes[0];
        skipOffset = stageBytes[2];
        fixedX = stageBytes[3] + 126;
        fixedY = stageBytes[4] + 126;
        payoutTable = new int[stageSize];
        byte[] payoutBytes = new byte[stageSize * 9];
        for (int idx = 0; idx < payoutBytes.length; idx++) {
            payoutBytes[idx] = (byte) inputstream.read();
        }
        pos = 0;
        // Each stage entry is nine bytes; its cost is the little-endian 16-bit value at bytes 6
        // and 7, and the rest is passed over.
        for (int idx = 0; idx < stageSize; idx++) {
            pos += 6;
            payoutTable[idx] = payoutBytes[pos++] & 0xff;
            payoutTable[idx] |= payoutBytes[pos++] << 8 & 0xff00;
            pos++;
        }
        inputstream.close();
        GameCanvas.gcAndPause();
    }

    /**
     * Flips phase and restarts the frame count. Going from 0 to 1 moves the machine to x -150 and
     * prefetches track 3; going from 1 to 0 moves it back to x 0. phaseStep is reset to 0 in both
     * cases.
     */
    final void toggleSlide() {
        frame = 0;
        switch (phase) {
            case 0:
                playerActor.x = -150;
                GameCanvas.soundManager.setPrefetchTrack(3);
                phaseStep = 0;
                phase = 1;
                return;
            case 1:
                playerActor.x = 0;
                phaseStep = 0;
                phase = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Created only once, bufferHeight (183) tall. Later stages reuse the first buffer even if
     * spriteX differs.
     */
    private void createBuffer() {
        if (bufferImage == null) {
            bufferImage = Image.createImage(spriteX + 14, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
    }

    // Renders the whole machine into the off-screen buffer.
    private void drawPlayfield() {
        // The buffer is 204 - bufferHeight pixels shorter than the screen, so machine y values are
        // shifted up by that amount. With bufferHeight 183 and playerActor.y 64, j is 43.
        int j = playerActor.y - (204 - bufferHeight);
        // Same lazy cache as drawBackground, so whichever runs first builds it.
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(176, 204);
            backgroundGraphics = backgroundImage.getGraphics();
            sprites[4].drawFrame(backgroundGraphics, 0, 72, 0, 0, 0, 0);
            if (worldIndex == 3) {
                sprites[9].drawFrame(backgroundGraphics, 0, 72, 0, 0, 0, 0);
            }
            sprites[1].drawFrame(backgroundGraphics, lastStage - stagesRemaining, 72, skipOffset, 0, 0, 0);
        }
        // Drawn at bufferHeight - 204 (-21) so the background's bottom edge lines up with the
        // buffer's.
        bufferGraphics.drawImage(backgroundImage, 0, bufferHeight - 204, 0);
        for (int l1 = 0; l1 < 3; l1++) {
            sprites[11].drawFrame(bufferGraphics, 0, columnSpacing * l1 + stageOffsetX[stageIndex], stageOffsetY[stageIndex] + j, 0, 0, 0);
        }
        // Draw order: reel windows, then the multi-line frame, symbols, button panel, machine
        // body, stage marker, the single-line frame in front, panel overlay, line lamps, hold
        // overlays, and bonusActor.
        if (reelCount > 1) {
            if (stageIndex == 2) {
                for (int k1 = 8; k1 < 13; k1++) {
                    playerActor.anim.drawFrame(bufferGraphics, k1, 0, j, 0, 0, 0);
                }
                playerActor.anim.drawFrame(bufferGraphics, 1, 0, j, 0, 0, 0);
            } else {
                playerActor.anim.drawFrame(bufferGraphics, 1, 0, j, 0, 0, 0);
            }
        }
        for (int l1 = 0; l1 < 3; l1++) {
            // Three loops draw columns 0, 1 and 2, each three rows deep.
            sprites[6].drawFrame(bufferGraphics, reels[l1][0], reelSpacingX, reelOffsetY + l1 * rowSpacing + j, 0, 0, 0);
        }
        for (int l1 = 0; l1 < 3; l1++) {
            sprites[6].drawFrame(bufferGraphics, reels[l1][1], reelSpacingX + columnSpacing, reelOffsetY + l1 * rowSpacing + j, 0, 0, 0);
        }
        for (int l1 = 0; l1 < 3; l1++) {
            sprites[6].drawFrame(bufferGraphics, reels[l1][2], reelSpacingX + columnSpacing * 2, reelOffsetY + l1 * rowSpacing + j, 0, 0, 0);
        }
        sprites[10].drawFrame(bufferGraphics, 0, reelShift[GameCanvas.selectedLevel], bufferHeight - sprites[10].frameHeight(5), 0, 0, 0);
        playerActor.anim.drawFrame(bufferGraphics, 0, 0, j, 0, 0, 0);
        if (stageMarkers[stageIndex][0] > 0) {
            sprites[0].drawFrame(bufferGraphics, 0, stageMarkers[stageIndex][0], stageMarkers[stageIndex][1] + j, 0, 0, 0);
        }
        if (reelCount == 1) {
            playerActor.anim.drawFrame(bufferGraphics, 1, 0, j, 0, 0, 0);
        }
        sprites[10].drawFrame(bufferGraphics, spriteBase, reelShift[GameCanvas.selectedLevel], bufferHeight - sprites[10].frameHeight(5), 0, 0, 0);
        // Line lamps blink on alternate frames while no bet is placed and stay on once a bet
        // exists.
        if (spinLevel == 0 && frame % 2 == 0 || spinLevel > 0) {
            for (int i2 = 1; i2 <= 5; i2++) {
                if (lineActive[i2 - 1]) {
                    playerActor.anim.drawFrame(bufferGraphics, spriteStep + i2 - 1, 0, j, 0, 0, 0);
                }
            }
        }
        // Held columns get the spriteStep - 1 overlay, but only on stages that allow holds.
        for (int l1 = 0; l1 < 3; l1++) {
            if (!reelLocked[l1] && reelEnabled == 1) {
                playerActor.anim.drawFrame(bufferGraphics, spriteStep - 1, columnSpacing * l1, j, 0, 0, 0);
            }
        }
        sprites[3].drawFrame(bufferGraphics, 1, spriteX, j + spriteY, 0, 0, 0);
    }

    // Restores the area under the cursor.
    private void drawSelector(Graphics g) {
        int i;
        int l;
        // Finds the cursor's screen position: spot 30 is fixed, spot 20 follows bonusActor, and
        // buttons read their offset from button frame spriteBase + 1 + 2 * cursorPosition. For
        // example, spriteBase 10 and cursor 2 give frame 15. Button y includes pressFrames * 4 for
        // the pressed look.
        if (cursorPosition == 30) {
            i = fixedX;
            l = fixedY;
        } else if (cursorPosition == 20) {
            i = playerActor.x + spriteX;
            l = playerActor.y + spriteY;
        } else {
            i = playerActor.x + sprites[10].offsetX(spriteBase + 1 + (cursorPosition << 1), 0) + 1 + reelShift[GameCanvas.selectedLevel];
            l = 204 - sprites[10].frameHeight(5) + sprites[10].offsetY(spriteBase + 1 + (cursorPosition << 1), 0) + pressFrames * 4 + 6;
        }
        // Clips to the cursor sprite's size, offset by (4, -1).
        GameCanvas.clipTo(g, i + 4, l - 1, sprites[3].frameWidth(0), sprites[3].frameHeight(0));
        // Spots 20 and 30 are repainted from the background; spot 20 also gets bonusActor's frame
        // 1 back.
        if (cursorPosition == 30 || cursorPosition == 20) {
            drawBackground(g);
            if (cursorPosition == 20) {
                sprites[3].drawFrame(g, 1, playerActor.x + spriteX, playerActor.y + spriteY, 0, 0, 0);
            }
        }
        // For button spots, the machine buffer is drawn again under the clip and the lamps are
        // redrawn.
        if (cursorPosition != 30) {
            g.drawImage(bufferImage, playerActor.x, 204 - bufferHeight, 0);
            // Clearing these two flags only dims the bet lamps for this draw; updateButtons
            // recomputes them at the next paint in phase 0.
            if (pressFrames == 0 && frame % 2 == 0 || pressFrames > 0 && frame % 2 == 1) {
                actionReady[0] = false;
                actionReady[1] = false;
            }
            drawLights(g);
        }
        GameCanvas.clipTo(g, 0, 0, 176, 204);
    }

    /**
     * Called once per frame. It increments frame, refreshes button flags, runs the current state's
     * branch, then handles a banner redraw and menu requests. States: 90 menu, 97 paytable, 100
     * idle machine, 102 stage bought, 105–107 spin/stop/count-up, 108–109 purchase dialogs,
     * 110–112 bonus, 115 loss, 116 world finished, 124 slide-in, 125 spin start, 126 out of
     * credits, 127 and 129 saving, 128 nudge, 130 menu return.
     */
    final void paint(Graphics g) {
        // A pending interrupt already marks the overlay, so this frame's drawing repaints the
        // corners.
        if (interruptRequested) {
            overlayShown = true;
        }
        // Incremented first, so the first paint after setState sees frame 1.
        frame++;
        // The button pressed on the previous frame is released: drawSelector repaints under it
        // before pressFrames returns to 0.
        if (pressFrames > 0) {
            drawSelector(g);
            pressFrames = 0;
        }
        // The state at entry is kept in i, so the redraw check after the switch refers to it even
        // if the state changed during the frame.
        int i = state;
        // Button flags are refreshed before any input handling in phase 0, and in phase 1 only
        // while phaseStep is 1.
        if (phase == 0 || phase == 1 && phaseStep == 1) {
            updateButtons();
        }
        switch (state) {
            // Menu state. Input and the menu are handled every frame; the corners and the label
            // are redrawn only on frame 1 or when a redraw is requested.
            case 90:
                {
                    GameCanvas.soundManager.stopCurrent();
                    g.setColor(0);
                    if (frame == 1) {
                        GameCanvas.needsRedraw = true;
                    }
                    // Menu 4 is used when opened from the paytable or in phase 1, menu 1
                    // otherwise.
                    if (previousState != 97 && phase != 1) {
                        GameCanvas.menuCursor = GameCanvas.handleMenuInput(1, GameCanvas.menuCursor, 0, frame);
                        GameCanvas.drawMenu(g, 1, GameCanvas.menuCursor, 88, 102, GameCanvas.fontSprite, 128, 0);
                    } else {
                        GameCanvas.menuCursor = GameCanvas.handleMenuInput(4, GameCanvas.menuCursor, 0, frame);
                        GameCanvas.drawMenu(g, 4, GameCanvas.menuCursor, 88, 102, GameCanvas.fontSprite, 128, 0);
                    }
                    if (frame != 1 && !needRedrawFlag) {
                        break;
                    }
                    // Returning from the paytable repaints the corners from the paytable backdrop;
                    // otherwise the background and the machine buffer are used.
                    if (previousState == 97) {
                        GameCanvas.clipTo(g, 156, 190, 20, 14);
                        sprites[8].drawFrame(g, 0, 89, 100, 0, 0, 0);
                        GameCanvas.clipTo(g, 0, 0, 176, 204);
                        GameCanvas.clipTo(g, 0, 190, 20, 14);
                        sprites[8].drawFrame(g, 0, 89, 100, 0, 0, 0);
                        GameCanvas.clipTo(g, 0, 0, 176, 204);
                    } else {
                        GameCanvas.clipTo(g, 156, 190, 20, 14);
                        drawBackground(g);
                        GameCanvas.clipTo(g, 0, 0, 176, 204);
                        GameCanvas.clipTo(g, 0, 190, 20, 14);
                        drawBackground(g);
                        g.drawImage(bufferImage, playerActor.x, 204 - bufferHeight, 0);
                        GameCanvas.clipTo(g, 0, 0, 176, 204);
                    }
                    GameCanvas.uiSprite.drawFrame(g, 19, 5, 190, 0, 0, 0);
                    break;
                }
            // Paytable state. It draws everything on frame 1 or when a redraw is requested, then
            // changes betLevel on key input and repaints only the payout column.
            case 97:
                {
                    // Message 8 is dropped when the paytable opens.
                    if (pendingMessage == 8) {
                        pendingMessage = 0;
                    }
                    if (frame == 1 || needRedrawFlag) {
                        sprites[8].drawFrame(g, 0, 89, 100, 0, 0, 0);
                        sprites[0].drawFrame(g, 0, stageMarkers[stageIndex][2], stageMarkers[stageIndex][3], 0, 0, 0);
                        sprites[7].drawText(g, GameCanvas.formatNumber(pot, 10, -1, 0), panelX, panelY, 8);
                        drawPayouts(g, GameCanvas.selectedLevel);
                        GameCanvas.paytableSprite.drawFrame(g, 0, panelX - 47, panelY - 19, 0, 0, 0);
                        GameCanvas.fontSprite.drawLayer(g, 0, 28, stageCenters[stageIndex][0] - 20, stageCenters[stageIndex][1] - 4, 0);
                        GameCanvas.fontSprite.drawLayer(g, 0, 30, stageCenters[stageIndex][0] + 12, stageCenters[stageIndex][1] - 4, 0);
                        GameCanvas.uiSprite.drawFrame(g, 15, 159, 190, 0, 0, 0);
                        GameCanvas.uiSprite.drawFrame(g, 0, 5, 190, 0, 0, 0);
                    }
                    // Draws a roll and discards it, so the generator advances every frame the
                    // table is open.
                    randomRange(0, 99);
                    boolean betChanged = false;
                    // One key pair lowers the bet and another raises it, both wrapping; for
                    // example, with maxSpin 5, 5 goes to 1 and 1 goes to 5. Another key group
                    // returns to returnState at savedFrame, and key bit 0x8000 opens the menu.
                    if ((GameCanvas.keyState & 0x1000) == 0 && (GameCanvas.keyState & 0x10) == 0) {
                        if ((GameCanvas.keyState & 0x2000) == 0 && (GameCanvas.keyState & 0x40) == 0) {
                            if ((GameCanvas.keyState & 0x20) == 0 && (GameCanvas.keyState & 0x40000) == 0 && (GameCanvas.keyState & 0x10000) == 0
                                    && (GameCanvas.keyState & 0x4000) == 0) {
                                if ((GameCanvas.keyState & 0x8000) != 0) {
                                    overlayShown = true;
                                    previousState = state;
                                    GameCanvas.menuCursor = 0;
                                    setState(90);
                                }
                            } else {
                                needRedrawFlag = true;
                                setState(returnState);
                                frame = savedFrame;
                            }
                        } else {
                            if (betLevel < maxSpin) {
                                betLevel++;
                            } else {
                                betLevel = 1;
                            }
                            betChanged = true;
                        }
                    } else {
                        if (betLevel > 1) {
                            betLevel--;
                        } else {
                            betLevel = maxSpin;
                        }
                        betChanged = true;
                    }
                    // Only the column holding the bet and the payouts is repainted; its rectangle
                    // depends on the selectedLevel layout.
                    if (betChanged) {
                        int clipX = 0;
                        int clipY = 0;
                        int clipW = 0;
                        int clipH = 0;
                        switch (GameCanvas.selectedLevel) {
                            case 0:
                            case 1:
                                clipX = 65;
                                clipY = 48;
                                clipW = 41;
                                clipH = 140;
                                break;
                            case 2:
                                clipX = 70;
                                clipY = 40;
                                clipW = 28;
                                clipH = 150;
                                break;
                            default:
                                break;
                        }
                        GameCanvas.clipTo(g, clipX, clipY, clipW, clipH);
                        sprites[8].drawFrame(g, 0, 89, 100, 0, 0, 0);
                        GameCanvas.fontSprite.drawLayer(g, 0, 28, stageCenters[stageIndex][0] - 20, stageCenters[stageIndex][1] - 4, 0);
                        GameCanvas.fontSprite.drawLayer(g, 0, 30, stageCenters[stageIndex][0] + 12, stageCenters[stageIndex][1] - 4, 0);
                        drawPayouts(g, GameCanvas.selectedLevel);
                        GameCanvas.clipTo(g, 0, 0, 176, 204);
                    }
                    break;
                }
            // Idle machine state: takes bets, holds, cursor moves and spins in phase 0, and stage
            // purchases in phase 1.
            case 100:
                {
                    // Cleared on entry so the resume logic in enterStage acts only once.
                    GameCanvas.startLevelPending = false;
                    // On the first frame a new roll is drawn and, in phase 0, the machine buffer
                    // is rebuilt.
                    if (frame == 1) {
                        randomRoll = randomRange(0, 99);
                        if (phase == 0) {
                            drawPlayfield();
                        }
                    }
                    boolean slideRequested = false;
                    // The credits shown include the stake already taken.
                    displayCredits = credits + payoutStep;
                    // While countdown is non-zero, a max-bet press is still adding bet steps and
                    // keys are not read; see the else branch below.
                    if (countdown == 0) {
                        // Clearing keyState here makes the key checks below do nothing; the
                        // bankrupt check after the switch then leaves for state 126.
                        if (bankrupt) {
                            GameCanvas.keyState = 0;
                        }
                        // Key bit 0x10000 slides the view outside bonus mode; in bonus mode it
                        // leaves to screen 8 after drawing a loading bar.
                        if ((GameCanvas.keyState & 0x10000) != 0) {
                            if (!GameCanvas.bonusMode) {
                                slideRequested = true;
                            } else {
                                GameCanvas.stateTimer = 0;
                                GameCanvas.drawLoadingBar(g, 0, 165);
                                GameCanvas.setScreen(8);
                            }
                        } else if ((GameCanvas.keyState & 0x80000) != 0) {
                            if (!GameCanvas.bonusMode) {
                                slideRequested = true;
                            }
                        } else if ((GameCanvas.keyState & 0x40000) != 0) {
                            // The paytable opens only from phase 0, starting at the current bet or
                            // at 1.
                            if (phase == 0) {
                                drawSelector(g);
                                returnState = state;
                                savedFrame = frame;
                                betLevel = spinLevel;
                                if (betLevel == 0) {
                                    betLevel = 1;
                                }
                                setState(97);
                            }
                        } else if ((GameCanvas.keyState & 0x8000) != 0) {
                            if (!GameCanvas.bonusMode) {
                                returnState = state;
                                savedFrame = frame;
                                previousState = state;
                                GameCanvas.menuCursor = 0;
                                overlayShown = true;
                                setState(90);
                                drawSelector(g);
                            }
                        } else if ((GameCanvas.keyState & 0x400) == 0 && (GameCanvas.keyState & 4) == 0) {
                            if ((GameCanvas.keyState & 0x800) == 0 && (GameCanvas.keyState & 0x100) == 0) {
                                if ((GameCanvas.keyState & 0x1000) == 0 && (GameCanvas.keyState & 0x10) == 0) {
                                    if ((GameCanvas.keyState & 0x2000) == 0 && (GameCanvas.keyState & 0x40) == 0) {
                                        if ((GameCanvas.keyState & 0x4000) == 0 && (GameCanvas.keyState & 0x20) == 0) {
                                            // Key bit 0x80 arms resetReelsFlag when every level is
                                            // unlocked.
                                            if ((GameCanvas.keyState & 0x80) != 0) {
                                                if (phase == 0 && GameCanvas.allUnlocked) {
                                                    resetReelsFlag = true;
                                                }
                                            } else if ((GameCanvas.keyState & 2) != 0) {
                                                if (phase == 0) {
                                                    if (spinLevel == 0 && actionReady[0]) {
                                                        runAction(0, g, true);
                                                    }
                                                    drawSelector(g);
                                                    cursorPosition = 0;
                                                    updateButtons();
                                                    if (actionReady[2]) {
                                                        runAction(20, g, false);
                                                    }
                                                }
                                            } else if ((GameCanvas.keyState & 8) != 0 && phase == 0) {
                                                pendingExitFlag = true;
                                                if (spinLevel < maxSpin && actionReady[1]) {
                                                    runAction(1, g, true);
                                                }
                                                GameCanvas.setInputLock(countdown);
                                                drawSelector(g);
                                                cursorPosition = 1;
                                                updateButtons();
                                                if (actionReady[2]) {
                                                    runAction(20, g, false);
                                                }
                                            }
                                        } else if (phase == 1) {
                                            if (holdFlag == 0) {
                                                if (!firstLap && frame > 1) {
                                                    if (!GameCanvas.bonusMode && !introPending) {
                                                        pendingMessage = 0;
                                                        // Too few credits: below cost + 100, and either
                                                        // below the cost itself or not the final purchase.
                                                        // For example, with cost 200: 250 credits and more
                                                        // stages left goes to 109, 250 on the final purchase
                                                        // goes to 108, and 150 always goes to 109.
                                                        if (credits < payoutTable[lastStage - stagesRemaining] + 100
                                                                && (credits < payoutTable[lastStage - stagesRemaining] || stagesBought != lastStage - 1)) {
                                                            GameCanvas.soundManager.requestTrack(13);
                                                            setState(109);
                                                        } else {
                                                            setState(108);
                                                            GameCanvas.menuChoice = -1;
                                                            GameCanvas.menuCursor = 0;
                                                        }
                                                    } else if (introPending) {
                                                        introPending = false;
                                                        frame = 1;
                                                    } else if (frame > 30) {
                                                        frame = 1;
                                                    } else {
                                                        // Once every starred stage has been advanced past,
                                                        // the flag is set; while more starred stages remain,
                                                        // state 102 advances one for free.
                                                        if (hitCount <= stagesBought && GameCanvas.bonusMode && !bonusAwarded) {
                                                            bonusAwarded = true;
                                                        }
                                                        if (GameCanvas.levelStars[worldIndex][lastStage - stagesRemaining] == 1 && GameCanvas.bonusMode && hitCount > stagesBought) {
                                                            stagesBought++;
                                                            setState(102);
                                                        }
                                                    }
                                                }
                                            } else if (!GameCanvas.bonusMode) {
                                                slideRequested = true;
                                            }
                                        } else {
                                            // Confirm in phase 0 runs the action of the button
                                            // under the cursor; spots 20 and 30 have their own
                                            // cases in runAction.
                                            runAction(cursorPosition, g, true);
                                        }
                                    } else if (phase == 0) {
                                        // Buttons 2 and 5 jump to spot 20 when spinning is allowed
                                        // and to spot 30 otherwise; 20 moves to 30, 30 moves to 0,
                                        // and the rest use nextState column 1.
                                        if (cursorPosition != 2 && cursorPosition != 5) {
                                            if (cursorPosition == 20) {
                                                drawSelector(g);
                                                cursorPosition = 30;
                                            } else if (cursorPosition == 30) {
                                                drawSelector(g);
                                                cursorPosition = 0;
                                            } else if (nextState[cursorPosition][1] >= 0) {
                                                drawSelector(g);
                                                cursorPosition = nextState[cursorPosition][1];
                                            }
                                        } else if (!actionReady[2]) {
                                            drawSelector(g);
                                            cursorPosition = 30;
                                        } else {
                                            drawSelector(g);
                                            cursorPosition = 20;
                                        }
                                    } else {
                                        pendingMessage = 0;
                                        if (holdFlag > 0 && bonusState == 0) {
                                            holdFlag = 0;
                                            frame = 1;
                                        }
                                    }
                                } else if (phase == 0) {
                                    // Spot 20 goes to button 2, and spot 30 to 20 or 2 depending
                                    // on whether spinning is allowed. Button 0, and button 3 on
                                    // hold-enabled stages, go to spot 30; everything else uses
                                    // nextState column 3.
                                    if (cursorPosition == 20) {
                                        drawSelector(g);
                                        cursorPosition = 2;
                                    } else if (cursorPosition == 30) {
                                        drawSelector(g);
                                        if (!actionReady[2]) {
                                            cursorPosition = 2;
                                        } else {
                                            cursorPosition = 20;
                                        }
                                    } else if (cursorPosition != 0 && (cursorPosition != 3 || reelEnabled != 1)) {
                                        if (nextState[cursorPosition][3] >= 0) {
                                            drawSelector(g);
                                            cursorPosition = nextState[cursorPosition][3];
                                        }
                                    } else {
                                        drawSelector(g);
                                        cursorPosition = 30;
                                    }
                                } else {
                                    pendingMessage = 0;
                                    // In phase 1 this key sets holdFlag, which replaces the
                                    // purchase prompt with the held panel.
                                    if (holdFlag == 0 && !GameCanvas.bonusMode) {
                                        holdFlag = 1;
                                        frame = 1;
                                    }
                                }
                            } else if (phase == 0 && cursorPosition < 20 && nextState[cursorPosition][2] >= 0) {
                                drawSelector(g);
                                cursorPosition = nextState[cursorPosition][2];
                            }
                        } else if (phase == 0 && cursorPosition < 20 && nextState[cursorPosition][0] >= 0) {
                            drawSelector(g);
                            cursorPosition = nextState[cursorPosition][0];
                        }
                    } else {
                        // Countdown path: one bet step per frame. For example, max bet from
                        // spinLevel 1 with maxSpin 5 takes four frames. It stops early once
                        // another step is not affordable (actionReady[0] false).
                        runAction(0, g, false);
                        countdown--;
                        if (!actionReady[0]) {
                            countdown = 0;
                        }
                        // When the countdown ends after a max-bet press, the spin starts straight
                        // away.
                        if (pendingExitFlag && countdown == 0) {
                            pendingExitFlag = false;
                            runAction(20, g, false);
                        }
                    }
                    // Full phase 0 repaint on frame 1 or when requested. credits is capped at
                    // 99999 before the best score is updated.
                    if (phase == 0) {
                        if (frame == 1 || needRedrawFlag) {
                            if (credits > 99999) {
                                credits = 99999;
                            }
                            if (credits > bestScore) {
                                bestScore = credits;
                            }
                            drawBackground(g);
                            g.drawImage(bufferImage, playerActor.x, 204 - bufferHeight, 0);
                            drawResults(g);
                            if (!GameCanvas.bonusMode) {
                                drawCounter(g, 0);
                            }
                            drawPrizes(g);
                            needRedrawFlag = false;
                        }
                        // Counts idle frames while a bonus runs; the banner toggles only on the
                        // frame the count equals 100.
                        if (!GameCanvas.bonusMode && bonusState == 1) {
                            idleTicks++;
                        }
                        if (idleTicks == 100 && bonusState == 1) {
                            if (resultState == 1) {
                                resultState = 2;
                            } else {
                                resultState = 1;
                            }
                            drawResults(g);
                        }
                    } else if (frame == 1 || needRedrawFlag) {
                        drawBackground(g);
                        if (!GameCanvas.bonusMode) {
                            drawCounter(g, 0);
                        }
                    }
                    // Phase 1 overlays, shown while stages remain or in bonus mode.
                    if (phase == 1 && (stagesRemaining > 0 || GameCanvas.bonusMode)) {
                        // The intro dialog shows on a repaint frame. In bonus mode it needs a
                        // starred stage (hitCount > 0); otherwise it needs no bonus to be running.
                        if (GameCanvas.bonusMode && introPending && (frame == 1 || needRedrawFlag) && hitCount > 0
                                || !GameCanvas.bonusMode && introPending && (frame == 1 || needRedrawFlag) && bonusState == 0) {
                            GameCanvas.fontSprite.setPalette(1);
                            drawDialog(g, GameCanvas.textTable[242], 1, 30, GameCanvas.fontSprite, null, labelIds, true);
                            GameCanvas.fontSprite.setPalette(0);
                        } else {
                            if (frame == 30 && pendingMessage > 0) {
                                pendingMessage = 0;
                            }
                            // A running bonus shows the textTable[166] panel and forces holdFlag,
                            // which blocks purchases.
                            if (bonusState != 0) {
                                GameCanvas.drawPanel(g, 8, 162, 160, 28, 0);
                                GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[166], 88, 172, 3);
                                holdFlag = 1;
                            }
                            if (holdFlag == 0) {
                                // Bonus mode with every starred stage already advanced: between
                                // frames 4 and 19 it shows message 159 once the world is finished,
                                // or 160 otherwise.
                                if (hitCount <= stagesBought && GameCanvas.bonusMode) {
                                    if (!bonusAwarded) {
                                        if (firstLap) {
                                            if (frame < 20 && frame > 3) {
                                                GameCanvas.fontSprite.setPalette(1);
                                                drawDialog(g, GameCanvas.textTable[159], 1, 30, GameCanvas.fontSprite, null, labelIds, false);
                                                GameCanvas.fontSprite.setPalette(0);
                                            }
                                            if (frame == 1) {
                                                GameCanvas.soundManager.requestTrack(4);
                                            }
                                        } else if (frame < 20 && frame > 3) {
                                            GameCanvas.fontSprite.setPalette(1);
                                            drawDialog(g, GameCanvas.textTable[160], 1, 30, GameCanvas.fontSprite, null, labelIds, false);
                                            GameCanvas.fontSprite.setPalette(0);
                                        }
                                    }
                                } else {
                                    // Outside bonus mode the purchase prompt, with the current
                                    // stage's cost, is drawn only on frame 1 or a repaint, and not
                                    // after the world is finished. Bonus mode draws its own prompt
                                    // on those frames and erases it at frame 30.
                                    if (frame != 1 && !needRedrawFlag || GameCanvas.bonusMode || firstLap) {
                                        if (GameCanvas.bonusMode && (frame == 1 || needRedrawFlag)) {
                                            if (needRedrawFlag) {
                                                needRedrawFlag = false;
                                            }
                                            GameCanvas.drawPanel(g, 23, 186, 130, 17, 1);
                                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[210], 88, 194, 3);
                                        } else if (GameCanvas.bonusMode && frame == 30) {
                                            GameCanvas.clipTo(g, 22, 185, 132, 19);
                                            drawBackground(g);
                                            GameCanvas.clipTo(g, 0, 0, 176, 204);
                                        }
                                    } else {
                                        if (needRedrawFlag) {
                                            needRedrawFlag = false;
                                        }
                                        GameCanvas.drawPanel(g, 23, 186, 130, 17, 1);
                                        GameCanvas.formatTemplate(GameCanvas.textTable[246], GameCanvas.formatNumber(payoutTable[lastStage - stagesRemaining], 10, -1, 0), GameCanvas.formattedText, GameCanvas.formattedText);
                                        GameCanvas.titleSprite.drawText(g, GameCanvas.formattedText, 88, 194, 3);
                                    }
                                    if (!GameCanvas.bonusMode && (frame == 1 || needRedrawFlag)) {
                                        GameCanvas.uiSprite.drawFrame(g, 23, 2, 55, 0, 0, 0);
                                    }
                                }
                            } else {
                                // The held panel: text drawn once, with the uiSprite frame beside
                                // it alternating between 23 and 24 each frame.
                                if (frame == 1 || needRedrawFlag) {
                                    GameCanvas.drawPanel(g, 14, 42, 40, 40, 0);
                                    GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[161], 34, 53, 3);
                                    if (needRedrawFlag) {
                                        needRedrawFlag = false;
                                    }
                                }
                                GameCanvas.uiSprite.drawFrame(g, 23 + frame % 2, 2, 55, 0, 0, 0);
                            }
                        }
                    }
                    if (!GameCanvas.bonusMode) {
                        // With no bet placed, line lamps alternate between the lit indicator and a
                        // dimmer frame each frame.
                        if (spinLevel == 0) {
                            for (int l3 = 1; l3 <= 5; l3++) {
                                if (lineActive[l3 - 1]) {
                                    if (frame % 2 == 0) {
                                        playerActor.anim.drawFrame(g, spriteStep + l3 - 1, playerActor.x, playerActor.y, 0, 0, 0);
                                    } else if (stageIndex == 0) {
                                        playerActor.anim.drawFrame(g, 3, playerActor.x, playerActor.y, 0, 0, 0);
                                    } else {
                                        playerActor.anim.drawFrame(g, spriteStep + l3 - 1 + reelCount, playerActor.x, playerActor.y, 0, 0, 0);
                                    }
                                }
                            }
                        }
                        int l = frame;
                        // Hold hints. For each row where two columns match and the third column
                        // will spin, the two matching columns blink frames spriteStep - 1 and 10,
                        // but only if they are not already held. holdLevel -1 suppresses the
                        // hints.
                        if (reelEnabled == 1) {
                            for (int l4 = 0; l4 < 3; l4++) {
                                if (reels[l4][0] == reels[l4][1] && holdLevel >= 0 && reelLocked[2]) {
                                    if (l % 2 == 0) {
                                        if (reelLocked[0]) {
                                            playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x, playerActor.y, 0, 0, 0);
                                        }
                                        if (reelLocked[1]) {
                                            playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x + columnSpacing, playerActor.y, 0, 0, 0);
                                        }
                                    } else {
                                        if (reelLocked[0]) {
                                            playerActor.anim.drawFrame(g, 10, playerActor.x, playerActor.y, 0, 0, 0);
                                        }
                                        if (reelLocked[1]) {
                                            playerActor.anim.drawFrame(g, 10, playerActor.x + columnSpacing, playerActor.y, 0, 0, 0);
                                        }
                                    }
                                } else if (reels[l4][0] == reels[l4][2] && holdLevel >= 0 && reelLocked[1]) {
                                    if (l % 2 == 0) {
                                        if (reelLocked[0]) {
                                            playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x, playerActor.y, 0, 0, 0);
                                        }
                                        if (reelLocked[2]) {
                                            playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x + columnSpacing * 2, playerActor.y, 0, 0, 0);
                                        }
                                    } else {
                                        if (reelLocked[0]) {
                                            playerActor.anim.drawFrame(g, 10, playerActor.x, playerActor.y, 0, 0, 0);
                                        }
                                        if (reelLocked[2]) {
                                            playerActor.anim.drawFrame(g, 10, playerActor.x + columnSpacing * 2, playerActor.y, 0, 0, 0);
                                        }
                                    }
                                } else if (reels[l4][1] == reels[l4][2] && holdLevel >= 0 && reelLocked[0]) {
                                    if (l % 2 == 0) {
                                        if (reelLocked[1]) {
                                            playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x + columnSpacing, playerActor.y, 0, 0, 0);
                                        }
                                        if (reelLocked[2]) {
                                            playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x + columnSpacing * 2, playerActor.y, 0, 0, 0);
                                        }
                                    } else {
                                        if (reelLocked[1]) {
                                            playerActor.anim.drawFrame(g, 10, playerActor.x + columnSpacing, playerActor.y, 0, 0, 0);
                                        }
                                        if (reelLocked[2]) {
                                            playerActor.anim.drawFrame(g, 10, playerActor.x + columnSpacing * 2, playerActor.y, 0, 0, 0);
                                        }
                                    }
                                }
                            }
                        }
                        // Bet lamps blink on even frames; updateButtons restores the flags at the
                        // next paint.
                        if (frame % 2 == 0) {
                            actionReady[0] = false;
                            actionReady[1] = false;
                        }
                        drawLights(g);
                        // The cursor is drawn from frame 2, and not on the frame a spin started
                        // (state 125).
                        if (frame > 1 && state != 125) {
                            drawActor(g);
                        }
                    }
                    if (frame == 5 && phase == 0) {
                        GameCanvas.soundManager.setPrefetchTrack(musicTrack);
                    }
                    // flashFrames 6 lasts one frame after a bonus is accepted and is then reset.
                    if (flashFrames == 6) {
                        flashFrames = 0;
                    }
                    // Bottom-right corner: uiSprite frame 27 + phase normally, frame 15 in bonus
                    // mode.
                    if (state != 125 && state != 105) {
                        if (!GameCanvas.bonusMode) {
                            GameCanvas.uiSprite.drawFrame(g, 27 + phase, 158, 192, 0, 0, 0);
                        } else {
                            GameCanvas.uiSprite.drawFrame(g, 15, 159, 190, 0, 0, 0);
                        }
                    }
                    if (!GameCanvas.bonusMode && !overlayShown) {
                        GameCanvas.uiSprite.drawFrame(g, 0, 5, 190, 0, 0, 0);
                    }
                    if (phase == 0) {
                        // A bonus kind rolled at the end of the last spin opens the offer in state
                        // 110 and counts a session.
                        if (bonusKind >= 1 && bonusKind <= 8 && bonusState == 0) {
                            GameCanvas.menuChoice = -1;
                            GameCanvas.menuCursor = 1;
                            sessionCount++;
                            setState(110);
                        }
                        // A settled bonus (2 or 3) goes to the result state 112 with track 8 or
                        // track 7.
                        if (bonusState > 1) {
                            if (bonusState == 2) {
                                GameCanvas.soundManager.requestTrack(8);
                            } else {
                                GameCanvas.soundManager.requestTrack(7);
                            }
                            setState(112);
                        }
                    } else if (overlayShown && !GameCanvas.bonusMode) {
                        GameCanvas.clipTo(g, 156, 190, 20, 14);
                        drawBackground(g);
                        GameCanvas.clipTo(g, 0, 0, 176, 204);
                        GameCanvas.clipTo(g, 0, 190, 20, 14);
                        drawBackground(g);
                        GameCanvas.clipTo(g, 0, 0, 176, 204);
                    }
                    // At frame 5 with no message pending, checkMessage may pick a streak message.
                    if (frame == 5 && pendingMessage == 0) {
                        checkMessage();
                    }
                    // Phase 1 shows messages 13 and up; phase 0 shows everything except 13 and 14.
                    // After frame 5, hold-enabled stages redraw the message each frame in a small
                    // clipped band so the hint blinking does not cover it.
                    if (phase == 1) {
                        if (frame == 5 && (pendingMessage == 13 || pendingMessage >= 14) && !GameCanvas.bonusMode) {
                            drawMessage(g);
                        }
                    } else {
                        if (frame == 5 && pendingMessage > 0 && (pendingMessage < 13 || pendingMessage > 14)) {
                            drawMessage(g);
                        }
                        if (frame > 5 && pendingMessage > 0 && reelEnabled == 1 && (pendingMessage < 13 || pendingMessage > 14)) {
                            GameCanvas.clipTo(g, 25, 73, 77, 9);
                            drawMessage(g);
                            GameCanvas.clipTo(g, 0, 0, 176, 204);
                        }
                    }
                    // Messages last until frame 20. The dialog rectangle is then repainted in
                    // phase 0, and in phase 1 the frame count restarts so frame 1's full redraw
                    // runs again.
                    if (frame == 20 && pendingMessage > 0) {
                        pendingMessage = 0;
                        GameCanvas.clipTo(g, dialogX, dialogY, dialogWidth, dialogHeight);
                        if (phase == 0) {
                            drawBackground(g);
                            g.drawImage(bufferImage, playerActor.x, 204 - bufferHeight, 0);
                        } else {
                            frame = 0;
                        }
                        GameCanvas.clipTo(g, 0, 0, 176, 204);
                    }
                    if (bankrupt) {
                        GameCanvas.soundManager.requestTrack(5);
                        setState(126);
                    }
                    // When a spin has just started, frame 10 (the image runAction uses when a hold
                    // is released) is drawn over every column that will spin, covering the hint
                    // overlays.
                    if (reelEnabled == 1 && holdLevel >= 0 && (state == 125 || state == 105)) {
                        for (int i4 = 0; i4 < 3; i4++) {
                            if (reelLocked[i4]) {
                                playerActor.anim.drawFrame(g, 10, playerActor.x + columnSpacing * i4, playerActor.y, 0, 0, 0);
                            }
                        }
                    }
                    // The slide happens last, so this frame is drawn with the old phase.
                    if (slideRequested) {
                        toggleSlide();
                    }
                    break;
                }
            case 102:
                // Buying a stage happens only on frame 1, in phase 1, with stages left, when
                // credits cover the cost or in bonus mode.
                if (stagesRemaining > 0 && phase == 1 && frame == 1
                        && (credits >= payoutTable[lastStage - stagesRemaining] && !GameCanvas.bonusMode || GameCanvas.bonusMode)) {
                    // The stage is starred and, outside bonus mode, its cost is paid; then the
                    // next stage becomes current.
                    GameCanvas.levelStars[GameCanvas.selectedWorld][lastStage - stagesRemaining] = 1;
                    if (!GameCanvas.bonusMode) {
                        credits -= payoutTable[lastStage - stagesRemaining];
                        displayCredits = credits;
                    }
                    sprites[1].clearBounds(0, 0, -1, -1);
                    stagesRemaining--;
                    // The cached background is dropped so the next drawBackground uses the new
                    // stage's frame.
                    backgroundImage = null;
                    backgroundGraphics = null;
                    sprites[1].addLayer(0, (lastStage - stagesRemaining) * 3, (lastStage - stagesRemaining) * 3 + 2, -1);
                    GameCanvas.gcAndPause();
                    // Buying the final stage finishes the world.
                    if (stagesRemaining == 0) {
                        firstLap = true;
                    }
                    if (firstLap) {
                        if (!GameCanvas.bonusMode) {
                            GameCanvas.menuChoice = -1;
                            GameCanvas.soundManager.setPrefetchTrack(4);
                            // Finishing unlocks the next world if it was locked, marking promoted.
                            if (worldIndex < 3 && !GameCanvas.levelUnlocked[worldIndex + 1]) {
                                GameCanvas.levelUnlocked[worldIndex + 1] = true;
                                promoted = true;
                            }
                            unlockedDifficulty = 0;
                            // Walks down from 2 to 0, so unlockedDifficulty ends as the lowest
                            // locked index. For example, flags {true, false, false} give 1; if
                            // index 0 is locked or everything is unlocked, it stays 0.
                            for (int i5 = 2; i5 >= 0; i5--) {
                                if (!GameCanvas.difficultyUnlocked[i5]) {
                                    unlockedDifficulty = i5;
                                }
                            }
                            // A difficulty is unlocked only together with a newly unlocked world.
                            if (unlockedDifficulty > 0 && promoted) {
                                GameCanvas.difficultyUnlocked[unlockedDifficulty] = true;
                                promotionReady = true;
                            } else {
                                promotionReady = false;
                            }
                            messageIndex = 1;
                            pendingMessage = 0;
                            setState(116);
                        }
                    } else if (!GameCanvas.bonusMode) {
                        GameCanvas.soundManager.requestTrack(3);
                    }
                }
                drawBackground(g);
                if (!GameCanvas.bonusMode && !overlayShown) {
                    GameCanvas.uiSprite.drawFrame(g, 0, 5, 190, 0, 0, 0);
                }
                if (!GameCanvas.bonusMode) {
                    if (!overlayShown) {
                        GameCanvas.uiSprite.drawFrame(g, 27 + phase, 158, 192, 0, 0, 0);
                    }
                } else {
                    GameCanvas.uiSprite.drawFrame(g, 15, 159, 190, 0, 0, 0);
                }
                if (!GameCanvas.bonusMode) {
                    drawCounter(g, 0);
                }
                // After 12 frames the state returns to idle. With randomRoll below 90, the first
                // purchase sets message 13 and later ones message 14.
                if (frame > 12) {
                    roundCount++;
                    if (roundCount == 1 && randomRoll < 90) {
                        pendingMessage = 13;
                    } else if (roundCount > 1 && randomRoll < 90) {
                        pendingMessage = 14;
                    }
                    setState(100);
                }
                break;
            // Spinning state: 15 frames of spinning reels in drawScene mode 2, then the stop
            // sequence in state 106.
            case 105:
                if (frame == 1 || needRedrawFlag) {
                    GameCanvas.clipTo(g, 156, 190, 20, 14);
                    drawBackground(g);
                    GameCanvas.clipTo(g, 0, 0, 176, 204);
                    GameCanvas.soundManager.requestTrack(musicTrack);
                }
                drawScene(g, 2, frame);
                if (frame > 15) {
                    setState(106);
                }
                checkExit();
                if (overlayShown) {
                    GameCanvas.clipTo(g, 156, 190, 20, 14);
                    drawBackground(g);
                    GameCanvas.clipTo(g, 0, 0, 176, 204);
                }
                break;
            case 106:
                // On frame 1 the reels are shuffled and the jackpot grows by pot * 5 * totalBet *
                // multiplier / (100 * totalRounds * maxSpin * reelCount * sessionCount), using
                // integer division. For example, pot 1000, totalBet 20, multiplier 1, totalRounds
                // 10, maxSpin 5, reelCount 5 and sessionCount 1 give 100000 / 25000 = 4.
                // totalRounds is already at least 1 here, because each spin path increments it
                // first.
                if (frame == 1) {
                    rolled = true;
                    shuffleReels();
                    pot += pot * 5 * totalBet * multiplier / (100 * totalRounds * maxSpin * reelCount * sessionCount);
                    if (pot > 99999) {
                        pot = 99999;
                    }
                    if (holdLevel > 0) {
                        payoutStep = spinLevel * (holdLevel * 2);
                    } else {
                        payoutStep = spinLevel;
                    }
                    // Minimum and maximum stakes build lowStreak and highStreak, each nine times
                    // in ten; any other stake resets them.
                    if (payoutStep == 1) {
                        if (randomRoll < 90) {
                            lowStreak++;
                        }
                    } else {
                        lowStreak = 0;
                    }
                    if (payoutStep == maxSpin) {
                        if (randomRoll < 90) {
                            highStreak++;
                        }
                    } else {
                        highStreak = 0;
                    }
                    randomRoll = randomRange(0, 99);
                } else if (frame == 2 && !rolled) {
                    drawBackground(g);
                    rolled = true;
                }
                // drawScene mode 3 stops the columns and may move frame forward past held columns.
                drawScene(g, 3, frame);
                pendingRow = -1;
                // By frame 25 all columns have stopped and the spin is scored.
                if (frame >= 25) {
                    // Nudge: on stage layout 0, when column 2's top symbol is 0, the roll is below
                    // 50, and the middle row matches no combination, column 2 moves down one.
                    // lastSymbol enters the top row and pendingRow keeps the symbol pushed out
                    // below.
                    if (stageIndex == 0 && reels[0][2] == 0 && randomRoll < 50 && findRule(reels[1][0], reels[1][1], reels[1][2]) == -1) {
                        pendingRow = reels[2][2];
                        reels[2][2] = reels[1][2];
                        reels[1][2] = reels[0][2];
                        reels[0][2] = lastSymbol;
                    }
                    scoreRound();
                    if (bonusState == 1) {
                        updateResultType();
                    }
                    frame = 0;
                    // Win tier from the stage thresholds. For example, on stage layout 0
                    // (50/200/475), 120 is tier 1 and 500 is tier 3; three or more wild symbols
                    // force 7.
                    targetScore = payout;
                    if (targetScore < stageThresholds[stageIndex][0]) {
                        tierIndex = 0;
                    } else if (targetScore < stageThresholds[stageIndex][1]) {
                        tierIndex = 1;
                    } else if (targetScore < stageThresholds[stageIndex][2]) {
                        tierIndex = 2;
                    } else {
                        tierIndex = 3;
                    }
                    if (symbolMatches >= 3) {
                        tierIndex = 7;
                    }
                    // For tiers above 0 the count-up starts a second later, so the tier message
                    // shows first.
                    lastFrameTime = System.currentTimeMillis();
                    if (tierIndex > 0) {
                        lastFrameTime += 1000L;
                    }
                    // Count-up length grows with the payout. Up to 27 it is 148 ms each, with at
                    // least 1 s (5 gives 740 + 1000). Up to 100 it is 4000 + 54 ms per credit
                    // above 27 (100 gives 7942 ms). Up to 1000 it is 8000 + 7 ms per credit above
                    // 100, and beyond that 15000 + 7 ms per credit above 1000. It is capped at 20
                    // s.
                    if (payout > 0) {
                        flatStreak = 0;
                        if (payout <= 27) {
                            deadline = lastFrameTime + 148 * payout;
                            if (deadline - lastFrameTime < 1000L) {
                                deadline += 1000L;
                            }
                        } else if (payout <= 100) {
                            deadline = lastFrameTime + 4000L + 54 * (payout - 27);
                        } else if (payout <= 1000) {
                            deadline = lastFrameTime + 8000L + 7 * (payout - 100);
                        } else {
                            deadline = lastFrameTime + 15000L + 7 * (payout - 1000);
                        }
                        if (deadline - lastFrameTime > 20000L) {
                            deadline = lastFrameTime + 20000L;
                        }
                        lastPayout = 0;
                        activeLine = -1;
                        // Scanning down from 5 leaves activeLine at the lowest index with a
                        // positive win.
                        for (int i5 = 5; i5 >= 0; i5--) {
                            if (lineWins[i5] > 0) {
                                activeLine = i5;
                            }
                        }
                        GameCanvas.soundManager.stopCurrent();
                        // A nudged spin plays the drop animation in state 128 first, with message
                        // 16.
                        if (pendingRow >= 0) {
                            setState(128);
                            pendingMessage = 16;
                        } else {
                            setState(107);
                            GameCanvas.soundManager.requestTrack(14);
                        }
                    } else {
                        // A loss adds to flatStreak nine times in ten and goes to the loss state
                        // 115.
                        if (randomRoll < 90) {
                            flatStreak++;
                        }
                        GameCanvas.soundManager.requestTrack(12);
                        setState(115);
                    }
                }
                if (needRedrawFlag) {
                    playerActor.anim.drawFrame(g, 0, playerActor.x, playerActor.y, 0, 0, 0);
                    if (stageMarkers[stageIndex][0] > 0) {
                        sprites[0].drawFrame(g, 0, playerActor.x + stageMarkers[stageIndex][0], playerActor.y + stageMarkers[stageIndex][1], 0, 0, 0);
                    }
                    if (reelCount == 1) {
                        playerActor.anim.drawFrame(g, 1, playerActor.x, playerActor.y, 0, 0, 0);
                    }
                    sprites[10].drawFrame(g, 0, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                    sprites[10].drawFrame(g, spriteBase, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                    sprites[3].drawFrame(g, 1, playerActor.x + spriteX, playerActor.y + spriteY, 0, 0, 0);
                    drawLights(g);
                    drawPrizes(g);
                    drawCounter(g, 0);
                    GameCanvas.uiSprite.drawFrame(g, 0, 5, 190, 0, 0, 0);
                    needRedrawFlag = false;
                }
                checkExit();
                for (int line = 1; line <= activeLines; line++) {
                    playerActor.anim.drawFrame(g, spriteStep + line - 1, playerActor.x, playerActor.y, 0, 0, 0);
                }
                for (int reel = 0; reel < 3; reel++) {
                    if (!reelLocked[reel] && reelEnabled == 1) {
                        playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x + columnSpacing * reel, playerActor.y, 0, 0, 0);
                    }
                }
                if (overlayShown) {
                    GameCanvas.clipTo(g, 156, 190, 20, 14);
                    drawBackground(g);
                    GameCanvas.clipTo(g, 0, 0, 176, 204);
                }
                break;
            // Win count-up state. Lamps alternate, the banner counts, and at the deadline the
            // winning lines are cleared one per frame before the payout is added.
            case 107:
                if (needRedrawFlag) {
                    drawStatus(g, true);
                    drawCounter(g, 0);
                    needRedrawFlag = false;
                }
                // Even and odd frames swap which of buttons 0–2 are lit.
                if (frame % 2 == 0) {
                    actionReady[0] = false;
                    actionReady[1] = true;
                    actionReady[2] = false;
                } else {
                    actionReady[0] = true;
                    actionReady[1] = false;
                    actionReady[2] = true;
                }
                drawLights(g);
                if (credits > 99999) {
                    credits = 99999;
                }
                flashFrames = 0;
                // Past the deadline: holds are blocked for the next spin on hold-enabled stages,
                // the current line's win is cleared, and the next lowest positive line is found.
                if (GameCanvas.paintStartTime >= deadline) {
                    if (reelEnabled == 1) {
                        holdLevel = -1;
                    }
                    lineWins[activeLine] = 0;
                    activeLine = -1;
                    for (int k5 = 5; k5 >= 0; k5--) {
                        if (lineWins[k5] > 0) {
                            activeLine = k5;
                        }
                    }
                }
                drawScene(g, 1, frame);
                GameCanvas.uiSprite.drawFrame(g, 0, 5, 190, 0, 0, 0);
                if (targetScore > 10) {
                    GameCanvas.soundManager.requestTrack(14);
                }
                drawBanner(g, tierIndex, frame);
                g.setColor(0);
                g.fillRect(0, 204, 0, 206);
                // When no winning line remains, the payout is credited and the bet, lines, stake
                // and loss counters are reset before returning to idle.
                if (GameCanvas.paintStartTime >= deadline) {
                    if (activeLine == -1) {
                        GameCanvas.soundManager.stopCurrent();
                        jackpotReady = false;
                        credits += payout;
                        displayCredits = credits;
                        activeLines = 1;
                        stageRepeats = 0;
                        extraFrames = 0;
                        if (reelEnabled == 1) {
                            holdLevel = -1;
                        }
                        setState(100);
                        rolled = false;
                        flashFrames = 0;
                        spinLevel = 0;
                        cursorPosition = 1;
                        payoutStep = spinLevel;
                    }
                    break;
                }
                // Any key shortens the count to 500 ms from now and moves the start back 2 s, so
                // the banner jumps ahead.
                if (GameCanvas.keyState > 0 && GameCanvas.paintStartTime < deadline - 500L) {
                    deadline = GameCanvas.paintStartTime + 500L;
                    lastFrameTime -= 2000L;
                }
                // Key bit 0x8000 only requests the menu here; the end of paint shortens the count
                // instead of opening it.
                if ((GameCanvas.keyState & 0x8000) != 0) {
                    interruptRequested = true;
                }
                break;
            // Purchase confirmation: shows the cost of the current stage and a two-option toggle.
            case 108:
                GameCanvas.formatTemplate(GameCanvas.textTable[217], GameCanvas.textTable[222], GameCanvas.formattedText, GameCanvas.formattedText);
                textWidth = GameCanvas.fontSprite.measureText(GameCanvas.formattedText, -1) + 18;
                if (frame == 1 || needRedrawFlag) {
                    drawBackground(g);
                    GameCanvas.uiSprite.drawFrame(g, 19, 5, 190, 0, 0, 0);
                    drawCounter(g, 0);
                    GameCanvas.drawPanel(g, 88 - textWidth / 2, 72, textWidth, 49, 0);
                    GameCanvas.fontSprite.drawText(g, GameCanvas.formattedText, 88, 85, 3);
                    GameCanvas.formatTemplate(GameCanvas.textTable[218], GameCanvas.formatNumber(payoutTable[lastStage - stagesRemaining], 10, -1, 0), GameCanvas.formattedText, GameCanvas.formattedText);
                    GameCanvas.fontSprite.drawText(g, GameCanvas.formattedText, 88, 97, 3);
                    needRedrawFlag = false;
                    GameCanvas.needsRedraw = true;
                }
                previousChoice = GameCanvas.menuCursor;
                GameCanvas.menuCursor = GameCanvas.handleMenuInput(0, GameCanvas.menuCursor, 1, frame);
                // The panel is repainted only when the cursor moved.
                if (previousChoice != GameCanvas.menuCursor) {
                    GameCanvas.clipTo(g, 88 - textWidth / 2, 112, textWidth, 49);
                    drawBackground(g);
                    GameCanvas.drawPanel(g, 88 - textWidth / 2, 72, textWidth, 49, 0);
                    drawPanel(g, 1, 25, 116, 54);
                    GameCanvas.clipTo(g, 0, 0, 176, 204);
                }
                GameCanvas.drawOptionToggle(g, 0, GameCanvas.menuCursor, 68, 108, 120, GameCanvas.fontSprite, false);
                if (GameCanvas.menuCursor == 0) {
                    sprites[3].drawFrame(g, 0, 60, 124, 0, 0, 0);
                } else if (GameCanvas.menuCursor == 1) {
                    sprites[3].drawFrame(g, 0, 100, 124, 0, 0, 0);
                }
                // Choice 1 buys the stage through state 102; any other choice returns to idle.
                if (GameCanvas.menuChoice != -1) {
                    if (GameCanvas.menuChoice == 1) {
                        stagesBought++;
                        GameCanvas.soundManager.setPrefetchTrack(3);
                        setState(102);
                    } else {
                        setState(100);
                    }
                }
                if (exitRequested) {
                    exitRequested = false;
                    GameCanvas.clipTo(g, 156, 190, 20, 14);
                    drawBackground(g);
                    GameCanvas.clipTo(g, 0, 0, 176, 204);
                    overlayShown = true;
                    returnState = state;
                    savedFrame = frame;
                    previousState = state;
                    GameCanvas.menuCursor = 0;
                    setState(90);
                }
                break;
            // Purchase refused. textTable[90] shows when the cost is covered but the 100-credit
            // reserve is not; textTable[89] when the cost itself is not covered. Confirm returns
            // to idle.
            case 109:
                if (frame == 1 || needRedrawFlag) {
                    drawBackground(g);
                    drawCounter(g, 0);
                    if (credits >= payoutTable[lastStage - stagesRemaining]) {
                        textWidth = GameCanvas.fontSprite.measureText(GameCanvas.textTable[90], -1) + 18;
                        GameCanvas.drawPanel(g, 88 - textWidth / 2, 67, textWidth, 57, 0);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[90], 88, 78, 3);
                    } else {
                        textWidth = GameCanvas.fontSprite.measureText(GameCanvas.textTable[89], -1) + 18;
                        GameCanvas.drawPanel(g, 88 - textWidth / 2, 67, textWidth, 57, 0);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[89], 88, 83, 3);
                    }
                    GameCanvas.drawPanel(g, 73, 111, 30, 20, 0);
                    GameCanvas.fontSprite.setPalette(0);
                    GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[2], 88, 120, 3);
                    sprites[3].drawFrame(g, 0, 76, 126, 0, 0, 0);
                }
                if ((GameCanvas.keyState & 0x4000) != 0 || (GameCanvas.keyState & 0x20) != 0) {
                    setState(100);
                }
                if ((GameCanvas.keyState & 0x8000) != 0) {
                    overlayShown = true;
                    returnState = state;
                    savedFrame = frame;
                    previousState = state;
                    GameCanvas.menuCursor = 0;
                    setState(90);
                }
                if (!overlayShown) {
                    GameCanvas.uiSprite.drawFrame(g, 0, 5, 190, 0, 0, 0);
                }
                break;
            case 110:
            case 111:
            case 112:
                drawPhase(g);
                break;
            // Loss state: runs for one frame and returns to idle.
            case 115:
                checkExit();
                flashFrames = 0;
                cursorPosition = 1;
                payoutStep = spinLevel;
                // From the fifth loss in a row, extraFrames rises by 12 per loss (12, 24, 36),
                // then becomes 50 from the eighth. It is reset when a win finishes counting.
                stageRepeats++;
                if (stageRepeats > 4) {
                    if (stageRepeats < 8) {
                        extraFrames += 12;
                    } else {
                        extraFrames = 50;
                    }
                }
                activeLines = 1;
                rolled = false;
                spinLevel = 0;
                payoutStep = spinLevel;
                // Zero credits after a loss ends the game through state 126.
                if (credits == 0) {
                    bankrupt = true;
                }
                setState(100);
                break;
            case 116:
                // World-finished pages. After frame 8, confirm turns the page; page 3 is skipped
                // when no world was unlocked and page 4 when no difficulty was unlocked.
                if (frame > 8 && messageIndex < 5 && ((GameCanvas.keyState & 0x4000) != 0 || (GameCanvas.keyState & 0x20) != 0)) {
                    messageIndex++;
                    frame = 1;
                    if (messageIndex == 3 && !promoted) {
                        messageIndex++;
                    }
                    if (messageIndex == 4 && !promotionReady) {
                        messageIndex++;
                    }
                }
                switch (messageIndex) {
                    case 1:
                        drawBackground(g);
                        if (frame == 3) {
                            GameCanvas.soundManager.requestTrack(4);
                        }
                        if (frame % 4 < 2 && frame > 8) {
                            GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[210], 88, 194, 3);
                        }
                        if (frame < 8) {
                            // Page 1 slides the credits panel left 10 pixels per frame for the
                            // first seven frames.
                            drawCounter(g, 0 - frame * 10);
                        }
                        break;
                    case 2:
                        drawBackground(g);
                        if (frame % 4 < 2 && frame > 8) {
                            GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[210], 88, 194, 3);
                        }
                        GameCanvas.drawPanel(g, 13, 72, 150, 60, 0);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[145], 88, 85, 3);
                        GameCanvas.formatTemplate(GameCanvas.textTable[146], GameCanvas.textTable[29 + worldIndex], GameCanvas.formattedText, GameCanvas.formattedText);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.formattedText, 88, 104, 3);
                        break;
                    case 3:
                        drawBackground(g);
                        if (frame % 4 < 2 && frame > 8) {
                            GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[210], 88, 194, 3);
                        }
                        GameCanvas.drawPanel(g, 13, 72, 150, 60, 0);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[147], 88, 85, 3);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[29 + worldIndex + 1], 88, 100, 3);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[149], 88, 114, 3);
                        break;
                    case 4:
                        drawBackground(g);
                        if (frame % 4 < 2 && frame > 8) {
                            GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[210], 88, 194, 3);
                        }
                        GameCanvas.drawPanel(g, 13, 72, 150, 60, 0);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[148], 88, 85, 3);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[17 + unlockedDifficulty], 86, 102, 3);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[149], 88, 114, 3);
                        break;
                    case 5:
                        GameCanvas.menuCursor = GameCanvas.handleMenuInput(0, GameCanvas.menuCursor, 1, frame);
                        // Page 5 saves progress on its first frame and offers a choice.
                        if (frame == 1 || needRedrawFlag || GameCanvas.needsRedraw) {
                            if (frame == 1) {
                                GameCanvas.persistProgress(true);
                            }
                            drawBackground(g);
                            GameCanvas.drawPanel(g, 13, 72, 150, 60, 0);
                            if (!promoted) {
                                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[96], 88, 87, 3);
                            } else {
                                if (promotionReady) {
                                    GameCanvas.formatTemplate(GameCanvas.textTable[95], GameCanvas.textTable[98], GameCanvas.formattedText, GameCanvas.formattedText);
                                } else {
                                    GameCanvas.formatTemplate(GameCanvas.textTable[95], GameCanvas.textTable[97], GameCanvas.formattedText, GameCanvas.formattedText);
                                }
                                GameCanvas.fontSprite.drawText(g, GameCanvas.formattedText, 88, 87, 3);
                            }
                            GameCanvas.uiSprite.drawFrame(g, 19, 5, 190, 0, 0, 0);
                        }
                        GameCanvas.needsRedraw = true;
                        GameCanvas.drawOptionToggle(g, 0, GameCanvas.menuCursor, 68, 108, 131, GameCanvas.fontSprite, false);
                        if (GameCanvas.menuCursor == 0) {
                            sprites[3].drawFrame(g, 0, 60, 134, 0, 0, 0);
                        } else if (GameCanvas.menuCursor == 1) {
                            sprites[3].drawFrame(g, 0, 100, 134, 0, 0, 0);
                        }
                        if (GameCanvas.menuChoice != -1) {
                            // Which option leaves depends on promoted. Leaving stores the best
                            // score, sets the flags that the next screen reads, and switches to
                            // screen 8; the other option returns to idle.
                            if (GameCanvas.menuChoice == 0 && !promoted || GameCanvas.menuChoice == 1 && promoted) {
                                drawBackground(g);
                                if (bestScore > GameCanvas.bestScores[GameCanvas.selectedLevel][GameCanvas.selectedWorld]) {
                                    GameCanvas.bestScores[GameCanvas.selectedLevel][GameCanvas.selectedWorld] = bestScore;
                                }
                                GameCanvas.continueFlag = false;
                                GameCanvas.stateTimer = 0;
                                if (promoted) {
                                    GameCanvas.paused = true;
                                    GameCanvas.levelBegun = true;
                                } else {
                                    GameCanvas.retryRequested = true;
                                }
                                GameCanvas.drawLoadingBar(g, 0, 165);
                                GameCanvas.setScreen(8);
                            } else {
                                setState(100);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Slide-in state. It draws the machine and the counter sliding in from -110.
            // toggleSlide flips phase and resets phaseStep to 0, so the block below runs on the
            // same frame.
            case 124:
                drawBackground(g);
                drawScene(g, 0, frame);
                sprites[3].drawFrame(g, 1, playerActor.x + spriteX, playerActor.y + spriteY, 0, 0, 0);
                drawPrizes(g);
                drawCounter(g, frame * 10 - 110);
                if (!overlayShown) {
                    GameCanvas.uiSprite.drawFrame(g, 0, 5, 190, 0, 0, 0);
                    GameCanvas.uiSprite.drawFrame(g, 28 - phase, 158, 192, 0, 0, 0);
                }
                toggleSlide();
                if (phaseStep == 0) {
                    if (phase == 0) {
                        leverActor.setAnim(1);
                        reelsActor.setAnim(0);
                    }
                    GameCanvas.menuCursor = 0;
                    GameCanvas.menuChoice = -1;
                    bonusState = 0;
                    resultState = 0;
                    bonusKind = 0;
                    roundsLeft = 0;
                    roundValue = 0;
                    matchesLeft = 0;
                    roundsRequired = 0;
                    randomRoll = randomRange(0, 99);
                    // Unless a level has just begun, message 8 is set for rolls 0..60; otherwise
                    // the begun flag is cleared.
                    if (!GameCanvas.levelBegun && randomRoll <= 60) {
                        pendingMessage = 8;
                    } else {
                        GameCanvas.levelBegun = false;
                    }
                    GameCanvas.setInputLock(250);
                    setState(100);
                }
                checkExit();
                break;
            // Spin start: bonusActor plays its animation, the reels start spinning from frame 5,
            // and when the animation ends the round is counted and state 105 follows.
            case 125:
                if (needRedrawFlag) {
                    drawStatus(g, true);
                }
                if (frame == 1 || needRedrawFlag) {
                    GameCanvas.clipTo(g, 156, 190, 20, 14);
                    drawBackground(g);
                    GameCanvas.clipTo(g, 0, 0, 176, 204);
                }
                // Only the bonusActor area and the panel under it are repainted each frame.
                GameCanvas.clipTo(g, playerActor.x + spriteX - 3, playerActor.y + spriteY - 5, 19, 70);
                drawBackground(g);
                sprites[10].drawFrame(g, spriteBase, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                playerActor.anim.drawFrame(g, 0, playerActor.x, playerActor.y, 0, 0, 0);
                GameCanvas.clipTo(g, 0, 0, 176, 204);
                if (frame >= 5) {
                    GameCanvas.soundManager.requestTrack(musicTrack);
                    drawScene(g, 2, frame - 4);
                }
                if (!bonusActor.isAnimDone()) {
                    bonusActor.advanceFrame();
                    bonusActor.paint(g);
                } else {
                    bonusActor.paint(g);
                    totalRounds++;
                    // Each line played counts its bet towards the jackpot growth.
                    totalBet += spinLevel * activeLines;
                    pendingMessage = 0;
                    setState(105);
                }
                needRedrawFlag = false;
                checkExit();
                if (overlayShown) {
                    GameCanvas.clipTo(g, 156, 190, 20, 14);
                    drawBackground(g);
                    GameCanvas.clipTo(g, 0, 0, 176, 204);
                }
                break;
            // Out of credits: a red banner (kind 5, then kind 6 from frame 20). Confirm before
            // frame 20 jumps to 20; confirm after that leaves to screen 8.
            case 126:
                if (interruptRequested || frame == 1) {
                    drawStatus(g, true);
                }
                if (frame < 20) {
                    drawBanner(g, 5, frame);
                } else {
                    drawBanner(g, 6, frame);
                }
                GameCanvas.drawPanel(g, 8, 122, 160, 18, 0);
                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[210], 88, 130, 3);
                if ((GameCanvas.keyState & 0x4000) == 0 && (GameCanvas.keyState & 0x20) == 0) {
                    break;
                }
                if (frame < 20) {
                    frame = 20;
                    break;
                }
                GameCanvas.stateTimer = 0;
                GameCanvas.drawLoadingBar(g, 0, 165);
                GameCanvas.setScreen(8);
                break;
            // Saves the stage and progress on frame 1, shows a notice, and leaves to screen 8 on
            // confirm.
            case 127:
                if (frame == 1 || needRedrawFlag) {
                    drawStatus(g, true);
                    GameCanvas.menuChoice = -1;
                    GameCanvas.menuCursor = 1;
                    if (frame == 1) {
                        // The best score is stored only if it beats the saved one for this level
                        // and world.
                        if (bestScore > GameCanvas.bestScores[GameCanvas.selectedLevel][GameCanvas.selectedWorld]) {
                            GameCanvas.bestScores[GameCanvas.selectedLevel][GameCanvas.selectedWorld] = bestScore;
                        }
                        GameCanvas.savedWorld = worldIndex;
                        GameCanvas.savedLevel = stageIndex;
                        GameCanvas.continueFlag = true;
                        GameCanvas.persistStage(true);
                        GameCanvas.persistProgress(true);
                    }
                    textWidth = GameCanvas.fontSprite.measureText(GameCanvas.textTable[231], -1) + 18;
                    GameCanvas.drawPanel(g, 88 - textWidth / 2, 67, textWidth, 57, 0);
                    GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[231], 88, 84, 3);
                    GameCanvas.drawPanel(g, 73, 111, 30, 20, 1);
                    GameCanvas.fontSprite.setPalette(0);
                    GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[2], 88, 120, 3);
                    sprites[3].drawFrame(g, 0, 76, 126, 0, 0, 0);
                    if (needRedrawFlag) {
                        needRedrawFlag = false;
                    }
                }
                if ((GameCanvas.keyState & 0x4000) == 0 && (GameCanvas.keyState & 0x20) == 0) {
                    break;
                }
                GameCanvas.setScreen(8);
                break;
            // Nudge animation: column 2 is clipped to the window, and its three rows plus the
            // pushed-out symbol in a fourth row move by bounceTable[frame - 1].
            case 128:
                sprites[11].drawFrame(g, 0, playerActor.x + columnSpacing * 2 + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                GameCanvas.clipTo(g, playerActor.x + columnSpacing * 2 + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], columnSpacing, panelHeight);
                playerActor.anim.drawFrame(g, 1, playerActor.x, playerActor.y, 0, 0, 0);
                for (int row = 0; row < 3; row++) {
                    sprites[6].drawFrame(g, reels[row][2], playerActor.x + reelSpacingX + columnSpacing * 2, playerActor.y + reelOffsetY + row * rowSpacing + bounceTable[frame - 1], 0,
                            0, 0);
                }
                sprites[6].drawFrame(g, pendingRow, playerActor.x + reelSpacingX + columnSpacing * 2, playerActor.y + reelOffsetY + 3 * rowSpacing + bounceTable[frame - 1], 0, 0, 0);
                GameCanvas.clipTo(g, 0, 0, 176, 204);
                // After the last table entry the count-up begins. A small payout's deadline is
                // recomputed from now, since this animation used up time.
                if (frame >= bounceTable.length) {
                    setState(107);
                    if (payout <= 27) {
                        lastFrameTime = System.currentTimeMillis();
                        deadline = lastFrameTime + 148 * payout;
                        if (deadline - lastFrameTime < 1000L) {
                            deadline += 1000L;
                        }
                    }
                    GameCanvas.soundManager.requestTrack(14);
                }
                break;
            case 129:
                drawStatus(g, true);
                GameCanvas.menuChoice = -1;
                GameCanvas.menuCursor = 1;
                GameCanvas.setScreen(23);
                break;
            // Return from the menu: restores the saved state and frame and asks for a full
            // repaint.
            case 130:
                overlayShown = false;
                needRedrawFlag = true;
                setState(previousState);
                frame = savedFrame;
                break;
            default:
                break;
        }
        // Post-switch handling is skipped once the game has moved to screen 8.
        if (GameCanvas.screenState != 8) {
            // The condition reduces to: entry state 100 or above, not 130, not bonus mode, and
            // needRedrawFlag still set; the top banner is then redrawn.
            if (i >= 100 && !GameCanvas.bonusMode && i != 130
                    && (i != 106 && i != 105 && i != 125 || needRedrawFlag || interruptRequested || overlayShown || pendingBonus > 0 || !reelsActor.isAnimDone()) && needRedrawFlag) {
                drawResults(g);
            }
            // A pending interrupt opens the menu, except in bonus mode and in dialog states, where
            // it only forces a repaint. From the paytable, returnState is kept so the menu returns
            // past it.
            if (interruptRequested) {
                if (state != 107) {
                    if (!GameCanvas.bonusMode && state != 116 && state != 126 && state != 127 && state != 110 && state != 108
                            && (state != 111 || messageIndex < 4)) {
                        if (state == 97) {
                            previousState = state;
                        } else {
                            returnState = state;
                            savedFrame = frame;
                        }
                        previousState = state;
                        GameCanvas.menuCursor = 0;
                        setState(90);
                    } else {
                        overlayShown = false;
                        needRedrawFlag = true;
                    }
                    interruptRequested = false;
                } else if (GameCanvas.paintStartTime < deadline - 500L) {
                    deadline = GameCanvas.paintStartTime + 500L;
                    lastFrameTime -= 2000L;
                }
            }
        }
        if (debugOverlay) {
            DebugHud.drawOverlay(g);
        }
    }

    /**
     * Returns the id of the first ruleTable row whose three entries equal i, j, k or are negative
     * wildcards, or -1. Earlier rows win; for example, row {3, 3, -1, 5} matches 3, 3, 7 and gives
     * 5.
     */
    private short findRule(int i, int j, int k) {
        for (int l = 0; l < slotCount; l++) {
            if ((i == ruleTable[l][0] || ruleTable[l][0] < 0) && (j == ruleTable[l][1] || ruleTable[l][1] < 0)
                    && (k == ruleTable[l][2] || ruleTable[l][2] < 0)) {
                return ruleTable[l][3];
            }
        }
        return -1;
    }

    /**
     * Rounded panel: fill inset by one pixel, four 5-pixel corner frames, then black edges
     * starting 3 pixels in from each corner.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(15333119);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        GameCanvas.uiSprite.drawFrame(graphics, 5, x, y, 0, 0, 0);
        GameCanvas.uiSprite.drawFrame(graphics, 6, x + w - 5, y, 0, 0, 0);
        GameCanvas.uiSprite.drawFrame(graphics, 7, x, y + h - 5, 0, 0, 0);
        GameCanvas.uiSprite.drawFrame(graphics, 8, x + w - 5, y + h - 5, 0, 0, 0);
        graphics.setColor(0);
        graphics.drawLine(x, y + 3, x, y + h - 3);
        graphics.drawLine(x + w - 1, y + 3, x + w - 1, y + h - 3);
        graphics.drawLine(x + 3, y, x + w - 3, y);
        graphics.drawLine(x + 3, y + h - 1, x + w - 3, y + h - 1);
    }

    /**
     * Sets the parameters of bonus kind 1..8. randomRange excludes its upper bound, so
     * randomRange(5, 9) gives 5..8.
     */
    private void setupRound(int kind) {
        switch (kind) {
            case 1:
            case 2:
                // Kinds 1 and 2: a number of rounds, a target symbol drawn from column 0's strip,
                // and 3..5 sightings required; matchesLeft counts down from the requirement.
                roundValue = randomRange(5, 9);
                targetSymbol = symbolSets[randomRange(0, symbolSets.length)][0];
                roundsRequired = randomRange(3, 6);
                roundsLeft = roundValue;
                matchesLeft = roundsRequired;
                return;
            case 3:
                // Kind 3: score at least minTarget line hits within 5..8 rounds, for 100..500
                // credits. With one line, minTarget is capped at rounds - 1; for example, 8 over 6
                // rounds becomes 5.
                minTarget = randomRange(3, 9);
                hitsScored = 0;
                bonusPerRound = randomRange(2, 11);
                bonusPerRound *= 50;
                roundValue = randomRange(5, 9);
                if (minTarget > roundValue && reelCount == 1) {
                    minTarget = roundValue - 1;
                }
                roundsLeft = roundValue;
                matchesLeft = roundsRequired;
                return;
            case 4:
                // Kind 4: a single hit decides, within 3..8 rounds.
                hitsScored = 0;
                minTarget = 1;
                bonusPerRound = randomRange(2, 11);
                bonusPerRound *= 50;
                roundValue = randomRange(3, 9);
                roundsLeft = roundValue;
                matchesLeft = roundsRequired;
                return;
            case 5:
                // bonusCap is 30 + 10 * (2..10), so 50..130; kinds 5 to 8 charge it up front when
                // accepted.
                bonusCap = randomRange(2, 11);
                bonusCap = 30 + bonusCap * 10;
                bonusPerRound = randomRange(4, 11);
                bonusPerRound *= 50;
                // Kind 5 takes the current middle row as its three target symbols and requires 1
                // or 2 of them.
                targetSymbol = reels[1][0];
                targetSymbol2 = reels[1][1];
                targetSymbol3 = reels[1][2];
                roundValue = 1;
                matchesLeft = 0;
                roundsRequired = randomRange(1, 3);
                return;
            case 6:
            case 7:
                bonusCap = randomRange(2, 11);
                bonusCap = 30 + bonusCap * 10;
                bonusPerRound = randomRange(4, 11);
                bonusPerRound *= 50;
                // Kinds 6 and 7 count rounds up from 0, paying bonusPerRound for each counted
                // round.
                targetSymbol = symbolSets[randomRange(0, symbolSets.length)][0];
                roundsLeft = 0;
                return;
            case 8:
                bonusCap = randomRange(2, 11);
                bonusCap = 30 + bonusCap * 10;
                roundValue = randomRange(3, 9);
                roundsLeft = roundValue;
                break;
            default:
                break;
        }
    }

    /**
     * Value of combination id weightIndex at the current bet. Id 50 returns the bet itself. The
     * jackpot id pays pot at maximum bet with all lines played. Otherwise the value is (weight *
     * bet)² * 3, or 0 below the minimum bet; for example, weight 2 at bet 3 gives 6 * 6 * 3 = 108.
     */
    private int scoreFor(short weightIndex) {
        if (weightIndex == 50) {
            return spinLevel;
        }
        // Ids 0 and 100 count towards missCount, and any other positive id resets it.
        if (weightIndex >= 0) {
            if (weightIndex >= 1 && weightIndex != 50 && weightIndex != 100) {
                missCount = 0;
            } else {
                missCount++;
            }
        }
        // Jackpot: the growth terms reset to 1 so the pot starts growing again from its base.
        if (weightIndex == specialLine && spinLevel == maxSpin && activeLines == reelCount) {
            jackpotReady = true;
            totalBet = 1;
            multiplier = 1;
            totalRounds = 1;
            sessionCount = 1;
            return pot;
        }
        // A jackpot or near-jackpot combination below maximum stakes sets message 11 or 12, each
        // six times in ten.
        if (weightIndex == specialLine && randomRoll < 60) {
            pendingMessage = 11;
        }
        if (weightIndex == specialLine - 1 && randomRoll < 60) {
            pendingMessage = 12;
        }
        int result = weights[weightIndex][0] * spinLevel * (weights[weightIndex][0] * spinLevel) * 3;
        if (spinLevel < weights[weightIndex][1]) {
            result = 0;
        }
        return result;
    }

    /**
     * Picks a random start on each strip and shows three consecutive positions, wrapping; for
     * example, with length 20 and start 19 the rows use positions 19, 0 and 1. Held columns keep
     * their symbols. It then may steer onto a combination and may force fixed symbols.
     */
    private void shuffleReels() {
        int i = randomRange(0, symbolSets.length);
        int k = randomRange(0, symbolSets.length);
        int l = randomRange(0, symbolSets.length);
        if (reelLocked[0]) {
            for (int i1 = 0; i1 < 3; i1++) {
                reels[i1][0] = symbolSets[(i + i1) % symbolSets.length][0];
            }
        }
        if (reelLocked[1]) {
            for (int i1 = 0; i1 < 3; i1++) {
                reels[i1][1] = symbolSets[(k + i1) % symbolSets.length][1];
            }
        }
        if (reelLocked[2]) {
            for (int i1 = 0; i1 < 3; i1++) {
                reels[i1][2] = symbolSets[(l + i1) % symbolSets.length][2];
            }
        }
        // The strip position just above column 2's top row, used by the nudge; it is computed even
        // when column 2 is held.
        lastSymbol = symbolSets[(l + symbolSets.length - 1) % symbolSets.length][2];
        // Occasionally steer the reels towards a winning combination.
        if (randomRoll < extraFrames && holdLevel < 1) {
            int threshold = 0;
            int firstRule = -1;
            int lastRule = slotCount;
            // The steered combination may land on the middle, top or bottom row, but only on rows
            // actually played.
            short maxShift = activeLines > 3 ? (short) 3 : activeLines;
            int roll = randomRange(0, 100);
            // Walks ids until the cumulative threshold in column 2 exceeds roll; for example,
            // column 2 values 10, 30, 60, 100 and roll 45 stop at id 2.
            for (; roll >= weights[threshold][2]; threshold++) {}
            // Then skips ids whose minimum bet is above the current bet or whose threshold is 0.
            for (; weights[threshold][1] > spinLevel || weights[threshold][2] == 0; threshold++) {}
            // After 250 rounds at maximum bet the steering targets the jackpot id.
            if (totalRounds >= 250 && spinLevel == maxSpin) {
                threshold = specialLine;
            }
            // Finds the contiguous block of rule rows carrying that id: firstRule is its first row
            // and lastRule the first row after it.
            for (int k2 = 0; k2 < slotCount; k2++) {
                if (firstRule < 0) {
                    if (ruleTable[k2][3] == threshold) {
                        firstRule = k2;
                    }
                } else if (lastRule == slotCount && ruleTable[k2][3] != threshold) {
                    lastRule = k2;
                }
            }
            // One rule in the block is chosen at random.
            int ruleChoice = randomRange(firstRule, lastRule);
            int shift;
            if ((shift = randomRange(0, maxShift)) == 2) {
                shift = -1;
            }
            for (int i3 = 0; i3 < 3; i3++) {
                int startIndex = randomRange(0, symbolSets.length);
                // Walks around column i3's strip from a random start until it reaches the rule's
                // symbol; a negative rule entry accepts the start as it is.
                while (ruleTable[ruleChoice][i3] != symbolSets[startIndex][i3] && ruleTable[ruleChoice][i3] >= 0) {
                    startIndex++;
                    if (startIndex == symbolSets.length) {
                        startIndex = 0;
                    }
                }
                for (int row = 0; row < 3; row++) {
                    int index;
                    // Row 1 gets startIndex when shift is 0; negative results wrap to the end of
                    // the strip.
                    if ((index = (startIndex - 1 + shift + row) % symbolSets.length) < 0) {
                        index += symbolSets.length;
                    }
                    reels[row][i3] = symbolSets[index][i3];
                }
            }
        }
        // Fixed result requested by key bit 0x80: the top and middle rows are overwritten; the
        // bottom row keeps its shuffled symbols.
        if (resetReelsFlag) {
            reels[0][0] = 0;
            reels[0][1] = 0;
            reels[0][2] = 0;
            reels[1][0] = 5;
            reels[1][1] = 5;
            reels[1][2] = 5;
            resetReelsFlag = false;
        }
    }

    /**
     * Draws the machine on screen at playerActor's position. Mode 0 draws it all, mode 1 the win
     * effects, mode 2 the spinning columns, and mode 3 the staged stop of each column. frameNo
     * drives the animation and may be advanced by mode 3.
     */
    private void drawScene(Graphics g, int mode, int frameNo) {
        switch (mode) {
            case 0:
                for (int i1 = 0; i1 < 3; i1++) {
                    sprites[11].drawFrame(g, 0, playerActor.x + columnSpacing * i1 + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                }
                if (reelCount > 1) {
                    playerActor.anim.drawFrame(g, 1, playerActor.x, playerActor.y, 0, 0, 0);
                }
                for (int j1 = 0; j1 < 3; j1++) {
                    sprites[6].drawFrame(g, reels[j1][0], playerActor.x + reelSpacingX, playerActor.y + reelOffsetY + j1 * rowSpacing, 0, 0, 0);
                }
                for (int k1 = 0; k1 < 3; k1++) {
                    sprites[6].drawFrame(g, reels[k1][1], playerActor.x + reelSpacingX + columnSpacing, playerActor.y + reelOffsetY + k1 * rowSpacing, 0, 0, 0);
                }
                for (int l1 = 0; l1 < 3; l1++) {
                    sprites[6].drawFrame(g, reels[l1][2], playerActor.x + reelSpacingX + columnSpacing * 2, playerActor.y + reelOffsetY + l1 * rowSpacing, 0, 0, 0);
                }
                sprites[10].drawFrame(g, 0, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                playerActor.anim.drawFrame(g, 0, playerActor.x, playerActor.y, 0, 0, 0);
                if (stageMarkers[stageIndex][0] > 0) {
                    sprites[0].drawFrame(g, 0, playerActor.x + stageMarkers[stageIndex][0], playerActor.y + stageMarkers[stageIndex][1], 0, 0, 0);
                }
                if (reelCount == 1) {
                    playerActor.anim.drawFrame(g, 1, playerActor.x, playerActor.y, 0, 0, 0);
                }
                sprites[10].drawFrame(g, spriteBase, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                if (spinLevel == 0 && frame % 2 == 0 || spinLevel > 0) {
                    for (int i2 = 1; i2 <= 5; i2++) {
                        if (lineActive[i2 - 1]) {
                            playerActor.anim.drawFrame(g, spriteStep + i2 - 1, playerActor.x, playerActor.y, 0, 0, 0);
                        }
                    }
                }
                for (int j2 = 0; j2 < 3; j2++) {
                    if (!reelLocked[j2] && reelEnabled == 1) {
                        playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x + columnSpacing * j2, playerActor.y, 0, 0, 0);
                    }
                }
                // Hold hints blink in mode 0: for each row with a matching pair whose third column
                // will spin, the pair's columns get the overlay.
                if (frameNo % 4 < 2 && reelEnabled == 1) {
                    for (int k2 = 0; k2 < 3; k2++) {
                        if (reels[k2][0] == reels[k2][1] && reelLocked[2] && holdLevel >= 0) {
                            playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x, playerActor.y, 0, 0, 0);
                            playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x + columnSpacing, playerActor.y, 0, 0, 0);
                        } else if (reels[k2][0] == reels[k2][2] && reelLocked[1] && holdLevel >= 0) {
                            playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x, playerActor.y, 0, 0, 0);
                            playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x + columnSpacing * 2, playerActor.y, 0, 0, 0);
                        } else if (reels[k2][1] == reels[k2][2] && reelLocked[0] && holdLevel >= 0) {
                            playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x + columnSpacing, playerActor.y, 0, 0, 0);
                            playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x + columnSpacing * 2, playerActor.y, 0, 0, 0);
                        }
                    }
                }
                // The bet lamps dim for two frames of every four; updateButtons restores the flags
                // next frame.
                if (frame % 4 < 2) {
                    actionReady[0] = false;
                    actionReady[1] = false;
                }
                drawLights(g);
                return;
            case 1:
                // Win effects are clipped to a 96×12 strip of the button panel.
                GameCanvas.clipTo(g, playerActor.x + reelShift[GameCanvas.selectedLevel] + 11, 204 - sprites[10].frameHeight(5) + 25, 96, 12);
                if (frame % 2 == 0) {
                    sprites[10].drawFrame(g, 1, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                } else {
                    sprites[10].drawFrame(g, 0, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                }
                // During the count-up a sprite rises frame/2 pixels, up to 4, 8 or 15 pixels for
                // tiers 1, 2 and 3/7.
                if (state == 107) {
                    switch (tierIndex) {
                        case 1:
                            if (frame < 8) {
                                sprites[10].drawFrame(g, 2, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5) - frame / 2, 0, 0, 0);
                                break;
                            }
                            sprites[10].drawFrame(g, 2, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5) - 4, 0, 0, 0);
                            break;
                        case 2:
                            if (frame < 16) {
                                sprites[10].drawFrame(g, 2, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5) - frame / 2, 0, 0, 0);
                                break;
                            }
                            sprites[10].drawFrame(g, 2, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5) - 8, 0, 0, 0);
                            break;
                        case 3:
                        case 7:
                            if (frame < 30) {
                                sprites[10].drawFrame(g, 2, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5) - frame / 2, 0, 0, 0);
                                break;
                            }
                            sprites[10].drawFrame(g, 2, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5) - 15, 0, 0, 0);
                            break;
                        default:
                            break;
                    }
                    // Lower tiers scatter one random sprite every frame while the payout is over
                    // 10 or frame is below it; tier 3 draws two every frame.
                    if (tierIndex < 3) {
                        if (payout > 10 || frame < payout) {
                            if (frame % 2 == 0) {
                                sprites[10].drawFrame(g, 3, playerActor.x + reelShift[GameCanvas.selectedLevel] + 30 + randomRange(0, 40), 184 + randomRange(0, 5), 0, 0, 0);
                            } else {
                                sprites[10].drawFrame(g, 4, playerActor.x + reelShift[GameCanvas.selectedLevel] + 20 + randomRange(0, 60), 184 + randomRange(0, 5), 0, 0, 0);
                            }
                        }
                    } else if (tierIndex == 3) {
                        sprites[10].drawFrame(g, 3, playerActor.x + reelShift[GameCanvas.selectedLevel] + 30 + randomRange(0, 40), 184 + randomRange(0, 5), 0, 0, 0);
                        sprites[10].drawFrame(g, 4, playerActor.x + reelShift[GameCanvas.selectedLevel] + 20 + randomRange(0, 60), 184 + randomRange(0, 5), 0, 0, 0);
                    }
                }
                sprites[10].drawFrame(g, spriteBase, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                GameCanvas.clipTo(g, 0, 0, 176, 204);
                // bonusActor's rest frame is redrawn on the first frame, after the deadline, or
                // when three wild symbols paid.
                if (lineWins[5] != 0 || frame == 1 || GameCanvas.paintStartTime >= deadline) {
                    sprites[3].drawFrame(g, 1, playerActor.x + spriteX, playerActor.y + spriteY, 0, 0, 0);
                }
                if (frame % 2 == 0) {
                    for (int i3 = 0; i3 <= 4; i3++) {
                        if (lineActive[i3]) {
                            playerActor.anim.drawFrame(g, spriteStep + i3, playerActor.x, playerActor.y, 0, 0, 0);
                        }
                    }
                }
                drawPrizes(g);
                if (frame % 2 == 0) {
                    sprites[10].drawFrame(g, spriteBase + 2, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                } else {
                    sprites[10].drawFrame(g, spriteBase + 1, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                    sprites[10].drawFrame(g, spriteBase + 3, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                }
                // The machine flashes between frame 2 and the stage's slotPositions frame every
                // two frames.
                if (frame % 4 < 2) {
                    playerActor.anim.drawFrame(g, 2, playerActor.x, playerActor.y, 0, 0, 0);
                    return;
                }
                playerActor.anim.drawFrame(g, slotPositions[stageIndex], playerActor.x, playerActor.y, 0, 0, 0);
                return;
            case 2:
                // A pending message is dropped at frame 10 by forcing a full repaint.
                if (pendingMessage > 0 && frame == 10) {
                    needRedrawFlag = true;
                }
                if (needRedrawFlag) {
                    drawBackground(g);
                    pendingMessage = 0;
                }
                // The full repaint draws held columns as still images, since they do not spin.
                if (needRedrawFlag) {
                    if (!reelLocked[0]) {
                        sprites[11].drawFrame(g, 0, playerActor.x + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                    }
                    if (!reelLocked[1]) {
                        sprites[11].drawFrame(g, 0, playerActor.x + columnSpacing + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                    }
                    if (!reelLocked[2]) {
                        sprites[11].drawFrame(g, 0, playerActor.x + columnSpacing * 2 + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                    }
                    if (reelCount == 1) {
                        playerActor.anim.drawFrame(g, 1, playerActor.x, playerActor.y, 0, 0, 0);
                    }
                    if (!reelLocked[0]) {
                        for (int l2 = 0; l2 < 3; l2++) {
                            sprites[6].drawFrame(g, reels[l2][0], playerActor.x + reelSpacingX, playerActor.y + reelOffsetY + l2 * rowSpacing, 0, 0, 0);
                        }
                    }
                    if (!reelLocked[1]) {
                        for (int l2 = 0; l2 < 3; l2++) {
                            sprites[6].drawFrame(g, reels[l2][1], playerActor.x + reelSpacingX + columnSpacing, playerActor.y + reelOffsetY + l2 * rowSpacing, 0, 0, 0);
                        }
                    }
                    if (!reelLocked[2]) {
                        for (int l2 = 0; l2 < 3; l2++) {
                            sprites[6].drawFrame(g, reels[l2][2], playerActor.x + reelSpacingX + columnSpacing * 2, playerActor.y + reelOffsetY + l2 * rowSpacing, 0, 0, 0);
                        }
                    }
                    playerActor.anim.drawFrame(g, 0, playerActor.x, playerActor.y, 0, 0, 0);
                    if (stageMarkers[stageIndex][0] > 0) {
                        sprites[0].drawFrame(g, 0, playerActor.x + stageMarkers[stageIndex][0], playerActor.y + stageMarkers[stageIndex][1], 0, 0, 0);
                    }
                    sprites[10].drawFrame(g, spriteBase, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                    sprites[10].drawFrame(g, 0, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                    if (state == 105) {
                        sprites[3].drawFrame(g, 1, playerActor.x + spriteX, playerActor.y + spriteY, 0, 0, 0);
                    }
                    drawPrizes(g);
                    drawLights(g);
                    drawResults(g);
                    drawCounter(g, 0);
                    GameCanvas.uiSprite.drawFrame(g, 0, 5, 190, 0, 0, 0);
                    needRedrawFlag = false;
                }
                // Spinning columns cycle window frames 1..3, offset by column; at frameNo 4,
                // columns 0, 1 and 2 show frames 2, 3 and 1.
                GameCanvas.clipTo(g, playerActor.x + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], columnSpacing * 3, panelHeight);
                for (int k3 = 0; k3 < 3; k3++) {
                    if (reelLocked[k3]) {
                        sprites[11].drawFrame(g, (frameNo + k3) % 3 + 1, playerActor.x + columnSpacing * k3 + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                        playerActor.anim.drawFrame(g, 1, playerActor.x, playerActor.y, 0, 0, 0);
                    }
                }
                for (int l3 = 1; l3 <= activeLines; l3++) {
                    playerActor.anim.drawFrame(g, spriteStep + l3 - 1, playerActor.x, playerActor.y, 0, 0, 0);
                }
                for (int i4 = 0; i4 < 3; i4++) {
                    if (!reelLocked[i4] && reelEnabled == 1) {
                        playerActor.anim.drawFrame(g, spriteStep - 1, playerActor.x + columnSpacing * i4, playerActor.y, 0, 0, 0);
                    }
                }
                GameCanvas.clipTo(g, 0, 0, 176, 204);
                return;
            case 3:
                {
                    if (needRedrawFlag) {
                        drawBackground(g);
                        sprites[11].drawFrame(g, 0, playerActor.x + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                        sprites[11].drawFrame(g, 0, playerActor.x + columnSpacing + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                        sprites[11].drawFrame(g, 0, playerActor.x + columnSpacing * 2 + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                        if (reelCount > 1) {
                            playerActor.anim.drawFrame(g, 1, playerActor.x, playerActor.y, 0, 0, 0);
                        }
                        for (int j4 = 0; j4 < 3; j4++) {
                            sprites[6].drawFrame(g, reels[j4][0], playerActor.x + reelSpacingX, playerActor.y + reelOffsetY + j4 * rowSpacing, 0, 0, 0);
                        }
                        for (int k4 = 0; k4 < 3; k4++) {
                            sprites[6].drawFrame(g, reels[k4][1], playerActor.x + reelSpacingX + columnSpacing, playerActor.y + reelOffsetY + k4 * rowSpacing, 0, 0, 0);
                        }
                        for (int l4 = 0; l4 < 3; l4++) {
                            sprites[6].drawFrame(g, reels[l4][2], playerActor.x + reelSpacingX + columnSpacing * 2, playerActor.y + reelOffsetY + l4 * rowSpacing, 0, 0, 0);
                        }
                        pendingMessage = 0;
                        sprites[10].drawFrame(g, spriteBase, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                        drawResults(g);
                        drawLights(g);
                        GameCanvas.uiSprite.drawFrame(g, 0, 5, 190, 0, 0, 0);
                    }
                    // Stop sequence: column 0 settles during frames 1–9, column 1 during 10–19,
                    // column 2 during 20–24, and frame 25 ends the spin. Each column bounces -6,
                    // -3, -1, 2, 0 over its first five frames.
                    strideWidth = columnSpacing * 3;
                    GameCanvas.clipTo(g, playerActor.x + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], strideWidth, panelHeight);
                    int j = 0;
                    if (frameNo < 10) {
                        // A held column 0 skips straight to frame 10, moving the caller's frame
                        // forward too.
                        if (reelEnabled == 1 && !reelLocked[0]) {
                            frame = 10;
                            frameNo = 10;
                        }
                        if (reelLocked[1]) {
                            sprites[11].drawFrame(g, (frame + 1) % 3 + 1, playerActor.x + columnSpacing + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                            playerActor.anim.drawFrame(g, 1, playerActor.x, playerActor.y, 0, 0, 0);
                        }
                        if (reelLocked[2]) {
                            sprites[11].drawFrame(g, (frame + 2) % 3 + 1, playerActor.x + columnSpacing * 2 + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                            playerActor.anim.drawFrame(g, 1, playerActor.x, playerActor.y, 0, 0, 0);
                        }
                        sprites[11].drawFrame(g, 0, playerActor.x + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                        switch (frameNo) {
                            case 1:
                                j = -6;
                                break;
                            case 2:
                                j = -3;
                                break;
                            case 3:
                                j = -1;
                                break;
                            case 4:
                                j = 2;
                                break;
                            case 5:
                                j = 0;
                                break;
                            default:
                                break;
                        }
                        if (reelCount == 1) {
                            playerActor.anim.drawFrame(g, 1, playerActor.x, playerActor.y, 0, 0, 0);
                        }
                        for (int l5 = 0; l5 < 3; l5++) {
                            sprites[6].drawFrame(g, reels[l5][0], playerActor.x + reelSpacingX, playerActor.y + reelOffsetY + l5 * rowSpacing + j, 0, 0, 0);
                        }
                    } else if (frameNo < 20) {
                        // A held column 1 skips to frame 19, so column 2 starts on the next paint.
                        if (reelEnabled == 1 && !reelLocked[1]) {
                            frame = 19;
                            frameNo = 19;
                        }
                        if (reelLocked[2]) {
                            sprites[11].drawFrame(g, (frame + 2) % 3 + 1, playerActor.x + columnSpacing * 2 + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                            playerActor.anim.drawFrame(g, 1, playerActor.x, playerActor.y, 0, 0, 0);
                        }
                        sprites[11].drawFrame(g, 0, playerActor.x + columnSpacing + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                        switch (frameNo) {
                            case 10:
                                j = -6;
                                break;
                            case 11:
                                j = -3;
                                break;
                            case 12:
                                j = -1;
                                break;
                            case 13:
                                j = 2;
                                break;
                            case 14:
                                j = 0;
                                break;
                            default:
                                break;
                        }
                        playerActor.anim.drawFrame(g, 1, playerActor.x, playerActor.y, 0, 0, 0);
                        for (int i6 = 0; i6 < 3; i6++) {
                            sprites[6].drawFrame(g, reels[i6][1], playerActor.x + reelSpacingX + columnSpacing, playerActor.y + reelOffsetY + i6 * rowSpacing + j, 0, 0, 0);
                        }
                    } else if (frameNo < 25) {
                        sprites[11].drawFrame(g, 0, playerActor.x + columnSpacing * 2 + stageOffsetX[stageIndex], playerActor.y + stageOffsetY[stageIndex], 0, 0, 0);
                        // A held column 2 skips to frame 24, so the spin ends on the next paint.
                        if (reelEnabled == 1 && !reelLocked[2]) {
                            frame = 24;
                            frameNo = 24;
                        }
                        switch (frameNo) {
                            case 20:
                                j = -6;
                                break;
                            case 21:
                                j = -3;
                                break;
                            case 22:
                                j = -1;
                                break;
                            case 23:
                                j = 2;
                                break;
                            case 24:
                                j = 0;
                                break;
                            default:
                                break;
                        }
                        playerActor.anim.drawFrame(g, 1, playerActor.x, playerActor.y, 0, 0, 0);
                        for (int j6 = 0; j6 < 3; j6++) {
                            sprites[6].drawFrame(g, reels[j6][2], playerActor.x + reelSpacingX + columnSpacing * 2, playerActor.y + reelOffsetY + j6 * rowSpacing + j, 0, 0, 0);
                        }
                    } else {
                        // End of the stop: every column is released. holdLevel goes from -1 to 0,
                        // and any held state becomes -1, so a spin with holds blocks holds for the
                        // next spin.
                        GameCanvas.soundManager.stopCurrent();
                        reelLocked[0] = true;
                        reelLocked[1] = true;
                        reelLocked[2] = true;
                        if (holdLevel == -1) {
                            holdLevel = 0;
                        }
                        if (holdLevel > 0) {
                            holdLevel = -1;
                        }
                        // A bonus kind 0..8 is rolled only when none is running. It is cancelled
                        // if fewer than 15 spins passed, if kind 5+ is rolled with under 200
                        // credits, or when randomRange(0, 100) exceeds 60 (39 chances in 100).
                        if (bonusState == 0) {
                            bonusKind = randomRange(0, 9);
                            if (spinsSinceWin < 15) {
                                bonusKind = 0;
                            }
                            if (credits < 200 && bonusKind >= 5) {
                                bonusKind = 0;
                            }
                            if (randomRange(0, 100) > 60) {
                                bonusKind = 0;
                            }
                            if (bonusKind > 0 && bonusKind <= 8) {
                                spinsSinceWin = 0;
                            }
                        }
                    }
                    GameCanvas.clipTo(g, 0, 0, 176, 204);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Uniform-ish integer from min inclusive to max exclusive; for example, (0, 99) gives 0..98.
     * max must be greater than min.
     */
    private static int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    /**
     * frame is reset to 0, so the next paint, which increments first, runs the new state's frame-1
     * work.
     */
    final void setState(int s) {
        state = s;
        frame = 0;
    }

    /**
     * Draws five hud numbers at the machine: 0 the bet, 1 the lines, 2 the last payout (0 while
     * reels stop), 3 the stake, 4 the holds (0 when negative). Fields with x below 0 are skipped.
     */
    private void drawPrizes(Graphics g) {
        int j = 0;
        for (int k = 0; k < 5; k++) {
            int i = -1;
            if (hudActors[k].anim != null) {
                switch (k) {
                    case 0:
                        i = spinLevel;
                        j = 2;
                        break;
                    case 1:
                        j = 1;
                        i = activeLines;
                        break;
                    case 2:
                        i = lastPayout;
                        if (state == 106) {
                            i = 0;
                        }
                        j = 4;
                        break;
                    case 3:
                        j = 3;
                        i = payoutStep;
                        break;
                    case 4:
                        i = holdLevel;
                        j = 1;
                        if (holdLevel < 0) {
                            i = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (i != -1 && hudActors[k].x > -1) {
                    hudActors[k].anim.drawText(g, GameCanvas.formatNumber(i, 10, j, 0), playerActor.x + hudActors[k].x, playerActor.y + hudActors[k].y, 4);
                }
            }
        }
    }

    /**
     * Draws the top banner. Mode 0 shows purchase hints against the current stage's cost, mode 1
     * the running bonus's progress, and mode 2 its rules. It then updates the idle bonus counters.
     */
    private void drawResults(Graphics g) {
        sprites[4].drawLayer(g, 0, 4, 72, 0, 0);
        switch (resultState) {
            case 0:
                sprites[2].setPalette(0);
                sprites[2].drawFrame(g, 0, 53, 3, 0, 0, 0);
                // Purchase hints apply while stages remain and the world is unfinished; otherwise
                // textTable[162] shows.
                if (lastStage - stagesBought > 0 && !firstLap) {
                    if (credits >= payoutTable[lastStage - stagesRemaining]) {
                        // With the 100-credit reserve covered, textTable[101] shows, or [102] for
                        // the final purchase. When only the cost is covered, [102] shows for the
                        // final purchase and [100] otherwise.
                        if (credits >= payoutTable[lastStage - stagesRemaining] + 100) {
                            if (lastStage - stagesBought == 1) {
                                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[102], 58, 7, 20);
                                break;
                            }
                            GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[101], 58, 7, 20);
                            break;
                        }
                        if (lastStage - stagesBought == 1) {
                            GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[102], 58, 7, 20);
                            break;
                        }
                        GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[100], 58, 7, 20);
                        break;
                    }
                    // The cost is not covered: a templated line with the stage's cost,
                    // right-aligned at x 166.
                    GameCanvas.formatTemplate(GameCanvas.textTable[221], GameCanvas.textTable[222], GameCanvas.formatNumber(payoutTable[lastStage - stagesRemaining], 10, -1, 0), GameCanvas.formattedText);
                    GameCanvas.fontSprite.drawText(g, GameCanvas.formattedText, 166, 7, 24);
                    break;
                }
                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[162], 113, 7, 17);
                break;
            case 1:
                sprites[2].setPalette(1);
                sprites[2].drawFrame(g, 0, 53, 3, 0, 0, 0);
                switch (bonusKind) {
                    case 1:
                    case 2:
                        GameCanvas.numberSprite.drawText(g, GameCanvas.formatNumber(roundsLeft, 10, -1, 0), 59, 1, 20);
                        GameCanvas.numberSprite.drawText(g, GameCanvas.formatNumber(roundsRequired - matchesLeft, 10, -1, 0), 120, 1, 20);
                        // Singular/plural choice: a count of 1 uses textTable[228]. For language
                        // index 4, 0 also uses it.
                        if (roundsLeft != 1 && (roundsLeft != 0 || GameCanvas.languageIndex != 4)) {
                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[184], 71, 8, 20);
                        } else {
                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[228], 71, 8, 20);
                        }
                        GameCanvas.formatTemplate(GameCanvas.textTable[219], GameCanvas.formatNumber(roundsRequired, 10, -1, 0), GameCanvas.formattedText, GameCanvas.formattedText);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.formattedText, 132, 7, 20);
                        sprites[8].drawFrame(g, targetSymbol + 1, 154, 5, 0, 0, 0);
                        break;
                    case 3:
                        GameCanvas.numberSprite.drawText(g, GameCanvas.formatNumber(roundsLeft, 10, -1, 0), 59, 1, 20);
                        GameCanvas.numberSprite.drawText(g, GameCanvas.formatNumber(hitsScored, 10, -1, 0), 120, 1, 20);
                        GameCanvas.formatTemplate(GameCanvas.textTable[219], GameCanvas.formatNumber(minTarget, 10, -1, 0), GameCanvas.formattedText, GameCanvas.formattedText);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.formattedText, 132, 7, 20);
                        GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[189], 170, 8, 24);
                        if (roundsLeft != 1 && (roundsLeft != 0 || GameCanvas.languageIndex != 4)) {
                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[184], 71, 8, 20);
                            break;
                        }
                        GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[228], 71, 8, 20);
                        break;
                    case 4:
                        GameCanvas.numberSprite.drawText(g, GameCanvas.formatNumber(roundsLeft, 10, -1, 0), 59, 1, 20);
                        if (roundsLeft != 1 && (roundsLeft != 0 || GameCanvas.languageIndex != 4)) {
                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[187], 71, 8, 20);
                        } else {
                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[230], 71, 8, 20);
                        }
                        GameCanvas.formatTemplate(GameCanvas.textTable[232], GameCanvas.formatNumber(bonusPerRound, 10, -1, 0), GameCanvas.formattedText, GameCanvas.formattedText);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.formattedText, 167, 7, 24);
                        break;
                    case 5:
                        GameCanvas.formatTemplate(GameCanvas.textTable[186], GameCanvas.formatNumber(roundsRequired, 10, -1, 0), GameCanvas.formattedText, GameCanvas.formattedText);
                        GameCanvas.titleSprite.drawText(g, GameCanvas.formattedText, 62, 8, 20);
                        sprites[8].drawFrame(g, targetSymbol + 1, 112, 5, 0, 0, 0);
                        sprites[8].drawFrame(g, targetSymbol2 + 1, 128, 5, 0, 0, 0);
                        sprites[8].drawFrame(g, targetSymbol3 + 1, 144, 5, 0, 0, 0);
                        break;
                    case 6:
                    case 7:
                        if (roundsLeft != 1 && (roundsLeft != 0 || GameCanvas.languageIndex != 4)) {
                            if (roundsLeft <= 9) {
                                GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[185], 71, 8, 20);
                            }
                        } else {
                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[229], 71, 8, 20);
                        }
                        GameCanvas.numberSprite.drawText(g, GameCanvas.formatNumber(roundsLeft, 10, -1, 0), 59, 1, 20);
                        GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[190], 98, 8, 20);
                        GameCanvas.formatTemplate(GameCanvas.textTable[232], GameCanvas.formatNumber(bonusPerRound * roundsLeft, 10, -1, 0), GameCanvas.formattedText, GameCanvas.formattedText);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.formattedText, 167, 7, 24);
                        break;
                    case 8:
                        GameCanvas.numberSprite.drawText(g, GameCanvas.formatNumber(roundsLeft, 10, -1, 0), 59, 1, 20);
                        if (roundsLeft != 1 && (roundsLeft != 0 || GameCanvas.languageIndex != 4)) {
                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[184], 71, 8, 20);
                        } else {
                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[228], 71, 8, 20);
                        }
                        GameCanvas.formatTemplate(GameCanvas.textTable[232], GameCanvas.formatNumber(bonusAmount, 10, -1, 0), GameCanvas.formattedText, GameCanvas.formattedText);
                        GameCanvas.fontSprite.drawText(g, GameCanvas.formattedText, 147, 7, 24);
                        GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[191], 169, 8, 24);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                sprites[2].setPalette(1);
                sprites[2].drawFrame(g, 0, 53, 3, 0, 0, 0);
                switch (bonusKind) {
                    case 1:
                    case 2:
                        // Rules text is textTable[150 + kind - 1]. Kinds with a target symbol show
                        // it as an inline icon.
                        GameCanvas.formatTemplate(GameCanvas.textTable[150 + bonusKind - 1], GameCanvas.formatNumber(roundsRequired, 10, -1, 0), GameCanvas.formatNumber(roundValue, 10, -1, 0), GameCanvas.formattedText);
                        labelIds[0] = targetSymbol + 1;
                        GameCanvas.titleSprite.drawTextIcons(g, GameCanvas.formattedText, 114, 8, 17, sprites[8], labelIds);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        GameCanvas.formatTemplate(GameCanvas.textTable[150 + bonusKind - 1], GameCanvas.formatNumber(bonusPerRound, 10, -1, 0), GameCanvas.formattedText, GameCanvas.formattedText);
                        GameCanvas.titleSprite.drawText(g, GameCanvas.formattedText, 114, 8, 17);
                        break;
                    case 6:
                    case 7:
                        GameCanvas.formatTemplate(GameCanvas.textTable[150 + bonusKind - 1], GameCanvas.formatNumber(roundsRequired, 10, -1, 0), GameCanvas.formatNumber(roundValue, 10, -1, 0), GameCanvas.formattedText);
                        labelIds[0] = targetSymbol + 1;
                        GameCanvas.titleSprite.drawTextIcons(g, GameCanvas.formattedText, 114, 8, 17, sprites[8], labelIds);
                        break;
                    case 8:
                        GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[150 + bonusKind - 1], 114, 8, 17);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // While pendingBonus is set, each call adds it to scoreDelta and the idle check below is
        // skipped.
        if (pendingBonus > 0) {
            scoreDelta += pendingBonus;
            return;
        }
        if (idleTicks >= 100) {
            if (resultState == 1) {
                pendingBonus = 1;
            } else if (resultState == 2) {
                pendingBonus = 1;
            }
            idleTicks = 0;
        }
    }

    private void scoreRound() {
        // Only spins outside a bonus count towards the next bonus offer.
        if (bonusState == 0) {
            spinsSinceWin++;
        }
        rollResult = 0;
        payout = 0;
        symbolMatches = 0;
        for (int i = 0; i < 6; i++) {
            lineWins[i] = 0;
        }
        if (activeLines >= 1) {
            // Wild symbols are counted on the played rows only, never on the diagonals.
            if (reels[1][0] == wildSymbol) {
                symbolMatches++;
            }
            if (reels[1][1] == wildSymbol) {
                symbolMatches++;
            }
            if (reels[1][2] == wildSymbol) {
                symbolMatches++;
            }
            if (findRule(reels[1][0], reels[1][1], reels[1][2]) >= 0) {
                lineWins[0] = scoreFor(findRule(reels[1][0], reels[1][1], reels[1][2]));
                payout += lineWins[0];
                if (lineWins[0] > 0) {
                    hitsScored++;
                }
            }
        }
        if (activeLines >= 2) {
            if (reels[0][0] == wildSymbol) {
                symbolMatches++;
            }
            if (reels[0][1] == wildSymbol) {
                symbolMatches++;
            }
            if (reels[0][2] == wildSymbol) {
                symbolMatches++;
            }
            if (findRule(reels[0][0], reels[0][1], reels[0][2]) >= 0) {
                lineWins[1] = scoreFor(findRule(reels[0][0], reels[0][1], reels[0][2]));
                payout += lineWins[1];
                if (lineWins[1] > 0) {
                    hitsScored++;
                }
            }
        }
        if (activeLines >= 3) {
            if (reels[2][0] == wildSymbol) {
                symbolMatches++;
            }
            if (reels[2][1] == wildSymbol) {
                symbolMatches++;
            }
            if (reels[2][2] == wildSymbol) {
                symbolMatches++;
            }
            if (findRule(reels[2][0], reels[2][1], reels[2][2]) >= 0) {
                lineWins[2] = scoreFor(findRule(reels[2][0], reels[2][1], reels[2][2]));
                payout += lineWins[2];
                if (lineWins[2] > 0) {
                    hitsScored++;
                }
            }
        }
        if (activeLines >= 4 && findRule(reels[0][0], reels[1][1], reels[2][2]) >= 0) {
            lineWins[3] = scoreFor(findRule(reels[0][0], reels[1][1], reels[2][2]));
            payout += lineWins[3];
            if (lineWins[3] > 0) {
                hitsScored++;
            }
        }
        if (activeLines >= 5 && findRule(reels[2][0], reels[1][1], reels[0][2]) >= 0) {
            lineWins[4] = scoreFor(findRule(reels[2][0], reels[1][1], reels[0][2]));
            payout += lineWins[4];
            if (lineWins[4] > 0) {
                hitsScored++;
            }
        }
        // Line lamps light for exactly the lines that paid this spin.
        for (int j2 = 0; j2 <= 4; j2++) {
            if (lineWins[j2] > 0) {
                lineActive[j2] = true;
            } else {
                lineActive[j2] = false;
            }
        }
        // Three or more wild symbols pay combination id wildSymbol + 1 as lineWins[5].
        if (symbolMatches >= 3) {
            lineWins[5] = scoreFor((short) (wildSymbol + 1));
            payout += lineWins[5];
            if (lineWins[5] > 0) {
                hitsScored++;
            }
        }
        matchedTarget = false;
        rollResult = payout;
        // Credits are shown without a stake now that the spin is settled.
        displayCredits = credits;
        // Kinds 1–4 and 8 collect this spin's payout into bonusAmount; kinds 5–7 compute theirs in
        // updateResultType.
        if (bonusState == 1 && (bonusKind < 5 || bonusKind == 8)) {
            bonusAmount += payout;
        }
        if (bonusState == 1) {
            // Each sighting of the target on a played row reduces matchesLeft, which is clamped at
            // 0.
            if (activeLines >= 1) {
                if (reels[1][0] == targetSymbol) {
                    matchesLeft--;
                    matchedTarget = true;
                }
                if (reels[1][1] == targetSymbol) {
                    matchesLeft--;
                    matchedTarget = true;
                }
                if (reels[1][2] == targetSymbol) {
                    matchesLeft--;
                    matchedTarget = true;
                }
            }
            if (activeLines >= 2) {
                if (reels[0][0] == targetSymbol) {
                    matchesLeft--;
                    matchedTarget = true;
                }
                if (reels[0][1] == targetSymbol) {
                    matchesLeft--;
                    matchedTarget = true;
                }
                if (reels[0][2] == targetSymbol) {
                    matchesLeft--;
                    matchedTarget = true;
                }
            }
            if (activeLines >= 3) {
                if (reels[2][0] == targetSymbol) {
                    matchesLeft--;
                    matchedTarget = true;
                }
                if (reels[2][1] == targetSymbol) {
                    matchesLeft--;
                    matchedTarget = true;
                }
                if (reels[2][2] == targetSymbol) {
                    matchesLeft--;
                    matchedTarget = true;
                }
            }
            if (matchesLeft < 0) {
                matchesLeft = 0;
            }
            // Kind 5 then adds one for each of its three targets present anywhere in the middle
            // row.
            if (bonusKind == 5) {
                if (reels[1][0] == targetSymbol || reels[1][1] == targetSymbol || reels[1][2] == targetSymbol) {
                    matchesLeft++;
                }
                if (reels[1][0] == targetSymbol2 || reels[1][1] == targetSymbol2 || reels[1][2] == targetSymbol2) {
                    matchesLeft++;
                }
                if (reels[1][0] == targetSymbol3 || reels[1][1] == targetSymbol3 || reels[1][2] == targetSymbol3) {
                    matchesLeft++;
                }
            }
            // Kind 6 gains a round when the target showed, kind 7 when it did not, and every other
            // kind loses one round.
            if (bonusKind == 6) {
                if (matchedTarget) {
                    roundsLeft++;
                }
            } else if (bonusKind == 7) {
                if (!matchedTarget) {
                    roundsLeft++;
                }
            } else {
                roundsLeft--;
            }
        }
        // After a jackpot, the pot restarts from the jackpot combination's value at maximum bet.
        if (jackpotReady) {
            pot = weights[specialLine][0] * maxSpin * (weights[specialLine][0] * maxSpin) * 3;
        }
    }

    /**
     * When column kind is held, finds the first row where the other two columns match and marks
     * those two with frame 10 if they will spin, then stops.
     */
    private void drawStatusLines(Graphics g, int kind) {
        if (!reelLocked[kind]) {
            for (int i1 = 0; i1 < 3; i1++) {
                if (reels[i1][lineRules[kind][0]] == reels[i1][lineRules[kind][1]]) {
                    if (reelLocked[lineRules[kind][0]]) {
                        playerActor.anim.drawFrame(g, 10, playerActor.x + columnSpacing * lineRules[kind][0], playerActor.y, 0, 0, 0);
                    }
                    if (reelLocked[lineRules[kind][1]]) {
                        playerActor.anim.drawFrame(g, 10, playerActor.x + columnSpacing * lineRules[kind][1], playerActor.y, 0, 0, 0);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Runs the action of button or spot kind. Bet and hold actions also repaint the counter and
     * hud. A pending message is erased first. firstFrame only decides whether a sound plays.
     */
    private void runAction(int kind, Graphics g, boolean firstFrame) {
        updateButtons();
        if (pendingMessage > 0) {
            pendingMessage = 0;
            GameCanvas.clipTo(g, dialogX, dialogY, dialogWidth, dialogHeight);
            drawBackground(g);
            g.drawImage(bufferImage, playerActor.x, 204 - bufferHeight, 0);
            GameCanvas.clipTo(g, 0, 0, 176, 204);
        }
        switch (kind) {
            case 0:
                pressFrames = 1;
                if (actionReady[0]) {
                    // One bet step costs 2 per held column, or 1 with none.
                    if (holdLevel > 0) {
                        credits -= holdLevel * 2;
                    } else {
                        credits--;
                    }
                    if (firstFrame) {
                        GameCanvas.soundManager.requestTrack(9);
                    }
                    if (spinLevel < maxSpin) {
                        spinLevel++;
                    }
                    // Lines grow with the bet from the second step; for example, from 0 the first
                    // press gives bet 1 with 1 line, and the next gives bet 2 with 2 lines, up to
                    // reelCount.
                    if (activeLines < reelCount && spinLevel > 1) {
                        activeLines++;
                    }
                    if (holdLevel > 0) {
                        payoutStep = spinLevel * (holdLevel * 2);
                    } else {
                        payoutStep = spinLevel;
                    }
                    if (spinLevel <= reelCount) {
                        playerActor.anim.drawFrame(g, spriteStep + spinLevel - 1, playerActor.x, playerActor.y, 0, 0, 0);
                    }
                    // At maximum bet the cursor jumps to the spin button.
                    if (spinLevel == maxSpin) {
                        drawSelector(g);
                        cursorPosition = 2;
                    }
                }
                break;
            case 1:
                if (actionReady[1]) {
                    if (firstFrame) {
                        GameCanvas.soundManager.requestTrack(14);
                    }
                    // Max bet: the remaining steps are queued in countdown for state 100. The
                    // stake is returned and taken again at the current level, and the lamps for
                    // the lines played are lit.
                    countdown = maxSpin - spinLevel;
                    credits += payoutStep;
                    if (holdLevel > 0) {
                        payoutStep = spinLevel * (holdLevel * 2);
                    } else {
                        payoutStep = spinLevel;
                    }
                    credits -= payoutStep;
                    for (int i = 1; i <= 5; i++) {
                        if (i <= activeLines) {
                            lineActive[i - 1] = true;
                        } else {
                            lineActive[i - 1] = false;
                        }
                    }
                }
                break;
            case 2:
                if (actionReady[2]) {
                    if (holdLevel > 0) {
                        payoutStep = spinLevel * (holdLevel * 2);
                    } else {
                        payoutStep = spinLevel;
                    }
                    // Direct spin: counts the round and the bet, then goes straight to state 105
                    // without the spin-start animation.
                    totalRounds++;
                    totalBet += spinLevel;
                    payout = 0;
                    lastPayout = 0;
                    drawSelector(g);
                    setState(105);
                }
                break;
            case 3:
                // Hold column 0: costs the current stake, up to two holds, only on hold-enabled
                // stages. A held column, whose button is unlit, is released instead for half the
                // stake back; for example, a stake of 6 refunds 3.
                if (reelEnabled == 1 && holdLevel >= 0 && holdLevel < 2 && reelLocked[0] && actionReady[3]) {
                    if (firstFrame) {
                        GameCanvas.soundManager.requestTrack(11);
                    }
                    credits -= payoutStep;
                    reelLocked[0] = false;
                    holdLevel++;
                    playerActor.anim.drawFrame(g, 3, playerActor.x, playerActor.y, 0, 0, 0);
                    drawStatusLines(g, 0);
                    sprites[10].drawFrame(g, spriteBase + 1 + 6, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                } else if (holdLevel >= 0 && !reelLocked[0] && !actionReady[3]) {
                    if (firstFrame) {
                        GameCanvas.soundManager.requestTrack(11);
                    }
                    credits += payoutStep / 2;
                    reelLocked[0] = true;
                    holdLevel--;
                    playerActor.anim.drawFrame(g, 10, playerActor.x, playerActor.y, 0, 0, 0);
                    sprites[10].drawFrame(g, spriteBase + 1 + 6 + 1, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                }
                // The stake is recomputed from the new hold count; for example, bet 3 with 2 holds
                // costs 12.
                if (holdLevel > 0) {
                    payoutStep = spinLevel * (holdLevel * 2);
                    break;
                }
                payoutStep = spinLevel;
                break;
            case 4:
                if (holdLevel >= 0 && holdLevel < 2 && reelLocked[1] && actionReady[4]) {
                    if (firstFrame) {
                        GameCanvas.soundManager.requestTrack(11);
                    }
                    credits -= payoutStep;
                    reelLocked[1] = false;
                    holdLevel++;
                    playerActor.anim.drawFrame(g, 3, playerActor.x + columnSpacing, playerActor.y, 0, 0, 0);
                    drawStatusLines(g, 1);
                    sprites[10].drawFrame(g, spriteBase + 1 + 8, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                } else if (holdLevel >= 0 && !reelLocked[1] && !actionReady[4]) {
                    if (firstFrame) {
                        GameCanvas.soundManager.requestTrack(11);
                    }
                    credits += payoutStep / 2;
                    reelLocked[1] = true;
                    holdLevel--;
                    playerActor.anim.drawFrame(g, 10, playerActor.x + columnSpacing, playerActor.y, 0, 0, 0);
                    sprites[10].drawFrame(g, spriteBase + 1 + 8 + 1, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                }
                if (holdLevel > 0) {
                    payoutStep = spinLevel * (holdLevel * 2);
                    break;
                }
                payoutStep = spinLevel;
                break;
            case 5:
                if (holdLevel >= 0 && holdLevel < 2 && reelLocked[2] && actionReady[5]) {
                    if (firstFrame) {
                        GameCanvas.soundManager.requestTrack(11);
                    }
                    credits -= payoutStep;
                    reelLocked[2] = false;
                    holdLevel++;
                    playerActor.anim.drawFrame(g, 3, playerActor.x + (columnSpacing << 1), playerActor.y, 0, 0, 0);
                    drawStatusLines(g, 2);
                    sprites[10].drawFrame(g, spriteBase + 1 + 10, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                } else if (holdLevel >= 0 && !reelLocked[2] && !actionReady[5]) {
                    if (firstFrame) {
                        GameCanvas.soundManager.requestTrack(11);
                    }
                    credits += payoutStep / 2;
                    reelLocked[2] = true;
                    holdLevel--;
                    playerActor.anim.drawFrame(g, 10, playerActor.x + (columnSpacing << 1), playerActor.y, 0, 0, 0);
                    sprites[10].drawFrame(g, spriteBase + 1 + 10 + 1, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                }
                if (holdLevel > 0) {
                    payoutStep = spinLevel * (holdLevel * 2);
                    break;
                }
                payoutStep = spinLevel;
                break;
            // Spin from spot 20: starts bonusActor's animation and enters state 125, which counts
            // the round.
            case 20:
                if (actionReady[2]) {
                    if (holdLevel > 0) {
                        payoutStep = spinLevel * (holdLevel * 2);
                    } else {
                        payoutStep = spinLevel;
                    }
                    bonusActor.setAnim(0);
                    payout = 0;
                    lastPayout = 0;
                    drawSelector(g);
                    setState(125);
                }
                break;
            // Spot 30 slides the view and puts the cursor on the spin button, except in bonus
            // mode.
            case 30:
                if (!GameCanvas.bonusMode) {
                    cursorPosition = 2;
                    toggleSlide();
                }
                break;
            default:
                break;
        }
        if (kind == 0 || kind >= 3 && kind <= 5) {
            GameCanvas.clipTo(g, 5, 3, 45, 22);
            drawCounter(g, 0);
            GameCanvas.clipTo(g, 0, 0, 176, 204);
            drawPrizes(g);
        }
    }

    /**
     * Settles bonus kinds once their condition is met. Setting bonusState to 2 makes state 112
     * credit the player; 3 makes it deduct or give nothing. The later test in each case takes
     * precedence.
     */
    private void updateResultType() {
        switch (bonusKind) {
            case 1:
                if (roundsLeft == 0) {
                    bonusState = 3;
                }
                if (matchesLeft == 0) {
                    bonusState = 2;
                    return;
                }
                break;
            case 2:
                // Kind 2 reverses kind 1: running out of rounds gives 2, and reaching the required
                // sightings gives 3.
                if (roundsLeft == 0) {
                    bonusState = 2;
                }
                if (matchesLeft == 0) {
                    bonusState = 3;
                    return;
                }
                break;
            case 3:
                if (roundsLeft == 0) {
                    bonusState = 3;
                }
                if (hitsScored >= minTarget) {
                    bonusState = 2;
                    return;
                }
                break;
            case 4:
                if (roundsLeft == 0) {
                    bonusState = 2;
                }
                if (hitsScored >= minTarget) {
                    bonusState = 3;
                    return;
                }
                break;
            case 5:
                // Kind 5 settles after its first spin: 2 with bonusPerRound when matchesLeft
                // reached roundsRequired, otherwise 3 with nothing.
                if (matchesLeft < roundsRequired) {
                    bonusState = 3;
                    bonusAmount = 0;
                    return;
                }
                bonusState = 2;
                bonusAmount = bonusPerRound;
                return;
            case 6:
                // Kind 6 settles on the first spin without the target, kind 7 on the first spin
                // with it. Either gives 2 if bonusPerRound * roundsLeft is positive, otherwise 3.
                bonusAmount = bonusPerRound * roundsLeft;
                if (!matchedTarget) {
                    if (bonusPerRound * roundsLeft > 0) {
                        bonusState = 2;
                        return;
                    }
                    bonusState = 3;
                    return;
                }
                break;
            case 7:
                bonusAmount = bonusPerRound * roundsLeft;
                if (matchedTarget) {
                    if (bonusPerRound * roundsLeft > 0) {
                        bonusState = 2;
                        return;
                    }
                    bonusState = 3;
                    return;
                }
                break;
            case 8:
                if (roundsLeft == 0) {
                    bonusState = 3;
                    // Kind 8 settles when its rounds run out: 2 if the collected amount exceeds
                    // half the cap; for example, with cap 90 it needs more than 45.
                    if (bonusAmount > bonusCap / 2) {
                        bonusState = 2;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes which buttons act. Each check compares credits with the stake the action would
     * need, less the stake already taken.
     */
    private void updateButtons() {
        int bet = spinLevel > 0 ? spinLevel : 1;
        int unitCost = holdLevel > 0 ? holdLevel << 1 : 1;
        int deducted = payoutStep;
        if (spinLevel == 0) {
            actionReady[2] = false;
        } else {
            actionReady[2] = true;
        }
        // A bet step needs (bet + 1) * unit - stake. For example, bet 2 with no holds, stake 2 and
        // credits 1 is enough (3 - 2 = 1).
        if (spinLevel != maxSpin && credits >= (spinLevel + 1) * unitCost - deducted) {
            actionReady[0] = true;
        } else {
            actionReady[0] = false;
        }
        if (spinLevel != maxSpin && credits >= maxSpin * unitCost - deducted) {
            actionReady[1] = true;
        } else {
            actionReady[1] = false;
        }
        if (reelEnabled == 1) {
            for (int i = 0; i < 3; i++) {
                // Holding needs a spinning column, holds allowed (0 or 1 so far), and credits of
                // bet * 2 * (holdLevel + 1) - stake; + binds before <<. For example, bet 3 with no
                // holds and stake 3 needs 3. These flags are left untouched on stages without
                // holds.
                if (reelLocked[i] && holdLevel >= 0 && holdLevel != 2 && credits >= bet * (holdLevel + 1 << 1) - deducted) {
                    actionReady[3 + i] = true;
                } else {
                    actionReady[3 + i] = false;
                }
            }
        }
    }

    /**
     * Draws the cursor: over a button, with the pressed image when pressFrames is set; at
     * bonusActor for spot 20; at fixedX/fixedY for spot 30.
     */
    private void drawActor(Graphics g) {
        if (cursorPosition < 20) {
            if (pressFrames > 0) {
                sprites[10].drawFrame(g, spriteBase + 1 + (cursorPosition << 1), playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
            }
            drawSelector(g);
            sprites[3].drawFrame(g, 0, playerActor.x + sprites[10].offsetX(spriteBase + 1 + (cursorPosition << 1), 0) + 1 + reelShift[GameCanvas.selectedLevel],
                    204 - sprites[10].frameHeight(5) + sprites[10].offsetY(spriteBase + 1 + (cursorPosition << 1), 0) + pressFrames * 4 + 6, 0, 0, 0);
            return;
        }
        if (cursorPosition == 20) {
            sprites[3].drawFrame(g, 0, playerActor.x + spriteX, playerActor.y + spriteY, 0, 0, 0);
            return;
        }
        sprites[3].drawFrame(g, 0, fixedX, fixedY, 0, 0, 0);
    }

    /**
     * Draws the six button lamps from 5 down to 0: frame spriteBase + 1 + 2v, plus one when the
     * button is ready. For example, spriteBase 10 and button 2 give 15 or 16. Hold lamps appear
     * only on hold-enabled stages.
     */
    private void drawLights(Graphics g) {
        for (int v = 5; v >= 0; v--) {
            switch (v) {
                case 0:
                case 1:
                case 2:
                    if (actionReady[v]) {
                        sprites[10].drawFrame(g, spriteBase + 1 + (v << 1) + 1, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                        break;
                    }
                    sprites[10].drawFrame(g, spriteBase + 1 + (v << 1), playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                    break;
                case 3:
                case 4:
                case 5:
                    if (reelEnabled == 1) {
                        if (actionReady[v]) {
                            sprites[10].drawFrame(g, spriteBase + 1 + (v << 1) + 1, playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0,
                                    0, 0);
                            break;
                        }
                        sprites[10].drawFrame(g, spriteBase + 1 + (v << 1), playerActor.x + reelShift[GameCanvas.selectedLevel], 204 - sprites[10].frameHeight(5), 0, 0, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Picks one streak message when none or a low-numbered one is pending. Checks run in priority
     * order, win streak first and low credits last, and each counter resets when its message is
     * chosen.
     */
    private void checkMessage() {
        if (pendingMessage <= 2) {
            if (winStreak > 1) {
                winStreak = 0;
                pendingMessage = 7;
                return;
            }
            if (losingStreak > 1) {
                losingStreak = 0;
                pendingMessage = 6;
                return;
            }
            if (flatStreak > 4) {
                flatStreak = 0;
                pendingMessage = 4;
                return;
            }
            if (lowStreak > 4) {
                lowStreak = 0;
                pendingMessage = 5;
                return;
            }
            if (highStreak > 5) {
                highStreak = 0;
                pendingMessage = 3;
                return;
            }
            if (missCount > 1) {
                missCount = 0;
                pendingMessage = 10;
                return;
            }
            if (credits < 25) {
                pendingMessage = 9;
            }
        }
    }

    /**
     * Draws a wrapped speech box right-aligned at dialogBounds[0] and records its rectangle for
     * later erasing. The width is the text plus 14, kept at or right of minX. When the text's
     * bottom plus 5 is still above the anchor, the box is centred on it instead; for example,
     * height 8 at y 30 moves to 46 - 4 - 5 = 37.
     */
    private void drawDialog(Graphics g, byte[] text, int minX, int y, Sprite font, Sprite iconSprite, int[] icons, boolean left) {
        byte[] str = wrapText(text, dialogBounds[0] - minX, font, iconSprite, icons);
        int textWidth = font.measureText(str, -1) + 14;
        int height = font.textHeight(str);
        if (dialogBounds[0] - textWidth < minX) {
            textWidth = dialogBounds[0] - minX;
        }
        if (dialogBounds[1] > y + height + 5) {
            y = dialogBounds[1] - height / 2 - 5;
        }
        drawPanel(g, dialogBounds[0] - textWidth, y, textWidth, height + 9);
        // left adds the pointer frame under the box's right side.
        if (left) {
            GameCanvas.uiSprite.drawFrame(g, 30, dialogBounds[0] - 15, y + height + 4, 0, 0, 0);
        }
        if (iconSprite == null) {
            font.drawText(g, str, dialogBounds[0] - (textWidth >> 1) - 1, y + 8, 3);
        } else {
            font.drawTextIcons(g, str, dialogBounds[0] - (textWidth >> 1) - 1, y + 8, 3, iconSprite, icons);
        }
        dialogX = minX;
        dialogY = y;
        dialogWidth = textWidth + 40;
        dialogHeight = height + 9;
    }

    // Inserts line breaks so that the text fits into maxWidth.
    private static byte[] wrapText(byte[] text, int maxWidth, Sprite font, Sprite iconSprite, int[] icons) {
        int j = 0;
        int k = 0;
        int l = 0;
        int iconIdx = 0;
        // Formats the text into the shared GameCanvas.formattedText buffer and inserts line breaks
        // there. The returned array is that buffer, so it must be used before the next
        // formatTemplate call.
        GameCanvas.formatTemplate(text, null, null, null);
        // Byte 125 ('}') ends the text.
        for (; GameCanvas.formattedText[j] != 125; j++) {
            int charIndex;
            if ((charIndex = GameCanvas.formattedText[j]) < 0) {
                charIndex += 256;
            }
            if (charIndex > 32) {
                if (charIndex > 255) {
                    charIndex = 0;
                }
                // Byte 124 ('|') stands for the next inline icon and takes its frame width.
                if (charIndex == 124) {
                    k += iconSprite.frameWidth(icons[iconIdx]) + font.spacing[1];
                    iconIdx++;
                } else {
                    int glyphIndex = Sprite.charMap[charIndex] & 0xff;
                    int imageIndex = font.spacing[glyphIndex << 2] & 0xff;
                    k += (font.glyphs[imageIndex] & 0xff) - font.spacing[(glyphIndex << 2) + 1] + font.spacing[1];
                }
            } else if (charIndex == 32) {
                l = j;
                k += (font.glyphs[0] & 0xff) + font.spacing[1];
            } else if (charIndex == 10) {
                l = 0;
                k = 0;
            }
            // When the width passes maxWidth - 10 and a space exists, that space becomes a newline
            // and measuring restarts after it.
            if (k > maxWidth - 10 && l > 0) {
                if (GameCanvas.formattedText[j] == 124) {
                    iconIdx--;
                }
                GameCanvas.formattedText[l] = 10;
                j = l;
                l = 0;
                k = 0;
            }
        }
        return GameCanvas.formattedText;
    }

    /**
     * Maps message ids to text. Ids 1–3 use textTable[103..105], and id 4 one of [106..110] by
     * randomRoll. Ids 5–8 use [111..114]. Ids 9–14 have five variants each from 115; for example,
     * 10 with roll 37 gives 115 + 5 + 2 = 122.
     */
    private void drawMessage(Graphics g) {
        if (pendingMessage > 0) {
            GameCanvas.fontSprite.setPalette(1);
            switch (pendingMessage) {
                case 1:
                case 2:
                case 3:
                    drawDialog(g, GameCanvas.textTable[102 + pendingMessage], 1, 30, GameCanvas.fontSprite, null, labelIds, false);
                    break;
                case 4:
                    drawDialog(g, GameCanvas.textTable[106 + randomRoll % 5], 1, 30, GameCanvas.fontSprite, null, labelIds, false);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    drawDialog(g, GameCanvas.textTable[106 + pendingMessage], 1, 30, GameCanvas.fontSprite, null, labelIds, false);
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    drawDialog(g, GameCanvas.textTable[115 + (pendingMessage - 9) * 5 + randomRoll % 5], 1, 30, GameCanvas.fontSprite, null, labelIds, false);
                    break;
                case 15:
                    drawDialog(g, GameCanvas.textTable[240], 1, 30, GameCanvas.fontSprite, null, labelIds, false);
                    break;
                case 16:
                    drawDialog(g, GameCanvas.textTable[243], 1, 30, GameCanvas.fontSprite, null, labelIds, false);
                    break;
                default:
                    break;
            }
            GameCanvas.fontSprite.setPalette(0);
        }
    }

    /**
     * Builds the stage background on first use (base, world 3's extra layer, then the current
     * stage's frame at skipOffset) and draws it at the origin.
     */
    final void drawBackground(Graphics g) {
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(176, 204);
            backgroundGraphics = backgroundImage.getGraphics();
            sprites[4].drawFrame(backgroundGraphics, 0, 72, 0, 0, 0, 0);
            if (worldIndex == 3) {
                sprites[9].drawFrame(backgroundGraphics, 0, 72, 0, 0, 0, 0);
            }
            sprites[1].drawFrame(backgroundGraphics, lastStage - stagesRemaining, 72, skipOffset, 0, 0, 0);
        }
        g.drawImage(backgroundImage, 0, 0, 0);
    }

    /**
     * Repaints the whole machine and hud. When the reels animation is idle, each call has about a
     * 1-in-99 chance to restart it, and a separate 1-in-99 chance to restart the lever animation
     * once that is idle.
     */
    final void drawStatus(Graphics g, boolean countOn) {
        drawBackground(g);
        if (state != 126 && state != 127 && countOn) {
            GameCanvas.uiSprite.drawFrame(g, 0, 5, 190, 0, 0, 0);
        }
        if (reelsActor.isAnimDone()) {
            int testVal;
            if ((testVal = randomRange(0, 99)) == 0) {
                reelsActor.setAnim(0);
            }
            if (leverActor.isAnimDone() && testVal == 1) {
                leverActor.setAnim(1);
            }
        }
        drawScene(g, 0, frame);
        sprites[3].drawFrame(g, 1, playerActor.x + spriteX, playerActor.y + spriteY, 0, 0, 0);
        drawPrizes(g);
        drawCounter(g, 0);
    }

    /**
     * Draws the credits panel shifted right by kind pixels, and caps credits at 99999 as a side
     * effect. While a bonus runs the panel grows by 12 pixels to show the bonus amount.
     */
    private void drawCounter(Graphics graphics, int kind) {
        if (credits > 99999) {
            credits = 99999;
        }
        if (bonusState > 0) {
            flashFrames = 12;
        }
        GameCanvas.drawPanel(graphics, kind + 5, 3, 45, 17 + flashFrames, 0);
        GameCanvas.uiSprite.drawFrame(graphics, 29, kind, 0, 0, 0, 0);
        GameCanvas.fontSprite.drawText(graphics, GameCanvas.formatNumber(credits, 10, -1, 0), 45 + kind, 10, 10);
        if (flashFrames == 12) {
            GameCanvas.titleSprite.drawText(graphics, GameCanvas.textTable[172], 10 + kind, 22, 6);
            GameCanvas.formatTemplate(GameCanvas.textTable[232], GameCanvas.formatNumber(bonusAmount, 10, -1, 0), GameCanvas.formattedText, GameCanvas.formattedText);
            GameCanvas.titleSprite.drawText(graphics, GameCanvas.formattedText, 45 + kind, 22, 10);
        }
    }

    /**
     * Key bit 0x8000 opens the menu, saving the current state and frame for the return.
     */
    private void checkExit() {
        if ((GameCanvas.keyState & 0x8000) != 0) {
            overlayShown = true;
            returnState = state;
            savedFrame = frame;
            previousState = state;
            GameCanvas.menuCursor = 0;
            setState(90);
        }
    }

    /**
     * Draws the paytable for layout level: each combination's value at betLevel, (weight * bet)² *
     * 3 as in scoreFor. The jackpot row shows textTable[216] at maximum bet, and rows below their
     * minimum bet show [214].
     */
    private void drawPayouts(Graphics g, int level) {
        switch (level) {
            case 0:
                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[211], 88, 37, 3);
                break;
            case 1:
                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[211], 100, 42, 3);
                break;
            case 2:
                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[211], 88, 38, 3);
                break;
            default:
                break;
        }
        sprites[7].drawText(g, GameCanvas.formatNumber(betLevel, 10, 2, 0), stageCenters[level][0], stageCenters[level][1], 3);
        switch (level) {
            case 0:
                GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[177], 44, 147, 10);
                GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[177], 170, 147, 10);
                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[176], 158, 161, 10);
                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[176], 33, 161, 10);
                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[175], 33, 177, 10);
                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[175], 158, 177, 10);
                GameCanvas.fontSprite.drawText(g, GameCanvas.formatNumber(betLevel, 10, -1, 0), 95, 177, 10);
                // Layout 0 lists ids 7 down to 2 in rows 0–5. k == 6 draws nothing, and id 0 (k ==
                // 7) takes row 6's position.
                for (int k = 0; k < 8; k++) {
                    if (k == 7) {
                        if (betLevel >= weights[7 - k][1]) {
                            GameCanvas.fontSprite.drawText(g, GameCanvas.formatNumber(weights[7 - k][0] * betLevel * (weights[7 - k][0] * betLevel) * 3, 10, -1, 0), 95,
                                    67 + 16 * (k - 1), 10);
                        } else {
                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[214], 95, 68 + 16 * (k - 1), 10);
                        }
                    } else if (k < 6) {
                        if (specialLine == 7 - k && betLevel == maxSpin) {
                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[216], 95, 68 + 15 * k, 10);
                        } else if (betLevel >= weights[7 - k][1]) {
                            GameCanvas.fontSprite.drawText(g, GameCanvas.formatNumber(weights[7 - k][0] * betLevel * (weights[7 - k][0] * betLevel) * 3, 10, -1, 0), 95,
                                    67 + 16 * k, 10);
                        } else {
                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[214], 95, 68 + 16 * k, 10);
                        }
                    }
                }
                break;
            case 1:
                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[176], 41, 180, 10);
                // Layout 1 lists all eight ids, 7 down to 0, in rows 16 pixels apart.
                for (int l = 0; l < 8; l++) {
                    if (specialLine == 7 - l && betLevel == maxSpin) {
                        GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[216], 103, 69 + 16 * l, 10);
                    } else if (betLevel >= weights[7 - l][1]) {
                        GameCanvas.fontSprite.drawText(g, GameCanvas.formatNumber(weights[7 - l][0] * betLevel * (weights[7 - l][0] * betLevel) * 3, 10, -1, 0), 103,
                                69 + 16 * l, 10);
                    } else {
                        GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[214], 103, 69 + 16 * l, 10);
                    }
                }
                break;
            case 2:
                GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[179], 152, 38, 3);
                GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[181], 152, 48, 3);
                GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[183], 174, 120, 10);
                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[176], 32, 173, 10);
                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[176], 159, 173, 10);
                // Layout 2 lists ids 8 down to 2 in rows 0–6. i1 == 7 draws nothing, and id 0 (i1
                // == 8) takes row 7's position.
                for (int i1 = 0; i1 < 9; i1++) {
                    if (i1 == 8) {
                        if (betLevel >= weights[8 - i1][1]) {
                            GameCanvas.fontSprite.drawText(g, GameCanvas.formatNumber(weights[8 - i1][0] * betLevel * (weights[8 - i1][0] * betLevel) * 3, 10, -1, 0), 97,
                                    68 + 15 * (i1 - 1), 10);
                        } else {
                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[214], 97, 68 + 15 * (i1 - 1), 10);
                        }
                    } else if (i1 < 7) {
                        if (specialLine == 8 - i1 && betLevel == maxSpin) {
                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[216], 97, 69 + 16 * i1, 10);
                        } else if (betLevel >= weights[8 - i1][1]) {
                            GameCanvas.fontSprite.drawText(g, GameCanvas.formatNumber(weights[8 - i1][0] * betLevel * (weights[8 - i1][0] * betLevel) * 3, 10, -1, 0), 97,
                                    68 + 15 * i1, 10);
                        } else {
                            GameCanvas.titleSprite.drawText(g, GameCanvas.textTable[214], 97, 68 + 15 * i1, 10);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Bonus states: 110 is the offer, 111 the rule pages and the accept choice, 112 the
     * settlement. Any of them repaints the corner while the overlay is shown.
     */
    private void drawPhase(Graphics g) {
        switch (state) {
            case 110:
                if (needRedrawFlag || frame == 1) {
                    drawStatus(g, false);
                    drawResults(g);
                    GameCanvas.uiSprite.drawFrame(g, 19, 5, 190, 0, 0, 0);
                    GameCanvas.clipTo(g, 0, 0, 176, 204);
                    needRedrawFlag = false;
                    GameCanvas.needsRedraw = true;
                    GameCanvas.fontSprite.setPalette(1);
                    drawPanel(g, 1, 25, 116, 54);
                    GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[163], 58, 33, 3);
                    GameCanvas.fontSprite.setPalette(0);
                }
                previousChoice = GameCanvas.menuCursor;
                GameCanvas.menuCursor = GameCanvas.handleMenuInput(0, GameCanvas.menuCursor, 1, frame);
                if (previousChoice != GameCanvas.menuCursor) {
                    GameCanvas.clipTo(g, 25, 74, 70, 25);
                    drawStatus(g, true);
                    drawPanel(g, 1, 25, 116, 54);
                    GameCanvas.clipTo(g, 0, 0, 176, 204);
                }
                GameCanvas.drawOptionToggle(g, 0, GameCanvas.menuCursor, 37, 77, 65, GameCanvas.fontSprite, true);
                previousChoice = GameCanvas.menuCursor;
                if (GameCanvas.menuCursor == 0) {
                    sprites[3].drawFrame(g, 0, 28, 72, 0, 0, 0);
                } else if (GameCanvas.menuCursor == 1) {
                    sprites[3].drawFrame(g, 0, 68, 72, 0, 0, 0);
                }
                if (exitRequested) {
                    overlayShown = true;
                    exitRequested = false;
                    returnState = state;
                    savedFrame = frame;
                    previousState = state;
                    GameCanvas.menuCursor = 0;
                    setState(90);
                }
                // Choice 1 sets up the bonus and shows its rules. Choice 0 declines: everything is
                // cleared, message 1 shows six times in ten, and the losing streak grows nine
                // times in ten.
                if (GameCanvas.menuChoice != -1) {
                    if (GameCanvas.menuChoice == 1) {
                        GameCanvas.soundManager.setPrefetchTrack(6);
                        GameCanvas.soundManager.requestTrack(6);
                        messageIndex = 1;
                        setupRound(bonusKind);
                        setState(111);
                    }
                    if (GameCanvas.menuChoice == 0) {
                        bonusState = 0;
                        resultState = 0;
                        bonusKind = 0;
                        roundsLeft = 0;
                        roundValue = 0;
                        matchesLeft = 0;
                        roundsRequired = 0;
                        randomRoll = randomRange(0, 99);
                        if (randomRoll < 60) {
                            pendingMessage = 1;
                        }
                        if (randomRoll < 90) {
                            losingStreak++;
                        }
                        winStreak = 0;
                        messageIndex = 1;
                        setState(100);
                    }
                }
                break;
            case 111:
                if (frame == 1 || needRedrawFlag) {
                    drawStatus(g, true);
                    needRedrawFlag = false;
                    drawResults(g);
                    GameCanvas.uiSprite.drawFrame(g, 0, 5, 190, 0, 0, 0);
                }
                GameCanvas.fontSprite.setPalette(1);
                // Page 1 states the parameters, page 2 the details, and page 3 (kinds 1 and 2
                // only) one more note. Page 4 asks to accept; confirm turns the page.
                switch (messageIndex) {
                    case 1:
                        switch (bonusKind) {
                            case 1:
                                labelIds[0] = targetSymbol + 1;
                                GameCanvas.formatTemplate(GameCanvas.textTable[70], GameCanvas.formatNumber(roundsRequired, 10, -1, 0), GameCanvas.formatNumber(roundValue, 10, -1, 1), GameCanvas.formattedText);
                                drawDialog(g, GameCanvas.formattedText, 1, 30, GameCanvas.fontSprite, sprites[8], labelIds, true);
                                break;
                            case 2:
                                GameCanvas.formatTemplate(GameCanvas.textTable[73], GameCanvas.formatNumber(roundsRequired, 10, -1, 0), GameCanvas.formatNumber(roundValue, 10, -1, 1), GameCanvas.formattedText);
                                labelIds[0] = targetSymbol + 1;
                                drawDialog(g, GameCanvas.formattedText, 1, 30, GameCanvas.fontSprite, sprites[8], labelIds, true);
                                break;
                            case 3:
                                GameCanvas.formatTemplate(GameCanvas.textTable[76], GameCanvas.formatNumber(minTarget, 10, -1, 0), GameCanvas.formatNumber(roundValue, 10, -1, 1), GameCanvas.formattedText);
                                drawDialog(g, GameCanvas.formattedText, 1, 30, GameCanvas.fontSprite, null, labelIds, true);
                                break;
                            case 4:
                                GameCanvas.formatTemplate(GameCanvas.textTable[78], GameCanvas.formatNumber(roundValue, 10, -1, 0), GameCanvas.formatNumber(bonusPerRound, 10, -1, 1), GameCanvas.formattedText);
                                drawDialog(g, GameCanvas.formattedText, 1, 30, GameCanvas.fontSprite, null, labelIds, true);
                                break;
                            case 5:
                                GameCanvas.formatTemplate(GameCanvas.textTable[80], GameCanvas.formatNumber(bonusCap, 10, -1, 0), GameCanvas.formatNumber(bonusPerRound, 10, -1, 1), GameCanvas.formattedText);
                                drawDialog(g, GameCanvas.formattedText, 1, 30, GameCanvas.fontSprite, null, labelIds, true);
                                break;
                            case 6:
                                GameCanvas.formatTemplate(GameCanvas.textTable[82], GameCanvas.formatNumber(bonusCap, 10, -1, 0), GameCanvas.formatNumber(bonusPerRound, 10, -1, 1), GameCanvas.formattedText);
                                drawDialog(g, GameCanvas.formattedText, 1, 30, GameCanvas.fontSprite, null, labelIds, true);
                                break;
                            case 7:
                                GameCanvas.formatTemplate(GameCanvas.textTable[84], GameCanvas.formatNumber(bonusCap, 10, -1, 0), GameCanvas.formatNumber(bonusPerRound, 10, -1, 1), GameCanvas.formattedText);
                                drawDialog(g, GameCanvas.formattedText, 1, 30, GameCanvas.fontSprite, null, labelIds, true);
                                break;
                            case 8:
                                drawDialog(g, GameCanvas.textTable[86], 1, 30, GameCanvas.fontSprite, null, labelIds, true);
                                break;
                            default:
                                break;
                        }
                        if ((GameCanvas.keyState & 0x4000) == 0 && (GameCanvas.keyState & 0x20) == 0) {
                            if ((GameCanvas.keyState & 0x8000) != 0) {
                                overlayShown = true;
                                returnState = state;
                                savedFrame = frame;
                                previousState = state;
                                GameCanvas.menuCursor = 0;
                                setState(90);
                            }
                            break;
                        }
                        messageIndex = 2;
                        frame = 0;
                        break;
                    case 2:
                        switch (bonusKind) {
                            case 1:
                                drawDialog(g, GameCanvas.textTable[71], 1, 30, GameCanvas.fontSprite, null, labelIds, true);
                                break;
                            case 2:
                                drawDialog(g, GameCanvas.textTable[74], 1, 30, GameCanvas.fontSprite, null, labelIds, true);
                                break;
                            case 3:
                                drawDialog(g, GameCanvas.textTable[77], 1, 30, GameCanvas.fontSprite, null, labelIds, true);
                                break;
                            case 4:
                                drawDialog(g, GameCanvas.textTable[79], 1, 30, GameCanvas.fontSprite, null, labelIds, true);
                                break;
                            case 5:
                                labelIds[0] = targetSymbol + 1;
                                labelIds[1] = targetSymbol2 + 1;
                                labelIds[2] = targetSymbol3 + 1;
                                GameCanvas.formatTemplate(GameCanvas.textTable[81], GameCanvas.formatNumber(roundsRequired, 10, -1, 0), GameCanvas.formattedText, GameCanvas.formattedText);
                                drawDialog(g, GameCanvas.formattedText, 1, 30, GameCanvas.fontSprite, sprites[8], labelIds, true);
                                break;
                            case 6:
                                labelIds[0] = targetSymbol + 1;
                                drawDialog(g, GameCanvas.textTable[83], 1, 30, GameCanvas.fontSprite, sprites[8], labelIds, true);
                                break;
                            case 7:
                                labelIds[0] = targetSymbol + 1;
                                drawDialog(g, GameCanvas.textTable[85], 1, 30, GameCanvas.fontSprite, sprites[8], labelIds, true);
                                break;
                            case 8:
                                GameCanvas.formatTemplate(GameCanvas.textTable[87], GameCanvas.formatNumber(bonusCap, 10, -1, 0), GameCanvas.formatNumber(roundValue, 10, -1, 1), GameCanvas.formattedText);
                                drawDialog(g, GameCanvas.formattedText, 1, 30, GameCanvas.fontSprite, null, labelIds, true);
                                break;
                            default:
                                break;
                        }
                        if ((GameCanvas.keyState & 0x4000) == 0 && (GameCanvas.keyState & 0x20) == 0) {
                            if ((GameCanvas.keyState & 0x8000) != 0) {
                                returnState = state;
                                savedFrame = frame;
                                previousState = state;
                                GameCanvas.menuCursor = 0;
                                setState(90);
                            }
                            break;
                        }
                        if (bonusKind <= 2) {
                            messageIndex = 3;
                        } else {
                            messageIndex = 4;
                            GameCanvas.menuChoice = -1;
                        }
                        frame = 0;
                        break;
                    case 3:
                        if (bonusKind == 1) {
                            drawDialog(g, GameCanvas.textTable[72], 1, 30, GameCanvas.fontSprite, null, labelIds, true);
                        } else {
                            drawDialog(g, GameCanvas.textTable[75], 1, 30, GameCanvas.fontSprite, null, labelIds, true);
                        }
                        if ((GameCanvas.keyState & 0x4000) == 0 && (GameCanvas.keyState & 0x20) == 0) {
                            if ((GameCanvas.keyState & 0x8000) != 0) {
                                returnState = state;
                                savedFrame = frame;
                                previousState = state;
                                GameCanvas.menuCursor = 0;
                                setState(90);
                            }
                            break;
                        }
                        messageIndex = 4;
                        frame = 0;
                        GameCanvas.menuCursor = 1;
                        GameCanvas.menuChoice = -1;
                        break;
                    case 4:
                        if (frame == 1 || needRedrawFlag) {
                            GameCanvas.clipTo(g, 0, 190, 20, 14);
                            drawStatus(g, false);
                            GameCanvas.uiSprite.drawFrame(g, 19, 5, 190, 0, 0, 0);
                            GameCanvas.clipTo(g, 0, 0, 176, 204);
                            drawPanel(g, 6, 35, 91, 44);
                            GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[88], 53, 45, 3);
                            GameCanvas.needsRedraw = true;
                        }
                        GameCanvas.fontSprite.setPalette(0);
                        previousChoice = GameCanvas.menuCursor;
                        GameCanvas.menuCursor = GameCanvas.handleMenuInput(0, GameCanvas.menuCursor, 1, frame);
                        if (previousChoice != GameCanvas.menuCursor) {
                            GameCanvas.clipTo(g, 10, 74, 80, 25);
                            drawStatus(g, true);
                            drawPanel(g, 6, 35, 91, 44);
                            GameCanvas.clipTo(g, 0, 0, 176, 204);
                        }
                        GameCanvas.drawOptionToggle(g, 0, GameCanvas.menuCursor, 32, 72, 65, GameCanvas.fontSprite, true);
                        if (GameCanvas.menuCursor == 0) {
                            sprites[3].drawFrame(g, 0, 19, 72, 0, 0, 0);
                        } else if (GameCanvas.menuCursor == 1) {
                            sprites[3].drawFrame(g, 0, 59, 72, 0, 0, 0);
                        }
                        if (exitRequested) {
                            exitRequested = false;
                            returnState = state;
                            savedFrame = frame;
                            previousState = state;
                            GameCanvas.menuCursor = 0;
                            setState(90);
                        }
                        if (GameCanvas.menuChoice != -1) {
                            // Accepting raises the jackpot multiplier, starts the bonus and shows
                            // its progress. Kinds 5 and up pay bonusCap up front.
                            if (GameCanvas.menuChoice == 1) {
                                multiplier++;
                                flashFrames = 6;
                                drawCounter(g, 0);
                                bonusState = 1;
                                if (bonusKind >= 5) {
                                    credits -= bonusCap;
                                    displayCredits = credits;
                                }
                                resultState = 1;
                                if (randomRoll < 90) {
                                    winStreak++;
                                }
                                losingStreak = 0;
                                randomRoll = randomRange(0, 99);
                                if (randomRoll < 60) {
                                    pendingMessage = 2;
                                }
                            }
                            if (GameCanvas.menuChoice == 0) {
                                bonusState = 0;
                                resultState = 0;
                                bonusKind = 0;
                                randomRoll = randomRange(0, 99);
                                if (randomRoll < 60) {
                                    pendingMessage = 1;
                                }
                                losingStreak++;
                                winStreak = 0;
                            }
                            messageIndex = 1;
                            setState(100);
                        }
                        break;
                    default:
                        break;
                }
                GameCanvas.fontSprite.setPalette(0);
                break;
            case 112:
                if (needRedrawFlag) {
                    drawStatus(g, true);
                    needRedrawFlag = false;
                    drawResults(g);
                }
                GameCanvas.fontSprite.setPalette(1);
                drawPanel(g, 1, 25, 116, 47);
                // Result text: state 2 shows textTable[91] for kinds 4–7 or a non-zero amount,
                // [94] otherwise. State 3 shows the amount for kinds 1–4, [93] for an empty kind
                // 5+, and [94] otherwise.
                if (bonusState == 2) {
                    if (bonusKind != 8 && bonusKind > 3 || bonusAmount != 0) {
                        GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[91], 58, 33, 3);
                    } else {
                        GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[94], 58, 33, 3);
                    }
                } else {
                    if (bonusAmount > 0 && bonusKind < 5) {
                        GameCanvas.formatTemplate(GameCanvas.textTable[92], GameCanvas.formatNumber(bonusAmount, 10, -1, 0), GameCanvas.formattedText, GameCanvas.formattedText);
                    } else if (bonusAmount == 0 && bonusKind >= 5) {
                        GameCanvas.formatTemplate(GameCanvas.textTable[93], GameCanvas.formattedText, GameCanvas.formattedText, GameCanvas.formattedText);
                    } else {
                        GameCanvas.formatTemplate(GameCanvas.textTable[94], GameCanvas.formattedText, GameCanvas.formattedText, GameCanvas.formattedText);
                    }
                    GameCanvas.fontSprite.drawText(g, GameCanvas.formattedText, 58, 33, 3);
                }
                GameCanvas.drawPanel(g, 42, 52, 30, 18, 1);
                GameCanvas.fontSprite.setPalette(0);
                GameCanvas.fontSprite.drawText(g, GameCanvas.textTable[2], 57, 59, 3);
                sprites[3].drawFrame(g, 0, 54, 61, 0, 0, 0);
                displayCredits = credits;
                if ((GameCanvas.keyState & 0x4000) == 0 && (GameCanvas.keyState & 0x20) == 0) {
                    if ((GameCanvas.keyState & 0x8000) != 0) {
                        overlayShown = true;
                        returnState = state;
                        savedFrame = frame;
                        previousState = state;
                        GameCanvas.menuCursor = 0;
                        setState(90);
                    }
                    break;
                }
                flashFrames = 0;
                sprites[3].drawFrame(g, 1, playerActor.x + spriteX, playerActor.y + spriteY, 0, 0, 0);
                GameCanvas.uiSprite.drawFrame(g, 0, 5, 190, 0, 0, 0);
                // Settlement on confirm. Kinds 1–3 gain and kinds 1–4 lose bonusAmount; kinds 4
                // and 5 gain bonusPerRound on 2; kind 8 always gains bonusAmount; kinds 6 and 7
                // gain bonusPerRound per round on 2. For example, 300 for 2 rounds adds 600.
                if (bonusKind <= 3 && bonusState == 2) {
                    credits += bonusAmount;
                }
                if (bonusKind <= 4 && bonusState == 3) {
                    credits -= bonusAmount;
                }
                if ((bonusKind == 4 || bonusKind == 5) && bonusState == 2) {
                    credits += bonusPerRound;
                }
                if (bonusKind == 8) {
                    credits += bonusAmount;
                }
                if ((bonusKind == 6 || bonusKind == 7) && bonusState == 2) {
                    credits += bonusPerRound * roundsLeft;
                }
                bonusKind = 0;
                bonusState = 0;
                // Settling to zero or fewer credits ends the game through state 126.
                if (credits <= 0) {
                    bankrupt = true;
                }
                resultState = 0;
                frame = 0;
                roundsLeft = 0;
                roundValue = 0;
                matchesLeft = 0;
                roundsRequired = 0;
                bonusAmount = 0;
                targetSymbol = 0;
                setState(100);
                break;
            default:
                break;
        }
        if (overlayShown) {
            GameCanvas.clipTo(g, 156, 190, 20, 14);
            drawBackground(g);
            GameCanvas.clipTo(g, 0, 0, 176, 204);
        }
    }

    /**
     * Draws the win banner across y 45, or the red out-of-credits banner at y 87 for kinds 5 and
     * 6. Winning kinds show the tier text until lastFrameTime, then count up.
     */
    private void drawBanner(Graphics g, int kind, int frameNo) {
        if (kind != 5 && kind != 6) {
            g.setColor(823536);
        } else {
            g.setColor(16671489);
        }
        if (kind != 5 && kind != 6) {
            g.fillRect(0, 45, 176, 19);
        } else {
            g.fillRect(0, 87, 176, 19);
        }
        if (kind == 0) {
            sprites[2].setPalette(0);
            sprites[2].drawFrame(g, 26, 0, 40, 0, 0, 0);
            if (GameCanvas.paintStartTime < deadline - 500L) {
                // Count-up share: elapsed / (duration - 500) of the target. For example, target
                // 200, start 0 and deadline 4000 give 1750 * 200 / 3500 = 100 at 1750 ms.
                lastPayout = (int) ((GameCanvas.paintStartTime - lastFrameTime) * targetScore) / (int) (deadline - 500L - lastFrameTime);
            } else {
                lastPayout = targetScore;
            }
            GameCanvas.formatTemplate(GameCanvas.textTable[220], GameCanvas.formatNumber(lastPayout, 10, -1, 0), GameCanvas.formattedText, GameCanvas.formattedText);
            GameCanvas.dialogSprite.drawText(g, GameCanvas.formattedText, 88, 48, 3);
            return;
        }
        if (kind > 4 && kind < 7) {
            if (frameNo == 1) {
                sprites[2].setPalette(1);
                sprites[2].drawFrame(g, 26, 0, 82, 0, 0, 0);
            }
            // Kinds 5 and 6 use textTable[208] and [209].
            GameCanvas.dialogSprite.drawText(g, GameCanvas.textTable[203 + kind], 88, 90, 3);
            return;
        }
        sprites[2].setPalette(0);
        sprites[2].drawFrame(g, 26, 0, 40, 0, 0, 0);
        if (GameCanvas.paintStartTime >= lastFrameTime) {
            if (GameCanvas.paintStartTime < deadline - 500L) {
                lastPayout = (int) ((GameCanvas.paintStartTime - lastFrameTime) * targetScore) / (int) (deadline - 500L - lastFrameTime);
            } else {
                lastPayout = targetScore;
            }
            GameCanvas.formatTemplate(GameCanvas.textTable[220], GameCanvas.formatNumber(lastPayout, 10, -1, 0), GameCanvas.formattedText, GameCanvas.formattedText);
            GameCanvas.dialogSprite.drawText(g, GameCanvas.formattedText, 88, 48, 3);
            return;
        }
        // Before counting starts, a jackpot shows its own text instead of the tier text.
        if (jackpotReady) {
            GameCanvas.dialogSprite.drawText(g, GameCanvas.textTable[215], 88, 48, 3);
            return;
        }
        switch (kind) {
            // Tier texts: tier 1 uses textTable[193..197], 2 uses [198..202] and 3 uses
            // [203..207], picked by randomRoll mod 5; tier 7 uses [183].
            case 1:
                GameCanvas.dialogSprite.drawText(g, GameCanvas.textTable[193 + randomRoll % 5], 88, 48, 3);
                break;
            case 2:
                GameCanvas.dialogSprite.drawText(g, GameCanvas.textTable[198 + randomRoll % 5], 88, 48, 3);
                break;
            case 3:
                GameCanvas.dialogSprite.drawText(g, GameCanvas.textTable[203 + randomRoll % 5], 88, 48, 3);
                break;
            case 7:
                GameCanvas.dialogSprite.drawText(g, GameCanvas.textTable[183], 88, 48, 3);
                break;
            default:
                break;
        }
    }
}
