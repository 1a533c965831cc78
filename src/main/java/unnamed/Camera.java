package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The race's sprite layer: its boxes in sortKey order, seen through a view whose top-left corner
 * on the track is (offsetX, offsetY).
 */
public final class Camera {
    /** The screen size, set by the canvas. */
    public static int width;
    public static int height;
    public static int offsetX;
    public static int offsetY;

    private final Box[] boxes;
    private int count;
    private int viewWidth;
    private int viewHeight;

    public Camera(int capacity) {
        boxes = new Box[capacity];
        // The size is copied now, so later screen changes need resize.
        viewWidth = width;
        viewHeight = height;
    }

    public void add(Box box) {
        // Holds at most capacity boxes; one more throws ArrayIndexOutOfBoundsException.
        boxes[count++] = box;
    }

    public void clear() {
        for (int i = 0; i < count; i++) {
            // Dropping the references lets cleared boxes be collected.
            boxes[i] = null;
        }
        count = 0;
    }

    public void resize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setPosition(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /** Sorts the boxes by sortKey; insertion sort, since the order changes little between frames. */
    public void update() {
        for (int i = 1; i < count; i++) {
            Box box = boxes[i];
            int j = i - 1;
            // The strict > keeps boxes with equal keys in their last order, so ties do not swap
            // from frame to frame.
            while (j >= 0 && boxes[j].sortKey > box.sortKey) {
                boxes[j + 1] = boxes[j];
                j--;
            }
            boxes[j + 1] = box;
        }
    }

    public void paint(Graphics g) {
        // Boxes paint in track coordinates. Translating back afterwards returns the Graphics to
        // screen coordinates.
        g.translate(-offsetX, -offsetY);
        for (int i = 0; i < count; i++) {
            Box box = boxes[i];
            // The overlap test is strict: a box that only touches the view's edge is not painted.
            if (box.x < offsetX + viewWidth && box.x + box.width > offsetX
                    && box.y < offsetY + viewHeight && box.y + box.height > offsetY) {
                box.paint(g);
            }
        }
        g.translate(offsetX, offsetY);
    }
}
