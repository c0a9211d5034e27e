/**
 * Runs tile-based collision and movement checks for a sprite on a grid of 16 columns of 26 pixels,
 * which wraps horizontally, and rows of 12 pixels. Each check turns the sprite's x (cursorX, the
 * left edge, with its centre at +13) and y (playerY) into cells at fixed probe offsets. It then
 * tests the cell codes against shared groups: 2, 3, 4, 11, 12 and 100–119 as one group, a range
 * from 60 up, and 8/9, which are probed over a narrower span. The landing and wall checks snap the
 * position through setX or setY on a hit and return 1. The scan and classify methods only read the
 * map and return small codes, while initTurn, adjustHeading and adjustSpeed write the shared drag
 * and effect state.
 */
public final class Game {
    private static int screenHeight;
    private static int frameCount;

    private static int phase2;

    private static int smoothProgress;

    /**
     * Row count used by isPathClear to stop its foot lookahead before it indexes past the last
     * row.
     */
    private static int laneCount;
    /**
     * Indexed [column][row]: the column is an x pixel divided by 26 and reduced mod 16, and the
     * row is a y pixel divided by 12. Only isPathClear checks the row against laneCount, so a row
     * outside the array throws ArrayIndexOutOfBoundsException in every other method.
     */
    private static int[][] tileMap;

    /**
     * Left edge of the sprite in pixels. Probes use cursorX + 13 as the centre, with ±6 around it
     * for the wide tile groups and ±1 for codes 8 and 9.
     */
    private static int cursorX;
    /**
     * Sprite y in pixels. The landing checks probe 10 pixels below and above it, and isPathClear
     * treats playerY + 14 as the foot.
     */
    private static int playerY;

    /**
     * Used as a row index by the scan and classify methods, which read rows cursorCol2 - 1 and
     * cursorCol2 - 2, so it must be at least 2 when they run.
     */
    private static int cursorCol2;

    /**
     * Added to the foot y in isPathClear, so the check looks at the row the sprite would reach
     * after one more step of this size.
     */
    private static int jumpSpeed;
    /**
     * Copied into dragDirection by initTurn, where 0 selects the offset of -4 and any other value
     * selects +8.
     */
    private static int armorValue;

