/*
 * Runs the game's fixed-rate loop on a full-screen MIDP canvas and turns each frame into drawing.
 * The constructor loads configuration, images and data, starts the payment layer and restores
 * saved settings. run then polls the payment layer each frame, lazily creates and updates the
 * ScriptEngine, and forces a synchronous repaint. paint draws either straight to the screen or, in
 * scaled mode, into an off-screen image that flushBuffer enlarges onto the screen before blacking
 * out the margins. Pointer and key events go straight to TouchInput, and hide/show events pause
 * the loop; the static volume and setting flag persist as a two-byte record.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private GameMIDlet midlet;
    /**
     * Created lazily by run on the first frame the payment layer does not take; release sets it to
     * null so the next active frame builds a new one.
     */
    private ScriptEngine world;
    public static boolean soundEnabled;
    /**
     * Stored level; the constructor passes level times 33 to the sound manager, so level 3 gives
     * 99.
     */
    public static int volumeLevel = 1;
    public static boolean settingFlag = true;
    /**
     * Read by the run loop on each iteration and cleared by stop; volatile so that write is seen
     * by the loop thread.
     */
    private volatile boolean running;
    /**
     * Set while the canvas is hidden; the loop then only sleeps in 100 ms steps.
     */
    private boolean paused;
    private boolean loading;
    /**
     * Painted frames since the last explicit garbage collection.
     */
    private int frameCount;
    /**
     * Target frames per second; each frame's time budget is 1000 / frameRate, which is 62 ms at
     * 16.
     */
    private int frameRate = 16;
    /**
     * Off-screen image, its pixel arrays and graphics are created once, on the first scaled paint;
     * scaledPixels holds twice the width and twice the height.
     */
    private Image buffer;
    private int[] bufferPixels;
    private int[] scaledPixels;
    private Graphics bufferGraphics;
    /**
     * Screen graphics kept by prepareBuffer so flushBuffer can draw the enlarged image onto it.
     */
    private Graphics screenGraphics;

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Configuration is loaded first because initSms and the paint path read GameConfig sizes
        // and font.
        GameConfig.load();
        GameUtil.initImages();
        GameData.load();

        // Needs GameData already loaded, since initSms builds its arguments from GameData fields.
        SmsPayment.initSms(midlet);
        running = true;
        // loadConfig must run before the volume is set, because it may replace volumeLevel.
        loadConfig();
        SoundManager.getInstance().setVolume(volumeLevel * 33);
    }

    @Override
    public final void pointerPressed(int x, int y) {
        TouchInput.handleZoneTouch(x, y, true);
    }

    @Override
    public final void pointerReleased(int x, int y) {
        TouchInput.handleZoneTouch(x, y, false);
    }

    @Override
    public final void keyPressed(int keyCode) {
        TouchInput.setKeyState(true, keyCode);
    }

    @Override
    public final void keyReleased(int keyCode) {
        TouchInput.setKeyState(false, keyCode);
    }

    @Override
    public final void hideNotify() {
        paused = true;
        // Keys are released on both hide and show, so no key stays logically held across the
        // interruption.
        TouchInput.releaseAllKeys();
        SoundManager.getInstance().stop();
    }

    @Override
    public final void showNotify() {
        paused = false;
        TouchInput.releaseAllKeys();
    }

    @Override
    public final void run() {
        try {
            while (running) {
                if (paused) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                    }
                } else {
                    long startTime = System.currentTimeMillis();
                    // While the payment layer is active it consumes input and the world is not
                    // updated, but the frame is still repainted.
                    if (!SmsPayment.pollPayment()) {
                        if (world == null) world = new ScriptEngine(this);
                        world.update();
                    }
                    repaint();
                    // serviceRepaints blocks until paint has run, so update and drawing never
                    // overlap and the sleep below accounts for the whole frame.
                    serviceRepaints();
                    long sleepTime;
                    // Sleeps the rest of the frame budget minus 7 ms, and only when more than 7 ms
                    // remain: at 16 fps a frame taking 20 ms leaves 42 ms and sleeps 35.
                    if ((sleepTime = 1000 / frameRate - System.currentTimeMillis() + startTime) - 7L > 0L) {
                        try {
                            Thread.sleep(sleepTime - 7L);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached when stop clears running or an exception escapes the loop; in both cases the
        // MIDlet is shut down.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Returns the Graphics the scene draws into: the off-screen buffer in scaled mode, otherwise
     * the screen translated so the view origin sits at 0,0.
     */
    private Graphics prepareBuffer(Graphics screen) {
        screen.setFont(GameConfig.font);
        if (GameConfig.viewScaled) {
            // Allocated on first use only; later frames reuse the same image and arrays.
            if (GameConfig.viewScaled && buffer == null) {
                buffer = Image.createImage(GameConfig.viewWidth, GameConfig.viewHeight);
                bufferPixels = new int[GameConfig.viewWidth * GameConfig.viewHeight];
                scaledPixels = new int[GameConfig.viewWidth * 2 * GameConfig.viewHeight * 2];
                bufferGraphics = buffer.getGraphics();
            }
            bufferGraphics.setFont(GameConfig.font);
            screenGraphics = screen;
            return bufferGraphics;
        }
        screen.translate(GameConfig.viewLeft * GameConfig.viewScale,
                         GameConfig.viewTop * GameConfig.viewScale);
        return screen;
    }

    /**
     * In scaled mode, copies the buffer's pixels out, doubles them and draws them onto the screen;
     * then optionally paints the black margins, and returns the screen-level graphics.
     */
    private Graphics flushBuffer(Graphics graphics) {
        if (GameConfig.viewScaled) {
            buffer.getRGB(bufferPixels, 0, GameConfig.viewWidth, 0, 0,
                          GameConfig.viewWidth, GameConfig.viewHeight);
            int dstRowStart = 0;
            int srcRowStart = 0;
            // With viewScale 2 each source pixel becomes a 2x2 block: dstA fills one output row
            // and dstB the row below, so for a 3-pixel-wide view row 0 writes indices 0-5 and 6-11
            // and the next source row starts at 12.
            for (int row = 0; row < GameConfig.viewHeight; row++) {
                int dstA = dstRowStart;
                int dstB = dstRowStart + GameConfig.viewWidth * GameConfig.viewScale;
                for (int col = 0; col < GameConfig.viewWidth; col++) {
                    int pixel = bufferPixels[srcRowStart + col];
                    scaledPixels[dstA++] = pixel;
                    scaledPixels[dstA++] = pixel;
                    scaledPixels[dstB++] = pixel;
                    scaledPixels[dstB++] = pixel;
                }
                dstRowStart += GameConfig.viewWidth * GameConfig.viewScale * 2;
                srcRowStart += GameConfig.viewWidth;
            }
            screenGraphics.translate(GameConfig.viewLeft, GameConfig.viewTop);
            screenGraphics.drawRGB(scaledPixels, 0, GameConfig.viewWidth * GameConfig.viewScale,
                                   0, 0, GameConfig.viewWidth * GameConfig.viewScale,
                                   GameConfig.viewHeight * GameConfig.viewScale, false);
            graphics = screenGraphics;
        }
        // Undoes the view translation and fills the four strips outside viewLeft..viewRight and
        // viewTop..viewBottom with black.
        if (GameConfig.viewChanged) {
            graphics.translate(-GameConfig.viewLeft, -GameConfig.viewTop);
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameConfig.viewLeft, GameConfig.screenHeight);
            graphics.fillRect(GameConfig.viewRight, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.viewTop);
            graphics.fillRect(0, GameConfig.viewBottom, GameConfig.screenWidth, GameConfig.screenHeight);
        }
        return graphics;
    }

    @Override
    public final void paint(Graphics graphics) {
        Graphics target = prepareBuffer(graphics);
        drawScene(target);
        // The touch hint is drawn on the graphics returned by flushBuffer, so it lands on the
        // screen above the scaled image.
        TouchInput.drawTouchHint(target = flushBuffer(target));
        // Forces a collection every frameRate * gcInterval painted frames, for example every 160
        // frames at 16 fps with an interval of 10.
        if (++frameCount == frameRate * GameConfig.gcInterval) {
            frameCount = 0;
            System.gc();
        }
    }

    private void drawScene(Graphics graphics) {
        // An active payment screen replaces the world's rendering; while loading, or before the
        // world exists, a black view with a status string near the bottom-right corner is shown
        // instead.
        if (!loading && world != null) {
            if (!SmsPayment.paintPayment(graphics)) {
                world.render(graphics);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("读取中", GameConfig.viewWidth - GameConfig.lineGap * 3 - 3, GameConfig.viewHeight - GameConfig.lineHeight + 0 - 3, 0);
        }
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
        // Repaints synchronously when loading starts, so the loading screen is visible before the
        // caller goes on with its work.
        if (loading) {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Drops cached game data, faces and the world; run recreates the world on its next active
     * frame.
     */
    public final void release() {
        GameData.clearAll();
        FaceCache.clearFaces();
        world = null;
        System.gc();
    }

    /**
     * The run loop ends after its current iteration; the settings record is saved at once.
     */
    public final void stop() {
        running = false;
        saveConfig();
    }

    private static void saveConfig() {
        // Record layout: byte 0 is volumeLevel, byte 1 is settingFlag stored as 1 or 0.
        byte[] bytes = new byte[]{(byte) volumeLevel, (byte) (settingFlag ? 1 : 0)};
        GameUtil.saveRecord("config", bytes, bytes.length);
    }

    private static void loadConfig() {
        byte[] bytes;
        // Leaves the defaults when no record exists or the record is empty.
        if ((bytes = GameUtil.loadRecord("config")) != null && bytes.length > 0) {
            volumeLevel = bytes[0];
            settingFlag = bytes[1] != 0;
        }
    }

    /**
     * Returns platformRequest's result, or false if the call throws.
     */
    public final boolean openUrl(String url) {
        try {
            return midlet.platformRequest(url);
        } catch (Exception ignored) {
            return false;
        }
    }
}
