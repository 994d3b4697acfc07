/*
 * Drives the menu through Phone key presses and reads the painted image. It checks the highlight,
 * the play and exit items, and the landscape cover screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest
{
	/**
	 * This is the colour of the highlight bar behind the selected item, compared as RGB without
	 * alpha.
	 */
	static final int BAR = 0xC04000;

	@Test
	public void startShowsMenuAndPlayOpensPuzzle()
	{
		Phone.start();
		// The bar starts behind the first item; DOWN moves it 24 pixels lower, and the first row
		// loses it.
		assertEquals( BAR, Phone.pixel( 32 + 45, 56 + 110 ) );
		Phone.press( Phone.DOWN );
		assertEquals( BAR, Phone.pixel( 32 + 45, 56 + 134 ) );
		assertNotEquals( BAR, Phone.pixel( 32 + 45, 56 + 110 ) );
		Phone.press( Phone.UP );
		// UP returns to the first item, and FIRE there opens a puzzle at the highest unlocked
		// level.
		Phone.press( Phone.FIRE );
		assertNotNull( Phone.puzzle() );
		assertEquals( MainMidlet.unlockedLevel, Phone.puzzle().level );
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Phone.start();
		// The second item ends the MIDlet: notifyDestroyed sets Phone.destroyed and the screen
		// field is cleared.
		Phone.press( Phone.DOWN );
		Phone.press( Phone.FIRE );
		assertTrue( Phone.destroyed );
		assertNull( MainMidlet.screen );
		// the game thread ends after it: let it go before the next test starts a phone
		Thread.sleep( 100 );
	}

	@Test
	public void landscapeCoversGameAndIgnoresKeysUntilTurnedBack()
	{
		TimerUtil screen = Phone.start();
		screen.sizeChanged( 320, 240 );
		// The canvas paints into Phone.image, so that image must be swapped for one of the new
		// size.
		Phone.image = Image.createImage( 320, 240 );
		// In landscape, FIRE does nothing: a grey cover with white text is painted and the menu
		// stays.
		Phone.press( Phone.FIRE );
		assertEquals( 0x404040, Phone.pixel( 2, 2 ) );
		assertTrue( Phone.count( 0xFFFFFF ) > 100 );
		assertNotNull( Phone.menu() );

		screen.sizeChanged( 240, 320 );
		Phone.image = Image.createImage( 240, 320 );
		Phone.press( Phone.FIRE );
		assertNotNull( Phone.puzzle() );
	}
}
