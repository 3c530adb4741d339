/*
 * Runs the game's lifecycle. The first startApp caches the display, starts the sound thread at top
 * priority, then shows a new GameCanvas and runs it on its own thread. Later startApp calls reuse
 * that canvas and resume it; pauseApp pauses the game and releases its resources.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class cMIDlet extends MIDlet {

    public static GameCanvas screen = null;
    public static cMIDlet instance;
    public static Display display = null;
    public SoundThread soundThread;
    
    public cMIDlet() {
        instance = this;
        soundThread = new SoundThread();
    }

    public final void startApp() {
        if (display == null)
        display = Display.getDisplay(this);
        // A null screen marks the first start, so the sound thread is started only once.
        if (screen == null) {
            soundThread.start();
            soundThread.setPriority(Thread.MAX_PRIORITY);
            screen = new GameCanvas();
            cMIDlet.display.setCurrent( screen );
            (new Thread(screen)).start();
        }
        else {
            cMIDlet.display.setCurrent(screen);
            // Restores what pauseApp released.
            screen.resumeGame();
        }
    }
    
    /**
     * Resources released here are expected back through resumeGame() in startApp.
     */
    public final void pauseApp() {
        GameCanvas.pauseGame();
        GameCanvas.releaseResources();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
