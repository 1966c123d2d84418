import static org.junit.Assert.*;

import org.junit.After;
import org.microemu.MIDletBridge;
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
        g.ballOnPlunger();
        Game.waitFor("the message over", 30000, () -> g.getInt("Ticker", "priority") == -1);
    }

    private void drain() {
        g.shoot(480, 1740, 0, 10);
        Game.waitFor("the drain", 10000, () -> g.getInt("RaceSimulator", "stage") == 5);
        g.tap(Game.SELECT);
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
        MIDletBridge.getMIDletAccess(g.midlet).pauseApp();  // the phone pauses the game: the same menu
        Game.waitFor("the pause menu again", 5000, () -> (Boolean) g.get("LevelManager", "paused"));
        g.choose(0);
        Game.waitFor("play again", 5000, () -> Game.screen().equals("updateFrame"));

        g.shoot(150, 480, -20, 0);  // player 1 lights target 8, then drains
        Game.waitFor("player 1's target", 5000, () -> g.flag(9));
        drain();
        dialogFor(1);
        // player 1 has used a ball, player 2 has all three and none of player 1's lights
        assertEquals(2, ((int[]) g.get("LevelManager", "savedLives"))[0]);
        assertEquals(3, g.getInt("RaceSimulator", "lives"));
        ballOnPlunger();
        assertFalse(g.flag(9));
        drain();
        dialogFor(0);  // player 1's light comes back with the turn
        ballOnPlunger();
        Game.waitFor("player 1's target again", 5000, () -> g.flag(9));
        assertEquals(2, g.getInt("RaceSimulator", "lives"));

        g.tap(Game.SOFT2);  // pause, then quit to the main menu
        g.choose(5);
        g.menuReady();
        assertEquals(0, g.getInt("LevelManager", "gameState"));
    }
}
