/*
 * Tests the game's rules on its own classes inside the emulated host: SlotScreen, Sprite and
 * AnimSprite objects are made with Host.create, and their fields are set, their methods called by
 * name and their results read, using the tables and art the game ships. The game is started once
 * for the class and reaches screen 24 before any test runs. The stage helper gives a loaded
 * machine a new 3 by 3 grid, and score writes rows into it and runs scoreRound, so each scoring
 * case reads as a picture of the reels, top row first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, run on the game's own classes in the host and on the shipped data. */
public class RulesTest {

    @BeforeClass
    public static void startTheGame() {
        // Host.start launches the game, and tests touch canvas statics only after it reaches
        // screen 24.
        Host.start();
        Host.waitFor("GameCanvas.screenState", 24);
    }

    /** A stage of a machine (0 to 2) and a world, with its tables read from /out.bin. */
    static Object stage(int machine, int world) {
        Object stage = Host.create("SlotScreen");
        Host.call(stage, "loadStageData", machine, world);
        // A new all-zero grid gives score and shuffleReels a 3 by 3 array of rows, whatever
        // loading left in reels.
        Host.set(stage, "reels", new int[3][3]);
        return stage;
    }

    /**
     * Sets the bet level and the number of played lines, copies the three rows into the stage's
     * grid, runs scoreRound and returns the payout it wrote; rows[1], the middle row, is the line
     * played when only one line is active.
     */
    static int score(Object stage, int spin, int lines, int[]... rows) {
        Host.set(stage, "spinLevel", spin);
        Host.set(stage, "activeLines", (short) lines);
        int[][] reels = (int[][]) Host.get(stage, "reels");
        for (int row = 0; row < 3; row++) {
            // Cloning keeps changes to the grid from reaching the caller's rows, which several
            // calls share.
            reels[row] = rows[row].clone();
        }
        Host.call(stage, "scoreRound");
        return (Integer) Host.get(stage, "payout");
    }

    static int[] lineWins(Object stage) {
        return (int[]) Host.get(stage, "lineWins");
    }

    /**
     * Loads one numbered chunk of a resource pack, read by GameCanvas.readResourceChunk, into a
     * new Sprite.
     */
    static Object sprite(String pack, int chunk) {
        Object sprite = Host.create("Sprite");
        Host.call(sprite, "load", Host.call("GameCanvas", "readResourceChunk", pack, chunk), 0);
        return sprite;
    }

    static int frames(Object sprite) {
        return ((short[][]) Host.get(sprite, "frameIndices")).length;
    }

    @Test
    public void linesPayByTheirRulesWithWildcardsAndTheLowestBet() {
        Object easy = stage(0, 0);
        // none, 3 4 1, matches no rule, so it fills the rows that must not pay.
        int[] none = { 3, 4, 1 };
        assertEquals("three 3s pay row 4: 3*(3*1)^2", 27, score(easy, 1, 1, none, new int[] { 3, 3, 3 }, none));
        assertEquals("5 5 and any symbol pay row 1", 3, score(easy, 1, 1, none, new int[] { 5, 5, 2 }, none));
        assertEquals("any symbol then 5 5 pay row 1", 3, score(easy, 1, 1, none, new int[] { 4, 5, 5 }, none));
        assertEquals("row 5 pays from a bet of 2", 0, score(easy, 1, 1, none, new int[] { 2, 2, 2 }, none));
        // The same line pays 192 at a bet of 2, which is 3*(4*2)^2 in the form of the first case.
        assertEquals(192, score(easy, 2, 1, none, new int[] { 2, 2, 2 }, none));
        assertEquals("an unplayed line pays nothing", 0, score(easy, 1, 1, new int[] { 3, 3, 3 }, none, none));
        // With two lines the top row also counts, and its win goes to lineWins[1] while the other
        // entries stay 0.
        assertEquals(27, score(easy, 1, 2, new int[] { 3, 3, 3 }, none, none));
        assertArrayEquals(new int[] { 0, 27, 0, 0, 0, 0 }, lineWins(easy));
        // Four lines include the diagonal from top left to bottom right, whose win is kept in
        // lineWins[3] with lineActive[3] set.
        assertEquals("the diagonal", 27, score(easy, 1, 4, new int[] { 3, 4, 1 }, new int[] { 4, 3, 1 }, new int[] { 4, 1, 3 }));
        assertEquals(27, lineWins(easy)[3]);
        assertTrue(((boolean[]) Host.get(easy, "lineActive"))[3]);
    }

