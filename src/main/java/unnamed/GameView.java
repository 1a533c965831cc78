package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What the canvas shows and hands its frames and keys to: the menus (GameScreen) or a race
 * (GameScene).
 */
public interface GameView {
    void paint(Graphics g);

    /** Paints a sprite that has no images of its own. */
    void paintSprite(Graphics g, FrameSprite sprite);

    /** One frame of logic; false ends the program. */
    boolean update();

    /** A key mask from KeyInput, pressed or released. */
    void onKey(int key, boolean pressed);

    /** Direction keys, each of dx and dy -1, 0 or 1; a release sends (0, 0). */
    void onDirection(int dx, int dy);

    /**
     * The canvas clears its frozen flag before calling this.
     */
    void onShow();

    void onHide();

    /**
     * pauseApp calls this with true; startApp never calls it with false.
     */
    void setPaused(boolean paused);
}
