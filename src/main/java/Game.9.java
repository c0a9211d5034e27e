import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
    private static GameData mainData;
    private static GameData altData;
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    public static int frameDelay = 60;
    private static final String[] highscoreNames = {
            "Brisk", "Tamo", "Velko", "Runa", "Oskel", "Firn", "Mavi", "Jorek", "Pell", "Sadu"
    };
    private static int[] menuOffsets;
    private static int menuFadeSteps;
    private static int menuSlide;
    private static int gameMode;
    private static int savedByte1;
    private static int savedByte2;
    private static int savedShort1;
    private static int savedByte3;
    private static int selectedIndex = -1;
    private static int extraValue;
    private static int savedByte4;
    private static int savedByte5;
    private static int savedByte6;
    private static int savedByte7;
    private static int savedByte8;
    private static int savedByte9;
    private static int savedShort2;
    private static int savedShort3;
    private static int[] savedInts;
    private static int savedShort4;
    private static int gridWidth;
    private static int[][] grid;
    private static int savedShort5;
    private static int[][] shortTable1;
    private static int savedByte10;
    private static int[][] shortTable2;
    private static int phase;
    private static int savedShort6;
    private static int savedShort7;
    private static int savedByte11;
    private static int savedByte12;
    private static int savedByte13;
    private static int savedByte14;
    private static int savedByte15;
    private static int savedByte16;
    private static int savedByte17;
    private static int savedByte18;
    private static int savedByte19;
    private static int savedByte20;
    private static int savedByte21;
    private static int savedByte22;
    private static int savedByte23;
    private static int savedByte24;
    private static int savedByte25;
    private static int savedByte26;
    private static int savedByte27;
    private static int phaseTimer;
    private static int savedByte28;
    private static int savedByte29;
    private static int savedByte30;
    private static int savedByte31;
    private static int savedByte32;
    private static int savedByte33;
    private static int savedByte34;
    private static int savedByte35;
    private static int savedByte36;
    private static int savedByte37;
    private static int savedByte38;
    private static int savedByte39;
    private static int savedByte40;
    private static int savedByte41;
    private static int savedShort8;
    private static int savedByte42;
    private static int savedByte43;
    private static int savedByte44;
    private static int[][] shortTable3;
    private static int savedByte45;
    private static int savedByte46;
    private static int savedByte47;
    private static int savedByte48;
    private static int savedShort9;
    private static int savedByte49;
    private static int savedShort10;
    private static int savedByte50;
    private static int savedByte51;
    private static int markerIndex = -1;
    private static int subMode;
    private static int savedByte52;
    private static int savedByte53;
    private static int scrollPos;
    private static int spriteFrame;
    private static int textOffsetX;
    private static int valueType;
    private static int displayValue;
    private static int offsetX;
    private static int offsetY;
    private static int savedShort11;
    private static int savedShort12;
    private static int flash;
    private static int savedByte54;
    private static int savedByte55;
    private static int savedByte56;
    private static int savedByte57;
    private static int savedByte58;
    private static int slideSpeed = 20;
    private static int slideDistance = 550;
    private static int slideStep = 10;
    private static int slideTarget = 275;
    private static final int[] bounceTable = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 4, 5, 5,
            5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6};
    private static int bounceDirection;
    private static int bounceIndex = 0;
    private static int introDone = 0;
    private static int slideFrame = 0;
    private static Image logoImage;
    private static Image bounceImage;
    private static Sprite menuBarSprite;
    private static Image rightCornerImage;
    private static Image leftCornerImage;
    private static Sprite extraSprite;
    private static int savedByte59;
    private static int savedByte60;
    private static int savedByte61;
    private static int shakeAmount;
    private static int blinkFrame;
    private static int animFrame;
    private static int pulse;
    private static int pulseDirection;
    private static int cycleFrame;
    private static int blinkCounter;
    private static byte[] cutsceneData;
    private static int cutsceneStep;
    private static int cutsceneFrame;
    private static Image cutsceneImage;
    private static Image frameImage;
    private static Image reelImage;
    private static Sprite frameSprite;
    private static int inputBlocked = 0;
    private static int inputPaused = 0;
    private static int menuFont;
    private static byte savedByte62;
    private static byte savedByte63;
    public static int itemCount;

    public static final void load(final DataInputStream dataInputStream) {
        try {
            if (dataInputStream.readUTF().equals("1.2.4") && dataInputStream.readByte() == 1) {
                GameScreen.hasSaved = 1;
                GameScreen.returnMode = 1;
                gameMode = dataInputStream.readByte();
                savedByte1 = dataInputStream.readByte();
                savedByte2 = dataInputStream.readByte();
                savedShort1 = dataInputStream.readShort();
                savedByte3 = dataInputStream.readByte();
                savedByte62 = dataInputStream.readByte();
                savedByte63 = dataInputStream.readByte();
                selectedIndex = dataInputStream.readByte();
                savedByte4 = dataInputStream.readByte();
                savedByte5 = dataInputStream.readByte();
                savedByte6 = dataInputStream.readByte();
                savedByte7 = dataInputStream.readByte();
                savedByte8 = dataInputStream.readByte();
                savedByte9 = dataInputStream.readByte();
                savedShort2 = dataInputStream.readShort();
                savedShort3 = dataInputStream.readShort();
                savedInts = new int[9];
                for (int i = 0; i < 9; ++i) {
                    savedInts[i] = dataInputStream.readInt();
                }
                savedShort4 = dataInputStream.readShort();
                gridWidth = dataInputStream.readUnsignedByte();
                grid = new int[16][gridWidth];
                // Only the non-zero cells are stored, each as row, column and value.
                for (short readShort = dataInputStream.readShort(), n3 = 0; n3 < readShort; ++n3) {
                    final int readByte = dataInputStream.readByte();
                    final int unsignedByte = dataInputStream.readUnsignedByte();
                    grid[readByte][unsignedByte] = dataInputStream.readUnsignedByte();
                }
                savedShort5 = dataInputStream.readShort();
                shortTable1 = new int[30][4];
                for (int j = 0; j < 30; ++j) {
                    for (int k = 0; k < 4; ++k) {
                        shortTable1[j][k] = dataInputStream.readShort();
                    }
                }
                savedByte10 = dataInputStream.readByte();
                shortTable2 = new int[20][11];
                for (int l = 0; l < 20; ++l) {
                    for (int n5 = 0; n5 < 11; ++n5) {
                        shortTable2[l][n5] = dataInputStream.readShort();
                    }
                }
                phase = dataInputStream.readByte();
                savedShort6 = dataInputStream.readShort();
                savedShort7 = dataInputStream.readShort();
                savedByte11 = dataInputStream.readByte();
                savedByte12 = dataInputStream.readUnsignedByte();
                savedByte13 = dataInputStream.readByte();
                savedByte14 = dataInputStream.readByte();
                savedByte15 = dataInputStream.readByte();
                savedByte16 = dataInputStream.readByte();
                savedByte17 = dataInputStream.readByte();
                savedByte18 = dataInputStream.readByte();
                savedByte19 = dataInputStream.readByte();
                savedByte20 = dataInputStream.readByte();
                savedByte21 = dataInputStream.readByte();
                savedByte22 = dataInputStream.readByte();
                savedByte23 = dataInputStream.readByte();
                savedByte24 = dataInputStream.readByte();
                savedByte25 = dataInputStream.readByte();
                savedByte26 = dataInputStream.readByte();
                savedByte27 = dataInputStream.readByte();
                phaseTimer = dataInputStream.readByte();
                savedByte28 = dataInputStream.readByte();
                savedByte29 = dataInputStream.readByte();
                savedByte30 = dataInputStream.readByte();
                savedByte31 = dataInputStream.readByte();
                savedByte32 = dataInputStream.readByte();
                savedByte33 = dataInputStream.readByte();
                savedByte34 = dataInputStream.readByte();
                savedByte35 = dataInputStream.readByte();
                savedByte36 = dataInputStream.readByte();
                savedByte37 = dataInputStream.readByte();
                savedByte38 = dataInputStream.readByte();
                savedByte39 = dataInputStream.readByte();
                savedByte40 = dataInputStream.readByte();
                savedByte41 = dataInputStream.readByte();
                savedShort8 = dataInputStream.readShort();
                savedByte42 = dataInputStream.readByte();
                savedByte43 = dataInputStream.readByte();
                savedByte44 = dataInputStream.readByte();
                shortTable3 = new int[30][15];
                for (int n6 = 0; n6 < 30; ++n6) {
                    for (int n7 = 0; n7 < 15; ++n7) {
                        shortTable3[n6][n7] = dataInputStream.readShort();
                    }
                }
                savedByte45 = dataInputStream.readByte();
                savedByte46 = dataInputStream.readByte();
                savedByte47 = dataInputStream.readByte();
                savedByte48 = dataInputStream.readByte();
                savedShort9 = dataInputStream.readShort();
                savedByte49 = dataInputStream.readByte();
                savedShort10 = dataInputStream.readShort();
                savedByte50 = dataInputStream.readByte();
                savedByte51 = dataInputStream.readByte();
                markerIndex = dataInputStream.readByte();
                subMode = dataInputStream.readByte();
                savedByte52 = dataInputStream.readByte();
                savedByte53 = dataInputStream.readByte();
                scrollPos = dataInputStream.readShort();
                spriteFrame = dataInputStream.readByte();
                textOffsetX = dataInputStream.readShort();
                valueType = dataInputStream.readByte();
                displayValue = dataInputStream.readByte();
                offsetX = dataInputStream.readByte();
                offsetY = dataInputStream.readByte();
                savedShort11 = dataInputStream.readShort();
                savedShort12 = dataInputStream.readShort();
                flash = dataInputStream.readByte();
                savedByte54 = dataInputStream.readByte();
                savedByte55 = dataInputStream.readByte();
                savedByte56 = dataInputStream.readByte();
                savedByte57 = dataInputStream.readByte();
                savedByte58 = dataInputStream.readByte();
                savedByte59 = dataInputStream.readByte();
                savedByte60 = dataInputStream.readByte();
                savedByte61 = dataInputStream.readByte();
                shakeAmount = dataInputStream.readByte();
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
                dataOutputStream.writeByte(savedByte1);
                dataOutputStream.writeByte(savedByte2);
                dataOutputStream.writeShort(savedShort1);
                dataOutputStream.writeByte(savedByte3);
                dataOutputStream.writeByte(savedByte62);
                dataOutputStream.writeByte(savedByte63);
                dataOutputStream.writeByte(selectedIndex);
                dataOutputStream.writeByte(savedByte4);
                dataOutputStream.writeByte(savedByte5);
                dataOutputStream.writeByte(savedByte6);
                dataOutputStream.writeByte(savedByte7);
                dataOutputStream.writeByte(savedByte8);
                dataOutputStream.writeByte(savedByte9);
                dataOutputStream.writeShort(savedShort2);
                dataOutputStream.writeShort(savedShort3);
                for (int i = 0; i < 9; ++i) {
                    dataOutputStream.writeInt(savedInts[i]);
                }
                dataOutputStream.writeShort(savedShort4);
                dataOutputStream.writeByte(gridWidth);
                // Only the non-zero cells are stored, preceded by their count.
                int n = 0;
                for (int j = 0; j < 16; ++j) {
                    for (int k = 0; k < gridWidth; ++k) {
                        if (grid[j][k] != 0) {
                            ++n;
                        }
                    }
                }
                dataOutputStream.writeShort(n);
                for (int l = 0; l < 16; ++l) {
                    for (int n2 = 0; n2 < gridWidth; ++n2) {
                        if (grid[l][n2] != 0) {
                            dataOutputStream.writeByte(l);
                            dataOutputStream.writeByte(n2);
                            dataOutputStream.writeByte(grid[l][n2]);
                        }
                    }
                }
                dataOutputStream.writeShort(savedShort5);
                for (int n3 = 0; n3 < 30; ++n3) {
                    for (int n4 = 0; n4 < 4; ++n4) {
                        dataOutputStream.writeShort(shortTable1[n3][n4]);
                    }
                }
                dataOutputStream.writeByte(savedByte10);
                for (int n5 = 0; n5 < 20; ++n5) {
                    for (int n6 = 0; n6 < 11; ++n6) {
                        dataOutputStream.writeShort(shortTable2[n5][n6]);
                    }
                }
                dataOutputStream.writeByte(phase);
                dataOutputStream.writeShort(savedShort6);
                dataOutputStream.writeShort(savedShort7);
                dataOutputStream.writeByte(savedByte11);
                dataOutputStream.writeByte(savedByte12);
                dataOutputStream.writeByte(savedByte13);
                dataOutputStream.writeByte(savedByte14);
                dataOutputStream.writeByte(savedByte15);
                dataOutputStream.writeByte(savedByte16);
                dataOutputStream.writeByte(savedByte17);
                dataOutputStream.writeByte(savedByte18);
                dataOutputStream.writeByte(savedByte19);
                dataOutputStream.writeByte(savedByte20);
                dataOutputStream.writeByte(savedByte21);
                dataOutputStream.writeByte(savedByte22);
                dataOutputStream.writeByte(savedByte23);
                dataOutputStream.writeByte(savedByte24);
                dataOutputStream.writeByte(savedByte25);
                dataOutputStream.writeByte(savedByte26);
                dataOutputStream.writeByte(savedByte27);
                dataOutputStream.writeByte(phaseTimer);
                dataOutputStream.writeByte(savedByte28);
                dataOutputStream.writeByte(savedByte29);
                dataOutputStream.writeByte(savedByte30);
                dataOutputStream.writeByte(savedByte31);
                dataOutputStream.writeByte(savedByte32);
                dataOutputStream.writeByte(savedByte33);
                dataOutputStream.writeByte(savedByte34);
                dataOutputStream.writeByte(savedByte35);
                dataOutputStream.writeByte(savedByte36);
                dataOutputStream.writeByte(savedByte37);
                dataOutputStream.writeByte(savedByte38);
                dataOutputStream.writeByte(savedByte39);
                dataOutputStream.writeByte(savedByte40);
                dataOutputStream.writeByte(savedByte41);
                dataOutputStream.writeShort(savedShort8);
                dataOutputStream.writeByte(savedByte42);
                dataOutputStream.writeByte(savedByte43);
                dataOutputStream.writeByte(savedByte44);
                for (int n7 = 0; n7 < 30; ++n7) {
                    for (int n8 = 0; n8 < 15; ++n8) {
                        dataOutputStream.writeShort(shortTable3[n7][n8]);
                    }
                }
                dataOutputStream.writeByte(savedByte45);
                dataOutputStream.writeByte(savedByte46);
                dataOutputStream.writeByte(savedByte47);
                dataOutputStream.writeByte(savedByte48);
                dataOutputStream.writeShort(savedShort9);
                dataOutputStream.writeByte(savedByte49);
                dataOutputStream.writeShort(savedShort10);
                dataOutputStream.writeByte(savedByte50);
                dataOutputStream.writeByte(savedByte51);
                dataOutputStream.writeByte(markerIndex);
                dataOutputStream.writeByte(subMode);
                dataOutputStream.writeByte(savedByte52);
                dataOutputStream.writeByte(savedByte53);
                dataOutputStream.writeShort(scrollPos);
                dataOutputStream.writeByte(spriteFrame);
                dataOutputStream.writeShort(textOffsetX);
                dataOutputStream.writeByte(valueType);
                dataOutputStream.writeByte(displayValue);
                dataOutputStream.writeByte(offsetX);
                dataOutputStream.writeByte(offsetY);
                dataOutputStream.writeShort(savedShort11);
                dataOutputStream.writeShort(savedShort12);
                dataOutputStream.writeByte(flash);
                dataOutputStream.writeByte(savedByte54);
                dataOutputStream.writeByte(savedByte55);
                dataOutputStream.writeByte(savedByte56);
                dataOutputStream.writeByte(savedByte57);
                dataOutputStream.writeByte(savedByte58);
                dataOutputStream.writeByte(savedByte59);
                dataOutputStream.writeByte(savedByte60);
                dataOutputStream.writeByte(savedByte61);
                dataOutputStream.writeByte(shakeAmount);
            }
        } catch (final Exception ex) {
        }
    }

    public static boolean paint(final Graphics graphics) {
        if (paintPopup(graphics)) {
            return true;
        }
        if (gameMode == 0) {
            drawTitle(graphics);
        } else if (gameMode == 1 || gameMode == 4 || gameMode == 5 || gameMode == 6) {
            drawBackground(graphics, -1);
            drawProgress(graphics);
        } else if (gameMode == 2 || gameMode == 3) {
            if (phase != 0 && phase != 1 && phase != 21) {
                if (shakeAmount < 8 && shakeAmount != 0) {
                    --shakeAmount;
                } else {
                    shakeAmount -= shakeAmount >> 3;
                }
            }
            blinkFrame = (blinkFrame + 1) % 4;
            animFrame = (animFrame + 1) % 6;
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
            cycleFrame = (cycleFrame + 1) % 10;
            drawField(graphics);
            drawActors(graphics);
            drawEffects(graphics);
            if (phase == 0 || phase == 21 || (phase == 22 && phaseTimer > 20)) {
                drawPrompt(graphics);
            }
            drawHud(graphics);
        } else if (gameMode == 7) {
            if (subMode == 0) {
                drawField(graphics);
                drawActors(graphics);
                drawEffects(graphics);
                drawHud(graphics);
                blinkFrame = (blinkFrame + 1) % 4;
            } else if (subMode == 1 || subMode == 2 || subMode == 3 || subMode == 4) {
                final int n = (Game.screenWidth >> 1) + offsetX;
                final int n2 = (Game.screenHeight >> 1) + offsetY;
                Draw.setColor(graphics, 0);
                Draw.fillRect(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
                // The reel image scrolls inside a 17-pixel high clip window.
                graphics.setClip(0, n2 - 35 + 21, Game.screenWidth, 17);
                Draw.drawImage(graphics, reelImage, n - 46 + 20, n2 - 35 + 21 + scrollPos % 61 - 61, 20);
                Draw.drawImage(graphics, reelImage, n - 46 + 20, n2 - 35 + 21 + scrollPos % 61, 20);
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                Draw.drawImage(graphics, frameImage, n - 46, n2 - 35, 20);
                frameSprite.setFrame(spriteFrame);
                frameSprite.setPosition(n - 46 + 45, n2 - 35 + 43);
                frameSprite.paint(graphics);
                if (valueType != -1) {
                    drawValue(graphics, offsetX + textOffsetX + 40, n2 - 5, valueType, displayValue);
                }
            } else if (subMode == 5) {
                Draw.setColor(graphics, 0);
                Draw.fillRect(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
                if (blinkCounter < 5) {
                    drawPrompt(graphics);
                }
            } else if (subMode == 6) {
                Draw.setColor(graphics, 0);
                Draw.fillRect(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
                GameScreen.drawAnimation(graphics, cutsceneData, cutsceneImage, cutsceneFrame, cutsceneStep,
                        Game.screenWidth - cutsceneImage.getWidth() >> 1, Game.screenHeight - cutsceneImage.getHeight() >> 1);
            } else if (subMode == 7) {
                drawField(graphics);
                drawResult(graphics);
                drawEffects(graphics);
            } else if (subMode == 8) {
                drawField(graphics);
                drawResult(graphics);
                drawEffects(graphics);
                if (flash == 1) {
                    flash = 0;
                    Draw.setColor(graphics, 16777215);
                    Draw.fillRect(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
                }
                if (blinkCounter < 5) {
                    drawPrompt(graphics);
                }
            } else if (subMode == 9) {
                drawField(graphics);
                drawResult(graphics);
                drawEffects(graphics);
                drawPrompt(graphics);
            }
        }
        return true;
    }

    private static void drawMenuBackground(final Graphics graphics, final int n) {
        drawBackground(graphics, n);
    }

    private static void drawIntro(final Graphics graphics) {
        Draw.drawImage(graphics, bounceImage, (Game.screenWidth * 3 >> 2) - 53, (Game.screenHeight * 1 >> 2) - 53 + Game.slideTarget + Game.bounceTable[Game.bounceIndex], 20);
        if (Game.slideDistance <= Game.screenHeight >> 1) {
            Draw.setColor(graphics, 14321919);
            Draw.fillRect(graphics, 0, (Game.screenHeight >> 1) + Game.slideDistance, Game.screenWidth, Game.screenHeight >> 1);
        }
        if (Game.logoImage != null) {
            Draw.drawImage(graphics, Game.logoImage, Game.screenWidth - Game.logoImage.getWidth() >> 1, (Game.screenHeight - Game.logoImage.getHeight() >> 1) + Game.slideDistance, 20);
        }
        if (Game.slideDistance > 0 && Game.slideTarget > 0) {
            Game.slideDistance -= Game.slideSpeed;
            Game.slideTarget -= Game.slideStep;
            // Slow the slide down every fifth frame.
            if (Game.slideFrame == 4) {
                Game.slideSpeed -= 2;
                --Game.slideStep;
            }
            Game.slideFrame = (Game.slideFrame + 1) % 5;
            return;
        }
        Game.slideSpeed = 0;
        Game.slideStep = 0;
        Game.introDone = 1;
        if (Game.bounceDirection == 0) {
            if (++Game.bounceIndex >= 38) {
                Game.bounceIndex = 38;
                Game.bounceDirection = 1;
            }
        } else if (--Game.bounceIndex <= 0) {
            Game.bounceIndex = 0;
            Game.bounceDirection = 0;
        }
    }

    private static void drawMenuBar(final Graphics graphics) {
        Game.menuBarSprite.setFrame(0);
        Game.menuBarSprite.setPosition((Game.screenWidth - 142 >> 1) + (Game.screenWidth - 142 >> 1) - Game.menuSlide, (Game.screenHeight - 21 >> 1) + 0);
        Game.menuBarSprite.paint(graphics);
    }

    private static void drawCorners(final Graphics graphics) {
        Draw.drawImage(graphics, Game.rightCornerImage, Game.screenWidth - Game.rightCornerImage.getWidth(), Game.screenHeight - Game.rightCornerImage.getHeight(), 0);
        Draw.drawImage(graphics, Game.leftCornerImage, 0, Game.screenHeight - Game.leftCornerImage.getHeight(), 0);
    }

    private static void setMenu(final byte[] ba, int returnMode) {
        Game.menuOffsets = null;
        Game.menuFadeSteps = 6;
        GameScreen.navBytes = ba;
        Game.itemCount = 0;
        for (int i = 0; i < GameScreen.navBytes.length; ++i) {
            if (GameScreen.navBytes[i] < 0 || (GameScreen.navBytes[i] == 4 && GameScreen.hasSaved == 0) || (GameScreen.navBytes[i] == 46 && GameScreen.noAds) || (GameScreen.navBytes[i] == 12 && Localizer.getLanguageCount() <= 1)) {
                continue;
            }
            ++Game.itemCount;
        }
        GameScreen.returnMode = 1;
        if (returnMode != -1) {
            for (int j = 0; j < (ba).length; ++j) {
                if (ba[j] == returnMode) {
                    GameScreen.returnMode = j;
                    return;
                }
            }
        } else {
            for (int k = 0; k < (ba).length; ++k) {
                if ((ba)[k] != -1) {
                    GameScreen.returnMode = k;
                    break;
                }
            }
        }
    }

    public static int handleMenuCommand(int returnMode) {
        Game.menuOffsets = null;
        Game.menuFadeSteps = 6;
        Game.menuSlide = -142;
        if (returnMode == 60) {
            setMenu(new byte[0], 61);
            returnMode = 60;
        } else if (returnMode == 65) {
            setMenu(new byte[0], 60);
            returnMode = 1;
        } else if (returnMode == 61) {
            startMode(61);
            setScreen(3);
            returnMode = 3;
        } else if (returnMode == 62) {
            startMode(62);
            setScreen(3);
            returnMode = 3;
        } else if (returnMode == 63) {
            startMode(63);
            setScreen(3);
            returnMode = 3;
        } else if (returnMode == 64) {
            startMode(64);
            setScreen(3);
            returnMode = 3;
        } else if (returnMode == 70) {
            setMenu(new byte[0], 10);
            returnMode = 70;
        } else if (returnMode == 71) {
            setMenu(new byte[0], 70);
            returnMode = 1;
        }
        return returnMode;
    }

    public static int handleKey(final int n, final int changeState) {
        if (Game.inputBlocked == 1) {
            return changeState;
        }
        if (Game.inputPaused == 1) {
            return changeState;
        }
        if (changeState == 100) {
            if (!KeyInput.isLeftSoftKey(n) && !KeyInput.isSelectKey(n)) {
                if (!KeyInput.isRightSoftKey(n)) {
                    return 100;
                }
                GameScreen.soundOff = 1;
                GameScreen.music.setMuted(true);
            } else {
                GameScreen.soundOff = 0;
                GameScreen.music.setMuted(false);
            }
            GameScreen.changeState(1);
            Game.menuOffsets = null;
            Game.menuFadeSteps = 6;
            return 1;
        }
        if (changeState == 110) {
            if (KeyInput.isLeftSoftKey(n) || KeyInput.isSelectKey(n)) {
                Game.mainData.reset();
                setScreen(6);
                return 110;
            }
            if (KeyInput.isRightSoftKey(n)) {
                GameScreen.changeState(1);
                setMenu(new byte[0], 110);
                Game.mainData.reset();
                Game.menuOffsets = null;
                Game.menuFadeSteps = 6;
                return 1;
            }
        } else if (GameScreen.navBytes[GameScreen.returnMode] == 10 && (KeyInput.isSelectKey(n) || KeyInput.isLeftSoftKey(n))) {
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
                GameScreen.setMusic(GameScreen.menuMusicId, 0);
                GameScreen.needRepaint = true;
                return 70;
            }
        } else {
            if ((changeState == 70 || changeState == 10 || changeState == 15) && KeyInput.isRightSoftKey(n)) {
                return handleMenuCommand(71);
            }
            if (changeState == 60 && KeyInput.isRightSoftKey(n)) {
                return handleMenuCommand(65);
            }
            if (Game.introDone == 1) {
                GameScreen.moveSelection(n, GameScreen.navBytes, (byte) 0);
            } else if (KeyInput.isSelectKey(n)) {
                // Skip the intro slide.
                Game.slideSpeed = 0;
                Game.slideDistance = 0;
                Game.slideTarget = 0;
                Game.slideStep = 0;
                Game.introDone = 1;
            }
        }
        return -1;
    }

    public static boolean paintState(final Graphics graphics, final int n) {
        if (paintPopup(graphics)) {
            return false;
        }
        if (n == 100) {
            drawMenuBackground(graphics, -1);
            drawCorners(graphics);
            drawMenuBar(graphics);
            Draw.setFont(Game.menuFont);
            final String text = Localizer.getString("");
            final int textWidth = Draw.stringWidth(Draw.getFont(graphics), text);
            Draw.drawString(graphics, text, (Game.screenWidth - textWidth >> 1) + (Game.screenWidth - 142 >> 1) - Game.menuSlide + 3 + 0, (Game.screenHeight - 21 >> 1) - -4 + 0, 20);
            int step;
            if ((step = -(Game.menuSlide * 40) / 100) < 1) {
                step = 1;
            }
            Game.menuSlide += step;
            if (Game.menuSlide > 0) {
                Game.menuSlide = 0;
            }
        } else if (n == 110) {
            drawMenuBackground(graphics, -1);
            drawIntro(graphics);
            drawCorners(graphics);
            drawMenuBar(graphics);
            Draw.setFont(Game.menuFont);
            final String text = Localizer.getString("");
            final int textWidth = Draw.stringWidth(Draw.getFont(graphics), text);
            Draw.drawString(graphics, text, (Game.screenWidth - textWidth >> 1) + (Game.screenWidth - 142 >> 1) - Game.menuSlide + 3 + 0, (Game.screenHeight - 21 >> 1) - -4 + 0, 20);
            int step;
            if ((step = -(Game.menuSlide * 40) / 100) < 1) {
                step = 1;
            }
            Game.menuSlide += step;
            if (Game.menuSlide > 0) {
                Game.menuSlide = 0;
            }
        } else {
            paintMenu(graphics);
        }
        if (GameScreen.playMusicPending == 1 && n != 100) {
            GameScreen.playMusicPending = 0;
            GameScreen.setMusic(GameScreen.menuMusicId, 0);
        }
        return false;
    }
}
