/*
 * Runs one screen of a tile-swapping puzzle: it loads level tables and sprites, takes key input,
 * draws the board through an off-screen buffer, and steps through a game state machine. `render`
 * is the per-frame entry point: it uses `mode` to choose between drawing the board (`drawBoard`)
 * and a text screen. `drawBoard` then advances `subState` through cursor, selection, swap, match
 * check, level-clear blink and time-to-score steps. Time values use 1<<14 units per second.
 * `startTween` and `animate` share the `prev*`/`anim*` fields to count the timer, percentage and
 * score smoothly from old to new values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScreen
{
	public static final int screenWidth = MainMidlet.getDisplayWidth();
	public static final int screenHeight = MainMidlet.getDisplayHeight();
	// 可用背景图数量
	public static final int BACKGROUND_COUNT = TimerUtil.backgroundCount;
	/**
	 * Animation length in seconds, indexed by how many TIME_GROUPS thresholds the remaining
	 * seconds exceed (0 to 5), so it has one more entry than TIME_GROUPS.
	 */
	public static final long []MOVE_STEP = { 1L, 2L, 3L, 4L, 5L, 5L };
	// 剩余秒数分组，决定结算动画时长
	public static final int []TIME_GROUPS = { 10, 30, 60, 90, 120 };
	// 数字条的纵坐标
	public static final int BAR_Y = screenHeight - 185 >> 1;
	/**
	 * Centres a 168-pixel-wide board, which holds 8 cells 21 pixels apart; for example a 240-wide
	 * screen gives (240-168)>>1 = 36.
	 */
	public static final int BOARD_X = screenWidth - 168 >> 1;
	public static final int leftMargin = BOARD_X + 2;
	public static final int rightMargin = leftMargin;
	/**
	 * The board starts 20 pixels below the digit bar.
	 */
	public static final int BOARD_Y = BAR_Y + 17 + 3;

	public int prevX;
	public SpriteSheet overlay; // 当前关卡蒙版
	public int score;
	/**
	 * cursorX/cursorY and selX/selY are pixel offsets inside the board, always multiples of 21
	 * from 0 to 147, so dividing by 21 gives the cell column and row.
	 */
	public int cursorX;
	public int cursorY;
	public int mode;
	public int subState;
	public Board cellA;
	public Board cellB;
	public SpriteSheet tileSet; // 背景
	public SpriteSheet[] frames; // 光标
	public int prevScore;
	public int prevPercent;
	public int percent; // 当前百分比
	/**
	 * Remaining time in 1<<14 units per second; shifting right by 14 gives whole seconds.
	 */
	public int timeLeft;
	public int selectedState;
	public int otherState;
	public boolean selectedFlipped;
	public boolean otherFlipped;
	/**
	 * animElapsed is clamped to animDuration once a tween ends, and subState 8 waits for that
	 * equality.
	 */
	public long animElapsed;
	public long animDuration;
	public int selX;
	public int selY;
	/**
	 * Countdown for the current subState in the same 1<<14-per-second units, lowered by each
	 * frame's dt.
	 */
	public long stateTimer;
	public int savedTime;
	/**
	 * savedMode and savedFrameDelay hold the mode and frame delay from before pausing, so they can
	 * be restored when the game resumes.
	 */
	public int savedMode;
	public SpriteSheet digitFont;
	public String titleLeft;
	public String titleRight;
	public String gameOverText;
	public String scoreLabel;
	public String playerLabel;
	public String helpText;
	public String pressText;
	public String bestLabel;
	public String retryText;
	public int stage = 0;
	public int level = MainMidlet.unlockedLevel;
	public int progressSteps; /* 已消耗的格子数量 */
	public int totalSteps;

	public boolean dirty = true;
	public boolean blink;
	public long lastFrameTime;

	/**
	 * Per-level tables loaded once from a resource in init and shared by all instances; levels
	 * past the end of a table use its last entry.
	 */
	public static byte []levelLimits;
	public static byte []timeBonus;
	public static byte []timeTable;

	// 双缓冲
	public static Graphics bufferGraphics;
	/**
	 * Static so the off-screen buffer is created once and reused on every init.
	 */
	public static Image bufferImage;

	public PuzzleScreen()
	{
		lastFrameTime = 0L;
		init( true );
	}

	public final int getStage()
	{
		return stage;
	}

	public static final Image createBuffer( int w, int h )
	{
		return Image.createImage( w, h );
	}

	public static final void clipRect( Graphics g, int x, int y, int w, int h )
	{
		g.setClip( x, y, w, h );
	}

	/**
	 * Writes the high score only when the current score beats it, then always moves to mode 8.
	 */
	public final void checkBest()
	{
		if ( score > MainMidlet.score ) {
			MainMidlet.score = score;
			MainMidlet.saveProgress();
		}

		mode = 8;
	}

	/**
	 * Saves the mode and frame delay only when not already paused, so a second pause does not
	 * overwrite the saved mode with 3; mode 5 ignores pause entirely.
	 */
	public final void pause( boolean keyPressed )
	{
		if ( mode == 5 ) {
			return;
		}

		if ( mode != 3 ) {
			savedMode = mode;
			savedTime = TimerUtil.getFrameDelay();
		}

		mode = 3;
	}

	public final void restoreState()
	{
		TimerUtil.setFrameDelay(savedTime);
		mode = savedMode;
		markDirty();
	}

	/**
	 * While a tween runs, timer, percentage and score are interpolated linearly; for example with
	 * prevPercent 40, percent 60 and half the duration elapsed, 50 is drawn. After the tween, the
	 * clock counts down only while the level is unfinished and no collapse (subState 4) is
	 * running, and it stops at zero.
	 */
	public final void animate( Graphics g, long deltaTime )
	{
		int offset = timeLeft >> 14;
		int curX, curPercent, curScore;
		animElapsed += deltaTime;

		if ( animElapsed < animDuration ) {
			curX = (int) (prevX + ( offset - prevX ) * animElapsed / animDuration);
			curPercent = (int) (prevPercent + ( percent - prevPercent ) * animElapsed / animDuration);
			curScore = (int) (prevScore + ( score - prevScore ) * animElapsed / animDuration);
		} else {
			animElapsed = animDuration;
			if ( percent < 100 && subState != 4 ) {
				timeLeft -= deltaTime;
			}
			if ( timeLeft < 0 ) {
				timeLeft = 0;
			}
			curX = timeLeft >> 14;
			curPercent = percent;
			curScore = score;
		}

		drawTimer( g, curX, 0 );
		drawTimer( g, curX, 12 );
		// 过关后闪烁显示
		if ( subState == 6 && ( System.currentTimeMillis() >> 8 & 1L ) == 1L ) {
			return;
		}
		// From subState 7 through 10 the bar shows the score, zero-padded to 4 digits, instead of
		// the percentage.
		if ( subState != 7 && subState != 8 && subState != 9 && subState != 10 ) {
			drawNumber( g, curPercent, 0 );
			drawNumber( g, curPercent, 12 );
		} else {
			drawDigits( g, curScore, 0, 4, 0 );
			drawDigits( g, curScore, 0, 4, 12 );
		}
	}

	/**
	 * Restores the frame delay and sets stage to 3 but leaves mode at 3.
	 */
	public final void restoreTimer()
	{
		TimerUtil.setFrameDelay(savedTime);
		onResume();

		stage = 3;
	}

	/**
	 * deltaX is in quarter-seconds, because it is shifted by 12 into 1<<14-per-second units. The
	 * percentage is snapped to 100 once it reaches 99 or more; for example 99 of 100 steps shows
	 * as 100.
	 */
	public final void startTween( int deltaX, int delta, int deltaScore, long duration )
	{
		prevX = timeLeft >> 14;
		timeLeft += ( deltaX << 12 );
		progressSteps += delta;
		prevPercent = percent;
		percent = progressSteps * 100 / totalSteps;
		if ( percent > 99 ) {
			percent = 100;
		}

		prevScore = score;
		score += deltaScore;

		animElapsed = 0;
		animDuration = duration;
	}

	/**
	 * continuous=true starts a fresh game and resets score and cursor; false keeps them for the
	 * next level. Tables, sprites and strings are loaded only on the first call.
	 */
	public final void init( boolean continuous )
	{
		mode = 0;
		subState = 0;
		blink = true;
		dirty = true;

		if ( timeTable == null ) {
			// The resource holds three length-prefixed byte arrays in a row: levelLimits,
			// timeBonus, timeTable. Each length is one signed byte.
			byte []cls_data = MainMidlet.readResource( "/k30.hex", false );
			int offset = 1;
			int count = cls_data[ 0 ];
			levelLimits = new byte[ count ];

			System.arraycopy( cls_data, offset, levelLimits, 0, count );
			offset += count;

			count = cls_data[ offset++ ];
			timeBonus = new byte[ count ];
			System.arraycopy( cls_data, offset, timeBonus, 0, count );
			offset += count;

			count = cls_data[ offset++ ];
			timeTable = new byte[ count ];
			System.arraycopy( cls_data, offset, timeTable, 0, count );
		}

		// Level numbers start at 1, hence level - 1. The table entry is whole seconds, shifted
		// into 1<<14 units.
		timeLeft = timeTable[ Math.min( level - 1, timeTable.length - 1 ) ] << 14;
		percent = 0;
		progressSteps = 0;
		// Masked with 255 so step counts above 127 are read as unsigned.
		totalSteps = levelLimits[ Math.min( level - 1, levelLimits.length - 1 ) ] & 255;
		selX = selY = 0;
		stateTimer = animElapsed = animDuration = 0;

		if ( continuous ) {
			score = 0;
			cursorX = 63;
			cursorY = 84;
		}

		Board.init( continuous );

		overlay = null;
		System.gc();

		if ( bufferImage == null ) {
			bufferImage = createBuffer( screenWidth, screenHeight );

			bufferGraphics = bufferImage.getGraphics();
		}

		overlay = new SpriteSheet( 320, 1 + ( level - 1 ) % BACKGROUND_COUNT );
		clipRect( bufferGraphics, 0, 0, screenWidth, screenHeight );
		overlay.drawFrame( bufferGraphics, 0, 0, 0 );

		// Only the strip around the digit bar is copied from this sheet, and the clip is then
		// narrowed to the board area below it.
		final SpriteSheet board = new SpriteSheet( 8256, 1 + ( level - 1 ) % BACKGROUND_COUNT );
		clipRect( bufferGraphics, BOARD_X + 1, BAR_Y - 1, 166, 19 );
		board.drawFrame( bufferGraphics, 0, 0, 0 );
		clipRect( bufferGraphics, 0, BOARD_Y, screenWidth, screenHeight - BOARD_Y );

		if ( tileSet == null ) {
			frames = new SpriteSheet[ 16 ];
			digitFont = SpriteSheet.getCached( "/k23.hex" );

			byte []rgba = new byte[ 9 ];

			SpriteSheet.setSharedPalette( rgba );

			// 光标逐帧变亮
			for ( int i = 0; i < frames.length; i++ ) {
				// The shared palette array is updated before each cursor frame is built. Its three
				// entries rise from 128 at i=0 to 128 + (127*15 >> 4) = 247 at i=15.
				rgba[ 3 ] = rgba[ 4 ] = rgba[ 5 ] = (byte) ( 0x80 + ( ( 127 * i ) >> 4 ) & 0xff );

				frames[ i ] = new SpriteSheet( 16384, "/k21.hex" );
			}

			tileSet = SpriteSheet.getCached( "/k22.hex" );
		}

		if ( pressText == null ) {
			helpText = MainMidlet.readText(10);
			titleLeft = MainMidlet.readText(5);
			titleRight = MainMidlet.readText(15);
			pressText = MainMidlet.readText(7);
		}

		if ( scoreLabel == null ) {
			playerLabel = MainMidlet.readText(6);
			retryText = MainMidlet.readText(8);
			gameOverText = MainMidlet.readText(9);
			bestLabel = MainMidlet.readText( 12 );
			scoreLabel = MainMidlet.readText( 11 );
		}

		TimerUtil.setFrameDelay(5);
	}

	public final void handleKey( int key, int action )
	{
		// The left soft key toggles between paused and running, except in modes 4 and 5.
		if ( isSoftKeyLeft( key ) ) {
			if ( mode != 4 && mode != 5 ) {
				if ( mode == 3 ) {
					restoreState();
				} else {
					pause( true );
				}
			}

			return;
		}

		if ( isSoftKeyRight( key ) ) {
			if ( mode == 4 || mode == 5 ) {
				return;
			}

			if ( mode == 3 ) {
				restoreTimer();
			} else {
				pause( false );
			}

			return;
		}

		switch ( key ) {
		case Canvas.KEY_STAR:
			if ( Config.debug ) {
				advanceLevel();
			}
			break;

		default:
			switch ( action ) {
			case Canvas.LEFT:
				// The cursor moves only while picking (subState 0 or 1). It steps 21 pixels and
				// wraps between 0 and 147, so from column 0, LEFT goes to column 7.
				if ( subState != 0 && subState != 1 ) {
					return;
				}
				cursorX -= 21;
				if ( cursorX < 0 ) {
					cursorX = 147;
				}
				break;

			case Canvas.RIGHT:
				if ( subState != 0 && subState != 1 ) {
					return;
				}
				cursorX += 21;
				if ( cursorX > 147 ) {
					cursorX = 0;
				}
				break;

			case Canvas.UP:
				if ( subState != 0 && subState != 1 ) {
					return;
				}
				cursorY -= 21;
				if ( cursorY < 0 ) {
					cursorY = 147;
				}
				break;

			case Canvas.DOWN:
				if ( subState != 0 && subState != 1 ) {
					return;
				}
				cursorY += 21;
				if ( cursorY > 147 ) {
					cursorY = 0;
				}
				break;

			case Canvas.FIRE:
				switch ( mode ) {
				case 2:
					if ( subState == 1 ) {
						// A Manhattan distance of exactly 21 means the two cells share an edge.
						// That starts the swap; any other cell becomes the new selection.
						if ( Math.abs( selX - cursorX ) + Math.abs( selY - cursorY ) == 21 ) {
							subState = 2;
						} else {
							selX = cursorX;
							selY = cursorY;
						}
					} else if ( subState == 0 ) {
						selX = cursorX;
						selY = cursorY;
						subState = 1;
					}
					break;

				case 0:
					mode = 1;
					break;

				case 4:
					overlay = null;
					System.gc();
					// level has already been increased by advanceLevel, so level - 2 picks the
					// image of the level just cleared.
					overlay = SpriteSheet.getNumbered( 1 + ( level - 2 ) % BACKGROUND_COUNT, 64 );
					mode = 5;
					break;

				case 5:
					mode = 7;
					break;

				case 8:
					mode = 9;
					break;

				default:
					break;
				}

				break;

			default:
				break;
			}
			break;
		}
	}

	/**
	 * Compares raw key codes, not game actions.
	 */
	public final boolean isSoftKeyLeft( int key )
	{
		return -6 == key;
	}

	public final boolean isSoftKeyRight( int key )
	{
		return -7 == key;
	}

	public final void keyReleased( int key, int action )
	{
		if ( !isSoftKeyLeft( key ) && isSoftKeyRight( key ) ) {
		}
	}

	/**
	 * Raises both the global unlocked level and this screen's level, and saves progress even when
	 * no high score was set.
	 */
	public final void advanceLevel()
	{
		++MainMidlet.unlockedLevel;
		++level;
		if ( score > MainMidlet.score ) {
			MainMidlet.score = score;
		}

		MainMidlet.saveProgress();
		mode = 4;
	}

	public final void drawBoard( Graphics g )
	{
		long dt;
		long now = System.currentTimeMillis();
		if ( lastFrameTime == 0 ) {
			dt = 0;
		} else {
			// 把毫秒换算成 1<<14 为一秒的时间单位，并限制最大步长
			dt = Math.min( ( now - lastFrameTime << 14 ) / 1000L, 1638L );
		}
		lastFrameTime = now;

		// Order matters: the board is painted into the buffer and copied to the screen, then the
		// bar numbers and moving tiles are drawn over it with g.
		Board.paint( bufferGraphics, overlay );

		g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		animate( g, mode == 2 ? dt : 0 );

		// Time passes only in mode 2. When Board.update returns false during a collapse, input is
		// allowed again.
		if ( !Board.update( g, mode == 2 ? dt : 0 ) && subState == 4 ) {
			subState = 0;
		}

		if ( Board.addedTiles > 0 ) {
			// Each batch of added tiles counts toward the level progress and adds the level's time
			// bonus in quarter-seconds, tweened over 9830 units (about 0.6 s).
			startTween( timeBonus[ Math.min( level - 1, timeBonus.length - 1 ) ],
					Board.addedTiles, 0, 9830L );
			Board.addedTiles = 0;
		}

		if ( mode == 2 ) {
			if ( subState == 0 ) {
				if ( percent == 100 ) {
					subState = 6;
					// 1<<15 keeps the cleared-level blink going for 2 seconds.
					stateTimer = 1 << 15;
				} else if ( timeLeft == 0 ) {
					// 已超时
					subState = 11;
					checkBest();
				}
			}

			int cursorDrawX = BOARD_X + cursorX - 1;
			int cursorDrawY = BOARD_Y + cursorY - 1;

			// animFrame runs 0 to 30 in 32 ms steps. The index below maps it to 0..15 then 15..1,
			// so the cursor brightens and dims.
			final int animFrame = (int) ( ( now >> 5 ) % 31L );
			switch ( subState ) {
			case 0: {
				frames[ animFrame < 16 ? animFrame : 31 - animFrame ]
						.drawFrame( g, 0, cursorDrawX, cursorDrawY );
				break;
			}

			case 1: {
				frames[ animFrame < 16 ? animFrame : 31 - animFrame ]
						.drawFrame( g, 0, BOARD_X + selX - 1, BOARD_Y + selY - 1 );

				// When the cursor is next to the selection, the clip cuts one pixel from the
				// cursor's side that faces the selected cell before the cursor is drawn.
				if ( Math.abs( selX - cursorX ) + Math.abs( selY - cursorY ) == 21 ) {

					if ( cursorX < selX ) {
						clipRect( g, cursorDrawX, cursorDrawY,
								frames[ 0 ].getCellWidth() - 1,
								frames[ 0 ].getCellHeight() );
					}

					if ( cursorX > selX ) {
						clipRect( g, cursorDrawX + 1, cursorDrawY,
								frames[ 0 ].getCellWidth() - 1,
								frames[ 0 ].getCellHeight() );
					}

					if ( cursorY < selY ) {
						clipRect( g, cursorDrawX, cursorDrawY,
								frames[ 0 ].getCellWidth(),
								frames[ 0 ].getCellHeight() - 1 );
					}

					if ( cursorY > selY ) {
						clipRect( g, cursorDrawX, cursorDrawY + 1,
								frames[ 0 ].getCellWidth(),
								frames[ 0 ].getCellHeight() - 1 );
					}
				}

				frames[ animFrame < 16 ? animFrame : 31 - animFrame ]
						.drawFrame( g, 0, cursorDrawX, cursorDrawY );

				//还原cursor区域
				clipRect( g, 0, 0, screenWidth, screenHeight );

				break;
			}

			// Swaps the two cells' state and flip flag, then waits 6553 units (about 0.4 s) before
			// checking for a match.
			case 2: {
				// 交换两个格子
				cellA = Board.cells[ cursorX / 21 ][ cursorY / 21 ];
				cellB = Board.cells[ selX / 21 ][ selY / 21 ];
				selectedState = cellA.getState();
				otherState = cellB.getState();
				selectedFlipped = cellA.flipped;
				otherFlipped = cellB.flipped;

				cellA.setState( otherState, otherFlipped );
				cellB.setState( selectedState, selectedFlipped );

				subState = 3;
				stateTimer = 6553L;
				break;
			}

			case 3:
				stateTimer -= dt;
				if ( stateTimer < 0 ) {
					// A non-short-circuit | so both cells are always checked and both can be
					// marked.
					if ( cellA.checkMatch( true ) | cellB.checkMatch( true ) ) {
						subState = 4;
						Board.collapse();

						cellA.clearMatch();
						cellB.clearMatch();
						break;
					}

					// 无法消除，换回原位
					cellA.setState( selectedState, selectedFlipped );
					cellB.setState( otherState, otherFlipped );

					subState = 0;
				}
				break;

			case 6:
				stateTimer -= dt;
				if ( stateTimer < 0 ) {
					subState = 7;
					stateTimer = 13107L;
				}
				break;

			case 7:
				stateTimer -= dt;
				if ( stateTimer < 0 ) {
					subState = 8;
					// 剩余时间换算成得分
					int offset = 0, s = timeLeft >> 14;
					for ( ; offset < TIME_GROUPS.length && s > TIME_GROUPS[ offset ]; offset++ ) {
					}

					// Subtracting s<<2 quarter-seconds removes all whole seconds from the clock
					// while turning them into points. For example, 45 s left at level 5 adds 45*2
					// = 90 points; 45 passes the 10 and 30 thresholds, so MOVE_STEP[2] gives a
					// 3-second tween.
					startTween( 0 - ( s << 2 ), 0, s * Math.max( level >> 1, 1 ), MOVE_STEP[ offset ] << 14 );
				}
				break;

			case 8:
				// animate clamps animElapsed to animDuration, so this holds once the score tween
				// has finished.
				if ( animElapsed == animDuration ) {
					subState = 9;
					stateTimer = 13107L;
				}
				break;

			case 9:
				stateTimer -= dt;
				if ( stateTimer < 0 ) {
					subState = 10;
					advanceLevel();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Utility method to draw centered text. There must be maximum of 2 items.
	 * 
	 * @param g
	 * @param item1
	 * @param item2
	 * @param alignToBottom
	 */
	public final void drawCenteredText( Graphics g, String item1, String item2,
			boolean alignToBottom )
	{
		// With two lines, item1 goes one full line (font height plus spacing) above centre, item2
		// at centre and the prompt one line below. With one line the step is halved.
		int offset = ( Config.fontHeight + Config.lineSpacing ) / ( item2 == null ? 2 : 1 );

		int y = screenHeight - Config.fontHeight >> 1;
		MainMidlet.drawText( g, item1, 10000, y - offset );

		if ( item2 != null ) {
			MainMidlet.drawText( g, item2, 10000, y );
		}

		if ( blink ) {
			y += offset;
			if ( alignToBottom ) {
				y = screenHeight - Config.fontHeight - 1;
			}
			MainMidlet.drawText( g, pressText, 10000, y );
		}
	}

	public final void drawBackground( Graphics g )
	{
		for ( int y = 0; y < screenHeight; y += tileSet.getCellHeight() ) {
			for ( int x = 0; x < screenWidth; x += tileSet.getCellWidth() ) {
				tileSet.drawFrame( g, 0, x, y );
			}
		}
	}

	// 右对齐绘制百分比，第11帧为百分号
	public final void drawNumber( Graphics g, int value, int xOffset )
	{
		// Right-aligns the number at the right margin. Each glyph is placed 3 pixels closer than
		// its width, so neighbouring glyphs overlap by 3.
		int x = screenWidth - rightMargin - digitFont.getFrameWidth( 11 );
		digitFont.drawFrame( g, 11 + xOffset, x, BAR_Y );

		int tens = 0;
		int ones = 0;
		// For 100, tens and ones stay 0 and a leading 1 is added below, giving "100".
		if ( value < 100 ) {
			tens = value / 10;
			ones = value - tens * 10;
		}

		x -= digitFont.getFrameWidth( ones ) - 3;
		digitFont.drawFrame( g, ones + xOffset, x, BAR_Y );
		x -= digitFont.getFrameWidth( tens ) - 3;
		digitFont.drawFrame( g, tens + xOffset, x, BAR_Y );

		if ( value == 100 ) {
			x -= digitFont.getFrameWidth( 1 ) - 3;
			digitFont.drawFrame( g, 1 + xOffset, x, BAR_Y );
		}
	}

	public final void drawTimer( Graphics g, int frame, int xOffset )
	{
		int x = leftMargin; //当前偏移

		// Clamped to 599 seconds so the single minute digit shows at most 9:59. For example, 135 s
		// draws as 2:15.
		if ( frame > 599 ) {
			frame = 599;
		}

		// 算出分钟数
		int offset = 0;
		while ( frame > 59 ) {
			frame -= 60;
			++offset;
		}

		digitFont.drawFrame( g, offset + xOffset, x, BAR_Y );       //绘制分钟数
		x += digitFont.getFrameWidth( offset ) - 3;
		digitFont.drawFrame( g, 10 + xOffset, x, BAR_Y );         //绘制冒号
		x += digitFont.getFrameWidth( 10 ) - 3;

		offset = frame / 10;
		digitFont.drawFrame( g, offset + xOffset, x, BAR_Y );   // 十位秒
		x += digitFont.getFrameWidth( offset ) - 3;

		// 绘制最后一位的秒
		digitFont.drawFrame( g, frame - offset * 10 + xOffset, x, BAR_Y );
	}

	// 递归右对齐绘制至少 offset 位数字，返回下一位的横坐标
	public final int drawDigits( Graphics g, int frame, int x, int offset, int xOffset )
	{
		// Recursion draws higher digits first until the number is used up and at least offset
		// digits are placed. For example, 57 with offset 4 draws 0,0,5,7. The deepest call places
		// the leftmost digit at screenWidth minus the summed widths, the margin and 3.
		int high = frame / 10;
		int digit = frame - high * 10;
		int width = digitFont.getFrameWidth( digit ) - 3;
		x += width;
		offset--;

		int digitX;
		if ( high <= 0 && offset <= 0 ) {
			digitX = screenWidth - x - rightMargin - 3;
		} else {
			digitX = drawDigits( g, high, x, offset, xOffset );
		}

		digitFont.drawFrame( g, digit + xOffset, digitX, BAR_Y );

		return digitX + width;
	}

	public final void markDirty()
	{
		dirty = true;
	}

	public final void onResume()
	{
	}

	public final void render( Graphics g )
	{
		// Mode 7 shows the help text over the overlay for one frame and then sets mode 6, which
		// calls init(false) on the next render to load the next level.
		if ( mode == 7 ) {
			overlay.drawFrame( g, 0, 0, 0 );
			MainMidlet.drawText( g, helpText, 10000, ( screenHeight - MainMidlet.fontImage.getCellHeight() >> 1 )
					- ( Config.fontHeight >> 1 ) );
			mode = 6;
		} else {
			if ( mode != 6 ) {
				if ( mode == 5 ) {
					overlay.drawFrame( g, 0, 0, 0 );
				} else {
					drawBoard( g );
				}
			}

			switch ( mode ) {
			case 0:
				// Text screens slow the frame delay to 200 and flip blink each frame, so the
				// prompt flashes.
				TimerUtil.setFrameDelay(200);
				drawBackground( g );
				drawCenteredText( g, new StringBuffer()
						.append(playerLabel).append(" ").append(level).toString(),
						new StringBuffer().append(scoreLabel).append(" ")
						.append(MainMidlet.score).toString(), false );
				blink = !blink;
				markDirty();
				break;

			case 1:
				TimerUtil.setFrameDelay(5);
				MainMidlet.paused = false;
				mode = 2;
				markDirty();
				break;

			case 2:
				// A pause raised through MainMidlet.paused follows the same save-then-pause path
				// as pause(), and the flag is cleared.
				if ( MainMidlet.paused ) {
					MainMidlet.paused = false;

					if ( mode != 3 ) {
						savedMode = mode;
						savedTime = TimerUtil.getFrameDelay();
					}

					mode = 3;
				}
				break;

			case 3:
				TimerUtil.setFrameDelay(200);

				if ( MainMidlet.paused ) {
					MainMidlet.paused = false;
				}
				drawBackground( g );

				if ( blink ) {
					MainMidlet.drawText( g, titleLeft, 1, screenHeight - Config.fontHeight - 1 );
					// The right title's x is taken from the value drawText returns for a null
					// Graphics, measured back from the right edge, minus 1.
					MainMidlet.drawText( g, titleRight, screenWidth - MainMidlet.drawText( null, titleRight, 0, 0 ) - 1, screenHeight - Config.fontHeight - 1 );
				}

				blink = !blink;
				markDirty();
				break;

			case 4:
				TimerUtil.setFrameDelay(200);
				drawBackground( g );
				drawCenteredText( g, retryText, null, false );
				blink = !blink;
				markDirty();
				break;

			case 5:
				drawCenteredText( g, "", null, true );
				blink = !blink;
				break;

			case 6:
				init( false );
				break;

			case 8:
				TimerUtil.setFrameDelay(200);
				drawBackground( g );
				drawCenteredText( g, gameOverText, new StringBuffer()
						.append(bestLabel).append(" ").append(score).toString(), false );
				blink = !blink;
				markDirty();
				break;

			case 9:
				// Mode 9, reached by FIRE on the game-over screen, restarts the whole game with
				// score and cursor reset.
				init( true );
				break;

			default:
				break;
			}
		}
	}
}
