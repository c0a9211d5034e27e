/*
 * Runs a game whose screens change through a deferred load. setScreen2 records a target screen. On
 * the next frame renderLoading draws a centered loading text. On the frame after that it releases
 * every held image and sprite, loads that screen's asset set, reopens the message or dialog the
 * current phase needs, and clears all input flags. All state is static and shared by the loaders,
 * releaseAssets, advanceState and the key handler, so releaseAssets must run before a loader
 * refills the fields. In play, key presses set one-shot flags and feed a rolling history that is
 * matched against fixed key sequences.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the whole program shares one copy of this state.
 */
public final class Game {

    private static RecordStore scoreStore;
    private static Timing resourceSource;
    private static Localizer textTable;
    private static GameData dialog;
    private static GameData overlay;
    /**
     * Shared generator for default high scores and the starting step of the gallery animation.
     */
    private static Random random = new Random();
    private static int screenWidth; // SCREEN WIDTH
    private static int screenHeight; // SCREEN HEIGHT
    private static StringBuffer message;
    private static final String[] playerNames = {"Ace", "Blaze", "Comet", "Dash", "Echo", "Flash", "Glide", "Hawk", "Ion",
            "Jet"}; // DEFAULT HIGH SCORE NAMES
    private static int gTick;
    private static int frameCount;
    /**
     * Values 0 to 7 choose which screen advanceState schedules and which dialog or message
     * renderLoading reopens after a load.
     */
    private static int phase; // CURRENT PHASE
    /**
     * Asset names take this value modulo 3, or modulo 2 for effect sprites, so levels cycle
     * through those sets; only galleryImage uses it unreduced.
     */
    private static int difficulty; // CURRENT LEVEL
    private static int lives;
    private static int healthPercent;
    private static int menuOption = -1;
    /**
     * In phase 0, the value 5 routes keys to handleKeyInput, and the value 1 makes renderLoading
     * show message 10 after a load.
     */
    private static int selectedIndex;
    private static int hasControl;
    private static int friction;
    private static int accelStep;
    private static int hitTimer;
    private static int bossHealth;
    private static int bonusPoints;
    /**
     * Nine entries; showResult passes entry 8 to GameScreen.startLevel.
     */
    private static int[] scores; // SCORE ARRAY
    private static int ammoLimit;
    private static int laneCount;
    /**
     * Indexed [column][row], with columns 0 to 15 and rows below laneCount, as the sequence-5 scan
     * walks it.
     */
    private static int[][] tileMap;
    private static int visibleCount;
    private static final int[] depthThresholds = {-1048576, 0, 335101, 549794, 774488};
    private static int[][] itemTable;
    private static int depth;
    private static final int[] jumpDeltaX = {2, 2, 2, 2};
    private static final int[] jumpDeltaY = {4, 4, 4, 4};
    private static int flashStage;
    private static int countTicks = -1;
    /**
     * In phase 7, 0 sends advanceState to screen 4 and any other value to screen 5; 5 and 8 select
     * the message reopened after a load.
     */
    private static int lockId;
    private static Image backgroundImage;
    private static Image background;
    private static Sprite hudSprite;
    private static Sprite bannerSprite;
    private static Image buttonImage;
    private static Image baseImage;
    private static Image[] frontFrames;
    /**
     * Byte table loaded next to frontFrames.
     */
    private static byte[] frontData;
    private static Image[] backFrames;
    private static byte[] backData;
    private static Sprite meterBarSprite;
    private static Sprite barSprite;
    private static Image iconImage;
    private static Image altIconImage;
    private static Image markerImage;
    private static int halfHeight; // CENTER SCREEN Y
    private static int cellCountX; // BACKGROUND COLUMN COUNT
    private static int cellCountY; // BACKGROUND ROW COUNT
    private static int bandCountA;
    private static int bandCountB;
    private static int bandCountC;
    private static int bandCountD;
    private static int bandCountE;
    private static Sprite backSprite; // SPRITE: BACKGROUND
    private static Image[] bandImages;
    private static Image backdropImage;
    private static final int[] sizeTable = {28, 22, 9}; // TILE SPRITE WIDTHS
    private static Sprite[] tileSprites;
    private static Image[] tileImages;
    /**
     * Same widths as sizeTable, but used as frame widths for cursorSprites with a frame height of
     * 32.
     */
    private static final int[] doorWidths = {28, 22, 9};
    private static Sprite[] cursorSprites;
    private static Image cursorImage;
    private static Sprite markerSprite;
    private static Sprite bonusSprite;
    private static Sprite badgeSprite;
    private static Sprite pickupSprite;
    private static Image teleportImage;
    private static Image bombImage;
    private static Image[] effectImages;
    private static byte[] frameData;
    private static Sprite avatarSprite;
    /**
     * Frame sizes for effectSprites; the loader reads only the first five entries of this array
     * and of enemyHeights.
     */
    private static final int[] enemyWidths = {24, 24, 24, 24, 24, 40, 10, 0};
    private static final int[] enemyHeights = {24, 32, 24, 24, 24, 40, 10, 0};
    private static Sprite[] effectSprites;
    private static Sprite edenSprite;
    private static Sprite estSprite;
    private static Sprite barSprite2;
    private static Sprite hudBarSprite;
    private static byte[] animData;
    private static int animIndex;
    private static int animStep;
    private static Image galleryImage;
    private static Image frameImage;
    private static Image badgeImage;
    private static Sprite cursorSprite;
    private static Image[] pictureFrames;
    /**
     * 1 from setScreen2 until renderLoading finishes the swap; key input is ignored while it is 1.
     */
    private static int phase2 = 0;
    /**
     * 0 on the first loading frame, when only the text is drawn, and 1 once the swap may run.
     */
    private static int loadingStep = 0;
    /**
     * Target screen for the pending load, from 1 to 6.
     */
    private static int nextScreen = -1;
    /**
     * 1 only for the frame in which the swap finished, so onKeyPressed also drops keys that arrive
     * during that frame.
     */
    private static int loadingDone = 0;
    /**
     * -1 means not loaded; the loaders load a font only while its id is -1.
     */
    private static int fontId;
    private static int secondFontId;
    private static int thirdFontId;
    private static int pendingFlagA;
    private static int pendingFlagB;
    private static int holdCount;
    private static int lastHeldKey;
    /**
     * Input flags set by onKeyPressed and cleared together after every load.
     */
    private static int keyLeft;
    private static int keyRight;
    private static int hitLeft;
    private static int hitRight;
    private static int hitTop;
    private static int hitBottom;
    private static int actionPressed;
    /**
     * Filled from /usin.bin; sinOf and cosOf only index entries 0 to 90.
     */
    private static int[] sineTable;
    /**
     * The 11 most recent key codes, oldest first, newest at index 10.
     */
    private static int[] keyHistory = new int[11];
    /**
     * Set by key sequences 0 and 2, and cleared by restartGame.
     */
    private static byte cheatFlagA;
    private static byte cheatFlagB;

