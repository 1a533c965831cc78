package humagade;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet: starts the canvas on the splash screens and hands pauses to the view shown.
 */
public class MXUnleashed extends MIDlet {
    public static MXUnleashed instance;
    public static MainCanvas canvas;

    private boolean returning;

    public MXUnleashed() {
        instance = this;
    }

    /**
     * Called on the first start and again after every pause; only the first call builds the
     * canvas, so a resume keeps the current view.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this);
            canvas.setView(new GameScreen(true));
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else if (returning) {
            // Back from pauseApp: a menu goes to the main menu or quit screen, a race stays paused.
            returning = false;
            if (canvas.view instanceof GameScreen) {
                ((GameScreen) canvas.view).enterGameMenu();
            }
        }
    }

    protected void pauseApp() {
        returning = true;
        setPaused(true);
    }

    protected void destroyApp(boolean unconditional) {
        // The frame loop ends after the frame it is in; stop does not wait for it.
        canvas.stop();
    }

    public void setPaused(boolean paused) {
        canvas.view.setPaused(paused);
    }

    /**
     * The race's hide and show: with pause true it pauses or resumes the view, otherwise it stops
     * or restarts the frame updates.
     */
    public void setInputMode(boolean on, boolean pause) {
        if (pause) {
            setPaused(on);
        } else {
            // Frozen frames still advance the clock, so tickDelta stays one frame long when
            // updates restart.
            canvas.frozen = on;
        }
    }
}