    @Test
    public void theJackpotRowPaysThePotOnlyAtTheMaximumBetOnEveryLine() {
        Object easy = stage(0, 0);
        int[] none = { 3, 4, 1 };
        // pot 5000 and multiplier 4 are planted so the payout and their reset can be checked.
        Host.set(easy, "pot", 5000);
        Host.set(easy, "multiplier", 4);
        // three wild 0s also pay row wild+1 on their own: 3*(1*bet)^2
        assertEquals(5000 + 27, score(easy, 3, 3, new int[] { 0, 0, 0 }, none, none));
        assertTrue((Boolean) Host.get(easy, "jackpotReady"));
        assertEquals("the pot counters start again", 1, Host.get(easy, "multiplier"));
        assertEquals("the paid pot starts again from row 7 at the maximum bet", 3 * 24 * 24, Host.get(easy, "pot"));
        assertEquals(27, lineWins(easy)[5]);

        // A second new stage repeats the wild row, first without the maximum bet and then without
        // every line played.
        Object again = stage(0, 0);
        Host.set(again, "pot", 5000);
        // 12 is 3*(1*2)^2, the wild row at a bet of 2, with no pot.
        assertEquals("row 7 needs the maximum bet of 3", 12, score(again, 2, 2, new int[] { 0, 0, 0 }, none, none));
        assertFalse((Boolean) Host.get(again, "jackpotReady"));
        // A bet of 3 on two lines pays row 7's 3*24*24 = 1728 plus the wild row's 27, but not the
        // pot.
        assertEquals("two lines of three: not every line", 3 * 24 * 24 + 27, score(again, 3, 2, new int[] { 0, 0, 0 }, none, none));
    }

    @Test
    public void buttonsNeedCreditsForTheStakeAndHoldsForTheDoubledStake() {
        Object medium = stage(1, 0);
        // actionReady is the stage's own array, so each updateButtons call below shows up through
        // this reference.
        boolean[] ready = (boolean[]) Host.get(medium, "actionReady");
        Host.set(medium, "spinLevel", 1);
        // payoutStep 1 with spinLevel 1 stands for the credit already paid, which is counted off
        // each price below.
        Host.set(medium, "payoutStep", 1);
        Host.set(medium, "credits", 1);
        Host.call(medium, "updateButtons");
        assertTrue("a second credit costs 2 less the 1 paid", ready[0]);
        assertFalse("the maximum of 5 costs 5 less 1", ready[1]);
        assertTrue(ready[2]);
        assertTrue("a hold costs twice the bet, less the 1 paid", ready[3]);
        Host.set(medium, "credits", 0);
        Host.call(medium, "updateButtons");
        assertFalse(ready[0]);
        assertFalse(ready[4]);
        Host.set(medium, "credits", 100);
        // holdLevel 2 with 100 credits leaves the hold limit as the only reason ready[5] is off.
        Host.set(medium, "holdLevel", 2);
        Host.call(medium, "updateButtons");
        assertFalse("two reels held at most", ready[5]);
        Host.set(medium, "spinLevel", 5);
        Host.call(medium, "updateButtons");
        assertFalse("no bet beyond the maximum", ready[0]);
        Host.set(medium, "spinLevel", 0);
        Host.call(medium, "updateButtons");
        assertFalse("no spin without a bet", ready[2]);
    }

