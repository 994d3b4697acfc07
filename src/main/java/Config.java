// Build-time constants
public final class Config
{
	// KEY_STAR skips a level: debug builds only
	public static final boolean debug = false;
	// cell height of the font /k13.hex
	public static final int fontHeight = 9;
	// gap between two lines of text
	public static final int lineSpacing = 3;
}
