/*
 * Plays levels through Phone, covering swaps, clears, winning, time-out, pause, saving and
 * sprite-sheet loading. Each test starts from Phone.play() or Phone.start(), then sets board cells
 * or PuzzleScreen fields directly to reach a case quickly. Time moves forward with Phone.tick, and
 * the test reads mode, score, level and percent afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class PuzzleTest
{
	// the cursor starts on cell (3, 4); a swap of (3, 4) and (2, 4) makes a run of a kind found nowhere else
	static void swapIntoRun()
	{
		BoardTest.pattern();
		// Row 4 of the pattern reads 2,0,1,2 in columns 0 to 3; with columns 0, 1 and 3 set to
		// kind 0, moving the kind-0 tile from column 3 to 2 completes 0,0,0.
		Board.cells[ 0 ][ 4 ].setState( 0, true );
		Board.cells[ 1 ][ 4 ].setState( 0, true );
		Board.cells[ 3 ][ 4 ].setState( 0, true );
		Phone.press( Phone.FIRE );
		Phone.press( Phone.LEFT );
		Phone.press( Phone.FIRE );
		// Twenty frames of 0.1 s let the swap and the clear play out.
		Phone.tick( 20 );
	}

	@Test
	public void swapWithoutRunIsUndoneAndRunClearsTiles()
	{
		PuzzleScreen p = Phone.play();
		BoardTest.pattern();
		// Swapping (3,4), of kind 2, with (4,4), of kind 0, forms no run, so after ten frames both
		// tiles are back and percent stays 0.
		Phone.press( Phone.FIRE );
		Phone.press( Phone.RIGHT );
		Phone.press( Phone.FIRE );
		Phone.tick( 10 );
		assertEquals( 2, Board.cells[ 3 ][ 4 ].getState() );
		assertEquals( 0, Board.cells[ 4 ][ 4 ].getState() );
		assertEquals( 0, p.percent );

		// LEFT brings the cursor back to (3,4), where swapIntoRun expects it.
		Phone.press( Phone.LEFT );
		swapIntoRun();
		assertTrue( p.percent >= 25 );
		for ( int c = 0; c < 3; c++ ) {
			assertFalse( Board.cells[ c ][ 4 ].flipped );
		}
	}

	@Test
	public void wonLevelTurnsTimeIntoScoreShowsPictureAndGoesOn()
	{
		PuzzleScreen p = Phone.play();
		// With totalSteps lowered to 3, the single run from swapIntoRun completes the level.
		p.totalSteps = 3;
		swapIntoRun();
		// The loop allows up to 300 frames for the win to play out; it ends in mode 4, with score
		// earned and level 2 unlocked.
		for ( int i = 0; i < 300 && p.mode != 4; i++ ) {
			Phone.tick( 1 );
		}
		assertEquals( 4, p.mode );
		assertTrue( p.score > 0 );
		assertEquals( 2, MainMidlet.unlockedLevel );

		Phone.press( Phone.FIRE );
		// the sun of level 1's picture, in colour
		assertEquals( 0xFFDC28, Phone.pixel( 32 + 130, 56 + 50 ) );
		Phone.press( Phone.FIRE );
		Phone.paint();
		assertEquals( 0, p.mode );
		assertEquals( 2, p.level );
	}

	@Test
	public void timeOutIsGameOverKeepsBestAndFireRetries()
	{
		PuzzleScreen p = Phone.play();
		p.score = 7;
		// 620 frames, or 62 s of game time, run the clock out: mode becomes 8, and the score of 7
		// is kept in MainMidlet.score.
		Phone.tick( 620 );
		assertEquals( 8, p.mode );
		assertEquals( 7, MainMidlet.score );

		// FIRE retries from level 1 with the score reset to 0.
		Phone.press( Phone.FIRE );
		Phone.paint();
		assertEquals( 0, p.mode );
		assertEquals( 1, p.level );
		assertEquals( 0, p.score );
	}

	@Test
	public void softKeysPauseResumeAndLeaveForMenu()
	{
		PuzzleScreen p = Phone.play();
		Phone.press( Phone.SOFT_LEFT );
		assertEquals( 3, p.mode );
		// While paused in mode 3, timeLeft does not change over ten frames; a second SOFT_LEFT
		// resumes to mode 2.
		int time = p.timeLeft;
		Phone.tick( 10 );
		assertEquals( time, p.timeLeft );
		Phone.press( Phone.SOFT_LEFT );
		assertEquals( 2, p.mode );

		// A pauseApp from the platform also pauses the game, and SOFT_RIGHT from the pause leaves
		// for the menu.
		Phone.midlet.pauseApp();
		Phone.paint();
		assertEquals( 3, p.mode );
		Phone.press( Phone.SOFT_RIGHT );
		assertNotNull( Phone.menu() );
	}

	@Test
	public void progressSurvivesRestart()
	{
		Phone.start();
		MainMidlet.unlockedLevel = 3;
		MainMidlet.score = 42;
		// hideNotify saves progress; the in-memory values are then wiped, so only a reload can
		// bring them back.
		MainMidlet.screen.hideNotify();
		MainMidlet.unlockedLevel = 1;
		MainMidlet.score = 0;

		// restart keeps the same phone and record store, so the saved score and level 3 come back.
		Phone.restart();
		assertEquals( 42, MainMidlet.score );
		Phone.press( Phone.FIRE );
		assertEquals( 3, Phone.puzzle().level );
	}

	@Test
	public void sheetsSkipFramesTheyLackAndFindFramesPastTheirOwnPalette()
	{
		Phone.start();
		Graphics g = Phone.image.getGraphics();
		// Frame 0 of one sheet and frame 1 of a cached sheet are drawn; the test passes as long as
		// neither call throws.
		new SpriteSheet( 0, "/k78.hex" ).drawFrame( g, 0, 0, 0 );
		SpriteSheet.getCached( "/k22.hex" ).drawFrame( g, 1, 0, 0 );

		// a shared palette of another size than the one the sheet holds
		SpriteSheet.setSharedPalette( new byte[ 768 ] );
		SpriteSheet tiles = new SpriteSheet( 16384, "/k20.hex" );
		assertEquals( 3, tiles.getFrameCount() );
		assertNotNull( tiles.getFrame( 2 ) );
	}
}
