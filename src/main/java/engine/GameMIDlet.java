package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * J2ME MIDlet -- the entry point that bootstraps the game engine.
 * 
 * On startup, it instantiates a {@link GameCanvas}, makes it the current
 * display and runs it on a background thread.
 */
public class GameMIDlet extends MIDlet {

    /** The main game canvas */
    private GameCanvas canvas;

    /**
     * Called when the application starts or resumes from a paused state.
     * Creates the game canvas once, displays it, and launches its thread.
     */
    public void startApp() {
        // startApp runs again on every resume, so the null check keeps a resume from building a
        // second canvas and starting a second thread on it.
        if (canvas == null) {
            // Any exception during setup ends the MIDlet, since there is no screen to fall back
            // to.
            try {
                // Create the game canvas
                canvas = new GameCanvas(this);
                // Set the canvas as the current display
                Display.getDisplay(this).setCurrent(canvas);
                // Start the canvas on a background thread
                new Thread(canvas).start();
            } catch (Exception e) {
                // If initialization fails, terminate the application
                notifyDestroyed();
            }
        }
    }

    /**
     * Called when the application is paused. Does nothing.
     */
    public void pauseApp() {
    }

    /**
     * Called when the application is being destroyed. Does nothing.
     */
    public void destroyApp(boolean unconditional) {
    }
}
