/**
 * Runs part of a tile game whose world wraps horizontally. It tests collisions between the player,
 * a dragged piece, traps and up to 30 effect slots, and moves up to 20 climbing pieces through
 * tileMap each tick. It also keeps scores, positions the cursor and drives a modal text dialog.
 * All state lives in static fields shared by every method, so tileMap, effectTable, itemTable,
 * scores, dialog and overlay must be allocated before any method runs. X positions wrap every
 * COL_SIZE pixels across 16 columns of 26 pixels, and rows are 12 pixels tall.
 */
public final class Game
{

 /**
  * Phase value written on a fatal hit; checkPieceTap writes the same number as a literal 19, so
  * both must change together.
  */
 private static final int ENTITY_DYING = 19;

 /**
  * Wrap width: 16 columns of 26 pixels; X coordinates are reduced modulo this value and column
  * indexes modulo 16.
  */
 private static final int COL_SIZE = 416;

 /**
  * Body surface of the dialog; showDialog sets its text and bounds and handleKeyInput scrolls it.
  */
 private static GameData dialog;
 /**
  * Title surface placed above the dialog body.
  */
 private static GameData overlay;

 private static int screenWidth,screenHeight;

 /**
  * Body text last built by showDialog; option values it does not handle keep this text.
  */
 private static StringBuffer message;

 private static int gTick;

 private static int frameCount;

 private static int phase2;

 private static int difficulty = 0;

 private static int kills = 0;

 private static int healthPercent;

 /**
  * Stays -1 until showDialog is called with setSelected equal to 1, which stores the option shown.
  */
 private static int selectedIndex = -1;

 /**
  * Reset to 0 by showDialog; handleKeyInput acts on keys only once this equals messageLength.
  */
 private static int heldKeys;
 private static int messageLength;
 private static int lineCount;

 private static int exitRequested;
 private static int lives2;
 /**
  * 1 only when the body has more lines than fit, which enables the four scroll keys.
  */
 private static int canScroll;

 private static int menuOption;

 private static int animFrame3;

 private static int friction;

 private static int accelStep;

 /**
  * Nine counters: indexes 0 to 7 follow the score types of addScore, and index 8 is the running
  * total.
  */
 private static int[] scores;

 /**
  * Indexed [column][row]; 60+j and 80+j mark the head and trail of moving piece j, 9 is a drop
  * goal, and 0, 6 and 20 to 49 let a dragged piece pass.
  */
 private static int[][] tileMap;

 private static int boardOffsetY;

 private static int[][] enemyTable;

 private static int dropOffset;
 /**
  * 20 piece slots: [0] active, [1] motion state, [2] column, [3] row, [4] wait timer, [5] pixel
  * offset within a row, [7] stage tag, [8] rows climbed, [9] and [10] stop counts.
  */
 private static int[][] itemTable;

 private static int phase = 0;

 private static int cursorX;
 private static int playerY;

 private static int cursorCol;
 private static int cursorCol2;

 private static int jumpSpeed = 0;

 private static int enemyIndex;

 private static int actionStep;


 /**
  * -1 means nothing is dragged; pickUpPiece and checkDropTarget end a drag by restoring -1.
  */
 private static int dragIndex;
 /**
  * 0 makes checkDropTarget sample its column behind dragX; any other value samples ahead of it.
  */
 private static int dragDirection;
 private static int dragX;
 private static int targetY;

 /**
  * 30 slots: [0] active, [1] type indexing enemyWidths and enemyHeights, [2] and [3] centre X and
  * Y, [4] collidable flag, [13] set once the tap score has been paid.
  */
 private static int[][] effectTable;
 private static int effectActive;
 private static int bonusActive;
 private static int anchorX;
 private static int anchorY;

 //object width in pixels for every sprite chunk
 private static final int[] enemyWidths = {24, 24, 24, 24, 24, 40, 10, 0};

 //object height in pixels for every sprite chunk
 private static final int[] enemyHeights = {24, 32, 24, 24, 24, 40, 10, 0};

 //font id
 private static int fontId;

 private static int actionPressed;

 /**
  * When 1, checkTrapHit and checkPieceTap return at once, so the player is never hit.
  */
 private static byte cheatFlagB = 0;


