/*
 * Runs a MIDP game canvas with a worker thread started by the constructor. That thread loads
 * resources while the splash screen shows a progress bar, then loops: it handles at most one key,
 * updates the game and paints a frame, pacing each pass to a frame delay. The integer `state`
 * picks which screen `paint` and `handleInput` route to. `setState` changes screens, records
 * `prevState` and `savedChoice` for going back, and rebuilds the soft-key labels. The menu, game
 * and help screens are handed to `Game`; splash, intro pictures, language list, name entry, score
 * table, gallery and link pages are drawn here. Settings persist in the "Cfg" record through
 * `loadSettings` and `saveSettings`.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas
        implements Runnable, CommandListener {

    /**
     * State that was left by the last real screen change, or -1 before the first one. Screens that
     * go back call `setState(prevState)`.
     */
    private static int prevState = -1;

    /**
     * Buffer graphics of the frame being built. `drawHelp` takes no argument and paints through
     * this.
     */
    private static Graphics currentGraphics;

    public static Init midlet;

    /**
     * Most recent nonzero key code from `keyPressed`. `handleInput` takes it and resets it to 0,
     * so each frame handles one key and a newer press overwrites an unhandled one.
     */
    public static int lastKey;

    public static GameScreen instance;

    public static Thread gameThread;

    public static Font smallFont;

    public static Font labelFont;

    public static ScoreStore scores;

    public static Sound sound;

    public static MusicPlayer music;

    public static Strings strings;

    /**
     * Scrolling text panel for the link pages. It is filled when `setState` enters state 46 or 49
     * and advanced by `tickAd`.
     */
    public static GameData adPanel;

    /**
     * Number of gallery pictures found by `Draw.countImages` in `loadResources`.
     */
    public static int galleryCount;

    private static Image footerImage;

    /**
     * Set when the "gmg-enabled" property is not exactly "true", or when no alternative text,
     * alternative image or URL property exists. `moveSelection` then skips menu entry 46.
     */
    public static boolean noAds;

    private static String altText;

    private static String altImage;

    private static long adStartTime;

    private static long lastAdTick;

    private static String adUrl;

    private static String adText;

    private static String adImageName;

    /**
     * True when the "gmg-url" property is missing. State 46 then shows the alternative content,
     * and `adItems` stays null.
     */
    private static boolean noUrl;

    /**
     * Option list for state 46, built only when a URL exists. The cursor `menuChoice` indexes it.
     */
    private static byte[] adItems;

    private static Image adImg;

    public Display display;

    public static int width;

    public static int height;

    /**
     * Target milliseconds per pass of the main loop. It starts at 80 and is replaced by
     * `Game.frameDelay` when the game or gallery runs.
     */
    private static int frameDelay;

    private static int paintCount;

    /**
     * Loading percentage shown by the splash bar, kept in 0..100. `setProgress` only lets it grow.
     */
    private static int loadProgress;

    /**
     * Sixteen grey levels rising to white and falling back. Screens step an index through it each
     * frame to make text and arrows pulse.
     */
    public static final int[] palette;

    public static StringBuffer textBuf;

    /**
     * Position of the chosen language in `Strings.list()`. It is stored in the settings record.
     */
    public static int languageIndex;

    private static int lastLanguageIndex;

    /**
     * Top of the language list during a full redraw. Afterwards it holds the y of the selected
     * row, which is repainted every frame.
     */
    private static int languageListY;

    /**
     * Gap between language rows. -1 means it has not been computed yet, and it is computed only
     * once.
     */
    private static int languageSpacing;

    /**
     * `moveSelection` reads this array at the cursor index to skip entry 46 when ads are off.
     */
    public static byte[] menuItems;

    public static int menuMusicId;

    public static int menuOffsetX;

    public static int menuOffsetY;

    /**
     * Cursor index into the current item array. It starts at 2.
     */
    public static int menuChoice;

    /**
     * Menu cursor saved when a screen is left, restored when returning to the menu.
     */
    public static int savedChoice;

    private static int menuLayer;

    private static String selectedLanguageName;

    private static String menuLabel;

    private static String okLabel;

    private static String cancelLabel;

    public static Command leftCommand;

    public static Command rightCommand;

    /**
     * When nonzero, `updateLabels` leaves out the right "menu" label on screens 2, 3, 4, 22 and
     * 25. `setState` resets it to 0.
     */
    private static byte menuConfirm;

    private static String leftLabelText;

    private static String rightLabelText;

    /**
     * Left soft-key label rectangle, anchored to the bottom-left corner by `setLabel`. The
     * right-label fields below are anchored to the bottom-right corner.
     */
    public static int leftLabelX;

    public static int leftLabelY;

    public static int leftLabelW;

    public static int leftLabelH;

    public static int rightLabelX;

    public static int rightLabelY;

    public static int rightLabelW;

    public static int rightLabelH;

    public static Image leftLabelImage;

    public static Image rightLabelImage;

    public static Image menuButton;

    public static Image okButton;

    public static Image backButton;

    /**
     * Height of `labelFont`, measured in `finishSplash` and used as the height of text labels.
     */
    private static int textHeight;

    /**
     * Width of a space in `labelFont`. `setLabel` adds it to a text label's width as padding.
     */
    private static int spaceWidth;

    /**
     * Time of the first key press on screens 2, 3, 22 or 25. 0 means the labels stay fully shown;
     * otherwise `drawLabel` slides them away.
     */
    private static long labelTimerStart;

    /**
     * Pixels the labels have slid down. -1 hides them until `setLabel` or `setState` resets it to
     * 0.
     */
    private static int labelSlide;

    public static int state;

    public static byte paused;

    /**
     * Becomes 1 at the end of `loadResources`. `splashKey` only leaves the splash after that, and
     * a second `loadResources` call does nothing.
     */
    private static byte initDone;

    /**
     * 1 while `paint` builds a frame. Re-entrant paints only show the buffer, `handleInput` skips
     * keys, and `pause` defers its switch through `pausePending`.
     */
    private static byte painting;

    public static byte soundOff;

    public static int currentTrack;

    public static byte vibrateOff;

    public static byte hasSaved;

    private static byte hasSettings;

    /**
     * Starts true so that paints before loading only show the buffer. `handleInput` also holds it
     * true while a key is being handled.
     */
    public static boolean inputBusy;

    /**
     * When set, a screen repaints its whole background. Otherwise most screens redraw only their
     * animated region under a narrower clip.
     */
    public static boolean needsRedraw;

    private static Graphics bufferGraphics;

    /**
     * Set to 1 to end the main loop. It also makes later `paint` calls return at once.
     */
    private static byte exitFlag;

    /**
     * Set by `pause` when it is called while a frame is painting. `paint` performs the switch to
     * the menu after it flushes that frame.
     */
    public static byte pausePending;

    private static Image splashPicture;

    private static Image loadingBar;

    /**
     * Time loading finished. `drawSplash` leaves the splash one second later.
     */
    private static long splashStart;

    private static Image introImage;

    /**
     * Start time of the current intro picture. 0 restarts its timing on the next frame; 1 makes it
     * expire at once.
     */
    private static long introTimer;

    /**
     * Number in the name of the intro image last loaded. It starts at 2, so /ide2, /ide3 and /ide4
     * are shown in turn.
     */
    private static int introIndex;

    public static int highScoreMusicId;

    public static Font listFont;

    private static Image bgImage;

    private static String listTitle;

    /**
     * Formatted score rows, built on the first `drawScores` frame. `scoresKey` sets it back to
     * null so the next visit rebuilds it from the store.
     */
    private static StringBuffer[] listRows;

    private static int titleX;

    private static int titleY;

    private static int scorePaletteIndex;

    private static int listWidth;

    private static int listHeight;

    /**
     * Vertical offset of the list inside its area. It starts at `listAreaH`, so the list scrolls
     * in from the bottom.
     */
    private static int scrollPos;

    /**
     * Scroll direction: 0 moves the list up, 1 moves it down. XOR with 1 flips it at each end.
     */
    private static int scrollDirection;

    private static int rowHeight;

    private static int listX;

    private static int listY;

    private static int listAreaH;

    private static int rowTextLen;

    private static int charWidthDiff;

    /**
     * Digit count of the first score in the table. Later scores are left-padded with spaces to
     * this width.
     */
    private static int valueColWidth;

    /**
     * Set by `nameEntryKey` on fire or select. The next `drawNameEntry` frame stores the entry.
     */
    private static byte submitFlag;

    /**
     * Letters offered for the name. null makes `drawNameEntry` reload its texts and recompute the
     * layout.
     */
    private static String charSet;

    private static String namePrompt;

    private static String rankLabel;

    public static String playerName;

    private static Font entryFont;

    /**
     * Zero-based row drawn with extra red, set to the rank minus one of the name just entered.
     */
    public static int highlightedScore;

    private static int promptX;

    private static int rankX;

    private static int promptY;

    private static int rankY;

    private static int lastScore;

    /**
     * Selected letter of the name, kept in 0..5.
     */
    private static int cursorIndex;

    /**
     * Position of the selected letter within `charSet`, used to cycle it left or right.
     */
    private static int charIndex;

    /**
     * The six name letters, allocated in the constructor.
     */
    private static char[] nameChars;

    private static int charWidth;

    private static int charHeight;

    private static int charGap;

    private static int nameX;

    private static int nameY;

    private static int cursorSize;

    /**
     * Distance of the cursor arrows from the letter. It cycles from 2 up to `cursorSize / 4 + 2`
     * to make the arrows bob.
     */
    private static int cursorBob;

    /**
     * 1 asks the next screen that paints to start its music. That screen clears it.
     */
    public static byte playMusicPending;

    public static byte menuMoved;

    private static int paletteIndex;

    /**
     * One bit per unlocked picture: picture `id` sets bit `2 << id`. 0 means nothing is unlocked.
     * The mask is stored in the settings record.
     */
    private static int galleryMask;

    /**
     * Index of the picture shown in the gallery, or -1 before the first step.
     */
    private static int galleryIndex;

    private static Image galleryImage;

    private static int galleryH;

    private static int galleryW;

    /**
     * 1 means the picture, its frames and its arrows must be drawn on the next frame.
     */
    private static byte galleryDirty;

    private static byte galleryBorder;

    private static int arrowWidth;

    /**
     * Animation offset of the arrows in `drawArrows`, kept in 0..`arrowWidth`-1.
     */
    private static int scrollPixel;

    /**
     * X at which centred text starts. `drawArrows` computes it when `measure` is 1 and reuses it
     * on calls with `measure` 0.
     */
    private static int textStartX;

    private static int arrowPaletteIndex;

    /**
     * Set inside `setState`: 1 starts or enters the game, 2 also calls `Game.resumeGame`. It is
     * acted on after the new labels are set.
     */
    private static int pendingAction;

    private static byte newGamePending;

    /**
     * Animation data for `drawTiles`. `enterMenu` loads it and `releaseMenuResources` drops it.
     */
    private static byte[] galleryBytes;

    /**
     * Animation frame of the gallery picture, counting 0..7. It is reset to 0 when the picture
     * changes.
     */
    private static int galleryAnim;

    /**
     * Pose passed to `drawTiles`. It steps through 0..4 each time the picture changes.
     */
    private static int galleryPose;

    static {
        new Random();
        lastKey = 0;
        frameDelay = 80;
        paintCount = 0;
        palette = new int[] {
                0x202020, 0x404040, 0x606060, 0x808080, 0xa0a0a0, 0xc0c0c0, 0xe0e0e0, 0xf0f0f0,
                0xffffff, 0xf0f0f0, 0xe0e0e0, 0xc0c0c0, 0xa0a0a0, 0x808080, 0x606060, 0x404040
        };
        languageSpacing = -1;
        menuMusicId = -1;
        menuChoice = 2;
        okLabel = "Ok";
        menuConfirm = 0;
        state = 0;
        inputBusy = true;
        needsRedraw = true;
        highScoreMusicId = -1;
        scrollPos = -1;
        playerName = "Vulvax";
        highlightedScore = -1;
        menuMoved = 1;
        scrollPixel = 0;
    }

    /**
     * Sets `instance` and loads the splash and loading-bar images before the thread starts,
     * because `run` and its progress repaints use both. Making the canvas current before the
     * thread starts lets its repaint requests reach the screen.
     */
    public GameScreen(Init init, Display display) {
        super(false);
        setFullScreenMode(true);
        instance = this;
        splashPicture = Draw.loadImage("/ide0.png");
        loadingBar = Draw.loadImage("/ide1.png");
        Draw.setCanvas(this);
        Input.setCanvas(this);
        midlet = init;
        this.display = display;
        this.display.setCurrent(this);
        nameChars = new char[6];
        System.gc();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Pauses a running game when the canvas is hidden, then clears held keys and stops music.
     * Resetting `introTimer` restarts the timing of the current intro picture. `playMusicPending`
     * is cleared so nothing starts playing while the canvas is hidden.
     */
    public final void hideNotify() {
        int nextState = -1;
        needsRedraw = true;
        if (state == 2 && paused == 0) {
            nextState = pause();
            playMusicPending = 0;
        }
        Input.keyState = 0;
        stopMusic();
        introTimer = 0L;
        if (nextState != -1) {
            setState(nextState);
        }
    }

    /**
     * Asks the current screen to restart its music and clears held keys. If the game is showing,
     * `pause` does nothing when it is already paused, so calling it again is harmless.
     */
    public final void showNotify() {
        int nextState = -1;
        needsRedraw = true;
        introTimer = 0L;
        if (state == 2) {
            nextState = pause();
        }
        playMusicPending = 1;
        Input.keyState = 0;
        if (nextState != -1) {
            setState(nextState);
        }
    }

    /**
     * Builds a frame in the offscreen buffer for the current state, draws the soft-key labels on
     * top and flushes the buffer. The run loop calls it directly each pass; system repaints also
     * reach it.
     */
    public final void paint(Graphics g) {
        paintCount++;
        boolean drawn = true;

        if (exitFlag == 1) {
            painting = 0;
            return;
        }

        if (painting == 1 || inputBusy) {
            // flushGraphics repaints through here on the host: show the drawn buffer
            super.paint(g);
            return;
        }

        painting = 1;
        // The buffer graphics is fetched once and shared with `run`.
        if (bufferGraphics == null) {
            bufferGraphics = getGraphics();
        }
        Graphics buffer = bufferGraphics;
        currentGraphics = buffer;

        if (smallFont != null) {
            Draw.setFont(currentGraphics, smallFont);
        }
        // Every screen starts from a full-screen clip; screens narrow it for partial redraws.
        currentGraphics.setClip(0, 0, width, height);

        if (state != -1) {
            if (state == 0) {
                drawSplash(currentGraphics);
            } else if (state == 11) {
                drawIntro(currentGraphics);
            } else if (state == 12) {
                drawLanguage(currentGraphics);
            } else if (state == 1) {
                // The menu starts its music on its first frame after `playMusicPending` is set,
                // unless sound is off.
                if (state == 1 && playMusicPending == 1 && soundOff == 0) {
                    playMusicPending = 0;
                    playMusic(menuMusicId, 0);
                    needsRedraw = true;
                }
                Game.paintMenu(currentGraphics);
                paletteIndex++;
                paletteIndex %= palette.length;
            } else if (state == 3) {
                drawHelp();
            } else if (state == 46) {
                if (!noUrl) {
                    drawAd(currentGraphics);
                } else {
                    drawAltAd(currentGraphics);
                }
            } else if (state == 49) {
                drawAltAd(currentGraphics);
            } else if (state == 22) {
                drawGallery(currentGraphics);
                advanceGalleryAnim();
            } else if (state == 2) {
                if (paused == 0) {
                    drawn &= Game.paint(currentGraphics);
                    // Game.paint may change the state, so the game's redraw flag and frame
                    // delay are taken only if the game is still shown.
                    if (state == 2) {
                        needsRedraw = false;
                        frameDelay = Game.frameDelay;
                    }
                    if (drawn && labelSlide > 0 && labelTimerStart != 0L && (rightLabelText != null || rightLabelImage != null)) {
                    }
                }
            } else if (state == 26) {
                drawNameEntry(currentGraphics);
            } else if (state == 25) {
                drawScores(currentGraphics);
            } else if (state == 5) {
                // The exit screen clears to black once, flushes, and sets `exitFlag`. `run` then
                // leaves its loop, saves settings and destroys the MIDlet.
                if (needsRedraw) {
                    Draw.setColorRgb(currentGraphics, 0, 0, 0);
                    Draw.fillRect(currentGraphics, 0, 0, width, height);
                }
                flushGraphics();
                exitFlag = 1;
                return;
            } else {
                drawn &= Game.paintState(buffer, state);
            }
        }

        // `Game.paint` and `Game.paintState` can return false to keep the labels from being drawn
        // over their frame.
        if (drawn) {
            drawLabel(buffer, 0);
            drawLabel(buffer, 1);
        }

        flushGraphics();

        // Completes a pause that `pause` deferred because a frame was painting. The switch happens
        // only after the frame is flushed.
        if (pausePending == 1) {
            int pending = Game.goToMenu();
            pausePending = 0;
            if (pending != -1) {
                setState(pending);
            } else {
                menuChoice = 1;
                setState(1);
            }
        }

        painting = 0;
    }

    /**
     * Key code 0 is passed to `Input` but never replaces `lastKey`.
     */
    public final void keyPressed(int key) {
        Input.keyDown(key);
        if (key != 0) {
            lastKey = key;
        }
    }

    public final void keyReleased(int key) {
        Input.keyUp(key);
    }

    /**
     * Turns a soft-key command back into a key press. The command is matched by its label object,
     * not by equal text.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (leftCommand != null && leftCommand.getLabel() == command.getLabel()) {
            instance.keyPressed(Input.leftSoftCode());
            return;
        }
        if (rightCommand != null && rightCommand.getLabel() == command.getLabel()) {
            instance.keyPressed(Input.rightSoftCode());
        }
    }

    /**
     * Stores the new size and passes it to `Game` for its layout.
     */
    public final void sizeChanged(int w, int h) {
        width = w;
        height = h;
        needsRedraw = true;
        Game.setScreenSize(width, height);
    }

    /**
     * Sets the right label to the menu button on screens 2, 3, 4, 22 and 25 unless `menuConfirm`
     * is set. It uses the back button on name entry and the OK button on the language list, and
     * adds an OK button on the left for name entry. Each image label is as wide as its image.
     */
    private static void updateLabels() {
        if (state != 4 && state != 22 && state != 3 && state != 25 && state != 2) {
            if (state == 26) {
                setLabel(cancelLabel, 1, backButton, backButton.getWidth());
            } else if (state == 12) {
                setLabel(okLabel, 1, okButton, okButton.getWidth());
            }
        } else if (menuConfirm == 0) {
            setLabel(menuLabel, 1, menuButton, menuButton.getWidth());
        }
        if (state == 26) {
            setLabel(okLabel, 0, okButton, okButton.getWidth());
        }
    }

    /**
     * Slot 0 is the left label and slot 1 the right. A text label is its text width plus a space;
     * when both labels are text they share the wider width. For example, widths 30 and 40 with a
     * space of 4 make the left 34, then the right max(44, 34) = 44, and the left is widened to 44
     * as well. An image label uses `imageW`, or the image width when `imageW` is 0.
     */
    private static void setLabel(String text, int slot, Image image, int imageW) {
        if (slot == 0) {
            leftLabelText = text;
            leftLabelImage = image;
            if (leftLabelImage == null) {
                if (leftLabelText == null) {
                    return;
                }
                int textW = Draw.textWidth(labelFont, leftLabelText);
                if (rightLabelText != null) {
                    leftLabelW = Math.max(textW + spaceWidth, rightLabelW);
                    if (rightLabelImage == null) {
                        rightLabelW = leftLabelW;
                        rightLabelX = GameScreen.width - rightLabelW;
                        rightLabelY = GameScreen.height - rightLabelH;
                    }
                } else {
                    leftLabelW = textW + spaceWidth;
                }
                leftLabelH = textHeight;
            } else {
                if (imageW != 0) {
                    leftLabelW = imageW;
                } else {
                    leftLabelW = leftLabelImage.getWidth();
                }
                leftLabelH = leftLabelImage.getHeight();
            }
            leftLabelX = 0;
            leftLabelY = GameScreen.height - leftLabelH;
        } else if (slot == 1) {
            rightLabelText = text;
            rightLabelImage = image;
            if (rightLabelImage == null) {
                if (rightLabelText == null) {
                    return;
                }
                int textW = Draw.textWidth(labelFont, rightLabelText);
                if (leftLabelText != null) {
                    rightLabelW = Math.max(textW + spaceWidth, leftLabelW);
                    if (leftLabelImage == null) {
                        leftLabelW = rightLabelW;
                        leftLabelX = 0;
                        leftLabelY = GameScreen.height - leftLabelH;
                    }
                } else {
                    rightLabelW = textW + spaceWidth;
                }
                rightLabelH = textHeight;
            } else {
                if (imageW != 0) {
                    rightLabelW = imageW;
                } else {
                    rightLabelW = rightLabelImage.getWidth();
                }
                rightLabelH = rightLabelImage.getHeight();
            }
            rightLabelX = GameScreen.width - rightLabelW;
            rightLabelY = GameScreen.height - rightLabelH;
        }
        // A new label restarts the slide: it is shown fully until a key press sets labelTimerStart.
        labelTimerStart = 0L;
        labelSlide = 0;
    }

    /**
     * Only forgets the text and image; the geometry stays until the next `setLabel`.
     */
    private static void clearLabel(int slot) {
        if (slot == 0) {
            leftLabelText = null;
            leftLabelImage = null;
            return;
        }
        if (slot == 1) {
            rightLabelText = null;
            rightLabelImage = null;
        }
    }

    /**
     * Draws one label clipped to the part still visible after sliding down by `labelSlide`. It
     * draws the image, or a red rounded box with centred white text. The caller's clip is restored
     * afterwards.
     */
    private static void drawLabel(Graphics g, int slot) {
        int labelTextW = -1;
        int labelX;
        int labelY;
        int w;
        int h;
        String text;
        Image image;
        if (slot == 0) {
            labelX = leftLabelX;
            labelY = leftLabelY;
            w = leftLabelW;
            h = leftLabelH;
            text = leftLabelText;
            image = leftLabelImage;
        } else {
            labelX = rightLabelX;
            labelY = rightLabelY;
            w = rightLabelW;
            h = rightLabelH;
            text = rightLabelText;
            image = rightLabelImage;
        }
        if (text == null && image == null) {
            return;
        }
        if (labelSlide < 0) {
            return;
        }
        // after one second the labels slide down out of view
        if (labelTimerStart != 0L) {
            long elapsed = System.currentTimeMillis() - labelTimerStart;
            if (elapsed > 1000L) {
                // After the first second the labels move one pixel every 125 ms. For example, 1.5
                // s after the key press, (1500 - 1000) / 125 = 4 pixels. Once the slide reaches
                // the taller label's height, `labelSlide` becomes -1 and both labels stay hidden.
                labelSlide = (int) ((System.currentTimeMillis() - labelTimerStart - 1000L) / 125L);
            }
            if (labelSlide >= Math.max(leftLabelH, rightLabelH)) {
                labelSlide = -1;
                labelTimerStart = 0L;
                return;
            }
        }
        if (text != null) {
            labelTextW = Draw.textWidth(labelFont, text);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(labelX, labelY + labelSlide, w, h - labelSlide);
        if (image != null) {
            Draw.drawImage(g, image, labelX, labelY + labelSlide, 0);
        } else {
            Draw.setColor(g, 0xff0000);
            Draw.fillRoundRect(g, labelX, labelY + labelSlide, w, h - labelSlide, 5, 5);
            Draw.setColor(g, 0xffffff);
            Draw.setFont(g, labelFont);
            if (Draw.isMirrored()) {
            }
            int drawX = 0 + labelX + (w - labelTextW) / 2;
            if (Draw.isMirrored()) {
            }
            Draw.drawText(g, text, drawX, 0 + labelSlide + labelY + (h - textHeight) / 2, 0);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void run() {
        // Initialisation
        pausePending = 0;
        if (bufferGraphics == null) {
            bufferGraphics = getGraphics();
        }
        // `inputBusy` is still true here, so this paint only shows the buffer. Clearing it before
        // `loadResources` lets the progress repaints draw the splash.
        repaint();
        serviceRepaints();
        width = getWidth();
        height = getHeight();
        adPanel = new GameData();
        Game.setScreenSize(width, height);
        inputBusy = false;
        loadResources();

        // Main game loop
        while (exitFlag == 0) {
            // Each pass sleeps for whatever is left of `frameDelay`. A 30 ms frame with a delay of
            // 80 sleeps 50 ms; a slower frame does not sleep.
            long frameStart = System.currentTimeMillis();
            handleInput();
            if (state == 2 && paused == 0) {
                Game.update();
            }
            paint(bufferGraphics);
            long elapsed = System.currentTimeMillis() - frameStart;
            if (elapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception e) {
                }
            }
        }
        // After the loop ends, music is stopped and settings are saved before the MIDlet is
        // destroyed.
        stopMusic();
        saveSettings();
        try {
            midlet.destroyApp(false);
        } catch (Exception e) {
        }
    }

    /**
     * Takes the pending key only when no frame is painting and no other key is being handled, and
     * routes it by state. The first key on screens 2, 3, 22 and 25 starts the label slide.
     * Unlisted states ask `Game.handleMenuKey` for a state to switch to. Outside the game,
     * `Input.keyState` is cleared so held keys do not carry into the next screen.
     */
    private static void handleInput() {
        int action = -1;

        if (lastKey != 0 && painting != 1 && !inputBusy) {
            int key = lastKey;
            lastKey = 0;
            inputBusy = true;

            if ((state == 2 || state == 22 || state == 25 || state == 3)
                    && labelTimerStart == 0L) {
                labelTimerStart = System.currentTimeMillis();
            }

            switch (state) {
                case 0: splashKey(key); break;
                case 1: Game.handleInput(state, key); break;
                case 2: gameKey(key); break;
                case 3: helpKey(key); break;
                case 5: exitFlag = 1; return;
                case 11: introKey(); break;
                case 12: languageKey(key); break;
                case 22: galleryKey(key); break;
                case 25: scoresKey(key); break;
                case 26: nameEntryKey(key); break;
                case 46:
                case 49: adKey(key); break;
                default: action = Game.handleMenuKey(key, state); break;
            }

            if (action > -1) {
                setState(action);
            }
            inputBusy = false;
            if (state != 2) {
                Input.keyState = 0;
            }
        }
    }

    /**
     * Ignores values not above the current progress and clamps at 100. It then repaints
     * synchronously, because loading runs on the same thread that would otherwise paint.
     */
    public static void setProgress(int progress) {
        if (progress <= loadProgress) {
            return;
        }
        if (progress > 100) {
            loadProgress = 100;
        } else {
            loadProgress = progress;
        }
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Runs once, on the game thread, between progress updates. Fonts follow the screen size: both
     * sides over 230 give large fonts, both over 120 give medium, anything else small. For
     * example, 240x320 gets large, 176x208 medium, and 120x160 small because its width is not over
     * 120.
     */
    private static void loadResources() {
        if (initDone == 1) {
            return;
        }

        galleryMask = 0;
        currentTrack = -2;

        // Fonts
        labelFont = Draw.loadFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        if (height > 120 && width > 120) {
            if (height > 230 && width > 230) {
                smallFont = Draw.loadFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                listFont = Draw.loadFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
                entryFont = Draw.loadFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            } else {
                smallFont = Draw.loadFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                listFont = Draw.loadFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                entryFont = Draw.loadFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            }
        } else {
            smallFont = Draw.loadFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            listFont = Draw.loadFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            entryFont = Draw.loadFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }

        setProgress(0);

        menuLabel = "Stop";
        footerImage = Draw.loadImage("/mbu1.png");
        instance.setCommandListener(instance);

        setProgress(5);

        // Settings are read before the music player and sound are created, so a saved mute or
        // vibration choice is applied to them.
        hasSettings = loadSettings();
        setProgress(10);

        // Music player
        music = new MusicPlayer(4);
        if (hasSettings == 1 && soundOff == 1) {
            music.setMuted(true);
        }
        setProgress(15);

        setProgress(14);

        // Sound
        sound = new Sound(instance.display);
        if (hasSettings == 1 && vibrateOff == 1) {
            Sound.setVibrationOff(true);
        }
        setProgress(17);

        // Ad-related
        setProgress(21);
        // Ads stay off unless the property is exactly "true".
        if (!"true".equals(midlet.getAppProperty("gmg-enabled"))) {
            noAds = true;
        }
        altText = midlet.getAppProperty("gmg-alter-text");
        altImage = midlet.getAppProperty("gmg-alter-image");
        adUrl = midlet.getAppProperty("gmg-url");
        adText = midlet.getAppProperty("gmg-text");
        adImageName = midlet.getAppProperty("gmg-image");
        if (altText == null && altImage == null && adUrl == null) {
            noAds = true;
        }
        if (adUrl == null) {
            noUrl = true;
        } else {
            // option states: 47 opens the link, 48 declines
            adItems = new byte[] {
                    -1, 47, 48, -1
            };
        }

        // Score store
        scores = new ScoreStore("HiS", 10);
        setProgress(28);
        if (scores.count() == 0) {
            setProgress(35);
            Game.initHighScores();
        }
        setProgress(38);
        Draw.preloadFontImage("/ufo0.png");
        Draw.setCaching(true);
        setProgress(42);

        // String resource bundle
        textBuf = new StringBuffer();
        strings = new Strings("/t");
        setProgress(49);

        // Language selection
        if (hasSettings == 1 && languageIndex < Strings.count()) {
            Strings.select((String) Strings.list().elementAt(languageIndex));
            okLabel = Strings.get("mok");
        }
        cancelLabel = Strings.get("mca");
        menuLabel = Strings.get("m");
        setProgress(56);
        setProgress(59);

        // Intro screens
        introIndex = 2;
        // A missing /ide2 leaves `introImage` null, and `finishSplash` then skips the intro.
        introImage = Draw.loadImage("/ide" + introIndex);
        setProgress(70);

        if (bgImage == null) {
            bgImage = Draw.loadImage("/mhbg.png");
        }
        setProgress(63);

        // Music tracks
        menuMusicId = music.loadTrack("/smen.mid");
        highScoreMusicId = music.loadTrack("/shig.mid");

        // The gallery count must be known before the menu and gallery can step through pictures.
        galleryCount = Draw.countImages("/gal", 0, "");
        Game.initGame();
        galleryIndex = -1;
        paletteIndex = 0;

        // Menu buttons
        menuButton = Draw.loadImage("/mbu0.png");
        okButton = Draw.loadImage("/mbu2.png");
        backButton = Draw.loadImage("/mbu1.png");
        setProgress(100);
        System.gc();

        // The splash stays up one more second from here; setting `initDone` last lets keys skip
        // it.
        splashStart = System.currentTimeMillis();
        playMusicPending = 1;
        paintCount = 0;
        initDone = 1;
    }

    // 10 and 15 only toggle sound and vibration, every other value switches the screen
    public static void setState(int newState) {
        pendingAction = 0;
        newGamePending = 0;

        // Requesting the current state does nothing more, but the pending start flags above have
        // already been cleared.
        if (GameScreen.state == newState) {
            return;
        }

        // prevState records the state being left. The screens that go back with
        // setState(prevState) rely on this, and savedChoice keeps the menu cursor from that moment.
        if (prevState != GameScreen.state && newState != 10 && newState != 15) {
            prevState = GameScreen.state;
            savedChoice = menuChoice;
        }

        // Returning to the menu from a state above 50, or from a state above 4 when no game is
        // saved, restores the saved cursor.
        if (GameScreen.state > 50 && newState == 1) {
            menuChoice = savedChoice;
        } else if (GameScreen.state > 4 && newState == 1 && hasSaved == 0) {
            menuChoice = savedChoice;
        }

        // States 10 and 15 toggle an option without changing the screen, and save the settings at
        // once.
        if (newState == 10) {
            if (soundOff == 1) {
                soundOff = 0;
                music.setMuted(false);
                playMusicPending = 1;
            } else {
                soundOff = 1;
                music.setMuted(true);
                stopMusic();
                playMusicPending = 0;
            }
            saveSettings();
            return;
        }

        if (newState == 15) {
            if (vibrateOff == 1) {
                vibrateOff = 0;
                Sound.setVibrationOff(false);
            } else {
                vibrateOff = 1;
                Sound.setVibrationOff(true);
            }
            saveSettings();
            return;
        }

        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }

        // Both labels are cleared here and rebuilt by `updateLabels` after the state changes.
        clearLabel(0);
        clearLabel(1);
        menuConfirm = 0;

        // Starting the game from the menu is deferred through pendingAction and newGamePending. The
        // state is forced to 2 only after the labels are updated below.
        if (newState == 2 && GameScreen.state == 1) {
            pendingAction = 1;
            newGamePending = 1;
        } else if (newState == 5) {
            stopMusic();
        } else if (newState == 1) {
            enterMenu();
        } else if (newState == 4) {
            stopMusic();
            pendingAction = 2;
        } else if (newState == 25) {
            if (GameScreen.state != 26) {
                playMusicPending = 1;
            }
        } else if (newState == 26) {
            openNameEntry();
        } else if (newState == 12) {
            openLanguage();
        } else if (newState == 22) {
            openGallery();
        } else if (newState == 46) {
            // The page image is loaded once and kept in `adImg`. It is the "gmg-image" picture
            // when a URL exists, otherwise the alternative image.
            adStartTime = System.currentTimeMillis();
            if (adImg == null) {
                if (!noUrl) {
                    if (adImageName != null) {
                        adImg = Draw.loadImage(adImageName);
                    }
                } else if (altImage != null) {
                    adImg = Draw.loadImage(altImage);
                }
            }
            // With a URL but neither text nor image, the link opens directly. `openAdUrl` then
            // switches to exit, to state 49 or to the menu itself.
            if (!noUrl && adText == null && adImageName == null) {
                openAdUrl();
                return;
            }
            if (noUrl && altText != null || !noUrl && adText != null) {
                adPanel.clear();
                if (!noUrl) {
                    adText = midlet.getAppProperty("gmg-text");
                    // The property value "true" means the localized default text is used. Any
                    // other value is passed through Draw.decodeText.
                    if ("true".equals(adText)) {
                        adText = Strings.get("gmt");
                    } else {
                        adText = Draw.decodeText(adText);
                    }
                    adPanel.setText(adText);
                } else {
                    altText = midlet.getAppProperty("gmg-alter-text");
                    if ("true".equals(altText)) {
                        altText = Strings.get("gma");
                    } else {
                        altText = Draw.decodeText(altText);
                    }
                    adPanel.setText(altText);
                }
                // The panel starts 21 pixels below the image, or at 0 with no image; a 40-pixel
                // image gives 61. With a URL, 73 is taken from the height instead of 21.
                int by = adImg == null ? 0 : adImg.getHeight() + 21;
                adPanel.setBounds(8, by, width - 8, height - (!noUrl ? 73 : 21), 0);
            }
            // Cursor 1 selects `adItems[1]`, the open-link option.
            menuChoice = 1;
        } else if (newState == 49) {
            adStartTime = System.currentTimeMillis();
            if (altImage != null) {
                adImg = Draw.loadImage(altImage);
            }
            adPanel.clear();
            altText = midlet.getAppProperty("gmg-alter-text");
            if ("true".equals(altText)) {
                altText = Strings.get("gma");
            } else {
                altText = Draw.decodeText(altText);
            }
            adPanel.setText(altText);
            int by = adImg == null ? 0 : adImg.getHeight() + 5;
            adPanel.setBounds(8, by, width - 8, height - 5, 0);
        } else if (newState != 3 && newState != 11) {
            if (GameScreen.state == 1) {
                savedChoice = menuChoice;
            }
            // Game.handleMenuCommand may substitute another state. When it returns 2, the game is
            // started in the same way as from the menu.
            newState = Game.handleMenuCommand(newState);
            if (newState == 2) {
                pendingAction = 1;
                newGamePending = 1;
            }
        }

        // This is checked a second time because Game.handleMenuCommand may have changed the target
        // state.
        if (prevState != GameScreen.state && newState != 10 && newState != 15) {
            prevState = GameScreen.state;
            savedChoice = menuChoice;
        }

        // The state is switched before `updateLabels`, which picks labels from the new state.
        // Resetting the slide shows the new labels fully.
        GameScreen.state = newState;
        updateLabels();
        needsRedraw = true;
        labelTimerStart = 0L;
        labelSlide = 0;

        // Entering the game frees the menu images and forces state 2 with game labels, unpaused. A
        // new game also stops the menu music and restarts play.
        if (pendingAction > 0) {
            releaseMenuResources();
            if (pendingAction == 2) {
                Game.resumeGame();
            }
            pendingAction = 0;
            frameDelay = Game.frameDelay;
            GameScreen.state = 2;
            updateLabels();
            paused = 0;
            if (newGamePending == 1) {
                newGamePending = 0;
                stopMusic();
                startGame();
            }
        }

        System.gc();
    }

    /**
     * `hasSaved` 1 makes the resume entry appear in the menu.
     */
    private static void startGame() {
        Game.restartGame();
        paused = 0;
        hasSaved = 1;
    }

    /**
     * Pauses only a game that is not paused yet. If a frame is painting, the menu switch is left
     * to `paint` through `pausePending`, and -1 is returned.
     */
    private static int pause() {
        if (paused == 0) {
            paused = 1;
            if (painting == 1) {
                pausePending = 1;
                return -1;
            }
            // If Game reports a pending state, the caller switches to it. Otherwise the game
            // returns to the menu with the resume item (1) selected.
            int pending = Game.goToMenu();
            if (pending != -1) {
                return pending;
            }
            menuChoice = 1;
            setState(1);
        }
        return -1;
    }

    /**
     * Ends a game. `hasSaved` 0 hides the resume entry, and the menu cursor returns to 2. Without
     * scores the menu is built and shown at once.
     */
    public static void onGameOver(boolean showScores, int score) {
        clearLabel(0);
        clearLabel(1);
        hasSaved = 0;
        menuChoice = 2;

        if (showScores) {
            // A rank of 0 from rankOf means the score did not place. The game then shows the
            // table directly instead of the name entry. prevState is set after setState so that
            // leaving either screen returns to the menu.
            if (scores.rankOf(score) == 0) {
                setState(25);
                prevState = 1;
                menuChoice = 2;
            } else {
                cursorIndex = 0;
                charSet = null;
                submitFlag = 0;
                lastScore = score;
                setState(26);
                prevState = 1;
                menuChoice = 2;
            }
        } else {
            enterMenu();
            setState(1);
        }
    }

    /**
     * Back pauses to the menu; every other key goes to the game.
     */
    private static void gameKey(int key) {
        if (Input.isBack(key)) {
            pauseGame();
        } else {
            Game.onKeyPressed(key);
        }
    }

    private static void pauseGame() {
        int nextState = pause();
        if (nextState != -1) {
            setState(nextState);
        }
    }

    /**
     * Measures the label font, which `setLabel` needs, before the first labelled screen. The next
     * screen is the intro when /ide2 loaded. Otherwise it is state 100, or the language list when
     * more than one language exists and none was validly saved. The list gets `prevState` 100 and
     * cursor 2 to return there. The splash images are then released.
     */
    private static void finishSplash() {
        spaceWidth = Draw.charWidth(labelFont, ' ');
        textHeight = Draw.fontHeight(labelFont);

        if (introImage != null) {
            introTimer = 0L;
            setState(11);
        } else if (Strings.count() <= 1 || hasSettings == 1 && languageIndex < Strings.count()) {
            setState(100);
        } else {
            languageIndex = Strings.current;
            setState(12);
            prevState = 100;
            savedChoice = 2;
        }

        splashPicture = null;
        loadingBar = null;
        System.gc();
    }

    /**
     * Back quits at once. Any other key leaves the splash, but only after loading has finished.
     */
    private static void splashKey(int key) {
        if (Input.isBack(key)) {
            stopMusic();
            exitFlag = 1;
        } else if (initDone == 1) {
            finishSplash();
        }
    }

    /**
     * Clears to white and centres the splash picture and the loading bar vertically, with a
     * 3-pixel gap between them. The splash ends one second after loading finished.
     */
    private static final void drawSplash(Graphics g) {
        handleInput();
        int scrW = instance.getWidth();
        int scrH = instance.getHeight();

        Draw.setColor(g, 0xffffff);
        Draw.fillRect(g, 0, 0, scrW, scrH);

        if (splashStart != 0L && splashStart + 1000L < System.currentTimeMillis()) {
            finishSplash();
            return;
        }

        if (splashPicture != null && loadingBar != null) {
            Draw.drawImage(g, splashPicture, 0,
                    (scrH - (splashPicture.getHeight() + 3 + loadingBar.getHeight())) / 2, 1);
            if (loadProgress != 0) {
                // the progress bar image is uncovered from the middle outwards
                int overlayW = (loadingBar.getWidth()
                        - loadingBar.getWidth() * loadProgress / 100) / 2;
                int barX = (scrW - loadingBar.getWidth()) / 2;
                int barY = (scrH - (splashPicture.getHeight() + 3 + loadingBar.getHeight())) / 2
                        + (splashPicture.getHeight() + 3);
                Draw.drawImage(g, loadingBar, barX, barY, 0);
                if (loadProgress < 100) {
                    Draw.setColor(g, 0xffffff);
                    Draw.fillRect(g, barX, barY, overlayW, loadingBar.getHeight());
                    Draw.fillRect(g, barX + loadingBar.getWidth() - overlayW, barY,
                            overlayW, loadingBar.getHeight());
                }
            }
        }

        if (footerImage != null) {
            Draw.drawImage(g, footerImage, width - footerImage.getWidth(),
                    height - footerImage.getHeight(), 0);
        }
    }

    /**
     * While `introIndex` is at most 4, the next picture is shown with fresh timing. After that the
     * language list or state 100 follows, chosen as in `finishSplash`.
     */
    private static void nextIntro() {
        if (introIndex <= 4) {
            introTimer = 0L;
            needsRedraw = true;
            return;
        }

        if (Strings.count() <= 1 || hasSettings == 1 && languageIndex < Strings.count()) {
            setState(100);
        } else {
            languageIndex = Strings.current;
            setState(12);
            prevState = 100;
            savedChoice = 2;
        }

        introImage = null;
        System.gc();
    }

    /**
     * Each picture stays 4 seconds, then the next /ide image is loaded. The picture is drawn only
     * when `needsRedraw` is set, so it is painted once per picture.
     */
    private static void drawIntro(Graphics g) {
        if (introTimer == 0L) {
            introTimer = System.currentTimeMillis();
        }

        if (introTimer != 0L && introTimer + 4000L < System.currentTimeMillis()) {
            introImage = Draw.loadImage("/ide" + ++introIndex);
            System.gc();
            nextIntro();
            return;
        }

        if (needsRedraw && introImage != null) {
            needsRedraw = false;
            Draw.setColor(g, 0xffffff);
            Draw.fillRect(g, 0, 0, width, height);
            Draw.drawImage(g, introImage, 0, 0, 3);
        }
    }

    /**
     * A key pressed after 2 seconds sets the timer to 1, which `drawIntro` treats as expired on
     * the next frame.
     */
    private static void introKey() {
        if (introTimer != 0L && introTimer + 2000L < System.currentTimeMillis()) {
            introTimer = 1L;
            needsRedraw = true;
        }
    }

    /**
     * A letter not in `charSet` maps to index 0, so saved names with other letters start from the
     * first one.
     */
    private static int indexOfChar(char c) {
        for (int i = 0; i < charSet.length(); i++) {
            if (charSet.charAt(i) == c) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Clears to black and draws /mhbg.png, reloading it if `releaseMenuResources` dropped it.
     */
    private static void drawBackground(Graphics g) {
        Draw.setColor(g, 0);
        Draw.fillRect(g, 0, 0, width, height);
        if (bgImage == null) {
            bgImage = Draw.loadImage("/mhbg.png");
        }
        if (bgImage != null) {
            Draw.drawImage(g, bgImage, 0, 0, 3);
        }
    }

    private static void openNameEntry() {
        playMusicPending = 1;
        cursorBob = 2;
    }

    /**
     * On its first frame after `charSet` is cleared, fills the six letters from `playerName`,
     * padding with the first letter of `charSet`, and computes the layout. Later frames repaint
     * the name row, cursor arrows and texts. A submitted name is stored in the table and the
     * settings before the score table is shown.
     */
    private static void drawNameEntry(Graphics g) {
        Draw.setFont(g, entryFont);

        if (charSet == null) {
            charSet = Strings.get("sch");
            namePrompt = Strings.get("sti");
            rankLabel = Strings.get("sgr") + " " + scores.rankOf(lastScore);
            int i;
            for (i = 0; i < nameChars.length && i < playerName.length(); i++) {
                nameChars[i] = playerName.charAt(i);
            }
            while (i < nameChars.length) {
                nameChars[i] = charSet.charAt(0);
                i++;
            }
            charIndex = indexOfChar(nameChars[0]);

            charWidth = 0;
            for (int i2 = 0; i2 < charSet.length(); i2++) {
                int glyphW = Draw.charWidth(entryFont, charSet.charAt(i2));
                if (glyphW > charWidth) {
                    charWidth = glyphW;
                }
            }
            // Cells are the widest glyph rounded up to an even width, so the cursor arrows split
            // evenly.
            if ((charWidth & 1) != 0) {
                charWidth++;
            }
            charHeight = Draw.fontHeight(entryFont);
            cursorSize = charWidth;
            cursorSize &= -2;

            // The gap shares the space left after eight cells among five gaps, capped at one cell.
            // For a width of 176 with 12-pixel cells: (176 - 96) / 5 = 16, capped to 12. That
            // makes `nameX` (176 - 72 - 60) / 2 = 22.
            charGap = width - charWidth * (nameChars.length + 2);
            if (charGap > 0) {
                charGap /= nameChars.length - 1;
                if (charGap > charWidth) {
                    charGap = charWidth;
                }
            } else {
                charGap = 0;
            }

            Draw.setFont(g, smallFont);
            nameX = (width - charWidth * nameChars.length
                    - charGap * (nameChars.length - 1)) / 2;
            promptX = (width - Draw.textWidth(smallFont, namePrompt)) / 2;
            rankX = (width - Draw.textWidth(smallFont, rankLabel)) / 2;
            Draw.setFont(g, entryFont);
            nameY = height * 2 / 3;
            promptY = (nameY - 2 * charHeight) / 2;
            rankY = (nameY - promptY - charHeight) / 2 + promptY;
        }

        // The rank is read before the insert, so the new row gets highlighted. Leaving the table
        // then returns to the menu with cursor 2.
        if (submitFlag == 1) {
            submitFlag = 0;
            highlightedScore = scores.rankOf(lastScore) - 1;
            playerName = new String(nameChars);
            saveSettings();
            scores.insertScore(playerName.trim(), lastScore);
            scores.save();
            setState(25);
            prevState = 1;
            savedChoice = 2;
            return;
        }

        if (needsRedraw) {
            if (playMusicPending == 1) {
                playMusicPending = 0;
                playMusic(highScoreMusicId, 0);
            }
            needsRedraw = false;
            g.setClip(0, 0, width, height);
        } else {
            // Between full redraws only a band around the name is repainted: one cell beyond each
            // side, from two letter heights above the name, five letter heights tall.
            g.setClip(nameX - charWidth, nameY - charHeight - charHeight,
                    charWidth * (nameChars.length + 2)
                            + (nameChars.length - 1) * charGap,
                    3 * charHeight + 2 * charHeight);
        }

        drawBackground(g);

        for (int i = 0; i < nameChars.length; i++) {
            // Each letter is centred in its cell by half the difference between the cell width and
            // its own glyph width.
            int charX = 1 + (charWidth - Draw.charWidth(entryFont, nameChars[i])) / 2;
            Draw.setColor(g, 0xffffff);
            Draw.drawChar(g, nameChars[i], nameX + i * (charWidth + charGap) + charX,
                    nameY, 128);
        }

        if (++scorePaletteIndex >= palette.length) {
            scorePaletteIndex = 0;
        }

        Draw.setFont(g, smallFont);
        Draw.drawText(g, namePrompt, promptX, promptY, 128);
        Draw.drawText(g, rankLabel, rankX, rankY, 128);
        Draw.setFont(g, entryFont);

        // Steps the arrow offset each frame and wraps it back to 2.
        if (cursorBob++ >= cursorSize / 4 + 2) {
            cursorBob = 2;
        }

        int charX = 1 + (charWidth - Draw.charWidth(entryFont, nameChars[cursorIndex])) / 2;
        int xPos = nameX + cursorIndex * (charWidth + charGap);

        // arrows above and below the selected letter
        for (int i2 = -1; i2 < 2; i2++) {
            g.drawLine(0 + xPos + i2, 0 + nameY - cursorBob,
                    0 + xPos + cursorSize / 2 + i2,
                    0 + nameY - cursorBob - cursorSize / 2);
            g.drawLine(0 + xPos + cursorSize / 2 + i2,
                    0 + nameY - cursorBob - cursorSize / 2,
                    0 + xPos + cursorSize + i2,
                    0 + nameY - cursorBob);
            g.drawLine(0 + xPos + i2, 0 + nameY + cursorBob + charHeight,
                    0 + xPos + cursorSize / 2 + i2,
                    0 + nameY + cursorBob + charHeight + cursorSize / 2);
            g.drawLine(0 + xPos + cursorSize / 2 + i2,
                    0 + nameY + cursorBob + charHeight + cursorSize / 2,
                    0 + xPos + cursorSize + i2,
                    0 + nameY + cursorBob + charHeight);
        }
        Draw.drawChar(g, nameChars[cursorIndex], xPos + charX, nameY, 128);
    }

    /**
     * Up and down move between the six letters, clamped at the ends. Left and right cycle the
     * selected letter through `charSet`, wrapping at both ends. Back returns to the menu without
     * storing the score.
     */
    private static void nameEntryKey(int key) {
        if (Input.isBack(key)) {
            setState(1);
        } else if (Input.isUp(key)) {
            if (cursorIndex > 0) {
                cursorIndex--;
            }
            charIndex = indexOfChar(nameChars[cursorIndex]);
        } else if (Input.isDown(key)) {
            cursorIndex++;
            if (cursorIndex >= 6) {
                cursorIndex = 5;
            }
            charIndex = indexOfChar(nameChars[cursorIndex]);
        } else if (Input.isLeft(key)) {
            if (charIndex > 0) {
                charIndex--;
            } else {
                charIndex = charSet.length() - 1;
            }
            nameChars[cursorIndex] = charSet.charAt(charIndex);
        } else if (Input.isRight(key)) {
            charIndex++;
            if (charIndex >= charSet.length()) {
                charIndex = 0;
            }
            nameChars[cursorIndex] = charSet.charAt(charIndex);
        } else if (Input.isFire(key) || Input.isSelect(key)) {
            submitFlag = 1;
        }
    }

    private static void hideRightLabel() {
        clearLabel(1);
    }

    /**
     * On the first frame, builds padded text rows and the layout. Each frame then scrolls the rows
     * and draws them with shifting palette colours, plus a pulsing title. Only the list area is
     * repainted between full redraws.
     */
    private static void drawScores(Graphics g) {
        if (labelSlide > 0 && labelTimerStart != 0L) {
            needsRedraw = true;
        }

        Draw.setFont(g, listFont);

        if (listRows == null) {
            valueColWidth = -1;
            charWidthDiff = Draw.charWidth(listFont, 'W') - Draw.charWidth(listFont, '.');
            scrollDirection = 0;
            StringBuffer nameText = new StringBuffer(16);
            StringBuffer valueText = new StringBuffer(16);
            listRows = new StringBuffer[scores.count()];

            for (int i = 0; i < listRows.length; i++) {
                listRows[i] = new StringBuffer(20);
            }
            // each row is the name padded to six characters followed by the right-aligned score
            for (int i = 1; i <= scores.count(); i++) {
                nameText.setLength(0);
                nameText.append(scores.nameAt(i));
                for (int j = nameText.length(); j < 6; j++) {
                    nameText.append(' ');
                }
                nameText.setLength(6);
                valueText.setLength(0);
                valueText.append(scores.scoreValue(i));
                if (valueColWidth == -1) {
                    valueColWidth = valueText.length();
                } else {
                    for (int j = valueText.length(); j < valueColWidth; j++) {
                        valueText.insert(0, ' ');
                    }
                }
                listRows[i - 1].append((Object) nameText);
                listRows[i - 1].append((Object) valueText);
            }

            listTitle = Strings.get("msc");
            titleX = (width - Draw.textWidth(listFont, listTitle)) / 2;
            rowHeight = Draw.fontHeight(listFont);

            if (charWidthDiff == 0) {
                Draw.charWidth(listFont, 'W');
            } else {
                Draw.charWidth(listFont, 'W');
            }

            // Rows start three text lines down and may fill down to one line above the bottom.
            // With 16-pixel text, a 320 height and 10 rows: `listY` 48, `listAreaH` 256, and rows
            // of 24. The 240-pixel list fits, so rows grow by (256 - 240 - 1) / 10 = 1 to 25.
            listHeight = listRows.length * rowHeight;
            listWidth = width - 14;
            listX = (width - listWidth) / 2;
            rowTextLen = listRows[0].length();
            listY = 3 * rowHeight;
            listAreaH = height - listY - rowHeight;
            rowHeight += rowHeight / 2;
            listHeight = listRows.length * rowHeight;

            if (listHeight < listAreaH) {
                rowHeight += (listAreaH - listHeight - 1) / listRows.length;
                listHeight = listRows.length * rowHeight;
            }

            scrollPos = listAreaH;
            titleY = (listY - rowHeight) / 2;
            if (titleY <= 0) {
                titleY = 1;
            }
        }

        if (needsRedraw || labelSlide > 0 && labelTimerStart != 0L) {
            if (playMusicPending == 1) {
                playMusicPending = 0;
                playMusic(highScoreMusicId, 0);
            }
            needsRedraw = false;
            g.setClip(0, 0, width, height);
            drawBackground(g);
        } else {
            g.setClip(0, listY - 1, width, listAreaH + 1);
            drawBackground(g);
        }

        g.setClip(0, listY - 1, width, listAreaH);
        if (++scorePaletteIndex >= palette.length) {
            scorePaletteIndex = 0;
        }

        // A list that fits scrolls up until its top reaches the area's top, and then stops. A
        // taller list bounces between offset 0 and `listAreaH - listHeight`, reversing at each
        // end.
        if (scrollDirection == 0) {
            if (listAreaH - listHeight > 0) {
                scrollPos--;
                if (scrollPos <= 0) {
                    scrollDirection ^= 1;
                }
            } else {
                scrollPos--;
                if (scrollPos < listAreaH - listHeight) {
                    scrollDirection ^= 1;
                }
            }
        } else if (listAreaH - listHeight < 0) {
            scrollPos++;
            if (scrollPos >= 0) {
                scrollDirection ^= 1;
            }
        }

        int paletteIdx = scorePaletteIndex;

        for (int i = 0; i < listRows.length; i++) {
            int rowY = listY + scrollPos + i * rowHeight;

            // Only rows that overlap the list area are drawn.
            if (listY <= rowY + rowHeight && listY + listAreaH >= rowY) {
                String value = listRows[i].toString();

                // Each visible row takes the next palette colour in the scroll direction, so the
                // gradient appears to travel with the list.
                if (scrollDirection == 0) {
                    paletteIdx--;
                    if (paletteIdx < 0) {
                        paletteIdx = palette.length - 1;
                    }
                } else {
                    paletteIdx++;
                    if (paletteIdx >= palette.length) {
                        paletteIdx = 0;
                    }
                }

                int valueStart = rowTextLen - valueColWidth;

                for (int j = valueStart; j < valueColWidth && value.charAt(j) == ' '; j++) {
                    valueStart++;
                }

                // The new entry keeps its pulsing grey but gets the red component forced on.
                if (i == highlightedScore) {
                    Draw.setColor(g, palette[paletteIdx] | 0xf00000);
                } else {
                    Draw.setColor(g, palette[paletteIdx]);
                }

                // The first six characters, the name, go at the left edge. The score part is
                // right-aligned to the list's right edge.
                Draw.drawTextRange(g, value, 0, 6, listX, rowY, 0);
                Draw.drawTextRange(g, value, valueStart, value.length() - valueStart,
                        listX + listWidth - Draw.textWidth(listFont, value.substring(valueStart,
                                valueStart + (value.length() - valueStart))), rowY, 0);
            }
        }

        g.setClip(0, 0, width, height);
        g.setClip(0, 0, width, height);
        Draw.setColor(g, palette[scorePaletteIndex]);
        Draw.drawText(g, listTitle, titleX, titleY, 128);
    }

    /**
     * Back, fire or select leave the table. Clearing `listRows` makes the next visit rebuild it
     * with the latest scores.
     */
    private static void scoresKey(int key) {
        if (Input.isBack(key) || Input.isFire(key) || Input.isSelect(key)) {
            hideRightLabel();
            setState(prevState);
            listRows = null;
            System.gc();
        }
    }

    private static void drawHelp() {
        if (labelSlide > 0 && labelTimerStart != 0L) {
            needsRedraw = true;
        }
        Game.paintHelpPage(currentGraphics);
        needsRedraw = false;
    }

    public static void returnToPrevious() {
        setState(prevState);
    }

    private static void helpKey(int key) {
        Game.handleHelpKey(key);
    }

    /**
     * Width of the wider arrow glyph, which `drawArrows` uses as its step.
     */
    private static void openLanguage() {
        arrowWidth = Math.max(Draw.charWidth(smallFont, '<'),
                Draw.charWidth(smallFont, '>'));
    }

    /**
     * Selects the language and reloads the soft-key texts only when no settings exist, nothing is
     * selected, or the choice differs. Only then are the settings saved.
     */
    private static void applyLanguage() {
        if (hasSettings == 0 || Strings.selected() == null
                || Strings.selected().compareTo((String) Strings.list().elementAt(languageIndex)) != 0) {
            Strings.select((String) Strings.list().elementAt(languageIndex));
            menuLabel = Strings.get("m");
            okLabel = Strings.get("mok");
            cancelLabel = Strings.get("mca");
            saveSettings();
        }
    }

    /**
     * Right moves up the list and left moves down; the index is limited to the list bounds. The
     * screen redraws because `drawLanguage` sees the index change. Confirming returns to a
     * `prevState` of 50 or more with its saved cursor, and otherwise goes to state 100.
     */
    private static void languageKey(int key) {
        if (Input.isRight(key)) {
            if (languageIndex > 0) {
                languageIndex--;
            } else {
                return;
            }
        } else if (Input.isLeft(key)) {
            languageIndex++;
            if (languageIndex >= Strings.count()) {
                languageIndex = Strings.count() - 1;
            } else {
                return;
            }
        } else if (Input.isSelect(key) || Input.isBack(key) || Input.isFire(key)) {
            applyLanguage();
            if (prevState >= 50) {
                setState(prevState);
                menuChoice = savedChoice;
            } else {
                setState(100);
            }
        }
    }

    /**
     * A full redraw lists every language in white. After that, only the selected row is repainted
     * each frame, in a pulsing colour with animated arrows around it.
     */
    private static void drawLanguage(Graphics g) {
        if (hasSettings == 1 && playMusicPending == 1 && soundOff == 0) {
            playMusicPending = 0;
            playMusic(menuMusicId, 0);
            needsRedraw = true;
        }

        if (needsRedraw || languageIndex != lastLanguageIndex
                || labelSlide > 0 && labelTimerStart != 0L) {
            int fontH = Draw.fontHeight(Draw.fontOf(g));
            int count = Strings.count();
            Vector list = Strings.list();
            lastLanguageIndex = languageIndex;
            needsRedraw = false;

            // With a 320 height, 20-pixel text and 4 languages, the spacing is (320 - 80) / 3 =
            // 80, capped to 20. The list then starts at (320 - 80 - 60) / 2 = 90.
            if (languageSpacing < 0) {
                languageSpacing = (height - fontH * count) / (count - 1);
                if (languageSpacing > fontH) {
                    languageSpacing = fontH;
                } else if (languageSpacing < 0) {
                    languageSpacing = 0;
                }
            }

            languageListY = (height - fontH * count - (count - 1) * languageSpacing) / 2;
            if (languageListY < 0) {
                languageListY = 0;
            }

            Draw.setColor(g, 0);
            Draw.fillRect(g, 0, 0, width, height);
            Draw.setColor(g, 0xffffff);

            for (int i = 0; i < count; i++) {
                String str = (String) list.elementAt(i);
                if (i == languageIndex) {
                    drawArrows(g, 1, '<', '>', languageListY + i * (fontH + languageSpacing),
                            arrowWidth, str, palette, true, (byte) 1, width, 0);
                    selectedLanguageName = str;
                }
                Draw.setColor(g, 0xffffff);
                Draw.drawText(g, str, 0, languageListY + i * (fontH + languageSpacing), 129);
            }

            // From here on `languageListY` is the y of the selected row, which the per-frame
            // repaint below clears and redraws.
            languageListY += languageIndex * (fontH + languageSpacing);
        }

        paletteIndex++;
        paletteIndex %= palette.length;
        Draw.setColor(g, 0);
        Draw.fillRect(g, 0, languageListY, width, Draw.fontHeight(Draw.fontOf(g)));
        Draw.setColor(g, palette[paletteIndex]);
        Draw.drawText(g, selectedLanguageName, 0, languageListY, 129);
        drawArrows(g, 1, '<', '>', languageListY, arrowWidth, selectedLanguageName, palette, true, (byte) 0, width, 0);
    }

    /**
     * Measures the first picture's height, then drops the image; `stepGallery` loads the picture
     * to show. The border width is then limited so it fits between the picture and the screen
     * edges.
     */
    private static void openGallery() {
        galleryH = 0;
        if (galleryImage == null) {
            galleryImage = Draw.loadImage("/gal0");
        }
        if (galleryImage != null) {
            galleryH = galleryImage.getHeight();
            galleryImage = null;
        }

        if (galleryH > 0 && galleryBorder <= 0) {
            galleryBorder = 0;
            if (galleryBorder > palette.length) {
                galleryBorder = (byte) palette.length;
            }
            if (galleryBorder * 2 > width - galleryW) {
                galleryBorder = (byte) ((width - galleryW - 2) / 2);
            }
            if (galleryBorder * 2 > height - galleryH) {
                galleryBorder = (byte) ((height - galleryH - 2) / 2);
            }
        }
    }

    /**
     * Loads an unlocked picture if none is loaded yet. With nothing unlocked, it shows the pulsing
     * "nav" text. Otherwise it draws the tiled picture centred, frames growing outwards around it
     * in palette colours, and side arrows. Drawing happens only while `galleryDirty` is set.
     */
    private static final void drawGallery(Graphics g) {
        if (galleryMask != 0 && (galleryImage == null
                || galleryIndex < 0 || galleryIndex > galleryCount)) {
            stepGallery((byte) 0);
        }

        g.setClip(0, 0, width, height);

        if (needsRedraw || labelSlide > 0 && labelTimerStart != 0L) {
            if (!needsRedraw && galleryDirty == 0) {
                g.setClip(rightLabelX, rightLabelY, rightLabelW, rightLabelH);
            }
            galleryDirty = 1;
            Draw.setColor(g, 0);
            Draw.fillRect(g, 0, 0, width, height);

            if (galleryMask == 0) {
                drawCenteredText(g, Strings.get("nav"), 0, (byte) 0);
            }
        }

        if (galleryMask == 0) {
            g.setClip(0, 0, width, height);
            drawCenteredText(g, Strings.get("nav"), 0, (byte) 1);
        } else {
            if (galleryImage == null) {
                galleryDirty = 0;
            }

            if (galleryDirty == 1) {
                drawTiles(g, galleryBytes, galleryImage, galleryPose, galleryAnim,
                        (width - galleryW) / 2, (height - galleryH) / 2);

                int maxColors = palette.length;

                for (int i = 0; i < galleryBorder; i++) {
                    int frameW = galleryW + 2 * i;
                    int frameH = galleryH + 2 * i;
                    Draw.setColor(g, palette[i]);
                    Draw.drawFrame(g, (width - frameW) / 2, (height - frameH) / 2,
                            frameW, frameH);
                }

                boolean hasFirst = false;
                boolean hasSecond = false;
                int maxShift = 6;
                if (3 > maxColors) {
                    maxShift = maxColors;
                }
                // With the 16-colour palette this is 6; it is halved to 3 layers once the arrows
                // fit in the side margin.
                int arrowSize = maxShift & -2;

                // side arrows are shown only when more than one picture is unlocked
                for (int ig = 0; ig < galleryCount; ig++) {
                    if ((galleryMask & 2 << ig) != 0) {
                        if (!hasFirst) {
                            hasFirst = true;
                        } else {
                            hasSecond = true;
                            break;
                        }
                    }
                }

                // The arrows sit halfway into each side margin. For a width of 240 and a 160-pixel
                // frame the margin is 40, so the arrows are drawn at x 20 and x 220.
                if (hasSecond) {
                    int midY = height / 2;
                    int frameW = galleryW + galleryBorder * 2;
                    int sideX = (width - frameW) / 2;
                    if (arrowSize < sideX) {
                        sideX /= 2;
                    } else {
                        arrowSize = 0;
                    }

                    if (arrowSize > 0) {
                        arrowSize /= 2;
                        for (int i2 = 0; i2 < arrowSize; i2++) {
                            Draw.setColor(g, palette[i2]);
                            g.drawLine(sideX - 1 - i2, midY, sideX + i2,
                                    midY - 1 - i2 * 2);
                            g.drawLine(sideX - 1 - i2, midY, sideX + i2,
                                    midY + 1 + i2 * 2);
                            g.drawLine(sideX + i2, midY - i2 * 2, sideX + i2,
                                    midY + i2 * 2);
                            g.drawLine(width - sideX + i2, midY,
                                    width - sideX - 1 - i2,
                                    midY - 1 - i2 * 2);
                            g.drawLine(width - sideX + i2, midY,
                                    width - sideX - 1 - i2,
                                    midY + 1 + i2 * 2);
                            g.drawLine(width - sideX - 1 - i2,
                                    midY - i2 * 2,
                                    width - sideX - 1 - i2,
                                    midY + i2 * 2);
                        }
                    }
                }

                g.setClip(0, 0, width, height);
                // The picture stops being redrawn only when the labels are not mid-slide, so the
                // label area gets cleaned while it moves.
                if (labelSlide == 0 || labelSlide >= menuButton.getHeight()) {
                    galleryDirty = 0;
                }
            }
        }

        if (state == 22) {
            needsRedraw = false;
        }
        frameDelay = Game.frameDelay;
    }

    private static void closeGallery() {
        setState(prevState);
    }

    /**
     * Select or back close the gallery. Up or right, or the matching `Input.keyState` bits, step
     * back; down or left step forward. Stepping happens only when something is unlocked.
     */
    private static void galleryKey(int key) {
        if (Input.isSelect(key) || Input.isBack(key)) {
            galleryImage = null;
            closeGallery();
        } else if (galleryMask != 0) {
            if (Input.isUp(key) || (Input.keyState & 0x200) != 0
                    || Input.isRight(key) || (Input.keyState & 0x80) != 0) {
                stepGallery((byte) 1);
            } else if (Input.isDown(key) || (Input.keyState & 0x800) != 0
                    || Input.isLeft(key) || (Input.keyState & 0x2000) != 0) {
                stepGallery((byte) 0);
            }
        }
    }

    /**
     * Steps at most 32 times, wrapping at both ends, and stops at the first unlocked picture whose
     * image loads. For example, with 3 pictures and ids 0 and 2 unlocked (mask 10), a forward step
     * from 0 skips 1 (bit 4 clear) and loads /gal2 (bit 8 set). If nothing loads, the mask is
     * cleared and the gallery shows its empty text.
     */
    private static void stepGallery(byte direction) {
        int previous = galleryIndex;
        for (int i2 = 0; i2 < 32; i2++) {
            if (direction == 1) {
                galleryIndex--;
                if (galleryIndex < 0) {
                    galleryIndex = galleryCount - 1;
                }
            } else {
                galleryIndex++;
                if (galleryIndex > galleryCount - 1) {
                    galleryIndex = 0;
                }
            }
            if ((galleryMask & 2 << galleryIndex) != 0) {
                if (galleryImage != null) {
                    galleryImage = null;
                    System.gc();
                }
                galleryImage = Draw.loadImage("/gal" + (0 + galleryIndex) + "");
                if (galleryImage != null) {
                    break;
                }
            }
        }

        // A new picture restarts the tile animation and moves to the next of five poses.
        if (galleryIndex != previous) {
            galleryDirty = 1;
            galleryAnim = 0;
            galleryPose = (galleryPose + 1) % 5;
        }

        if (galleryImage == null) {
            galleryMask = 0;
            return;
        }

        galleryH = galleryImage.getHeight();
        galleryW = galleryImage.getWidth();
    }

    /**
     * Picture 0 sets the value 2, picture 2 sets 8. The mask is stored on the next `saveSettings`.
     */
    public static void unlockGallery(byte id) {
        galleryMask |= 2 << id;
    }

    /**
     * Holds the text for 2 seconds, then scrolls one line per second. At the end it jumps back to
     * the top and holds again.
     */
    private static void tickAd() {
        if (System.currentTimeMillis() - adStartTime > 2000L) {
            if (System.currentTimeMillis() - lastAdTick > 1000L) {
                if (adPanel.isAtEnd()) {
                    adPanel.scrollToTop();
                    adStartTime = System.currentTimeMillis();
                } else {
                    adPanel.scrollLines(1);
                }
                lastAdTick = System.currentTimeMillis();
            }
        } else {
            lastAdTick = System.currentTimeMillis();
        }
    }

    /**
     * Draws the options from `adItems`, the image and the scrolling text. The image sits 21 pixels
     * from the top when text is shown, and is centred vertically otherwise.
     */
    private static void drawAd(Graphics g) {
        tickAd();
        Draw.setColor(g, 0);
        g.setClip(0, 0, width, height);
        Draw.fillRect(g, 0, 0, width, height);
        Game.paintItems(g, adItems, 2);
        g.setClip(0, 0, width, height);
        if (adImg != null) {
            Draw.drawImage(g, adImg, (width - adImg.getWidth()) / 2,
                    noUrl && altText != null || !noUrl && adText != null
                            ? 21 : (height - adImg.getHeight()) / 2, 0);
        }
        Draw.setColor(g, 11382110);
        if (adText != null) {
            adPanel.paint(g, true, true);
        }
        paletteIndex++;
        paletteIndex %= palette.length;
    }

    /**
     * Same page without options: the image is 5 pixels from the top when there is text, centred
     * otherwise.
     */
    private static void drawAltAd(Graphics g) {
        tickAd();
        Draw.setColor(g, 0);
        g.setClip(0, 0, width, height);
        Draw.fillRect(g, 0, 0, width, height);
        if (adImg != null) {
            Draw.drawImage(g, adImg, (width - adImg.getWidth()) / 2,
                    altText != null ? 5 : (height - adImg.getHeight()) / 2, 0);
        }
        if (altText != null) {
            Draw.setColor(g, 11382110);
            adPanel.paint(g, true, true);
        }
    }

    /**
     * On state 46 with a URL, fire or select acts on the selected option, and other keys move the
     * cursor. Without a URL only select leaves. State 49 leaves on select. Leaving frees the panel
     * text and the image and returns to the menu at cursor 2.
     */
    private static void adKey(int key) {
        if (state == 46) {
            if (Input.isFire(key) || Input.isSelect(key)) {
                if (!noUrl) {
                    // adItems maps the menu cursor to an action: 47 opens the link and 48 goes
                    // back to the menu.
                    if (adItems[menuChoice] == 48) {
                        menuChoice = 2;
                        adPanel.clear();
                        adImg = null;
                        setState(1);
                    } else if (adItems[menuChoice] == 47) {
                        openAdUrl();
                    }
                } else if (Input.isSelect(key)) {
                    menuChoice = 2;
                    adPanel.clear();
                    adImg = null;
                    setState(1);
                }
                return;
            }
            if (!noUrl) {
                moveSelection(key, adItems, (byte) 0);
            }
        } else if (state == 49 && Input.isSelect(key)) {
            menuChoice = 2;
            adPanel.clear();
            adImg = null;
            setState(1);
        }
    }

    /**
     * Settings are saved first because a successful request ends the program through state 5. If
     * the request throws, the alternative page is shown when one exists, otherwise the menu.
     */
    private static void openAdUrl() {
        saveSettings();
        try {
            midlet.platformRequest(Draw.decodeText(adUrl).trim());
        } catch (Exception e) {
            if (altImage == null && altText == null) {
                menuChoice = 2;
                adPanel.clear();
                adImg = null;
                setState(1);
            } else {
                setState(49);
            }
            return;
        }
        adImg = null;
        setState(5);
    }

    /**
     * Music restarts when coming from the game, from a state below 1 with `menuLayer` 0, or from
     * the score screens. The gallery animation data is reloaded on every visit to the menu.
     */
    private static void enterMenu() {
        clearLabel(0);
        clearLabel(1);
        arrowWidth = Math.max(Draw.charWidth(smallFont, ' '),
                Draw.charWidth(smallFont, ' '));
        if (state == 2 || (state < 1 && menuLayer == 0)
                || state == 25 || state == 26) {
            playMusicPending = 1;
        }
        Game.buildMainMenu();
        galleryBytes = Draw.loadBytes("/gallery.bin");
    }

    private static void releaseMenuResources() {
        bgImage = null;
        galleryBytes = null;
        System.gc();
    }

    /**
     * Depends on item arrays starting and ending with a negative entry, as `adItems` does: the end
     * entries are skipped and reaching one wraps to the other side. For example, in `adItems` a
     * forward step from 2 hits index 3 (-1), resets to 0, and lands on 1.
     */
    public static void moveSelection(int key, byte[] items, byte useUpDown) {
        menuMoved = 1;
        // Left (and down when useUpDown is 1) moves forward and right moves back, wrapping at the
        // ends. Items that are negative, hidden resume entries, a language entry with one
        // language, or ad entries when ads are off are all skipped.
        if (Input.isLeft(key) || useUpDown == 1 && Input.isDown(key)) {
            while (items[++menuChoice] < 0 || state == 1 && items[menuChoice] == 4 && hasSaved == 0
                    || state == 1 && items[menuChoice] == 12 && Strings.count() <= 1
                    || menuItems[menuChoice] == 46 && noAds) {
                if (menuChoice == items.length - 1) {
                    menuChoice = 0;
                }
            }
            return;
        }
        if (Input.isRight(key) || useUpDown == 1 && Input.isUp(key)) {
            while (items[--menuChoice] < 0 || state == 1 && items[menuChoice] == 4 && hasSaved == 0
                    || state == 1 && items[menuChoice] == 12 && Strings.count() <= 1
                    || menuItems[menuChoice] == 46 && noAds) {
                if (menuChoice == 0) {
                    menuChoice = items.length - 1;
                }
            }
            return;
        }
        if (Input.isFire(key) || Input.isSelect(key)) {
            setState(items[menuChoice]);
        }
    }

    /**
     * The resume entry gets an empty label, and the cursor moves to 2, when no game is saved. The
     * sound and vibration entries show their current on/off word. On state 46, properties with
     * text override the yes/no labels after `Draw.decodeText`.
     */
    public static String menuItemLabel(int item) {
        if (state == 1) {
            if (item == -1) {
                return "n/a";
            }
            if (item == 4) {
                if (hasSaved == 1) {
                    return Strings.get("mre");
                }
                menuChoice = 2;
                return "";
            }
            if (item == 2) {
                return Strings.get("mst");
            }
            if (item == 3) {
                return Strings.get("mhe");
            }
            if (item == 22) {
                return Strings.get("mga");
            }
            if (item == 10) {
                textBuf.setLength(0);
                textBuf.append(Strings.get("mso"));
                textBuf.append(" ");
                return textBuf.append(soundOff == 1 ? Strings.get("off") : Strings.get("on")).toString();
            }
            if (item == 15) {
                textBuf.setLength(0);
                textBuf.append(Strings.get("mvi"));
                textBuf.append(" ");
                textBuf.append(vibrateOff == 1 ? Strings.get("off") : Strings.get("on"));
                return textBuf.toString();
            }
            if (item == 25) {
                return Strings.get("msc");
            }
            if (item == 12) {
                return Strings.get("mla");
            }
            if (item == 46) {
                String appProperty = midlet.getAppProperty("gmg-option");
                if (appProperty != null && appProperty.length() > 0) {
                    return Draw.decodeText(appProperty);
                }
                return Strings.get("gmg");
            }
            if (item == 5) {
                return Strings.get("mqu");
            }
            return Game.getMenuLabel(item);
        }
        if (state == 46) {
            if (item == 47) {
                String appProperty = midlet.getAppProperty("gmg-option-yes");
                if (appProperty != null && appProperty.length() > 0) {
                    return Draw.decodeText(appProperty);
                }
                return Strings.get("yes");
            }
            String appProperty = midlet.getAppProperty("gmg-option-no");
            if (appProperty != null && appProperty.length() > 0) {
                return Draw.decodeText(appProperty);
            }
            return Strings.get("no");
        }
        return Game.getMenuLabel(item);
    }

    /**
     * When `animate` is 1 the colour steps to the next palette entry. When it is 0 the current
     * colour and anchor 129 are used instead of anchor 1.
     */
    private static void drawCenteredText(Graphics g, String text, int offsetY, byte animate) {
        g.setClip(0, 0, width, height);
        if (animate == 1 && ++paletteIndex >= palette.length) {
            paletteIndex = 0;
        }
        int anchor = 1;
        Draw.setFont(g, smallFont);
        Draw.setColor(g, palette[paletteIndex]);
        if (animate == 0) {
            anchor = 129;
        }
        Draw.drawText(g, text, 0, height / 2 - Draw.fontHeight(smallFont) / 2 + offsetY, anchor);
    }

    /**
     * Record layout: a nonzero flag byte, the language int, the sound and vibration bytes, the
     * player name, the gallery mask int, then `Game`'s data. It returns 1 only if all of these
     * were read. A read that fails partway leaves the fields read so far changed.
     */
    private static byte loadSettings() {
        int loaded = 0;
        byte[] data = Draw.loadRecord("Cfg");
        if (data == null) {
            return 0;
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(stream);
        try {
            if (in.readByte() != 0) {
                languageIndex = in.readInt();
                soundOff = in.readByte();
                vibrateOff = in.readByte();
                playerName = in.readUTF();
                galleryMask = in.readInt();
                Game.load(in);
                loaded = 1;
            }
        } catch (Exception e) {
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        return (byte) loaded;
    }

    /**
     * Writes in the same order `loadSettings` reads. `hasSettings` becomes 1 only after the record
     * is stored.
     */
    private static void saveSettings() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeByte(1);
            out.writeInt(languageIndex);
            out.writeByte(soundOff);
            out.writeByte(vibrateOff);
            out.writeUTF(playerName);
            out.writeInt(galleryMask);
            Game.save(out);
            Draw.saveRecord("Cfg", stream.toByteArray());
            hasSettings = 1;
        } catch (Exception e) {
        }
        try {
            out.close();
        } catch (Exception e) {
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Draws `count` arrow characters on each side of the centred text. They move one pixel per
     * call and take their colours from `colors`. With `inward`, the characters swap sides so '<'
     * and '>' point at the text. A count of 0 fills to the screen edge: with `textStartX` 50 and
     * arrows 8 wide, that is 7 per side.
     */
    public static void drawArrows(Graphics g, int count, char left, char right, int y, int offset,
                                  String text, int[] colors, boolean inward, byte measure, int areaWidth, int areaX) {
        if (arrowWidth == 0) {
            arrowWidth = Math.max(Draw.charWidth(smallFont, left), Draw.charWidth(smallFont, right));
        }
        if (measure == 1) {
            textStartX = (areaWidth - Draw.textWidth(Draw.fontOf(g), text)) / 2 + areaX;
        }
        if (count == 0) {
            count = textStartX / arrowWidth + 1;
        }
        arrowPaletteIndex++;
        arrowPaletteIndex %= colors.length;
        if (inward) {
            if (++scrollPixel >= arrowWidth) {
                scrollPixel = 0;
            }
            char swap = left;
            left = right;
            right = swap;
        } else if (--scrollPixel < 0) {
            scrollPixel = arrowWidth - 1;
        }
        int outerIndex = arrowPaletteIndex;
        int innerIndex;
        // Brings `arrowPaletteIndex + count` back into the colour range by subtraction. The left
        // and right runs then walk the palette in opposite directions.
        for (innerIndex = arrowPaletteIndex + count; innerIndex >= colors.length; innerIndex -= colors.length) {
        }
        int leftX = textStartX + scrollPixel - offset - arrowWidth;
        int rightX = textStartX - scrollPixel + offset - arrowWidth
                + Draw.textWidth(Draw.fontOf(g), text) + count * arrowWidth;
        for (int i = 0; i < count; i++) {
            outerIndex++;
            outerIndex %= colors.length;
            if (--innerIndex < 0) {
                innerIndex = colors.length - 1;
            }
            int rightColor;
            int leftColor;
            if (inward) {
                rightColor = outerIndex;
                leftColor = innerIndex;
            } else {
                leftColor = outerIndex;
                rightColor = innerIndex;
            }
            int shift = (i + 1 - count) * arrowWidth;
            int rightPos = rightX + shift;
            int leftPos = shift + leftX;
            Draw.setColor(g, colors[leftColor]);
            Draw.drawChar(g, left, leftPos, y, 0);
            Draw.setColor(g, colors[rightColor]);
            Draw.drawChar(g, right, rightPos, y, 0);
        }
    }

    /**
     * A slot-0 request for the track already playing is ignored, and nothing plays while sound is
     * off. A request on another slot resets `currentTrack`, so the next slot-0 request plays
     * again.
     */
    public static void playMusic(int musicId, int slot) {
        if (slot == 0 && currentTrack == musicId || music == null) {
            return;
        }
        if (soundOff == 0) {
            currentTrack = musicId;
            music.play(musicId, slot);
        }
        if (slot != 0 && currentTrack > -1) {
            currentTrack = -1;
        }
    }

    /**
     * -2 marks that no track is playing, so any later `playMusic` starts one.
     */
    public static void stopMusic() {
        currentTrack = -2;
        if (music != null) {
            music.stop();
        }
    }

    /**
     * The picture animates through frames 0..7, then holds on the last.
     */
    private static void advanceGalleryAnim() {
        if (galleryAnim < 7) {
            galleryAnim++;
            galleryDirty = 1;
        }
    }

    // draws the picture as 4x4 tiles placed according to the animation data
    public static void drawTiles(Graphics g, byte[] data, Image image, int pose,
                                 int frame, int x, int y) {
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        g.setClip(x + 0, y + 0, imgWidth - 0, imgHeight - 0);

        if (frame == 0) {
            Draw.setColor(g, 0);
            Draw.fillRect(g, x, y, imgWidth, imgHeight);
        }

        int centerX = x + (imgWidth >> 1);
        int centerY = y + (imgHeight >> 1);

        // Layout read here: byte 0 is the pose count, then a start entry and a frame count per
        // pose. Next comes an entry count and two bytes per entry. Each entry is a big-endian
        // offset to a frame made of a tile count and 3-byte tile records. The pose is clamped to
        // the valid poses, and the frame wraps by the pose's frame count.
        byte poseCount = data[0];
        int poseIdx = Math.max(0, Math.min(pose, poseCount - 1));

        byte poseStart = data[(poseIdx << 1) + 1];
        int poseFrame = frame % data[(poseIdx << 1) + 2];

        int tablePos = (poseCount << 1) + 1;
        byte entryCount = data[tablePos++];

        // Bytes are signed, so 256 is added to negative ones. A high byte of 1 and a low byte of
        // -56 (200) give offset 456.
        int offsetHigh = data[tablePos + (poseStart + poseFrame << 1)];
        if (offsetHigh < 0) {
            offsetHigh += 256;
        }
        int offsetLow = data[tablePos + (poseStart + poseFrame << 1) + 1];
        if (offsetLow < 0) {
            offsetLow += 256;
        }

        int readPos = offsetHigh << 8 | offsetLow;
        readPos += tablePos + (entryCount << 1);

        int tilesToDraw = data[readPos++];

        // Rows of tiles are the image height divided by four, rounded up. For example, a height of
        // 50 gives 13, so four rows cover the whole image; columns are the width divided the same
        // way.
        int tileH = imgHeight / 4;
        if (imgHeight % 4 > 0) {
            ++tileH;
        }

        int tileW = imgWidth / 4;
        if (imgWidth % 4 > 0) {
            ++tileW;
        }

        for (int ii = 0; ii < tilesToDraw; ++ii) {
            int tileCode = data[readPos + 2];
            // The tile code's upper bits give the source column and its low two bits the row.
            // Offsets are in 1/128ths of the picture size from its centre: 32 on a 64-pixel width
            // is 16 pixels right.
            int sx = (tileCode >> 2) * tileW;
            int sy = (tileCode & 3) * tileH;

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            int dstX = data[readPos] * imgWidth / 128;
            int dstY = data[readPos + 1] * imgHeight / 128;

            // The tile clip is intersected with the picture clip. The whole image is drawn shifted
            // so that only the source tile shows through.
            g.clipRect(dstX + centerX, dstY + centerY, tileW, tileH);
            Draw.drawImage(g, image, -sx + dstX + centerX, -sy + dstY + centerY, 0);
            g.setClip(clipX, clipY, clipW, clipH);
            readPos += 3;
        }

        g.setClip(0, 0, width, height);
    }
}
