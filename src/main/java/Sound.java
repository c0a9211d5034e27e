/*
 * Vibration: vibrateFor vibrates the phone for the given time unless vibration is switched off.
 */
import javax.microedition.lcdui.Display;

public final class Sound {
    private static Display display;
    private static boolean off;

    public Sound(Display display) {
        Sound.display = display;
    }

    /** True switches vibration off, as GameScreen passes its vibrateOff setting. */
    public static void setVibrationOff(boolean off) {
        Sound.off = off;
    }

    public static void vibrateFor(int ms) {
        if (!off && display != null) {
            display.vibrate(ms);
        }
    }
}