    @Test
    public void bonusKindsEndInAWinOrALoss() {
        // kind, roundsLeft, matchesLeft, hitsScored, minTarget, roundsRequired, matched, bonusAmount, bonusCap
        // -> bonusState (1 still running, 2 won, 3 lost), bonusAmount
        int[][] cases = {
            { 1, 2, 0, 0, 0, 0, 0, 0, 0, 2, 0 }, { 1, 0, 1, 0, 0, 0, 0, 0, 0, 3, 0 }, { 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0 },
            { 2, 0, 1, 0, 0, 0, 0, 0, 0, 2, 0 }, { 2, 2, 0, 0, 0, 0, 0, 0, 0, 3, 0 },
            { 3, 1, 0, 4, 4, 0, 0, 0, 0, 2, 0 }, { 3, 0, 0, 3, 4, 0, 0, 0, 0, 3, 0 },
            { 4, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0 }, { 4, 2, 0, 1, 1, 0, 0, 0, 0, 3, 0 },
            { 5, 0, 2, 0, 0, 2, 0, 0, 0, 2, 300 }, { 5, 0, 1, 0, 0, 2, 0, 0, 0, 3, 0 },
            { 6, 2, 0, 0, 0, 0, 0, 0, 0, 2, 600 }, { 6, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0 }, { 6, 2, 0, 0, 0, 0, 1, 0, 0, 1, 600 },
            { 7, 2, 0, 0, 0, 0, 1, 0, 0, 2, 600 }, { 7, 2, 0, 0, 0, 0, 0, 0, 0, 1, 600 },
            { 8, 0, 0, 0, 0, 0, 0, 51, 100, 2, 51 }, { 8, 0, 0, 0, 0, 0, 0, 50, 100, 3, 50 }, { 8, 1, 0, 0, 0, 0, 0, 90, 100, 1, 90 },
        };
        // One stage serves every case; each case sets the same fields anew, with bonusState 1 and
        // bonusPerRound 300 each time, and then runs updateResultType.
        Object stage = stage(0, 0);
        for (int[] c : cases) {
            Host.set(stage, "bonusKind", c[0]);
            Host.set(stage, "bonusState", 1);
            Host.set(stage, "bonusPerRound", 300);
            Host.set(stage, "roundsLeft", c[1]);
            Host.set(stage, "matchesLeft", c[2]);
            Host.set(stage, "hitsScored", c[3]);
            Host.set(stage, "minTarget", c[4]);
            Host.set(stage, "roundsRequired", c[5]);
            Host.set(stage, "matchedTarget", c[6] == 1);
            Host.set(stage, "bonusAmount", c[7]);
            Host.set(stage, "bonusCap", c[8]);
            Host.call(stage, "updateResultType");
            // For kind 8 with no rounds left and a cap of 100, 51 wins and 50 loses, and
            // bonusAmount stays as given; with a round left, 90 keeps the bonus running.
            String kind = "kind " + c[0] + " with " + java.util.Arrays.toString(c);
            assertEquals(kind, c[9], Host.get(stage, "bonusState"));
            assertEquals(kind, c[10], Host.get(stage, "bonusAmount"));
        }
    }

