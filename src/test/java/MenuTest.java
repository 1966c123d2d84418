import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 3, 6, 7, 8 and 10 from the menus: players, practice locks, tables, help, about, reset. */
public class MenuTest {
    private Game g;

    @After
    public void stop() {
        Game.stopAll();
    }

    private void pages(String screen, int count) {
        for (int i = 0; i < count; i++) {
            Game.waitFor("page " + i, 5000, () -> Game.screen().equals(screen)
                    && Game.stack().contains("PinballCanvas.waitForKeyState"));
            g.tap(Game.SELECT);
        }
    }

    private String topName() {
        Object scores = g.create("HighScores");
        Game.call(scores, "load");
        return ((String[]) Game.read(scores, "mainNames"))[0];
    }

    @Test
    public void everyMenuItemLeadsWhereItSays() {
        g = Game.start().toMainMenu();
        Object canvas = g.canvas();

        g.choose(2);  // practice: both tables locked, each shows its hint
        g.menuReady();
        assertEquals(1, Game.read(canvas, "hintType"));
        g.tap(Game.DOWN);
        assertEquals(2, Game.read(canvas, "hintType"));
        g.tap(Game.SELECT);  // a locked table does not start
        g.choose(0);
        assertEquals(0, g.getInt("LevelManager", "gameState"));
        g.choose(2);  // back

        g.choose(3);  // high scores: three tables, a page each
        pages("showHighScores", 3);
        g.choose(5);  // about
        pages("runMenu", 1);
        g.choose(4);  // options, then help: two pages
        g.choose(4);
        pages("runMenu", 2);

        Object scores = g.create("HighScores");
        Game.call(scores, "addScore", "ZZZ", 5000000, 0);
        Game.call(scores, "save");
        g.choose(5);  // reset high scores? no
        g.choose(0);
        assertEquals("ZZZ", topName());
        g.choose(5);  // yes
        g.choose(1);
        Game.waitFor("the reset", 5000, () -> !"ZZZ".equals(topName()));
        assertEquals(1000000, ((int[]) Game.read(g.create("HighScores"), "mainScores"))[0]);
        g.choose(6);  // back

        g.choose(1);  // players: 4
        g.choose(2);
        Game.waitFor("a four-player game", 30000, () -> Game.screen().equals("showDialog"));
        assertEquals(4, g.getInt("LevelManager", "playerCount"));
    }
}