    /**
     * Loads the asset set for screen 2. Each font is loaded only while its id is -1, the value
     * releaseAssets leaves. Each font load is followed by Draw.setLocked(true), which undoes the
     * unlock that renderLoading performs before the swap.
     */
    private static void loadStageOneAssets() {
        if (fontId == -1) {
            fontId = Draw.loadImageId("/ufo0.png");
            Draw.setLocked(true);
        }
        if (secondFontId == -1) {
            secondFontId = Draw.loadImageId("/ufo1.png");
            Draw.setLocked(true);
        }
        frontData = Draw.loadBytes("/giro.bin");
        frontFrames = loadFrames("/giro.gfx");
        backData = Draw.loadBytes("/gipl.bin");
        // Exactly 16 frames are named by a numeric suffix from 0 to 15; releaseAssets clears a
        // fixed 16 entries, so these two counts must stay equal.
        backFrames = new Image[16];
        for (int i = 0; i < 16; i++) {
            backFrames[i] = Draw.loadImage(new StringBuffer().append("/gip").append(i).toString());
        }
        meterBarSprite = new Sprite(Draw.loadImage("/gmeb"), 160, 10);
        barSprite = new Sprite(Draw.loadImage("/gmeg"), 65, 13);
        iconImage = Draw.loadImage("/gmes");
        altIconImage = Draw.loadImage("/gmem");
        markerImage = Draw.loadImage("/gmel");
        // Frame size 58 by 76 matches the divisors setScreenSize uses for cellCountX and
        // cellCountY.
        backSprite = new Sprite(Draw.loadImage("/gbac"), 58, 76);
    }

