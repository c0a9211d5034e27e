/*
 * Jobs 2-9 and 17 of shared/jobs.md, played through the running game as a player does: keys
 * through Phone, frames running, then the screen state and the game's records are checked.
 * Fields are set directly only to prepare what a job does not test (where the climber stands,
 * the lives or score it has), always while play is paused in the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class PlayJobsTest {
    private static final int KEY_1 = 49;

    @Test
    public void job2MainMenuMovesAllWaysWrapsAndChoosesWithFireOrLeftSoft() {
        menu();
        choose(2);
        // Down walks the shown items in order, skipping hidden ones, and wraps to the first.
        List<Integer> order = new ArrayList<>(Arrays.asList(60, 70, 22, 25));
        if (!GameScreen.noAds) {
            order.add(46);
        }
        order.add(110);
        order.add(GameScreen.hasSaved == 1 ? 4 : 2);
        for (int item : order) {
            Phone.press(Phone.DOWN);
            assertEquals(item, item());
        }
        choose(2);
        Phone.press(Phone.DOWN);
        assertEquals(60, item());
        Phone.press(Phone.UP);
        assertEquals(2, item());
        Phone.press(Phone.LEFT);
        assertEquals(60, item());
        Phone.press(Phone.RIGHT);
        assertEquals(2, item());

        // With room for one row, the list shows the selected item, the last one too.
        choose(110);
        MenuJobsTest.TextGraphics row = new MenuJobsTest.TextGraphics();
        Phone.call("drawItemList", row, GameScreen.menuItems, 0, 0, 240, 21, 0, 0, Game.menuItemCount);
        assertTrue(row.texts + "", row.texts.contains(GameScreen.menuItemLabel(110)));

        choose(60);
        Phone.press(Phone.FIRE);
        assertEquals(60, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.state());
        choose(25);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(25, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.state());
    }

    @Test
    public void job3NewGameRunsTheIntroScreensThenTheLevelMessageAndPlaysLevelOne() {
        menu();
        choose(2);
        Phone.press(Phone.FIRE);
        // The intro screens advance with the frames: screen 0, then screen 1 with the intro text.
        Phone.waitFor("intro screen 1", () -> Phone.state() == 2 && Phone.num("gameMode") == 0
                && Phone.num("introScreen") == 1 && Phone.num("lastMessageId") == 10);
        assertEquals(0, Phone.num("currentLevel"));
        assertEquals(3, Phone.num("livesLeft"));
        skipIntro();
        assertEquals(0, Phone.num("lastMessageId"));
        assertEquals(0, Phone.num("currentLevel"));
        // The climber comes in to the start of the level and stands there.
        Phone.waitFor("the climber at the start", () -> Phone.num("playerState") == 2);
        assertEquals(Phone.num("targetX"), Phone.num("playerX"));
        assertEquals(Phone.num("startY"), Phone.num("playerY"));
        assertEquals(2, Phone.state());
    }

    @Test
    public void job4WalkClimbJumpAndFallOffTheBottomCostsALife() {
        newGame();
        int livesBefore = Phone.num("livesLeft");
        int x0 = Phone.num("playerX");
        int y0 = Phone.num("playerY");
        // Held right: the climber walks and climbs the first step of tower 1.
        GameScreen.instance.keyPressed(Phone.RIGHT);
        Phone.waitFor("a climbed step", () -> Phone.num("playerState") == 2 && Phone.num("playerY") <= y0 - 12);
        GameScreen.instance.keyReleased(Phone.RIGHT);
        Phone.frames(2);
        assertTrue("walked right", Phone.num("playerX") > x0);
        int x1 = Phone.num("playerX");
        int y1 = Phone.num("playerY");
        // 1 jumps up-left: the climber rises above where it stood, moves left and lands.
        int[] top = {y1};
        boolean[] jumped = {false};
        GameScreen.instance.keyPressed(KEY_1);
        Phone.waitFor("the jump and the landing", () -> {
            top[0] = Math.min(top[0], Phone.num("playerY"));
            jumped[0] |= Phone.num("playerState") != 2;
            return jumped[0] && Phone.num("playerState") == 2;
        });
        GameScreen.instance.keyReleased(KEY_1);
        assertTrue("the jump rises", top[0] < y1);
        assertTrue("the jump goes left", Phone.num("playerX") < x1);
        // Held left: the climber walks round the ring past column 0 and falls off the bottom.
        boolean[] wrapped = {false};
        GameScreen.instance.keyPressed(Phone.LEFT);
        Phone.waitFor("the fall into the sea", () -> {
            if (Phone.num("playerX") > 300) {
                wrapped[0] = true;
            }
            return Phone.num("playerState") == 21;
        });
        GameScreen.instance.keyReleased(Phone.LEFT);
        assertTrue("walked round the ring", wrapped[0]);
        assertEquals(livesBefore, Phone.num("livesLeft"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level reloaded", () -> Phone.num("livesLeft") == livesBefore - 1);
        assertEquals(2, Phone.num("gameMode"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the climber back at the start", () -> Phone.num("playerState") == 2);
        assertEquals(Phone.num("targetX"), Phone.num("playerX"));
        assertEquals(Phone.num("startY"), Phone.num("playerY"));
    }

    @Test
    public void job5UpUnderTheExitDoorEndsTheLevelUnlocksItsPictureAndLoadsTheNext() {
        newGame();
        int[] door = find(6);
        pause();
        Phone.set(GameScreen.class, "galleryMask", (Integer) Phone.get(GameScreen.class, "galleryMask") & ~2);
        placeOn(door[0], door[1] + 1);
        resume();
        Phone.press(Phone.UP);
        Phone.waitFor("the ending", () -> Phone.num("gameMode") == 7);
        for (int i = 0; i < 10 && Phone.num("endingStage") < 4; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("stage 5 of the ending", () -> Phone.num("endingStage") == 5);
        Phone.frames(2);
        Phone.waitFor("the tower-done text shown on the black of stage 5",
                () -> screenHasColourBut(0) && Phone.num("endingStage") == 5);
        pressUntil(Phone.FIRE, "the next level's message", () -> Phone.num("gameMode") == 1);
        assertEquals(2, (Integer) Phone.get(GameScreen.class, "galleryMask") & 2);
        assertEquals(1, Phone.num("currentLevel"));
        assertEquals(levelHeader(1)[0], Phone.num("laneCount"));
        assertEquals(levelHeader(1)[1] * 26, Phone.num("targetX"));
        pressUntil(Phone.FIRE, "play on level 2", () -> Phone.num("gameMode") == 2);
        assertEquals(1, Phone.num("currentLevel"));
        assertEquals(2, Phone.state());
    }

    @Test
    public void job6LosingTheLastLifeShowsTheLoseMessageScoresAndNameEntry() {
        newGame();
        int lane = Phone.num("laneCount");
        int[][] map = tileMap();
        int hole = -1;
        for (int c = 0; c < 16 && hole < 0; c++) {
            if (map[c][lane - 1] == 0 && map[c][lane - 2] == 0 && map[c][lane - 3] == 0) {
                hole = c;
            }
        }
        assertTrue("a gap in the bottom row", hole >= 0);
        pause();
        Phone.set(Game.class, "livesLeft", 0);
        int score = 990000;
        ((int[]) Phone.get(Game.class, "scores"))[8] = score;
        placeOn(hole, lane - 1);
        resume();
        Phone.waitFor("the fatal fall", () -> Phone.num("playerState") == 21);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the lose message", () -> Phone.num("gameMode") == 5);
        assertEquals(11, Phone.num("dialogId"));
        pressUntil(Phone.FIRE, "the score table", () -> Phone.num("gameMode") == 6);
        assertEquals(12, Phone.num("dialogId"));
        pressUntil(Phone.FIRE, "the name entry", () -> Phone.state() != 2);
        assertEquals(26, Phone.state());
        assertEquals(0, GameScreen.hasSaved);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the high score table", () -> Phone.state() == 25);
        assertEquals(0, GameScreen.highlightedScore);
        assertEquals(score, GameScreen.scores.scoreValue(1));
        assertEquals(GameScreen.playerName.trim(), GameScreen.scores.nameAt(1));
    }

    @Test
    public void job7BackInPlayPausesToTheMenuOnResumeAndResumeContinues() {
        newGame();
        Phone.hold(Phone.RIGHT, 3);
        Phone.frames(3);
        int level = Phone.num("currentLevel");
        int x = Phone.num("playerX");
        int y = Phone.num("playerY");
        int livesBefore = Phone.num("livesLeft");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", () -> Phone.state() == 1);
        assertEquals(4, item());
        assertEquals(Strings.get("mre"), GameScreen.menuItemLabel(4));
        int ticks = Phone.num("timeBonusTicks");
        Phone.sleep(600);
        assertEquals("no play while paused", ticks, Phone.num("timeBonusTicks"));
        waitLoaded();
        Phone.press(Phone.FIRE);
        Phone.waitFor("play again", () -> Phone.state() == 2);
        waitLoaded();
        assertEquals(0, GameScreen.paused);
        assertEquals(level, Phone.num("currentLevel"));
        assertEquals(x, Phone.num("playerX"));
        assertEquals(y, Phone.num("playerY"));
        assertEquals(livesBefore, Phone.num("livesLeft"));
        assertEquals(2, Phone.num("gameMode"));
        Phone.waitFor("the time bonus counting on", () -> Phone.num("timeBonusTicks") != ticks);
    }

    @Test
    public void job8GameInProgressIsSavedInCfgAndTheReloadedMenuOffersResume() throws Exception {
        newGame();
        Phone.hold(Phone.RIGHT, 3);
        Phone.frames(3);
        int x = Phone.num("playerX");
        int y = Phone.num("playerY");
        int livesBefore = Phone.num("livesLeft");
        int score = ((int[]) Phone.get(Game.class, "scores"))[8];
        pause();
        // Toggling vibration in the options writes the settings record, twice to leave it as it was.
        byte vibration = GameScreen.vibrateOff;
        choose(70);
        Phone.press(Phone.FIRE);
        assertEquals(70, Phone.state());
        Phone.press(Phone.DOWN);
        assertEquals(15, item());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(vibration, GameScreen.vibrateOff);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.state());
        // A restarted MIDlet starts with no game; the settings record brings it back.
        GameScreen.hasSaved = 0;
        GameScreen.menuChoice = 2;
        Phone.set(Game.class, "playerX", 0);
        Phone.set(Game.class, "playerY", 0);
        Phone.set(Game.class, "livesLeft", 0);
        Phone.set(Game.class, "scores", new int[9]);
        Phone.set(Game.class, "tileMap", new int[16][1]);
        Method load = GameScreen.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        assertEquals((byte) 1, load.invoke(null));
        assertEquals(1, GameScreen.hasSaved);
        assertEquals(4, item());
        assertEquals(Strings.get("mre"), GameScreen.menuItemLabel(4));
        assertEquals(x, Phone.num("playerX"));
        assertEquals(y, Phone.num("playerY"));
        assertEquals(livesBefore, Phone.num("livesLeft"));
        assertEquals(score, ((int[]) Phone.get(Game.class, "scores"))[8]);
        assertEquals(levelHeader(0)[0], tileMap()[0].length);
        resume();
        Phone.frames(3);
        assertEquals(2, Phone.num("gameMode"));
        assertEquals(x, Phone.num("playerX"));
        assertEquals(y, Phone.num("playerY"));
    }

    @Test
    public void job9HelpDialogsTypeOutScrollAndGoBackToTheHelpMenuAndTheMenu() {
        menu();
        choose(60);
        Phone.press(Phone.FIRE);
        assertEquals(60, Phone.state());
        assertEquals(61, item());
        GameData dialog = (GameData) Phone.get(Game.class, "dialog");
        boolean scrolled = false;
        try {
            scrolled = readHelpPages(dialog);
        } finally {
            // Back in a scrolling dialog only pages up, so a failed check leaves by another key.
            if (Phone.state() == 3) {
                waitLoaded();
                Phone.press(Phone.LEFT);
            }
        }
        assertTrue("a help page scrolls", scrolled);
        assertEquals(65, item());
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.state());
        assertEquals(60, item());
    }

    /** Opens help pages 61 to 64 in turn; true when one of them scrolled. */
    private static boolean readHelpPages(GameData dialog) {
        boolean scrolled = false;
        for (int page = 61; page <= 64; page++) {
            assertEquals(page, item());
            Object before = Phone.get(Game.class, "message");
            Phone.press(Phone.FIRE);
            assertEquals(3, Phone.state());
            Phone.waitFor("the text typing", () -> Phone.get(Game.class, "message") != before
                    && Phone.num("revealedChars") > 0 && Phone.num("revealedChars") < Phone.num("messageLength"));
            int typed = Phone.num("revealedChars");
            Phone.waitFor("the text typing on", () -> Phone.num("revealedChars") > typed);
            assertTrue("typed out letter by letter", Phone.num("revealedChars") < Phone.num("messageLength"));
            Phone.press(Phone.UP);
            Phone.waitFor("the whole text", () -> Phone.num("revealedChars") == Phone.num("messageLength"));
            if (Phone.num("canScroll") == 1) {
                int line = scroll(dialog);
                Phone.press(Phone.DOWN);
                assertEquals(line + 1, scroll(dialog));
                Phone.press(Phone.UP);
                assertEquals(line, scroll(dialog));
                scrolled = true;
            }
            Phone.press(Phone.LEFT);
            assertEquals(60, Phone.state());
            assertEquals(page, item());
            waitLoaded();
            Phone.press(Phone.DOWN);
        }
        return scrolled;
    }

    @Test
    public void job17CheatSequenceUnlocksAllPictures() {
        newGame();
        pause();
        Object mask = Phone.get(GameScreen.class, "galleryMask");
        Phone.set(GameScreen.class, "galleryMask", 0);
        try {
            resume();
            // Cheat 1 of Game.cheatCodes: 7 3 9 9 4 2 5 5 unlocks the pictures of all six towers.
            for (int key : new int[] {55, 51, 57, 57, 52, 50, 53, 53}) {
                Phone.press(key);
            }
            assertEquals(0x7e, (Integer) Phone.get(GameScreen.class, "galleryMask") & 0x7e);
        } finally {
            Phone.set(GameScreen.class, "galleryMask", mask);
        }
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The main menu, ready for keys. */
    private static void menu() {
        Phone.menu();
        waitLoaded();
    }

    /** Waits until the game's screen load has finished, so keys are taken again. */
    private static void waitLoaded() {
        // The game clears inputLocked before it sets loadingDone, in the same paint, so the pair
        // is read outside a paint and again a couple of frames later.
        BooleanSupplier loaded = () -> Phone.num("inputLocked") == 0 && Phone.num("loadingDone") == 0
                && Phone.get(GameScreen.class, "painting").equals((byte) 0);
        Phone.waitFor("the screen to load", loaded);
        Phone.frames(2);
        Phone.waitFor("the screen to load", loaded);
    }

    private static int item() {
        return GameScreen.menuItems[GameScreen.menuChoice];
    }

    /** Moves the menu cursor down to an item. */
    private static void choose(int item) {
        for (int i = 0; i < 12 && item() != item; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(item, item());
    }

    /** A new game from the menu, intro skipped, climber standing at the start of level 1. */
    private static void newGame() {
        menu();
        choose(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the new game", () -> Phone.state() == 2 && Phone.num("gameMode") == 0);
        skipIntro();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the climber at the start", () -> Phone.num("playerState") == 2);
    }

    /**
     * Fire skips the intro screens once they have been seen, which the game records in
     * introSeen; it is set here so that no test waits the whole intro (about 20 s) in a fresh
     * JVM. Job 3 sees the intro screens run before it skips them.
     */
    private static void skipIntro() {
        Phone.set(Game.class, "introSeen", 1);
        pressUntil(Phone.FIRE, "play", () -> Phone.num("gameMode") == 2);
        waitLoaded();
    }

    private static void pause() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", () -> Phone.state() == 1);
        waitLoaded();
    }

    private static void resume() {
        assertEquals(4, item());
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> Phone.state() == 2);
        waitLoaded();
    }

    /** Puts the climber's feet on a row of a column (while play is paused). */
    private static void placeOn(int column, int row) {
        Phone.call("setX", column * 26);
        Phone.call("setY", row * 12 - 14);
    }

    private static int[][] tileMap() {
        return (int[][]) Phone.get(Game.class, "tileMap");
    }

    /** Column and row of the first tile with this code. */
    private static int[] find(int code) {
        int[][] map = tileMap();
        for (int c = 0; c < map.length; c++) {
            for (int r = 0; r < map[c].length; r++) {
                if (map[c][r] == code) {
                    return new int[] {c, r};
                }
            }
        }
        throw new AssertionError("no tile " + code);
    }

    /** Row count and start column of a level in /glev.bin. */
    private static int[] levelHeader(int level) {
        try (InputStream in = PlayJobsTest.class.getResourceAsStream("/glev.bin")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                bytes.write(b);
            }
            byte[] data = bytes.toByteArray();
            int base = (data[2 * level + 1] & 0xff) << 8 | data[2 * level + 2] & 0xff;
            return new int[] {data[base] & 0xff, data[base + 9]};
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the top three quarters of the screen, above the soft key labels, hold another colour. */
    private static boolean screenHasColourBut(int rgb) {
        try {
            Field field = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
            field.setAccessible(true);
            javax.microedition.lcdui.Image screen = (javax.microedition.lcdui.Image) field.get(GameScreen.instance);
            return Phone.hasColourBut(screen, screen.getHeight() * 3 / 4, rgb);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int scroll(GameData dialog) {
        try {
            Field field = GameData.class.getDeclaredField("scroll");
            field.setAccessible(true);
            return field.getInt(dialog);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses a key (waiting for loads between presses) until the condition holds. */
    private static void pressUntil(int key, String what, BooleanSupplier condition) {
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
            waitLoaded();
            Phone.press(key);
            Phone.frames(2);
        }
        assertTrue("pressing on to " + what, condition.getAsBoolean());
    }
}
