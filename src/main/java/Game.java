/*
 * Runs one game on a cylinder of 16 columns, each 26 units wide (416 units around), with rows 12
 * units tall; all state lives in static fields. loadLevel parses a level record into tileMap and
 * the object, item and enemy tables, resets the per-life state, and then projects the board.
 * sortVisibleSegments, moveThrownPiece and updateEffectVisibility share one projection: a position is
 * turned into an angle against playerX, giving a screen x and a depth. smoothCamera eases
 * boardOffsetY toward playerY. handleDialogKey, levelComplete and loseLife drive the between-level flow
 * through gameMode, and checkTiles reacts to tiles in the player's row.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    /**
     * playerState value written on a fatal hit, by checkSlidingMarkerHit and checkPlayerHitsEffect
     * alike.
     */
    private static final int ENTITY_DYING = 19;
    /**
     * Wrap width: 16 columns of 26 pixels; X coordinates are reduced modulo this value and column
     * indexes modulo 16.
     */
    private static final int RING_WIDTH = 416;
    private static ScoreStore scoreStore;
    private static Sound vibrator;
    private static Strings textTable;
    /**
     * Body surface of the dialog; showDialog sets its text and bounds and handleIntroKey scrolls it.
     *
     * Text box that showMessage fills and positions and that clearMessage resets.
     *
     * Text shown in the dialog box; renderDialog clears and refills it with the revealed part of
     * message, plus padding lines.
     */
    private static GameData dialog;
    /**
     * Title surface placed above the dialog body.
     */
    private static GameData dialogTitle;
    /**
     * Shared source of the small random jitter added by the drift methods and of the star
     * positions in drawStars.
     *
     * Shared generator for default high scores and the starting step of the gallery animation.
     *
     * Used for shake offsets; nextInt() can be negative, so nextInt() % 3 gives values from
     * -2 to 2.
     */
    private static Random random = new Random();
    /**
     * SCREEN WIDTH
     *
     * In the ending, endingPlayerX starts at half this value plus 96 and moves left until it reaches half.
     */
    private static int screenWidth;
    /**
     * SCREEN HEIGHT
     */
    private static int screenHeight;
    public static int frameDelay = 60;
    /**
     * Body text last built by showDialog; option values it does not handle keep this text.
     *
     * Shared scratch buffer; getMenuLabel replaces it on each toggle label, so a returned string
     * stays valid but the buffer does not.
     */
    private static StringBuffer message;
    /**
     * DEFAULT HIGH SCORE NAMES
     */
    private static final String[] playerNames = {"Ace", "Bolt", "Cobra", "Dash", "Echo", "Flint", "Gale", "Hawk", "Iris",
            "Jade"};
    private static int helpScreen;
    private static int screenEntered;
    /**
     * Horizontal slide offset per nav entry, from -142 (a full label width away) up to 0 (in
     * place); created on first paint.
     */
    private static int[] itemSlides;
    /**
     * Extra leftward nudge of the selected label, set to 6 on a selection change and lowered by 2
     * per frame.
     */
    private static int selectionNudge;
    private static int lastSelected;
    private static int menuSlide;
    /**
     * Values 0 to 7 choose which screen resumeGame schedules and which dialog or message
     * renderLoading reopens after a load.
     * CURRENT MODE
     *
     * Top-level mode tested in update(): 0 intro, 1 does nothing, 2 play, 3 waits and then loses a
     * life, 7 ending; 6 is set when intro screen 9 ends.
     */
    private static int gameMode;
    /**
     * Asset names take this value modulo 3, or modulo 2 for effect sprites, so levels cycle
     * through those sets; only galleryImage uses it unreduced.
     * CURRENT LEVEL
     */
    private static int currentLevel;
    private static int livesLeft;
    private static int timeBonus;
    /**
     * Recomputed at the end of every play frame from the player's row and laneCount.
     */
    private static int heightPercent;
    /**
     * Stays -1 until showDialog is called with setSelected equal to 1, which stores the option shown.
     */
    private static int dialogId = -1;
    /**
     * Reset to 0 by showDialog; handleIntroKey acts on keys only once this equals messageLength.
     *
     * Number of characters of message already revealed; renderDialog keeps it between its current
     * value and messageLength.
     */
    private static int revealedChars;
    private static int messageLength;
    private static int lineCount;
    /**
     * When 1, the next renderDialog reveals the whole message at once, restores the scroll saved
     * in typedScroll, and then resets this to 0.
     */
    private static int revealAll;
    /**
     * Scroll position computed by the last typing step of renderDialog, reused when the text is
     * revealed all at once.
     */
    private static int typedScroll;
    /**
     * 1 only when the body has more lines than fit, which enables the four scroll keys.
     */
    private static int canScroll;
    /**
     * In gameMode 0, the value 5 routes keys to handleIntroKey, and the value 1 makes renderLoading
     * show message 10 after a load.
     *
     * Intro screen number compared against 0 to 9; each screen has its own frame count kept in
     * introFrame.
     */
    private static int introScreen;
    /**
     * Frame counter for the current intro screen; it counts up on most screens and down on screen
     * 9.
     */
    private static int introFrame;
    private static int introSeen;
    private static int typingSkipped;
    private static int introScroll;
    private static int entryWait;
    private static int targetX;
    private static int startY;
    /**
     * Nine counters: indexes 0 to 7 follow the score types of addScore, and index 8 is the running
     * total.
     *
     * Only index 8 is read here; drawHud shows it in the lower-left panel.
     *
     * Nine entries; showResult passes entry 8 to GameScreen.onGameOver.
     * SCORE ARRAY
     */
    private static int[] scores;
    private static int bestRow;
    /**
     * Row count used by isPathClear to stop its foot lookahead before it indexes past the last
     * row.
     */
    private static int laneCount;
    /**
     * Indexed [column][row], with 16 columns by laneCount rows, and rebuilt by loadLevel; cells not
     * listed in the file stay 0, and checkTiles acts on the values 3, 4, 11 and 12.
     *
     * Indexed [column][row]; 60+j and 80+j mark the head and trail of moving piece j, 9 is a drop
     * goal, and 0, 6 and 20 to 49 let a thrown piece pass.
     *
     * Indexed [column][row]: the column is an x pixel divided by 26 and reduced mod 16, and the
     * row is a y pixel divided by 12. Only isPathClear checks the row against laneCount, so a row
     * outside the array throws ArrayIndexOutOfBoundsException in every other method.
     *
     * Indexed as tileMap[column][row], with rows 12 px tall; values 20..49 index portalTable at
     * value-20, and value 6 uses exitDoorOffset instead.
     *
     * Indexed [column][lane]; its values are the tile codes that drawMapTile and drawEndingTower dispatch
     * on, such as 6 for the exit door and 60–119 for item-table entries.
     *
     * Indexed [column][row], with columns 0 to 15 and rows below laneCount, as the sequence-5 scan
     * walks it.
     *
     * Indexed [column][row]; the shown code reads values from 20 as portal index plus 20 and from
     * 60 as item index plus 60, and writes 200 to 203 and 210 to 213 as animation tiles.
     */
    private static int[][] tileMap;
    private static int visibleCount;
    private static int boardOffsetY;
    /**
     * Per column: [0] is 1 when the column is drawn, [1] is its screen x offset, [3] its depth and
     * [4] its depth band; sortVisibleSegments refills these slots on every call.
     *
     * Per-column data: [1] is the x offset from screen centre, [3] a depth whose sign picks the
     * drawing pass, and [4] is passed to drawMapTile.
     *
     * Each of the 16 rows is one column: [1] is its x offset from the screen centre, the sign of
     * [3] picks which drawEndingTower pass draws it, and [4] is the frame handed to drawMapTile.
     */
    private static final int[][] columnData = new int[16][5];
    /**
     * Indices of the visible columns, sorted by ascending depth and reallocated on every
     * sortVisibleSegments call, so its length is always visibleCount.
     *
     * Column indices in drawing order; only the first visibleCount entries are read.
     *
     * Holds column indices; drawEndingTower reads only the first visibleCount entries.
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
     * Rows are keyed by the object id read from the file: [0] paired id, [1] column, [2] row as 0..255 and
     * [3] zero on load.
     *
     * Row per portal: column 0 holds the index of the paired portal, 1 and 2 that portal's column
     * and row, and 3 an offset that is stepped down to -21 and then reset to 0.
     */
    private static int[][] portalTable;
    private static int exitDoorOffset;
    /**
     * Rows are keyed by item id: [0] is set to 1 on load, [2] column, [3] row read unsigned, [9] and
     * [10] come from the file, and the rest are zeroed.
     *
     * 20 piece slots: [0] active, [1] motion state, [2] column, [3] row, [4] wait timer, [5] pixel
     * offset within a row, [7] stage tag, [8] rows climbed, [9] and [10] stop counts.
     *
     * Rows are addressed by tile code minus 60, 80 or 100, so one row serves a 20-code range; [1]
     * is a state, [5] a vertical lift and [7] a liftSprite frame.
     *
     * Row per item: column 1 is set to 1 or 2 while the item is being ridden up or down, 4 is set
     * to 30, 6 marks that the item has already scored, and 7 decides which directions allow
     * boarding.
     */
    private static int[][] liftTable;
    private static int playerState;
    /**
     * Same units as column positions: one column is 26 and a full turn is 416, as used by every
     * projection and by checkTiles.
     *
     * Left edge of the sprite in pixels. Probes use playerX + 13 as the centre, with ±6 around it
     * for the wide tile groups and ±1 for codes 8 and 9.
     *
     * Player pixel position; playerY + 14 is the feet line, so the row is (playerY + 14) / 12.
     */
    private static int playerX;
    /**
     * Sprite y in pixels. The landing checks probe 10 pixels below and above it, and isPathClear
     * treats playerY + 14 as the foot.
     */
    private static int playerY;
    private static int playerColumn;
    /**
     * Used as a row index by the scan and classify methods, which read rows playerRow - 1 and
     * playerRow - 2, so it must be at least 2 when they run.
     *
     * Player's tile row; setY((row + 1) * 12 - 14) snaps the feet onto that row, e.g. row 5 gives
     * y 58.
     */
    private static int playerRow;
    /**
     * Added to the foot y in isPathClear, so the check looks at the row the sprite would reach
     * after one more step of this size.
     *
     * Vertical fall step; it is raised by one each play frame up to 5, so a fall that starts at 2
     * moves 2, 3, 4, 5, 5 pixels.
     */
    private static int fallSpeed;
    private static int liftIndex;
    private static int liftColumn;
    private static int liftApproachDir;
    private static int portalIndex;
    private static int approachColumn;
    private static int approachRow;
    private static int approachDir;
    private static int destPortal;
    private static int destColumn;
    private static int destRow;
    private static int travelDirX;
    private static int travelDirY;
    private static int driftDir;
    /**
     * Copied into throwDir by throwPiece, where 0 selects the offset of -4 and any other value
     * selects +8.
     */
    private static int facingDir;
    private static int sinkTimer;
    private static int sinkCol;
    private static int sinkRow;
    private static int crumbleTimer;
    private static int crumbleColumn;
    private static int crumbleRow;
    /**
     * Per-frame offsets for the four frames of the step climb, player states 6 and 7, indexed by climbFrame 0 to
     * 3: 8 pixels sideways and 16 up in total.
     */
    private static final int[] climbStepX = {2, 2, 2, 2};
    private static final int[] climbStepY = {4, 4, 4, 4};
    private static int climbFrame;
    /**
     * Eleven-frame bounce arc indexed by bounceIdx 0 to 10: 3 pixels sideways per frame, and the
     * vertical steps add up to zero, so an arc that is not cut short lands at its starting height
     * 33 pixels away.
     */
    private static final int[] bounceStepX = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * Eleven symmetric entries with 0 at index 5, the same length as bounceStepX.
     */
    private static final int[] bounceStepY = {-7, -5, -3, -2, -1, 0, 1, 2, 3, 5, 7};
    private static int bounceIdx;
    private static int knockdownStage;
    private static int fallDist;
    private static int fallTimer;
    private static int hitFlash;
    /**
     * -1 means nothing is dragged; checkPieceHitsEffect and checkPieceHitsTile end a drag by restoring -1.
     *
     * -1 marks the idle state; throwPiece only acts from that state and sets it to 0.
     */
    private static int throwStep;
    /**
     * 0 makes checkPieceHitsTile sample its column behind pieceX; any other value samples ahead of it.
     */
    private static int throwDir;
    private static int pieceX;
    private static int pieceY;
    private static int pieceDepth;
    private static int pieceOffsetX;
    private static int pieceVisible;
    /**
     * Wait length in ticks for modes 2 and 3, indexed by the row's type; a type 0 row waits 50
     * ticks.
     */
    private static final int[] effectWaits = {50, 0, 0, 0, 0};
    /**
     * One row per enemy: [0] active, [1] kind (an index into enemyWidths and enemyHeights), [2]
     * angular position, [3] y, [4] visible, [5] screen x, [6] depth, [12] the file's flag byte.
     *
     * 30 slots: [0] active, [1] type indexing enemyWidths and enemyHeights, [2] and [3] centre X and
     * Y, [4] collidable flag, [13] set once the tap score has been paid.
     *
     * Each row needs at least four columns. moveEffectX keeps column 2 within 0..415 like an x
     * position, and moveEffectY changes column 3 without any bound.
     *
     * Rows of per-object state read by updateEffects, which needs at least 30 rows of at least 15
     * columns.
     *
     * 30 effect slots: [0]==1 and [4]==1 make a slot drawable, [1] is its type, [3] its y, [5] its
     * x offset from centre, [6] its depth; [7] and [11] are passed through.
     */
    private static int[][] effectTable;
    private static int markerEnabled;
    private static int markerState;
    private static int markerTimer;
    private static int markerX;
    private static int markerY;
    private static int markerSide;
    private static int markerIdleTime;
    private static int markerHoldTime;
    private static int timeBonusTicks;
    /**
     * Holds the id most recently passed to showMessage, which sets it even when the id is -1.
     */
    private static int lastMessageId = -1;
    /**
     * In gameMode 7, 0 sends resumeGame to screen 4 and any other value to screen 5; 5 and 8 select
     * the message reopened after a load.
     */
    private static int endingStage;
    private static int endingTimer;
    private static int reelSpeed;
    private static int reelOffset;
    private static int endingSpriteFrame;
    private static int endingPlayerX;
    private static int endingPlayerPose;
    private static int endingPlayerFrame;
    private static int jitterX;
    private static int jitterY;
    private static int distanceTraveled;
    private static int baseY;
    private static int flash;
    private static int swaySpeed;
    private static int bobVelocity;
    private static int swayDirection;
    private static int bobDirection;
    private static int timeUpTimer;
    private static int highlightFrame;
    private static int highlightDirection;
    private static int logoSlideSpeed = 20;
    private static int logoSlideY = 550;
    private static int pictureSlideSpeed = 10;
    private static int pictureSlideY = 275;
    /**
     * 39 entries rising in steps of one from 0 to 6, so an index from 0 to 38 maps to one of
     * seven values.
     */
    private static final int[] hoverOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4,
            4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6};
    private static int hoverDirection;
    private static int hoverIndex = 0;
    private static int titleSlideDone = 0;
    private static int slideSlowdownTick = 0;
    private static Image logoImage;
    private static Image bounceImage;
    private static Sprite itemBarSprite;
    private static Sprite bannerSprite;
    private static Image rightCornerImage;
    private static Image leftCornerImage;
    /**
     * Ten streaks for drawStars, each row holding x, y, length and per-frame speed; a length of 0
     * marks a row not yet spawned.
     */
    private static final int[][] starStreaks = new int[10][4];
    private static Image[] introFrames;
    /**
     * Packed sprite table (/giro.bin) for introFrames.
     */
    private static byte[] introTable;
    private static Image[] introPictures;
    private static byte[] introPictureTable;
    private static int animFrame;
    private static int markerStep;
    private static int iconState;
    private static int sweepPosition;
    private static int sweepOffset;
    private static int bgOffset;
    private static Sprite dialogBoxSprite;
    private static Sprite headerBarSprite;
    private static Image iconImage;
    private static Image altIconImage;
    private static Image markerImage;
    /**
     * CENTER SCREEN Y
     */
    private static int halfHeight;
    /**
     * BACKGROUND COLUMN COUNT
     */
    private static int cellCountX;
    /**
     * BACKGROUND ROW COUNT
     */
    private static int cellCountY;
    private static int farBandCount;
    private static int midBandCount;
    private static int nearBandCount;
    private static int nearestBandCount;
    private static int frontBandCount;
    /**
     * Three rows chosen by currentLevel % 3; each row holds the fill colours for the bands beneath the
     * three parallax layers, back to front.
     */
    private static final int[][] colorPalette = {{9275545, 13926248, 9583404}, {15652845, 10587813, 11757742},
            {1204889, 1934793, 7327718}};
    /**
     * SPRITE: BACKGROUND
     */
    private static Sprite backSprite;
    private static Image[] bandImages;
    private static Image towerCapImage;
    /**
     * WALL STRIP SPRITE WIDTHS
     */
    private static final int[] stripWidths = {28, 22, 9};
    private static Sprite[] stripSprites;
    private static Image[] stripCapImages;
    /**
     * Same widths as stripWidths, but used as frame widths for doorSprites with a frame height of
     * 32.
     */
    private static final int[] doorWidths = {28, 22, 9};
    private static Sprite[] doorSprites;
    private static Image doorPanelImage;
    private static Sprite ledgeSprite;
    private static Sprite conveyorSprite;
    private static Sprite liftSprite;
    private static Sprite goalSprite;
    private static Image liftTrailImage;
    private static Image obstacleImage;
    private static int playerAnim;
    private static int animRow;
    private static int animCounter;
    /**
     * Indexed by player animation 0–9 and copied into animRow; for example level 6 gives 4.
     */
    private static final int[] animRowTable = {0, 0, 1, 2, 2, 3, 4, 5, 5, 6};
    private static Image[] playerImages;
    private static byte[] playerTable;
    private static Sprite thrownPieceSprite;
    /**
     * object width in pixels for every sprite chunk
     *
     * Frame sizes for effectSprites; the loader reads only the first five entries of this array
     * and of enemyHeights.
     */
    private static final int[] enemyWidths = {24, 24, 24, 24, 24, 40, 10, 0};
    /**
     * Indexed by enemy kind; updateEffectVisibility culls enemies vertically by half of this
     * height.
     *
     * object height in pixels for every sprite chunk
     */
    private static final int[] enemyHeights = {24, 32, 24, 24, 24, 40, 10, 0};
    /**
     * Per-tick steps for type 0: mode 0 reads indices 0-7 and mode 1 reads indices 8-15.
     */
    private static final int[] pathStepsA = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * Per-tick steps for type 1: mode 0 reads indices 0-6 and mode 1 reads indices 7-13.
     */
    private static final int[] pathStepsB = {0, 7, 3, 3, 3, 3, 3, 0, 3, 3, 3, 3, 3, 3};
    /**
     * Turn amount for type 2 modes 2-5, which always index it at 12, its only non-zero entry.
     */
    private static final int[] turnSteps = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2};
    /**
     * Steps for type 2: indices 0-11 in modes 0 and 1, index 12 in modes 2-5.
     */
    private static final int[] diagSteps = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Steps for type 3: mode 0 reads indices 0-7 and mode 1 reads indices 8-15.
     */
    private static final int[] arcSteps = {0, 0, 0, 0, 4, 4, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Steps for type 4: mode 0 reads indices 0-14 and mode 1 reads indices 15-29; each half sums
     * to 16.
     */
    private static final int[] loopSteps = {0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 3, 2, 2, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 3,
            2, 2, 1, 1};
    /**
     * Face frame cycle of 16 steps; drawEffect starts at a phase offset of 8 steps.
     */
    private static final int[] faceFrames = {3, 3, 4, 4, 3, 3, 5, 5, 0, 0, 1, 1, 0, 0, 2, 2};
    private static final int[] wingFrames = {0, 1, 1, 2, 2, 3, 3, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] tailFrames = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6};
    private static final int[] legFrames = {0, 0, 1, 1, 2, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Body frame cycle of 30 steps; drawEffect starts at a phase offset of 15 steps.
     */
    private static final int[] bodyFrames = {3, 3, 3, 3, 3, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2,
            2, 2, 2, 2};
    private static final int[] hitFrames = {0, 1, 2, 3, 3, 4, 5, 6, 7};
    private static final int[] rewardFrames = {0, 1, 2, 3, 4, 5, 6, 7, 2, 3, 4};
    private static Sprite[] effectSprites;
    private static Sprite hitSprite;
    private static Sprite rewardSprite;
    private static Sprite bonusMarkerSprite;
    /**
     * Added to or subtracted from every HUD panel coordinate, so each panel moves diagonally
     * toward its own corner as this value grows.
     */
    private static int hudOffset;
    private static Sprite hudBarSprite;
    private static int blinkFrame;
    private static int conveyorFrame;
    private static int pulse;
    private static int pulseDirection;
    private static int liftBlink;
    /**
     * Together with burstOffsetY, one offset per burst image, indexed by timer value minus 1 for
     * timers 1–9.
     */
    private static final int[] burstOffsetX = {-11, -13, -11, -11, -13, -15, -15, -5, -3};
    private static final int[] burstOffsetY = {-11, -10, -11, -11, -13, -15, -17, -5, -3};
    /**
     * One timer per burst slot: values 1–9 select a burstImages image, and 0 or anything above 9
     * means idle.
     */
    private static final int[] burstTimers = new int[8];
    /**
     * Spark slots work like burst slots but also carry a random position in sparkX and sparkY.
     */
    private static final int[] sparkTimers = new int[4];
    private static final int[] sparkX = new int[4];
    private static final int[] sparkY = new int[4];
    private static int promptBlink;
    private static byte[] revealTable;
    private static int revealFrame;
    private static int revealPose;
    private static Image galleryImage;
    private static Image frameImage;
    private static Image reelImage;
    private static Sprite endingSprite;
    private static Image[] burstImages;
    /**
     * 1 from scheduleScreen until renderLoading finishes the swap; key input is ignored while it is 1.
     *
     * When 1, update() returns at once, so nothing changes that frame and pending one-frame
     * presses are not cleared.
     */
    private static int inputLocked = 0;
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
     * font id
     *
     * -1 marks the font as not yet loaded, and loadTitleAssets checks it.
     *
     * -1 means not loaded; the loaders load a font only while its id is -1.
     */
    private static int fontId;
    private static int messageFontId;
    private static int hudFontId;
    /**
     * The four music fields work as a pending request (1 = swap on the next update) plus the
     * handle to play.
     */
    private static int gameMusic;
    private static int gameMusicRequested;
    private static int dialogMusic;
    private static int dialogMusicRequested;
    /**
     * heldKey is the direction bit held last frame and heldFrames counts frames it has been held;
     * a new direction resets the count.
     */
    private static int heldFrames;
    private static int heldKey;
    /**
     * Input flags set by onKeyPressed and cleared together after every load.
     */
    private static int leftPressed;
    private static int rightPressed;
    private static int upPressed;
    private static int downPressed;
    private static int jumpLeftPressed;
    private static int jumpRightPressed;
    private static int firePressed;
    /**
     * Filled from /usin.bin; sinOf and cosOf only index entries 0 to 90.
     */
    private static int[] sineTable;
    private static final byte[][] cheatCodes = {{55, 51, 57, 57, 56, 52, 54, 51}, {55, 51, 57, 57, 52, 50, 53, 53},
            {55, 51, 57, 57, 50, 54, 53, 53}, {55, 51, 57, 57, 54, 51, 57, 56}, {55, 51, 57, 57, 52, 52, 52, 52},
            {55, 51, 57, 57, 51, 54, 54, 55}};
    /**
     * The 11 most recent key codes, oldest first, newest at index 10.
     */
    private static int[] keyHistory = new int[11];
    /**
     * Set by key sequence 0, and cleared by restartGame and levelComplete.
     */
    private static byte noCountdownCheat;
    /**
     * When 1, checkSlidingMarkerHit and checkPlayerHitsEffect return at once, so the player is never hit.
     */
    private static byte noHitCheat;
    public static int menuItemCount;

    /**
     * Reads the 13-byte header that the offset points at: row count, a 16-bit tile count, the
     * object, item and enemy counts, the level kind, time and gold limits, start column, start
     * line and a 16-bit bonus. It then reads records of 3, 4, 5 and 4 bytes for tiles, objects,
     * items and enemies, in that order.
     */
    private static void loadLevel(int levelIndex) {
        byte[] levelData = Draw.loadBytes("/glev.bin");
        // offset of this level's header, stored big-endian in the table at the start of the file
        int base = levelData[2 * levelIndex + 1] << 8
                | (levelData[2 * levelIndex + 2] >= 0 ? levelData[2 * levelIndex + 2] : levelData[2 * levelIndex + 2] + 256);
        // Bytes meant as unsigned are widened with the "< 0 then add 256" pattern, so 200 stays
        // 200; the fields kept as byte (the three counts and the start column) stay signed and are
        // usable only from 0 to 127.
        int rowTotal = levelData[base + 0] >= 0 ? levelData[base + 0] : levelData[base + 0] + 256;
        int tileCount = levelData[base + 1] << 8 | (levelData[base + 2] >= 0 ? levelData[base + 2] : levelData[base + 2] + 256);
        byte portalCount = levelData[base + 3];
        byte liftCount = levelData[base + 4];
        byte enemyCount = levelData[base + 5];
        byte levelKind = levelData[base + 6];
        int idleUnits = levelData[base + 7] >= 0 ? levelData[base + 7] : levelData[base + 7] + 256;
        int holdUnits = levelData[base + 8] >= 0 ? levelData[base + 8] : levelData[base + 8] + 256;
        byte startColumn = levelData[base + 9];
        int startLine = levelData[base + 10] >= 0 ? levelData[base + 10] : levelData[base + 10] + 256;
        int bonusValue = levelData[base + 11] << 8 | (levelData[base + 12] >= 0 ? levelData[base + 12] : levelData[base + 12] + 256);
        base += 13;
        laneCount = rowTotal;
        timeBonus = bonusValue;
        markerEnabled = levelKind;
        // Limits are stored in units of 20, so a stored 45 becomes 900.
        markerIdleTime = idleUnits * 20;
        markerHoldTime = holdUnits * 20;
        // All four tables are replaced on every load, including a reload after a lost life, so
        // nothing from the previous attempt survives.
        tileMap = new int[16][laneCount];
        portalTable = new int[30][4];
        liftTable = new int[20][11];
        effectTable = new int[30][15];
        // Each tile record is value, column and row; the row is read unsigned, so the column must
        // be 0..15 and the row below laneCount, or the store throws ArrayIndexOutOfBoundsException.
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
        for (int index = 0; index < portalCount; index++) {
            byte portalId = levelData[base + 0];
            byte pairedId = levelData[base + 1];
            byte portalCol = levelData[base + 2];
            int portalRow = levelData[base + 3];
            base += 4;
            if (portalRow < 0) {
                portalRow += 256;
            }
            portalTable[portalId][0] = pairedId;
            portalTable[portalId][1] = portalCol;
            portalTable[portalId][2] = portalRow;
            portalTable[portalId][3] = 0;
        }
        // Items are also placed by id (0..19); setting [0] to 1 marks the slot as filled.
        for (int index = 0; index < liftCount; index++) {
            byte liftId = levelData[base + 0];
            byte liftCol = levelData[base + 1];
            int liftRow = levelData[base + 2];
            byte firstStop = levelData[base + 3];
            byte lastStop = levelData[base + 4];
            base += 5;
            if (liftRow < 0) {
                liftRow += 256;
            }
            liftTable[liftId][2] = liftCol;
            liftTable[liftId][3] = liftRow;
            liftTable[liftId][9] = firstStop;
            liftTable[liftId][10] = lastStop;
            liftTable[liftId][0] = 1;
            liftTable[liftId][1] = 0;
            liftTable[liftId][4] = 0;
            liftTable[liftId][5] = 0;
            liftTable[liftId][6] = 0;
            liftTable[liftId][7] = 0;
            liftTable[liftId][8] = 0;
        }
        for (int index = 0; index < enemyCount; index++) {
            byte enemyKind = levelData[base + 0];
            byte enemyColumn = levelData[base + 1];
            int enemyLine = levelData[base + 2];
            byte enemyLegLength = levelData[base + 3];
            base += 4;
            if (enemyLine < 0) {
                enemyLine += 256;
            }
            effectTable[index][0] = 1;
            effectTable[index][1] = enemyKind;
            effectTable[index][2] = enemyColumn * 26;
            effectTable[index][3] = enemyLine * 12;
            effectTable[index][12] = enemyLegLength;
            effectTable[index][4] = 0;
            effectTable[index][5] = 0;
            effectTable[index][6] = 0;
            effectTable[index][7] = 0;
            effectTable[index][8] = 0;
            effectTable[index][9] = 0;
            effectTable[index][10] = 0;
            effectTable[index][11] = 0;
            effectTable[index][13] = 0;
            effectTable[index][14] = 0;
        }
        entryWait = 0;
        targetX = startColumn * 26;
        startY = startLine * 12 - 14;
        setX(targetX + 72);
        setY(startY - 192);
        heightPercent = 0;
        // Uses the same target formula as smoothCamera, so the new level starts at its camera
        // target instead of easing over from the old offset.
        boardOffsetY = -playerY + (screenHeight >> 1);
        exitDoorOffset = 0;
        playerState = 0;
        // A value of -1 marks these indices, and hitFlash and throwStep below, as having no current
        // entry; moveThrownPiece treats throwStep -1 as idle.
        destPortal = -1;
        destColumn = -1;
        destRow = -1;
        travelDirX = -1;
        travelDirY = -1;
        climbFrame = 0;
        driftDir = 0;
        facingDir = 0;
        bounceIdx = 0;
        knockdownStage = 0;
        fallDist = 0;
        hitFlash = -1;
        setAnimation(0);
        throwStep = -1;
        throwDir = 0;
        pieceX = 0;
        pieceY = 0;
        pieceDepth = 0;
        pieceOffsetX = 0;
        pieceVisible = 0;
        markerState = 0;
        markerTimer = 0;
        markerSide = 0;
        hudOffset = 61;
        collectGarbage();
        // smoothCamera must run before updateEffectVisibility, because the vertical cull reads
        // boardOffsetY; sortVisibleSegments must follow any change to playerX.
        smoothCamera();
        sortVisibleSegments();
        updateEffectVisibility();
    }

    /**
     * Select moves through the gameMode values: 1 shows the level message and enters state 2 on
     * screen 4, 4 returns to state 0 on screen 2, 5 opens dialog 12 and enters state 6, and 6
     * shows the result. Select is ignored in any other state.
     */
    private static void handleDialogKey(int keyCode) {
        // a key pressed during a transition only asks to skip it
        if (revealedChars != messageLength) {
            revealAll = 1;
            return;
        }
        // The four direction keys scroll or page the dialog only while canScroll is 1; otherwise
        // they fall through, fail the select test and do nothing.
        if (Input.isUp(keyCode) && canScroll == 1) {
            dialog.scrollLines(-1);
            return;
        }
        if (Input.isDown(keyCode) && canScroll == 1) {
            dialog.scrollLines(1);
            return;
        }
        if (Input.isLeft(keyCode) && canScroll == 1) {
            dialog.pageUp();
            return;
        }
        if (Input.isRight(keyCode) && canScroll == 1) {
            dialog.pageDown();
            return;
        }
        if (Input.isSelect(keyCode)) {
            // States 1, 4 and 5 are set by levelComplete and loseLife; state 6 is reached only
            // from 5, so game over takes two presses of select.
            if (gameMode == 1) {
                clearSurfaces();
                showMessage(currentLevel, 120, 0);
                gameMode = 2;
                scheduleScreen(4);
                gameMusicRequested = 1;
                return;
            }
            if (gameMode == 4) {
                gameMode = 0;
                setIntroScreen(9);
                clearSurfaces();
                scheduleScreen(2);
                return;
            }
            if (gameMode == 5) {
                showDialog(12, 1);
                gameMode = 6;
                return;
            }
            if (gameMode == 6) {
                clearSurfaces();
                showResult();
            }
        }
    }

    /**
     * Below level 5, it adds the level bonus to score slot 5 and one to slot 6, loads the next
     * level, grants two lives and shows that level's dialog in state 1. At level 5 it adds the
     * remaining lives to slot 7 and shows dialog 10 in state 4. In both cases it sets
     * dialogMusicRequested.
     */
    private static void levelComplete() {
        if (currentLevel < 5) {
            addScore(5, timeBonus);
            addScore(6, 1);
            currentLevel++;
            // The level is loaded before its dialog is shown, so the board behind the dialog is
            // already the new one.
            loadLevel(currentLevel);
            timeBonusTicks = 0;
            livesLeft += 2;
            showDialog(currentLevel, 1);
            gameMode = 1;
            scheduleScreen(3);
            // Both cheat flags are cleared on every level advance but not in the final branch.
            noCountdownCheat = 0;
            noHitCheat = 0;
        } else {
            addScore(7, livesLeft);
            showDialog(10, 1);
            gameMode = 4;
            scheduleScreen(3);
        }
        dialogMusicRequested = 1;
    }

    /**
     * While lives remain, one is spent and the same level is reloaded, which also restores its
     * items and enemies, and play resumes in state 2 without waiting for select. With livesLeft at 1
     * the player gets one more attempt at 0, and the next loss opens dialog 11 in state 5.
     */
    private static void loseLife() {
        if (livesLeft > 0) {
            livesLeft--;
            loadLevel(currentLevel);
            timeBonusTicks = 0;
            showMessage(currentLevel, 120, 0);
            gameMode = 2;
            return;
        }
        showDialog(11, 1);
        gameMode = 5;
        scheduleScreen(3);
        dialogMusicRequested = 1;
    }

    /**
     * Builds the column draw list: each column's position is compared with playerX, columns whose
     * depth is below -780000 are culled, and the rest are sorted by depth.
     */
    private static void sortVisibleSegments() {
        visibleCount = 0;
        for (int column = 0; column < 16; column++) {
            // The angle is 90 minus the column's offset from playerX scaled to 360; column 4 at
            // playerX 0 gives 90 - 37440/416 = 0. The angle is never wrapped, so column 15 at
            // playerX 0 gives -247.
            int angle = 90 - 360 * (column * 26 - playerX) / RING_WIDTH;
            int depth = sinOf(angle);
            if (depth >= -780000) {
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
                    int movedColumn = drawOrder[index];
                    drawOrder[index] = drawOrder[index + 1];
                    drawOrder[index + 1] = movedColumn;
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
        int target = -playerY + (screenHeight >> 1);
        int distance = target - boardOffsetY;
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
        // The lower bound keeps the board's bottom edge, at boardOffsetY + laneCount * 12, no
        // higher than screenHeight - 68; with 100 rows and a height of 320 the bound is -948.
        if (boardOffsetY < -laneCount * 12 + screenHeight - 68) {
            boardOffsetY = -laneCount * 12 + screenHeight - 68;
        }
    }

    /**
     * While throwStep is 0..11, each call moves pieceX by 12 units in throwDir and projects
     * it like a column; the call after the twelfth step, or any call while idle, sets throwStep to
     * -1.
     */
    private static void moveThrownPiece() {
        if (throwStep != -1 && throwStep < 12) {
            if (throwDir == 1) {
                // Adding 416 before the modulo keeps the angle in 0..415 even when the step goes
                // below zero; 5 - 12 gives 409.
                pieceX = (pieceX + 12 + RING_WIDTH) % RING_WIDTH;
            } else {
                pieceX = (pieceX - 12 + RING_WIDTH) % RING_WIDTH;
            }
            int angle = 90 - 360 * (pieceX - playerX) / RING_WIDTH;
            pieceDepth = sinOf(angle);
            if (pieceDepth > -780000) {
                pieceVisible = 1;
                pieceOffsetX = cosOf(angle) * 72 >> 20;
            } else {
                pieceVisible = 0;
            }
            throwStep++;
            return;
        }
        throwStep = -1;
    }

    /**
     * For each active enemy it first tests whether its vertical extent overlaps the screen, then
     * projects its angular position like a column. Inactive rows are not touched and keep their
     * old [4].
     */
    private static void updateEffectVisibility() {
        for (int index = 0; index < 30; index++) {
            if (effectTable[index][0] == 1) {
                int top = effectTable[index][3] - (enemyHeights[effectTable[index][1]] >> 1);
                int bottom = effectTable[index][3] + (enemyHeights[effectTable[index][1]] >> 1);
                // In board coordinates the screen spans -boardOffsetY to -boardOffsetY +
                // screenHeight; with an offset of -100 and a height of 320 that is 100..420, so a
                // kind-1 enemy (height 32) at y 90, spanning 74..106, passes.
                if (top < -boardOffsetY + 0 + screenHeight - 0 && bottom > -boardOffsetY + 0) {
                    int angle = 90 - 360 * (effectTable[index][2] - playerX) / RING_WIDTH;
                    int depth = sinOf(angle);
                    if (depth >= -780000) {
                        effectTable[index][4] = 1;
                        effectTable[index][5] = cosOf(angle) * 72 >> 20;
                        effectTable[index][6] = depth;
                    } else {
                        effectTable[index][4] = 0;
                    }
                } else {
                    effectTable[index][4] = 0;
                }
            }
        }
    }

    /**
     * It probes two columns from playerX plus the stored playerColumn on playerRow, then takes
     * the first match: 4 pushes right, 11 pushes left, 12 starts state 22, and 3 starts state 23.
     * Each match returns at once, so at most one happens per call.
     */
    private static void checkTiles() {
        if (playerRow >= laneCount) {
            return;
        }
        // Adding 416 adds exactly 16 columns, which the modulo removes, so it only keeps the
        // dividend from going negative. At playerX 90 this gives (487/26 + 1) % 16 = 3 and the
        // right probe gives 109/26 = 4, so the player straddles two columns; at playerX 100 both
        // give 4.
        int forwardLeftCol = ((playerX - 13 - 7 + 1 + RING_WIDTH) / 26 + 1) % 16;
        if (tileMap[forwardLeftCol][playerRow] == 4) {
            // The push happens only if checkStepRight allows it; the method returns either way, so a
            // blocked push still skips every later check.
            if (checkStepRight() == 1) {
                moveX(2);
                checkWallRight();
                // With animRow 1, a player facingDir 0 who is pushed right is told to turn, and
                // below a player facingDir 1 who is pushed left is too.
                if (facingDir == 0 && animRow == 1) {
                    advanceAnimFrame(1);
                }
            }
            return;
        }
        int forwardRightCol = (playerX + 13 + 7 - 1) / 26 % 16;
        if (tileMap[forwardRightCol][playerRow] == 4) {
            if (checkStepRight() == 1) {
                moveX(2);
                checkWallRight();
                if (facingDir == 0 && animRow == 1) {
                    advanceAnimFrame(1);
                }
            }
            return;
        }
        if (tileMap[playerColumn][playerRow] == 4) {
            if (checkStepRight() == 1) {
                moveX(2);
                checkWallRight();
                if (facingDir == 0 && animRow == 1) {
                    advanceAnimFrame(1);
                }
            }
            return;
        }
        // Recomputes the same two probe columns for the leftward tiles, so both directions test
        // identical cells.
        int backLeftCol = ((playerX - 13 - 7 + 1 + RING_WIDTH) / 26 + 1) % 16;
        if (tileMap[backLeftCol][playerRow] == 11) {
            if (checkStepLeft() == 1) {
                moveX(-2);
                checkWallLeft();
                if (facingDir == 1 && animRow == 1) {
                    advanceAnimFrame(1);
                }
            }
            return;
        }
        int backRightCol = (playerX + 13 + 7 - 1) / 26 % 16;
        if (tileMap[backRightCol][playerRow] == 11) {
            if (checkStepLeft() == 1) {
                moveX(-2);
                checkWallLeft();
                if (facingDir == 1 && animRow == 1) {
                    advanceAnimFrame(1);
                }
            }
            return;
        }
        if (tileMap[playerColumn][playerRow] == 11) {
            if (checkStepLeft() == 1) {
                moveX(-2);
                checkWallLeft();
                if (facingDir == 1 && animRow == 1) {
                    advanceAnimFrame(1);
                }
            }
            return;
        }
        int trapLeftCol = ((playerX - 13 - 7 + 1 + RING_WIDTH) / 26 + 1) % 16;
        int trapLeftRow = playerRow;
        int trapRightCol = (playerX + 13 + 7 - 1) / 26 % 16;
        int trapRightRow = playerRow;
        // A trap needs both probes on the same column, so it only triggers when the player sits
        // fully within one column.
        if (tileMap[trapLeftCol][trapLeftRow] == 12 && trapLeftCol == trapRightCol && trapLeftRow == trapRightRow) {
            sinkTimer = 0;
            sinkCol = trapLeftCol;
            // The trap is recorded one row above the tile, and Sound.vibrateFor(500) is called before
            // returning.
            sinkRow = trapLeftRow - 1;
            playerState = 22;
            setAnimation(8);
            setAnimFrame(0);
            Sound.vibrateFor(500);
            return;
        }
        int blockLeftCol = ((playerX - 13 - 7 + 1 + RING_WIDTH) / 26 + 1) % 16;
        int blockLeftRow = playerRow;
        int blockRightCol = (playerX + 13 + 7 - 1) / 26 % 16;
        int blockRightRow = playerRow;
        // Like the trap, a crumbling block counts here only when both probes agree on the column.
        if (tileMap[blockLeftCol][blockLeftRow] == 3 && blockLeftCol == blockRightCol && blockLeftRow == blockRightRow) {
            crumbleTimer = 0;
            crumbleColumn = blockLeftCol;
            crumbleRow = blockLeftRow;
            playerState = 23;
            return;
        }
        int edgeLeftCol = ((playerX - 13 - 7 + 1 + RING_WIDTH) / 26 + 1) % 16;
        int edgeLeftRow = playerRow;
        // Otherwise a 3 under just one probe still counts when both of its ring neighbours are 0;
        // the +16 keeps (column - 1) non-negative at column 0.
        if (tileMap[edgeLeftCol][edgeLeftRow] == 3 && tileMap[(edgeLeftCol + 1) % 16][edgeLeftRow] == 0
                && tileMap[(edgeLeftCol - 1 + 16) % 16][edgeLeftRow] == 0) {
            crumbleTimer = 0;
            crumbleColumn = edgeLeftCol;
            crumbleRow = edgeLeftRow;
            playerState = 23;
            return;
        }
        int edgeRightCol = (playerX + 13 + 7 - 1) / 26 % 16;
        int edgeRightRow = playerRow;
        if (tileMap[edgeRightCol][edgeRightRow] == 3 && tileMap[(edgeRightCol + 1) % 16][edgeRightRow] == 0
                && tileMap[(edgeRightCol - 1 + 16) % 16][edgeRightRow] == 0) {
            crumbleTimer = 0;
            crumbleColumn = edgeRightCol;
            crumbleRow = edgeRightRow;
            playerState = 23;
            return;
        }
        // The player's own column is tested for 3, but the neighbour test and the stored block
        // position use the right probe's column.
        if (tileMap[playerColumn][playerRow] == 3 && tileMap[(edgeRightCol + 1) % 16][edgeRightRow] == 0
                && tileMap[(edgeRightCol - 1 + 16) % 16][edgeRightRow] == 0) {
            crumbleTimer = 0;
            crumbleColumn = edgeRightCol;
            crumbleRow = edgeRightRow;
            playerState = 23;
            return;
        }
    }

    /*
     * Runs part of a tile game whose world wraps horizontally. It tests collisions between the player,
     * a thrown piece, traps and up to 30 effect slots, and moves up to 20 climbing pieces through
     * tileMap each tick. It also keeps scores, positions the cursor and drives a modal text dialog.
     * All state lives in static fields shared by every method, so tileMap, effectTable, liftTable,
     * scores, dialog and dialogTitle must be allocated before any method runs. X positions wrap every
     * RING_WIDTH pixels across 16 columns of 26 pixels, and rows are 12 pixels tall.
     */
    private static void checkSlidingMarkerHit()
  {
    // Tests the player's fixed 14 by 28 box at screen centre, only while markerEnabled is 1 and
    // markerState is 3 or 4.
    if(noHitCheat==1) return;
    if(markerEnabled!=1) return;
    if(markerState!=3&&markerState!=4) return;

    // On a 240 by 320 screen the player box spans left 113, right 127, top 146 and bottom 174.
    int playerLeft = (screenWidth-14) >> 1,
    playerRight = playerLeft + 14,
    playerTop = (screenHeight - 28) >> 1,
    playerBottom = playerTop + 28;

    int trapLeft,trapRight,trapTop,trapBottom;

    // Mode 3 puts a 29 by 18 box from markerX-30 to markerX-1, and mode 4 mirrors it from
    // markerX+1 to markerX+30; boardOffsetY shifts both vertically.
    if(markerState==3)
    {
      trapLeft = markerX-36+6;
      trapRight = trapLeft+24+5;
      trapTop = markerY+boardOffsetY-6-3;
      trapBottom = trapTop+12+6;
    }
    else
    {
      trapLeft = markerX+36-6-24-5;
      trapRight = trapLeft+24+5;
      trapTop = markerY+boardOffsetY-6-3;
      trapBottom = trapTop+12+6;
    }

    // Edges are inclusive, so boxes that only touch still count as a hit.
    if
    (
      playerRight>=trapLeft&&playerLeft<=trapRight&&
      playerBottom>=trapTop&&playerTop<=trapBottom
    )
    {

      // Clears state tied to the current playerState before it is overwritten with the dying value.
      if(playerState==9) portalTable[portalIndex][3] = 0;
      else if(playerState==11) exitDoorOffset = 0;

      playerState = ENTITY_DYING;

      // checkPlayerHitsEffect runs the same assignments and calls in the same order, so both kinds of hit
      // leave identical state.
      fallSpeed = 2;
      hitFlash = 0;

      setAnimation(7);
      setAnimFrame(0);
    }
  }

  private static void checkPieceHitsEffect()
  {

    // Lets the thrown piece hit the first collidable effect slot it overlaps.
    if(throwStep==-1) return;

    // The piece's box is 10 by 8 pixels around pieceX and pieceY. Adding 208 before the modulo keeps
    // the remainder non-negative and matches the shift applied to slot boxes; pieceX 3 gives left
    // 206 and right 216.
    int pieceLeft = ((pieceX-5)+208)%RING_WIDTH,
    pieceRight = pieceLeft+5+5,
    pieceTop = pieceY-4,
    pieceBottom = pieceTop+4+4;

    for(int i=0;i<30;++i)
    {
      if(effectTable[i][0]!=1) continue;
      if(effectTable[i][4]!=1) continue;
      // Types 5, 6 and 7 never collide; type 7 also has zero size in the tables.
      if(effectTable[i][1]==5||effectTable[i][1]==6||effectTable[i][1]==7) continue;
      // The slot box is centred on [2] and [3] using the per-type size; a type 0 slot at X 100
      // starts at (100-12+208)%416 = 296 and is 24 wide.
      int slotLeft = ((effectTable[i][2]-(enemyWidths[effectTable[i][1]]>>1))+208)%RING_WIDTH,
       slotWidth = enemyWidths[effectTable[i][1]],
       slotTop = effectTable[i][3]-(enemyHeights[effectTable[i][1]]>>1),
       slotHeight = enemyHeights[effectTable[i][1]];

      if
      (
        pieceRight>=slotLeft&&pieceLeft<=slotLeft+slotWidth&&
        pieceBottom>=slotTop&&pieceTop<=slotTop+slotHeight
      )
      {

        // Only the first overlapping slot is affected, because the throw ends here and the method
        // returns.
        throwStep = -1;

        switch(effectTable[i][1])
        {
          // Type 0 moves [7] from 0 to 2 or from 1 to 3 and restarts [9]; other values of [7] stay
          // as they are.
          case 0:
          if(effectTable[i][7]==0) effectTable[i][7] = 2;
          else if(effectTable[i][7]==1) effectTable[i][7] = 3;
          effectTable[i][9] = 0;
          break;

          default:
          // The slot becomes type 5, which these loops skip, so it cannot be hit twice.
          effectTable[i][1] = 5;
          effectTable[i][11] = 0;
          break;
        }

        return;
      }
    }
  }

  //verifies if target field is valid for the thrown piece
  private static void checkPieceHitsTile()
  {
    if(throwStep==-1) return;

    // The column is sampled 12 pixels behind or ahead of pieceX. Adding RING_WIDTH keeps the division
    // non-negative, and the extra 16 columns vanish in %16. pieceX 100 gives column 4 either way:
    // (88+416)/26+1 = 20 and 20%16 = 4, or 112/26 = 4.
    int col = (throwDir==0)?(((pieceX-13-5+6)+RING_WIDTH)/26+1)%16:((pieceX+13+5-6)/26)%16,row = pieceY/12;

    // A goal tile 9 is consumed, ends the throw and adds 50 to scores[3] and to the total.
    if(tileMap[col][row]==9)
    {
      tileMap[col][row] = 0;

      throwStep = -1;

      addScore(3, 1);

      return;
    }
    // Any code other than 0, 6 or 20 to 49 blocks the piece and ends the throw without scoring;
    // passable codes fall through to the next sample.
    if
    (
      tileMap[col][row]!=0&&
      tileMap[col][row]!=6&&
      (tileMap[col][row]<20||tileMap[col][row]>=50)
    )
    {
      throwStep = -1;

      return;
    }

    // Second sample, 4 pixels below the first.
    row = (pieceY+4)/12;

    if(tileMap[col][row]==9)
    {
      tileMap[col][row] = 0;

      throwStep = -1;

      addScore(3, 1);

      return;
    }
    if
    (
      tileMap[col][row]!=0&&
      tileMap[col][row]!=6&&
      (tileMap[col][row]<20||tileMap[col][row]>=50)
    )
    {
      throwStep = -1;

      return;
    }

    // Third sample, 4 pixels above; if all three samples pass, the throw continues.
    row = (pieceY-4)/12;

    if(tileMap[col][row]==9)
    {
      tileMap[col][row] = 0;

      throwStep = -1;
      addScore(3, 1);

      return;
    }
    if
    (
      tileMap[col][row]!=0&&
      tileMap[col][row]!=6&&
      (tileMap[col][row]<20||tileMap[col][row]>=50)
    )
    {
      throwStep = -1;

      return;
    }
  }

  private static void checkPlayerHitsEffect()
  {
    if(noHitCheat==1) return;

    // The player box is 14 by 28 around playerX and playerY, shifted like the slot boxes; playerX
    // 0 and playerY 50 give left 201, right 215, top 36 and bottom 64.
    int playerLeft = ((playerX-7)+208)%RING_WIDTH,
    playerRight = playerLeft+7+7,
    playerTop = playerY-14,
    playerBottom = playerTop+14+14;

    for (int i = 0; i < 30; ++i)
    {
      if (effectTable[i][0]!=1) continue;
      if (effectTable[i][4]!=1) continue;
      if (effectTable[i][1]==5||effectTable[i][1]==6||effectTable[i][1]==7) continue;
      int enemyLeft = ((effectTable[i][2]-(enemyWidths[effectTable[i][1]]>>1))+208)%RING_WIDTH,
      enemyWidth = enemyWidths[effectTable[i][1]],
      enemyTop = effectTable[i][3]-(enemyHeights[effectTable[i][1]]>>1),
      enemyHeight = enemyHeights[effectTable[i][1]];

      if
      (
        playerRight>=enemyLeft&&playerLeft<=enemyLeft+enemyWidth&&
        playerBottom>=enemyTop&&playerTop<=enemyTop+enemyHeight
      )
      {

        // Same dying sequence as checkSlidingMarkerHit, triggered by touching any collidable slot.
        if(playerState==9) portalTable[portalIndex][3] = 0;
        else if(playerState==11) exitDoorOffset = 0;

        playerState = ENTITY_DYING;

        fallSpeed = 2;
        hitFlash = 0;
        setAnimation(7);
        setAnimFrame(0);

        // [13] latches, so each slot pays its 30 points to scores[1] only once, however often it
        // is touched.
        if(effectTable[i][13]==0)
        {
          effectTable[i][13] = 1;

          addScore(1, 1);
        }

        return;
      }
    }
  }

  private static void updateLifts()
  {
    // Advances each active piece one tick: state 1 climbs, 2 and 3 descend, 4 waits and 0 is idle.
    for (int j = 0; j < 20; ++j)
    {
      if (liftTable[j][0]!=1) continue;
      if (liftTable[j][1]==1)
      {
        int pieceCol = liftTable[j][2];
        int pieceRow = liftTable[j][3];

        // Climbing stops when [8] reaches [9] with [7] still 0, or when it reaches [10]; either
        // way the piece waits 30 ticks in state 4, with [7] tagged 1 or 2.
        if (liftTable[j][8]==liftTable[j][9]&&liftTable[j][7]==0)
        {
          liftTable[j][4] = 30;
          liftTable[j][1] = 4;
          liftTable[j][7] = 1;
        }
        else if (liftTable[j][8]==liftTable[j][10])
        {
          liftTable[j][4] = 30;
          liftTable[j][1] = 4;
          liftTable[j][7] = 2;
        }
        else
        {
          // For pieceRow of 1 or more this is pieceRow-1, the row above; at row 0, -3/12 truncates to 0.
          int pieceNextRow = (pieceRow*12-3)/12;
          // The offset falls 3 pixels per tick, so a 12 pixel row takes 4 ticks before the cell
          // change is committed.
          liftTable[j][5] -= 3;
          if (liftTable[j][5]<=-12)
          {
            liftTable[j][8]++;
            liftTable[j][3] = pieceNextRow;
            liftTable[j][5] = 0;
            // The old cell keeps 80+j as a trail and the new cell gets 60+j; with j below 20 these
            // stay within 80 to 99 and 60 to 79, the range checkWallLeft matches.
            tileMap[pieceCol][pieceRow] = 80+j;
            tileMap[pieceCol][pieceNextRow] = 60+j;
          }
        }
      }
      else
      {
        if (liftTable[j][1]==2)
        {
          int pieceCol = liftTable[j][2];
          int pieceRow = liftTable[j][3];

          // Descent pauses when [8] returns to [9] with [7] at 2, or ends in the idle state once
          // [8] reaches 0.
          if (liftTable[j][8]==liftTable[j][9]&&liftTable[j][7]==2)
          {
            liftTable[j][4] = 30;
            liftTable[j][1] = 4;
            liftTable[j][7] = 1;
          }
          else if (liftTable[j][8]==0)
          {
            liftTable[j][1] = 0;
            liftTable[j][7] = 0;
          }
          else
          {
            // This equals pieceRow+1; for example, pieceRow 4 gives (60+3)/12 = 5.
            int pieceNextRow = ((pieceRow+1)*12+3)/12;
            liftTable[j][5] += 3;
            if (liftTable[j][5]>=12)
            {
              liftTable[j][8]--;
              liftTable[j][3] = pieceNextRow;
              liftTable[j][5] = 0;
              // Descending clears the trail cell it leaves to 0.
              tileMap[pieceCol][pieceRow] = 0;
              tileMap[pieceCol][pieceNextRow] = 60+j;
            }
          }
        }
        else if (liftTable[j][1]==3)
        {
          int pieceCol = liftTable[j][2];
          int pieceRow = liftTable[j][3];

          if (liftTable[j][8]==0)
          {
            liftTable[j][1] = 0;
            liftTable[j][7] = 0;
          }
          else
          {
            // State 3 drops a full row every tick with no pixel offset, clearing each cell it
            // leaves, until [8] is 0.
            int pieceNextRow = (pieceRow+1);
            liftTable[j][5] = 0;
            liftTable[j][8]--;
            liftTable[j][3] = pieceNextRow;
            liftTable[j][5] = 0;
            tileMap[pieceCol][pieceRow] = 0;
            tileMap[pieceCol][pieceNextRow] = 60+j;
          }
        }
        else if (liftTable[j][1]==4)
        {
          // The timer starts at 30 and is decremented once per tick, so on the 31st tick the piece
          // switches to fast descent, state 3, tagged 3.
          if (liftTable[j][4]<=0)
          {
            liftTable[j][1] = 3;
            liftTable[j][7] = 3;
          }
          else liftTable[j][4]--;
        }
      }
    }
  }

  private static void handleIntroKey(int keycode)
  {
    // showDialog sets revealedChars to 0 and messageLength to the text length, so until the two match a
    // key only sets revealAll and typingSkipped; with empty text they match at once.
    if(revealedChars!=messageLength)
    {
      revealAll = 1;
      typingSkipped = 1;
      return;
    }

    // Scroll keys are ignored while canScroll is 0, but select is always accepted.
    if(Input.isUp(keycode)&&canScroll==1)
    {
      dialog.scrollLines(-1);
    }
    else if(Input.isDown(keycode)&&canScroll==1)
    {
      dialog.scrollLines(1);
    }
    else if(Input.isLeft(keycode)&&canScroll==1)
    {
      dialog.pageUp();
    }
    else if(Input.isRight(keycode)&&canScroll==1)
    {
      dialog.pageDown();
    }
    else if(Input.isSelect(keycode)) firePressed = 1;
  }

  //sets up the dialog window with its title and text
  private static void showDialog(int option, int setSelected)
  {
    Draw.setFont(fontId);
    // Both surfaces are cleared first, so option -1 returns with both left empty.
    clearSurfaces();

    if(setSelected==1) dialogId = option;

    // Options 0 to 5, 10 and 11 share one title key with different bodies; 12 shows the score
    // table and 20 to 23 are help pages.
    if(option==0)
    {
      dialogTitle.setText(Strings.get("meh"));
      message = new StringBuffer(Strings.get("me0"));
    }

    else if(option==1)
    {
      dialogTitle.setText(Strings.get("meh"));
      message = new StringBuffer(Strings.get("me1"));
    }

    else if(option==2)
    {
      dialogTitle.setText(Strings.get("meh"));
      message = new StringBuffer(Strings.get("me2"));
    }

    else if(option==3)
    {
      dialogTitle.setText(Strings.get("meh"));
      message = new StringBuffer(Strings.get("me3"));
    }

    else if(option==4)
    {
      dialogTitle.setText(Strings.get("meh"));
      message = new StringBuffer(Strings.get("me4"));
    }

    else if(option==5)
    {
      dialogTitle.setText(Strings.get("meh"));
      message = new StringBuffer(Strings.get("me5"));
    }

    else if(option==10)
    {
      dialogTitle.setText(Strings.get("meh"));
      message = new StringBuffer(Strings.get("mew"));
    }

    else if(option==11)
    {
      dialogTitle.setText(Strings.get("meh"));
      message = new StringBuffer(Strings.get("mel"));
    }

    else if(option==12)
    {
      dialogTitle.setText(Strings.get("gsh"));
      // Lists scores[0] to scores[7] one per line, then the total scores[8] after a blank line.
      message = new StringBuffer(Strings.get("gs0")+": "+scores[0]+"\n"+Strings.get("gs1")+": "+scores[1]+"\n"+Strings.get("gs2")+": "+scores[2]+"\n"+Strings.get("gs3")+": "+scores[3]+"\n"+Strings.get("gs4")+": "+scores[4]+"\n"+Strings.get("gs5")+": "+scores[5]+"\n"+Strings.get("gs6")+": "+scores[6]+"\n"+Strings.get("gs7")+": "+scores[7]+"\n\n"+Strings.get("gs8")+": "+scores[8]);
    }

    else if(option==20)
    {
      dialogTitle.setText(Strings.get("mhi"));
      message = new StringBuffer(Strings.get("hin"));
    }

    else if(option==21)
    {
      dialogTitle.setText(Strings.get("mhr"));
      message = new StringBuffer(Strings.get("hru"));
    }

    else if(option==22)
    {
      dialogTitle.setText(Strings.get("mhc"));
      message = new StringBuffer(Strings.get("hco"));
    }

    else if(option==23)
    {
      dialogTitle.setText(Strings.get("mha"));
      // This body is a fixed string rather than a localizer key, so it reads the same in every
      // language.
      message = new StringBuffer("SAMPLE STUDIO\n\nGame Developer:\n* Tomas Vell\n\nGame Designer:\n* Pavel Orn\n\nArt:\n* Jan Kordas\n* Marek Lind\n\nLevel Designer:\n* Lars Ebbe\n* Pavel Orn\n\nCreative Director:\n* Noah Pell\n\nProject Manager:\n* Greta Sollen\n\nProducer:\n* Igor Tamm\n\nQA Manager:\n* Felix Brandt\n\nQA Testers:\n* Mateo Ruiz Vega\n* Hugo Marr\n* Rolf Dunker\n* Lena Harms\n* Paul Brandt\n* Uwe Kramm\n* Wiktor Sadek\n* Emil Borek\n* Ewa Rosik\n* Kamil Dudek\n* Lars Ebbe\n* Leon Tran-Moor\n* Aram Sarkis\n\nMusic Composer:\n* Olaf Reiner\n\nDeployment:\n* Jonas Feld\n* Nils Hagen\n* Timo Verhoef\n\nDirector of Production:\n* Kurt Menzel\n\nSpecial Thanks:\n* Arno Pietsch\n* Jens Wolter\n* Otto Kramm\n* Sofia Lenz\n* Malte Vogt\n* Rainer Moll\n* Erik Sauer\n* Ilona Farkas\n* Gerd Rohde\n* Claire Benning\n* Owen Reed\n* Dieter Kalb\n\nContact us at\nwww.studio.example\n\n\u00a9 2008, Sample Media Corp. Developed and Published by Sample Studio. Sample Studio, Example Leisure and their respective logos are trademarks of Sample Media Corp. All rights reserved.\n\nv1.2.4");
    }

    else if(option==-1) return;

    // The dialog is 160 by 180 and centred; on a 240 by 320 screen its corner lands at (40,70).
    int dialogWidth = 160;
    int dialogHeight = 180;

    int boxLeft = (screenWidth - dialogWidth)>>1;
    int boxTop = (screenHeight - dialogHeight)>>1;

    int sectionStart = 50;
    int titleHeight = 40;
    int wrapHeight = 130;
    int textMargin = 6;

    // On that screen the title coordinates come to 42, 122, 198, 152: a strip 50 pixels down with
    // 2 pixel insets.
    dialogTitle.setBounds
    (
      boxLeft + 2,
      boxTop + sectionStart + 2,
      boxLeft + dialogWidth - 2,
      boxTop + sectionStart + titleHeight-1 - 7,
      0
    );

    dialogTitle.layoutText();

    dialog.setText(message.toString());

    // The body starts just below the title strip with a 6 pixel margin, giving 46, 159, 188, 238
    // on a 240 by 320 screen.
    dialog.setBounds
    (
      boxLeft + textMargin,
      boxTop + sectionStart + titleHeight - 1,
      boxLeft + dialogWidth - textMargin*2,
      boxTop + sectionStart + wrapHeight - textMargin*2,
      0
    );

    revealedChars = 0;

    // Length and line count are read only after both setText and setBounds have run.
    messageLength = message.length();
    lineCount = dialog.totalLines;

    revealAll = 0;

    typedScroll = 0;

    // canScroll becomes 1 only when totalLines exceeds visibleLines.
    if(dialog.totalLines<=dialog.visibleLines)
    {
      canScroll = 0;
      return;
    }
    else canScroll = 1;
  }

  private static void clearSurfaces()
  {
    dialogTitle.clear();
    dialog.clear();
  }

  private static void setIntroScreen(int screen)
  {
    // Records the screen and restarts introFrame before any per-screen setup; 0 and unlisted
    // values do nothing more.
    introScreen = screen;
    introFrame = 0;

    if(screen==0) return;

    else if(screen==1) showMessage(10, 120, 0);

    else if(screen==2)
    {
      clearMessage();
    }

    else if(screen==3)
    {
      introScroll = -234;
    }

    else if(screen==5)
    {
      // Screen 5 resets typingSkipped and opens dialog option 0, storing it as dialogId.
      typingSkipped = 0;
      showDialog(0, 1);
    }
    else if(screen==9) introFrame = 51;
  }

  //modify game score
  private static void addScore(int type, int scoreUnits)
  {
    // Adds scoreUnits times a per-type weight to scores[type] and the same amount to scores[8]. Types 0
    // to 7 weigh 20, 30, 50, 50, 30, 1, 10000 and 1000, and other types are ignored; addScore(3,
    // 1) adds 50 to both.
    switch (type)
    {
      case 0:
      scores[0] += 20*scoreUnits;
      scores[8] += 20*scoreUnits;
      break;
      case 1:
      scores[1] += 30*scoreUnits;
      scores[8] += 30*scoreUnits;
      break;
      case 2:
      scores[2] += 50*scoreUnits;
      scores[8] += 50*scoreUnits;
      break;
      case 3:
      scores[3] += 50*scoreUnits;
      scores[8] += 50*scoreUnits;
      break;
      case 4:
      scores[4] += 30*scoreUnits;
      scores[8] += 30*scoreUnits;
      break;
      case 5:
      scores[5] += 1*scoreUnits;
      scores[8] += 1*scoreUnits;
      break;
      case 6:
      scores[6] += 10000*scoreUnits;
      scores[8] += 10000*scoreUnits;
      break;
      case 7:
      scores[7] += 1000*scoreUnits;
      scores[8] += 1000*scoreUnits;
      break;
    }
  }

  private static void moveX(int xDist)
  {
    // Adding RING_WIDTH keeps the result in 0 to 415 for steps no lower than -416. Column c covers X
    // from 26c-13 to 26c+12, so X 410 gives 423/26 = 16, which wraps to column 0.
    playerX = (playerX+xDist+RING_WIDTH)%RING_WIDTH;
    playerColumn = ((playerX+13)/26)%16;
  }

  //change level entity's Y coordinate
  private static void moveY(int yDist)
  {
    playerY += yDist;
    // playerRow is the row of the box's lower edge, 14 pixels below playerY; playerY 30 gives
    // 44/12 = 3.
    playerRow = (playerY+14)/12;
  }

  //set level entity X coord
  private static void setX(int xPos)
  {
    // Same wrap and column rounding as moveX, but from an absolute position.
    playerX = (xPos+RING_WIDTH)%RING_WIDTH;
    playerColumn = ((playerX+13)/26)%16;
  }

  //set level entity Y coord
  private static void setY(int yPos)
  {
    playerY = yPos;
    // Same row rule as moveY; playerY 0 gives row 1.
    playerRow = (playerY+14)/12;
  }

  //snaps the X coord to the neighbouring column when it holds a matching tile
  private static int checkWallLeft()
  {
    // Checks the column after the one holding playerX-19, at the player's row and at 10 pixels
    // above and below. Codes 2, 3, 4, 11, 12 or 100 to 119 win first, then moving-piece cells 60
    // to 99, then codes 8 or 9. If nothing matches it returns 0 and playerX is unchanged; playerX
    // 100 gives (81+416)/26+1 = 20, which is column 4.
    if
    (
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][playerY/12]==2||
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][playerY/12]==4||
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][playerY/12]==11||
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][playerY/12]==12||
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][playerY/12]==3||
      (tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][playerY/12]>=100&&
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][playerY/12]<120)
    )
    {
      // Snaps to 26 times the column plus 19, which is 123 for column 4, and returns 1; setX also
      // updates playerColumn.
      setX((((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16*26+7-1+13);
      return 1;
    }
    else if
    (
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY - 10)/12]==2||
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY - 10)/12]==4||
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY - 10)/12]==11||
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY - 10)/12]==12||
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY - 10)/12]==3||
      (tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY - 10)/12]>=100&&
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY - 10)/12]<120)
    )
    {
      setX((((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16*26+7-1+13);
      return 1;
    }
    else if
    (
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY + 10)/12]==2||
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY + 10)/12]==4||
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY + 10)/12]==11||
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY + 10)/12]==12||
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY + 10)/12]==3||
      (tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY + 10)/12]>=100&&
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY + 10)/12]<120)
    )
    {
      setX((((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16*26+7-1+13);
      return 1;
    }
    else if
    (
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][playerY/12]>=60&&
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][playerY/12]<100
    )
    {
      // Moving-piece cells are checked only when no fixed code matched in any of the three rows.
      setX((((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16*26+7-1+13);
      return 1;
    }
    else if
    (
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY - 10)/12]>=60&&
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY - 10)/12]<100
    )
    {
      setX((((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16*26+7-1+13);
      return 1;
    }
    else if
    (
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY + 10)/12]>=60&&
      tileMap[(((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16][(playerY + 10)/12]<100
    )
    {
      setX((((((playerX - 13 - 7)+1)+RING_WIDTH)/26)+1)%16*26+7-1+13);
      return 1;
    }
    else if
    (
      tileMap[(((((playerX - 13 - 7)+6)+RING_WIDTH)/26)+1)%16][playerY/12]==8||
      tileMap[(((((playerX - 13 - 7)+6)+RING_WIDTH)/26)+1)%16][playerY/12]==9
    )
    {
      // Codes 8 and 9 use a column found from playerX-14 and snap to 26c+14; playerX 100 gives
      // column 4 and X 118.
      setX((((((playerX - 13 - 7)+6)+RING_WIDTH)/26)+1)%16*26+7-6+13);
      return 1;
    }
    else if
    (
      tileMap[(((((playerX - 13 - 7)+6)+RING_WIDTH)/26)+1)%16][(playerY - 10)/12]==8||
      tileMap[(((((playerX - 13 - 7)+6)+RING_WIDTH)/26)+1)%16][(playerY - 10)/12]==9
    )
    {
      setX((((((playerX - 13 - 7)+6)+RING_WIDTH)/26)+1)%16*26+7-6+13);
      return 1;
    }
    else if
    (
      tileMap[(((((playerX - 13 - 7)+6)+RING_WIDTH)/26)+1)%16][(playerY + 10)/12]==8||
      tileMap[(((((playerX - 13 - 7)+6)+RING_WIDTH)/26)+1)%16][(playerY + 10)/12]==9
    )
    {
      setX((((((playerX - 13 - 7)+6)+RING_WIDTH)/26)+1)%16*26+7-6+13);
      return 1;
    }
    else return 0;
  }

    /*
     * Runs tile-based collision and movement checks for a sprite on a grid of 16 columns of 26 pixels,
     * which wraps horizontally, and rows of 12 pixels. Each check turns the sprite's x (playerX, the
     * left edge, with its centre at +13) and y (playerY) into cells at fixed probe offsets. It then
     * tests the cell codes against shared groups: 2, 3, 4, 11, 12 and 100–119 as one group, a range
     * from 60 up, and 8/9, which are probed over a narrower span. The landing and wall checks snap the
     * position through setX or setY on a hit and return 1. The scan and classify methods only read the
     * map and return small codes, while throwPiece, moveEffectX and moveEffectY write the shared throw
     * and effect state.
     */
    /**
     * Probes x = playerX + 19 (centre + 6) in three rows: at playerY, 10 above and 10 below. It
     * checks first for the group 2/3/4/11/12/100–119, then for 60–99, then for 8/9 at x = playerX
     * + 14. The first hit snaps x and returns 1, and 0 means nothing was hit. Example: playerX =
     * 40 gives probe 59 in column 2, and a hit passes 2*26 - 19 = 33 to setX, which puts the probe
     * back on x = 52, the column's left boundary.
     */
    private static int checkWallRight() {
        int sideCol = (Game.playerX + 13 + 7 - 1) / 26 % 16;
        int sideRow = Game.playerY / 12;
        // The same code list is repeated in every check below and in the other methods, so a new
        // blocking code has to be added to each copy.
        if (Game.tileMap[sideCol][sideRow] == 2 || Game.tileMap[sideCol][sideRow] == 4 || Game.tileMap[sideCol][sideRow] == 11 || Game.tileMap[sideCol][sideRow] == 12 || Game.tileMap[sideCol][sideRow] == 3 || (Game.tileMap[sideCol][sideRow] >= 100 && Game.tileMap[sideCol][sideRow] < 120)) {
            Game.setX((Game.playerX + 13 + 7 - 1) / 26 % 16 * 26 - 7 + 1 - 13);
            return 1;
        }
        int sideColUp = (Game.playerX + 13 + 7 - 1) / 26 % 16;
        int sideRowUp = (Game.playerY - 10) / 12;
        if (Game.tileMap[sideColUp][sideRowUp] == 2 || Game.tileMap[sideColUp][sideRowUp] == 4 || Game.tileMap[sideColUp][sideRowUp] == 11 || Game.tileMap[sideColUp][sideRowUp] == 12 || Game.tileMap[sideColUp][sideRowUp] == 3 || (Game.tileMap[sideColUp][sideRowUp] >= 100 && Game.tileMap[sideColUp][sideRowUp] < 120)) {
            Game.setX((Game.playerX + 13 + 7 - 1) / 26 % 16 * 26 - 7 + 1 - 13);
            return 1;
        }
        int sideColDown = (Game.playerX + 13 + 7 - 1) / 26 % 16;
        int sideRowDown = (Game.playerY + 10) / 12;
        if (Game.tileMap[sideColDown][sideRowDown] == 2 || Game.tileMap[sideColDown][sideRowDown] == 4 || Game.tileMap[sideColDown][sideRowDown] == 11 || Game.tileMap[sideColDown][sideRowDown] == 12 || Game.tileMap[sideColDown][sideRowDown] == 3 || (Game.tileMap[sideColDown][sideRowDown] >= 100 && Game.tileMap[sideColDown][sideRowDown] < 120)) {
            Game.setX((Game.playerX + 13 + 7 - 1) / 26 % 16 * 26 - 7 + 1 - 13);
            return 1;
        }
        int sideLiftCol = (Game.playerX + 13 + 7 - 1) / 26 % 16;
        int sideLiftRow = Game.playerY / 12;
        // This 60-and-up range ends at 99, wider than the 60–79 used by the vertical checks and
        // isPathClear.
        if (Game.tileMap[sideLiftCol][sideLiftRow] >= 60 && Game.tileMap[sideLiftCol][sideLiftRow] < 100) {
            Game.setX((Game.playerX + 13 + 7 - 1) / 26 % 16 * 26 - 7 + 1 - 13);
            return 1;
        }
        int sideLiftColUp = (Game.playerX + 13 + 7 - 1) / 26 % 16;
        int sideLiftRowUp = (Game.playerY - 10) / 12;
        if (Game.tileMap[sideLiftColUp][sideLiftRowUp] >= 60 && Game.tileMap[sideLiftColUp][sideLiftRowUp] < 100) {
            Game.setX((Game.playerX + 13 + 7 - 1) / 26 % 16 * 26 - 7 + 1 - 13);
            return 1;
        }
        int sideLiftColDown = (Game.playerX + 13 + 7 - 1) / 26 % 16;
        int sideLiftRowDown = (Game.playerY + 10) / 12;
        if (Game.tileMap[sideLiftColDown][sideLiftRowDown] >= 60 && Game.tileMap[sideLiftColDown][sideLiftRowDown] < 100) {
            Game.setX((Game.playerX + 13 + 7 - 1) / 26 % 16 * 26 - 7 + 1 - 13);
            return 1;
        }
        // Codes 8 and 9 are probed one pixel right of the centre instead of six, so they block
        // over a narrower span.
        int sideNarrowCol = (Game.playerX + 13 + 7 - 6) / 26 % 16;
        int sideNarrowRow = Game.playerY / 12;
        if (Game.tileMap[sideNarrowCol][sideNarrowRow] == 8 || Game.tileMap[sideNarrowCol][sideNarrowRow] == 9) {
            Game.setX((Game.playerX + 13 + 7 - 6) / 26 % 16 * 26 - 7 + 6 - 13);
            return 1;
        }
        int sideNarrowColUp = (Game.playerX + 13 + 7 - 6) / 26 % 16;
        int sideNarrowRowUp = (Game.playerY - 10) / 12;
        if (Game.tileMap[sideNarrowColUp][sideNarrowRowUp] == 8 || Game.tileMap[sideNarrowColUp][sideNarrowRowUp] == 9) {
            Game.setX((Game.playerX + 13 + 7 - 6) / 26 % 16 * 26 - 7 + 6 - 13);
            return 1;
        }
        int sideNarrowColDown = (Game.playerX + 13 + 7 - 6) / 26 % 16;
        int sideNarrowRowDown = (Game.playerY + 10) / 12;
        if (Game.tileMap[sideNarrowColDown][sideNarrowRowDown] == 8 || Game.tileMap[sideNarrowColDown][sideNarrowRowDown] == 9) {
            Game.setX((Game.playerX + 13 + 7 - 6) / 26 % 16 * 26 - 7 + 6 - 13);
            return 1;
        }
        return 0;
    }

    /**
     * Landing check on the row under playerY + 10. Adding 416 and then one column after the
     * division gives the same column as (playerX + 19) / 26 mod 16. The second probe lands on
     * playerX + 7, so the two probes sit 6 pixels either side of the centre. On a hit, setY
     * receives row*12 - 14, which puts playerY + 14 on the top of that row; for example, playerY =
     * 30 reads row 3 and passes 22.
     */
    private static int checkLanding() {
        int floorColRight = ((Game.playerX - 13 + 7 - 1 + RING_WIDTH) / 26 + 1) % 16;
        int floorRowRight = (Game.playerY + 10) / 12;
        if (Game.tileMap[floorColRight][floorRowRight] == 2 || Game.tileMap[floorColRight][floorRowRight] == 4 || Game.tileMap[floorColRight][floorRowRight] == 11 || Game.tileMap[floorColRight][floorRowRight] == 12 || Game.tileMap[floorColRight][floorRowRight] == 3 || (Game.tileMap[floorColRight][floorRowRight] >= 100 && Game.tileMap[floorColRight][floorRowRight] < 120)) {
            Game.setY(floorRowRight * 12 - 14);
            return 1;
        }
        int floorColLeft = ((Game.playerX - 13 - 7 + 1 + RING_WIDTH) / 26 + 1) % 16;
        int floorRowLeft = (Game.playerY + 10) / 12;
        if (Game.tileMap[floorColLeft][floorRowLeft] == 2 || Game.tileMap[floorColLeft][floorRowLeft] == 4 || Game.tileMap[floorColLeft][floorRowLeft] == 11 || Game.tileMap[floorColLeft][floorRowLeft] == 12 || Game.tileMap[floorColLeft][floorRowLeft] == 3 || (Game.tileMap[floorColLeft][floorRowLeft] >= 100 && Game.tileMap[floorColLeft][floorRowLeft] < 120)) {
            Game.setY(floorRowLeft * 12 - 14);
            return 1;
        }
        int floorLiftColRight = ((Game.playerX - 13 + 7 - 1 + RING_WIDTH) / 26 + 1) % 16;
        int floorLiftRowRight = (Game.playerY + 10) / 12;
        // Unlike checkWallRight, only 60–79 blocks here.
        if (Game.tileMap[floorLiftColRight][floorLiftRowRight] >= 60 && Game.tileMap[floorLiftColRight][floorLiftRowRight] < 80) {
            Game.setY(floorLiftRowRight * 12 - 14);
            return 1;
        }
        int floorLiftColLeft = ((Game.playerX - 13 - 7 + 1 + RING_WIDTH) / 26 + 1) % 16;
        int floorLiftRowLeft = (Game.playerY + 10) / 12;
        if (Game.tileMap[floorLiftColLeft][floorLiftRowLeft] >= 60 && Game.tileMap[floorLiftColLeft][floorLiftRowLeft] < 80) {
            Game.setY(floorLiftRowLeft * 12 - 14);
            return 1;
        }
        int floorNarrowColRight = ((Game.playerX - 13 + 7 - 6 + RING_WIDTH) / 26 + 1) % 16;
        int floorNarrowRowRight = (Game.playerY + 10) / 12;
        if (Game.tileMap[floorNarrowColRight][floorNarrowRowRight] == 8 || Game.tileMap[floorNarrowColRight][floorNarrowRowRight] == 9) {
            Game.setY(floorNarrowRowRight * 12 - 14);
            return 1;
        }
        int floorNarrowColLeft = ((Game.playerX - 13 - 7 + 6 + RING_WIDTH) / 26 + 1) % 16;
        int floorNarrowRowLeft = (Game.playerY + 10) / 12;
        if (Game.tileMap[floorNarrowColLeft][floorNarrowRowLeft] == 8 || Game.tileMap[floorNarrowColLeft][floorNarrowRowLeft] == 9) {
            Game.setY(floorNarrowRowLeft * 12 - 14);
            return 1;
        }
        return 0;
    }

    /**
     * Mirror of checkLanding for the row at playerY - 10, using the same probe columns. A hit
     * passes (row + 1)*12 + 14 to setY, which places the probe point 4 pixels below that row's
     * bottom edge; for example, playerY = 30 reads row 1 and passes 38.
     */
    private static int checkCeiling() {
        int ceilColRight = ((Game.playerX - 13 + 7 - 1 + RING_WIDTH) / 26 + 1) % 16;
        int ceilRowRight = (Game.playerY - 10) / 12;
        if (Game.tileMap[ceilColRight][ceilRowRight] == 2 || Game.tileMap[ceilColRight][ceilRowRight] == 4 || Game.tileMap[ceilColRight][ceilRowRight] == 11 || Game.tileMap[ceilColRight][ceilRowRight] == 12 || Game.tileMap[ceilColRight][ceilRowRight] == 3 || (Game.tileMap[ceilColRight][ceilRowRight] >= 100 && Game.tileMap[ceilColRight][ceilRowRight] < 120)) {
            Game.setY((ceilRowRight + 1) * 12 + 14);
            return 1;
        }
        int ceilColLeft = ((Game.playerX - 13 - 7 + 1 + RING_WIDTH) / 26 + 1) % 16;
        int ceilRowLeft = (Game.playerY - 10) / 12;
        if (Game.tileMap[ceilColLeft][ceilRowLeft] == 2 || Game.tileMap[ceilColLeft][ceilRowLeft] == 4 || Game.tileMap[ceilColLeft][ceilRowLeft] == 11 || Game.tileMap[ceilColLeft][ceilRowLeft] == 12 || Game.tileMap[ceilColLeft][ceilRowLeft] == 3 || (Game.tileMap[ceilColLeft][ceilRowLeft] >= 100 && Game.tileMap[ceilColLeft][ceilRowLeft] < 120)) {
            Game.setY((ceilRowLeft + 1) * 12 + 14);
            return 1;
        }
        int ceilLiftColRight = ((Game.playerX - 13 + 7 - 1 + RING_WIDTH) / 26 + 1) % 16;
        int ceilLiftRowRight = (Game.playerY - 10) / 12;
        if (Game.tileMap[ceilLiftColRight][ceilLiftRowRight] >= 60 && Game.tileMap[ceilLiftColRight][ceilLiftRowRight] < 80) {
            Game.setY((ceilLiftRowRight + 1) * 12 + 14);
            return 1;
        }
        int ceilLiftColLeft = ((Game.playerX - 13 - 7 + 1 + RING_WIDTH) / 26 + 1) % 16;
        int ceilLiftRowLeft = (Game.playerY - 10) / 12;
        if (Game.tileMap[ceilLiftColLeft][ceilLiftRowLeft] >= 60 && Game.tileMap[ceilLiftColLeft][ceilLiftRowLeft] < 80) {
            Game.setY((ceilLiftRowLeft + 1) * 12 + 14);
            return 1;
        }
        int ceilNarrowColRight = ((Game.playerX - 13 + 7 - 6 + RING_WIDTH) / 26 + 1) % 16;
        int ceilNarrowRowRight = (Game.playerY - 10) / 12;
        if (Game.tileMap[ceilNarrowColRight][ceilNarrowRowRight] == 8 || Game.tileMap[ceilNarrowColRight][ceilNarrowRowRight] == 9) {
            Game.setY((ceilNarrowRowRight + 1) * 12 + 14);
            return 1;
        }
        int ceilNarrowColLeft = ((Game.playerX - 13 - 7 + 6 + RING_WIDTH) / 26 + 1) % 16;
        int ceilNarrowRowLeft = (Game.playerY - 10) / 12;
        if (Game.tileMap[ceilNarrowColLeft][ceilNarrowRowLeft] == 8 || Game.tileMap[ceilNarrowColLeft][ceilNarrowRowLeft] == 9) {
            Game.setY((ceilNarrowRowLeft + 1) * 12 + 14);
            return 1;
        }
        return 0;
    }

    /**
     * Returns 2 when the foot row after fallSpeed is at or past laneCount. Returns 1 when the
     * centre cell there is open (0, 20–49 or 6) and neither side probe hits a blocking code, and 0
     * otherwise. Example: playerX = 100, playerY = 30 and fallSpeed = 3 give column 113 / 26 = 4
     * and row 47 / 12 = 3.
     */
    private static int isPathClear() {
        int pathCol = (Game.playerX + 13) / 26 % 16;
        int pathRow = (Game.playerY + 14 + Game.fallSpeed) / 12;
        // 2 means the next row lies past the last lane
        if (pathRow >= Game.laneCount) {
            return 2;
        }
        // An open centre is required first; the side probes then rule out a blocking edge tile
        // that the centre column alone would miss.
        if (Game.tileMap[pathCol][pathRow] == 0 || (Game.tileMap[pathCol][pathRow] >= 20 && Game.tileMap[pathCol][pathRow] < 50) || Game.tileMap[pathCol][pathRow] == 6) {
            int pathColRight = (Game.playerX + 13 + 7 - 1) / 26 % 16;
            if (Game.tileMap[pathColRight][pathRow] == 2 || Game.tileMap[pathColRight][pathRow] == 4 || Game.tileMap[pathColRight][pathRow] == 11 || Game.tileMap[pathColRight][pathRow] == 12 || Game.tileMap[pathColRight][pathRow] == 3 || (Game.tileMap[pathColRight][pathRow] >= 100 && Game.tileMap[pathColRight][pathRow] < 120)) {
                return 0;
            }
            // Left probe at playerX + 7, mirroring the right probe at playerX + 19.
            int pathColLeft = (Game.playerX + 13 - 7 + 1) / 26 % 16;
            if (Game.tileMap[pathColLeft][pathRow] == 2 || Game.tileMap[pathColLeft][pathRow] == 4 || Game.tileMap[pathColLeft][pathRow] == 11 || Game.tileMap[pathColLeft][pathRow] == 12 || Game.tileMap[pathColLeft][pathRow] == 3 || (Game.tileMap[pathColLeft][pathRow] >= 100 && Game.tileMap[pathColLeft][pathRow] < 120)) {
                return 0;
            }
            int pathLiftColRight = (Game.playerX + 13 + 7 - 1) / 26 % 16;
            if (Game.tileMap[pathLiftColRight][pathRow] >= 60 && Game.tileMap[pathLiftColRight][pathRow] < 80) {
                return 0;
            }
            int pathLiftColLeft = (Game.playerX + 13 - 7 + 1) / 26 % 16;
            if (Game.tileMap[pathLiftColLeft][pathRow] >= 60 && Game.tileMap[pathLiftColLeft][pathRow] < 80) {
                return 0;
            }
            int pathNarrowColRight = (Game.playerX + 13 + 7 - 6) / 26 % 16;
            if (Game.tileMap[pathNarrowColRight][pathRow] == 8 || Game.tileMap[pathNarrowColRight][pathRow] == 9) {
                return 0;
            }
            int pathNarrowColLeft = (Game.playerX + 13 - 7 + 6) / 26 % 16;
            if (Game.tileMap[pathNarrowColLeft][pathRow] == 8 || Game.tileMap[pathNarrowColLeft][pathRow] == 9) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Looks one and two rows above playerRow on the -x side, and the first matching test wins.
     * Returns 2 when the row above holds a blocking tile and the cell above that is open (0, 20–49
     * or 6). The blocking tile is sought as the group at x = playerX + 3, any code of 60 or more
     * at the same x, or 8/9 at playerX + 8. Returns 1 when only the cell two rows up at playerX +
     * 2 is open, and 0 otherwise.
     */
    private static int checkStepLeft() {
        int behindCol = ((Game.playerX - 13 - 7 - 4 + 1 + RING_WIDTH) / 26 + 1) % 16;
        int behindRow = Game.playerRow;
        // This group omits 100–119, but the next test catches them through its 60-or-more bound.
        if (Game.tileMap[behindCol][behindRow - 1] == 2 || Game.tileMap[behindCol][behindRow - 1] == 4 || Game.tileMap[behindCol][behindRow - 1] == 11 || Game.tileMap[behindCol][behindRow - 1] == 12 || Game.tileMap[behindCol][behindRow - 1] == 3) {
            if (Game.tileMap[behindCol][behindRow - 2] == 0 || (Game.tileMap[behindCol][behindRow - 2] >= 20 && Game.tileMap[behindCol][behindRow - 2] < 50) || Game.tileMap[behindCol][behindRow - 2] == 6) {
                return 2;
            }
        }
        int behindHighCol = ((Game.playerX - 13 - 7 - 4 + 1 + RING_WIDTH) / 26 + 1) % 16;
        // No upper bound here, so every code from 60 up counts as blocking.
        if (Game.tileMap[behindHighCol][behindRow - 1] >= 60) {
            if (Game.tileMap[behindHighCol][behindRow - 2] == 0 || (Game.tileMap[behindHighCol][behindRow - 2] >= 20 && Game.tileMap[behindHighCol][behindRow - 2] < 50) || Game.tileMap[behindHighCol][behindRow - 2] == 6) {
                return 2;
            }
        }
        int behindNarrowCol = ((Game.playerX - 13 - 7 - 4 + 6 + RING_WIDTH) / 26 + 1) % 16;
        if (Game.tileMap[behindNarrowCol][behindRow - 1] == 8 || Game.tileMap[behindNarrowCol][behindRow - 1] == 9) {
            if (Game.tileMap[behindNarrowCol][behindRow - 2] == 0 || (Game.tileMap[behindNarrowCol][behindRow - 2] >= 20 && Game.tileMap[behindNarrowCol][behindRow - 2] < 50) || Game.tileMap[behindNarrowCol][behindRow - 2] == 6) {
                return 2;
            }
        }
        int behindOpenCol = ((Game.playerX - 13 - 7 - 4 + RING_WIDTH) / 26 + 1) % 16;
        if (Game.tileMap[behindOpenCol][behindRow - 2] == 0 || (Game.tileMap[behindOpenCol][behindRow - 2] >= 20 && Game.tileMap[behindOpenCol][behindRow - 2] < 50) || Game.tileMap[behindOpenCol][behindRow - 2] == 6) {
            return 1;
        }
        return 0;
    }

    /**
     * Mirror of checkStepLeft on the +x side, with the same return codes. It probes x = playerX + 23
     * for the wide tests, playerX + 18 for 8/9 and playerX + 24 for the final open-cell test.
     */
    private static int checkStepRight() {
        int aheadCol = (Game.playerX + 13 + 7 + 4 - 1) / 26 % 16;
        int aheadRow = Game.playerRow;
        if (Game.tileMap[aheadCol][aheadRow - 1] == 2 || Game.tileMap[aheadCol][aheadRow - 1] == 4 || Game.tileMap[aheadCol][aheadRow - 1] == 11 || Game.tileMap[aheadCol][aheadRow - 1] == 12 || Game.tileMap[aheadCol][aheadRow - 1] == 3) {
            if (Game.tileMap[aheadCol][aheadRow - 2] == 0 || (Game.tileMap[aheadCol][aheadRow - 2] >= 20 && Game.tileMap[aheadCol][aheadRow - 2] < 50) || Game.tileMap[aheadCol][aheadRow - 2] == 6) {
                return 2;
            }
        }
        int aheadHighCol = (Game.playerX + 13 + 7 + 4 - 1) / 26 % 16;
        if (Game.tileMap[aheadHighCol][aheadRow - 1] >= 60) {
            if (Game.tileMap[aheadHighCol][aheadRow - 2] == 0 || (Game.tileMap[aheadHighCol][aheadRow - 2] >= 20 && Game.tileMap[aheadHighCol][aheadRow - 2] < 50) || Game.tileMap[aheadHighCol][aheadRow - 2] == 6) {
                return 2;
            }
        }
        int aheadNarrowCol = (Game.playerX + 13 + 7 + 4 - 6) / 26 % 16;
        if (Game.tileMap[aheadNarrowCol][aheadRow - 1] == 8 || Game.tileMap[aheadNarrowCol][aheadRow - 1] == 9) {
            if (Game.tileMap[aheadNarrowCol][aheadRow - 2] == 0 || (Game.tileMap[aheadNarrowCol][aheadRow - 2] >= 20 && Game.tileMap[aheadNarrowCol][aheadRow - 2] < 50) || Game.tileMap[aheadNarrowCol][aheadRow - 2] == 6) {
                return 2;
            }
        }
        int aheadOpenCol = (Game.playerX + 13 + 7 + 4) / 26 % 16;
        if (Game.tileMap[aheadOpenCol][aheadRow - 2] == 0 || (Game.tileMap[aheadOpenCol][aheadRow - 2] >= 20 && Game.tileMap[aheadOpenCol][aheadRow - 2] < 50) || Game.tileMap[aheadOpenCol][aheadRow - 2] == 6) {
            return 1;
        }
        return 0;
    }

    /**
     * Reads the centre column at rows playerRow - 1 and playerRow and tests in order. It returns
     * 1 if the upper cell is 20 or more and the lower cell is below 50, 2 if the upper cell is 6,
     * 3 if the lower cell is 60 or more, and 0 otherwise. The first test spans both rows, so an
     * upper cell of 60 with a lower cell of 0 returns 1, not 3.
     */
    private static int classifyCellForUp() {
        int leftCellCol = (Game.playerX + 13) / 26 % 16;
        int leftCellRow = Game.playerRow;
        if (Game.tileMap[leftCellCol][leftCellRow - 1] >= 20 && Game.tileMap[leftCellCol][leftCellRow] < 50) {
            return 1;
        }
        if (Game.tileMap[leftCellCol][leftCellRow - 1] == 6) {
            return 2;
        }
        if (Game.tileMap[leftCellCol][leftCellRow] >= 60) {
            return 3;
        }
        return 0;
    }

    /**
     * Same reads and order as classifyCellForUp, so both always return the same code for the same
     * state.
     */
    private static int classifyCellForDown() {
        int rightCellCol = (Game.playerX + 13) / 26 % 16;
        int rightCellRow = Game.playerRow;
        if (Game.tileMap[rightCellCol][rightCellRow - 1] >= 20 && Game.tileMap[rightCellCol][rightCellRow] < 50) {
            return 1;
        }
        if (Game.tileMap[rightCellCol][rightCellRow - 1] == 6) {
            return 2;
        }
        if (Game.tileMap[rightCellCol][rightCellRow] >= 60) {
            return 3;
        }
        return 0;
    }

    /**
     * Starts a throw only from the idle state throwStep == -1 and returns 1; otherwise it changes
     * nothing and returns 0, so repeated calls cannot restart a throw in progress. Direction 0
     * starts pieceX 4 pixels left of playerX, and any other value starts it 8 pixels right; for
     * example, playerX = 2 with direction 0 gives (2 - 4 + 416) % 416 = 414. pieceY is set 3
     * pixels above playerY.
     */
    private static int throwPiece() {
        if (throwStep == -1) {
            throwStep = 0;
            throwDir = facingDir;
            // x positions wrap around a 416-pixel-wide track
            if (throwDir == 0) {
                pieceX = (Game.playerX - 4 + RING_WIDTH) % RING_WIDTH;
            }
            else {
                pieceX = (Game.playerX + 8 + RING_WIDTH) % RING_WIDTH;
            }
            Game.pieceY = Game.playerY - 3;
            return 1;
        }
        return 0;
    }

    /**
     * Adds stepX to column 2 of effect row effectSlot and wraps the result into 0..415; for example, 410 + 10
     * gives 836 % 416 = 4. The added 416 keeps the result non-negative only while the stored value
     * plus stepX is at least -416.
     */
    private static void moveEffectX(final int effectSlot, final int stepX) {
        Game.effectTable[effectSlot][2] = (Game.effectTable[effectSlot][2] + stepX + RING_WIDTH) % RING_WIDTH;
    }

    /**
     * Adds stepY to column 3 of row effectSlot with no wrap or clamp.
     */
    private static void moveEffectY(final int effectSlot, final int stepY) {
        Game.effectTable[effectSlot][3] = Game.effectTable[effectSlot][3] + stepY;
    }

    /*
     * Keeps the game's state in static fields and advances or draws it one tick at a time.
     * updateEffects walks the first 30 rows of effectTable and runs each active row through a state
     * machine chosen by its type, feeding per-tick amounts from the constant step tables into
     * moveEffectX and moveEffectY. updateSlidingMarker, updateTimeBonus and updateWave each advance their own
     * counter-driven animation. showMessage loads a text into the shared dialog and places it on
     * screen. drawIntroScreen picks a drawing routine by introScreen, and drawStars and drawBackground keep
     * their scroll state in starStreaks and bgOffset between frames.
     */
    
    /**
     * An active row has 1 in column 0. It keeps its type in column 1, its sub-mode in column 7,
     * the travel of the current leg in column 8, a wait or round counter in column 9, a step-table
     * index in column 11 and a leg-length parameter in column 12. A leg ends when column 8 reaches
     * its limit. The overshoot is then passed back with the opposite sign, so each leg's total is
     * exact.
     */
    private static void updateEffects() {
        // Advance each active entry along its movement pattern
        for (int slot = 0; slot < 30; ++slot) {
            if (effectTable[slot][0] != 1) {
                continue;
            }
            final int spawnType = effectTable[slot][1];
            int mode = effectTable[slot][7]; // current sub-mode
            int legLength = effectTable[slot][12];
            // Copied before this tick's adjustments, so the direction tests below see the values
            // the row had when the tick began.
            final int effectDepth = effectTable[slot][6];
            final int effectOffsetX = effectTable[slot][5];
            if (spawnType == 0) {
                if (mode == 0) {
                    effectTable[slot][11] = (effectTable[slot][11] + 1) % 8;
                    moveEffectX(slot, Game.pathStepsA[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.pathStepsA[effectTable[slot][11]];
                    // Column 10 records which half of the swing the row is in: 1 while in mode 0
                    // and 0 while in mode 1.
                    effectTable[slot][10] = 1;
                    // For example, legLength 2 gives a limit of 52. At 3 per tick column 8 reaches 54
                    // after 18 ticks, and moveEffectX(slot, -2) trims the leg to exactly 52
                    // before the flip to mode 1.
                    if (effectTable[slot][8] >= legLength * 26) {
                        moveEffectX(slot, -(effectTable[slot][8] - legLength * 26));
                        effectTable[slot][7] = 1;
                        effectTable[slot][8] = 0;
                    }
                } else if (mode == 1) {
                    // Mode 1 reads the upper half of the table and applies the steps with the
                    // opposite sign, so a mode 0 leg followed by a mode 1 leg returns the heading
                    // to where it started.
                    effectTable[slot][11] = 8 + (effectTable[slot][11] + 1) % 8;
                    moveEffectX(slot, -Game.pathStepsA[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.pathStepsA[effectTable[slot][11]];
                    effectTable[slot][10] = 0;
                    if (effectTable[slot][8] >= legLength * 26) {
                        moveEffectX(slot, effectTable[slot][8] - legLength * 26);
                        effectTable[slot][7] = 0;
                        effectTable[slot][8] = 0;
                    }
                } else if (mode == 2) {
                    // Modes 2 and 3 are timed waits of effectWaits[type] ticks. Movement then
                    // resumes in mode 0 or mode 1, with the index set to the start of that half.
                    effectTable[slot][9]++;
                    if (effectTable[slot][9] >= Game.effectWaits[spawnType]) {
                        effectTable[slot][7] = 0;
                        effectTable[slot][9] = 0;
                        effectTable[slot][11] = 0;
                    }
                } else if (mode == 3) {
                    effectTable[slot][9]++;
                    if (effectTable[slot][9] >= Game.effectWaits[spawnType]) {
                        effectTable[slot][7] = 1;
                        effectTable[slot][9] = 0;
                        effectTable[slot][11] = 8;
                    }
                }
            } else if (spawnType == 1) {
                if (mode == 0) {
                    // Indices cycle 0-6. For example, legLength 1 gives a limit of 12, reached as 7,
                    // 10 and then 13 on indices 1-3, and the 1 of overshoot is handed back through
                    // moveEffectY.
                    effectTable[slot][11] = (effectTable[slot][11] + 1) % 7;
                    moveEffectY(slot, -Game.pathStepsB[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.pathStepsB[effectTable[slot][11]];
                    if (effectTable[slot][8] >= legLength * 12) {
                        moveEffectY(slot, effectTable[slot][8] - legLength * 12);
                        effectTable[slot][7] = 1;
                        effectTable[slot][8] = 0;
                        effectTable[slot][11] = 0;
                    }
                } else if (mode == 1) {
                    effectTable[slot][11] = 7 + (effectTable[slot][11] + 1) % 7;
                    moveEffectY(slot, Game.pathStepsB[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.pathStepsB[effectTable[slot][11]];
                    if (effectTable[slot][8] >= legLength * 12) {
                        moveEffectY(slot, -(effectTable[slot][8] - legLength * 12));
                        effectTable[slot][7] = 0;
                        effectTable[slot][8] = 0;
                        effectTable[slot][11] = 0;
                    }
                }
            } else if (spawnType == 2) {
                // Modes 0 and 1 form a 24-unit out-and-back zigzag. Modes 10/11 and 20/21 are the
                // same legs, tagged so that the zigzag later hands over to the mode 2-3 or mode
                // 4-5 loop.
                if (mode == 0 || mode == 10 || mode == 20) {
                    effectTable[slot][11] = (effectTable[slot][11] + 1) % 12;
                    moveEffectY(slot, -Game.diagSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.diagSteps[effectTable[slot][11]];
                    // Outside player states 0 and 12, a row with positive column 6 is tagged when
                    // playerRow is within one of column 3 divided by 12, and the sign of column 5
                    // picks tag 20 or 10. For example, column 3 of 50 divides to 4, so playerRow
                    // values 3 to 5 match.
                    if (playerState != 12 && playerState != 0) {
                        if (effectDepth > 0 && effectOffsetX < 0) {
                            if (Math.abs(playerRow - effectTable[slot][3] / 12) < 2) {
                                effectTable[slot][7] = 20;
                            }
                        } else if (effectDepth > 0 && effectOffsetX > 0) {
                            if (Math.abs(playerRow - effectTable[slot][3] / 12) < 2) {
                                effectTable[slot][7] = 10;
                            }
                        }
                    }
                    // The tag survives the end of the leg: 10 and 20 finish as 11 and 21.
                    if (effectTable[slot][8] >= 24) {
                        moveEffectY(slot, effectTable[slot][8] - 24);
                        if (effectTable[slot][7] == 10) {
                            effectTable[slot][7] = 11;
                        } else if (effectTable[slot][7] == 20) {
                            effectTable[slot][7] = 21;
                        } else {
                            effectTable[slot][7] = 1;
                        }
                        effectTable[slot][8] = 0;
                    }
                } else if (mode == 1 || mode == 11 || mode == 21) {
                    effectTable[slot][11] = (effectTable[slot][11] + 1) % 12;
                    moveEffectY(slot, Game.diagSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.diagSteps[effectTable[slot][11]];
                    if (playerState == 12 || playerState == 0) {
                        // no branching
                    } else if (effectDepth > 0 && effectOffsetX < 0) {
                        if (Math.abs(playerRow - effectTable[slot][3] / 12) < 2) {
                            effectTable[slot][7] = 21;
                        }
                    } else if (effectDepth > 0 && effectOffsetX > 0) {
                        if (Math.abs(playerRow - effectTable[slot][3] / 12) < 2) {
                            effectTable[slot][7] = 11;
                        }
                    }
                    if (effectTable[slot][8] >= 24) {
                        moveEffectY(slot, -(effectTable[slot][8] - 24));
                        // Tagged rows leave the zigzag here: 11 enters the mode 2-3 loop, 21
                        // enters the mode 4-5 loop, and any other row goes back to mode 0.
                        if (effectTable[slot][7] == 11) {
                            effectTable[slot][7] = 2;
                        } else if (effectTable[slot][7] == 21) {
                            effectTable[slot][7] = 4;
                        } else {
                            effectTable[slot][7] = 0;
                        }
                        effectTable[slot][8] = 0;
                    }
                } else if (mode == 2) {
                    // Modes 2-5 pin the index to 12, so each tick turns by 2 as well as stepping
                    // 2. Modes 2 and 3 turn one way and modes 4 and 5 turn the other.
                    effectTable[slot][11] = 12;
                    moveEffectX(slot, -Game.turnSteps[effectTable[slot][11]]);
                    moveEffectY(slot, -Game.diagSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.diagSteps[effectTable[slot][11]];
                    if (effectTable[slot][8] >= 24) {
                        moveEffectY(slot, effectTable[slot][8] - 24);
                        effectTable[slot][7] = 3;
                        effectTable[slot][8] = 0;
                    }
                } else if (mode == 3) {
                    effectTable[slot][11] = 12;
                    moveEffectX(slot, -Game.turnSteps[effectTable[slot][11]]);
                    moveEffectY(slot, Game.diagSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.diagSteps[effectTable[slot][11]];
                    if (effectTable[slot][8] >= 24) {
                        moveEffectY(slot, -(effectTable[slot][8] - 24));
                        // Column 9 counts completed 2-3 rounds. After legLength of them the row
                        // switches to the 4-5 pair, and mode 5 counts its own rounds back to mode
                        // 2 in the same way.
                        effectTable[slot][9]++;
                        if (effectTable[slot][9] >= legLength) {
                            effectTable[slot][7] = 4;
                            effectTable[slot][9] = 0;
                        } else {
                            effectTable[slot][7] = 2;
                        }
                        effectTable[slot][8] = 0;
                    }
                } else if (mode == 4) {
                    effectTable[slot][11] = 12;
                    moveEffectX(slot, Game.turnSteps[effectTable[slot][11]]);
                    moveEffectY(slot, -Game.diagSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.diagSteps[effectTable[slot][11]];
                    if (effectTable[slot][8] >= 24) {
                        moveEffectY(slot, effectTable[slot][8] - 24);
                        effectTable[slot][7] = 5;
                        effectTable[slot][8] = 0;
                    }
                } else if (mode == 5) {
                    effectTable[slot][11] = 12;
                    moveEffectX(slot, Game.turnSteps[effectTable[slot][11]]);
                    moveEffectY(slot, Game.diagSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.diagSteps[effectTable[slot][11]];
                    if (effectTable[slot][8] >= 24) {
                        moveEffectY(slot, -(effectTable[slot][8] - 24));
                        effectTable[slot][9]++;
                        if (effectTable[slot][9] >= legLength) {
                            effectTable[slot][7] = 2;
                            effectTable[slot][9] = 0;
                        } else {
                            effectTable[slot][7] = 4;
                        }
                        effectTable[slot][8] = 0;
                    }
                }
            } else if (spawnType == 3) {
                if (mode == 0) {
                    // The zero entries in arcSteps make the row hold still for a few ticks of each
                    // pass before the 4, 4, 3, 3 burst. Mode 1 then moves back at a steady 2 per
                    // tick.
                    effectTable[slot][11] = (effectTable[slot][11] + 1) % 8;
                    moveEffectY(slot, -Game.arcSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.arcSteps[effectTable[slot][11]];
                    if (effectTable[slot][8] >= legLength * 12) {
                        moveEffectY(slot, effectTable[slot][8] - legLength * 12);
                        effectTable[slot][7] = 1;
                        effectTable[slot][8] = 0;
                        effectTable[slot][11] = 0;
                    }
                } else if (mode == 1) {
                    effectTable[slot][11] = 8 + (effectTable[slot][11] + 1) % 8;
                    moveEffectY(slot, Game.arcSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.arcSteps[effectTable[slot][11]];
                    if (effectTable[slot][8] >= legLength * 12) {
                        moveEffectY(slot, -(effectTable[slot][8] - legLength * 12));
                        effectTable[slot][7] = 0;
                        effectTable[slot][8] = 0;
                        effectTable[slot][11] = 0;
                    }
                }
            } else if (spawnType == 4) {
                if (mode == 0) {
                    // One pass over indices 0-14 adds only 16, so a leg of legLength*26 can span
                    // passes. For example, legLength 1 reaches exactly 26 on index 10 of the second
                    // pass.
                    effectTable[slot][11] = (effectTable[slot][11] + 1) % 15;
                    moveEffectX(slot, Game.loopSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.loopSteps[effectTable[slot][11]];
                    effectTable[slot][10] = 1;
                    if (effectTable[slot][8] >= legLength * 26) {
                        moveEffectX(slot, -(effectTable[slot][8] - legLength * 26));
                        effectTable[slot][7] = 1;
                        effectTable[slot][8] = 0;
                        effectTable[slot][11] = 0;
                    }
                } else if (mode == 1) {
                    effectTable[slot][11] = 15 + (effectTable[slot][11] + 1) % 15;
                    moveEffectX(slot, -Game.loopSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.loopSteps[effectTable[slot][11]];
                    effectTable[slot][10] = 0;
                    if (effectTable[slot][8] >= legLength * 26) {
                        moveEffectX(slot, effectTable[slot][8] - legLength * 26);
                        effectTable[slot][7] = 0;
                        effectTable[slot][8] = 0;
                        effectTable[slot][11] = 0;
                    }
                }
            } else if (spawnType == 5) {
                // Starting from 0, column 11 counts to 8, and on the ninth tick the row becomes
                // type 6 in mode 0 with its index reset.
                if (effectTable[slot][11] == 8) {
                    effectTable[slot][1] = 6;
                    effectTable[slot][7] = 0;
                    effectTable[slot][11] = 0;
                } else {
                    effectTable[slot][11]++;
                }
            } else if (spawnType == 6) {
                if (mode == 0) {
                    // Mode 0 counts column 11 up and switches to mode 1 on the tick it reads 5.
                    // Mode 1 then cycles column 11 through 5-10.
                    if (effectTable[slot][11] == 5) {
                        effectTable[slot][7] = 1;
                    }
                    effectTable[slot][11]++;
                } else if (mode == 1) {
                    // Player state 12 freezes steering and capture, but column 11 keeps cycling.
                    if (playerState != 12) {
                        // Adding 416 before the modulo keeps the horizontal distance in 0-415 on a
                        // 416-wide wrapping axis, given both positions lie in that range. For
                        // example, column 2 of 10 with playerX 400 gives 26, which turns the
                        // heading by -8. The bands 0-6, 201-214 and 410-415 leave the heading
                        // alone.
                        int relX = (effectTable[slot][2] + RING_WIDTH - playerX) % RING_WIDTH;
                        int relY = playerY - effectTable[slot][3];
                        if (relX >= 7 && relX < 201) {
                            moveEffectX(slot, -8);
                        } else if (relX >= 215 && relX <= 409) {
                            moveEffectX(slot, 8);
                        }
                        if (relY >= 10) {
                            moveEffectY(slot, 4);
                        } else if (relY <= -10) {
                            moveEffectY(slot, -4);
                        }
                        // The distances are measured again after steering. The row turns into type
                        // 7 when it lies within 14 either side on the wrapped axis (402-415 or
                        // 0-14) and within 20 vertically.
                        relX = (effectTable[slot][2] + RING_WIDTH - playerX) % RING_WIDTH;
                        relY = playerY - effectTable[slot][3];
                        if ((relX >= 402 || relX <= 14) && Math.abs(relY) <= 20) {
                            effectTable[slot][1] = 7;
                            effectTable[slot][8] = 0;
                        }
                    }
                    effectTable[slot][11]++;
                    if (effectTable[slot][11] == 11) {
                        effectTable[slot][11] = 5;
                    }
                }
            } else if (spawnType == 7) {
                // Type 7 lowers column 3 by one per tick for 20 ticks and then frees its row.
                // Column 14 makes sure addScore(2, 1) runs at most once while the flag stays set.
                if (effectTable[slot][8] == 20) {
                    effectTable[slot][0] = 0;
                    if (effectTable[slot][14] == 0) {
                        effectTable[slot][14] = 1;
                        addScore(2, 1);
                    }
                } else {
                    effectTable[slot][3]--;
                    effectTable[slot][8]++;
                }
            }
        }
    }

    // Slides a marker in from alternating sides, holds it for a while, then slides it back out
    private static void updateSlidingMarker() {
        if (markerEnabled == 1) {
            // State 0 is idle. After markerIdleTime ticks it launches the marker from the right (state
            // 1) or from the left (state 2), alternating through markerSide, and takes markerY from
            // playerY at launch.
            if (markerState == 0) {
                ++markerTimer;
                if (markerTimer >= markerIdleTime) {
                    markerTimer = 0;
                    if (markerSide == 0) {
                        markerSide = 1;
                        markerState = 1;
                        markerX = screenWidth + 30;
                    } else {
                        markerSide = 0;
                        markerState = 2;
                        markerX = -30;
                    }
                    markerY = playerY;
                }
            } else if (markerState == 1) {
                markerX -= 3;
                // Moving 3 per tick from screenWidth+30, the marker is clamped at screenWidth+1 on
                // the tenth tick. It then holds for markerHoldTime*176/screenWidth ticks; for
                // example, markerHoldTime 10 on a 240-wide screen holds 7 ticks, since 1760/240
                // rounds down.
                if (markerX <= screenWidth + 30 - 29) {
                    markerX = screenWidth + 30 - 29;
                    ++markerTimer;
                    if (markerTimer >= markerHoldTime * 176 / screenWidth) {
                        markerTimer = 0;
                        markerState = 3;
                    }
                }
            } else if (markerState == 2) {
                markerX += 3;
                if (markerX >= -1) {
                    markerX = -1;
                    ++markerTimer;
                    if (markerTimer >= markerHoldTime * 176 / screenWidth) {
                        markerTimer = 0;
                        markerState = 4;
                    }
                }
            } else if (markerState == 3) {
                // States 3 and 4 carry the marker right across the screen to the far side's
                // off-screen position and then return to idle. markerTimer is shared by the idle
                // count and the hold count, and each state sets it to 0 on exit.
                if (markerX <= -30) {
                    markerState = 0;
                } else {
                    markerX -= 3;
                }
            } else if (markerState == 4) {
                if (markerX >= screenWidth + 30) {
                    markerState = 0;
                } else {
                    markerX += 3;
                }
            }
        }
    }

    // Counts down one unit every 20 ticks; returns 1 once the count is used up
    private static int updateTimeBonus() {
        // No countdown runs in player states 0, 1 and 21 or while noCountdownCheat is 1. timeBonusTicks keeps its
        // value through those calls, so counting resumes mid-interval.
        if (playerState == 0 || playerState == 1 || playerState == 21 || noCountdownCheat == 1) {
            return 0;
        }
        ++timeBonusTicks;
        if (timeBonusTicks >= 20) {
            timeBonusTicks = 0;
            --timeBonus;
        }
        // The clamp holds timeBonus at 0. For example, timeBonus 3 reaches 0 after 60 counted ticks, and
        // every later counted call returns 1.
        if (timeBonus <= 0) {
            timeBonus = 0;
            return 1;
        }
        return 0;
    }

    /**
     * Clears the dialog, records messageId in lastMessageId, then loads the text for that id; id 20 picks
     * one of six texts by currentLevel. Id -1 returns after the clear and leaves the dialog empty.
     * An id with no branch keeps whatever text message held from the previous call.
     */
    private static void showMessage(final int messageId, final int boxHeight, final int offsetY) {
        Draw.setFont(messageFontId);
        clearMessage();
        lastMessageId = messageId;
        if (messageId == 0) {
            message = new StringBuffer(Strings.get("gm0"));
        } else if (messageId == 1) {
            message = new StringBuffer(Strings.get("gm1"));
        } else if (messageId == 2) {
            message = new StringBuffer(Strings.get("gm2"));
        } else if (messageId == 3) {
            message = new StringBuffer(Strings.get("gm3"));
        } else if (messageId == 4) {
            message = new StringBuffer(Strings.get("gm4"));
        } else if (messageId == 5) {
            message = new StringBuffer(Strings.get("gm5"));
        } else if (messageId == 10) {
            message = new StringBuffer(Strings.get("gin"));
        } else if (messageId == 11) {
            message = new StringBuffer(Strings.get("gmf"));
        } else if (messageId == 12) {
            message = new StringBuffer(Strings.get("gml"));
        } else if (messageId == 13) {
            message = new StringBuffer(Strings.get("gmo"));
        } else if (messageId == 14) {
            message = new StringBuffer(Strings.get("gmu"));
        } else if (messageId == 15) {
            message = new StringBuffer(Strings.get("gmw"));
        } else if (messageId == 20) {
            if (currentLevel == 0) {
                message = new StringBuffer(Strings.get("ge0"));
            } else if (currentLevel == 1) {
                message = new StringBuffer(Strings.get("ge1"));
            } else if (currentLevel == 2) {
                message = new StringBuffer(Strings.get("ge2"));
            } else if (currentLevel == 3) {
                message = new StringBuffer(Strings.get("ge3"));
            } else if (currentLevel == 4) {
                message = new StringBuffer(Strings.get("ge4"));
            } else if (currentLevel == 5) {
                message = new StringBuffer(Strings.get("ge5"));
            }
        } else if (messageId == 21) {
            message = new StringBuffer(Strings.get("gms"));
        }
        else if (messageId == -1) {
            return;
        }
        dialog.setText(message.toString());
        // The box is centred vertically and then shifted by offsetY. Because >> binds looser than
        // - and +, screenHeight 208 with boxHeight 60 gives rows 74 to 134 before the offset.
        dialog.setBounds(0, (Game.screenHeight - boxHeight >> 1) + offsetY, Game.screenWidth, (Game.screenHeight + boxHeight >> 1) + offsetY, 0);
    }

    private static void clearMessage() {
        dialog.clear();
    }

    private static int stripeSpread(final int x, final int threshold) {
        if (distanceTraveled <= threshold) {
            return 0;
        }
        if (x < Game.screenWidth >> 1) {
            return -((distanceTraveled - threshold) * 0) / 100 + Game.random.nextInt() % 2;
        }
        return (distanceTraveled - threshold) * 0 / 100 + Game.random.nextInt() % 2;
    }

    /**
     * Returns 0 until distanceTraveled exceeds threshold, then 122% of the excess plus a jitter of
     * -1, 0 or 1; the remainder can be negative because nextInt can be. For example, an excess of
     * 50 gives 61 plus jitter.
     */
    private static int stripeFall(final int threshold) {
        if (distanceTraveled <= threshold) {
            return 0;
        }
        return (distanceTraveled - threshold) * 122 / 100 + Game.random.nextInt() % 2;
    }

    /**
     * Grows at 20% of the excess, signed by which half of the screen x lies in: negative left of
     * centre, positive from the centre rightwards. For example, an excess of 50 gives -10 or 10
     * plus jitter.
     */
    private static int tileSpread(final int x, final int threshold) {
        if (distanceTraveled <= threshold) {
            return 0;
        }
        if (x < Game.screenWidth >> 1) {
            return -((distanceTraveled - threshold) * 20) / 100 + Game.random.nextInt() % 2;
        }
        return (distanceTraveled - threshold) * 20 / 100 + Game.random.nextInt() % 2;
    }

    /**
     * Same shape as stripeFall at 116%; for example, an excess of 50 gives 58 plus jitter.
     */
    private static int tileFall(final int threshold) {
        if (distanceTraveled <= threshold) {
            return 0;
        }
        return (distanceTraveled - threshold) * 116 / 100 + Game.random.nextInt() % 2;
    }

    /**
     * Starting from 0, swaySpeed moves 2 per tick and reverses whenever its magnitude reaches 22.
     * This gives a triangle wave between -22 and 22, which jitterX sums into a smooth sway.
     * bobVelocity swings between -23 and 9 before reversing, and boardOffsetY accumulates it.
     */
    private static void updateWave() {
        Game.jitterX += Game.swaySpeed;
        Game.boardOffsetY += Game.bobVelocity;
        if (Game.swayDirection == 0) {
            Game.swaySpeed -= 2;
        } else {
            Game.swaySpeed += 2;
        }
        if (Math.abs(Game.swaySpeed) >= 22) {
            Game.swayDirection = (Game.swayDirection + 1) % 2;
        }
        if (Game.bobDirection == 0) {
            --Game.bobVelocity;
            if (Game.bobVelocity < -22) {
                Game.bobDirection = 1;
            }
        } else {
            ++Game.bobVelocity;
            if (Game.bobVelocity > 8) {
                Game.bobDirection = 0;
            }
        }
    }

    /**
     * Clears to black, then draws each live streak as a white horizontal line and moves it left by
     * its speed.
     */
    private static void drawStars(final Graphics graphics) {
        Draw.setColor(graphics, 0);
        Draw.fillRect(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
        for (int slot = 0; slot < 10; ++slot) {
            // A row respawns when its length is 0 or its right end has passed the left edge. The
            // first spawn scatters x across the screen, while later spawns enter at the right
            // edge. A respawned row is not drawn until the next frame.
            if (Game.starStreaks[slot][0] + Game.starStreaks[slot][2] < 0 || Game.starStreaks[slot][2] == 0) {
                if (Game.starStreaks[slot][2] == 0) {
                    Game.starStreaks[slot][0] = Math.abs(Game.random.nextInt()) % Game.screenWidth;
                } else {
                    Game.starStreaks[slot][0] = Game.screenWidth;
                }
                // New streaks get y 0-219, length 40-69 and a speed of 16-23 per frame.
                Game.starStreaks[slot][1] = Math.abs(Game.random.nextInt()) % 220;
                Game.starStreaks[slot][2] = 40 + Math.abs(Game.random.nextInt()) % 30;
                Game.starStreaks[slot][3] = 16 + Math.abs(Game.random.nextInt()) % 8;
            } else {
                Draw.setColor(graphics, 16777215);
                Draw.drawLine(graphics, Game.starStreaks[slot][0], Game.starStreaks[slot][1], Game.starStreaks[slot][0] + Game.starStreaks[slot][2], Game.starStreaks[slot][1]);
                Game.starStreaks[slot][0] -= Game.starStreaks[slot][3];
            }
        }
    }

    /**
     * Picks the frame layout by introScreen; values without a branch draw nothing. In options 3, 4,
     * 6 and 7, introScroll shifts the front sprite horizontally from the screen centre.
     */
    private static void drawIntroScreen(final Graphics graphics) {
        if (Game.introScreen == 0 || Game.introScreen == 2) {
            drawStars(graphics);
        } else if (Game.introScreen == 1) {
            drawStars(graphics);
            drawMessage(graphics);
        } else if (Game.introScreen == 3 || Game.introScreen == 4 || Game.introScreen == 6 || Game.introScreen == 7) {
            drawStars(graphics);
            drawPackedSprite(graphics, Game.introTable, Game.introFrames, 0, Game.introFrame, (Game.screenWidth >> 1) + Game.introScroll, Game.screenHeight >> 1);
        } else if (Game.introScreen == 5) {
            drawStars(graphics);
            renderDialog(graphics);
        } else if (Game.introScreen == 8) {
            // Options 8 and 9 differ only in the third argument to drawPackedSprite. Passing 0 to
            // drawBackground leaves bgOffset unchanged, so the tiles stand still.
            drawBackground(graphics, 0);
            drawPackedSprite(graphics, Game.introPictureTable, Game.introPictures, 0, Game.introFrame, Game.screenWidth >> 1, Game.screenHeight >> 1);
        } else if (Game.introScreen == 9) {
            drawBackground(graphics, 0);
            drawPackedSprite(graphics, Game.introPictureTable, Game.introPictures, 1, Game.introFrame, Game.screenWidth >> 1, Game.screenHeight >> 1);
        }
    }

    /**
     * Tiles frame 0 of backSprite on a 58 by 76 grid shifted down by bgOffset. Starting at row -1
     * fills the band left above the shifted first row. For example, a 176 by 208 screen uses
     * columns 0-4 and rows -1 to 3.
     */
    private static void drawBackground(final Graphics graphics, final int scrollStep) {
        for (int i = 0; i < Game.screenWidth / 58 + 2; ++i) {
            for (int j = -1; j < Game.screenHeight / 76 + 2; ++j) {
                Game.backSprite.setFrame(0);
                Game.backSprite.setPosition(i * 58, j * 76 + Game.bgOffset);
                Game.backSprite.paint(graphics);
            }
        }
        // Wrapping at the tile height keeps the pattern continuous as it scrolls by scrollStep per call.
        Game.bgOffset = (Game.bgOffset + scrollStep) % 76;
    }

    /*
     * Draws one game screen from shared static state: a dialog box that types out a message, a
     * parallax background, a board of columns and wall strips, and a front band. renderDialog rebuilds
     * its text from a prefix of message on every frame it runs. The other renderers derive all
     * horizontal scrolling from playerX and all vertical placement from boardOffsetY, laneCount and
     * halfHeight. drawTower draws in a fixed depth order: columns behind, walls and faces, columns
     * in front, leftover effects, target, player, then effects of type 7. Shared per-frame flags
     * ensure each effect and the target is drawn at most once across those passes.
     */
	
	// Draws the dialog box: its frame, the animated header and the text being typed out.
	private static void renderDialog(Graphics g){
		Draw.setFont(fontId);
		// The box is 160 by 180 px, centred; for a 240 by 320 screen this gives left 40 and top
		// 70.
		int dialogLeft = (screenWidth - 160)>>1;
		int dialogTop = (screenHeight - 180)>>1;
		// Text is only rebuilt while typing or on a skip request; once fully shown, dialog keeps
		// its last content.
		if(revealedChars < messageLength || revealAll == 1){
			if(revealAll == 1){
				revealedChars = messageLength;
			}else{
				// One more character is revealed per frame.
				revealedChars++;
				if(revealedChars > messageLength){
					revealedChars = messageLength;
				}
			}
			dialog.clear();
			dialog.append(message.toString().substring(0, revealedChars));
			dialog.setBounds(dialogLeft+6,dialogTop+50+40-1, dialogLeft+160-12,dialogTop+50+130-12, 0);
			// scrollLines is taken before padding, so the padding lines never change where the
			// text scrolls; with 9 lines and 6 visible it is 3.
			int scrollLines = 0;
			if(dialog.totalLines > dialog.visibleLines){
				scrollLines = dialog.totalLines-dialog.visibleLines;
			}
			// Pads with empty lines up to lineCount; no padding is added when the text already has
			// that many lines.
			for(int line = 0;line < lineCount - dialog.totalLines;line++){
				dialog.append("\n");// pad so the text fills the box
			}
			// Bounds are set again so the layout takes in the added padding lines.
			dialog.setBounds(dialogLeft+6,dialogTop+50+40-1, dialogLeft+160-12,dialogTop+50+130-12, 0);
			if(revealAll == 1){
				dialog.setScroll(typedScroll);
				revealAll = 0;
			}else{
				typedScroll = scrollLines;
				dialog.setScroll(scrollLines);
			}
		}
		// While typing, the marker steps every second frame through 0..6, iconState is random, the
		// first bar set cycles 0..64, and the second set is parked at -65, where it is not drawn.
		if(revealedChars < messageLength){
			if(animFrame % 2 == 0){
				markerStep = (markerStep+1) % 7;
			}
			animFrame++;
			iconState = Math.abs(random.nextInt())%5;
			sweepPosition = (sweepPosition+1) % 65;
			sweepOffset = -65; // held back while the text is still being typed
		}else{
			// When finished, 7 hides the marker and iconState 1 shows only altIconImage; the first
			// bar set slides out to 130, while the second loops through 0..64.
			markerStep = 7;
			iconState = 1;
			if(sweepPosition < 130){
				sweepPosition++;
			}
			sweepOffset = sweepOffset+1;
			if(sweepOffset >= 65){
				sweepOffset -= 65;
			}
		}
		// Frames 0..4 stack the header rows 10 px apart, ending 50 px below the top.
		for(int boxRow = 0;boxRow < 5;boxRow++){
			dialogBoxSprite.setFrame(0+boxRow);
			dialogBoxSprite.setPosition(dialogLeft,dialogTop+10*boxRow);
			dialogBoxSprite.paint(g);
		}
		// Body rows follow at 10 px steps: frame 5 for three rows, frame 6 at +80, frame 5 for
		// eight rows, and frame 7 as the last row at +170.
		for(int boxRow = 0;boxRow < 3;boxRow++){
			dialogBoxSprite.setFrame(5);
			dialogBoxSprite.setPosition(dialogLeft,dialogTop+50+boxRow*10);
			dialogBoxSprite.paint(g);
		}
		dialogBoxSprite.setFrame(6);
		dialogBoxSprite.setPosition(dialogLeft,dialogTop+50+30);
		dialogBoxSprite.paint(g);
		for(int boxRow = 0;boxRow < 8;boxRow++){
			dialogBoxSprite.setFrame(5);
			dialogBoxSprite.setPosition(dialogLeft,dialogTop+50+(boxRow+4)*10);
			dialogBoxSprite.paint(g);
		}
		dialogBoxSprite.setFrame(7);
		dialogBoxSprite.setPosition(dialogLeft,dialogTop+50+120);
		dialogBoxSprite.paint(g);
		// Marker moves 12 px per step from x +47.
		if(markerStep < 7){
			Draw.drawImage(g,markerImage,dialogLeft+47+markerStep*12,dialogTop+7,20);
		}
		// The two icons are exclusive: iconImage only when iconState is 0.
		if(iconState != 0){
			Draw.drawImage(g,altIconImage,dialogLeft+14,dialogTop+25,20);
		}
		if(iconState == 0){
			Draw.drawImage(g,iconImage,dialogLeft+41,dialogTop+22,20);
		}
		
		// Scrolling bars in the header strip
		g.setClip(dialogLeft+69,dialogTop+30, 65,13);
		// Each bar set is painted twice, 65 px apart, so the 65 px clip window stays covered as
		// the position wraps.
		if(sweepPosition < 130){
			headerBarSprite.setFrame(0);
			headerBarSprite.setPosition(dialogLeft+69-65+sweepPosition,dialogTop+30);
			headerBarSprite.paint(g);
			headerBarSprite.setPosition(dialogLeft+69+sweepPosition,dialogTop+30);
			headerBarSprite.paint(g);
		}
		if(sweepOffset > -65){
			headerBarSprite.setFrame(1);
			headerBarSprite.setPosition(dialogLeft+69-65+sweepOffset,dialogTop+30);
			headerBarSprite.paint(g);
			headerBarSprite.setPosition(dialogLeft+69+sweepOffset,dialogTop+30);
			headerBarSprite.paint(g);
		}
		// Full clip is restored before the title and text.
		g.setClip(0, 0, screenWidth,screenHeight);
		// While typing, the title blinks: it is shown for 15 of every 20 revealed characters,
		// and always once the text is complete.
		if(revealedChars == messageLength || revealedChars/1 % 20 < 15){
			dialogTitle.paint(g, true, false);
		}
		Draw.setColor(g,15700153);
		dialog.paint(g,false, canScroll != 0);// Text
	}

	
	// Draws the scrolling background in layers, from back to front.
	private static void drawBackLayers(Graphics g){
		// Each layer shifts by playerX times its factor over 416, modulo its tile width; for
		// playerX 104 this layer shifts 29 px and Layer2 shifts 72%58 = 14 px.
		int backShift = ((playerX*58*2)/RING_WIDTH)%58;// horizontal shift in pixels
		int backTop = halfHeight;
		int bandAShift = ((playerX*58*3)/RING_WIDTH)%58;
		// Layers rise as laneCount-playerRow falls, by up to 16, 60 and 120 px; at 240 this
		// layer's top is 6+halfHeight, and at 0 it is -10+halfHeight.
		int bandATop = -10+ 16 -((240-laneCount+playerRow)*16)/240+halfHeight;
		int bandBShift = ((playerX*58*4)/RING_WIDTH)%58;
		int bandBTop = -11 + 60 -((240-laneCount+playerRow)*60)/240+halfHeight;
		int bandCShift = ((playerX*58*5)/RING_WIDTH)%58;
		int bandCTop = -21 + 120 -((240-laneCount+playerRow)*120)/240+halfHeight;
		int bandDShift = ((playerX*88*7)/RING_WIDTH)%88;
		// The nearest band follows the board bottom: laneCount rows of 12 px below boardOffsetY,
		// less 34.
		int bandDTop = laneCount*12+boardOffsetY-34;
		
		Draw.setColor(g,5285606);
		// Each fill starts a fixed depth below one band's top and ends the same depth below the
		// next; the last fill runs to the screen bottom.
		Draw.fillRect(g,0,backTop,screenWidth,bandATop+20-backTop);
		// Layers drawn via rectangles
		Draw.setColor(g,colorPalette[currentLevel%3][0]);
		Draw.fillRect(g,0,bandATop+20,screenWidth,-bandATop-20+bandBTop+22);
		Draw.setColor(g,colorPalette[currentLevel%3][1]);
		Draw.fillRect(g,0,bandBTop+22,screenWidth,-bandBTop-22+bandCTop+42);
		Draw.setColor(g,colorPalette[currentLevel%3][2]);
		Draw.fillRect(g,0,bandCTop+42,screenWidth,-bandCTop-42+screenHeight);
		// Tiling loops start at -1, so the tile left of the shifted origin covers the left edge;
		// the back sprites use frame 1 just above halfHeight and stack frame 0 upward 76 px apart.
		for(int backx = -1;backx < cellCountX;backx++){
			backSprite.setFrame(1);
			backSprite.setPosition(backShift+backx*58, -76+halfHeight);
			backSprite.paint(g);
			for(int backy = 1;backy < cellCountY;backy++){
				backSprite.setFrame(0);
				backSprite.setPosition(backShift+backx*58, halfHeight-(backy+1)*76);
				backSprite.paint(g);
			}
		}
		
		for(int bandATile = -1;bandATile < farBandCount;bandATile++){
			Draw.drawImage(g,bandImages[0],bandAShift+bandATile*58,bandATop,20);
		}
		for(int bandBTile = -1;bandBTile < midBandCount;bandBTile++){
			Draw.drawImage(g,bandImages[1],bandBShift+bandBTile*58,bandBTop,20);
		}
		for(int bandCTile = -1;bandCTile < nearBandCount;bandCTile++){
			Draw.drawImage(g,bandImages[2],bandCShift+bandCTile*58,bandCTop,20);
		}
		// The nearest band is skipped when it starts below the screen.
		if(bandDTop < screenHeight){
			for(int bandDTile = -1;bandDTile < nearestBandCount;bandDTile++){
				Draw.drawImage(g,bandImages[3],bandDShift+bandDTile*88,bandDTop,20);
			}
		}
	}

	
	// Draws the front band of the background, which goes over the board.
	private static void drawFrontLayer(Graphics g){
		// Unlike Layer1 in drawBackLayers, this shift is 88 minus the scaled value, with factor
		// 10, so it runs the other way; for playerX 104 it is 88-44 = 44.
		int bandEShift = 88-((playerX*88*10)/RING_WIDTH)%88;
		int bandETop = laneCount*12+boardOffsetY;
		if(bandETop < screenHeight){
			for(int bandETile = -1;bandETile < frontBandCount;bandETile++){
				Draw.drawImage(g,bandImages[3],bandEShift+bandETile*88,bandETop,20);
			}
		}
	}
	
	
	// Draws the board: first the columns lying behind, then the walls and the faces set in them,
	// then the columns in front, the effects, the target and the player.
	private static void drawTower(Graphics g){
		
		// Wall scroll shift in 0..27 px, with factor 14.
		int wallShift = (playerX*28*14)/RING_WIDTH%28;
		
		/**
		 * The ranges of wall rows and map rows we need to scan
		 */
		int firstWallRow, endWallRow;
		// Wall rows are 28 px and map rows 12 px; scanning starts at the first row on screen,
		// clamped at 0, and stops a screen's height plus two rows later, clamped at the board end.
		firstWallRow = ((0-boardOffsetY)/28 < 0)?(0):((0-boardOffsetY)/28);
		endWallRow = firstWallRow+(screenHeight-0)/28+2 > laneCount*12/28+2?(laneCount*12/28+2):(firstWallRow+(screenHeight-0)/28+2);
		
		int firstMapRow, endMapRow;
		firstMapRow = ((0-boardOffsetY)/12 < 0)?(0):((0-boardOffsetY)/12);
		endMapRow = firstMapRow+(screenHeight-0)/12+2 > laneCount?(laneCount):(firstMapRow+(screenHeight-0)/12+2);
		
		/*
		 * The offset of shifting
		 */
		int origX = screenWidth>>1;
		int origY = boardOffsetY;
		// Map row at the middle of the screen; rows are shifted by their distance from it
		int centerRow = ((screenHeight>>1)-boardOffsetY)/12;
		
		int targetDrawn = 0;
		// Per-frame flags ensure each effect and the target are drawn only once across all passes.
		int[] effectDrawn = new int[30];
		if(origY>=0){
			// Backdrop sits 44 px above the board's top edge, drawn only when that edge is not
			// above the screen.
			Draw.drawImage(g, towerCapImage, (screenWidth-118)>>1, origY-44, 20);
		}
		// First pass: columns with negative depth, which lie behind the walls.
		for(int ordinal = 0; ordinal < visibleCount; ordinal++){	
			int currColumn = drawOrder[ordinal];
			if(columnData[currColumn][3] < 0){
				int currX = origX+columnData[currColumn][1];
				
				for(int mapRow = firstMapRow;mapRow < endMapRow;mapRow++){
					drawMarker(g, tileMap[currColumn][mapRow], currX, origY+mapRow*12);
				}
				// Effects and the target are drawn before the first column deeper than they are,
				// after its markers but before its tiles; drawEffect gets 1 only in this pass.
				for(int effectSlot = 0;effectSlot < 30;effectSlot++){
					if(effectTable[effectSlot][0]==1 && effectDrawn[effectSlot]==0 && effectTable[effectSlot][4]==1 &&
							effectTable[effectSlot][6]<columnData[currColumn][3] ){
						effectDrawn[effectSlot] = 1;
						drawEffect(g, origX+effectTable[effectSlot][5],
								effectTable[effectSlot][3]+origY +(((effectTable[effectSlot][3]/12)-centerRow) << 1 >> 2),
								effectTable[effectSlot][1],effectTable[effectSlot][7],1,effectTable[effectSlot][11]);
					}
				}
				if(targetDrawn==0 && throwStep != -1 && pieceVisible==1 && pieceDepth < columnData[currColumn][3]){
					targetDrawn = 1;
					drawThrownPiece(g, origX+pieceOffsetX, pieceY+origY +(((pieceY/12)-centerRow) << 1 >> 2));
				}
				for(int mapRow = firstMapRow;mapRow < endMapRow;mapRow++){
					drawMapTile(g, tileMap[currColumn][mapRow], columnData[currColumn][4], currX, origY+mapRow*12, (mapRow-centerRow) << 1 >> 2);
				}
			}
		}
		
		// Walls: each strip is clipped to its place and scrolled by its own amount
		int stripShift = wallShift*9/28;
		int stripX = (screenWidth-118)>>1;
		int drawX = stripX-stripShift;
		g.setClip(stripX,0,9,screenHeight);
		for(int wallRow = firstWallRow;wallRow < endWallRow;wallRow++){
			int wallRowY = origY+wallRow*28;
			// The top wall row gets a cap image 6 px higher; each image is drawn twice so the
			// shifted strip stays covered.
			if(wallRow == 0){
				Draw.drawImage(g, stripCapImages[2], drawX+0, wallRowY-6, 20);
				Draw.drawImage(g, stripCapImages[2], drawX+9, wallRowY-6, 20);
			}
			// Frame follows row modulo 6: rows 1, 7, 13... use frame 1, rows 4, 10... use frame 2,
			// and the rest frame 0.
			if(wallRow%6 == 1){
				stripSprites[2].setFrame(1);
			}else if(wallRow%6 == 4){
				stripSprites[2].setFrame(2);
			}else{
				stripSprites[2].setFrame(0);
			}
			stripSprites[2].setPosition(drawX+0, wallRowY);
			stripSprites[2].paint(g);
			stripSprites[2].setPosition(drawX+9, wallRowY);
			stripSprites[2].paint(g);
		}
		
		stripX = ((screenWidth+118)>>1)-9;
		drawX = stripX-stripShift;
		g.setClip(stripX,0,9,screenHeight);
		for(int wallRow = firstWallRow;wallRow < endWallRow;wallRow++){
			int wallRowY = origY+wallRow*28;
			if(wallRow == 0){
				Draw.drawImage(g, stripCapImages[2], drawX+0, wallRowY-6, 20);
				Draw.drawImage(g, stripCapImages[2], drawX+9, wallRowY-6, 20);
			}
			if(wallRow%6 == 1){
				stripSprites[2].setFrame(1);
			}else if(wallRow%6 == 4){
				stripSprites[2].setFrame(2);
			}else{
				stripSprites[2].setFrame(0);
			}
			stripSprites[2].setPosition(drawX+0, wallRowY);
			stripSprites[2].paint(g);
			stripSprites[2].setPosition(drawX+9, wallRowY);
			stripSprites[2].paint(g);
		}
		stripShift = wallShift*(22)/28;
		stripX = ((screenWidth-118)>>1)+9;
		drawX = stripX-stripShift;
		g.setClip(stripX,0,22,screenHeight);
		for(int wallRow = firstWallRow;wallRow < endWallRow;wallRow++){
			int wallRowY = origY+wallRow*28;
			if(wallRow == 0){
				Draw.drawImage(g, stripCapImages[1], drawX+0, wallRowY-6, 20);
				Draw.drawImage(g, stripCapImages[1], drawX+22, wallRowY-6, 20);
			}
			if(wallRow%6 == 1){
				stripSprites[1].setFrame(1);
			}else if(wallRow%6 == 4){
				stripSprites[1].setFrame(2);
			}else{
				stripSprites[1].setFrame(0);
			}
			stripSprites[1].setPosition(drawX+0, wallRowY);
			stripSprites[1].paint(g);
			stripSprites[1].setPosition(drawX+22, wallRowY);
			stripSprites[1].paint(g);
		}
		
		stripX = ((screenWidth+118)>>1)-9-22;
		drawX = stripX-stripShift;
		g.setClip(stripX,0,22,screenHeight);
		for(int wallRow = firstWallRow;wallRow < endWallRow;wallRow++){
			int wallRowY = origY+wallRow*28;
			if(wallRow == 0){
				Draw.drawImage(g, stripCapImages[1], drawX+0, wallRowY-6, 20);
				Draw.drawImage(g, stripCapImages[1], drawX+22, wallRowY-6, 20);
			}
			if(wallRow%6 == 1){
				stripSprites[1].setFrame(1);
			}else if(wallRow%6 == 4){
				stripSprites[1].setFrame(2);
			}else{
				stripSprites[1].setFrame(0);
			}
			stripSprites[1].setPosition(drawX+0, wallRowY);
			stripSprites[1].paint(g);
			stripSprites[1].setPosition(drawX+22, wallRowY);
			stripSprites[1].paint(g);
		}
		
		// The centre strip uses 28 px tiles four times, covering its 56 px clip after a shift of
		// up to 27.
		stripShift = wallShift;
		stripX = ((screenWidth-118)>>1)+9+22;
		drawX = stripX-stripShift;
		g.setClip(stripX,0,56,screenHeight);
		for(int wallRow = firstWallRow;wallRow < endWallRow;wallRow++){
			int wallRowY = origY+wallRow*28;
			if(wallRow == 0){
				Draw.drawImage(g, stripCapImages[0], drawX+0, wallRowY-6, 20);
				Draw.drawImage(g, stripCapImages[0], drawX+28, wallRowY-6, 20);
				Draw.drawImage(g, stripCapImages[0], drawX+56, wallRowY-6, 20);
				Draw.drawImage(g, stripCapImages[0], drawX+84, wallRowY-6, 20);
			}
			if(wallRow%6 == 1){
				stripSprites[0].setFrame(1);
			}else if(wallRow%6 == 4){
				stripSprites[0].setFrame(2);
			}else{
				stripSprites[0].setFrame(0);
			}
			stripSprites[0].setPosition(drawX+0, wallRowY);
			stripSprites[0].paint(g);
			stripSprites[0].setPosition(drawX+28, wallRowY);
			stripSprites[0].paint(g);
			stripSprites[0].setPosition(drawX+56, wallRowY);
			stripSprites[0].paint(g);
			stripSprites[0].setPosition(drawX+84, wallRowY);
			stripSprites[0].paint(g);
		}
		
		// Tiles 20..49 and 6 get a face cut through every wall strip; tile 6 uses frame 1.
		for(int ordinal = 0; ordinal < visibleCount; ordinal++){
			int currColumn = drawOrder[ordinal];
			for(int mapRow = firstMapRow; mapRow < endMapRow;mapRow++){
				if((tileMap[currColumn][mapRow] >= 20 && tileMap[drawOrder[ordinal]][mapRow] < 50)
						|| tileMap[currColumn][mapRow]== 6 ){
					int faceFrame = 0;
					if(tileMap[currColumn][mapRow] == 6 ){
						faceFrame = 1;
					}
					
					// Horizontal offset of the face, from its column and the scroll position
					int faceOffset = (currColumn*26-playerX+RING_WIDTH)%RING_WIDTH;
					// Columns sit 26 apart on a 416 ring, and the result is the column's signed
					// distance from playerX; column 5 at playerX 100 gives -30, and column 0 gives
					// 100.
					if (faceOffset < 208){
						faceOffset = -faceOffset;
					}else{
						faceOffset = RING_WIDTH-faceOffset;
					}
					// The 32 px face sprite ends 12 px below its row's top.
					int faceY = (mapRow+1)*12-32+origY;
					int stripClipX;
					// Side pieces move by the face offset scaled to their strip widths, 9/22 and
					// 22/28.
					int leftRailShift = ((faceOffset-28)*22/28-22)*9/22;
					stripClipX = ((screenWidth-118)>>1);
					int leftPieceX = origX-(28)-(28*22/28)-4-leftRailShift;
					g.setClip(stripClipX,0,9,screenHeight);
					doorSprites[2].setFrame(faceFrame);
					doorSprites[2].setPosition(leftPieceX,faceY);
					doorSprites[2].paint(g);

					int rightRailShift = ((faceOffset+28)*22/28+22)*9/22;
					stripClipX = ((screenWidth+118)>>1)-9;
					int rightPieceX = origX+(28)+(28*22/28)-4-rightRailShift;
					g.setClip(stripClipX,0,9,screenHeight);
					doorSprites[2].setFrame(faceFrame);
					doorSprites[2].setPosition(rightPieceX,faceY);
					doorSprites[2].paint(g);

					int faceBandShift = (faceOffset-28)*22/28;
					stripClipX = ((screenWidth-118)>>1)+9;
					leftPieceX = origX-28-11-faceBandShift;
					g.setClip(stripClipX,0,22,screenHeight);
					doorSprites[1].setFrame(faceFrame);
					doorSprites[1].setPosition(leftPieceX,faceY);
					doorSprites[1].paint(g);

					faceBandShift = (faceOffset+28)*22/28;
					stripClipX = ((screenWidth+118)>>1)-9-(22);
					rightPieceX = origX+28-11-faceBandShift;
					g.setClip(stripClipX,0,22,screenHeight);
					doorSprites[1].setFrame(faceFrame);
					doorSprites[1].setPosition(rightPieceX,faceY);
					doorSprites[1].paint(g);
					
					// Front
					stripClipX = ((screenWidth-118)>>1)+9+22;
					leftPieceX = origX-14-faceOffset;
					g.setClip(stripClipX,faceY,56,32);
					
					// "Drop"
					int drop = 0;
					// Drop is exitDoorOffset for tile 6 and portalTable[tile-20][3] otherwise; a
					// nonzero drop first fills the 18 by 21 px opening with colour 0, then shifts
					// doorPanelImage down by that amount within the clip.
					if(tileMap[currColumn][mapRow]==6){									
						drop = exitDoorOffset;
					}else{
						drop = portalTable[tileMap[currColumn][mapRow]-20][3];
					}
					if(drop != 0){
						Draw.setColor(g, 0);
						Draw.fillRect(g, leftPieceX+5,faceY+11,18,21);
					}
					Draw.drawImage(g, doorPanelImage, leftPieceX+5, faceY+11+drop, 20);
					doorSprites[0].setFrame(faceFrame);
					doorSprites[0].setPosition(leftPieceX,faceY);
					doorSprites[0].paint(g);
				}
			}
		}
		
		// Full clip is restored for the pass over columns with depth 0 or more, in front of the
		// walls.
		g.setClip(0,0,screenWidth,screenHeight);
		for(int ordinal = 0; ordinal < visibleCount; ordinal++){	
			int currColumn = drawOrder[ordinal];
			
			if(columnData[currColumn][3] >= 0){
				int columnX = origX+columnData[currColumn][1];
				
				for(int mapRow = firstMapRow;mapRow < endMapRow;mapRow++){
					drawMarker(g, tileMap[currColumn][mapRow], columnX, origY+mapRow*12);
				}
				for(int effectSlot = 0;effectSlot < 30;effectSlot++){
					if(effectTable[effectSlot][0]==1 && effectDrawn[effectSlot]==0 && effectTable[effectSlot][4]==1 &&
							effectTable[effectSlot][6]<columnData[currColumn][3] ){
						effectDrawn[effectSlot] = 1;
						drawEffect(g, origX+effectTable[effectSlot][5],
								effectTable[effectSlot][3]+origY + (((effectTable[effectSlot][3]/12)-centerRow) << 1 >> 2),
										effectTable[effectSlot][1],effectTable[effectSlot][7],0,effectTable[effectSlot][11]);
					}
				}
				if(targetDrawn==0 && throwStep != -1 && pieceVisible==1 && pieceDepth < columnData[currColumn][3]){
					targetDrawn = 1;
					drawThrownPiece(g, origX+pieceOffsetX, pieceY+origY + (((pieceY/12)-centerRow) << 1 >> 2));
				}
				for(int mapRow = firstMapRow;mapRow < endMapRow;mapRow++){
					drawMapTile(g, tileMap[currColumn][mapRow], columnData[currColumn][4], columnX, origY+mapRow*12, (mapRow-centerRow) << 1 >> 2);
				}
			}
		}
		// Effects not drawn in either pass, except type 7, are drawn here, followed by the target
		// if it is still pending.
		for(int effectSlot = 0;effectSlot < 30;effectSlot++){
			if(effectTable[effectSlot][0]==1 && effectDrawn[effectSlot]==0 && effectTable[effectSlot][4]==1 &&
					effectTable[effectSlot][1]!=7){
				effectDrawn[effectSlot]=1;
				drawEffect(g, origX+effectTable[effectSlot][5],
						effectTable[effectSlot][3]+origY + (((effectTable[effectSlot][3]/12)-centerRow) << 1 >> 2),
								effectTable[effectSlot][1],effectTable[effectSlot][7],0,effectTable[effectSlot][11]);
			}
		}
		if(targetDrawn==0 && throwStep != -1 && pieceVisible==1){
			drawThrownPiece(g, origX+pieceOffsetX, pieceY+origY + (((pieceY/12)-centerRow) << 1 >> 2));
		}
		
		// Player
		if(playerState != 12 && playerState != 13 && playerState != 14 && playerState != 0 && (hitFlash==-1 || hitFlash%2==0) && animRow != -1){
			drawPlayer(g, origX+(((facingDir == 0)?(8):(-7))), playerY+origY-26 + (
					((playerY/12)-centerRow)	<< 1 >> 2), animRow + (facingDir*7), animCounter);
		}
		
		// Effects of type 7 go over the player
		for(int effectSlot = 0;effectSlot < 30;effectSlot++){
			if(effectTable[effectSlot][0]==1 && effectDrawn[effectSlot]==0 && effectTable[effectSlot][4]==1 && effectTable[effectSlot][1]==7){
				effectDrawn[effectSlot]=1;
				drawEffect(g, origX+effectTable[effectSlot][5],
						effectTable[effectSlot][3]+origY + (((effectTable[effectSlot][3]/12)-centerRow) << 1 >> 2),
						effectTable[effectSlot][1],effectTable[effectSlot][7],0,effectTable[effectSlot][11]);
			}
		}
		
		// The marker y is board-relative, but its x is used as given.
		if(markerState != 0 && markerEnabled==1){
			drawSlidingMarker(g, markerX, markerY + origY);
		}
	}
	
	
	/**
	 * Draws a marker over tiles of the marked kinds.
	 * 
	 * @param g
	 * @param tile the tile value
	 * @param x
	 * @param y
	 */
	private static void drawMarker(Graphics g, int tile, int x, int y){
		// Marked kinds are 2, 3, 4, 11, 12 and 100..119; frame 9 is drawn 12 px left of x.
		if(tile == 2 || tile == 3 || tile == 11 || tile == 4 ||
				tile == 12 || (tile >= 100 && tile < 120) ){
			ledgeSprite.setFrame(9);
			ledgeSprite.setPosition(x-12, y+0);
			ledgeSprite.paint(g);
		}
	}

    /*
     * Draws one play screen and its HUD for a MIDP game, and loads the menu images, all through static
     * state shared by every method. The board is tileMap indexed [column][lane]. Per-column data sits
     * in columnData, and the columns to paint are the first visibleCount entries of drawOrder.
     * drawEndingTower paints in a fixed order: backdrop, columns whose columnData[..][3] is negative, five
     * scrolling stripes, cursor marks, columns with a non-negative [3], then burst and spark
     * animations whose timers it advances. drawMapTile and drawEffect map tile codes, states and frame
     * counters to sprite frames, and drawHud slides four corner panels outward by hudOffset.
     */

	private static final void drawMapTile(Graphics graphics, int tile, int frame, int x, int y, int shift) {
		// Any tile code not matched below draws nothing here, so code 6 is drawn only by the
		// cursor-mark pass in drawEndingTower.
		if (tile == 2 || tile == 3 || tile == 12) {
			ledgeSprite.setFrame(0 + frame);
			ledgeSprite.setPosition(x - 13, y + 0 + shift);// x , y
			ledgeSprite.paint(graphics);
		} else if (tile == 11) {
			// The frame advances every second conveyorFrame step; tile 4 uses the same sprite three
			// frames further on.
			conveyorSprite.setFrame(0 + conveyorFrame / 2);
			conveyorSprite.setPosition(x - 13, y + shift + 0);// x , y
			conveyorSprite.paint(graphics);
		} else if (tile == 4) {
			conveyorSprite.setFrame(3 + conveyorFrame / 2);
			conveyorSprite.setPosition(x - 13, y + shift + 0);// x , y
			conveyorSprite.paint(graphics);
		} else if (tile == 9) {
			goalSprite.setFrame(pulse);
			goalSprite.setPosition(x - 6, y + 0);// x , y
			goalSprite.paint(graphics);
		} else if (tile == 8) {
			Draw.drawImage(graphics, obstacleImage, x - 6, y + 0, 20);
		} else if (tile >= 60 && tile < 80) {
			// Tile 73, for example, reads liftTable[13].
			int liftState = liftTable[tile - 60][1];
			int liftOffset = liftTable[tile - 60][5];
			// States 0, 3 and 4 use the stored frame; states 1 and 2 get fixed frames only while
			// liftBlink is under 7, and every other case falls to frame 3.
			if (liftState == 0 || liftState == 4 || liftState == 3) {
				liftSprite.setFrame(liftTable[tile - 60][7]);
			} else if (liftState == 1 && liftBlink < 7) {
				liftSprite.setFrame(0);
			} else if (liftState == 2 && liftBlink < 7) {
				liftSprite.setFrame(2);
			} else {
				liftSprite.setFrame(3);
			}
			liftSprite.setPosition(x - 13, y + liftOffset + 0);// x , y
			liftSprite.paint(graphics);
		} else if (tile >= 80 && tile < 100) {
			int liftOffset = liftTable[tile - 80][5];
			Draw.drawImage(graphics, liftTrailImage, x - 7, y + liftOffset + 0, 20);
		} else if (tile >= 100 && tile < 120) {
			int liftState = liftTable[tile - 100][1];
			int liftOffset = liftTable[tile - 100][5];
			if (liftState == 1) {
				// A 14×18 window starting 12 px above the slot hides the part of the image that
				// has lifted out. State 1 draws a second copy 12 px lower and state 2 a copy 12 px
				// higher, so the gap left by the lift stays filled.
				graphics.setClip(x - 7, y + shift + 0 - 12, 14, 18);
				Draw.drawImage(graphics, liftTrailImage, x - 7, y + liftOffset + 0, 20);
				Draw.drawImage(graphics, liftTrailImage, x - 7, y + liftOffset + 0 + 12, 20);
				// The full-screen clip must come back, otherwise every later draw in the frame
				// would be cut to this small window.
				graphics.setClip(0, 0, screenWidth, screenHeight);
			} else if (liftState == 2 && liftOffset != 0) {
				graphics.setClip(x - 7, y + shift + 0 - 12, 14, 18);
				Draw.drawImage(graphics, liftTrailImage, x - 7, y + liftOffset + 0, 20);
				Draw.drawImage(graphics, liftTrailImage, x - 7, y + liftOffset + 0 - 12, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			} else {
				graphics.setClip(x - 7, y + shift + 0 - 12, 14, 18);
				Draw.drawImage(graphics, liftTrailImage, x - 7, y + liftOffset + 0, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
			// The marker is drawn after the clipped image so it sits on top of it.
			ledgeSprite.setFrame(0 + frame);
			ledgeSprite.setPosition(x - 13, y + 0 + shift);// x , y
			ledgeSprite.paint(graphics);
		} else if (tile >= 200 && tile < 204) {
			// Codes 200–203 map to marker frames 5–8, and 210–213 map to frames 10–13.
			ledgeSprite.setFrame(5 + (tile - 200));
			ledgeSprite.setPosition(x - 13, y + 0 + shift);// x , y
			ledgeSprite.paint(graphics);
		} else if (tile >= 210 && tile < 214) {
			ledgeSprite.setFrame(10 + (tile - 210));
			ledgeSprite.setPosition(x - 13, y + 0 + shift);// x , y
			ledgeSprite.paint(graphics);
		}
	}

	private static final void drawPlayer(Graphics graphics, int spriteX, int spriteY, int spriteAnim, int spriteTick) {
		drawPackedSprite(graphics, playerTable, playerImages, spriteAnim, spriteTick, spriteX, spriteY);
	}

	private static final void drawThrownPiece(Graphics graphics, int x, int y) {
		int frame;
		// Each direction owns 5 frames. Below 5 the frame is throwStep minus 1, and from 5 on it
		// cycles 2, 3, 4; for example throwStep 7 with direction 1 gives 2 + 1 + 5 = 8.
		if (throwStep < 5) {
			frame = throwStep - 1 + throwDir * 5;
		} else {
			frame = 2 + throwStep % 3 + throwDir * 5;
		}
		thrownPieceSprite.setFrame(frame);
		thrownPieceSprite.setPosition(x - 5, y - 4);
		thrownPieceSprite.paint(graphics);
	}

	private static final void drawEffect(Graphics graphics, int x, int y, int kind, int state, int backView, int frame) {
		if (kind == 0) {
			if (state == 2) {
				effectSprites[0].setFrame(7);
			} else if (state == 3) {
				effectSprites[0].setFrame(6);
			} else {
				// With frame 3 and backView 1 the index is (3 + 8) % 16 = 11, which gives face frame
				// 1.
				effectSprites[0].setFrame(faceFrames[(frame + backView * 8) % 16]);
			}
			effectSprites[0].setPosition(x - 12, y - 12);
			effectSprites[0].paint(graphics);
		} else if (kind == 1) {
			// Kinds 1, 2, 3, 5 and 6 index their tables by frame directly, so the caller must keep
			// frame under the table length: 14, 13, 16, 9 and 11 entries.
			effectSprites[1].setFrame(wingFrames[frame]);
			effectSprites[1].setPosition(x - 12, y - 16);
			effectSprites[1].paint(graphics);
		} else if (kind == 2) {
			effectSprites[2].setFrame(tailFrames[frame]);
			effectSprites[2].setPosition(x - 12, y - 12);
			effectSprites[2].paint(graphics);
		} else if (kind == 3) {
			effectSprites[3].setFrame(legFrames[frame]);
			effectSprites[3].setPosition(x - 12, y - 12);
			effectSprites[3].paint(graphics);
		} else if (kind == 4) {
			effectSprites[4].setFrame(bodyFrames[(frame + backView * 15) % 30]);
			effectSprites[4].setPosition(x - 12, y - 12);
			effectSprites[4].paint(graphics);
		} else if (kind == 5) {
			hitSprite.setFrame(hitFrames[frame]);
			hitSprite.setPosition(x - 20, y - 20);
			hitSprite.paint(graphics);
		} else if (kind == 6) {
			rewardSprite.setFrame(rewardFrames[frame]);
			rewardSprite.setPosition(x - 5, y - 5);
			rewardSprite.paint(graphics);
		} else if (kind == 7) {
			String text = "+50";
			// The text is centred on x by subtracting half its width.
			Draw.drawText(graphics, text, x - (Draw.textWidth(Draw.fontOf(graphics), text) >> 1) + 0, y + 0, 20);
		}
	}

	private static final void drawSlidingMarker(Graphics graphics, int x, int y) {
		// Each bar takes four consecutive frames, so markerSide picks the group and blinkFrame the
		// frame within it.
		bonusMarkerSprite.setFrame(markerSide * 4 + blinkFrame);
		bonusMarkerSprite.setPosition(x - 30, y - 9);
		bonusMarkerSprite.paint(graphics);
	}

	private static final void drawHud(Graphics graphics) {
		Draw.setFont(hudFontId);
		String bonusText = "" + timeBonus;
		int bonusWidth = Draw.textWidth(Draw.fontOf(graphics), bonusText);
		hudBarSprite.setFrame(0);
		hudBarSprite.setPosition(-hudOffset + 0, -hudOffset + 0);
		hudBarSprite.paint(graphics);
		// Shift binds looser than minus, so this is (44 - width) >> 1, which centres the text in a
		// 44-px span; a width of 10 gives 17. The right-hand panels centre in 80 px the same way.
		Draw.drawText(graphics, bonusText, -hudOffset + (44 - bonusWidth >> 1) + 0, -hudOffset + 9 + 0 + 0, 20);
		String livesLeftText = "" + livesLeft;
		int livesLeftWidth = Draw.textWidth(Draw.fontOf(graphics), livesLeftText);
		hudBarSprite.setFrame(1);
		hudBarSprite.setPosition(hudOffset + screenWidth - 61 + 0, -hudOffset + 0);
		hudBarSprite.paint(graphics);
		Draw.drawText(graphics, livesLeftText, hudOffset + screenWidth - 61 + 0 + (80 - livesLeftWidth >> 1) + 0,
				-hudOffset + 9 + 0 + 0, 20);
		String scoreText = "" + scores[8];
		int scoreWidth = Draw.textWidth(Draw.fontOf(graphics), scoreText);
		hudBarSprite.setFrame(2);
		hudBarSprite.setPosition(-hudOffset + 0, hudOffset + screenHeight - 23 + 0);
		hudBarSprite.paint(graphics);
		Draw.drawText(graphics, scoreText, -hudOffset + (44 - scoreWidth >> 1) + 0,
				hudOffset + screenHeight - 23 + 4 + 0 + 0, 20);
		String heightText = "" + heightPercent + "%";
		int heightWidth = Draw.textWidth(Draw.fontOf(graphics), heightText);
		hudBarSprite.setFrame(3);
		hudBarSprite.setPosition(hudOffset + screenWidth - 61 + 0, hudOffset + screenHeight - 23 + 0);
		hudBarSprite.paint(graphics);
		Draw.drawText(graphics, heightText, hudOffset + screenWidth - 61 + 0 + (80 - heightWidth >> 1) + 0,
				hudOffset + screenHeight - 23 + 4 + 0 + 0, 20);
	}

	private static final void drawMessage(Graphics graphics) {
		// The colour is set before the dialog draws so its text uses messageFontId.
		Draw.setFont(messageFontId);
		dialog.paint(graphics, true, false);
	}

	private static final void setAnimation(int animationId) {
		// animationId must be 0–9 because it indexes animRowTable.
		playerAnim = animationId;
		animRow = animRowTable[animationId];
	}

	private static final void setAnimFrame(int value) {
		animCounter = value;
	}

	// Advances the animation counter, wrapping it by the cycle length of the current animation.
	private static final void advanceAnimFrame(int step) {
		animCounter += step;
		// Levels 0 and above 9 leave the counter unwrapped. Level 1 wraps by 1, so the counter is
		// always 0 after this step.
		if (playerAnim == 1) {
			animCounter %= 1;
		} else if (playerAnim == 2) {
			animCounter %= 8;
		} else if (playerAnim == 3) {
			animCounter %= 7;
		} else if (playerAnim == 4) {
			animCounter %= 4;
		} else if (playerAnim == 5) {
			animCounter %= 4;
		} else if (playerAnim == 6) {
			animCounter %= 3;
		} else if (playerAnim == 7) {
			animCounter %= 3;
		} else if (playerAnim == 8) {
			animCounter %= 8;
		} else if (playerAnim == 9) {
			animCounter %= 5;
		}
	}

	private static final void drawEndingTower(Graphics graphics) {
		// Converts playerX into a stripe phase of 0–27 for non-negative input. For example,
		// playerX 100 gives 100 * 392 / 416 = 94, and 94 % 28 = 10. The 416 matches the ring size
		// that the cursor-mark pass uses for 16 columns of 26.
		int scrollPhase = playerX * 28 * 14 / RING_WIDTH % 28;
		// Converts the height of 12-px lanes into 28-px stripe rows plus two; 10 lanes give 120 /
		// 28 + 2 = 6.
		int stripeRows = laneCount * 12 / 28 + 2;
		int offsetY = boardOffsetY + 0;
		int centerX = screenWidth >> 1;
		int lanes = laneCount;
		int columnCenterX = screenWidth >> 1;
		// The lane nearest the screen's vertical middle; laneShift grows with a lane's distance from
		// it.
		int middleRow = ((screenHeight >> 1) - boardOffsetY) / 12;
		// Centres the 118-px backdrop and shakes it by jitterX with the board and the stripes.
		Draw.drawImage(graphics, towerCapImage, jitterX + (screenWidth - 118 >> 1), baseY + jitterY + boardOffsetY - 44,
				20);
		// Columns with a negative [3] are drawn before the stripes, so the stripes paint over
		// them.
		for (int index = 0; index < visibleCount; index++) {
			int column = drawOrder[index];
			if (columnData[column][3] < 0) {
				// All markers of a column are drawn before any of its items, so items overlap
				// markers from neighbouring lanes.
				for (int lane = 0; lane < lanes; lane++) {
					int columnX = jitterX + columnCenterX + columnData[column][1];
					int laneY = jitterY + lane * 12 + offsetY;
					int drawX = columnX + tileSpread(columnX, lane * 12);
					int drawY = laneY + tileFall(lane * 12);
					// Slots more than 26 px outside horizontally or 12 px outside vertically are
					// skipped.
					if (drawX >= -26 && drawX <= screenWidth + 26 && drawY >= -12 && drawY <= screenHeight + 12) {
						int tile = tileMap[column][lane];
						drawMarker(graphics, tile, drawX, drawY);
					}
				}
				for (int lane = 0; lane < lanes; lane++) {
					int columnX = jitterX + columnCenterX + columnData[column][1];
					int laneY = jitterY + lane * 12 + offsetY;
					// Half the signed lane distance, with the arithmetic shift rounding down. Lane
					// 2 with middleRow 5 gives -6 >> 2 = -2.
					int laneShift = lane - middleRow << 1 >> 2;
					int drawX = columnX + tileSpread(columnX, lane * 12);
					int drawY = laneY + tileFall(lane * 12);
					if (drawX >= -26 && drawX <= screenWidth + 26 && drawY + laneShift >= -12
							&& drawY + laneShift <= screenHeight + 12) {
						int tile = tileMap[column][lane];
						int frame = columnData[column][4];
						drawMapTile(graphics, tile, frame, drawX, drawY, laneShift);
					}
				}
			}
		}
		// Five strips span the 118-px board: a 9-px rail, a 22-px band, a 56-px middle, a 22-px
		// band and a 9-px rail. Each strip scrolls by scrollPhase scaled to its tile width (9/28,
		// 22/28 and the full phase), so all of them wrap together.
		for (int row = 0; row < stripeRows; row++) {
			int narrowShift = scrollPhase * 9 / 28;
			int rowY = jitterY + stripeFall(row * 28) + row * 28 + offsetY;
			int leftRailBase = jitterX + (screenWidth - 118 >> 1);
			int leftRailX = leftRailBase + stripeSpread(leftRailBase, row * 28);
			int leftRailDrawX = leftRailX - narrowShift;
			// A strip row is drawn only when it is on screen and stripeFall for the row is at
			// most 28.
			if (leftRailX >= -9 && leftRailX <= screenWidth && rowY - 6 >= -28 && rowY <= screenHeight
					&& stripeFall(row * 28) <= 28) {
				// The clip holds each shifted strip inside its own width, so the extra tile copies
				// never spill into neighbouring strips.
				graphics.setClip(leftRailX, 0, 9, screenHeight);
				// Only the first row gets an extra pair of images 6 px higher.
				if (row == 0) {
					Draw.drawImage(graphics, stripCapImages[2], leftRailDrawX + 0, rowY - 6, 20);
					Draw.drawImage(graphics, stripCapImages[2], leftRailDrawX + 9, rowY - 6, 20);
				}
				// The tile frame repeats every six rows: row 1 uses frame 1, row 4 uses frame 2
				// and the rest use frame 0.
				if (row % 6 == 1) {
					stripSprites[2].setFrame(1);
				} else if (row % 6 == 4) {
					stripSprites[2].setFrame(2);
				} else {
					stripSprites[2].setFrame(0);
				}
				stripSprites[2].setPosition(leftRailDrawX + 0, rowY);// x , y
				stripSprites[2].paint(graphics);
				// Two copies one tile width apart keep the clip window covered for any shift from
				// 0 up to the tile width.
				stripSprites[2].setPosition(leftRailDrawX + 9, rowY);// x , y
				stripSprites[2].paint(graphics);
			}
			int rightRailBase = jitterX + (screenWidth + 118 >> 1) - 9;
			int rightRailX = rightRailBase + stripeSpread(rightRailBase, row * 28);
			int rightRailDrawX = rightRailX - narrowShift;
			if (rightRailX >= -9 && rightRailX <= screenWidth && rowY - 6 >= -28 && rowY <= screenHeight
					&& stripeFall(row * 28) <= 28) {
				graphics.setClip(rightRailX, 0, 9, screenHeight);
				if (row == 0) {
					Draw.drawImage(graphics, stripCapImages[2], rightRailDrawX + 0, rowY - 6, 20);
					Draw.drawImage(graphics, stripCapImages[2], rightRailDrawX + 9, rowY - 6, 20);
				}
				if (row % 6 == 1) {
					stripSprites[2].setFrame(1);
				} else if (row % 6 == 4) {
					stripSprites[2].setFrame(2);
				} else {
					stripSprites[2].setFrame(0);
				}
				stripSprites[2].setPosition(rightRailDrawX + 0, rowY);// x , y
				stripSprites[2].paint(graphics);
				stripSprites[2].setPosition(rightRailDrawX + 9, rowY);// x , y
				stripSprites[2].paint(graphics);
			}
			int wideShift = scrollPhase * 22 / 28;
			int leftBandBase = jitterX + (screenWidth - 118 >> 1) + 9;
			int leftBandX = leftBandBase + stripeSpread(leftBandBase, row * 28);
			int leftBandDrawX = leftBandX - wideShift;
			if (leftBandX >= -22 && leftBandX <= screenWidth && rowY - 6 >= -28 && rowY <= screenHeight
					&& stripeFall(row * 28) <= 28) {
				graphics.setClip(leftBandX, 0, 22, screenHeight);
				if (row == 0) {
					Draw.drawImage(graphics, stripCapImages[1], leftBandDrawX + 0, rowY - 6, 20);
					Draw.drawImage(graphics, stripCapImages[1], leftBandDrawX + 22, rowY - 6, 20);
				}
				if (row % 6 == 1) {
					stripSprites[1].setFrame(1);
				} else if (row % 6 == 4) {
					stripSprites[1].setFrame(2);
				} else {
					stripSprites[1].setFrame(0);
				}
				stripSprites[1].setPosition(leftBandDrawX + 0, rowY);// x , y
				stripSprites[1].paint(graphics);
				stripSprites[1].setPosition(leftBandDrawX + 22, rowY);// x , y
				stripSprites[1].paint(graphics);
			}
			int rightBandBase = jitterX + (screenWidth + 118 >> 1) - 9 - 22;
			int rightBandX = rightBandBase + stripeSpread(rightBandBase, row * 28);
			int rightBandDrawX = rightBandX - wideShift;
			if (rightBandX >= -22 && rightBandX <= screenWidth && rowY - 6 >= -28 && rowY <= screenHeight
					&& stripeFall(row * 28) <= 28) {
				graphics.setClip(rightBandX, 0, 22, screenHeight);
				if (row == 0) {
					Draw.drawImage(graphics, stripCapImages[1], rightBandDrawX + 0, rowY - 6, 20);
					Draw.drawImage(graphics, stripCapImages[1], rightBandDrawX + 22, rowY - 6, 20);
				}
				if (row % 6 == 1) {
					stripSprites[1].setFrame(1);
				} else if (row % 6 == 4) {
					stripSprites[1].setFrame(2);
				} else {
					stripSprites[1].setFrame(0);
				}
				stripSprites[1].setPosition(rightBandDrawX + 0, rowY);// x , y
				stripSprites[1].paint(graphics);
				stripSprites[1].setPosition(rightBandDrawX + 22, rowY);// x , y
				stripSprites[1].paint(graphics);
			}
			// The middle strip starts after one rail and one band. Its four 28-px copies cover 112
			// px, so the 56-px clip stays full for every phase.
			int middleBase = jitterX + (screenWidth - 118 >> 1) + 9 + 22;
			int middleX = middleBase + stripeSpread(middleBase, row * 28);
			int middleDrawX = middleX - scrollPhase;
			if (middleX >= -56 && middleX <= screenWidth && rowY - 6 >= -28 && rowY <= screenHeight
					&& stripeFall(row * 28) <= 28) {
				graphics.setClip(middleX, 0, 56, screenHeight);
				if (row == 0) {
					Draw.drawImage(graphics, stripCapImages[0], middleDrawX + 0, rowY - 6, 20);
					Draw.drawImage(graphics, stripCapImages[0], middleDrawX + 28, rowY - 6, 20);
					Draw.drawImage(graphics, stripCapImages[0], middleDrawX + 56, rowY - 6, 20);
					Draw.drawImage(graphics, stripCapImages[0], middleDrawX + 84, rowY - 6, 20);
				}
				if (row % 6 == 1) {
					stripSprites[0].setFrame(1);
				} else if (row % 6 == 4) {
					stripSprites[0].setFrame(2);
				} else {
					stripSprites[0].setFrame(0);
				}
				stripSprites[0].setPosition(middleDrawX + 0, rowY);// x , y
				stripSprites[0].paint(graphics);
				stripSprites[0].setPosition(middleDrawX + 28, rowY);// x , y
				stripSprites[0].paint(graphics);
				stripSprites[0].setPosition(middleDrawX + 56, rowY);// x , y
				stripSprites[0].paint(graphics);
				stripSprites[0].setPosition(middleDrawX + 84, rowY);// x , y
				stripSprites[0].paint(graphics);
			}
		}
		// The clip is reset here, or the cursor marks would be cut to the last stripe drawn.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int index = 0; index < visibleCount; index++) {
			int column = drawOrder[index];
			for (int lane = 0; lane < lanes; lane++) {
				if (tileMap[column][lane] == 6) {
					int arc = (column * 26 - playerX + RING_WIDTH) % RING_WIDTH;
					int offset;
					// Distance of the column from playerX around a 416-unit ring, where + 416
					// keeps the operand non-negative. Under half the ring the column shows to the
					// right, otherwise to the left. For example, column 3 with playerX 20 gives
					// arc 58 and offset -58, while column 15 gives arc 370 and offset 46.
					if (arc < 208) {
						offset = -arc;
					} else {
						offset = RING_WIDTH - arc;
					}
					int markY = jitterY + (lane + 1) * 12 - 32 + offsetY;
					int baseX = jitterX + centerX - 14 - offset;
					int drawX = baseX + tileSpread(baseX, lane * 12);
					int drawY = markY + tileFall(lane * 12);
					Draw.drawImage(graphics, doorPanelImage, drawX + 5, drawY + 11, 20);
					doorSprites[0].setFrame(1);
					doorSprites[0].setPosition(drawX, drawY);// x , y
					doorSprites[0].paint(graphics);
				}
			}
		}
		// Columns with a non-negative [3] are drawn last, so they appear over the stripes and the
		// cursor marks.
		for (int index = 0; index < visibleCount; index++) {
			int column = drawOrder[index];
			if (columnData[column][3] >= 0) {
				for (int lane = 0; lane < lanes; lane++) {
					int columnX = jitterX + columnCenterX + columnData[column][1];
					int laneY = jitterY + lane * 12 + offsetY;
					int drawX = columnX + tileSpread(columnX, lane * 12);
					int drawY = laneY + tileFall(lane * 12);
					if (drawX >= -26 && drawX <= screenWidth + 26 && drawY >= -12 && drawY <= screenHeight + 12) {
						int tile = tileMap[column][lane];
						drawMarker(graphics, tile, drawX, drawY);
					}
				}
				for (int lane = 0; lane < lanes; lane++) {
					int columnX = jitterX + columnCenterX + columnData[column][1];
					int laneY = jitterY + lane * 12 + offsetY;
					int laneShift = lane - middleRow << 1 >> 2;
					int drawX = columnX + tileSpread(columnX, lane * 12);
					int drawY = laneY + tileFall(lane * 12);
					if (drawX >= -26 && drawX <= screenWidth + 26 && drawY + laneShift >= -12
							&& drawY + laneShift <= screenHeight + 12) {
						int tile = tileMap[column][lane];
						int frame = columnData[column][4];
						drawMapTile(graphics, tile, frame, drawX, drawY, laneShift);
					}
				}
			}
		}
		// Eight burst slots sit 17 px apart along the board top. A running timer draws
		// burstImages[timer - 1] and then steps on, so the animation speed follows the redraw
		// rate; an idle slot restarts with a one-in-two chance each frame.
		for (int slot = 0; slot < 8; slot++) {
			if (burstTimers[slot] > 0 && burstTimers[slot] <= 9) {
				Draw.drawImage(graphics, burstImages[burstTimers[slot] - 1],
						jitterX + (screenWidth - 118 >> 1) + burstOffsetX[burstTimers[slot] - 1] + slot * 17,
						baseY + jitterY + boardOffsetY + burstOffsetY[burstTimers[slot] - 1], 20);
				burstTimers[slot]++;
			} else if (Math.abs(random.nextInt()) % 2 == 0) {
				burstTimers[slot] = 1;
			}
		}
		for (int slot = 0; slot < 4; slot++) {
			if (sparkTimers[slot] > 0 && sparkTimers[slot] <= 9) {
				Draw.drawImage(graphics, burstImages[sparkTimers[slot] - 1],
						sparkX[slot] + jitterX + (screenWidth - 118 >> 1) + burstOffsetX[sparkTimers[slot] - 1],
						sparkY[slot] + jitterY + boardOffsetY + burstOffsetY[sparkTimers[slot] - 1], 20);
				sparkTimers[slot]++;
			} else if (Math.abs(random.nextInt()) % 2 == 0 && endingStage == 7) {
				sparkTimers[slot] = 1;
				sparkX[slot] = Math.abs(random.nextInt()) % 118;
				sparkY[slot] = baseY + 44 + Math.abs(random.nextInt()) % screenHeight;
			}
		}
	}

	private static final void loadTitleAssets() {
		// The font is loaded only once, and the -1 guard is what prevents a reload; all the images
		// below are reloaded and replaced on every call.
		if (fontId == -1) {
			fontId = Draw.loadFontImage("/ufo0.png");
			Draw.setCaching(true);
		}
		logoImage = Draw.loadImage("/mpla");
		bounceImage = Draw.loadImage("/gip0");
		itemBarSprite = new Sprite(Draw.loadImage("/mit1.png"), 142, 19);
		bannerSprite = new Sprite(Draw.loadImage("/mit0.png"), 142, 19);
		rightCornerImage = Draw.loadImage("/mbu1.png");
		leftCornerImage = Draw.loadImage("/mbu2.png");
		backSprite = new Sprite(Draw.loadImage("/gbac"), 58, 76);
	}

    /*
     * Runs a game whose screens change through a deferred load. scheduleScreen records a target screen. On
     * the next frame renderLoading draws a centered loading text. On the frame after that it releases
     * every held image and sprite, loads that screen's asset set, reopens the message or dialog the
     * current gameMode needs, and clears all input flags. All state is static and shared by the loaders,
     * releaseAssets, resumeGame and the key handler, so releaseAssets must run before a loader
     * refills the fields. In play, key presses set one-shot flags and feed a rolling history that is
     * matched against fixed key sequences.
     */

    /**
     * Loads the asset set for screen 2. Each font is loaded only while its id is -1, the value
     * releaseAssets leaves. Each font load is followed by Draw.setCaching(true), which undoes the
     * unlock that renderLoading performs before the swap.
     */
    private static void loadIntroAssets() {
        if (fontId == -1) {
            fontId = Draw.loadFontImage("/ufo0.png");
            Draw.setCaching(true);
        }
        if (messageFontId == -1) {
            messageFontId = Draw.loadFontImage("/ufo1.png");
            Draw.setCaching(true);
        }
        introTable = Draw.loadBytes("/giro.bin");
        introFrames = loadFrames("/giro.gfx");
        introPictureTable = Draw.loadBytes("/gipl.bin");
        // Exactly 16 frames are named by a numeric suffix from 0 to 15; releaseAssets clears a
        // fixed 16 entries, so these two counts must stay equal.
        introPictures = new Image[16];
        for (int i = 0; i < 16; i++) {
            introPictures[i] = Draw.loadImage(new StringBuffer().append("/gip").append(i).toString());
        }
        dialogBoxSprite = new Sprite(Draw.loadImage("/gmeb"), 160, 10);
        headerBarSprite = new Sprite(Draw.loadImage("/gmeg"), 65, 13);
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
    private static void loadDialogAssets() {
        if (fontId == -1) {
            fontId = Draw.loadFontImage("/ufo0.png");
            Draw.setCaching(true);
        }
        dialogBoxSprite = new Sprite(Draw.loadImage("/gmeb"), 160, 10);
        headerBarSprite = new Sprite(Draw.loadImage("/gmeg"), 65, 13);
        iconImage = Draw.loadImage("/gmes");
        altIconImage = Draw.loadImage("/gmem");
        markerImage = Draw.loadImage("/gmel");
        backSprite = new Sprite(Draw.loadImage("/gbac"), 58, 76);
    }

    /**
     * Loads screen 4's assets. Most names append currentLevel modulo 3, so level 4 loads /gb10
     * to /gb13 for the bands. Effect sprites use currentLevel modulo 2 instead.
     */
    private static void loadPlayAssets() {
        if (messageFontId == -1) {
            messageFontId = Draw.loadFontImage("/ufo1.png");
            Draw.setCaching(true);
        }
        if (hudFontId == -1) {
            hudFontId = Draw.loadFontImage("/ufo2.png");
            Draw.setCaching(true);
        }
        backSprite = new Sprite(Draw.loadImage("/gbac"), 58, 76);
        bandImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            bandImages[i] = Draw.loadImage(new StringBuffer().append("/gb").append(currentLevel % 3).append(i).toString());
        }
        towerCapImage = Draw.loadImage("/gcap");
        // Frame widths come from stripWidths by index, and all frames are 28 high.
        stripSprites = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            stripSprites[i] = new Sprite(Draw.loadImage(new StringBuffer().append("/gt").append(currentLevel % 3).append(i).toString()), stripWidths[i], 28);
        }
        stripCapImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            stripCapImages[i] = Draw.loadImage(new StringBuffer().append("/gu").append(currentLevel % 3).append(i).toString());
        }
        doorSprites = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            doorSprites[i] = new Sprite(Draw.loadImage(new StringBuffer().append("/gdo").append(i).toString()), doorWidths[i], 32);
        }
        doorPanelImage = Draw.loadImage("/gden");
        ledgeSprite = new Sprite(Draw.loadImage(new StringBuffer().append("/gtn").append(currentLevel % 3).toString()), 26, 12);
        conveyorSprite = new Sprite(Draw.loadImage(new StringBuffer().append("/gts").append(currentLevel % 3).toString()), 26, 12);
        liftSprite = new Sprite(Draw.loadImage("/gtel"), 26, 12);
        goalSprite = new Sprite(Draw.loadImage(new StringBuffer().append("/gtf").append(currentLevel % 3).toString()), 12, 12);
        liftTrailImage = Draw.loadImage("/gtep");
        obstacleImage = Draw.loadImage(new StringBuffer().append("/gtp").append(currentLevel % 3).toString());
        playerTable = Draw.loadBytes("/gpla.bin");
        playerImages = loadFrames("/gpla.gfx");
        thrownPieceSprite = new Sprite(Draw.loadImage("/gplf"), 10, 8);
        effectSprites = new Sprite[5];
        // With level 3 these names are /ge10 to /ge14, each cut into frames of the matching
        // enemyWidths and enemyHeights entry.
        for (int i = 0; i < 5; i++) {
            effectSprites[i] = new Sprite(Draw.loadImage(new StringBuffer().append("/ge").append(currentLevel % 2).append(i).toString()), enemyWidths[i], enemyHeights[i]);
        }
        hitSprite = new Sprite(Draw.loadImage("/gede"), 40, 40);
        rewardSprite = new Sprite(Draw.loadImage("/gest"), 10, 10);
        bonusMarkerSprite = new Sprite(Draw.loadImage("/gesp"), 60, 18);
        hudBarSprite = new Sprite(Draw.loadImage("/ghud"), 61, 23);
    }

    /**
     * Loads screen 5's assets. The band, tile, door and marker assets match screen 4, but the
     * effect and HUD sprites are replaced by gallery images and an animation table. galleryImage
     * is named with the full currentLevel value.
     */
    private static void loadEndingAssets() {
        if (messageFontId == -1) {
            messageFontId = Draw.loadFontImage("/ufo1.png");
            Draw.setCaching(true);
        }
        backSprite = new Sprite(Draw.loadImage("/gbac"), 58, 76);
        bandImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            bandImages[i] = Draw.loadImage(new StringBuffer().append("/gb").append(currentLevel % 3).append(i).toString());
        }
        towerCapImage = Draw.loadImage("/gcap");
        stripSprites = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            stripSprites[i] = new Sprite(Draw.loadImage(new StringBuffer().append("/gt").append(currentLevel % 3).append(i).toString()), stripWidths[i], 28);
        }
        stripCapImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            stripCapImages[i] = Draw.loadImage(new StringBuffer().append("/gu").append(currentLevel % 3).append(i).toString());
        }
        doorSprites = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            doorSprites[i] = new Sprite(Draw.loadImage(new StringBuffer().append("/gdo").append(i).toString()), doorWidths[i], 32);
        }
        doorPanelImage = Draw.loadImage("/gden");
        ledgeSprite = new Sprite(Draw.loadImage(new StringBuffer().append("/gtn").append(currentLevel % 3).toString()), 26, 12);
        conveyorSprite = new Sprite(Draw.loadImage(new StringBuffer().append("/gts").append(currentLevel % 3).toString()), 26, 12);
        liftSprite = new Sprite(Draw.loadImage("/gtel"), 26, 12);
        goalSprite = new Sprite(Draw.loadImage(new StringBuffer().append("/gtf").append(currentLevel % 3).toString()), 12, 12);
        liftTrailImage = Draw.loadImage("/gtep");
        obstacleImage = Draw.loadImage(new StringBuffer().append("/gtp").append(currentLevel % 3).toString());
        playerTable = Draw.loadBytes("/gpla.bin");
        playerImages = loadFrames("/gpla.gfx");
        galleryImage = Draw.loadImage(new StringBuffer().append("/gal").append(currentLevel).toString());
        frameImage = Draw.loadImage("/goum");
        reelImage = Draw.loadImage("/goug");
        endingSprite = new Sprite(Draw.loadImage("/gouw"), 18, 28);
        burstImages = new Image[9];
        // Loads /gip1 to /gip9 into slots 0 to 8, the same names as introPictures entries 1 to 9.
        for (int i = 1; i < 10; i++) {
            burstImages[i - 1] = Draw.loadImage(new StringBuffer().append("/gip").append(i).toString());
        }
        revealTable = Draw.loadBytes("/gallery.bin");
        revealFrame = 0;
        // Random starting step, reduced modulo 5.
        revealPose = Math.abs(random.nextInt()) % 5;
    }

    /**
     * Drops every asset group so the next loader starts from nothing. Each font id is released,
     * the cache is flushed, and the id is reset to -1, so the loaders' guards load it again.
     * Sprites get release() before their reference is cleared, while plain images and byte tables
     * are only dropped. Null checks let this run when the current screen never loaded a group.
     * Fixed loop counts (16, 4, 3, 3, 3, 5, 9) match the loaders' array sizes. introFrames and
     * playerImages use their length, because their frame count comes from the file.
     */
    private static void releaseAssets() {
        if (fontId != -1) {
            Draw.releaseFontImage(fontId);
            Draw.flushCache();
            fontId = -1;
        }
        if (messageFontId != -1) {
            Draw.releaseFontImage(messageFontId);
            Draw.flushCache();
            messageFontId = -1;
        }
        if (hudFontId != -1) {
            Draw.releaseFontImage(hudFontId);
            Draw.flushCache();
            hudFontId = -1;
        }
        logoImage = null;
        bounceImage = null;
        if (itemBarSprite != null) {
            itemBarSprite.release();
        }
        itemBarSprite = null;
        if (bannerSprite != null) {
            bannerSprite.release();
        }
        bannerSprite = null;
        rightCornerImage = null;
        leftCornerImage = null;
        introTable = null;
        introPictureTable = null;
        if (introFrames != null) {
            for (int i = 0; i < introFrames.length; i++) {
                introFrames[i] = null;
            }
        }
        introFrames = null;
        if (introPictures != null) {
            for (int i = 0; i < 16; i++) {
                introPictures[i] = null;
            }
        }
        introPictures = null;
        if (dialogBoxSprite != null) {
            dialogBoxSprite.release();
        }
        dialogBoxSprite = null;
        if (headerBarSprite != null) {
            headerBarSprite.release();
        }
        headerBarSprite = null;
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
        towerCapImage = null;
        if (stripSprites != null) {
            for (int i = 0; i < 3; i++) {
                if (stripSprites[i] != null) {
                    stripSprites[i].release();
                }
                stripSprites[i] = null;
            }
        }
        stripSprites = null;
        if (stripCapImages != null) {
            for (int i = 0; i < 3; i++) {
                stripCapImages[i] = null;
            }
        }
        stripCapImages = null;
        if (doorSprites != null) {
            for (int i = 0; i < 3; i++) {
                if (doorSprites[i] != null) {
                    doorSprites[i].release();
                }
                doorSprites[i] = null;
            }
        }
        doorSprites = null;
        doorPanelImage = null;
        if (ledgeSprite != null) {
            ledgeSprite.release();
        }
        ledgeSprite = null;
        if (conveyorSprite != null) {
            conveyorSprite.release();
        }
        conveyorSprite = null;
        if (liftSprite != null) {
            liftSprite.release();
        }
        liftSprite = null;
        if (goalSprite != null) {
            goalSprite.release();
        }
        goalSprite = null;
        liftTrailImage = null;
        obstacleImage = null;
        playerTable = null;
        if (playerImages != null) {
            for (int i = 0; i < playerImages.length; i++) {
                playerImages[i] = null;
            }
        }
        playerImages = null;
        if (thrownPieceSprite != null) {
            thrownPieceSprite.release();
        }
        thrownPieceSprite = null;
        if (effectSprites != null) {
            for (int i = 0; i < 5; i++) {
                if (effectSprites[i] != null) {
                    effectSprites[i].release();
                }
                effectSprites[i] = null;
            }
        }
        effectSprites = null;
        if (hitSprite != null) {
            hitSprite.release();
        }
        hitSprite = null;
        if (rewardSprite != null) {
            rewardSprite.release();
        }
        rewardSprite = null;
        if (bonusMarkerSprite != null) {
            bonusMarkerSprite.release();
        }
        bonusMarkerSprite = null;
        if (hudBarSprite != null) {
            hudBarSprite.release();
        }
        hudBarSprite = null;
        galleryImage = null;
        frameImage = null;
        reelImage = null;
        if (endingSprite != null) {
            endingSprite.release();
        }
        endingSprite = null;
        if (burstImages != null) {
            for (int i = 0; i < 9; i++) {
                burstImages[i] = null;
            }
        }
        burstImages = null;
        revealTable = null;
    }

    /**
     * Only schedules the change; renderLoading does the work on the following frames.
     */
    private static void scheduleScreen(int screenToLoad) {
        inputLocked = 1;
        loadingStep = 0;
        nextScreen = screenToLoad;
    }

    /**
     * Returns true while the loading screen owns the frame. After scheduleScreen, the first call draws
     * the text, sets loadingStep to 1 and returns true. The second call swaps assets, clears
     * inputLocked, sets loadingDone and returns true. The third call resets loadingDone and returns
     * false.
     */
    private static boolean renderLoading(Graphics g) {
        if (inputLocked == 1) {
            // Unlocks Draw before the swap; each font load in a loader locks it again.
            Draw.setCaching(false);
            Draw.setColor(g, 0);
            Draw.fillRect(g, 0, 0, screenWidth, screenHeight);
            Draw.setColor(g, Draw.rgb(0, 0, 0));
            Draw.setColor(g, 16777215);
            String loadingText;
            // Screen 6 shows the text for key "wai"; every other target shows "loa".
            if (nextScreen == 6) {
                loadingText = Strings.get("wai");
            } else {
                loadingText = Strings.get("loa");
            }
            // Centers the text; on a 240-wide screen a 60-wide string starts at x = 90.
            Draw.drawText(g, loadingText, (screenWidth - Draw.textWidth(Draw.fontOf(g), loadingText)) / 2 + 0, (screenHeight - Draw.fontHeight(Draw.fontOf(g))) / 2 + 0, 20);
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
                loadIntroAssets();
            } else if (nextScreen == 3) {
                loadDialogAssets();
            } else if (nextScreen == 4) {
                loadPlayAssets();
            } else if (nextScreen == 5) {
                loadEndingAssets();
            } else if (nextScreen == 6) {
                // Screen 6 loads nothing here and hands control to GameScreen.setState(5).
                GameScreen.setState(5);
            }
            // Reopens the overlay the current gameMode expects, because the asset swap happened under
            // it.
            if (gameMode == 0) {
                if (introScreen == 1) {
                    showMessage(10, 120, 0);
                } else if (introScreen == 5) {
                    showDialog(dialogId, 1);
                }
            } else if (gameMode == 1 || gameMode == 3 || gameMode == 4 || gameMode == 5 || gameMode == 6) {
                showDialog(dialogId, 1);
            } else if (gameMode == 2) {
                showMessage(lastMessageId, 120, 0);
            } else if (gameMode == 7) {
                if (endingStage == 5) {
                    showMessage(20, 120, 0);
                } else if (endingStage == 8) {
                    // Parsed as (screenHeight - 60) >> 1, so on a 320-high screen a 60-high
                    // message sits at y = 130, centered vertically.
                    showMessage(21, 60, screenHeight - 60 >> 1);
                }
            }
            inputLocked = 0;
            // Runs after every old reference has been dropped, so the released assets can be
            // reclaimed before play resumes.
            collectGarbage();
            heldFrames = 0;
            heldKey = 0;
            // Clears held and pending keys so that nothing pressed during the load acts on the new
            // screen.
            Input.keyState = 0;
            leftPressed = 0;
            rightPressed = 0;
            upPressed = 0;
            downPressed = 0;
            jumpLeftPressed = 0;
            jumpRightPressed = 0;
            firePressed = 0;
            loadingDone = 1;
            return true;
        }
        loadingDone = 0;
        return false;
    }

    // reads a resource as big-endian 32-bit values
    private static int[] loadIntArray(String path) {
        byte[] data = Draw.loadBytes(path);
        if (data != null && data.length >= 4) {
            int[] intValues = new int[data.length / 4];
            for (int i = 0; i < intValues.length; i++) {
                intValues[i] |= data[i * 4 + 3] & 0xFF;
                intValues[i] |= (data[i * 4 + 2] & 0xFF) << 8;
                intValues[i] |= (data[i * 4 + 1] & 0xFF) << 16;
                intValues[i] |= (data[i * 4 + 0] & 0xFF) << 24;
            }
            return intValues;
        }
        return null;
    }

    /**
     * Maps any whole-degree angle to -90..90 with the same sine. The angle is first reduced into
     * 0..359, then reflected: 120 gives 60, 200 gives -20, 300 gives -60, and -30 becomes 330 and
     * then -30.
     */
    private static int normalizeAngle(int angle) {
        int wrappedAngle = angle % 360;
        if (wrappedAngle < 0) {
            wrappedAngle += 360;
        }
        if (wrappedAngle <= 90) {
            return wrappedAngle;
        }
        if (wrappedAngle <= 180) {
            return 180 - wrappedAngle;
        }
        if (wrappedAngle <= 270) {
            return -(wrappedAngle - 180);
        }
        return -(360 - wrappedAngle);
    }

    /**
     * Needs only the 0..90 table, because sin(-a) = -sin(a) handles negative results.
     */
    private static int sinOf(int angle) {
        int sinIndex = normalizeAngle(angle);
        if (sinIndex < 0) {
            return -sineTable[-sinIndex];
        }
        return sineTable[sinIndex];
    }

    /**
     * Uses cos(a) = sin(a + 90): cosOf(0) reads sineTable[90], and cosOf(180) normalizes 270 to
     * -90 and returns -sineTable[90].
     */
    private static int cosOf(int angle) {
        int cosIndex = normalizeAngle(angle + 90);
        if (cosIndex < 0) {
            return -sineTable[-cosIndex];
        }
        return sineTable[cosIndex];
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
            DataInputStream packInput = new DataInputStream(Draw.openStream(path));
            byte frameCount = packInput.readByte();
            images = new Image[frameCount];
            for (int i = 0; i < frameCount; i++) {
                int byteCount = packInput.readInt();
                byte[] frameBytes = new byte[byteCount];
                for (; byteCount > 0; byteCount -= packInput.read(frameBytes, frameBytes.length - byteCount, byteCount)) {
                }
                images[i] = Image.createImage(frameBytes, 0, frameBytes.length);
            }
            packInput.close();
        } catch (Exception ex) {
            images = null;
        }
        return images;
    }

    // draws one frame of a packed animation; each part is stored as x, y and image index
    private static void drawPackedSprite(Graphics graphics, byte[] table, Image[] images, int row, int tick, int x, int y) {
        byte frameCount = table[0];
        int rowIndex = Math.max(0, Math.min(row, frameCount - 1));
        byte rowStart = table[rowIndex * 2 + 1];
        int colOffset = tick % table[rowIndex * 2 + 2];
        int offset = 1 + frameCount * 2;
        byte layerCount = table[offset++];
        int offsetHi = table[offset + (rowStart + colOffset) * 2];
        // Adds 256 to a negative byte to recover the unsigned value, so 0xF0 reads as 240, not
        // -16.
        if (offsetHi < 0) {
            offsetHi += 256;
        }
        int offsetLo = table[offset + (rowStart + colOffset) * 2 + 1];
        if (offsetLo < 0) {
            offsetLo += 256;
        }
        offset = (offsetHi << 8 | offsetLo) + (offset + layerCount * 2);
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
        farBandCount = width / 58 + 1;
        midBandCount = width / 58 + 1;
        nearBandCount = width / 58 + 1;
        nearestBandCount = width / 88 + 1;
        frontBandCount = width / 88 + 1;
    }

    /**
     * Gives each of the ten default names a score from 0 to 99900 in steps of 100: the modulo runs
     * before Math.abs, then the value is truncated to hundreds, so 12345 becomes 12300.
     * scoreStore.save() runs once, after all ten entries.
     */
    public static void initHighScores() {
        scoreStore = GameScreen.scores;
        for (int i = 0; i < playerNames.length; i++) {
            scoreStore.insertScore(playerNames[i], Math.abs(random.nextInt() % 100000) / 100 * 100);
        }
        scoreStore.save();
    }

    /**
     * Takes the shared objects from GameScreen, so those fields must be set before this runs.
     * Progress rises from 70 to 100 across the steps. The method ends by scheduling screen 1, so
     * the first frames show the loading text while the title assets load.
     */
    public static void initGame() {
        vibrator = GameScreen.sound;
        scoreStore = GameScreen.scores;
        textTable = GameScreen.strings;
        dialog = GameScreen.adPanel;
        dialogTitle = new GameData();
        GameScreen.setProgress(70);
        loadMusic();
        message = new StringBuffer();
        GameScreen.setProgress(78);
        sineTable = loadIntArray("/usin.bin");
        GameScreen.setProgress(86);
        fontId = 0;
        messageFontId = -1;
        hudFontId = -1;
        Draw.releaseFontImage(fontId);
        GameScreen.setProgress(90);
        scheduleScreen(1);
        collectGarbage();
        GameScreen.setProgress(100);
    }

    /**
     * Starts a new run at level 0 with 3 lives and nine zeroed scores. It clears both sequence
     * flags and schedules screen 2. Key state is cleared last so that the key that started the
     * game is not replayed.
     */
    public static void restartGame() {
        noCountdownCheat = 0;
        noHitCheat = 0;
        gameMode = 0;
        setIntroScreen(0);
        scheduleScreen(2);
        currentLevel = 0;
        livesLeft = 3;
        scores = new int[9];
        dialogMusicRequested = 1;
        loadLevel(0);
        timeBonusTicks = 0;
        collectGarbage();
        heldFrames = 0;
        heldKey = 0;
        Input.keyState = 0;
    }

    /**
     * Schedules screen 1, sets GameScreen.menuChoice to 1 and stops the music; -1 is returned as a
     * constant.
     */
    public static int goToMenu() {
        scheduleScreen(1);
        GameScreen.menuChoice = 1;
        GameScreen.stopMusic();
        return -1;
    }

    /**
     * Schedules the screen that matches the current gameMode. Modes 2 and 7 also update the camera
     * and segment visibility now, before the load runs. Both branches stop the music. Modes 0 and
     * 1 raise dialogMusicRequested, and every other gameMode raises gameMusicRequested.
     */
    public static void resumeGame() {
        if (gameMode == 0) {
            scheduleScreen(2);
        } else if (gameMode == 1 || gameMode == 3 || gameMode == 4 || gameMode == 5 || gameMode == 6) {
            scheduleScreen(3);
        } else if (gameMode == 2) {
            scheduleScreen(4);
        } else if (gameMode == 7) {
            if (endingStage == 0) {
                scheduleScreen(4);
            } else {
                scheduleScreen(5);
            }
        }
        if (gameMode == 2 || gameMode == 7) {
            smoothCamera();
            sortVisibleSegments();
            updateEffectVisibility();
        }
        if (gameMode == 0 || gameMode == 1) {
            GameScreen.stopMusic();
            dialogMusicRequested = 1;
        } else {
            GameScreen.stopMusic();
            gameMusicRequested = 1;
        }

        Input.keyState = 0;
    }

    /**
     * Schedules the title screen and passes entry 8 of scores to GameScreen.onGameOver.
     */
    private static void showResult() {
        scheduleScreen(1);
        GameScreen.onGameOver(true, scores[8]);
        GameScreen.stopMusic();
    }

    /**
     * Shifts the history left and stores the key at index 10. Each sequence is then compared with
     * the same number of most recent keys, so a 3-key sequence is checked against entries 8 to 10.
     * A full match applies that sequence's effect and then calls Sound.vibrateFor(500).
     */
    private static void checkCheatCode(int key) {
        int i;
        for (i = 0; i < keyHistory.length - 1; i++) {
            keyHistory[i] = keyHistory[i + 1];
        }
        keyHistory[i] = key;
        for (int cheatIndex = 0; cheatIndex < cheatCodes.length; cheatIndex++) {
            int matchedKeys;
            for (matchedKeys = 0; matchedKeys < cheatCodes[cheatIndex].length && cheatCodes[cheatIndex][matchedKeys] == keyHistory[keyHistory.length - cheatCodes[cheatIndex].length + matchedKeys]; matchedKeys++) {
            }
            if (matchedKeys == cheatCodes[cheatIndex].length) {
                switch (cheatIndex) {
                    case 0:
                        noCountdownCheat = 1;
                        break;
                    case 1:
                        for (byte pictureIndex = 0; pictureIndex < 6; pictureIndex++) {
                            GameScreen.unlockGallery(pictureIndex);
                        }
                        break;
                    case 2:
                        noHitCheat = 1;
                        break;
                    case 3:
                        GameScreen.unlockGallery((byte) currentLevel);
                        levelComplete();
                        break;
                    case 4:
                        // Zeroes all nine scores, then sets entries 0 and 8 to 900000.
                        for (byte scoreSlot = 0; scoreSlot < 9; scoreSlot++) {
                            scores[scoreSlot] = 0;
                        }
                        scores[0] = 900000;
                        scores[8] = 900000;
                        break;
                    case 5:
                        // Finds tiles with value 6. Column scanCol becomes x scanCol * 26 and row
                        // scanRow becomes y scanRow * 12 - 14, so column 3, row 5 gives 78 and 46.
                        // These steps match the 26 by 12 marker frames.
                        for (int scanCol = 0; scanCol < 16; scanCol++) {
                            for (int scanRow = 0; scanRow < laneCount; scanRow++) {
                                if (tileMap[scanCol][scanRow] == 6) {
                                    setX(scanCol * 26);
                                    setY(scanRow * 12 - 14);
                                    playerState = 2;
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                Sound.vibrateFor(500);
            }
        }
    }

    /**
     * Drops keys while a load is pending or during the frame in which it finished. Otherwise the
     * key is dispatched by gameMode, and gameMode 3 has no branch, so its keys are ignored. In gameMode 2,
     * every key feeds the sequence check first. Then only the first matching test sets its
     * one-shot flag. The last two tests read bits 0x40 and 0x100 from Input.keyState rather than
     * from the key argument.
     */
    public static void onKeyPressed(int key) {
        if (inputLocked == 1) {
            return;
        }
        if (loadingDone == 1) {
            return;
        }
        if (gameMode == 0) {
            if (introScreen == 5) {
                handleIntroKey(key);
                return;
            }
            if (Input.isFire(key)) {
                firePressed = 1;
                return;
            }
        } else if (gameMode == 1 || gameMode == 4 || gameMode == 5 || gameMode == 6) {
            handleDialogKey(key);
            return;
        } else if (gameMode == 2) {
            checkCheatCode(key);
            if (Input.isFire(key)) {
                firePressed = 1;
                return;
            }
            if (Input.isUp(key)) {
                upPressed = 1;
                return;
            }
            if (Input.isDown(key)) {
                downPressed = 1;
                return;
            }
            if ((Input.keyState & 0x40) == 64) {
                jumpLeftPressed = 1;
                return;
            }
            if ((Input.keyState & 0x100) == 256) {
                jumpRightPressed = 1;
                return;
            }
        } else if (gameMode == 7 && Input.isFire(key)) {
            firePressed = 1;
            return;
        }
    }

    /*
     * Runs one frame of the game from a single static update() that reads and writes many shared
     * static fields. A top-level mode in gameMode picks the branch: 0 plays intro screens keyed by
     * introScreen, 2 is play, 3 is a short wait before a life is lost, and 7 plays the ending keyed by
     * endingStage. In play, playerState selects the player's current action, such as standing, climbing,
     * bouncing, falling, travelling between portals, riding a lift or dying. Pending music swaps are
     * applied first, the mode is run next, and the one-frame input flags are cleared last.
     */

	public static void update()
	{
		// Returning here also skips the input clearing at the end of the method.
		if (inputLocked == 1)
		{
			return;
		}
		// Stops and reloads music before playing the handle; if both requests are pending, the
		// second one runs after the first and its music is the one left playing.
		if (gameMusicRequested == 1)
		{
			gameMusicRequested = 0;
			GameScreen.stopMusic();
			releaseMusic();
			loadMusic();
			GameScreen.playMusic(gameMusic, 0);
		}
		if (dialogMusicRequested == 1)
		{
			dialogMusicRequested = 0;
			GameScreen.stopMusic();
			releaseMusic();
			loadMusic();
			GameScreen.playMusic(dialogMusic, 0);
		}
		if (gameMode == 0)
		{
			// Intro sequence; can be skipped once it has been seen
			if (firePressed == 1 && introSeen == 1 && introScreen != 5)
			{
				// On screen 9, fire sets the counter to 0; the decrement below then makes it -1,
				// so the dialog opens this same frame.
				if (introScreen == 9)
					introFrame = 0;
				else
				{
					// Any other screen jumps to the last screen with its counter preset to 75,
					// which meets that screen's 75-frame wait on the next step.
					setIntroScreen(8);
					introFrame = 75;
				}
			}
			// Screens 0 to 4 and 6 to 8 each count frames and then move on: 20, 50, 20, 39, 30,
			// then 30, 39, 75.
			if (introScreen == 0)
			{
				introFrame++;
				if (introFrame >= 20)
				{
					setIntroScreen(1);
				}
			}
			else if (introScreen == 1)
			{
				introFrame++;
				if (introFrame >= 50)
				{
					setIntroScreen(2);
				}
			}
			else if (introScreen == 2)
			{
				introFrame++;
				if (introFrame >= 20)
				{
					setIntroScreen(3);
				}
			}
			else if (introScreen == 3)
			{
				introFrame++;
				if (introFrame >= 39)
				{
					setIntroScreen(4);
				}
				else
				{
					// Screens 3 and 7 scroll the intro by 6 pixels on every frame they do not
					// advance.
					introScroll += 6;
				}
			}
			else if (introScreen == 4)
			{
				introFrame++;
				if (introFrame >= 30)
				{
					setIntroScreen(5);
				}
			}
			else if (introScreen == 5)
			{
				// Screen 5 counts only while the key state is unchanged and typingSkipped is 0;
				// fire or 30 counted frames moves on.
				if ((revealedChars == messageLength) && (typingSkipped == 0))
				{
					introFrame++;
				}
				if ((firePressed == 1) || (introFrame >= 30))
				{
					setIntroScreen(6);
				}
			}
			else if (introScreen == 6)
			{
				introFrame++;
				if (introFrame >= 30)
				{
					setIntroScreen(7);
				}
			}
			else if (introScreen == 7)
			{
				introFrame++;
				if (introFrame >= 39)
				{
					setIntroScreen(8);
				}
				else
				{
					introScroll += 6;
				}
			}
			else if (introScreen == 8)
			{
				introFrame++;
				if (introFrame >= 75)
				{
					// Finishing the intro sets introSeen so later intros can be skipped, enters
					// play mode, and asks for the first music on the next frame.
					clearSurfaces();
					introSeen = 1;
					showMessage(0, 120, 0);
					gameMode = 2;
					scheduleScreen(4);
					gameMusicRequested = 1;
				}
			}
			else if (introScreen == 9)
			{
				introFrame -= 1;
				if (introFrame < 0)
				{
					showDialog(12, 1);
					gameMode = 6;
					scheduleScreen(3);
				}
			}
		}
		else if (gameMode == 1)
		{
		}
		else if (gameMode == 2)
		{
			// A result of 1 ends play: mode 3 waits 30 frames (see below) before loseLife().
			if (updateTimeBonus() == 1)
			{
				gameMode = 3;
				playerState = 21;
				timeUpTimer = 0;
				showMessage(14, 120, 0);
			}
			else
			{
				boolean directionHeld = false;
				// Bit 4 is left and bit 8 is right; if both are held, right is handled second, so
				// heldKey ends as 8.
				if ((Input.keyState & 4) == 4)
				{
					// The one-frame flag is raised on the first frame of a press and on each later
					// frame while heldFrames is not negative.
					if ((heldKey != 4) || (heldFrames >= 0))
					{
						leftPressed = 1;
					}
					if (heldKey != 4)
					{
						heldFrames = 0;
					}
					heldKey = 4;
					directionHeld = true;
				}
				if ((Input.keyState & 8) == 8)
				{
					if ((heldKey != 8) || (heldFrames >= 0))
					{
						rightPressed = 1;
					}
					if (heldKey != 8)
					{
						heldFrames = 0;
					}
					heldKey = 8;
					directionHeld = true;
				}
				// With no direction held, heldKey is reset so the next press counts as new.
				if (directionHeld == false)
				{
					heldKey = 0;
				}
				else
				{
					heldFrames++;
				}
				updateEffects();
				if (playerState != 0)
				{
					updateSlidingMarker();
				}
				updateLifts();
				// Entry state: the player moves toward (targetX, startY); fire jumps straight
				// there and sets entryWait to 15 so the wait below is already met.
				if (playerState == 0)
				{
					if ((firePressed == 1))
					{
						setX(targetX);
						setY(startY);
						entryWait = 15;
					}
					// After arriving, the player waits until entryWait reaches 15 and then starts
					// play; bestRow records the current row as the baseline for climb scoring.
					if ((playerX == targetX) && (playerY == startY))
					{
						if (entryWait >= 15)
						{
							clearMessage();
							playerState = 1;
							bestRow = playerRow;
							setAnimation(9);
							setAnimFrame(0);
						}
						entryWait++;
					}
					// Moves left 3 pixels per frame and snaps once it passes the target, e.g. x 10
					// toward 5 goes to 7, then 4, then is set to 5.
					if (playerX > targetX)
					{
						moveX(-3);
					}
					else
					{
						playerX = targetX;
					}

					if (playerY < startY)
					{
						moveY(8);
					}
					else
					{
						playerY = startY;
					}
				}
				else if (playerState == 1)
				{
					// Lets the entry animation run until animCounter reaches 4 and then stands the
					// player.
					if (animCounter >= 4)
					{
						playerState = 2;
						setAnimation(1);
						setAnimFrame(0);
					}
					else
					{
						advanceAnimFrame(1);
					}
				}
				else if (playerState == 2)
				{
					// Standing: isPathClear() returning 1 starts a fall, 2 starts the death fall,
					// and anything else lets input decide; it is called again in each branch, so
					// both calls need to give the same answer.
					if (isPathClear() == 1)
					{
						playerState = 5;
						fallSpeed = 2;
						setAnimation(5);
					}
					else if (isPathClear() == 2)
					{
						playerState = 21;
						fallTimer = 0;
						fallSpeed = 2;
						// The death message depends on livesLeft: 0, 1, or more; the same choice is
						// repeated wherever a death starts.
						if (livesLeft == 0)
						{
							showMessage(13, 120, 0);
						}
						else if (livesLeft == 1)
						{
							showMessage(12, 120, 0);
						}
						else
						{
							showMessage(11, 120, 0);
						}

						// driftDir gives the sideways drift used while falling: 0 left, 1 right,
						// 3 none.
						if (driftDir == 0)
						{
							playerX--;
						}
						else if (driftDir == 1)
						{
							playerX++;
						}
						playerY += fallSpeed;

						setAnimation(7);
						setAnimFrame(0);
					}
					else if (leftPressed == 1)
					{
						facingDir = 0;
						driftDir = 0;
						// checkStepLeft() result 0 walks and checks for a wall, 1 walks and shifts
						// markerX when markerState is 3 or 4, and 2 starts the up-left climb in
						// player state 6.
						if (checkStepLeft() == 0)
						{
							moveX(-4);
							checkWallLeft();
							setAnimation(2);
							advanceAnimFrame(1);
						}
						else if (checkStepLeft() == 1)
						{
							moveX(-4);
							if ((markerState == 3) || (markerState == 4))
							{
								markerX += 2;
							}
							setAnimation(2);
							advanceAnimFrame(1);
						}
						else if (checkStepLeft() == 2)
						{
							checkWallLeft();
							climbFrame = 0;
							playerState = 6;
							setAnimation(4);
							setAnimFrame(0);
						}
					}
					else if (rightPressed == 1)
					{
						facingDir = 1;
						driftDir = 1;
						if (checkStepRight() == 0)
						{
							moveX(4);
							checkWallRight();
							setAnimation(2);
							advanceAnimFrame(1);
						}
						else if (checkStepRight() == 1)
						{
							moveX(4);
							if ((markerState == 3) || (markerState == 4))
							{
								markerX -= 2;
							}
							setAnimation(2);
							advanceAnimFrame(1);
						}
						else if (checkStepRight() == 2)
						{
							checkWallRight();
							climbFrame = 0;
							playerState = 7;
							setAnimation(4);
							setAnimFrame(0);
						}
					}
					else if (upPressed == 1)
					{
						driftDir = 3;
						// A result of 1 means a portal in the row above; its tile value minus 20
						// is the portal index, and travel starts only when the portal is not
						// paired with itself.
						if (classifyCellForUp() == 1)
						{
							int col = playerColumn;
							int row = playerRow - 1;
							portalIndex = (tileMap[col][row] - 20);
							if (portalIndex != portalTable[portalIndex][0])
							{
								approachColumn = col;
								approachRow = row;
								approachDir = -1;
								playerState = 8;
							}
						}
						else if (classifyCellForUp() == 2)
						{
							int col = playerColumn;
							int row = playerRow - 1;
							approachColumn = col;
							approachRow = row;
							approachDir = -1;
							playerState = 10;
						}
						else if (classifyCellForUp() == 3)
						{
							// A result of 3 means an item in the current cell; a type of 0 or 1 in
							// column 7 allows riding upward, and the first ride adds score once
							// because column 6 is set.
							liftIndex = (tileMap[playerColumn][playerRow] - 60);
							if ((liftTable[liftIndex][7] == 0) || (liftTable[liftIndex][7] == 1))
							{
								liftColumn = playerColumn;
								liftApproachDir = -1;
								liftTable[liftIndex][4] = 30;
								playerState = 15;
								if (liftTable[liftIndex][6] == 0)
								{
									liftTable[liftIndex][6] = 1;
									addScore(4, 1);
								}
							}
							else
							{
								// Anything else turns up into a bounce in the facing direction
								// kept in facingDir: 0 bounces left (player state 3), 1 bounces right
								// (player state 4).
								bounceIdx = 0;
								if (facingDir == 0)
								{
									playerState = 3;
								}
								else
								{
									playerState = 4;
								}
								setAnimation(3);
								setAnimFrame(0);
							}
						}
						else
						{
							bounceIdx = 0;
							if (facingDir == 0)
							{
								playerState = 3;
							}
							else
							{
								playerState = 4;
							}
							setAnimation(3);
							setAnimFrame(0);
						}
					}
					else if (downPressed == 1)
					{
						driftDir = 3;
						if (classifyCellForDown() == 1)
						{
							int col = playerColumn;
							int row = playerRow - 1;
							portalIndex = (tileMap[col][row] - 20);
							if (portalIndex != portalTable[portalIndex][0])
							{
								approachColumn = col;
								approachRow = row;
								approachDir = -1;
								playerState = 8;
							}
						}
						else if (classifyCellForDown() == 2)
						{
							int col = playerColumn;
							int row = playerRow - 1;
							approachColumn = col;
							approachRow = row;
							approachDir = -1;
							playerState = 10;
						}
						else if (classifyCellForDown() == 3)
						{
							liftIndex = (tileMap[playerColumn][playerRow] - 60);
							// Downward riding needs item type 2 or 1; unlike up, a down press that
							// finds nothing does not bounce.
							if ((liftTable[liftIndex][7] == 2) || (liftTable[liftIndex][7] == 1))
							{
								liftColumn = playerColumn;
								liftApproachDir = -1;
								playerState = 17;
							}
						}
					}
					else if (jumpLeftPressed == 1)
					{
						bounceIdx = 0;
						facingDir = 0;
						playerState = 3;
						setAnimation(3);
						setAnimFrame(0);
					}
					else if (jumpRightPressed == 1)
					{
						bounceIdx = 0;
						facingDir = 1;
						playerState = 4;
						setAnimation(3);
						setAnimFrame(0);
					}
					else if (firePressed == 1)
					{
						driftDir = 3;
						if (throwPiece() == 1)
						{
							setAnimation(6);
							setAnimFrame(0);
						}
					}
					else
					{
						driftDir = 3;
						if (animRow == 4 && animCounter < 2)
						{
							advanceAnimFrame(1);
						}
						else
						{
							setAnimation(1);
							setAnimFrame(0);
						}
					}
					// Runs only in the standing state, after any input has been handled.
					checkTiles();
				}
				else if (playerState == 6)
				{
					if (firePressed == 1)
					{
						throwPiece();
					}
					// The climb moves on the frame when climbFrame is 3 too, so it lasts four frames
					// before the feet are snapped to the row.
					moveX(-climbStepX[climbFrame]);
					moveY(-climbStepY[climbFrame]);
					if (climbFrame >= 3)
					{
						setY((playerRow + 1) * 12 - 14);
						checkLanding();
						playerState = 2;
						setAnimation(1);
						setAnimFrame(0);
					}
					else
					{
						climbFrame++;
						advanceAnimFrame(1);
					}
					if ((markerState == 3) || (markerState == 4))
					{
						markerX += 2;
					}
				}
				else if (playerState == 7)
				{
					if (firePressed == 1)
					{
						throwPiece();
					}
					moveX(climbStepX[climbFrame]);
					moveY(-climbStepY[climbFrame]);
					if (climbFrame >= 3)
					{
						setY((playerRow + 1) * 12 - 14);
						checkLanding();
						playerState = 2;
						setAnimation(1);
						setAnimFrame(0);
					}
					else
					{
						climbFrame++;
						advanceAnimFrame(1);
					}
					if ((markerState == 3) || (markerState == 4))
					{
						markerX -= 2;
					}
				}
				else if (playerState == 3)
				{
					if (firePressed == 1)
					{
						throwPiece();
					}
					// Moves first, and if checkWallLeft() reports a hit, steps 1 pixel back.
					moveX(-bounceStepX[bounceIdx]);
					if (checkWallLeft() == 1)
					{
						moveX(1);
					}
					moveY(bounceStepY[bounceIdx]);
					// A ceiling hit while rising or a landing while falling jumps to the last
					// index, which ends the arc this frame.
					if ((bounceStepY[bounceIdx] < 0) && (checkCeiling() == 1))
					{
						bounceIdx = 10;
					}
					if ((bounceStepY[bounceIdx] >= 0) && (checkLanding() == 1))
					{
						bounceIdx = 10;
					}
					if (animCounter >= 6)
					{
						setAnimation(5);
					}
					advanceAnimFrame(1);
					// At the end of the arc, the player falls with a leftward drift if nothing is
					// below, and otherwise stands.
					if (bounceIdx >= 10)
					{
						if (isPathClear() == 1)
						{
							driftDir = 0;
							playerState = 5;
							fallSpeed = 2;
							setAnimation(5);
						}
						else
						{
							playerState = 2;
							setAnimation(1);
							setAnimFrame(0);
						}
					}
					else
					{
						bounceIdx++;
					}
					if ((markerState == 3) || (markerState == 4))
					{
						markerX += 2;
					}
				}
				else if (playerState == 4)
				{
					if (firePressed == 1)
					{
						throwPiece();
					}
					moveX(bounceStepX[bounceIdx]);
					if (checkWallRight() == 1)
					{
						moveX(-1);
					}
					moveY(bounceStepY[bounceIdx]);
					if ((bounceStepY[bounceIdx] < 0) && (checkCeiling() == 1))
					{
						bounceIdx = 10;
					}
					if ((bounceStepY[bounceIdx] >= 0) && (checkLanding() == 1))
					{
						bounceIdx = 10;
					}
					if (animCounter >= 6)
					{
						setAnimation(5);
					}
					advanceAnimFrame(1);
					if (bounceIdx >= 10)
					{
						if (isPathClear() == 1)
						{
							driftDir = 1;
							playerState = 5;
							fallSpeed = 2;
							setAnimation(5);
						}
						else
						{
							playerState = 2;
							setAnimation(1);
							setAnimFrame(0);
						}
					}
					else
					{
						bounceIdx++;
					}
					if ((markerState == 3) || (markerState == 4))
					{
						markerX -= 2;
					}
				}
				else if (playerState == 5)
				{
					if (firePressed == 1)
					{
						throwPiece();
					}
					// Falling: drift depends on driftDir; when a wall stops the drift,
					// driftDir becomes 3 so drift stays off for the rest of the fall.
					if (isPathClear() == 1)
					{
						if (driftDir == 0)
						{
							moveX(-1);
							if (checkWallLeft() == 1)
							{
								moveX(1);
								driftDir = 3;
							}
							else if ((markerState == 3) || (markerState == 4))
							{
								markerX += 2;
							}
						}
						else if (driftDir == 1)
						{
							moveX(1);
							if (checkWallRight() == 1)
							{
								moveX(-1);
								driftDir = 3;
							}
							else if ((markerState == 3) || (markerState == 4))
							{
								markerX -= 2;
							}
						}
						else
						{
							if (checkWallLeft() == 1)
							{
								moveX(1);
							}
							if (checkWallRight() == 1)
							{
								moveX(-1);
							}
						}
						moveY(fallSpeed);
						checkLanding();
						// When playerAnim is 7, the fall animation runs backward until it reaches
						// stage 0, which then sets stage 5.
						if (playerAnim == 7)
						{
							if (animCounter == 0)
							{
								setAnimation(5);
							}
							else
							{
								advanceAnimFrame(-1);
							}
						}
						else
						{
							advanceAnimFrame(1);
						}
					}
					else if (isPathClear() == 2)
					{
						playerState = 21;
						fallTimer = 0;
						fallSpeed = 2;
						if (livesLeft == 0)
						{
							showMessage(13, 120, 0);
						}
						else if (livesLeft == 1)
						{
							showMessage(12, 120, 0);
						}
						else
						{
							showMessage(11, 120, 0);
						}
						if (driftDir == 0)
						{
							playerX--;
						}
						else if (driftDir == 1)
						{
							playerX++;
						}
						playerY += fallSpeed;

						setAnimation(7);
						setAnimFrame(0);
					}
					// Landing snaps the feet to the current row and returns to standing.
					if (isPathClear() == 0)
					{
						setY((playerRow + 1) * 12 - 14);
						playerState = 2;
						setAnimation(1);
						setAnimFrame(0);
					}
				}
				else if ((playerState == 8) || (playerState == 10))
				{
					if (firePressed == 1)
					{
						throwPiece();
					}
					int distX = (approachColumn * 26 + (RING_WIDTH - playerX)) % RING_WIDTH;
					// distX is the distance from the player's x to the target column's x (26 pixels
					// per column), wrapped into 0 to 415; e.g. column 3 (x 78) with playerX 70 gives
					// (78 + 346) % 416 = 8, so the player steps right.
					if (distX >= 2 && distX < 206 && approachDir != 1)
					{
						moveX(2);
						approachDir = 0;
						facingDir = 1;
						setAnimation(2);
						advanceAnimFrame(1);
					}
					else if (((distX >= 210) && (distX <= 414) && (approachDir != 0)))
					{
						moveX(-2);
						approachDir = 1;
						facingDir = 0;
						setAnimation(2);
						advanceAnimFrame(1);
					}
					else
					{
						approachDir = -1;
					}
					// Arriving (distX 0, 1, 206 to 209 or 415, or a blocked reversal) snaps x to the
					// column and records the paired portal, its column and its row as the
					// destination.
					if (approachDir == -1)
					{
						destPortal = portalTable[portalIndex][0];
						destColumn = portalTable[portalTable[portalIndex][0]][1];
						destRow = portalTable[portalTable[portalIndex][0]][2];
						travelDirX = -1;
						travelDirY = -1;
						setX(approachColumn * 26);
						if (playerState == 10)
						{
							playerState = 11;
						}
						else
						{
							playerState = 9;
						}
						setAnimation(1);
						setAnimFrame(0);
					}
				}
				else if (playerState == 9)
				{
					if ((firePressed == 1) && (throwPiece() == 1))
					{
						setAnimation(6);
						setAnimFrame(0);
					}
					// Starting from 0, the offset reaches -24 after six frames, which passes -21;
					// it is reset and the transfer begins.
					portalTable[portalIndex][3] -= 4;
					if (portalTable[portalIndex][3] <= -21)
					{
						portalTable[portalIndex][3] = 0;
						playerState = 12;
					}
				}
				else if (playerState == 11)
				{
					if ((firePressed == 1) && (throwPiece() == 1))
					{
						setAnimation(6);
						setAnimFrame(0);
					}
					exitDoorOffset -= 4;
					if (exitDoorOffset <= -21)
					{
						playerState = 14;
					}
				}
				else if (playerState == 12)
				{
					// Moves toward the paired portal by 9 pixels per frame on each axis, using the
					// same wrapped x distance and direction locks; dy compares the feet line with
					// the destination row's line.
					int distX = ((destColumn * 26 + (RING_WIDTH - playerX)) % RING_WIDTH);
					int dy = (playerY + 14) - ((destRow + 1) * 12);
					if (dy < 0 && travelDirY != 1)
					{
						moveY(9);
						travelDirY = 0;
					}
					else if (dy > 0 && travelDirY != 0)
					{
						moveY(-9);
						travelDirY = 1;
					}
					else
					{
						travelDirY = -1;
					}
					if (distX >= 9 && distX < 208 && travelDirX != 1)
					{
						moveX(9);
						travelDirX = 0;
					}
					else if (distX >= 208 && distX <= 407 && travelDirX != 0)
					{
						moveX(-9);
						travelDirX = 1;
					}
					else
					{
						travelDirX = -1;
					}
					// Both axes are settled, so the position is snapped exactly onto the
					// destination.
					if (travelDirX == -1 && travelDirY == -1)
					{
						setX(destColumn * 26);
						setY((destRow + 1) * 12 - 14);
						playerState = 13;
						setAnimation(1);
						setAnimFrame(0);
					}
				}
				else if (playerState == 13)
				{
					// Plays the offset animation on the destination portal before returning to
					// standing.
					portalTable[destPortal][3] -= 4;
					if (portalTable[destPortal][3] <= -21)
					{
						portalTable[destPortal][3] = 0;
						playerState = 2;
					}
				}
				else if (playerState == 14)
				{
					// The exit offset climbs back to 0 and is clamped there, and the ending
					// sequence starts.
					exitDoorOffset += 4;
					if (exitDoorOffset > 0)
					{
						exitDoorOffset = 0;
						gameMode = 7;
						endingStage = 0;
					}
				}
				else if ((playerState == 15) || (playerState == 17))
				{
					if ((firePressed == 1))
					{
						throwPiece();
					}
					int distX = (liftColumn * 26 + (RING_WIDTH - playerX)) % RING_WIDTH;
					// Same approach as portals, aimed at the item's column; on arrival column 1 of
					// the item marks the ride as up (1) or down (2).
					if (distX >= 2 && distX < 206 && liftApproachDir != 1)
					{
						moveX(2);
						liftApproachDir = 0;
						facingDir = 1;
						setAnimation(2);
						advanceAnimFrame(1);
					}
					else if (((distX >= 210) && (distX <= 414) && (liftApproachDir != 0)))
					{
						moveX(-2);
						liftApproachDir = 1;
						facingDir = 0;
						setAnimation(2);
						advanceAnimFrame(1);
					}
					else
					{
						liftApproachDir = -1;
					}
					if (liftApproachDir == -1)
					{
						if (playerState == 15)
						{
							liftTable[liftIndex][1] = 1;
							playerState = 16;
						}
						else if (playerState == 17)
						{
							liftTable[liftIndex][1] = 2;
							playerState = 18;
						}
						setAnimation(1);
						setAnimFrame(0);
					}
				}
				else if (playerState == 16)
				{
					// While riding, left and right only change facing; the ride keeps moving 3
					// pixels per frame until column 1 of the item no longer holds this ride's
					// value.
					if (leftPressed == 1)
					{
						facingDir = 0;
						driftDir = 0;
					}
					else if (rightPressed == 1)
					{
						facingDir = 1;
						driftDir = 1;
					}
					else if ((firePressed == 1))
					{
						driftDir = 3;
						if (throwPiece() == 1)
						{
							setAnimation(6);
							setAnimFrame(0);
						}
					}
					else
					{
						driftDir = 3;
						if (animRow == 4 && animCounter < 2)
						{
							advanceAnimFrame(1);
						}
						else
						{
							setAnimation(1);
							setAnimFrame(0);
						}
					}
					if (liftTable[liftIndex][1] != 1)
					{
						playerState = 2;
					}
					else
					{
						moveY(-3);
					}
				}
				else if (playerState == 18)
				{
					if (leftPressed == 1)
					{
						facingDir = 0;
						driftDir = 0;
					}
					else if (rightPressed == 1)
					{
						facingDir = 1;
						driftDir = 1;
					}
					else if ((firePressed == 1))
					{
						driftDir = 3;
						if (throwPiece() == 1)
						{
							setAnimation(6);
							setAnimFrame(0);
						}
					}
					else
					{
						driftDir = 3;
						if (animRow == 4 && animCounter < 2)
						{
							advanceAnimFrame(1);
						}
						else
						{
							setAnimation(1);
							setAnimFrame(0);
						}
					}
					if (liftTable[liftIndex][1] != 2)
					{
						playerState = 2;
					}
					else
					{
						moveY(3);
					}
				}
				else if (playerState == ENTITY_DYING)
				{
					// Waits for the animation to reach stage 2 before dropping.
					if (animCounter >= 2)
					{
						playerState = 20;
						knockdownStage = 0;
						setAnimFrame(2);
					}
					else
					{
						advanceAnimFrame(1);
					}
				}
				else if (playerState == 20)
				{
					// knockdownStage 0 falls until the cell is one of the listed tile kinds (2, 3, 4,
					// 11, 12, or 60 to 119), then begins counting fall distance.
					if (knockdownStage == 0)
					{
						moveY(fallSpeed);
						if (isPathClear() == 2)
						{
							playerState = 21;
							fallTimer = 0;
							fallSpeed = 2;
							if (livesLeft == 0)
							{
								showMessage(13, 120, 0);
							}
							else if (livesLeft == 1)
							{
								showMessage(12, 120, 0);
							}
							else
							{
								showMessage(11, 120, 0);
							}
							if (driftDir == 0)
							{
								playerX--;
							}
							else if (driftDir == 1)
							{
								playerX++;
							}
							playerY += fallSpeed;

							setAnimation(7);
							setAnimFrame(0);
						}
						else if ((tileMap[playerColumn][playerRow] == 2) || (tileMap[playerColumn][playerRow] == 3) || (tileMap[playerColumn][playerRow] == 4) || (tileMap[playerColumn][playerRow] == 11) || (tileMap[playerColumn][playerRow] == 12) || (tileMap[playerColumn][playerRow] >= 60 && tileMap[playerColumn][playerRow] < 80) || (tileMap[playerColumn][playerRow] >= 80 && tileMap[playerColumn][playerRow] < 100)
								|| (tileMap[playerColumn][playerRow] >= 100 && tileMap[playerColumn][playerRow] < 120))
						{
							knockdownStage = 1;
							fallDist = 0;
						}
					}
					else if (knockdownStage == 1)
					{
						moveY(fallSpeed);
						// fallDist counts pixels fallen since the last listed tile; it is reset
						// whenever such a tile is met again.
						fallDist += fallSpeed;
						if (isPathClear() == 2)
						{
							playerState = 21;
							fallTimer = 0;
							fallSpeed = 2;
							if (livesLeft == 0)
							{
								showMessage(13, 120, 0);
							}
							else if (livesLeft == 1)
							{
								showMessage(12, 120, 0);
							}
							else
							{
								showMessage(11, 120, 0);
							}
							if (driftDir == 0)
							{
								playerX--;
							}
							else if (driftDir == 1)
							{
								playerX++;
							}
							playerY += fallSpeed;

							setAnimation(7);
							setAnimFrame(0);
						}
						else if (fallDist >= 28)
						{
							// Moves back by the overshoot, e.g. steps of 5 reach 30 and move up 2,
							// so the drop totals exactly 28 pixels before normal falling takes
							// over.
							moveY(28 - fallDist);
							driftDir = 3;
							playerState = 5;
							setAnimFrame(2);
						}
						else if ((tileMap[playerColumn][playerRow] == 2) || (tileMap[playerColumn][playerRow] == 3) || (tileMap[playerColumn][playerRow] == 4) || (tileMap[playerColumn][playerRow] == 11) || (tileMap[playerColumn][playerRow] == 12) || (tileMap[playerColumn][playerRow] >= 60 && tileMap[playerColumn][playerRow] < 80) || (tileMap[playerColumn][playerRow] >= 80
								&& tileMap[playerColumn][playerRow] < 100) || (tileMap[playerColumn][playerRow] >= 100 && tileMap[playerColumn][playerRow] < 120))
						{
							fallDist = 0;
						}
					}
				}
				else if (playerState == 21)
				{
					// Death: the player drifts for 30 frames, then hudOffset grows by 1 up to 8 and
					// then by an eighth (8, 9, ... 16, 18, 20, ... 57, 64) until it passes 60;
					// fire skips straight to loseLife().
					if (fallTimer < 30 && firePressed != 1)
					{
						if (driftDir == 0)
						{
							playerX--;
						}
						else if (driftDir == 1)
						{
							playerX++;
						}
						playerY += fallSpeed;
						fallTimer++;
					}
					else if (hudOffset < 61 && firePressed != 1)
					{
						if (hudOffset < 8)
						{
							hudOffset++;
						}
						else
						{
							hudOffset += (hudOffset >> 3);
						}
					}
					else
					{
						loseLife();
					}
					// Only the first two animation frames are stepped during the death.
					if (animCounter < 2)
					{
						advanceAnimFrame(1);
					}
				}
				else if (playerState == 22)
				{
					if (animCounter < 7)
					{
						advanceAnimFrame(1);
					}
					// Sinking: tiles 210 to 213 are written on frames 0 to 3 and 210 on frame 4,
					// the message shows on frame 20, and a life is lost from frame 40.
					if (sinkTimer < 4)
					{
						tileMap[sinkCol][sinkRow] = 210 + sinkTimer;
					}
					else if (sinkTimer == 4)
					{
						tileMap[sinkCol][sinkRow] = 210;
					}
					else if (sinkTimer == 20)
					{
						if (livesLeft == 0)
						{
							showMessage(13, 120, 0);
						}
						else if (livesLeft == 1)
						{
							showMessage(12, 120, 0);
						}
						else
						{
							showMessage(11, 120, 0);
						}
					}
					else if (sinkTimer >= 40)
					{
						loseLife();
					}
					sinkTimer++;
				}
				else if (playerState == 23)
				{
					if ((firePressed == 1) && (throwPiece() == 1))
					{
						setAnimation(6);
						setAnimFrame(0);
					}
					// The player falls 2 pixels per frame while the block tile animates through
					// 200 to 203; on step 4 the tile is cleared and a normal fall begins.
					moveY(2);
					if (crumbleTimer >= 4)
					{
						playerState = 5;
						driftDir = 3;
						tileMap[crumbleColumn][crumbleRow] = 0;
						setAnimation(5);
					}
					else
					{
						tileMap[crumbleColumn][crumbleRow] = 200 + crumbleTimer;
					}
					crumbleTimer++;
				}
				smoothCamera();
				sortVisibleSegments();
				moveThrownPiece();
				updateEffectVisibility();
				checkPieceHitsEffect();
				checkPieceHitsTile();
				// Piece taps and traps are not checked during entry, drops, portal transfer, exit,
				// death, or while the hit blink is running.
				if (((playerState != ENTITY_DYING) && (playerState != 20) && (playerState != 12)) && (playerState != 13) && (playerState != 14) && (playerState != 0) && (playerState != 21) && (hitFlash == -1))
				{
					checkPlayerHitsEffect();
					checkSlidingMarkerHit();
				}
				// hitFlash counts up to 20 and then goes back to -1; at -1 it stays there.
				if (hitFlash != -1 && hitFlash < 20)
				{
					hitFlash++;
				}
				else
				{
					hitFlash = -1;
				}
				if (fallSpeed < 5)
				{
					fallSpeed++;
				}
				// Adds score only for rows climbed above the best row so far, and only while
				// standing, so each row scores once.
				if ((bestRow - playerRow > 0) && (playerState == 2))
				{
					addScore(0, bestRow - playerRow);
					bestRow = playerRow;
				}
				// Row 0 gives 100 and the last row gives 0, e.g. laneCount 11 and row 5 give 100 -
				// 500 / 10 = 50; laneCount must be at least 2.
				heightPercent = (100 - ((100 * playerRow) / (laneCount - 1)));
			}
		}
		else if (gameMode == 3)
		{
			if (timeUpTimer >= 30)
			{
				clearMessage();
				loseLife();
			}
			timeUpTimer++;
		}
		else if (gameMode == 7)
		{
			// Ending sequence; fire skips ahead
			if (firePressed == 1)
			{
				// Fire skips ahead in the ending: stage 0 jumps its counter, stages 1 to 4 go to
				// the end of the slowdown, and later stages shorten or jump their waits.
				if (endingStage == 0)
				{
					hudOffset = 61;
				}
				else if (endingStage == 1 || endingStage == 2 || endingStage == 3 || endingStage == 4)
				{
					endingStage = 4;
					reelSpeed = 0;
				}
				else if (endingStage == 5)
				{
					endingStage = 6;
					endingTimer = 0;
				}
				else if (endingStage == 6)
				{
					endingTimer = 60;
				}
				else
				{
					endingStage = 9;
					endingTimer = 30;
				}
			}
			// Uses the same hudOffset growth as the death counter before starting the walk-in,
			// unlocking a gallery entry for the current level and changing state.
			if (endingStage == 0)
			{
				if (hudOffset >= 61)
				{
					endingStage = 1;
					endingTimer = 0;
					reelSpeed = 22;
					endingSpriteFrame = 0;
					endingPlayerX = (screenWidth >> 1) + 96;
					endingPlayerPose = 1;
					endingPlayerFrame = 0;
					jitterX = 0;
					jitterY = 0;
					GameScreen.unlockGallery((byte) currentLevel);
					scheduleScreen(5);
				}
				else
				{
					if (hudOffset < 8)
					{
						hudOffset = hudOffset + 1;
					}
					else
					{
						hudOffset += (hudOffset >> 3);
					}
				}
				updateSlidingMarker();
				updateEffects();
				updateEffectVisibility();
			}
			else if (endingStage == 1)
			{
				// endingPlayerX moves 4 pixels per frame, so it takes 24 frames to cover the 96 pixels;
				// reelOffset grows by reelSpeed every frame of stages 1 to 4.
				if (endingPlayerX <= screenWidth >> 1)
				{
					endingStage = 2;
					endingPlayerPose = 0;
					endingPlayerFrame = 0;
					endingTimer = 0;
				}
				else
				{
					endingPlayerX -= 4;
					endingPlayerFrame += 1;
				}
				reelOffset += reelSpeed;
			}
			else if (endingStage == 2)
			{
				if (endingTimer >= 10)
				{
					endingStage = 3;
					endingTimer = 0;
				}
				else
				{
					endingTimer++;
				}
				reelOffset += reelSpeed;
			}
			else if (endingStage == 3)
			{
				if (endingTimer >= 20)
				{
					endingStage = 4;
					endingPlayerPose = 6;
					endingPlayerFrame = 4;
				}
				else
				{
					endingTimer++;
				}
				reelOffset += reelSpeed;
				// On the second frame of stage 3, the thread sleeps for 500 ms once.
				if (endingSpriteFrame == 1)
				{
					Sound.vibrateFor(500);
				}
				if (endingSpriteFrame < 2)
				{
					endingSpriteFrame += 1;
				}
				jitterX = random.nextInt() % 3;
				jitterY = random.nextInt() % 3;
			}
			else if (endingStage == 4)
			{
				// reelSpeed falls from 22 by 1 per frame, so reelOffset's growth slows to a stop
				// while endingPlayerFrame counts down from 4.
				if (reelSpeed <= 0)
				{
					endingStage = 5;
					endingTimer = 0;
					showMessage(20, 120, 0);
				}
				else
				{
					reelSpeed -= 1;
				}
				reelOffset += reelSpeed;
				if (endingPlayerFrame > 1)
				{
					endingPlayerFrame--;
				}
				else
				{
					endingPlayerPose = -1;
					endingPlayerFrame = 0;
				}
				jitterX = random.nextInt() % 3;
				jitterY = random.nextInt() % 3;
			}
			else if (endingStage == 5)
			{
				if (endingTimer >= 30)
				{
					endingStage = 6;
					endingTimer = 0;
				}
				else
				{
					endingTimer += 1;
				}
				promptBlink = ((promptBlink + 1) % 10);
			}
			else if (endingStage == 6)
			{
				if (endingTimer >= 60)
				{
					endingStage = 7;
					endingTimer = 0;
					flash = 1;
					baseY = 0;
					distanceTraveled = 0;
					// Needs effectTable to have at least 30 rows.
					for (int i = 0; i < 30; i++)
					{
						effectTable[i][0] = 0;
					}
				}
				else
				{
					endingTimer += 1;
				}
				if (revealFrame < 7)
				{
					revealFrame++;
				}
			}
			else if (endingStage == 7)
			{
				if (!(endingTimer >= 30))
				{
					endingTimer += 1;
					jitterX = random.nextInt() % 3;
					jitterY = random.nextInt() % 3;
				}
				else
				{
					endingStage = 8;
					endingTimer = 0;
					swaySpeed = 0;
					bobVelocity = 0;
					showMessage(21, 60, (screenHeight - 60) >> 1);
					Sound.vibrateFor(500);
				}
				promptBlink = ((promptBlink + 1) % 10);
			}
			else if (endingStage == 8)
			{
				// Descends 18 pixels per frame and keeps the row in step; the check runs before
				// the move, so the stage changes on the frame after the distance reaches laneCount
				// * 12.
				if (distanceTraveled >= laneCount * 12)
				{
					endingStage = 9;
					endingTimer = 0;
					showMessage(15, 120, 0);
				}
				playerY += 18;
				playerRow = (playerY + 14) / 12;
				distanceTraveled += 18;
				baseY += 18;
				jitterX = random.nextInt() % 3;
				jitterY = random.nextInt() % 3;
				updateWave();
				smoothCamera();
				promptBlink = ((promptBlink + 1) % 10);
			}
			else if (endingStage == 9)
			{
				// Keeps descending for 30 more frames and then loads the next level.
				if (endingTimer >= 30)
				{
					levelComplete();
				}
				else
				{
					endingTimer++;
				}
				playerY += 18;

				distanceTraveled += 18;
				baseY += 18;
				jitterX = random.nextInt() % 3;
				jitterY = random.nextInt() % 3;
				updateWave();
				smoothCamera();
			}
		}
		// One-shot inputs last a single frame
		leftPressed = 0;
		rightPressed = 0;
		upPressed = 0;
		downPressed = 0;
		jumpLeftPressed = 0;
		jumpRightPressed = 0;
		firePressed = 0;
	}



    public static final void load(final DataInputStream dataInputStream) {
        try {
            if (dataInputStream.readUTF().equals("1.2.4") && dataInputStream.readByte() == 1) {
                GameScreen.hasSaved = 1;
                GameScreen.menuChoice = 1;
                gameMode = dataInputStream.readByte();
                currentLevel = dataInputStream.readByte();
                livesLeft = dataInputStream.readByte();
                timeBonus = dataInputStream.readShort();
                heightPercent = dataInputStream.readByte();
                noCountdownCheat = dataInputStream.readByte();
                noHitCheat = dataInputStream.readByte();
                dialogId = dataInputStream.readByte();
                introScreen = dataInputStream.readByte();
                introFrame = dataInputStream.readByte();
                introSeen = dataInputStream.readByte();
                typingSkipped = dataInputStream.readByte();
                introScroll = dataInputStream.readShort();
                entryWait = dataInputStream.readByte();
                targetX = dataInputStream.readShort();
                startY = dataInputStream.readShort();
                scores = new int[9];
                for (int i = 0; i < 9; ++i) {
                    scores[i] = dataInputStream.readInt();
                }
                bestRow = dataInputStream.readShort();
                laneCount = dataInputStream.readUnsignedByte();
                tileMap = new int[16][laneCount];
                // Only the non-zero cells are stored, each as row, column and value.
                for (short storedCells = dataInputStream.readShort(), cellsRead = 0; cellsRead < storedCells; ++cellsRead) {
                    final int storedCol = dataInputStream.readByte();
                    final int storedRow = dataInputStream.readUnsignedByte();
                    tileMap[storedCol][storedRow] = dataInputStream.readUnsignedByte();
                }
                boardOffsetY = dataInputStream.readShort();
                portalTable = new int[30][4];
                for (int j = 0; j < 30; ++j) {
                    for (int k = 0; k < 4; ++k) {
                        portalTable[j][k] = dataInputStream.readShort();
                    }
                }
                exitDoorOffset = dataInputStream.readByte();
                liftTable = new int[20][11];
                for (int loadedLift = 0; loadedLift < 20; ++loadedLift) {
                    for (int loadedLiftField = 0; loadedLiftField < 11; ++loadedLiftField) {
                        liftTable[loadedLift][loadedLiftField] = dataInputStream.readShort();
                    }
                }
                playerState = dataInputStream.readByte();
                playerX = dataInputStream.readShort();
                playerY = dataInputStream.readShort();
                playerColumn = dataInputStream.readByte();
                playerRow = dataInputStream.readUnsignedByte();
                fallSpeed = dataInputStream.readByte();
                liftIndex = dataInputStream.readByte();
                liftColumn = dataInputStream.readByte();
                liftApproachDir = dataInputStream.readByte();
                portalIndex = dataInputStream.readByte();
                approachColumn = dataInputStream.readByte();
                approachRow = dataInputStream.readByte();
                approachDir = dataInputStream.readByte();
                destPortal = dataInputStream.readByte();
                destColumn = dataInputStream.readByte();
                destRow = dataInputStream.readByte();
                travelDirX = dataInputStream.readByte();
                travelDirY = dataInputStream.readByte();
                driftDir = dataInputStream.readByte();
                facingDir = dataInputStream.readByte();
                sinkTimer = dataInputStream.readByte();
                sinkCol = dataInputStream.readByte();
                sinkRow = dataInputStream.readByte();
                crumbleTimer = dataInputStream.readByte();
                crumbleColumn = dataInputStream.readByte();
                crumbleRow = dataInputStream.readByte();
                climbFrame = dataInputStream.readByte();
                bounceIdx = dataInputStream.readByte();
                knockdownStage = dataInputStream.readByte();
                fallDist = dataInputStream.readByte();
                fallTimer = dataInputStream.readByte();
                hitFlash = dataInputStream.readByte();
                throwStep = dataInputStream.readByte();
                throwDir = dataInputStream.readByte();
                pieceX = dataInputStream.readShort();
                pieceY = dataInputStream.readShort();
                pieceDepth = dataInputStream.readByte();
                pieceOffsetX = dataInputStream.readByte();
                pieceVisible = dataInputStream.readByte();
                effectTable = new int[30][15];
                for (int loadedEffect = 0; loadedEffect < 30; ++loadedEffect) {
                    for (int loadedEffectField = 0; loadedEffectField < 15; ++loadedEffectField) {
                        effectTable[loadedEffect][loadedEffectField] = dataInputStream.readShort();
                    }
                }
                markerEnabled = dataInputStream.readByte();
                markerState = dataInputStream.readByte();
                markerTimer = dataInputStream.readShort();
                markerX = dataInputStream.readShort();
                markerY = dataInputStream.readShort();
                markerSide = dataInputStream.readByte();
                markerIdleTime = dataInputStream.readShort();
                markerHoldTime = dataInputStream.readByte();
                timeBonusTicks = dataInputStream.readByte();
                lastMessageId = dataInputStream.readByte();
                endingStage = dataInputStream.readByte();
                endingTimer = dataInputStream.readByte();
                reelSpeed = dataInputStream.readByte();
                reelOffset = dataInputStream.readShort();
                endingSpriteFrame = dataInputStream.readByte();
                endingPlayerX = dataInputStream.readShort();
                endingPlayerPose = dataInputStream.readByte();
                endingPlayerFrame = dataInputStream.readByte();
                jitterX = dataInputStream.readByte();
                jitterY = dataInputStream.readByte();
                distanceTraveled = dataInputStream.readShort();
                baseY = dataInputStream.readShort();
                flash = dataInputStream.readByte();
                swaySpeed = dataInputStream.readByte();
                bobVelocity = dataInputStream.readByte();
                swayDirection = dataInputStream.readByte();
                bobDirection = dataInputStream.readByte();
                timeUpTimer = dataInputStream.readByte();
                playerAnim = dataInputStream.readByte();
                animRow = dataInputStream.readByte();
                animCounter = dataInputStream.readByte();
                hudOffset = dataInputStream.readByte();
            }
        } catch (final Exception ex) {
        }
    }

    public static final void save(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeUTF("1.2.4");
            dataOutputStream.writeByte(GameScreen.hasSaved);
            if (GameScreen.hasSaved == 1) {
                dataOutputStream.writeByte(gameMode);
                dataOutputStream.writeByte(currentLevel);
                dataOutputStream.writeByte(livesLeft);
                dataOutputStream.writeShort(timeBonus);
                dataOutputStream.writeByte(heightPercent);
                dataOutputStream.writeByte(noCountdownCheat);
                dataOutputStream.writeByte(noHitCheat);
                dataOutputStream.writeByte(dialogId);
                dataOutputStream.writeByte(introScreen);
                dataOutputStream.writeByte(introFrame);
                dataOutputStream.writeByte(introSeen);
                dataOutputStream.writeByte(typingSkipped);
                dataOutputStream.writeShort(introScroll);
                dataOutputStream.writeByte(entryWait);
                dataOutputStream.writeShort(targetX);
                dataOutputStream.writeShort(startY);
                for (int i = 0; i < 9; ++i) {
                    dataOutputStream.writeInt(scores[i]);
                }
                dataOutputStream.writeShort(bestRow);
                dataOutputStream.writeByte(laneCount);
                // Only the non-zero cells are stored, preceded by their count.
                int filledCells = 0;
                for (int j = 0; j < 16; ++j) {
                    for (int k = 0; k < laneCount; ++k) {
                        if (tileMap[j][k] != 0) {
                            ++filledCells;
                        }
                    }
                }
                dataOutputStream.writeShort(filledCells);
                for (int savedCol = 0; savedCol < 16; ++savedCol) {
                    for (int savedRow = 0; savedRow < laneCount; ++savedRow) {
                        if (tileMap[savedCol][savedRow] != 0) {
                            dataOutputStream.writeByte(savedCol);
                            dataOutputStream.writeByte(savedRow);
                            dataOutputStream.writeByte(tileMap[savedCol][savedRow]);
                        }
                    }
                }
                dataOutputStream.writeShort(boardOffsetY);
                for (int savedPortal = 0; savedPortal < 30; ++savedPortal) {
                    for (int savedPortalField = 0; savedPortalField < 4; ++savedPortalField) {
                        dataOutputStream.writeShort(portalTable[savedPortal][savedPortalField]);
                    }
                }
                dataOutputStream.writeByte(exitDoorOffset);
                for (int savedLift = 0; savedLift < 20; ++savedLift) {
                    for (int savedLiftField = 0; savedLiftField < 11; ++savedLiftField) {
                        dataOutputStream.writeShort(liftTable[savedLift][savedLiftField]);
                    }
                }
                dataOutputStream.writeByte(playerState);
                dataOutputStream.writeShort(playerX);
                dataOutputStream.writeShort(playerY);
                dataOutputStream.writeByte(playerColumn);
                dataOutputStream.writeByte(playerRow);
                dataOutputStream.writeByte(fallSpeed);
                dataOutputStream.writeByte(liftIndex);
                dataOutputStream.writeByte(liftColumn);
                dataOutputStream.writeByte(liftApproachDir);
                dataOutputStream.writeByte(portalIndex);
                dataOutputStream.writeByte(approachColumn);
                dataOutputStream.writeByte(approachRow);
                dataOutputStream.writeByte(approachDir);
                dataOutputStream.writeByte(destPortal);
                dataOutputStream.writeByte(destColumn);
                dataOutputStream.writeByte(destRow);
                dataOutputStream.writeByte(travelDirX);
                dataOutputStream.writeByte(travelDirY);
                dataOutputStream.writeByte(driftDir);
                dataOutputStream.writeByte(facingDir);
                dataOutputStream.writeByte(sinkTimer);
                dataOutputStream.writeByte(sinkCol);
                dataOutputStream.writeByte(sinkRow);
                dataOutputStream.writeByte(crumbleTimer);
                dataOutputStream.writeByte(crumbleColumn);
                dataOutputStream.writeByte(crumbleRow);
                dataOutputStream.writeByte(climbFrame);
                dataOutputStream.writeByte(bounceIdx);
                dataOutputStream.writeByte(knockdownStage);
                dataOutputStream.writeByte(fallDist);
                dataOutputStream.writeByte(fallTimer);
                dataOutputStream.writeByte(hitFlash);
                dataOutputStream.writeByte(throwStep);
                dataOutputStream.writeByte(throwDir);
                dataOutputStream.writeShort(pieceX);
                dataOutputStream.writeShort(pieceY);
                dataOutputStream.writeByte(pieceDepth);
                dataOutputStream.writeByte(pieceOffsetX);
                dataOutputStream.writeByte(pieceVisible);
                for (int savedEffect = 0; savedEffect < 30; ++savedEffect) {
                    for (int savedEffectField = 0; savedEffectField < 15; ++savedEffectField) {
                        dataOutputStream.writeShort(effectTable[savedEffect][savedEffectField]);
                    }
                }
                dataOutputStream.writeByte(markerEnabled);
                dataOutputStream.writeByte(markerState);
                dataOutputStream.writeShort(markerTimer);
                dataOutputStream.writeShort(markerX);
                dataOutputStream.writeShort(markerY);
                dataOutputStream.writeByte(markerSide);
                dataOutputStream.writeShort(markerIdleTime);
                dataOutputStream.writeByte(markerHoldTime);
                dataOutputStream.writeByte(timeBonusTicks);
                dataOutputStream.writeByte(lastMessageId);
                dataOutputStream.writeByte(endingStage);
                dataOutputStream.writeByte(endingTimer);
                dataOutputStream.writeByte(reelSpeed);
                dataOutputStream.writeShort(reelOffset);
                dataOutputStream.writeByte(endingSpriteFrame);
                dataOutputStream.writeShort(endingPlayerX);
                dataOutputStream.writeByte(endingPlayerPose);
                dataOutputStream.writeByte(endingPlayerFrame);
                dataOutputStream.writeByte(jitterX);
                dataOutputStream.writeByte(jitterY);
                dataOutputStream.writeShort(distanceTraveled);
                dataOutputStream.writeShort(baseY);
                dataOutputStream.writeByte(flash);
                dataOutputStream.writeByte(swaySpeed);
                dataOutputStream.writeByte(bobVelocity);
                dataOutputStream.writeByte(swayDirection);
                dataOutputStream.writeByte(bobDirection);
                dataOutputStream.writeByte(timeUpTimer);
                dataOutputStream.writeByte(playerAnim);
                dataOutputStream.writeByte(animRow);
                dataOutputStream.writeByte(animCounter);
                dataOutputStream.writeByte(hudOffset);
            }
        } catch (final Exception ex) {
        }
    }

    public static boolean paint(final Graphics graphics) {
        if (renderLoading(graphics)) {
            return true;
        }
        if (gameMode == 0) {
            drawIntroScreen(graphics);
        } else if (gameMode == 1 || gameMode == 4 || gameMode == 5 || gameMode == 6) {
            drawBackground(graphics, -1);
            renderDialog(graphics);
        } else if (gameMode == 2 || gameMode == 3) {
            if (playerState != 0 && playerState != 1 && playerState != 21) {
                if (hudOffset < 8 && hudOffset != 0) {
                    --hudOffset;
                } else {
                    hudOffset -= hudOffset >> 3;
                }
            }
            blinkFrame = (blinkFrame + 1) % 4;
            conveyorFrame = (conveyorFrame + 1) % 6;
            if (pulseDirection == 0) {
                ++pulse;
            } else {
                --pulse;
            }
            if (pulse >= 4) {
                pulse = 4;
                pulseDirection = 1;
            }
            if (pulse <= 0) {
                pulse = 0;
                pulseDirection = 0;
            }
            liftBlink = (liftBlink + 1) % 10;
            drawBackLayers(graphics);
            drawTower(graphics);
            drawFrontLayer(graphics);
            if (playerState == 0 || playerState == 21 || (playerState == 22 && sinkTimer > 20)) {
                drawMessage(graphics);
            }
            drawHud(graphics);
        } else if (gameMode == 7) {
            if (endingStage == 0) {
                drawBackLayers(graphics);
                drawTower(graphics);
                drawFrontLayer(graphics);
                drawHud(graphics);
                blinkFrame = (blinkFrame + 1) % 4;
            } else if (endingStage == 1 || endingStage == 2 || endingStage == 3 || endingStage == 4) {
                final int shakeCenterX = (Game.screenWidth >> 1) + jitterX;
                final int shakeCenterY = (Game.screenHeight >> 1) + jitterY;
                Draw.setColor(graphics, 0);
                Draw.fillRect(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
                // The reel image scrolls inside a 17-pixel high clip window.
                graphics.setClip(0, shakeCenterY - 35 + 21, Game.screenWidth, 17);
                Draw.drawImage(graphics, reelImage, shakeCenterX - 46 + 20, shakeCenterY - 35 + 21 + reelOffset % 61 - 61, 20);
                Draw.drawImage(graphics, reelImage, shakeCenterX - 46 + 20, shakeCenterY - 35 + 21 + reelOffset % 61, 20);
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                Draw.drawImage(graphics, frameImage, shakeCenterX - 46, shakeCenterY - 35, 20);
                endingSprite.setFrame(endingSpriteFrame);
                endingSprite.setPosition(shakeCenterX - 46 + 45, shakeCenterY - 35 + 43);
                endingSprite.paint(graphics);
                if (endingPlayerPose != -1) {
                    drawPlayer(graphics, jitterX + endingPlayerX + 40, shakeCenterY - 5, endingPlayerPose, endingPlayerFrame);
                }
            } else if (endingStage == 5) {
                Draw.setColor(graphics, 0);
                Draw.fillRect(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
                if (promptBlink < 5) {
                    drawMessage(graphics);
                }
            } else if (endingStage == 6) {
                Draw.setColor(graphics, 0);
                Draw.fillRect(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
                GameScreen.drawTiles(graphics, revealTable, galleryImage, revealPose, revealFrame,
                        Game.screenWidth - galleryImage.getWidth() >> 1, Game.screenHeight - galleryImage.getHeight() >> 1);
            } else if (endingStage == 7) {
                drawBackLayers(graphics);
                drawEndingTower(graphics);
                drawFrontLayer(graphics);
            } else if (endingStage == 8) {
                drawBackLayers(graphics);
                drawEndingTower(graphics);
                drawFrontLayer(graphics);
                if (flash == 1) {
                    flash = 0;
                    Draw.setColor(graphics, 16777215);
                    Draw.fillRect(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
                }
                if (promptBlink < 5) {
                    drawMessage(graphics);
                }
            } else if (endingStage == 9) {
                drawBackLayers(graphics);
                drawEndingTower(graphics);
                drawFrontLayer(graphics);
                drawMessage(graphics);
            }
        }
        return true;
    }

    private static void drawMenuBackground(final Graphics graphics, final int menuScroll) {
        drawBackground(graphics, menuScroll);
    }

    private static void drawMenuLogo(final Graphics graphics) {
        Draw.drawImage(graphics, bounceImage, (Game.screenWidth * 3 >> 2) - 53, (Game.screenHeight * 1 >> 2) - 53 + Game.pictureSlideY + Game.hoverOffsets[Game.hoverIndex], 20);
        if (Game.logoSlideY <= Game.screenHeight >> 1) {
            Draw.setColor(graphics, 14321919);
            Draw.fillRect(graphics, 0, (Game.screenHeight >> 1) + Game.logoSlideY, Game.screenWidth, Game.screenHeight >> 1);
        }
        if (Game.logoImage != null) {
            Draw.drawImage(graphics, Game.logoImage, Game.screenWidth - Game.logoImage.getWidth() >> 1, (Game.screenHeight - Game.logoImage.getHeight() >> 1) + Game.logoSlideY, 20);
        }
        if (Game.logoSlideY > 0 && Game.pictureSlideY > 0) {
            Game.logoSlideY -= Game.logoSlideSpeed;
            Game.pictureSlideY -= Game.pictureSlideSpeed;
            // Slow the slide down every fifth frame.
            if (Game.slideSlowdownTick == 4) {
                Game.logoSlideSpeed -= 2;
                --Game.pictureSlideSpeed;
            }
            Game.slideSlowdownTick = (Game.slideSlowdownTick + 1) % 5;
            return;
        }
        Game.logoSlideSpeed = 0;
        Game.pictureSlideSpeed = 0;
        Game.titleSlideDone = 1;
        if (Game.hoverDirection == 0) {
            if (++Game.hoverIndex >= 38) {
                Game.hoverIndex = 38;
                Game.hoverDirection = 1;
            }
        } else if (--Game.hoverIndex <= 0) {
            Game.hoverIndex = 0;
            Game.hoverDirection = 0;
        }
    }

    private static void drawMenuBar(final Graphics graphics) {
        Game.bannerSprite.setFrame(0);
        Game.bannerSprite.setPosition((Game.screenWidth - 142 >> 1) + (Game.screenWidth - 142 >> 1) - Game.menuSlide, (Game.screenHeight - 21 >> 1) + 0);
        Game.bannerSprite.paint(graphics);
    }

    private static void drawCorners(final Graphics graphics) {
        Draw.drawImage(graphics, Game.rightCornerImage, Game.screenWidth - Game.rightCornerImage.getWidth(), Game.screenHeight - Game.rightCornerImage.getHeight(), 0);
        Draw.drawImage(graphics, Game.leftCornerImage, 0, Game.screenHeight - Game.leftCornerImage.getHeight(), 0);
    }

    private static void setMenu(final byte[] menuEntries, int preselect) {
        Game.itemSlides = null;
        Game.selectionNudge = 6;
        GameScreen.menuItems = menuEntries;
        Game.menuItemCount = 0;
        for (int i = 0; i < GameScreen.menuItems.length; ++i) {
            if (GameScreen.menuItems[i] < 0 || (GameScreen.menuItems[i] == 4 && GameScreen.hasSaved == 0) || (GameScreen.menuItems[i] == 46 && GameScreen.noAds) || (GameScreen.menuItems[i] == 12 && Strings.count() <= 1)) {
                continue;
            }
            ++Game.menuItemCount;
        }
        GameScreen.menuChoice = 1;
        if (preselect != -1) {
            for (int j = 0; j < (menuEntries).length; ++j) {
                if (menuEntries[j] == preselect) {
                    GameScreen.menuChoice = j;
                    return;
                }
            }
        } else {
            for (int k = 0; k < (menuEntries).length; ++k) {
                if ((menuEntries)[k] != -1) {
                    GameScreen.menuChoice = k;
                    break;
                }
            }
        }
    }

    public static int handleMenuCommand(int targetState) {
        Game.itemSlides = null;
        Game.selectionNudge = 6;
        Game.menuSlide = -142;
        if (targetState == 60) {
            setMenu(new byte[]{-1, 61, 62, 63, 64, 65, -1}, 61);
            targetState = 60;
        } else if (targetState == 65) {
            buildMainMenu();
            setMenu(GameScreen.menuItems, 60);
            targetState = 1;
        } else if (targetState == 61) {
            openHelpPage(61);
            scheduleScreen(3);
            targetState = 3;
        } else if (targetState == 62) {
            openHelpPage(62);
            scheduleScreen(3);
            targetState = 3;
        } else if (targetState == 63) {
            openHelpPage(63);
            scheduleScreen(3);
            targetState = 3;
        } else if (targetState == 64) {
            openHelpPage(64);
            scheduleScreen(3);
            targetState = 3;
        } else if (targetState == 70) {
            setMenu(new byte[]{-1, 10, 15, 12, 71, -1}, 10);
            targetState = 70;
        } else if (targetState == 71) {
            buildMainMenu();
            setMenu(GameScreen.menuItems, 70);
            targetState = 1;
        }
        return targetState;
    }

    public static int handleMenuKey(final int pressedKey, final int screenState) {
        if (Game.inputLocked == 1) {
            return screenState;
        }
        if (Game.loadingDone == 1) {
            return screenState;
        }
        if (screenState == 100) {
            if (!Input.isLeftSoftKey(pressedKey) && !Input.isSelect(pressedKey)) {
                if (!Input.isRightSoftKey(pressedKey)) {
                    return 100;
                }
                GameScreen.soundOff = 1;
                GameScreen.music.setMuted(true);
            } else {
                GameScreen.soundOff = 0;
                GameScreen.music.setMuted(false);
            }
            GameScreen.setState(1);
            Game.itemSlides = null;
            Game.selectionNudge = 6;
            return 1;
        }
        if (screenState == 110) {
            if (Input.isLeftSoftKey(pressedKey) || Input.isSelect(pressedKey)) {
                Game.dialog.clear();
                scheduleScreen(6);
                return 110;
            }
            if (Input.isRightSoftKey(pressedKey)) {
                GameScreen.setState(1);
                buildMainMenu();
                setMenu(GameScreen.menuItems, 110);
                Game.dialog.clear();
                Game.itemSlides = null;
                Game.selectionNudge = 6;
                return 1;
            }
        } else if (GameScreen.menuItems[GameScreen.menuChoice] == 10 && (Input.isSelect(pressedKey) || Input.isLeftSoftKey(pressedKey))) {
            if (GameScreen.soundOff == 1) {
                GameScreen.soundOff = 0;
                GameScreen.music.setMuted(false);
                GameScreen.playMusicPending = 1;
            } else {
                GameScreen.soundOff = 1;
                GameScreen.music.setMuted(true);
                GameScreen.stopMusic();
            }
            if (GameScreen.playMusicPending == 1 && GameScreen.soundOff == 0) {
                GameScreen.playMusic(GameScreen.menuMusicId, 0);
                GameScreen.needsRedraw = true;
                return 70;
            }
        } else {
            if ((screenState == 70 || screenState == 10 || screenState == 15) && Input.isRightSoftKey(pressedKey)) {
                return handleMenuCommand(71);
            }
            if (screenState == 60 && Input.isRightSoftKey(pressedKey)) {
                return handleMenuCommand(65);
            }
            if (Game.titleSlideDone == 1) {
                GameScreen.moveSelection(pressedKey, GameScreen.menuItems, (byte) 1);
            } else if (Input.isSelect(pressedKey)) {
                // Skip the intro slide.
                Game.logoSlideSpeed = 0;
                Game.logoSlideY = 0;
                Game.pictureSlideY = 0;
                Game.pictureSlideSpeed = 0;
                Game.titleSlideDone = 1;
            }
        }
        return -1;
    }

    public static boolean paintState(final Graphics graphics, final int shownState) {
        if (renderLoading(graphics)) {
            return false;
        }
        if (shownState == 100) {
            drawMenuBackground(graphics, -1);
            drawCorners(graphics);
            drawMenuBar(graphics);
            Draw.setFont(Game.fontId);
            final String text = Strings.get("");
            final int textWidth = Draw.textWidth(Draw.fontOf(graphics), text);
            Draw.drawText(graphics, text, (Game.screenWidth - textWidth >> 1) + (Game.screenWidth - 142 >> 1) - Game.menuSlide + 3 + 0, (Game.screenHeight - 21 >> 1) - -4 + 0, 20);
            int step = -(Game.menuSlide * 40) / 100;
            if (step < 1) {
                step = 1;
            }
            Game.menuSlide += step;
            if (Game.menuSlide > 0) {
                Game.menuSlide = 0;
            }
        } else if (shownState == 110) {
            drawMenuBackground(graphics, -1);
            drawMenuLogo(graphics);
            drawCorners(graphics);
            drawMenuBar(graphics);
            Draw.setFont(Game.fontId);
            final String text = Strings.get("");
            final int textWidth = Draw.textWidth(Draw.fontOf(graphics), text);
            Draw.drawText(graphics, text, (Game.screenWidth - textWidth >> 1) + (Game.screenWidth - 142 >> 1) - Game.menuSlide + 3 + 0, (Game.screenHeight - 21 >> 1) - -4 + 0, 20);
            int step = -(Game.menuSlide * 40) / 100;
            if (step < 1) {
                step = 1;
            }
            Game.menuSlide += step;
            if (Game.menuSlide > 0) {
                Game.menuSlide = 0;
            }
        } else {
            paintMenu(graphics);
        }
        if (GameScreen.playMusicPending == 1 && shownState != 100) {
            GameScreen.playMusicPending = 0;
            GameScreen.playMusic(GameScreen.menuMusicId, 0);
        }
        return false;
    }

    /*
     * Builds and draws a localized main menu and its info screens, and routes their key input.
     * buildMainMenu rebuilds the shared nav list and counts its visible entries, and paintMenu uses
     * that count to lay the list out through drawItemList and drawLabel. paintMenu also advances
     * per-entry slide-in offsets kept in itemSlides, and a selection nudge kept in selectionNudge. paintHelpPage
     * opens a dialog on the first frame after openHelpPage. handleHelpKey either forwards keys to that dialog
     * or leaves the screen. All state is static, so every method shares one menu.
     */

   /**
    * Ids 10 and 15 build "label on/off" from the current sound and vibrate flags, so they must be
    * re-read after a toggle. Ids 65 and 71 share one text, and any unlisted id falls through to
    * "G".
    */
   public static String getMenuLabel(int labelId) {
      if(labelId == 60) {
         return Strings.get("mhe");
      } else if(labelId == 61) {
         return Strings.get("mhi");
      } else if(labelId == 62) {
         return Strings.get("mhr");
      } else if(labelId == 63) {
         return Strings.get("mhc");
      } else if(labelId == 64) {
         return Strings.get("mha");
      } else if(labelId == 70) {
         return Strings.get("mop");
      } else if(labelId == 10) {
         Game.message = new StringBuffer(Strings.get("mso"));
         Game.message.append(" ");
         return Game.message.append(GameScreen.soundOff == 1?Strings.get("off"):Strings.get("on")).toString();
      } else if(labelId == 15) {
         Game.message = new StringBuffer(Strings.get("mvi"));
         Game.message.append(" ");
         return Game.message.append(GameScreen.vibrateOff == 1?Strings.get("off"):Strings.get("on")).toString();
      } else if(labelId == 12) {
         return Strings.get("mla");
      } else if(labelId != 65 && labelId != 71) {
         return labelId == 110?Strings.get("mqu"):"G";
      } else {
         return Strings.get("mba");
      }
   }

   public static void handleInput(int inputState, int inputKey) {
      // Input is dropped while either flag is set; note that the two arguments reach handleMenuKey
      // in reverse order.
      if(inputLocked == 1) {
         return;
      }

      if(loadingDone == 1) {
         return;
      }

      handleMenuKey(inputKey, inputState);
   }

   public static void buildMainMenu() {
      // Negative bytes are gaps that are never drawn or counted.
      GameScreen.menuItems = new byte[]{-1, 4, 2, 60, 70, 22, 25, 46, 110, -1, -1};
      menuItemCount = 0;

      for(int i = 0; i < GameScreen.menuItems.length; ++i) {
         // Entry 4 counts only when hasSaved is set, 46 only without noAds, and 12 only with
         // several languages. Example: eight non-negative entries, with hasSaved 0 and noAds true,
         // give menuItemCount 6.
         if(GameScreen.menuItems[i] >= 0 && (GameScreen.menuItems[i] != 4 || GameScreen.hasSaved != 0) && (GameScreen.menuItems[i] != 46 || !GameScreen.noAds) && (GameScreen.menuItems[i] != 12 || Strings.count() > 1)) {
            ++menuItemCount;
         }
      }

   }

   private static void drawItemList(Graphics g, byte[] lst, int x, int y, int w, int h, int onColor, int offColor, int maxLines) {
      int availHeight;
      // highlightFrame bounces 0..4..0 by one step per call, giving the selected sprite its frame.
      if(highlightDirection == 0) {
         ++highlightFrame;
         if(highlightFrame >= 4) {
            highlightDirection = 1;
            highlightFrame = 4;
         }
      } else {
         --highlightFrame;
         if(highlightFrame <= 0) {
            highlightDirection = 0;
            highlightFrame = 0;
         }
      }

      if(h == 0) {
         availHeight = screenHeight - y;
      } else {
         availHeight = h;
      }

      int lines = maxLines;
      // Rows are 21 high and overlap by 4, so n rows take 17n+4 pixels. Rows are dropped until the
      // block fits: with 100 pixels free, 5 rows take 89.
      while(lines * 21 + (lines - 1) * -4 > availHeight) {
         --lines;
      }

      // The leftover height is split evenly, so in that example the block starts 5 pixels lower.
      int listTop = y + (availHeight - (lines * 21 + (lines - 1) * -4)) / 2;
      int count = 0;
      int firstIndex = 0;
      int drawn;
      int index;
      if(lines == 1) {
         firstIndex = GameScreen.menuChoice - 1;
      } else if(lines != maxLines) {
         // not all entries fit: pick the first visible entry so the selection stays centred
         for(drawn = GameScreen.menuChoice + 1; drawn < lst.length; ++drawn) {
            if(lst[drawn] >= 0 && (lst[drawn] != 4 || GameScreen.hasSaved != 0) && (lst[drawn] != 12 || Strings.count() > 1) && (lst[drawn] != 46 || !GameScreen.noAds)) {
               ++count;
            }
         }

         // Counts the visible entries after the selection. If fewer than the lower half remain,
         // the window shifts up. Example, 4 rows: with none after, index becomes 3 and the
         // selection ends up on the last row; otherwise index is 1 and it sits on row 2.
         if(count < lines - lines / 2) {
            count = lines / 2 - count;
         } else {
            count = 0;
         }

         index = lines - lines / 2 - 1 + count;

         for(int pos = GameScreen.menuChoice; pos >= 0; --pos) {
            if(lst[pos] >= 0 && (lst[pos] != 4 || GameScreen.hasSaved != 0) && (lst[pos] != 12 || Strings.count() > 1) && (lst[pos] != 46 || !GameScreen.noAds)) {
               if(index == 0) {
                  // The draw loop pre-increments, so the start is set one before the entry where
                  // the count reached zero.
                  firstIndex = pos - 1;
                  break;
               }

               --index;
            }
         }
      }

      for(drawn = 0; drawn < lines; ++drawn) {
         // Advances past gaps and hidden entries using the same visibility rules as
         // buildMainMenu.
         do {
            ++firstIndex;
         } while(lst[firstIndex] < 0 || lst[firstIndex] == 4 && GameScreen.hasSaved == 0 || lst[firstIndex] == 12 && Strings.count() <= 1 || lst[firstIndex] == 46 && GameScreen.noAds);

         Sprite labelSprite = itemBarSprite;
         if(firstIndex == GameScreen.menuChoice) {
            labelSprite = bannerSprite;
         }

         int slideX = itemSlides[firstIndex];
         boolean isSel = false;
         if(firstIndex == GameScreen.menuChoice) {
            isSel = true;
            slideX -= selectionNudge;
         }

         if(labelSprite != null) {
            // The selected row uses bannerSprite and the animated frame; the others use itemBarSprite.
            drawLabel(g, isSel?1:0, labelSprite, x + (w - 142) / 2, listTop + drawn * 17, slideX, 0, 0, 21, GameScreen.menuItemLabel(lst[firstIndex]), 133);
         } else {
            Draw.setFont(fontId);
            Draw.drawText(g, GameScreen.menuItemLabel(lst[firstIndex]), x + w / 2 + 0, listTop + drawn * 17 + 0, 133);
         }

         if(firstIndex == GameScreen.menuChoice) {
            GameScreen.drawArrows(g, 1, (char)32, (char)32, listTop + drawn * 17, 10, GameScreen.menuItemLabel(lst[firstIndex]), GameScreen.palette, true, (byte)1, w, x);
         }
      }

      // A pending move flag is consumed, leaving needsRedraw set for one more frame; otherwise
      // repainting is switched off until something changes it.
      if(GameScreen.menuMoved == 1) {
         GameScreen.menuMoved = 0;
      } else {
         GameScreen.needsRedraw = false;
      }

   }

   /**
    * x and y are the slide offsets subtracted from the box position. At -142, the sprite and text
    * sit a full width to the right, outside the clip.
    */
   private static void drawLabel(Graphics g, int selectedFlag, Sprite labelSprite, int boxX, int boxY, int slideX, int slideY, int width, int height, String str, int anchor) {
      int textOffset = 0;
      // Unselected labels indent their text by 6 pixels.
      if(selectedFlag == 0) {
         textOffset = 6;
      }

      if(width <= 0) {
         width = 142;
      }

      if(height <= 0) {
         height = 19;
      }

      // Clipping to the box hides the part of a sliding sprite that lies outside it.
      g.setClip(boxX, boxY, width, height);
      if(selectedFlag == 1) {
         labelSprite.setFrame(highlightFrame);
      } else {
         labelSprite.setFrame(0);
      }

      labelSprite.setPosition(boxX - slideX, boxY - slideY);
      labelSprite.paint(g);
      Draw.setFont(fontId);
      // Anchor bit 1 moves the text origin to the box centre.
      if((anchor & 1) != 0) {
         boxX += width / 2;
      }

      int textY = boxY + height / 2;
      // The clip is reset before the text is drawn, so only the sprite is clipped.
      g.setClip(0, 0, screenWidth, screenHeight);
      Draw.drawText(g, str, boxX - slideX + textOffset + 0, textY + 0, anchor | 2);
   }

   public static void paintMenu(Graphics g) {
      if(renderLoading(g)) {
         return;
      }

      Draw.setFont(fontId);
      // pictureSlideSpeed starts at 10, so the layer is drawn with -11.
      drawBackground(g, -1 - pictureSlideSpeed);
      drawMenuLogo(g);
      if(titleSlideDone == 1) {
         if(itemSlides == null) {
            itemSlides = new int[GameScreen.menuItems.length];

            for(int idx = 0; idx < itemSlides.length; ++idx) {
               itemSlides[idx] = -142;
            }
         }

         if(lastSelected != GameScreen.menuChoice) {
            lastSelected = GameScreen.menuChoice;
            selectionNudge = 3 * 2;
         } else if(selectionNudge > 0) {
            selectionNudge -= 2;
         }

         // The list is drawn before the offsets below are advanced, so each frame shows the
         // previous step.
         drawItemList(g, GameScreen.menuItems, (screenWidth - 142 >> 1) + GameScreen.menuOffsetX, (screenHeight >> 1) + 24 + GameScreen.menuOffsetY, screenWidth, screenHeight - ((screenHeight >> 1) + 24) - 2, 11382110, 16777215, menuItemCount);
         if(itemSlides != null) {
            // slide the entries in one after another; the next one moves only once this one is far enough in
            for(int idx = 0; idx < itemSlides.length; ++idx) {
               if(GameScreen.menuItems[idx] != -1) {
                  int adv = -(itemSlides[idx] * 40) / 100;
                  // Each entry moves 40% of its remaining distance, with a minimum of 1. From -142
                  // it steps by 56 to -86, which is still below -71, so the loop stops there. Next
                  // frame it reaches -52 and the following entry starts moving.
                  if(adv < 1) {
                     adv = 1;
                  }

                  itemSlides[idx] += adv;
                  if(itemSlides[idx] > 0) {
                     itemSlides[idx] = 0;
                  }

                  if(itemSlides[idx] < -71) {
                     return;
                  }
               }
            }
         }
      }

   }

   /**
    * Uses the same layout as the menu but takes the caller's list and count, and does not advance
    * any slide animation.
    */
   public static void paintItems(Graphics g, byte[] lst, int menuItemCount) {
      drawItemList(g, lst, (screenWidth - 142 >> 1) + GameScreen.menuOffsetX, (screenHeight >> 1) + 24 + GameScreen.menuOffsetY, screenWidth, screenHeight - ((screenHeight >> 1) + 24) - 2, 11382110, 16777215, menuItemCount);
   }

   public static void paintHelpPage(Graphics g) {
      if(renderLoading(g)) {
         return;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      drawBackground(g, -1);
      // Runs once per openHelpPage: screens 61 to 64 open dialogs 20 to 23, and any other screen opens
      // none.
      if(screenEntered == 0) {
         screenEntered = 1;
         if(helpScreen == 61) {
            showDialog(20, 0);
         } else if(helpScreen == 62) {
            showDialog(21, 0);
         } else if(helpScreen == 63) {
            showDialog(22, 0);
         } else if(helpScreen == 64) {
            showDialog(23, 0);
         }
      }

      renderDialog(g);
      // One-shot request: the flag is cleared before menu music starts, so it plays once.
      if(GameScreen.playMusicPending == 1) {
         GameScreen.playMusicPending = 0;
         GameScreen.playMusic(GameScreen.menuMusicId, 0);
      }

   }

   public static void handleHelpKey(int key) {
      if(loadingDone == 1) {
         return;
      }

      // A key that differs from the held state while revealedChars and messageLength disagree only
      // flags an exit.
      if(revealedChars != messageLength && !Input.isBack(key)) {
         revealAll = 1;
         return;
      }

      // Navigation keys reach the dialog only while canScroll is 1.
      if(Input.isUp(key) && canScroll == 1) {
         dialog.scrollLines(-1);
         return;
      }

      if(Input.isDown(key) && canScroll == 1) {
         dialog.scrollLines(1);
         return;
      }

      if(Input.isSelect(key) && canScroll == 1) {
         dialog.pageDown();
         return;
      }

      if(Input.isBack(key) && canScroll == 1) {
         dialog.pageUp();
         return;
      }

      // Any other key tears down the surfaces and goes back, rebuilding the 61 to 65 list with
      // helpScreen passed along.
      clearSurfaces();
      GameScreen.returnToPrevious();
      setMenu(new byte[]{-1, 61, 62, 63, 64, 65, -1}, helpScreen);
      scheduleScreen(1);
   }

   private static void openHelpPage(int state) {
      helpScreen = state;
      // Clearing screenEntered makes the next paintHelpPage open this screen's dialog.
      screenEntered = 0;
   }

   private static void loadMusic() {
      // Both handles are kept in fields because releaseMusic must free exactly these tracks.
      gameMusic = GameScreen.music.loadTrack("/sgam.mid");
      dialogMusic = GameScreen.music.loadTrack("/shig.mid");
   }

   private static void releaseMusic() {
      GameScreen.music.releaseTrack(gameMusic);
      GameScreen.music.releaseTrack(dialogMusic);
   }
}
