/*
 * Keeps the game's state in static fields and advances or draws it one tick at a time.
 * updateSprites walks the first 30 rows of effectTable and runs each active row through a state
 * machine chosen by its type, feeding per-tick amounts from the constant step tables into
 * adjustHeading and adjustSpeed. updateScroll, updateLives and updateWave each advance their own
 * counter-driven animation. showMessage loads a text into the shared dialog and places it on
 * screen. render picks a drawing routine by menuOption, and drawStars and drawBackground keep
 * their scroll state in slots and bgOffset between frames.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    /**
     * Text box that showMessage fills and positions and that clearScreen resets.
     */
    private static GameData dialog;
    private static GameData overlay;
    /**
     * Shared source of the small random jitter added by the drift methods and of the star
     * positions in drawStars.
     */
    private static Random random = new Random();

    private static int screenWidth;

    private static int screenHeight;
    public static int frameDelay = 60;
    private static StringBuffer message;
    private static int phase2;
    private static int difficulty;
    private static int lives;
    private static int lives2;
    private static int canScroll;
    private static int menuOption;
    private static int animFrame3;
    private static int accelStep;
    private static int boardOffsetY;
    private static int[] rowCounts;
    private static int[][] enemyTable;
    private static int phase;
    private static int cursorX;
    private static int playerY;
    private static int cursorCol2;
    /**
     * Wait length in ticks for modes 2 and 3, indexed by the row's type; a type 0 row waits 50
     * ticks.
     */
    private static final int[] initialTimers = { 50, 0, 0, 0, 0 };
    /**
     * Rows of per-object state read by updateSprites, which needs at least 30 rows of at least 15
     * columns.
     */
    private static int[][] effectTable;
    private static int effectActive;
    private static int bonusActive;
    private static int scrollTick;
    private static int anchorX;
    private static int anchorY;
    private static int barIndex;
    private static int doorCount;
    private static int scrollSteps;
    private static int countTicks;
    /**
     * Holds the id most recently passed to showMessage, which sets it even when the id is -1.
     */
    private static int lockId = -1;
    private static int jitterX;
    private static int distanceTraveled;
    private static int alertLevel;
    private static int bobVelocity;
    private static int dangerLevel;
    private static int bobDirection;
    /**
     * Ten streaks for drawStars, each row holding x, y, length and per-frame speed; a length of 0
     * marks a row not yet spawned.
     */
    private static final int[][] slots = new int[10][4];
    private static Image[] frontFrames;
    private static byte[] frontData;
    private static Image[] backFrames;
    private static byte[] backData;
    private static int bgOffset;
    private static Sprite backSprite;
    private static final int[] doorWidths = { 28, 22, 9 };
    /**
     * Per-tick steps for type 0: mode 0 reads indices 0-7 and mode 1 reads indices 8-15.
     */
    private static final int[] pathStepsA = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
    /**
     * Per-tick steps for type 1: mode 0 reads indices 0-6 and mode 1 reads indices 7-13.
     */
    private static final int[] pathStepsB = { 0, 7, 3, 3, 3, 3, 3, 0, 3, 3, 3, 3, 3, 3 };
    /**
     * Turn amount for type 2 modes 2-5, which always index it at 12, its only non-zero entry.
     */
    private static final int[] turnSteps = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 };
    /**
     * Steps for type 2: indices 0-11 in modes 0 and 1, index 12 in modes 2-5.
     */
    private static final int[] diagSteps = { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
    /**
     * Steps for type 3: mode 0 reads indices 0-7 and mode 1 reads indices 8-15.
     */
    private static final int[] arcSteps = { 0, 0, 0, 0, 4, 4, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2 };
    /**
     * Steps for type 4: mode 0 reads indices 0-14 and mode 1 reads indices 15-29; each half sums
     * to 16.
     */
    private static final int[] loopSteps
            = { 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 3, 2, 2, 1, 1, 0,
                0, 0, 0, 0, 0, 1, 1, 2, 3, 3, 2, 2, 1, 1 };

    private static int menuColor;
    private static byte cheatFlagA;
    
    /**
     * An active row has 1 in column 0. It keeps its type in column 1, its sub-mode in column 7,
     * the travel of the current leg in column 8, a wait or round counter in column 9, a step-table
     * index in column 11 and a leg-length parameter in column 12. A leg ends when column 8 reaches
     * its limit. The overshoot is then passed back with the opposite sign, so each leg's total is
     * exact.
     */
    private static void updateSprites() {
        // Advance each active entry along its movement pattern
        for (int slot = 0; slot < 30; ++slot) {
            if (effectTable[slot][0] != 1) {
                continue;
            }
            final int spawnType = effectTable[slot][1];
            int mode = effectTable[slot][7]; // current sub-mode
            int params = effectTable[slot][12];
            // Copied before this tick's adjustments, so the direction tests below see the values
            // the row had when the tick began.
            final int velX = effectTable[slot][6];
            final int velY = effectTable[slot][5];
            if (spawnType == 0) {
                if (mode == 0) {
                    effectTable[slot][11] = (effectTable[slot][11] + 1) % 8;
                    adjustHeading(slot, Game.pathStepsA[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.pathStepsA[effectTable[slot][11]];
                    // Column 10 records which half of the swing the row is in: 1 while in mode 0
                    // and 0 while in mode 1.
                    effectTable[slot][10] = 1;
                    // For example, params 2 gives a limit of 52. At 3 per tick column 8 reaches 54
                    // after 18 ticks, and adjustHeading(slot, -2) trims the leg to exactly 52
                    // before the flip to mode 1.
                    if (effectTable[slot][8] >= params * 26) {
                        adjustHeading(slot, -(effectTable[slot][8] - params * 26));
                        effectTable[slot][7] = 1;
                        effectTable[slot][8] = 0;
                    }
                } else if (mode == 1) {
                    // Mode 1 reads the upper half of the table and applies the steps with the
                    // opposite sign, so a mode 0 leg followed by a mode 1 leg returns the heading
                    // to where it started.
                    effectTable[slot][11] = 8 + (effectTable[slot][11] + 1) % 8;
                    adjustHeading(slot, -Game.pathStepsA[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.pathStepsA[effectTable[slot][11]];
                    effectTable[slot][10] = 0;
                    if (effectTable[slot][8] >= params * 26) {
                        adjustHeading(slot, effectTable[slot][8] - params * 26);
                        effectTable[slot][7] = 0;
                        effectTable[slot][8] = 0;
                    }
                } else if (mode == 2) {
                    // Modes 2 and 3 are timed waits of initialTimers[type] ticks. Movement then
                    // resumes in mode 0 or mode 1, with the index set to the start of that half.
                    effectTable[slot][9]++;
                    if (effectTable[slot][9] >= Game.initialTimers[spawnType]) {
                        effectTable[slot][7] = 0;
                        effectTable[slot][9] = 0;
                        effectTable[slot][11] = 0;
                    }
                } else if (mode == 3) {
                    effectTable[slot][9]++;
                    if (effectTable[slot][9] >= Game.initialTimers[spawnType]) {
                        effectTable[slot][7] = 1;
                        effectTable[slot][9] = 0;
                        effectTable[slot][11] = 8;
                    }
                }
            } else if (spawnType == 1) {
                if (mode == 0) {
                    // Indices cycle 0-6. For example, params 1 gives a limit of 12, reached as 7,
                    // 10 and then 13 on indices 1-3, and the 1 of overshoot is handed back through
                    // adjustSpeed.
                    effectTable[slot][11] = (effectTable[slot][11] + 1) % 7;
                    adjustSpeed(slot, -Game.pathStepsB[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.pathStepsB[effectTable[slot][11]];
                    if (effectTable[slot][8] >= params * 12) {
                        adjustSpeed(slot, effectTable[slot][8] - params * 12);
                        effectTable[slot][7] = 1;
                        effectTable[slot][8] = 0;
                        effectTable[slot][11] = 0;
                    }
                } else if (mode == 1) {
                    effectTable[slot][11] = 7 + (effectTable[slot][11] + 1) % 7;
                    adjustSpeed(slot, Game.pathStepsB[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.pathStepsB[effectTable[slot][11]];
                    if (effectTable[slot][8] >= params * 12) {
                        adjustSpeed(slot, -(effectTable[slot][8] - params * 12));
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
                    adjustSpeed(slot, -Game.diagSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.diagSteps[effectTable[slot][11]];
                    // Outside phases 0 and 12, a row with positive column 6 is tagged when
                    // cursorCol2 is within one of column 3 divided by 12, and the sign of column 5
                    // picks tag 20 or 10. For example, column 3 of 50 divides to 4, so cursorCol2
                    // values 3 to 5 match.
                    if (phase != 12 && phase != 0) {
                        if (velX > 0 && velY < 0) {
                            if (Math.abs(cursorCol2 - effectTable[slot][3] / 12) < 2) {
                                effectTable[slot][7] = 20;
                            }
                        } else if (velX > 0 && velY > 0) {
                            if (Math.abs(cursorCol2 - effectTable[slot][3] / 12) < 2) {
                                effectTable[slot][7] = 10;
                            }
                        }
                    }
                    // The tag survives the end of the leg: 10 and 20 finish as 11 and 21.
                    if (effectTable[slot][8] >= 24) {
                        adjustSpeed(slot, effectTable[slot][8] - 24);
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
                    adjustSpeed(slot, Game.diagSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.diagSteps[effectTable[slot][11]];
                    if (phase == 12 || phase == 0) {
                        // no branching
                    } else if (velX > 0 && velY < 0) {
                        if (Math.abs(cursorCol2 - effectTable[slot][3] / 12) < 2) {
                            effectTable[slot][7] = 21;
                        }
                    } else if (velX > 0 && velY > 0) {
                        if (Math.abs(cursorCol2 - effectTable[slot][3] / 12) < 2) {
                            effectTable[slot][7] = 11;
                        }
                    }
                    if (effectTable[slot][8] >= 24) {
                        adjustSpeed(slot, -(effectTable[slot][8] - 24));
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
                    adjustHeading(slot, -Game.turnSteps[effectTable[slot][11]]);
                    adjustSpeed(slot, -Game.diagSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.diagSteps[effectTable[slot][11]];
                    if (effectTable[slot][8] >= 24) {
                        adjustSpeed(slot, effectTable[slot][8] - 24);
                        effectTable[slot][7] = 3;
                        effectTable[slot][8] = 0;
                    }
                } else if (mode == 3) {
                    effectTable[slot][11] = 12;
                    adjustHeading(slot, -Game.turnSteps[effectTable[slot][11]]);
                    adjustSpeed(slot, Game.diagSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.diagSteps[effectTable[slot][11]];
                    if (effectTable[slot][8] >= 24) {
                        adjustSpeed(slot, -(effectTable[slot][8] - 24));
                        // Column 9 counts completed 2-3 rounds. After params of them the row
                        // switches to the 4-5 pair, and mode 5 counts its own rounds back to mode
                        // 2 in the same way.
                        effectTable[slot][9]++;
                        if (effectTable[slot][9] >= params) {
                            effectTable[slot][7] = 4;
                            effectTable[slot][9] = 0;
                        } else {
                            effectTable[slot][7] = 2;
                        }
                        effectTable[slot][8] = 0;
                    }
                } else if (mode == 4) {
                    effectTable[slot][11] = 12;
                    adjustHeading(slot, Game.turnSteps[effectTable[slot][11]]);
                    adjustSpeed(slot, -Game.diagSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.diagSteps[effectTable[slot][11]];
                    if (effectTable[slot][8] >= 24) {
                        adjustSpeed(slot, effectTable[slot][8] - 24);
                        effectTable[slot][7] = 5;
                        effectTable[slot][8] = 0;
                    }
                } else if (mode == 5) {
                    effectTable[slot][11] = 12;
                    adjustHeading(slot, Game.turnSteps[effectTable[slot][11]]);
                    adjustSpeed(slot, Game.diagSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.diagSteps[effectTable[slot][11]];
                    if (effectTable[slot][8] >= 24) {
                        adjustSpeed(slot, -(effectTable[slot][8] - 24));
                        effectTable[slot][9]++;
                        if (effectTable[slot][9] >= params) {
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
                    adjustSpeed(slot, -Game.arcSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.arcSteps[effectTable[slot][11]];
                    if (effectTable[slot][8] >= params * 12) {
                        adjustSpeed(slot, effectTable[slot][8] - params * 12);
                        effectTable[slot][7] = 1;
                        effectTable[slot][8] = 0;
                        effectTable[slot][11] = 0;
                    }
                } else if (mode == 1) {
                    effectTable[slot][11] = 8 + (effectTable[slot][11] + 1) % 8;
                    adjustSpeed(slot, Game.arcSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.arcSteps[effectTable[slot][11]];
                    if (effectTable[slot][8] >= params * 12) {
                        adjustSpeed(slot, -(effectTable[slot][8] - params * 12));
                        effectTable[slot][7] = 0;
                        effectTable[slot][8] = 0;
                        effectTable[slot][11] = 0;
                    }
                }
            } else if (spawnType == 4) {
                if (mode == 0) {
                    // One pass over indices 0-14 adds only 16, so a leg of params*26 can span
                    // passes. For example, params 1 reaches exactly 26 on index 10 of the second
                    // pass.
                    effectTable[slot][11] = (effectTable[slot][11] + 1) % 15;
                    adjustHeading(slot, Game.loopSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.loopSteps[effectTable[slot][11]];
                    effectTable[slot][10] = 1;
                    if (effectTable[slot][8] >= params * 26) {
                        adjustHeading(slot, -(effectTable[slot][8] - params * 26));
                        effectTable[slot][7] = 1;
                        effectTable[slot][8] = 0;
                        effectTable[slot][11] = 0;
                    }
                } else if (mode == 1) {
                    effectTable[slot][11] = 15 + (effectTable[slot][11] + 1) % 15;
                    adjustHeading(slot, -Game.loopSteps[effectTable[slot][11]]);
                    effectTable[slot][8] += Game.loopSteps[effectTable[slot][11]];
                    effectTable[slot][10] = 0;
                    if (effectTable[slot][8] >= params * 26) {
                        adjustHeading(slot, effectTable[slot][8] - params * 26);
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
                    // Phase 12 freezes steering and capture, but column 11 keeps cycling.
                    if (phase != 12) {
                        // Adding 416 before the modulo keeps the horizontal distance in 0-415 on a
                        // 416-wide wrapping axis, given both positions lie in that range. For
                        // example, column 2 of 10 with cursorX 400 gives 26, which turns the
                        // heading by -8. The bands 0-6, 201-214 and 410-415 leave the heading
                        // alone.
                        int relX = (effectTable[slot][2] + 416 - cursorX) % 416;
                        int relY = playerY - effectTable[slot][3];
                        if (relX >= 7 && relX < 201) {
                            adjustHeading(slot, -8);
                        } else if (relX >= 215 && relX <= 409) {
                            adjustHeading(slot, 8);
                        }
                        if (relY >= 10) {
                            adjustSpeed(slot, 4);
                        } else if (relY <= -10) {
                            adjustSpeed(slot, -4);
                        }
                        // The distances are measured again after steering. The row turns into type
                        // 7 when it lies within 14 either side on the wrapped axis (402-415 or
                        // 0-14) and within 20 vertically.
                        relX = (effectTable[slot][2] + 416 - cursorX) % 416;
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
    private static void updateScroll() {
        if (effectActive == 1) {
            // State 0 is idle. After doorCount ticks it launches the marker from the right (state
            // 1) or from the left (state 2), alternating through barIndex, and takes anchorY from
            // playerY at launch.
            if (bonusActive == 0) {
                ++scrollTick;
                if (scrollTick >= doorCount) {
                    scrollTick = 0;
                    if (barIndex == 0) {
                        barIndex = 1;
                        bonusActive = 1;
                        anchorX = screenWidth + 30;
                    } else {
                        barIndex = 0;
                        bonusActive = 2;
                        anchorX = -30;
                    }
                    anchorY = playerY;
                }
            } else if (bonusActive == 1) {
                anchorX -= 3;
                // Moving 3 per tick from screenWidth+30, the marker is clamped at screenWidth+1 on
                // the tenth tick. It then holds for scrollSteps*176/screenWidth ticks; for
                // example, scrollSteps 10 on a 240-wide screen holds 7 ticks, since 1760/240
                // rounds down.
                if (anchorX <= screenWidth + 30 - 29) {
                    anchorX = screenWidth + 30 - 29;
                    ++scrollTick;
                    if (scrollTick >= scrollSteps * 176 / screenWidth) {
                        scrollTick = 0;
                        bonusActive = 3;
                    }
                }
            } else if (bonusActive == 2) {
                anchorX += 3;
                if (anchorX >= -1) {
                    anchorX = -1;
                    ++scrollTick;
                    if (scrollTick >= scrollSteps * 176 / screenWidth) {
                        scrollTick = 0;
                        bonusActive = 4;
                    }
                }
            } else if (bonusActive == 3) {
                // States 3 and 4 carry the marker right across the screen to the far side's
                // off-screen position and then return to idle. scrollTick is shared by the idle
                // count and the hold count, and each state sets it to 0 on exit.
                if (anchorX <= -30) {
                    bonusActive = 0;
                } else {
                    anchorX -= 3;
                }
            } else if (bonusActive == 4) {
                if (anchorX >= screenWidth + 30) {
                    bonusActive = 0;
                } else {
                    anchorX += 3;
                }
            }
        }
    }

    // Counts down one unit every 20 ticks; returns 1 once the count is used up
    private static int updateLives() {
        // No countdown runs in phases 0, 1 and 21 or while cheatFlagA is 1. countTicks keeps its
        // value through those calls, so counting resumes mid-interval.
        if (phase == 0 || phase == 1 || phase == 21 || cheatFlagA == 1) {
            return 0;
        }
        ++countTicks;
        if (countTicks >= 20) {
            countTicks = 0;
            --lives;
        }
        // The clamp holds lives at 0. For example, lives 3 reaches 0 after 60 counted ticks, and
        // every later counted call returns 1.
        if (lives <= 0) {
            lives = 0;
            return 1;
        }
        return 0;
    }

    /**
     * Clears the dialog, records messageId in lockId, then loads the text for that id; id 20 picks
     * one of six texts by difficulty. Id -1 returns after the clear and leaves the dialog empty.
     * An id with no branch keeps whatever text message held from the previous call.
     */
    private static void showMessage(final int messageId, final int boxHeight, final int offsetY) {
        Painter.setMenuColor(menuColor);
        clearScreen();
        lockId = messageId;
        if (messageId == 0) {
            message = new StringBuffer(Texts.get("gm0"));
        } else if (messageId == 1) {
            message = new StringBuffer(Texts.get("gm1"));
        } else if (messageId == 2) {
            message = new StringBuffer(Texts.get("gm2"));
        } else if (messageId == 3) {
            message = new StringBuffer(Texts.get("gm3"));
        } else if (messageId == 4) {
            message = new StringBuffer(Texts.get("gm4"));
        } else if (messageId == 5) {
            message = new StringBuffer(Texts.get("gm5"));
        } else if (messageId == 10) {
            message = new StringBuffer(Texts.get("gin"));
        } else if (messageId == 11) {
            message = new StringBuffer(Texts.get("gmf"));
        } else if (messageId == 12) {
            message = new StringBuffer(Texts.get("gml"));
        } else if (messageId == 13) {
            message = new StringBuffer(Texts.get("gmo"));
        } else if (messageId == 14) {
            message = new StringBuffer(Texts.get("gmu"));
        } else if (messageId == 15) {
            message = new StringBuffer(Texts.get("gmw"));
        } else if (messageId == 20) {
            if (difficulty == 0) {
                message = new StringBuffer(Texts.get("ge0"));
            } else if (difficulty == 1) {
                message = new StringBuffer(Texts.get("ge1"));
            } else if (difficulty == 2) {
                message = new StringBuffer(Texts.get("ge2"));
            } else if (difficulty == 3) {
                message = new StringBuffer(Texts.get("ge3"));
            } else if (difficulty == 4) {
                message = new StringBuffer(Texts.get("ge4"));
            } else if (difficulty == 5) {
                message = new StringBuffer(Texts.get("ge5"));
            }
        } else if (messageId == 21) {
            message = new StringBuffer(Texts.get("gms"));
        }
        else if (messageId == -1) {
            return;
        }
        dialog.setText(message.toString());
        // The box is centred vertically and then shifted by offsetY. Because >> binds looser than
        // - and +, screenHeight 208 with boxHeight 60 gives rows 74 to 134 before the offset.
        dialog.setArea(0, (Game.screenHeight - boxHeight >> 1) + offsetY, Game.screenWidth, (Game.screenHeight + boxHeight >> 1) + offsetY, 0);
    }

    private static void clearScreen() {
        dialog.reset();
    }

    private static int sideDrift(final int x, final int threshold) {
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
    private static int horizonDrift(final int threshold) {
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
    private static int slowDrift(final int x, final int threshold) {
        if (distanceTraveled <= threshold) {
            return 0;
        }
        if (x < Game.screenWidth >> 1) {
            return -((distanceTraveled - threshold) * 20) / 100 + Game.random.nextInt() % 2;
        }
        return (distanceTraveled - threshold) * 20 / 100 + Game.random.nextInt() % 2;
    }

    /**
     * Same shape as horizonDrift at 116%; for example, an excess of 50 gives 58 plus jitter.
     */
    private static int horizonFall(final int threshold) {
        if (distanceTraveled <= threshold) {
            return 0;
        }
        return (distanceTraveled - threshold) * 116 / 100 + Game.random.nextInt() % 2;
    }

    /**
     * Starting from 0, alertLevel moves 2 per tick and reverses whenever its magnitude reaches 22.
     * This gives a triangle wave between -22 and 22, which jitterX sums into a smooth sway.
     * bobVelocity swings between -23 and 9 before reversing, and boardOffsetY accumulates it.
     */
    private static void updateWave() {
        Game.jitterX += Game.alertLevel;
        Game.boardOffsetY += Game.bobVelocity;
        if (Game.dangerLevel == 0) {
            Game.alertLevel -= 2;
        } else {
            Game.alertLevel += 2;
        }
        if (Math.abs(Game.alertLevel) >= 22) {
            Game.dangerLevel = (Game.dangerLevel + 1) % 2;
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
        Painter.setColor(graphics, 0);
        Painter.fillRect(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
        for (int slot = 0; slot < 10; ++slot) {
            // A row respawns when its length is 0 or its right end has passed the left edge. The
            // first spawn scatters x across the screen, while later spawns enter at the right
            // edge. A respawned row is not drawn until the next frame.
            if (Game.slots[slot][0] + Game.slots[slot][2] < 0 || Game.slots[slot][2] == 0) {
                if (Game.slots[slot][2] == 0) {
                    Game.slots[slot][0] = Math.abs(Game.random.nextInt()) % Game.screenWidth;
                } else {
                    Game.slots[slot][0] = Game.screenWidth;
                }
                // New streaks get y 0-219, length 40-69 and a speed of 16-23 per frame.
                Game.slots[slot][1] = Math.abs(Game.random.nextInt()) % 220;
                Game.slots[slot][2] = 40 + Math.abs(Game.random.nextInt()) % 30;
                Game.slots[slot][3] = 16 + Math.abs(Game.random.nextInt()) % 8;
            } else {
                Painter.setColor(graphics, 16777215);
                Painter.drawLine(graphics, Game.slots[slot][0], Game.slots[slot][1], Game.slots[slot][0] + Game.slots[slot][2], Game.slots[slot][1]);
                Game.slots[slot][0] -= Game.slots[slot][3];
            }
        }
    }

    /**
     * Picks the frame layout by menuOption; values without a branch draw nothing. In options 3, 4,
     * 6 and 7, accelStep shifts the front sprite horizontally from the screen centre.
     */
    private static void render(final Graphics graphics) {
        if (Game.menuOption == 0 || Game.menuOption == 2) {
            drawStars(graphics);
        } else if (Game.menuOption == 1) {
            drawStars(graphics);
            drawStatusPanel(graphics);
        } else if (Game.menuOption == 3 || Game.menuOption == 4 || Game.menuOption == 6 || Game.menuOption == 7) {
            drawStars(graphics);
            drawPackedSprite(graphics, Game.frontData, Game.frontFrames, 0, Game.animFrame3, (Game.screenWidth >> 1) + Game.accelStep, Game.screenHeight >> 1);
        } else if (Game.menuOption == 5) {
            drawStars(graphics);
            renderDialog(graphics);
        } else if (Game.menuOption == 8) {
            // Options 8 and 9 differ only in the third argument to drawPackedSprite. Passing 0 to
            // drawBackground leaves bgOffset unchanged, so the tiles stand still.
            drawBackground(graphics, 0);
            drawPackedSprite(graphics, Game.backData, Game.backFrames, 0, Game.animFrame3, Game.screenWidth >> 1, Game.screenHeight >> 1);
        } else if (Game.menuOption == 9) {
            drawBackground(graphics, 0);
            drawPackedSprite(graphics, Game.backData, Game.backFrames, 1, Game.animFrame3, Game.screenWidth >> 1, Game.screenHeight >> 1);
        }
    }

    /**
     * Tiles frame 0 of backSprite on a 58 by 76 grid shifted down by bgOffset. Starting at row -1
     * fills the band left above the shifted first row. For example, a 176 by 208 screen uses
     * columns 0-4 and rows -1 to 3.
     */
    private static void drawBackground(final Graphics graphics, final int n) {
        for (int i = 0; i < Game.screenWidth / 58 + 2; ++i) {
            for (int j = -1; j < Game.screenHeight / 76 + 2; ++j) {
                Game.backSprite.setFrame(0);
                Game.backSprite.setPosition(i * 58, j * 76 + Game.bgOffset);
                Game.backSprite.paint(graphics);
            }
        }
        // Wrapping at the tile height keeps the pattern continuous as it scrolls by n per call.
        Game.bgOffset = (Game.bgOffset + n) % 76;
    }

}
