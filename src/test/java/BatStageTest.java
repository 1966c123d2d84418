import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 4: the four targets light the saucer, the saucer the entrance, and the bat stage plays and returns. */
public class BatStageTest {
    private Game g;

    @After
    public void stop() {
        Game.stopAll();
    }

    private Object stage() {
        return g.get("RaceSimulator", "table");
    }

    private int progress() {
        return (Integer) Game.read(stage(), "progress");
    }

    /** A shot at a charging target or bumper, which adds its share up to the full 100. */
    private void charge(int x, int y, int speedX, int share) {
        int before = progress();
        if (before < 100) {
            g.shoot(x, y, speedX, 0);
            Game.waitFor("a charge", 5000, () -> progress() >= Math.min(100, before + share));
        }
    }

    @Test
    public void theBatStageIsReachedPlayedAndLeftBackToTheMainTable() {
        g = Game.start().toMainMenu().play();
        g.shoot(300, 120, 0, 5);  // a lit lane, to come back after the visit
        Game.waitFor("a lane", 5000, () -> g.flag(13));
        for (int target = 0; target < 4; target++) {  // targets 8 to 11 on the left wall
            g.shoot(150, 480 + 80 * target, -20, 0);
            final int n = target;
            Game.waitFor("target " + target, 5000, () -> g.flag(9 + n) || n == 3 && g.flag(45));
        }
        g.shoot(850, 440, 20, 0);  // the saucer pays the stage reward: the entrance opens
        Game.waitFor("the entrance lit", 5000, () -> (Boolean) Game.read(stage(), "bonusReady"));
        int score = g.getInt("RaceSimulator", "score");
        g.shoot(220, 1000, 0, 5);  // through the entrance
        Game.waitFor("the bat stage", 30000, () -> g.getInt("GameUtil", "levelIndex") == 1);
        // button 13 has no timer entry on this table: stopping it stops nothing
        Game.call(g.canvas(), "setButtonState", 13, -1);

        // under three hits the first drain gives a restart; the ball low on the table has armed
        // the first wave, which flies once the ball is back up after two seconds
        g.shoot(500, 990, 0, 10);
        Game.waitFor("the restart", 5000, () -> !(Boolean) Game.read(stage(), "firstHit"));
        assertNotEquals(5, g.getInt("RaceSimulator", "stage"));
        Game.waitFor("bats", 20000, () -> ((int[]) Game.read(stage(), "targetX"))[0] > 0
                && (Boolean) g.get("RaceSimulator", "ballInPlay"));
        int[] bx = (int[]) Game.read(stage(), "targetX");
        int[] by = (int[]) Game.read(stage(), "targetY");
        int s = g.getInt("RaceSimulator", "score");
        g.shoot(bx[0] >> 16, by[0] >> 16, 30, 0);  // a fast ball splats a bat: 1370 a bat in the wave
        Game.waitFor("a splat", 5000, () -> g.getInt("RaceSimulator", "batHits") == 1);
        assertEquals(s + 3 * 1370, g.getInt("RaceSimulator", "score"));

        charge(150, 450, -20, 60);  // the charge target, then the bumpers: a full charge
        charge(260, 290, 30, 30);
        charge(740, 290, -30, 30);
        assertEquals(100, Game.read(stage(), "progress"));
        // the banner's lightning splats the bats still flying
        Game.waitFor("the intro banner", 10000, () -> (Boolean) Game.read(stage(), "inIntro"));
        Game.waitFor("the end of the banner", 10000, () -> !(Boolean) Game.read(stage(), "inIntro"));
        assertTrue(g.getInt("RaceSimulator", "batHits") > 1);

        g.shoot(900, 450, 20, 0);  // the ramp runs rail 0
        Game.waitFor("the ramp", 5000, () -> (Boolean) g.get("RaceSimulator", "pathRunning"));

        g.shoot(500, 990, 0, 10);  // the next drain ends the stage
        Game.waitFor("the end sequence", 5000, () -> g.getInt("RaceSimulator", "stage") == 5);
        assertEquals(g.getInt("RaceSimulator", "batHits"), ((int[]) g.get("LevelManager", "savedBatHits"))[0]);
        g.tap(Game.SELECT);
        Game.waitFor("the main table", 30000, () -> g.getInt("GameUtil", "levelIndex") == 0
                && Game.screen().equals("updateFrame"));
        Game.waitFor("the lit lane back", 5000, () -> g.flag(13));
        assertTrue(g.getInt("RaceSimulator", "score") > score);
        assertEquals(3, g.getInt("RaceSimulator", "lives"));
    }
}
