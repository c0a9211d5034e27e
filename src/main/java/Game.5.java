/*
 * Draws one game screen from shared static state: a dialog box that types out a message, a
 * parallax background, a board of columns and wall strips, and a front band. renderDialog rebuilds
 * its text from a prefix of message on every frame it runs. The other renderers derive all
 * horizontal scrolling from cursorX and all vertical placement from boardOffsetY, laneCount and
 * halfHeight. renderWorld draws in a fixed depth order: columns behind, walls and faces, columns
 * in front, leftover effects, target, player, then effects of type 7. Shared per-frame flags
 * ensure each effect and the target is drawn at most once across those passes.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

	/**
	 * Text shown in the dialog box; renderDialog clears and refills it with the revealed part of
	 * message, plus padding lines.
	 */
	private static GameData dialog;
	private static GameData overlay;
	
	private static Random random = new Random();
	private static int screenWidth;
	private static int screenHeight;
	private static StringBuffer message;
	private static int gTick;
	private static int difficulty;
	/**
	 * Number of characters of message already revealed; renderDialog keeps it between its current
	 * value and messageLength.
	 */
	private static int heldKeys;
	private static int messageLength;
	private static int lineCount;
	/**
	 * When 1, the next renderDialog reveals the whole message at once, restores the scroll saved
	 * in lives2, and then resets this to 0.
	 */
	private static int exitRequested;
	/**
	 * Scroll position computed by the last typing step of renderDialog, reused when the text is
	 * revealed all at once.
	 */
	private static int lives2;
	private static int canScroll;
	
	private static int laneCount;
	/**
	 * Indexed as tileMap[column][row], with rows 12 px tall; values 20..49 index enemyTable at
	 * value-20, and value 6 uses dropOffset instead.
	 */
	private static int[][] tileMap;
	private static int visibleCount;
	private static int boardOffsetY;
	/**
	 * Per-column data: [1] is the x offset from screen centre, [3] a depth whose sign picks the
	 * drawing pass, and [4] is passed to drawTile.
	 */
	private final static int[][] columnData = new int[16][5];
	/**
	 * Column indices in drawing order; only the first visibleCount entries are read.
	 */
	private static int[] rowCounts;
	private static int[][] enemyTable;
	private static int dropOffset;
	private static int phase;
	private static int cursorX;
	private static int playerY;
	private static int cursorCol2;
	private static int armorValue;
	private static int actionStep;
	private static int dragIndex;
	private static int targetY;
	private static int dayPhase;
	private static int nightPhase;
	private static int targetVisible;
	/**
	 * 30 effect slots: [0]==1 and [4]==1 make a slot drawable, [1] is its type, [3] its y, [5] its
	 * x offset from centre, [6] its depth; [7] and [11] are passed through.
	 */
	private static int[][] effectTable;
	private static int effectActive;
	private static int bonusActive;
	private static int anchorX;
	private static int anchorY;
	private static int animFrame;
	private static int animStep2;
	private static int iconState;
	private static int sweepPosition;
	private static int sweepOffset;
	private static Sprite meterBarSprite;
	private static Sprite barSprite;
	private static Image iconImage;
	private static Image altIconImage;
	private static Image markerImage;
	
	private static int halfHeight;

	private static int cellCountX;
	private static int cellCountY;
	private static int bandCountA;
	private static int bandCountB;
	private static int bandCountC;
	private static int bandCountD;
	private static int bandCountE;
	/**
	 * Three rows chosen by difficulty%3; each row holds the fill colours for the bands beneath the
	 * three parallax layers, back to front.
	 */
	private static final int[][] colorPalette = {{9275545,13926248,9583404}, {15652845,10587813,11757742}, {1204889,1934793,7327718}};
	private static Sprite backSprite;
	private static Image[] bandImages;
	private static Image backdropImage;
	private static Sprite[] tileSprites;
	private static Image[] tileImages;
	private static Sprite[] cursorSprites;
	private static Image cursorImage;
	private static Sprite markerSprite;

	private static int charge;
	private static int animCounter;

	private static int fontId;
	
	// Draws the dialog box: its frame, the animated header and the text being typed out.
	private static void renderDialog(Graphics g){
		Draw.setFont(fontId);
		// The box is 160 by 180 px, centred; for a 240 by 320 screen this gives left 40 and top
		// 70.
		int dialogLeft = (screenWidth - 160)>>1;
		int dialogTop = (screenHeight - 180)>>1;
		// Text is only rebuilt while typing or on a skip request; once fully shown, dialog keeps
		// its last content.
		if(heldKeys < messageLength || exitRequested == 1){
			if(exitRequested == 1){
				heldKeys = messageLength;
			}else{
				// One more character is revealed per frame.
				heldKeys++;
				if(heldKeys > messageLength){
					heldKeys = messageLength;
				}
			}
			dialog.clear();
			dialog.append(message.toString().substring(0, heldKeys));
			dialog.setBounds(dialogLeft+6,dialogTop+50+40-1, dialogLeft+160-12,dialogTop+50+130-12, 0);
			// scrollLines is taken before padding, so the padding lines never change where the
			// text scrolls; with 9 lines and 6 visible it is 3.
			int scrollLines = 0;
			if(dialog.totalLines > dialog.visibleLines){
				scrollLines = dialog.totalLines-dialog.visibleLines;
			}
			// Pads with empty lines up to lineCount; no padding is added when the text already has
			// that many lines.
			for(int line = 0;line < lineCount - dialog.totalLines;line++){
				dialog.append("\n");// pad so the text fills the box
			}
			// Bounds are set again so the layout takes in the added padding lines.
			dialog.setBounds(dialogLeft+6,dialogTop+50+40-1, dialogLeft+160-12,dialogTop+50+130-12, 0);
			if(exitRequested == 1){
				dialog.setScroll(lives2);
				exitRequested = 0;
			}else{
				lives2 = scrollLines;
				dialog.setScroll(scrollLines);
			}
		}
		// While typing, the marker steps every second frame through 0..6, iconState is random, the
		// first bar set cycles 0..64, and the second set is parked at -65, where it is not drawn.
		if(heldKeys < messageLength){
			if(animFrame % 2 == 0){
				animStep2 = (animStep2+1) % 7;
			}
			animFrame++;
			iconState = Math.abs(random.nextInt())%5;
			sweepPosition = (sweepPosition+1) % 65;
			sweepOffset = -65; // held back while the text is still being typed
		}else{
			// When finished, 7 hides the marker and iconState 1 shows only altIconImage; the first
			// bar set slides out to 130, while the second loops through 0..64.
			animStep2 = 7;
			iconState = 1;
			if(sweepPosition < 130){
				sweepPosition++;
			}
			sweepOffset = sweepOffset+1;
			if(sweepOffset >= 65){
				sweepOffset -= 65;
			}
		}
		// Frames 0..4 stack the header rows 10 px apart, ending 50 px below the top.
		for(int j2 = 0;j2 < 5;j2++){
			meterBarSprite.setFrame(0+j2);
			meterBarSprite.setPosition(dialogLeft,dialogTop+10*j2);
			meterBarSprite.paint(g);
		}
		// Body rows follow at 10 px steps: frame 5 for three rows, frame 6 at +80, frame 5 for
		// eight rows, and frame 7 as the last row at +170.
		for(int j2 = 0;j2 < 3;j2++){
			meterBarSprite.setFrame(5);
			meterBarSprite.setPosition(dialogLeft,dialogTop+50+j2*10);
			meterBarSprite.paint(g);
		}
		meterBarSprite.setFrame(6);
		meterBarSprite.setPosition(dialogLeft,dialogTop+50+30);
		meterBarSprite.paint(g);
		for(int j2 = 0;j2 < 8;j2++){
			meterBarSprite.setFrame(5);
			meterBarSprite.setPosition(dialogLeft,dialogTop+50+(j2+4)*10);
			meterBarSprite.paint(g);
		}
		meterBarSprite.setFrame(7);
		meterBarSprite.setPosition(dialogLeft,dialogTop+50+120);
		meterBarSprite.paint(g);
		// Marker moves 12 px per step from x +47.
		if(animStep2 < 7){
			Draw.drawImage(g,markerImage,dialogLeft+47+animStep2*12,dialogTop+7,20);
		}
		// The two icons are exclusive: iconImage only when iconState is 0.
		if(iconState != 0){
			Draw.drawImage(g,altIconImage,dialogLeft+14,dialogTop+25,20);
		}
		if(iconState == 0){
			Draw.drawImage(g,iconImage,dialogLeft+41,dialogTop+22,20);
		}
		
		// Scrolling bars in the header strip
		g.setClip(dialogLeft+69,dialogTop+30, 65,13);
		// Each bar set is painted twice, 65 px apart, so the 65 px clip window stays covered as
		// the position wraps.
		if(sweepPosition < 130){
			barSprite.setFrame(0);
			barSprite.setPosition(dialogLeft+69-65+sweepPosition,dialogTop+30);
			barSprite.paint(g);
			barSprite.setPosition(dialogLeft+69+sweepPosition,dialogTop+30);
			barSprite.paint(g);
		}
		if(sweepOffset > -65){
			barSprite.setFrame(1);
			barSprite.setPosition(dialogLeft+69-65+sweepOffset,dialogTop+30);
			barSprite.paint(g);
			barSprite.setPosition(dialogLeft+69+sweepOffset,dialogTop+30);
			barSprite.paint(g);
		}
		// Full clip is restored before the overlay and text.
		g.setClip(0, 0, screenWidth,screenHeight);
		// While typing, the overlay blinks: it is shown for 15 of every 20 revealed characters,
		// and always once the text is complete.
		if(heldKeys == messageLength || heldKeys/1 % 20 < 15){
			overlay.paint(g, true, false);
		}
		Draw.setColor(g,15700153);
		dialog.paint(g,false, canScroll != 0);// Text
	}

	
	// Draws the scrolling background in layers, from back to front.
	private static void renderBackground(Graphics g){
		// Each layer shifts by cursorX times its factor over 416, modulo its tile width; for
		// cursorX 104 this layer shifts 29 px and Layer2 shifts 72%58 = 14 px.
		int Layer5Seed = ((cursorX*58*2)/416)%58;// horizontal shift in pixels
		int Layer5Top = halfHeight;
		int Layer4Seed = ((cursorX*58*3)/416)%58;
		// Layers rise as laneCount-cursorCol2 falls, by up to 16, 60 and 120 px; at 240 this
		// layer's top is 6+halfHeight, and at 0 it is -10+halfHeight.
		int Layer4Top = -10+ 16 -((240-laneCount+cursorCol2)*16)/240+halfHeight;
		int Layer3Seed = ((cursorX*58*4)/416)%58;
		int Layer3Top = -11 + 60 -((240-laneCount+cursorCol2)*60)/240+halfHeight;
		int Layer2Seed = ((cursorX*58*5)/416)%58;
		int Layer2Top = -21 + 120 -((240-laneCount+cursorCol2)*120)/240+halfHeight;
		int Layer1Seed = ((cursorX*88*7)/416)%88;
		// The nearest band follows the board bottom: laneCount rows of 12 px below boardOffsetY,
		// less 34.
		int Layer1Top = laneCount*12+boardOffsetY-34;
		
		Draw.setColor(g,5285606);
		// Each fill starts a fixed depth below one band's top and ends the same depth below the
		// next; the last fill runs to the screen bottom.
		Draw.fillRect(g,0,Layer5Top,screenWidth,Layer4Top+20-Layer5Top);
		// Layers drawn via rectangles
		Draw.setColor(g,colorPalette[difficulty%3][0]);
		Draw.fillRect(g,0,Layer4Top+20,screenWidth,-Layer4Top-20+Layer3Top+22);
		Draw.setColor(g,colorPalette[difficulty%3][1]);
		Draw.fillRect(g,0,Layer3Top+22,screenWidth,-Layer3Top-22+Layer2Top+42);
		Draw.setColor(g,colorPalette[difficulty%3][2]);
		Draw.fillRect(g,0,Layer2Top+42,screenWidth,-Layer2Top-42+screenHeight);
		// Tiling loops start at -1, so the tile left of the shifted origin covers the left edge;
		// the back sprites use frame 1 just above halfHeight and stack frame 0 upward 76 px apart.
		for(int backx = -1;backx < cellCountX;backx++){
			backSprite.setFrame(1);
			backSprite.setPosition(Layer5Seed+backx*58, -76+halfHeight);
			backSprite.paint(g);
			for(int backy = 1;backy < cellCountY;backy++){
				backSprite.setFrame(0);
				backSprite.setPosition(Layer5Seed+backx*58, halfHeight-(backy+1)*76);
				backSprite.paint(g);
			}
		}
		
		for(int Layer4x = -1;Layer4x < bandCountA;Layer4x++){
			Draw.drawImage(g,bandImages[0],Layer4Seed+Layer4x*58,Layer4Top,20);
		}
		for(int Layer3x = -1;Layer3x < bandCountB;Layer3x++){
			Draw.drawImage(g,bandImages[1],Layer3Seed+Layer3x*58,Layer3Top,20);
		}
		for(int Layer2x = -1;Layer2x < bandCountC;Layer2x++){
			Draw.drawImage(g,bandImages[2],Layer2Seed+Layer2x*58,Layer2Top,20);
		}
		// The nearest band is skipped when it starts below the screen.
		if(Layer1Top < screenHeight){
			for(int Layer1x = -1;Layer1x < bandCountD;Layer1x++){
				Draw.drawImage(g,bandImages[3],Layer1Seed+Layer1x*88,Layer1Top,20);
			}
		}
	}

	
	// Draws the front band of the background, which goes over the board.
	private static void renderOverlay(Graphics g){
		// Unlike Layer1 in renderBackground, this shift is 88 minus the scaled value, with factor
		// 10, so it runs the other way; for cursorX 104 it is 88-44 = 44.
		int Layer1Seed = 88-((cursorX*88*10)/416)%88;
		int Layer1y;
		if((Layer1y=laneCount*12+boardOffsetY) < screenHeight){
			for(int Layer1x = -1;Layer1x < bandCountE;Layer1x++){
				Draw.drawImage(g,bandImages[3],Layer1Seed+Layer1x*88,Layer1y,20);
			}
		}
	}
	
	
	// Draws the board: first the columns lying behind, then the walls and the faces set in them,
	// then the columns in front, the effects, the target and the player.
	private static void renderWorld(Graphics g){
		
		// Wall scroll shift in 0..27 px, with factor 14.
		int Layer7Seed = (cursorX*28*14)/416%28;
		
		/**
		 * The ranges of wall rows and map rows we need to scan
		 */
		int scanHeightTop, scanHeightBottom;
		// Wall rows are 28 px and map rows 12 px; scanning starts at the first row on screen,
		// clamped at 0, and stops a screen's height plus two rows later, clamped at the board end.
		scanHeightTop = ((0-boardOffsetY)/28 < 0)?(0):((0-boardOffsetY)/28);
		scanHeightBottom = scanHeightTop+(screenHeight-0)/28+2 > laneCount*12/28+2?(laneCount*12/28+2):(scanHeightTop+(screenHeight-0)/28+2);
		
		int scanWideTop, scanWideBottom;
		scanWideTop = ((0-boardOffsetY)/12 < 0)?(0):((0-boardOffsetY)/12);
		scanWideBottom = scanWideTop+(screenHeight-0)/12+2 > laneCount?(laneCount):(scanWideTop+(screenHeight-0)/12+2);
		
		/*
		 * The offset of shifting
		 */
		int origX = screenWidth>>1;
		int origY = boardOffsetY;
		// Map row at the middle of the screen; rows are shifted by their distance from it
		int centerRow = ((screenHeight>>1)-boardOffsetY)/12;
		
		int drewEnemyTmp = 0;
		// Per-frame flags ensure each effect and the target are drawn only once across all passes.
		int[] drewBonusTmp = new int[30];
		if(origY>=0){
			// Backdrop sits 44 px above the board's top edge, drawn only when that edge is not
			// above the screen.
			Draw.drawImage(g, backdropImage, (screenWidth-118)>>1, origY-44, 20);
		}
		// First pass: columns with negative depth, which lie behind the walls.
		for(int ordinal = 0; ordinal < visibleCount; ordinal++){	
			int currColumn = rowCounts[ordinal];
			if(columnData[currColumn][3] < 0){
				int currX = origX+columnData[currColumn][1];
				
				for(int downMap = scanWideTop;downMap < scanWideBottom;downMap++){
					drawTileMarker(g, tileMap[currColumn][downMap], currX, origY+downMap*12);
				}
				// Effects and the target are drawn before the first column deeper than they are,
				// after its markers but before its tiles; drawEffect gets 1 only in this pass.
				for(int bonus = 0;bonus < 30;bonus++){
					if(effectTable[bonus][0]==1 && drewBonusTmp[bonus]==0 && effectTable[bonus][4]==1 &&
							effectTable[bonus][6]<columnData[currColumn][3] ){
						drewBonusTmp[bonus] = 1;
						drawEffect(g, origX+effectTable[bonus][5],
								effectTable[bonus][3]+origY +(((effectTable[bonus][3]/12)-centerRow) << 1 >> 2),
								effectTable[bonus][1],effectTable[bonus][7],1,effectTable[bonus][11]);
					}
				}
				if(drewEnemyTmp==0 && dragIndex != -1 && targetVisible==1 && dayPhase < columnData[currColumn][3]){
					drewEnemyTmp = 1;
					drawTarget(g, origX+nightPhase, targetY+origY +(((targetY/12)-centerRow) << 1 >> 2));
				}
				for(int downMap = scanWideTop;downMap < scanWideBottom;downMap++){
					drawTile(g, tileMap[currColumn][downMap], columnData[currColumn][4], currX, origY+downMap*12, (downMap-centerRow) << 1 >> 2);
				}
			}
		}
		
		// Walls: each strip is clipped to its place and scrolled by its own amount
		int midAdj = Layer7Seed*9/28;
		int currX = (screenWidth-118)>>1;
		int drawX = currX-midAdj;
		g.setClip(currX,0,9,screenHeight);
		for(int tileY = scanHeightTop;tileY < scanHeightBottom;tileY++){
			int offY = origY+tileY*28;
			// The top wall row gets a cap image 6 px higher; each image is drawn twice so the
			// shifted strip stays covered.
			if(tileY == 0){
				Draw.drawImage(g, tileImages[2], drawX+0, offY-6, 20);
				Draw.drawImage(g, tileImages[2], drawX+9, offY-6, 20);
			}
			// Frame follows row modulo 6: rows 1, 7, 13... use frame 1, rows 4, 10... use frame 2,
			// and the rest frame 0.
			if(tileY%6 == 1){
				tileSprites[2].setFrame(1);
			}else if(tileY%6 == 4){
				tileSprites[2].setFrame(2);
			}else{
				tileSprites[2].setFrame(0);
			}
			tileSprites[2].setPosition(drawX+0, offY);
			tileSprites[2].paint(g);
			tileSprites[2].setPosition(drawX+9, offY);
			tileSprites[2].paint(g);
		}
		
		currX = ((screenWidth+118)>>1)-9;
		drawX = currX-midAdj;
		g.setClip(currX,0,9,screenHeight);
		for(int tileY = scanHeightTop;tileY < scanHeightBottom;tileY++){
			int offY = origY+tileY*28;
			if(tileY == 0){
				Draw.drawImage(g, tileImages[2], drawX+0, offY-6, 20);
				Draw.drawImage(g, tileImages[2], drawX+9, offY-6, 20);
			}
			if(tileY%6 == 1){
				tileSprites[2].setFrame(1);
			}else if(tileY%6 == 4){
				tileSprites[2].setFrame(2);
			}else{
				tileSprites[2].setFrame(0);
			}
			tileSprites[2].setPosition(drawX+0, offY);
			tileSprites[2].paint(g);
			tileSprites[2].setPosition(drawX+9, offY);
			tileSprites[2].paint(g);
		}
		midAdj = Layer7Seed*(22)/28;
		currX = ((screenWidth-118)>>1)+9;
		drawX = currX-midAdj;
		g.setClip(currX,0,22,screenHeight);
		for(int tileY = scanHeightTop;tileY < scanHeightBottom;tileY++){
			int offY = origY+tileY*28;
			if(tileY == 0){
				Draw.drawImage(g, tileImages[1], drawX+0, offY-6, 20);
				Draw.drawImage(g, tileImages[1], drawX+22, offY-6, 20);
			}
			if(tileY%6 == 1){
				tileSprites[1].setFrame(1);
			}else if(tileY%6 == 4){
				tileSprites[1].setFrame(2);
			}else{
				tileSprites[1].setFrame(0);
			}
			tileSprites[1].setPosition(drawX+0, offY);
			tileSprites[1].paint(g);
			tileSprites[1].setPosition(drawX+22, offY);
			tileSprites[1].paint(g);
		}
		
		currX = ((screenWidth+118)>>1)-9-22;
		drawX = currX-midAdj;
		g.setClip(currX,0,22,screenHeight);
		for(int tileY = scanHeightTop;tileY < scanHeightBottom;tileY++){
			int offY = origY+tileY*28;
			if(tileY == 0){
				Draw.drawImage(g, tileImages[1], drawX+0, offY-6, 20);
				Draw.drawImage(g, tileImages[1], drawX+22, offY-6, 20);
			}
			if(tileY%6 == 1){
				tileSprites[1].setFrame(1);
			}else if(tileY%6 == 4){
				tileSprites[1].setFrame(2);
			}else{
				tileSprites[1].setFrame(0);
			}
			tileSprites[1].setPosition(drawX+0, offY);
			tileSprites[1].paint(g);
			tileSprites[1].setPosition(drawX+22, offY);
			tileSprites[1].paint(g);
		}
		
		// The centre strip uses 28 px tiles four times, covering its 56 px clip after a shift of
		// up to 27.
		midAdj = Layer7Seed;
		currX = ((screenWidth-118)>>1)+9+22;
		drawX = currX-midAdj;
		g.setClip(currX,0,56,screenHeight);
		for(int tileY = scanHeightTop;tileY < scanHeightBottom;tileY++){
			int offY = origY+tileY*28;
			if(tileY == 0){
				Draw.drawImage(g, tileImages[0], drawX+0, offY-6, 20);
				Draw.drawImage(g, tileImages[0], drawX+28, offY-6, 20);
				Draw.drawImage(g, tileImages[0], drawX+56, offY-6, 20);
				Draw.drawImage(g, tileImages[0], drawX+84, offY-6, 20);
			}
			if(tileY%6 == 1){
				tileSprites[0].setFrame(1);
			}else if(tileY%6 == 4){
				tileSprites[0].setFrame(2);
			}else{
				tileSprites[0].setFrame(0);
			}
			tileSprites[0].setPosition(drawX+0, offY);
			tileSprites[0].paint(g);
			tileSprites[0].setPosition(drawX+28, offY);
			tileSprites[0].paint(g);
			tileSprites[0].setPosition(drawX+56, offY);
			tileSprites[0].paint(g);
			tileSprites[0].setPosition(drawX+84, offY);
			tileSprites[0].paint(g);
		}
		
		// Tiles 20..49 and 6 get a face cut through every wall strip; tile 6 uses frame 1.
		for(int ordinal = 0; ordinal < visibleCount; ordinal++){
			int currColumn = rowCounts[ordinal];
			for(int downMap = scanWideTop; downMap < scanWideBottom;downMap++){
				if((tileMap[currColumn][downMap] >= 20 && tileMap[rowCounts[ordinal]][downMap] < 50)
						|| tileMap[currColumn][downMap]== 6 ){
					int normal = 0;
					if(tileMap[currColumn][downMap] == 6 ){
						normal = 1;
					}
					
					// Horizontal offset of the face, from its column and the scroll position
					int theface;
					// Columns sit 26 apart on a 416 ring, and the result is the column's signed
					// distance from cursorX; column 5 at cursorX 100 gives -30, and column 0 gives
					// 100.
					if ((theface = ((currColumn*26-cursorX+416)%416)) < 208){
						theface = -theface;
					}else{
						theface = 416-theface;
					}
					// The 32 px face sprite ends 12 px below its row's top.
					int currY = (downMap+1)*12-32+origY;
					int outX;
					// Side pieces move by the face offset scaled to their strip widths, 9/22 and
					// 22/28.
					int leftX = ((theface-28)*22/28-22)*9/22;
					outX = ((screenWidth-118)>>1);
					int outY = origX-(28)-(28*22/28)-4-leftX;
					g.setClip(outX,0,9,screenHeight);
					cursorSprites[2].setFrame(normal);
					cursorSprites[2].setPosition(outY,currY);
					cursorSprites[2].paint(g);

					int rightX = ((theface+28)*22/28+22)*9/22;
					outX = ((screenWidth+118)>>1)-9;
					int outRightY = origX+(28)+(28*22/28)-4-rightX;
					g.setClip(outX,0,9,screenHeight);
					cursorSprites[2].setFrame(normal);
					cursorSprites[2].setPosition(outRightY,currY);
					cursorSprites[2].paint(g);

					int wideOutX = (theface-28)*22/28;
					outX = ((screenWidth-118)>>1)+9;
					outY = origX-28-11-wideOutX;
					g.setClip(outX,0,22,screenHeight);
					cursorSprites[1].setFrame(normal);
					cursorSprites[1].setPosition(outY,currY);
					cursorSprites[1].paint(g);

					wideOutX = (theface+28)*22/28;
					outX = ((screenWidth+118)>>1)-9-(22);
					outRightY = origX+28-11-wideOutX;
					g.setClip(outX,0,22,screenHeight);
					cursorSprites[1].setFrame(normal);
					cursorSprites[1].setPosition(outRightY,currY);
					cursorSprites[1].paint(g);
					
					// Front
					int centFrontX = theface;
					outX = ((screenWidth-118)>>1)+9+22;
					outY = origX-14-centFrontX;
					g.setClip(outX,currY,56,32);
					
					// "Drop"
					int drop = 0;
					// Drop is dropOffset for tile 6 and enemyTable[tile-20][3] otherwise; a
					// nonzero drop first fills the 18 by 21 px opening with colour 0, then shifts
					// cursorImage down by that amount within the clip.
					if(tileMap[currColumn][downMap]==6){									
						drop = dropOffset;
					}else{
						drop = enemyTable[tileMap[currColumn][downMap]-20][3];
					}
					if(drop != 0){
						Draw.setColor(g, 0);
						Draw.fillRect(g, outY+5,currY+11,18,21);
					}
					Draw.drawImage(g, cursorImage, outY+5, currY+11+drop, 20);
					cursorSprites[0].setFrame(normal);
					cursorSprites[0].setPosition(outY,currY);
					cursorSprites[0].paint(g);
				}
			}
		}
		
		// Full clip is restored for the pass over columns with depth 0 or more, in front of the
		// walls.
		g.setClip(0,0,screenWidth,screenHeight);
		for(int ordinal = 0; ordinal < visibleCount; ordinal++){	
			int currColumn = rowCounts[ordinal];
			
			if(columnData[currColumn][3] >= 0){
				int columnX = origX+columnData[currColumn][1];
				
				for(int downMap = scanWideTop;downMap < scanWideBottom;downMap++){
					drawTileMarker(g, tileMap[currColumn][downMap], columnX, origY+downMap*12);
				}
				for(int bonus = 0;bonus < 30;bonus++){
					if(effectTable[bonus][0]==1 && drewBonusTmp[bonus]==0 && effectTable[bonus][4]==1 &&
							effectTable[bonus][6]<columnData[currColumn][3] ){
						drewBonusTmp[bonus] = 1;
						drawEffect(g, origX+effectTable[bonus][5],
								effectTable[bonus][3]+origY + (((effectTable[bonus][3]/12)-centerRow) << 1 >> 2),
										effectTable[bonus][1],effectTable[bonus][7],0,effectTable[bonus][11]);
					}
				}
				if(drewEnemyTmp==0 && dragIndex != -1 && targetVisible==1 && dayPhase < columnData[currColumn][3]){
					drewEnemyTmp = 1;
					drawTarget(g, origX+nightPhase, targetY+origY + (((targetY/12)-centerRow) << 1 >> 2));
				}
				for(int downMap = scanWideTop;downMap < scanWideBottom;downMap++){
					drawTile(g, tileMap[currColumn][downMap], columnData[currColumn][4], columnX, origY+downMap*12, (downMap-centerRow) << 1 >> 2);
				}
			}
		}
		// Effects not drawn in either pass, except type 7, are drawn here, followed by the target
		// if it is still pending.
		for(int bonus = 0;bonus < 30;bonus++){
			if(effectTable[bonus][0]==1 && drewBonusTmp[bonus]==0 && effectTable[bonus][4]==1 &&
					effectTable[bonus][1]!=7){
				drewBonusTmp[bonus]=1;
				drawEffect(g, origX+effectTable[bonus][5],
						effectTable[bonus][3]+origY + (((effectTable[bonus][3]/12)-centerRow) << 1 >> 2),
								effectTable[bonus][1],effectTable[bonus][7],0,effectTable[bonus][11]);
			}
		}
		if(drewEnemyTmp==0 && dragIndex != -1 && targetVisible==1){
			drawTarget(g, origX+nightPhase, targetY+origY + (((targetY/12)-centerRow) << 1 >> 2));
		}
		
		// Player
		if(phase != 12 && phase != 13 && phase != 14 && phase != 0 && (actionStep==-1 || actionStep%2==0) && charge != -1){
			drawPlayer(g, origX+(((armorValue == 0)?(8):(-7))), playerY+origY-26 + (
					((playerY/12)-centerRow)	<< 1 >> 2), charge + (armorValue*7), animCounter);
		}
		
		// Effects of type 7 go over the player
		for(int bonus = 0;bonus < 30;bonus++){
			if(effectTable[bonus][0]==1 && drewBonusTmp[bonus]==0 && effectTable[bonus][4]==1 && effectTable[bonus][1]==7){
				drewBonusTmp[bonus]=1;
				drawEffect(g, origX+effectTable[bonus][5],
						effectTable[bonus][3]+origY + (((effectTable[bonus][3]/12)-centerRow) << 1 >> 2),
						effectTable[bonus][1],effectTable[bonus][7],0,effectTable[bonus][11]);
			}
		}
		
		// The anchor y is board-relative, but its x is used as given.
		if(bonusActive != 0 && effectActive==1){
			drawAnchor(g, anchorX, anchorY + origY);
		}
	}
	
	
	/**
	 * Draws a marker over tiles of the marked kinds.
	 * 
	 * @param g
	 * @param tile the tile value
	 * @param x
	 * @param y
	 */
	private static void drawTileMarker(Graphics g, int tile, int x, int y){
		// Marked kinds are 2, 3, 4, 11, 12 and 100..119; frame 9 is drawn 12 px left of x.
		if(tile == 2 || tile == 3 || tile == 11 || tile == 4 ||
				tile == 12 || (tile >= 100 && tile < 120) ){
			markerSprite.setFrame(9);
			markerSprite.setPosition(x-12, y+0);
			markerSprite.paint(g);
		}
	}
	
}