    @Test
    public void everyMachineSteersToItsRulesAndHasArtForItsFrames() {
        // Chunk 6 of /06.dd is shared by all three machines, and its frames must reach past each
        // machine's spriteBase plus 12.
        Object buttons = sprite("/06.dd", 6);
        for (int machine = 0; machine < 3; machine++) {
            Object stage = stage(machine, 0);
            short[][] strips = (short[][]) Host.get(stage, "symbolSets");
            int[][] weights = (int[][]) Host.get(stage, "weights");
            int last = weights[weights.length - 1][2];
            assertTrue("the last weight row ends the steering", last >= 100 && weights[weights.length - 1][1] == 0);
            Host.set(stage, "extraFrames", 100);
            int[][] reels = (int[][]) Host.get(stage, "reels");
            // For every bet level from 1 to maxSpin, each of 50 shuffles must leave a middle row
            // for which findRule gives a non-negative rule index.
            for (int spin = 1; spin <= (Short) Host.get(stage, "maxSpin"); spin++) {
                Host.set(stage, "spinLevel", spin);
                for (int k = 0; k < 50; k++) {
                    Host.call(stage, "shuffleReels");
                    assertTrue("a steered spin shows a rule on the played line",
                            (Short) Host.call(stage, "findRule", reels[1][0], reels[1][1], reels[1][2]) >= 0);
                }
            }
            // symbols is one past the highest symbol id on any strip, which is the count of
            // symbols when ids run from 0.
            int symbols = 0;
            for (short[] row : strips) {
                for (short symbol : row) {
                    symbols = Math.max(symbols, symbol + 1);
                }
            }
            int step = (Short) Host.get(stage, "spriteStep");
            int lines = (Short) Host.get(stage, "reelCount");
            // Machine m uses the pack /1m.dd: chunk 0 needs at least 14 frames and enough for
            // spriteStep plus two per reel, chunk 1 more frames than symbols, and chunk 2 exactly
            // one frame per symbol.
            assertTrue(frames(sprite("/1" + machine + ".dd", 0)) >= Math.max(14, step + 2 * lines));
            assertTrue(frames(sprite("/1" + machine + ".dd", 1)) > symbols);
            assertEquals(symbols, frames(sprite("/1" + machine + ".dd", 2)));
            assertTrue(frames(buttons) > (Short) Host.get(stage, "spriteBase") + 12);
        }
        // Each of the 4 worlds needs one price per stage, strictly rising, and one frame per price
        // in /0w.dd, chunk 0 for world 0 and chunk 1 for the others.
        for (int world = 0; world < 4; world++) {
            Object stage = stage(0, world);
            int[] prices = (int[]) Host.get(stage, "payoutTable");
            assertEquals(Host.get(stage, "stageSize"), prices.length);
            assertEquals(prices.length, frames(sprite("/0" + world + ".dd", world == 0 ? 0 : 1)));
            for (int k = 1; k < prices.length; k++) {
                assertTrue("world " + world + " prices rise", prices[k] > prices[k - 1]);
            }
        }
        // Frame 5 of the shared chunk is 40 high, and the text table read by readByteTable has 250
        // entries.
        assertEquals(40, Host.call(buttons, "frameHeight", 5));
        assertEquals(250, ((byte[][]) Host.call("GameCanvas", "readByteTable", "/text_SSMG_pt.dat")).length);
    }

