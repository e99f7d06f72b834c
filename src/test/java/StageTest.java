import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 10, 11 and 14: buying the stages of a world, the bonus game and practice. */
public class StageTest {

    static final String STAGE = PlayTest.STAGE;

    static int stage(String field) {
        return Host.i(STAGE + field);
    }

    /** In the stage view, fire until the next stage is offered, then buy it. */
    static void buyNextStage() {
        Host.waitUntil("the stage view takes keys", () -> stage("state") == 100 && stage("frame") > 1);
        Host.press(Host.FIRE);
        if (stage("state") == 100) {
            Host.press(Host.FIRE);
        }
        Host.waitFor(STAGE + "state", 108);
        Host.waitUntil("the offer takes keys", () -> stage("frame") > 3);
        assertEquals(0, Host.i("GameCanvas.menuCursor"));
        Host.press(Host.FIRE);
        Host.waitFor(STAGE + "state", 102);
    }

    @Test
    public void buyingEveryStageFinishesTheWorldAndUnlocksTheNext() {
        Host.toMainMenu(false);
        Host.play(0, 0);
        Host.set(STAGE + "credits", 1000);
        Host.press(Host.RIGHT_SOFT);
        Host.waitUntil("the stage view", () -> stage("phase") == 1);
        buyNextStage();
        Host.waitFor(STAGE + "state", 100);
        assertEquals(940, stage("credits"));
        assertEquals(2, stage("stagesRemaining"));
        assertEquals("one stage bought", 1, stage("roundCount"));
        buyNextStage();
        Host.waitFor(STAGE + "state", 100);
        buyNextStage();
        Host.waitFor(STAGE + "state", 116);
        assertEquals(1000 - 60 - 120 - 180, stage("credits"));
        assertTrue(((boolean[]) Host.get("GameCanvas.levelUnlocked"))[1]);
        assertTrue(((boolean[]) Host.get("GameCanvas.difficultyUnlocked"))[1]);
        for (int page = 1; page < 5; page++) {
            Host.waitUntil("the page takes keys", () -> stage("frame") > 8);
            Host.press(Host.FIRE);
        }
        assertEquals(5, stage("messageIndex"));
        Host.waitUntil("the question takes keys", () -> stage("frame") > 3);

        ((boolean[]) Host.get("GameCanvas.levelUnlocked"))[1] = false;
        Host.call("GameCanvas", "persistProgress", false);
        assertTrue("the unlock is saved", ((boolean[]) Host.get("GameCanvas.levelUnlocked"))[1]);

        Host.press(Host.FIRE);
        Host.waitFor("GameCanvas.screenState", 7);
        assertTrue(((int[][]) Host.get("GameCanvas.bestScores"))[0][0] >= 50);
        Host.waitFor("GameCanvas.screenState", 2);
        Host.waitFor(STAGE + "state", 100);
        assertEquals("the next world", 1, stage("worldIndex"));
        assertEquals("the next level", 1, stage("stageIndex"));
    }

    @Test
    public void aStageNeedsAHundredCreditsOverItsPriceButTheLastAndOnlyANewWorldOpensALevel() {
        Host.toMainMenu(false);
        ((boolean[]) Host.get("GameCanvas.levelUnlocked"))[1] = true;
        Host.play(0, 0);
        Host.set(STAGE + "credits", 159);
        Host.press(Host.RIGHT_SOFT);
        Host.waitUntil("the stage view takes keys", () -> stage("phase") == 1 && stage("frame") > 1);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.waitFor(STAGE + "state", 109);
        Host.press(Host.FIRE);
        Host.waitFor(STAGE + "state", 100);

        Host.set(STAGE + "stagesBought", 2);
        Host.set(STAGE + "stagesRemaining", 1);
        Host.set(STAGE + "credits", 180);
        buyNextStage();
        Host.waitFor(STAGE + "state", 116);
        assertEquals(0, stage("credits"));
        assertFalse(Host.b(STAGE + "promoted"));
        assertFalse(((boolean[]) Host.get("GameCanvas.difficultyUnlocked"))[1]);
    }

    @Test
    public void bonusIsOfferedExplainedPlayedAndPaid() {
        Host.toMainMenu(false);
        Host.play(0, 0);
        Host.set(STAGE + "credits", 500);
        Host.set(STAGE + "bonusKind", 3);
        Host.waitFor(STAGE + "state", 110);
        Host.waitUntil("the offer takes keys", () -> stage("frame") > 3);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.waitFor(STAGE + "state", 111);
        assertTrue(stage("minTarget") >= 3);
        Host.press(Host.FIRE);
        assertEquals(2, stage("messageIndex"));
        Host.press(Host.FIRE);
        assertEquals(4, stage("messageIndex"));
        Host.waitUntil("the question takes keys", () -> stage("frame") > 3);
        Host.press(Host.FIRE);
        Host.waitFor(STAGE + "state", 100);
        assertEquals(1, stage("bonusState"));

        Host.set(STAGE + "roundsLeft", 1);
        Host.press('1');
        Host.waitFor(STAGE + "state", 112);
        int result = stage("bonusState");
        int amount = stage("bonusAmount");
        int credits = stage("credits");
        assertEquals(stage("hitsScored") >= stage("minTarget") ? 2 : 3, result);
        Host.press(Host.FIRE);
        Host.waitFor(STAGE + "state", 100);
        assertEquals(result == 2 ? credits + amount : credits - amount, stage("credits"));
        assertEquals(0, stage("bonusKind"));
    }

    @Test
    public void practiceShowsTheBoughtStagesOfAnyWorld() {
        Host.toMainMenu(false);
        ((byte[][]) Host.get("GameCanvas.levelStars"))[2][0] = 1;
        Host.pick(2, 25);
        assertTrue(Host.b("GameCanvas.bonusMode"));
        Host.choose(16, 2);
        Host.waitFor("GameCanvas.screenState", 2);
        Host.waitFor(STAGE + "state", 100);
        assertEquals(-1, Host.i("GameCanvas.selectedLevel"));
        assertNull(Host.get(STAGE + "playerActor"));
        assertEquals(1, stage("hitCount"));
        Host.waitUntil("the stage view takes keys", () -> stage("frame") > 1);
        Host.press(Host.FIRE);
        assertFalse(Host.b(STAGE + "introPending"));
        Host.press(Host.FIRE);
        Host.waitFor(STAGE + "state", 102);
        Host.waitFor(STAGE + "state", 100);
        assertEquals(2, stage("stagesRemaining"));
        assertEquals("practice pays nothing", 50, stage("credits"));
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("GameCanvas.screenState", 16);
        assertTrue(Host.b("GameCanvas.bonusMode"));
    }
}
