import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 2 and 7: a one-player game on the main table from launch to game over, then the initials
 * of a qualifying score and the high-score tables.
 */
public class GameTest {
    private Game g;

    @After
    public void stop() {
        Game.stopAll();
    }

    private int flipper(int n) {
        return (Integer) Game.read(((Object[]) g.get("RaceSimulator", "flippers"))[n], "frame");
    }

    private int y() {
        return g.getInt("RaceSimulator", "posY") >> 16;
    }

    /** Waits for the ball resting on the plunger with the ticker's message over. */
    private void ballOnPlunger() {
        g.ballOnPlunger();
        Game.waitFor("the ball at rest", 30000, () -> (y() == 1499 || y() == 1500)
                && g.getInt("Ticker", "priority") == -1);
    }

    @Test
    public void threeBallsFromLaunchToGameOverThenInitialsAndTables() {
        g = Game.start().toMainMenu();
        g.set("Ticker", "infoShown", true);  // no hint dialogs here: HintTest has them
        g.choose(0);
        ballOnPlunger();

        // Left raises flipper 0, Right flippers 1 and 2; each falls back on release
        g.down(Game.LEFT);
        Game.waitFor("the left flipper up", 2000, () -> flipper(0) == 19);
        assertEquals(0, flipper(2));
        g.up(Game.LEFT);
        Game.waitFor("the left flipper down", 2000, () -> flipper(0) == 0);
        g.down(Game.RIGHT);
        Game.waitFor("the right flippers up", 2000, () -> flipper(1) == 19 && flipper(2) == 19);
        g.up(Game.RIGHT);

        for (int ball = 1; ball <= 3; ball++) {
            ballOnPlunger();
            assertEquals(4 - ball, g.getInt("RaceSimulator", "lives"));
            g.hold(Game.DOWN, 700);
            Game.waitFor("the launch", 5000, () -> y() < 1200);
            // two nudges within a second tilt the table: the flippers die until the ball drains
            g.tap(Game.UP);
            g.tap(Game.UP);
            assertEquals(4, g.getInt("RaceSimulator", "stage"));
            if (ball == 3) {
                g.set("RaceSimulator", "score", 1500000);  // the best score yet, for the last ball
            }
            Game.waitFor("the drain and its tally", 60000, () -> g.getInt("RaceSimulator", "stage") == 5);
            g.tap(Game.SELECT);  // skips the tally
        }

        // game over: initials for the score, typed on the keyboard of line 83, '$' ends
        Game.waitFor("the name entry", 20000, () -> Game.screen().equals("enterName"));
        g.tap(Game.SELECT);
        g.tap(Game.RIGHT);
        g.tap(Game.SELECT);
        g.tap(Game.RIGHT);
        g.tap(Game.SELECT);
        g.tap(Game.SELECT);
        for (int page = 0; page < 3; page++) {
            Game.waitFor("a high-score page", 5000, () -> Game.screen().equals("showHighScores"));
            g.tap(Game.SELECT);
        }
        g.menuReady();
        assertEquals(0, g.getInt("LevelManager", "gameState"));
        Object scores = g.create("HighScores");
        assertTrue((Boolean) Game.call(scores, "load"));
        assertEquals("ABC", ((String[]) Game.read(scores, "mainNames"))[0]);
        assertTrue(((int[]) Game.read(scores, "mainScores"))[0] >= 1500000);
    }
}
