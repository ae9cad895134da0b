import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	static boolean paused2;
	static int frameCounter2;
	static Graphics graphics;
	static long frameTime;
	static byte[] keyStates; // key states
	static byte[] dataBuffer;
	static int frameCounter;
	static int screenId; // current screen id
	static boolean drawPending;
	static boolean firstFrame; // set for first frame in the screen (init)
	static boolean buffered;
	static int frameDelta;
	static Graphics backBuffer;

	static Image logo;
	static Sprite activeSprite;
	static Sprite enemySprite;
	static byte[][] frameBytes;
	static Image[] images;
	static int[] menuSelection; // current selection
	static boolean[] menuDirty; // marks current selection has changed or unknown state
	static int activeSlot;
	static byte[] saveState;
	static int[] groupValues;
	static byte[] groupSizes;
	static int[][] cellGrid;
	static byte[][][] costs;
	static int[] attackStats;
	static int[] defenseStats;
	static byte[][] equipped;
	static byte[] colorIndex;
	static int[][] colorPalettes;
	static short[][] levelData;
	static boolean exitRequested;
	static int currentLevel;
	static int bonusPoints;
	static int[] bonusValues;
	static byte[][] bestRanks;
	static int cash;
	static int totalSpent;
	static int nextThresholdIndex;
	static Sprite[] sprites;
	static Sprite[] fonts;
	static int animFrame;
	static int[] markers;
	private static int selectedTab = 0; // currently selected tab
	public static boolean forceRedraw2;
	static int menuOffset;
	public static String message;
	static final int[] levelScoreThresholds;
	static byte[] keyData;
	static byte[] buyStates;
	static byte[][] checkpoints;
	static int score2;
	static int barWidth; // Score Progress Bar
	static boolean animating;

	static final int[] baseScoreThresholds = { 0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000 };
	static final int[][] levelConfig;
	static final int canvasHeight;
	static final int[][] unitTable;
	static final int[] valueTable;
