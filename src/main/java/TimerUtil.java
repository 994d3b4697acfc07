/*
 * Runs the game on a Nokia full-screen canvas. startGame launches a thread whose loop repaints
 * about every frameDelay ms, and each paint both advances and draws the active screen. Only one
 * screen is active at a time, a PuzzleScreen or a GameScreen. paint asks it for a next screen id,
 * switchScreen replaces it, and key events are forwarded to it. Drawing is shifted into a 176x208
 * area, with four sprite sheets drawn behind it for a few paints after a switch or resize. In
 * landscape, a wrapped text message covers the screen. Static settings come from a lazily loaded
 * byte array.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class TimerUtil extends FullCanvas implements Runnable
{
    /**
     * These statics call readByte during class initialisation. resourceData has no initializer, so
     * the array loaded here is not reset when its own declaration is reached.
     */
    public static final int backgroundCount = readByte(29);
    public static boolean spritesLoaded;
    public static boolean fixedOffset;
    /**
     * readByte returns a signed byte, so the mask keeps large values positive: a stored 0xC8 gives
     * 200, not -56.
     */
    public static final int fixedOffsetX = readByte(34) & 0xFF;
    public static final int fixedOffsetY = readByte(35) & 0xFF;
    public static final int levelCount = readByte(30);
    public static int spriteOffsetX = 32;
    public static int spriteOffsetY = 56;
    private int screenId;
    private static int frameDelay = 25;
    private PuzzleScreen puzzleScreen;
    private GameScreen gameScreen;
    public SpriteSheet sheetA;
    public SpriteSheet sheetB;
    public SpriteSheet sheetC;
    public SpriteSheet sheetD;
    private long lastTickTime;
    private long prevTickTime;
    private boolean firstRun;
    private int screenWidth;
    private int screenHeight;
    /**
     * Counts how many more paints redraw the sprite backdrop. sizeChanged adds 3 and switchScreen
     * adds 2.
     */
    public int transitionFrames;
    private boolean firstPaint;
    public int offsetX;
    public int offsetY;
    private volatile Thread gameThread;
    
    public static boolean landscape;
    public static int cachedLang = 255;
    public static byte[] resourceData;
    public static String[] messageLines;
    public static int clipHeight;
    public static int clipWidth;
    
    public final void run() {
        boolean started = false;
        try {
            // The loop ends as soon as stopGame clears gameThread or a new thread replaces it.
            while (Thread.currentThread() == this.gameThread) {
                started = true;
                this.lastTickTime = System.currentTimeMillis();
                // A gap of more than 2.5 s between ticks saves progress. Such a gap appears if the
                // thread was held up, for example while the app was paused.
                if (this.prevTickTime != 0L && this.lastTickTime - this.prevTickTime > 2500L) {
                    MainMidlet.saveProgress();
                }
                this.prevTickTime = this.lastTickTime;
                if (this.gameThread != null) {
                    repaint();
                    serviceRepaints();
                }
                // The wait is measured from the tick start. With a 25 ms delay and 10 ms spent
                // painting it waits 15 ms; after a 30 ms paint the result is -5, which is raised
                // to 2 so the thread still waits briefly.
                long waitTime = this.lastTickTime + frameDelay - System.currentTimeMillis();
                if (waitTime <= 0L) {
                    waitTime = 2L;
                }
                synchronized (this) {
                    this.wait(waitTime);
                }
            }
        }
        catch (Exception e) {}
        // Any exit after at least one tick, whether normal or by exception, quits the midlet.
        if (started) {
            MainMidlet.quit();
        }
    }
    
    public TimerUtil(final int initialScreen) {
        this.gameScreen = null;
        this.puzzleScreen = null;
        this.lastTickTime = 0L;
        this.prevTickTime = 0L;
        this.firstRun = true;
        this.screenWidth = 0;
        this.screenHeight = 0;
        this.transitionFrames = 1;
        this.firstPaint = true;
        this.offsetX = 0;
        this.offsetY = 0;
        this.screenId = initialScreen;
    }
    
    private void handleKeyEvent(final boolean isPressed, final int keyCode) {
        int gameAction = 0;
        // key presses are ignored while the landscape message is shown
        if (isPressed && TimerUtil.landscape) {
            return;
        }
        try {
            // If getGameAction throws, gameAction stays 0.
            gameAction = getGameAction(keyCode);
        }
        catch (Exception e) {}
        // switchScreen keeps at most one of the two screens non-null, so only one receives the
        // event. Releases are still delivered in landscape.
        if (this.puzzleScreen != null) {
            if (isPressed) {
                this.puzzleScreen.handleKey(keyCode, gameAction);
            }
            else {
                this.puzzleScreen.keyReleased(keyCode, gameAction);
            }
        }
        if (this.gameScreen != null) {
            if (isPressed) {
                this.gameScreen.handleKey(keyCode, gameAction);
            }
            else {
                this.gameScreen.handleKeyRelease(keyCode, gameAction);
            }
        }
    }
    
    protected final void keyPressed(final int keyCode) {
        this.handleKeyEvent(true, keyCode);
    }
    
    protected final void keyReleased(final int keyCode) {
        this.handleKeyEvent(false, keyCode);
    }
    
    protected final void sizeChanged(final int width, final int height) {
        // Forces the sprite backdrop to be redrawn for the next three paints after a resize.
        this.transitionFrames += 3;
        if (height < width) {
            TimerUtil.landscape = true;
            TimerUtil.clipWidth = width;
            TimerUtil.clipHeight = height;
            // The text is reloaded only when the language differs from the one last loaded; the
            // initial 255 forces the first load. Segment index example: language 2 reads segment
            // 5.
            if (TimerUtil.cachedLang != MainMidlet.language) {
                final String text = MainMidlet.readTextSegment((MainMidlet.language << 1) + 1, "/k49.hex");
                if (text != null) {
                    TimerUtil.messageLines = MainMidlet.wrapText(text, MainMidlet.getDisplayWidth());
                }
                TimerUtil.cachedLang = MainMidlet.language;
            }
            if (TimerUtil.messageLines != null) {
                MainMidlet.saveProgress();
            }
        }
        else {
            TimerUtil.landscape = false;
        }
    }
    
    public final synchronized void startGame() {
        (this.gameThread = new Thread(this)).start();
    }
    
    public final synchronized void stopGame() {
        try {
            if (this.puzzleScreen != null) {
                this.puzzleScreen.onResume();
            }
        }
        catch (Exception e) {}
        // Clearing the thread reference makes run leave its loop, which then calls
        // MainMidlet.quit.
        this.gameThread = null;
    }
    
    public static final int getFrameDelay() {
        return TimerUtil.frameDelay;
    }
    
    public static final int readByte(final int index) {
        if (TimerUtil.resourceData == null) {
            TimerUtil.resourceData = MainMidlet.readStartupData();
        }
        // Indexes past the end of the data read as 0.
        if (index < TimerUtil.resourceData.length) {
            return TimerUtil.resourceData[index];
        }
        return 0;
    }
    
    private void loadSprites() {
        this.sheetA = new SpriteSheet(0, "/k78.hex");
        // The other three sheets are built only when the first has frames. Otherwise paint
        // supplies fallback sheets.
        if (this.sheetA.getFrameCount() > 0) {
            TimerUtil.spritesLoaded = true;
            this.sheetB = new SpriteSheet(0, "/k79.hex");
            this.sheetC = new SpriteSheet(0, "/k80.hex");
            this.sheetD = new SpriteSheet(0, "/k81.hex");
        }
    }
    
    public final void drawSprites(final Graphics g) {
        if (this.sheetA.getFrame(0) == null) {
            return;
        }
        // Tiles the four sheets in a 2x2 grid using sheetA's cell size, shifted back by the sprite
        // offsets so the grid starts at the screen corner in translated coordinates.
        if (TimerUtil.fixedOffset || TimerUtil.spritesLoaded) {
            this.sheetA.drawFrame(g, 0, 0 - TimerUtil.spriteOffsetX, 0 - TimerUtil.spriteOffsetY);
            this.sheetB.drawFrame(g, 0, this.sheetA.getCellWidth() - TimerUtil.spriteOffsetX, 0 - TimerUtil.spriteOffsetY);
            this.sheetC.drawFrame(g, 0, 0 - TimerUtil.spriteOffsetX, this.sheetA.getCellHeight() - TimerUtil.spriteOffsetY);
            this.sheetD.drawFrame(g, 0, this.sheetA.getCellWidth() - TimerUtil.spriteOffsetX, this.sheetA.getCellHeight() - TimerUtil.spriteOffsetY);
        }
        else {
            this.sheetA.drawFrame(g, 0, -TimerUtil.spriteOffsetX, -TimerUtil.spriteOffsetY);
            this.sheetA.drawFrame(g, 1, -TimerUtil.spriteOffsetX, -TimerUtil.spriteOffsetY);
            // 88 and 104 are half of 176 and 208.
            this.sheetB.drawFrame(g, 0, 88, -TimerUtil.spriteOffsetY);
            this.sheetB.drawFrame(g, 1, 88, -TimerUtil.spriteOffsetY);
            this.sheetC.drawFrame(g, 0, -TimerUtil.spriteOffsetX, 104);
            this.sheetC.drawFrame(g, 1, -TimerUtil.spriteOffsetX, 104);
            this.sheetD.drawFrame(g, 0, 88, 104);
            this.sheetD.drawFrame(g, 1, 88, 104);
        }
    }
    
    public static final void setFrameDelay(final int delay) {
        TimerUtil.frameDelay = delay;
    }
    
    protected final void switchScreen(final int nextScreen) {
        // An id of 0 keeps the current screen; paint passes 0 whenever the active screen asks for
        // no change.
        if (nextScreen == 0) {
            return;
        }
        this.puzzleScreen = null;
        this.gameScreen = null;
        // Both screens are dropped before the new one is built, so the old screen can be collected
        // first.
        System.gc();
        setFrameDelay(25);
        this.screenId = nextScreen;
        // Id 5 selects the puzzle screen; every other non-zero id builds a GameScreen.
        if (this.screenId == 5) {
            this.puzzleScreen = new PuzzleScreen();
        }
        else {
            this.gameScreen = new GameScreen(this.screenId);
        }
        // Resets the tick time so the first frame of the new screen is not taken as a long stall.
        this.lastTickTime = System.currentTimeMillis();
        this.transitionFrames += 2;
    }
    
    protected final void hideNotify() {
        MainMidlet.saveProgress();
    }
    
    protected final void paint(final Graphics g) {
        if (this.firstPaint) {
            this.firstPaint = false;
            g.setColor(0);
            g.fillRect(0, 0, 1024, 1024);
        }
        if (this.firstRun) {
            this.firstRun = false;
            // Fixed 240x320 values, not getWidth/getHeight, decide the centering offsets below.
            this.screenWidth = 240;
            this.screenHeight = 320;
            this.sizeChanged(getWidth(), getHeight());
            if (TimerUtil.fixedOffsetX > 0 || TimerUtil.fixedOffsetY > 0) {
                TimerUtil.fixedOffset = true;
                spriteOffsetX = TimerUtil.fixedOffsetX;
                spriteOffsetY = TimerUtil.fixedOffsetY;
                this.loadSprites();
            }
            else {
                this.loadSprites();
                if (!TimerUtil.spritesLoaded) {
                    // Fallback: all four sheets come from one resource at different start offsets.
                    this.sheetA = new SpriteSheet(0, "/k81.hex");
                    this.sheetB = new SpriteSheet(32, "/k81.hex");
                    this.sheetC = new SpriteSheet(1024, "/k81.hex");
                    this.sheetD = new SpriteSheet(1056, "/k81.hex");
                }
            }
            // The first screen is created here, after the sprites are ready.
            this.switchScreen(this.screenId);
            // center the 176x208 game area on the screen
            if (TimerUtil.fixedOffset) {
                this.offsetX = TimerUtil.fixedOffsetX;
                this.offsetY = TimerUtil.fixedOffsetY;
            }
            else {
                // (240-176)>>1 = 32 and (320-208)>>1 = 56, the same as the default sprite offsets.
                this.offsetX = this.screenWidth - 176 >> 1;
                this.offsetY = this.screenHeight - 208 >> 1;
            }
        }
        g.translate(this.offsetX, this.offsetY);
        try {
            int newScreenId = 0;
            if (this.gameScreen != null) {
                // Counted before getNextScreen, so the screen sees this frame's count when
                // deciding.
                ++this.gameScreen.frameCount;
            }
            if (this.gameScreen != null) {
                newScreenId = this.gameScreen.getNextScreen();
            }
            if (this.puzzleScreen != null) {
                newScreenId = this.puzzleScreen.getStage();
            }
            this.switchScreen(newScreenId);
            if (this.transitionFrames > 0) {
                --this.transitionFrames;
                // The clip starts at -offset because the origin is translated, so the backdrop can
                // cover the whole screen.
                g.setClip(-this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight);
                this.drawSprites(g);
            }
            g.setClip(0, 0, 176, 208);
            if (this.gameScreen != null) {
                this.gameScreen.paint(g);
            }
            if (this.puzzleScreen != null) {
                this.puzzleScreen.render(g);
            }
        }
        catch (Exception e) {}
        // Runs even after an exception, so the translation never carries over into the next paint.
        g.translate(-this.offsetX, -this.offsetY);
        // in landscape orientation, cover the screen with the centered message text
        if (!TimerUtil.landscape || TimerUtil.messageLines == null) {
            return;
        }
        g.setClip(0, 0, TimerUtil.clipWidth, TimerUtil.clipHeight);
        g.setColor(4210752);
        g.fillRect(0, 0, TimerUtil.clipWidth, TimerUtil.clipHeight);
        // Centers the block vertically. With clipHeight 240, lineHeight 20 and 3 lines,
        // (240-60)>>1 gives 90.
        int startY = TimerUtil.clipHeight - GameScreen.lineHeight * TimerUtil.messageLines.length >> 1;
        for (int lineIndex = 0; lineIndex < TimerUtil.messageLines.length; ++lineIndex) {
            // The inner call with a null Graphics is used only for its return value, taken as the
            // line width. With clipWidth 320 and a width of 100, x is 110.
            MainMidlet.drawText(g, TimerUtil.messageLines[lineIndex], TimerUtil.clipWidth - MainMidlet.drawText(null, TimerUtil.messageLines[lineIndex], 0, 0) >> 1, startY + lineIndex * GameScreen.lineHeight);
        }
    }
}
