import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 5 to 9, 12 and 13: starting a machine and playing it. */
public class PlayTest {

    static final String STAGE = "GameCanvas.currentStage.";

    static int stage(String field) {
        return Host.i(STAGE + field);
    }

    /** Waits until a spin has ended and play takes keys again. */
    static void spinEnds() {
        Host.waitUntil("the spin ends", () -> stage("state") == 100 && stage("spinLevel") == 0);
    }

    @Test
    public void newGamePicksAWorldAndALevelThenBuildsTheStage() {
        Host.toMainMenu(false);
        Host.pick(2, 23);
        Host.waitFor("GameCanvas.screenState", 16);
        Host.waitUntil("the picker takes keys", () -> Host.i("GameCanvas.stateTimer") > 3);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        assertTrue("a locked world shows the locked dialog", Host.b("GameCanvas.confirmDialog"));
        assertEquals(16, Host.i("GameCanvas.screenState"));
        Host.press(Host.FIRE);
        Host.choose(16, 0);
        Host.choose(17, 0);
        Host.waitFor("GameCanvas.screenState", 7);
        Host.waitFor("GameCanvas.screenState", 2);
        Object[] sprites = (Object[]) Host.get(STAGE + "sprites");
        for (int k = 0; k < sprites.length; k++) {
            if (k != 9) {
                assertNotNull("sprite " + k, sprites[k]);
            }
        }
        Host.waitFor(STAGE + "state", 100);
        assertEquals(0, stage("phase"));
        assertEquals(50, stage("credits"));
        assertEquals(3, stage("stagesRemaining"));
    }

    @Test
    public void quickPlayTakesTheHighestUnlockedAndContinueTheSavedStage() {
        Host.toMainMenu(false);
        ((boolean[]) Host.get("GameCanvas.levelUnlocked"))[1] = true;
        ((boolean[]) Host.get("GameCanvas.levelUnlocked"))[2] = true;
        ((boolean[]) Host.get("GameCanvas.difficultyUnlocked"))[1] = true;
        Host.pick(2, 24);
        Host.waitFor("GameCanvas.screenState", 2);
        Host.waitFor(STAGE + "state", 100);
        assertEquals(2, stage("worldIndex"));
        assertEquals(1, stage("stageIndex"));

        Host.set(STAGE + "credits", 77);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(STAGE + "state", 90);
        Host.pick(1, 34);
        Host.waitFor(STAGE + "state", 127);
        Host.press(Host.FIRE);
        Host.waitFor("GameCanvas.screenState", 5);
        assertTrue(Host.b("GameCanvas.continueFlag"));
        Host.waitUntil("the main menu takes keys", () -> Host.i("GameCanvas.stateTimer") > 3);
        Host.pick(3, 27);
        Host.waitFor("GameCanvas.screenState", 2);
        Host.waitFor(STAGE + "state", 100);
        assertEquals(2, stage("worldIndex"));
        assertEquals(1, stage("stageIndex"));
        assertEquals(77, stage("credits"));
    }

    @Test
    public void spinBetsTurnsTheReelsScoresAndPays() {
        Host.toMainMenu(false);
        Host.play(0, 0);
        Host.press('1');
        Host.waitFor(STAGE + "state", 125);
        Host.waitFor(STAGE + "state", 105);
        Host.waitFor(STAGE + "state", 106);
        spinEnds();
        assertEquals(50 - 1 + stage("payout"), stage("credits"));

        // the arrows and fire: bet one, then move to the lever and pull it
        assertEquals(1, stage("cursorPosition"));
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        assertEquals(1, stage("spinLevel"));
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        assertEquals(20, stage("cursorPosition"));
        int before = stage("credits") + 1;
        Host.press(Host.FIRE);
        Host.waitFor(STAGE + "state", 125);
        spinEnds();
        assertEquals(before - 1 + stage("payout"), stage("credits"));

        // key 3 bets the maximum on every line
        before = stage("credits");
        Host.press('3');
        Host.waitFor(STAGE + "state", 105);
        assertEquals(3, stage("spinLevel"));
        assertEquals(3, stage("activeLines"));
        spinEnds();
        assertEquals(before - 3 + stage("payout"), stage("credits"));
    }

