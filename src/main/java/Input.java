/*
 * Key input: maps key codes to directions, fire and the soft keys, and keeps the held keys in
 * keyState: 1 up, 2 down, 4 left, 8 right, 16 fire, and 1 << (5 + d) for the digit key d.
 */
import javax.microedition.lcdui.Canvas;

/**
 * keyState is shared static state. keyDown and keyUp change it from key events, so it holds the
 * bits of keys pressed and not yet released.
 */
public final class Input {
    public static int keyState;
    private static Canvas canvas;

    public static void setCanvas(Canvas canvas) {
        Input.canvas = canvas;
    }

    /**
     * Answers 0, which matches none of the Canvas game actions, when no canvas is set or the code
     * is not a valid key code.
     */
    private static int gameAction(int code) {
        try {
            return canvas == null ? 0 : canvas.getGameAction(code);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * One key may set several bits: '2' is both up and digit 2, giving 1 | 1 << 7 = 129. A code
     * that is no direction, fire or digit gives 0.
     */
    private static int keyBits(int code) {
        int bits = (isUp(code) ? 1 : 0) | (isDown(code) ? 2 : 0) | (isLeft(code) ? 4 : 0) | (isRight(code) ? 8 : 0)
                | (isFire(code) ? 16 : 0);
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            bits |= 1 << (5 + code - Canvas.KEY_NUM0);
        }
        return bits;
    }

    public static void keyDown(int code) {
        keyState |= keyBits(code);
    }

    public static void keyUp(int code) {
        keyState &= ~keyBits(code);
    }

    public static boolean isUp(int code) {
        // The digit checks make 2, 8, 4, 6 and 5 act as directions and fire on any device, besides
        // whatever keys the device maps to those game actions.
        return code == Canvas.KEY_NUM2 || gameAction(code) == Canvas.UP;
    }

    public static boolean isDown(int code) {
        return code == Canvas.KEY_NUM8 || gameAction(code) == Canvas.DOWN;
    }

    public static boolean isLeft(int code) {
        return code == Canvas.KEY_NUM4 || gameAction(code) == Canvas.LEFT;
    }

    public static boolean isRight(int code) {
        return code == Canvas.KEY_NUM6 || gameAction(code) == Canvas.RIGHT;
    }

    public static boolean isFire(int code) {
        return code == Canvas.KEY_NUM5 || gameAction(code) == Canvas.FIRE;
    }

    public static boolean isSelect(int code) {
        return isLeftSoftKey(code) || isFire(code);
    }

    public static boolean isBack(int code) {
        return isRightSoftKey(code);
    }

    public static boolean isLeftSoftKey(int code) {
        return code == leftSoftCode();
    }

    public static boolean isRightSoftKey(int code) {
        return code == rightSoftCode();
    }

    /**
     * The soft keys are matched by these fixed codes only, never through game actions.
     */
    public static int leftSoftCode() {
        return -6;
    }

    public static int rightSoftCode() {
        return -7;
    }
}
