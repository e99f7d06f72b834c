import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 5 to 7: starting a machine and spinning it. */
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
}
