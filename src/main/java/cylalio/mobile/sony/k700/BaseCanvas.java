/*
 * Full-screen canvas that drives a game loop on its own thread. showNotify starts the thread, and
 * run calls init once, or resume on later starts, then repeatedly calls update, measures the frame
 * rate and sleeps. Subclasses supply init, resume, update and render, and paint forwards to
 * render. requestExit ends the loop if one is running so that run itself saves preferences and
 * destroys the midlet; with no loop running it does both directly.
 */
package cylalio.mobile.sony.k700;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import cylalio.mobile.PrefStore;

/**
 * Base canvas.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /** Device name. */
    public String deviceName = "K700";

    /** Left soft key. */
    public int leftKey = -6;

    /** Right soft key. */
    public int rightKey = -7;

    /** Current frame rate. */
    public long fps = 0;

    public static boolean enabled = true;

    private boolean initialized = false;

    private boolean running = false;

    /**
     * True while the loop should continue; set by showNotify and cleared by requestExit.
     */
    private boolean looping;

    /**
     * Checked when run ends so that an exit requested mid-loop is finished on the loop thread.
     */
    private boolean exitRequested = false;

    private int sleepInterval = 100;

    private long lastFrameTime = 0;

    private PrefStore prefs;

    private MIDlet midlet;

    public BaseCanvas(final MIDlet midlet) {
        super();

        setFullScreenMode(true);

        this.midlet = midlet;
    }

    /**
     * Exit application.
     */
    private void exitApp() {
        try {
            if (prefs != null) {
                // A forced save writes preferences even if nothing changed since load.
                prefs.save(true);
            }
        }
        catch (Exception e) {
            // ignore
        }

        midlet.notifyDestroyed();
    }

    /**
     * Request exit.
     */
    public final void requestExit() {

        exitRequested = true;

        if (running) {
            looping = false;
        }
        else {
            exitApp();
        }

    }

    public final void exit() {
        requestExit();
    }

    /**
     * Refresh display.
     */
    public final void refresh() {
        repaint();
        // serviceRepaints blocks until the pending paint completes, so render has run before
        // refresh returns.
        serviceRepaints();
    }

    public abstract void update();

    /** Get preference store. */
    public final PrefStore getPrefs() {

        // A failure leaves prefs null and returns null, and the next call tries again.
        if (prefs == null) {
            try {
                prefs = PrefStore.getInstance(midlet);
            }
            catch (Exception e) {
                // ignore
            }
        }

        return prefs;
    }

    /** Resume from suspend. */
    public abstract void resume();

    /**
     * Empty, so the loop keeps running while the canvas is hidden.
     */
    public final void hideNotify() {
    }

    public abstract void init();

    public final void paint(final Graphics g) {
        render(g);
    }

    public abstract void render(final Graphics g);

    public final void run() {

        running = true;

        if (!initialized) {
            init();
            initialized = true;
        }
        else {
            resume();
        }

        while (looping) {
            update();

            long now = System.currentTimeMillis();
            // Two frames in the same millisecond would divide by zero; stepping back 1 ms caps fps
            // at 1000. With 100 ms between frames, fps is 10.
            if (lastFrameTime == now) {
                lastFrameTime = now - 1;
            }

            fps = 1000 / (now - lastFrameTime);

            lastFrameTime = now;

            try {
                // A delay of 0 or 1 skips sleeping, so the loop runs without pause.
                if (sleepInterval > 1) {
                    Thread.sleep(sleepInterval);
                }
            }
            catch (Exception e) {
                // ignore
            }
        }

        running = false;

        if (exitRequested) {
            exitApp();
        }
    }

    public final void setFrameDelay(final int millis) {
        sleepInterval = millis;
    }

    public final void showNotify() {
        // Starts a thread only when no loop runs; a showNotify while already looping calls resume
        // instead.
        if (!looping) {
            looping = true;
            new Thread(this).start();
        }
        else {
            resume();
        }
    }
}
