/*
 * Drives the main menu and each screen it opens by pressing keys in the emulated host and reading
 * the canvas fields that result. Each test starts at the main menu, picks an entry with Host.pick
 * and waits for GameCanvas.screenState to reach that screen's code before pressing more keys.
 * waitUntil guards screens whose timer or drawing must move on before they take keys. The paging
 * tests end back on screen 5; the Exit test ends with the MIDlet ended by the host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import org.junit.Test;

/** The main menu and the pages it opens. */
public class MenuTest {

    @Test
    public void mainMenuScrollsPicksTogglesSoundAndTakesTheUnlockSequence() {
        Host.toMainMenu(true);
        Host.press(Host.UP);
        assertEquals("up from the first entry wraps to Exit", 9, Host.i("GameCanvas.scrollOffset"));
        Host.press(Host.DOWN);
        assertEquals(0, Host.i("GameCanvas.scrollOffset"));
        // pick(2, 16) toggles sound, which is on here, so it goes off.
        Host.pick(2, 16);
        assertFalse(Host.b("GameCanvas.soundEnabled"));

        // Pound, 1, 3, 7 and 9 pressed in a row unlock the game at once, setting allUnlocked and
        // the entries checked below.
        for (int key : new int[] { Host.POUND, '1', '3', '7', '9' }) {
            Host.press(key);
        }
        assertTrue(Host.b("GameCanvas.allUnlocked"));
        assertTrue(((boolean[]) Host.get("GameCanvas.levelUnlocked"))[3]);
        assertTrue(((boolean[]) Host.get("GameCanvas.difficultyUnlocked"))[2]);
    }

    @Test
    public void anotherKeyBreaksTheUnlockSequence() {
        Host.toMainMenu(false);
        // DOWN between 3 and 7 breaks the run, so the 7 and 9 that follow no longer finish it.
        for (int key : new int[] { Host.POUND, '1', '3', Host.DOWN, '7', '9' }) {
            Host.press(key);
        }
        assertFalse(Host.b("GameCanvas.allUnlocked"));
        assertFalse(((boolean[]) Host.get("GameCanvas.levelUnlocked"))[1]);
    }

    @Test
    public void highScoresShowThreePagesOfBestScores() {
        Host.toMainMenu(false);
        ((int[][]) Host.get("GameCanvas.bestScores"))[2][3] = 4321;
        // A score planted in bestScores before the page opens must appear on page 3.
        Host.pick(2, 13);
        Host.waitFor("GameCanvas.screenState", 22);
        // Fire is pressed only once storySprite is set, after page 1 has been drawn.
        Host.waitUntil("page 1 is drawn", () -> Host.get("GameCanvas.storySprite") != null);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertEquals(3, Host.i("GameCanvas.storyPage"));
        Host.waitUntil("page 3 is drawn", () -> Host.i("GameCanvas.stateTimer") > 1);
        // formatBuffers[0] holds the last number formatted, ending with the '}' mark that ends the
        // game's texts.
        byte[] last = ((byte[][]) Host.get("GameCanvas.formatBuffers"))[0];
        assertEquals("page 3 shows the last score of the third level", "4321}", new String(last, 0, 5));
        Host.press(Host.FIRE);
        Host.waitFor("GameCanvas.screenState", 5);
    }

    @Test
    public void helpHasFivePagesAndTipsSixWithTheVersion() {
        Host.toMainMenu(false);
        Host.pick(2, 26);
        Host.waitFor("GameCanvas.screenState", 12);
        // Four fire presses turn pages 1 to 5, and one more leaves Help for screen 5.
        for (int page = 1; page < 5; page++) {
            Host.press(Host.FIRE);
        }
        assertEquals(5, Host.i("GameCanvas.helpPage"));
        Host.press(Host.FIRE);
        Host.waitFor("GameCanvas.screenState", 5);

        Host.pick(2, 28);
        Host.waitFor("GameCanvas.screenState", 13);
        Host.waitUntil("page 1 is drawn", () -> Host.i("GameCanvas.stateTimer") > 1);
        // formattedText is cut just after its first '}' so the whole first page is compared.
        String page1 = new String((byte[]) Host.get("GameCanvas.formattedText"));
        assertEquals("Slot Machine\nversion 1.0.0}", page1.substring(0, page1.indexOf('}') + 1));
        for (int page = 1; page < 6; page++) {
            Host.press(Host.FIRE);
        }
        assertEquals(6, Host.i("GameCanvas.tipPage"));
        // The right soft key leaves Tips from its last page.
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("GameCanvas.screenState", 5);
    }

    @Test
    public void moreGamesPagesThroughAndOpensTheLinkOfThePage() {
        // The text of each emulator message is recorded, so the test can see the host being asked
        // to open a link.
        List<String> messages = new ArrayList<>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        Host.toMainMenu(false);
        Host.pick(2, 167);
        // Paging starts only once loadStep reaches 3, when promoTexts has been filled.
        Host.waitFor("GameCanvas.loadStep", 3);
        assertEquals(18, ((String[]) Host.get("GloftSVPF.instance.gameCanvas.promoTexts")).length);
        Host.press(Host.RIGHT);
        assertEquals(1, Host.i("GloftSVPF.instance.gameCanvas.promoIndex"));
        // promoIndex runs over 5 pages, 0 to 4, and wraps at both ends.
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        assertEquals("left from the first page wraps to the last", 4, Host.i("GloftSVPF.instance.gameCanvas.promoIndex"));
        // Fire asks the host to open the link of page 4, and the canvas stays on screen 20.
        Host.press(Host.FIRE);
        Host.waitUntil("the host is asked for the link", () -> messages.toString().contains("http://localhost:8080/"));
        assertEquals(20, Host.i("GameCanvas.screenState"));
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("GameCanvas.screenState", 5);
        // Leaving resets loadStep to 0.
        assertEquals(0, Host.i("GameCanvas.loadStep"));
    }

    @Test
    public void exitAsksThenEndsTheMidlet() {
        Host.toMainMenu(false);
        // Exit opens the dialog on screen 23 with subState 1, and left then fire confirms it.
        Host.pick(2, 6);
        Host.waitFor("GameCanvas.screenState", 23);
        assertEquals(1, Host.i("GameCanvas.subState"));
        Host.waitUntil("the dialog takes keys", () -> Host.i("GameCanvas.stateTimer") > 3);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        // exitRequested ends the game loop, and the host then ends the MIDlet, so the current
        // MIDlet is no longer Host.midlet.
        Host.waitUntil("the game loop ends", () -> Host.b("GameCanvas.exitRequested"));
        Host.waitUntil("the host ends the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != Host.midlet);
        assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
