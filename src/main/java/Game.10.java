/*
 * Builds and draws a localized main menu and its info screens, and routes their key input.
 * updateItemCount rebuilds the shared nav list and counts its visible entries, and paintMenu uses
 * that count to lay the list out through drawItemList and drawLabel. paintMenu also advances
 * per-entry slide-in offsets kept in pathBuffer, and a selection nudge kept in gTick. paintScreen
 * opens a dialog on the first frame after setState. handleKey either forwards keys to that dialog
 * or leaves the screen. All state is static, so every method shares one menu.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
   private static Dialog dialog;
   private static Dialog auxDialog;
   private static Random random = new Random();
   private static int screenWidth;
   private static int screenHeight;
   /**
    * Shared scratch buffer; getMenuLabel replaces it on each toggle label, so a returned string
    * stays valid but the buffer does not.
    */
   private static StringBuffer message;
   private static final String[] playerNames = new String[]{"Ace", "Blaze", "Comet", "Dash", "Ember", "Frost", "Gale", "Hawk", "Ivy", "Jinx"};
   private static int currentScreen;
   private static int screenEntered;
   /**
    * Horizontal slide offset per nav entry, from -142 (a full label width away) up to 0 (in
    * place); created on first paint.
    */
   private static int[] pathBuffer;
   /**
    * Extra leftward nudge of the selected label, set to 6 on a selection change and lowered by 2
    * per frame.
    */
   private static int gTick;
   private static int lastSelected;
   private static int menuTimer;
   private static int menuPhase;
   private static int scrollPos;
   private static int scrollMax;
   private static int heldKeys;
   private static int messageLength;
   private static int exitRequested;
   private static int canScroll;
   private static int frameIndex;
   private static int frameDelay;
   private static final int[][] columnData = new int[16][5];
   private static int showingMenu = 0;
   private static Image background;
   private static Sprite hudSprite;
   private static Sprite bannerSprite;
   private static final int[][] highscores = new int[10][4];
   private static int inputLocked = 0;
   private static int loadingDone = 0;
   private static int fontId;
   private static int firstMusicHandle;
   private static int pendingSoundB;

   public static int itemCount;

   /**
    * Ids 10 and 15 build "label on/off" from the current sound and vibrate flags, so they must be
    * re-read after a toggle. Ids 65 and 71 share one text, and any unlisted id falls through to
    * "G".
    */
   public static String getMenuLabel(int i) {
      if(i == 60) {
         return Localizer.text("mhe");
      } else if(i == 61) {
         return Localizer.text("mhi");
      } else if(i == 62) {
         return Localizer.text("mhr");
      } else if(i == 63) {
         return Localizer.text("mhc");
      } else if(i == 64) {
         return Localizer.text("mha");
      } else if(i == 70) {
         return Localizer.text("mop");
      } else if(i == 10) {
         Game.message = new StringBuffer(Localizer.text("mso"));
         Game.message.append(" ");
         return Game.message.append(GameScreen.soundOff == 1?Localizer.text("off"):Localizer.text("on")).toString();
      } else if(i == 15) {
         Game.message = new StringBuffer(Localizer.text("mvi"));
         Game.message.append(" ");
         return Game.message.append(GameScreen.vibrateOff == 1?Localizer.text("off"):Localizer.text("on")).toString();
      } else if(i == 12) {
         return Localizer.text("mla");
      } else if(i != 65 && i != 71) {
         return i == 110?Localizer.text("mqu"):"G";
      } else {
         return Localizer.text("mba");
      }
   }

   public static void handleInput(int i, int i2) {
      // Input is dropped while either flag is set; note that the two arguments reach dispatchKey
      // in reverse order.
      if(inputLocked == 1) {
         return;
      }

      if(loadingDone == 1) {
         return;
      }

      dispatchKey(i2, i);
   }

   public static void updateItemCount() {
      // Negative bytes are gaps that are never drawn or counted.
      GameScreen.navBytes = new byte[]{(byte)-1, (byte)4, (byte)2, (byte)60, (byte)70, (byte)22, (byte)25, (byte)46, (byte)110, (byte)-1, (byte)-1};
      itemCount = 0;

      for(int i = 0; i < GameScreen.navBytes.length; ++i) {
         // Entry 4 counts only when hasSaved is set, 46 only without noAds, and 12 only with
         // several languages. Example: eight non-negative entries, with hasSaved 0 and noAds true,
         // give itemCount 6.
         if(GameScreen.navBytes[i] >= 0 && (GameScreen.navBytes[i] != 4 || GameScreen.hasSaved != 0) && (GameScreen.navBytes[i] != 46 || !GameScreen.noAds) && (GameScreen.navBytes[i] != 12 || Localizer.languageCount() > 1)) {
            ++itemCount;
         }
      }

   }

   private static void drawItemList(Graphics g, byte[] lst, int x, int y, int w, int h, int onColor, int offColor, int maxLines) {
      int y1;
      // slideFrame bounces 0..4..0 by one step per call, giving the selected sprite its frame.
      if(slideDirection == 0) {
         ++slideFrame;
         if(slideFrame >= 4) {
            slideDirection = 1;
            slideFrame = 4;
         }
      } else {
         --slideFrame;
         if(slideFrame <= 0) {
            slideDirection = 0;
            slideFrame = 0;
         }
      }

      if(h == 0) {
         y1 = screenHeight - y;
      } else {
         y1 = h;
      }

      int lines = maxLines;
      // Rows are 21 high and overlap by 4, so n rows take 17n+4 pixels. Rows are dropped until the
      // block fits: with 100 pixels free, 5 rows take 89.
      while(lines * 21 + (lines - 1) * -4 > y1) {
         --lines;
      }

      // The leftover height is split evenly, so in that example the block starts 5 pixels lower.
      int y2 = y + (y1 - (lines * 21 + (lines - 1) * -4)) / 2;
      int count = 0;
      int firstIndex = 0;
      int drawn;
      int index;
      if(lines == 1) {
         firstIndex = GameScreen.returnMode;
      } else if(lines != maxLines) {
         // not all entries fit: pick the first visible entry so the selection stays centred
         for(drawn = GameScreen.returnMode + 1; drawn < lst.length; ++drawn) {
            if(lst[drawn] >= 0 && (lst[drawn] != 4 || GameScreen.hasSaved != 0) && (lst[drawn] != 12 || Localizer.languageCount() > 1) && (lst[drawn] != 46 || !GameScreen.noAds)) {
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

         for(int pos = GameScreen.returnMode; pos >= 0; --pos) {
            if(lst[pos] >= 0 && (lst[pos] != 4 || GameScreen.hasSaved != 0) && (lst[pos] != 12 || Localizer.languageCount() > 1) && (lst[pos] != 46 || !GameScreen.noAds)) {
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
         // updateItemCount.
         do {
            ++firstIndex;
         } while(lst[firstIndex] < 0 || lst[firstIndex] == 4 && GameScreen.hasSaved == 0 || lst[firstIndex] == 12 && Localizer.languageCount() <= 1 || lst[firstIndex] == 46 && GameScreen.noAds);

         Sprite s = hudSprite;
         if(firstIndex == GameScreen.returnMode) {
            s = bannerSprite;
         }

         int px = pathBuffer[firstIndex];
         boolean isSel = false;
         if(firstIndex == GameScreen.returnMode) {
            isSel = true;
            px -= gTick;
         }

         if(s != null) {
            // The selected row uses bannerSprite and the animated frame; the others use hudSprite.
            drawLabel(g, isSel?1:0, s, x + (w - 142) / 2, y2 + drawn * 17, px, 0, 0, 21, GameScreen.menuLabel(lst[firstIndex]), 133);
         } else {
            Draw.setFont(fontId);
            Draw.drawText(g, GameScreen.menuLabel(lst[firstIndex]), x + w / 2 + 0, y2 + drawn * 17 + 0, 133);
         }

         if(firstIndex == GameScreen.returnMode) {
            GameScreen.drawSpinner(g, 1, (char)32, (char)32, y2 + drawn * 17, 10, GameScreen.menuLabel(lst[firstIndex]), GameScreen.palette, true, (byte)1, w, x);
         }
      }

      // A pending move flag is consumed, leaving needRepaint set for one more frame; otherwise
      // repainting is switched off until something changes it.
      if(GameScreen.menuMoved == 1) {
         GameScreen.menuMoved = 0;
      } else {
         GameScreen.needRepaint = false;
      }

   }

   /**
    * x and y are the slide offsets subtracted from the box position. At -142, the sprite and text
    * sit a full width to the right, outside the clip.
    */
   private static void drawLabel(Graphics g, int flags, Sprite m, int background_x, int background_y, int x, int y, int width, int height, String str, int anchor) {
      int textOffset = 0;
      // Unselected labels indent their text by 6 pixels.
      if(flags == 0) {
         textOffset = 6;
      }

      if(width <= 0) {
         width = 142;
      }

      if(height <= 0) {
         height = 19;
      }

      // Clipping to the box hides the part of a sliding sprite that lies outside it.
      g.setClip(background_x, background_y, width, height);
      if(flags == 1) {
         m.setFrame(slideFrame);
      } else {
         m.setFrame(0);
      }

      m.setPosition(background_x - x, background_y - y);
      m.draw(g);
      Draw.setFont(fontId);
      // Anchor bit 1 moves the text origin to the box centre.
      if((anchor & 1) != 0) {
         background_x += width / 2;
      }

      int textY = background_y + height / 2;
      // The clip is reset before the text is drawn, so only the sprite is clipped.
      g.setClip(0, 0, screenWidth, screenHeight);
      Draw.drawText(g, str, background_x - x + textOffset + 0, textY + 0, anchor | 2);
   }

   private static int slideFrame;
   private static int slideDirection;
   private static int slideStep = 10;

   public static void paintMenu(Graphics g) {
      if(renderLoading(g)) {
         return;
      }

      Draw.setFont(fontId);
      // slideStep is 10, so the layer is drawn with -11.
      paintLayer(g, -1 - slideStep);
      drawBanner(g);
      if(showingMenu == 1) {
         if(pathBuffer == null) {
            pathBuffer = new int[GameScreen.navBytes.length];

            for(int idx = 0; idx < pathBuffer.length; ++idx) {
               pathBuffer[idx] = -142;
            }
         }

         if(lastSelected != GameScreen.returnMode) {
            lastSelected = GameScreen.returnMode;
            gTick = 3 * 2;
         } else if(gTick > 0) {
            gTick -= 2;
         }

         // The list is drawn before the offsets below are advanced, so each frame shows the
         // previous step.
         drawItemList(g, GameScreen.navBytes, (screenWidth - 142 >> 1) + GameScreen.pendingId, (screenHeight >> 1) + 24 + GameScreen.lastMenuId, screenWidth, screenHeight - ((screenHeight >> 1) + 24) - 2, 11382110, 16777215, itemCount);
         if(pathBuffer != null) {
            // slide the entries in one after another; the next one moves only once this one is far enough in
            for(int idx = 0; idx < pathBuffer.length; ++idx) {
               if(GameScreen.navBytes[idx] != -1) {
                  int adv;
                  // Each entry moves 40% of its remaining distance, with a minimum of 1. From -142
                  // it steps by 56 to -86, which is still below -71, so the loop stops there. Next
                  // frame it reaches -52 and the following entry starts moving.
                  if((adv = -(pathBuffer[idx] * 40) / 100) < 1) {
                     adv = 1;
                  }

                  pathBuffer[idx] += adv;
                  if(pathBuffer[idx] > 0) {
                     pathBuffer[idx] = 0;
                  }

                  if(pathBuffer[idx] < -71) {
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
   public static void paintItems(Graphics g, byte[] lst, int itemCount) {
      drawItemList(g, lst, (screenWidth - 142 >> 1) + GameScreen.pendingId, (screenHeight >> 1) + 24 + GameScreen.lastMenuId, screenWidth, screenHeight - ((screenHeight >> 1) + 24) - 2, 11382110, 16777215, itemCount);
   }

   public static void paintScreen(Graphics g) {
      if(renderLoading(g)) {
         return;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      drawBackground(g, -1);
      // Runs once per setState: screens 61 to 64 open dialogs 20 to 23, and any other screen opens
      // none.
      if(screenEntered == 0) {
         screenEntered = 1;
         if(currentScreen == 61) {
            showDialog(20, 0);
         } else if(currentScreen == 62) {
            showDialog(21, 0);
         } else if(currentScreen == 63) {
            showDialog(22, 0);
         } else if(currentScreen == 64) {
            showDialog(23, 0);
         }
      }

      renderDialog(g);
      // One-shot request: the flag is cleared before menu music starts, so it plays once.
      if(GameScreen.playMusicPending == 1) {
         GameScreen.playMusicPending = 0;
         GameScreen.setMusic(GameScreen.menuMusicId, 0);
      }

   }

   public static void handleKey(int key) {
      if(loadingDone == 1) {
         return;
      }

      // A key that differs from the held state while heldKeys and messageLength disagree only
      // flags an exit.
      if(heldKeys != messageLength && !KeyInput.isHeld(key)) {
         exitRequested = 1;
         return;
      }

      // Navigation keys reach the dialog only while canScroll is 1.
      if(KeyInput.isUp(key) && canScroll == 1) {
         dialog.move(-1);
         return;
      }

      if(KeyInput.isDown(key) && canScroll == 1) {
         dialog.move(1);
         return;
      }

      if(KeyInput.isSelect(key) && canScroll == 1) {
         dialog.select();
         return;
      }

      if(KeyInput.isBack(key) && canScroll == 1) {
         dialog.back();
         return;
      }

      // Any other key tears down the surfaces and goes back, rebuilding the 61 to 65 list with
      // currentScreen passed along.
      clearSurfaces();
      GameScreen.returnToPrevious();
      setLevel(new byte[]{(byte)-1, (byte)61, (byte)62, (byte)63, (byte)64, (byte)65, (byte)-1}, currentScreen);
      setScreen2(1);
   }

   private static void setState(int state) {
      currentScreen = state;
      // Clearing screenEntered makes the next paintScreen open this screen's dialog.
      screenEntered = 0;
   }

   private static void loadMusic() {
      // Both handles are kept in fields because releaseMusic must free exactly these tracks.
      firstMusicHandle = GameScreen.music.loadTrack("/sgam.mid");
      pendingSoundB = GameScreen.music.loadTrack("/shig.mid");
   }

   private static void releaseMusic() {
      GameScreen.music.releaseTrack(firstMusicHandle);
      GameScreen.music.releaseTrack(pendingSoundB);
   }
}