    @Test
    public void holdKeepsAReelForTheNextSpinAtTheDoubledStake() {
        Host.toMainMenu(false);
        ((boolean[]) Host.get("GameCanvas.difficultyUnlocked"))[1] = true;
        Host.play(0, 1);
        Host.press(Host.DOWN);
        assertEquals(4, stage("cursorPosition"));
        Host.press(Host.FIRE);
        assertFalse(((boolean[]) Host.get(STAGE + "reelLocked"))[1]);
        assertEquals(1, stage("holdLevel"));
        Host.press(Host.FIRE);
        assertTrue("pressed again, the hold is released", ((boolean[]) Host.get(STAGE + "reelLocked"))[1]);
        assertEquals(0, stage("holdLevel"));
        Host.press(Host.FIRE);

        int[][] reels = (int[][]) Host.get(STAGE + "reels");
        int[] held = { reels[0][1], reels[1][1], reels[2][1] };
        Host.press('1');
        Host.waitFor(STAGE + "state", 105);
        assertEquals("one credit at twice the stake", 48, stage("credits"));
        assertEquals(2, stage("payoutStep"));
        spinEnds();
        assertArrayEquals(held, new int[] { reels[0][1], reels[1][1], reels[2][1] });
        assertEquals(48 + stage("payout"), stage("credits"));
    }

    @Test
    public void paytableShowsEachBetLevelAndGoesBack() {
        Host.toMainMenu(false);
        Host.play(0, 0);
        Host.press(Host.STAR);
        Host.waitFor(STAGE + "state", 97);
        assertEquals(1, stage("betLevel"));
        Host.press(Host.RIGHT);
        assertEquals(2, stage("betLevel"));
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        assertEquals("left from 1 wraps to the maximum bet", 3, stage("betLevel"));
        Host.press(Host.FIRE);
        Host.waitFor(STAGE + "state", 100);
    }

    @Test
    public void bankruptEndsTheGameAndGoesBackToTheMenus() {
        Host.toMainMenu(false);
        Host.play(0, 0);
        Host.set(STAGE + "credits", 1);
        Host.set(STAGE + "slotCount", 0);
        Host.set(STAGE + "wildSymbol", 9);
        Host.press('1');
        Host.waitFor(STAGE + "state", 126);
        assertEquals(0, stage("credits"));
        Host.waitUntil("the banner takes keys", () -> stage("frame") > 1);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.waitFor("GameCanvas.screenState", 5);
        assertNull(Host.get("GameCanvas.currentStage"));
    }

    @Test
    public void pauseMenuResumesTogglesSoundOpensThePaytableAndQuits() {
        Host.toMainMenu(true);
        Host.play(0, 0);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(STAGE + "state", 90);
        Host.pick(1, 12);
        Host.waitFor(STAGE + "state", 100);

        Host.press(Host.LEFT_SOFT);
        Host.waitFor(STAGE + "state", 90);
        Host.pick(1, 16);
        assertFalse(Host.b("GameCanvas.soundEnabled"));
        Host.pick(1, 158);
        Host.waitFor(STAGE + "state", 97);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(STAGE + "state", 90);
        Host.pick(4, 244);
        Host.waitFor(STAGE + "state", 100);

        Host.set(STAGE + "bonusState", 1);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(STAGE + "state", 90);
        Host.pick(1, 224);
        Host.waitFor("GameCanvas.screenState", 23);
        assertEquals("a running bonus asks before quitting", 3, Host.i("GameCanvas.subState"));
        Host.waitUntil("the dialog takes keys", () -> Host.i("GameCanvas.stateTimer") > 3);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.waitFor("GameCanvas.screenState", 17);
        assertTrue(Host.b("GameCanvas.continueFlag"));
    }
}
