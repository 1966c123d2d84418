import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 2: the main table's rules, each reached by the ball on the table's own segments. */
public class MainTableTest {
    private Game g;

    @After
    public void stop() {
        Game.stopAll();
    }

    private int score() {
        return g.getInt("RaceSimulator", "score");
    }

    private void scores(String what, int before, int points) {
        Game.waitFor(what, 5000, () -> score() == before + points);
    }

    @Test
    public void slingshotsBumpersLanesTargetsAndPushersScoreByTheirRules() {
        g = Game.start().toMainMenu().play();
        int s = score();
        g.shoot(236, 1324, -27, 13);  // into the left slingshot's face
        scores("the slingshot", s, 130);
        s = score();
        g.shoot(330, 520, 0, -30);  // up into bumper 100
        scores("the bumper", s, 3590);
        assertEquals(1, Game.read(g.get("RaceSimulator", "table"), "rightCounter"));

        for (int lane = 0; lane < 4; lane++) {  // down through the four top lanes
            s = score();
            g.shoot(300 + 120 * lane, 120, 0, 5);
            final int lit = 13 + lane;
            Game.waitFor("lane " + lane, 5000, () -> g.flag(lit));
            if (lane == 0) {
                assertEquals(s + 530, score());
                g.tap(Game.LEFT);  // the flipper keys rotate the lit lanes
                Game.waitFor("the lanes to turn", 2000, () -> g.flag(16) && !g.flag(13));
                g.tap(Game.RIGHT);
                Game.waitFor("the lanes to turn back", 2000, () -> g.flag(13) && !g.flag(16));
            }
        }
        // all four raise the multiplier and pay 30000 more
        assertEquals(2, g.getInt("RaceSimulator", "bonusMultiplier"));
        assertTrue(g.flag(44));

        s = score();
        g.shoot(850, 530, 25, 0);  // target 12 on the divider raises the wager
        scores("a wager target", s, 3590);
        assertEquals(24000, Game.read(g.get("RaceSimulator", "table"), "wagerAmount"));

        g.shoot(480, 1277, 0, 0);  // pusher 29 kicks a ball dropping onto it back up
        Game.waitFor("the push", 2000, () -> g.getInt("RaceSimulator", "speedY") < 0);
    }
}
