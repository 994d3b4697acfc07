/*
 * Boots MicroEmulator without a window so tests can run the game MIDlet inside the JVM. start()
 * installs a device, an in-memory record store and a seeded Random, then restart() launches the
 * MIDlet. press, tick and paint drive the current screen and paint it into the shared static
 * image, which pixel and count then read. puzzle() and menu() reach the screen's private fields by
 * reflection. All of this state is static, so each test calls start or play before anything else.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.Common;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

// The phone for tests: a headless MicroEmulator in this JVM, the game's canvas painted into an Image
final class Phone implements EmulatorContext
{
	/**
	 * These are the key codes handed to keyPressed and keyReleased for fire, the four arrows and
	 * the two soft keys.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static MainMidlet midlet;
	static Image image;
	static boolean destroyed;

	/**
	 * Each of these three is created on first request and then reused for the life of this
	 * context.
	 */
	private DeviceDisplay display;
	private FontManager fonts;
	private InputMethod input;

	// the game thread's repaints go nowhere: tests paint the canvas themselves
	public DisplayComponent getDisplayComponent()
	{
		return new DisplayComponent() {
			public void addDisplayRepaintListener( DisplayRepaintListener l ) {}
			public void removeDisplayRepaintListener( DisplayRepaintListener l ) {}
			public MutableImage getDisplayImage() { return null; }
			public void repaintRequest( int x, int y, int w, int h ) {}
		};
	}
	public InputMethod getDeviceInputMethod() { return input == null ? input = new J2SEInputMethod() : input; }
	public DeviceDisplay getDeviceDisplay() { return display == null ? display = new J2SEDeviceDisplay( this ) : display; }
	public FontManager getDeviceFontManager() { return fonts == null ? fonts = new J2SEFontManager() : fonts; }
	/**
	 * Resources such as /k13.hex are loaded from the test classpath.
	 */
	public InputStream getResourceAsStream( String name ) { return getClass().getResourceAsStream( name ); }
	public boolean platformRequest( String url ) { return false; }

	// the phone launches the MIDlet afresh (a new record store: nothing saved yet)
	static TimerUtil start()
	{
		Phone ctx = new Phone();
		// Ending the MIDlet only raises the destroyed flag, so tests can observe an exit without
		// tearing down the emulator.
		Common common = new Common( ctx ) {
			public void notifyDestroyed( MIDletContext context ) { destroyed = true; }
			public void destroyMIDletContext( MIDletContext context ) {}
		};
		J2SEDevice device = new J2SEDevice();
		device.init( ctx, DeviceImpl.RESIZABLE_LOCATION );
		DeviceFactory.setDevice( device );
		// A new, empty in-memory store on each start means saved progress lasts across restart()
		// but not across start().
		common.setRecordStoreManager( new MemoryRecordStoreManager() );
		MIDletBridge.setMicroEmulator( common );
		// The fixed seed makes the MIDlet's random values repeat from run to run.
		MainMidlet.random = new Random( 1 );
		return restart();
	}

	// the MIDlet started again on the same phone
	static TimerUtil restart()
	{
		midlet = new MainMidlet();
		// This is set before startApp so the launch behaves as a first one.
		MainMidlet.firstLaunch = true;
		destroyed = false;
		midlet.startApp();
		// A 240x320 portrait surface is created, and the first paint puts the start screen into
		// it.
		image = Image.createImage( 240, 320 );
		paint();
		return MainMidlet.screen;
	}

	// from the menu into a running level
	static PuzzleScreen play()
	{
		start();
		// Two presses on the first menu item reach the running level that the tests play.
		press( FIRE );
		press( FIRE );
		paint();
		return puzzle();
	}

	static void paint()
	{
		MainMidlet.screen.paint( image.getGraphics() );
	}

	static void press( int key )
	{
		TimerUtil screen = MainMidlet.screen;
		// Press, release and then a paint, so the image shows the key's result before the next
		// assertion.
		screen.keyPressed( key );
		screen.keyReleased( key );
		screen.paint( image.getGraphics() );
	}

	// n frames, 0.1 s of game time each
	static void tick( int n )
	{
		for ( int i = 0; i < n; i++ ) {
			if ( puzzle() != null ) {
				// Moving lastFrameTime back by 100 ms makes the next paint see 0.1 s pass without
				// any waiting; with no puzzle open, frames just repaint.
				puzzle().lastFrameTime -= 100;
			}
			paint();
		}
	}

	static PuzzleScreen puzzle()
	{
		// This returns null while no puzzle is set, which tick tolerates.
		return (PuzzleScreen) field( "puzzleScreen" );
	}

	static GameScreen menu()
	{
		return (GameScreen) field( "gameScreen" );
	}

	static int pixel( int x, int y )
	{
		int []rgb = new int[ 1 ];
		image.getRGB( rgb, 0, 1, x, y, 1, 1 );
		// Alpha is masked off so results compare with plain 0xRRGGBB values.
		return rgb[ 0 ] & 0xFFFFFF;
	}

	static int count( int colour )
	{
		int []rgb = new int[ image.getWidth() * image.getHeight() ];
		// The scan length equals the width, so rgb holds the rows one after another.
		image.getRGB( rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight() );
		int n = 0;
		for ( int i = 0; i < rgb.length; i++ ) {
			n += ( rgb[ i ] & 0xFFFFFF ) == colour ? 1 : 0;
		}
		return n;
	}

	private static Object field( String name )
	{
		try {
			// The field is read from whatever screen MainMidlet.screen holds, and any reflection
			// failure becomes an unchecked exception.
			Field f = TimerUtil.class.getDeclaredField( name );
			f.setAccessible( true );
			return f.get( MainMidlet.screen );
		} catch ( Exception e ) {
			throw new RuntimeException( e );
		}
	}
}
