/*
 * The MIDlet that the phone starts (MIDlet-1 in the manifest). The first startApp creates the
 * game canvas, whose thread runs the game; GameScreen.run calls destroyApp when its loop ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Init extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this, Display.getDisplay(this));
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
