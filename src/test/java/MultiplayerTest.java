import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 3 and 11: turns pass with the "player N" dialog; F2 pauses, continue or quit. */
public class MultiplayerTest {
    private Game g;

    @After
    public void stop() {
        Game.stopAll();
    }

    private void dialogFor(int player) {
        Game.waitFor("the dialog of player " + player, 60000, () -> Game.screen().equals("showDialog")
                && g.getInt("LevelManager", "currentPlayer") == player);
        g.tap(Game.SELECT);
    }

    private void ballOnPlunger() {
        Game.waitFor("the ball on the plunger", 30000, () -> Game.screen().equals("updateFrame")
                && (g.getInt("RaceSimulator", "posX") >> 16) == 960 && (Boolean) g.get("RaceSimulator", "raceStarted")
                && g.getInt("Ticker", "priority") == -1);
    }

    @Test
    public void turnsPassBetweenPlayersAndThePauseMenuContinuesOrQuits() {
        g = Game.start().toMainMenu();
        g.set("Ticker", "infoShown", true);
        g.choose(1);  // players: 2
        g.choose(0);
        dialogFor(0);
        ballOnPlunger();

        g.tap(Game.SOFT2);  // pause, then continue
        Game.waitFor("the pause menu", 5000, () -> (Boolean) g.get("LevelManager", "paused"));
        g.choose(0);
        Game.waitFor("play again", 5000, () -> Game.screen().equals("updateFrame"));
        assertFalse((Boolean) g.get("LevelManager", "paused"));

        g.hold(Game.DOWN, 700);
        Game.waitFor("the launch", 5000, () -> (g.getInt("RaceSimulator", "posY") >> 16) < 1200);
        g.tap(Game.UP);
        g.tap(Game.UP);
        Game.waitFor("the drain", 60000, () -> g.getInt("RaceSimulator", "raceState") == 5);
        g.tap(Game.SELECT);
        dialogFor(1);
        // player 1 has used a ball, player 2 has all three
        assertEquals(2, ((int[]) g.get("LevelManager", "savedLives"))[0]);
        assertEquals(3, g.getInt("RaceSimulator", "targetX"));

        ballOnPlunger();
        g.tap(Game.SOFT2);  // pause, then quit to the main menu
        g.choose(5);
        g.menuReady();
        assertEquals(0, g.getInt("LevelManager", "gameState"));
    }
}