    private static final int[] defaultSpeeds;
    /**
     * Eleven symmetric entries with 0 at index 5, the same length as defaultSpeeds.
     */
    private static final int[] steerOffsets;
    /**
     * -1 marks the idle state; initTurn only acts from that state and sets it to 0.
     */
    private static int dragIndex;
    private static int dragDirection;
    private static int dragX;
    private static int targetY;
    private static final int[] initialTimers;
    /**
     * Each row needs at least four columns. adjustHeading keeps column 2 within 0..415 like an x
     * position, and adjustSpeed changes column 3 without any bound.
     */
    private static int[][] effectTable;
    static {
        initialTimers = new int[] { 50, 0, 0, 0, 0 };
        defaultSpeeds = new int[] { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
        steerOffsets = new int[] { -7, -5, -3, -2, -1, 0, 1, 2, 3, 5, 7 };
    }
    private static final int[] blockSpriteTable;
    private static final int[] sizeTable;
    static {
        // 39 entries rising in steps of one from 0 to 6, so an index from 0 to 38 maps to one of
        // seven values.
        blockSpriteTable = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6 };
        sizeTable = new int[] { 28, 22, 9 };
    }
    /**
     * Probes x = cursorX + 19 (centre + 6) in three rows: at playerY, 10 above and 10 below. It
     * checks first for the group 2/3/4/11/12/100–119, then for 60–99, then for 8/9 at x = cursorX
     * + 14. The first hit snaps x and returns 1, and 0 means nothing was hit. Example: cursorX =
     * 40 gives probe 59 in column 2, and a hit passes 2*26 - 19 = 33 to setX, which puts the probe
     * back on x = 52, the column's left boundary.
     */
    private static int checkTurnLeft() {
        int n = (Game.cursorX + 13 + 7 - 1) / 26 % 16;
        int n2 = Game.playerY / 12;
        // The same code list is repeated in every check below and in the other methods, so a new
        // blocking code has to be added to each copy.
        if (Game.tileMap[n][n2] == 2 || Game.tileMap[n][n2] == 4 || Game.tileMap[n][n2] == 11 || Game.tileMap[n][n2] == 12 || Game.tileMap[n][n2] == 3 || (Game.tileMap[n][n2] >= 100 && Game.tileMap[n][n2] < 120)) {
            Game.setX((Game.cursorX + 13 + 7 - 1) / 26 % 16 * 26 - 7 + 1 - 13);
            return 1;
        }
        int n3 = (Game.cursorX + 13 + 7 - 1) / 26 % 16;
        int n4 = (Game.playerY - 10) / 12;
        if (Game.tileMap[n3][n4] == 2 || Game.tileMap[n3][n4] == 4 || Game.tileMap[n3][n4] == 11 || Game.tileMap[n3][n4] == 12 || Game.tileMap[n3][n4] == 3 || (Game.tileMap[n3][n4] >= 100 && Game.tileMap[n3][n4] < 120)) {
            Game.setX((Game.cursorX + 13 + 7 - 1) / 26 % 16 * 26 - 7 + 1 - 13);
            return 1;
        }
        int n5 = (Game.cursorX + 13 + 7 - 1) / 26 % 16;
        int n6 = (Game.playerY + 10) / 12;
        if (Game.tileMap[n5][n6] == 2 || Game.tileMap[n5][n6] == 4 || Game.tileMap[n5][n6] == 11 || Game.tileMap[n5][n6] == 12 || Game.tileMap[n5][n6] == 3 || (Game.tileMap[n5][n6] >= 100 && Game.tileMap[n5][n6] < 120)) {
            Game.setX((Game.cursorX + 13 + 7 - 1) / 26 % 16 * 26 - 7 + 1 - 13);
            return 1;
        }
        int n7 = (Game.cursorX + 13 + 7 - 1) / 26 % 16;
        int n8 = Game.playerY / 12;
        // This 60-and-up range ends at 99, wider than the 60–79 used by the vertical checks and
        // isPathClear.
        if (Game.tileMap[n7][n8] >= 60 && Game.tileMap[n7][n8] < 100) {
            Game.setX((Game.cursorX + 13 + 7 - 1) / 26 % 16 * 26 - 7 + 1 - 13);
            return 1;
        }
        int n9 = (Game.cursorX + 13 + 7 - 1) / 26 % 16;
        int n10 = (Game.playerY - 10) / 12;
        if (Game.tileMap[n9][n10] >= 60 && Game.tileMap[n9][n10] < 100) {
            Game.setX((Game.cursorX + 13 + 7 - 1) / 26 % 16 * 26 - 7 + 1 - 13);
            return 1;
        }
        int n11 = (Game.cursorX + 13 + 7 - 1) / 26 % 16;
        int n12 = (Game.playerY + 10) / 12;
        if (Game.tileMap[n11][n12] >= 60 && Game.tileMap[n11][n12] < 100) {
            Game.setX((Game.cursorX + 13 + 7 - 1) / 26 % 16 * 26 - 7 + 1 - 13);
            return 1;
        }
        // Codes 8 and 9 are probed one pixel right of the centre instead of six, so they block
        // over a narrower span.
        int n13 = (Game.cursorX + 13 + 7 - 6) / 26 % 16;
        int n14 = Game.playerY / 12;
        if (Game.tileMap[n13][n14] == 8 || Game.tileMap[n13][n14] == 9) {
            Game.setX((Game.cursorX + 13 + 7 - 6) / 26 % 16 * 26 - 7 + 6 - 13);
            return 1;
        }
        int n15 = (Game.cursorX + 13 + 7 - 6) / 26 % 16;
        int n16 = (Game.playerY - 10) / 12;
        if (Game.tileMap[n15][n16] == 8 || Game.tileMap[n15][n16] == 9) {
            Game.setX((Game.cursorX + 13 + 7 - 6) / 26 % 16 * 26 - 7 + 6 - 13);
            return 1;
        }
        int n17 = (Game.cursorX + 13 + 7 - 6) / 26 % 16;
        int n18 = (Game.playerY + 10) / 12;
        if (Game.tileMap[n17][n18] == 8 || Game.tileMap[n17][n18] == 9) {
            Game.setX((Game.cursorX + 13 + 7 - 6) / 26 % 16 * 26 - 7 + 6 - 13);
            return 1;
        }
        return 0;
    }

