/*
 * Bridges the MIDlet lifecycle to the game loop: startApp builds and starts the loop once,
 * pauseApp sets both pause flags, stops MIDI and clears keys, and destroyApp clears the display
 * and drops the loop.
 */
package base;

import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
    static MainMidlet instance;
    private static GameLoop game;

    public MainMidlet()
    {
        instance = this;
    }

    @Override
    protected final void destroyApp()
    {
        com.device.ui.lcd.Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        game = null;
    }

    @Override
    protected final void pauseApp()
    {
        GameLoop.paused = true;
        GameLoop.awaitingResume = true;
        GameScreen2.stopMidi();
        GameScreen2.clearKeys();
    }

    @Override
    protected final void startApp()
    {
        // game is null only before the first start or after destroyApp, so a resume after a pause
        // reuses the running thread and just clears paused.
        if(game == null)
        {
            game = new GameLoop();
            com.device.ui.lcd.Display.getDisplay(this).setCurrent(GameLoop.engine);
            (new Thread(game)).start();
        }
        GameLoop.paused = false;
    }
}
