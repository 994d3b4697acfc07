/*
 * Runs the 8x8 match-three board: each cell holds a tile frame index and a flipped flag, and two
 * cells match only when both agree. init deals the whole board without ready-made runs. collapse
 * removes marked tiles, drops the tiles above into the gaps and deals new ones at the top, giving
 * each moved tile a fall offset. update animates those offsets every frame and, once nothing is
 * falling, rescans for runs and collapses again, so cascades chain. paint draws only resting
 * tiles, and update draws the falling ones clipped to the board.
 */
import javax.microedition.lcdui.Graphics;

// One cell of the 8x8 board; the static part is the board itself
public final class Board
{
	private static final int SIZE = 8;
	private static final int CELL = 21;
	// falling speed in pixels per second
	private static final int SPEED = 168;

	/**
	 * Indexed [column][row] with row 0 at the top, so falling tiles move toward higher row
	 * numbers.
	 */
	public static Board [][]cells = new Board[ SIZE ][ SIZE ];
	/**
	 * Tiles dealt by collapse since the last init, one per removed tile.
	 */
	public static int addedTiles;
	private static SpriteSheet tiles;
	private static SpriteSheet mirrored;
	// a collapse let tiles fall: look for new runs once they rest
	private static boolean settling;

	public boolean flipped;
	private int column;
	private int row;
	/**
	 * Stays -1 until deal gives the cell its first tile.
	 */
	private int state = -1;
	private boolean marked;
	// height above the cell in pixels << 14
	private int fall;

	private Board( int column, int row )
	{
		this.column = column;
		this.row = row;
	}

	public static final void init( boolean continuous )
	{
		// Both sheets load on the first init only and are reused by later boards.
		if ( tiles == null ) {
			tiles = SpriteSheet.getCached( "/k20.hex" );
			mirrored = SpriteSheet.getCachedWithFlags( "/k20.hex", 32 );
		}

		for ( int c = 0; c < SIZE; c++ ) {
			for ( int r = 0; r < SIZE; r++ ) {
				cells[ c ][ r ] = new Board( c, r );
			}
		}

		// Each cell is redealt until checkMatch(false) finds no run through it, so the starting
		// board holds no match and nothing gets marked.
		for ( int c = 0; c < SIZE; c++ ) {
			for ( int r = 0; r < SIZE; r++ ) {
				do {
					cells[ c ][ r ].deal();
				} while ( cells[ c ][ r ].checkMatch( false ) );
			}
		}

		addedTiles = 0;
		settling = false;
	}

	public static final void paint( Graphics g, SpriteSheet overlay )
	{
		overlay.drawFrame( g, 0, 0, 0 );
		for ( int c = 0; c < SIZE; c++ ) {
			for ( int r = 0; r < SIZE; r++ ) {
				// Falling tiles are skipped here because update draws them each frame.
				if ( cells[ c ][ r ].fall == 0 ) {
					cells[ c ][ r ].draw( g );
				}
			}
		}
	}

	public static final boolean update( Graphics g, long dt )
	{
		boolean falling = false;
		PuzzleScreen.clipRect( g, PuzzleScreen.BOARD_X, PuzzleScreen.BOARD_Y, SIZE * CELL, SIZE * CELL );
		for ( int c = 0; c < SIZE; c++ ) {
			for ( int r = 0; r < SIZE; r++ ) {
				Board cell = cells[ c ][ r ];
				if ( cell.fall > 0 ) {
					// A two-cell drop starts at 2*21<<14 = 688128 and shrinks by dt*SPEED per
					// frame, clamped at 0 so the tile lands exactly on its cell.
					cell.fall = (int) Math.max( cell.fall - dt * SPEED, 0L );
					cell.draw( g );
					falling = true;
				}
			}
		}
		PuzzleScreen.clipRect( g, 0, 0, PuzzleScreen.screenWidth, PuzzleScreen.screenHeight );

		// Only after every tile has landed are new runs searched for, so tiles still in motion
		// never count toward a match.
		if ( !falling && settling ) {
			settling = false;
			boolean found = false;
			for ( int c = 0; c < SIZE; c++ ) {
				for ( int r = 0; r < SIZE; r++ ) {
					// |= keeps scanning after the first hit, so every run on the board is marked
					// before a single collapse.
					found |= cells[ c ][ r ].checkMatch( true );
				}
			}
			if ( found ) {
				collapse();
				return true;
			}
		}
		return falling;
	}

	// removes the marked tiles; the ones above fall into the gaps, new ones come in from the top
	public static final void collapse()
	{
		for ( int c = 0; c < SIZE; c++ ) {
			int gap = 0;
			// Works bottom-up, and gap counts the marked cells below. With rows 5 and 6 marked,
			// row 7 stays put, row 4 moves to row 6 and row 3 moves to row 5, each starting 42 px
			// up.
			for ( int r = SIZE - 1; r >= 0; r-- ) {
				Board cell = cells[ c ][ r ];
				if ( cell.marked ) {
					cell.clearMatch();
					gap++;
				} else if ( gap > 0 ) {
					cells[ c ][ r + gap ].setState( cell.state, cell.flipped );
					cells[ c ][ r + gap ].fall = gap * CELL << 14;
				}
			}

			// The top gap rows are emptied by the shift and get fresh tiles that fall the full gap
			// height.
			for ( int r = 0; r < gap; r++ ) {
				cells[ c ][ r ].deal();
				cells[ c ][ r ].fall = gap * CELL << 14;
			}
			addedTiles += gap;
		}
		settling = true;
	}

	public final int getState()
	{
		return state;
	}

	public final void setState( int state, boolean flipped )
	{
		this.state = state;
		this.flipped = flipped;
	}

	// whether the cell lies in a run of three or more across or down; mark marks the run for removal
	public final boolean checkMatch( boolean mark )
	{
		// Uses | rather than || so that a cell in both a horizontal and a vertical run marks both
		// runs.
		return checkRun( 1, 0, mark ) | checkRun( 0, 1, mark );
	}

	public final void clearMatch()
	{
		marked = false;
	}

	private boolean checkRun( int dx, int dy, boolean mark )
	{
		int first = 0;
		while ( matches( -dx * ( first + 1 ), -dy * ( first + 1 ) ) ) {
			first++;
		}
		int last = 0;
		while ( matches( dx * ( last + 1 ), dy * ( last + 1 ) ) ) {
			last++;
		}

		// first and last count matching neighbours on each side. One match left and one right
		// gives 1+1 = 2, a run of three.
		if ( first + last < 2 ) {
			return false;
		}
		for ( int i = -first; mark && i <= last; i++ ) {
			cells[ column + dx * i ][ row + dy * i ].marked = true;
		}
		return true;
	}

	private boolean matches( int dc, int dr )
	{
		int c = column + dc;
		int r = row + dr;
		// Neighbours outside the board never match, which ends the walk at the edges.
		return c >= 0 && c < SIZE && r >= 0 && r < SIZE
				&& cells[ c ][ r ].state == state && cells[ c ][ r ].flipped == flipped;
	}

	private void deal()
	{
		setState( MainMidlet.randomInt( tiles.getFrameCount() ), MainMidlet.randomInt( 2 ) == 1 );
	}

	/**
	 * Lifts the sprite by the whole pixels in fall, so 688128 (42<<14) draws it 42 px above its
	 * cell. Flipped tiles come from the mirrored sheet.
	 */
	private void draw( Graphics g )
	{
		( flipped ? mirrored : tiles ).drawFrame( g, state, PuzzleScreen.BOARD_X + column * CELL,
				PuzzleScreen.BOARD_Y + row * CELL - ( fall >> 14 ) );
	}
}