    /**
     * Landing check on the row under playerY + 10. Adding 416 and then one column after the
     * division gives the same column as (cursorX + 19) / 26 mod 16. The second probe lands on
     * cursorX + 7, so the two probes sit 6 pixels either side of the centre. On a hit, setY
     * receives row*12 - 14, which puts playerY + 14 on the top of that row; for example, playerY =
     * 30 reads row 3 and passes 22.
     */
    private static int checkTurnRight() {
        int n = ((Game.cursorX - 13 + 7 - 1 + 416) / 26 + 1) % 16;
        int n2 = (Game.playerY + 10) / 12;
        if (Game.tileMap[n][n2] == 2 || Game.tileMap[n][n2] == 4 || Game.tileMap[n][n2] == 11 || Game.tileMap[n][n2] == 12 || Game.tileMap[n][n2] == 3 || (Game.tileMap[n][n2] >= 100 && Game.tileMap[n][n2] < 120)) {
            Game.setY(n2 * 12 - 14);
            return 1;
        }
        int n3 = ((Game.cursorX - 13 - 7 + 1 + 416) / 26 + 1) % 16;
        int n4 = (Game.playerY + 10) / 12;
        if (Game.tileMap[n3][n4] == 2 || Game.tileMap[n3][n4] == 4 || Game.tileMap[n3][n4] == 11 || Game.tileMap[n3][n4] == 12 || Game.tileMap[n3][n4] == 3 || (Game.tileMap[n3][n4] >= 100 && Game.tileMap[n3][n4] < 120)) {
            Game.setY(n4 * 12 - 14);
            return 1;
        }
        int n5 = ((Game.cursorX - 13 + 7 - 1 + 416) / 26 + 1) % 16;
        int n6 = (Game.playerY + 10) / 12;
        // Unlike checkTurnLeft, only 60–79 blocks here.
        if (Game.tileMap[n5][n6] >= 60 && Game.tileMap[n5][n6] < 80) {
            Game.setY(n6 * 12 - 14);
            return 1;
        }
        int n7 = ((Game.cursorX - 13 - 7 + 1 + 416) / 26 + 1) % 16;
        int n8 = (Game.playerY + 10) / 12;
        if (Game.tileMap[n7][n8] >= 60 && Game.tileMap[n7][n8] < 80) {
            Game.setY(n8 * 12 - 14);
            return 1;
        }
        int n9 = ((Game.cursorX - 13 + 7 - 6 + 416) / 26 + 1) % 16;
        int n10 = (Game.playerY + 10) / 12;
        if (Game.tileMap[n9][n10] == 8 || Game.tileMap[n9][n10] == 9) {
            Game.setY(n10 * 12 - 14);
            return 1;
        }
        int n11 = ((Game.cursorX - 13 - 7 + 6 + 416) / 26 + 1) % 16;
        int n12 = (Game.playerY + 10) / 12;
        if (Game.tileMap[n11][n12] == 8 || Game.tileMap[n11][n12] == 9) {
            Game.setY(n12 * 12 - 14);
            return 1;
        }
        return 0;
    }

