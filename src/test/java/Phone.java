/*
 * Test host: starts the real MIDlet once in this JVM under MicroEmulator's headless host, presses
 * the phone's keys through GameScreen's key handlers as a player does, and reads or sets the
 * game's static state.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    private static boolean started;

    private Phone() {
    }

    /** Starts the MIDlet once; the record stores live in memory for this JVM. */
    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader",
                    "system", "Init"});
        }
        waitFor("the game has loaded", () -> GameScreen.instance != null && get(GameScreen.class, "initDone").equals((byte) 1));
    }

    /** Brings the game to the main menu with its items shown, from the start or from any screen. */
    static void menu() {
        start();
        for (int i = 0; i < 80 && !(state() == 1 && get(Game.class, "titleSlideDone").equals(1)); i++) {
            int s = state();
            if (s == 0 || s == 11 || s == 12) {
                press(FIRE);
            } else if (s == 100) {
                press(RIGHT_SOFT);
            } else if (s == 1) {
                frames(5);
            } else if (s == 26) {
                press(FIRE);
            } else {
                press(RIGHT_SOFT);
            }
        }
        waitFor("the main menu", () -> state() == 1 && get(Game.class, "titleSlideDone").equals(1));
    }

    static int state() {
        return GameScreen.state;
    }

    /** Presses and releases a key, waiting until the game loop has taken it. */
    static void press(int key) {
        GameScreen.instance.keyPressed(key);
        waitFor("the key is taken", () -> GameScreen.lastKey == 0);
        GameScreen.instance.keyReleased(key);
        frames(2);
    }

    /** Holds a key down for a number of frames. */
    static void hold(int key, int count) {
        GameScreen.instance.keyPressed(key);
        frames(count);
        GameScreen.instance.keyReleased(key);
    }

    /** Lets about n frames of the game loop run. */
    static void frames(int n) {
        int start = (Integer) get(GameScreen.class, "paintCount");
        long end = System.currentTimeMillis() + 5000L + n * 200L;
        while ((Integer) get(GameScreen.class, "paintCount") - start < n && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }

    /** True when the top rows of the image hold a colour other than rgb. */
    static boolean hasColourBut(Image image, int rows, int rgb) {
        int width = image.getWidth();
        int[] pixels = new int[width * rows];
        image.getRGB(pixels, 0, width, 0, 0, width, rows);
        return Arrays.stream(pixels).anyMatch(pixel -> (pixel & 0xffffff) != rgb);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(String name) {
        return ((Number) get(Game.class, name)).intValue();
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method of Game by name with the given arguments (int arguments as Integer). */
    static Object call(String name, Object... args) {
        for (Method method : Game.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
