import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 5: four left ramps lead to the hole table, which plays by its rules and returns. */
public class HoleTableTest {
    private Game g;

    @After
    public void stop() {
        Game.stopAll();
    }

    private Object table() {
        return g.get("RaceSimulator", "table");
    }

    private boolean hole(int n) {
        return ((boolean[]) Game.read(table(), "holeHit"))[n];
    }

    @Test
    public void theHoleTableIsReachedPlayedAndLeftBackToTheMainTable() {
        g = Game.start().toMainMenu().play();
        for (int ramp = 0; ramp < 4; ramp++) {  // the fourth left ramp in a row sends play on
            g.shoot(300, 1000, -40, 0);
            Game.waitFor("the left ramp", 5000, () -> (Boolean) g.get("RaceSimulator", "pathRunning"));
        }
        Game.waitFor("the hole table", 30000, () -> g.getInt("GameUtil", "levelIndex") == 2);
        // the ball comes in along rail 0 from 60, 800
        Game.waitFor("the entry", 30000, () -> (Boolean) g.get("RaceSimulator", "pathRunning"));
        Game.waitFor("the ball on the table", 30000, () -> !(Boolean) g.get("RaceSimulator", "pathRunning"));

        g.shoot(500, 1130, 0, 10);  // fewer than three holes: the first drain restarts
        Game.waitFor("the restart", 5000, () -> !(Boolean) Game.read(table(), "canWarn"));
        assertNotEquals(5, g.getInt("RaceSimulator", "stage"));
        Game.waitFor("the entry again", 30000, () -> (Boolean) g.get("RaceSimulator", "pathRunning"));
        g.shoot(250, 184, 40, 0);  // the top hole of a stack stays up while the one below it stands
        Game.sleep(500);
        assertFalse(hole(0));
        g.shoot(330, 470, 0, -40);  // from below, hard enough: the front hole, then the next one up
        Game.waitFor("hole 3", 5000, () -> hole(3));
        assertEquals(1, g.getInt("RaceSimulator", "holesHit"));
        g.shoot(330, 470, 0, -45);
        Game.waitFor("hole 2", 5000, () -> hole(2));
        assertEquals(2, g.getInt("RaceSimulator", "holesHit"));

        g.shoot(900, 500, 20, 0);  // the capture hole sends the ball out at the column's exit
        Game.waitFor("the capture", 5000, () -> (Integer) Game.read(table(), "resetHole") >= 0);
        Game.waitFor("the ball sent out", 5000, () -> (Integer) Game.read(table(), "resetHole") == -1);
        assertTrue(g.getInt("RaceSimulator", "speedX") < 0);

        Game.write(table(), "meter", 30000);
        g.shoot(200, 550, -20, 0);  // the return lane runs rail 0 and lowers the meter
        Game.waitFor("the return lane", 5000, () -> (Boolean) g.get("RaceSimulator", "pathRunning"));
        assertTrue((Integer) Game.read(table(), "meter") < 25000);

        Game.write(table(), "meter", 74900);  // the meter runs out: the table closes
        Game.waitFor("the time-out", 30000, () -> g.getInt("RaceSimulator", "stage") == 4);
        g.shoot(500, 1130, 0, 10);
        Game.waitFor("the end sequence", 10000, () -> g.getInt("RaceSimulator", "stage") == 5);
        assertEquals(g.getInt("RaceSimulator", "holesHit"), ((int[]) g.get("LevelManager", "savedHolesHit"))[0]);
        g.tap(Game.SELECT);
        Game.waitFor("the main table", 30000, () -> g.getInt("GameUtil", "levelIndex") == 0
                && Game.screen().equals("updateFrame"));
        assertEquals(3, g.getInt("RaceSimulator", "lives"));
    }
}