    /**
     * Mirror of checkTurnRight for the row at playerY - 10, using the same probe columns. A hit
     * passes (row + 1)*12 + 14 to setY, which places the probe point 4 pixels below that row's
     * bottom edge; for example, playerY = 30 reads row 1 and passes 38.
     */
    private static int checkTurnBack() {
        int n = ((Game.cursorX - 13 + 7 - 1 + 416) / 26 + 1) % 16;
        int n2 = (Game.playerY - 10) / 12;
        if (Game.tileMap[n][n2] == 2 || Game.tileMap[n][n2] == 4 || Game.tileMap[n][n2] == 11 || Game.tileMap[n][n2] == 12 || Game.tileMap[n][n2] == 3 || (Game.tileMap[n][n2] >= 100 && Game.tileMap[n][n2] < 120)) {
            Game.setY((n2 + 1) * 12 + 14);
            return 1;
        }
        int n3 = ((Game.cursorX - 13 - 7 + 1 + 416) / 26 + 1) % 16;
        int n4 = (Game.playerY - 10) / 12;
        if (Game.tileMap[n3][n4] == 2 || Game.tileMap[n3][n4] == 4 || Game.tileMap[n3][n4] == 11 || Game.tileMap[n3][n4] == 12 || Game.tileMap[n3][n4] == 3 || (Game.tileMap[n3][n4] >= 100 && Game.tileMap[n3][n4] < 120)) {
            Game.setY((n4 + 1) * 12 + 14);
            return 1;
        }
        int n5 = ((Game.cursorX - 13 + 7 - 1 + 416) / 26 + 1) % 16;
        int n6 = (Game.playerY - 10) / 12;
        if (Game.tileMap[n5][n6] >= 60 && Game.tileMap[n5][n6] < 80) {
            Game.setY((n6 + 1) * 12 + 14);
            return 1;
        }
        int n7 = ((Game.cursorX - 13 - 7 + 1 + 416) / 26 + 1) % 16;
        int n8 = (Game.playerY - 10) / 12;
        if (Game.tileMap[n7][n8] >= 60 && Game.tileMap[n7][n8] < 80) {
            Game.setY((n8 + 1) * 12 + 14);
            return 1;
        }
        int n9 = ((Game.cursorX - 13 + 7 - 6 + 416) / 26 + 1) % 16;
        int n10 = (Game.playerY - 10) / 12;
        if (Game.tileMap[n9][n10] == 8 || Game.tileMap[n9][n10] == 9) {
            Game.setY((n10 + 1) * 12 + 14);
            return 1;
        }
        int n11 = ((Game.cursorX - 13 - 7 + 6 + 416) / 26 + 1) % 16;
        int n12 = (Game.playerY - 10) / 12;
        if (Game.tileMap[n11][n12] == 8 || Game.tileMap[n11][n12] == 9) {
            Game.setY((n12 + 1) * 12 + 14);
            return 1;
        }
        return 0;
    }

