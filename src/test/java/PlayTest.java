/*
 * Starts a machine from the main menu and spins it in the emulated host. New Game goes through
 * pickers on screens 16 and 17 and then screens 7 and 2, while Quick Play and Continue go straight
 * to play. Spins are bet with the number keys or with the cursor and fire. Each credit check keeps
 * one rule: after the reels stop, credits equal the credits before, less the stake, plus the
 * stage's payout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starting a machine and spinning it. */
public class PlayTest {

    @Test
    public void newGamePicksAWorldAndALevelThenBuildsTheStage() {
        Host.toMainMenu(false);
        Host.pick(2, 23);
        Host.waitFor("GameCanvas.screenState", 16);
        Host.waitUntil("the picker takes keys", () -> Host.i("GameCanvas.stateTimer") > 3);
        // Right then fire picks a locked world, and fire again closes its dialog.
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        assertTrue("a locked world shows the locked dialog", Host.b("GameCanvas.confirmDialog"));
        assertEquals(16, Host.i("GameCanvas.screenState"));
        Host.press(Host.FIRE);
        // Entry 0 is chosen on screen 16 and then on screen 17, and the canvas then passes through
        // screens 7 and 2.
        Host.choose(16, 0);
        Host.choose(17, 0);
        Host.waitFor("GameCanvas.screenState", 7);
        Host.waitFor("GameCanvas.screenState", 2);
        Object[] sprites = (Object[]) Host.get(Host.STAGE + "sprites");
        // Slot 9 of the built stage's sprites is left out of the check.
        for (int k = 0; k < sprites.length; k++) {
            if (k != 9) {
                assertNotNull("sprite " + k, sprites[k]);
            }
        }
        Host.waitFor(Host.STAGE + "state", 100);
        assertEquals(0, Host.stage("phase"));
        assertEquals(50, Host.stage("credits"));
        assertEquals(3, Host.stage("stagesRemaining"));
    }

    @Test
    public void quickPlayTakesTheHighestUnlockedAndContinueTheSavedStage() {
        Host.toMainMenu(false);
        ((boolean[]) Host.get("GameCanvas.levelUnlocked"))[1] = true;
        ((boolean[]) Host.get("GameCanvas.levelUnlocked"))[2] = true;
        ((boolean[]) Host.get("GameCanvas.difficultyUnlocked"))[1] = true;
        // With levels 1 and 2 and difficulty 1 unlocked, Quick Play starts world 2 at stage index
        // 1.
        Host.pick(2, 24);
        Host.playBegins();
        assertEquals(2, Host.stage("worldIndex"));
        assertEquals(1, Host.stage("stageIndex"));

        // The 77 credits set before saving must come back through Continue.
        Host.set(Host.STAGE + "credits", 77);
        Host.saveAndQuit();
        assertTrue(Host.b("GameCanvas.continueFlag"));
        Host.pick(3, 27);
        Host.playBegins();
        assertEquals(2, Host.stage("worldIndex"));
        assertEquals(1, Host.stage("stageIndex"));
        assertEquals(77, Host.stage("credits"));
    }

    @Test
    public void spinBetsTurnsTheReelsScoresAndPays() {
        Host.toMainMenu(false);
        Host.play(0, 0);
        // Key 1 bets one credit and spins, and the stage passes states 125, 105 and 106 in turn.
        Host.press('1');
        Host.waitFor(Host.STAGE + "state", 125);
        Host.waitFor(Host.STAGE + "state", 105);
        Host.waitFor(Host.STAGE + "state", 106);
        Host.spinEnds();
        assertEquals(50 - 1 + Host.stage("payout"), Host.stage("credits"));

        // the arrows and fire: bet one, then move to the lever and pull it
        assertEquals(1, Host.stage("cursorPosition"));
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        assertEquals(1, Host.stage("spinLevel"));
        // Three steps right from the bet button reach cursor position 20.
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        assertEquals(20, Host.stage("cursorPosition"));
        // The bet has already taken its credit, so one is added back to get the count before the
        // stake.
        int before = Host.stage("credits") + 1;
        Host.press(Host.FIRE);
        Host.waitFor(Host.STAGE + "state", 125);
        Host.spinEnds();
        assertEquals(before - 1 + Host.stage("payout"), Host.stage("credits"));

        // key 3 bets the maximum on every line
        before = Host.stage("credits");
        Host.press('3');
        // On this machine the maximum is a bet of 3 on 3 lines, a stake of 3.
        Host.waitFor(Host.STAGE + "state", 105);
        assertEquals(3, Host.stage("spinLevel"));
        assertEquals(3, Host.stage("activeLines"));
        Host.spinEnds();
        assertEquals(before - 3 + Host.stage("payout"), Host.stage("credits"));
    }
}
