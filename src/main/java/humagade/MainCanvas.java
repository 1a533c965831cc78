/*
 * Runs the game's frame loop on its own thread: each pass stores the time since the previous pass
 * in Assets.tickDelta, flushes the keys held in KeyInput to the view, updates the view and paints
 * it, then sleeps out the rest of a 50 ms frame. setView must come before start, because run and
 * paint both call the view.
 */
package humagade;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Assets;
import unnamed.Camera;
import unnamed.GameView;
import unnamed.KeyInput;

/**
 * The full-screen canvas: one frame loop that hands queued keys to the view, updates it and paints
 * it, about 20 frames a second.
 */
public class MainCanvas extends Canvas implements Runnable {
    private static final int FRAME_MILLIS = 50;

    public GameView view;
    /** While set, frames are neither updated nor painted. */
    public boolean frozen;

    private final MXUnleashed midlet;
    private final KeyInput keys = new KeyInput();
    private volatile boolean running;

    public MainCanvas(MXUnleashed midlet) {
        this.midlet = midlet;
        // Full-screen mode is set before the size is read, so Camera gets the whole screen.
        setFullScreenMode(true);
        Camera.width = getWidth();
        Camera.height = getHeight();
    }

    public void setView(GameView view) {
        this.view = view;
        keys.setListener(view);
    }

    public void start() {
        running = true;
        // Seeded here so the first frame's tickDelta is the time since start, not since the epoch.
        Assets.nowMillis = System.currentTimeMillis();
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            Assets.tickDelta = (int) (now - Assets.nowMillis);
            Assets.nowMillis = now;
            if (!frozen) {
                keys.flush();
                if (!view.update()) {
                    running = false;
                    midlet.notifyDestroyed();
                    return;
                }
                repaint();
                serviceRepaints();
            }
            // A 30 ms frame leaves 20 ms to sleep; a 70 ms frame gives -20, and the 1 ms floor
            // still yields the thread.
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(Math.max(1, rest));
            } catch (InterruptedException e) {
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        Camera.width = w;
        Camera.height = h;
    }

    protected void paint(Graphics g) {
        view.paint(g);
    }

    protected void keyPressed(int keyCode) {
        keys.pressKey(keyCode, getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        keys.releaseKey(keyCode, getGameAction(keyCode));
    }

    protected void hideNotify() {
        view.onHide();
    }

    protected void showNotify() {
        frozen = false;
        view.onShow();
    }
}
