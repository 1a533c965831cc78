/*
 * Collects key presses and releases from event callbacks as single-bit masks in a fixed queue,
 * then replays them in order when flush is called. flush keeps a bitmask of held keys, sends
 * direction keys to the listener's onDirection and all other keys to onKey. pressKey and
 * releaseKey only add to the queue, so nothing reaches the listener until flush runs, and
 * setListener must be called before then. Events that arrive while 30 are already waiting are
 * dropped.
 */
package unnamed;

public final class KeyInput {
    /**
     * Selects bits 0 to 3, the arrow bits, after flush has remapped the digit keys onto them.
     */
    public int directionMask = 15;
    public int period;
    private GameView listener;
    private int keyState;
    private int size;
    private int[] queue;
    private int capacity;

    public KeyInput() {
        period = 5440;
        capacity = 30;
        queue = new int[capacity];
    }

    /**
     * Arrow keys -1 to -4 map to bits 0 to 3, digits 0 to 9 to bits 4 to 13, * and # to bits 14 and
     * 15, the two soft keys to bits 21 and 22, and game actions 8 to 12 to bits 16 to 20. Anything
     * else gives 0.
     */
    private final int keyToMask(int gameAction, int keyCode) {
        switch (keyCode) {
            case -4:
            case -3:
            case -2:
            case -1:
                return 1 << (-keyCode - 1);
        }

        if ((keyCode >= 48) && (keyCode <= 57)) {
            return 1 << (keyCode - 48 + 4);
        }
        if (keyCode == 42) {
            return 16384;
        }
        if (keyCode == 35) {
            return 32768;
        }

        switch (keyCode) {
            case -7:
                return 2097152;
            case -6:
                return 4194304;
        }

        if ((gameAction < 8) || (gameAction > 12)) {
            return 0;
        }
        return 1 << (gameAction + 8);
    }

    public final void pressKey(int keyCode, int gameAction) {
        int bit = keyToMask(gameAction, keyCode);

        if (size < capacity) {
            // The top bit marks a press, while a release stores the mask alone; the mask bits
            // never reach that bit, so the two cannot mix.
            queue[size++] = 0x80000000 | bit;
        }
    }

    public void releaseKey(int keyCode, int gameAction) {
        int bit = keyToMask(gameAction, keyCode);

        if (size < capacity) {
            queue[size++] = bit;
        }
    }

    public void flush() {
        for (int i = 0; i < size; ++i) {
            int key = queue[i] & 0x7FFFFFFF;
            boolean pressed = (queue[i] & 0x80000000) != 0;

            // Keys that keyToMask does not map give 0 and are skipped.
            if (key != 0) {

                // The digit keys 2, 8, 4 and 6 (bits 6, 12, 8 and 10) are moved onto the up, down,
                // left and right arrow bits, so they act as arrows.
                switch (key) {
                    case 64:
                        key = 1;
                        break;
                    case 4096:
                        key = 2;
                        break;
                    case 256:
                        key = 4;
                        break;
                    case 1024:
                        key = 8;
                        break;
                }

                if (pressed) {
                    keyState |= key;
                } else {
                    keyState &= ~key;
                }

                // Keys inside directionMask go to onDirection, and a release sends (0, 0). All
                // other keys go to onKey.
                if ((key & directionMask) != 0) {
                    int dx = 0;
                    int dy = 0;

                    if (pressed) {
                        switch (key & directionMask) {
                            case 1:
                                dy = -1;
                                break;
                            case 2:
                                dy = 1;
                                break;
                            case 4:
                                dx = -1;
                                break;
                            case 8:
                                dx = 1;
                                break;
                        }
                    }
                    listener.onDirection(dx, dy);
                } else {
                    listener.onKey(key, pressed);
                }
            }
        }

        // Emptying the queue here lets the next batch of events fill it from the start.
        size = 0;
    }

    public void setListener(GameView listener) {
        this.listener = listener;
    }
}
