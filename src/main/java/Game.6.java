/*
 * Draws one play screen and its HUD for a MIDP game, and loads the menu images, all through static
 * state shared by every method. The board is tileMap indexed [column][lane]. Per-column data sits
 * in columnData, and the columns to paint are the first visibleCount entries of rowCounts.
 * drawScene paints in a fixed order: backdrop, columns whose columnData[..][3] is negative, five
 * scrolling stripes, cursor marks, columns with a non-negative [3], then burst and spark
 * animations whose timers it advances. drawItem and drawEffect map tile codes, states and frame
 * counters to sprite frames, and drawHud slides four corner panels outward by fadeCounter.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
	private static GameData dialog;
	private static GameData overlay;
	private static Random random = new Random();
	private static int screenWidth;
	private static int screenHeight;
	private static int frameCounter;
	private static int level;
	private static int difficulty;
	private static int kills;
	private static int lives;
	private static int healthPercent;
	private static int hasControl;
	/**
	 * Only index 8 is read here; drawHud shows it in the lower-left panel.
	 */
	private static int[] scores;
	private static int laneCount;
	/**
	 * Indexed [column][lane]; its values are the tile codes that drawItem and drawScene dispatch
	 * on, such as 6 for the cursor mark and 60–119 for item-table entries.
	 */
	private static int[][] tileMap;
	private static int visibleCount;
	private static int boardOffsetY;
	/**
	 * Each of the 16 rows is one column: [1] is its x offset from the screen centre, the sign of
	 * [3] picks which drawScene pass draws it, and [4] is the frame handed to drawItem.
	 */
	private static final int[][] columnData = new int[16][5];
	/**
	 * Holds column indices, not counts; drawScene reads only the first visibleCount entries.
	 */
	private static int[] rowCounts;
	private static int[][] enemyTable;
	/**
	 * Rows are addressed by tile code minus 60, 80 or 100, so one row serves a 20-code range; [1]
	 * is a state, [5] a vertical lift and [7] a badge frame.
	 */
	private static int[][] itemTable;
	private static int cursorX;
	private static int dragIndex;
	private static int dragDirection;
	private static int barIndex;
	private static int flashStage;
	private static int jitterX;
	private static int jitterY;
	private static int baseY;
	private static Image backgroundImage;
	private static Image background;
	private static Sprite hudSprite;
	private static Sprite bannerSprite;
	private static Image buttonImage;
	private static Image baseImage;
	private static Sprite backSprite;
	private static Image backdropImage;
	private static Sprite[] tileSprites;
	private static Image[] tileImages;
	private static Sprite[] cursorSprites;
	private static Image cursorImage;
	private static Sprite markerSprite;
	private static Sprite bonusSprite;
	private static Sprite badgeSprite;
	private static Sprite pickupSprite;
	private static Image teleportImage;
	private static Image bombImage;
	private static int speedLevel;
	private static int charge;
	private static int animCounter;
	/**
	 * Indexed by speed level 0–9 and copied into charge; for example level 6 gives 4.
	 */
	private static final int[] stageStepTable = new int[] { 0, 0, 1, 2, 2, 3, 4, 5, 5, 6 };
	private static Image[] effectImages;
	private static byte[] frameData;
	private static Sprite avatarSprite;
	/**
	 * Face frame cycle of 16 steps; drawEffect starts at a phase offset of 8 steps.
	 */
	private static final int[] faceFrames = new int[] { 3, 3, 4, 4, 3, 3, 5, 5, 0, 0, 1, 1, 0, 0, 2, 2 };
	private static final int[] wingFrames = new int[] { 0, 1, 1, 2, 2, 3, 3, 0, 0, 0, 0, 0, 0, 0 };
	private static final int[] tailFrames = new int[] { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6 };
	private static final int[] legFrames = new int[] { 0, 0, 1, 1, 2, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Body frame cycle of 30 steps; drawEffect starts at a phase offset of 15 steps.
	 */
	private static final int[] bodyFrames = new int[] { 3, 3, 3, 3, 3, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 1,
			1, 2, 2, 2, 2, 2, 2, 2, 2 };
	private static final int[] dropFrames = new int[] { 0, 1, 2, 3, 3, 4, 5, 6, 7 };
	private static final int[] burstFrames = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 2, 3, 4 };
	private static Sprite[] effectSprites;
	private static Sprite edenSprite;
	private static Sprite estSprite;
	private static Sprite barSprite2;
	/**
	 * Added to or subtracted from every HUD panel coordinate, so each panel moves diagonally
	 * toward its own corner as this value grows.
	 */
	private static int fadeCounter;
	private static Sprite hudBarSprite;
	private static int barFrame;
	private static int flickerFrame;
	private static int animFrame2;
	private static int hitCount;
	/**
	 * Together with labelOffsetY, one offset per picture frame, indexed by timer value minus 1 for
	 * timers 1–9.
	 */
	private static final int[] labelOffsetX = new int[] { -11, -13, -11, -11, -13, -15, -15, -5, -3 };
	private static final int[] labelOffsetY = new int[] { -11, -10, -11, -11, -13, -15, -17, -5, -3 };
	/**
	 * One timer per burst slot: values 1–9 select a pictureFrames image, and 0 or anything above 9
	 * means idle.
	 */
	private static final int[] burstTimers = new int[8];
	/**
	 * Spark slots work like burst slots but also carry a random position in sparkX and sparkY.
	 */
	private static final int[] sparkTimers = new int[4];
	private static final int[] sparkX = new int[4];
	private static final int[] sparkY = new int[4];
	private static Image[] pictureFrames;
	/**
	 * -1 marks the font as not yet loaded, and loadMenuImages checks it.
	 */
	private static int fontId;
	private static int menuColor;
	private static int hudFrame;

	private static final void drawItem(Graphics graphics, int tile, int frame, int x, int y, int shift) {
		// Any tile code not matched below draws nothing here, so code 6 is drawn only by the
		// cursor-mark pass in drawScene.
		if (tile == 2 || tile == 3 || tile == 12) {
			markerSprite.setFrame(0 + frame);
			markerSprite.setPosition(x - 13, y + 0 + shift);// x , y
			markerSprite.draw(graphics);
		} else if (tile == 11) {
			// The frame advances every second flickerFrame step; tile 4 uses the same sprite three
			// frames further on.
			bonusSprite.setFrame(0 + flickerFrame / 2);
			bonusSprite.setPosition(x - 13, y + shift + 0);// x , y
			bonusSprite.draw(graphics);
		} else if (tile == 4) {
			bonusSprite.setFrame(3 + flickerFrame / 2);
			bonusSprite.setPosition(x - 13, y + shift + 0);// x , y
			bonusSprite.draw(graphics);
		} else if (tile == 9) {
			pickupSprite.setFrame(animFrame2);
			pickupSprite.setPosition(x - 6, y + 0);// x , y
			pickupSprite.draw(graphics);
		} else if (tile == 8) {
			Draw.drawImage(graphics, bombImage, x - 6, y + 0, 20);
		} else if (tile >= 60 && tile < 80) {
			// Tile 73, for example, reads itemTable[13].
			int state = itemTable[tile - 60][1];
			int lift = itemTable[tile - 60][5];
			// States 0, 3 and 4 use the stored frame; states 1 and 2 get fixed frames only while
			// hitCount is under 7, and every other case falls to frame 3.
			if (state == 0 || state == 4 || state == 3) {
				badgeSprite.setFrame(itemTable[tile - 60][7]);
			} else if (state == 1 && hitCount < 7) {
				badgeSprite.setFrame(0);
			} else if (state == 2 && hitCount < 7) {
				badgeSprite.setFrame(2);
			} else {
				badgeSprite.setFrame(3);
			}
			badgeSprite.setPosition(x - 13, y + lift + 0);// x , y
			badgeSprite.draw(graphics);
		} else if (tile >= 80 && tile < 100) {
			int lift = itemTable[tile - 80][5];
			Draw.drawImage(graphics, teleportImage, x - 7, y + lift + 0, 20);
		} else if (tile >= 100 && tile < 120) {
			int state = itemTable[tile - 100][1];
			int lift = itemTable[tile - 100][5];
			if (state == 1) {
				// A 14×18 window starting 12 px above the slot hides the part of the image that
				// has lifted out. State 1 draws a second copy 12 px lower and state 2 a copy 12 px
				// higher, so the gap left by the lift stays filled.
				graphics.setClip(x - 7, y + shift + 0 - 12, 14, 18);
				Draw.drawImage(graphics, teleportImage, x - 7, y + lift + 0, 20);
				Draw.drawImage(graphics, teleportImage, x - 7, y + lift + 0 + 12, 20);
				// The full-screen clip must come back, otherwise every later draw in the frame
				// would be cut to this small window.
				graphics.setClip(0, 0, screenWidth, screenHeight);
			} else if (state == 2 && lift != 0) {
				graphics.setClip(x - 7, y + shift + 0 - 12, 14, 18);
				Draw.drawImage(graphics, teleportImage, x - 7, y + lift + 0, 20);
				Draw.drawImage(graphics, teleportImage, x - 7, y + lift + 0 - 12, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			} else {
				graphics.setClip(x - 7, y + shift + 0 - 12, 14, 18);
				Draw.drawImage(graphics, teleportImage, x - 7, y + lift + 0, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
			// The marker is drawn after the clipped image so it sits on top of it.
			markerSprite.setFrame(0 + frame);
			markerSprite.setPosition(x - 13, y + 0 + shift);// x , y
			markerSprite.draw(graphics);
		} else if (tile >= 200 && tile < 204) {
			// Codes 200–203 map to marker frames 5–8, and 210–213 map to frames 10–13.
			markerSprite.setFrame(5 + (tile - 200));
			markerSprite.setPosition(x - 13, y + 0 + shift);// x , y
			markerSprite.draw(graphics);
		} else if (tile >= 210 && tile < 214) {
			markerSprite.setFrame(10 + (tile - 210));
			markerSprite.setPosition(x - 13, y + 0 + shift);// x , y
			markerSprite.draw(graphics);
		}
	}

	private static final void drawItemAt(Graphics graphics, int kind, int frame, int x, int y) {
		drawPackedSprite(graphics, frameData, effectImages, x, y, kind, frame);
	}

	private static final void drawAvatar(Graphics graphics, int x, int y) {
		int frame;
		// Each direction owns 5 frames. Below 5 the frame is dragIndex minus 1, and from 5 on it
		// cycles 2, 3, 4; for example dragIndex 7 with direction 1 gives 2 + 1 + 5 = 8.
		if (dragIndex < 5) {
			frame = dragIndex - 1 + dragDirection * 5;
		} else {
			frame = 2 + dragIndex % 3 + dragDirection * 5;
		}
		avatarSprite.setFrame(frame);
		avatarSprite.setPosition(x - 5, y - 4);
		avatarSprite.draw(graphics);
	}

	private static final void drawEffect(Graphics graphics, int x, int y, int kind, int state, int phase, int frame) {
		if (kind == 0) {
			if (state == 2) {
				effectSprites[0].setFrame(7);
			} else if (state == 3) {
				effectSprites[0].setFrame(6);
			} else {
				// With frame 3 and phase 1 the index is (3 + 8) % 16 = 11, which gives face frame
				// 1.
				effectSprites[0].setFrame(faceFrames[(frame + phase * 8) % 16]);
			}
			effectSprites[0].setPosition(x - 12, y - 12);
			effectSprites[0].draw(graphics);
		} else if (kind == 1) {
			// Kinds 1, 2, 3, 5 and 6 index their tables by frame directly, so the caller must keep
			// frame under the table length: 14, 13, 16, 9 and 11 entries.
			effectSprites[1].setFrame(wingFrames[frame]);
			effectSprites[1].setPosition(x - 12, y - 16);
			effectSprites[1].draw(graphics);
		} else if (kind == 2) {
			effectSprites[2].setFrame(tailFrames[frame]);
			effectSprites[2].setPosition(x - 12, y - 12);
			effectSprites[2].draw(graphics);
		} else if (kind == 3) {
			effectSprites[3].setFrame(legFrames[frame]);
			effectSprites[3].setPosition(x - 12, y - 12);
			effectSprites[3].draw(graphics);
		} else if (kind == 4) {
			effectSprites[4].setFrame(bodyFrames[(frame + phase * 15) % 30]);
			effectSprites[4].setPosition(x - 12, y - 12);
			effectSprites[4].draw(graphics);
		} else if (kind == 5) {
			edenSprite.setFrame(dropFrames[frame]);
			edenSprite.setPosition(x - 20, y - 20);
			edenSprite.draw(graphics);
		} else if (kind == 6) {
			estSprite.setFrame(burstFrames[frame]);
			estSprite.setPosition(x - 5, y - 5);
			estSprite.draw(graphics);
		} else if (kind == 7) {
			String text = "+50";
			// The text is centred on x by subtracting half its width.
			Draw.drawText(graphics, text, x - (Draw.textWidth(Draw.fontOf(graphics), text) >> 1) + 0, y + 0, 20);
		}
	}

	private static final void drawBar(Graphics graphics, int x, int y) {
		// Each bar takes four consecutive frames, so barIndex picks the group and barFrame the
		// frame within it.
		barSprite2.setFrame(barIndex * 4 + barFrame);
		barSprite2.setPosition(x - 30, y - 9);
		barSprite2.draw(graphics);
	}

	private static final void drawHud(Graphics graphics) {
		Draw.setColor(hudFrame);
		String livesText = "" + lives;
		int livesWidth = Draw.textWidth(Draw.fontOf(graphics), livesText);
		hudBarSprite.setFrame(0);
		hudBarSprite.setPosition(-fadeCounter + 0, -fadeCounter + 0);
		hudBarSprite.draw(graphics);
		// Shift binds looser than minus, so this is (44 - width) >> 1, which centres the text in a
		// 44-px span; a width of 10 gives 17. The right-hand panels centre in 80 px the same way.
		Draw.drawText(graphics, livesText, -fadeCounter + (44 - livesWidth >> 1) + 0, -fadeCounter + 9 + 0 + 0, 20);
		String killsText = "" + kills;
		int killsWidth = Draw.textWidth(Draw.fontOf(graphics), killsText);
		hudBarSprite.setFrame(1);
		hudBarSprite.setPosition(fadeCounter + screenWidth - 61 + 0, -fadeCounter + 0);
		hudBarSprite.draw(graphics);
		Draw.drawText(graphics, killsText, fadeCounter + screenWidth - 61 + 0 + (80 - killsWidth >> 1) + 0,
				-fadeCounter + 9 + 0 + 0, 20);
		String scoreText = "" + scores[8];
		int scoreWidth = Draw.textWidth(Draw.fontOf(graphics), scoreText);
		hudBarSprite.setFrame(2);
		hudBarSprite.setPosition(-fadeCounter + 0, fadeCounter + screenHeight - 23 + 0);
		hudBarSprite.draw(graphics);
		Draw.drawText(graphics, scoreText, -fadeCounter + (44 - scoreWidth >> 1) + 0,
				fadeCounter + screenHeight - 23 + 4 + 0 + 0, 20);
		String healthText = "" + healthPercent + "%";
		int healthWidth = Draw.textWidth(Draw.fontOf(graphics), healthText);
		hudBarSprite.setFrame(3);
		hudBarSprite.setPosition(fadeCounter + screenWidth - 61 + 0, fadeCounter + screenHeight - 23 + 0);
		hudBarSprite.draw(graphics);
		Draw.drawText(graphics, healthText, fadeCounter + screenWidth - 61 + 0 + (80 - healthWidth >> 1) + 0,
				fadeCounter + screenHeight - 23 + 4 + 0 + 0, 20);
	}

	private static final void drawDialog(Graphics graphics) {
		// The colour is set before the dialog draws so its text uses menuColor.
		Draw.setColor(menuColor);
		dialog.draw(graphics, true, false);
	}

	private static final void setSpeedLevel(int level) {
		// level must be 0–9 because it indexes stageStepTable.
		speedLevel = level;
		charge = stageStepTable[level];
	}

	private static final void setAnimCounter(int value) {
		animCounter = value;
	}

	// Advances the animation counter, wrapping it by the cycle length of the current speed level.
	private static final void advanceAnimCounter(int step) {
		animCounter += step;
		// Levels 0 and above 9 leave the counter unwrapped. Level 1 wraps by 1, so the counter is
		// always 0 after this step.
		if (speedLevel == 1) {
			animCounter %= 1;
		} else if (speedLevel == 2) {
			animCounter %= 8;
		} else if (speedLevel == 3) {
			animCounter %= 7;
		} else if (speedLevel == 4) {
			animCounter %= 4;
		} else if (speedLevel == 5) {
			animCounter %= 4;
		} else if (speedLevel == 6) {
			animCounter %= 3;
		} else if (speedLevel == 7) {
			animCounter %= 3;
		} else if (speedLevel == 8) {
			animCounter %= 8;
		} else if (speedLevel == 9) {
			animCounter %= 5;
		}
	}

	private static final void drawScene(Graphics graphics) {
		// Converts cursorX into a stripe phase of 0–27 for non-negative input. For example,
		// cursorX 100 gives 100 * 392 / 416 = 94, and 94 % 28 = 10. The 416 matches the ring size
		// that the cursor-mark pass uses for 16 columns of 26.
		int scrollPhase = cursorX * 28 * 14 / 416 % 28;
		// Converts the height of 12-px lanes into 28-px stripe rows plus two; 10 lanes give 120 /
		// 28 + 2 = 6.
		int stripeRows = laneCount * 12 / 28 + 2;
		int offsetY = boardOffsetY + 0;
		int centerX = screenWidth >> 1;
		int lanes = laneCount;
		int columnCenterX = screenWidth >> 1;
		// The lane nearest the screen's vertical middle; lift grows with a lane's distance from
		// it.
		int middleRow = ((screenHeight >> 1) - boardOffsetY) / 12;
		// Because >> binds looser than +, the whole sum including jitterX is halved, which centres
		// the 118-px backdrop.
		Draw.drawImage(graphics, backdropImage, jitterX + (screenWidth - 118) >> 1, baseY + jitterY + boardOffsetY - 44,
				20);
		// Columns with a negative [3] are drawn before the stripes, so the stripes paint over
		// them.
		for (int index = 0; index < visibleCount; index++) {
			int column = rowCounts[index];
			if (columnData[column][3] < 0) {
				// All markers of a column are drawn before any of its items, so items overlap
				// markers from neighbouring lanes.
				for (int lane = 0; lane < lanes; lane++) {
					int columnX = jitterX + columnCenterX + columnData[column][1];
					int laneY = jitterY + lane * 12 + offsetY;
					int drawX = columnX + slowDrift(columnX, lane * 12);
					int drawY = laneY + horizonFall(lane * 12);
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
					int lift = lane - middleRow << 1 >> 2;
					int drawX = columnX + slowDrift(columnX, lane * 12);
					int drawY = laneY + horizonFall(lane * 12);
					if (drawX >= -26 && drawX <= screenWidth + 26 && drawY + lift >= -12
							&& drawY + lift <= screenHeight + 12) {
						int tile = tileMap[column][lane];
						int frame = columnData[column][4];
						drawItem(graphics, tile, frame, drawX, drawY, lift);
					}
				}
			}
		}
		// Five strips span the 118-px board: a 9-px rail, a 22-px band, a 56-px middle, a 22-px
		// band and a 9-px rail. Each strip scrolls by scrollPhase scaled to its tile width (9/28,
		// 22/28 and the full phase), so all of them wrap together.
		for (int row = 0; row < stripeRows; row++) {
			int narrowShift = scrollPhase * 9 / 28;
			int rowY = jitterY + horizonDrift(row * 28) + row * 28 + offsetY;
			int leftRailBase = jitterX + (screenWidth - 118 >> 1);
			int leftRailX;
			int leftRailDrawX = (leftRailX = leftRailBase + sideDrift(leftRailBase, row * 28)) - narrowShift;
			// A strip row is drawn only when it is on screen and horizonDrift for the row is at
			// most 28.
			if (leftRailX >= -9 && leftRailX <= screenWidth && rowY - 6 >= -28 && rowY <= screenHeight
					&& horizonDrift(row * 28) <= 28) {
				// The clip holds each shifted strip inside its own width, so the extra tile copies
				// never spill into neighbouring strips.
				graphics.setClip(leftRailX, 0, 9, screenHeight);
				// Only the first row gets an extra pair of images 6 px higher.
				if (row == 0) {
					Draw.drawImage(graphics, tileImages[2], leftRailDrawX + 0, rowY - 6, 20);
					Draw.drawImage(graphics, tileImages[2], leftRailDrawX + 9, rowY - 6, 20);
				}
				// The tile frame repeats every six rows: row 1 uses frame 1, row 4 uses frame 2
				// and the rest use frame 0.
				if (row % 6 == 1) {
					tileSprites[2].setFrame(1);
				} else if (row % 6 == 4) {
					tileSprites[2].setFrame(2);
				} else {
					tileSprites[2].setFrame(0);
				}
				tileSprites[2].setPosition(leftRailDrawX + 0, rowY);// x , y
				tileSprites[2].draw(graphics);
				// Two copies one tile width apart keep the clip window covered for any shift from
				// 0 up to the tile width.
				tileSprites[2].setPosition(leftRailDrawX + 9, rowY);// x , y
				tileSprites[2].draw(graphics);
			}
			int rightRailBase = jitterX + (screenWidth + 118 >> 1) - 9;
			int rightRailX;
			int rightRailDrawX = (rightRailX = rightRailBase + sideDrift(rightRailBase, row * 28)) - narrowShift;
			if (rightRailX >= -9 && rightRailX <= screenWidth && rowY - 6 >= -28 && rowY <= screenHeight
					&& horizonDrift(row * 28) <= 28) {
				graphics.setClip(rightRailX, 0, 9, screenHeight);
				if (row == 0) {
					Draw.drawImage(graphics, tileImages[2], rightRailDrawX + 0, rowY - 6, 20);
					Draw.drawImage(graphics, tileImages[2], rightRailDrawX + 9, rowY - 6, 20);
				}
				if (row % 6 == 1) {
					tileSprites[2].setFrame(1);
				} else if (row % 6 == 4) {
					tileSprites[2].setFrame(2);
				} else {
					tileSprites[2].setFrame(0);
				}
				tileSprites[2].setPosition(rightRailDrawX + 0, rowY);// x , y
				tileSprites[2].draw(graphics);
				tileSprites[2].setPosition(rightRailDrawX + 9, rowY);// x , y
				tileSprites[2].draw(graphics);
			}
			int wideShift = scrollPhase * 22 / 28;
			int leftBandBase = jitterX + (screenWidth - 118 >> 1) + 9;
			int leftBandX;
			int leftBandDrawX = (leftBandX = leftBandBase + sideDrift(leftBandBase, row * 28)) - wideShift;
			if (leftBandX >= -22 && leftBandX <= screenWidth && rowY - 6 >= -28 && rowY <= screenHeight
					&& horizonDrift(row * 28) <= 28) {
				graphics.setClip(leftBandX, 0, 22, screenHeight);
				if (row == 0) {
					Draw.drawImage(graphics, tileImages[1], leftBandDrawX + 0, rowY - 6, 20);
					Draw.drawImage(graphics, tileImages[1], leftBandDrawX + 22, rowY - 6, 20);
				}
				if (row % 6 == 1) {
					tileSprites[1].setFrame(1);
				} else if (row % 6 == 4) {
					tileSprites[1].setFrame(2);
				} else {
					tileSprites[1].setFrame(0);
				}
				tileSprites[1].setPosition(leftBandDrawX + 0, rowY);// x , y
				tileSprites[1].draw(graphics);
				tileSprites[1].setPosition(leftBandDrawX + 22, rowY);// x , y
				tileSprites[1].draw(graphics);
			}
			int rightBandBase = jitterX + (screenWidth + 118 >> 1) - 9 - 22;
			int rightBandX;
			int rightBandDrawX = (rightBandX = rightBandBase + sideDrift(rightBandBase, row * 28)) - wideShift;
			if (rightBandX >= -22 && rightBandX <= screenWidth && rowY - 6 >= -28 && rowY <= screenHeight
					&& horizonDrift(row * 28) <= 28) {
				graphics.setClip(rightBandX, 0, 22, screenHeight);
				if (row == 0) {
					Draw.drawImage(graphics, tileImages[1], rightBandDrawX + 0, rowY - 6, 20);
					Draw.drawImage(graphics, tileImages[1], rightBandDrawX + 22, rowY - 6, 20);
				}
				if (row % 6 == 1) {
					tileSprites[1].setFrame(1);
				} else if (row % 6 == 4) {
					tileSprites[1].setFrame(2);
				} else {
					tileSprites[1].setFrame(0);
				}
				tileSprites[1].setPosition(rightBandDrawX + 0, rowY);// x , y
				tileSprites[1].draw(graphics);
				tileSprites[1].setPosition(rightBandDrawX + 22, rowY);// x , y
				tileSprites[1].draw(graphics);
			}
			// The middle strip starts after one rail and one band. Its four 28-px copies cover 112
			// px, so the 56-px clip stays full for every phase.
			int middleBase = jitterX + (screenWidth - 118 >> 1) + 9 + 22;
			int middleX;
			int middleDrawX = (middleX = middleBase + sideDrift(middleBase, row * 28)) - scrollPhase;
			if (middleX >= -56 && middleX <= screenWidth && rowY - 6 >= -28 && rowY <= screenHeight
					&& horizonDrift(row * 28) <= 28) {
				graphics.setClip(middleX, 0, 56, screenHeight);
				if (row == 0) {
					Draw.drawImage(graphics, tileImages[0], middleDrawX + 0, rowY - 6, 20);
					Draw.drawImage(graphics, tileImages[0], middleDrawX + 28, rowY - 6, 20);
					Draw.drawImage(graphics, tileImages[0], middleDrawX + 56, rowY - 6, 20);
					Draw.drawImage(graphics, tileImages[0], middleDrawX + 84, rowY - 6, 20);
				}
				if (row % 6 == 1) {
					tileSprites[0].setFrame(1);
				} else if (row % 6 == 4) {
					tileSprites[0].setFrame(2);
				} else {
					tileSprites[0].setFrame(0);
				}
				tileSprites[0].setPosition(middleDrawX + 0, rowY);// x , y
				tileSprites[0].draw(graphics);
				tileSprites[0].setPosition(middleDrawX + 28, rowY);// x , y
				tileSprites[0].draw(graphics);
				tileSprites[0].setPosition(middleDrawX + 56, rowY);// x , y
				tileSprites[0].draw(graphics);
				tileSprites[0].setPosition(middleDrawX + 84, rowY);// x , y
				tileSprites[0].draw(graphics);
			}
		}
		// The clip is reset here, or the cursor marks would be cut to the last stripe drawn.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int index = 0; index < visibleCount; index++) {
			int column = rowCounts[index];
			for (int lane = 0; lane < lanes; lane++) {
				if (tileMap[column][lane] == 6) {
					int arc;
					int offset;
					// Distance of the column from cursorX around a 416-unit ring, where + 416
					// keeps the operand non-negative. Under half the ring the column shows to the
					// right, otherwise to the left. For example, column 3 with cursorX 20 gives
					// arc 58 and offset -58, while column 15 gives arc 370 and offset 46.
					if ((arc = (column * 26 - cursorX + 416) % 416) < 208) {
						offset = -arc;
					} else {
						offset = 416 - arc;
					}
					int markY = jitterY + (lane + 1) * 12 - 32 + offsetY;
					int baseX;
					int drawX = (baseX = jitterX + centerX - 14 - offset) + slowDrift(baseX, lane * 12);
					int drawY = markY + horizonFall(lane * 12);
					Draw.drawImage(graphics, cursorImage, drawX + 5, drawY + 11, 20);
					cursorSprites[0].setFrame(1);
					cursorSprites[0].setPosition(drawX, drawY);// x , y
					cursorSprites[0].draw(graphics);
				}
			}
		}
		// Columns with a non-negative [3] are drawn last, so they appear over the stripes and the
		// cursor marks.
		for (int index = 0; index < visibleCount; index++) {
			int column = rowCounts[index];
			if (columnData[column][3] >= 0) {
				for (int lane = 0; lane < lanes; lane++) {
					int columnX = jitterX + columnCenterX + columnData[column][1];
					int laneY = jitterY + lane * 12 + offsetY;
					int drawX = columnX + slowDrift(columnX, lane * 12);
					int drawY = laneY + horizonFall(lane * 12);
					if (drawX >= -26 && drawX <= screenWidth + 26 && drawY >= -12 && drawY <= screenHeight + 12) {
						int tile = tileMap[column][lane];
						drawMarker(graphics, tile, drawX, drawY);
					}
				}
				for (int lane = 0; lane < lanes; lane++) {
					int columnX = jitterX + columnCenterX + columnData[column][1];
					int laneY = jitterY + lane * 12 + offsetY;
					int lift = lane - middleRow << 1 >> 2;
					int drawX = columnX + slowDrift(columnX, lane * 12);
					int drawY = laneY + horizonFall(lane * 12);
					if (drawX >= -26 && drawX <= screenWidth + 26 && drawY + lift >= -12
							&& drawY + lift <= screenHeight + 12) {
						int tile = tileMap[column][lane];
						int frame = columnData[column][4];
						drawItem(graphics, tile, frame, drawX, drawY, lift);
					}
				}
			}
		}
		// Eight burst slots sit 17 px apart along the board top. A running timer draws
		// pictureFrames[timer - 1] and then steps on, so the animation speed follows the redraw
		// rate; an idle slot restarts with a one-in-two chance each frame.
		for (int slot = 0; slot < 8; slot++) {
			if (burstTimers[slot] > 0 && burstTimers[slot] <= 9) {
				Draw.drawImage(graphics, pictureFrames[burstTimers[slot] - 1],
						jitterX + (screenWidth - 118 >> 1) + labelOffsetX[burstTimers[slot] - 1] + slot * 17,
						baseY + jitterY + boardOffsetY + labelOffsetY[burstTimers[slot] - 1], 20);
				burstTimers[slot]++;
			} else if (Math.abs(random.nextInt()) % 2 == 0) {
				burstTimers[slot] = 1;
			}
		}
		for (int slot = 0; slot < 4; slot++) {
			if (sparkTimers[slot] > 0 && sparkTimers[slot] <= 9) {
				Draw.drawImage(graphics, pictureFrames[sparkTimers[slot] - 1],
						sparkX[slot] + jitterX + (screenWidth - 118 >> 1) + labelOffsetX[sparkTimers[slot] - 1],
						sparkY[slot] + jitterY + boardOffsetY + labelOffsetY[sparkTimers[slot] - 1], 20);
				sparkTimers[slot]++;
			} else if (Math.abs(random.nextInt()) % 2 == 0 && flashStage == 7) {
				sparkTimers[slot] = 1;
				sparkX[slot] = Math.abs(random.nextInt()) % 118;
				sparkY[slot] = baseY + 44 + Math.abs(random.nextInt()) % screenHeight;
			}
		}
	}

	private static final void loadMenuImages() {
		// The font is loaded only once, and the -1 guard is what prevents a reload; all the images
		// below are reloaded and replaced on every call.
		if (fontId == -1) {
			fontId = Draw.loadFont("/ufo0.png");
			Draw.setReady(true);
		}
		backgroundImage = Draw.loadImage("/mpla");
		background = Draw.loadImage("/gip0");
		hudSprite = new Sprite(Draw.loadImage("/mit1.png"), 142, 19);
		bannerSprite = new Sprite(Draw.loadImage("/mit0.png"), 142, 19);
		buttonImage = Draw.loadImage("/mbu1.png");
		baseImage = Draw.loadImage("/mbu2.png");
		backSprite = new Sprite(Draw.loadImage("/gbac"), 58, 76);
	}

}
