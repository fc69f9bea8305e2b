/*
 * Shows a single GameMain canvas and runs its loop on a thread of its own; pausing and destroying
 * do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the battle screen and sets its loop going.
 */
public final class BattleMIDlet extends MIDlet {
    protected void startApp() {
        // The GameMain constructor sets instance, so a later startApp starts no second canvas or
        // loop.
        if (GameMain.instance == null) {
            GameMain game = new GameMain();
            Display.getDisplay(this).setCurrent(game);
            game.thread = new Thread(game);
            game.thread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
