/*
 * Starts the game from its JAD through Host and checks the opening sequence. The checks cover the
 * logo animation, the language menu (screenState 24), a LANGUAGE attribute that skips that menu,
 * loading and storing the chosen language, and the sound question ahead of the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The start, the language menu, the sound question and the title. */
public class StartTest {

    @Test
    public void startPlaysTheLogoThenAsksForTheLanguage() {
        Host.start();
        // The first music player must already exist as soon as start returns.
        assertNotNull(((Object[]) Host.get("MusicPlayer.players"))[0]);
        Host.waitFor("GameCanvas.screenState", 3);
        Host.waitUntil("the logo animation moves on", () -> Host.i("GloftSVPF.instance.gameCanvas.mascot.frameIndex") > 0);
        Host.waitFor("GameCanvas.screenState", 24);
        // When the JAD names no language, the default is "en" at index 0.
        assertEquals("en", Host.get("GameCanvas.languageCode"));
        assertEquals(0, Host.i("GameCanvas.languageIndex"));
    }

    @Test
    public void languageFromTheJadSkipsTheLanguageMenu() throws Exception {
        // The test copies the JAD named by the midlet.jad property into a temp file and appends a
        // LANGUAGE line, so the real JAD stays untouched.
        File jad = File.createTempFile("slots", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), (new String(Files.readAllBytes(new File(System.getProperty("midlet.jad")).toPath()))
                + "LANGUAGE: IT\n").getBytes());
        Host.start(jad.getPath());
        // With the attribute present, the game goes directly to screenState 4 and never shows 24.
        Host.waitFor("GameCanvas.screenState", 4);
        assertEquals("it", Host.get("GameCanvas.languageCode"));
        assertEquals(5, Host.i("GameCanvas.languageIndex"));
    }

    @Test
    public void pickedLanguageLoadsItsTextsAndIsSaved() {
        Host.start();
        Host.waitFor("GameCanvas.screenState", 24);
        Host.pick(6, 235);
        Host.waitFor("GameCanvas.screenState", 4);
        assertEquals("de", Host.get("GameCanvas.languageCode"));
        // A loaded language must give a text table of 250 entries.
        assertEquals(250, ((byte[][]) Host.get("GameCanvas.textTable")).length);
        Host.pick(0, 4);
        Host.waitFor("GameCanvas.screenState", 25);
        Host.press(Host.FIRE);
        Host.waitFor("GameCanvas.screenState", 5);

        // main-menu entry 241 opens the same menu and goes back to the main menu
        Host.pick(2, 241);
        Host.waitFor("GameCanvas.screenState", 24);
        Host.pick(6, 236);
        // When the menu is opened from the main menu, it returns to screenState 5 instead of 4.
        Host.waitFor("GameCanvas.screenState", 5);
        assertEquals("es", Host.get("GameCanvas.languageCode"));
        Host.set("GameCanvas.languageIndex", 0);
        Host.call("GameCanvas", "persistProgress", false);
        // languageIndex is overwritten in memory and then reloaded; reading 3 shows that the "es"
        // choice was stored.
        assertEquals(3, Host.i("GameCanvas.languageIndex"));
    }

    @Test
    public void soundQuestionThenTitleThenMainMenu() {
        Host.toMainMenu(true);
        assertTrue(Host.b("GameCanvas.soundEnabled"));
        assertTrue(Host.b("GameCanvas.titleShown"));
        // Reaching the menu again with false turns sound back off, so the answer is applied each
        // time and not only once.
        Host.toMainMenu(false);
        assertFalse(Host.b("GameCanvas.soundEnabled"));
    }
}
