import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play rules (jobs 4, 5) on boards built here while the game sits in the menu; Game's static fields
 * are put back after each test. At playerX 397 the left probes (x-6) are in column 15 and the right
 * ones (x+6) in column 0, across the ring's seam; playerY 22 stands on row 3 (feet at playerY+14).
 */
public class PlayRulesTest {
    private static final Map<Field, Object> saved = new HashMap<>();
    private final int[][] map = new int[16][12];
    private final int[][] fx = new int[30][15];
    private final int[][] items = new int[20][11];
    private final int[][] portals = new int[30][4];
    private final int[] scores = new int[9];

    @BeforeClass
    public static void inTheMenu() {
        Phone.menu();
    }

    @Before
    public void freshBoard() throws IllegalAccessException {
        for (Field f : Game.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                saved.put(f, f.get(null));
            }
        }
        Object[] values = {"laneCount", 12, "tileMap", map, "effectTable", fx, "liftTable", items, "portalTable",
            portals, "scores", scores, "dialog", new GameData(), "gameMode", 2, "playerState", 2, "timeBonus", 1000,
            "throwStep", -1, "hitFlash", -1, "noCountdownCheat", (byte) 0, "noHitCheat", (byte) 0};
        for (int i = 0; i < values.length; i += 2) {
            set((String) values[i], values[i + 1]);
        }
        for (String name : "inputLocked gameMusicRequested dialogMusicRequested markerEnabled bestRow facingDir fallSpeed timeBonusTicks".split(" ")) {
            set(name, 0);
        }
    }

    @After
    public void restore() throws IllegalAccessException {
        for (Map.Entry<Field, Object> e : saved.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
    }

    private static void set(String name, Object value) {
        Phone.set(Game.class, name, value);
    }

    private static void eq(String field, int expected) {
        assertEquals(field, expected, Phone.num(field));
    }

    private static int call(String method) {
        Object r = Phone.call(method);
        return r == null ? 0 : (Integer) r;
    }

    private static void repeat(String method, int times) {
        for (int i = 0; i < times; i++) {
            Phone.call(method);
        }
    }

    private static void placeAt(int x, int y) {
        Phone.call("setX", x);
        Phone.call("setY", y);
    }

    private static void assertAt(int x, int y) {
        eq("playerX", x);
        eq("playerY", y);
    }

    /** Raises a one-frame input flag (as a key press does) and runs one play frame. */
    private static void key(String flag) {
        set(flag, 1);
        Game.update();
    }

    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            Game.update();
        }
    }

    private static void untilStanding() {
        for (int i = 0; i < 100 && Phone.num("playerState") != 2; i++) {
            Game.update();
        }
        eq("playerState", 2);
    }

    @Test
    public void landingAndCeilingProbesReachAcrossTheSeam() {
        map[0][3] = 2;
        placeAt(397, 30);
        assertEquals(1, call("checkLanding"));
        assertAt(397, 22);
        eq("playerRow", 3);
        map[0][3] = 0;
        map[15][3] = 60; // a lift under the left probe
        placeAt(397, 30);
        assertEquals(1, call("checkLanding"));
        assertAt(397, 22);
        map[15][3] = 0;
        map[0][3] = 9; // goals and blocks (8, 9) count only under the narrow probes at x-1, x+1
        placeAt(397, 30);
        assertEquals(0, call("checkLanding"));
        assertAt(397, 30);
        placeAt(403, 30);
        assertEquals(1, call("checkLanding"));
        assertAt(403, 22);
        map[0][1] = 2; // a ceiling puts the head just under the row it hit
        placeAt(397, 30);
        assertEquals(1, call("checkCeiling"));
        assertAt(397, 38);
    }

    @Test
    public void wallsStopTheClimberOnBothSidesOfTheSeam() {
        map[0][1] = 2; // head-high wall ahead in column 0
        placeAt(400, 30);
        assertEquals(1, call("checkWallRight"));
        assertAt(397, 30);
        eq("playerColumn", 15);
        map[15][2] = 2; // wall behind in column 15
        placeAt(408, 30);
        assertEquals(1, call("checkWallLeft"));
        assertAt(409, 30);
        eq("playerColumn", 0);
        map[0][1] = 0;
        map[0][2] = 8; // a block is a wall only for the narrow probe
        placeAt(397, 30);
        assertEquals(0, call("checkWallRight"));
        assertAt(397, 30);
        placeAt(403, 30);
        assertEquals(1, call("checkWallRight"));
        assertAt(402, 30);
    }

    @Test
    public void pathClearDecidesBetweenStandingFallingAndFallingOffTheBottom() {
        set("fallSpeed", 2);
        placeAt(397, 22); // next foot row 3, centre column 15
        int[][] cases = {{0, 0, 1}, {0, 2, 0}, {0, 70, 0}, {0, 8, 1}, {15, 25, 1}, {15, 6, 1}, {15, 3, 0}};
        for (int[] c : cases) { // column, tile, expected: a ledge edge or a lift under a side probe holds
            map[c[0]][3] = c[1];
            assertEquals("tile " + c[1], c[2], call("isPathClear"));
            map[c[0]][3] = 0;
        }
        placeAt(397, 130); // the next foot row is past the last lane
        assertEquals(2, call("isPathClear"));
    }

    @Test
    public void walkingClimbsAOneBlockStepButAWallStopsIt() {
        map[3][3] = map[4][3] = map[5][3] = map[3][2] = map[5][2] = 2; // steps on both sides
        placeAt(100, 22);
        key("leftPressed");
        eq("playerState", 6);
        frames(4); // four slide frames, 8 across and 16 up, then the feet are put on the step
        eq("playerState", 2);
        assertAt(92, 10);
        placeAt(107, 22);
        key("rightPressed");
        frames(4);
        assertAt(115, 10);
        eq("playerRow", 2);
        frames(1);
        assertAt(115, 10);
        map[5][1] = 2;
        placeAt(107, 22);
        key("rightPressed");
        key("rightPressed");
        assertAt(111, 22);
    }

    @Test
    public void conveyorsPushOppositeWaysOnlyOnAClearPath() {
        map[4][3] = 4;
        placeAt(100, 22);
        call("checkTiles");
        assertAt(102, 22);
        map[4][3] = 11;
        map[3][1] = map[3][2] = 2; // a wall behind
        placeAt(100, 22);
        call("checkTiles");
        assertAt(100, 22);
        map[3][1] = map[3][2] = 0;
        call("checkTiles");
        assertAt(98, 22);
        map[4][3] = 4;
        map[5][2] = 2; // a step ahead
        placeAt(107, 22);
        call("checkTiles");
        assertAt(107, 22);
        map[5][1] = 2; // a wall ahead
        call("checkTiles");
        assertAt(107, 22);
        map[0][3] = 11;
        placeAt(1, 22);
        call("checkTiles");
        assertAt(415, 22);
        eq("playerColumn", 0);
    }

    @Test
    public void trapSinksTheClimberOnlyWhenStandingWithinItsColumn() {
        map[4][3] = 12;
        placeAt(111, 22); // straddling columns 4 and 5
        call("checkTiles");
        eq("playerState", 2);
        placeAt(100, 22);
        call("checkTiles");
        eq("playerState", 22);
        eq("sinkCol", 4);
        placeAt(100, 130); // below the last row there is nothing to test
        call("checkTiles");
    }

    @Test
    public void fallingBlockGivesWayAndTheClimberLandsOnTheFloorBelow() {
        map[4][3] = 3;
        map[4][6] = 2;
        placeAt(100, 22);
        call("checkTiles");
        eq("playerState", 23);
        eq("crumbleColumn", 4);
        eq("crumbleRow", 3);
        frames(4);
        assertEquals(203, map[4][3]);
        frames(1);
        assertEquals(0, map[4][3]);
        eq("playerState", 5);
        assertAt(100, 32);
        untilStanding();
        assertAt(100, 58);
        map[0][3] = 3; // straddling the seam: a lone block under one probe falls
        placeAt(397, 22);
        call("checkTiles");
        eq("playerState", 23);
        eq("crumbleColumn", 0);
        set("playerState", 2);
        map[15][3] = 2; // beside ground it holds
        call("checkTiles");
        eq("playerState", 2);
    }

    @Test
    public void liftCarriesTheClimberBetweenItsStopsAndDropsHomeWhenLeft() {
        int[] lift = items[0] = new int[] {1, 0, 5, 10, 0, 0, 0, 0, 0, 1, 2}; // column 5, row 10, stops 1 and 2 up
        map[5][10] = 60;
        placeAt(130, 106);
        ride("upPressed", 94); // up from home stops at the first stop
        assertEquals(60, map[5][9]);
        assertEquals(80, map[5][10]);
        assertEquals(30, scores[4]);
        ride("downPressed", 106); // down from the first stop goes home
        assertEquals(60, map[5][10]);
        ride("upPressed", 94);
        ride("upPressed", 82); // up from the first stop goes on to the last
        assertEquals(60, map[5][8]);
        assertEquals(30, scores[4]); // a lift scores on the first ride only
        ride("downPressed", 94); // down from the last stop halts at the first
        frames(31); // left alone it waits 30 ticks, then drops home a row a tick
        assertEquals(60, map[5][9]);
        frames(1);
        assertEquals(0, map[5][9]);
        assertEquals(60, map[5][10]);
        frames(8);
        assertAt(130, 106);
        assertEquals(0, lift[1]);
    }

    private static void ride(String key, int y) {
        key(key);
        frames(6);
        eq("playerState", 2);
        assertAt(130, y);
    }

    @Test
    public void portalsCarryTheClimberToTheirPairBothWays() {
        portals[0] = new int[] {1, 4, 2, 0};
        portals[1] = new int[] {0, 10, 7, 0};
        map[4][2] = 20;
        map[4][3] = 2;
        map[10][7] = 21;
        map[10][8] = 2;
        placeAt(100, 22);
        key("downPressed");
        untilStanding();
        assertAt(260, 82);
        eq("playerRow", 8);
        key("upPressed");
        untilStanding();
        assertAt(104, 22);
        portals[0][0] = 0; // a portal paired with itself goes nowhere
        key("upPressed");
        eq("playerState", 2);
    }

    private int[] effect(int slot, int type, int x, int y, int mode, int param) {
        return fx[slot] = new int[] {1, type, x, y, 1, 0, 0, mode, 0, 0, 0, 0, param, 0, 0};
    }

    /** x, y and mode after some ticks of one effect. */
    private void path(int x, int y, int mode, int type, int x0, int y0, int mode0, int param, int ticks) {
        int[] e = effect(0, type, x0, y0, mode0, param);
        repeat("updateEffects", ticks);
        assertEquals("type " + type, x + "," + y + "," + mode, e[2] + "," + e[3] + "," + e[7]);
    }

    @Test
    public void effectKindsPatrolTheirLegsAndComeBack() {
        path(36, 0, 1, 0, 400, 0, 0, 2, 18); // 52 sideways over the seam
        path(400, 0, 0, 0, 400, 0, 0, 2, 36);
        path(100, 0, 2, 0, 100, 0, 2, 2, 49); // stunned for 50 ticks
        path(100, 0, 0, 0, 100, 0, 2, 2, 50);
        path(0, 108, 1, 1, 0, 120, 0, 1, 3); // hops 12 up and back
        path(0, 120, 0, 1, 0, 120, 0, 1, 7);
        path(10, 76, 1, 2, 10, 100, 0, 1, 12); // 24 up and back
        path(378, 100, 4, 2, 10, 100, 2, 1, 24); // a turning loop, then the other way round
        path(0, 78, 0, 3, 0, 100, 0, 2, 13); // a 24 arc up
        path(0, 76, 1, 3, 0, 100, 0, 2, 14);
        path(20, 0, 1, 4, 410, 0, 0, 1, 25); // 26 sideways over the seam
        path(410, 0, 0, 4, 410, 0, 0, 1, 50);
    }

    @Test
    public void hitEffectHomesOnTheClimberAndIsCapturedForPoints() {
        int[] e = effect(0, 5, 390, 52, 0, 0);
        repeat("updateEffects", 8);
        assertEquals(5, e[1]);
        repeat("updateEffects", 1);
        assertEquals(6, e[1]);
        e[7] = 1;
        e[11] = 5;
        int[] f = effect(1, 6, 36, 52, 1, 0);
        f[11] = 5;
        placeAt(10, 100);
        repeat("updateEffects", 6); // each steers 8 sideways toward the climber and 4 down a tick
        assertEquals(6, e[1]);
        assertEquals(76, e[3]);
        repeat("updateEffects", 1); // caught within 20 of the climber
        assertEquals(7, e[1]);
        assertEquals(6, e[2]); // came round from behind, over the seam
        assertEquals(80, e[3]);
        assertEquals(7, f[1]);
        assertEquals(12, f[2]);
        repeat("updateEffects", 20);
        assertEquals(60, e[3]);
        assertEquals(0, scores[2]);
        repeat("updateEffects", 1);
        assertEquals(0, e[0]);
        assertEquals(100, scores[2]);
        assertEquals(100, scores[8]);
    }

    @Test
    public void thrownPieceFliesTwelveStepsHitsOneEffectAndScoresOnAGoal() {
        set("facingDir", 1);
        placeAt(410, 42);
        assertEquals(1, call("throwPiece"));
        eq("pieceX", 2);
        eq("pieceY", 39);
        assertEquals(0, call("throwPiece"));
        repeat("moveThrownPiece", 12);
        eq("pieceX", 146);
        repeat("moveThrownPiece", 1);
        eq("throwStep", -1);
        set("facingDir", 0);
        placeAt(3, 42);
        call("throwPiece");
        eq("pieceX", 415);
        repeat("moveThrownPiece", 1);
        eq("pieceX", 403);
        effect(0, 5, 410, 40, 0, 0); // already hit: passed through
        int[] hopper = effect(1, 1, 410, 40, 0, 1);
        int[] walker = effect(2, 0, 410, 40, 0, 1);
        set("pieceX", 2);
        call("checkPieceHitsEffect");
        eq("throwStep", -1);
        assertEquals(5, hopper[1]);
        assertEquals(0, walker[7]);
        set("throwStep", 3);
        call("checkPieceHitsEffect");
        assertEquals(2, walker[7]); // a walker is only stunned
        assertEquals(0, walker[1]);
        map[0][3] = 25; // rows 3, 3 and 2 are sampled
        map[0][2] = 9;
        set("throwStep", 3);
        set("throwDir", 1);
        set("pieceX", 410);
        call("checkPieceHitsTile");
        eq("throwStep", -1);
        assertEquals(0, map[0][2]);
        assertEquals(50, scores[3]);
        assertEquals(50, scores[8]);
        map[0][3] = 6;
        set("throwStep", 3);
        call("checkPieceHitsTile");
        eq("throwStep", 3);
        map[0][3] = 2;
        call("checkPieceHitsTile");
        eq("throwStep", -1);
        map[0][3] = 9;
        set("throwStep", 3);
        set("throwDir", 0);
        set("pieceX", 5);
        call("checkPieceHitsTile");
        assertEquals(100, scores[3]);
    }

    @Test
    public void timeBonusCountsDownEveryTwentyTicksAndRunningOutKills() {
        set("timeBonus", 2);
        for (int i = 1; i <= 40; i++) {
            assertEquals(i == 40 ? 1 : 0, call("updateTimeBonus"));
            assertEquals(i < 20 ? 2 : i < 40 ? 1 : 0, Phone.num("timeBonus"));
        }
        set("timeBonus", 5);
        set("timeBonusTicks", 19);
        set("playerState", 21);
        call("updateTimeBonus");
        set("playerState", 2);
        set("noCountdownCheat", (byte) 1);
        call("updateTimeBonus");
        eq("timeBonus", 5);
        eq("timeBonusTicks", 19);
        set("noCountdownCheat", (byte) 0);
        set("timeBonus", 1);
        Game.update();
        eq("gameMode", 3);
        eq("playerState", 21);
    }
}
