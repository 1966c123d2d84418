/*
 * Checks the tables a new HighScores object holds and keeps: the bat table's defaults, which
 * scores qualify for the table chosen by the last argument, where addScore places a new score, and
 * that save, load and resetDefaults carry the tables through the record store.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The high-score tables as the game keeps them: qualifying, insertion order, RMS, defaults. */
public class HighScoresTest {
    private Game game;

    @Before
    public void start() {
        // The no-argument start deletes the file-backed record stores of earlier runs, so each
        // test begins from the defaults.
        game = Game.start();
    }

    @After
    public void stop() {
        Game.stopAll();
    }

    @Test
    public void qualifyingScoresAreInsertedInOrderSavedAndReset() {
        Object scores = game.create("HighScores");
        int[] batScores = (int[]) Game.read(scores, "batScores");
        assertArrayEquals(new int[] {10, 8, 6, 4, 2}, java.util.Arrays.copyOf(batScores, 5));
        // A score equal to the fifth entry does not qualify; one above it does.
        assertFalse((Boolean) Game.call(scores, "isHighScore", 2, 1));
        assertTrue((Boolean) Game.call(scores, "isHighScore", 3, 1));
        // 200000 equals the fifth main-table default read at the end, so it does not qualify
        // either.
        assertFalse((Boolean) Game.call(scores, "isHighScore", 200000, 0));

        Game.call(scores, "addScore", "ABC", 7, 1);
        // Traced: 7 gives 10, 8, 7, 6, 4; then 8 lands below the existing 8, giving 10, 8, 8, 7, 6
        // with XYZ at index 2.
        Game.call(scores, "addScore", "XYZ", 8, 1);
        Game.call(scores, "addScore", "TOP", 1500000, 0);
        Game.call(scores, "save");

        // A second object reads back what save wrote, so these checks test the store and not the
        // first object's arrays.
        Object loaded = game.create("HighScores");
        assertTrue((Boolean) Game.call(loaded, "load"));
        assertArrayEquals(new int[] {10, 8, 8, 7, 6}, java.util.Arrays.copyOf((int[]) Game.read(loaded, "batScores"), 5));
        String[] names = (String[]) Game.read(loaded, "batNames");
        assertEquals("XYZ", names[2]);
        assertEquals("ABC", names[3]);
        assertEquals(1500000, ((int[]) Game.read(loaded, "mainScores"))[0]);
        assertEquals("TOP", ((String[]) Game.read(loaded, "mainNames"))[0]);

        Game.call(loaded, "resetDefaults");
        Game.call(loaded, "save");
        // A fresh load shows that the reset defaults, not just the object's arrays, reached the
        // store.
        Object again = game.create("HighScores");
        assertTrue((Boolean) Game.call(again, "load"));
        assertArrayEquals(new int[] {1000000, 800000, 600000, 400000, 200000},
                java.util.Arrays.copyOf((int[]) Game.read(again, "mainScores"), 5));
    }
}
