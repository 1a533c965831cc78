package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle that Camera holds and paints in sortKey order. kind marks what a racer meets on the
 * track: 1 a ramp, 128 plus a heading a checkpoint.
 */
public abstract class Box {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;
    /**
     * Lower keys paint first, so higher keys appear on top.
     */
    public int sortKey;
    public int kind;

    /**
     * The position is (0, 0) until setPosition.
     */
    public Box(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public abstract void paint(Graphics g);
}
