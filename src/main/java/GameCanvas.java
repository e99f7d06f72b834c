/*
 * Runs the front end of a game whose play screen is a SlotScreen, on a 176-pixel-wide full-screen
 * canvas. A worker thread repaints over and over. Each paint turns key events into newly-pressed
 * bits, then calls drawScreen, which reads the static screenState to draw and advance one frame of
 * the current screen. Screens change only through setScreen, which resets stateTimer and requests
 * a redraw, so first-frame work checks for stateTimer 1. handleMenuInput, drawMenu and the
 * menuLayouts table drive every list menu, mapping an entry id to its action. Progress and the
 * running stage are saved to two record stores in a fixed little-endian layout, and resources come
 * from packed chunk files and length-prefixed text tables.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas and frame loop in one. The instance holds the per-screen sprites and the promotion-page
 * data. Screen state, input bits, saved progress and the menu tables are static, so the static
 * helpers reach them without an instance.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Index last highlighted on the selection screens. -1 means nothing has been drawn yet, so
     * drawSelectionScreen skips its partial repaint of an old choice. Screens 14 and 15 set it
     * back to -1 before selection opens.
     */
    static int lastSelection = -1;
    /**
     * Set by setScreen and by any input that changes what is shown. Drawing code paints the static
     * parts of a screen only while it is set, then clears it, so a screen is painted in full once
     * and afterwards only its changing parts.
     */
    static boolean needsRedraw = false;
    /**
     * Set when the main-menu key sequence in handleMenuInput completes, together with unlocking
     * every world and difficulty.
     */
    static boolean allUnlocked = false;
    /**
     * 0 means no language has been picked yet. 1 to 6 select the de, en, es, fr, it and pt tables,
     * as assigned in drawScreen case 1 and in the language menu actions. Saved as the last int of
     * the progress record.
     */
    static int languageIndex = 0;
    static String languageCode = "";
    static boolean titleShown = false;
    static boolean startLevelPending = false;
    /**
     * Set on every frame of screen 8 and cleared on the main menu. While it is set, screens 14 and
     * 15 draw the loading bar at its full length of 10 instead of growing it with stateTimer.
     */
    static boolean skipTransition = false;
    /**
     * Asks for a full clear: paint fills the screen black while it is set, and screens 7, 8, 14
     * and 15 restart their stateTimer on it. paint clears it after the frame, except on screen 20
     * before load step 2.
     */
    static boolean repaintAll = false;
    static boolean retryRequested = false;
    /**
     * Which confirmation screen 23 shows (1, 2 or 3). It is set by the menu action that opens the
     * dialog and decides what each answer does.
     */
    static int subState = 0;
    /**
     * When set, the last step of screen 8 reloads the sound players and goes to difficulty
     * preparation (screen 15), then clears the flag.
     */
    static boolean restartRequested = false;
    static byte volumeLevel = 1;
    /**
     * True while the selection screen shows its notice for a locked choice. Any navigation,
     * confirm or back key closes it.
     */
    static boolean confirmDialog = false;
    /**
     * Cursor on selection screen 16 (worlds 0..3) or 17 (difficulties 0..2). Screens 14 and 15
     * preset it to the highest unlocked index.
     */
    static int selectedIndex = 0;
    /**
     * Output buffer of formatTemplate: 256 bytes, with a 125 byte after the last character.
     */
    static byte[] formattedText;
    /**
     * When true, screen 8 skips reloading sound and menu art, then starts the stage at the highest
     * unlocked world and difficulty. Screens 7, 14 and 15 clear it.
     */
    static boolean paused = false;
    /**
     * Ends the run loop. Screen 0 sets it after destroying the app.
     */
    static boolean exitRequested = false;
    static MusicPlayer soundManager;
    /**
     * Bonus path flag. With it set, world selection skips the difficulty screen and uses
     * selectedLevel -1, and a locked world can still be picked.
     */
    static boolean bonusMode = false;
    static int gameCount = 1;
    /**
     * World and stage of the game that can be resumed. They are stored in the progress record
     * right after the two flag bytes.
     */
    static int savedWorld;
    static int savedLevel;
    /**
     * True when a saved game can be resumed. It selects main menu 3 (which holds entry 27) over
     * menu 2, and makes entry 23 ask for confirmation before starting over.
     */
    static boolean continueFlag = false;
    /**
     * Full-screen request deferred until the next refresh call.
     */
    private boolean fullScreenRequested = false;
    /**
     * Inserted into the first tips page as the %1 part of textTable[36].
     */
    public static byte[] appVersion;
    /**
     * First byte of the progress record. Menu entry 16 and the sound question on screen 4 toggle
     * it.
     */
    static boolean soundEnabled = false;
    /**
     * Id of the current screen, read by drawScreen. It starts at 1, which loads the text table.
     * Change it only through setScreen so that stateTimer and needsRedraw reset with it.
     */
    static int screenState = 1;
    /**
     * Frames spent on the current screen. Most screens add one at the start of a frame, so their
     * first-frame work checks for 1. Menus ignore keys until it passes 3.
     */
    static int stateTimer = 0;
    static boolean levelBegun = false;
    /**
     * Sized 4x10, like levelTimes below. persistProgress writes both as 40 bytes each in row
     * order, so their sizes must match its loops.
     */
    static byte[][] levelStars;
    static byte[][] levelTimes;
    /**
     * Three rows of four ints. Screen 22 shows row storyPage-1, with one line per column. Saved as
     * 48 bytes in the progress record.
     */
    static int[][] bestScores;
    /**
     * Seeded with the current time. Picks a random world and difficulty for a new game once the
     * fourth world is open.
     */
    static Random random = new Random(System.currentTimeMillis());
    /**
     * Current page of the help screen (1..5), the tips screen (1..6) and the score screen (1..3).
     * The main menu sets the first two back to 1 on every frame.
     */
    static int helpPage = 1;
    static int tipPage = 1;
    static int storyPage = 1;
    /**
     * Timing of the last paint. paint sleeps sleepMillis so that a frame takes about 66 ms.
     */
    static long paintEndTime;
    static long paintStartTime;
    static long sleepMillis;
    /**
     * Record store names for saved progress and for the saved stage.
     */
    private static String progressStoreName = "SVU";
    private static String stageStoreName = "SVS";
    /**
     * Which worlds and difficulties can be picked. Index 0 of each is forced true after the record
     * is loaded.
     */
    static boolean[] levelUnlocked;
    static boolean[] difficultyUnlocked;
    /**
     * -1 until a menu entry with id 3 or 4 is confirmed; then it is 1 or 0. Screens 4 and 23 wait
     * for it to leave -1, and entering screen 4 sets it back.
     */
    static int menuChoice;
    // key sequence on the main menu that unlocks all worlds and levels
    static int[] cheatKeys = { 524288, 2, 8, 128, 512 };
    /**
     * Number of cheatKeys matched in a row. It returns to 0 after the fifth, or on any other key.
     */
    static int cheatProgress = 0;
    /**
     * One row per menu. [0] and [1] cache the measured width and height and stay 0 until drawMenu
     * measures them. Then come the entry ids, which are both text-table indices and action ids in
     * handleMenuInput. The last two slots are the left and right soft-key texts, where -1 means
     * none. Row 0 is the two-answer menu for screens 4 and 23, rows 2 and 3 are the main menu
     * without and with resume, and row 6 lists the languages.
     */
    static int[][] menuLayouts = { { 0, 0, 3, 4, -1, -1 },
                     { 0, 0, 12, 158, 224, 16, 34, -1, -1 },
                     { 0, 0, 24, 23, 167, 25, 16, 241, 13, 26, 28, 6,
                       -1, -1 },
                     { 0, 0, 27, 24, 23, 167, 25, 16, 241, 13, 26, 28, 6,
                       -1, -1 },
                     { 0, 0, 12, 244, 16, 34, -1, -1 },
                     { 0, 0, 11, 7, -1, -1 },
                     { 0, 0, 233, 234, 236, 238, 235, 237, -1, -1 } };
    /**
     * Cursor shared by the sound question, the language menu and the confirmation dialogs.
     */
    static int menuCursor;
    /**
     * Cursor of the main menu's scrolling list. The title and main menu set it to 0 on their first
     * frames.
     */
    static int scrollOffset = 0;
    /**
     * The stage being played, or null between games. Screen 8 takes it apart and screen 7 builds a
     * new one.
     */
    static SlotScreen currentStage;
    /**
     * Difficulty and world the next stage loads with. selectedLevel is -1 in bonus mode.
     */
    static int selectedLevel = 0;
    static int selectedWorld = 0;
    static Sprite paytableSprite;
    static Sprite hudSprite;
    static Sprite cardSprite;
    Sprite menuSprite;
    Sprite logoSprite;
    Sprite bannerSprite;
    Sprite sideSprite;
    static Sprite uiSprite;
    AnimSprite mascot;
    static Sprite storySprite;
    static Sprite fontSprite;
    static Sprite titleSprite;
    static Sprite numberSprite;
    static Sprite dialogSprite;
    /**
     * Localised text rows loaded by readByteTable and indexed by the ids in menuLayouts and in the
     * drawing code.
     */
    public static byte[][] textTable;
    private Thread gameThread;
    /**
     * Two 15-byte buffers for formatNumber, so at most 14 digits plus the terminator. A result
     * must be drawn before the same buffer is formatted again.
     */
    static byte[][] formatBuffers;
    /**
     * Indexed by a digit's value, so formatNumber handles radixes up to 16.
     */
    static byte[] digitChars =
    {
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101,
        102
    };
    /**
     * Set after the first scrolling-menu draw. Until then, and for every menu other than 3,
     * drawMenu's blink pass takes the extraShift branch.
     */
    static boolean scrollStarted;
    /**
     * Input bits as mapKey defines them. currentKeys holds the keys held now, lastKeys the keys
     * held last frame, keyState the keys newly pressed this frame, and releasedKeys the keys
     * released before any paint saw them.
     */
    static int lastKeys;
    static int keyState;
    static int currentKeys;
    static int releasedKeys;
    /**
     * Paints left to skip. setInputLock sets it, and keyPressed and keyRepeated ignore keys while
     * it is above 0.
     */
    static int inputLockFrames;
    /**
     * Ad images for promotion pages 0 to 2, loaded by initLoadingResources.
     */
    Image[] adImages;
    Image[] promoImages;
    static Sprite iconSprite;
    Sprite smallFont;
    /**
     * Values of five application properties whose names are promoTexts[13..17], one per promotion
     * page. A value of six or more characters makes that page offer a link.
     */
    String[] appProperties;
    String[] promoTexts;
    /**
     * Promotion page on show, 0 to 4.
     */
    int promoIndex;
    /**
     * Advanced on each tickLoading call. It drives the arrow animation frames and the link-text
     * blink.
     */
    int animTick;
    /**
     * Step of the promotion screen state machine in tickLoading.
     */
    static int loadStep;
    /**
     * Sideways bob of the two promotion arrows. bobOffset swings between 0 and 4, and bobDown
     * flips at each end.
     */
    boolean bobDown;
    int bobOffset;
    /**
     * Set once the promotion pages have loaded. It hides the blinking icon beside menu entry 167
     * and is saved in the progress record.
     */
    static boolean adsDisabled = false;

    /**
     * Loads the startup sprites and saved progress before starting the paint thread, so the first
     * paint already finds them.
     */
    GameCanvas() {
        this.loadResources();
        this.gameThread = new Thread(this);
        this.gameThread.start();
        setFullScreenMode(true);
    }

    /**
     * Applies a full-screen request made through requestFullScreen on the caller's thread, then
     * schedules a repaint.
     */
    public final void refresh() {
        if (this.fullScreenRequested) {
            this.fullScreenRequested = false;
            setFullScreenMode(true);
        }
        repaint();
    }

    public final void requestFullScreen() {
        this.fullScreenRequested = true;
    }

    public final void requestGarbageCollection() {
        collectGarbage();
    }

    /**
     * On becoming visible, asks for a full clear and drops the next five paints with all key state
     * cleared, so a key held while the canvas returns does not trigger an action.
     */
    protected final void showNotify()
    {
        repaintAll = true;
        setInputLock(5);
    }

    /**
     * Prepares the current screen to resume after an interruption. It forces full redraws,
     * restores dialog cursors, stops the current sound, and takes the stage out of its
     * interruptible states.
     */
    protected final void hideNotify()
    {
        // Screen 8 restarts its teardown from the first step on its next frame.
        if (screenState == 8) {
            stateTimer = 0;
        }
        needsRedraw = true;
        repaintAll = true;

        // Puts the dialog cursor back to 1 for subStates 1 and 3, and to 0 for subState 2.
        if (screenState == 23)
        {
            switch (subState)
            {
                case 1:
                case 3:
                    menuCursor = 1;
                    break;
                case 2:
                    menuCursor = 0;
                    break;
                case 0:
            }
        }

        // On the title (25) and main menu (5), the result of stopCurrent picks how far stateTimer
        // goes back. Both screens add one before drawing. From 1 it becomes 2, and the main menu
        // asks for its track again when it reaches 3. From 4 it becomes 5, which skips that
        // request.
        if ((screenState == 25) || (screenState == 5))
        {
            if (soundManager.stopCurrent()) {
                if (screenState != 8)
                    stateTimer = 1;
            }
            else stateTimer = 4;

        }
        else if (soundManager != null)
        {
            soundManager.stopCurrent();
        }

        // Stage states of 97 and above are told to redraw and to handle an interruption on their
        // next frame.
        if (currentStage != null)
        {
            if (currentStage.state >= 97)
            {
                currentStage.needRedrawFlag = true;
                currentStage.interruptRequested = true;
            }
            // State 90 is undone: the state and frame saved on entering it are restored,
            // previousState is made equal to the restored state, and the stage is flagged for
            // redraw.
            if (currentStage.state == 90)
            {
                currentStage.state = currentStage.previousState;
                currentStage.frame = currentStage.savedFrame;

                currentStage.previousState = currentStage.state;
                menuCursor = 0;
                currentStage.needRedrawFlag = true;
                currentStage.interruptRequested = true;
            }
        }
    }

    /**
     * Allocates the progress arrays at the sizes persistProgress expects, loads the sprites needed
     * from the first frame, reads saved progress, and creates the sound player. setScreen(1) comes
     * first so that the first paint loads the text table.
     */
    private void loadResources() {
        setScreen(1);
        levelStars = new byte[4][10];
        levelTimes = new byte[4][10];
        formatBuffers = new byte[2][15];
        bestScores = new int[3][4];
        levelUnlocked = new boolean[4];
        difficultyUnlocked = new boolean[3];
        formattedText = new byte[256];
        for (int i = 1; i < 4; i++) {
            levelUnlocked[i] = false;
        }
        for (int i = 1; i < 3; i++) {
            difficultyUnlocked[i] = false;
        }
        iconSprite = new Sprite();
        iconSprite.load(readResourceChunk("/09.dd", 0), 0);
        hudSprite = new Sprite();
        hudSprite.load(readResourceChunk("/07.dd", 5), 0);
        hudSprite.addLayer(0, 0, -1, -1);
        hudSprite.build();
        paytableSprite = new Sprite();
        paytableSprite.load(readResourceChunk("/07.dd", 6), 0);
        paytableSprite.addLayer(0, 0, -1, -1);
        paytableSprite.build();
        uiSprite = new Sprite();
        uiSprite.load(readResourceChunk("/07.dd", 0), 0);
        uiSprite.addLayer(0, 0, -1, -1);
        uiSprite.build();
        logoSprite = new Sprite();
        logoSprite.load(readResourceChunk("/07.dd", 3), 0);
        logoSprite.addLayer(0, 0, -1, -1);
        logoSprite.build();
        // Centres the mascot horizontally with its bottom at y 102. A frame 100 pixels wide gives
        // x = (176 - 100) >> 1 = 38, because subtraction binds tighter than the shift.
        this.mascot = new AnimSprite(this.logoSprite, 176 - this.logoSprite
                .frameWidth(0) >> 1, 102 - this.logoSprite.frameHeight(0),
                null);
        this.mascot.anim = this.logoSprite;

        // Reads the saved record if there is one. The two assignments after it keep the first
        // world and difficulty open whatever the record holds.
        persistProgress(false);
        levelUnlocked[0] = true;
        difficultyUnlocked[0] = true;
        cardSprite = new Sprite();
        cardSprite.load(readResourceChunk("/06.dd", 6), 0);
        soundManager = new MusicPlayer();
        soundManager.loadPlayers(0);
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Writes value in the given radix into formatBuffers[bufferIndex] and returns that buffer,
     * ended by a 125 byte. With width -1 the digits are counted first: 305 in radix 10 goes 305,
     * 30, 3, 0, which gives width 3, and 0 is given width 1. A negative value with width -1 gets
     * width 0, so only the terminator is written. Widths of 15 or more run past the buffer.
     */
    static byte[] formatNumber(int value, int radix, int width, int bufferIndex) {
        if (width < 0) {
            int remaining = value;
            width = 0;
            while (remaining >= 1) {
                remaining /= radix;
                width++;
            }
            if (value == 0) {
                width = 1;
            }
        }
        // The terminator goes right after the last digit, so readers stop there and ignore older
        // bytes further on.
        formatBuffers[bufferIndex][width] = 125;

        int pos = width;
        // Fills digits from the right. For 305, slot 2 gets 5, slot 1 gets 0 and slot 0 gets 3.
        while (pos != 0) {
            formatBuffers[bufferIndex][(pos - 1)] = digitChars[(value % radix)];
            pos--;
            value /= radix;
        }
        return formatBuffers[bufferIndex];
    }

    /**
     * Runs the frame loop on its own thread until exitRequested. The 1 ms sleep only yields; frame
     * pacing happens inside paint. serviceRepaints blocks until that paint has finished, so frames
     * never overlap.
     */
    public final void run() {
        while (!exitRequested) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }

            repaint();
            serviceRepaints();
        }
    }

    /**
     * Draws one frame of the current screen and advances it; each case is one screen id. The flow:
     * 1 loads text, 3 plays the intro, 24 is the language menu, 4 the sound question, 25 the
     * title, 5 the main menu, 14 and 16 pick a world, 15 and 17 a difficulty, 7 loads a stage, 2
     * plays it, 8 returns from play. 12 and 13 are paged texts, 22 shows scores, 23 asks for
     * confirmation, 20 shows promotion pages, and 0 exits.
     */
    private void drawScreen(Graphics graphics) {
        switch (screenState) {
        // Stops the music when players exist, destroys the app and ends the run loop.
        case 0: {
            if (MusicPlayer.players != null) {
                soundManager.stopCurrent();
            }
            GloftSVPF.instance.destroyApp(true);
            exitRequested = true;
            return;
        }
        // Builds a stage over eleven frames, with the loading bar advancing on each one.
        case 7: {
            // A full-clear request restarts the load from step 0.
            if (repaintAll) {
                stateTimer = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);

                repaintAll = false;
            }

            if (stateTimer > 0) {
                drawLoadingBar(graphics, stateTimer, 165);
            }
            // Frees the menu art before the stage loads its own sprites. These releases repeat on
            // every frame and are harmless once the arrays are null.
            releaseSprite(this.bannerSprite);
            releaseSprite(this.sideSprite);
            releaseSprite(this.menuSprite);
            releaseSprite(cardSprite);

            gcAndPause();
            paused = false;

            // On step 0, the previous stage's sprites and back buffer are dropped and collected
            // before a new SlotScreen is created.
            if (stateTimer == 0) {
                if (currentStage != null) {
                    if (currentStage.sprites != null) {
                        for (int i = 0; i < 13; i++) {
                            releaseSprite(currentStage.sprites[i]);
                        }
                    }
                    currentStage.bufferImage = null;
                    currentStage.bufferGraphics = null;
                    currentStage = null;
                    gcAndPause();
                }
                currentStage = new SlotScreen();
            }

            // Steps 0 to 9 each run one part of enterStage, which receives the step number. On the
            // eleventh frame play begins on screen 2.
            if (stateTimer < 10)
                currentStage.enterStage(selectedLevel, selectedWorld,
                        stateTimer);
            else {
                setScreen(2);
            }

            stateTimer += 1;
            return;
        }
        // Picks the language and loads its text table, then moves on to the intro.
        case 1: {
            try {
                // The English table is loaded first so text exists even if the chosen table fails.
                // If any load throws, setScreen(3) is never reached and the whole step runs again
                // on the next frame.
                textTable = readByteTable("/text_SSMG_en.dat");

                this.mascot.setAnim(0);
                menuChoice = -1;

                // Only while no language has been set does the LANGUAGE application property
                // choose one, in upper or lower case. Any other value leaves index 0, which later
                // opens the language menu.
                if (languageIndex == 0) {
                    languageCode = GloftSVPF.instance
                            .getAppProperty("LANGUAGE");
                    if (languageCode != null) {
                        if ((languageCode.compareTo("DE") == 0)
                                || (languageCode.compareTo("de") == 0))
                            languageIndex = 1;
                        else if ((languageCode.compareTo("EN") == 0)
                                || (languageCode.compareTo("en") == 0))
                            languageIndex = 2;
                        else if ((languageCode.compareTo("ES") == 0)
                                || (languageCode.compareTo("es") == 0))
                            languageIndex = 3;
                        else if ((languageCode.compareTo("FR") == 0)
                                || (languageCode.compareTo("fr") == 0))
                            languageIndex = 4;
                        else if ((languageCode.compareTo("IT") == 0)
                                || (languageCode.compareTo("it") == 0))
                            languageIndex = 5;
                        else if ((languageCode.compareTo("PT") == 0)
                                || (languageCode.compareTo("pt") == 0)) {
                            languageIndex = 6;
                        }
                        else {
                            languageIndex = 0;
                            languageCode = "";
                        }

                    }
                    else
                    {
                        languageCode = "";
                        languageIndex = 0;
                    }
                }

                // Index 0 and index 2 both load English. Index 0 still means the player has not
                // chosen, so screen 3 goes on to the language menu.
                switch (languageIndex)
                {
                case 0:
                case 2:
                    languageCode = "en";
                    break;
                case 1:
                    languageCode = "de";
                    break;
                case 4:
                    languageCode = "fr";
                    break;
                case 3:
                    languageCode = "es";
                    break;
                case 6:
                    languageCode = "pt";
                    break;
                case 5:
                    languageCode = "it";
                    break;
                }

                textTable = readByteTable("/text_SSMG_" + languageCode
                        + ".dat");
                setScreen(3);
            } catch (Exception e) {
            }
            return;
        }
        // Plays the mascot animation over a black screen until it ends, then loads the fonts and
        // background art in one frame and moves on.
        case 3: {
            if (!this.mascot.isAnimDone()) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);

                this.mascot.paint(graphics);
                this.mascot.advanceFrame();
            } else {
                this.mascot.paint(graphics);
                this.animTick = 0;
                fontSprite = new Sprite();
                fontSprite.load(readResourceChunk("/07.dd", 1), 0);
                fontSprite.setFontSize(8);

                fontSprite.addLayer(0, 0, -1, -1);
                fontSprite.addLayer(1, 0, -1, -1);
                fontSprite.addLayer(2, 0, -1, -1);
                fontSprite.addLayer(3, 0, -1, -1);
                fontSprite.build();
                titleSprite = new Sprite();
                titleSprite.load(readResourceChunk("/07.dd", 2), 0);
                titleSprite.setFontSize(4);

                titleSprite.addLayer(0, 0, -1, -1);
                titleSprite.build();
                this.bannerSprite = new Sprite();
                this.bannerSprite.load(readResourceChunk("/07.dd", 4), 0);

                this.bannerSprite.addLayer(0, 0, -1, -1);
                this.bannerSprite.addLayer(1, 0, -1, -1);
                this.bannerSprite.build();
                this.sideSprite = new Sprite();
                this.sideSprite.load(readResourceChunk("/07.dd", 7), 0);

                this.sideSprite.addLayer(0, 0, -1, -1);
                this.sideSprite.addLayer(1, 0, -1, -1);
                this.sideSprite.build();
                // With no language chosen, the language menu comes next. Otherwise the sound
                // question opens, with the cursor on the current sound setting.
                if (languageIndex == 0)
                    setScreen(24);
                else {
                    if (soundEnabled)
                        menuCursor = 0;
                    else {
                        menuCursor = 1;
                    }

                    setScreen(4);
                }
            }
            return;
        }
        // Asks whether to play with sound, then loads the sprites the later screens need and goes
        // to the title.
        case 4: {
            stateTimer += 1;
            // On the first frame the cursor is preset and the intro mascot and logo are freed.
            if (stateTimer == 1) {
                if (soundEnabled)
                    menuCursor = 0;
                else {
                    menuCursor = 1;
                }
                this.mascot = null;
                releaseSprite(this.logoSprite);
            }
            if (needsRedraw) {
                soundManager.setPrefetchTrack(0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);

                uiSprite.drawFrame(graphics, 19, 5, 190, 0, 0, 0);

                fontSprite
                        .drawText(graphics, textTable[10], 88, 67, 3);
            }

            // Input is handled before drawing, so a cursor move that sets needsRedraw shows on the
            // same frame.
            menuCursor = handleMenuInput(0, menuCursor, 0,
                    stateTimer);
            drawMenu(graphics, 0, menuCursor, 88, 102, fontSprite, 0, 0);
            needsRedraw = false;
            if (menuChoice != -1)
            {
                // The first answer (cursor 0, entry 3) turns sound on.
                soundEnabled = (menuChoice != 0);
                fontSprite.drawText(graphics, textTable[227], 88, 179, 3);

                // The number and dialog sprites are loaded here, once, after the answer.
                numberSprite = new Sprite();
                numberSprite.load(readResourceChunk("/06.dd", 3), 0);
                numberSprite.addLayer(0, 0, -1, -1);
                numberSprite.build();
                dialogSprite = new Sprite();
                dialogSprite.load(readResourceChunk("/06.dd", 5), 0);
                dialogSprite.addLayer(0, 0, -1, -1);
                dialogSprite.build();
                setScreen(25);
            }
            break;
        }
        // Six pages of tips. Each page is drawn in full once, then only the blinking arrow
        // changes.
        case 13: {
            stateTimer += 1;
            if ((stateTimer == 1) || (repaintAll) || (needsRedraw)) {
                graphics.setColor(128, 128, 128);
                graphics.fillRect(0, 0, 176, 204);

                this.bannerSprite.setPalette(1);
                this.sideSprite.setPalette(1);

                this.bannerSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                this.sideSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                drawPanel(graphics, 5, 3, 166, 22, 1);
                drawPanel(graphics, 5, 3 + 32, 166, 140 + 14, 0);

                uiSprite.drawFrame(graphics, 15, 153 + 6, 182 + 8, 0, 0, 0);

                fontSprite.drawText(graphics, textTable[35], 88, 12, 3);

                fontSprite.setPalette(0);
                switch (tipPage) {
                // Page 1 puts appVersion into textTable[36] and draws the result from
                // formattedText.
                case 1:
                    formatTemplate(textTable[36], appVersion,
                            formattedText, formattedText);
                    fontSprite.drawText(graphics, formattedText,
                            88, 60, 3);
                    fontSprite.drawText(graphics, textTable[37],
                            88, 90, 3);
                    fontSprite.drawText(graphics, textTable[38],
                            88, 105, 3);
                    fontSprite.drawText(graphics, textTable[39],
                            88, 120, 3);
                    fontSprite.drawText(graphics, textTable[40],
                            88, 150, 3);
                    break;
                case 2:
                    fontSprite.drawText(graphics, textTable[41],
                            88, 60, 3);
                    fontSprite.drawText(graphics, textTable[42],
                            88, 75, 3);
                    fontSprite.drawText(graphics, textTable[43],
                            88, 100, 3);
                    fontSprite.drawText(graphics, textTable[44],
                            88, 115, 3);
                    fontSprite.drawText(graphics, textTable[45],
                            88, 140, 3);
                    fontSprite.drawText(graphics, textTable[46],
                            88, 155, 3);
                    break;
                case 3:
                    fontSprite.drawText(graphics, textTable[47],
                            88, 50, 3);
                    fontSprite.drawText(graphics, textTable[48],
                            88, 65, 3);
                    fontSprite.drawText(graphics, textTable[49],
                            88, 100, 3);
                    fontSprite.drawText(graphics, textTable[50],
                            88, 115, 3);
                    fontSprite.drawText(graphics, textTable[51],
                            88, 150, 3);
                    fontSprite.drawText(graphics, textTable[52],
                            88, 165, 3);
                    break;
                case 4:
                    fontSprite.drawText(graphics, textTable[53],
                            88, 60, 3);
                    fontSprite.drawText(graphics, textTable[54],
                            88, 75, 3);
                    fontSprite.drawText(graphics, textTable[55],
                            88, 100, 3);
                    fontSprite.drawText(graphics, textTable[56],
                            88, 115, 3);
                    fontSprite.drawText(graphics, textTable[57],
                            88, 140, 3);
                    fontSprite.drawText(graphics, textTable[58],
                            88, 155, 3);
                    break;
                case 5:
                    fontSprite.drawText(graphics, textTable[59],
                            88, 46, 3);
                    fontSprite.drawText(graphics, textTable[60],
                            88, 66, 3);
                    break;
                case 6:
                    fontSprite.drawText(graphics, textTable[248],
                            88, 50, 3);
                    fontSprite.drawText(graphics, textTable[249],
                            88, 70, 3);
                }

            }

            // The arrow frame alternates between 21 and 22 each frame; stateTimer 7 gives 21 + 7 %
            // 2 = 22.
            uiSprite.drawFrame(graphics, 21 + stateTimer % 2, 5, 190, 0, 0,
                    0);

            needsRedraw = false;
            // The confirm keys (0x4000, 0x20, 0x8000) turn to the next page and set stateTimer to
            // 0, so the new page draws in full. After page 6 they return to the main menu. The
            // back key (0x10000) returns at once.
            if (((keyState & 0x4000) != 0) || ((keyState & 0x20) != 0)
                    || ((keyState & 0x8000) != 0))
                if (tipPage < 6) {
                    tipPage += 1;

                    stateTimer = 0;
                } else {
                    setScreen(5);
                    soundManager.requestTrack(0);
                }
            else {
                if ((keyState & 0x10000) != 0) {
                    soundManager.requestTrack(0);
                    setScreen(5);

                    soundManager.requestTrack(0);
                }
            }
            break;
        }
        // Five pages of help, laid out like the tips screen.
        case 12: {
            stateTimer += 1;
            if ((stateTimer == 1) || (needsRedraw)) {
                graphics.setColor(128, 128, 128);
                graphics.fillRect(0, 0, 176, 204);

                this.bannerSprite.setPalette(1);
                this.sideSprite.setPalette(1);

                this.bannerSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                this.sideSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                drawPanel(graphics, 5, 3, 166, 22, 1);
                drawPanel(graphics, 5, 3 + 32, 166, 140 + 14, 0);

                uiSprite.drawFrame(graphics, 15, 153 + 6, 182 + 8, 0, 0, 0);

                fontSprite.setPalette(0);
                fontSprite.drawText(graphics, textTable[61], 88, 12, 3);

                switch (helpPage) {
                case 1:
                    // Page 1 shows four card frames beside its text.
                    cardSprite.drawFrame(graphics, 25, 13, 50, 0, 0, 0);
                    cardSprite.drawFrame(graphics, 26, 15, 70, 0, 0, 0);
                    cardSprite.drawFrame(graphics, 27, 15, 125, 0, 0, 0);
                    cardSprite.drawFrame(graphics, 28, 15, 105, 0, 0, 0);
                    fontSprite.drawText(graphics, textTable[62], 94, 50,
                            3);
                    fontSprite.drawText(graphics, textTable[63], 88,
                            153, 3);

                    break;
                case 2:
                    fontSprite.drawText(graphics, textTable[223], 88, 50, 3);
                    break;
                case 3:
                    fontSprite.drawText(graphics, textTable[64], 88, 50,
                            3);
                    fontSprite.drawText(graphics, textTable[65], 88,
                            103, 3);
                    break;
                case 4:
                    fontSprite.drawText(graphics, textTable[66], 88, 46,
                            3);
                    fontSprite.drawText(graphics, textTable[67], 88,
                            140, 3);
                    break;
                case 5:
                    fontSprite.drawText(graphics, textTable[68], 88, 50,
                            3);
                    fontSprite.drawText(graphics, textTable[69], 88,
                            93, 3);
                }

            }

            uiSprite.drawFrame(graphics, 21 + stateTimer % 2, 5, 190, 0, 0,
                    0);

            needsRedraw = false;
            // Same page handling as the tips screen, with the last page at 5.
            if (((keyState & 0x4000) != 0) || ((keyState & 0x20) != 0)
                    || ((keyState & 0x8000) != 0))
                if (helpPage < 5) {
                    helpPage += 1;

                    stateTimer = 0;
                } else {
                    soundManager.requestTrack(0);
                    setScreen(5);
                }
            else
                if ((keyState & 0x10000) != 0) {
                    soundManager.requestTrack(0);

                    setScreen(5);
                }
            break;
        }
        // The stage draws the whole frame itself.
        case 2:
            currentStage.paint(graphics);
            break;
        // Main menu. It draws the background once, then animates two arrows and drives the
        // scrolling list.
        case 5: {
            // Clearing skipTransition here makes the next selection-prep screens draw a growing
            // bar.
            skipTransition = false;

            stateTimer += 1;
            titleShown = true;
            // The menu track is requested on the third frame; hideNotify can move stateTimer to
            // re-run or skip this.
            if (stateTimer == 3) {
                scrollOffset = 0;
                soundManager.requestTrack(0);
            }

            // The first frame, or a full-clear request, paints the whole menu background.
            if ((stateTimer == 1) || (repaintAll)) {
                repaintAll = false;

                if (stateTimer == 1) {
                    scrollOffset = 0;
                }
                graphics.setColor(128, 128, 128);
                graphics.fillRect(0, 0, 176, 204);

                this.bannerSprite.setPalette(1);
                this.sideSprite.setPalette(1);

                this.bannerSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                this.sideSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);

                uiSprite.drawFrame(graphics, 26, 88, 118, 0, 0, 0);
                uiSprite.drawFrame(graphics, 25, 88, 178, 0, 0, 0);
                uiSprite.drawFrame(graphics, 19, 5, 190, 0, 0, 0);
            } else {
                // Later frames repaint only two 20x16 areas. Each one is clipped, refilled, has
                // the banner and side art redrawn under the clip, and then the clip is reset.
                clipTo(graphics, 78, 104, 20, 16);

                graphics.setColor(128, 128, 128);
                graphics.fillRect(78, 104, 98, 90);

                this.bannerSprite.setPalette(1);
                this.sideSprite.setPalette(1);

                this.bannerSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                this.sideSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                clipTo(graphics, 0, 0, 176, 204);

                clipTo(graphics, 78, 174, 20, 16);

                graphics.setColor(128, 128, 128);
                graphics.fillRect(78, 104, 98, 90);

                this.bannerSprite.setPalette(1);
                this.sideSprite.setPalette(1);

                this.bannerSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                this.sideSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                clipTo(graphics, 0, 0, 176, 204);

                // stateTimer / 2 % 4 gives the bob phase. Phases 0 and 2 rest, phase 1 moves frame
                // 26 down and frame 25 up by a pixel, and phase 3 does the reverse. stateTimer 6
                // gives 3.
                switch (stateTimer / 2 % 4) {
                case 0:
                case 2:
                    uiSprite.drawFrame(graphics, 26, 88, 118, 0, 0, 0);
                    uiSprite.drawFrame(graphics, 25, 88, 178, 0, 0, 0);
                    break;
                case 1:
                    uiSprite.drawFrame(graphics, 26, 88, 119, 0, 0, 0);
                    uiSprite.drawFrame(graphics, 25, 88, 177, 0, 0, 0);
                    break;
                case 3:
                    uiSprite.drawFrame(graphics, 26, 88, 117, 0, 0, 0);
                    uiSprite.drawFrame(graphics, 25, 88, 179, 0, 0, 0);
                }

            }

            // Keeps help and tips opening on their first page.
            tipPage = 1;
            helpPage = 1;

            // The list is drawn before input is read. A cursor change sets needsRedraw and shows
            // on the next frame.
            if (continueFlag) {
                drawMenu(graphics, 3, scrollOffset, 88, 170, fontSprite, 140, 1);

                scrollOffset = handleMenuInput(3, scrollOffset, 0,
                        stateTimer);
            } else {
                drawMenu(graphics, 2, scrollOffset, 88, 167, fontSprite, 140, 1);

                scrollOffset = handleMenuInput(2, scrollOffset, 0,
                        stateTimer);
            }

            break;
        }
        // Tears down a finished stage and returns to the menus over five frames, with a different
        // step on each.
        case 8: {
            if (repaintAll) {
                stateTimer = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);

                repaintAll = false;
            }

            stateTimer += 1;
            skipTransition = true;
            // The bar marker moves 20 pixels per frame, reaching x 110 on frame 5. While paused it
            // stays at x 10.
            if (stateTimer > 0) {
                if (!paused) {
                    drawLoadingBar(graphics, stateTimer * 2, 165);
                } else
                    drawLoadingBar(graphics, 0, 165);
            }
            switch (stateTimer) {
            // Step 1 frees the stage sprites and, unless paused, rebuilds the sound players.
            case 1:
                if (currentStage != null) {
                    if (currentStage.sprites != null) {
                        for (int i = 0; i < 13; i++)
                            releaseSprite(currentStage.sprites[i]);

                        currentStage.sprites = null;
                    }
                }

                if ((!paused) && (soundManager != null)
                        && (MusicPlayer.players != null)) {
                    soundManager.release();
                    soundManager.loadPlayers(0);
                }
                break;
            // Step 2 drops the stage's arrays, actors and the stage itself so the collector can
            // reclaim them before the menu art reloads.
            case 2:
                if (currentStage != null) {
                    currentStage.bufferImage = null;
                    currentStage.bufferGraphics = null;
                    currentStage.reels = null;

                    currentStage.weights = null;

                    currentStage.lineWins = null;
                    currentStage.reelShift = null;

                    currentStage.bounceTable = null;

                    currentStage.dialogBounds = null;

                    currentStage.stageThresholds = null;
                    currentStage.stageMarkers = null;
                    currentStage.stageCenters = null;

                    currentStage.weights = null;
                }

                if (currentStage != null) {
                    if (currentStage.hudActors != null) {
                        for (int i = 0; i < 5; i++) {
                            currentStage.hudActors[i] = null;
                        }
                        currentStage.hudActors = null;
                    }
                    currentStage.playerActor = null;
                    currentStage.reelsActor = null;
                    currentStage.leverActor = null;

                    currentStage.bonusActor = null;
                }
                currentStage = null;

                break;
            // Step 4 reloads the banner, side and card art that screen 7 freed, unless paused.
            case 4:
                if (!paused) {
                    if (this.bannerSprite != null) {
                        releaseSprite(this.bannerSprite);
                        releaseSprite(this.sideSprite);
                    }
                    this.bannerSprite = new Sprite();
                    this.bannerSprite.load(readResourceChunk("/07.dd", 4), 0);
                    this.bannerSprite.addLayer(0, 0, -1, -1);
                    this.bannerSprite.addLayer(1, 0, -1, -1);
                    this.bannerSprite.build();
                    this.sideSprite = new Sprite();
                    this.sideSprite.load(readResourceChunk("/07.dd", 7), 0);
                    this.sideSprite.addLayer(0, 0, -1, -1);
                    this.sideSprite.addLayer(1, 0, -1, -1);
                    this.sideSprite.build();
                    cardSprite = new Sprite();
                    cardSprite.load(readResourceChunk("/06.dd", 6), 0);
                }

                break;
            // Step 5 picks the next screen, checking in order: paused, bonusMode,
            // restartRequested, retryRequested, otherwise the main menu.
            case 5:
                if (paused) {
                    // Each loop keeps the last true index, so this picks the highest unlocked
                    // world and difficulty.
                    for (int i = 0; i < 4; i++) {
                        if (levelUnlocked[i] == true)
                            selectedWorld = i;
                    }
                    for (int i = 0; i < 3; i++) {
                        if (difficultyUnlocked[i] == true)
                            selectedLevel = i;
                    }
                    setScreen(7);
                } else if (bonusMode) {
                    soundManager.loadPlayers(0);
                    soundManager.setPrefetchTrack(0);

                    setScreen(14);
                } else if (restartRequested) {
                    soundManager.release();
                    soundManager.loadPlayers(0);
                    soundManager.setPrefetchTrack(0);

                    restartRequested = false;
                    setScreen(15);
                } else {
                    soundManager.release();
                    soundManager.setPrefetchTrack(0);

                    soundManager.loadPlayers(0);
                    if (retryRequested) {
                        bonusMode = false;
                        retryRequested = false;
                        setScreen(14);
                    } else {
                        soundManager.setPrefetchTrack(0);

                        soundManager.requestTrack(0);
                        setScreen(5);
                    }
                }

            }

            break;
        }
        // Prepares world selection over ten frames, then opens screen 16.
        case 14: {
            if (repaintAll) {
                stateTimer = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);

                repaintAll = false;
            }
            // Serves both as the frame count and as the full bar length used when skipTransition
            // is set.
            int i = 10;

            lastSelection = -1;

            stateTimer += 1;
            soundManager.stopCurrent();
            if (skipTransition)
                drawLoadingBar(graphics, i, 165);
            else {
                drawLoadingBar(graphics, stateTimer, 165);
            }
            // Frame 2 does the work: it saves progress, collects garbage, loads the world art from
            // /05.dd chunk 0, and presets the cursor to the highest unlocked world.
            if (stateTimer == 2) {
                persistProgress(true);

                paused = false;
                gcAndPause();
                if (this.menuSprite != null) {
                    releaseSprite(this.menuSprite);
                }
                this.menuSprite = new Sprite();

                this.menuSprite.load(readResourceChunk("/05.dd", 0), 0);

                this.menuSprite.addLayer(0, 0, -1, -1);
                this.menuSprite.addLayer(1, 0, -1, -1);
                for (int j = 0; j < 4; j++)
                    if (levelUnlocked[j] == true)
                        selectedIndex = j;
            }
            if (stateTimer == i) {
                setScreen(16);
            }
            break;
        }
        // Prepares difficulty selection like screen 14, but it draws the bar before counting and
        // loads /05.dd chunk 1. It does not save progress.
        case 15: {
            if (repaintAll) {
                stateTimer = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);

                repaintAll = false;
            }
            int i = 10;

            lastSelection = -1;
            if (skipTransition)
                drawLoadingBar(graphics, i, 165);
            else {
                drawLoadingBar(graphics, stateTimer, 165);
            }
            stateTimer += 1;
            if (stateTimer == 2) {
                paused = false;
                if (this.menuSprite != null)
                    releaseSprite(this.menuSprite);
                gcAndPause();

                this.menuSprite = new Sprite();

                for (int j = 0; j < 3; j++) {
                    if (difficultyUnlocked[j] == true)
                        selectedIndex = j;
                }
                this.menuSprite.load(readResourceChunk("/05.dd", 1), 0);

                this.menuSprite.addLayer(0, 0, -1, -1);
                this.menuSprite.addLayer(1, 0, -1, -1);
            }
            if (stateTimer == i) {
                setScreen(17);
            }
            break;
        }
        // Language menu (menu 6). The back-icon frame is drawn only after the title has been
        // shown, because handleMenuInput accepts the back key here only then.
        case 24: {
            stateTimer += 1;
            if (needsRedraw) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);

                fontSprite.drawText(graphics, textTable[239], 88, 37, 3);
                if (titleShown) {
                    uiSprite.drawFrame(graphics, 15, 153 + 6, 182 + 8, 0, 0, 0);
                }
                uiSprite.drawFrame(graphics, 19, 5, 190, 0, 0, 0);
            }
            drawMenu(graphics, 6, menuCursor, 88, 102, fontSprite, 0, 0);
            menuCursor = handleMenuInput(6, menuCursor, 0, stateTimer);
            break;
        }
        // Title screen. It is drawn in full once, then only a blinking line changes; the select
        // key and the 5 key go to the main menu.
        case 25: {
            stateTimer += 1;
            if ((stateTimer == 1) || (needsRedraw)) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);

                this.bannerSprite.setPalette(0);
                this.sideSprite.setPalette(0);

                this.bannerSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                this.sideSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);

                // Each full draw blocks the thread for a second. The first one also saves
                // progress, so a fresh install gets its record here.
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                scrollOffset = 0;
                if (stateTimer == 1) {
                    persistProgress(true);
                }

                needsRedraw = false;
                soundManager.requestTrack(0);
            } else {
                // Later frames clip to the bottom 25 pixels, so the full-size fill only clears
                // that strip. The line blinks two frames on and two off: stateTimer % 4 < 2.
                clipTo(graphics, 0, 179, 176, 25);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);

                this.bannerSprite.setPalette(0);
                this.sideSprite.setPalette(0);

                this.bannerSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                this.sideSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                if (stateTimer % 4 < 2) {
                    fontSprite.drawText(graphics, textTable[247], 88,
                            204 - (25 - 8), 3);
                }

                clipTo(graphics, 0, 0, 176, 204);
            }
            // Drawn on every frame, outside the clip.
            titleSprite.drawText(graphics, textTable[40], 88, 199, 3);

            if (((keyState & 0x4000) != 0) || ((keyState & 0x20) != 0)) {
                soundManager.requestTrack(0);

                setScreen(5);
            }
            break;
        }
        case 16:
        case 17: {
            stateTimer += 1;
            drawSelectionScreen(graphics);

            break;
        }
        // Score pages 1 to 3. Each page loads its own picture and lists four best scores.
        case 22: {
            stateTimer += 1;
            if ((stateTimer == 1) || (repaintAll) || (needsRedraw)) {
                repaintAll = false;

                releaseSprite(storySprite);
                storySprite = new Sprite();
                // Page 1 loads "/10.dd", page 3 loads "/12.dd", both from chunk 3. The previous
                // picture is released first.
                storySprite.load(readResourceChunk("/1" + (storyPage - 1)
                        + ".dd", 3), 0);

                graphics.setColor(128, 128, 128);
                graphics.fillRect(0, 0, 176, 204);

                this.bannerSprite.setPalette(1);
                this.sideSprite.setPalette(1);

                this.bannerSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                this.sideSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);

                drawPanel(graphics, 5, 3, 166, 22, 1);
                fontSprite.drawText(graphics, textTable[13], 88, 12, 3);
                drawPanel(graphics, 5, 3 + 32, 166, 140 + 14, 0);

                if (storySprite != null) {
                    storySprite.drawFrame(graphics, 0, 88, 55, 0, 0, 0);
                }
                fontSprite.setPalette(0);
                // Each row draws its label textTable[29+i] and its score formatted into buffer 0.
                // The score is drawn before the next row formats into the same buffer.
                for (int i = 0; i < 4; i++) {
                    fontSprite.drawText(graphics, textTable[(29 + i)], 60, 87 + i * 20, 10);

                    fontSprite.drawText(graphics, formatNumber(bestScores[(storyPage - 1)][i],
                                    10, -1, 0), 120, 87 + i * 20, 10);
                }

                uiSprite.drawFrame(graphics, 15, 153 + 6, 182 + 8, 0, 0, 0);
            }

            needsRedraw = false;
            uiSprite.drawFrame(graphics, 21 + stateTimer % 2, 5, 190, 0, 0,
                    0);

            // The confirm keys turn pages up to 3. Leaving by either key releases the page
            // picture.
            if (((keyState & 0x4000) != 0) || ((keyState & 0x20) != 0)
                    || ((keyState & 0x8000) != 0))
                if (storyPage < 3) {
                    storyPage += 1;

                    stateTimer = 0;
                } else {
                    releaseSprite(storySprite);
                    soundManager.requestTrack(0);
                    setScreen(5);
                }
            else
                if ((keyState & 0x10000) != 0) {
                    releaseSprite(storySprite);
                    soundManager.requestTrack(0);
                    setScreen(5);
                }
            break;
        }
        // Two-answer confirmation. subState picks the question and what the answers do; the cursor
        // uses the two entries of menu 0.
        case 23: {
            stateTimer += 1;
            switch (subState) {
            case 1: {
                if ((stateTimer == 1) || (needsRedraw)) {
                    graphics.setColor(128, 128, 128);
                    graphics.fillRect(0, 0, 176, 204);

                    this.bannerSprite.setPalette(1);
                    this.sideSprite.setPalette(1);

                    this.bannerSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                    this.sideSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);

                    uiSprite.drawFrame(graphics, 19, 5, 190, 0, 0, 0);

                    // The box is the text width plus 18, centred on x 88. A 100-pixel text gives a
                    // 118-pixel box starting at x 29.
                    int boxWidth = fontSprite.measureText(textTable[225], -1) + 18;
                    drawPanel(graphics, 88 - boxWidth / 2, 72, boxWidth, 49, 0);

                    fontSprite.drawText(graphics, textTable[225],
                            88, 85, 3);
                }
                // dir 1 makes left and right move between the two answers.
                menuCursor = handleMenuInput(0, menuCursor, 1,
                        stateTimer);
                drawOptionToggle(graphics, 0, menuCursor, 68, 108, 120,
                        fontSprite, false);

                needsRedraw = false;
                break;
            }
            case 2: {
                if ((stateTimer == 1) || (needsRedraw)) {
                    graphics.setColor(128, 128, 128);
                    graphics.fillRect(0, 0, 176, 204);

                    this.bannerSprite.setPalette(1);
                    this.sideSprite.setPalette(1);

                    this.bannerSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
                    this.sideSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);

                    uiSprite.drawFrame(graphics, 19, 5, 190, 0, 0, 0);

                    int boxWidth = fontSprite.measureText(textTable[226], -1) + 18;
                    drawPanel(graphics, 88 - boxWidth / 2, 52, boxWidth, 69, 0);

                    fontSprite.drawText(graphics, textTable[226],
                            88, 65, 3);
                }
                menuCursor = handleMenuInput(0, menuCursor, 1,
                        stateTimer);
                drawOptionToggle(graphics, 0, menuCursor, 68, 108, 120,
                        fontSprite, false);

                needsRedraw = false;
                break;
            }
            // subState 3 draws over the stage. It repaints the stage background in a small clipped
            // corner, then the dialog, and redraws whenever the stage raises its redraw flag.
            case 3: {
                if ((stateTimer == 1) || (currentStage.needRedrawFlag)
                        || (needsRedraw)) {
                    graphics.setClip(156, 190, 20, 14);
                    currentStage.drawBackground(graphics);

                    graphics.setClip(0, 0, 176, 204);

                    uiSprite.drawFrame(graphics, 19, 5, 190, 0, 0, 0);

                    int boxWidth = fontSprite.measureText(textTable[245], -1) + 18;
                    drawPanel(graphics, 88 - boxWidth / 2, 52, boxWidth, 69, 0);

                    fontSprite.drawText(graphics, textTable[245],
                            88, 65, 3);
                    drawOptionToggle(graphics, 0, menuCursor, 68, 108, 120,
                            fontSprite, false);

                    needsRedraw = false;
                    currentStage.needRedrawFlag = false;
                }
                menuCursor = handleMenuInput(0, menuCursor, 1,
                        stateTimer);
                break;
            }
            }

            // menuChoice 1 comes from entry id 3 (cursor 0) and 0 from entry id 4. Each subState
            // gives them its own meaning.
            if (menuChoice != -1) {
                if (menuChoice == 1) {
                    switch (subState) {
                    // subState 1 with choice 1 closes the app through screen 0.
                    case 1:
                        setScreen(0);break;
                    // subState 2 with choice 1 resumes the saved world and stage.
                    case 2:
                        continueFlag = false;
                        selectedWorld = savedWorld;
                        selectedLevel = savedLevel;

                        bonusMode = false;

                        levelBegun = false;

                        startLevelPending = true;
                        setScreen(7);break;
                    // subState 3 with choice 1 adds the pending win to credits, records the stage
                    // for resuming, saves both records, and tears the stage down. restartRequested
                    // makes screen 8 end at difficulty preparation.
                    case 3:
                        if (currentStage.previousState == 107)
                            currentStage.credits += currentStage.payout;
                        else {
                            currentStage.credits += currentStage.payoutStep;
                        }
                        startLevelPending = true;
                        continueFlag = true;
                        savedWorld = currentStage.worldIndex;
                        savedLevel = currentStage.stageIndex;

                        persistStage(true);
                        persistProgress(true);
                        restartRequested = true;

                        setScreen(8);
                    }
                } else
                    switch (subState) {
                    // With choice 0, subState 1 returns to the main menu, subState 2 drops the
                    // saved game and starts world selection, and subState 3 returns the stage to
                    // state 130.
                    case 1:
                        setScreen(5);break;
                    case 2:
                        menuCursor = 0;
                        continueFlag = false;
                        bonusMode = false;

                        stateTimer = 0;
                        setScreen(14);break;
                    case 3:
                        stateTimer = 0;
                        currentStage.drawStatus(graphics, true);
                        currentStage.setState(130);
                        setScreen(2);
                    }
            }
            break;
        }
        // Promotion pages and their load and unload steps, run by tickLoading.
        case 20: {
            tickLoading(graphics);
            return;
        }
        default:
            break;
        }
    }

    /**
     * Runs one frame: it skips locked frames, derives the newly pressed keys, draws the current
     * screen, then sleeps out the rest of the 66 ms budget.
     */
    public final void paint(Graphics graphics)
    {
        if (inputLockFrames > 0) {
            inputLockFrames -= 1;
            return;
        }
        paintStartTime = System.currentTimeMillis();
        if (repaintAll) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
        }
        // keyState keeps only bits that were not down last frame. lastKeys 0x4000 with currentKeys
        // 0x4000|0x1000 gives 0x1000, so a held key acts once.
        keyState = ~lastKeys & currentKeys;
        lastKeys = currentKeys;

        drawScreen(graphics);

        // On screen 20, before load step 2, repaintAll stays set, so each of those frames starts
        // with a black clear.
        if ((screenState != 20) || (loadStep >= 2)) {
            repaintAll = false;
        }
        paintEndTime = System.currentTimeMillis();
        // A 20 ms paint leaves a 46 ms sleep. A paint over 66 ms gives no sleep.
        sleepMillis = (66L - (paintEndTime - paintStartTime));
        if (sleepMillis > 0L) {
            try {
                Thread.sleep(sleepMillis);
            } catch (Exception e) {
            }
        }
        // A key released before any paint saw it stays in currentKeys until this frame has used
        // it, so a quick tap still counts. After that every held bit is cleared, not only the
        // released one.
        if (releasedKeys != 0)
            currentKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Switches screens. It always asks for a redraw and resets stateTimer, so the new screen runs
     * its first-frame work next paint.
     */
    public static void setScreen(int screen) {
        screenState = screen;
        needsRedraw = true;
        switch (screenState) {
        // Entering the sound question clears any earlier answer, so it waits for a new one.
        case 4:
            menuChoice = -1;
        }

        stateTimer = 0;
    }

    /**
     * Applies this frame's new keys to list menu `menu` and returns the new cursor. With dir 0, up
     * and down move the cursor and left or right toggle a sound entry; with dir 1, left and right
     * move it, for the two-answer dialogs. The confirm keys run the action of the entry under the
     * cursor, often changing screens and shared flags, so callers store the result and let the
     * next frame draw the new screen.
     */
    static int handleMenuInput(int menu, int cursor, int dir, int timer)
    {
        int itemCount;
        // For menu 0, {0,0,3,4,-1,-1}: the length is 6, itemCount is 4 (the index of the left soft
        // key) and lastIndex is 2, the number of entries.
        int lastIndex = (itemCount = menuLayouts[menu].length - 2) - 2;

        if (screenState == 5) {
            // Each step of cheatKeys must be the next key pressed; any other key sets the sequence
            // back to the start.
            if ((keyState & cheatKeys[cheatProgress]) != 0) {
                cheatProgress += 1;
            } else if (keyState != 0) {
                cheatProgress = 0;
            }
            // The last step of the sequence unlocks every world and difficulty and starts the
            // count again.
            if (cheatProgress == 5) {
                allUnlocked = true;

                for (int slot = 0; slot < 4; slot++) {
                    levelUnlocked[slot] = true;
                }
                for (int slot = 0; slot < 3; slot++) {
                    difficultyUnlocked[slot] = true;
                }
                cheatProgress = 0;
            }
        }

        // Keys are ignored for the first three frames of a screen, so the key that opened it does
        // not act again.
        if (timer > 3)
            if ((keyState & 0x400) != 0 || (keyState & 0x4) != 0) {
                if (dir == 0) {
                    needsRedraw = true;

                    // Moving back from entry 0 wraps to slot length-3, then the loop steps past -1
                    // slots. In menu 0 that is cursor 3, then 2, then 1: the last entry.
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = menuLayouts[menu].length - 1 - 2;
                    }

                    while (menuLayouts[menu][(2 + cursor)] == -1) {
                        cursor--;
                    }
                }

            } else if ((keyState & 0x1000) != 0 || (keyState & 0x10) != 0) {
                if (dir == 1) {
                    needsRedraw = true;

                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = menuLayouts[menu].length - 1 - 2;
                    }

                    while (menuLayouts[menu][(2 + cursor)] == -1) {
                        cursor--;
                    }
                } else if (menuLayouts[menu][(cursor + 2)] == 16) {
                    needsRedraw = true;
                    soundEnabled = (!soundEnabled);
                    if (!soundEnabled)
                        soundManager.stopCurrent();
                    else {
                        if (screenState == 5)
                            soundManager.requestTrack(0);
                        else if (currentStage != null) {
                            soundManager.requestTrack(11);
                        }
                    }
                }

            } else if ((keyState & 0x800) != 0 || (keyState & 0x100) != 0) {
                if (dir == 0) {
                    needsRedraw = true;

                    // Moving forward wraps to 0 after the last entry. In menu 0, cursor 1 goes
                    // back to 0.
                    if (cursor < lastIndex - 1) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }

                    while (menuLayouts[menu][(2 + cursor)] == -1)
                        cursor++;
                }
            } else
                if ((keyState & 0x2000) != 0 || (keyState & 0x40) != 0) {
                    if (dir == 1) {
                        needsRedraw = true;

                        if (cursor < lastIndex - 1) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }

                        while (menuLayouts[menu][(2 + cursor)] == -1)
                            cursor++;
                    } else if (menuLayouts[menu][(cursor + 2)] == 16) {
                        needsRedraw = true;
                        soundEnabled = (!soundEnabled);
                        if (!soundEnabled)
                            soundManager.stopCurrent();
                        else {
                            if (screenState == 5)
                                soundManager.requestTrack(0);
                            else if (currentStage != null) {
                                soundManager.requestTrack(11);
                            }
                        }
                    }

                } else
                    if ((keyState & 0x10000) != 0) {
                        // The back key only works on the language menu, and only after the title
                        // has been shown.
                        if ((titleShown) && (screenState == 24))
                            setScreen(5);
                    } else if (((keyState & 0x8000) != 0) || ((keyState & 0x4000) != 0) || ((keyState & 0x20) != 0)) {
                        // Each case is an entry id from menuLayouts.
                        switch (menuLayouts[menu][(cursor + 2)]) {
                        // Ids 3 and 4 are the two answers and set menuChoice to 1 or 0.
                        case 3:
                            menuChoice = 1;
                            break;
                        case 4:
                            menuChoice = 0;
                            break;
                        // Id 6 opens the confirmation that leads to screen 0.
                        case 6:
                            subState = 1;
                            menuChoice = -1;
                            menuCursor = 1;
                            setScreen(23);
                            break;
                        // Id 7 runs promotion step 2, which frees that screen's data and returns
                        // to the main menu.
                        case 7:
                            setLoadStep(2);
                            setScreen(20);
                            break;
                        case 8:
                            setScreen(8);
                            break;
                        // Id 11 returns a running stage to state 130. With no stage it opens the
                        // promotion pages at step 3.
                        case 11:
                            if (currentStage != null) {
                                currentStage.frame = currentStage.savedFrame;

                                currentStage.setState(130);

                            } else {
                                setLoadStep(3);
                                setScreen(20);
                            }
                            break;
                        case 12:
                            currentStage.frame = currentStage.savedFrame;

                            currentStage.setState(130);

                            break;
                        // Id 13 opens the score pages at page 1.
                        case 13:
                            storyPage = 1;
                            storyPage = 1;
                            setScreen(22);
                            break;
                        case 16:
                            needsRedraw = true;

                            soundEnabled = (!soundEnabled);
                            if (!soundEnabled)
                                soundManager.stopCurrent();
                            else if (screenState == 5)
                                soundManager.requestTrack(0);
                            else if (currentStage != null) {
                                soundManager.requestTrack(11);
                            }
                            break;
                        // Id 23 starts world selection for a new game. When a saved game exists it
                        // asks for confirmation first.
                        case 23:
                            menuCursor = 0;
                            bonusMode = false;
                            stateTimer = 0;
                            if (continueFlag) {
                                subState = 2;
                                menuChoice = -1;
                                menuCursor = 1;
                                setScreen(23);
                            } else {
                                setScreen(14);
                            }break;
                        // Id 24 resumes the saved game if there is one. Otherwise it starts a new
                        // stage: random once world 3 is open, else the highest unlocked world and
                        // difficulty.
                        case 24:
                            if (continueFlag) {
                                continueFlag = false;
                                selectedWorld = savedWorld;
                                selectedLevel = savedLevel;
                                bonusMode = false;
                                levelBegun = false;
                                startLevelPending = true;
                            } else {
                                bonusMode = false;
                                if (levelUnlocked[3]) {
                                    // Math.abs of the remainder keeps the index in range: nextInt
                                    // -7 gives -7 % 4 = -3, and abs gives 3.
                                    selectedWorld = Math.abs(random.nextInt() % 4);
                                    selectedLevel = Math.abs(random.nextInt() % 3);
                                } else {
                                    for (int slot = 0; slot < 4; slot++) {
                                        if (levelUnlocked[slot])
                                            selectedWorld = slot;
                                    }
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (difficultyUnlocked[slot])
                                            selectedLevel = slot;
                                    }
                                    // While world 1 is locked, the difficulty is held at 0.
                                    if (!levelUnlocked[1]) {
                                        selectedLevel = 0;
                                    }
                                }
                                levelBegun = true;
                            }
                            setScreen(7);
                            break;
                        // Id 25 starts bonus mode: it stops sound, sets the level to -1 and opens
                        // world selection.
                        case 25:
                            soundManager.stopCurrent();
                            menuCursor = 0;
                            bonusMode = true;
                            selectedLevel = -1;

                            setScreen(14);break;
                        case 26:
                            helpPage = 1;
                            setScreen(12);break;
                        case 27:
                            continueFlag = false;
                            selectedWorld = savedWorld;
                            selectedLevel = savedLevel;
                            bonusMode = false;

                            levelBegun = false;

                            startLevelPending = true;
                            setScreen(7);
                            break;
                        case 28:
                            tipPage = 1;
                            setScreen(13);break;
                        // Id 34 moves the stage to state 127.
                        case 34:
                            currentStage.setState(127);
                            break;
                        // Id 158 restarts the stage at frame 0 in state 97, with betLevel taken
                        // from spinLevel and raised to at least 1.
                        case 158:
                            currentStage.frame = 0;
                            currentStage.betLevel = currentStage.spinLevel;
                            if (currentStage.betLevel == 0)
                                currentStage.betLevel = 1;
                            currentStage.overlayShown = false;
                            currentStage.setState(97);

                            break;
                        // Id 167 opens the promotion screen at whatever loadStep holds, which step
                        // 2 leaves at 0.
                        case 167:
                            soundManager.stopCurrent();
                            gcAndPause();
                            setScreen(20);break;
                        // Id 224 asks first while a bonus is running. Otherwise it banks the
                        // pending win and saves, as confirmation subState 3 does. savedWorld and
                        // savedLevel are set before persistProgress so the record holds them.
                        case 224:
                            if (currentStage.bonusState > 0) {
                                subState = 3;
                                menuChoice = -1;
                                menuCursor = 1;
                                currentStage.setState(129);

                            }
                            else
                            {
                                if (currentStage.previousState == 107)
                                    currentStage.credits += currentStage.payout;
                                else {
                                    currentStage.credits += currentStage.payoutStep;
                                }
                                savedWorld = currentStage.worldIndex;
                                savedLevel = currentStage.stageIndex;
                                startLevelPending = true;
                                continueFlag = true;

                                persistProgress(true);
                                persistStage(true);
                                restartRequested = true;

                                setScreen(8);
                            }
                            break;
                        // Each language entry swaps in its text table and index. Before the title
                        // has been shown the flow goes on to the sound question; afterwards the
                        // choice is saved and the main menu returns. If the load throws, the
                        // screen stays as it is.
                        case 233:
                            try {
                                textTable = null;
                                textTable = readByteTable("/text_SSMG_en.dat");
                                languageCode = "en";
                                languageIndex = 2;
                                stateTimer = 0;
                                if (!titleShown)
                                    setScreen(4);
                                else {
                                    persistProgress(true);
                                    setScreen(5);
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 234:
                            try {
                                textTable = null;
                                textTable = readByteTable("/text_SSMG_fr.dat");
                                languageCode = "fr";
                                languageIndex = 4;
                                stateTimer = 0;
                                if (!titleShown)
                                    setScreen(4);
                                else {
                                    persistProgress(true);
                                    setScreen(5);
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 235:
                            try {
                                textTable = null;
                                textTable = readByteTable("/text_SSMG_de.dat");
                                languageCode = "de";
                                languageIndex = 1;
                                stateTimer = 0;
                                if (!titleShown)
                                    setScreen(4);
                                else {
                                    persistProgress(true);
                                    setScreen(5);
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 236:
                            try {
                                textTable = null;
                                textTable = readByteTable("/text_SSMG_es.dat");
                                languageCode = "es";
                                languageIndex = 3;
                                stateTimer = 0;
                                if (!titleShown)
                                    setScreen(4);
                                else {
                                    persistProgress(true);
                                    setScreen(5);
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 237:
                            try {
                                textTable = null;
                                textTable = readByteTable("/text_SSMG_pt.dat");
                                languageCode = "pt";
                                languageIndex = 6;
                                stateTimer = 0;
                                if (!titleShown) {
                                    setScreen(4);
                                } else {
                                    persistProgress(true);
                                    setScreen(5);
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 238:
                            try {
                                textTable = null;
                                textTable = readByteTable("/text_SSMG_it.dat");
                                languageCode = "it";
                                languageIndex = 5;
                                stateTimer = 0;
                                if (!titleShown)
                                    setScreen(4);
                                else {
                                    persistProgress(true);
                                    setScreen(5);
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 241:
                            setScreen(24);break;
                        // Id 244 restores the stage's returnState and frame when it came from
                        // state 97, otherwise calls toggleSlide, and always hides the overlay.
                        case 244:
                            if (currentStage.previousState == 97) {
                                currentStage.setState(currentStage.returnState);

                                currentStage.frame = currentStage.savedFrame;
                                currentStage.needRedrawFlag = true;
                            } else {
                                currentStage.toggleSlide();
                            }
                            currentStage.overlayShown = false;
                            break;
                        }

                    }

        return cursor;
    }

    /**
     * Draws list menu `menu` centred on x and y, with the entry at `cursor` highlighted. The full
     * draw happens only while needsRedraw is set. scrolling 0 draws every entry in a panel;
     * otherwise a three-row window is drawn. fixedWidth above 0 replaces the measured width. With
     * scrolling 1, a second pass blinks the icon beside entry 167 on every frame.
     */
    static void drawMenu(Graphics graphics, int menu, int cursor, int x, int y, Sprite font, int fixedWidth, int scrolling)
    {
        int itemCount = menuLayouts[menu].length - 2;
        int maxWidth = menuLayouts[menu][0];
        int totalHeight = menuLayouts[menu][1];
        // Layout and measuring both use this line height, so it is set before either.
        Sprite.lineHeight = 7;
        boolean fullList = true;
        boolean shiftDown = false;
        boolean extraShift = false;
        if (needsRedraw) {
            needsRedraw = false;
            // measure the menu once and cache the size in the layout header
            if ((maxWidth == 0) || (totalHeight == 0)) {
                totalHeight = 0;
                maxWidth = 0;
                for (int item = 2; item < itemCount; item++) {
                    if (menuLayouts[menu][item] != -1) {
                        int measured;
                        maxWidth = (measured = font.measureText(textTable[(menuLayouts[menu][item])], 0)) > maxWidth ? measured
                                : maxWidth;
                    }
                    totalHeight += Sprite.lineHeight;
                }
                menuLayouts[menu][0] = maxWidth;
                menuLayouts[menu][1] = totalHeight;
            }
            if (fixedWidth > 0) {
                maxWidth = fixedWidth;
            }
            if (scrolling == 0) {
                // Spacing per row. For menu 2 this is 70 / 10 = 7, and rows sit rowHeight + 5 = 12
                // pixels apart.
                int rowHeight = totalHeight / (itemCount - 2);

                // The panel grows 5 pixels for each entry after the first. Menu 0, at height 14,
                // gets a panel 14 + 19 + 5 = 38 tall.
                drawPanel(graphics, x - (maxWidth >> 1) - 13, y - (totalHeight >> 1) - 12, maxWidth + 26, totalHeight + 19 + (itemCount - 3) * 5, 0);

                y -= (totalHeight >> 1);
                for (int row = 2; row < itemCount; row++) {
                    if (menuLayouts[menu][row] != -1) {
                        // The highlight is a filled band one line tall, edged above and below by a
                        // dark line and two coloured lines. The row's y is moved up 2 to draw it,
                        // then restored.
                        if (row - 2 == cursor) {
                            int selectY = y - 2;
                            graphics.setColor(0);
                            graphics.drawLine(x - (maxWidth >> 1) - 10, selectY - (Sprite.lineHeight >> 1), x + (maxWidth >> 1) + 9, selectY - (Sprite.lineHeight >> 1));

                            graphics.drawLine(x - (maxWidth >> 1) - 10, selectY + (Sprite.lineHeight >> 1) + 6, x + (maxWidth >> 1) + 9, selectY + (Sprite.lineHeight >> 1) + 6);

                            graphics.setColor(15100674);
                            graphics.drawLine(x - (maxWidth >> 1) - 10, selectY - (Sprite.lineHeight >> 1) + 1, x + (maxWidth >> 1) + 9, selectY - (Sprite.lineHeight >> 1) + 1);

                            graphics.drawLine(x - (maxWidth >> 1) - 10, selectY + (Sprite.lineHeight >> 1) + 5, x + (maxWidth >> 1) + 9, selectY + (Sprite.lineHeight >> 1) + 5);

                            graphics.setColor(16742147);
                            graphics.drawLine(x - (maxWidth >> 1) - 10, selectY - (Sprite.lineHeight >> 1) + 2, x + (maxWidth >> 1) + 9, selectY - (Sprite.lineHeight >> 1) + 2);

                            graphics.drawLine(x - (maxWidth >> 1) - 10, selectY + (Sprite.lineHeight >> 1) + 4, x + (maxWidth >> 1) + 9,
                                    selectY + (Sprite.lineHeight >> 1) + 4);
                            graphics.setColor(16092984);
                            graphics.fillRect(x - (maxWidth >> 1) - 10, selectY - (Sprite.lineHeight >> 1) + 3, (maxWidth >> 1) * 2 + 20,
                                    Sprite.lineHeight);
                            y = selectY + 2;
                        }
                        // Entry 167 uses font palette 2. In the second half of each 10-frame cycle
                        // an icon appears at x 143, unless adsDisabled is set.
                        if (menuLayouts[menu][row] == 167) {
                            int timer;
                            if ((timer = stateTimer % 10) >= 5) {
                                if (!adsDisabled) {
                                    iconSprite.drawFrame(graphics, 0, 143, y - 3, 0, 0, 0);
                                }
                            }

                            font.setPalette(2);
                            font.drawText(graphics, textTable[(menuLayouts[menu][row])], x, y, 3);

                            font.setPalette(0);
                        } else if (menuLayouts[menu][row] == 16) {
                            if (soundEnabled)
                                font.drawText(graphics, textTable[(14)], x, y, 3);
                            else
                                font.drawText(graphics, textTable[(15)], x, y, 3);
                        }
                        else {
                            font.drawText(graphics, textTable[(menuLayouts[menu][row])], x, y, 3);
                        }
                    }

                    y += rowHeight + 5;
                }
            } else {
                fullList = false;

                int rowHeight = totalHeight / (itemCount - 2);

                // The scrolling panel has a fixed position and height: y 124, 45 pixels.
                drawPanel(graphics, x - (maxWidth >> 1) - 17, 124, maxWidth + 34, 45, 0);
                y -= (totalHeight >> 1);

                // The shift used by the blink pass depends on y only after the first draw of menu
                // 3. Otherwise extraShift is set.
                if ((0 != y) && (menu == 3) && (scrollStarted)) {
                    if (0 != y) {
                        if (0 > y)
                            shiftDown = false;
                        else
                            shiftDown = true;
                    }
                } else {
                    extraShift = true;
                }
                scrollStarted = true;
                // only the previous, current and next entries are shown, wrapping around
                for (int row = cursor + 2 - 1; row <= cursor + 2 + 1; row++) {
                    int wrapped = row;
                    if (row < 2) {
                        wrapped = itemCount - 1;
                    }
                    if (row >= itemCount) {
                        wrapped = 2;
                    }
                    if (menuLayouts[menu][wrapped] != -1) {
                        if (row - 2 == cursor) {
                            int selectY = y - 2;
                            graphics.setColor(0);
                            graphics.drawLine(x - (maxWidth >> 1) - 14, selectY - (Sprite.lineHeight >> 1), x + (maxWidth >> 1) + 13, selectY - (Sprite.lineHeight >> 1));

                            graphics.drawLine(x - (maxWidth >> 1) - 14, selectY + (Sprite.lineHeight >> 1) + 6, x + (maxWidth >> 1) + 13, selectY + (Sprite.lineHeight >> 1) + 6);

                            graphics.setColor(15100674);
                            graphics.drawLine(x - (maxWidth >> 1) - 14, selectY - (Sprite.lineHeight >> 1) + 1, x + (maxWidth >> 1) + 13, selectY - (Sprite.lineHeight >> 1) + 1);

                            graphics.drawLine(x - (maxWidth >> 1) - 14, selectY + (Sprite.lineHeight >> 1) + 5, x + (maxWidth >> 1) + 13, selectY + (Sprite.lineHeight >> 1) + 5);

                            graphics.setColor(16742147);
                            graphics.drawLine(x - (maxWidth >> 1) - 14, selectY - (Sprite.lineHeight >> 1) + 2, x + (maxWidth >> 1) + 13, selectY - (Sprite.lineHeight >> 1) + 2);

                            graphics.drawLine(x - (maxWidth >> 1) - 14, selectY + (Sprite.lineHeight >> 1) + 4, x + (maxWidth >> 1) + 13,
                                    selectY + (Sprite.lineHeight >> 1) + 4);
                            graphics.setColor(16092984);
                            graphics.fillRect(x - (maxWidth >> 1) - 14, selectY - (Sprite.lineHeight >> 1) + 3, (maxWidth >> 1) * 2 + 28,
                                    Sprite.lineHeight);
                            y = selectY + 2;
                        }
                        if (menuLayouts[menu][wrapped] == 167) {
                            font.setPalette(2);
                            font.drawText(graphics, textTable[(menuLayouts[menu][wrapped])], x, y, 3);

                            font.setPalette(0);
                        } else if (menuLayouts[menu][wrapped] == 16) {
                            if (soundEnabled)
                                font.drawText(graphics, textTable[(14)], x, y, 3);
                            else
                                font.drawText(graphics, textTable[(15)], x, y, 3);
                        }
                        else {
                            font.drawText(graphics, textTable[(menuLayouts[menu][wrapped])], x, y, 3);
                        }
                    }
                    y += rowHeight + 5;
                }
            }

            // The soft-key texts are the two slots after the entries.
            drawSoftKeys(graphics, menuLayouts[menu][itemCount], menuLayouts[menu][(itemCount + 1)]);
        }

        // Runs on every frame, not only on a redraw, so the icon blinks without a full repaint.
        if (scrolling == 1) {
            if (fullList == false) {
                if (shiftDown) {
                    y += 2;
                } else {
                    y -= 2;
                }
                if (extraShift) {
                    y++;
                }
            }
            int count = menuLayouts[menu].length - 2;
            int width = menuLayouts[menu][0];
            int totalHeight2 = menuLayouts[menu][1];
            if ((width == 0) || (totalHeight2 == 0)) {
                totalHeight2 = 0;
                width = 0;
                for (int item = 2; item < count; item++) {
                    if (menuLayouts[menu][item] != -1) {
                        int measured;
                        width = (measured = font.measureText(textTable[(menuLayouts[menu][item])], 0)) > width ? measured
                                : width;
                    }
                    totalHeight2 += 7;
                }
                menuLayouts[menu][0] = width;
                menuLayouts[menu][1] = totalHeight2;
            }
            if (fixedWidth > 0) {
                width = fixedWidth;
            }
            int rowHeight = totalHeight2 / (count - 2);
            int rowTop = y - (totalHeight2 >> 1);
            // blink the icon next to the promotion entry
            for (int slot = cursor + 2 - 1; slot <= cursor + 2 + 1; slot++) {
                int wrapped = slot;
                if (slot < 2) {
                    wrapped = count - 1;
                }
                if (slot >= count) {
                    wrapped = 2;
                }
                if (menuLayouts[menu][wrapped] == 167) {
                    int timer;
                    if ((timer = stateTimer % 10) >= 5) {
                        if (!adsDisabled) {
                            clipTo(graphics, 145, rowTop - 3, 26, 9);
                            iconSprite.drawFrame(graphics, 0, 146, rowTop - 3, 0, 0, 0);
                            clipTo(graphics, 0, 0, 176, 204);
                        }
                    } else {
                        clipTo(graphics, 145, rowTop - 3, 26, 9);

                        int rowY = rowTop - 2;
                        if (wrapped == cursor + 2) {
                            graphics.setColor(0);
                            graphics.drawLine(x - (width >> 1) - 14, rowY - (Sprite.lineHeight >> 1), x + (width >> 1) + 13, rowY
                                    - (Sprite.lineHeight >> 1));
                            graphics.drawLine(x - (width >> 1) - 14, rowY + (Sprite.lineHeight >> 1) + 6, x + (width >> 1) + 13, rowY
                                    + (Sprite.lineHeight >> 1) + 6);
                            graphics.setColor(15100674);
                            graphics.drawLine(x - (width >> 1) - 14, rowY - (Sprite.lineHeight >> 1) + 1, x + (width >> 1) + 13, rowY
                                    - (Sprite.lineHeight >> 1) + 1);
                            graphics.drawLine(x - (width >> 1) - 14, rowY + (Sprite.lineHeight >> 1) + 5, x + (width >> 1) + 13, rowY
                                    + (Sprite.lineHeight >> 1) + 5);
                            graphics.setColor(16742147);
                            graphics.drawLine(x - (width >> 1) - 14, rowY - (Sprite.lineHeight >> 1) + 2, x + (width >> 1) + 13, rowY
                                    - (Sprite.lineHeight >> 1) + 2);
                            graphics.drawLine(x - (width >> 1) - 14, rowY + (Sprite.lineHeight >> 1) + 4, x + (width >> 1) + 13, rowY
                                    + (Sprite.lineHeight >> 1) + 4);
                            graphics.setColor(16092984);
                            graphics.fillRect(x - (width >> 1) - 14, rowY - (Sprite.lineHeight >> 1) + 3, (width >> 1) * 2 + 28,
                                    Sprite.lineHeight);
                        } else {
                            graphics.setColor(1285365);
                            graphics.fillRect(x - (width >> 1) - 14, rowY - (Sprite.lineHeight >> 1) + 2, (width >> 1) * 2 + 28,
                                    9);
                        }

                        clipTo(graphics, 0, 0, 176, 204);
                        rowTop = rowY + 2;
                    }
                }
                rowTop += rowHeight + 5;
            }
        }
    }

    /**
     * Draws the left and right soft-key texts at the bottom corners, skipping a side whose id is
     * -1.
     */
    private static void drawSoftKeys(Graphics graphics, int left, int right)
    {
        fontSprite.setPalette(0);
        if (left != -1) {
            fontSprite.drawText(graphics, textTable[(left)], 1, 203, 36);
        }

        if (right != -1)
            fontSprite.drawText(graphics, textTable[(right)], 175, 203, 40);
    }

    /**
     * Draws the two answers of `menu` as buttons at leftX and rightX. The chosen one uses panel
     * variant 1: the left button when selected is 0. With highlight set, a filled box covers the
     * other button. Draws only while needsRedraw is set, then clears it.
     */
    static void drawOptionToggle(Graphics graphics, int menu, int selected, int leftX, int rightX, int y, Sprite font, boolean highlight)
    {
        if (needsRedraw) {
            if (selected == 0) {
                drawPanel(graphics, leftX - 15, y - 9, 30, 20, 1);

                drawPanel(graphics, rightX - 15, y - 9, 30, 20, 0);

                if (highlight) {
                    graphics.setColor(15333119);

                    graphics.fillRect(rightX - 20, y - 11, 40, 22);
                }

            }
            else
            {
                drawPanel(graphics, leftX - 15, y - 9, 30, 20, 0);

                drawPanel(graphics, rightX - 15, y - 9, 30, 20, 1);

                if (highlight) {
                    graphics.setColor(15333119);

                    graphics.fillRect(leftX - 20, y - 11, 40, 22);
                }
            }

            font.drawText(graphics, textTable[menuLayouts[menu][2]], leftX, y, 3);
            font.drawText(graphics, textTable[menuLayouts[menu][3]], rightX, y, 3);

            needsRedraw = false;
        }
    }

    /**
     * Writes value little-endian and returns the next free offset, so calls chain as pos =
     * writeShort(data, pos, v).
     */
    private static int writeShort(byte[] data, int offset, short value) {
        data[offset++] = (byte) (value & 0xFF);
        data[offset++] = (byte) (value >>> 8 & 0xFF);
        return offset;
    }

    /**
     * Little-endian: 0x12345678 is stored as bytes 0x78, 0x56, 0x34, 0x12. Returns offset + 4.
     */
    private static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 0xFF);
        data[offset++] = (byte) (value >>> 8 & 0xFF);
        data[offset++] = (byte) (value >>> 16 & 0xFF);
        data[offset++] = (byte) (value >>> 24 & 0xFF);
        return offset;
    }

    private static short readShort(byte[] data, int offset) {
        // Reads two little-endian bytes back as a signed short, the reverse of writeShort.
        return (short) (data[offset++] & 0xFF | (data[offset] & 0xFF) << 8);
    }

    /**
     * Reverse of writeInt. Masking each byte with 0xFF stops a negative byte from filling the
     * upper bits.
     */
    private static int readInt(byte[] data, int offset) {
        return (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8)
                | ((data[offset++] & 0xFF) << 16) | ((data[offset] & 0xFF) << 24);
    }

    /**
     * Saves (true) or loads (false) the single progress record in store SVU, creating the store if
     * needed. Loading with no record changes nothing. An exception stops the transfer part-way and
     * is ignored; the store is still closed, and every call ends with a collection and a 200 ms
     * pause.
     */
    static void persistProgress(boolean save) {
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(progressStoreName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null,
                    false);
            if (save)
            {
                // Layout: sound and continue flags (2 bytes), savedWorld and savedLevel (8),
                // levelStars (40), levelTimes (40), bestScores (48), world and difficulty unlocks
                // (7), adsDisabled (1) and languageIndex (4). That fills the first 150 of the 222
                // bytes; the rest stays 0.
                data = new byte[222];
                int pos = 0;

                data[(pos++)] = (soundEnabled ? (byte) 1 : 0);
                data[(pos++)] = (continueFlag ? (byte) 1 : 0);
                pos = writeInt(data, pos, savedWorld);
                pos = writeInt(data, pos, savedLevel);
                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 10; col++) {
                        data[(pos++)] = levelStars[row][col];
                    }
                }

                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 10; col++) {
                        data[(pos++)] = levelTimes[row][col];
                    }
                }

                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 4; col++) {
                        pos = writeInt(data, pos, bestScores[row][col]);
                    }
                }

                for (int row = 0; row < 4; row++) {
                    data[(pos++)] = (levelUnlocked[row] ? (byte) 1 : 0);
                }
                for (int row = 0; row < 3; row++) {
                    data[(pos++)] = (difficultyUnlocked[row] ? (byte) 1 : 0);
                }
                data[(pos++)] = (adsDisabled ? (byte) 1 : 0);
                pos = writeInt(data, pos, languageIndex);
                // The first record is overwritten when one exists, so the store keeps a single
                // record.
                if (enumeration.hasNextElement())
                    store.setRecord(enumeration.nextRecordId(), data, 0,
                            data.length);
                else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (enumeration.hasNextElement()) {
                // Reads the fields back in exactly the order they were written. A field added on
                // one side must go in the same place on the other.
                data = store.getRecord(enumeration.nextRecordId());

                int pos = 0;
                soundEnabled = (data[(pos++)] != 0);
                continueFlag = (data[(pos++)] != 0);
                savedWorld = readInt(data, pos);
                pos += 4;
                savedLevel = readInt(data, pos);
                pos += 4;

                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 10; col++) {
                        levelStars[row][col] = data[(pos++)];
                    }
                }

                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 10; col++) {
                        levelTimes[row][col] = data[(pos++)];
                    }
                }

                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 4; col++) {
                        bestScores[row][col] = readInt(data, pos);
                        pos += 4;
                    }
                }

                for (int row = 0; row < 4; row++)
                    levelUnlocked[row] = (data[(pos++)] != 0);
                for (int row = 0; row < 3; row++) {
                    difficultyUnlocked[row] = (data[(pos++)] != 0);
                }
                adsDisabled = (data[(pos++)] != 0);
                languageIndex = readInt(data, pos);
            }

            enumeration.destroy();
        } catch (Exception e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        gcAndPause();
    }

    /**
     * Saves or loads the running stage in store SVS, using the same single-record scheme. It does
     * nothing while currentStage is null. It needs the stage's lineWins, reelLocked and reels
     * arrays to exist; screen 8 sets lineWins and reels to null in its second step.
     */
    static void persistStage(boolean save) {
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(stageStoreName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null,
                    false);
            if (currentStage != null)
                if (save) {
                    // Layout: one flag, three ints, one flag, seven ints, five lineWins ints,
                    // twenty-three ints, the activeLines short, one flag, three reelLocked bytes
                    // and nine reels ints. That fills 196 of the 257 bytes.
                    data = new byte[257];
                    int pos = 0;

                    data[(pos++)] = (currentStage.rolled ? (byte) 1 : 0);
                    pos = writeInt(data, pos, currentStage.stagesRemaining);
                    pos = writeInt(data, pos, currentStage.lastStage);
                    pos = writeInt(data, pos, currentStage.roundCount);
                    data[(pos++)] = (currentStage.firstLap ? (byte) 1 : 0);
                    pos = writeInt(data, pos, currentStage.losingStreak);
                    pos = writeInt(data, pos, currentStage.winStreak);
                    pos = writeInt(data, pos, currentStage.lowStreak);
                    pos = writeInt(data, pos, currentStage.highStreak);
                    pos = writeInt(data, pos, currentStage.flatStreak);
                    pos = writeInt(data, pos, currentStage.totalRounds);
                    pos = writeInt(data, pos, currentStage.totalBet);
                    for (int row = 0; row < 5; row++) {
                        pos = writeInt(data, pos, currentStage.lineWins[row]);
                    }
                    pos = writeInt(data, pos, currentStage.pot);
                    pos = writeInt(data, pos, currentStage.sessionCount);
                    pos = writeInt(data, pos, currentStage.multiplier);
                    pos = writeInt(data, pos, currentStage.bonusKind);
                    pos = writeInt(data, pos, currentStage.bonusState);
                    pos = writeInt(data, pos, currentStage.roundValue);
                    pos = writeInt(data, pos, currentStage.roundsLeft);
                    pos = writeInt(data, pos, currentStage.targetSymbol);
                    pos = writeInt(data, pos, currentStage.roundsRequired);
                    pos = writeInt(data, pos, currentStage.matchesLeft);
                    pos = writeInt(data, pos, currentStage.bonusCap);
                    pos = writeInt(data, pos, currentStage.bonusAmount);
                    pos = writeInt(data, pos, currentStage.minTarget);
                    pos = writeInt(data, pos, currentStage.hitsScored);
                    pos = writeInt(data, pos, currentStage.bonusPerRound);
                    pos = writeInt(data, pos, currentStage.targetSymbol2);
                    pos = writeInt(data, pos, currentStage.targetSymbol3);
                    pos = writeInt(data, pos, currentStage.spinsSinceWin);
                    pos = writeInt(data, pos, currentStage.holdLevel);
                    pos = writeInt(data, pos, currentStage.displayCredits);
                    pos = writeInt(data, pos, currentStage.pendingMessage);
                    pos = writeInt(data, pos, currentStage.rollResult);
                    pos = writeInt(data, pos, currentStage.spinLevel);
                    // activeLines is the only short: two bytes, read back by readShort.
                    pos = writeShort(data, pos, currentStage.activeLines);
                    data[(pos++)] = (currentStage.jackpotReady ? (byte) 1 : 0);
                    for (int row = 0; row < 3; row++) {
                        data[(pos++)] = (currentStage.reelLocked[row] ? (byte) 1
                                : 0);
                    }
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 3; col++) {
                            pos = writeInt(data, pos, currentStage.reels[row][col]);
                        }
                    }
                    if (enumeration.hasNextElement())
                        store.setRecord(enumeration.nextRecordId(), data, 0,
                                data.length);
                    else {
                        store.addRecord(data, 0, data.length);
                    }
                } else if (enumeration.hasNextElement()) {
                    // Reads in the order written above, with pos moved by 4 after each int and by
                    // 2 after the short.
                    data = store.getRecord(enumeration.nextRecordId());

                    int pos = 0;
                    currentStage.rolled = (data[(pos++)] != 0);
                    currentStage.stagesRemaining = readInt(data, pos);
                    pos += 4;
                    currentStage.lastStage = readInt(data, pos);
                    pos += 4;
                    currentStage.roundCount = readInt(data, pos);
                    pos += 4;
                    currentStage.firstLap = (data[(pos++)] != 0);
                    currentStage.losingStreak = readInt(data, pos);
                    pos += 4;
                    currentStage.winStreak = readInt(data, pos);
                    pos += 4;
                    currentStage.lowStreak = readInt(data, pos);
                    pos += 4;
                    currentStage.highStreak = readInt(data, pos);
                    pos += 4;
                    currentStage.flatStreak = readInt(data, pos);
                    pos += 4;
                    currentStage.totalRounds = readInt(data, pos);
                    pos += 4;
                    currentStage.totalBet = readInt(data, pos);
                    pos += 4;
                    for (int row = 0; row < 5; row++) {
                        currentStage.lineWins[row] = readInt(data, pos);
                        pos += 4;
                    }
                    currentStage.pot = readInt(data, pos);
                    pos += 4;
                    currentStage.sessionCount = readInt(data, pos);
                    pos += 4;
                    currentStage.multiplier = readInt(data, pos);
                    pos += 4;
                    currentStage.bonusKind = readInt(data, pos);
                    pos += 4;
                    currentStage.bonusState = readInt(data, pos);
                    pos += 4;
                    currentStage.roundValue = readInt(data, pos);
                    pos += 4;
                    currentStage.roundsLeft = readInt(data, pos);
                    pos += 4;
                    currentStage.targetSymbol = readInt(data, pos);
                    pos += 4;
                    currentStage.roundsRequired = readInt(data, pos);
                    pos += 4;
                    currentStage.matchesLeft = readInt(data, pos);
                    pos += 4;
                    currentStage.bonusCap = readInt(data, pos);
                    pos += 4;
                    currentStage.bonusAmount = readInt(data, pos);
                    pos += 4;
                    currentStage.minTarget = readInt(data, pos);
                    pos += 4;
                    currentStage.hitsScored = readInt(data, pos);
                    pos += 4;
                    currentStage.bonusPerRound = readInt(data, pos);
                    pos += 4;
                    currentStage.targetSymbol2 = readInt(data, pos);
                    pos += 4;
                    currentStage.targetSymbol3 = readInt(data, pos);
                    pos += 4;
                    currentStage.spinsSinceWin = readInt(data, pos);
                    pos += 4;
                    currentStage.holdLevel = readInt(data, pos);
                    pos += 4;
                    currentStage.displayCredits = readInt(data, pos);
                    pos += 4;
                    currentStage.pendingMessage = readInt(data, pos);
                    pos += 4;
                    currentStage.rollResult = readInt(data, pos);
                    pos += 4;
                    currentStage.spinLevel = readInt(data, pos);
                    pos += 4;
                    currentStage.activeLines = readShort(data, pos);
                    pos += 2;
                    currentStage.jackpotReady = (data[(pos++)] != 0);
                    for (int row = 0; row < 3; row++)
                        currentStage.reelLocked[row] = (data[(pos++)] != 0);
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 3; col++) {
                            currentStage.reels[row][col] = readInt(data, pos);
                            pos += 4;
                        }
                    }
                }
            enumeration.destroy();
        } catch (Exception e) {
        }
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {
        }
        gcAndPause();
    }

    /**
     * Gives a byte's value as 0..255: -1 becomes 255 and 5 stays 5.
     */
    protected static final int toUnsigned(byte value) {
        return value + 256 & 0xFF;
    }

    /**
     * Drops a sprite's frame arrays so the collector can reclaim them. The Sprite object itself
     * stays usable for a later load, and null is ignored.
     */
    private static void releaseSprite(Sprite sprite) {
        if (sprite != null) {
            sprite.frameImages = null;
            sprite.frameX = null;
            sprite.frameY = null;
            sprite.frameWidths = null;
            sprite.frameHeights = null;
            sprite.frameDx = null;
            sprite.frameDy = null;
            sprite.frameFlags = null;
            sprite.frameTable = null;
            sprite.frameIndices = null;
            sprite.frameSeq = null;

            sprite.frameRefs = null;
            if (sprite.frameCommands != null) {
                for (int row = 0; row < sprite.frameCommands.length; row++) {
                    if (sprite.frameCommands[row] != null) {
                        for (int col = 0; col < sprite.frameCommands[row].length; 
                                col++) {
                            sprite.frameCommands[row][col] = null;
                        }
                    }
                }
                sprite.frameCommands = null;
            }
        }
    }

    /**
     * Returns the bytes of chunk chunkIndex from a packed resource file. Lookup uses String's
     * class with an absolute path. If anything throws, whatever data holds at that moment is
     * returned; it is null when the resource is missing.
     */
    static byte[] readResourceChunk(String path, int chunkIndex)
    {
        byte[] data = null;
        InputStream resourceAsStream = path.getClass().getResourceAsStream(
                path);
        try {
            // header: chunk count, then offset and size (little endian) per chunk
            data = new byte[resourceAsStream.read() * 8];
            for (int index = 0; index < data.length; index++) {
                data[index] = (byte) resourceAsStream.read();
            }
            // Each 8-byte header entry holds the chunk's offset, then its size, both
            // little-endian.
            int offset = toUnsigned(data[(chunkIndex * 8)])
                    + toUnsigned(data[(chunkIndex * 8 + 1)]) * 256
                    + toUnsigned(data[(chunkIndex * 8 + 2)]) * 256 * 256
                    + toUnsigned(data[(chunkIndex * 8 + 3)]) * 256 * 256
                    * 256;
            int size = toUnsigned(data[(chunkIndex * 8 + 4)])
                    + toUnsigned(data[(chunkIndex * 8 + 5)]) * 256
                    + toUnsigned(data[(chunkIndex * 8 + 6)]) * 256 * 256
                    + toUnsigned(data[(chunkIndex * 8 + 7)]) * 256 * 256
                    * 256;
            // The offset counts from the end of the header, because the stream has already
            // consumed it. A file with 3 chunks has a 25-byte header (1 + 24), and offset 0 means
            // the first byte after it.
            resourceAsStream.skip(offset);
            data = new byte[size];
            for (int index = 0; index < data.length; index++) {
                data[index] = (byte) resourceAsStream.read();
            }
            resourceAsStream.close();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Draws the loading strip at y: a black band between two white lines, a marker at x = 10 + 10
     * * timer, and a caption above. Timer 5 puts the marker at x 60. With y 0 the strip goes at 78
     * and nothing below it is cleared; otherwise everything from y to the bottom is cleared first.
     */
    static void drawLoadingBar(Graphics graphics, int timer, int y)
    {
        int width = 176;
        int bottom = 204;
        if (y == 0)
            y = 78;
        else {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, y, width, bottom - y);
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, y, width, 24);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(0, y + 1, width, y + 1);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(0, y + 16, width, y + 16);
        hudSprite.drawFrame(graphics, 0, 10 + 10 * timer, y + 3, 0, 0, 0);
        titleSprite.drawText(graphics, textTable[5], 5, y - 3, 20);
    }

    /**
     * World (screen 16) and difficulty (screen 17) selection. Worlds sit 43 pixels apart from x 3
     * and difficulties 62 apart from x 4; world 2 sits at 3 + 86 = 89. Unselected items use
     * palette 1 and the selected one palette 0. After a full draw, only the old and new items are
     * repainted when the choice changes.
     */
    private void drawSelectionScreen(Graphics graphics) {
        if (needsRedraw) {
            graphics.setColor(128, 128, 128);
            graphics.fillRect(0, 0, 176, 204);

            bannerSprite.setPalette(1);
            sideSprite.setPalette(1);

            bannerSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);
            sideSprite.drawFrame(graphics, 0, 50, 50, 0, 0, 0);

            drawPanel(graphics, 5, 3, 166, 22, 1);

            menuSprite.setPalette(1);

            if (screenState == 16) {
                menuSprite.drawFrame(graphics, 0, 3, 26, 0, 0, 0);
                menuSprite.drawFrame(graphics, 1, 46, 26, 0, 0, 0);
                menuSprite.drawFrame(graphics, 2, 89, 26, 0, 0, 0);
                menuSprite.drawFrame(graphics, 3, 132, 26, 0, 0, 0);
            } else {
                menuSprite.drawFrame(graphics, 0, 4, 26, 0, 0, 0);
                menuSprite.drawFrame(graphics, 1, 66, 26, 0, 0, 0);
                menuSprite.drawFrame(graphics, 2, 128, 26, 0, 0, 0);
            }
            menuSprite.setPalette(0);

            if (screenState == 16)
                menuSprite.drawFrame(graphics, selectedIndex, 3 + 43 * selectedIndex, 26, 0, 0, 0);
            else
                menuSprite.drawFrame(graphics, selectedIndex, 4 + 62 * selectedIndex, 26, 0, 0, 0);
            uiSprite.drawFrame(graphics, 18, 22, 171, 0, 0, 0);
            uiSprite.drawFrame(graphics, 17, 153, 171, 0, 0, 0);
            if (screenState == 16) {
                if (bonusMode)
                    fontSprite.drawText(graphics, textTable[170], 88, 12, 3);
                else
                    fontSprite.drawText(graphics, textTable[168], 88, 12, 3);
            }
            else {
                fontSprite.drawText(graphics, textTable[169], 88, 12, 3); }
            if (screenState == 16 || !continueFlag)
                uiSprite.drawFrame(graphics, 15, 153 + 6, 182 + 8, 0, 0, 0);
            uiSprite.drawFrame(graphics, 19, 5, 190, 0, 0, 0);
        }

        // When the choice has changed, only the two affected items are repainted. needsRedraw is
        // then set so the marker and captions redraw below.
        if ((lastSelection > -1) && (lastSelection != selectedIndex)) {
            menuSprite.setPalette(1);
            if (screenState == 16)
                menuSprite.drawFrame(graphics, lastSelection, 3 + lastSelection * 43, 26, 0, 0, 0);

            else
                menuSprite.drawFrame(graphics, lastSelection, 4 + lastSelection * 62, 26, 0, 0, 0);
            menuSprite.setPalette(0);
            if (screenState == 16)
                menuSprite.drawFrame(graphics, selectedIndex, 3 + 43 * selectedIndex, 26, 0, 0, 0);

            else {
                menuSprite.drawFrame(graphics, selectedIndex, 4 + 62 * selectedIndex, 26, 0, 0, 0);
            }
            lastSelection = selectedIndex;
            needsRedraw = true;
        }

        if (needsRedraw) {
            if (screenState == 16)
                uiSprite.drawFrame(graphics, 20, 3 + selectedIndex * 43, 46, 0, 0, 0);

            else
                uiSprite.drawFrame(graphics, 20, 4 + selectedIndex * 62, 46, 0, 0, 0);
            if (screenState == 16) {
                drawPanel(graphics, 25, 169, 126, 20, 0);
                if ((levelUnlocked[selectedIndex] == false) && (!bonusMode))
                    uiSprite.drawFrame(graphics, 16, 13 + 43 * selectedIndex, 100, 0, 0, 0);
            } else {
                drawPanel(graphics, 25, 169, 126, 32, 0);
                fontSprite.drawText(graphics, textTable[(20 + selectedIndex)], 88, 189, 3);

                if ((difficultyUnlocked[selectedIndex] == false) && (!bonusMode)) {
                    uiSprite.drawFrame(graphics, 16, 14 + 62 * selectedIndex, 114, 0, 0, 0);
                }
            }
            if (screenState == 16)
                fontSprite.drawText(graphics, textTable[(29 + selectedIndex)], 88, 177, 3);

            else {
                fontSprite.drawText(graphics, textTable[(17 + selectedIndex)], 88, 177, 3);
            }
            if (confirmDialog) {
                drawPanel(graphics, 5, 62, 166, 30, 0);
                if (screenState == 16)
                    fontSprite.drawText(graphics, textTable[(212)], 88, 76, 3);

                else
                    fontSprite.drawText(graphics, textTable[(213)], 88, 76, 3);
            }
        }
        needsRedraw = false;
        // Left steps back with wrap: (0 + 3) % 4 = 3 for worlds and (0 + 2) % 3 = 2 for
        // difficulties. When the notice was open, lastSelection is made equal to the new index,
        // since a full redraw follows.
        if (stateTimer > 3)
            if ((keyState & 0x1000) != 0 || (keyState & 0x10) != 0) {
                if (confirmDialog) {
                    needsRedraw = true;
                }
                lastSelection = selectedIndex;
                soundManager.requestTrack(1);
                if (screenState == 16)
                    selectedIndex = ((selectedIndex + 3) % 4);

                else
                    selectedIndex = ((selectedIndex + 2) % 3);
                confirmDialog = false;
                if (needsRedraw)
                    lastSelection = selectedIndex;
            }
            else
                if ((keyState & 0x2000) != 0 || (keyState & 0x40) != 0) {
                    if (confirmDialog) {
                        needsRedraw = true;
                    }
                    lastSelection = selectedIndex;
                    soundManager.requestTrack(1);
                    if (screenState == 16)
                        selectedIndex = ((selectedIndex + 1) % 4);

                    else
                        selectedIndex = ((selectedIndex + 1) % 3);
                    confirmDialog = false;
                    if (needsRedraw)
                        lastSelection = selectedIndex;
                }
                else
                    if ((keyState & 0x4000) != 0 || ((keyState & 0x20) != 0) || ((keyState & 0x8000) != 0)) {
                        if (confirmDialog) {
                            confirmDialog = false;
                            needsRedraw = true;
                        }
                        else if (screenState == 16) {
                            if ((levelUnlocked[selectedIndex] == false)

                                    && (!bonusMode)) {
                                confirmDialog = true;
                                needsRedraw = true;
                            } else {
                                // After a world is chosen the cursor is preset to the highest
                                // unlocked difficulty. Bonus mode skips straight to loading with
                                // level -1.
                                selectedWorld = selectedIndex;
                                for (int i = 0; i < 3; i++) {
                                    if (difficultyUnlocked[i] == true)
                                        selectedIndex = i;
                                }
                                soundManager.requestTrack(2);
                                if (bonusMode) {
                                    selectedLevel = -1;
                                    drawLoadingBar(graphics, 0, 165);
                                    try
                                    {
                                        Thread.sleep(400);
                                    } catch (Exception e) {
                                    }
                                    setScreen(7);
                                } else {
                                    drawLoadingBar(graphics, 0, 165);
                                    setScreen(15);
                                } } 
                        } else {
                            if ((difficultyUnlocked[selectedIndex] == false)
                                    && (!bonusMode)) {
                                confirmDialog = true;
                                needsRedraw = true;
                            } else {
                                soundManager.requestTrack(2);
                                selectedLevel = selectedIndex;
                                levelBegun = true;
                                drawLoadingBar(graphics, 0, 165);
                                try {
                                    Thread.sleep(400);
                                } catch (Exception e) {
                                }
                                setScreen(7);
                            }
                        }

                    }
                    else if ((keyState & 0x10000) != 0) {
                        if (confirmDialog) {
                            needsRedraw = true;
                        }
                        confirmDialog = false;
                        if (screenState == 17) {
                            if (!continueFlag)
                            {
                                drawLoadingBar(graphics, 0, 165);
                                setScreen(14);
                            }
                        }
                        else
                        {
                            bonusMode = false;
                            releaseSprite(this.menuSprite);
                            soundManager.release();
                            soundManager.loadPlayers(0);

                            soundManager.requestTrack(0);
                            setScreen(5);
                        }
                    }
    }

    /**
     * Copies template into formattedText, replacing %1, %2 and %3 with the parts, each copied up
     * to its own 125 byte. The output always goes to the static buffer, whichever arrays are
     * passed.
     */
    static void formatTemplate(byte[] template, byte[] part1, byte[] part2, byte[] part3)
    {
        int out = 0;
        int length = template.length;
        // "%1".."%3" insert the parts, 125 terminates a text
        for (int index = 0; index < length; index++) {
            if (template[index] == 37)
            {
                index++;
                if (template[index] == 49) {
                    for (int k = 0; k < part1.length; k++) {
                        if (part1[k] != 125)
                        {
                            formattedText[(out++)] = part1[k];
                        }
                        else {
                            k = part1.length;
                        }
                    }
                } else if (template[index] == 50) {
                    for (int k = 0; k < part2.length; k++) {
                        if (part2[k] != 125)
                        {
                            formattedText[(out++)] = part2[k];
                        }
                        else {
                            k = part2.length;
                        }
                    }
                } else if (template[index] == 51) {
                    for (int k = 0; k < part3.length; k++) {
                        if (part3[k] != 125)
                        {
                            formattedText[(out++)] = part3[k];
                        }
                        else {
                            k = part3.length;
                        }
                    }
                }
            }
            else
            {
                formattedText[(out++)] = template[index];

                // A plain byte followed by 125 ends the template, so a terminator inside a row
                // stops the copy early. Rows without one are copied to their full length.
                if ((index < length - 1) &&
                        (template[(index + 1)] == 125)) {
                    index = length;
                }
            }
        }
        formattedText[out] = 125;
    }

    /**
     * Sets the clip and intersects it with the same rectangle, which leaves exactly that
     * rectangle.
     */
    static void clipTo(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
    }

    /**
     * Draws a framed box. Variant 1 uses one colour set and corner frames 11 to 14; any other
     * value uses the second set and corner frames 1 to 4. The fill is inset 5 pixels, and the
     * 9-pixel corner frames go on last so they cover the ends of the edge lines.
     */
    static void drawPanel(Graphics graphics, int x, int y, int width, int height, int variant)
    {
        if (variant == 1)
            graphics.setColor(16422711);
        else {
            graphics.setColor(1285365);
        }
        graphics.fillRect(x + 5, y + 5, width - 9, height - 9);

        graphics.setColor(0);
        graphics.drawLine(x, y + 3, x, y + height - 4);
        graphics.drawLine(x + 2, y + 3, x + 2, y + height - 4);
        graphics.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 4);

        graphics.drawLine(x + width - 3, y + 3, x + width - 3, y + height - 4);

        graphics.drawLine(x + 3, y, x + width - 4, y);
        graphics.drawLine(x + 3, y + 2, x + width - 4, y + 2);

        graphics.drawLine(x + 3, y + height - 3, x + width - 4, y + height - 3);

        graphics.drawLine(x + 3, y + height - 1, x + width - 4, y + height - 1);

        graphics.setColor(16777215);
        graphics.drawLine(x + 3, y + 1, x + width - 3, y + 1);
        if (variant == 1)
            graphics.setColor(16416773);
        else {
            graphics.setColor(228546);
        }
        graphics.drawLine(x + 3, y + 3, x + width - 3, y + 3);
        graphics.drawLine(x + 3, y + 4, x + width - 3, y + 4);
        graphics.drawLine(x + 3, y + 5, x + width - 3, y + 5);

        graphics.setColor(11712462);
        graphics.drawLine(x + 1, y + 3, x + 1, y + height - 3);
        graphics.drawLine(x + width - 2, y + 3, x + width - 2, y + height - 3);
        if (variant == 1)
            graphics.setColor(15355656);
        else {
            graphics.setColor(420005);
        }
        graphics.drawLine(x + 3, y + 3, x + 3, y + height - 3);
        graphics.drawLine(x + width - 4, y + 3, x + width - 4, y + height - 3);
        if (variant == 1)
            graphics.setColor(16428867);
        else {
            graphics.setColor(3110655);
        }
        graphics.drawLine(x + 4, y + 3, x + 4, y + height - 3);
        graphics.drawLine(x + width - 5, y + 3, x + width - 5, y + height - 3);

        graphics.setColor(11319238);
        graphics.drawLine(x + 3, y + height - 2, x + width - 3, y + height - 2);
        if (variant == 1)
            graphics.setColor(16757347);
        else {
            graphics.setColor(49646);
        }
        graphics.drawLine(x + 3, y + height - 4, x + width - 3, y + height - 4);
        graphics.drawLine(x + 3, y + height - 5, x + width - 3, y + height - 5);
        if (variant == 1) {
            uiSprite.drawFrame(graphics, 11, x, y, 0, 0, 0);

            uiSprite.drawFrame(graphics, 12, x + width - 9, y, 0, 0, 0);

            uiSprite.drawFrame(graphics, 13, x, y + height - 9, 0, 0, 0);

            uiSprite.drawFrame(graphics, 14, x + width - 9, y + height - 9, 0, 0, 0);
        }
        else {
            uiSprite.drawFrame(graphics, 1, x, y, 0, 0, 0);

            uiSprite.drawFrame(graphics, 2, x + width - 9, y, 0, 0, 0);

            uiSprite.drawFrame(graphics, 3, x, y + height - 9, 0, 0, 0);

            uiSprite.drawFrame(graphics, 4, x + width - 9, y + height - 9, 0, 0, 0);
        }
    }

    /**
     * Asks for a collection, then blocks the calling thread for 200 ms. Called from drawing code,
     * each call lengthens that frame by at least 200 ms.
     */
    static void gcAndPause() {
        System.gc();
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
    }

    /**
     * Drops the next `frames` paints and clears every key field, so no earlier press carries over.
     */
    static void setInputLock(int frames) {
        inputLockFrames = frames;
        lastKeys = 0;
        keyState = 0;
        currentKeys = 0;
    }

    /**
     * Keeps only the latest key's bit, replacing any other held key.
     */
    protected final void keyPressed(int key) {
        if (inputLockFrames > 0)
            return;
        currentKeys = mapKey(key);
    }

    protected final void keyRepeated(int key) {
        if (inputLockFrames > 0)
            return;
        currentKeys = mapKey(key);
    }

    /**
     * Not blocked by the input lock. A key the last paint already saw is cleared at once;
     * otherwise it is marked so paint can let its press count for one frame first.
     */
    protected final void keyReleased(int key) {
        int mask = mapKey(key);
        if ((lastKeys & mask) != 0)
            currentKeys &= ~mask;
        else
            releasedKeys |= mask;
    }

    /**
     * Turns a key code into one bit; unknown codes give 0. In the handlers, 0x4000, 0x20 and
     * 0x8000 confirm and 0x10000 goes back. 0x400/0x4 and 0x800/0x100 move through vertical lists;
     * 0x1000/0x10 and 0x2000/0x40 move sideways.
     */
    private static int mapKey(int key)
    {
        switch (key) {
        case KEY_POUND:
            return 524288;
        case KEY_STAR:
            return 262144;
        case KEY_NUM0:
            return 1;
        case KEY_NUM1:
            return 2;
        case KEY_NUM2:
            return 4;
        case KEY_NUM3:
            return 8;
        case KEY_NUM4:
            return 16;
        case KEY_NUM5:
            return 32;
        case KEY_NUM6:
            return 64;
        case KEY_NUM7:
            return 128;
        case KEY_NUM8:
            return 256;
        case KEY_NUM9:
            return 512;
        case -1:
            return 1024;// up
        case -2:
            return 2048;// down
        case -3:
            return 4096;// left
        case -4:
            return 8192;// right
        case -5:
            return 16384;// select
        case -6:
            return 32768;// accept
        case -7:
            return 65536;// cancel
        }
        return 0;
    }

    /**
     * Reads a table made of a little-endian 16-bit row count followed by rows, each a 16-bit
     * length and its bytes. Read failures are passed to the caller.
     */
    private static byte[][] readByteTable(String path) throws IOException {
        byte[][] table = null;
        try {
            InputStream resourceAsStream = path.getClass()
                    .getResourceAsStream(path);

            short count = (short) ((resourceAsStream.read() & 0xFF) | ((resourceAsStream.read() & 0xFF) << 8));
            table = new byte[count][];
            for (int row = 0; row < count; row++) {
                short rowLength = (short) ((resourceAsStream.read() & 0xFF) | ((resourceAsStream.read() & 0xFF) << 8));
                table[row] = new byte[rowLength];

                for (int col = 0; col < rowLength; col++) {
                    table[row][col] = (byte) resourceAsStream.read();
                }
            }

            resourceAsStream.close();
        } catch (IOException ex) {
            throw ex;
        }
        return table;
    }

    /**
     * Frees the promotion images and strings and resets the page and animation counters. adImages,
     * promoImages, appProperties and promoTexts must all be allocated.
     */
    private void releaseImages() {
        for (int index = 0; index < this.adImages.length; index++) {
            this.adImages[index] = null;
        }
        this.adImages = null;
        for (int index = 0; index < this.promoImages.length; index++) {
            this.promoImages[index] = null;
        }
        this.promoImages = null;
        for (int index = 0; index < this.appProperties.length; index++) {
            this.appProperties[index] = null;
        }
        this.appProperties = null;
        for (int index = 0; index < this.promoTexts.length; index++) {
            this.promoTexts[index] = null;
        }
        this.promoTexts = null;
        this.promoIndex = 0;
        this.animTick = 0;
        gcAndPause();
    }

    /**
     * Allocates only the arrays still null, so images already loaded survive repeat visits.
     */
    private void allocateImages() {
        if (this.adImages == null) {
            this.adImages = new Image[3];
        }
        if (this.promoImages == null) {
            this.promoImages = new Image[3];
        }
        if (this.appProperties == null)
            this.appProperties = new String[5];
    }

    private static void setLoadStep(int step) {
        loadStep = step;
    }

    /**
     * Runs one frame of the promotion screen by loadStep. 0 allocates arrays and 1 loads data,
     * each for one frame; 3 draws and handles pages until a key changes the step. 2 frees
     * everything, saves progress, rebuilds sound and returns to the main menu. 5 resets to 0 and
     * returns false; every other step returns true.
     */
    private boolean tickLoading(Graphics graphics)
    {
        this.animTick += 1;
        switch (loadStep) {
        case 0:
            allocateImages();
            setLoadStep(1);
            break;
        case 1:
            initLoadingResources();
            break;
        case 2:
            releaseSprite(this.logoSprite);
            releaseImages();
            loadStep = 0;

            menuCursor = 0;
            persistProgress(true);
            soundManager.release();
            soundManager.loadPlayers(0);
            soundManager.requestTrack(0);
            setScreen(5);break;
        case 3:
            drawLoading(graphics);
            break;
        default:
            break;
        case 5:
            setLoadStep(0);
            gcAndPause();
            return false;
        }

        return true;
    }

    /**
     * Loads what the promotion pages need, then moves to step 3. Setting adsDisabled here hides
     * the menu icon from then on. A missing ad image is left null.
     */
    private void initLoadingResources() {
        adsDisabled = true;

        this.smallFont = fontSprite;
        this.logoSprite = new Sprite();
        this.logoSprite.load(readResourceChunk("/07.dd", 3), 0);
        this.logoSprite.addLayer(0, 0, -1, -1);
        this.logoSprite.build();
        try {
            if (this.adImages[0] == null) {
                this.adImages[0] = Image.createImage("/ad.1");
            }
            if (this.adImages[1] == null) {
                this.adImages[1] = Image.createImage("/ad.2");
            }
            if (this.adImages[2] == null) {
                this.adImages[2] = Image.createImage("/ad.3");
            }
        }
        catch (Exception e) {
        }
        this.promoTexts = null;
        gcAndPause();
        // The promotion texts follow the current languageCode, so the language must be set before
        // this step.
        this.promoTexts = readStringTable("/text_IGA_" + languageCode + ".dat");

        // entries 13..17 of the text table name the JAD properties holding the promotion links
        for (int i = 13; i <= 17; i++) {
            // Promotion strings 13 to 17 name application properties whose values become the page
            // links.
            this.appProperties[(i - 13)] = GloftSVPF.instance.getAppProperty(this.promoTexts[i]);
        }
        this.promoIndex = 0;
        setLoadStep(3);
    }

    /**
     * Draws promotion page promoIndex and handles its keys. Pages 0 to 2 show an ad image with a
     * caption, page 3 an icon with three lines, and page 4 the logo with three lines. The font
     * size is set back to its saved value before the link text is drawn.
     */
    private void drawLoading(Graphics graphics) {
        int savedSize = fontSprite.getFontSize();
        fontSprite.setFontSize(3);
        if (this.promoIndex == 3)
            drawGradient(graphics, true);

        else
            drawGradient(graphics, false);
        if (this.promoIndex < 3) {
            int imageX = 176 - this.adImages[this.promoIndex].getWidth() >> 1;

            this.adImages[this.promoIndex].getHeight();
            graphics.drawImage(this.adImages[this.promoIndex], imageX,
                    4, 20);

            this.smallFont.drawString(graphics, this.promoTexts[this.promoIndex],
                    88, 189, 3);
        } else {
            fontSprite.setFontSize(6);
            if (this.promoIndex == 3) {
                iconSprite.drawFrame(graphics, 8, 88, 4, 0, 0, 0);

                this.smallFont.drawString(graphics, this.promoTexts[3], 88, 97, 3);

                this.smallFont.setPalette(3);
                this.smallFont.drawString(graphics, this.promoTexts[4], 88,
                        111, 3);

                this.smallFont.setPalette(0);
                this.smallFont.drawString(graphics, this.promoTexts[5], 88, 137,
                        3);
            }
            else {
                this.logoSprite.drawFrame(graphics, 0, 25, -10, 0, 0, 0);

                this.smallFont
                        .drawString(graphics, this.promoTexts[8], 88, 42, 3);

                this.smallFont
                        .drawString(graphics, this.promoTexts[6], 88, 97, 3);

                this.smallFont.setPalette(3);
                this.smallFont.drawString(graphics, this.promoTexts[7], 88,
                        124, 3);

                this.smallFont.setPalette(0);
            }
        }

        fontSprite.setFontSize(8);
        uiSprite.drawFrame(graphics, 19, 2, 190, 0, 0, 0);

        uiSprite.drawFrame(graphics, 15, 153 + 6, 182 + 8, 0, 0, 0);

        // The image is drawn in the bottom-right corner when this page's property is present, is
        // not the "no" literal, and is under six characters long, and promoImages[1] is set.
        if ((this.appProperties[this.promoIndex] != null)
                && (this.appProperties[this.promoIndex] != "no") &&
                (this.appProperties[this.promoIndex].length() < 6) && (this.promoImages[1] != null))
        {
            graphics.drawImage(this.promoImages[1], 176
                    - this.promoImages[1].getWidth(), 204
                    - this.promoImages[1].getHeight(), 20);
        }

        fontSprite.setFontSize(savedSize);

        drawPromoText(graphics);

        // Left and right move through pages 0 to 4 with wrap. Page 3 is skipped when its property
        // is null, is the "no" literal, or is under six characters. From page 0, left goes to 4;
        // from page 2, right jumps to 4.
        if ((keyState & 0x1000) != 0 || (keyState & 0x10) != 0) {
            this.promoIndex -= 1;
            if (this.promoIndex < 0) {
                this.promoIndex = 4;
            }
            if ((this.promoIndex == 3) &&
                    ((this.appProperties[3] == null) || (this.appProperties[3] == "no") || (this.appProperties[this.promoIndex].length() < 6)))
                this.promoIndex -= 1;
        }
        else if ((keyState & 0x2000) != 0 || (keyState & 0x40) != 0) {
            this.promoIndex = ((this.promoIndex + 1) % 5);
            if ((this.promoIndex == 3) &&
                    ((this.appProperties[3] == null) || (this.appProperties[3] == "no") || (this.appProperties[this.promoIndex].length() < 6)))
                this.promoIndex += 1;
        }
        else if ((keyState & 0x4000) != 0 || (keyState & 0x20) != 0 || (keyState & 0x8000) != 0)
        {
            // The confirm keys try to open the current page's link; the back key leaves through
            // step 2.
            openPromoUrl();
        }
        else if ((keyState & 0x10000) != 0) {
            setLoadStep(2);
            setScreen(20);
        }

        // The left arrow uses animation 2 while left is held, otherwise 0; the right arrow uses 3
        // or 1. The two arrows bob in mirror image: the left one at x 8 to 12, the right one at
        // 168 down to 164.
        iconSprite.drawFrame(graphics, ((keyState & 0x1000) != 0 ? 2 : 0),
                this.animTick % iconSprite.frameCount(0), 8 + this.bobOffset,
                102, 0, 0, 0);

        iconSprite.drawFrame(graphics, ((keyState & 0x2000) != 0 ? 3 : 1),
                this.animTick % iconSprite.frameCount(1), 168 - this.bobOffset, 102, 0, 0, 0);

        this.bobOffset += (this.bobDown ? -1 : 1);
        if ((this.bobOffset > 3) || (this.bobOffset < 1))
            this.bobDown = (!this.bobDown);
    }

    /**
     * Fills the screen with bands of colour that brighten from the top and bottom edges toward y
     * 102. With purple set, red and blue rise together over 153 rows starting 50 rows above the
     * screen; otherwise only blue rises over 103 rows.
     */
    private static void drawGradient(Graphics graphics, boolean purple)
    {
        graphics.setClip(0, 0, 176, 204);

        if (purple)
            for (int row = 0; row <= 152; row++) {
                graphics.setColor((row << 8) / 152 & 0xFF, 0,
                        (row << 8) / 152 & 0xFF);
                graphics.drawLine(0, row - 50, 176, row - 50);

                graphics.drawLine(0, 204 - row + 50, 176, 204 - row + 50);
            }
        else {
            for (int row = 0; row <= 102; row++) {
                // The last row wraps to 0: (102 << 8) / 102 = 256, and & 0xFF gives 0. The middle
                // line drawn after the loop paints y 102 at full strength.
                graphics.setColor(0, 0, (row << 8) / 102 & 0xFF);
                graphics.drawLine(0, row, 176, row);
                graphics.drawLine(0, 204 - row, 176, 204 - row);
            }
        }

        if (purple)
            graphics.setColor(255, 0, 255);
        else {
            graphics.setColor(0, 0, 255);
        }
        graphics.drawLine(0, 102, 176, 102);
    }

    /**
     * On pages with a usable link, a blinking text box is drawn: shown while animTick % 10 >= 5,
     * which is half of every ten ticks. Pages 0 to 2 use text 9 centred around y 102, and pages 3
     * and 4 use text 10 ending at y 176.
     */
    private void drawPromoText(Graphics graphics)
    {
        int blink = this.animTick % 10;

        if ((this.appProperties[this.promoIndex] != null)
                && (this.appProperties[this.promoIndex] != "no") && (this.appProperties[this.promoIndex].length() >= 6)) {
            String text;
            if (this.promoIndex < 3)
                text = this.promoTexts[9];

            else
                text = this.promoTexts[10];
            this.smallFont.setText(text);

            // Sprite.textWidth is read after setText, so it describes this text.
            int width = Sprite.textWidth + 2;

            int textLength = this.smallFont.measureString(text);

            int top = this.promoIndex >= 3 ? 176 - textLength : 102 - (textLength >> 1);

            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(16711680);
            if (blink >= 5) {
                graphics.fillRect(88 - (width >> 1), top, width, textLength);

                this.smallFont.drawString(graphics, text, 88, top + 1, 1);
            }
        }
    }

    /**
     * Opens the current page's link through the platform. If platformRequest returns true the app
     * destroys itself, as MIDP expects before the request can be served; otherwise the promotion
     * screen is redrawn.
     */
    private void openPromoUrl()
    {
        if ((this.appProperties[this.promoIndex] != null)
                && (this.appProperties[this.promoIndex] != "no")
                && (this.appProperties[this.promoIndex].length() >= 6))
            try
            {
                if (GloftSVPF.instance
                        .platformRequest(this.appProperties[this.promoIndex]))
                    GloftSVPF.instance.destroyApp(true);
                else
                    setScreen(20);
            }
            catch (Exception e)
            {
            }
    }

    /**
     * Reads strings in the same count-and-length format as readByteTable, building each with the
     * platform's default encoding. It returns null after a read error.
     */
    private static String[] readStringTable(String path)
    {
        String[] results = (String[]) null;
        try {
            InputStream resourceAsStream = path.getClass()
                    .getResourceAsStream(path);

            int count = (resourceAsStream.read() & 0xFF)
                    | ((resourceAsStream.read() & 0xFF) << 8);

            results = new String[count];
            for (int row = 0; row < count; row++) {
                short length = (short) ((resourceAsStream.read() & 0xFF) | ((resourceAsStream
                        .read() & 0xFF) << 8));
                byte[] buffer = new byte[length];

                for (int col = 0; col < length; col++) {
                    buffer[col] = (byte) resourceAsStream.read();
                }
                results[row] = new String(buffer);
            }
            resourceAsStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return results;
    }
}