    /**
     * Loads screen 3's assets: the same meter, bar, icon and back assets as screen 2, without the
     * frame tables and without the second font.
     */
    private static void loadMenuAssets() {
        if (fontId == -1) {
            fontId = Draw.loadImageId("/ufo0.png");
            Draw.setLocked(true);
        }
        meterBarSprite = new Sprite(Draw.loadImage("/gmeb"), 160, 10);
        barSprite = new Sprite(Draw.loadImage("/gmeg"), 65, 13);
        iconImage = Draw.loadImage("/gmes");
        altIconImage = Draw.loadImage("/gmem");
        markerImage = Draw.loadImage("/gmel");
        backSprite = new Sprite(Draw.loadImage("/gbac"), 58, 76);
    }

    /**
     * Loads screen 4's assets. Most names append difficulty modulo 3, so difficulty 4 loads /gb10
     * to /gb13 for the bands. Effect sprites use difficulty modulo 2 instead.
     */
    private static void loadStageThreeAssets() {
        if (secondFontId == -1) {
            secondFontId = Draw.loadImageId("/ufo1.png");
            Draw.setLocked(true);
        }
        if (thirdFontId == -1) {
            thirdFontId = Draw.loadImageId("/ufo2.png");
            Draw.setLocked(true);
        }
        backSprite = new Sprite(Draw.loadImage("/gbac"), 58, 76);
        bandImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            bandImages[i] = Draw.loadImage(new StringBuffer().append("/gb").append(difficulty % 3).append(i).toString());
        }
        backdropImage = Draw.loadImage("/gcap");
        // Frame widths come from sizeTable by index, and all frames are 28 high.
        tileSprites = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            tileSprites[i] = new Sprite(Draw.loadImage(new StringBuffer().append("/gt").append(difficulty % 3).append(i).toString()), sizeTable[i], 28);
        }
        tileImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            tileImages[i] = Draw.loadImage(new StringBuffer().append("/gu").append(difficulty % 3).append(i).toString());
        }
        cursorSprites = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            cursorSprites[i] = new Sprite(Draw.loadImage(new StringBuffer().append("/gdo").append(i).toString()), doorWidths[i], 32);
        }
        cursorImage = Draw.loadImage("/gden");
        markerSprite = new Sprite(Draw.loadImage(new StringBuffer().append("/gtn").append(difficulty % 3).toString()), 26, 12);
        bonusSprite = new Sprite(Draw.loadImage(new StringBuffer().append("/gts").append(difficulty % 3).toString()), 26, 12);
        badgeSprite = new Sprite(Draw.loadImage("/gtel"), 26, 12);
        pickupSprite = new Sprite(Draw.loadImage(new StringBuffer().append("/gtf").append(difficulty % 3).toString()), 12, 12);
        teleportImage = Draw.loadImage("/gtep");
        bombImage = Draw.loadImage(new StringBuffer().append("/gtp").append(difficulty % 3).toString());
        frameData = Draw.loadBytes("/gpla.bin");
        effectImages = loadFrames("/gpla.gfx");
        avatarSprite = new Sprite(Draw.loadImage("/gplf"), 10, 8);
        effectSprites = new Sprite[5];
        // With difficulty 3 these names are /ge10 to /ge14, each cut into frames of the matching
        // enemyWidths and enemyHeights entry.
        for (int i = 0; i < 5; i++) {
            effectSprites[i] = new Sprite(Draw.loadImage(new StringBuffer().append("/ge").append(difficulty % 2).append(i).toString()), enemyWidths[i], enemyHeights[i]);
        }
        edenSprite = new Sprite(Draw.loadImage("/gede"), 40, 40);
        estSprite = new Sprite(Draw.loadImage("/gest"), 10, 10);
        barSprite2 = new Sprite(Draw.loadImage("/gesp"), 60, 18);
        hudBarSprite = new Sprite(Draw.loadImage("/ghud"), 61, 23);
    }

    /**
     * Loads screen 5's assets. The band, tile, door and marker assets match screen 4, but the
     * effect and HUD sprites are replaced by gallery images and an animation table. galleryImage
     * is named with the full difficulty value.
     */
    private static void loadStageFourAssets() {
        if (secondFontId == -1) {
            secondFontId = Draw.loadImageId("/ufo1.png");
            Draw.setLocked(true);
        }
        backSprite = new Sprite(Draw.loadImage("/gbac"), 58, 76);
        bandImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            bandImages[i] = Draw.loadImage(new StringBuffer().append("/gb").append(difficulty % 3).append(i).toString());
        }
        backdropImage = Draw.loadImage("/gcap");
        tileSprites = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            tileSprites[i] = new Sprite(Draw.loadImage(new StringBuffer().append("/gt").append(difficulty % 3).append(i).toString()), sizeTable[i], 28);
        }
        tileImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            tileImages[i] = Draw.loadImage(new StringBuffer().append("/gu").append(difficulty % 3).append(i).toString());
        }
        cursorSprites = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            cursorSprites[i] = new Sprite(Draw.loadImage(new StringBuffer().append("/gdo").append(i).toString()), doorWidths[i], 32);
        }
        cursorImage = Draw.loadImage("/gden");
        markerSprite = new Sprite(Draw.loadImage(new StringBuffer().append("/gtn").append(difficulty % 3).toString()), 26, 12);
        bonusSprite = new Sprite(Draw.loadImage(new StringBuffer().append("/gts").append(difficulty % 3).toString()), 26, 12);
        badgeSprite = new Sprite(Draw.loadImage("/gtel"), 26, 12);
        pickupSprite = new Sprite(Draw.loadImage(new StringBuffer().append("/gtf").append(difficulty % 3).toString()), 12, 12);
        teleportImage = Draw.loadImage("/gtep");
        bombImage = Draw.loadImage(new StringBuffer().append("/gtp").append(difficulty % 3).toString());
        frameData = Draw.loadBytes("/gpla.bin");
        effectImages = loadFrames("/gpla.gfx");
        galleryImage = Draw.loadImage(new StringBuffer().append("/gal").append(difficulty).toString());
        frameImage = Draw.loadImage("/goum");
        badgeImage = Draw.loadImage("/goug");
        cursorSprite = new Sprite(Draw.loadImage("/gouw"), 18, 28);
        pictureFrames = new Image[9];
        // Loads /gip1 to /gip9 into slots 0 to 8, the same names as backFrames entries 1 to 9.
        for (int i = 1; i < 10; i++) {
            pictureFrames[i - 1] = Draw.loadImage(new StringBuffer().append("/gip").append(i).toString());
        }
        animData = Draw.loadBytes("/gallery.bin");
        animIndex = 0;
        // Random starting step, reduced modulo 5.
        animStep = Math.abs(random.nextInt()) % 5;
    }

    /**
     * Drops every asset group so the next loader starts from nothing. Each font id is released,
     * the cache is flushed, and the id is reset to -1, so the loaders' guards load it again.
     * Sprites get release() before their reference is cleared, while plain images and byte tables
     * are only dropped. Null checks let this run when the current screen never loaded a group.
     * Fixed loop counts (16, 4, 3, 3, 3, 5, 9) match the loaders' array sizes. frontFrames and
     * effectImages use their length, because their frame count comes from the file.
     */
    private static void releaseAssets() {
        if (fontId != -1) {
            Draw.releaseImage(fontId);
            Draw.flushCache();
            fontId = -1;
        }
        if (secondFontId != -1) {
            Draw.releaseImage(secondFontId);
            Draw.flushCache();
            secondFontId = -1;
        }
        if (thirdFontId != -1) {
            Draw.releaseImage(thirdFontId);
            Draw.flushCache();
            thirdFontId = -1;
        }
        backgroundImage = null;
        background = null;
        if (hudSprite != null) {
            hudSprite.release();
        }
        hudSprite = null;
        if (bannerSprite != null) {
            bannerSprite.release();
        }
        bannerSprite = null;
        buttonImage = null;
        baseImage = null;
        frontData = null;
        backData = null;
        if (frontFrames != null) {
            for (int i = 0; i < frontFrames.length; i++) {
                frontFrames[i] = null;
            }
        }
        frontFrames = null;
        if (backFrames != null) {
            for (int i = 0; i < 16; i++) {
                backFrames[i] = null;
            }
        }
        backFrames = null;
        if (meterBarSprite != null) {
            meterBarSprite.release();
        }
        meterBarSprite = null;
        if (barSprite != null) {
            barSprite.release();
        }
        barSprite = null;
        iconImage = null;
        altIconImage = null;
        markerImage = null;
        if (backSprite != null) {
            backSprite.release();
        }
        backSprite = null;
        if (bandImages != null) {
            for (int i = 0; i < 4; i++) {
                bandImages[i] = null;
            }
        }
        bandImages = null;
        backdropImage = null;
        if (tileSprites != null) {
            for (int i = 0; i < 3; i++) {
                if (tileSprites[i] != null) {
                    tileSprites[i].release();
                }
                tileSprites[i] = null;
            }
        }
        tileSprites = null;
        if (tileImages != null) {
            for (int i = 0; i < 3; i++) {
                tileImages[i] = null;
            }
        }
        tileImages = null;
        if (cursorSprites != null) {
            for (int i = 0; i < 3; i++) {
                if (cursorSprites[i] != null) {
                    cursorSprites[i].release();
                }
                cursorSprites[i] = null;
            }
        }
        cursorSprites = null;
        cursorImage = null;
        if (markerSprite != null) {
            markerSprite.release();
        }
        markerSprite = null;
        if (bonusSprite != null) {
            bonusSprite.release();
        }
        bonusSprite = null;
        if (badgeSprite != null) {
            badgeSprite.release();
        }
        badgeSprite = null;
        if (pickupSprite != null) {
            pickupSprite.release();
        }
        pickupSprite = null;
        teleportImage = null;
        bombImage = null;
        frameData = null;
        if (effectImages != null) {
            for (int i = 0; i < effectImages.length; i++) {
                effectImages[i] = null;
            }
        }
        effectImages = null;
        if (avatarSprite != null) {
            avatarSprite.release();
        }
        avatarSprite = null;
        if (effectSprites != null) {
            for (int i = 0; i < 5; i++) {
                if (effectSprites[i] != null) {
                    effectSprites[i].release();
                }
                effectSprites[i] = null;
            }
        }
        effectSprites = null;
        if (edenSprite != null) {
            edenSprite.release();
        }
        edenSprite = null;
        if (estSprite != null) {
            estSprite.release();
        }
        estSprite = null;
        if (barSprite2 != null) {
            barSprite2.release();
        }
        barSprite2 = null;
        if (hudBarSprite != null) {
            hudBarSprite.release();
        }
        hudBarSprite = null;
        galleryImage = null;
        frameImage = null;
        badgeImage = null;
        if (cursorSprite != null) {
            cursorSprite.release();
        }
        cursorSprite = null;
        if (pictureFrames != null) {
            for (int i = 0; i < 9; i++) {
                pictureFrames[i] = null;
            }
        }
        pictureFrames = null;
        animData = null;
    }

    /**
     * Only schedules the change; renderLoading does the work on the following frames.
     */
    private static void setScreen2(int state) {
        phase2 = 1;
        loadingStep = 0;
        nextScreen = state;
    }

    /**
     * Returns true while the loading screen owns the frame. After setScreen2, the first call draws
     * the text, sets loadingStep to 1 and returns true. The second call swaps assets, clears
     * phase2, sets loadingDone and returns true. The third call resets loadingDone and returns
     * false.
     */
    private static boolean renderLoading(Graphics g) {
        if (phase2 == 1) {
            // Unlocks Draw before the swap; each font load in a loader locks it again.
            Draw.setLocked(false);
            Draw.setColor(g, 0);
            Draw.fillRect(g, 0, 0, screenWidth, screenHeight);
            Draw.setColor(g, 16777215);
            Draw.setColor(g, Draw.rgb(0, 0, 0));
            String loadingText;
            // Screen 6 shows the text for key "wai"; every other target shows "loa".
            if (nextScreen == 6) {
                loadingText = Localizer.lookup("wai");
            } else {
                loadingText = Localizer.lookup("loa");
            }
            // Centers the text; on a 240-wide screen a 60-wide string starts at x = 90.
            Draw.drawText(g, loadingText, (screenWidth - Draw.stringWidth(Draw.getFont(g), loadingText)) / 2 + 0, (screenHeight - Draw.fontHeight(Draw.getFont(g))) / 2 + 0, 20);
            // the loading text is shown for one frame before the assets are swapped
            if (loadingStep == 0) {
                loadingStep = 1;
                return true;
            }
            // Must run before any loader, so that all font ids are -1 and the old sprites are
            // released first.
            releaseAssets();
            if (nextScreen == 1) {
                loadTitleAssets();
            } else if (nextScreen == 2) {
                loadStageOneAssets();
            } else if (nextScreen == 3) {
                loadMenuAssets();
            } else if (nextScreen == 4) {
                loadStageThreeAssets();
            } else if (nextScreen == 5) {
                loadStageFourAssets();
            } else if (nextScreen == 6) {
                // Screen 6 loads nothing here and hands control to GameScreen.changeState(5).
                GameScreen.changeState(5);
            }
            // Reopens the overlay the current phase expects, because the asset swap happened under
            // it.
            if (phase == 0) {
                if (selectedIndex == 1) {
                    showMessage(10, 120, 0);
                } else if (selectedIndex == 5) {
                    showDialog(menuOption, 1);
                }
            } else if (phase == 1 || phase == 3 || phase == 4 || phase == 5 || phase == 6) {
                showDialog(menuOption, 1);
            } else if (phase == 2) {
                showMessage(countTicks, 120, 0);
            } else if (phase == 7) {
                if (lockId == 5) {
                    showMessage(20, 120, 0);
                } else if (lockId == 8) {
                    // Parsed as (screenHeight - 60) >> 1, so on a 320-high screen a 60-high
                    // message sits at y = 130, centered vertically.
                    showMessage(21, 60, screenHeight - 60 >> 1);
                }
            }
            phase2 = 0;
            // Runs after every old reference has been dropped, so the released assets can be
            // reclaimed before play resumes.
            collectGarbage();
            holdCount = 0;
            lastHeldKey = 0;
            // Clears held and pending keys so that nothing pressed during the load acts on the new
            // screen.
            KeyInput.keys = 0;
            keyLeft = 0;
            keyRight = 0;
            hitLeft = 0;
            hitRight = 0;
            hitTop = 0;
            hitBottom = 0;
            actionPressed = 0;
            loadingDone = 1;
            return true;
        }
        loadingDone = 0;
        return false;
    }

    // reads a resource as big-endian 32-bit values
    private static int[] loadIntArray(String path) {
        byte[] data;
        if ((data = Draw.loadBytes(path)) != null && data.length >= 4) {
            int[] arr = new int[data.length / 4];
            for (int i = 0; i < arr.length; i++) {
                arr[i] |= data[i * 4 + 3] & 0xFF;
                arr[i] |= (data[i * 4 + 2] & 0xFF) << 8;
                arr[i] |= (data[i * 4 + 1] & 0xFF) << 16;
                arr[i] |= (data[i * 4 + 0] & 0xFF) << 24;
            }
            return arr;
        }
        return null;
    }

    /**
     * Maps any whole-degree angle to -90..90 with the same sine. The angle is first reduced into
     * 0..359, then reflected: 120 gives 60, 200 gives -20, 300 gives -60, and -30 becomes 330 and
     * then -30.
     */
    private static int normalizeAngle(int angle) {
        int a;
        if ((a = angle % 360) < 0) {
            a += 360;
        }
        if (a <= 90) {
            return a;
        }
        if (a <= 180) {
            return 180 - a;
        }
        if (a <= 270) {
            return -(a - 180);
        }
        return -(360 - a);
    }

    /**
     * Needs only the 0..90 table, because sin(-a) = -sin(a) handles negative results.
     */
    private static int sinOf(int angle) {
        int a;
        if ((a = normalizeAngle(angle)) < 0) {
            return -sineTable[-a];
        }
        return sineTable[a];
    }

    /**
     * Uses cos(a) = sin(a + 90): cosOf(0) reads sineTable[90], and cosOf(180) normalizes 270 to
     * -90 and returns -sineTable[90].
     */
    private static int cosOf(int angle) {
        int a;
        if ((a = normalizeAngle(angle + 90)) < 0) {
            return -sineTable[-a];
        }
        return sineTable[a];
    }

    /**
     * Reads a frame pack with this layout: one signed count byte, then for each frame a 4-byte
     * length followed by that many encoded image bytes. The inner loop repeats read until the
     * whole frame is buffered. Any exception makes the result null. A count byte above 127 reads
     * as negative, so the array allocation throws and the result is null.
     */
    private static Image[] loadFrames(String path) {
        Image[] images;
        try {
            InputStream is = Draw.openStream(path);
            DataInputStream dis;
            byte frameCount;
            images = new Image[frameCount = (dis = new DataInputStream(is)).readByte()];
            for (int i = 0; i < frameCount; i++) {
                int byteCount;
                byte[] termBuf = new byte[byteCount = dis.readInt()];
                for (; byteCount > 0; byteCount -= dis.read(termBuf, termBuf.length - byteCount, byteCount)) {
                }
                images[i] = Image.createImage(termBuf, 0, termBuf.length);
            }
            dis.close();
        } catch (Exception ex) {
            images = null;
        }
        return images;
    }

    // draws one frame of a packed animation; each part is stored as x, y and image index
    private static void drawPackedSprite(Graphics graphics, byte[] table, Image[] images, int frame, int index, int x, int y) {
        byte frameCount = table[0];
        int rowIndex = Math.max(0, Math.min(frame, frameCount - 1));
        byte rowStart = table[rowIndex * 2 + 1];
        int colOffset = index % table[rowIndex * 2 + 2];
        int offset = 1 + frameCount * 2;
        byte layerCount = table[offset++];
        int offsetHi;
        // Adds 256 to a negative byte to recover the unsigned value, so 0xF0 reads as 240, not
        // -16.
        if ((offsetHi = table[offset + (rowStart + colOffset) * 2]) < 0) {
            offsetHi += 256;
        }
        int offsetLo;
        if ((offsetLo = table[offset + (rowStart + colOffset) * 2 + 1]) < 0) {
            offsetLo += 256;
        }
        int dataPos;
        offset = (dataPos = (offsetHi << 8 | offsetLo)) + (offset + layerCount * 2);
        byte dataCount = table[offset++];
        for (int i = 0; i < dataCount; i++) {
            Draw.drawImage(graphics, images[table[offset + 2]], table[offset] + x, table[offset + 1] + y, 0);
            offset += 3;
        }
    }

    /**
     * Requests collection, then pauses 50 ms to give it time; an interrupt or any other exception
     * is swallowed.
     */
    private static void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(50L);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Each count is the number of tiles needed to span the width or half the height, plus one for
     * a partly visible tile. For a 240 by 320 screen: 240/58+1 = 5, 240/88+1 = 3, and 160/76+1 =
     * 3.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        halfHeight = height >> 1;
        cellCountX = width / 58 + 1;
        cellCountY = (height >> 1) / 76 + 1;
        bandCountA = width / 58 + 1;
        bandCountB = width / 58 + 1;
        bandCountC = width / 58 + 1;
        bandCountD = width / 88 + 1;
        bandCountE = width / 88 + 1;
    }

    /**
     * Gives each of the ten default names a score from 0 to 99900 in steps of 100: the modulo runs
     * before Math.abs, then the value is truncated to hundreds, so 12345 becomes 12300. commit
     * runs once, after all ten entries.
     */
    public static void initHighScores() {
        scoreStore = GameScreen.scores;
        for (int i = 0; i < playerNames.length; i++) {
            scoreStore.put(playerNames[i], Math.abs(random.nextInt() % 100000) / 100 * 100);
        }
        scoreStore.commit();
    }

    /**
     * Takes the shared objects from GameScreen, so those fields must be set before this runs.
     * Progress rises from 70 to 100 across the steps. The method ends by scheduling screen 1, so
     * the first frames show the loading text while the title assets load.
     */
    public static void initGame() {
        resourceSource = GameScreen.sound;
        scoreStore = GameScreen.scores;
        textTable = GameScreen.strings;
        dialog = GameScreen.adPanel;
        overlay = new GameData();
        GameScreen.setProgress(70);
        loadMusic();
        message = new StringBuffer();
        GameScreen.setProgress(78);
        sineTable = loadIntArray("/usin.bin");
        GameScreen.setProgress(86);
        fontId = 0;
        secondFontId = -1;
        thirdFontId = -1;
        Draw.releaseImage(fontId);
        GameScreen.setProgress(90);
        setScreen2(1);
        collectGarbage();
        GameScreen.setProgress(100);
    }

    /**
     * Starts a new run at level 0 with 3 lives and nine zeroed scores. It clears both sequence
     * flags and schedules screen 2. Key state is cleared last so that the key that started the
     * game is not replayed.
     */
    public static void restartGame() {
        cheatFlagA = 0;
        cheatFlagB = 0;
        phase = 0;
        setScreen(0);
        setScreen2(2);
        difficulty = 0;
        lives = 3;
        scores = new int[9];
        pendingFlagB = 1;
        loadLevel(0);
        flashStage = 0;
        collectGarbage();
        holdCount = 0;
        lastHeldKey = 0;
        KeyInput.keys = 0;
    }

    /**
     * Schedules screen 1, sets GameScreen.returnMode to 1 and stops the music; -1 is returned as a
     * constant.
     */
    public static int goToMenu() {
        setScreen2(1);
        GameScreen.returnMode = 1;
        GameScreen.stopMusic();
        return -1;
    }

    /**
     * Schedules the screen that matches the current phase. Phases 2 and 7 also update the camera
     * and segment visibility now, before the load runs. Both branches stop the music. Phases 0 and
     * 1 raise pendingFlagB, and every other phase raises pendingFlagA.
     */
    public static void advanceState() {
        if (phase == 0) {
            setScreen2(2);
        } else if (phase == 1 || phase == 3 || phase == 4 || phase == 5 || phase == 6) {
            setScreen2(3);
        } else if (phase == 2) {
            setScreen2(4);
        } else if (phase == 7) {
            if (lockId == 0) {
                setScreen2(4);
            } else {
                setScreen2(5);
            }
        }
        if (phase == 2 || phase == 7) {
            smoothCamera();
            sortVisibleSegments();
            updateSegmentVisibility();
        }
        if (phase == 0 || phase == 1) {
            GameScreen.stopMusic();
            pendingFlagB = 1;
        } else {
            GameScreen.stopMusic();
            pendingFlagA = 1;
        }

        KeyInput.keys = 0;
    }

    /**
     * Schedules the title screen and passes entry 8 of scores to GameScreen.startLevel.
     */
    private static void showResult() {
        setScreen2(1);
        GameScreen.startLevel(true, scores[8]);
        GameScreen.stopMusic();
    }

    /**
     * Shifts the history left and stores the key at index 10. Each sequence is then compared with
     * the same number of most recent keys, so a 3-key sequence is checked against entries 8 to 10.
     * A full match applies that sequence's effect and then calls Timing.delay(500).
     */
    private static void checkCheatCode(int key) {
        int i;
        for (i = 0; i < keyHistory.length - 1; i++) {
            keyHistory[i] = keyHistory[i + 1];
        }
        keyHistory[i] = key;
        for (int seq = 0; seq < cheatSequences.length; seq++) {
            int t;
            for (t = 0; t < cheatSequences[seq].length && cheatSequences[seq][t] == keyHistory[keyHistory.length - cheatSequences[seq].length + t]; t++) {
            }
            if (t == cheatSequences[seq].length) {
                switch (seq) {
                    case 0:
                        cheatFlagA = 1;
                        break;
                    case 1:
                        for (byte i1 = 0; i1 < 6; i1++) {
                            GameScreen.unlockGallery(i1);
                        }
                        break;
                    case 2:
                        cheatFlagB = 1;
                        break;
                    case 3:
                        GameScreen.unlockGallery((byte) difficulty);
                        nextLevel();
                        break;
                    case 4:
                        // Zeroes all nine scores, then sets entries 0 and 8 to 900000.
                        for (byte i1 = 0; i1 < 9; i1++) {
                            scores[i1] = 0;
                        }
                        scores[0] = 900000;
                        scores[8] = 900000;
                        break;
                    case 5:
                        // Finds tiles with value 6. Column x becomes x * 26 and row y becomes y *
                        // 12 - 14, so x = 3, y = 5 gives 78 and 46. These steps match the 26 by 12
                        // marker frames.
                        for (int x = 0; x < 16; x++) {
                            for (int y = 0; y < laneCount; y++) {
                                if (tileMap[x][y] == 6) {
                                    setX(x * 26);
                                    setY(y * 12 - 14);
                                    depth = 2;
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                Timing.delay(500);
            }
        }
    }

    /**
     * Drops keys while a load is pending or during the frame in which it finished. Otherwise the
     * key is dispatched by phase, and phase 3 has no branch, so its keys are ignored. In phase 2,
     * every key feeds the sequence check first. Then only the first matching test sets its
     * one-shot flag. The last two tests read bits 0x40 and 0x100 from KeyInput.keys rather than
     * from the key argument.
     */
    public static void onKeyPressed(int key) {
        if (phase2 == 1) {
            return;
        }
        if (loadingDone == 1) {
            return;
        }
        if (phase == 0) {
            if (selectedIndex == 5) {
                handleKeyInput(key);
                return;
            }
            if (KeyInput.isPressed(key)) {
                actionPressed = 1;
                return;
            }
        } else if (phase == 1 || phase == 4 || phase == 5 || phase == 6) {
            handleKey2(key);
            return;
        } else if (phase == 2) {
            checkCheatCode(key);
            if (KeyInput.isPressed(key)) {
                actionPressed = 1;
                return;
            }
            if (KeyInput.wasTapped(key)) {
                hitLeft = 1;
                return;
            }
            if (KeyInput.wasReleased(key)) {
                hitRight = 1;
                return;
            }
            if ((KeyInput.keys & 0x40) == 64) {
                hitTop = 1;
                return;
            }
            if ((KeyInput.keys & 0x100) == 256) {
                hitBottom = 1;
                return;
            }
        } else if (phase == 7 && KeyInput.isPressed(key)) {
            actionPressed = 1;
            return;
        }
    }
}
