/*
 * Shows the title menu with two items over a tiled background. UP and DOWN toggle the highlight.
 * FIRE on the first item sets the next screen to 5, and FIRE on the second quits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The title menu: the first screen (1) and the one a puzzle is left for (3)
public final class GameScreen
{
	/**
	 * Vertical step between text lines.
	 */
	public static final int lineHeight = Config.fontHeight + Config.lineSpacing;

	public int frameCount;
	private int selected;
	private int nextScreen;
	private SpriteSheet tileSet = SpriteSheet.getCached( "/k22.hex" );
	private String title = MainMidlet.readText( 0 );
	private String []items = { MainMidlet.readText( 1 ), MainMidlet.readText( 2 ) };

	public GameScreen( int screenId )
	{
	}

	public final int getNextScreen()
	{
		return nextScreen;
	}

	public final void handleKey( int keyCode, int gameAction )
	{
		switch ( gameAction ) {
		case Canvas.UP:
		case Canvas.DOWN:
			// With only two items, both directions just swap between 0 and 1.
			selected = 1 - selected;
			break;

		case Canvas.FIRE:
			if ( selected == 0 ) {
				nextScreen = 5;
			} else {
				MainMidlet.quit();
			}
			break;

		default:
			break;
		}
	}

	public final void handleKeyRelease( int keyCode, int gameAction )
	{
	}

	public final void paint( Graphics g )
	{
		// Covers a 176x208 area with frame 0, stepping by the sheet's cell size.
		for ( int y = 0; y < 208; y += tileSet.getCellHeight() ) {
			for ( int x = 0; x < 176; x += tileSet.getCellWidth() ) {
				tileSet.drawFrame( g, 0, x, y );
			}
		}

		MainMidlet.drawText( g, title, 10000, 48 );
		for ( int i = 0; i < items.length; i++ ) {
			// Items sit two line heights apart. The highlight bar extends 4 px above and below the
			// font height.
			int y = 112 + i * 2 * lineHeight;
			if ( i == selected ) {
				g.setColor( 0xC04000 );
				g.fillRect( 40, y - 4, 96, Config.fontHeight + 8 );
			}
			MainMidlet.drawText( g, items[ i ], 10000, y );
		}
	}
}
