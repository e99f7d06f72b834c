/*
 * Drives the running game through the Host helper to check how stages are bought, what a full
 * world unlocks, how the bonus round pays out and what practice mode shows. Each test reaches the
 * main menu, starts play, writes stage fields such as credits directly to set up the case, and
 * then presses keys. Each keypress is preceded by a wait on a state or frame counter. buyNextStage
 * is shared by the first two tests and expects the stage view to be open at state 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Buying the stages of a world, the bonus game and practice. */
public class StageTest {

    /** In the stage view, fire until the next stage is offered, then buy it. */
    static void buyNextStage() {
        // The frame check lets the view run past its first frames, so the following FIRE press is
        // acted on rather than lost.
        Host.waitUntil("the stage view takes keys", () -> Host.stage("state") == 100 && Host.stage("frame") > 1);
        Host.press(Host.FIRE);
        // A single FIRE does not always leave state 100, so a second press is sent only when the
        // state has not yet moved on.
        if (Host.stage("state") == 100) {
            Host.press(Host.FIRE);
        }
        Host.waitFor(Host.STAGE + "state", 108);
        Host.waitUntil("the offer takes keys", () -> Host.stage("frame") > 3);
        // The offer must open with its cursor on entry 0, because the FIRE below takes whatever
        // entry the cursor is on.
        assertEquals(0, Host.i("GameCanvas.menuCursor"));
        Host.press(Host.FIRE);
        Host.waitFor(Host.STAGE + "state", 102);
    }

    @Test
    public void buyingEveryStageFinishesTheWorldAndUnlocksTheNext() {
        Host.toMainMenu(false);
        Host.play(0, 0);
        Host.set(Host.STAGE + "credits", 1000);
        Host.press(Host.RIGHT_SOFT);
        Host.waitUntil("the stage view", () -> Host.stage("phase") == 1);
        buyNextStage();
        Host.waitFor(Host.STAGE + "state", 100);
        // The drop from 1000 to 940 puts the first stage's price at 60; the world starts with
        // three stages, so two remain.
        assertEquals(940, Host.stage("credits"));
        assertEquals(2, Host.stage("stagesRemaining"));
        assertEquals("one stage bought", 1, Host.stage("roundCount"));
        buyNextStage();
        Host.waitFor(Host.STAGE + "state", 100);
        buyNextStage();
        // The third purchase ends in state 116 instead of 100. The total spent is 60 + 120 + 180 =
        // 360, leaving 640 credits.
        Host.waitFor(Host.STAGE + "state", 116);
        assertEquals(1000 - 60 - 120 - 180, Host.stage("credits"));
        assertTrue(((boolean[]) Host.get("GameCanvas.levelUnlocked"))[1]);
        assertTrue(((boolean[]) Host.get("GameCanvas.difficultyUnlocked"))[1]);
        // The loop runs for pages 1 to 4, so four presses step through the messages, and each
        // waits for the page's frame counter to pass 8.
        for (int page = 1; page < 5; page++) {
            Host.waitUntil("the page takes keys", () -> Host.stage("frame") > 8);
            Host.press(Host.FIRE);
        }
        assertEquals(5, Host.stage("messageIndex"));
        Host.waitUntil("the question takes keys", () -> Host.stage("frame") > 3);

        ((boolean[]) Host.get("GameCanvas.levelUnlocked"))[1] = false;
        // The flag was cleared only in memory. It reads true after persistProgress(false) only if
        // the unlock had already been stored and is loaded back here.
        Host.call("GameCanvas", "persistProgress", false);
        assertTrue("the unlock is saved", ((boolean[]) Host.get("GameCanvas.levelUnlocked"))[1]);

        Host.press(Host.FIRE);
        Host.waitFor("GameCanvas.screenState", 7);
        // Finishing the world must have recorded a best score of at least 50 in slot [0][0].
        assertTrue(((int[][]) Host.get("GameCanvas.bestScores"))[0][0] >= 50);
        Host.playBegins();
        assertEquals("the next world", 1, Host.stage("worldIndex"));
        assertEquals("the next level", 1, Host.stage("stageIndex"));
    }

