import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 2: stages 1 to 3, their timers, the tally's bonus times the multiplier, the extra ball. */
public class StagesTest {
    private Game g;

    @After
    public void stop() {
        Game.stopAll();
    }

    private int stage() {
        return g.getInt("RaceSimulator", "stage");
    }

    private int score() {
        return g.getInt("RaceSimulator", "score");
    }

    @Test
    public void stagesRunAndEndTheTallyPaysAndTheExtraBallComes() {
        g = Game.start().toMainMenu().play();
        for (int lamp = 0; lamp < 4; lamp++) {  // four lamps start stage 2
            g.shoot(330 + 100 * lamp, 1100, 0, 5);
            final int n = lamp;
            Game.waitFor("lamp " + lamp, 5000, () -> n == 3 ? stage() == 2 : g.flag(32 + n));
        }
        // park the ball on the raised left flipper until the stage's 20 seconds are over
        g.down(Game.LEFT);
        g.shoot(360, 1500, 0, 0);
        Game.waitFor("the end of stage 2", 30000, () -> stage() == 0);
        g.up(Game.LEFT);

        for (int ramp = 0; ramp < 4; ramp++) {  // four right ramps start stage 1
            g.shoot(780, 1100, 30, -30);
            Game.waitFor("the right ramp", 5000, () -> (Boolean) g.get("RaceSimulator", "pathRunning"));
        }
        assertEquals(1, stage());
        int s = score();
        g.shoot(330, 520, 0, -30);  // a bumper counts down stage 1's hits
        Game.waitFor("a stage 1 hit", 5000, () -> score() == s + 3590);
        assertEquals(9, Game.read(g.get("RaceSimulator", "table"), "spinsLeft"));

        g.set("RaceSimulator", "score", 1999000);  // the next hit passes 2,000,000: extra ball
        g.shoot(330, 520, 0, -30);
        Game.waitFor("the extra ball", 5000, () -> g.flag(36));

        // both sub-tables' flags lit arm stage 3 at the saucer
        boolean[][] grid = (boolean[][]) g.get("GameUtil", "flagGrid");
        grid[0][7] = true;
        grid[0][8] = true;
        int bonus = g.getInt("RaceSimulator", "bonus");
        int multiplier = g.getInt("RaceSimulator", "bonusMultiplier");
        int before = score();
        g.shoot(480, 1740, 0, 10);  // drain: the tally pays bonus times multiplier, then shoot again
        Game.waitFor("the tally", 5000, () -> stage() == 5);
        g.tap(Game.SELECT);
        Game.waitFor("the same ball again", 10000, () -> stage() == 0 && g.getInt("RaceSimulator", "posX") >> 16 == 960);
        assertEquals(before + multiplier * bonus, score());
        assertEquals(3, g.getInt("RaceSimulator", "lives"));

        Game.waitFor("stage 3 armed", 5000, () -> g.flag(45));
        g.shoot(850, 440, 20, 0);  // the saucer
        Game.waitFor("stage 3", 5000, () -> stage() == 3);
        int wager = (Integer) Game.read(g.get("RaceSimulator", "table"), "wagerAmount");
        int s3 = score();
        g.shoot(236, 1324, -27, 13);  // in stage 3 a slingshot pays the wager
        Game.waitFor("the wager", 5000, () -> score() == s3 + 130 + wager);
    }
}