    private static void checkTrapHit()
  {
    // Tests the player's fixed 14 by 28 box at screen centre, only while effectActive is 1 and
    // bonusActive is 3 or 4.
    if(cheatFlagB==1) return;
    if(effectActive!=1) return;
    if(bonusActive!=3&&bonusActive!=4) return;

    // On a 240 by 320 screen the player box spans left 113, right 127, top 146 and bottom 174.
    int playerLeft = (screenWidth-14) >> 1,
    playerRight = playerLeft + 14,
    playerTop = (screenHeight - 28) >> 1,
    playerBottom = playerTop + 28;

    int trapLeft,trapRight,trapTop,trapBottom;

    // Mode 3 puts a 29 by 18 box from anchorX-30 to anchorX-1, and mode 4 mirrors it from
    // anchorX+1 to anchorX+30; boardOffsetY shifts both vertically.
    if(bonusActive==3)
    {
      trapLeft = anchorX-36+6;
      trapRight = trapLeft+24+5;
      trapTop = anchorY+boardOffsetY-6-3;
      trapBottom = trapTop+12+6;
    }
    else
    {
      trapLeft = anchorX+36-6-24-5;
      trapRight = trapLeft+24+5;
      trapTop = anchorY+boardOffsetY-6-3;
      trapBottom = trapTop+12+6;
    }

    // Edges are inclusive, so boxes that only touch still count as a hit.
    if
    (
      playerRight>=trapLeft&&playerLeft<=trapRight&&
      playerBottom>=trapTop&&playerTop<=trapBottom
    )
    {

      // Clears state tied to the current phase before phase is overwritten with the dying value.
      if(phase==9) enemyTable[enemyIndex][3] = 0;
      else if(phase==11) dropOffset = 0;

      phase = ENTITY_DYING;

      // checkPieceTap runs the same assignments and calls in the same order, so both kinds of hit
      // leave identical state.
      jumpSpeed = 2;
      actionStep = 0;

      setStage(7);
      setPhase(0);
    }
  }

  private static void pickUpPiece()
  {

    // Lets the dragged piece hit the first collidable effect slot it overlaps.
    if(dragIndex==-1) return;

    // The drag box is 10 by 8 pixels around dragX and targetY. Adding 208 before the modulo keeps
    // the remainder non-negative and matches the shift applied to slot boxes; dragX 3 gives left
    // 206 and right 216.
    int dragLeft = ((dragX-5)+208)%COL_SIZE,
    dragRight = dragLeft+5+5,
    dragTop = targetY-4,
    dragBottom = dragTop+4+4;

    for(int i=0;i<30;++i)
    {
      if(effectTable[i][0]!=1) continue;
      if(effectTable[i][4]!=1) continue;
      // Types 5, 6 and 7 never collide; type 7 also has zero size in the tables.
      if(effectTable[i][1]==5||effectTable[i][1]==6||effectTable[i][1]==7) continue;
      // The slot box is centred on [2] and [3] using the per-type size; a type 0 slot at X 100
      // starts at (100-12+208)%416 = 296 and is 24 wide.
      int istX = ((effectTable[i][2]-(enemyWidths[effectTable[i][1]]>>1))+208)%COL_SIZE,
       istW = enemyWidths[effectTable[i][1]],
       istY = effectTable[i][3]-(enemyHeights[effectTable[i][1]]>>1),
       istH = enemyHeights[effectTable[i][1]];

      if
      (
        dragRight>=istX&&dragLeft<=istX+istW&&
        dragBottom>=istY&&dragTop<=istY+istH
      )
      {

        // Only the first overlapping slot is affected, because the drag ends here and the method
        // returns.
        dragIndex = -1;

        switch(effectTable[i][1])
        {
          // Type 0 moves [7] from 0 to 2 or from 1 to 3 and restarts [9]; other values of [7] stay
          // as they are.
          case 0:
          if(effectTable[i][7]==0) effectTable[i][7] = 2;
          else if(effectTable[i][7]==1) effectTable[i][7] = 3;
          effectTable[i][9] = 0;
          break;

          default:
          // The slot becomes type 5, which these loops skip, so it cannot be hit twice.
          effectTable[i][1] = 5;
          effectTable[i][11] = 0;
          break;
        }

        return;
      }
    }
  }

