import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 9 and 14: the options change and show, exit saves them, and the next start restores them. */
public class OptionsTest {
    @After
    public void stop() {
        Game.stopAll();
    }

    @Test
    public void optionsAreSavedOnExitAndRestoredOnTheNextStart() {
        Game g = Game.start().toMainMenu();
        g.choose(4);  // options: sound, volume, hints, vibration, help, reset, back
        g.menuReady();
        g.tap(Game.RIGHT);  // sound: the second label, off
        g.menuReady();
        assertFalse((Boolean) g.get("SoundManager", "soundEnabled"));
        g.tap(Game.LEFT);
        g.menuReady();
        assertTrue((Boolean) g.get("SoundManager", "soundEnabled"));

        g.tap(Game.DOWN);  // volume, 5 at first, kept within 0 to 9
        for (int i = 0; i < 7; i++) {
            g.tap(Game.LEFT);
            g.menuReady();
        }
        assertEquals(0, g.getInt("SoundManager", "savedVolume"));
        for (int i = 0; i < 11; i++) {
            g.tap(Game.RIGHT);
            g.menuReady();
        }
        assertEquals(9, g.getInt("SoundManager", "savedVolume"));

        g.tap(Game.DOWN);  // hints: off
        g.tap(Game.RIGHT);
        g.menuReady();
        assertTrue((Boolean) g.get("Ticker", "infoShown"));
        g.tap(Game.DOWN);  // vibration: off
        g.tap(Game.RIGHT);
        g.menuReady();
        assertFalse((Boolean) g.get("GameUtil", "vibrateOn"));

        g.choose(6);  // back
        g.choose(6);  // exit: the settings are saved and the MIDlet ends
        Game.waitFor("the MIDlet to end", 10000, () -> Game.stack().isEmpty());

        Game next = Game.start(true).toMainMenu();
        assertEquals(9, next.getInt("SoundManager", "savedVolume"));
        assertTrue((Boolean) next.get("Ticker", "infoShown"));
        assertFalse((Boolean) next.get("GameUtil", "vibrateOn"));
    }
}
