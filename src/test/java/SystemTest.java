/*
 * Covers how the game's music reacts to the sound setting and to prefetching, how it behaves when
 * the display is taken away or the MIDlet is paused, and whether saved progress and a running
 * stage survive a quit and restart. Music is checked through MusicPlayer's Player array and the
 * JSR-135 player states. The restart test switches Host.rms to file-backed record stores kept
 * under a temporary user.home. The @After method switches it back to memory for the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Music, the host pausing and hiding the game, and progress kept over a restart. */
public class SystemTest {

    /** The restart keeps the host's record stores in files, under a home of this test's own. */
    @BeforeClass
    public static void ownHome() throws Exception {
        // Pointing user.home at a fresh temp directory means the file-backed stores start empty
        // and leave nothing behind in the real home.
        System.setProperty("user.home", Files.createTempDirectory("slots-home").toString());
    }

    @After
    public void memoryRecordStores() {
        // This resets the store kind after each test, so the file setting from the restart test
        // does not reach any other test.
        Host.rms = "memory";
    }

    static Player player(int track) {
        // This reads MusicPlayer's array afresh on each call, so it sees players created after the
        // game starts.
        return ((Player[]) Host.get("MusicPlayer.players"))[track];
    }

    @Test
    public void musicPlaysTheRequestedTrackAndNoneWhileSoundIsOff() {
        Host.toMainMenu(true);
        Host.waitUntil("the menu music starts", () -> player(0).getState() == Player.STARTED);
        // Menu entry 16 turns sound off here, and the music playing on track 0 must stop.
        Host.pick(2, 16);
        assertNotEquals(Player.STARTED, player(0).getState());
        Host.call("GameCanvas.soundManager", "requestTrack", 0);
        Host.sleep(300);
        // The 300 ms pause gives a request the time to start a player; track 0 must still not be
        // playing.
        assertNotEquals("no track starts while sound is off", Player.STARTED, player(0).getState());

        // The same entry turns sound back on before play begins.
        Host.pick(2, 16);
        Host.play(0, 0);
        for (int track = 3; track < 15; track++) {
            assertNotNull("track " + track, player(track));
        }
        // In JSR-135, PREFETCHED is below STARTED, so this wait accepts a player that is either
        // prefetched or already playing.
        Host.waitUntil("the machine's music is prefetched", () -> player(10).getState() >= Player.PREFETCHED);
        Host.press('1');
        Host.waitUntil("the spin's music starts", () -> player(10).getState() == Player.STARTED);
        Host.call("GameCanvas.soundManager", "setPrefetchTrack", 3);
        Host.waitUntil("track 3 is prefetched", () -> player(3).getState() == Player.PREFETCHED);
        // Prefetching another track leaves track 10 no longer started.
        assertNotEquals("a prefetch stops the playing track", Player.STARTED, player(10).getState());
    }

    @Test
    public void hidingAndPausingStopTheSoundAndPlayFallsBackToItsMenu() throws Exception {
        Host.toMainMenu(true);
        Host.play(0, 0);
        Host.call("GameCanvas.soundManager", "requestTrack", 10);
        Host.waitUntil("the music plays", () -> player(10).getState() == Player.STARTED);
        Display display = Display.getDisplay(Host.midlet);
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the game canvas, which must set interruptRequested and
        // stop the music.
        display.setCurrent(new Form("other"));
        Host.waitUntil("the game is hidden", () -> Host.b(Host.STAGE + "interruptRequested"));
        assertNotEquals(Player.STARTED, player(10).getState());

        MIDletBridge.getMIDletAccess(Host.midlet).pauseApp();
        // pauseApp sets fullScreenRequested and startApp clears it.
        assertTrue(Host.b("GloftSVPF.instance.gameCanvas.fullScreenRequested"));
        MIDletBridge.getMIDletAccess(Host.midlet).startApp();
        assertFalse(Host.b("GloftSVPF.instance.gameCanvas.fullScreenRequested"));
        display.setCurrent(canvas);
        // Bringing the canvas back moves the stage to state 90, with 100 kept in returnState to
        // return to.
        Host.waitFor(Host.STAGE + "state", 90);
        assertEquals(100, Host.i(Host.STAGE + "returnState"));
    }

    @Test
    public void progressAndTheRunningStageSurviveARestart() {
        Host.rms = "file";
        Host.toMainMenu(true);
        Host.pick(2, 241);
        Host.waitFor("GameCanvas.screenState", 24);
        // Entry 234 picks "fr", and the restart below must bring this choice back.
        Host.pick(6, 234);
        Host.waitFor("GameCanvas.screenState", 5);
        ((boolean[]) Host.get("GameCanvas.levelUnlocked"))[3] = true;
        Host.play(0, 0);
        Host.set(Host.STAGE + "credits", 321);
        Host.set(Host.STAGE + "bestScore", 654);
        // The credits, best score, unlocked level and language chosen above must all be read back
        // after the restart.
        Host.saveAndQuit();

        Host.start();
        // Because a language was stored, the restart goes directly to screenState 4 and skips the
        // language menu.
        Host.waitFor("GameCanvas.screenState", 4);
        assertEquals("fr", Host.get("GameCanvas.languageCode"));
        assertTrue(Host.b("GameCanvas.soundEnabled"));
        assertTrue(((boolean[]) Host.get("GameCanvas.levelUnlocked"))[3]);
        // The 654 written to the stage's bestScore comes back in bestScores[0][0].
        assertEquals(654, ((int[][]) Host.get("GameCanvas.bestScores"))[0][0]);
        // continueFlag reads true after the restart, while a stage was running at the quit.
        assertTrue(Host.b("GameCanvas.continueFlag"));
        Host.pick(0, 3);
        Host.waitFor("GameCanvas.screenState", 25);
        Host.press(Host.FIRE);
        Host.waitFor("GameCanvas.screenState", 5);
        // The stateTimer wait gives the menu time before the pick.
        Host.waitUntil("the main menu takes keys", () -> Host.i("GameCanvas.stateTimer") > 3);
        Host.pick(3, 27);
        Host.playBegins();
        // The resumed stage carries the 321 credits set before the quit.
        assertEquals(321, Host.i(Host.STAGE + "credits"));
    }
}