    @Test
    public void progressAndStageRecordsReadBackWhatWasWritten() {
        ((int[][]) Host.get("GameCanvas.bestScores"))[2][3] = 123456;
        ((byte[][]) Host.get("GameCanvas.levelStars"))[3][9] = 1;
        ((boolean[]) Host.get("GameCanvas.difficultyUnlocked"))[2] = true;
        Host.set("GameCanvas.savedWorld", 3);
        Host.set("GameCanvas.savedLevel", 2);
        Host.set("GameCanvas.continueFlag", true);
        Host.set("GameCanvas.languageIndex", 6);
        // Each value is written with persistProgress(true), cleared in memory and then read with
        // persistProgress(false), so it can come back only through the stored record.
        Host.call("GameCanvas", "persistProgress", true);
        ((int[][]) Host.get("GameCanvas.bestScores"))[2][3] = 0;
        ((byte[][]) Host.get("GameCanvas.levelStars"))[3][9] = 0;
        ((boolean[]) Host.get("GameCanvas.difficultyUnlocked"))[2] = false;
        Host.set("GameCanvas.savedWorld", 0);
        Host.set("GameCanvas.savedLevel", 0);
        Host.set("GameCanvas.continueFlag", false);
        Host.set("GameCanvas.languageIndex", 0);
        Host.call("GameCanvas", "persistProgress", false);
        assertEquals(123456, ((int[][]) Host.get("GameCanvas.bestScores"))[2][3]);
        assertEquals(1, ((byte[][]) Host.get("GameCanvas.levelStars"))[3][9]);
        assertTrue(((boolean[]) Host.get("GameCanvas.difficultyUnlocked"))[2]);
        assertEquals(3, Host.i("GameCanvas.savedWorld"));
        assertEquals(2, Host.i("GameCanvas.savedLevel"));
        assertTrue(Host.b("GameCanvas.continueFlag"));
        assertEquals(6, Host.i("GameCanvas.languageIndex"));

        // Each field gets its own value, 1000 + k, so a value read into the wrong field fails the
        // check.
        String[] fields = { "stagesRemaining", "lastStage", "roundCount", "losingStreak", "winStreak", "lowStreak",
            "highStreak", "flatStreak", "totalRounds", "totalBet", "pot", "sessionCount", "multiplier", "bonusKind",
            "bonusState", "roundValue", "roundsLeft", "targetSymbol", "roundsRequired", "matchesLeft", "bonusCap",
            "bonusAmount", "minTarget", "hitsScored", "bonusPerRound", "targetSymbol2", "targetSymbol3",
            "spinsSinceWin", "holdLevel", "displayCredits", "pendingMessage", "rollResult", "spinLevel" };
        Object saved = stage(0, 0);
        for (int k = 0; k < fields.length; k++) {
            Host.set(saved, fields[k], 1000 + k);
        }
        // The boolean, short and array fields are set apart because they are not ints.
        Host.set(saved, "rolled", true);
        Host.set(saved, "jackpotReady", true);
        Host.set(saved, "activeLines", (short) 4);
        Host.set(saved, "lineWins", new int[] { 1, 2, 3, 4, 5, 0 });
        Host.set(saved, "reelLocked", new boolean[] { true, false, true });
        Host.set(saved, "reels", new int[][] { { 1, 2, 3 }, { 4, 5, 0 }, { 3, 2, 1 } });
        // persistStage writes or reads GameCanvas.currentStage, so the saved stage is installed
        // before writing and a new one before reading.
        Host.set("GameCanvas.currentStage", saved);
        Host.call("GameCanvas", "persistStage", true);
        Object loaded = stage(0, 0);
        Host.set("GameCanvas.currentStage", loaded);
        Host.call("GameCanvas", "persistStage", false);
        Host.set("GameCanvas.currentStage", null);
        for (String field : fields) {
            assertEquals(field, Host.get(saved, field), Host.get(loaded, field));
        }
        for (String field : new String[] { "rolled", "jackpotReady", "activeLines" }) {
            assertEquals(field, Host.get(saved, field), Host.get(loaded, field));
        }
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 0 }, (int[]) Host.get(loaded, "lineWins"));
        assertArrayEquals(new boolean[] { true, false, true }, (boolean[]) Host.get(loaded, "reelLocked"));
        assertArrayEquals(new int[][] { { 1, 2, 3 }, { 4, 5, 0 }, { 3, 2, 1 } }, (int[][]) Host.get(loaded, "reels"));
    }

    /**
     * Decodes the bytes with the platform charset and keeps what comes before the first '}', the
     * end mark of the game's texts; without a '}', indexOf gives -1 and substring throws.
     */
    static String text(Object bytes) {
        String text = new String((byte[]) bytes);
        return text.substring(0, text.indexOf('}'));
    }

    @Test
    public void numbersAndTemplatesAreFilledIn() {
        // formatNumber takes the value and the base first; a width of -1 writes only the digits
        // needed, so 0 gives one digit, while 3 and 1 as the last two arguments give 007.
        assertEquals("305", text(Host.call("GameCanvas", "formatNumber", 305, 10, -1, 0)));
        assertEquals("0", text(Host.call("GameCanvas", "formatNumber", 0, 10, -1, 0)));
        assertEquals("007", text(Host.call("GameCanvas", "formatNumber", 7, 10, 3, 1)));
        assertEquals("ff", text(Host.call("GameCanvas", "formatNumber", 255, 16, -1, 0)));
        // %1 to %3 take the three argument buffers, each up to its '}' or its end, so 12}xx gives
        // 12 and 345 gives all three bytes; %9 has no argument and adds nothing.
        Host.call("GameCanvas", "formatTemplate", "%1 of %2, %3%9!".getBytes(), "12}xx".getBytes(), "345".getBytes(),
                "6}".getBytes());
        assertEquals("12 of 345, 6!", text(Host.get("GameCanvas.formattedText")));
        // With null arguments the template is copied only up to its own '}'.
        Host.call("GameCanvas", "formatTemplate", "ab}cd".getBytes(), null, null, null);
        assertEquals("the template ends at byte 125", "ab", text(Host.get("GameCanvas.formattedText")));
    }

    @Test
    public void textIsMeasuredWrappedAndPlacedLineByLine() {
        Object font = sprite("/07.dd", 1);
        Host.call(font, "setFontSize", 8);
        // glyphs 5 wide and the space 3, each followed by a gap of 1
        assertEquals(28, Host.call(font, "measureText", "AB CD\nE".getBytes(), 0));
        assertEquals(6, Host.call(font, "measureText", "AB CD\nE".getBytes(), 1));
        // With -1 the widest line, 28, is measured, and FGHIJK after the mark, which would be 36
        // wide, is not counted.
        assertEquals(28, Host.call(font, "measureText", "AB CD\nE}FGHIJK".getBytes(), -1));
        assertEquals("two lines of 7 and 8 between", 22, Host.call(font, "textHeight", "AB\nE".getBytes()));
        Host.call(font, "setText", "one\ntwo\nthree");
        // three is 5 glyphs of 6, so 30 wide, and the height of three lines is 7 + 8 + 7 + 8 + 7 =
        // 37.
        assertEquals("the link box is as wide as the widest line", 30, Host.i("Sprite.textWidth"));
        assertEquals("and as high as the text", 37, Host.call(font, "measureString", "one\ntwo\nthree"));

        // Each word is 18 wide and two with a space make 40, yet at a width of 40 every word goes
        // on its own line.
        byte[] wrapped = (byte[]) Host.call("SlotScreen", "wrapText", "AAA BBB CCC".getBytes(), 40, font, null, null);
        assertEquals("AAA\nBBB\nCCC", text(wrapped));

        Image image = Image.createImage(176, 204);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        // A, 6 wide with its gap, is centred on x 88, so it starts at 85 and 84 and 90 stay dark;
        // BB, 12 wide, starts at 82, and its gap column 87 stays dark.
        Host.call(font, "drawText", g, "A\nBB".getBytes(), 88, 50, Graphics.HCENTER | Graphics.VCENTER);
        // AB right-aligned at 170 is 12 wide, so it starts at 158, which is lit, while 157 stays
        // dark.
        Host.call(font, "drawText", g, "AB".getBytes(), 170, 10, Graphics.RIGHT | Graphics.TOP);
        int[][] lit = { { 85, 47 }, { 89, 53 }, { 82, 62 }, { 92, 62 }, { 158, 10 }, { 168, 16 } };
        int[][] dark = { { 84, 47 }, { 90, 47 }, { 85, 46 }, { 81, 62 }, { 87, 62 }, { 93, 62 }, { 157, 10 } };
        for (int[] p : lit) {
            assertEquals("lit at " + p[0] + "," + p[1], 0xffffff, pixel(image, p) & 0xffffff);
        }
        for (int[] p : dark) {
            assertEquals("dark at " + p[0] + "," + p[1], 0, pixel(image, p) & 0xffffff);
        }
    }

    @Test
    public void theDebugOverlayDrawsAnErrorWithoutAMessage() {
        // setError with a null message must still let drawOverlay draw, and the test passes when
        // neither call throws.
        Host.call("DebugHud", "setError", new Exception("cause"), null);
        Host.call("DebugHud", "drawOverlay", Image.createImage(176, 204).getGraphics());
    }

    static int pixel(Image image, int[] at) {
        // Reads one ARGB pixel with Image.getRGB and a scan length of 1, and callers mask off the
        // alpha byte.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, at[0], at[1], 1, 1);
        return rgb[0];
    }

    @Test
    public void animationsHoldEachStepForItsTicksAndLoop() {
        Object actor = Host.create("AnimSprite");
        Host.set(actor, "anim", sprite("/07.dd", 3));
        Host.call(actor, "setAnim", 0);
        // the logo animation: frames 0, 1, 2, 3 held 3, 3, 3 and 6 ticks
        int[] expected = { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 0 };
        // isAnimDone is true only at tick 14, the last of frame 3's six ticks; at tick 15 the
        // animation is back at frame 0 and not done.
        for (int tick = 1; tick < expected.length; tick++) {
            Host.call(actor, "advanceFrame");
            assertEquals("tick " + tick, expected[tick], Host.get(actor, "frameIndex"));
            assertEquals("tick " + tick, tick == 14, Host.call(actor, "isAnimDone"));
        }
        // Animation 1 is out of range for this sprite, so setAnim leaves animId at 0.
        Host.call(actor, "setAnim", 1);
        assertEquals("an animation out of range is refused", 0, Host.get(actor, "animId"));
    }
}
