/*
 * Plays the game through the emulated host by key presses and checks what it leaves in the canvas
 * and in the current stage, whose fields are named with the Host.STAGE prefix. Each test goes to
 * the main menu, enters a machine with Host.play, then sets fields, presses keys and waits for a
 * state value before it asserts on the result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Holds, the paytable, going bankrupt and the pause menu. */
public class MachineTest {

    @Test
    public void holdKeepsAReelForTheNextSpinAtTheDoubledStake() {
        // Entry 1 of difficultyUnlocked is set by hand so that play(0, 1) can start on it.
        Host.toMainMenu(false);
        ((boolean[]) Host.get("GameCanvas.difficultyUnlocked"))[1] = true;
        Host.play(0, 1);
        Host.press(Host.DOWN);
        assertEquals(4, Host.stage("cursorPosition"));
        Host.press(Host.FIRE);
        // The first press on the hold clears reelLocked[1] and sets holdLevel to 1, so in this
        // code a false entry marks the held reel.
        assertFalse(((boolean[]) Host.get(Host.STAGE + "reelLocked"))[1]);
        assertEquals(1, Host.stage("holdLevel"));
        Host.press(Host.FIRE);
        assertTrue("pressed again, the hold is released", ((boolean[]) Host.get(Host.STAGE + "reelLocked"))[1]);
        assertEquals(0, Host.stage("holdLevel"));
        // A third press holds the reel again for the spin below.
        Host.press(Host.FIRE);

        int[][] reels = (int[][]) Host.get(Host.STAGE + "reels");
        // reels is indexed by row and then column, so this copies the three symbols of column 1,
        // the held reel.
        int[] held = { reels[0][1], reels[1][1], reels[2][1] };
        Host.press('1');
        Host.waitFor(Host.STAGE + "state", 105);
        // 48 is the 50 starting credits less a stake of 1 doubled to 2 for the hold.
        assertEquals("one credit at twice the stake", 48, Host.stage("credits"));
        assertEquals(2, Host.stage("payoutStep"));
        Host.spinEnds();
        // The array read before the spin is read again here, so the column after the spin is
        // compared with the copy taken before it.
        assertArrayEquals(held, new int[] { reels[0][1], reels[1][1], reels[2][1] });
        assertEquals(48 + Host.stage("payout"), Host.stage("credits"));
    }

    @Test
    public void paytableShowsEachBetLevelAndGoesBack() {
        Host.toMainMenu(false);
        Host.play(0, 0);
        Host.press(Host.STAR);
        Host.waitFor(Host.STAGE + "state", 97);
        assertEquals(1, Host.stage("betLevel"));
        Host.press(Host.RIGHT);
        assertEquals(2, Host.stage("betLevel"));
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        assertEquals("left from 1 wraps to the maximum bet", 3, Host.stage("betLevel"));
        // Fire leaves the paytable, and the stage goes back to state 100, where a newly built
        // stage also settles.
        Host.press(Host.FIRE);
        Host.waitFor(Host.STAGE + "state", 100);
    }

    @Test
    public void bankruptEndsTheGameAndGoesBackToTheMenus() {
        Host.toMainMenu(false);
        Host.play(0, 0);
        // With one credit left, a one-credit spin ends in state 126 with no credits.
        Host.set(Host.STAGE + "credits", 1);
        Host.set(Host.STAGE + "slotCount", 0);
        Host.set(Host.STAGE + "wildSymbol", 9);
        Host.press('1');
        Host.waitFor(Host.STAGE + "state", 126);
        assertEquals(0, Host.stage("credits"));
        // The fire presses wait until the banner's frame is past 1, when it takes keys.
        Host.waitUntil("the banner takes keys", () -> Host.stage("frame") > 1);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.waitFor("GameCanvas.screenState", 5);
        assertNull(Host.get("GameCanvas.currentStage"));
    }

    @Test
    public void pauseMenuResumesTogglesSoundOpensThePaytableAndQuits() {
        Host.toMainMenu(true);
        Host.play(0, 0);
        Host.pauseMenu();
        Host.pick(1, 12);
        // The first pick resumes play, back in state 100.
        Host.waitFor(Host.STAGE + "state", 100);

        Host.pauseMenu();
        Host.pick(1, 16);
        assertFalse(Host.b("GameCanvas.soundEnabled"));
        // Sound is toggled without leaving the pause menu, so the next pick opens the paytable
        // from it.
        Host.pick(1, 158);
        Host.waitFor(Host.STAGE + "state", 97);
        Host.pauseMenu();
        Host.pick(4, 244);
        Host.waitFor(Host.STAGE + "state", 100);

        // bonusState 1 marks a bonus as running, as in RulesTest, and that makes quitting ask
        // first.
        Host.set(Host.STAGE + "bonusState", 1);
        Host.pauseMenu();
        Host.pick(1, 224);
        Host.waitFor("GameCanvas.screenState", 23);
        assertEquals("a running bonus asks before quitting", 3, Host.i("GameCanvas.subState"));
        Host.waitUntil("the dialog takes keys", () -> Host.i("GameCanvas.stateTimer") > 3);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        // Left then fire confirms, and the canvas keeps the game to be continued.
        Host.waitFor("GameCanvas.screenState", 17);
        assertTrue(Host.b("GameCanvas.continueFlag"));
    }
}
