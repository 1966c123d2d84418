import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 12: a hint dialog with its portrait line; "don't show again" stops them. */
public class HintTest {
    @After
    public void stop() {
        Game.stopAll();
    }

    @Test
    public void hintsShowUntilTheyAreSwitchedOff() {
        Game g = Game.start().toMainMenu();
        g.choose(0);
        // the ball resting on the plunger brings the plunger hint
        Game.waitFor("the plunger hint", 30000, () -> Game.screen().equals("showDialog"));
        assertTrue(((boolean[][]) g.get("Ticker", "infoSeen"))[0][13]);
        g.tap(Game.DOWN);  // "don't show again"
        g.tap(Game.SELECT);
        Game.waitFor("play", 5000, () -> Game.screen().equals("updateFrame"));
        assertTrue((Boolean) g.get("Ticker", "infoShown"));

        g.tap(Game.SOFT2);  // quit and start a new game: the same hint stays away
        g.choose(5);
        g.choose(0);
        g.ballOnPlunger();
        Game.sleep(3000);
        assertEquals("updateFrame", Game.screen());
        assertFalse(((boolean[][]) g.get("Ticker", "infoSeen"))[0][13]);

        // a font.pim 4 pixels wide or less is both fonts: a dialog's switch to the small font and
        // back leaves it in place
        Object font = g.get("Ticker", "fontImage");
        g.set("Ticker", "smallFont", font);
        g.set("Ticker", "savedFont", null);
        Game.call(g.type("Ticker"), "setSmallFont", true);
        Game.call(g.type("Ticker"), "setSmallFont", false);
        assertSame(font, g.get("Ticker", "fontImage"));
    }
}
