import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 1: the loading bar, the sound prompt, the splash, then the main menu, settings read from RMS. */
public class StartTest {
    @After
    public void stop() {
        Game.stopAll();
    }

    @Test
    public void loadsEverythingThenPromptsForSoundShowsTheSplashAndTheMainMenu() {
        Game g = Game.start();
        g.menuReady();
        Object canvas = g.canvas();
        // every image and table loaded, step by step, before the first menu
        assertEquals(157, Game.read(canvas, "loadProgressMax"));
        assertEquals(27, Game.read(canvas, "loadProgress"));
        assertNotNull(((Object[]) g.get("LevelManager", "cachedMaps"))[2]);
        // the sound prompt comes before the splash; its second item turns sound off
        assertNull(Game.read(canvas, "loadingBackground"));
        g.choose(1);
        assertFalse((Boolean) g.get("SoundManager", "soundEnabled"));
        Game.waitFor("the splash", 20000, () -> Game.screen().equals("showSplashScreen")
                && Game.read(canvas, "loadingBackground") != null);
        g.tap(Game.SELECT);
        g.menuReady();
        // no stored settings: the defaults
        assertEquals(5, g.getInt("SoundManager", "savedVolume"));
        assertTrue((Boolean) g.get("GameUtil", "vibrateOn"));
        assertFalse((Boolean) g.get("Ticker", "infoShown"));
        assertEquals(0, g.getInt("LevelManager", "gameState"));
    }
}