  //verifies if target field is valid for dropped object
  private static void checkDropTarget()
  {
    if(dragIndex==-1) return;

    // The column is sampled 12 pixels behind or ahead of dragX. Adding COL_SIZE keeps the division
    // non-negative, and the extra 16 columns vanish in %16. dragX 100 gives column 4 either way:
    // (88+416)/26+1 = 20 and 20%16 = 4, or 112/26 = 4.
    int col = (dragDirection==0)?(((dragX-13-5+6)+COL_SIZE)/26+1)%16:((dragX+13+5-6)/26)%16,row = targetY/12;

    // A goal tile 9 is consumed, ends the drag and adds 50 to scores[3] and to the total.
    if(tileMap[col][row]==9)
    {
      tileMap[col][row] = 0;

      dragIndex = -1;

      addScore(3, 1);

      return;
    }
    // Any code other than 0, 6 or 20 to 49 blocks the piece and ends the drag without scoring;
    // passable codes fall through to the next sample.
    if
    (
      tileMap[col][row]!=0&&
      tileMap[col][row]!=6&&
      (tileMap[col][row]<20||tileMap[col][row]>=50)
    )
    {
      dragIndex = -1;

      return;
    }

    // Second sample, 4 pixels below the first.
    row = (targetY+4)/12;

    if(tileMap[col][row]==9)
    {
      tileMap[col][row] = 0;

      dragIndex = -1;

      addScore(3, 1);

      return;
    }
    if
    (
      tileMap[col][row]!=0&&
      tileMap[col][row]!=6&&
      (tileMap[col][row]<20||tileMap[col][row]>=50)
    )
    {
      dragIndex = -1;

      return;
    }

    // Third sample, 4 pixels above; if all three samples pass, the drag continues.
    row = (targetY-4)/12;

    if(tileMap[col][row]==9)
    {
      tileMap[col][row] = 0;

      dragIndex = -1;
      addScore(3, 1);

      return;
    }
    if
    (
      tileMap[col][row]!=0&&
      tileMap[col][row]!=6&&
      (tileMap[col][row]<20||tileMap[col][row]>=50)
    )
    {
      dragIndex = -1;

      return;
    }
  }

  private static void checkPieceTap()
  {
    if(cheatFlagB==1) return;

    // The player box is 14 by 28 around cursorX and playerY, shifted like the slot boxes; cursorX
    // 0 and playerY 50 give left 201, right 215, top 36 and bottom 64.
    int playerLeft = ((cursorX-7)+208)%COL_SIZE,
    playerRight = playerLeft+7+7,
    playerTop = playerY-14,
    playerBottom = playerTop+14+14;

    for (int i = 0; i < 30; ++i)
    {
      if (effectTable[i][0]!=1) continue;
      if (effectTable[i][4]!=1) continue;
      if (effectTable[i][1]==5||effectTable[i][1]==6||effectTable[i][1]==7) continue;
      int bonusLeft = ((effectTable[i][2]-(enemyWidths[effectTable[i][1]]>>1))+208)%COL_SIZE,
      bonusW = enemyWidths[effectTable[i][1]],
      bonusTop = effectTable[i][3]-(enemyHeights[effectTable[i][1]]>>1),
      bonusH = enemyHeights[effectTable[i][1]];

      if
      (
        playerRight>=bonusLeft&&playerLeft<=bonusLeft+bonusW&&
        playerBottom>=bonusTop&&playerTop<=bonusTop+bonusH
      )
      {

        // Same dying sequence as checkTrapHit, triggered by touching any collidable slot.
        if(phase==9) enemyTable[enemyIndex][3] = 0;
        else if(phase==11) dropOffset = 0;

        phase = 19;

        jumpSpeed = 2;
        actionStep = 0;
        setStage(7);
        setPhase(0);

        // [13] latches, so each slot pays its 30 points to scores[1] only once, however often it
        // is touched.
        if(effectTable[i][13]==0)
        {
          effectTable[i][13] = 1;

          addScore(1, 1);
        }

        return;
      }
    }
  }

