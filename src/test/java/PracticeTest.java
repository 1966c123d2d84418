/*
 * Seeds two stored high scores and saves them before the main menu, so the practice menu (item 2)
 * is usable, then plays the bat stage and the hole table on their own. Each run drains to its end
 * screens and high-score page and must come back to the main menu with gameState 0; the hole run
 * then reloads the stored scores to check its entry.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 6: once unlocked by the high scores, the practice menu starts each sub-table alone. */
public class PracticeTest {
    private Game g;

    @After
    public void stop() {
        Game.stopAll();
    }

    /**
     * The wait ends on either condition, so this can return when only the table's firstHit flag
     * clears, before the end screens.
     */
    private void drain(int y) {
        g.shoot(500, y, 0, 10);
        Game.waitFor("a drain", 10000, () -> g.getInt("RaceSimulator", "stage") == 5
                || !(Boolean) Game.read(g.get("RaceSimulator", "table"), "firstHit"));
    }

    @Test
    public void unlockedSubTablesPlayAloneRecordTheirScoresAndReturnToTheMenu() {
        g = Game.start();
        Object stored = g.create("HighScores");
        Game.call(stored, "addScore", "BAT", 35, 1);  // bat-hit best above 29
        Game.call(stored, "addScore", "TOP", 12000000, 0);  // main table best above 9,999,999
        Game.call(stored, "save");
        g.toMainMenu();
        g.set("Ticker", "infoShown", true);
        g.choose(2);
        g.menuReady();
        assertEquals(0, Game.read(g.canvas(), "hintType"));

        g.choose(0);  // the bat stage alone: a restart, then its own end screens
        Game.waitFor("the bat stage", 30000, () -> g.getInt("GameUtil", "levelIndex") == 1);
        assertEquals(2, g.getInt("LevelManager", "gameState"));
        drain(990);
        // Because drain can return on firstHit alone, a second shot from the same point is what
        // reaches stage 5 here.
        g.shoot(500, 990, 0, 10);
        Game.waitFor("the end screens", 10000, () -> g.getInt("RaceSimulator", "stage") == 5);
        g.tap(Game.SELECT);
        Game.waitFor("its high-score page", 10000, () -> Game.screen().equals("showHighScores"));
        g.tap(Game.SELECT);
        g.menuReady();
        assertEquals(0, g.getInt("LevelManager", "gameState"));

        g.choose(1);  // the hole table alone: three holes qualify for its table
        Game.waitFor("the hole table", 30000, () -> g.getInt("GameUtil", "levelIndex") == 2);
        for (int hole = 3; hole > 0; hole--) {
            g.shoot(330, 470, 0, -50);
            // The lambda needs an effectively final copy of the loop counter; holes 3, 2 and 1 are
            // waited for in turn.
            final int n = hole;
            Game.waitFor("hole " + hole, 5000, () -> ((boolean[]) Game.read(g.get("RaceSimulator", "table"), "holeHit"))[n]);
        }
        g.shoot(500, 1130, 0, 10);
        Game.waitFor("the end screens", 10000, () -> g.getInt("RaceSimulator", "stage") == 5);
        g.tap(Game.SELECT);
        Game.waitFor("the name entry", 10000, () -> Game.screen().equals("enterName"));
        for (int i = 0; i < 4; i++) {
            g.tap(Game.SELECT);  // A, A, A, then the cursor sits on '$'
        }
        Game.waitFor("its high-score page", 10000, () -> Game.screen().equals("showHighScores"));
        g.tap(Game.SELECT);
        g.menuReady();
        // A fresh object loaded from storage shows what the name entry saved, not what the running
        // game holds.
        Object scores = g.create("HighScores");
        Game.call(scores, "load");
        // Three holes give a score of 3, expected at index 4 with the name built by the four taps.
        assertEquals(3, ((int[]) Game.read(scores, "holeScores"))[4]);
        assertEquals("AAA", ((String[]) Game.read(scores, "holeNames"))[4]);
    }
}
