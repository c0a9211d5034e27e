/*
 * The data rules under the jobs: points and ranks, the "Cfg" save record, the help dialog's
 * wrapping and scrolling, texts and languages, key mapping. Work on Game's statics runs in the
 * menu with the game loop held (held), which puts Game's data fields back afterwards.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.*;
import java.util.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The tests drive the running game through Phone and reach private members of Game and GameScreen
 * by name through reflection. Renaming one of those members therefore fails these tests only when
 * they run.
 */
public class DataRulesTest {

    @Test
    public void playAddsEachKindOfPointsToItsPartAndToTheTotalOnce() {
        Phone.menu();
        held(() -> {
            // Fresh arrays replace Game's own for the test, and held puts the originals back.
            // Index 8 of the score parts is the total; indices 0 to 7 are the kinds of points.
            int[] scoreParts = new int[9];
            int[][] tiles = new int[16][12];
            int[][] fx = new int[30][15];
            Phone.set(Game.class, "scores", scoreParts);
            Phone.set(Game.class, "tileMap", tiles);
            Phone.set(Game.class, "effectTable", fx);
            put("noHitCheat", 0);
            put("playerState", 2);
            put("playerX", 100);
            put("playerY", 58);
            // A piece thrown right from x 100, y 58 samples column 112 / 26 = 4, rows 58/12 = 4, 62/12 = 5, 54/12 = 4.
            tiles[4][5] = 2;
            fly("checkPieceHitsTile");
            assertArrayEquals("a blocked piece scores nothing", new int[9], scoreParts);
            tiles[4][5] = 0;
            // The goal tile at sampled row 4 pays 50 into part 3 and the same into the total.
            tiles[4][4] = 9;
            fly("checkPieceHitsTile");
            assertArrayEquals("goal tile 9", new int[] {0, 0, 0, 50, 0, 0, 0, 0, 50}, scoreParts);
            fly("checkPieceHitsTile");
            assertEquals("the goal is used up: the piece flies on", 0, Phone.num("throwStep"));
            // A piece hitting an effect makes it a star, which flies to the player and pays 50 once caught.
            fx[0] = new int[] {1, 1, 100, 58, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            fly("checkPieceHitsEffect");
            assertEquals("the hit pays nothing itself", 50, scoreParts[8]);
            // Sixty updates give the star time to reach the player at (100, 58). Catching it adds
            // 50 to part 2, making the total 100.
            for (int i = 0; i < 60; i++) {
                Phone.call("updateEffects");
            }
            assertEquals("the star is caught", 0, fx[0][0]);
            assertArrayEquals(new int[] {0, 0, 50, 50, 0, 0, 0, 0, 100}, scoreParts);
            // An effect touching the player kills and pays 30, once for each effect.
            fx[1] = new int[] {1, 0, 100, 58, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            Phone.call("checkPlayerHitsEffect");
            // Touching sets playerState to 19. After the state is put back to 2, the same effect
            // is checked again and part 1 stays at 30.
            assertEquals(19, Phone.num("playerState"));
            put("playerState", 2);
            Phone.call("checkPlayerHitsEffect");
            assertArrayEquals(new int[] {0, 30, 50, 50, 0, 0, 0, 0, 130}, scoreParts);
            // A tower's door pays the time left (37) and 10000; the last tower's 1000 a life left.
            put("currentLevel", 0);
            put("timeBonus", 37);
            Phone.call("levelComplete");
            // Worked: 130 before, plus 37 into part 5 and 10000 into part 6, gives 10167.
            assertArrayEquals(new int[] {0, 30, 50, 50, 0, 37, 10000, 0, 10167}, scoreParts);
            put("currentLevel", 5);
            put("livesLeft", 4);
            // The parts sum to 30 + 50 + 50 + 37 + 10000 + 4000 = 14167, so on the last tower this
            // call adds only 4 lives times 1000.
            Phone.call("levelComplete");
            assertEquals(4000, scoreParts[7]);
            assertEquals(14167, scoreParts[8]);
            assertEquals("the total is the sum of the parts", scoreParts[0] + scoreParts[1] + scoreParts[2] + scoreParts[3] + scoreParts[4] + scoreParts[5] + scoreParts[6] + scoreParts[7], scoreParts[8]);
            // The score list: a line for each part, a blank line, the total.
            Phone.call("showDialog", 12, 1);
            String list = "";
            for (int i = 0; i < 9; i++) {
                list += (i == 8 ? "\n" : "") + Strings.get("gs" + i) + ": " + scoreParts[i] + (i < 8 ? "\n" : "");
            }
            assertEquals(list, Phone.get(Game.class, "message").toString());
        });
    }

    @Test
    public void aFinalScorePlacesByRankTiesRankBelowAndOffTheTableSkipsNameEntry() {
        Phone.menu();
        // The records and GameScreen statics that ending games changes are kept here and restored
        // in finally.
        byte[] his = Draw.loadRecord("HiS");
        byte[] cfg = Draw.loadRecord("Cfg");
        ScoreStore table = GameScreen.scores;
        String name = GameScreen.playerName;
        byte saved = GameScreen.hasSaved;
        int highlight = GameScreen.highlightedScore;
        try {
            // A single zero byte reads back as a count of 0, so the store below starts empty.
            Draw.saveRecord("HiS", new byte[1]);
            GameScreen.scores = new ScoreStore("HiS", 10);
            // Ten rows, 1000 down to 100, fill the capacity of 10.
            for (int i = 0; i < 10; i++) {
                GameScreen.scores.insertScore("N" + i, 1000 - 100 * i);
            }
            GameScreen.playerName = "TESTER";
            // 650 first beats 600 at index 4, so it takes rank 5. highlightedScore is that 0-based
            // row, 4, and 100N9 falls off the full table.
            endGame(650, 5);
            assertEquals("the new row is highlighted", 4, GameScreen.highlightedScore);
            assertEquals("the lowest drops off", "1000N0 900N1 800N2 700N3 650TESTER 600N4 500N5 400N6 300N7 200N8 ", stored());
            // 600 does not beat the stored 600 and first beats 500, so it takes rank 7, below the
            // existing 600.
            endGame(600, 7);
            String ranked = "1000N0 900N1 800N2 700N3 650TESTER 600N4 600TESTER 500N5 400N6 300N7 ";
            assertEquals("a tie ranks below", ranked, stored());
            // 300 does not beat the lowest stored 300 and the table is full, so rankOf gives 0: no
            // name entry and no change.
            endGame(300, 0);
            assertEquals(ranked, stored());
        } finally {
            Phone.menu();
            GameScreen.scores = table;
            GameScreen.playerName = name;
            GameScreen.hasSaved = saved;
            GameScreen.highlightedScore = highlight;
            Draw.saveRecord("HiS", his);
            Draw.saveRecord("Cfg", cfg);
        }
    }

    @Test
    public void aGameInProgressIsWrittenToCfgAndReadBackFieldForField() {
        Phone.menu();
        byte[] cfg = Draw.loadRecord("Cfg");
        // The seven GameScreen settings, the values to save, and the zeros that clear them, boxed
        // as Byte where the field is a byte.
        String[] screenFields = {"hasSaved", "menuChoice", "languageIndex", "soundOff", "vibrateOff", "playerName", "galleryMask"};
        Object[] kept = new Object[7];
        Object[] settings = {(byte) 1, 1, 1, (byte) 1, (byte) 1, "ROUNDS", 0x5a};
        Object[] zero = {(byte) 0, 0, 0, (byte) 0, (byte) 0, "", 0};
        for (int i = 0; i < 7; i++) {
            kept[i] = Phone.get(GameScreen.class, screenFields[i]);
        }
        try {
            held(() -> {
                // Distinct values; the wide ones are values the game holds, among them the marker parked at
                // screen width + 1, a piece thrown to x 300, the marker's wait at 200 of 280 ticks, the
                // intro's scroll on screen 3.
                List<String> wide = Arrays.asList(("timeBonus 300 targetX 208 startY 454 laneCount 40 boardOffsetY -250 "
                        + "playerX 405 playerY 430 playerRow 37 pieceY 333 markerY 310 markerIdleTime 280 reelOffset 1234 "
                        + "endingPlayerX 216 distanceTraveled 498 baseY 516 markerX 241 pieceX 300 markerTimer 200 introScroll -150").split(" "));
                Map<String, Integer> wrote = new LinkedHashMap<>();
                // Counts -19, -18, ... -1, then 1, 2, ..., skipping 0. Every field thus gets a
                // different non-zero value, and any field loadSettings fails to set back shows
                // once all are zeroed below.
                int next = -20;
                for (String f : SAVED) {
                    next += next == -1 ? 2 : 1;
                    int at = wide.indexOf(f);
                    // A field named in the wide list takes the value that follows its name
                    // instead.
                    wrote.put(f, at < 0 ? next : Integer.parseInt(wide.get(at + 1)));
                    put(f, wrote.get(f));
                }
                String[] arrays = {"tileMap", "portalTable", "liftTable", "effectTable", "scores"};
                int[][][] data = {new int[16][40], new int[30][4], new int[20][11], new int[30][15], new int[1][9]};
                int v = -300;
                for (int t = 0; t < 5; t++) {
                    for (int[] row : data[t]) {
                        for (int j = 0; j < row.length; j++) {
                            // tileMap holds v * 7 & 255, which stays in 0 to 255. scores holds
                            // 123457 * j + 1, reaching 987657 at j 8. The other tables take v on
                            // from where tileMap left it, so portalTable starts at -300 + 640 =
                            // 340.
                            row[j] = t == 0 ? v++ * 7 & 255 : t == 4 ? 123457 * j + 1 : v++;
                        }
                    }
                    // Copies are handed to Game so the data kept for comparison cannot change
                    // through it. scores is a single row.
                    Phone.set(Game.class, arrays[t], copy(t == 4 ? data[t][0] : data[t]));
                }
                for (int i = 0; i < 7; i++) {
                    Phone.set(GameScreen.class, screenFields[i], settings[i]);
                }
                // member called on a class invokes that class's private static no-argument method.
                member(GameScreen.class, "saveSettings");
                // Every saved field, setting and table is cleared, so only the record can bring
                // the values back.
                for (String f : SAVED) {
                    put(f, 0);
                }
                for (int i = 0; i < 7; i++) {
                    Phone.set(GameScreen.class, screenFields[i], zero[i]);
                }
                for (String a : arrays) {
                    Phone.set(Game.class, a, null);
                }
                assertEquals((byte) 1, member(GameScreen.class, "loadSettings"));
                assertEquals("resume is offered", 1, GameScreen.hasSaved);
                // hasSaved is checked above; menuChoice is not compared.
                for (int i = 2; i < 7; i++) {
                    assertEquals(screenFields[i], settings[i], Phone.get(GameScreen.class, screenFields[i]));
                }
                // Mismatches are collected as field, written value and value read, so one failure
                // names every field lost.
                List<String> lost = new ArrayList<>();
                wrote.forEach((f, w) -> {
                    if (Phone.num(f) != w) {
                        lost.add(f + " " + w + " -> " + Phone.num(f));
                    }
                });
                assertTrue("fields not read back: " + lost, lost.isEmpty());
                for (int t = 0; t < 4; t++) {
                    assertTrue(arrays[t], Arrays.deepEquals(data[t], (int[][]) Phone.get(Game.class, arrays[t])));
                }
                assertArrayEquals(data[4][0], (int[]) Phone.get(Game.class, "scores"));
                // Without a game in progress the record keeps the settings only: no game, no resume.
                GameScreen.hasSaved = 0;
                member(GameScreen.class, "saveSettings");
                put("currentLevel", 3);
                assertEquals((byte) 1, member(GameScreen.class, "loadSettings"));
                assertEquals(0, GameScreen.hasSaved);
                assertEquals(3, Phone.num("currentLevel"));
            });
        } finally {
            for (int i = 0; i < 7; i++) {
                Phone.set(GameScreen.class, screenFields[i], kept[i]);
            }
            Draw.saveRecord("Cfg", cfg);
        }
    }

    @Test
    public void theHelpDialogWrapsToTheBoxBreaksLinesAndScrollsToTheLastLineAndNoFurther() {
        Phone.menu();
        try {
            // Item 60 opens the help menu and 64 the about text.
            choose(60);
            choose(64);
            Phone.waitFor("the about text", () -> Phone.state() == 3 && Phone.num("screenEntered") == 1
                    && Phone.num("messageLength") > 0 && Phone.num("loadingDone") == 0);
            // DOWN is pressed while the text is still appearing; the wait below then needs every
            // character shown.
            Phone.press(Phone.DOWN);
            Phone.waitFor("all of it", () -> Phone.num("revealedChars") == Phone.num("messageLength") && Phone.num("revealAll") == 0);
            GameData box = (GameData) Phone.get(Game.class, "dialog");
            Vector<?> lines = (Vector<?>) member(box, "lines");
            // The same small system font that GameData lays out with, so the widths here match its
            // wrapping.
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int width = (Integer) member(box, "right") - (Integer) member(box, "left");
            int n = 0;
            // A limit of -1 keeps trailing empty strings, matching the empty last line layoutText
            // adds after a final line break.
            for (String paragraph : Phone.get(Game.class, "message").toString().split("\n", -1)) {
                String joined = (String) lines.get(n++);
                // While the joined lines are shorter than the paragraph, the next line continues
                // it. Each break must be forced: the line before, a space and the next line's
                // first word together must be wider than the box.
                while (joined.length() < paragraph.length()) {
                    String before = (String) lines.get(n - 1);
                    String line = (String) lines.get(n++);
                    assertTrue("broken early: " + before, font.stringWidth(before + " " + line.split(" ")[0]) > width);
                    joined += " " + line;
                }
                assertEquals("a line break starts a new line", paragraph, joined);
            }
            assertEquals(n, box.totalLines);
            for (Object line : lines) {
                assertTrue("wider than the box: " + line, font.stringWidth((String) line) <= width);
            }
            int shown = box.visibleLines;
            // last is the largest scroll, where the final line is the bottom one shown.
            int last = box.totalLines - shown;
            int at = scroll(box);
            assertTrue("the about text scrolls", last > 2 * shown && !box.isAtEnd());
            Phone.press(Phone.DOWN);
            assertEquals(at + 1, scroll(box));
            Phone.press(Phone.UP);
            assertEquals(at, scroll(box));
            // FIRE moves down a page, clamped at last. With 7 lines shown and last 20, the scroll
            // goes from 0 to 7, 14, then 20.
            for (int i = 0; i < last && !box.isAtEnd(); i++) {
                Phone.press(Phone.FIRE);
                assertEquals("fire pages down", at = Math.min(at + shown, last), scroll(box));
            }
            // At the end, neither DOWN nor FIRE moves further.
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertEquals("the last line is the bottom one, no further", last, scroll(box));
            assertTrue(box.isAtEnd());
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals("back pages up", last - shown, scroll(box));
            Phone.press(Phone.LEFT);
            assertEquals("another key goes back to the help menu", 60, Phone.state());
        } finally {
            // Leaves the dialog with LEFT if an assertion stopped the test inside it.
            if (Phone.state() == 3) {
                Phone.press(Phone.LEFT);
            }
            Phone.menu();
        }
    }

    @Test
    public void textsReadAsWrittenFallBackToTheirKeyAndTheOtherLanguageChangesTheMenuAndTheSettings() {
        Phone.menu();
        // The expected texts come from the /t resource through a separate reader. 1 - before picks
        // the other of languages 0 and 1.
        int before = Strings.current;
        Map<String, String> first = texts(before);
        Map<String, String> second = texts(1 - before);
        // Needs at least one text with a line break, so the \n escape is covered.
        assertTrue("a text with a line break", first.values().stream().anyMatch(text -> text.contains("\n")));
        first.forEach((key, text) -> assertEquals(key, text, Strings.get(key)));
        assertEquals("no such key", Strings.get("no such key"));
        // Menu item ids and the keys of their labels, pair by pair.
        int[] items = {2, 60, 70, 22, 25, 110};
        String[] keys = {"mst", "mhe", "mop", "mga", "msc", "mqu"};
        try {
            language(1 - before);
            assertEquals(1 - before, Strings.current);
            for (int i = 0; i < items.length; i++) {
                // The two languages must differ here, or the label check could not show the
                // switch.
                assertNotEquals(first.get(keys[i]), second.get(keys[i]));
                assertEquals(second.get(keys[i]), GameScreen.menuItemLabel(items[i]));
            }
            // The saved language is read from the Cfg record, not from memory.
            assertEquals("the choice is in the settings", 1 - before, savedLanguage());
        } finally {
            // Switching back uses the same screens, so later tests see the original language.
            language(before);
        }
        assertEquals(first.get("mst"), GameScreen.menuItemLabel(2));
        assertEquals(before, savedLanguage());
    }

    @Test
    public void heldKeysSetTheirBitsAndReleaseClearsThem() {
        Phone.menu();
        // Each code is paired with the bits it must set alone. A digit that is also a direction
        // sets both, so '2' gives 1 | 1 << 7. '0' sets only bit 5, and the soft keys set none.
        int[] codes = {Phone.UP, '2', Phone.DOWN, '8', Phone.LEFT, '4', Phone.RIGHT, '6', Phone.FIRE, '5', '0', '1', '3',
            '7', '9', Phone.LEFT_SOFT, Phone.RIGHT_SOFT};
        int[] bits = {1, 1 | 1 << 7, 2, 2 | 1 << 13, 4, 4 | 1 << 9, 8, 8 | 1 << 11, 16, 16 | 1 << 10, 1 << 5, 1 << 6,
            1 << 8, 1 << 12, 1 << 14, 0, 0};
        held(() -> {
            try {
                for (int i = 0; i < codes.length; i++) {
                    GameScreen.instance.keyPressed(codes[i]);
                    assertEquals("key " + codes[i], bits[i], Input.keyState);
                    GameScreen.instance.keyReleased(codes[i]);
                    assertEquals("released " + codes[i], 0, Input.keyState);
                }
                // With two keys held, releasing LEFT clears bit 4 and leaves the bit of '1'.
                GameScreen.instance.keyPressed(Phone.LEFT);
                GameScreen.instance.keyPressed('1');
                assertEquals(4 | 1 << 6, Input.keyState);
                GameScreen.instance.keyReleased(Phone.LEFT);
                assertEquals("the other key stays held", 1 << 6, Input.keyState);
            } finally {
                // Cleared even on failure, since held's wait for the idle menu needs lastKey 0.
                Input.keyState = 0;
                GameScreen.lastKey = 0;
            }
        });
    }

    @Test
    public void digitKeysMoveAndChooseLikeTheArrowsSoftKeysChooseAndGoBack() {
        Phone.menu();
        // DOWN must move the choice, so start and down differ and each key below can be told
        // apart.
        int start = GameScreen.menuChoice;
        Phone.press(Phone.DOWN);
        int down = GameScreen.menuChoice;
        assertNotEquals(start, down);
        // Each pair is a key and the choice expected after pressing it.
        for (int[] m : new int[][] {{'2', start}, {'8', down}, {Phone.UP, start}, {'4', down}, {'6', start}}) {
            Phone.press(m[0]);
            assertEquals("key " + m[0], m[1], GameScreen.menuChoice);
        }
        // 5, the left soft key and FIRE each choose item 70 in turn, and the right soft key
        // returns to state 1 after each.
        for (int key : new int[] {'5', Phone.LEFT_SOFT, Phone.FIRE}) {
            choose(70, key);
            assertEquals("key " + key + " chooses", 70, Phone.state());
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals("right soft goes back", 1, Phone.state());
        }
    }

    /** The fields Game.save writes one by one, in its order. */
    private static final String[] SAVED = ("gameMode currentLevel livesLeft timeBonus heightPercent noCountdownCheat noHitCheat dialogId "
            + "introScreen introFrame introSeen typingSkipped introScroll entryWait targetX startY bestRow laneCount boardOffsetY "
            + "exitDoorOffset playerState playerX playerY playerColumn playerRow fallSpeed liftIndex liftColumn liftApproachDir portalIndex "
            + "approachColumn approachRow approachDir destPortal destColumn destRow travelDirX travelDirY driftDir facingDir "
            + "sinkTimer sinkCol sinkRow crumbleTimer crumbleColumn crumbleRow climbFrame bounceIdx knockdownStage fallDist fallTimer "
            + "hitFlash throwStep throwDir pieceX pieceY pieceDepth pieceOffsetX pieceVisible markerEnabled markerState "
            + "markerTimer markerX markerY markerSide markerIdleTime markerHoldTime timeBonusTicks lastMessageId endingStage endingTimer reelSpeed "
            + "reelOffset endingSpriteFrame endingPlayerX endingPlayerPose endingPlayerFrame jitterX jitterY distanceTraveled baseY flash "
            + "swaySpeed bobVelocity swayDirection bobDirection timeUpTimer playerAnim animRow animCounter hudOffset").split(" ");

    /** A piece in flight to the right from x 100, y 58, then one step of the given check. */
    private static void fly(String check) {
        // Each check starts from the same piece: step 0, thrown right, at (100, 58).
        put("throwStep", 0);
        put("throwDir", 1);
        put("pieceX", 100);
        put("pieceY", 58);
        Phone.call(check);
    }

    /** Sets an int or byte field of Game. */
    private static void put(String name, int value) {
        // Boxes the value as Byte when the field holds a byte, so the field keeps its type; the
        // value is then cut to its low 8 bits.
        Phone.set(Game.class, name, Phone.get(Game.class, name) instanceof Byte ? (Object) (byte) value : value);
    }

    /** Ends a game with this total as the game does (Game.showResult); enters the name if it ranks. */
    private static void endGame(int total, int rank) {
        Phone.menu();
        held(() -> {
            int[] scoreParts = new int[9];
            scoreParts[8] = total;
            Phone.set(Game.class, "scores", scoreParts);
            Phone.call("showResult");
        });
        // State 25 is the score table and 26 the name entry.
        assertEquals("name entry only for a score that places", rank == 0 ? 25 : 26, Phone.state());
        if (rank > 0) {
            // Waits until the name entry has its character set before reading the rank label.
            Phone.waitFor("the name entry", () -> Phone.get(GameScreen.class, "charSet") != null);
            assertTrue(Phone.get(GameScreen.class, "rankLabel").toString().endsWith(" " + rank));
            Phone.press(Phone.FIRE);
            Phone.waitFor("the score table", () -> Phone.state() == 25);
        }
    }

    /** The table as stored in record "HiS". */
    private static String stored() {
        // Reads the record afresh, so the test sees what was saved rather than the table in
        // memory. Each row reads as score, name and a space.
        ScoreStore store = new ScoreStore("HiS", 10);
        String text = "";
        for (int i = 1; i <= store.count(); i++) {
            text += store.scoreValue(i) + store.nameAt(i) + " ";
        }
        return text;
    }

    /** Moves down the current menu (with 8 when a key is given) to the item and chooses it. */
    private static void choose(int item, int... key) {
        // At most 12 presses, so an item missing from the menu ends the loop. When a key is given,
        // '8' moves and that key chooses.
        for (int i = 0; i < 12 && GameScreen.menuItems[GameScreen.menuChoice] != item; i++) {
            Phone.press(key.length > 0 ? '8' : Phone.DOWN);
        }
        Phone.press(key.length > 0 ? key[0] : Phone.FIRE);
    }

    /** Picks a language on the options' language screen as a player does. */
    private static void language(int index) {
        // Opens options (70), then the language screen (12). It presses LEFT or RIGHT until
        // languageIndex matches, FIRE returns to options, and the right soft key leaves.
        Phone.menu();
        choose(70);
        choose(12);
        assertEquals(12, Phone.state());
        while (GameScreen.languageIndex != index) {
            Phone.press(GameScreen.languageIndex < index ? Phone.LEFT : Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertEquals(70, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
    }

    private static int savedLanguage() {
        // The record must start with the byte 1; the int after it is taken as the language index.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Draw.loadRecord("Cfg")))) {
            assertEquals(1, in.readByte());
            return in.readInt();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the language section at this index of /t: "[Name]" lines, then key=value with \n. */
    private static Map<String, String> texts(int index) {
        Map<String, String> texts = new HashMap<>();
        // Stays -1 until the first "[Name]" line, so lines before it belong to no section.
        int section = -1;
        for (String line : new String(Draw.loadBytes("/t"), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) {
                section++;
            } else if (section == index && eq > 0) {
                texts.put(line.substring(0, eq), line.substring(eq + 1).replace("\\n", "\n"));
            }
        }
        return texts;
    }

    private static int scroll(GameData box) {
        return (Integer) member(box, "scroll");
    }

    /** A private field of the object, or the result of a private static method of the class given. */
    private static Object member(Object owner, String name) {
        try {
            // A class means a private static method with no arguments. Otherwise the name is a
            // field declared on the object's own class, not an inherited one.
            if (owner instanceof Class) {
                Method method = ((Class<?>) owner).getDeclaredMethod(name);
                method.setAccessible(true);
                return method.invoke(null);
            }
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the body in the idle menu with the game loop held, then puts Game's data fields back. */
    private static void held(Runnable body) {
        // Starts only in the idle menu: no key pending, input not locked and no loading.
        Phone.waitFor("the idle menu", () -> GameScreen.lastKey == 0 && Phone.num("inputLocked") == 0
                && Phone.num("loadingDone") == 0);
        GameScreen.inputBusy = true;
        int frame = (Integer) Phone.get(GameScreen.class, "paintCount");
        Map<Field, Object> kept = new HashMap<>();
        try {
            // After inputBusy is raised, one more paint must finish with none in progress, so the
            // loop has seen the flag before Game's fields are touched.
            Phone.waitFor("the loop held", () -> (Integer) Phone.get(GameScreen.class, "paintCount") > frame
                    && Phone.get(GameScreen.class, "painting").equals((byte) 0));
            // Keeps every static, non-final field of Game that is primitive, int[] or int[][].
            // Arrays are copied, so changes the body makes through them leave the kept values
            // intact.
            for (Field f : Game.class.getDeclaredFields()) {
                Class<?> t = f.getType();
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == Modifier.STATIC
                        && (t.isPrimitive() || t == int[].class || t == int[][].class)) {
                    f.setAccessible(true);
                    kept.put(f, copy(f.get(null)));
                }
            }
            body.run();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                // Restores even when the body fails, and inputBusy is lowered even if restoring
                // throws.
                for (Map.Entry<Field, Object> e : kept.entrySet()) {
                    e.getKey().set(null, e.getValue());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } finally {
                GameScreen.inputBusy = false;
            }
        }
    }

    private static Object copy(Object value) {
        if (value instanceof int[][]) {
            // Rows are cloned too, so the copy shares no row with the original. Other values are
            // returned as they are.
            int[][] rows = ((int[][]) value).clone();
            for (int i = 0; i < rows.length; i++) {
                rows[i] = rows[i] == null ? null : rows[i].clone();
            }
            return rows;
        }
        return value instanceof int[] ? ((int[]) value).clone() : value;
    }
}