  private static void updateMovingPieces()
  {
    // Advances each active piece one tick: state 1 climbs, 2 and 3 descend, 4 waits and 0 is idle.
    for (int j = 0; j < 20; ++j)
    {
      if (itemTable[j][0]!=1) continue;
      if (itemTable[j][1]==1)
      {
        int x1 = itemTable[j][2];
        int y1 = itemTable[j][3];

        // Climbing stops when [8] reaches [9] with [7] still 0, or when it reaches [10]; either
        // way the piece waits 30 ticks in state 4, with [7] tagged 1 or 2.
        if (itemTable[j][8]==itemTable[j][9]&&itemTable[j][7]==0)
        {
          itemTable[j][4] = 30;
          itemTable[j][1] = 4;
          itemTable[j][7] = 1;
        }
        else if (itemTable[j][8]==itemTable[j][10])
        {
          itemTable[j][4] = 30;
          itemTable[j][1] = 4;
          itemTable[j][7] = 2;
        }
        else
        {
          // For y1 of 1 or more this is y1-1, the row above; at row 0, -3/12 truncates to 0.
          int newY = (y1*12-3)/12;
          // The offset falls 3 pixels per tick, so a 12 pixel row takes 4 ticks before the cell
          // change is committed.
          itemTable[j][5] -= 3;
          if (itemTable[j][5]<=-12)
          {
            itemTable[j][8]++;
            itemTable[j][3] = newY;
            itemTable[j][5] = 0;
            // The old cell keeps 80+j as a trail and the new cell gets 60+j; with j below 20 these
            // stay within 80 to 99 and 60 to 79, the range findNearbyTarget matches.
            tileMap[x1][y1] = 80+j;
            tileMap[x1][newY] = 60+j;
          }
        }
      }
      else
      {
        if (itemTable[j][1]==2)
        {
          int x1 = itemTable[j][2];
          int y1 = itemTable[j][3];

          // Descent pauses when [8] returns to [9] with [7] at 2, or ends in the idle state once
          // [8] reaches 0.
          if (itemTable[j][8]==itemTable[j][9]&&itemTable[j][7]==2)
          {
            itemTable[j][4] = 30;
            itemTable[j][1] = 4;
            itemTable[j][7] = 1;
          }
          else if (itemTable[j][8]==0)
          {
            itemTable[j][1] = 0;
            itemTable[j][7] = 0;
          }
          else
          {
            // This equals y1+1; for example, y1 4 gives (60+3)/12 = 5.
            int newY = ((y1+1)*12+3)/12;
            itemTable[j][5] += 3;
            if (itemTable[j][5]>=12)
            {
              itemTable[j][8]--;
              itemTable[j][3] = newY;
              itemTable[j][5] = 0;
              // Descending clears the trail cell it leaves to 0.
              tileMap[x1][y1] = 0;
              tileMap[x1][newY] = 60+j;
            }
          }
        }
        else if (itemTable[j][1]==3)
        {
          int x1 = itemTable[j][2];
          int y1 = itemTable[j][3];

          if (itemTable[j][8]==0)
          {
            itemTable[j][1] = 0;
            itemTable[j][7] = 0;
          }
          else
          {
            // State 3 drops a full row every tick with no pixel offset, clearing each cell it
            // leaves, until [8] is 0.
            int newY = (y1+1);
            itemTable[j][5] = 0;
            itemTable[j][8]--;
            itemTable[j][3] = newY;
            itemTable[j][5] = 0;
            tileMap[x1][y1] = 0;
            tileMap[x1][newY] = 60+j;
          }
        }
        else if (itemTable[j][1]==4)
        {
          // The timer starts at 30 and is decremented once per tick, so on the 31st tick the piece
          // switches to fast descent, state 3, tagged 3.
          if (itemTable[j][4]<=0)
          {
            itemTable[j][1] = 3;
            itemTable[j][7] = 3;
          }
          else itemTable[j][4]--;
        }
      }
    }
  }

  private static void handleKeyInput(int keycode)
  {
    // showDialog sets heldKeys to 0 and messageLength to the text length, so until the two match a
    // key only sets exitRequested and friction; with empty text they match at once.
    if(heldKeys!=messageLength)
    {
      exitRequested = 1;
      friction = 1;
      return;
    }

    // Scroll keys are ignored while canScroll is 0, but select is always accepted.
    if(KeyInput.isUp(keycode)&&canScroll==1)
    {
      dialog.scrollLines(-1);
    }
    else if(KeyInput.isDown(keycode)&&canScroll==1)
    {
      dialog.scrollLines(1);
    }
    else if(KeyInput.isLeft(keycode)&&canScroll==1)
    {
      dialog.pageUp();
    }
    else if(KeyInput.isRight(keycode)&&canScroll==1)
    {
      dialog.pageDown();
    }
    else if(KeyInput.isSelect(keycode)) actionPressed = 1;
  }

