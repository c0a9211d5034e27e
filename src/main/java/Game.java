/*
 * Runs one game on a cylinder of 16 columns, each 26 units wide (416 units around), with rows 12
 * units tall; all state lives in static fields. loadLevel parses a level record into tileMap and
 * the object, item and enemy tables, resets the per-life state, and then projects the board.
 * sortVisibleSegments, updateSpin and updateSegmentVisibility share one projection: a position is
 * turned into an angle against rotation, giving a screen x and a depth. smoothCamera eases
 * boardOffsetY toward scrollY. handleKey, levelComplete and loseLife drive the between-level flow
 * through levelState, and checkTiles reacts to tiles in the player's row.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class Game {
    private static ScoreStore scoreStore;
    private static Timing resourceSource;
    private static Localizer textTable;
    private static GameData dialog;
    private static GameData overlay;
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    public static int frameDelay = 60;
    private static StringBuffer message;
    private static final String[] playerNames = {"Ace", "Bolt", "Cobra", "Dash", "Echo", "Flint", "Gale", "Hawk", "Iris",
            "Jade"};
    private static int currentScreen;
    private static int screenEntered;
    private static int[] pathBuffer;
    private static int tick;
    private static int lastSelected;
    private static int frameCount;
    private static int levelState;
    private static int level;
    private static int lives;
    private static int levelBonus;
    private static int healthPercent;
    private static int selectedIndex = -1;
    private static int displayedState;
    private static int targetState;
    private static int lineCount;
    private static int skipRequested;
    private static int stateTimer;
    private static int canScroll;
    private static int menuOption;
    private static int spinFrame;
    private static int hasControl;
    private static int friction;
    private static int accelStep;
    private static int hitTimer;
    private static int startX;
    private static int startY;
    private static int[] scores;
    private static int ammoLimit;
    private static int rowCount;
    /**
     * Indexed [column][row], with 16 columns by rowCount rows, and rebuilt by loadLevel; cells not
     * listed in the file stay 0, and checkTiles acts on the values 3, 4, 11 and 12.
     */
    private static int[][] tileMap;
    private static int visibleCount;
    private static int boardOffsetY;
    /**
     * Per column: [0] is 1 when the column is drawn, [1] is its screen x offset, [3] its depth and
     * [4] its depth band; sortVisibleSegments refills these slots on every call.
     */
    private static final int[][] columnData = new int[16][5];
    /**
     * Indices of the visible columns, sorted by ascending depth and reallocated on every
     * sortVisibleSegments call, so its length is always visibleCount.
     */
    private static int[] drawOrder;
    /**
     * The band is the number of thresholds a depth reaches, minus one; e.g. a depth of 400000
     * reaches -1048576, 0 and 335101, giving band 2. A column is only kept when its depth is at
     * least -780000, which is above the first threshold, so a kept column always gets a band from
     * 0 to 4.
     */
    private static final int[] depthThresholds = {-1048576, 0, 335101, 549794, 774488};
    /**
     * Rows are keyed by the object id read from the file: [0] x, [1] y, [2] flags as 0..255 and
     * [3] zero on load.
     */
    private static int[][] objectTable;
    private static int dropOffset;
    /**
     * Rows are keyed by item id: [0] is set to 1 on load, [2] x, [3] column read unsigned, [9] and
     * [10] come from the file, and the rest are zeroed.
     */
    private static int[][] itemTable;
    private static int playerState;
    /**
     * Same units as column positions: one column is 26 and a full turn is 416, as used by every
     * projection and by checkTiles.
     */
    private static int rotation;
    private static int scrollY;
    private static int playerColumn;
    private static int playerRow;
    private static int jumpSpeed;
    private static int blockIndex;
    private static int blockCol;
    private static int blinkTimer;
    private static int stepCount;
    private static int soundId;
    private static int effectDelay;
    private static int startDir;
    private static int enemyPrev;
    private static int debrisIndex;
    private static int enemyRow;
    private static int enemyDirX;
    private static int enemyDirY;
    private static int fallSpeed;
    private static int facing;
    private static int trapTimer;
    private static int trapColumn;
    private static int trapRow;
    private static int doorTimer;
    private static int doorColumn;
    private static int doorRow;
    private static final int[] jumpDeltaX = {2, 2, 2, 2};
    private static final int[] jumpDeltaY = {4, 4, 4, 4};
    private static int hitPoints;
    private static final int[] stepDelays = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    private static final int[] swayOffsets = {-7, -5, -3, -2, -1, 0, 1, 2, 3, 5, 7};
    private static int armorValue;
    private static int fxStep;
    private static int dashCooldown;
    private static int fxCol;
    private static int fxIndex;
    private static int spinStep;
    private static int spinDirection;
    private static int spinAngle;
    private static int spinCount;
    private static int spinDepth;
    private static int spinX;
    private static int spinVisible;
    private static final int[] scoreTable = {50, 0, 0, 0, 0};
    /**
     * One row per enemy: [0] active, [1] kind (an index into enemyWidths and enemyHeights), [2]
     * angular position, [3] y, [4] visible, [5] screen x, [6] depth, [12] the file's flag byte.
     */
    private static int[][] enemyTable;
    private static int levelType;
    private static int bonusActive;
    private static int scrollTick;
    private static int anchorX;
    private static int anchorY;
    private static int barIndex;
    private static int timeLimit;
    private static int goldTime;
    private static int elapsedTime;
    private static int lockId = -1;
    private static int flashStage;
    private static int stageTimer;
    private static int flashSpeed;
    private static int bonusTimer;
    private static int cursorPos;
    private static int cloudY;
    private static int cloudDir;
    private static int cloudStep;
    private static int jitterX;
    private static int jitterY;
    private static int distanceTraveled;
    private static int baseY;
    private static int menuFlag;
    private static int alertLevel;
    private static int bobVelocity;
    private static int dangerLevel;
    private static int bobDirection;
    private static int introTimer;
    private static int slideFrame;
    private static int slideDirection;
    private static int slideSpeed = 20;
    private static int slideDistance = 550;
    private static int slideStep = 10;
    private static int slideTarget = 275;
    private static final int[] blockSpriteTable = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4,
            4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6};
    private static int slideMode;
    private static int slidePosition = 0;
    private static int showingMenu = 0;
    private static int slideCounter = 0;
    private static Image backgroundImage;
    private static Image titleImage;
    private static SpriteSheet hudSprite;
    private static SpriteSheet bannerSprite;
    private static Image buttonImage;
    private static Image baseImage;
    private static final int[][] slots = new int[10][4];
    private static Image[] frontFrames;
    private static byte[] frontData;
    private static Image[] backFrames;
    private static byte[] backData;
    private static int animFrame;
    private static int animDelay;
    private static int iconState;
    private static int sweepPosition;
    private static int sweepOffset;
    private static int bgOffset;
    private static SpriteSheet meterBarSprite;
    private static SpriteSheet barSprite;
    private static Image iconImage;
    private static Image altIconImage;
    private static Image markerImage;
    private static int halfHeight;
    private static int cellCountX;
    private static int cellCountY;
    private static int bandCountA;
    private static int bandCountB;
    private static int bandCountC;
    private static int bandCountD;
    private static int bandCountE;
    private static final int[][] colorPalette = {{9275545, 13926248, 9583404}, {15652845, 10587813, 11757742},
            {1204889, 1934793, 7327718}};
    private static SpriteSheet backSprite;
    private static Image[] bandImages;
    private static Image backdropImage;
    private static final int[] sizeTable = {28, 22, 9};
    private static SpriteSheet[] tileSprites;
    private static Image[] tileImages;
    private static final int[] doorWidths = {28, 22, 9};
    private static SpriteSheet[] cursorSprites;
    private static Image cursorImage;
    private static SpriteSheet markerSprite;
    private static SpriteSheet bonusSprite;
    private static SpriteSheet badgeSprite;
    private static SpriteSheet pickupSprite;
    private static Image teleportImage;
    private static Image bombImage;
    private static int playerStage;
    private static int autoTurn;
    private static int effectFrame;
    private static final int[] stageStepTable = {0, 0, 1, 2, 2, 3, 4, 5, 5, 6};
    private static Image[] effectImages;
    private static byte[] frameData;
    private static SpriteSheet avatarSprite;
    private static final int[] enemyWidths = {24, 24, 24, 24, 24, 40, 10, 0};
    /**
     * Indexed by enemy kind; updateSegmentVisibility culls enemies vertically by half of this
     * height.
     */
    private static final int[] enemyHeights = {24, 32, 24, 24, 24, 40, 10, 0};
    private static final int[] pathStepsA = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    private static final int[] pathStepsB = {0, 7, 3, 3, 3, 3, 3, 0, 3, 3, 3, 3, 3, 3};
    private static final int[] turnSteps = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2};
    private static final int[] diagSteps = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    private static final int[] arcSteps = {0, 0, 0, 0, 4, 4, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2};
    private static final int[] loopSteps = {0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 3, 2, 2, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 3,
            2, 2, 1, 1};
    private static final int[] faceFrames = {3, 3, 4, 4, 3, 3, 5, 5, 0, 0, 1, 1, 0, 0, 2, 2};
    private static final int[] wingFrames = {0, 1, 1, 2, 2, 3, 3, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] tailFrames = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6};
    private static final int[] legFrames = {0, 0, 1, 1, 2, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] bodyFrames = {3, 3, 3, 3, 3, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2,
            2, 2, 2, 2};
    private static final int[] dropFrames = {0, 1, 2, 3, 3, 4, 5, 6, 7};
    private static final int[] burstFrames = {0, 1, 2, 3, 4, 5, 6, 7, 2, 3, 4};
    private static SpriteSheet[] effectSprites;
    private static SpriteSheet shadowSprite;
    private static SpriteSheet splashSprite;
    private static SpriteSheet gaugeSprite;
    private static int fadeCounter;
    private static SpriteSheet titleSprite;
    private static int fadeStep;
    private static int fadeColor;
    private static int popupX;
    private static int popupY;
    private static int popupTimer;
    private static final int[] labelOffsetX = {-11, -13, -11, -11, -13, -15, -15, -5, -3};
    private static final int[] labelOffsetY = {-11, -10, -11, -11, -13, -15, -17, -5, -3};
    private static final int[] burstTimers = new int[8];
    private static final int[] sparkTimers = new int[4];
    private static final int[] sparkX = new int[4];
    private static final int[] sparkY = new int[4];
    private static int blinkFrame;
    private static byte[] animData;
    private static int animIndex;
    private static int animStep;
    private static Image galleryImage;
    private static Image frameImage;
    private static Image badgeImage;
    private static SpriteSheet cursorSprite;
    private static Image[] pictureFrames;
    private static int inputLocked = 0;
    private static int loadingStep = 0;
    private static int nextScreen = -1;
    private static int loadingDone = 0;
    private static int fontId;
    private static int menuColor;
    private static int hudFrame;
    private static int musicHandle;
    private static int pendingFlagA;
    private static int pendingSoundB;
    private static int pendingFlagB;
    private static int holdCount;
    private static int lastHeldKey;
    private static int keyLeft;
    private static int keyRight;
    private static int hitLeft;
    private static int hitRight;
    private static int hitTop;
    private static int hitBottom;
    private static int actionPressed;
    private static int[] sineTable;
    private static final byte[][] cheatCodes = {{55, 51, 57, 57, 56, 52, 54, 51}, {55, 51, 57, 57, 52, 50, 53, 53},
            {55, 51, 57, 57, 50, 54, 53, 53}, {55, 51, 57, 57, 54, 51, 57, 56}, {55, 51, 57, 57, 52, 52, 52, 52},
            {55, 51, 57, 57, 51, 54, 54, 55}};
    private static int[] keyHistory = new int[11];
    private static byte cheatFlagA;
    private static byte cheatFlagB;
    public static int itemCount;

    /**
     * Reads the 13-byte header that the offset points at: row count, a 16-bit tile count, the
     * object, item and enemy counts, the level kind, time and gold limits, start column, start
     * line and a 16-bit bonus. It then reads records of 3, 4, 5 and 4 bytes for tiles, objects,
     * items and enemies, in that order.
     */
    private static void loadLevel(int levelIndex) {
        byte[] levelData;
        // offset of this level's header, stored big-endian in the table at the start of the file
        int base = (levelData = Draw.loadResource("/glev.bin"))[2 * levelIndex + 1] << 8
                | (levelData[2 * levelIndex + 2] >= 0 ? (int) levelData[2 * levelIndex + 2] : levelData[2 * levelIndex + 2] + 256);
        // Bytes meant as unsigned are widened with the "< 0 then add 256" pattern, so 200 stays
        // 200; the fields kept as byte (the three counts and the start column) stay signed and are
        // usable only from 0 to 127.
        int rowTotal = levelData[base + 0] >= 0 ? (int) levelData[base + 0] : levelData[base + 0] + 256;
        int tileCount = levelData[base + 1] << 8 | (levelData[base + 2] >= 0 ? (int) levelData[base + 2] : levelData[base + 2] + 256);
        byte objectCount = levelData[base + 3];
        byte itemRows = levelData[base + 4];
        byte enemyCount = levelData[base + 5];
        byte levelKind = levelData[base + 6];
        int timeUnits = levelData[base + 7] >= 0 ? (int) levelData[base + 7] : levelData[base + 7] + 256;
        int goldUnits = levelData[base + 8] >= 0 ? (int) levelData[base + 8] : levelData[base + 8] + 256;
        byte startColumn = levelData[base + 9];
        int startLine = levelData[base + 10] >= 0 ? (int) levelData[base + 10] : levelData[base + 10] + 256;
        int bonusValue = levelData[base + 11] << 8 | (levelData[base + 12] >= 0 ? (int) levelData[base + 12] : levelData[base + 12] + 256);
        base += 13;
        rowCount = rowTotal;
        levelBonus = bonusValue;
        levelType = levelKind;
        // Limits are stored in units of 20, so a stored 45 becomes 900.
        timeLimit = timeUnits * 20;
        goldTime = goldUnits * 20;
        // All four tables are replaced on every load, including a reload after a lost life, so
        // nothing from the previous attempt survives.
        tileMap = new int[16][rowCount];
        objectTable = new int[30][4];
        itemTable = new int[20][11];
        enemyTable = new int[30][15];
        // Each tile record is value, column and row; the row is read unsigned, so the column must
        // be 0..15 and the row below rowCount, or the store throws ArrayIndexOutOfBoundsException.
        for (int index = 0; index < tileCount; index++) {
            byte tileValue = levelData[base + 0];
            byte tileColumn = levelData[base + 1];
            int tileRow = levelData[base + 2];
            base += 3;
            if (tileRow < 0) {
                tileRow += 256;
            }
            tileMap[tileColumn][tileRow] = tileValue;
        }
        // Objects are placed by their own id (0..29), not by file order, so a repeated id
        // overwrites the earlier record.
        for (int index = 0; index < objectCount; index++) {
            byte objectId = levelData[base + 0];
            byte objectX = levelData[base + 1];
            byte objectY = levelData[base + 2];
            int objectFlags = levelData[base + 3];
            base += 4;
            if (objectFlags < 0) {
                objectFlags += 256;
            }
            objectTable[objectId][0] = objectX;
            objectTable[objectId][1] = objectY;
            objectTable[objectId][2] = objectFlags;
            objectTable[objectId][3] = 0;
        }
        // Items are also placed by id (0..19); setting [0] to 1 marks the slot as filled.
        for (int index = 0; index < itemRows; index++) {
            byte itemId = levelData[base + 0];
            byte itemX = levelData[base + 1];
            int itemCol = levelData[base + 2];
            byte itemY = levelData[base + 3];
            byte itemZ = levelData[base + 4];
            base += 5;
            if (itemCol < 0) {
                itemCol += 256;
            }
            itemTable[itemId][2] = itemX;
            itemTable[itemId][3] = itemCol;
            itemTable[itemId][9] = itemY;
            itemTable[itemId][10] = itemZ;
            itemTable[itemId][0] = 1;
            itemTable[itemId][1] = 0;
            itemTable[itemId][4] = 0;
            itemTable[itemId][5] = 0;
            itemTable[itemId][6] = 0;
            itemTable[itemId][7] = 0;
            itemTable[itemId][8] = 0;
        }
        for (int index = 0; index < enemyCount; index++) {
            byte enemyKind = levelData[base + 0];
            byte enemyColumn = levelData[base + 1];
            int enemyLine = levelData[base + 2];
            byte enemyFlag = levelData[base + 3];
            base += 4;
            if (enemyLine < 0) {
                enemyLine += 256;
            }
            enemyTable[index][0] = 1;
            enemyTable[index][1] = enemyKind;
            enemyTable[index][2] = enemyColumn * 26;
            enemyTable[index][3] = enemyLine * 12;
            enemyTable[index][12] = enemyFlag;
            enemyTable[index][4] = 0;
            enemyTable[index][5] = 0;
            enemyTable[index][6] = 0;
            enemyTable[index][7] = 0;
            enemyTable[index][8] = 0;
            enemyTable[index][9] = 0;
            enemyTable[index][10] = 0;
            enemyTable[index][11] = 0;
            enemyTable[index][13] = 0;
            enemyTable[index][14] = 0;
        }
        hitTimer = 0;
        startX = startColumn * 26;
        startY = startLine * 12 - 14;
        setX(startX + 72);
        setY(startY - 192);
        healthPercent = 0;
        // Uses the same target formula as smoothCamera, so the new level starts at its camera
        // target instead of easing over from the old offset.
        boardOffsetY = -scrollY + (screenHeight >> 1);
        dropOffset = 0;
        playerState = 0;
        // A value of -1 marks these indices, and fxIndex and spinStep below, as having no current
        // entry; updateSpin treats spinStep -1 as idle.
        enemyPrev = -1;
        debrisIndex = -1;
        enemyRow = -1;
        enemyDirX = -1;
        enemyDirY = -1;
        hitPoints = 0;
        fallSpeed = 0;
        facing = 0;
        armorValue = 0;
        fxStep = 0;
        dashCooldown = 0;
        fxIndex = -1;
        setStage(0);
        spinStep = -1;
        spinDirection = 0;
        spinAngle = 0;
        spinCount = 0;
        spinDepth = 0;
        spinX = 0;
        spinVisible = 0;
        bonusActive = 0;
        scrollTick = 0;
        barIndex = 0;
        fadeCounter = 61;
        collectGarbage();
        // smoothCamera must run before updateSegmentVisibility, because the vertical cull reads
        // boardOffsetY; sortVisibleSegments must follow any change to rotation.
        smoothCamera();
        sortVisibleSegments();
        updateSegmentVisibility();
    }

    /**
     * Select moves through the levelState values: 1 shows the level message and enters state 2 on
     * screen 4, 4 returns to state 0 on screen 2, 5 opens dialog 12 and enters state 6, and 6
     * shows the result. Select is ignored in any other state.
     */
    private static void handleKey(int keyCode) {
        // a key pressed during a transition only asks to skip it
        if (displayedState != targetState) {
            skipRequested = 1;
            return;
        }
        // The four direction keys scroll or page the dialog only while canScroll is 1; otherwise
        // they fall through, fail the select test and do nothing.
        if (Keys.isUp(keyCode) && canScroll == 1) {
            dialog.scrollBy(-1);
            return;
        }
        if (Keys.isDown(keyCode) && canScroll == 1) {
            dialog.scrollBy(1);
            return;
        }
        if (Keys.isLeft(keyCode) && canScroll == 1) {
            dialog.pageBack();
            return;
        }
        if (Keys.isRight(keyCode) && canScroll == 1) {
            dialog.pageForward();
            return;
        }
        if (Keys.isSelect(keyCode)) {
            // States 1, 4 and 5 are set by levelComplete and loseLife; state 6 is reached only
            // from 5, so game over takes two presses of select.
            if (levelState == 1) {
                clearSurfaces();
                showMessage(level, 120, 0);
                levelState = 2;
                setScreen(4);
                pendingFlagA = 1;
                return;
            }
            if (levelState == 4) {
                levelState = 0;
                setPhase(9);
                clearSurfaces();
                setScreen(2);
                return;
            }
            if (levelState == 5) {
                showDialog(12, 1);
                levelState = 6;
                return;
            }
            if (levelState == 6) {
                clearSurfaces();
                showResult();
            }
        }
    }

    /**
     * Below level 5, it adds the level bonus to score slot 5 and one to slot 6, loads the next
     * level, grants two lives and shows that level's dialog in state 1. At level 5 it adds the
     * remaining lives to slot 7 and shows dialog 10 in state 4. In both cases it sets
     * pendingFlagB.
     */
    private static void levelComplete() {
        if (level < 5) {
            addScore(5, levelBonus);
            addScore(6, 1);
            level++;
            // The level is loaded before its dialog is shown, so the board behind the dialog is
            // already the new one.
            loadLevel(level);
            elapsedTime = 0;
            lives += 2;
            showDialog(level, 1);
            levelState = 1;
            setScreen(3);
            // Both cheat flags are cleared on every level advance but not in the final branch.
            cheatFlagA = 0;
            cheatFlagB = 0;
        } else {
            addScore(7, lives);
            showDialog(10, 1);
            levelState = 4;
            setScreen(3);
        }
        pendingFlagB = 1;
    }

    /**
     * While lives remain, one is spent and the same level is reloaded, which also restores its
     * items and enemies, and play resumes in state 2 without waiting for select. With lives at 1
     * the player gets one more attempt at 0, and the next loss opens dialog 11 in state 5.
     */
    private static void loseLife() {
        if (lives > 0) {
            lives--;
            loadLevel(level);
            elapsedTime = 0;
            showMessage(level, 120, 0);
            levelState = 2;
            return;
        }
        showDialog(11, 1);
        levelState = 5;
        setScreen(3);
        pendingFlagB = 1;
    }

    /**
     * Builds the column draw list: each column's position is compared with rotation, columns whose
     * depth is below -780000 are culled, and the rest are sorted by depth.
     */
    private static void sortVisibleSegments() {
        visibleCount = 0;
        for (int column = 0; column < 16; column++) {
            int angle;
            int depth;
            // The angle is 90 minus the column's offset from rotation scaled to 360; column 4 at
            // rotation 0 gives 90 - 37440/416 = 0. The angle is never wrapped, so column 15 at
            // rotation 0 gives -247.
            if ((depth = sinOf(angle = 90 - 360 * (column * 26 - rotation) / 416)) >= -780000) {
                visibleCount++;
                columnData[column][0] = 1;
                // The cosOf result is scaled by 72 and shifted right by 20 bits, so a result of
                // 1<<20 maps to 72 pixels.
                columnData[column][1] = cosOf(angle) * 72 >> 20;
                columnData[column][3] = depth;
                columnData[column][4] = -1;
                for (int band = 0; band < 5; band++) {
                    if (depth >= depthThresholds[band]) {
                        columnData[column][4]++;
                    }
                }
            } else {
                columnData[column][0] = 0;
            }
        }
        drawOrder = new int[visibleCount];
        int count = 0;
        for (int column = 0; column < 16; column++) {
            if (columnData[column][0] == 1) {
                drawOrder[count] = column;
                count++;
            }
        }
        // bubble sort the visible columns by depth, farthest first
        int swapped = 1;
        while (swapped == 1) {
            swapped = 0;
            // Only a strictly greater depth causes a swap, so columns with equal depth keep
            // ascending column order.
            for (int index = 0; index < visibleCount - 1; index++) {
                if (columnData[drawOrder[index]][3] > columnData[drawOrder[index + 1]][3]) {
                    int temp = drawOrder[index];
                    drawOrder[index] = drawOrder[index + 1];
                    drawOrder[index + 1] = temp;
                    swapped = 1;
                }
            }
        }
    }

    /**
     * It moves boardOffsetY a sixth of the way to its target (2 * distance / 12, truncated) and
     * never overshoots. A distance of 30 moves 5, and a distance of 4 truncates to 0 and is forced
     * to 1. A distance of 0 leaves the offset unchanged.
     */
    private static void smoothCamera() {
        int target;
        int distance = (target = -scrollY + (screenHeight >> 1)) - boardOffsetY;
        int step = 2 * distance / 12;
        if (distance < 0 && step == 0) {
            step = -1;
        }
        if (distance > 0 && step == 0) {
            step = 1;
        }
        if (step > 0) {
            if (boardOffsetY + step >= target) {
                boardOffsetY = target;
            } else {
                boardOffsetY += step;
            }
        } else if (boardOffsetY + step <= target) {
            boardOffsetY = target;
        } else {
            boardOffsetY += step;
        }
        // The lower bound keeps the board's bottom edge, at boardOffsetY + rowCount * 12, no
        // higher than screenHeight - 68; with 100 rows and a height of 320 the bound is -948.
        if (boardOffsetY < -rowCount * 12 + screenHeight - 68) {
            boardOffsetY = -rowCount * 12 + screenHeight - 68;
        }
    }

    /**
     * While spinStep is 0..11, each call moves spinAngle by 12 units in spinDirection and projects
     * it like a column; the call after the twelfth step, or any call while idle, sets spinStep to
     * -1.
     */
    private static void updateSpin() {
        if (spinStep != -1 && spinStep < 12) {
            if (spinDirection == 1) {
                // Adding 416 before the modulo keeps the angle in 0..415 even when the step goes
                // below zero; 5 - 12 gives 409.
                spinAngle = (spinAngle + 12 + 416) % 416;
            } else {
                spinAngle = (spinAngle - 12 + 416) % 416;
            }
            int angle;
            spinDepth = sinOf(angle = 90 - 360 * (spinAngle - rotation) / 416);
            if (spinDepth > -780000) {
                spinVisible = 1;
                spinX = cosOf(angle) * 72 >> 20;
            } else {
                spinVisible = 0;
            }
            spinStep++;
            return;
        }
        spinStep = -1;
    }

    /**
     * For each active enemy it first tests whether its vertical extent overlaps the screen, then
     * projects its angular position like a column. Inactive rows are not touched and keep their
     * old [4].
     */
    private static void updateSegmentVisibility() {
        for (int index = 0; index < 30; index++) {
            if (enemyTable[index][0] == 1) {
                int top = enemyTable[index][3] - (enemyHeights[enemyTable[index][1]] >> 1);
                int bottom = enemyTable[index][3] + (enemyHeights[enemyTable[index][1]] >> 1);
                // In board coordinates the screen spans -boardOffsetY to -boardOffsetY +
                // screenHeight; with an offset of -100 and a height of 320 that is 100..420, so a
                // kind-1 enemy (height 32) at y 90, spanning 74..106, passes.
                if (top < -boardOffsetY + 0 + screenHeight - 0 && bottom > -boardOffsetY + 0) {
                    int angle;
                    int depth;
                    if ((depth = sinOf(angle = 90 - 360 * (enemyTable[index][2] - rotation) / 416)) >= -780000) {
                        enemyTable[index][4] = 1;
                        enemyTable[index][5] = cosOf(angle) * 72 >> 20;
                        enemyTable[index][6] = depth;
                    } else {
                        enemyTable[index][4] = 0;
                    }
                } else {
                    enemyTable[index][4] = 0;
                }
            }
        }
    }

    /**
     * It probes two columns from rotation plus the stored playerColumn on playerRow, then takes
     * the first match: 4 pushes right, 11 pushes left, 12 starts state 22, and 3 starts state 23.
     * Each match returns at once, so at most one happens per call.
     */
    private static void checkTiles() {
        if (playerRow >= rowCount) {
            return;
        }
        // Adding 416 adds exactly 16 columns, which the modulo removes, so it only keeps the
        // dividend from going negative. At rotation 90 this gives (487/26 + 1) % 16 = 3 and the
        // right probe gives 109/26 = 4, so the player straddles two columns; at rotation 100 both
        // give 4.
        int forwardLeftCol = ((rotation - 13 - 7 + 1 + 416) / 26 + 1) % 16;
        int forwardLeftRow = playerRow;
        if (tileMap[forwardLeftCol][forwardLeftRow] == 4) {
            // The push happens only if canMoveRight allows it; the method returns either way, so a
            // blocked push still skips every later check.
            if (canMoveRight() == 1) {
                moveX(2);
                stepRight();
                // With autoTurn on, a player facing 0 who is pushed right is told to turn, and
                // below a player facing 1 who is pushed left is too.
                if (facing == 0 && autoTurn == 1) {
                    setTurning(1);
                }
            }
            return;
        }
        int forwardRightCol = (rotation + 13 + 7 - 1) / 26 % 16;
        int forwardRightRow = playerRow;
        if (tileMap[forwardRightCol][forwardRightRow] == 4) {
            if (canMoveRight() == 1) {
                moveX(2);
                stepRight();
                if (facing == 0 && autoTurn == 1) {
                    setTurning(1);
                }
            }
            return;
        }
        if (tileMap[playerColumn][playerRow] == 4) {
            if (canMoveRight() == 1) {
                moveX(2);
                stepRight();
                if (facing == 0 && autoTurn == 1) {
                    setTurning(1);
                }
            }
            return;
        }
        // Recomputes the same two probe columns for the leftward tiles, so both directions test
        // identical cells.
        int backLeftCol = ((rotation - 13 - 7 + 1 + 416) / 26 + 1) % 16;
        int backLeftRow = playerRow;
        if (tileMap[backLeftCol][backLeftRow] == 11) {
            if (canMoveLeft() == 1) {
                moveX(-2);
                stepLeft();
                if (facing == 1 && autoTurn == 1) {
                    setTurning(1);
                }
            }
            return;
        }
        int backRightCol = (rotation + 13 + 7 - 1) / 26 % 16;
        int backRightRow = playerRow;
        if (tileMap[backRightCol][backRightRow] == 11) {
            if (canMoveLeft() == 1) {
                moveX(-2);
                stepLeft();
                if (facing == 1 && autoTurn == 1) {
                    setTurning(1);
                }
            }
            return;
        }
        if (tileMap[playerColumn][playerRow] == 11) {
            if (canMoveLeft() == 1) {
                moveX(-2);
                stepLeft();
                if (facing == 1 && autoTurn == 1) {
                    setTurning(1);
                }
            }
            return;
        }
        int trapLeftCol = ((rotation - 13 - 7 + 1 + 416) / 26 + 1) % 16;
        int trapLeftRow = playerRow;
        int trapRightCol = (rotation + 13 + 7 - 1) / 26 % 16;
        int trapRightRow = playerRow;
        // A trap needs both probes on the same column, so it only triggers when the player sits
        // fully within one column.
        if (tileMap[trapLeftCol][trapLeftRow] == 12 && trapLeftCol == trapRightCol && trapLeftRow == trapRightRow) {
            trapTimer = 0;
            trapColumn = trapLeftCol;
            // The trap is recorded one row above the tile, and Timing.delay(500) is called before
            // returning.
            trapRow = trapLeftRow - 1;
            playerState = 22;
            setStage(8);
            setEffectFrame(0);
            Timing.delay(500);
            return;
        }
        int doorLeftCol = ((rotation - 13 - 7 + 1 + 416) / 26 + 1) % 16;
        int doorLeftRow = playerRow;
        int doorRightCol = (rotation + 13 + 7 - 1) / 26 % 16;
        int doorRightRow = playerRow;
        // Like the trap, a door counts here only when both probes agree on the column.
        if (tileMap[doorLeftCol][doorLeftRow] == 3 && doorLeftCol == doorRightCol && doorLeftRow == doorRightRow) {
            doorTimer = 0;
            doorColumn = doorLeftCol;
            doorRow = doorLeftRow;
            playerState = 23;
            return;
        }
        int edgeLeftCol = ((rotation - 13 - 7 + 1 + 416) / 26 + 1) % 16;
        int edgeLeftRow = playerRow;
        // Otherwise a 3 under just one probe still counts when both of its ring neighbours are 0;
        // the +16 keeps (column - 1) non-negative at column 0.
        if (tileMap[edgeLeftCol][edgeLeftRow] == 3 && tileMap[(edgeLeftCol + 1) % 16][edgeLeftRow] == 0
                && tileMap[(edgeLeftCol - 1 + 16) % 16][edgeLeftRow] == 0) {
            doorTimer = 0;
            doorColumn = edgeLeftCol;
            doorRow = edgeLeftRow;
            playerState = 23;
            return;
        }
        int edgeRightCol = (rotation + 13 + 7 - 1) / 26 % 16;
        int edgeRightRow = playerRow;
        if (tileMap[edgeRightCol][edgeRightRow] == 3 && tileMap[(edgeRightCol + 1) % 16][edgeRightRow] == 0
                && tileMap[(edgeRightCol - 1 + 16) % 16][edgeRightRow] == 0) {
            doorTimer = 0;
            doorColumn = edgeRightCol;
            doorRow = edgeRightRow;
            playerState = 23;
            return;
        }
        // The player's own column is tested for 3, but the neighbour test and the stored door
        // position use the right probe's column.
        if (tileMap[playerColumn][playerRow] == 3 && tileMap[(edgeRightCol + 1) % 16][edgeRightRow] == 0
                && tileMap[(edgeRightCol - 1 + 16) % 16][edgeRightRow] == 0) {
            doorTimer = 0;
            doorColumn = edgeRightCol;
            doorRow = edgeRightRow;
            playerState = 23;
            return;
        }
    }
}
