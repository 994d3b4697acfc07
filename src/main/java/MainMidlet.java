/*
 * Runs the MIDlet's lifecycle and holds the program's shared static state. The first startApp
 * creates the TimerUtil screen, loads saved progress and shows it; later startApp and pauseApp
 * calls only mark the game paused. Text comes from semicolon-separated segments in a resource and
 * is drawn with a bitmap font whose frames are found through charIndex, which initialize fills
 * from segment 19. drawText measures and draws text, and fitToWidth and fillWrapped break it into
 * lines. Progress is three ints in a one-record store, and loaded SpriteSheet objects are cached
 * in three parallel arrays keyed by lower-case name and flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainMidlet extends MIDlet {
	public static int cachedWidth;
	public static int cachedHeight;
	public static MIDlet sMain;
	public static SpriteSheet[] images;
	public static String[] imageKeys;
	public static int[] imageFlags;
	public static boolean paused;
	public static boolean firstLaunch;
	/**
	 * Set by fitToWidth when it stopped at a newline that fillWrapped must step over, and cleared
	 * whenever trimming was needed instead.
	 */
	public static boolean lineBroken;
	/**
	 * Maps a 7-bit character code to its frame in fontImage; a code that never appears in the font
	 * text maps to frame 0.
	 */
	public static byte[] charIndex;
	public static SpriteSheet fontImage;
	public static int unlockedLevel;
	public static int currentLevel;
	public static int language;
	public static int score;
	public static int stage;
	public static TimerUtil screen;
	public static Random random;
	public static String resourceOverride;

	public MainMidlet() {
		initialize(this);
	}

	/**
	 * Reduces the absolute value of a random int modulo max, so the result lies in 0 to max-1; max
	 * 0 returns 0 rather than dividing by zero.
	 */
	public static final int randomInt(int max) {
		if (max == 0) {
			return 0;
		}
		return Math.abs(random.nextInt()) % max;
	}

	/**
	 * The first call builds and shows the screen after loading progress; every later call, which
	 * comes when the platform resumes the app, goes to pause instead.
	 */
	public static final void start() {
		if (firstLaunch) {
			firstLaunch = false;
			MainMidlet.screen = new TimerUtil(1);
			MainMidlet.loadProgress();
			MainMidlet.screen.startGame();
			Display.getDisplay(sMain).setCurrent(MainMidlet.screen);
		} else {
			MainMidlet.pause();
		}
	}

	/**
	 * Reads the three ints in the order saveProgress writes them. A missing store gives an empty
	 * array, so the first readInt fails and all three fall back to level 1 and score 0.
	 */
	public static final void loadProgress() {
		try {
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(loadRecord("rms_data")));
			unlockedLevel = in.readInt();
			score = in.readInt();
			currentLevel = in.readInt();
		} catch (Exception e) {
			unlockedLevel = 1;
			score = 0;
			currentLevel = 1;
		}
	}

	public static final InputStream openResource(String name) {
		return sMain.getClass().getResourceAsStream(name);
	}

	public static final void pause() {
		paused = true;
		if (MainMidlet.screen != null) {
			MainMidlet.screen.transitionFrames = 3;
		}
	}

	/**
	 * Runs from the constructor, after the static block has allocated charIndex, and records for
	 * each character of text segment 19 its position as the font frame number.
	 */
	public static final void initialize(MIDlet midlet) {
		sMain = midlet;
		fontImage = SpriteSheet.getCached("/k13.hex");
		String chars = readText(19);
		int i = 0;
		while (i < chars.length()) {
			byte b = (byte) chars.charAt(i);
			// A repeated character overwrites its earlier entry, so its last position wins.
			charIndex[b] = (byte) i;
			++i;
		}
	}

	public static final void quit() {
		if (MainMidlet.screen != null) {
			MainMidlet.screen.stopGame();
		}
		MainMidlet.screen = null;
		Display.getDisplay(sMain).setCurrent(MainMidlet.screen);
		sMain.notifyDestroyed();
	}

	public static final int getAppInt(String key, int defaultValue) {
		try {
			String value = sMain.getAppProperty(key);
			if ((value == null) || (value.length() <= 0)) {
				return defaultValue;
			}
			return Integer.parseInt(value);
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public static final int getDisplayWidth() {
		if (cachedWidth == 0) {
			cachedWidth = getAppInt("Device-Display-Width", 176);
		}
		return cachedWidth;
	}

	/**
	 * Returns the drawn width in pixels; with a null Graphics it only measures, which the centring
	 * branch uses to find the width before drawing.
	 */
	public static final int drawText(Graphics g, String text, int x,
			int y) {
		byte[] bytes = text.getBytes();
		int posX = x;
		// 10000 centres the text horizontally
		if (posX == 10000) {
			posX = (getDisplayWidth() - drawText(null, text, 0, 0)) >> 1;
		}

		int index = posX;
		// Spaces advance a fixed 6 pixels without a glyph; any other byte advances by its frame's
		// x offset plus that frame's width.
		for (byte value : bytes) {
			if (value != ' ') {
				byte frame = charIndex[value];

				if (g != null) {
					fontImage.drawFrame(g, frame, index, y);
				}
				index += fontImage.frameOffsetX[frame] + fontImage.getFrameWidth(frame);
			} else {
				index += 6;
			}
		}
		return index - posX;
	}

	/**
	 * Grows the three cache arrays to count+1 while keeping the first count entries; callers pass
	 * the current length, so this appends one empty slot.
	 */
	public static final void ensureCapacity(int count) {
		SpriteSheet[] newImages = new SpriteSheet[count + 1];
		String[] newKeys = new String[count + 1];
		int[] newFlags = new int[count + 1];
		System.arraycopy(imageKeys, 0, newKeys, 0, count);
		System.arraycopy(images, 0, newImages, 0, count);
		System.arraycopy(imageFlags, 0, newFlags, 0, count);
		imageKeys = newKeys;
		images = newImages;
		imageFlags = newFlags;
	}

	public static final int getDisplayHeight() {
		if (cachedHeight == 0) {
			cachedHeight = getAppInt("Device-Display-Height", 208);
		}
		return cachedHeight;
	}

	/**
	 * A palette resource starts with an entry count of 3-byte colours, where 0 means 256 entries
	 * (768 bytes); any other resource starts with a 2-byte little-endian length, e.g. 0x10 then
	 * 0x02 gives 528. Returns null on any failure.
	 */
	public static final byte[] readResource(String name, boolean palette) {
		try {
			InputStream stream = openResource(name);
			int length;
			if (palette) {
				length = 3 * stream.read();
				if (length == 0) {
					length = 768;
				}
			} else {
				length = stream.read() & 0xFF | (stream.read() << 8);
			}
			byte[] bytes = new byte[length];
			SpriteSheet.readFully(stream, bytes);
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	public static final byte[] readPalette(String name) {
		return readResource(name, true);
	}

	/**
	 * Clamps currentLevel to at least unlockedLevel and at most TimerUtil.levelCount+1, then
	 * writes the three ints; write errors are ignored and nothing is saved.
	 */
	public static final void saveProgress() {
		currentLevel = Math.max(currentLevel, unlockedLevel);
		currentLevel = Math.min(currentLevel, TimerUtil.levelCount + 1);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			out.writeInt(unlockedLevel);
			out.writeInt(score);
			out.writeInt(currentLevel);
			saveRecord("rms_data", bytes.toByteArray());
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Returns the first enumerated record of the named store, or an empty array if the store is
	 * missing or unreadable.
	 */
	public static final byte[] loadRecord(String name) {
		byte[] record = new byte[0];
		try {
			RecordStore recordStore = RecordStore.openRecordStore(name, false);
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			if (recordEnum.hasNextElement()) {
				record = recordStore.getRecord(recordEnum.nextRecordId());
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return record;
	}

	/**
	 * Deleting the store first leaves exactly one record after the add, which is the one
	 * loadRecord returns.
	 */
	public static final void saveRecord(String name, byte[] data) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
		try {
			RecordStore recordStore = RecordStore.openRecordStore(name, true);
			recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final Image getImage(String name, int flags, int frame) {
		return new SpriteSheet(flags, name).getFrame(frame);
	}

	/**
	 * The length is a single leading byte, so at most 255 bytes come back; returns null if the
	 * resource cannot be read.
	 */
	public static final byte[] readStartupData() {
		try {
			InputStream stream = openResource("/k45.hex");

			byte[] bytes = new byte[stream.read()];
			SpriteSheet.readFully(stream, bytes);
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	public static final String readText(int index) {
		return readTextSegment(index, resourceOverride == null ? "/k44.hex" : resourceOverride);
	}

	/**
	 * Counts semicolons down to the wanted segment and keeps its characters except carriage
	 * returns; e.g. "ab;cd;ef" with index 1 gives "cd". Newlines are kept for fitToWidth, and a
	 * missing resource yields null.
	 */
	public static final String readTextSegment(int index, String name) {
		try {
			InputStream stream = openResource(name);

			String str = "";
			int i = stream.read();
			while (i >= 0) {
				if ((char) i == ';') {
					if (--index < 0) {
						break;
					}
				} else if ((index == 0) && ((char) i != '\r')) {
					str = str + (char) i;
				}
				i = stream.read();
			}
			stream.close();
			System.gc();
			return str;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Keeps only the text before the first newline, then while it is too wide drops characters
	 * back to a space, so a line ends between words unless it has no space after its first
	 * character.
	 */
	public static final String fitToWidth(String text, int maxWidth) {
		int i = text.indexOf("\n");
		if (i >= 0) {
			lineBroken = true;
			text = text.substring(0, i);
		}
		// Each pass of the inner loop removes at least one character and clears lineBroken,
		// because the newline now lies beyond the kept text.
		while (drawText(null, text, 0, 0) > maxWidth) {
			do {
				lineBroken = false;
				text = text.substring(0, text.length() - 1);
			} while ((!text.endsWith(" ")) && (text.length() > 1)
					&& (text.indexOf(" ") > 0));
		}
		return text;
	}

	public static final String[] wrapText(String text, int maxWidth) {
		Vector v = fillWrapped(new Vector(), text, maxWidth);
		String[] lines = new String[v.size()];
		for (int i = 0; i < lines.length; ++i) {
			lines[i] = ((String) v.elementAt(i));
		}
		return lines;
	}

	/**
	 * Appends trimmed lines to the given Vector, skipping leading spaces before each line.
	 */
	public static final Vector fillWrapped(Vector lines, String text, int maxWidth) {
		int i = 0;
		while (true) {
			while ((i < text.length()) && (text.charAt(i) == ' ')) {
				++i;
			}
			// At most 30 characters are tried per line, so no line exceeds 30 even when maxWidth
			// would allow more.
			int j = Math.min(text.length(), i + 30);
			lineBroken = false;
			String str = fitToWidth(text.substring(i, j), maxWidth);
			// Step past the kept text and, after a newline stop, the newline itself; e.g. "ab\ncd"
			// gives "ab", i becomes 3, and the next line is "cd".
			i += str.length() + (lineBroken ? 1 : 0);
			lines.addElement(str.trim());
			if (i >= text.length()) {
				break;
			}
		}

		return lines;
	}

	/**
	 * Linear search needing both the exact flags and an equal key; returns null on a miss.
	 */
	public static final SpriteSheet findImage(String key, int flags) {
		for (int i = 0; i < imageKeys.length; ++i) {
			if ((flags != imageFlags[i]) || (0 != key.compareTo(imageKeys[i]))) {
				continue;
			}
			return images[i];
		}

		return null;
	}

	protected final void destroyApp(boolean unconditional) {
		quit();
	}

	protected final void pauseApp() {
		pause();
	}

	protected final void startApp() {
		start();
	}

	static {
		// Defaults applied once at class load, before the constructor runs initialize.
		random = new Random();
		language = 0;
		stage = 1;
		resourceOverride = null;
		unlockedLevel = 1;
		score = 0;
		currentLevel = 1;
		charIndex = new byte[128];
		imageKeys = new String[0];
		images = new SpriteSheet[0];
		imageFlags = new int[0];
		paused = false;
		cachedWidth = 0;
		cachedHeight = 0;
		firstLaunch = true;
	}
}