  //sets up the dialog window with its title and text
  private static void showDialog(int option, int setSelected)
  {
    Draw.setFont(fontId);
    // Both surfaces are cleared first, so option -1 returns with both left empty.
    clearSurfaces();

    if(setSelected==1) selectedIndex = option;

    // Options 0 to 5, 10 and 11 share one title key with different bodies; 12 shows the score
    // table and 20 to 23 are help pages.
    if(option==0)
    {
      overlay.setText(Localizer.getString("meh"));
      message = new StringBuffer(Localizer.getString("me0"));
    }

    else if(option==1)
    {
      overlay.setText(Localizer.getString("meh"));
      message = new StringBuffer(Localizer.getString("me1"));
    }

    else if(option==2)
    {
      overlay.setText(Localizer.getString("meh"));
      message = new StringBuffer(Localizer.getString("me2"));
    }

    else if(option==3)
    {
      overlay.setText(Localizer.getString("meh"));
      message = new StringBuffer(Localizer.getString("me3"));
    }

    else if(option==4)
    {
      overlay.setText(Localizer.getString("meh"));
      message = new StringBuffer(Localizer.getString("me4"));
    }

    else if(option==5)
    {
      overlay.setText(Localizer.getString("meh"));
      message = new StringBuffer(Localizer.getString("me5"));
    }

    else if(option==10)
    {
      overlay.setText(Localizer.getString("meh"));
      message = new StringBuffer(Localizer.getString("mew"));
    }

    else if(option==11)
    {
      overlay.setText(Localizer.getString("meh"));
      message = new StringBuffer(Localizer.getString("mel"));
    }

    else if(option==12)
    {
      overlay.setText(Localizer.getString("gsh"));
      // Lists scores[0] to scores[7] one per line, then the total scores[8] after a blank line.
      message = new StringBuffer(Localizer.getString("gs0")+": "+scores[0]+"\n"+Localizer.getString("gs1")+": "+scores[1]+"\n"+Localizer.getString("gs2")+": "+scores[2]+"\n"+Localizer.getString("gs3")+": "+scores[3]+"\n"+Localizer.getString("gs4")+": "+scores[4]+"\n"+Localizer.getString("gs5")+": "+scores[5]+"\n"+Localizer.getString("gs6")+": "+scores[6]+"\n"+Localizer.getString("gs7")+": "+scores[7]+"\n\n"+Localizer.getString("gs8")+": "+scores[8]);
    }

    else if(option==20)
    {
      overlay.setText(Localizer.getString("mhi"));
      message = new StringBuffer(Localizer.getString("hin"));
    }

    else if(option==21)
    {
      overlay.setText(Localizer.getString("mhr"));
      message = new StringBuffer(Localizer.getString("hru"));
    }

    else if(option==22)
    {
      overlay.setText(Localizer.getString("mhc"));
      message = new StringBuffer(Localizer.getString("hco"));
    }

    else if(option==23)
    {
      overlay.setText(Localizer.getString("mha"));
      // This body is a fixed string rather than a localizer key, so it reads the same in every
      // language.
      message = new StringBuffer("SAMPLE STUDIO\n\nGame Developer:\n* Tomas Vell\n\nGame Designer:\n* Pavel Orn\n\nArt:\n* Jan Kordas\n* Marek Lind\n\nLevel Designer:\n* Lars Ebbe\n* Pavel Orn\n\nCreative Director:\n* Noah Pell\n\nProject Manager:\n* Greta Sollen\n\nProducer:\n* Igor Tamm\n\nQA Manager:\n* Felix Brandt\n\nQA Testers:\n* Mateo Ruiz Vega\n* Hugo Marr\n* Rolf Dunker\n* Lena Harms\n* Paul Brandt\n* Uwe Kramm\n* Wiktor Sadek\n* Emil Borek\n* Ewa Rosik\n* Kamil Dudek\n* Lars Ebbe\n* Leon Tran-Moor\n* Aram Sarkis\n\nMusic Composer:\n* Olaf Reiner\n\nDeployment:\n* Jonas Feld\n* Nils Hagen\n* Timo Verhoef\n\nDirector of Production:\n* Kurt Menzel\n\nSpecial Thanks:\n* Arno Pietsch\n* Jens Wolter\n* Otto Kramm\n* Sofia Lenz\n* Malte Vogt\n* Rainer Moll\n* Erik Sauer\n* Ilona Farkas\n* Gerd Rohde\n* Claire Benning\n* Owen Reed\n* Dieter Kalb\n\nContact us at\nwww.studio.example\n\n\u00a9 2008, Sample Media Corp. Developed and Published by Sample Studio. Sample Studio, Example Leisure and their respective logos are trademarks of Sample Media Corp. All rights reserved.\n\nv1.2.4");
    }

    else if(option==-1) return;

    // The dialog is 160 by 180 and centred; on a 240 by 320 screen its corner lands at (40,70).
    int dialogWidth = 160;
    int dialogHeight = 180;

    int dialogCol = (screenWidth - dialogWidth)>>1;
    int dialogRow = (screenHeight - dialogHeight)>>1;

    int sectionStart = 50;
    int sectionEnd = 40;
    int wrapHeight = 130;
    int textMargin = 6;

    // On that screen the title coordinates come to 42, 122, 198, 152: a strip 50 pixels down with
    // 2 pixel insets.
    overlay.setBounds
    (
      dialogCol + 2,
      dialogRow + sectionStart + 2,
      dialogCol + dialogWidth - 2,
      dialogRow + sectionStart + sectionEnd-1 - 7,
      0
    );

    overlay.layoutText();

    dialog.setText(message.toString());

    // The body starts just below the title strip with a 6 pixel margin, giving 46, 159, 188, 238
    // on a 240 by 320 screen.
    dialog.setBounds
    (
      dialogCol + textMargin,
      dialogRow + sectionStart + sectionEnd - 1,
      dialogCol + dialogWidth - textMargin*2,
      dialogRow + sectionStart + wrapHeight - textMargin*2,
      0
    );

    heldKeys = 0;

    // Length and line count are read only after both setText and setBounds have run.
    messageLength = message.length();
    lineCount = dialog.totalLines;

    exitRequested = 0;

    lives2 = 0;

    // canScroll becomes 1 only when totalLines exceeds visibleLines.
    if(dialog.totalLines<=dialog.visibleLines)
    {
      canScroll = 0;
      return;
    }
    else canScroll = 1;
  }

