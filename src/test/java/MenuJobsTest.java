/*
 * Jobs 10-16, 18 and 19 of jobs.md: the menu screens around the game, driven through Phone on the
 * one running MIDlet. Each test starts in the main menu and leaves the game there with the
 * settings it changed restored.
 *
 * Where a job's last step would end the shared MIDlet (quit "yes", opening the more-games link),
 * the game loop is held (freeze: GameScreen.inputBusy keeps the loop from reading keys and
 * painting) and that one key is handed to the screen's own key handler; the test checks what the
 * game has set up for its end, undoes it and lets the loop go again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;

public class MenuJobsTest {
    /**
     * The options screen's state number, which is also the value of its entry in the main menu, so
     * choose(OPTIONS) finds the entry and Phone.state() then reports the same number.
     */
    private static final int OPTIONS = 70;
    /**
     * Filled by the listener that listenToTheHost registers and read through toString inside
     * Phone.waitFor; the synchronized wrapper lets those adds and reads interleave across threads.
     */
    private static final List<String> hostMessages = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set once the Message listener is registered, so repeated runs of job15 in one JVM add just
     * one listener.
     */
    private static boolean listening;
    /**
     * Nesting depth of freeze calls; only the outermost freeze holds the loop and only the
     * matching last thaw releases it. Inside a freeze block, shown() raises the count from 1 to 2,
     * and its thaw drops it back to 1 without letting the loop go.
     */
    private static int holds;

    /**
     * Runs before every test so each one begins on the main menu with its pictures loaded and keys
     * accepted.
     */
    @Before
    public void toTheMenu() {
        Phone.menu();
        // Both counters must read 0: inputLocked 0 means the menu takes keys again, and
        // loadingDone 0 is what the menu shows once its pictures are in.
        Phone.waitFor("the menu pictures", () -> Phone.num("inputLocked") == 0 && Phone.num("loadingDone") == 0);
    }

    @Test
    public void job10OptionsToggleSoundAndVibrationOpenTheLanguageAndGoBack() {
        choose(OPTIONS);
        assertEquals(OPTIONS, Phone.state());
        // The options list has sound (10), vibration (15), language (12) and back (71) between -1
        // bounds, and the cursor opens on the first real entry.
        assertArrayEquals(new byte[] {-1, 10, 15, 12, 71, -1}, GameScreen.menuItems);
        assertEquals(10, item());

        // Each FIRE flips the flag between 0 and 1, so two presses leave it as it was, for example
        // 0 to 1 and back to 0.
        byte sound = GameScreen.soundOff;
        Phone.press(Phone.FIRE);
        assertEquals(1 - sound, GameScreen.soundOff);
        // The entry's label is rebuilt from the "mso" text plus the on/off word for the new flag
        // value.
        assertEquals(Strings.get("mso") + " " + onOff(GameScreen.soundOff), GameScreen.menuItemLabel(10));
        Phone.press(Phone.FIRE);
        assertEquals(sound, GameScreen.soundOff);

        Phone.press(Phone.DOWN);
        assertEquals(15, item());
        byte vibration = GameScreen.vibrateOff;
        Phone.press(Phone.FIRE);
        assertEquals(1 - vibration, GameScreen.vibrateOff);
        assertEquals(Strings.get("mvi") + " " + onOff(GameScreen.vibrateOff), GameScreen.menuItemLabel(15));
        Phone.press(Phone.FIRE);
        assertEquals(vibration, GameScreen.vibrateOff);

        Phone.press(Phone.DOWN);
        assertEquals(12, item());
        Phone.press(Phone.FIRE);
        assertEquals("the language screen", 12, Phone.state());
        // The right soft key leaves the language screen without picking, and the cursor stays
        // where it was.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(OPTIONS, Phone.state());
        assertEquals("the cursor is back on the language entry", 12, item());

        Phone.press(Phone.DOWN);
        assertEquals(71, item());
        // The back entry returns to the main menu with its cursor on the options entry that opened
        // this screen.
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.state());
        assertEquals("the menu cursor is back on options", OPTIONS, item());
    }

    @Test
    public void job11TheLanguageScreenPicksTheSecondLanguageAndTheTextsChange() {
        // Two languages are needed so that a change of texts can be seen.
        assertTrue(Strings.count() >= 2);
        int language = Strings.current;
        String start = Strings.get("mst");
        String options = Strings.get("mop");
        choose(OPTIONS);
        String label = GameScreen.menuItemLabel(12);
        choose(12);
        assertEquals(12, Phone.state());
        try {
            // From language 0 the test presses left, from any other it presses right, and it then
            // expects to land on 1 or 0 respectively.
            Phone.press(language == 0 ? Phone.LEFT : Phone.RIGHT);
            Phone.press(Phone.FIRE);
            assertEquals(OPTIONS, Phone.state());
            assertEquals(language == 0 ? 1 : 0, Strings.current);
            assertEquals(Strings.list().elementAt(Strings.current), Strings.selected());
            assertNotEquals(start, Strings.get("mst"));
            assertNotEquals(options, Strings.get("mop"));
            assertNotEquals("the options show the new language", label, GameScreen.menuItemLabel(12));
            // menuLabel is read by reflection because the soft key caption is cached in a field,
            // not looked up when drawn.
            assertEquals("the soft key label too", Strings.get("m"), Phone.get(GameScreen.class, "menuLabel"));
        } finally {
            // Restored while the loop is held, because applyLanguage swaps the texts the loop
            // paints.
            freeze();
            try {
                GameScreen.languageIndex = language;
                callScreen("applyLanguage");
            } finally {
                thaw();
            }
        }
        assertEquals(start, Strings.get("mst"));
    }

    @Test
    public void job12GalleryShowsNothingUnlockedTextOrStepsThroughTheUnlockedPictures() {
        // The real unlock mask is saved so the test can clear it and still put the player's
        // gallery back.
        int mask = (Integer) Phone.get(GameScreen.class, "galleryMask");
        try {
            // With a mask of 0 no picture counts as unlocked.
            Phone.set(GameScreen.class, "galleryMask", 0);
            choose(22);
            assertEquals(22, Phone.state());
            // With nothing unlocked, left has no picture to go to, and the screen stays on state
            // 22.
            Phone.press(Phone.LEFT);
            assertEquals(22, Phone.state());
            // One gallery frame is drawn onto a text-only Graphics, and the "nav" text must be
            // among its strings.
            assertTrue("the nothing-unlocked text", shown(g -> callScreen("drawGallery", g)).contains(Strings.get("nav")));
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(1, Phone.state());

            // the level end unlocks the picture of its level
            GameScreen.unlockGallery((byte) 0);
            // Unlocking levels 0 and 2 gives two pictures with a gap between them, so stepping has
            // to skip level 1.
            GameScreen.unlockGallery((byte) 2);
            choose(22);
            // The picture is loaded a frame or more after the screen opens, so the test waits for
            // it.
            Phone.waitFor("a picture", () -> Phone.get(GameScreen.class, "galleryImage") != null);
            int first = galleryIndex();
            assertTrue(first == 0 || first == 2);
            Phone.press(Phone.LEFT);
            // With only pictures 0 and 2 unlocked, 2 - first is the other one: 2 when the screen
            // opened on 0, 0 when it opened on 2.
            assertEquals("left steps to the other unlocked picture", 2 - first, galleryIndex());
            assertNotNull(Phone.get(GameScreen.class, "galleryImage"));
            Phone.press(Phone.RIGHT);
            assertEquals("right steps back", first, galleryIndex());
            assertFalse("a picture instead of the text", shown(g -> callScreen("drawGallery", g)).contains(Strings.get("nav")));
        } finally {
            // The mask is put back while the gallery is still open, before the menu is reached
            // again.
            Phone.set(GameScreen.class, "galleryMask", mask);
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.state());
    }

    @Test
    public void job13HighScoresShowTheTenStoredScoresRanked() {
        choose(25);
        assertEquals(25, Phone.state());
        // The rows are built after the screen opens, hence the wait.
        Phone.waitFor("the score rows", () -> Phone.get(GameScreen.class, "listRows") != null);
        StringBuffer[] rows = (StringBuffer[]) Phone.get(GameScreen.class, "listRows");
        // A fresh ScoreStore reads the "HiS" record store itself, separately from the table the
        // game holds.
        ScoreStore stored = new ScoreStore("HiS", 10);
        assertEquals(10, stored.count());
        assertEquals(10, rows.length);
        for (int rank = 1; rank <= 10; rank++) {
            String row = rows[rank - 1].toString();
            // Each row has the name in its first six characters and the score after them; a row
            // "AAA   1200" gives the name "AAA" and the score "1200".
            assertEquals(stored.nameAt(rank).trim(), row.substring(0, 6).trim());
            assertEquals(String.valueOf(stored.scoreValue(rank)), row.substring(6).trim());
            if (rank > 1) {
                assertTrue("ranked best first", stored.scoreValue(rank) <= stored.scoreValue(rank - 1));
            }
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.state());
    }

    @Test
    public void job14NameEntryTakesLettersAndStoresTheScoreAtItsRank() {
        String name = GameScreen.playerName;
        // The raw record is kept so the whole table, including the entries the new score pushes
        // down, can be written back.
        byte[] table = Draw.loadRecord("HiS");
        String letters = Strings.get("sch");
        char a = letters.charAt(0);
        try {
            // Six copies of the charset's first letter give a known name for the entry screen to
            // start from.
            GameScreen.playerName = "" + a + a + a + a + a + a;
            // Fifty more than the third score ranks the new score third or better. The loop moves
            // past every stored score at least as high: with 900, 800, 700 and a new 750, 900 and
            // 800 are passed and rank 3 is chosen. Equal scores stay above the new one.
            int score = GameScreen.scores.scoreValue(3) + 50;
            int rank = 1;
            while (rank <= 10 && GameScreen.scores.scoreValue(rank) >= score) {
                rank++;
            }
            // The name now at that rank is expected one place lower afterwards.
            String below = GameScreen.scores.nameAt(rank);
            // the game's result screen hands the total over like this when play ends
            freeze();
            try {
                GameScreen.onGameOver(true, score);
            } finally {
                thaw();
            }
            // State 26 is the name entry screen that onGameOver opens for a ranking score.
            assertEquals(26, Phone.state());
            Phone.waitFor("the name entry", () -> Phone.get(GameScreen.class, "charSet") != null);
            // Judging by the expected name below, these keys leave the first slot on the set's
            // third letter and the second on its last, with the other four untouched, and FIRE
            // confirms.
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.LEFT);
            Phone.press(Phone.UP);
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.FIRE);
            assertEquals("the high score table", 25, Phone.state());

            String entered = "" + letters.charAt(2) + letters.charAt(letters.length() - 1) + a + a + a + a;
            ScoreStore stored = new ScoreStore("HiS", 10);
            assertEquals(entered, stored.nameAt(rank));
            assertEquals(score, stored.scoreValue(rank));
            assertEquals("the entry below moved down", below, stored.nameAt(rank + 1));
            // highlightedScore counts from zero, so rank 3 shows up as 2.
            assertEquals("the new row is highlighted", rank - 1, GameScreen.highlightedScore);
            assertEquals(entered, GameScreen.playerName);
            Phone.press(Phone.FIRE);
            assertEquals(1, Phone.state());
        } finally {
            freeze();
            try {
                // saveSettings below writes the name back too, as job18 shows loadSettings reading
                // it from the same record.
                GameScreen.playerName = name;
                GameScreen.highlightedScore = -1;
                // Puts the saved record back and copies it into the game's in-memory table.
                restoreScores(table);
                callScreen("saveSettings");
            } finally {
                thaw();
            }
        }
    }

    @Test
    public void job15MoreGamesIsHiddenWithoutTheJadAndOtherwiseShowsTheAdAndItsChoice() {
        // The test host has no gmg-* properties, so ads start out off.
        assertTrue("no gmg-* properties under the test host", GameScreen.noAds);
        // Down is pressed once for each menu entry, and the more-games entry (46) must not appear
        // under the cursor at any step.
        for (int i = 0; i < Game.menuItemCount; i++) {
            Phone.press(Phone.DOWN);
            assertNotEquals("the more games entry is hidden", 46, item());
        }

        String url = "http://localhost/more";
        String text = "Play more of our games";
        Attributes jad = jad();
        try {
            freeze();
            try {
                // as loadResources sets them from gmg-enabled, gmg-text and gmg-url
                jad.putValue("gmg-enabled", "true");
                jad.putValue("gmg-text", text);
                jad.putValue("gmg-url", url);
                // noAds, the ad fields and adItems (-1, 47, 48, -1) are set by hand while the loop
                // is held, and then the main menu is rebuilt so it gains entry 46.
                GameScreen.noAds = false;
                Phone.set(GameScreen.class, "adUrl", url);
                Phone.set(GameScreen.class, "adText", text);
                Phone.set(GameScreen.class, "noUrl", false);
                Phone.set(GameScreen.class, "adItems", new byte[] {-1, 47, 48, -1});
                Game.buildMainMenu();
            } finally {
                thaw();
            }
            choose(46);
            assertEquals(46, Phone.state());
            // The ad screen must draw the ad text and both the yes and no captions.
            List<String> texts = shown(g -> callScreen("drawAd", g));
            assertTrue(texts + "", texts.contains(text));
            assertTrue(texts.contains(Strings.get("yes")) && texts.contains(Strings.get("no")));

            // Left and then FIRE pick "no", which must lead back to the menu.
            Phone.press(Phone.LEFT);
            Phone.press(Phone.FIRE);
            assertEquals("no goes back to the menu", 1, Phone.state());

            choose(46);
            listenToTheHost();
            freeze();
            try {
                // "Yes" goes straight to the screen's key handler while the loop is held, so the
                // state change can be read and undone before the loop would act on it.
                callScreen("adKey", Phone.FIRE);
                assertEquals("after the request the game heads for its end", 5, Phone.state());
            } finally {
                // The ad panel is cleared and the state set back to the menu before thaw, so the
                // loop never runs state 5, which would stop it.
                GameScreen.adPanel.clear();
                GameScreen.setState(1);
                thaw();
            }
            // The host is expected to receive a message whose text carries the link.
            Phone.waitFor("the host is asked to open the link", () -> hostMessages.toString().contains(url));
        } finally {
            freeze();
            try {
                // Everything set for the ad is taken back: the attributes, the fields and the
                // menu. This runs even if an assertion above failed.
                jad.remove(new Attributes.Name("gmg-enabled"));
                jad.remove(new Attributes.Name("gmg-text"));
                jad.remove(new Attributes.Name("gmg-url"));
                GameScreen.noAds = true;
                Phone.set(GameScreen.class, "adUrl", null);
                Phone.set(GameScreen.class, "adText", null);
                Phone.set(GameScreen.class, "noUrl", true);
                Phone.set(GameScreen.class, "adItems", null);
                if (Phone.state() != 1) {
                    GameScreen.setState(1);
                }
                Game.buildMainMenu();
                // menuChoice is an index into menuItems, so setting it to 2 puts the cursor on
                // whatever entry the rebuilt menu holds there.
                if (item() == 46) {
                    GameScreen.menuChoice = 2;
                }
            } finally {
                thaw();
            }
        }
    }

    @Test
    public void job16QuitAsksNoGoesBackYesShowsTheWaitTextOnItsWayToTheEnd() {
        choose(110);
        assertEquals(110, Phone.state());

        // The right soft key answers "no" on the quit screen.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("no goes back to the menu", 1, Phone.state());
        assertEquals(110, item());
        Phone.press(Phone.DOWN);
        assertNotEquals(110, item());
        Phone.press(Phone.UP);
        assertEquals(110, item());
        // "No" must leave the loop thread running.
        assertTrue("the game loop still runs", GameScreen.gameThread.isAlive());
        assertEquals(1, Phone.state());

        // "yes" is handed to the quit screen's handler while the loop is held, so the shared
        // MIDlet does not end: it schedules screen 6, whose loading frame shows the wait text
        // and whose next frame sets state 5, which stops the loop.
        choose(110);
        // Saved so the loading state that "yes" sets up can be undone before the loop resumes.
        int step = Phone.num("loadingStep");
        int next = Phone.num("nextScreen");
        Object caching = Phone.get(Draw.class, "caching");
        List<String> wait;
        freeze();
        try {
            // Handling FIRE on the quit screen leaves the state at 110 but locks input and names 6
            // as the next screen.
            assertEquals(110, Game.handleMenuKey(Phone.FIRE, 110));
            assertEquals(1, Phone.num("inputLocked"));
            assertEquals(6, Phone.num("nextScreen"));
            // Drawing one loading frame into the text recorder advances loadingStep to 1.
            wait = shown(g -> Phone.call("renderLoading", g));
            assertEquals(1, Phone.num("loadingStep"));
            // Drawn again as a picture, the wait text stands out from the loading screen's black.
            Phone.set(Game.class, "loadingStep", 0);
            Image frame = Image.createImage(240, 320);
            Phone.call("renderLoading", frame.getGraphics());
            assertTrue("the wait text is seen", Phone.hasColourBut(frame, 320, 0));
        } finally {
            // Input lock, loading step, next screen and Draw.caching all go back to the values
            // read before "yes", so the resumed loop stays in the menu.
            Phone.set(Game.class, "inputLocked", 0);
            Phone.set(Game.class, "loadingStep", step);
            Phone.set(Game.class, "nextScreen", next);
            Phone.set(Draw.class, "caching", caching);
            thaw();
        }
        // The loading frame draws the "wai" text and nothing else.
        assertEquals(Collections.singletonList(Strings.get("wai")), wait);
        // Right soft leaves the quit screen again.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.state());
    }

    @Test
    public void job18SoundVibrationLanguageAndScoresComeBackFromTheRecordStores() {
        byte sound = GameScreen.soundOff;
        byte vibration = GameScreen.vibrateOff;
        int language = Strings.current;
        try {
            choose(OPTIONS);
            // Sound is toggled, then vibration, then the language screen is opened. The other
            // language is picked with left or right, FIRE confirms, and the right soft key returns
            // to the main menu.
            Phone.press(Phone.FIRE);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.press(language == 0 ? Phone.LEFT : Phone.RIGHT);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(1, Phone.state());
            byte newSound = GameScreen.soundOff;
            byte newVibration = GameScreen.vibrateOff;
            int newLanguage = GameScreen.languageIndex;
            // All three values must differ from those saved before, so that reading them back
            // proves they came from the "Cfg" record.
            assertNotEquals(sound, newSound);
            assertNotEquals(vibration, newVibration);
            assertNotEquals(language, newLanguage);

            String name = GameScreen.playerName;
            int mask = (Integer) Phone.get(GameScreen.class, "galleryMask");
            // Saved before loadSettings and put back afterwards, because it is called here outside
            // the game's start-up.
            Object animCounter = Phone.get(Game.class, "animCounter");
            Object hudOffset = Phone.get(Game.class, "hudOffset");
            freeze();
            try {
                // a new run starts with the fields as the class loads them, then reads "Cfg"
                GameScreen.soundOff = sound;
                GameScreen.vibrateOff = vibration;
                GameScreen.languageIndex = language;
                // A name unlike the stored one shows that loadSettings reads the name back from
                // the record.
                GameScreen.playerName = "Vulvax";
                Phone.set(GameScreen.class, "galleryMask", 0);
                // loadSettings is expected to return 1 here, and the six checks that follow
                // compare each loaded value with what the options stored.
                assertEquals((byte) 1, callScreen("loadSettings"));
                assertEquals(newSound, GameScreen.soundOff);
                assertEquals(newVibration, GameScreen.vibrateOff);
                assertEquals(newLanguage, GameScreen.languageIndex);
                assertEquals(name, GameScreen.playerName);
                assertEquals(mask, Phone.get(GameScreen.class, "galleryMask"));
            } finally {
                Phone.set(GameScreen.class, "galleryMask", mask);
                GameScreen.playerName = name;
                Phone.set(Game.class, "animCounter", animCounter);
                Phone.set(Game.class, "hudOffset", hudOffset);
                thaw();
            }

            // The "HiS" record, read fresh, must match the game's in-memory table rank for rank.
            ScoreStore stored = new ScoreStore("HiS", 10);
            assertEquals(GameScreen.scores.count(), stored.count());
            for (int rank = 1; rank <= stored.count(); rank++) {
                assertEquals(GameScreen.scores.nameAt(rank), stored.nameAt(rank));
                assertEquals(GameScreen.scores.scoreValue(rank), stored.scoreValue(rank));
            }
        } finally {
            // Puts back the values that held at the start and saves them, so later tests and runs
            // see them.
            restoreSettings(sound, vibration, language);
        }
    }

    @Test
    public void job19MenuAndScoreMusicFollowTheSoundOptionAndVibrationItsOption() {
        byte sound = GameScreen.soundOff;
        byte vibration = GameScreen.vibrateOff;
        try {
            choose(OPTIONS);
            // Sound is switched on if it was off, so the music checks start from a known state.
            if (GameScreen.soundOff == 1) {
                Phone.press(Phone.FIRE);
            }
            assertEquals(0, GameScreen.soundOff);
            assertEquals(GameScreen.menuMusicId, GameScreen.currentTrack);
            // The music player's private muted flag is read by reflection.
            assertFalse((Boolean) field(GameScreen.music, "muted"));
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            // Each vibration toggle must set the Sound class's off flag to match the option.
            assertEquals("vibration follows the option", GameScreen.vibrateOff == 1, Phone.get(Sound.class, "off"));
            Phone.press(Phone.FIRE);
            assertEquals("vibration follows the option", GameScreen.vibrateOff == 1, Phone.get(Sound.class, "off"));

            Phone.press(Phone.RIGHT_SOFT);
            choose(25);
            // The track changes as the loop runs frames, so the test waits rather than checking at
            // once.
            Phone.waitFor("the high score track", () -> GameScreen.currentTrack == GameScreen.highScoreMusicId);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("the menu track again", () -> GameScreen.currentTrack == GameScreen.menuMusicId);

            choose(OPTIONS);
            Phone.press(Phone.FIRE);
            assertEquals(1, GameScreen.soundOff);
            // -2 is the track value the game holds while its music is stopped.
            assertEquals("the music stops", -2, GameScreen.currentTrack);
            assertTrue((Boolean) field(GameScreen.music, "muted"));
            Phone.press(Phone.RIGHT_SOFT);
            choose(25);
            // Three frames give the loop time to start a track if it were going to.
            Phone.frames(3);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.frames(3);
            assertEquals("no track starts while sound is off", -2, GameScreen.currentTrack);
        } finally {
            restoreSettings(sound, vibration, Strings.current);
        }
    }

    // ---- helpers ----

    /** Moves the menu cursor down to the entry for the given state and chooses it. */
    private static void choose(int entry) {
        for (int i = 0; i < 12 && item() != entry; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("the menu entry " + entry, entry, item());
        Phone.press(Phone.FIRE);
    }

    private static int item() {
        // menuChoice is the cursor index and menuItems holds the entry values, so this gives the
        // entry under the cursor.
        return GameScreen.menuItems[GameScreen.menuChoice];
    }

    private static int galleryIndex() {
        return (Integer) Phone.get(GameScreen.class, "galleryIndex");
    }

    private static String onOff(byte off) {
        // Flag value 1 means off; any other value shows the "on" text.
        return Strings.get(off == 1 ? "off" : "on");
    }

    /** Holds the game loop (nested holds count): with inputBusy set it neither takes keys nor paints. */
    private static void freeze() {
        if (holds++ > 0) {
            return;
        }
        try {
            // Waits until no key is left for the loop to read, so holding the loop loses no
            // pending key.
            Phone.waitFor("no key pending", () -> GameScreen.lastKey == 0);
            GameScreen.inputBusy = true;
            // Two frames let the loop reach its held state, and the assert checks that inputBusy
            // was not cleared meanwhile.
            Phone.frames(2);
            assertTrue("the game loop is held", GameScreen.inputBusy);
        } catch (AssertionError | RuntimeException e) {
            // A failed hold takes back its count, so later thaw calls stay balanced.
            holds--;
            throw e;
        }
    }

    private static void thaw() {
        if (--holds > 0) {
            return;
        }
        // Clears any key state left from the held period so it does not show up as a press once
        // the loop resumes.
        Input.keyState = 0;
        GameScreen.inputBusy = false;
        // Two frames let the loop run again before the caller goes on.
        Phone.frames(2);
    }

    /** The texts one frame of a screen draws, drawn while the loop is held. */
    private static List<String> shown(Consumer<Graphics> draw) {
        // The frame is drawn under freeze so the loop does not paint at the same time; the strings
        // come back in the order they were drawn.
        TextGraphics g = new TextGraphics();
        freeze();
        try {
            draw.accept(g);
        } finally {
            thaw();
        }
        return g.texts;
    }

    /**
     * Invokes the first GameScreen method with this name and number of arguments, with a null
     * receiver, so only static methods can be called. If two overloads have the same count, the
     * one chosen follows getDeclaredMethods order.
     */
    private static Object callScreen(String name, Object... args) {
        for (Method method : GameScreen.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // The method's own exception is passed on as the cause, rather than the
                    // reflection wrapper.
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Reads a possibly private field declared on the owner's own runtime class; inherited fields
     * are not found.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a possibly private field declared on the owner's own runtime class.
     */
    private static void setField(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app properties of the running MIDlet: the JAD attributes MicroEmulator answers from. */
    private static Attributes jad() {
        // Reads the private "jad" manifest held by the running emulator, which has to be a Common.
        // Changing its main attributes changes the app properties the MIDlet reads.
        try {
            Field field = Common.class.getDeclaredField("jad");
            field.setAccessible(true);
            return ((Manifest) field.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized with the listening flag so that only one listener is added.
     */
    private static synchronized void listenToTheHost() {
        if (!listening) {
            listening = true;
            Message.addListener((level, title, text, error) -> hostMessages.add(text));
        }
    }

    /** Puts the saved "HiS" record back, in the record store and in the game's table. */
    private static void restoreScores(byte[] record) {
        // The record is written first and then read back through a fresh ScoreStore, so the game's
        // table gets exactly what the store now holds.
        Draw.saveRecord("HiS", record);
        ScoreStore saved = new ScoreStore("HiS", 10);
        for (String field : new String[] {"names", "scores", "count"}) {
            Object value = field(saved, field);
            // The name and score arrays are copied element by element into the game's own arrays,
            // since the game keeps references to them. The copy takes 10 entries, so both arrays
            // must hold at least 10. Other fields, such as the count, are simply set.
            if (value instanceof Object[] || value instanceof int[]) {
                Object target = field(GameScreen.scores, field);
                System.arraycopy(value, 0, target, 0, 10);
            } else {
                setField(GameScreen.scores, field, value);
            }
        }
    }

    /** Sets sound, vibration and language back as the options would, and saves them. */
    private static void restoreSettings(byte sound, byte vibration, int language) {
        // Goes back to the main menu before changing anything, so the change applies from the menu
        // screen.
        Phone.menu();
        freeze();
        try {
            GameScreen.soundOff = sound;
            // Sound is handled as the option does it: mute the player, then either stop the music
            // or mark it to start on a coming frame.
            GameScreen.music.setMuted(sound == 1);
            if (sound == 1) {
                GameScreen.stopMusic();
            } else {
                GameScreen.playMusicPending = 1;
            }
            GameScreen.vibrateOff = vibration;
            Sound.setVibrationOff(vibration == 1);
            GameScreen.languageIndex = language;
            // applyLanguage reloads the texts for the index, and saveSettings then writes all
            // three values to the record.
            callScreen("applyLanguage");
            callScreen("saveSettings");
        } finally {
            thaw();
        }
    }

    /** A Graphics that draws nothing and keeps the texts. */
    static final class TextGraphics extends Graphics {
        final List<String> texts = new ArrayList<>();
        private Font font = Font.getDefaultFont();
        private int color;
        private int clipX;
        private int clipY;
        /**
         * The default clip covers the whole 240 by 320 screen, the same size as the frame image
         * used for the wait text.
         */
        private int clipW = 240;
        private int clipH = 320;

        @Override
        public void drawString(String s, int x, int y, int anchor) {
            texts.add(s);
        }

        @Override
        public void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
            texts.add(s.substring(offset, offset + length));
        }

        @Override
        public void drawChar(char c, int x, int y, int anchor) {
            texts.add(String.valueOf(c));
        }

        @Override
        public void drawChars(char[] c, int offset, int length, int x, int y, int anchor) {
            texts.add(new String(c, offset, length));
        }

        @Override
        public void setFont(Font f) {
            // A null font falls back to the default, so getFont never returns null to the drawing
            // code.
            font = f == null ? Font.getDefaultFont() : f;
        }

        @Override
        public Font getFont() {
            return font;
        }

        @Override
        public void setColor(int rgb) {
            color = rgb;
        }

        @Override
        public void setColor(int r, int g, int b) {
            // Packs the three components into one RGB value; (255, 128, 0) gives 0xFF8000.
            color = r << 16 | g << 8 | b;
        }

        @Override
        public int getColor() {
            return color;
        }

        @Override
        public void setClip(int x, int y, int w, int h) {
            clipX = x;
            clipY = y;
            clipW = w;
            clipH = h;
        }

        @Override
        public void clipRect(int x, int y, int w, int h) {
        }

        @Override
        public int getClipX() {
            return clipX;
        }

        @Override
        public int getClipY() {
            return clipY;
        }

        @Override
        public int getClipWidth() {
            return clipW;
        }

        @Override
        public int getClipHeight() {
            return clipH;
        }

        @Override
        public void drawImage(Image image, int x, int y, int anchor) {
        }

        @Override
        public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        }

        @Override
        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        @Override
        public void drawRect(int x, int y, int w, int h) {
        }

        @Override
        public void fillRect(int x, int y, int w, int h) {
        }

        @Override
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        }

        @Override
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        }

        @Override
        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        }

        @Override
        public void drawArc(int x, int y, int w, int h, int start, int arc) {
        }

        @Override
        public void fillArc(int x, int y, int w, int h, int start, int arc) {
        }

        @Override
        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        }

        @Override
        public void translate(int x, int y) {
        }
    }
}
