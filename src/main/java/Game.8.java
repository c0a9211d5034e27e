/*
 * Runs one frame of the game from a single static update() that reads and writes many shared
 * static fields. A top-level mode in phase2 picks the branch: 0 plays intro screens keyed by
 * blockY, 2 is play, 3 is a short wait before a life is lost, and 7 plays the ending keyed by
 * flashStage. In play, phase selects the player's current action, such as standing, sliding,
 * bouncing, falling, travelling between portals, riding an item or dying. Pending music swaps are
 * applied first, the mode is run next, and the one-frame input flags are cleared last.
 */
import java.util.Random;

public final class Game
{
	private static GameData gameData;

	/**
	 * Used only for shake offsets; nextInt() can be negative, so nextInt() % 3 gives values from
	 * -2 to 2.
	 */
	private static Random random = new Random();

	/**
	 * In the ending, cloudY starts at half this value plus 96 and rises until it reaches half.
	 */
	private static int CAMERA_BOUND_X;
	private static int screenWidth;
	private static int menuIndex;
	private static int level;
	/**
	 * Top-level mode tested in update(): 0 intro, 1 does nothing, 2 play, 3 waits and then loses a
	 * life, 7 ending; 6 is set when intro screen 9 ends.
	 */
	private static int phase2;
	private static int difficulty;
	private static int kills;
	private static int score;
	/**
	 * Recomputed at the end of every play frame from the player's row and laneCount.
	 */
	private static int healthPercent;
	private static int selectedItem = -1;
	private static int keys;
	private static int previousKeys;
	private static int cameraX;
	private static int cameraY;
	private static int scrollX;
	private static int scrollY;
	/**
	 * Intro screen number compared against 0 to 9; each screen has its own frame count kept in
	 * blockY2.
	 */
	private static int blockY;
	/**
	 * Frame counter for the current intro screen; it counts up on most screens and down on screen
	 * 9.
	 */
	private static int blockY2;
	private static int introSeen;
	private static int elfWanderMode;
	private static int introScroll;
	private static int hitTimer;
	private static int targetX;
	private static int targetY;
	private static int ammoLimit;
	private static int laneCount;
	/**
	 * Indexed [column][row]; the shown code reads values from 20 as portal index plus 20 and from
	 * 60 as item index plus 60, and writes 200 to 203 and 210 to 213 as animation tiles.
	 */
	private static int[][] tileMap;
	private static int mapWidth;
	private static int mapHeight;
	/**
	 * Row per portal: column 0 holds the index of the paired portal, 1 and 2 that portal's column
	 * and row, and 3 an offset that is stepped down to -21 and then reset to 0.
	 */
	private static int[][] portalTable;
	private static int exitOffset;
	/**
	 * Row per item: column 1 is set to 1 or 2 while the item is being ridden up or down, 4 is set
	 * to 30, 6 marks that the item has already scored, and 7 decides which directions allow
	 * boarding.
	 */
	private static int[][] itemTable;
	private static int phase;
	/**
	 * Player pixel position; rawY + 14 is the feet line, so the row is (rawY + 14) / 12.
	 */
	private static int rawX;
	private static int rawY;
	private static int cursorCol;
	/**
	 * Player's tile row; setY((row + 1) * 12 - 14) snaps the feet onto that row, e.g. row 5 gives
	 * y 58.
	 */
	private static int cursorCol2;
	/**
	 * Vertical fall step; it is raised by one each play frame up to 5, so a fall that starts at 2
	 * moves 2, 3, 4, 5, 5 pixels.
	 */
	private static int jumpSpeed;
	private static int blockIndex;
	private static int blockCol;
	private static int blinkTimer;
	private static int enemyIndex;
	private static int soundId;
	private static int effectDelay;
	private static int startDir;
	private static int enemyPrev;
	private static int debrisCount;
	private static int enemyRow;
	private static int enemyDirX;
	private static int enemyDirY;
	private static int armorValue;
	private static int hitPoints;
	private static int sinkTimer;
	private static int sinkCol;
	private static int sinkRow;
	private static int movingBlockStep;
	private static int movingBlockCol;
	private static int movingBlockRow;
	/**
	 * Per-frame offsets for the four frames of the slide phases 6 and 7, indexed by iceTime 0 to
	 * 3: 8 pixels sideways and 16 up in total.
	 */
	private static final int[] slideStepX =
	{ 2, 2, 2, 2 };
	private static final int[] slideStepY =
	{ 4, 4, 4, 4 };
	private static int iceTime;
	/**
	 * Eleven-frame bounce arc indexed by bounceIdx 0 to 10: 3 pixels sideways per frame, and the
	 * vertical steps add up to zero, so an arc that is not cut short lands at its starting height
	 * 33 pixels away.
	 */
	private static final int[] bounceStepX =
	{ 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
	private static final int[] bounceStepY =
	{ -7, -5, -3, -2, -1, 0, 1, 2, 3, 5, 7 };
	private static int bounceIdx;
	private static int acidRate;
	private static int fallDist;
	private static int fallTimer;
	private static int itemFlash;
	private static final int[] bonusScores =
	{ 50, 0, 0, 0, 0 };
	private static int[][] elfArray;
	private static int bonusActive;
	private static int anchorX;
	private static int flashStage;
	private static int stageTimer;
	private static int flashSpeed;
	private static int bonusTimer;
	private static int invincibleTimer;
	private static int cloudY;
	private static int cloudDir;
	private static int cloudStep;
	private static int jitterX;
	private static int jitterY;
	private static int distanceTraveled;
	private static int baseY;
	private static int endingScroll;
	private static int alertLevel;
	private static int bobVelocity;
	private static int startTimer;
	private static final int[] frameSequence =
	{ 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6 };
	private static final int[] scaleSteps =
	{ 28, 22, 9 };
	private static final int[] fadeSteps =
	{ 28, 22, 9 };
	private static int speedLevel;
	private static int lastStage;
	private static int myStage;
	private static int lives2;
	private static int sparkleFrame;
	private static int animIndex;
	/**
	 * When 1, update() returns at once, so nothing changes that frame and pending one-frame
	 * presses are not cleared.
	 */
	private static int inputLocked = 0;
	/**
	 * The four music fields work as a pending request (1 = swap on the next update) plus the
	 * handle to play.
	 */
	private static int firstMusicHandle;
	private static int firstMusicRequested;
	private static int secondMusicHandle;
	private static int secondMusicRequested;
	/**
	 * heldKey is the direction bit held last frame and heldFrames counts frames it has been held;
	 * a new direction resets the count.
	 */
	private static int heldFrames;
	private static int heldKey;
	private static int leftPressed;
	private static int rightPressed;
	private static int upPressed;
	private static int downPressed;
	private static int hitTop;
	private static int hitBottom;
	private static int firePressed;

	public static void update()
	{
		// Returning here also skips the input clearing at the end of the method.
		if (inputLocked == 1)
		{
			return;
		}
		// Stops and reloads music before playing the handle; if both requests are pending, the
		// second one runs after the first and its music is the one left playing.
		if (firstMusicRequested == 1)
		{
			firstMusicRequested = 0;
			GameScreen.stopMusic();
			releaseMusic();
			loadMusic();
			GameScreen.setMusic(firstMusicHandle, 0);
		}
		if (secondMusicRequested == 1)
		{
			secondMusicRequested = 0;
			GameScreen.stopMusic();
			releaseMusic();
			loadMusic();
			GameScreen.setMusic(secondMusicHandle, 0);
		}
		if (phase2 == 0)
		{
			// Intro sequence; can be skipped once it has been seen
			if (firePressed == 1 && introSeen == 1 && blockY != 5)
			{
				// On screen 9, fire sets the counter to 0; the decrement below then makes it -1,
				// so the dialog opens this same frame.
				if (blockY == 9)
					blockY2 = 0;
				else
				{
					// Any other screen jumps to the last screen with its counter preset to 75,
					// which meets that screen's 75-frame wait on the next step.
					setScreen(8);
					blockY2 = 75;
				}
			}
			// Screens 0 to 4 and 6 to 8 each count frames and then move on: 20, 50, 20, 39, 30,
			// then 30, 39, 75.
			if (blockY == 0)
			{
				blockY2++;
				if (blockY2 >= 20)
				{
					setScreen(1);
				}
			}
			else if (blockY == 1)
			{
				blockY2++;
				if (blockY2 >= 50)
				{
					setScreen(2);
				}
			}
			else if (blockY == 2)
			{
				blockY2++;
				if (blockY2 >= 20)
				{
					setScreen(3);
				}
			}
			else if (blockY == 3)
			{
				blockY2++;
				if (blockY2 >= 39)
				{
					setScreen(4);
				}
				else
				{
					// Screens 3 and 7 scroll the intro by 6 pixels on every frame they do not
					// advance.
					introScroll += 6;
				}
			}
			else if (blockY == 4)
			{
				blockY2++;
				if (blockY2 >= 30)
				{
					setScreen(5);
				}
			}
			else if (blockY == 5)
			{
				// Screen 5 counts only while the key state is unchanged and elfWanderMode is 0;
				// fire or 30 counted frames moves on.
				if ((keys == previousKeys) && (elfWanderMode == 0))
				{
					blockY2++;
				}
				if ((firePressed == 1) || (blockY2 >= 30))
				{
					setScreen(6);
				}
			}
			else if (blockY == 6)
			{
				blockY2++;
				if (blockY2 >= 30)
				{
					setScreen(7);
				}
			}
			else if (blockY == 7)
			{
				blockY2++;
				if (blockY2 >= 39)
				{
					setScreen(8);
				}
				else
				{
					introScroll += 6;
				}
			}
			else if (blockY == 8)
			{
				blockY2++;
				if (blockY2 >= 75)
				{
					// Finishing the intro sets introSeen so later intros can be skipped, enters
					// play mode, and asks for the first music on the next frame.
					clearSurfaces();
					introSeen = 1;
					showMessage(0, 120, 0);
					phase2 = 2;
					changeState(4);
					firstMusicRequested = 1;
				}
			}
			else if (blockY == 9)
			{
				blockY2 -= 1;
				if (blockY2 < 0)
				{
					showDialog(12, 1);
					phase2 = 6;
					changeState(3);
				}
			}
		}
		else if (phase2 == 1)
		{
		}
		else if (phase2 == 2)
		{
			// A result of 1 ends play: mode 3 waits 30 frames (see below) before loseLife().
			if (updateLives() == 1)
			{
				phase2 = 3;
				phase = 21;
				startTimer = 0;
				showMessage(14, 120, 0);
			}
			else
			{
				boolean tmparg = false;
				// Bit 4 is left and bit 8 is right; if both are held, right is handled second, so
				// heldKey ends as 8.
				if ((Keypad.pressed & 4) == 4)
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
					tmparg = true;
				}
				if ((Keypad.pressed & 8) == 8)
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
					tmparg = true;
				}
				// With no direction held, heldKey is reset so the next press counts as new.
				if (tmparg == false)
				{
					heldKey = 0;
				}
				else
				{
					heldFrames++;
				}
				updateSprites();
				if (phase != 0)
				{
					updateScroll();
				}
				updateMovingPieces();
				// Entry phase: the player moves toward (targetX, targetY); fire jumps straight
				// there and sets hitTimer to 15 so the wait below is already met.
				if (phase == 0)
				{
					if ((firePressed == 1))
					{
						setX(targetX);
						setY(targetY);
						hitTimer = 15;
					}
					// After arriving, the player waits until hitTimer reaches 15 and then starts
					// play; ammoLimit records the current row as the baseline for climb scoring.
					if ((rawX == targetX) && (rawY == targetY))
					{
						if (hitTimer >= 15)
						{
							clearScreen();
							phase = 1;
							ammoLimit = cursorCol2;
							setStage(9);
							setPhase(0);
						}
						hitTimer++;
					}
					// Moves left 3 pixels per frame and snaps once it passes the target, e.g. x 10
					// toward 5 goes to 7, then 4, then is set to 5.
					if (rawX > targetX)
					{
						moveX(-3);
					}
					else
					{
						rawX = targetX;
					}

					if (rawY < targetY)
					{
						moveY(8);
					}
					else
					{
						rawY = targetY;
					}
				}
				else if (phase == 1)
				{
					// Lets the entry animation run until myStage reaches 4 and then stands the
					// player.
					if (myStage >= 4)
					{
						phase = 2;
						setStage(1);
						setPhase(0);
					}
					else
					{
						advancePhase(1);
					}
				}
				else if (phase == 2)
				{
					// Standing: isPathClear() returning 1 starts a fall, 2 starts the death fall,
					// and anything else lets input decide; it is called again in each branch, so
					// both calls need to give the same answer.
					if (isPathClear() == 1)
					{
						phase = 5;
						jumpSpeed = 2;
						setStage(5);
					}
					else if (isPathClear() == 2)
					{
						phase = 21;
						fallTimer = 0;
						jumpSpeed = 2;
						// The death message depends on kills: 0, 1, or more; the same choice is
						// repeated wherever a death starts.
						if (kills == 0)
						{
							showMessage(13, 120, 0);
						}
						else if (kills == 1)
						{
							showMessage(12, 120, 0);
						}
						else
						{
							showMessage(11, 120, 0);
						}

						// armorValue gives the sideways drift used while falling: 0 left, 1 right,
						// 3 none.
						if (armorValue == 0)
						{
							rawX--;
						}
						else if (armorValue == 1)
						{
							rawX++;
						}
						rawY += jumpSpeed;

						setStage(7);
						setPhase(0);
					}
					else if (leftPressed == 1)
					{
						hitPoints = 0;
						armorValue = 0;
						// scanBehind() result 0 walks and checks for a wall, 1 walks and shifts
						// anchorX when bonusActive is 3 or 4, and 2 starts the up-left slide in
						// phase 6.
						if (scanBehind() == 0)
						{
							moveX(-4);
							findNearbyTarget();
							setStage(2);
							advancePhase(1);
						}
						else if (scanBehind() == 1)
						{
							moveX(-4);
							if ((bonusActive == 3) || (bonusActive == 4))
							{
								anchorX += 2;
							}
							setStage(2);
							advancePhase(1);
						}
						else if (scanBehind() == 2)
						{
							findNearbyTarget();
							iceTime = 0;
							phase = 6;
							setStage(4);
							setPhase(0);
						}
					}
					else if (rightPressed == 1)
					{
						hitPoints = 1;
						armorValue = 1;
						if (scanAhead() == 0)
						{
							moveX(4);
							checkTurnLeft();
							setStage(2);
							advancePhase(1);
						}
						else if (scanAhead() == 1)
						{
							moveX(4);
							if ((bonusActive == 3) || (bonusActive == 4))
							{
								anchorX -= 2;
							}
							setStage(2);
							advancePhase(1);
						}
						else if (scanAhead() == 2)
						{
							checkTurnLeft();
							iceTime = 0;
							phase = 7;
							setStage(4);
							setPhase(0);
						}
					}
					else if (upPressed == 1)
					{
						armorValue = 3;
						// A result of 1 means a portal in the row above; its tile value minus 20
						// is the portal index, and travel starts only when the portal is not
						// paired with itself.
						if (classifyCellLeft() == 1)
						{
							int col = cursorCol;
							int row = cursorCol2 - 1;
							enemyIndex = (tileMap[col][row] - 20);
							if (enemyIndex != portalTable[enemyIndex][0])
							{
								soundId = col;
								effectDelay = row;
								startDir = -1;
								phase = 8;
							}
						}
						else if (classifyCellLeft() == 2)
						{
							int col = cursorCol;
							int row = cursorCol2 - 1;
							soundId = col;
							effectDelay = row;
							startDir = -1;
							phase = 10;
						}
						else if (classifyCellLeft() == 3)
						{
							// A result of 3 means an item in the current cell; a type of 0 or 1 in
							// column 7 allows riding upward, and the first ride adds score once
							// because column 6 is set.
							blockIndex = (tileMap[cursorCol][cursorCol2] - 60);
							if ((itemTable[blockIndex][7] == 0) || (itemTable[blockIndex][7] == 1))
							{
								blockCol = cursorCol;
								blinkTimer = -1;
								itemTable[blockIndex][4] = 30;
								phase = 15;
								if (itemTable[blockIndex][6] == 0)
								{
									itemTable[blockIndex][6] = 1;
									addScore(4, 1);
								}
							}
							else
							{
								// Anything else turns up into a bounce in the facing direction
								// kept in hitPoints: 0 bounces left (phase 3), 1 bounces right
								// (phase 4).
								bounceIdx = 0;
								if (hitPoints == 0)
								{
									phase = 3;
								}
								else
								{
									phase = 4;
								}
								setStage(3);
								setPhase(0);
							}
						}
						else
						{
							bounceIdx = 0;
							if (hitPoints == 0)
							{
								phase = 3;
							}
							else
							{
								phase = 4;
							}
							setStage(3);
							setPhase(0);
						}
					}
					else if (downPressed == 1)
					{
						armorValue = 3;
						if (classifyCellRight() == 1)
						{
							int col = cursorCol;
							int row = cursorCol2 - 1;
							enemyIndex = (tileMap[col][row] - 20);
							if (enemyIndex != portalTable[enemyIndex][0])
							{
								soundId = col;
								effectDelay = row;
								startDir = -1;
								phase = 8;
							}
						}
						else if (classifyCellRight() == 2)
						{
							int col = cursorCol;
							int row = cursorCol2 - 1;
							soundId = col;
							effectDelay = row;
							startDir = -1;
							phase = 10;
						}
						else if (classifyCellRight() == 3)
						{
							blockIndex = (tileMap[cursorCol][cursorCol2] - 60);
							// Downward riding needs item type 2 or 1; unlike up, a down press that
							// finds nothing does not bounce.
							if ((itemTable[blockIndex][7] == 2) || (itemTable[blockIndex][7] == 1))
							{
								blockCol = cursorCol;
								blinkTimer = -1;
								phase = 17;
							}
						}
					}
					else if (hitTop == 1)
					{
						bounceIdx = 0;
						hitPoints = 0;
						phase = 3;
						setStage(3);
						setPhase(0);
					}
					else if (hitBottom == 1)
					{
						bounceIdx = 0;
						hitPoints = 1;
						phase = 4;
						setStage(3);
						setPhase(0);
					}
					else if (firePressed == 1)
					{
						armorValue = 3;
						if (initTurn() == 1)
						{
							setStage(6);
							setPhase(0);
						}
					}
					else
					{
						armorValue = 3;
						if (lastStage == 4 && myStage < 2)
						{
							advancePhase(1);
						}
						else
						{
							setStage(1);
							setPhase(0);
						}
					}
					// Runs only in the standing phase, after any input has been handled.
					checkTileEvents();
				}
				else if (phase == 6)
				{
					if (firePressed == 1)
					{
						initTurn();
					}
					// The slide moves on the frame when iceTime is 3 too, so it lasts four frames
					// before the feet are snapped to the row.
					moveX(-slideStepX[iceTime]);
					moveY(-slideStepY[iceTime]);
					if (iceTime >= 3)
					{
						setY((cursorCol2 + 1) * 12 - 14);
						checkTurnRight();
						phase = 2;
						setStage(1);
						setPhase(0);
					}
					else
					{
						iceTime++;
						advancePhase(1);
					}
					if ((bonusActive == 3) || (bonusActive == 4))
					{
						anchorX += 2;
					}
				}
				else if (phase == 7)
				{
					if (firePressed == 1)
					{
						initTurn();
					}
					moveX(slideStepX[iceTime]);
					moveY(-slideStepY[iceTime]);
					if (iceTime >= 3)
					{
						setY((cursorCol2 + 1) * 12 - 14);
						checkTurnRight();
						phase = 2;
						setStage(1);
						setPhase(0);
					}
					else
					{
						iceTime++;
						advancePhase(1);
					}
					if ((bonusActive == 3) || (bonusActive == 4))
					{
						anchorX -= 2;
					}
				}
				else if (phase == 3)
				{
					if (firePressed == 1)
					{
						initTurn();
					}
					// Moves first, and if findNearbyTarget() reports a hit, steps 1 pixel back.
					moveX(-bounceStepX[bounceIdx]);
					if (findNearbyTarget() == 1)
					{
						moveX(1);
					}
					moveY(bounceStepY[bounceIdx]);
					// A ceiling hit while rising or a landing while falling jumps to the last
					// index, which ends the arc this frame.
					if ((bounceStepY[bounceIdx] < 0) && (checkTurnBack() == 1))
					{
						bounceIdx = 10;
					}
					if ((bounceStepY[bounceIdx] >= 0) && (checkTurnRight() == 1))
					{
						bounceIdx = 10;
					}
					if (myStage >= 6)
					{
						setStage(5);
					}
					advancePhase(1);
					// At the end of the arc, the player falls with a leftward drift if nothing is
					// below, and otherwise stands.
					if (bounceIdx >= 10)
					{
						if (isPathClear() == 1)
						{
							armorValue = 0;
							phase = 5;
							jumpSpeed = 2;
							setStage(5);
						}
						else
						{
							phase = 2;
							setStage(1);
							setPhase(0);
						}
					}
					else
					{
						bounceIdx++;
					}
					if ((bonusActive == 3) || (bonusActive == 4))
					{
						anchorX += 2;
					}
				}
				else if (phase == 4)
				{
					if (firePressed == 1)
					{
						initTurn();
					}
					moveX(bounceStepX[bounceIdx]);
					if (checkTurnLeft() == 1)
					{
						moveX(-1);
					}
					moveY(bounceStepY[bounceIdx]);
					if ((bounceStepY[bounceIdx] < 0) && (checkTurnBack() == 1))
					{
						bounceIdx = 10;
					}
					if ((bounceStepY[bounceIdx] >= 0) && (checkTurnRight() == 1))
					{
						bounceIdx = 10;
					}
					if (myStage >= 6)
					{
						setStage(5);
					}
					advancePhase(1);
					if (bounceIdx >= 10)
					{
						if (isPathClear() == 1)
						{
							armorValue = 1;
							phase = 5;
							jumpSpeed = 2;
							setStage(5);
						}
						else
						{
							phase = 2;
							setStage(1);
							setPhase(0);
						}
					}
					else
					{
						bounceIdx++;
					}
					if ((bonusActive == 3) || (bonusActive == 4))
					{
						anchorX -= 2;
					}
				}
				else if (phase == 5)
				{
					if (firePressed == 1)
					{
						initTurn();
					}
					// Falling: drift depends on armorValue; when a wall stops the drift,
					// armorValue becomes 3 so drift stays off for the rest of the fall.
					if (isPathClear() == 1)
					{
						if (armorValue == 0)
						{
							moveX(-1);
							if (findNearbyTarget() == 1)
							{
								moveX(1);
								armorValue = 3;
							}
							else if ((bonusActive == 3) || (bonusActive == 4))
							{
								anchorX += 2;
							}
						}
						else if (armorValue == 1)
						{
							moveX(1);
							if (checkTurnLeft() == 1)
							{
								moveX(-1);
								armorValue = 3;
							}
							else if ((bonusActive == 3) || (bonusActive == 4))
							{
								anchorX -= 2;
							}
						}
						else
						{
							if (findNearbyTarget() == 1)
							{
								moveX(1);
							}
							if (checkTurnLeft() == 1)
							{
								moveX(-1);
							}
						}
						moveY(jumpSpeed);
						checkTurnRight();
						// When speedLevel is 7, the fall animation runs backward until it reaches
						// stage 0, which then sets stage 5.
						if (speedLevel == 7)
						{
							if (myStage == 0)
							{
								setStage(5);
							}
							else
							{
								advancePhase(-1);
							}
						}
						else
						{
							advancePhase(1);
						}
					}
					else if (isPathClear() == 2)
					{
						phase = 21;
						fallTimer = 0;
						jumpSpeed = 2;
						if (kills == 0)
						{
							showMessage(13, 120, 0);
						}
						else if (kills == 1)
						{
							showMessage(12, 120, 0);
						}
						else
						{
							showMessage(11, 120, 0);
						}
						if (armorValue == 0)
						{
							rawX--;
						}
						else if (armorValue == 1)
						{
							rawX++;
						}
						rawY += jumpSpeed;

						setStage(7);
						setPhase(0);
					}
					// Landing snaps the feet to the current row and returns to standing.
					if (isPathClear() == 0)
					{
						setY((cursorCol2 + 1) * 12 - 14);
						phase = 2;
						setStage(1);
						setPhase(0);
					}
				}
				else if ((phase == 8) || (phase == 10))
				{
					if (firePressed == 1)
					{
						initTurn();
					}
					int pos;
					// pos is the distance from the player's x to the target column's x (26 pixels
					// per column), wrapped into 0 to 415; e.g. column 3 (x 78) with rawX 70 gives
					// (78 + 346) % 416 = 8, so the player steps right.
					if (((pos = (((soundId * 26 + (416 - rawX)) % 416))) >= 2) && (pos < 206) && (startDir != 1))
					{
						moveX(2);
						startDir = 0;
						hitPoints = 1;
						setStage(2);
						advancePhase(1);
					}
					else if (((pos >= 210) && (pos <= 414) && (startDir != 0)))
					{
						moveX(-2);
						startDir = 1;
						hitPoints = 0;
						setStage(2);
						advancePhase(1);
					}
					else
					{
						startDir = -1;
					}
					// Arriving (pos 0, 1, 206 to 209 or 415, or a blocked reversal) snaps x to the
					// column and records the paired portal, its column and its row as the
					// destination.
					if (startDir == -1)
					{
						enemyPrev = portalTable[enemyIndex][0];
						debrisCount = portalTable[portalTable[enemyIndex][0]][1];
						enemyRow = portalTable[portalTable[enemyIndex][0]][2];
						enemyDirX = -1;
						enemyDirY = -1;
						setX(soundId * 26);
						if (phase == 10)
						{
							phase = 11;
						}
						else
						{
							phase = 9;
						}
						setStage(1);
						setPhase(0);
					}
				}
				else if (phase == 9)
				{
					if ((firePressed == 1) && (initTurn() == 1))
					{
						setStage(6);
						setPhase(0);
					}
					// Starting from 0, the offset reaches -24 after six frames, which passes -21;
					// it is reset and the transfer begins.
					portalTable[enemyIndex][3] -= 4;
					if (portalTable[enemyIndex][3] <= -21)
					{
						portalTable[enemyIndex][3] = 0;
						phase = 12;
					}
				}
				else if (phase == 11)
				{
					if ((firePressed == 1) && (initTurn() == 1))
					{
						setStage(6);
						setPhase(0);
					}
					exitOffset -= 4;
					if (exitOffset <= -21)
					{
						phase = 14;
					}
				}
				else if (phase == 12)
				{
					// Moves toward the paired portal by 9 pixels per frame on each axis, using the
					// same wrapped x distance and direction locks; dy compares the feet line with
					// the destination row's line.
					int pos = ((debrisCount * 26 + (416 - rawX)) % 416);
					int dy;
					if ((dy = (rawY + 14) - ((enemyRow + 1) * 12)) < 0 && enemyDirY != 1)
					{
						moveY(9);
						enemyDirY = 0;
					}
					else if (dy > 0 && enemyDirY != 0)
					{
						moveY(-9);
						enemyDirY = 1;
					}
					else
					{
						enemyDirY = -1;
					}
					if (pos >= 9 && pos < 208 && enemyDirX != 1)
					{
						moveX(9);
						enemyDirX = 0;
					}
					else if (pos >= 208 && pos <= 407 && enemyDirX != 0)
					{
						moveX(-9);
						enemyDirX = 1;
					}
					else
					{
						enemyDirX = -1;
					}
					// Both axes are settled, so the position is snapped exactly onto the
					// destination.
					if (enemyDirX == -1 && enemyDirY == -1)
					{
						setX(debrisCount * 26);
						setY((enemyRow + 1) * 12 - 14);
						phase = 13;
						setStage(1);
						setPhase(0);
					}
				}
				else if (phase == 13)
				{
					// Plays the offset animation on the destination portal before returning to
					// standing.
					portalTable[enemyPrev][3] -= 4;
					if (portalTable[enemyPrev][3] <= -21)
					{
						portalTable[enemyPrev][3] = 0;
						phase = 2;
					}
				}
				else if (phase == 14)
				{
					// The exit offset climbs back to 0 and is clamped there, and the ending
					// sequence starts.
					exitOffset += 4;
					if (exitOffset > 0)
					{
						exitOffset = 0;
						phase2 = 7;
						flashStage = 0;
					}
				}
				else if ((phase == 15) || (phase == 17))
				{
					if ((firePressed == 1))
					{
						initTurn();
					}
					int pos;
					// Same approach as portals, aimed at the item's column; on arrival column 1 of
					// the item marks the ride as up (1) or down (2).
					if (((pos = (((blockCol * 26 + (416 - rawX)) % 416))) >= 2) && (pos < 206) && (blinkTimer != 1))
					{
						moveX(2);
						blinkTimer = 0;
						hitPoints = 1;
						setStage(2);
						advancePhase(1);
					}
					else if (((pos >= 210) && (pos <= 414) && (blinkTimer != 0)))
					{
						moveX(-2);
						blinkTimer = 1;
						hitPoints = 0;
						setStage(2);
						advancePhase(1);
					}
					else
					{
						blinkTimer = -1;
					}
					if (blinkTimer == -1)
					{
						if (phase == 15)
						{
							itemTable[blockIndex][1] = 1;
							phase = 16;
						}
						else if (phase == 17)
						{
							itemTable[blockIndex][1] = 2;
							phase = 18;
						}
						setStage(1);
						setPhase(0);
					}
				}
				else if (phase == 16)
				{
					// While riding, left and right only change facing; the ride keeps moving 3
					// pixels per frame until column 1 of the item no longer holds this ride's
					// value.
					if (leftPressed == 1)
					{
						hitPoints = 0;
						armorValue = 0;
					}
					else if (rightPressed == 1)
					{
						hitPoints = 1;
						armorValue = 1;
					}
					else if ((firePressed == 1))
					{
						armorValue = 3;
						if (initTurn() == 1)
						{
							setStage(6);
							setPhase(0);
						}
					}
					else
					{
						armorValue = 3;
						if (lastStage == 4 && myStage < 2)
						{
							advancePhase(1);
						}
						else
						{
							setStage(1);
							setPhase(0);
						}
					}
					if (itemTable[blockIndex][1] != 1)
					{
						phase = 2;
					}
					else
					{
						moveY(-3);
					}
				}
				else if (phase == 18)
				{
					if (leftPressed == 1)
					{
						hitPoints = 0;
						armorValue = 0;
					}
					else if (rightPressed == 1)
					{
						hitPoints = 1;
						armorValue = 1;
					}
					else if ((firePressed == 1))
					{
						armorValue = 3;
						if (initTurn() == 1)
						{
							setStage(6);
							setPhase(0);
						}
					}
					else
					{
						armorValue = 3;
						if (lastStage == 4 && myStage < 2)
						{
							advancePhase(1);
						}
						else
						{
							setStage(1);
							setPhase(0);
						}
					}
					if (itemTable[blockIndex][1] != 2)
					{
						phase = 2;
					}
					else
					{
						moveY(3);
					}
				}
				else if (phase == 19)
				{
					// Waits for the animation to reach stage 2 before dropping.
					if (myStage >= 2)
					{
						phase = 20;
						acidRate = 0;
						setPhase(2);
					}
					else
					{
						advancePhase(1);
					}
				}
				else if (phase == 20)
				{
					// acidRate 0 falls until the cell is one of the listed tile kinds (2, 3, 4,
					// 11, 12, or 60 to 119), then begins counting fall distance.
					if (acidRate == 0)
					{
						moveY(jumpSpeed);
						if (isPathClear() == 2)
						{
							phase = 21;
							fallTimer = 0;
							jumpSpeed = 2;
							if (kills == 0)
							{
								showMessage(13, 120, 0);
							}
							else if (kills == 1)
							{
								showMessage(12, 120, 0);
							}
							else
							{
								showMessage(11, 120, 0);
							}
							if (armorValue == 0)
							{
								rawX--;
							}
							else if (armorValue == 1)
							{
								rawX++;
							}
							rawY += jumpSpeed;

							setStage(7);
							setPhase(0);
						}
						else if ((tileMap[cursorCol][cursorCol2] == 2) || (tileMap[cursorCol][cursorCol2] == 3) || (tileMap[cursorCol][cursorCol2] == 4) || (tileMap[cursorCol][cursorCol2] == 11) || (tileMap[cursorCol][cursorCol2] == 12) || (tileMap[cursorCol][cursorCol2] >= 60 && tileMap[cursorCol][cursorCol2] < 80) || (tileMap[cursorCol][cursorCol2] >= 80 && tileMap[cursorCol][cursorCol2] < 100)
								|| (tileMap[cursorCol][cursorCol2] >= 100 && tileMap[cursorCol][cursorCol2] < 120))
						{
							acidRate = 1;
							fallDist = 0;
						}
					}
					else if (acidRate == 1)
					{
						moveY(jumpSpeed);
						// fallDist counts pixels fallen since the last listed tile; it is reset
						// whenever such a tile is met again.
						fallDist += jumpSpeed;
						if (isPathClear() == 2)
						{
							phase = 21;
							fallTimer = 0;
							jumpSpeed = 2;
							if (kills == 0)
							{
								showMessage(13, 120, 0);
							}
							else if (kills == 1)
							{
								showMessage(12, 120, 0);
							}
							else
							{
								showMessage(11, 120, 0);
							}
							if (armorValue == 0)
							{
								rawX--;
							}
							else if (armorValue == 1)
							{
								rawX++;
							}
							rawY += jumpSpeed;

							setStage(7);
							setPhase(0);
						}
						else if (fallDist >= 28)
						{
							// Moves back by the overshoot, e.g. steps of 5 reach 30 and move up 2,
							// so the drop totals exactly 28 pixels before normal falling takes
							// over.
							moveY(28 - fallDist);
							armorValue = 3;
							phase = 5;
							setPhase(2);
						}
						else if ((tileMap[cursorCol][cursorCol2] == 2) || (tileMap[cursorCol][cursorCol2] == 3) || (tileMap[cursorCol][cursorCol2] == 4) || (tileMap[cursorCol][cursorCol2] == 11) || (tileMap[cursorCol][cursorCol2] == 12) || (tileMap[cursorCol][cursorCol2] >= 60 && tileMap[cursorCol][cursorCol2] < 80) || (tileMap[cursorCol][cursorCol2] >= 80
								&& tileMap[cursorCol][cursorCol2] < 100) || (tileMap[cursorCol][cursorCol2] >= 100 && tileMap[cursorCol][cursorCol2] < 120))
						{
							fallDist = 0;
						}
					}
				}
				else if (phase == 21)
				{
					// Death: the player drifts for 30 frames, then lives2 grows by 1 up to 8 and
					// then by an eighth (8, 9, ... 16, 18, 20, ... 57, 64) until it passes 60;
					// fire skips straight to loseLife().
					if (fallTimer < 30 && firePressed != 1)
					{
						if (armorValue == 0)
						{
							rawX--;
						}
						else if (armorValue == 1)
						{
							rawX++;
						}
						rawY += jumpSpeed;
						fallTimer++;
					}
					else if (lives2 < 61 && firePressed != 1)
					{
						if (lives2 < 8)
						{
							lives2++;
						}
						else
						{
							lives2 += (lives2 >> 3);
						}
					}
					else
					{
						loseLife();
					}
					// Only the first two animation frames are stepped during the death.
					if (myStage < 2)
					{
						advancePhase(1);
					}
				}
				else if (phase == 22)
				{
					if (myStage < 7)
					{
						advancePhase(1);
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
						if (kills == 0)
						{
							showMessage(13, 120, 0);
						}
						else if (kills == 1)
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
				else if (phase == 23)
				{
					if ((firePressed == 1) && (initTurn() == 1))
					{
						setStage(6);
						setPhase(0);
					}
					// The player falls 2 pixels per frame while the block tile animates through
					// 200 to 203; on step 4 the tile is cleared and a normal fall begins.
					moveY(2);
					if (movingBlockStep >= 4)
					{
						phase = 5;
						armorValue = 3;
						tileMap[movingBlockCol][movingBlockRow] = 0;
						setStage(5);
					}
					else
					{
						tileMap[movingBlockCol][movingBlockRow] = 200 + movingBlockStep;
					}
					movingBlockStep++;
				}
				smoothCamera();
				sortVisibleSegments();
				updateTurnAnimation();
				updateSegmentVisibility();
				pickUpPiece();
				checkDropTarget();
				// Piece taps and traps are not checked during entry, drops, portal transfer, exit,
				// death, or while an item flash is running.
				if (((phase != 19) && (phase != 20) && (phase != 12)) && (phase != 13) && (phase != 14) && (phase != 0) && (phase != 21) && (itemFlash == -1))
				{
					checkPieceTap();
					checkTrapHit();
				}
				// itemFlash counts up to 20 and then goes back to -1; at -1 it stays there.
				if (itemFlash != -1 && itemFlash < 20)
				{
					itemFlash++;
				}
				else
				{
					itemFlash = -1;
				}
				if (jumpSpeed < 5)
				{
					jumpSpeed++;
				}
				// Adds score only for rows climbed above the best row so far, and only while
				// standing, so each row scores once.
				if ((ammoLimit - cursorCol2 > 0) && (phase == 2))
				{
					addScore(0, ammoLimit - cursorCol2);
					ammoLimit = cursorCol2;
				}
				// Row 0 gives 100 and the last row gives 0, e.g. laneCount 11 and row 5 give 100 -
				// 500 / 10 = 50; laneCount must be at least 2.
				healthPercent = (100 - ((100 * cursorCol2) / (laneCount - 1)));
			}
		}
		else if (phase2 == 3)
		{
			if (startTimer >= 30)
			{
				clearScreen();
				loseLife();
			}
			startTimer++;
		}
		else if (phase2 == 7)
		{
			// Ending sequence; fire skips ahead
			if (firePressed == 1)
			{
				// Fire skips ahead in the ending: stage 0 jumps its counter, stages 1 to 4 go to
				// the end of the slowdown, and later stages shorten or jump their waits.
				if (flashStage == 0)
				{
					lives2 = 61;
				}
				else if (flashStage == 1 || flashStage == 2 || flashStage == 3 || flashStage == 4)
				{
					flashStage = 4;
					flashSpeed = 0;
				}
				else if (flashStage == 5)
				{
					flashStage = 6;
					stageTimer = 0;
				}
				else if (flashStage == 6)
				{
					stageTimer = 60;
				}
				else
				{
					flashStage = 9;
					stageTimer = 30;
				}
			}
			// Uses the same lives2 growth as the death counter before starting the cloud rise,
			// unlocking a gallery entry for the difficulty and changing state.
			if (flashStage == 0)
			{
				if (lives2 >= 61)
				{
					flashStage = 1;
					stageTimer = 0;
					flashSpeed = 22;
					invincibleTimer = 0;
					cloudY = (CAMERA_BOUND_X >> 1) + 96;
					cloudDir = 1;
					cloudStep = 0;
					jitterX = 0;
					jitterY = 0;
					GameScreen.unlockGallery((byte) difficulty);
					changeState(5);
				}
				else
				{
					if (lives2 < 8)
					{
						lives2 = lives2 + 1;
					}
					else
					{
						lives2 += (lives2 >> 3);
					}
				}
				updateScroll();
				updateSprites();
				updateSegmentVisibility();
			}
			else if (flashStage == 1)
			{
				// cloudY rises 4 pixels per frame, so it takes 24 frames to rise the 96 pixels;
				// bonusTimer grows by flashSpeed every frame of stages 1 to 4.
				if (cloudY <= CAMERA_BOUND_X >> 1)
				{
					flashStage = 2;
					cloudDir = 0;
					cloudStep = 0;
					stageTimer = 0;
				}
				else
				{
					cloudY -= 4;
					cloudStep += 1;
				}
				bonusTimer += flashSpeed;
			}
			else if (flashStage == 2)
			{
				if (stageTimer >= 10)
				{
					flashStage = 3;
					stageTimer = 0;
				}
				else
				{
					stageTimer++;
				}
				bonusTimer += flashSpeed;
			}
			else if (flashStage == 3)
			{
				if (stageTimer >= 20)
				{
					flashStage = 4;
					cloudDir = 6;
					cloudStep = 4;
				}
				else
				{
					stageTimer++;
				}
				bonusTimer += flashSpeed;
				// On the second frame of stage 3, the thread sleeps for 500 ms once.
				if (invincibleTimer == 1)
				{
					Timing.sleep(500);
				}
				if (invincibleTimer < 2)
				{
					invincibleTimer += 1;
				}
				jitterX = random.nextInt() % 3;
				jitterY = random.nextInt() % 3;
			}
			else if (flashStage == 4)
			{
				// flashSpeed falls from 22 by 1 per frame, so bonusTimer's growth slows to a stop
				// while cloudStep counts down from 4.
				if (flashSpeed <= 0)
				{
					flashStage = 5;
					stageTimer = 0;
					showMessage(20, 120, 0);
				}
				else
				{
					flashSpeed -= 1;
				}
				bonusTimer += flashSpeed;
				if (cloudStep > 1)
				{
					cloudStep--;
				}
				else
				{
					cloudDir = -1;
					cloudStep = 0;
				}
				jitterX = random.nextInt() % 3;
				jitterY = random.nextInt() % 3;
			}
			else if (flashStage == 5)
			{
				if (stageTimer >= 30)
				{
					flashStage = 6;
					stageTimer = 0;
				}
				else
				{
					stageTimer += 1;
				}
				sparkleFrame = ((sparkleFrame + 1) % 10);
			}
			else if (flashStage == 6)
			{
				if (stageTimer >= 60)
				{
					flashStage = 7;
					stageTimer = 0;
					endingScroll = 1;
					baseY = 0;
					distanceTraveled = 0;
					// Needs elfArray to have at least 30 rows.
					for (int i = 0; i < 30; i++)
					{
						elfArray[i][0] = 0;
					}
				}
				else
				{
					stageTimer += 1;
				}
				if (animIndex < 7)
				{
					animIndex++;
				}
			}
			else if (flashStage == 7)
			{
				if (!(stageTimer >= 30))
				{
					stageTimer += 1;
					jitterX = random.nextInt() % 3;
					jitterY = random.nextInt() % 3;
				}
				else
				{
					flashStage = 8;
					stageTimer = 0;
					alertLevel = 0;
					bobVelocity = 0;
					showMessage(21, 60, (screenWidth - 60) >> 1);
					Timing.sleep(500);
				}
				sparkleFrame = ((sparkleFrame + 1) % 10);
			}
			else if (flashStage == 8)
			{
				// Descends 18 pixels per frame and keeps the row in step; the check runs before
				// the move, so the stage changes on the frame after the distance reaches laneCount
				// * 12.
				if (distanceTraveled >= laneCount * 12)
				{
					flashStage = 9;
					stageTimer = 0;
					showMessage(15, 120, 0);
				}
				rawY += 18;
				cursorCol2 = (rawY + 14) / 12;
				distanceTraveled += 18;
				baseY += 18;
				jitterX = random.nextInt() % 3;
				jitterY = random.nextInt() % 3;
				updateWave();
				smoothCamera();
				sparkleFrame = ((sparkleFrame + 1) % 10);
			}
			else if (flashStage == 9)
			{
				// Keeps descending for 30 more frames and then loads the next level.
				if (stageTimer >= 30)
				{
					nextLevel();
				}
				else
				{
					stageTimer++;
				}
				rawY += 18;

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
		hitTop = 0;
		hitBottom = 0;
		firePressed = 0;
	}
}