    /**
     * Returns 2 when the foot row after jumpSpeed is at or past laneCount. Returns 1 when the
     * centre cell there is open (0, 20–49 or 6) and neither side probe hits a blocking code, and 0
     * otherwise. Example: cursorX = 100, playerY = 30 and jumpSpeed = 3 give column 113 / 26 = 4
     * and row 47 / 12 = 3.
     */
    private static int isPathClear() {
        int n = (Game.cursorX + 13) / 26 % 16;
        int n2;
        // 2 means the next row lies past the last lane
        if ((n2 = (Game.playerY + 14 + Game.jumpSpeed) / 12) >= Game.laneCount) {
            return 2;
        }
        // An open centre is required first; the side probes then rule out a blocking edge tile
        // that the centre column alone would miss.
        if (Game.tileMap[n][n2] == 0 || (Game.tileMap[n][n2] >= 20 && Game.tileMap[n][n2] < 50) || Game.tileMap[n][n2] == 6) {
            int n3 = (Game.cursorX + 13 + 7 - 1) / 26 % 16;
            if (Game.tileMap[n3][n2] == 2 || Game.tileMap[n3][n2] == 4 || Game.tileMap[n3][n2] == 11 || Game.tileMap[n3][n2] == 12 || Game.tileMap[n3][n2] == 3 || (Game.tileMap[n3][n2] >= 100 && Game.tileMap[n3][n2] < 120)) {
                return 0;
            }
            // Left probe at cursorX + 7, mirroring the right probe at cursorX + 19.
            int n4 = (Game.cursorX + 13 - 7 + 1) / 26 % 16;
            if (Game.tileMap[n4][n2] == 2 || Game.tileMap[n4][n2] == 4 || Game.tileMap[n4][n2] == 11 || Game.tileMap[n4][n2] == 12 || Game.tileMap[n4][n2] == 3 || (Game.tileMap[n4][n2] >= 100 && Game.tileMap[n4][n2] < 120)) {
                return 0;
            }
            int n5 = (Game.cursorX + 13 + 7 - 1) / 26 % 16;
            if (Game.tileMap[n5][n2] >= 60 && Game.tileMap[n5][n2] < 80) {
                return 0;
            }
            int n6 = (Game.cursorX + 13 - 7 + 1) / 26 % 16;
            if (Game.tileMap[n6][n2] >= 60 && Game.tileMap[n6][n2] < 80) {
                return 0;
            }
            int n7 = (Game.cursorX + 13 + 7 - 6) / 26 % 16;
            if (Game.tileMap[n7][n2] == 8 || Game.tileMap[n7][n2] == 9) {
                return 0;
            }
            int n8 = (Game.cursorX + 13 - 7 + 6) / 26 % 16;
            if (Game.tileMap[n8][n2] == 8 || Game.tileMap[n8][n2] == 9) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Looks one and two rows above cursorCol2 on the -x side, and the first matching test wins.
     * Returns 2 when the row above holds a blocking tile and the cell above that is open (0, 20–49
     * or 6). The blocking tile is sought as the group at x = cursorX + 3, any code of 60 or more
     * at the same x, or 8/9 at cursorX + 8. Returns 1 when only the cell two rows up at cursorX +
     * 2 is open, and 0 otherwise.
     */
    private static int scanBehind() {
        int n = ((Game.cursorX - 13 - 7 - 4 + 1 + 416) / 26 + 1) % 16;
        int n2 = Game.cursorCol2;
        // This group omits 100–119, but the next test catches them through its 60-or-more bound.
        if (Game.tileMap[n][n2 - 1] == 2 || Game.tileMap[n][n2 - 1] == 4 || Game.tileMap[n][n2 - 1] == 11 || Game.tileMap[n][n2 - 1] == 12 || Game.tileMap[n][n2 - 1] == 3) {
            if (Game.tileMap[n][n2 - 2] == 0 || (Game.tileMap[n][n2 - 2] >= 20 && Game.tileMap[n][n2 - 2] < 50) || Game.tileMap[n][n2 - 2] == 6) {
                return 2;
            }
        }
        int n3 = ((Game.cursorX - 13 - 7 - 4 + 1 + 416) / 26 + 1) % 16;
        // No upper bound here, so every code from 60 up counts as blocking.
        if (Game.tileMap[n3][n2 - 1] >= 60) {
            if (Game.tileMap[n3][n2 - 2] == 0 || (Game.tileMap[n3][n2 - 2] >= 20 && Game.tileMap[n3][n2 - 2] < 50) || Game.tileMap[n3][n2 - 2] == 6) {
                return 2;
            }
        }
        int n4 = ((Game.cursorX - 13 - 7 - 4 + 6 + 416) / 26 + 1) % 16;
        if (Game.tileMap[n4][n2 - 1] == 8 || Game.tileMap[n4][n2 - 1] == 9) {
            if (Game.tileMap[n4][n2 - 2] == 0 || (Game.tileMap[n4][n2 - 2] >= 20 && Game.tileMap[n4][n2 - 2] < 50) || Game.tileMap[n4][n2 - 2] == 6) {
                return 2;
            }
        }
        int n5 = ((Game.cursorX - 13 - 7 - 4 + 416) / 26 + 1) % 16;
        if (Game.tileMap[n5][n2 - 2] == 0 || (Game.tileMap[n5][n2 - 2] >= 20 && Game.tileMap[n5][n2 - 2] < 50) || Game.tileMap[n5][n2 - 2] == 6) {
            return 1;
        }
        return 0;
    }

    /**
     * Mirror of scanBehind on the +x side, with the same return codes. It probes x = cursorX + 23
     * for the wide tests, cursorX + 18 for 8/9 and cursorX + 24 for the final open-cell test.
     */
    private static int scanAhead() {
        int n = (Game.cursorX + 13 + 7 + 4 - 1) / 26 % 16;
        int n2 = Game.cursorCol2;
        if (Game.tileMap[n][n2 - 1] == 2 || Game.tileMap[n][n2 - 1] == 4 || Game.tileMap[n][n2 - 1] == 11 || Game.tileMap[n][n2 - 1] == 12 || Game.tileMap[n][n2 - 1] == 3) {
            if (Game.tileMap[n][n2 - 2] == 0 || (Game.tileMap[n][n2 - 2] >= 20 && Game.tileMap[n][n2 - 2] < 50) || Game.tileMap[n][n2 - 2] == 6) {
                return 2;
            }
        }
        int n3 = (Game.cursorX + 13 + 7 + 4 - 1) / 26 % 16;
        if (Game.tileMap[n3][n2 - 1] >= 60) {
            if (Game.tileMap[n3][n2 - 2] == 0 || (Game.tileMap[n3][n2 - 2] >= 20 && Game.tileMap[n3][n2 - 2] < 50) || Game.tileMap[n3][n2 - 2] == 6) {
                return 2;
            }
        }
        int n4 = (Game.cursorX + 13 + 7 + 4 - 6) / 26 % 16;
        if (Game.tileMap[n4][n2 - 1] == 8 || Game.tileMap[n4][n2 - 1] == 9) {
            if (Game.tileMap[n4][n2 - 2] == 0 || (Game.tileMap[n4][n2 - 2] >= 20 && Game.tileMap[n4][n2 - 2] < 50) || Game.tileMap[n4][n2 - 2] == 6) {
                return 2;
            }
        }
        int n5 = (Game.cursorX + 13 + 7 + 4) / 26 % 16;
        if (Game.tileMap[n5][n2 - 2] == 0 || (Game.tileMap[n5][n2 - 2] >= 20 && Game.tileMap[n5][n2 - 2] < 50) || Game.tileMap[n5][n2 - 2] == 6) {
            return 1;
        }
        return 0;
    }

    /**
     * Reads the centre column at rows cursorCol2 - 1 and cursorCol2 and tests in order. It returns
     * 1 if the upper cell is 20 or more and the lower cell is below 50, 2 if the upper cell is 6,
     * 3 if the lower cell is 60 or more, and 0 otherwise. The first test spans both rows, so an
     * upper cell of 60 with a lower cell of 0 returns 1, not 3.
     */
    private static int classifyCellLeft() {
        int n = (Game.cursorX + 13) / 26 % 16;
        int n2 = Game.cursorCol2;
        if (Game.tileMap[n][n2 - 1] >= 20 && Game.tileMap[n][n2] < 50) {
            return 1;
        }
        if (Game.tileMap[n][n2 - 1] == 6) {
            return 2;
        }
        if (Game.tileMap[n][n2] >= 60) {
            return 3;
        }
        return 0;
    }

    /**
     * Same reads and order as classifyCellLeft, so both always return the same code for the same
     * state.
     */
    private static int classifyCellRight() {
        int n = (Game.cursorX + 13) / 26 % 16;
        int n2 = Game.cursorCol2;
        if (Game.tileMap[n][n2 - 1] >= 20 && Game.tileMap[n][n2] < 50) {
            return 1;
        }
        if (Game.tileMap[n][n2 - 1] == 6) {
            return 2;
        }
        if (Game.tileMap[n][n2] >= 60) {
            return 3;
        }
        return 0;
    }

    /**
     * Starts a drag only from the idle state dragIndex == -1 and returns 1; otherwise it changes
     * nothing and returns 0, so repeated calls cannot restart a drag in progress. Direction 0
     * starts dragX 4 pixels left of cursorX, and any other value starts it 8 pixels right; for
     * example, cursorX = 2 with direction 0 gives (2 - 4 + 416) % 416 = 414. targetY is set 3
     * pixels above playerY.
     */
    private static int initTurn() {
        if (dragIndex == -1) {
            dragIndex = 0;
            dragDirection = armorValue;
            // x positions wrap around a 416-pixel-wide track
            if (dragDirection == 0) {
                dragX = (Game.cursorX - 4 + 416) % 416;
            }
            else {
                dragX = (Game.cursorX + 8 + 416) % 416;
            }
            Game.targetY = Game.playerY - 3;
            return 1;
        }
        return 0;
    }

    /**
     * Adds n2 to column 2 of effect row n and wraps the result into 0..415; for example, 410 + 10
     * gives 836 % 416 = 4. The added 416 keeps the result non-negative only while the stored value
     * plus n2 is at least -416.
     */
    private static void adjustHeading(final int n, final int n2) {
        Game.effectTable[n][2] = (Game.effectTable[n][2] + n2 + 416) % 416;
    }

    /**
     * Adds n2 to column 3 of row n with no wrap or clamp.
     */
    private static void adjustSpeed(final int n, final int n2) {
        Game.effectTable[n][3] = Game.effectTable[n][3] + n2;
    }

}
