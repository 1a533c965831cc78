package unnamed;

/**
 * The game's data block and frame clock. Block 0 is menu.bin: strings, screen tables, layout
 * slots, sprite records and font tables.
 */
public final class Assets {
    public static byte[] menuData;
    /** The time of the current frame, set by the canvas. */
    public static long nowMillis;
    /** Milliseconds since the previous frame. */
    public static int tickDelta;

    public static void allocate(int size) {
        menuData = new byte[size];
    }

    /**
     * Every block number gets the one array.
     */
    public static byte[] getData(int block) {
        return menuData;
    }
}
