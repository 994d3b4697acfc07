/*
 * Checks the board's deal, run detection, collapse and cascade on the static Board.cells grid,
 * which every test shares and rewrites. Each test gets a fresh phone and deal from deal(). Most
 * then overwrite the grid with pattern() so that no run exists, plant chosen kinds, and call
 * checkMatch, collapse or update directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class BoardTest
{
	// three kinds in a pattern with no run across or down
	static void pattern()
	{
		// The formula (c + 2r) % 3 steps by 1 across and by 2 down, so any three neighbours in a
		// line hold 0, 1 and 2 in some order: row 0 reads 0,1,2 and column 0 reads 0,2,1.
		for ( int c = 0; c < 8; c++ ) {
			for ( int r = 0; r < 8; r++ ) {
				Board.cells[ c ][ r ].setState( ( c + 2 * r ) % 3, false );
			}
		}
	}

	static boolean anyRun()
	{
		boolean found = false;
		for ( int c = 0; c < 8; c++ ) {
			for ( int r = 0; r < 8; r++ ) {
				// Using |= keeps the scan going over all 64 cells even after one reports a run.
				found |= Board.cells[ c ][ r ].checkMatch( false );
			}
		}
		return found;
	}

	@Before
	public void deal()
	{
		Phone.start();
		Board.init( true );
	}

	@Test
	public void freshDealHasNoRun()
	{
		// Each of twenty successive deals must come out with no run.
		for ( int i = 0; i < 20; i++ ) {
			Board.init( true );
			assertFalse( anyRun() );
		}
	}

	@Test
	public void runsAcrossAndDownNotAcrossFlippedOrOtherTile()
	{
		pattern();
		assertFalse( anyRun() );
		// Two cells of kind 0 set with true plus a third set with false make no run, and neither
		// does a third of kind 1; only three of kind 0, all set with true, count as a run.
		Board.cells[ 0 ][ 0 ].setState( 0, true );
		Board.cells[ 1 ][ 0 ].setState( 0, true );
		Board.cells[ 2 ][ 0 ].setState( 0, false );
		assertFalse( anyRun() );
		Board.cells[ 2 ][ 0 ].setState( 1, true );
		assertFalse( anyRun() );
		Board.cells[ 2 ][ 0 ].setState( 0, true );
		assertTrue( Board.cells[ 0 ][ 0 ].checkMatch( false ) );

		pattern();
		// Column 5, rows 3 to 5, of kind 2 form a run found from its end cell, while the cell
		// below it at row 6 reports none.
		Board.cells[ 5 ][ 3 ].setState( 2, true );
		Board.cells[ 5 ][ 4 ].setState( 2, true );
		Board.cells[ 5 ][ 5 ].setState( 2, true );
		assertTrue( Board.cells[ 5 ][ 5 ].checkMatch( false ) );
		assertFalse( Board.cells[ 5 ][ 6 ].checkMatch( false ) );
	}

	@Test
	public void collapseCountsDropsAndRefills()
	{
		pattern();
		for ( int r = 5; r < 8; r++ ) {
			Board.cells[ 0 ][ r ].setState( 0, true );
		}
		// These kinds are recorded before collapse: the row-4 tile must drop three rows to row 7,
		// and column 1 must not move.
		int above = Board.cells[ 0 ][ 4 ].getState();
		int beside = Board.cells[ 1 ][ 7 ].getState();
		assertTrue( Board.cells[ 0 ][ 6 ].checkMatch( true ) );
		Board.collapse();
		// Three cleared cells give three new tiles, which fill rows 0 to 2 of column 0 with valid
		// kinds.
		assertEquals( 3, Board.addedTiles );
		assertEquals( above, Board.cells[ 0 ][ 7 ].getState() );
		assertFalse( Board.cells[ 0 ][ 7 ].flipped );
		assertEquals( beside, Board.cells[ 1 ][ 7 ].getState() );
		for ( int r = 0; r < 3; r++ ) {
			assertTrue( Board.cells[ 0 ][ r ].getState() >= 0 );
		}
	}

	@Test
	public void cascadeGoesOnUntilBoardRests()
	{
		pattern();
		// once the run in column 0 is gone, the tile of row 4 lands beside two of its kind
		for ( int r = 5; r < 8; r++ ) {
			Board.cells[ 0 ][ r ].setState( 0, true );
		}
		// Kind 1 at (0,4), (1,7) and (2,7) means that after the drop, row 7 reads 1,1,1 in columns
		// 0 to 2.
		Board.cells[ 0 ][ 4 ].setState( 1, true );
		Board.cells[ 1 ][ 7 ].setState( 1, true );
		Board.cells[ 2 ][ 7 ].setState( 1, true );
		Board.cells[ 0 ][ 6 ].checkMatch( true );
		Board.collapse();

		Image image = Image.createImage( 176, 208 );
		int frames = 0;
		// update returns true while the board still moves, so the loop counts frames until it
		// rests and fails if that takes 100 or more; the second run adds three more tiles, at
		// least six in all.
		while ( Board.update( image.getGraphics(), 1638 ) ) {
			frames++;
		}
		assertTrue( frames > 0 && frames < 100 );
		assertTrue( Board.addedTiles >= 6 );
		assertFalse( anyRun() );
	}
}