  private static void clearSurfaces()
  {
    overlay.clear();
    dialog.clear();
  }

  private static void setScreen(int screen)
  {
    // Records the screen and restarts animFrame3 before any per-screen setup; 0 and unlisted
    // values do nothing more.
    menuOption = screen;
    animFrame3 = 0;

    if(screen==0) return;

    else if(screen==1) showMessage(10, 120, 0);

    else if(screen==2)
    {
      clearScreen();
    }

    else if(screen==3)
    {
      accelStep = -234;
    }

    else if(screen==5)
    {
      // Screen 5 resets friction and opens dialog option 0, storing it as selectedIndex.
      friction = 0;
      showDialog(0, 1);
    }
    else if(screen==9) animFrame3 = 51;
  }

  //modify game score
  private static void addScore(int type, int score)
  {
    // Adds score times a per-type weight to scores[type] and the same amount to scores[8]. Types 0
    // to 7 weigh 20, 30, 50, 50, 30, 1, 10000 and 1000, and other types are ignored; addScore(3,
    // 1) adds 50 to both.
    switch (type)
    {
      case 0:
      scores[0] += 20*score;
      scores[8] += 20*score;
      break;
      case 1:
      scores[1] += 30*score;
      scores[8] += 30*score;
      break;
      case 2:
      scores[2] += 50*score;
      scores[8] += 50*score;
      break;
      case 3:
      scores[3] += 50*score;
      scores[8] += 50*score;
      break;
      case 4:
      scores[4] += 30*score;
      scores[8] += 30*score;
      break;
      case 5:
      scores[5] += 1*score;
      scores[8] += 1*score;
      break;
      case 6:
      scores[6] += 10000*score;
      scores[8] += 10000*score;
      break;
      case 7:
      scores[7] += 1000*score;
      scores[8] += 1000*score;
      break;
    }
  }

  private static void moveX(int xDist)
  {
    // Adding COL_SIZE keeps the result in 0 to 415 for steps no lower than -416. Column c covers X
    // from 26c-13 to 26c+12, so X 410 gives 423/26 = 16, which wraps to column 0.
    cursorX = (cursorX+xDist+COL_SIZE)%COL_SIZE;
    cursorCol = ((cursorX+13)/26)%16;
  }

  //change level entity's Y coordinate
  private static void moveY(int yDist)
  {
    playerY += yDist;
    // cursorCol2 is the row of the box's lower edge, 14 pixels below playerY; playerY 30 gives
    // 44/12 = 3.
    cursorCol2 = (playerY+14)/12;
  }