/*-----------------------------------------------------------------------------------------------------------------------------------*/
/*												R E N D E R I N G																	 */
/*-----------------------------------------------------------------------------------------------------------------------------------*/
	private static void drawDetailPanel(Graphics _nGraphics, String _sString, int _nTitleFrame, int _nBodyFrame, int _nFooterOffset, String _sString1, String _sString2, boolean _IsTilted, boolean _IsTale) throws Exception
	{
		// A negative frame index skips the drawing.
		if ( _nBodyFrame >= 0 )
		{
			sprites[32].drawFrame( graphics, _nBodyFrame, 64, 0, 0 );
		}
		// Body Fill
		graphics.setColor( 0 );
		graphics.fillRect( 0, 18, 128, ( _nFooterOffset -18 ) );
		// Triangle of Bridge
		graphics.setColor( 0x183038 );
		// Shades the lower-left half of the body; the footer and header are drawn afterwards on
		// top.
		graphics.fillTriangle( 0, 18, 0, _nFooterOffset, 128, _nFooterOffset );
		// Footer
		sprites[32].drawFrame( graphics, 3, 64, _nFooterOffset, 0 );
		// Header
		sprites[32].drawFrame( graphics, 1, 64, 0, 0 );
		fonts[ 2 ].palette = 2;
		drawText( _sString, 2, 80, 12, 3 );
		if ( _nTitleFrame >= 0 )
		{
			sprites[32].drawFrame( graphics, _nTitleFrame, 10, 10, 0 );
		}
		if ( _IsTilted )
		{
			sprites[32].drawFrame( graphics, 0, 64, _nFooterOffset - 3, 0 );
		}
		if ( _IsTale )
		{
			// Score Bar
			sprites[32].drawFrame( graphics, 2, 64, 153, 0 );
			// Calculate progress of current level
			int id = currentLevel < 30? currentLevel : 29;
			// Needs currentLevel >= 1, since id-1 reads the previous threshold. Example:
			// thresholds 8000 and 20000 with score2 14000 give 128*6000/12000 = 64, half the bar.
			int objective = 128*( score2 - levelScoreThresholds[id-1] ) / ( levelScoreThresholds[id] - levelScoreThresholds[id-1] );
			// Draw bar frame and content
			graphics.setColor( 0x74929a );
			graphics.fillRect( 0, 138, 128, 4 );
			graphics.setColor( 0 );
			graphics.fillRect( 1, 139, 126, 2 );
			graphics.setColor( 0x64dee8 );
			// The inner bar starts at x=1, so it is drawn 2 pixels narrower than barWidth. With a
			// width of zero or less, MIDP draws nothing.
			graphics.fillRect( 1, 139, barWidth - 2, 2 );
			// While barWidth still trails the target width, an animated marker is drawn at the
			// bar's current end.
			if ( barWidth < objective && animating )
			{
				int w = sprites[32].getFrameCount( 0 );
				sprites[32].drawAnimFrame( graphics, 0, ( animFrame % w ), barWidth, 139, 0 );
			}
			// Tick marks at x = 21, 42, 63, 84 and 105 split the 128-pixel bar into six parts.
			for ( id = 1; id < 6; ++id )
			{
				_nGraphics.setColor( 0x74929a );
				_nGraphics.fillRect( id*21, 139, 1, 2 );
			}
			fonts[ 2 ].palette = 0;
			drawText( Strings.get(175), 2, 111, 143, 24 );
			drawText( String.valueOf( currentLevel ), 2, 113, 143, 20 );
			fonts[1].palette = 1;
			drawText( formatMoney( cash ), 1, 1, 145, 20 );
		}
		showMessage( _sString1, _sString2 );
	}

	/**
	 * Returns 0 while the dialog stays open. It returns 2 on Back or when a type 1 dialog is
	 * confirmed, otherwise the chosen option (1 or 2). Any nonzero result clears paused2.
	 */
	private static int drawConfirmDialog( String _sString, int _nDialogType, int _nHeight, int _nColWidth, int _nRow ) {
		int nFontIndex = 1;
		// Dialog Background
		graphics.setColor( 0xffffff );
		// Centers the box on the 128-pixel screen. For example, width 124 gives x = 2.
		graphics.fillRect( (128 - _nColWidth)>>1, _nHeight, _nColWidth, _nRow );
		graphics.setColor( 0 );
		graphics.fillRect( ( (128 - _nColWidth)>>1 ) + 1, _nHeight + 1, _nColWidth - 2, _nRow - 2 );
		// Dialog Title
		fonts[ nFontIndex ].palette = 0;
		drawTextBlock( _sString, nFontIndex, 64, _nHeight+5, 17 );
		int nTextY = _nHeight + _nRow - 30;
		int nIconY = nTextY;
		fonts[ nFontIndex ].palette = 0;
		if ( _nDialogType == 0 ) {
			nTextY += 7;
			nIconY += 7;
			drawTextBlock( 14, nFontIndex, 64, nTextY, 17 );
			nTextY += 11;
			drawTextBlock( 13, nFontIndex, 64, nTextY, 17 );
			// Moves the bullet down 11 pixels per option, so choice 1 sits on the first line and
			// choice 2 on the second.
			nIconY += ( frameCounter2-1 ) * 11;
		}
		else if ( _nDialogType == 1 ) {
			nTextY += 2;
			nIconY += 2;
			drawTextBlock( 0, nFontIndex, 64, nTextY, 17 );
		}
		// Bullet
		sprites[46].drawFrame( graphics, 7, 30, nIconY, 0 );
		// A negative key state counts as pressed.
		if ( keyStates[19] < 0 ) { // Back
			paused2 = false;
			return 2;
		}
		else if ( keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0 ) { // Not confirmed yet
			// Since && binds before ||, keys 11 and 3 toggle only a type 0 dialog, while keys 12
			// and 9 toggle any type.
			if ( _nDialogType == 0 && ( keyStates[11] < 0 || keyStates[3] < 0 ) || keyStates[12] < 0 || keyStates[9] < 0 ) {
				// Flips the choice between 1 and 2 (3-1=2, 3-2=1).
				frameCounter2 = 3 - frameCounter2;
			}
            return 0;
		}
		
		// Confirm
		paused2 = false;
		if ( _nDialogType == 1 ) {
			return 2;
		}
		else {
			return frameCounter2;
		}
	}
	/*-----------------------------------------------------------------------------------------------------------------------------------*/
	/*												S C R E E N 	D R A W E R 														 */
	/*-----------------------------------------------------------------------------------------------------------------------------------*/
	private static void showMessageIds( int _nTextId, int _nOptionId, int _nDelay ) {
		// A negative id means no text. Exceptions from lookup or drawing are swallowed, so the
		// message is simply not drawn.
		try {
			drawBottomMessages( _nTextId < 0? null : Strings.get(_nTextId), _nOptionId < 0? null : Strings.get(_nOptionId), _nDelay );
		}
		catch( Exception e ) {
		}
	}

	private static void showMessage( String _sTextString, String _sOptionString ) {
		drawBottomMessages( _sTextString, _sOptionString, 0 );
	}

	private static void drawBottomMessages(String sMsg, String arrowsLvl, int selType){

        // The third argument is used as the font palette, not a delay.
        fonts[0].palette = selType;

        if (sMsg != null) {
            sprites[46].drawFrame(graphics, 4, 128, 160, 0);
            drawText(sMsg, 0, 128 - 9, 160 - 1, 40);
        }


        if (arrowsLvl != null) {
            sprites[46].drawFrame(graphics, 5, 0, 160, 0);
            drawText(arrowsLvl, 0, 0 + 9, 160 - 1, 36);

        }

    }

	private static void drawCursor( boolean IsSelected, int nX, int nY, boolean IsBlinking )
	{
		int frameId = 0;
		if ( !IsSelected ) {
			frameId = 2;
		}
		if ( IsBlinking )
		{
			// Blinks with a period of 8 frames. Selected uses frames 0/1 and unselected frames
			// 2/3.
			frameId = (frameCounter%8) < 4 ? 2 : 3;
			if ( IsSelected ) {
				frameId = (frameCounter%8 ) < 4 ? 0 : 1;
			}
		}
        sprites[46].drawFrame( graphics, frameId, nX, nY, 0 );
	}

	/**
	 * Rebuilds the five counters: ranks 0, 1 and 2, keyData entries equal to 2, and nonzero shop
	 * states. Ranks outside 0..2 are not counted, and bonusValues needs at least 5 slots.
	 */
	private static void resetCounts()
	{
		int i;
		for ( i = 0; i < bonusValues.length; ++i ) {
			bonusValues[ i ] = 0;
		}
		// Rating Distribution
		for ( i = 0; i < bestRanks.length; ++i ) {
			for ( int k = 0; k < bestRanks[i].length; ++k ) {
				if ( bestRanks[i][k] == 0 ) {
					++bonusValues[0];
				}
				else if ( bestRanks[i][k] == 1 ) {
					++bonusValues[1];
				}
				else if ( bestRanks[i][k] == 2 ) {
					++bonusValues[2];
				}
			}
		}
		// Found Items
		for ( i = 0; i < keyData.length; ++i ) {
			if ( keyData[i] == 2 ) {
				++bonusValues[3];
			}
		}
		// Items in Shop
		for ( i = 0; i < buyStates.length; ++i ) {
			if ( buyStates[i] != 0 ) {
				++bonusValues[4];
			}
		}
	}

	private static void drawSlotMenu() throws Exception
	{
		int nY;
		
		byte stg = saveState[0];
		if ( firstFrame ) {
			menuSelection[activeSlot] = 0;
		}
		// Static content is redrawn only on the first frame or after a change. Blinking stars and
		// the cursor are drawn on every frame.
		if ( firstFrame || menuDirty[activeSlot] ) {
			switchToBuffer();
			if ( firstFrame ) {
				// Markers for entries with new content
				for ( int i = 0; i < 4; ++i ) {
					// Marker values: -1 means none, 0 means pending until the label width is
					// known, and > 0 means the star's x position.
					markers[i] = -1;
				}
				// Entry 0 is skipped here and in the checkpoint scan; the shop scan starts at 0.
				for ( int j = 1; j < keyData.length; ++j ) {
					if ( keyData[j] == 1 ) {
						markers[0] = 0;
						break;
					}
				}
				for ( int j = 0; j < checkpoints.length; ++j ) {
					for ( int i = 1; i < checkpoints[j].length; ++i ) {
						if ( checkpoints[j][i] == 1 ) {
							markers[1] = 0;
							// Only leaves the inner loop; later rows just set the same marker
							// again.
							break;
						}
					}
				}
				for ( int j = 0; j < buyStates.length; ++j ) {
					if ( buyStates[j] == 1 ) {
						markers[2] = 0;
						break;
					}
				}
				drawDetailPanel( graphics, new StringBuffer().append(Strings.get(162)).append("\n").toString(), 14, 12, 65, Strings.get(2), Strings.get(1), false, true );
				fonts[ 2 ].palette = 2;
				fonts[ 2 ].drawString( graphics, message, 80, 11, 1 );

				int nItemIndex = levelConfig[ stg ][ 4 ];
				int nSheet = levelConfig[ stg ][ 2 ];
				sprites[ nSheet ].palette = equipped[stg][ 0 ];
				sprites[ nSheet ].drawFrame( graphics, 0, 90, 60, 0 );
				sprites[ 48 ].drawFrame( graphics, nItemIndex, 30, 40, 0 );
				if ( levelConfig[ stg ][ 5 ] > 0 ) {
					int nWeaponY = sprites[ nSheet ].getAnchorY( 0, 0 );
                	int nWeaponX = sprites[ nSheet ].getAnchorX( 0, 0 );
                	sprites[8].palette = equipped[stg][1];
                	sprites[8].drawFrame( graphics, levelConfig[ stg ][ 5 ], 90 + nWeaponX, 60 + nWeaponY, 0 );
				}
			}
			byte mk = saveState[4];
			if ( mk >= 0 )
			{
				// Map background
				int nMarkerFrame = GameData.mapInfo[ mk ][1];
				// Clips the map above y=138 so it stays off the bar area; the next call restores
				// the full 128x160 clip.
				setClipRect( 0, 0, 128, 138 );
				sprites[ nMarkerFrame ].palette = 0;
				sprites[ nMarkerFrame ].drawFrame( graphics, 0, -( ( 16 ) ), 176, 0 );
				setClipRect( 0, 0, 128, 160 );
			}
			nY = 75;
			// Menu entries with their icons
			for ( int i = 0; i < GameData.menuLabels.length; ++i )
			{
				int nColor = 0;
				if ( menuSelection[ activeSlot ] == i ) {
					nColor = 2;
				}
				fonts[2].palette = nColor;
				drawTextBlock( GameData.menuLabels[i], 2, 45, nY, 6 );
				if ( markers[i] == 0 )
				{
					// Puts the star 1 pixel past the label just drawn, using the width measured by
					// the last text draw.
					markers[i] = 45 + Sprite.textWidth + 1;
				}
				sprites[32].drawFrame( graphics, GameData.menuIcons[i], 33, (nY-0), 0 );
				nY += 15;
			}
			menuDirty[activeSlot] = ( menuDirty[activeSlot] = false );
			restoreGraphics();
		}
		drawBackgroundImage();
		// Blinking star markers behind the labels
		for ( int m = 0; m < GameData.menuLabels.length; ++m )
		{
			if ( markers[m] > 0 && frameCounter % 10 < 5 )
			{
				sprites[32].drawFrame( graphics, 27, markers[m], 75 + m * 15 - 4, 0 );
			}
		}
		// The cursor y follows the same 75 + 15*i rows as the labels.
		drawCursor( true, 5, 75 + menuSelection[activeSlot]*15 + 0, true );
		if ( handleMenuKeys( activeSlot, GameData.menuLabels.length, 11, 12, true ) )
		{
			pushMenu( menuSelection[ activeSlot ] );
		}
		if ( keyStates[19] < 0 ) { // previous screen
			popMenu();
		}
	}

	private static void drawSummaryScreen() throws Exception
	{
		int nY;
		if ( firstFrame )
		{
			resetCounts();
			switchToBuffer();
			drawDetailPanel( graphics, Strings.get(173), 14, 12, 0, Strings.get(2), null, false, true );
			if ( message != null ) {
				fonts[ 2 ].palette = 2;
				drawText( message, 2, 64, 35, 17 );
			}
			fonts[1].palette = 0;
			drawTextBlock( 288, 1, 64, 50, 17 );
			fonts[2].palette = 3;
			drawTextBlock( 289 + nextThresholdIndex, 2, 64, 23, 17 );
			fonts[1].palette = 0;
			// Score title
			drawText( Strings.get(176), 1, 85, 70, 24, false );
			drawText( new StringBuffer()
				.append( String.valueOf( bonusPoints ) )
				.append( "%" )
				.toString(), 1, 90, 70, 20, false );
			nY = 86;
			// Draw Summary
			fonts[ 0 ].palette = 0;
			fonts[1].palette = 0;
			for ( int i = 0; i < 5; ++i )
			{
				drawText( Strings.get( LabelIds.summaryLabels[i] ), 1, 85, nY, 24, false );
				String sScore = String.valueOf( bonusValues[i] );
				// Row 3 is shown out of canvasHeight and row 4 out of 3.
				if ( i == 3 )
				{
					sScore = new StringBuffer()
						.append( sScore )
						.append( "/" )
						.append( canvasHeight )
						.toString();
				}
				else if ( i == 4 )
				{
					sScore = new StringBuffer()
						.append( sScore )
						.append( "/3" )
						.toString();
				}
				drawText( sScore, 1, 90, nY, 20, false );
				nY += 10;
			}
			restoreGraphics();
		}
		drawBackgroundImage();
		if ( keyStates[19] < 0 )
		{
			popMenu();
		}
	}

	private static void drawStatsScreen() throws Exception
	{
		int nDistance;
		byte stg = saveState[ 0 ];
		int nOffset = 107;
		byte rowSize = groupSizes[ selectedTab ];
		drawStatsPage( selectedTab );
		if ( menuDirty[activeSlot] || firstFrame )
		{
			// Menu Selection
			if ( firstFrame )
			{
				menuSelection[ activeSlot ] = equipped[ stg ][ selectedTab ];
			}
			graphics.setColor( 0xffffff );
			graphics.fillRect( 1, 104, 126, 35 );
			graphics.setColor( 0 );
			graphics.fillRect( 2, 105, 124, 33 );
			if ( selectedTab == 0 )
			{
				// Color swatches
				for ( int j = 0; j < colorPalettes[stg].length; ++j )
				{
					if ( j == menuSelection[ activeSlot ] )
					{
						graphics.setColor( 0x54d7ff );
						graphics.fillRect( 16, nOffset - 1, 7, 9 );
					}
					graphics.setColor( colorPalettes[stg][j] );
					graphics.fillRect( 17, nOffset, 5, 7 );
					nOffset += 8;
				}
			}
			else
			{
				for ( int j = 0; j < rowSize; ++j )
				{
					// Palette 1 marks the cursor row and palette 2 the equipped row.
					fonts[ 0 ].palette = j == menuSelection[ activeSlot ] ? 1 : 
						equipped[ stg ][ selectedTab ] == j ? 2 : 0;

					String sString = j == 0 ? Strings.get( 238 ) : 
							new StringBuffer()
								.append( Strings.get( cellGrid[selectedTab][j] ) )
								.append( " " )
								.append( j )
								.toString();

					drawText( sString, 0, 23, nOffset, 20 );
					if ( checkpoints[ selectedTab ][ j ] == 1 ) {
						sString = formatMoney(costs[selectedTab][j][0] * 1000);
						drawText( sString, 0, 125, nOffset, 24 );
					}
					nOffset += 8;
				}
			}
			restoreGraphics();
			menuDirty[activeSlot] = false;
		}
		drawBackgroundImage();
		// Player Stats
		short[] modifier = levelData[saveState[0]];
		computeStats( defenseStats, colorIndex );
		computeStats( attackStats, equipped[saveState[0]] );
		int nBarRow = 55;
		nOffset = 0;
		while ( nOffset < 4 )
		{
			fonts[0].palette = 1;
			// attackStats comes from the equipped choices and defenseStats from the previewed
			// colorIndex. The preview value is printed, and it is recolored when it differs from
			// the equipped value.
			int nActiveCost = scaleStat( modifier[nOffset], 1 + ( nOffset ), attackStats );
			int nBaseCost = scaleStat( modifier[nOffset], 1 + ( nOffset ), defenseStats );
			drawStatBar( nActiveCost, nBaseCost, nOffset, 50, nBarRow );
			if ( nOffset == 0 )
			{
				int sUnit = exitRequested ? 18 : 19;
				// Without exitRequested the value is scaled by 1000/1609. For example, 3218 shows
				// as 2000.
				int nDelta = exitRequested ? nBaseCost : 1000 * nBaseCost / 1609;
				drawText( new StringBuffer()
					.append( nDelta )
					.append( " " )
					.append( Strings.get( sUnit ) )
					.toString(), 0, 90, nBarRow, 20 );
					if ( nActiveCost != nBaseCost ) {
						fonts[0].palette = nActiveCost < nBaseCost ? 3 : 4;
						drawText( new StringBuffer()
							.append( nDelta )
							.append( "" )
							.toString(), 0, 90, nBarRow, 20 );
					}
			}
			else if ( nOffset == 2 )
			{
				// Shows one decimal place, so 57 becomes "5.7".
				String str = new StringBuffer()
					.append( nBaseCost/10 )
					.append( "." )
					.append( nBaseCost%10 )
					.toString();
				drawText( new StringBuffer()
					.append( str )
					.append( " " )
					.append( Strings.get( nOffset + 19 ) )
					.toString(), 0, 90, nBarRow, 20 );
					if ( nActiveCost != nBaseCost ) {
						// For this stat the colors are swapped: a lower active value uses palette
						// 4 here but palette 3 for the other stats.
						fonts[0].palette = nActiveCost < nBaseCost ? 4 : 3;
						drawText( str, 0, 90, nBarRow, 20 );
					}
			}
			else
			{
				drawText( new StringBuffer()
					.append( nBaseCost )
					.append( " " )
					.append( Strings.get( nOffset + 19 ) )
					.toString(), 0, 90, nBarRow, 20 );
					if ( nActiveCost != nBaseCost ) {
						fonts[0].palette = nActiveCost < nBaseCost ? 3 : 4;
						drawText( new StringBuffer()
							.append( nBaseCost )
							.append( "" )
							.toString(), 0, 90, nBarRow, 20 );
					}
			}
			nBarRow += 9;
			++nOffset;
		}
		if ( paused2 )
		{
			String sString = "";
			int nDialogType = 1;
			nOffset = menuSelection[ activeSlot ];
			// Costs are stored in thousands, so a cost of 5 means 5000.
			int nPrice = costs[ selectedTab ][ nOffset ][ 0 ] * 1000;
			if ( checkpoints[ selectedTab ][ nOffset ] == 1 )
			{
				// Without enough cash the dialog is type 1, which only returns 0 or 2, so the
				// purchase branch can never run.
				if ( cash < nPrice )
				{
					sString = Strings.get(11);
				}
				else
				{
					nDialogType = 0;
					sString = Strings.get(6);
				}
			}
			int nSelection = drawConfirmDialog( sString, nDialogType, 84, 124, 65 );
			// The price appears only in the two-choice dialog, which is shown when cash covers it.
			if ( nDialogType == 0 ) {
				fonts[1].palette = 3;
				drawText( formatMoney( nPrice ), 1, 64, 99, 17, false );
			}
			// Checkpoint state 1 becomes 2 only after a confirmed purchase. Cash and total spent
			// change together before saving.
			if ( nSelection == 1 ) // Purchase Cost & Unlock Item
			{
				try {
					checkpoints[ selectedTab ][ nOffset ] = 2;
					cash -= nPrice;
					totalSpent += nPrice;
					saveGame();
					menuDirty[ activeSlot ] = true;
					forceRedraw2 = true;
				}
				catch ( Exception e ) {
				}
			}
		}
		else
		{
			nOffset = 107;
			for ( int i = 0; i < rowSize; ++i )
			{
				nDistance = 0;
				// nDistance is still 0 here, so the blink shifts only the bullet's x, not the
				// row's y.
				int nEntryY = nOffset + i * 8 + nDistance;
				if ( menuSelection[ activeSlot ] == i )
				{
					nDistance = frameCounter % 10 < 5 ? 0 : -2;
					sprites[46].drawFrame( graphics, 7, 5 + nDistance, nEntryY, 0 );
				}
				if ( i > 0 && selectedTab > 1 )
				{
					if ( checkpoints[ selectedTab ][ i ] == 0 )
					{
						sprites[ 32 ].drawFrame( graphics, 23, 9, nEntryY, 0 );
					}
					else if ( checkpoints[ selectedTab ][ i ] == 1 && frameCounter % 10 < 5 )
					{
						sprites[ 32 ].drawFrame( graphics, 27, 9, nEntryY, 0 );
					}
				}
				if ( checkpoints[ selectedTab ][ menuSelection[ activeSlot ] ] == 0 )
				{
					graphics.setColor( 0xffffff );
					graphics.fillRect( 0, 153, 64, 7 );
				}
			}
			nDistance = selectedTab == 0 ? colorPalettes[stg].length : groupSizes[ selectedTab ];
			if ( handleMenuKeys( activeSlot, nDistance, 11, 12, true ) )
			{
				// Rows past the first with state 1 open the purchase dialog. Other rows are
				// equipped only when their state is nonzero.
				if ( selectedTab != 0 && menuSelection[ activeSlot ] > 0 && checkpoints[ selectedTab ][ menuSelection[ activeSlot ] ] == 1 )
				{
					paused2 = true;
					frameCounter2 = 1;
				}
				else if ( checkpoints[ selectedTab ][ menuSelection[ activeSlot ] ] != 0 )
				{
					equipped[ stg ][ selectedTab ] = ( byte )menuSelection[ activeSlot ];
					pushMenu( 0 );
					saveGame();
				}
			}
			if ( keyStates[ 11 ] < 0 || keyStates[ 3 ] < 0 || keyStates[ 12 ] < 0 || keyStates[ 9 ] < 0 )
			{
				// Any navigation key copies the highlighted row into colorIndex, so the stat panel
				// previews it before it is chosen.
				colorIndex[ selectedTab ] = ( byte )menuSelection[ activeSlot ];
			}
			if ( keyStates[19] < 0 ) { // previous screen
				// Going back drops the preview and puts the cursor on the equipped entry again.
				menuSelection[activeSlot] = equipped[stg][selectedTab];
				popMenu();
			}
		}
	}

	private static void handleSlotInput() throws Exception
	{
		int currentSel;
		int priorSelection;
		if ( firstFrame ) // init section
		{
			// Screen 22 always starts at the first entry; other screens reopen on the last used
			// tab.
			menuSelection[ activeSlot ] = screenId == 22 ? 0 : selectedTab;
			copySlotState( saveState[0] );
		}
		byte currentId = saveState[0];
		drawStatsPage( menuSelection[activeSlot] );
		drawCursor( false, 20, 108 + 6, true );
		drawCursor( true, 108, 108 + 6, true );
		// One entry more than groupValues; the extra last entry opens menu 1 instead of a tab.
		if ( handleMenuKeys( activeSlot, groupValues.length + 1, 13, 14, true ) )
		{
			int selId;
			if ( menuSelection[ activeSlot ] != groupValues.length ) {
				selId = 0;
				selectedTab = menuSelection[ activeSlot ];
			}
			else {
				selId = 1;
				selectedTab = 0;
			}
			pushMenu( selId );
		}
		if ( keyStates[ 13 ] >= 0 && keyStates[ 5 ] >= 0 )
		{
			if ( keyStates[ 14 ] < 0 || keyStates[ 7 ] < 0 ) // Next Tab
			{
				// The slide offset starts at ±18 and eases back to 0 by 3 per frame, which takes 6
				// frames.
				menuOffset = 18;
				if ( menuSelection[ activeSlot ] != groupValues.length )
				{
					currentSel = menuSelection[ activeSlot ];
					// Adding 9 before % keeps the result non-negative, so tab 0 wraps to 8. This
					// assumes 9 tabs.
					priorSelection = ( currentSel + 9 - 1 ) % 9;
					// skip tab 1 when there is no attached item
					if ( levelConfig[ currentId ][ 5 ] < 0 && currentSel == 1 )
					{
						// When levelConfig[..][5] is negative, tab 1 is skipped in the direction
						// of travel.
						menuSelection[ activeSlot ] = ( menuSelection[ activeSlot ] + 1 ) % 9;
						currentSel = menuSelection[ activeSlot ];
					}
					// Resets the preview for both the new and the previous tab to their equipped
					// values.
					colorIndex[ currentSel ] = equipped[ currentId ][ currentSel ];
					colorIndex[ priorSelection ] = equipped[ currentId ][ priorSelection ];
				}
			}
		}
		else // Prev Tab
		{
			menuOffset = -18;
			if ( menuSelection[ activeSlot ] != groupValues.length )
			{
				currentSel = menuSelection[ activeSlot ];
				priorSelection = ( currentSel + 1 ) % 9;
				// skip tab 1 when there is no attached item
				if ( levelConfig[ currentId ][ 5 ] < 0 && currentSel == 1 )
				{
					menuSelection[ activeSlot ] = ( menuSelection[ activeSlot ] + 9 - 1 ) % 9;
					currentSel = menuSelection[ activeSlot ];
				}
				colorIndex[ currentSel ] = equipped[ currentId ][ currentSel ];
				colorIndex[ priorSelection ] = equipped[ currentId ][ priorSelection ];
			}
		}
		if ( menuOffset > 0 )
		{
			menuOffset -= 3;
			if ( menuOffset < 0 )
			{
				menuOffset = 0;
			}
		}
		else if ( menuOffset < 0 )
		{
			menuOffset += 3;
			if ( menuOffset > 0 )
			{
				menuOffset = 0;
			}
		}
		// Previous Screen
		if ( keyStates[19] < 0 ) {
			popMenu();
		}
	}

}