    @Test
    public void aStageNeedsAHundredCreditsOverItsPriceButTheLastAndOnlyANewWorldOpensALevel() {
        Host.toMainMenu(false);
        ((boolean[]) Host.get("GameCanvas.levelUnlocked"))[1] = true;
        Host.play(0, 0);
        // 159 is one credit below the first price of 60 plus a margin of 100, so two FIREs lead to
        // state 109 instead of the offer at 108.
        Host.set(Host.STAGE + "credits", 159);
        Host.press(Host.RIGHT_SOFT);
        Host.waitUntil("the stage view takes keys", () -> Host.stage("phase") == 1 && Host.stage("frame") > 1);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.waitFor(Host.STAGE + "state", 109);
        Host.press(Host.FIRE);
        Host.waitFor(Host.STAGE + "state", 100);

        // Writing these fields makes the next purchase the world's last stage, priced at 180.
        Host.set(Host.STAGE + "stagesBought", 2);
        Host.set(Host.STAGE + "stagesRemaining", 1);
        Host.set(Host.STAGE + "credits", 180);
        buyNextStage();
        Host.waitFor(Host.STAGE + "state", 116);
        // 180 credits buy the 180-credit last stage down to exactly 0, so the last stage is bought
        // without the margin.
        assertEquals(0, Host.stage("credits"));
        assertFalse(Host.b(Host.STAGE + "promoted"));
        assertFalse(((boolean[]) Host.get("GameCanvas.difficultyUnlocked"))[1]);
    }

    @Test
    public void bonusIsOfferedExplainedPlayedAndPaid() {
        Host.toMainMenu(false);
        Host.play(0, 0);
        Host.set(Host.STAGE + "credits", 500);
        // Setting bonusKind to 3 makes the stage offer the bonus, which appears as state 110.
        Host.set(Host.STAGE + "bonusKind", 3);
        Host.waitFor(Host.STAGE + "state", 110);
        Host.waitUntil("the offer takes keys", () -> Host.stage("frame") > 3);
        // LEFT moves the offer's cursor off entry 0 before FIRE accepts it.
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.waitFor(Host.STAGE + "state", 111);
        assertTrue(Host.stage("minTarget") >= 3);
        Host.press(Host.FIRE);
        assertEquals(2, Host.stage("messageIndex"));
        Host.press(Host.FIRE);
        assertEquals(4, Host.stage("messageIndex"));
        Host.waitUntil("the question takes keys", () -> Host.stage("frame") > 3);
        Host.press(Host.FIRE);
        Host.waitFor(Host.STAGE + "state", 100);
        assertEquals(1, Host.stage("bonusState"));

        // One round left means a single '1' press plays out the bonus and reaches state 112.
        Host.set(Host.STAGE + "roundsLeft", 1);
        Host.press('1');
        Host.waitFor(Host.STAGE + "state", 112);
        int result = Host.stage("bonusState");
        int amount = Host.stage("bonusAmount");
        int credits = Host.stage("credits");
        // The result is 2 when hitsScored reaches minTarget and 3 otherwise.
        assertEquals(Host.stage("hitsScored") >= Host.stage("minTarget") ? 2 : 3, result);
        Host.press(Host.FIRE);
        Host.waitFor(Host.STAGE + "state", 100);
        // A result of 2 adds bonusAmount to the credits and a result of 3 subtracts it; for
        // example, 500 and an amount of 40 become 540 or 460.
        assertEquals(result == 2 ? credits + amount : credits - amount, Host.stage("credits"));
        assertEquals(0, Host.stage("bonusKind"));
    }

    @Test
    public void practiceShowsTheBoughtStagesOfAnyWorld() {
        Host.toMainMenu(false);
        ((byte[][]) Host.get("GameCanvas.levelStars"))[2][0] = 1;
        Host.pick(2, 25);
        assertTrue(Host.b("GameCanvas.bonusMode"));
        Host.choose(16, 2);
        Host.playBegins();
        // Practice has no selected level (-1) and no playerActor, but it starts with hitCount 1.
        assertEquals(-1, Host.i("GameCanvas.selectedLevel"));
        assertNull(Host.get(Host.STAGE + "playerActor"));
        assertEquals(1, Host.stage("hitCount"));
        Host.waitUntil("the stage view takes keys", () -> Host.stage("frame") > 1);
        Host.press(Host.FIRE);
        assertFalse(Host.b(Host.STAGE + "introPending"));
        Host.press(Host.FIRE);
        Host.waitFor(Host.STAGE + "state", 102);
        Host.waitFor(Host.STAGE + "state", 100);
        assertEquals(2, Host.stage("stagesRemaining"));
        // Credits stay at 50 after a stage is taken, so practice charges nothing and pays nothing.
        assertEquals("practice pays nothing", 50, Host.stage("credits"));
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("GameCanvas.screenState", 16);
        assertTrue(Host.b("GameCanvas.bonusMode"));
    }
}