  //set level entity X coord
  private static void setX(int xPos)
  {
    // Same wrap and column rounding as moveX, but from an absolute position.
    cursorX = (xPos+COL_SIZE)%COL_SIZE;
    cursorCol = ((cursorX+13)/26)%16;
  }

  //set level entity Y coord
  private static void setY(int yPos)
  {
    playerY = yPos;
    // Same row rule as moveY; playerY 0 gives row 1.
    cursorCol2 = (playerY+14)/12;
  }

  //snaps the X coord to the neighbouring column when it holds a matching tile
  private static int findNearbyTarget()
  {
    // Checks the column after the one holding cursorX-19, at the player's row and at 10 pixels
    // above and below. Codes 2, 3, 4, 11, 12 or 100 to 119 win first, then moving-piece cells 60
    // to 99, then codes 8 or 9. If nothing matches it returns 0 and cursorX is unchanged; cursorX
    // 100 gives (81+416)/26+1 = 20, which is column 4.
    if
    (
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][playerY/12]==2||
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][playerY/12]==4||
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][playerY/12]==11||
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][playerY/12]==12||
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][playerY/12]==3||
      (tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][playerY/12]>=100&&
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][playerY/12]<120)
    )
    {
      // Snaps to 26 times the column plus 19, which is 123 for column 4, and returns 1; setX also
      // updates cursorCol.
      setX((((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16*26+7-1+13);
      return 1;
    }
    else if
    (
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY - 10)/12]==2||
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY - 10)/12]==4||
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY - 10)/12]==11||
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY - 10)/12]==12||
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY - 10)/12]==3||
      (tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY - 10)/12]>=100&&
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY - 10)/12]<120)
    )
    {
      setX((((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16*26+7-1+13);
      return 1;
    }
    else if
    (
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY + 10)/12]==2||
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY + 10)/12]==4||
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY + 10)/12]==11||
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY + 10)/12]==12||
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY + 10)/12]==3||
      (tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY + 10)/12]>=100&&
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY + 10)/12]<120)
    )
    {
      setX((((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16*26+7-1+13);
      return 1;
    }
    else if
    (
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][playerY/12]>=60&&
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][playerY/12]<100
    )
    {
      // Moving-piece cells are checked only when no fixed code matched in any of the three rows.
      setX((((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16*26+7-1+13);
      return 1;
    }
    else if
    (
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY - 10)/12]>=60&&
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY - 10)/12]<100
    )
    {
      setX((((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16*26+7-1+13);
      return 1;
    }
    else if
    (
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY + 10)/12]>=60&&
      tileMap[(((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16][(playerY + 10)/12]<100
    )
    {
      setX((((((cursorX - 13 - 7)+1)+COL_SIZE)/26)+1)%16*26+7-1+13);
      return 1;
    }
    else if
    (
      tileMap[(((((cursorX - 13 - 7)+6)+COL_SIZE)/26)+1)%16][playerY/12]==8||
      tileMap[(((((cursorX - 13 - 7)+6)+COL_SIZE)/26)+1)%16][playerY/12]==9
    )
    {
      // Codes 8 and 9 use a column found from cursorX-14 and snap to 26c+14; cursorX 100 gives
      // column 4 and X 118.
      setX((((((cursorX - 13 - 7)+6)+COL_SIZE)/26)+1)%16*26+7-6+13);
      return 1;
    }
    else if
    (
      tileMap[(((((cursorX - 13 - 7)+6)+COL_SIZE)/26)+1)%16][(playerY - 10)/12]==8||
      tileMap[(((((cursorX - 13 - 7)+6)+COL_SIZE)/26)+1)%16][(playerY - 10)/12]==9
    )
    {
      setX((((((cursorX - 13 - 7)+6)+COL_SIZE)/26)+1)%16*26+7-6+13);
      return 1;
    }
    else if
    (
      tileMap[(((((cursorX - 13 - 7)+6)+COL_SIZE)/26)+1)%16][(playerY + 10)/12]==8||
      tileMap[(((((cursorX - 13 - 7)+6)+COL_SIZE)/26)+1)%16][(playerY + 10)/12]==9
    )
    {
      setX((((((cursorX - 13 - 7)+6)+COL_SIZE)/26)+1)%16*26+7-6+13);
      return 1;
    }
    else return 0;
  }

}
