/*
 * Application entry point. The first startApp builds the canvas, shows it, hands the display to
 * GameUtil and the canvas to RaceSimulator, then starts the game; pauseApp raises the game's pause
 * state, and an EXIT command ends the application.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class PinballMIDlet extends MIDlet implements CommandListener
{
    private PinballCanvas canvas;

    public void startApp()
    {
        // Later startApp calls, such as resuming after a pause, find the canvas and do nothing. If
        // the constructor throws IOException, canvas stays null and the next call tries again.
        if(canvas == null)
        {
            try
            {
                canvas = new PinballCanvas();
                Display display = Display.getDisplay(this);
                display.setCurrent(canvas);
                GameUtil.setDisplay(display);
                RaceSimulator.canvas = canvas;
                System.gc();
                canvas.startGame(this);
            }
            catch(IOException ioexception) {}
        }
    }

    public void pauseApp()
    {
        LevelManager.paused = true;
        PinballCanvas.pauseTicks = 10;
    }

    public void destroyApp(boolean flag) {}

    public void commandAction(Command command, Displayable displayable)
    {
        if(command.getCommandType() == Command.EXIT)
            quit();
    }

    public void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
