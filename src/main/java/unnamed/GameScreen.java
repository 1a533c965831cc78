/*
 * Runs the front-end menus of a racing game around one shared byte array from Assets.getData(0).
 * That array holds layout tables, texts and 8-byte position slots that start at menuBase. On
 * entry, update picks a screen's table and does its setup; layoutScreen measures and places the
 * table entries; paint draws them with drawTable and hand-drawn bands, then acts on the flags that
 * onKey and onDirection set. Progress for two separate race sets lives in static fields and in a
 * record store that must be written and read in one fixed record order. Store work is deferred: a
 * request method sets an odd transition, paint draws a notice and makes it even, and the next
 * update does the work. setScreen and goBack share a ten-entry back stack.
 */
package unnamed;

import humagade.MXUnleashed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Front-end screen state machine. paint draws the current screen and acts on the action key.
 * update does the one-time setup of a screen while entering is true, plus per-frame bookkeeping.
 * Screen numbers with bit 0x100 set (263, 266, 275 to 278 and 284) are pushed on the back stack
 * when they are left through setScreen.
 */
public final class GameScreen implements GameView {
    /**
     * Marks "none" for screenTable, hoverIndex and selectedSlot.
     */
    private static final int NO_INDEX = -1;
    /**
     * Solid colours of the four background bands that drawBackground fills from top to bottom;
     * COLOR_FILL also outlines every box and soft key button.
     */
    private static final int COLOR_BG = 13568513;
    private static final int COLOR_BG_RED = 10684417;
    private static final int COLOR_FILL = 16647425;
    private static final int COLOR_BG_DARKRED = 8521216;
    private static final int COLOR_BG_DARKESTRED = 5374976;
    private static final int COLOR_RED = 16711680;
    private static final int COLOR_DARKRED = 8912896;
    private static final int COLOR_YELLOW = 16770092;
    /**
     * Line colours of the resting menu stripe; drawStripes uses them symmetrically above and below
     * the stripe's 8-pixel core.
     */
    private static final int COLOR_LINE_DARKORANGE = 11621120;
    private static final int COLOR_LINE_BROWN = 7559199;
    private static final int COLOR_LINE_TAN = 11438393;
    private static final int COLOR_LINE_ORANGE = 16759852;
    /**
     * Outer line colours of the focused stripe. drawStripes picks one triple for each block of
     * four colorCycle values, so the highlight steps through these palettes and then starts over.
     */
    private static final int[] STRIPE_COLORS1 = new int[]{7548703, 13650473, 16733740};
    private static final int[] STRIPE_COLORS2 = new int[]{13650473, 16733740, 16063261};
    private static final int[] STRIPE_COLORS3 = new int[]{16733740, 16063261, 16063261};
    private static final int[] STRIPE_COLORS4 = new int[]{16063261, 16063261, 16063261};

    /**
     * Name of the record store. saveRecords deletes and recreates it on every save, so record ids
     * restart at 1. loadRecords deletes it when reading fails for any reason other than a missing
     * or full store.
     */
    private final String storeName = "mxv1";

    /**
     * Image slots shared by every instance. loadAssets allocates 70 entries and loadImage fills a
     * slot at most once. drawTable and layoutScreen index it by a table entry's value, and onStop
     * clears slots 0, 3 and 4.
     */
    public static Image[] images;
    /**
     * Step of the focused-stripe animation, 0 to 14; drawStripes advances it once every two calls
     * with an inverse stripe and wraps from 14 to 0.
     */
    private static int colorCycle;
    /**
     * Halves the colorCycle speed: drawStripes flips it on each inverse stripe and steps
     * colorCycle only on the calls where it was set.
     */
    private static boolean blinkToggle = false;
    /**
     * drawCashAndPrice rebuilds the cash and price texts on each shop frame. Each gets a trailing
     * zero byte, the same end mark the name screen writes after a name.
     */
    public String cashText;
    public String priceLabel;
    /**
     * Replaces the stage name on screen 278 once the active set has run its last stage;
     * currentLabel is whichever of the two was last written into string id 74.
     */
    public String seasonOverText;
    public String currentLabel;
    /**
     * True for the single update in which deadline has passed; update clears deadline at that
     * moment, so the timeout fires once. Timed screens treat it like the action key.
     */
    private boolean timedOut;
    /**
     * onKey sets this for the action keys. Each paint that gets past the transition and entering
     * checks clears it at the end, so one press is acted on by one paint.
     */
    private boolean actionPressed;
    /**
     * Sign of the last vertical input, -1, 0 or 1, kept until the next onDirection call; while
     * scrolling is on, each update moves 15 pixels in that direction.
     */
    private int moveY;
    /**
     * Sign of the last horizontal input, used to step cursorX on screens that enable it.
     */
    private int moveX;
    /**
     * setScreen, goBack and enterGameMenu set this flag. The next update runs the new screen's
     * one-time setup and clears it; until then paint draws nothing, so no frame uses the previous
     * screen's table.
     */
    private boolean entering;
    /**
     * Comes from the constructor; screen 0 sends a first start to the two splash screens instead
     * of the menus.
     */
    private boolean firstStart;
    public static boolean saveRequested = false;
    /**
     * Chooses which of the two progress sets (the B fields) is active. Screen 275 sets it, and the
     * scoring, shop, race setup and name paths branch on it.
     */
    private static boolean useSecondSet;
    /**
     * Team index 0 to 2 picked on screen 276 for the second set; roster1Pick is the same for the
     * first set. Records 3 and 4 keep them, and they rotate Stage.actors so the picked team comes
     * first.
     */
    public static byte roster2Pick;
    private static byte roster1Pick;
    /**
     * Focus seen by the previous shop update. A change makes update reload the bar range for the
     * newly focused item.
     */
    private static int lastFocus;
    /**
     * Upgrade bar state for screen 29 in pixels, set by applyLevelBounds. barLevel is where growth
     * starts, barMax where it stops, and barValue the width drawn.
     */
    private static int barLevel = 0;
    private static int barMax = 24;
    private static int barValue = 0;
    /**
     * upgradeStarted runs the grow animation after a purchase. upgradeFlash alternates with growth
     * frames, so the bar outline blinks white while it grows.
     */
    private static boolean upgradeStarted = false;
    private static boolean upgradeFlash = false;
    /**
     * Cash of each set. saveRecords stores it in two bytes, so only values 0 to 65535 come back
     * unchanged after a reload.
     */
    private static int cashA;
    private static int cashB;
    /**
     * 0 or 1 from the horizontal cursor on screen 276, reset to 0 on entry. The player's bike gets
     * this value and both opponents get the other one.
     */
    private static int bikeChoice;
    private static int[] rowOffsets;
    /**
     * Highest asset stage this instance has loaded (0, 2, 3 or 263); loadAssets skips stages at or
     * below it.
     */
    private int loadedLevel;
    /**
     * Blink state of message 77 in drawMessage. pulseCount counts up while the text shows and down
     * while it is hidden.
     */
    private static boolean blinkShown = false;
    private static int pulseCount = 0;
    /**
     * Current screen number. setScreen pushes values with bit 0x100 set onto the back stack when
     * it leaves them.
     */
    private int screen;
    /**
     * 0 when idle. 1, 3 and 5 wait for paint to draw a notice; 2, 4 and 6 wait for update to
     * reset, load or save.
     */
    private int transition;
    /**
     * Stage names indexed by Stage.level: 0 to 14 for the first set and 15 to 19 for the second.
     * loadAssets fills the array and onStop drops it.
     */
    private String[] seasonNames;
    /**
     * stackTop is the number of stack entries in use. Several screens clear the stack or push 263
     * so that back leads to the main menu.
     */
    private int stackTop;
    private int[] stack;
    /**
     * Lets horizontal input move cursorX; only the setup of screen 276 turns it on.
     */
    private boolean cursorXEnabled;
    private boolean seasonFinished;
    /**
     * Bonus for the player's finishing place (5000, 3000 or 1000) shown on screen 6. trickBonus is
     * the first set's trick reward in the same units.
     */
    private static int placeBonus;
    private int trickBonus;
    /**
     * Index in the name buffer where screen 284 puts the next letter. eraseRequested asks the next
     * paint to step back and clear the previous letter.
     */
    private int caretPos;
    private boolean eraseRequested;
    /**
     * Races run in each set. The first set counts 0 to 15 and is finished at 15. The second starts
     * at 15 after resetRound and is finished at 20, so its value minus 15 is its stage number.
     */
    private static byte progressA;
    private static byte progressB;
    /**
     * Season totals of the three teams per set. When standings are built, entry i is paired with
     * Stage.actors[(pick + i) % 3]; entry 0 is the picked team, and the best-score check uses it.
     */
    private static int[] scoresA = new int[]{0, 0, 0};
    private static int[] scoresB = new int[]{0, 0, 0};
    /**
     * Upgrade level 0 to 3 of the three shop items per set. Race setup turns item 1 into speed and
     * item 0 into handling, and passes item 2 on directly.
     */
    public static int[] levelsA = new int[]{0, 0, 0};
    public static int[] levelsB = new int[]{0, 0, 0};
    /**
     * Price of the next upgrade: the row is the shop item and the column its current level. For
     * example, item 1 at level 2 costs 3200, shown as 32k.
     */
    private static final int[][] costTable = new int[][]{{300, 700, 1500}, {600, 1500, 3200}, {200, 200, 200}};
    /**
     * Scratch buffer for record reads and writes; 11 bytes covers the longest record, a 10-byte
     * name text.
     */
    private static byte[] recordBuffer = new byte[11];
    /**
     * loadRecords clears this first and sets it only after reading all 39 records; saveRecords
     * sets it only after adding all of them.
     */
    private static boolean recordsLoaded = false;
    /**
     * True once a team has been picked for that set's season. Screen 275 then skips name entry and
     * team pick and opens the hub.
     */
    private static boolean seasonStartedA = false;
    private static boolean seasonStartedB = false;
    /**
     * True once the set's progress reaches its limit (15 or 20). The hub then offers the standings
     * instead of another race.
     */
    private static boolean setAFinished;
    private static boolean setBFinished;
    /**
     * Route chosen on the main menu: 24 for a single race, 278 for a season, and -1 before any
     * choice. The result, race setup and team pick screens branch on it.
     */
    private static int targetScreen = -1;
    /**
     * Arrow sprite built from image slot 37. Frames 1 and 3 are drawn above and below a selection.
     */
    private FrameSprite cursorSprite;
    /**
     * Offset in the shared data of the 8-byte slots (x, y, width and height as shorts) that
     * layoutScreen fills, one per table entry. It is read from the first short of the offset table
     * that string ids also index.
     */
    private int menuBase;
    /**
     * Holds the saved clip rectangle while a text area or an animated image frame is clipped.
     */
    private int[] clipBuffer;
    private int[] slotOrder;
    /**
     * Two ints per layout group, recorded by layoutScreen when a later group starts.
     */
    private int[] slotPos;
    /**
     * Output of computeSpacing: the first spacer height, then the height of each later spacer.
     */
    private int[] spacings;
    /**
     * Table index of the focused entry, found by findHoverRow, or NO_INDEX.
     */
    private int hoverIndex;
    /**
     * Whether vertical input moves focus. The setup of menu screens sets it, and every entry
     * clears it.
     */
    private boolean selectable;
    private boolean rowChanged;
    /**
     * Best-score position 0 to 4 reached by the player's total; the ranking block in update
     * explains NO_INDEX and -2.
     */
    private int selectedSlot;
    /**
     * Number of horizontal cursor positions; cursorX wraps within 0 to cursorRange - 1.
     */
    private int cursorRange;
    private int cursorX;
    /**
     * Offset in the shared data of the current screen's layout table: a count byte followed by
     * that many 5-byte entries (type, flags, value, align, extra).
     */
    private int screenTable;
    /**
     * Frame drawn for animated images whose entry asks for the running frame; update resets it on
     * each entry.
     */
    private int frameCount;
    /**
     * Vertical scroll in pixels for text screens 11 to 13, kept within scrollMin and scrollMax.
     * drawTable subtracts scrollPos from every y.
     */
    private boolean scrollEnabled;
    private int scrollPos;
    private int scrollDelta;
    private int scrollMin;
    private int scrollMax;
    /**
     * Number of focusable entries; focus wraps within 0 to focusCount - 1. At zero or below,
     * vertical input does not move focus.
     */
    private int focusCount;
    private int focus;
    /**
     * Assets.nowMillis value at which the current screen times out; 0 means no timer is running.
     */
    private long deadline;

    public GameScreen(boolean firstStart)
    {
        // Back stack, spacing buffer and clip buffer are set up before initState selects screen 0,
        // whose paint chooses between the splash screens and the menus.
        stack = new int[10];
        spacings = new int[2];
        // -2 means no best-score check has run yet; see the result setup in update.
        selectedSlot = -2;
        seasonOverText = "season over";
        clipBuffer = new int[4];
        initState(firstStart);
    }

    private void playSound(int[] rows, int start, int count)
    {
        Assets.getData(0);
    }

    /**
     * Sets the bar range for the focused shop item from its level in the active set. Level 1
     * covers 0 to 29, level 2 covers 29 to 58, level 3 covers 58 to 89, and level 0 gives an empty
     * bar. Any other level keeps the current values.
     */
    private void applyLevelBounds()
    {
        int level;
        if (useSecondSet)
        {
            level = levelsB[focus];
        }
        else
        {
            level = levelsA[focus];
        }

        switch (level)
        {
            case 0:
                barLevel = 0;
                barMax = 0;
                barValue = barLevel;
                break;
            case 1:
                barLevel = 0;
                barMax = 29;
                barValue = barLevel;
                break;
            case 2:
                barLevel = 29;
                barMax = 58;
                barValue = barLevel;
                break;
            case 3:
                barLevel = 58;
                barMax = 89;
                barValue = barLevel;
                break;
            default:
                break;
        }
    }

    public void onShow()
    {
    }

    /**
     * Spreads the free space left by {@code count} items of {@code itemSize}
     * over two margins and the gaps between them; out[0] gets the first
     * spacing, out[1] the following ones.
     */
    private void computeSpacing(int total, int margin, int gap, int count, int itemSize, int[] out)
    {
        // Example: total 100, margin 2, gap 1, count 3 and itemSize 10 give free 70 and units 6,
        // so unit is 11. Then out[0] is 2 * 11 + (70 % 6) / 2 = 24 and out[1] is 11; half the
        // remainder goes to the first spacing.
        int free = total - count * itemSize;
        int units = 2 * margin + (count - 1) * gap;
        int unit = free / units;
        out[0] = margin * unit + free % units / 2;
        out[1] = gap * unit;
    }

    public void onResume()
    {
        tick();
    }

    /**
     * Clears the active set's season: scores, cash and upgrade levels go to zero, and progress
     * goes to the set's first stage (0 for the first set, 15 for the second). Clearing the first
     * set also lifts the second set's progress to 15 if it is lower. Everything is saved at the
     * end.
     */
    public void resetRound()
    {
        if (useSecondSet)
        {
            progressB = 15;

            setBFinished = false;

            scoresB[0] = 0;
            scoresB[1] = 0;
            scoresB[2] = 0;

            cashB = 0;

            levelsB[0] = 0;
            levelsB[1] = 0;
            levelsB[2] = 0;
        }
        else
        {
            progressA = 0;

            setAFinished = false;

            if (progressB < 15)
            {
                progressB = 15;
            }

            scoresA[0] = 0;
            scoresA[1] = 0;
            scoresA[2] = 0;

            cashA = 0;

            levelsA[0] = 0;
            levelsA[1] = 0;
            levelsA[2] = 0;
        }

        // Called from update through transition 2, after paint has drawn the notice.
        saveRecords();
    }

    /**
     * Reads the 39 records in the order saveRecords adds them; a new store numbers records from 1,
     * so record n is the n-th value written. A missing or full store leaves every field as it was.
     * Any other failure, such as a short store or a record too long for recordBuffer, deletes the
     * store. Fields read before a failure keep their new values.
     */
    private void loadRecords()
    {
        RecordStore recordStore = null;

        try
        {
            try
            {
                // Cleared first, so it ends true only when every read below succeeded.
                recordsLoaded = false;

                // The false argument makes a missing store throw RecordStoreNotFoundException
                // instead of being created.
                recordStore = RecordStore.openRecordStore(storeName, false);

                recordStore.getRecord(1, recordBuffer, 0);
                progressA = recordBuffer[0];
                // The thresholds 15 and 20 match the progress limits at which update sets
                // setAFinished and setBFinished after a race.
                if (progressA < 15)
                {
                    setAFinished = false;
                }
                else
                {
                    setAFinished = true;
                }

                recordStore.getRecord(2, recordBuffer, 0);
                progressB = recordBuffer[0];
                if (progressB < 20)
                {
                    setBFinished = false;
                }
                else
                {
                    setBFinished = true;
                }

                recordStore.getRecord(3, recordBuffer, 0);
                roster2Pick = recordBuffer[0];

                recordStore.getRecord(4, recordBuffer, 0);
                roster1Pick = recordBuffer[0];

                recordStore.getRecord(5, recordBuffer, 0);
                // Two-byte little-endian value, low byte first, with both bytes masked to 0..255.
                // For example, bytes 0xE8 and 0x03 give 232 + 3 * 256 = 1000.
                scoresA[0] = (0xff & recordBuffer[0]) + ((0xff & recordBuffer[1]) << 8);

                recordStore.getRecord(6, recordBuffer, 0);
                scoresA[1] = (0xff & recordBuffer[0]) + ((0xff & recordBuffer[1]) << 8);

                recordStore.getRecord(7, recordBuffer, 0);
                scoresA[2] = (0xff & recordBuffer[0]) + ((0xff & recordBuffer[1]) << 8);

                recordStore.getRecord(8, recordBuffer, 0);
                scoresB[0] = (0xff & recordBuffer[0]) + ((0xff & recordBuffer[1]) << 8);

                recordStore.getRecord(9, recordBuffer, 0);
                scoresB[1] = (0xff & recordBuffer[0]) + ((0xff & recordBuffer[1]) << 8);

                recordStore.getRecord(10, recordBuffer, 0);
                scoresB[2] = (0xff & recordBuffer[0]) + ((0xff & recordBuffer[1]) << 8);

                recordStore.getRecord(11, recordBuffer, 0);
                cashA = (0xff & recordBuffer[0]) + ((0xff & recordBuffer[1]) << 8);

                recordStore.getRecord(12, recordBuffer, 0);
                cashB = (0xff & recordBuffer[0]) + ((0xff & recordBuffer[1]) << 8);

                recordStore.getRecord(13, recordBuffer, 0);
                // Levels are stored as plain signed bytes, one per shop item.
                levelsA[0] = recordBuffer[0];
                levelsA[1] = recordBuffer[1];
                levelsA[2] = recordBuffer[2];

                recordStore.getRecord(14, recordBuffer, 0);
                levelsB[0] = recordBuffer[0];
                levelsB[1] = recordBuffer[1];
                levelsB[2] = recordBuffer[2];

                recordStore.getRecord(15, recordBuffer, 0);
                // Any stored value other than 1 means sound off.
                if (recordBuffer[0] == 1)
                {
                    Stage.soundEnabled = true;
                }
                else
                {
                    Stage.soundEnabled = false;
                }

                byte[] data = Assets.getData(0);

                // 4324 and 4326 are the offset-table entries of string ids 107 and 108 (4110 + 2 *
                // id), the first and second set's name buffers. The stored bytes overwrite the
                // texts in place.
                int index = FontUtil.readShort(data, 4324);
                // Records 16 and 17 restore the two name buffers that screen 284 edits and
                // insertName copies into the name lists.
                recordStore.getRecord(16, recordBuffer, 0);
                for (int i = 0; i < 10; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                index = FontUtil.readShort(data, 4326);
                recordStore.getRecord(17, recordBuffer, 0);
                for (int i = 0; i < 10; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                // Records 18 and 19 restore the season-started flags; 1 means started.
                recordStore.getRecord(18, recordBuffer, 0);
                if (recordBuffer[0] == 1)
                {
                    seasonStartedA = true;
                }
                else
                {
                    seasonStartedA = false;
                }

                recordStore.getRecord(19, recordBuffer, 0);
                if (recordBuffer[0] == 1)
                {
                    seasonStartedB = true;
                }
                else
                {
                    seasonStartedB = false;
                }

                // Records 20 to 29 hold the ten-byte names of string ids 97 to 106 (entries 4304
                // to 4322). Ids 97 to 101 are the first set's best-score names and 102 to 106 the
                // second's, as insertName arranges them.
                recordStore.getRecord(20, recordBuffer, 0);
                index = FontUtil.readShort(data, 4304);
                for (int i = 0; i < 10; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(21, recordBuffer, 0);
                index = FontUtil.readShort(data, 4306);
                for (int i = 0; i < 10; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(22, recordBuffer, 0);
                index = FontUtil.readShort(data, 4308);
                for (int i = 0; i < 10; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(23, recordBuffer, 0);
                index = FontUtil.readShort(data, 4310);
                for (int i = 0; i < 10; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(24, recordBuffer, 0);
                index = FontUtil.readShort(data, 4312);
                for (int i = 0; i < 10; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(25, recordBuffer, 0);
                index = FontUtil.readShort(data, 4314);
                for (int i = 0; i < 10; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(26, recordBuffer, 0);
                index = FontUtil.readShort(data, 4316);
                for (int i = 0; i < 10; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(27, recordBuffer, 0);
                index = FontUtil.readShort(data, 4318);
                for (int i = 0; i < 10; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(28, recordBuffer, 0);
                index = FontUtil.readShort(data, 4320);
                for (int i = 0; i < 10; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(29, recordBuffer, 0);
                index = FontUtil.readShort(data, 4322);
                for (int i = 0; i < 10; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                // Records 30 to 39 hold the five-character score texts of string ids 87 to 96
                // (entries 4284 to 4302). Ids 87 to 91 belong to the first set and 92 to 96 to the
                // second, as update writes them and drawBestScores draws them.
                recordStore.getRecord(30, recordBuffer, 0);
                index = FontUtil.readShort(data, 4284);
                for (int i = 0; i < 5; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(31, recordBuffer, 0);
                index = FontUtil.readShort(data, 4286);
                for (int i = 0; i < 5; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(32, recordBuffer, 0);
                index = FontUtil.readShort(data, 4288);
                for (int i = 0; i < 5; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(33, recordBuffer, 0);
                index = FontUtil.readShort(data, 4290);
                for (int i = 0; i < 5; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(34, recordBuffer, 0);
                index = FontUtil.readShort(data, 4292);
                for (int i = 0; i < 5; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(35, recordBuffer, 0);
                index = FontUtil.readShort(data, 4294);
                for (int i = 0; i < 5; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(36, recordBuffer, 0);
                index = FontUtil.readShort(data, 4296);
                for (int i = 0; i < 5; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(37, recordBuffer, 0);
                index = FontUtil.readShort(data, 4298);
                for (int i = 0; i < 5; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(38, recordBuffer, 0);
                index = FontUtil.readShort(data, 4300);
                for (int i = 0; i < 5; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                recordStore.getRecord(39, recordBuffer, 0);
                index = FontUtil.readShort(data, 4302);
                for (int i = 0; i < 5; i++)
                {
                    data[index + i] = recordBuffer[i];
                }

                // Reached only when all 39 reads succeeded.
                recordsLoaded = true;
            }
            finally
            {
                // This finally closes the store before any catch below runs, so the catch-all
                // deletes a closed store.
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                }
            }
        }
        catch (RecordStoreNotFoundException ex)
        {
            /* Ignored. */
        }
        catch (RecordStoreFullException ex)
        {
            /* Ignored. */
        }
        catch (Exception ex)
        {
            // Any other failure removes the whole store so the next start begins with defaults; a
            // failed delete is ignored.
            try
            {
                RecordStore.deleteRecordStore(storeName);
            }
            catch (RecordStoreException ex2)
            {
            }
        }
    }

    /**
     * Each case draws background layers, then table entries, then soft key labels, and ends with
     * its action branch. That branch usually calls setScreen or a request method, which takes
     * effect on the next update.
     */
    public void paint(Graphics g)
    {
        // Odd transition values come from requestReset, requestLoad and requestSave. The message is
        // drawn first and the value moves to the even step that update carries out, so the text is
        // already on screen while the record store work runs.
        if (transition != 0)
        {
            switch (transition)
            {
                case 1:
                    drawMessage(g, 75, true);

                    transition = 2;
                    break;
                case 3:
                    drawMessage(g, 75, true);

                    transition = 4;
                    break;
                case 5:
                    drawMessage(g, 76, true);

                    transition = 6;
                    break;
                default:
                    break;
            }
            // While a transition is pending nothing else is drawn, and this return skips the
            // clearing of actionPressed at the end of paint.
            return;
        }

        // While entering, the new screen's table and layout are not ready yet, so nothing is drawn
        // until update has run its setup.
        if (entering)
        {
            return;
        }

        if (selectable)
        {
            byte focusFlags = Assets.getData(0)[screenTable + 5 * focus + 1];
        }

        switch (screen)
        {
            // Start-up dispatch. A first start goes to splash screens 2 and 3. Otherwise,
            // Stage.running false leads to result screen 6 and true leads to the main menu.
            // loadAssets is given the stage that the next screen needs.
            case 0:
                if (firstStart)
                {
                    loadAssets(2);
                    setScreen(2);
                    break;
                }

                if (!Stage.running)
                {
                    drawBackground(g);

                    loadAssets(263);
                    setScreen(6);
                    break;
                }

                drawBackground(g);

                loadAssets(263);
                setScreen(263);
                break;
            // The two splash screens each end when update's 2500 ms deadline passes or the action
            // key is pressed.
            case 2:
                g.setColor(0);

                g.fillRect(0, 0, Camera.width, Camera.height);

                drawTable(g, screenTable);

                if (!timedOut && !actionPressed)
                {
                    break;
                }

                loadAssets(3);
                setScreen(3);
                break;
            // The second splash also shows label 78 on the left; leaving it loads assets up to
            // stage 263 for the main menu.
            case 3:
                g.setColor(0);

                g.fillRect(0, 0, Camera.width, Camera.height);

                drawTable(g, screenTable);

                drawPanel(g, 78, -1, true, 2);

                if (!timedOut && !actionPressed)
                {
                    break;
                }

                loadAssets(263);
                setScreen(263);
                break;
            // Race result: place columns, the three finishers with their names and, on the season
            // route, the bonus lines.
            case 6:
                {
                    byte[] data = Assets.getData(0);

                    drawBackground(g);

                    drawPlaceColumns(g);

                    drawTopBar(g);

                    for (int i = 0; i < 3; i++)
                    {
                        // finishOrder[i] is drawn in column i.
                        FrameSprite front = Stage.finishOrder[i].sprite;

                        // Offset for box
                        int spacing = (i + 1) * (Camera.height - front.y - front.height - 9) / 4;

                        // The gap between the sprite's base y and 9 pixels above the bottom is
                        // split into quarters, and i + 1 of them are added, so later columns sit
                        // lower. For example, height 208, base 40 and sprite height 30 give gap
                        // 129 and offsets 32, 64 and 96.
                        int top = front.y + spacing;

                        // oldTop keeps the base y set by update; it is restored after painting so
                        // the offset is not added twice on the next frame.
                        int oldTop = front.y;

                        // This x replaces, on every frame, the x that update computed on entry.
                        switch (i)
                        {
                            case 0:
                                // The x positions 10%, 40% and 70% of the width match the three
                                // columns of drawPlaceColumns.
                                front.x = Camera.width * 10 / 100;
                                break;
                            case 1:
                                front.x = Camera.width * 40 / 100;
                                break;
                            case 2:
                                front.x = Camera.width * 70 / 100;
                                break;
                            default:
                                break;
                        }

                        int oldFont = FontUtil.getFont();
                        FontUtil.setFont(2);

                        // The name is string id 22 + teamId, centred in the one-fifth-width
                        // column, at y 8 * place + 22; for example, place 2 gives y 38.
                        int name = FontUtil.readShort(data, 4110 + 2 * (22 + Stage.finishOrder[i].teamId));
                        int nameWidth = FontUtil.textWidth(data, name);

                        FontUtil.drawText(g, data, name, front.x + (Camera.width / 5 / 2 - nameWidth / 2),
                            Stage.finishOrder[i].place * 5 + 3 * Stage.finishOrder[i].place + 22, 0,
                            Graphics.LEFT | Graphics.TOP);

                        FontUtil.setFont(oldFont);

                        front.y = top;

                        front.paint(g);

                        front.y = oldTop;
                    }

                    // Season route only. The first set shows place bonus, trick bonus and their
                    // sum; the second shows the picked team's trick points and the place bonus.
                    // The team name is drawn above them in font 0.
                    if (targetScreen == 278)
                    {
                        int oldFont = FontUtil.getFont();
                        FontUtil.setFont(2);

                        if (useSecondSet)
                        {
                            short pointsLabel = FontUtil.readShort(data, 4234);
                            int pointsLabelWidth = FontUtil.textWidth(data, pointsLabel);
                            FontUtil.drawText(g, data, pointsLabel, Camera.width / 12, Camera.height - 38, 0,
                                Graphics.LEFT | Graphics.TOP);

                            short pointsValue = FontUtil.readShort(data, 4194);
                            // Blanking four characters first keeps a shorter number from leaving
                            // behind digits of a longer one from an earlier frame.
                            FontUtil.writeString("    ", data, pointsValue);
                            FontUtil.writeNumber(Stage.actors[roster2Pick].trickPoints, data, pointsValue);
                            FontUtil.drawText(g, data, pointsValue, Camera.width / 12 + pointsLabelWidth + 4,
                                Camera.height - 38, 0, Graphics.LEFT | Graphics.TOP);

                            short bonusLabel = FontUtil.readShort(data, 4182);
                            int bonusLabelWidth = FontUtil.textWidth(data, bonusLabel);
                            FontUtil.drawText(g, data, bonusLabel, Camera.width / 12, Camera.height - 28, 0,
                                Graphics.LEFT | Graphics.TOP);

                            short bonusValue = FontUtil.readShort(data, 4186);
                            FontUtil.writeString("    ", data, bonusValue);
                            FontUtil.writeNumber(placeBonus, data, bonusValue);
                            FontUtil.drawText(g, data, bonusValue, Camera.width / 12 + bonusLabelWidth + 4,
                                Camera.height - 28, 0, Graphics.LEFT | Graphics.TOP);

                            FontUtil.setFont(0);
                            FontUtil.drawText(g, data, FontUtil.readShort(data, 4110 + 2 * (22 + roster2Pick)),
                                Camera.width / 12, Camera.height - 48, 0, Graphics.LEFT | Graphics.TOP);
                        }
                        else
                        {
                            short bonusLabel = FontUtil.readShort(data, 4182);
                            int bonusLabelWidth = FontUtil.textWidth(data, bonusLabel);
                            FontUtil.drawText(g, data, bonusLabel, Camera.width / 12, Camera.height - 38, 0,
                                Graphics.LEFT | Graphics.TOP);

                            short bonusValue = FontUtil.readShort(data, 4186);
                            FontUtil.writeString("    ", data, bonusValue);
                            FontUtil.writeNumber(placeBonus, data, bonusValue);
                            FontUtil.drawText(g, data, bonusValue, Camera.width / 12 + bonusLabelWidth + 4,
                                Camera.height - 38, 0, Graphics.LEFT | Graphics.TOP);

                            short amountLabel = FontUtil.readShort(data, 4184);
                            int amountLabelWidth = FontUtil.textWidth(data, amountLabel);
                            FontUtil.drawText(g, data, amountLabel, Camera.width / 12, Camera.height - 28, 0,
                                Graphics.LEFT | Graphics.TOP);

                            short amountValue = FontUtil.readShort(data, 4188);
                            FontUtil.writeString("    ", data, amountValue);
                            FontUtil.writeNumber(trickBonus, data, amountValue);
                            FontUtil.drawText(g, data, amountValue, Camera.width / 12 + amountLabelWidth + 4,
                                Camera.height - 28, 0, Graphics.LEFT | Graphics.TOP);

                            // For example, place bonus 3000 and trick bonus 2000 show a total of
                            // 5000.
                            int total = trickBonus + placeBonus;

                            short totalLabel = FontUtil.readShort(data, 4190);
                            int totalLabelWidth = FontUtil.textWidth(data, totalLabel);
                            FontUtil.drawText(g, data, totalLabel, Camera.width / 12, Camera.height - 18, 0,
                                Graphics.LEFT | Graphics.TOP);

                            short totalValue = FontUtil.readShort(data, 4192);
                            FontUtil.writeString("    ", data, totalValue);
                            FontUtil.writeNumber(total, data, totalValue);
                            FontUtil.drawText(g, data, totalValue, Camera.width / 12 + totalLabelWidth + 4,
                                Camera.height - 18, 0, Graphics.LEFT | Graphics.TOP);

                            FontUtil.setFont(0);
                            FontUtil.drawText(g, data, FontUtil.readShort(data, 4110 + 2 * (22 + roster1Pick)),
                                Camera.width / 12, Camera.height - 48, 0, Graphics.LEFT | Graphics.TOP);
                        }

                        FontUtil.setFont(oldFont);
                    }

                    drawPanel(g, -1, 60, true, 2);

                    drawTable(g, screenTable);

                    // The screen stays until the action key or the 50-second deadline set by
                    // update.
                    if (!timedOut && !actionPressed)
                    {
                        break;
                    }

                    // Stage.actors goes back to its plain order. A single race then returns to the
                    // main menu, and a season race goes on to the standings.
                    Stage.reorderActors(0, 1, 2);

                    if (targetScreen == 24)
                    {
                        setScreen(263);
                        break;
                    }

                    setScreen(8);
                    break;
                }
            // Season standings: the three teams ordered by season total, each with a score box and
            // a name.
            case 8:
                drawBackground(g);

                drawPlaceColumns(g);

                drawTopBar(g);

                for (int i = 0; i < 3; i++)
                {
                    // standings[i] is the team at rank i, filled by update with findRank.
                    FrameSprite front = Stage.standings[i].sprite;

                    // Offset for box
                    int spacing = (i + 1) * (Camera.height - front.y - front.height - 9) / 4;

                    int top = front.y + spacing;

                    int oldTop = front.y;

                    // box is the same sprite as front, so box.y already holds top when drawItemBox
                    // is called.
                    Box box = front;

                    switch (i)
                    {
                        case 0:
                            front.x = Camera.width * 10 / 100;
                            break;
                        case 1:
                            front.x = Camera.width * 40 / 100;
                            break;
                        case 2:
                            front.x = Camera.width * 70 / 100;
                            break;
                        default:
                            break;
                    }

                    front.y = top;

                    front.paint(g);

                    // The score box starts 3 + i pixels below the sprite's bottom, and drawItemBox
                    // then moves it up 7 pixels.
                    drawItemBox(g, i, box.x, box.y + box.height + 3 + i, top);

                    front.y = oldTop;
                }

                drawPanel(g, -1, 61, true, 2);

                drawTable(g, screenTable);

                if (!timedOut && !actionPressed)
                {
                    break;
                }

                // Pushing 263 makes back from the next screen return to the main menu.
                stack[stackTop++] = 263;

                // If the active set has just finished and a best-score check has run (selectedSlot
                // is not -2), screen 31 shows the result. Every other case reloads the saved
                // progress and returns to hub 278.
                if (setAFinished && !useSecondSet || setBFinished && useSecondSet)
                {
                    if (selectedSlot != -2)
                    {
                        setScreen(31);
                        break;
                    }

                    requestLoad();
                    setScreen(278);
                    break;
                }

                requestLoad();
                setScreen(278);
                break;
            // Three scrolling text screens titled with string ids 52, 53 and 54. update scrolls
            // the text table, and the text is clipped to the framed middle area.
            case 11:
            case 12:
            case 13:
                {
                    byte[] data = Assets.getData(0);

                    drawBackground(g);

                    int title = -1;
                    switch (screen)
                    {
                        case 11:
                            title = 52;
                            break;
                        case 12:
                            title = 53;
                            break;
                        case 13:
                            title = 54;
                            break;
                        default:
                            break;
                    }

                    drawTopBar(g);

                    int oldFont = FontUtil.getFont();
                    FontUtil.setFont(0);

                    int titleText = FontUtil.readShort(data, 4110 + 2 * title);
                    int titleWidth = FontUtil.textWidth(data, titleText);

                    FontUtil.drawText(g, data, titleText, (Camera.width - titleWidth) / 2, 2, 0, 0);

                    FontUtil.setFont(oldFont);

                    // The framed area starts at one fifth of the height and is two thirds of it
                    // tall, with 2-pixel rules above and below; for example, height 208 gives top
                    // 41 and height 138.
                    int areaTop = Camera.height / 5;
                    int areaHeight = 2 * Camera.height / 3;

                    g.setColor(9308675);
                    g.fillRect(0, areaTop - 2, Camera.width, 2);

                    g.setColor(6489603);
                    g.fillRect(0, areaTop, Camera.width, areaHeight);

                    g.setColor(9308675);
                    g.fillRect(0, areaTop + areaHeight, Camera.width, 2);

                    // the scrolling text is clipped to the framed area
                    FontUtil.saveClip(g, clipBuffer);
                    FontUtil.setClip(g, 0, areaTop, Camera.width, areaHeight);

                    drawTable(g, screenTable);

                    FontUtil.restoreClip(g, clipBuffer);

                    drawPanel(g, 59, -1, true, 2);
                    break;
                }
            // Screen 14 shows notice 75 for a frame and moves to 15, whose update on entry sets up
            // the actors and installs a new GameScene as the canvas view.
            case 14:
                drawBackground(g);

                drawMessage(g, 75, true);

                setScreen(15);
                break;
            case 15:
                drawBackground(g);

                drawMessage(g, 75, true);

                setScreen(18);
                break;
            // Quit confirmation. The first entry saves and then opens screen 17, which makes
            // update return false; the save completes first because update handles transition 6
            // before it reaches the screen switch. The second entry returns to the previous
            // screen.
            case 16:
                Assets.getData(0);

                drawBackground(g);

                drawTopBar(g);

                drawMenuItems(g);

                drawPanel(g, 59, 58, true, 2);

                drawTable(g, screenTable);

                if (actionPressed)
                {
                    switch (focus)
                    {
                        case 0:
                            requestSave();
                            setScreen(17);
                            break;
                        case 1:
                            goBack();
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Season menu. The first entry clears the active set and opens name entry 284; the
            // second reloads the saved progress and opens the hub.
            case 25:
                Assets.getData(0);

                drawBackground(g);

                drawTopBar(g);

                drawMenuItems(g);

                drawPanel(g, 59, 58, true, 2);

                drawTable(g, screenTable);

                if (actionPressed)
                {
                    switch (focus)
                    {
                        case 0:
                            requestReset();
                            setScreen(284);
                            break;
                        case 1:
                            requestLoad();
                            setScreen(278);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Best-score screens: 26 lists the second set's scores and 27 the first set's; onKey
            // switches between them.
            case 26:
                Assets.getData(0);

                drawBackground(g);

                drawTopBar(g);

                FontUtil.setFont(2);

                drawBestScores(g, 24, 43, true);

                drawTable(g, screenTable);

                drawPanel(g, 59, 13, true, 2);

                if (actionPressed)
                {
                    setScreen(263);
                }
                break;
            case 27:
                Assets.getData(0);

                drawBackground(g);

                drawTopBar(g);

                FontUtil.setFont(2);

                drawBestScores(g, 24, 43, false);

                drawTable(g, screenTable);

                drawPanel(g, 59, 12, true, 2);

                if (actionPressed)
                {
                    setScreen(263);
                }
                break;
            // Upgrade shop: a header with the focused item's name, a fee box, a cash box and the
            // level bar.
            case 29:
                drawBackground(g);

                drawHeader(g, focus);

                drawFeeBox(g, 86, 21);
                drawLabelBox(g, 25, 21);

                drawTable(g, screenTable);

                drawStatusBar(g);

                drawPanel(g, 59, 48, true, 2);

                // A purchase needs the item below level 3 and enough cash, otherwise nothing
                // happens. For example, cash 500 buys item 0 at level 0 for 300, leaving 200 and
                // level 1, and the bar then grows from 0 to 29.
                if (actionPressed)
                {
                    if (useSecondSet)
                    {
                        if (levelsB[focus] < 3 && costTable[focus][levelsB[focus]] <= cashB)
                        {
                            cashB -= costTable[focus][levelsB[focus]];

                            levelsB[focus]++;

                            upgradeStarted = true;

                            upgradeFlash = true;

                            // Loads the new level's bar range, so drawStatusBar's grow animation
                            // runs from its start to its end.
                            applyLevelBounds();

                            // The purchase is saved immediately through requestSave.
                            requestSave();
                        }
                        break;
                    }

                    if (levelsA[focus] < 3 && costTable[focus][levelsA[focus]] <= cashA)
                    {
                        cashA -= costTable[focus][levelsA[focus]];

                        levelsA[focus]++;

                        upgradeStarted = true;

                        upgradeFlash = true;

                        applyLevelBounds();

                        requestSave();
                    }
                }
                break;
            // Menu 30, opened by enterGameMenu. The first entry returns to the main menu, and the
            // second opens screen 17, where update returns false.
            case 30:
                Assets.getData(0);

                drawBackground(g);

                drawTopBar(g);

                drawMenuItems(g);

                drawPanel(g, -1, 58, true, 2);

                drawTable(g, screenTable);

                if (actionPressed)
                {
                    switch (focus)
                    {
                        case 0:
                            setScreen(263);
                            break;
                        case 1:
                            setScreen(17);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Best-score result: the picked team's rank among the three and, if the total reached
            // the list, its list position; otherwise string ids 137 and 138 are shown on two
            // lines.
            case 31:
                {
                    byte[] data = Assets.getData(0);

                    drawBackground(g);

                    drawTopBar(g);

                    drawPanel(g, -1, 61, true, 2);

                    int oldFont = FontUtil.getFont();
                    FontUtil.setFont(2);

                    short rankText;
                    if (useSecondSet)
                    {
                        // findRank(0, …) ranks index 0 of the score array, the picked team; the
                        // text shown is string id 132 + rank.
                        rankText = FontUtil.readShort(data, 4110 + 2 * (132 + findRank(0, scoresB)));
                    }
                    else
                    {
                        rankText = FontUtil.readShort(data, 4110 + 2 * (132 + findRank(0, scoresA)));
                    }

                    drawTable(g, screenTable);

                    // Text positions come from layout slots 5 and 7 (offsets 40 and 56 from
                    // menuBase), so the table's layout must be current.
                    int tab = menuBase + 40;

                    short left = FontUtil.readShort(data, tab);

                    short top = FontUtil.readShort(data, tab + 2);

                    int slot = menuBase + 56;

                    short keyTop = FontUtil.readShort(data, slot + 2);

                    short keyHeight = FontUtil.readShort(data, slot + 6);

                    short label = FontUtil.readShort(data, 4368);

                    int labelWidth = FontUtil.textWidth(data, label);

                    // The second line sits one and a half font-2 heights below the first.
                    int lineHeight = 3 * FontUtil.fontHeight(2) / 2;

                    FontUtil.drawText(g, data, rankText, left + labelWidth + 3, top, 0,
                        Graphics.LEFT | Graphics.TOP);

                    if (selectedSlot != NO_INDEX)
                    {
                        short slotText = FontUtil.readShort(data, 4110 + 2 * (132 + selectedSlot));

                        FontUtil.drawText(g, data, label, left, keyTop + keyHeight + 3, 0,
                            Graphics.LEFT | Graphics.TOP);

                        FontUtil.drawText(g, data, slotText, left + labelWidth + 3, keyTop + keyHeight + 3, 0,
                            Graphics.LEFT | Graphics.TOP);
                    }
                    else
                    {
                        short firstLine = FontUtil.readShort(data, 4384);
                        short secondLine = FontUtil.readShort(data, 4386);

                        FontUtil.drawText(g, data, firstLine, left, keyTop + keyHeight + 3, 0,
                            Graphics.LEFT | Graphics.TOP);

                        FontUtil.drawText(g, data, secondLine, left, keyTop + keyHeight + 3 + lineHeight, 0,
                            Graphics.LEFT | Graphics.TOP);
                    }

                    FontUtil.setFont(oldFont);

                    if (!timedOut && !actionPressed)
                    {
                        break;
                    }

                    // Resetting to -2 keeps the standings screen from sending the player here
                    // again until the next check.
                    selectedSlot = -2;

                    stack[stackTop++] = 263;
                    requestLoad();
                    setScreen(278);
                    break;
                }
            // Variant of screen 31 that places both values at a fixed 63-pixel indent.
            case 32:
                {
                    byte[] data = Assets.getData(0);

                    drawBackground(g);

                    drawTopBar(g);

                    drawPanel(g, -1, 60, true, 2);

                    FontUtil.setFont(2);

                    short rankText;
                    if (useSecondSet)
                    {
                        rankText = FontUtil.readShort(data, 4110 + 2 * (132 + findRank(0, scoresB)));
                    }
                    else
                    {
                        rankText = FontUtil.readShort(data, 4110 + 2 * (132 + findRank(0, scoresA)));
                    }

                    int tab = menuBase + 40;

                    short left = FontUtil.readShort(data, tab);

                    short top = FontUtil.readShort(data, tab + 2);

                    short foot = FontUtil.readShort(data, menuBase + 56 + 2);

                    short label;
                    if (selectedSlot != NO_INDEX)
                    {
                        label = FontUtil.readShort(data, 4370);
                        FontUtil.drawText(g, data, FontUtil.readShort(data, 4110 + 2 * (132 + selectedSlot)),
                            left + 63, foot + 10, 0, Graphics.LEFT | Graphics.TOP);
                    }
                    else
                    {
                        label = FontUtil.readShort(data, 4388);
                    }

                    FontUtil.drawText(g, data, rankText, left + 63, top, 0, Graphics.LEFT | Graphics.TOP);

                    FontUtil.drawText(g, data, label, left, foot + 10, 0, Graphics.LEFT | Graphics.TOP);

                    drawTable(g, screenTable);

                    if (!timedOut && !actionPressed)
                    {
                        break;
                    }

                    selectedSlot = -2;

                    stack[stackTop++] = 263;

                    requestLoad();
                    setScreen(278);
                    break;
                }
            case 263:
                {
                    byte[] data = Assets.getData(0);

                    // Clearing the stack on every frame keeps back from the main menu empty; onKey
                    // sends back to the quit confirmation instead.
                    stackTop = 0;

                    drawBackground(g);

                    for (int i = 0; i < 3; i++)
                    {
                        // Stripes go under layout slots 2, 4 and 6, the rows that update fills
                        // with the previous, focused and next items; only the middle one is
                        // animated.
                        drawStripes(g, FontUtil.readShort(data, menuBase + (2 + 2 * i) * 8 + 2), i == 1);
                    }

                    drawPanel(g, 55, 58, true, 2);

                    drawTable(g, screenTable);

                    if (actionPressed)
                    {
                        switch (focus)
                        {
                            // Single race. Both finished flags are cleared in memory only; the
                            // next loadRecords restores them from progress.
                            case 0:
                                targetScreen = 24;

                                setAFinished = false;
                                setBFinished = false;

                                setScreen(275);
                                break;
                            case 1:
                                // Season route; screen 275 then decides between the hub and name
                                // entry.
                                targetScreen = 278;

                                setScreen(275);
                                break;
                            case 2:
                                setScreen(26);
                                break;
                            case 3:
                                // Flips sound and copies it into Stage.soundOn, the value
                                // saveRecords stores.
                                Stage.soundEnabled = !Stage.soundEnabled;

                                Stage.soundOn = Stage.soundEnabled;
                                break;
                            case 4:
                                setScreen(266);
                                break;
                            case 5:
                                setScreen(16);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            // Menu of the three text screens 11, 12 and 13.
            case 266:
                Assets.getData(0);

                drawBackground(g);

                drawTopBar(g);

                drawMenuItems(g);

                drawPanel(g, 59, 58, true, 2);

                drawTable(g, screenTable);

                if (actionPressed)
                {
                    switch (focus)
                    {
                        case 0:
                            setScreen(11);
                            break;
                        case 1:
                            setScreen(12);
                            break;
                        case 2:
                            setScreen(13);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Set choice: the first entry selects the second set and the second entry the first
            // set.
            case 275:
                Assets.getData(0);

                drawBackground(g);

                drawTopBar(g);

                drawMenuItems(g);

                drawPanel(g, 59, 58, true, 2);

                drawTable(g, screenTable);

                if (actionPressed)
                {
                    switch (focus)
                    {
                        case 0:
                            useSecondSet = true;
                            break;
                        case 1:
                            useSecondSet = false;
                            break;
                        default:
                            break;
                    }

                    // On the season route seasonStartedB or seasonStartedA is set once a team has
                    // been picked for that set. Until then the route goes through name entry (284)
                    // and team pick (276) first.
                    switch (targetScreen)
                    {
                        case 24:
                            setScreen(276);
                            break;
                        case 278:
                            if (useSecondSet)
                            {
                                if (seasonStartedB)
                                {
                                    requestLoad();
                                    setScreen(278);
                                    break;
                                }

                                setScreen(284);
                                break;
                            }

                            if (seasonStartedA)
                            {
                                requestLoad();
                                setScreen(278);
                                break;
                            }

                            setScreen(284);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 276:
                {
                    // Team and bike pick. focus walks the three team sprites that update placed in
                    // one spot, and cursorX picks one of two sprites drawn inside a frame sized
                    // from the focused team's sprite.
                    drawBackground(g);

                    drawTopBar(g);

                    drawSeparator(g, 17);

                    FrameSprite teamSprite = null;

                    // cursorX stays in 0..1 because update sets cursorRange to 2, so teamSprite is
                    // always set here. bikeChoice is passed on to the race setup.
                    switch (cursorX)
                    {
                        case 0:
                            bikeChoice = cursorX;

                            teamSprite = Stage.firstActor.sprite;
                            break;
                        case 1:
                            bikeChoice = cursorX;

                            teamSprite = Stage.secondActor.sprite;
                            break;
                        default:
                            break;
                    }

                    // Two nested rectangles, 5 and 4 pixels larger than the focused sprite on each
                    // side, leave a 1-pixel yellow border around a filled box.
                    g.setColor(COLOR_YELLOW);

                    g.fillRect(Stage.actors[focus].sprite.x - 5,
                        Stage.actors[focus].sprite.y - 5,
                        Stage.actors[focus].sprite.width + 10,
                        Stage.actors[focus].sprite.height + 10);

                    g.setColor(14580000);

                    g.fillRect(Stage.actors[focus].sprite.x - 4,
                        Stage.actors[focus].sprite.y - 4,
                        Stage.actors[focus].sprite.width + 8,
                        Stage.actors[focus].sprite.height + 8);

                    teamSprite.paint(g);

                    // Arrow frames 1 and 3 go 19 pixels above and 8 pixels below the focused
                    // sprite, centred across the screen.
                    cursorSprite.setFrame(1);

                    cursorSprite.setPosition(Camera.width / 2 - cursorSprite.width / 2,
                        Stage.actors[focus].sprite.getCenterY()
                            - Stage.actors[focus].sprite.height / 2 - 19);

                    cursorSprite.paint(g);

                    cursorSprite.setFrame(3);

                    cursorSprite.setPosition(Camera.width / 2 - cursorSprite.width / 2,
                        Stage.actors[focus].sprite.getCenterY()
                            + Stage.actors[focus].sprite.height / 2 + 8);

                    cursorSprite.paint(g);

                    drawPanel(g, 59, 58, true, 2);

                    drawTable(g, screenTable);

                    if (actionPressed)
                    {
                        // The pick is stored only for the active set; records 3 and 4 keep both.
                        if (useSecondSet)
                        {
                            roster2Pick = (byte) focus;
                        }
                        else
                        {
                            roster1Pick = (byte) focus;
                        }

                        // The first team pick of a season marks the set as started. requestReset
                        // then runs resetRound, so a new season always starts from zero.
                        if (targetScreen == 278)
                        {
                            if (useSecondSet)
                            {
                                seasonStartedB = true;
                            }
                            else
                            {
                                seasonStartedA = true;
                            }

                            requestReset();
                            setScreen(278);
                            break;
                        }

                        setScreen(277);
                    }
                    break;
                }
            case 277:
                {
                    // Stage pick for a single race: focus chooses the stage, and update writes its
                    // name.
                    Assets.getData(0);

                    drawBackground(g);

                    // top title bar
                    drawTopBar(g);

                    drawSlotSeparator(g, 3);

                    int distance = 52;

                    // In the second set the arrows are hidden while only its first stage is open,
                    // that is while progressB is 15 or lower.
                    if (progressB > 15 && useSecondSet || !useSecondSet)
                    {
                        cursorSprite.setFrame(1);

                        // For height 208 the top arrow sits at (208 - 52 + 2) / 2 + 4 = 83 and the
                        // bottom arrow at (208 + 52 + 2) / 2 - 15 = 116.
                        cursorSprite.setPosition(Camera.width / 2 - cursorSprite.width / 2 + 2,
                            (Camera.height - distance + 2) / 2 + 4);

                        cursorSprite.paint(g);

                        cursorSprite.setFrame(3);

                        cursorSprite.setPosition(Camera.width / 2 - cursorSprite.width / 2 + 2,
                            (Camera.height + distance + 2) / 2 - 15);

                        cursorSprite.paint(g);
                    }

                    drawPanel(g, 59, 58, true, 2);

                    drawTable(g, screenTable);

                    if (screen == 9 && timedOut || actionPressed)
                    {
                        if (useSecondSet)
                        {
                            // The picked team is rotated to the front of Stage.actors before the
                            // race screens run.
                            Stage.reorderActors(roster2Pick, (roster2Pick + 1) % 3, (roster2Pick + 2) % 3);
                        }
                        else
                        {
                            Stage.reorderActors(roster1Pick, (roster1Pick + 1) % 3, (roster1Pick + 2) % 3);
                        }
                        setScreen(14);
                    }
                    break;
                }
            case 278:
                {
                    // Season hub: the stage name or the finished text, with three entries: race
                    // (standings once finished), shop and season menu.
                    byte[] data = Assets.getData(0);

                    drawBackground(g);

                    // Draw top bar to the background
                    drawTopBar(g);

                    drawMenuItems(g);

                    // The stage line and its separator band share y 92.
                    int textY = 75 + 17;
                    drawSeparator(g, textY);

                    int oldFont = FontUtil.getFont();

                    FontUtil.setFont(1);

                    if (setAFinished && !useSecondSet || setBFinished && useSecondSet)
                    {
                        // Offset entry 4174 is string id 32, which replaces the stage line once
                        // the active set is finished.
                        int index = FontUtil.readShort(data, 4174);

                        FontUtil.drawText(g, data, index, (Camera.width - FontUtil.textWidth(data, index)) / 2,
                            (Camera.height - FontUtil.fontHeight(1)) * 3 / 4, 0, 0);
                    }
                    else
                    {
                        int index = FontUtil.readShort(data, 4258);

                        int left = (Camera.width - FontUtil.textWidth(data, index)) / 2;

                        FontUtil.drawText(g, data, index, left, textY, 0, 0);
                    }

                    FontUtil.setFont(oldFont);

                    // bottom
                    drawPanel(g, 61, 58, true, 2);

                    drawTable(g, screenTable);

                    if (actionPressed)
                    {
                        switch (focus)
                        {
                            case 0:
                                // A finished set goes to the standings with a stack holding only
                                // the main menu. Otherwise the picked team is rotated to the front
                                // and screen 15 starts the race.
                                if (setAFinished && !useSecondSet || setBFinished && useSecondSet)
                                {
                                    stackTop = 0;

                                    stack[stackTop++] = 263;
                                    setScreen(8);
                                    break;
                                }

                                if (useSecondSet)
                                {
                                    Stage.reorderActors(roster2Pick, (roster2Pick + 1) % 3, (roster2Pick + 2) % 3);
                                }
                                else
                                {
                                    Stage.reorderActors(roster1Pick, (roster1Pick + 1) % 3, (roster1Pick + 2) % 3);
                                }

                                setScreen(15);
                                break;
                            case 1:
                                setScreen(29);
                                break;
                            case 2:
                                setScreen(25);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 284:
                {
                    // Name entry: the focused letter is previewed at the caret on every frame, and
                    // the action key commits it.
                    byte[] data = Assets.getData(0);

                    drawBackground(g);

                    drawTopBar(g);

                    // Left label 112 appears once at least one letter is committed; update
                    // announces the same pair through onEvent.
                    if (caretPos == 0)
                    {
                        drawPanel(g, -1, 58, true, 2);
                    }
                    else
                    {
                        drawPanel(g, 112, 58, true, 2);
                    }

                    // Offset entries 4324 and 4326 (string ids 107 and 108) are the first and
                    // second set's name buffers, saved as records 16 and 17.
                    int nameIndex;
                    if (useSecondSet)
                    {
                        nameIndex = FontUtil.readShort(data, 4326);
                    }
                    else
                    {
                        nameIndex = FontUtil.readShort(data, 4324);
                    }

                    byte currentChar;
                    // Erasing writes 0 at the previous position and steps the caret back, so the
                    // next frame previews the focused letter there.
                    if (eraseRequested && caretPos > 0)
                    {
                        currentChar = 0;
                        caretPos--;

                        eraseRequested = false;
                    }
                    else
                    {
                        // letters a-z, the last entry is the end mark
                        currentChar = (byte) (focus < 26 ? 97 + focus : 43);
                    }

                    // The zero after the preview ends the text right after the caret.
                    data[nameIndex + caretPos] = currentChar;
                    data[nameIndex + caretPos + 1] = 0;

                    int oldFont = FontUtil.getFont();
                    FontUtil.setFont(0);

                    int prompt = FontUtil.readShort(data, 4336);
                    int promptWidth = FontUtil.textWidth(data, prompt);

                    FontUtil.drawText(g, data, prompt, (Camera.width - promptWidth) / 2, Camera.height - 35, 0, 0);

                    FontUtil.setFont(oldFont);

                    drawTable(g, screenTable);

                    // Example: committing 'a', 'b' and then the end mark leaves caretPos 3. The
                    // end mark at index 2 becomes 0, so the name is "ab" and team pick 276 opens.
                    // Entry also stops after seven letters, with a zero at index 7.
                    if (actionPressed)
                    {
                        caretPos++;
                        if (caretPos < 7 && focus != 26)
                        {
                            break;
                        }

                        if (caretPos >= 7)
                        {
                            data[nameIndex + caretPos] = 0;
                        }
                        else if (focus == 26)
                        {
                            data[nameIndex + caretPos - 1] = 0;
                        }

                        if (caretPos > 1)
                        {
                            setScreen(276);
                            break;
                        }

                        // A name needs at least one letter: an end mark as the first character is
                        // dropped and the caret returns to 0.
                        if (focus == 26)
                        {
                            caretPos--;
                        }
                    }
                    break;
                }
            default:
                break;
        }

        // Clearing here means each press is handled by exactly one paint.
        actionPressed = false;
    }

    public void paintSprite(Graphics g, FrameSprite sprite)
    {
    }

    /**
     * Runs deferred store work, resets per-screen state on entry, updates the timer and scroll,
     * then does the current screen's setup. It returns false only on screen 17.
     */
    public boolean update()
    {
        // Even values run the deferred work once and clear transition. Any other non-zero value
        // means paint has not drawn the message yet, so the rest of update is skipped until it
        // has.
        if (transition != 0)
        {
            switch (transition)
            {
                case 2:
                    resetRound();
                    transition = 0;
                    break;
                case 4:
                    loadRecords();
                    transition = 0;
                    break;
                case 6:
                    saveRecords();
                    transition = 0;
                    break;
                default:
                    return true;
            }
        }

        // The time is read once, so the timeout test and any new deadline below use the same
        // value.
        long time = Assets.nowMillis;

        if (entering)
        {
            // Per-screen state is reset before the screen's own setup below sets what it needs.
            // deadline is not reset, so a timer left by an earlier screen can still expire on the
            // new one.
            screenTable = NO_INDEX;

            scrollEnabled = false;

            scrollPos = 0;
            scrollDelta = 0;
            scrollMin = 0;
            scrollMax = 0;

            frameCount = 0;

            selectable = false;

            moveY = 0;
            focus = 0;
            focusCount = 0;

            cursorXEnabled = false;

            moveX = 0;
            cursorX = 0;
            cursorRange = 0;

            actionPressed = false;

            FontUtil.reset(1);
        }

        timedOut = deadline != 0L && deadline - time < 0L;

        // The deadline is cleared as soon as it fires, so timedOut is true for one update only.
        if (timedOut)
        {
            deadline = 0L;
        }

        if (scrollEnabled && moveY != 0)
        {
            // For example, three downward steps from 0 with scrollMax 40 give 15, 30 and then 40
            // after clamping.
            scrollDelta = FontUtil.sign(moveY) * 15;

            scrollPos += scrollDelta;

            if (scrollPos < scrollMin)
            {
                scrollPos = scrollMin;
            }
            else if (scrollPos > scrollMax)
            {
                scrollPos = scrollMax;
            }
        }

        switch (screen)
        {
            case 2:
                if (entering)
                {
                    // The first splash also does the first load of saved progress and copies the
                    // sound flag into Stage.soundOn.
                    screenTable = 5213;

                    loadRecords();

                    Stage.soundOn = Stage.soundEnabled;

                    FontUtil.setFont(0);

                    layoutScreen(screenTable);

                    deadline = time + 2500L;
                }
                break;
            case 3:
                if (entering)
                {
                    screenTable = 5221;

                    FontUtil.setFont(0);

                    layoutScreen(screenTable);

                    deadline = time + 2500L;
                }
                break;
            case 6:
                if (entering)
                {
                    // Result setup: the finisher sprites share a baseline at the bottom of slot 3
                    // (offset 24 from menuBase) and are centred in equal columns.
                    onEvent(60, -1);

                    screenTable = 5229;

                    byte[] data = Assets.getData(0);

                    FontUtil.setFont(0);

                    layoutScreen(screenTable);

                    if (useSecondSet)
                    {
                        Stage.reorderActors(roster2Pick, (roster2Pick + 1) % 3, (roster2Pick + 2) % 3);
                    }
                    else
                    {
                        Stage.reorderActors(roster1Pick, (roster1Pick + 1) % 3, (roster1Pick + 2) % 3);
                    }

                    // Cycle duration between switch of pages
                    deadline = time + 50000L;

                    int totalWidth = Camera.width;

                    int row = menuBase + 24;
                    int topMargin = FontUtil.readShort(data, row + 2) + FontUtil.readShort(data, row + 6);

                    int max = 0;
                    for (int i = 0; i < 3; i++)
                    {
                        Box front = Stage.finishOrder[i].sprite;

                        if (front.width > max)
                        {
                            max = front.width;
                        }
                    }

                    // widthUnit is the free width split into four gaps. (2 * i + 1) % 3 gives
                    // columns 1, 0 and 2 for i = 0, 1 and 2, so finishOrder[0] is in the middle.
                    // Width 176 and widest sprite 40 give widthUnit 14 and x 68, 14 and 122, plus
                    // each sprite's centring gap.
                    int widthUnit = (totalWidth - 3 * max) / 4;

                    for (int i = 0; i < 3; i++)
                    {
                        FrameSprite front = Stage.finishOrder[i].sprite;

                        front.setFrame(7);

                        int gap = (max - front.width) / 2;

                        front.x = widthUnit + (2 * i + 1) % 3 * (widthUnit + max) + gap;

                        front.y = topMargin;
                    }

                    // Season scoring runs once per race, on entry to the result screen. The second
                    // set adds trick points to the totals and the first set adds race points. Both
                    // cap progress at the set's limit and mark the set finished there.
                    if (targetScreen == 278)
                    {
                        if (useSecondSet)
                        {
                            for (int i = 0; i < 3; i++)
                            {
                                scoresB[i] += Stage.actors[i].trickPoints;
                            }

                            // Example: progressB 19 becomes 20 and finishes the second set; later
                            // races keep it at 20.
                            if (progressB < 20)
                            {
                                progressB++;
                            }

                            if (progressB >= 20)
                            {
                                setBFinished = true;

                                seasonFinished = true;
                            }

                            // Payout by the place of vertex 0: first adds 500 cash, second 300,
                            // third 100. Any other place adds nothing and leaves placeBonus
                            // unchanged.
                            switch (Stage.actors[0].place)
                            {
                                case 0:
                                    cashB += 500;

                                    placeBonus = 5000;
                                    break;
                                case 1:
                                    cashB += 300;

                                    placeBonus = 3000;
                                    break;
                                case 2:
                                    cashB += 100;

                                    placeBonus = 1000;
                                    break;
                                default:
                                    break;
                            }
                        }
                        else
                        {
                            for (int i = 0; i < 3; i++)
                            {
                                scoresA[i] += Stage.actors[i].racePoints;
                            }

                            if (progressA < 15)
                            {
                                progressA++;
                            }

                            if (progressA >= 15)
                            {
                                setAFinished = true;

                                seasonFinished = true;
                            }

                            switch (Stage.actors[0].place)
                            {
                                case 0:
                                    cashA += 500;

                                    placeBonus = 5000;
                                    break;
                                case 1:
                                    cashA += 300;

                                    placeBonus = 3000;
                                    break;
                                case 2:
                                    cashA += 100;

                                    placeBonus = 1000;
                                    break;
                                default:
                                    break;
                            }

                            // The trick reward counts whole steps of 500 points: 1730 trick points
                            // give 3 * 1000 = 3000, and a tenth of that, 300, goes to cash.
                            trickBonus = Stage.actors[0].trickPoints / 500 * 1000;

                            cashA += trickBonus / 10;
                        }

                        // Each team's rank from findRank picks its place in Stage.standings. The
                        // three ranks always differ, so all three places are filled.
                        int[] scores = useSecondSet ? scoresB : scoresA;

                        byte player = useSecondSet ? roster2Pick : roster1Pick;

                        for (int i = 0; i < 3; i++)
                        {
                            Stage.standings[findRank(i, scores)] = Stage.actors[(player + i) % 3];
                        }

                        Stage.reorderActors(0, 1, 2);
                    }

                    // Best-score check once the active set is finished: the five stored texts are
                    // parsed, the player's total joins them, and the best five are written back in
                    // descending order.
                    if (setAFinished && !useSecondSet || setBFinished && useSecondSet)
                    {
                        // five stored best scores plus the new one
                        int[] table = new int[6];

                        for (int i = 0; i < 5; i++)
                        {
                            if (useSecondSet)
                            {
                                // parseNumber reads five digits from each stored text. The
                                // player's total, score index 0, fills the sixth cell and is set
                                // again on every pass.
                                table[i] = parseNumber(table, data, FontUtil.readShort(data, 4110 + 2 * (92 + i)), 5);

                                table[5] = scoresB[0];
                            }
                            else
                            {
                                table[i] = parseNumber(table, data, FontUtil.readShort(data, 4110 + 2 * (87 + i)), 5);

                                table[5] = scoresA[0];
                            }

                            if (table[i] < 0)
                            {
                                table[i] = 0;
                            }
                        }

                        // After sorting, table[5] is the highest value and table[5 - i] the i-th
                        // best, so the lowest of the six drops out. Example: stored 900, 800, 700,
                        // 600, 500 and total 750 are written back as 900, 800, 750, 700, 600 with
                        // selectedSlot 2.
                        sortAscending(table, 6);

                        // NO_INDEX means the total did not reach the table. -2, set elsewhere,
                        // means no check has run since the last ranking display, and case 8 in
                        // paint tests for it.
                        selectedSlot = NO_INDEX;
                        // On equal values the last matching position wins, so a tie places the
                        // player below the stored score it equals.
                        for (int i = 0; i < 5; i++)
                        {
                            short index;

                            if (useSecondSet)
                            {
                                index = FontUtil.readShort(data, 4110 + 2 * (92 + i));

                                if (table[5 - i] == scoresB[0])
                                {
                                    selectedSlot = i;
                                }
                            }
                            else
                            {
                                index = FontUtil.readShort(data, 4110 + 2 * (87 + i));

                                if (table[5 - i] == scoresA[0])
                                {
                                    selectedSlot = i;
                                }
                            }

                            // Each value is written as five digits, with leading zeros written one
                            // digit at a time; for example, 950 becomes "00950". Values of 10000
                            // and above are written as they are.
                            if (table[5 - i] < 10000 && table[5 - i] >= 1000)
                            {
                                FontUtil.writeNumber(0, data, index);
                                FontUtil.writeNumber(table[5 - i], data, index + 1);
                            }
                            else if (table[5 - i] < 1000 && table[5 - i] >= 100)
                            {
                                FontUtil.writeNumber(0, data, index);
                                FontUtil.writeNumber(0, data, index + 1);
                                FontUtil.writeNumber(table[5 - i], data, index + 2);
                            }
                            else if (table[5 - i] < 100 && table[5 - i] >= 10)
                            {
                                FontUtil.writeNumber(0, data, index);
                                FontUtil.writeNumber(0, data, index + 1);
                                FontUtil.writeNumber(0, data, index + 2);
                                FontUtil.writeNumber(table[5 - i], data, index + 3);
                            }
                            else if (table[5 - i] < 10)
                            {
                                FontUtil.writeNumber(0, data, index);
                                FontUtil.writeNumber(0, data, index + 1);
                                FontUtil.writeNumber(0, data, index + 2);
                                FontUtil.writeNumber(0, data, index + 3);
                                FontUtil.writeNumber(table[5 - i], data, index + 4);
                            }
                            else
                            {
                                FontUtil.writeNumber(table[5 - i], data, index);
                            }
                        }

                        // insertName makes room at selectedSlot and copies the name buffer of the
                        // active set into the name list.
                        if (selectedSlot != NO_INDEX)
                        {
                            if (useSecondSet)
                            {
                                insertName(useSecondSet, 5, selectedSlot, FontUtil.readShort(data, 4326));
                            }
                            else
                            {
                                insertName(useSecondSet, 5, selectedSlot, FontUtil.readShort(data, 4324));
                            }
                        }
                    }

                    // requestSave saves the updated totals once the result screen is shown.
                    if (targetScreen == 278)
                    {
                        requestSave();
                    }
                }
                break;
            case 8:
                if (entering)
                {
                    // Standings setup: totals are ranked again from the active set with
                    // Stage.actors in plain order, and the sprites are laid out the same way as on
                    // the result screen.
                    onEvent(-1, 61);

                    Stage.reorderActors(0, 1, 2);

                    int[] scores = useSecondSet ? scoresB : scoresA;

                    byte team = useSecondSet ? roster2Pick : roster1Pick;

                    for (int i = 0; i < 3; i++)
                    {
                        Stage.standings[findRank(i, scores)] = Stage.actors[(team + i) % 3];
                    }

                    selectable = false;

                    screenTable = 5242;

                    byte[] data = Assets.getData(0);

                    FontUtil.setFont(0);

                    layoutScreen(screenTable);

                    deadline = time + 50000L;

                    int screenWidth = Camera.width;

                    int row = menuBase + 24;
                    int top = FontUtil.readShort(data, row + 2) + FontUtil.readShort(data, row + 6);

                    int max = 0;
                    for (int i = 0; i < 3; i++)
                    {
                        Box front = Stage.standings[i].sprite;

                        if (front.width > max)
                        {
                            max = front.width;
                        }
                    }

                    int widthUnit = (screenWidth - 3 * max) / 4;

                    for (int i = 0; i < 3; i++)
                    {
                        FrameSprite front = Stage.standings[i].sprite;

                        front.setFrame(7);

                        int gap = (max - front.width) / 2;

                        front.x = widthUnit + (2 * i + 1) % 3 * (widthUnit + max) + gap;

                        front.y = top;
                    }
                }
                break;
            case 11:
            case 12:
            case 13:
                if (entering)
                {
                    // Text screens enable scrolling; the range depends on the measured bottom of
                    // the last table entry.
                    onEvent(59, -1);

                    switch (screen)
                    {
                        case 11:
                            screenTable = 5331;
                            break;
                        case 12:
                            screenTable = 5664;
                            break;
                        case 13:
                            screenTable = 5812;
                            break;
                        default:
                            break;
                    }

                    FontUtil.setFont(2);

                    layoutScreen(screenTable);

                    byte[] data = Assets.getData(0);

                    // The last entry's slot is count - 1 slots past menuBase.
                    byte count = data[screenTable];

                    int lastRow = menuBase + (count - 1) * 8;

                    short top = FontUtil.readShort(data, lastRow + 2);
                    short height = FontUtil.readShort(data, lastRow + 6);

                    scrollEnabled = true;

                    scrollMin = 0;

                    // Scrolling stops when the last entry's bottom, plus 15 pixels, reaches 13/15
                    // of the height. A bottom of 400 on a 208-pixel screen gives 400 - 180 + 15 =
                    // 235; text shorter than the screen gives 0.
                    scrollMax = Math.max(0, top + height - 13 * Camera.height / 15 + 15);
                }
                break;
            case 14:
                break;
            case 15:
                if (entering)
                {
                    // Race setup from the active set's upgrades: item 1 adds 5, 10 or 15 to base
                    // speed 30, item 0 at level 3 lowers handling from 3 to 2, and item 2 is
                    // passed on.
                    int speed = 30;
                    int accel = 2;
                    int delay = 0;
                    int handling = 3;

                    int[] levels = useSecondSet ? levelsB : levelsA;

                    switch (levels[1])
                    {
                        case 1:
                            speed += 5;
                            break;
                        case 2:
                            speed += 10;
                            break;
                        case 3:
                            speed += 15;
                            break;
                        default:
                            break;
                    }

                    switch (levels[0])
                    {
                        case 1:
                        case 2:
                            handling = 3;
                            break;
                        case 3:
                            handling = 2;
                            break;
                        default:
                            break;
                    }

                    // levels refers to levelsA or levelsB itself, so a single race writes 0 into
                    // that set's item 2 level.
                    if (targetScreen == 24)
                    {
                        levels[2] = 0;
                    }

                    Stage.actors[0].setup(speed, accel, delay, handling, 5, levels[2], bikeChoice);
                    // The opponents are 1 and 2 slower. Their other values grow with the stage
                    // index: for example Stage.level 16 gives 0 and 7. They use the choice the
                    // player did not take.
                    Stage.actors[1].setup(speed - 1, accel + 1, delay + 5, 2, Stage.level / 10 - 1,
                        2 + Stage.level / 3, (bikeChoice + 1) % 2);
                    Stage.actors[2].setup(speed - 2, accel + 1, delay + 5, 2, Stage.level / 10 - 1,
                        2 + Stage.level / 3, (bikeChoice + 1) % 2);

                    // Menu images and stage names are released before the race view is created and
                    // installed.
                    onStop();

                    GameScene race = new GameScene();
                    MXUnleashed.canvas.setView(race);
                }
                break;
            case 16:
                if (entering)
                {
                    onEvent(59, 58);

                    selectable = true;

                    focusCount = 2;

                    screenTable = 5298;

                    FontUtil.setFont(0);

                    layoutScreen(screenTable);

                    // Layout runs twice around layoutRows. The first pass gives the header bottom
                    // that layoutRows measures from, layoutRows writes the spacer heights into the
                    // table, and the second pass places the entries with them.
                    layoutRows(2, 9);
                    layoutScreen(screenTable);
                }
                break;
            case 17:
                // The only false return of update; screens 3, 16 and 30 lead here.
                return false;
            case 25:
                if (entering)
                {
                    onEvent(59, 58);

                    selectable = true;

                    focusCount = 2;

                    screenTable = 4988;

                    FontUtil.setFont(0);

                    layoutScreen(screenTable);
                    layoutScreen(screenTable);

                    layoutRows(2, 9);
                    layoutScreen(screenTable);
                }
                break;
            case 26:
                if (entering)
                {
                    onEvent(59, 13);

                    int columnX = Camera.width / 8;

                    selectable = false;

                    screenTable = 5094;

                    layoutScreen(screenTable);
                    layoutRows(2, 9);
                    layoutScreen(screenTable);

                    // Rows from slot 4 on are moved to one eighth of the width, giving the score
                    // lines a common left edge.
                    setRowsX(4, columnX);
                }
                break;
            case 27:
                if (entering)
                {
                    onEvent(59, 12);

                    int columnX = Camera.width / 8;

                    selectable = false;

                    screenTable = 5021;

                    FontUtil.setFont(0);

                    layoutScreen(screenTable);
                    layoutRows(2, 9);
                    layoutScreen(screenTable);

                    setRowsX(4, columnX);
                }
                break;
            case 29:
                if (entering)
                {
                    // Shop setup stops any running bar animation; from then on the bar range
                    // follows focus.
                    onEvent(59, 48);

                    selectable = true;

                    focusCount = 3;

                    screenTable = 4952;

                    actionPressed = false;

                    upgradeStarted = false;
                    upgradeFlash = false;

                    FontUtil.setFont(0);
                    layoutScreen(screenTable);
                }

                // Reloading the bar range only on a focus change keeps a running grow animation
                // from being reset every frame.
                if (lastFocus != focus)
                {
                    applyLevelBounds();
                }

                lastFocus = focus;
                break;
            case 30:
                // entering resets screenTable to NO_INDEX, so this setup runs once on each entry,
                // including entry through enterGameMenu.
                if (screenTable != 6120)
                {
                    loadAssets(263);

                    onEvent(58, -1);

                    selectable = true;

                    focusCount = 2;
                    screenTable = 6120;

                    FontUtil.setFont(0);
                    layoutScreen(screenTable);
                    layoutRows(2, 9);
                    layoutScreen(screenTable);
                }
                break;
            case 31:
                if (entering)
                {
                    onEvent(-1, 61);

                    screenTable = 6153;

                    FontUtil.setFont(0);

                    layoutScreen(screenTable);
                }
                break;
            case 32:
                if (entering)
                {
                    onEvent(-1, 60);

                    screenTable = 6196;

                    FontUtil.setFont(2);

                    layoutScreen(screenTable);
                }
                break;
            case 263:
                {
                    if (entering)
                    {
                        onEvent(55, 58);

                        Assets.getData(0);

                        selectable = true;

                        focusCount = 6;

                        screenTable = 4716;

                        FontUtil.setFont(0);

                        layoutScreen(screenTable);
                        layoutRows(1, 9);
                        layoutScreen(screenTable);

                        if (useSecondSet)
                        {
                            Stage.reorderActors(roster2Pick, (roster2Pick + 1) % 3, (roster2Pick + 2) % 3);
                        }
                        else
                        {
                            Stage.reorderActors(roster1Pick, (roster1Pick + 1) % 3, (roster1Pick + 2) % 3);
                        }
                    }

                    // Table 4716's entries 2, 4 and 6 (value bytes 4729, 4739 and 4749) get string
                    // id 6 plus the item before, at and after focus, wrapping over six items. For
                    // example, focus 0 shows 11, 6 and 7.
                    byte[] data = Assets.getData(0);

                    // the main menu shows the focused entry with its neighbours
                    int topRow = 4729;
                    int middleRow = 4739;
                    int bottomRow = 4749;
                    int firstItem = 6;

                    data[topRow] = (byte) (firstItem + FontUtil.wrap(focus - 1, focusCount));
                    data[middleRow] = (byte) (firstItem + focus % focusCount);
                    data[bottomRow] = (byte) (firstItem + (focus + 1) % focusCount);

                    // Item 3 shows label 49 or 50 depending on Stage.soundEnabled. The byte written
                    // is whichever of the three rows that item is in at this focus.
                    switch (focus)
                    {
                        case 2:
                            data[4749] = (byte) (49 + (Stage.soundEnabled ? 1 : 0));
                            break;
                        case 3:
                            data[4739] = (byte) (49 + (Stage.soundEnabled ? 1 : 0));
                            break;
                        case 4:
                            data[4729] = (byte) (49 + (Stage.soundEnabled ? 1 : 0));
                            break;
                        default:
                            break;
                    }

                    // Layout runs again every frame because the row texts change with focus.
                    layoutScreen(screenTable);
                    break;
                }
            case 266:
                if (entering)
                {
                    onEvent(59, 58);

                    selectable = true;

                    focusCount = 3;

                    screenTable = 5255;

                    // 5260 is the extra byte of table 5255's first entry (5255 + 1 + 4).
                    Assets.getData(0)[5260] = 2;

                    FontUtil.setFont(0);

                    layoutScreen(screenTable);
                    layoutRows(2, 9);
                    layoutScreen(screenTable);
                }
                break;
            case 275:
                if (entering)
                {
                    onEvent(59, 58);

                    selectable = true;

                    focusCount = 2;

                    screenTable = 4787;

                    FontUtil.setFont(0);

                    layoutScreen(screenTable);
                    layoutRows(2, 9);
                    layoutScreen(screenTable);
                }
                break;
            case 276:
                {
                    byte[] data = Assets.getData(0);

                    // Team pick setup: three focus positions for the teams and two cursor
                    // positions for the sprite choice.
                    if (entering)
                    {
                        onEvent(59, 58);

                        selectable = true;

                        focusCount = 3;

                        cursorXEnabled = true;

                        cursorRange = 2;

                        bikeChoice = 0;

                        screenTable = 4820;

                        FontUtil.setFont(0);

                        layoutScreen(screenTable);

                        int row = menuBase + 24;
                        short top = FontUtil.readShort(data, row + 2);
                        short height = FontUtil.readShort(data, row + 6);

                        layoutScreen(screenTable);

                        layoutRows(4, 9);

                        // centerY lies midway between slot 3's bottom and 9 pixels above the
                        // screen bottom; a bottom of 60 on height 208 gives 60 + (208 - 69) / 2 =
                        // 129. All three team sprites are centred there.
                        int centerY = top + height + (Camera.height - (top + height + 9)) / 2;

                        for (int i = 0; i < 3; i++)
                        {
                            FrameSprite front = Stage.actors[i].sprite;

                            front.x = (Camera.width - front.width) / 2;

                            front.y = centerY - front.height / 2;

                            front.setFrame(7);
                        }
                    }

                    // 4838 is the value byte of table 4820's entry 3 (4820 + 1 + 15 + 2), which
                    // shows string id 19 + focus.
                    data[4838] = (byte) (19 + focus);

                    layoutScreen(screenTable);
                    break;
                }
            case 277:
                {
                    if (entering)
                    {
                        onEvent(59, 58);

                        // The first set opens one stage more than the races run, at least 3 and at
                        // most 15. The second opens one per race past 15, at most 5: progressA 7
                        // opens 8 stages and progressB 17 opens 3. A progressB below 15 gives a
                        // count that is not positive, and focus then stays put.
                        int max = Math.max(3, progressA + 1);
                        if (max > 15)
                        {
                            max = 15;
                        }

                        int unlocked = progressB - 15 + 1;
                        if (unlocked > 5)
                        {
                            unlocked = 5;
                        }

                        selectable = true;

                        focusCount = useSecondSet ? unlocked : max;

                        screenTable = 4843;

                        FontUtil.setFont(0);

                        layoutScreen(screenTable);
                        layoutRows(2, 9);
                    }

                    byte[] data = Assets.getData(0);

                    // Stage.level indexes seasonNames directly: 0 to 14 in the first set and 15 to
                    // 19 in the second.
                    Stage.level = useSecondSet ? 15 + focus : focus;

                    short index = FontUtil.readShort(data, 4258);

                    // 4258 is the offset entry of string id 74, the stage line.
                    FontUtil.writeString(seasonNames[Stage.level], data, index);

                    layoutScreen(screenTable);
                    break;
                }
            case 278:
                {
                    if (entering)
                    {
                        // Hub setup: the stack holds only the main menu, the stage comes from the
                        // set's progress, and the picked team is rotated to the front.
                        onEvent(61, 58);

                        selectable = true;

                        focusCount = 3;

                        Stage.soundEnabled = Stage.soundOn;

                        stackTop = 0;

                        stack[stackTop++] = 263;

                        if (useSecondSet)
                        {
                            screenTable = 4866;

                            Stage.level = progressB;

                            Stage.reorderActors(roster2Pick, (roster2Pick + 1) % 3, (roster2Pick + 2) % 3);
                        }
                        else
                        {
                            screenTable = 4909;

                            Stage.level = progressA;

                            Stage.reorderActors(roster1Pick, (roster1Pick + 1) % 3, (roster1Pick + 2) % 3);
                        }

                        FontUtil.setFont(0);

                        layoutScreen(screenTable);
                        layoutRows(2, 30);
                    }

                    byte[] data = Assets.getData(0);

                    short index = FontUtil.readShort(data, 4258);

                    // The second set plays stages 15 to 19 and the first set 0 to 14. Past them
                    // the label becomes seasonOverText, and entry 3's string id (at screenTable +
                    // 18) changes from 29 to 81.
                    if (Stage.level < 20 && useSecondSet || Stage.level < 15)
                    {
                        currentLabel = seasonNames[Stage.level];

                        data[screenTable + 1 + 15 + 2] = 29;
                    }
                    else
                    {
                        currentLabel = seasonOverText;

                        data[screenTable + 1 + 15 + 2] = 81;
                    }

                    FontUtil.writeString(currentLabel, data, index);

                    layoutScreen(screenTable);
                    break;
                }
            case 284:
                {
                    if (entering)
                    {
                        // 27 choices: the letters a to z and the end mark. The stack is cleared,
                        // so back only erases letters here.
                        selectable = true;

                        focusCount = 27;

                        if (useSecondSet)
                        {
                            screenTable = 5190;
                        }
                        else
                        {
                            screenTable = 5167;
                        }

                        caretPos = 0;

                        stackTop = 0;

                        FontUtil.setFont(0);
                        layoutScreen(screenTable);
                        layoutRows(2, 9);
                        layoutScreen(screenTable);
                    }

                    if (caretPos == 0)
                    {
                        onEvent(-1, 58);
                    }
                    else
                    {
                        onEvent(112, 58);
                    }

                    byte[] data = Assets.getData(0);

                    short nameIndex;
                    if (useSecondSet)
                    {
                        nameIndex = FontUtil.readShort(data, 4326);
                    }
                    else
                    {
                        nameIndex = FontUtil.readShort(data, 4324);
                    }

                    // The name row, from slot 2 on, is centred again on every frame to match the
                    // current name width.
                    int nameWidth = FontUtil.textWidth(data, nameIndex);

                    setRowsX(2, Camera.width / 2 - nameWidth / 2);
                    break;
                }
            default:
                break;
        }

        // hoverIndex is found only after the screen's setup has set screenTable and focusCount.
        if (entering)
        {
            hoverIndex = NO_INDEX;
            if (screenTable != NO_INDEX && focusCount > 0)
            {
                findHoverRow(screenTable, focus);
            }
        }

        entering = false;
        return true;
    }

    /**
     * Rewrites the whole store. The old store is deleted, so the new records get ids 1 to 39 in
     * the order below, which loadRecords relies on. A failure stops writing and is ignored; a
     * shortened store then makes the next loadRecords delete it.
     */
    private void saveRecords()
    {
        try
        {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (RecordStoreNotFoundException ex)
        {
            /* Ignored. */
        }
        catch (Exception ex)
        {
        }

        RecordStore recordStore = null;

        try
        {
            recordStore = RecordStore.openRecordStore(storeName, true);

            // Records 1 to 4: progress of both sets and both team picks, one byte each.
            recordBuffer[0] = progressA;
            recordStore.addRecord(recordBuffer, 0, 1);

            recordBuffer[0] = progressB;
            recordStore.addRecord(recordBuffer, 0, 1);

            recordBuffer[0] = roster2Pick;
            recordStore.addRecord(recordBuffer, 0, 1);

            recordBuffer[0] = roster1Pick;
            recordStore.addRecord(recordBuffer, 0, 1);

            // Records 5 to 12: team totals and cash, low byte then high byte. Bits above the
            // lowest 16 are lost, so 70000 reloads as 4464.
            recordBuffer[0] = (byte) (scoresA[0] & 0xff);
            recordBuffer[1] = (byte) (scoresA[0] >> 8);
            recordStore.addRecord(recordBuffer, 0, 2);
            recordBuffer[0] = (byte) (scoresA[1] & 0xff);
            recordBuffer[1] = (byte) (scoresA[1] >> 8);
            recordStore.addRecord(recordBuffer, 0, 2);
            recordBuffer[0] = (byte) (scoresA[2] & 0xff);
            recordBuffer[1] = (byte) (scoresA[2] >> 8);
            recordStore.addRecord(recordBuffer, 0, 2);

            recordBuffer[0] = (byte) (scoresB[0] & 0xff);
            recordBuffer[1] = (byte) (scoresB[0] >> 8);
            recordStore.addRecord(recordBuffer, 0, 2);
            recordBuffer[0] = (byte) (scoresB[1] & 0xff);
            recordBuffer[1] = (byte) (scoresB[1] >> 8);
            recordStore.addRecord(recordBuffer, 0, 2);
            recordBuffer[0] = (byte) (scoresB[2] & 0xff);
            recordBuffer[1] = (byte) (scoresB[2] >> 8);
            recordStore.addRecord(recordBuffer, 0, 2);

            recordBuffer[0] = (byte) (cashA & 0xff);
            recordBuffer[1] = (byte) (cashA >> 8);
            recordStore.addRecord(recordBuffer, 0, 2);

            recordBuffer[0] = (byte) (cashB & 0xff);
            recordBuffer[1] = (byte) (cashB >> 8);
            recordStore.addRecord(recordBuffer, 0, 2);

            // Records 13 and 14: the three upgrade levels of each set.
            recordBuffer[0] = (byte) levelsA[0];
            recordBuffer[1] = (byte) levelsA[1];
            recordBuffer[2] = (byte) levelsA[2];
            recordStore.addRecord(recordBuffer, 0, 3);

            recordBuffer[0] = (byte) levelsB[0];
            recordBuffer[1] = (byte) levelsB[1];
            recordBuffer[2] = (byte) levelsB[2];
            recordStore.addRecord(recordBuffer, 0, 3);

            // Stage.soundEnabled is set from Stage.soundOn first, so the flag stored in record 15
            // is the soundOn value.
            Stage.soundEnabled = Stage.soundOn;

            if (Stage.soundEnabled)
            {
                recordBuffer[0] = 1;
            }
            else
            {
                recordBuffer[0] = 0;
            }
            recordStore.addRecord(recordBuffer, 0, 1);

            byte[] data = Assets.getData(0);

            // Records 16 and 17: the two ten-byte name buffers, added straight from the shared
            // data.
            recordStore.addRecord(data, FontUtil.readShort(data, 4324), 10);
            recordStore.addRecord(data, FontUtil.readShort(data, 4326), 10);

            // Records 18 and 19: the season-started flags, 1 for started.
            if (seasonStartedA)
            {
                recordBuffer[0] = 1;
            }
            else
            {
                recordBuffer[0] = 0;
            }
            recordStore.addRecord(recordBuffer, 0, 1);

            if (seasonStartedB)
            {
                recordBuffer[0] = 1;
            }
            else
            {
                recordBuffer[0] = 0;
            }
            recordStore.addRecord(recordBuffer, 0, 1);

            // Records 20 to 29: the name texts of string ids 97 to 106.
            recordStore.addRecord(data, FontUtil.readShort(data, 4304), 10);
            recordStore.addRecord(data, FontUtil.readShort(data, 4306), 10);
            recordStore.addRecord(data, FontUtil.readShort(data, 4308), 10);
            recordStore.addRecord(data, FontUtil.readShort(data, 4310), 10);
            recordStore.addRecord(data, FontUtil.readShort(data, 4312), 10);
            recordStore.addRecord(data, FontUtil.readShort(data, 4314), 10);
            recordStore.addRecord(data, FontUtil.readShort(data, 4316), 10);
            recordStore.addRecord(data, FontUtil.readShort(data, 4318), 10);
            recordStore.addRecord(data, FontUtil.readShort(data, 4320), 10);
            recordStore.addRecord(data, FontUtil.readShort(data, 4322), 10);

            // Records 30 to 39: the five-character score texts of string ids 87 to 96.
            recordStore.addRecord(data, FontUtil.readShort(data, 4284), 5);
            recordStore.addRecord(data, FontUtil.readShort(data, 4286), 5);
            recordStore.addRecord(data, FontUtil.readShort(data, 4288), 5);
            recordStore.addRecord(data, FontUtil.readShort(data, 4290), 5);
            recordStore.addRecord(data, FontUtil.readShort(data, 4292), 5);
            recordStore.addRecord(data, FontUtil.readShort(data, 4294), 5);
            recordStore.addRecord(data, FontUtil.readShort(data, 4296), 5);
            recordStore.addRecord(data, FontUtil.readShort(data, 4298), 5);
            recordStore.addRecord(data, FontUtil.readShort(data, 4300), 5);
            recordStore.addRecord(data, FontUtil.readShort(data, 4302), 5);

            // Set only after every record was added.
            recordsLoaded = true;
        }
        catch (RecordStoreFullException ex)
        {
            /* Ignored. */
        }
        catch (RecordStoreException ex)
        {
            /* Ignored. */
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException ex2)
            {
            }
            catch (Exception ex2)
            {
            }
        }
    }

    /**
     * Four horizontal bands whose heights are 58, 31 and 26 parts in 146 of the screen height,
     * plus the rest; for height 146 they are 58, 31, 26 and 31 pixels.
     */
    public static void drawBackground(Graphics g)
    {
        int totalWidth = Camera.width;
        int totalHeight = Camera.height;

        int skyBottom = totalHeight * 58 / 146;

        g.setColor(COLOR_BG);
        g.fillRect(0, 0, totalWidth, skyBottom);

        int bandTop = skyBottom;
        int bandBottom = bandTop + totalHeight * 31 / 146;

        g.setColor(COLOR_BG_RED);
        g.fillRect(0, bandTop, totalWidth, bandBottom);

        int groundTop = bandBottom;
        int groundBottom = groundTop + totalHeight * 26 / 146;

        g.setColor(COLOR_BG_DARKRED);
        g.fillRect(0, groundTop, totalWidth, groundBottom);

        int baseTop = groundBottom;
        int baseHeight = totalHeight - baseTop;

        g.setColor(COLOR_BG_DARKESTRED);
        g.fillRect(0, baseTop, totalWidth, baseHeight);
    }

    /**
     * Draws the bottom-left and bottom-right soft key labels; a label of -1 leaves that side
     * empty.
     */
    public static void drawPanel(Graphics g, int leftLabel, int rightLabel,
        boolean reverse, int font)
    {
        drawButton(g, leftLabel, reverse, font);
        drawSideButton(g, rightLabel, reverse, font);
    }

    /**
     * Writes cash and the focused item's price in hundreds with a k suffix, each centred in a box
     * of boxWidth that starts at cashX or priceX. Cash 1500 shows "15 k" and price 3200 shows
     * "32k"; a maxed item shows max.
     */
    private void drawCashAndPrice(Graphics g, int cashX, int y, int priceX, int boxWidth)
    {
        int oldFont = FontUtil.getFont();
        FontUtil.setFont(1);

        if (useSecondSet)
        {
            cashText = Long.toString(cashB / 100L);

            if (levelsB[focus] < 3)
            {
                priceLabel = Long.toString(costTable[focus][levelsB[focus]] / 100L);
                priceLabel += "k\0";
            }
            else
            {
                priceLabel = " ";
                priceLabel += "max \0";
            }
        }
        else
        {
            cashText = Long.toString(cashA / 100L);

            if (levelsA[focus] < 3)
            {
                priceLabel = Long.toString(costTable[focus][levelsA[focus]] / 100L);
                priceLabel += "k\0";
            }
            else
            {
                priceLabel = " ";
                priceLabel += "max\0";
            }
        }

        cashText += " k\0";

        int valueWidth = FontUtil.textWidth(cashText.getBytes(), 0);
        FontUtil.drawText(g, cashText.getBytes(), 0, cashX + 1 + (boxWidth - valueWidth) / 2, y + 4, 0,
            Graphics.LEFT | Graphics.TOP);

        int priceWidth = FontUtil.textWidth(priceLabel.getBytes(), 0);
        FontUtil.drawText(g, priceLabel.getBytes(), 0, priceX + 1 + (boxWidth - priceWidth) / 2, y + 4, 0,
            Graphics.LEFT | Graphics.TOP);

        FontUtil.setFont(oldFont);
    }

    /**
     * Cash box at (x, y), a quarter of the width and a tenth of the height, with a 1-pixel
     * COLOR_FILL border. String id 46 goes at the left edge, and the price goes into the box that
     * drawFeeBox draws at x 86.
     */
    private void drawLabelBox(Graphics g, int x, int y)
    {
        int totalWidth = Camera.width;
        int totalHeight = Camera.height;

        g.setColor(COLOR_FILL);

        g.fillRect(x, y, totalWidth / 4, totalHeight / 10);

        g.setColor(0);

        g.fillRect(x + 1, y + 1, totalWidth / 4 - 2, totalHeight / 10 - 2);

        int oldFont = FontUtil.getFont();

        FontUtil.setFont(1);

        byte[] data = Assets.getData(0);

        FontUtil.drawText(g, data, FontUtil.readShort(data, 4202), 2, y + 4, 0, Graphics.LEFT | Graphics.TOP);

        FontUtil.setFont(oldFont);

        drawCashAndPrice(g, x, y, 86, totalWidth / 4 - 2);
    }

    /**
     * Draws a separator at the y of layout slot i.
     */
    private void drawSlotSeparator(Graphics g, int i)
    {
        drawSeparator(g, FontUtil.readShort(Assets.getData(0), menuBase + i * 8 + 2));
    }

    /**
     * Separator band from y - 2 to y + 8: a red line, a 9-pixel black band and another red line.
     */
    private void drawSeparator(Graphics g, int y)
    {
        g.setColor(COLOR_RED);

        g.fillRect(0, y - 2, Camera.width, 1);

        g.setColor(0);

        g.fillRect(0, y - 1, Camera.width, 9);

        g.setColor(COLOR_RED);

        g.fillRect(0, y + 8, Camera.width, 1);
    }

    /**
     * Draws one set's five best-score texts in a column 64 pixels right of x, 14 pixels apart
     * starting 4 above y; y 43 gives 39, 53, 67, 81 and 95. The first row uses font 1 and the rest
     * font 2.
     */
    public void drawBestScores(Graphics g, int x, int y, boolean secondSet)
    {
        byte[] data = Assets.getData(0);

        int columnWidth = 64;
        int lineHeight = 13;
        int totalRows = 5;
        int oldFont = FontUtil.getFont();

        for (int i = 0; i < totalRows; i++)
        {
            if (i == 0)
            {
                FontUtil.setFont(1);
            }
            else
            {
                FontUtil.setFont(2);
            }

            short rowTextIndex;

            if (secondSet)
            {
                // secondSet selects the best-score list at string ids 92 to 96, the same ids update
                // writes for the second set; otherwise ids 87 to 91.
                rowTextIndex = FontUtil.readShort(data, 4110 + 2 * (92 + i));
                FontUtil.textWidth(data, rowTextIndex);
            }
            else
            {
                rowTextIndex = FontUtil.readShort(data, 4110 + 2 * (87 + i));
                FontUtil.textWidth(data, rowTextIndex);
            }

            FontUtil.drawText(g, data, rowTextIndex, x + columnWidth, lineHeight * i - (4 - i) + y, 0,
                Graphics.LEFT | Graphics.TOP);
        }

        FontUtil.setFont(oldFont);
    }

    /**
     * Draws each table entry at the position layoutScreen stored, shifted up by scrollPos. Type 1
     * is text (string id value) and type 2 is an image (slot value); other types draw nothing.
     */
    private void drawTable(Graphics g, int table)
    {
        byte[] data = Assets.getData(0);

        byte rows = data[table];
        int rowOffset = 0;

        for (int n = 0; n < rows; n++)
        {
            int index = table + 1 + 5 * n;
            int base = this.menuBase;
            byte type = data[index];
            byte flags = data[index + 1];
            int value = 0xff & data[index + 2];
            // Only entries with flag 4 read a position. rowOffset advances 8 bytes for each of
            // them, so such entries take slots in table order.
            boolean positioned = (flags & 4) != 0;

            short srcX = 0;
            short srcY = 0;
            short srcWidth = 0;
            short srcHeight = 0;

            if (positioned)
            {
                srcX = FontUtil.readShort(data, base + rowOffset);
                srcY = FontUtil.readShort(data, base + rowOffset + 2);
                srcWidth = FontUtil.readShort(data, base + rowOffset + 4);
                srcHeight = FontUtil.readShort(data, base + rowOffset + 6);

                rowOffset += 8;
            }

            // Flag 0x40 adds the entry index to value, so a run of entries shows consecutive
            // strings or images.
            if ((flags & 0x40) != 0)
            {
                value += n;
            }

            // only entries near the visible area are drawn
            if (srcY + srcHeight + 20 >= scrollPos && srcY - 20 <= scrollPos + Camera.height)
            {
                switch (type)
                {
                    case 1:
                        {
                            boolean styled = (flags & 0x10) != 0;
                            int oldFont = FontUtil.getFont();
                            int font = oldFont;
                            boolean underline = false;
                            boolean sideLines = false;
                            boolean fullWidth = false;
                            boolean extendRight = false;

                            // In the style byte, the top two bits pick font 2 (both set), 0 (only
                            // 0x40) or 1 (only 0x80), and neither keeps the current font. Bit 0
                            // draws side lines, bit 1 a full-width band, bit 2 an underline, and
                            // bit 3 extends the underline to the right edge.
                            if (styled)
                            {
                                byte style = data[index + 4];
                                if ((style & 0xc0) == 192)
                                {
                                    font = 2;
                                }
                                else if ((style & 0x40) == 64)
                                {
                                    font = 0;
                                }
                                else if ((style & 0x80) == 128)
                                {
                                    font = 1;
                                }

                                underline = (style & 4) != 0;
                                sideLines = (style & 1) != 0;
                                fullWidth = (style & 2) != 0;
                                extendRight = (style & 8) != 0;
                            }

                            int textOffsetY = 0;
                            // A band entry gets a COLOR_FILL strip starting 4 pixels below its
                            // top, and its text moves down 7; layoutScreen adds 12 pixels to such
                            // entries to make room.
                            if (sideLines || fullWidth)
                            {
                                g.setColor(COLOR_FILL);
                                g.fillRect(0, 4 + srcY - scrollPos, Camera.width, srcHeight - 4);
                                textOffsetY += 7;
                            }

                            boolean drawUnderline = underline || fullWidth || extendRight;

                            int listStringIndex = FontUtil.readShort(data, 4110 + 2 * value);

                            FontUtil.setFont(font);
                            FontUtil.drawText(g, data, listStringIndex, srcX, srcY + textOffsetY - scrollPos, 0,
                                Graphics.LEFT | Graphics.TOP);

                            // The underline is a white line with a black line under it, one font
                            // height below the text. Side lines instead run from each screen edge
                            // to 2 pixels short of the entry.
                            if (drawUnderline)
                            {
                                int startX = fullWidth ? 0 : srcX;
                                int endX = extendRight ? Camera.width : srcX + srcWidth;
                                int lineY = srcY + textOffsetY + FontUtil.fontHeight(0) - 1 - scrollPos + 2;

                                g.setColor(16777215);
                                g.drawLine(startX, lineY, endX, lineY);

                                g.setColor(0);
                                g.drawLine(startX, lineY + 1, endX, lineY + 1);
                            }
                            else if (sideLines)
                            {
                                int lineY = srcY + srcHeight / 2 - scrollPos;

                                g.setColor(16777215);
                                g.drawLine(0, lineY, srcX - 2, lineY);
                                g.drawLine(srcX + srcWidth + 2, lineY, Camera.width, lineY);

                                g.setColor(0);
                                g.drawLine(0, lineY + 1, srcX - 2, lineY + 1);
                                g.drawLine(srcX + srcWidth + 2, lineY + 1, Camera.width, lineY + 1);
                            }

                            FontUtil.setFont(oldFont);
                            break;
                        }
                    case 2:
                        {
                            boolean framed = (flags & 0x20) != 0;
                            int frames = 1;
                            int frame = 0;
                            // Flag 0x20 packs the frame count in the low nibble and the frame in
                            // the high nibble, where frame 0 means the running frameCount. The
                            // image is clipped to the slot and shifted left by whole frames; frame
                            // 3 of 4 with width 16 shifts it 32 pixels.
                            if (framed)
                            {
                                frames = data[index + 4] & 0xf;
                                frame = data[index + 4] >> 4;
                            }

                            int frameOffset = 0;
                            if (frames != 1)
                            {
                                FontUtil.saveClip(g, clipBuffer);
                                FontUtil.setClip(g, srcX, srcY, srcWidth, srcHeight);
                                frameOffset = (frame == 0 ? frameCount : frame - 1) * srcWidth;
                            }

                            g.drawImage(images[value], srcX - frameOffset, srcY - scrollPos,
                                Graphics.LEFT | Graphics.TOP);

                            if (frames != 1)
                            {
                                FontUtil.restoreClip(g, clipBuffer);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Left soft key: a 32 by 9 box with a 1-pixel border at the bottom left, with string id index
     * centred in font 2; -1 draws nothing.
     */
    private static void drawButton(Graphics g, int index, boolean reverse, int color)
    {
        if (index != -1)
        {
            byte[] data = Assets.getData(0);

            int totalHeight = Camera.height;

            int oldFont = FontUtil.getFont();
            FontUtil.setFont(2);

            int text = FontUtil.readShort(data, 4110 + 2 * index);
            int textWidth = FontUtil.textWidth(data, text);

            g.setColor(COLOR_FILL);
            g.fillRect(5, totalHeight - 10, 32, 9);

            g.setColor(0);
            g.fillRect(6, totalHeight - 9, 30, 8);

            FontUtil.drawText(g, data, text, 5 + (32 - textWidth) / 2, totalHeight - 9, 0, 0);

            FontUtil.setFont(oldFont);
        }
    }

    /**
     * The entries after the first two pair up as spacer and item, so there are (entries - 2) / 2
     * rows and row i sits in slot 3 + 2 * i. For example, 8 entries give rows in slots 3, 5 and 7;
     * the focused row gets the animated stripe.
     */
    private void drawMenuItems(Graphics g)
    {
        byte[] data = Assets.getData(0);

        int base = menuBase + 24;

        int count = (data[screenTable] - 2) / 2;
        for (int i = 0; i < count; i++)
        {
            boolean reverse = focus == i;
            short top = FontUtil.readShort(data, base + 16 * i + 2);
            if (reverse)
            {
                drawStripes(g, top, true);
            }
            else
            {
                drawStripes(g, top, false);
            }
        }
    }

    /**
     * Draws string id messageId centred at half height, over the background when asked. Id 77
     * blinks: it shows for 11 calls while pulseCount climbs past 10, then stays hidden for 11
     * calls while it falls below 1.
     */
    public static void drawMessage(Graphics g, int messageId, boolean withBackground)
    {
        if (withBackground)
        {
            drawBackground(g);
        }

        byte[] data = Assets.getData(0);

        FontUtil.fontHeight(0);

        int oldFont = FontUtil.getFont();

        if (messageId == 77 && blinkShown)
        {
            FontUtil.setFont(0);

            int message = FontUtil.readShort(data, 4110 + 2 * messageId);
            int textWidth = FontUtil.textWidth(data, message);

            FontUtil.drawText(g, data, message, (Camera.width - textWidth) / 2, Camera.height / 2, 0, 0);

            FontUtil.setFont(oldFont);
            pulseCount++;

            if (pulseCount > 10)
            {
                blinkShown = false;
            }
        }
        else if (messageId != 77)
        {
            FontUtil.setFont(0);

            int message = FontUtil.readShort(data, 4110 + 2 * messageId);
            int textWidth = FontUtil.textWidth(data, message);

            FontUtil.drawText(g, data, message, (Camera.width - textWidth) / 2, Camera.height / 2, 0, 0);

            FontUtil.setFont(oldFont);
        }
        else if (!blinkShown)
        {
            pulseCount--;
            if (pulseCount < 1)
            {
                blinkShown = true;
            }
        }
    }

    /**
     * Draws a score box under a standings sprite: a 10-pixel band 7 pixels above y, the team's
     * season total inside it unless the screen is 6, and the team name 35 pixels above top.
     */
    private void drawItemBox(Graphics g, int index, int x, int y, int top)
    {
        byte[] data = Assets.getData(0);

        int width = Camera.width / 5;

        y -= 7;

        g.setColor(COLOR_FILL);

        g.fillRect(x, y, width, 1);

        g.setColor(6489603);

        g.fillRect(x, y + 1, width, 8);

        g.setColor(COLOR_FILL);

        g.fillRect(x, y + 9, width, 1);

        int oldFont = FontUtil.getFont();
        FontUtil.setFont(1);

        if (screen != 6)
        {
            int[] scores = useSecondSet ? scoresB : scoresA;
            byte pick = useSecondSet ? roster2Pick : roster1Pick;

            // The total is looked up relative to the picked team, matching how update pairs scores
            // with actors. The end byte 0 goes at scoreIndex plus writeNumber's return value.
            int scoreIndex = FontUtil.readShort(data, 4236);

            data[scoreIndex + FontUtil.writeNumber(
                scores[FontUtil.wrap(Stage.standings[index].teamId - pick, 3)], data, scoreIndex)] = 0;

            int scoreWidth = FontUtil.textWidth(data, scoreIndex);

            FontUtil.drawText(g, data, scoreIndex, x + (width / 2 - scoreWidth / 2), y + 2, 0,
                Graphics.LEFT | Graphics.TOP);
        }

        FontUtil.setFont(2);

        int name = 0;
        // The name string is 22, 23 or 24, chosen by the team's id distance from Stage.actors[0],
        // reduced modulo 3.
        switch (FontUtil.wrap(Stage.standings[index].teamId - Stage.actors[0].teamId, 3))
        {
            case 0:
                name = 22;
                break;
            case 1:
                name = 23;
                break;
            case 2:
                name = 24;
                break;
            default:
                break;
        }

        int nameIndex = FontUtil.readShort(data, 4110 + 2 * name);
        int nameWidth = FontUtil.textWidth(data, nameIndex);

        FontUtil.drawText(g, data, nameIndex, x + (Camera.width / 5 / 2 - nameWidth / 2), top - 35, 0,
            Graphics.LEFT | Graphics.TOP);

        FontUtil.setFont(oldFont);
    }

    /**
     * Three place columns, each a fifth of the width wide, at 10%, 40% and 70% across. They hang
     * from 2% of the height down to 50%, 65% and 80%. Four nested fills each inset one more pixel
     * on the left, right and bottom. String ids 33, 34 and 35 label them a sixth of the height
     * above each bottom.
     */
    private void drawPlaceColumns(Graphics g)
    {
        int totalHeight = Camera.height;
        int totalWidth = Camera.width;

        int columnWidth = totalWidth * 20 / 100;
        int columnTop = totalHeight * 2 / 100;

        byte[] data = Assets.getData(0);

        int font = FontUtil.getFont();
        FontUtil.setFont(1);

        int slot1LimitLeft = totalWidth * 10 / 100;
        int slot1Height = totalHeight / 2;

        g.setColor(COLOR_YELLOW);
        g.fillRect(slot1LimitLeft, columnTop, columnWidth, slot1Height);

        g.setColor(16733740);
        g.fillRect(slot1LimitLeft + 1, columnTop, columnWidth - 2, slot1Height - 1);

        g.setColor(16063261);
        g.fillRect(slot1LimitLeft + 2, columnTop, columnWidth - 4, slot1Height - 2);

        g.setColor(11599874);
        g.fillRect(slot1LimitLeft + 3, columnTop, columnWidth - 6, slot1Height - 3);

        int index = FontUtil.readShort(data, 4176);
        int labelWidth = FontUtil.textWidth(data, index);

        FontUtil.drawText(g, data, index, slot1LimitLeft + 1 + (columnWidth / 2 - labelWidth / 2),
            slot1Height - Camera.height / 6 - 9, 0, Graphics.LEFT | Graphics.TOP);

        int slot2LimitLeft = totalWidth * 40 / 100;
        int slot2Height = totalHeight * 65 / 100;

        g.setColor(COLOR_YELLOW);
        g.fillRect(slot2LimitLeft, columnTop, columnWidth, slot2Height);

        g.setColor(16733740);
        g.fillRect(slot2LimitLeft + 1, columnTop, columnWidth - 2, slot2Height - 1);

        g.setColor(16063261);
        g.fillRect(slot2LimitLeft + 2, columnTop, columnWidth - 4, slot2Height - 2);

        g.setColor(11599874);
        g.fillRect(slot2LimitLeft + 3, columnTop, columnWidth - 6, slot2Height - 3);

        index = FontUtil.readShort(data, 4178);
        labelWidth = FontUtil.textWidth(data, index);

        FontUtil.drawText(g, data, index, slot2LimitLeft + 1 + (columnWidth / 2 - labelWidth / 2),
            slot2Height - Camera.height / 6 - 11, 0, Graphics.LEFT | Graphics.TOP);

        int slot3LimitLeft = totalWidth * 70 / 100;
        int slot3Height = totalHeight * 80 / 100;

        g.setColor(COLOR_YELLOW);
        g.fillRect(slot3LimitLeft, columnTop, columnWidth, slot3Height);

        g.setColor(16733740);
        g.fillRect(slot3LimitLeft + 1, columnTop, columnWidth - 2, slot3Height - 1);

        g.setColor(16063261);
        g.fillRect(slot3LimitLeft + 2, columnTop, columnWidth - 4, slot3Height - 2);

        g.setColor(11599874);
        g.fillRect(slot3LimitLeft + 3, columnTop, columnWidth - 6, slot3Height - 3);

        index = FontUtil.readShort(data, 4180);
        labelWidth = FontUtil.textWidth(data, index);

        FontUtil.drawText(g, data, index, slot3LimitLeft + 1 + (columnWidth / 2 - labelWidth / 2),
            slot3Height - Camera.height / 6 - 14, 0, Graphics.LEFT | Graphics.TOP);

        FontUtil.setFont(font);
    }

    /**
     * Right soft key box at the bottom right in the given font; label 12 gets a 36-pixel box
     * instead of 32.
     */
    private static void drawSideButton(Graphics g, int index, boolean reverse, int font)
    {
        if (index != -1)
        {
            byte[] data = Assets.getData(0);

            int totalHeight = Camera.height;

            int oldFont = FontUtil.getFont();
            FontUtil.setFont(font);
            int width = 32;
            int text = FontUtil.readShort(data, 4110 + 2 * index);
            int textWidth = FontUtil.textWidth(data, text);
            int boxX = Camera.width - (width + 5);

            if (index == 12)
            {
                width = 36;
            }

            g.setColor(COLOR_FILL);

            g.fillRect(boxX, totalHeight - 10, width, 9);

            g.setColor(0);

            g.fillRect(boxX + 1, totalHeight - 9, width - 2, 8);

            FontUtil.drawText(g, data, text, boxX + (width - textWidth) / 2, totalHeight - 9, 0, 0);

            FontUtil.setFont(oldFont);
        }
    }

    /**
     * Draws a 16-pixel stripe: four 1-pixel lines above top, an 8-pixel core and four lines below.
     * A resting stripe uses fixed warm colours; an inverse stripe has a black core and outer lines
     * from the current colorCycle triple.
     */
    private void drawStripes(Graphics g, int top, boolean inverse)
    {
        int totalWidth = Camera.width;

        if (inverse)
        {
            int color1;
            int color2;
            int color3;

            switch (colorCycle)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                    color1 = STRIPE_COLORS1[0];
                    color2 = STRIPE_COLORS1[1];
                    color3 = STRIPE_COLORS1[2];
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    color1 = STRIPE_COLORS2[0];
                    color2 = STRIPE_COLORS2[1];
                    color3 = STRIPE_COLORS2[2];
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    color1 = STRIPE_COLORS3[0];
                    color2 = STRIPE_COLORS3[1];
                    color3 = STRIPE_COLORS3[2];
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    color1 = STRIPE_COLORS4[0];
                    color2 = STRIPE_COLORS4[1];
                    color3 = STRIPE_COLORS4[2];
                    break;
                default:
                    color1 = STRIPE_COLORS1[0];
                    color2 = STRIPE_COLORS1[1];
                    color3 = STRIPE_COLORS1[2];
                    break;
            }

            g.setColor(color1);
            g.fillRect(0, top - 4, totalWidth, 1);
            g.setColor(color2);
            g.fillRect(0, top - 3, totalWidth, 1);
            g.setColor(color3);
            g.fillRect(0, top - 2, totalWidth, 1);
            g.setColor(16063261);
            g.fillRect(0, top - 1, totalWidth, 1);
            g.setColor(0);
            g.fillRect(0, top, totalWidth, 8);
            g.setColor(16063261);
            g.fillRect(0, top + 8, totalWidth, 1);
            g.setColor(color3);
            g.fillRect(0, top + 9, totalWidth, 1);
            g.setColor(color2);
            g.fillRect(0, top + 10, totalWidth, 1);
            g.setColor(color1);
            g.fillRect(0, top + 11, totalWidth, 1);

            // the colour cycle advances every second frame
            if (blinkToggle)
            {
                if (colorCycle < 14)
                {
                    colorCycle++;
                }
                else
                {
                    colorCycle = 0;
                }

                blinkToggle = false;
            }
            else
            {
                blinkToggle = true;
            }
        }
        else
        {
            g.setColor(COLOR_LINE_BROWN);
            g.fillRect(0, top - 4, totalWidth, 1);
            g.setColor(COLOR_LINE_TAN);
            g.fillRect(0, top - 3, totalWidth, 1);
            g.setColor(COLOR_LINE_ORANGE);
            g.fillRect(0, top - 2, totalWidth, 1);
            g.setColor(COLOR_YELLOW);
            g.fillRect(0, top - 1, totalWidth, 1);
            g.setColor(COLOR_LINE_DARKORANGE);
            g.fillRect(0, top, totalWidth, 8);
            g.setColor(COLOR_YELLOW);
            g.fillRect(0, top + 8, totalWidth, 1);
            g.setColor(COLOR_LINE_ORANGE);
            g.fillRect(0, top + 9, totalWidth, 1);
            g.setColor(COLOR_LINE_TAN);
            g.fillRect(0, top + 10, totalWidth, 1);
            g.setColor(COLOR_LINE_BROWN);
            g.fillRect(0, top + 11, totalWidth, 1);
        }
    }

    /**
     * Title bar from y 1 to 12: red and dark red lines on each side of an 8-pixel black band.
     */
    private void drawTopBar(Graphics g)
    {
        int totalWidth = Camera.width;

        g.setColor(COLOR_RED);

        g.fillRect(0, 1, totalWidth, 1);

        g.setColor(COLOR_DARKRED);

        g.fillRect(0, 2, totalWidth, 1);

        g.setColor(0);

        g.fillRect(0, 3, totalWidth, 1);

        g.setColor(0);

        g.fillRect(0, 4, totalWidth, 6);

        g.setColor(0);

        g.fillRect(0, 10, totalWidth, 1);

        g.setColor(COLOR_DARKRED);

        g.fillRect(0, 11, totalWidth, 1);

        g.setColor(COLOR_RED);

        g.fillRect(0, 12, totalWidth, 1);
    }

    /**
     * Price box at (x, y), the same size as drawLabelBox's box, with string id 47 ending 2 pixels
     * to its left.
     */
    private void drawFeeBox(Graphics g, int x, int y)
    {
        int totalWidth = Camera.width;
        int totalHeight = Camera.height;

        g.setColor(COLOR_FILL);

        g.fillRect(x, y, totalWidth / 4, totalHeight / 10);

        g.setColor(0);

        g.fillRect(x + 1, y + 1, totalWidth / 4 - 2, totalHeight / 10 - 2);

        int oldFont = FontUtil.getFont();

        FontUtil.setFont(1);

        byte[] data = Assets.getData(0);

        int label = FontUtil.readShort(data, 4204);

        FontUtil.drawText(g, data, label, x - 2 - FontUtil.textWidth(data, label), y + 4, 0,
            Graphics.LEFT | Graphics.TOP);

        FontUtil.setFont(oldFont);
    }

    /**
     * Upgrade bar. After a purchase it alternates a white-outline frame with a frame that grows
     * barLevel by one pixel until barMax, so 0 to 29 takes about 58 frames. When idle it shows the
     * level's full range.
     */
    private void drawStatusBar(Graphics g)
    {
        int totalWidth = Camera.width;
        int totalHeight = Camera.height;

        int color = COLOR_FILL;

        if (upgradeStarted && upgradeFlash)
        {
            upgradeFlash = false;

            color = 16777215;
        }
        else if (upgradeStarted)
        {
            if (barLevel < barMax)
            {
                upgradeFlash = true;

                barLevel++;

                barValue = barLevel;
            }
            else
            {
                upgradeStarted = false;
            }
            color = COLOR_FILL;
        }
        else
        {
            upgradeFlash = false;

            applyLevelBounds();

            barValue = barMax;
        }

        g.setColor(color);

        // The bar starts one tenth of the height from the left edge at y 87 and is three quarters
        // of the width wide. Marks at one third and two thirds split it into the three levels.
        g.fillRect(totalHeight / 10 + 7, 87, totalWidth / 4 * 3 - 6, totalHeight / 10);

        g.setColor(0);

        g.fillRect(totalHeight / 10 + 8, 88, totalWidth / 4 * 3 - 8, totalHeight / 10 - 2);

        g.setColor(COLOR_YELLOW);

        g.fillRect(totalHeight / 10 + 8, 88, barValue, totalHeight / 10 - 2);

        g.setColor(color);

        g.fillRect(totalHeight / 10 + 7 + (totalWidth / 4 * 3 - 8) / 3, 87, 1, totalHeight / 10);

        g.setColor(color);

        g.fillRect(totalHeight / 10 + 7 + (totalWidth / 4 * 3 - 8) / 3 * 2, 87, 1, totalHeight / 10);
    }

    /**
     * Shop header: coloured bands at the top, the focused item's name (string id 43, 44 or 45)
     * centred below them, and arrows 14 pixels above and 11 below the name.
     */
    private void drawHeader(Graphics g, int upgrade)
    {
        int totalWidth = Camera.width;
        int totalHeight = Camera.height;

        int height = 14;

        g.setColor(11599874);
        g.fillRect(0, 0, totalWidth, totalHeight * 3 / 100);
        g.setColor(16063261);
        g.fillRect(0, totalHeight * 3 / 100, totalWidth, 2);
        g.setColor(16063261);
        g.fillRect(0, totalHeight * 3 / 100 + height, totalWidth, 2);
        g.setColor(11599874);
        g.fillRect(0, totalHeight * 3 / 100 + height + 1, totalWidth, totalHeight / 10);
        g.setColor(16063261);
        g.fillRect(0, totalHeight * 3 / 100 + height + 4 + totalHeight / 10, totalWidth, 2);

        int nameId = 0;
        switch (upgrade)
        {
            case 0:
                nameId = 43;
                break;
            case 1:
                nameId = 44;
                break;
            case 2:
                nameId = 45;
                break;
            default:
                break;
        }

        byte[] data = Assets.getData(0);

        int offset = FontUtil.readShort(data, 4110 + 2 * nameId);

        int x = totalWidth / 2 - FontUtil.textWidth(data, offset) / 2;

        int y = totalHeight * 3 / 100 + height + 22 + totalHeight / 10;

        FontUtil.drawText(g, data, offset, x, y, 0, Graphics.LEFT | Graphics.TOP);

        cursorSprite.setFrame(1);
        cursorSprite.setPosition(totalWidth / 2 - 7, y - 14);

        cursorSprite.paint(g);

        cursorSprite.setFrame(3);
        cursorSprite.setPosition(totalWidth / 2 - 7, y + 11);

        cursorSprite.paint(g);
    }

    /**
     * Only presses count; releases and screen 0 are ignored. The first group of codes sets
     * actionPressed, and the second goes back.
     */
    public void onKey(int keyCode, boolean pressed)
    {
        if (screen == 0)
        {
            return;
        }

        if (pressed)
        {
            switch (keyCode)
            {
                case 512:
                case 32768:
                case 65536:
                case 2097152:
                    // On the two best-score screens these keys switch between the lists instead of
                    // setting actionPressed.
                    if (screen == 26)
                    {
                        playSound(rowOffsets, 97, 87);

                        setScreen(27);
                        break;
                    }

                    if (screen == 27)
                    {
                        playSound(rowOffsets, 102, 92);
                        setScreen(26);
                        break;
                    }

                    actionPressed = true;
                    break;
                case 16384:
                case 4194304:
                    // Back erases a letter on name entry while one exists, opens quit confirmation
                    // 16 from the main menu and screen 17 from the second splash, and otherwise
                    // pops the back stack.
                    if (screen == 284 && caretPos > 0)
                    {
                        eraseRequested = true;
                        break;
                    }

                    if (screen == 263)
                    {
                        setScreen(16);
                        break;
                    }

                    if (screen == 3)
                    {
                        setScreen(17);
                        break;
                    }

                    goBack();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Vertical input moves focus, with wrap-around, only on selectable screens. Horizontal input
     * moves cursorX only while cursorXEnabled is set and cursorRange is positive.
     */
    public void onDirection(int dx, int dy)
    {
        if (screen == 0)
        {
            return;
        }

        // moveY is kept even on screens that are not selectable, because update scrolls with it.
        moveY = FontUtil.sign(dy);

        if (selectable && dy != 0)
        {
            // Moving on the shop cancels a running bar animation.
            if (screen == 29)
            {
                upgradeStarted = false;
            }

            if (focusCount > 0)
            {
                focus = FontUtil.wrap(focus + moveY, focusCount);

                if (screenTable != NO_INDEX)
                {
                    findHoverRow(screenTable, focus);
                }
            }
        }

        moveX = FontUtil.sign(dx);

        if (cursorXEnabled && dx != 0 && cursorRange > 0)
        {
            cursorX = FontUtil.wrap(cursorX + moveX, cursorRange);

            rowChanged = true;
        }
    }

    /**
     * Opens menu 30 directly with an empty stack. Its setup in update runs because entering resets
     * screenTable.
     */
    public void enterGameMenu()
    {
        stackTop = 0;

        screen = 30;

        entering = true;
    }

    public void setPaused(boolean paused)
    {
    }

    public void onHide()
    {
    }

    /**
     * Counts how many of the other two teams rank ahead of player: a higher total, or an equal
     * total at a lower index. Totals 100, 200 and 100 rank 1, 0 and 2, so the three results are
     * always 0, 1 and 2 in some order.
     */
    private int findRank(int player, int[] scores)
    {
        int rank = 0;

        for (int i = 1; i < 3; i++)
        {
            int check = (player + i) % 3;

            if (scores[player] < scores[check] || scores[player] == scores[check] && player > check)
            {
                rank++;
            }
        }
        return rank;
    }

    /**
     * Pops the last pushed screen and enters it again; with an empty stack nothing happens.
     */
    private void goBack()
    {
        if (stackTop > 0)
        {
            screen = stack[--stackTop];
            entering = true;
        }
    }

    /**
     * Only screens with bit 0x100 are remembered. Callers push 263 themselves wherever back must
     * reach the main menu.
     */
    private void setScreen(int next)
    {
        // screens with bit 0x100 set are remembered for going back
        if ((screen & 0x100) != 0)
        {
            stack[stackTop++] = screen;
        }

        screen = next;

        entering = true;
    }

    private void initState(boolean firstStart)
    {
        stackTop = 0;

        slotOrder = new int[5];
        slotPos = new int[8];

        this.firstStart = firstStart;
        // screen is still 0 here, so nothing is pushed.
        setScreen(0);
    }

    /**
     * Lays out a table in two passes and stores each entry's x, y, width and height as shorts in
     * its own slot from menuBase. Type 8 (vertical) or 9 (horizontal) opens a group numbered by
     * value, and later entries stack below or beside the previous member. Type 1 measures text,
     * type 2 one image frame, and type 3 is a spacer whose width is value and whose height is the
     * extra byte.
     */
    private void layoutScreen(int id)
    {
        byte[] data = Assets.getData(0);

        byte n = data[id];
        int entryX = 0;
        int entryY = 0;
        int entryW = 0;
        int entryH = 0;

        // pass 0 measures every entry, pass 1 places it
        for (int pass = 0; pass < 2; pass++)
        {
            // Outside any group the whole screen acts as the container.
            int vertical = 1;
            int groupOffset = -1;
            int group = -1;
            int groupX = 0;
            int groupY = 0;
            int groupW = Camera.width;
            int groupH = Camera.height;
            int groupSlot = this.menuBase;
            int previousEntry = -1;
            int previousSlot = -1;
            int nextVertical = 0;
            int dst = this.menuBase;

            for (int index = 0; index < n; index++)
            {
                int src = id + 1 + index * 5;
                byte type = data[src];
                byte flags = data[src + 1];
                int value = 0xff & data[src + 2];
                byte align = data[src + 3];
                boolean styled = false;
                byte style = 0;

                if ((flags & 0x40) != 0)
                {
                    value += index;
                }

                switch (type)
                {
                    case 1:
                        styled = (flags & 0x10) != 0;
                        if (styled)
                        {
                            style = data[src + 4];
                        }

                        if (pass == 0)
                        {
                            int oldFont = FontUtil.getFont();
                            int font = oldFont;
                            boolean sideLines = false;
                            boolean fullWidth = false;

                            if (styled)
                            {
                                if ((style & 0xc0) == 192)
                                {
                                    font = 2;
                                }
                                else if ((style & 0x40) == 64)
                                {
                                    font = 0;
                                }
                                else if ((style & 0x80) == 128)
                                {
                                    font = 1;
                                }

                                sideLines = (style & 1) != 0;
                                fullWidth = (style & 2) != 0;
                            }

                            int text = FontUtil.readShort(data, 4110 + 2 * value);

                            FontUtil.setFont(font);

                            entryW = FontUtil.textWidth(data, text);

                            entryH = FontUtil.fontHeight(font);

                            // Band styles need 12 more pixels for the strip that drawTable draws.
                            if (sideLines || fullWidth)
                            {
                                entryH += 12;
                            }

                            FontUtil.setFont(oldFont);
                        }
                        break;
                    case 2:
                        if (pass == 0)
                        {
                            boolean framed = (flags & 0x20) != 0;
                            int frames = 1;
                            if (framed)
                            {
                                frames = data[src + 4] & 0xf;
                            }

                            Image image = images[value];
                            // An animated image counts one frame as its width.
                            entryW = image.getWidth() / frames;
                            entryH = image.getHeight();
                        }
                        break;
                    case 3:
                        // Spacer size is read in both passes, so a height written by layoutRows
                        // takes effect on the next layout.
                        entryW = data[src + 2];
                        entryH = data[src + 4];
                        break;
                    case 8:
                    case 9:
                        nextVertical = type == 8 ? 1 : 0;
                        if (pass == 0)
                        {
                            entryW = 0;
                            entryH = 0;
                        }
                        break;
                    default:
                        break;
                }

                if (pass == 0)
                {
                    FontUtil.writeShort(data, dst + 4, (short) entryW);
                    FontUtil.writeShort(data, dst + 6, (short) entryH);

                    // A group's size is the sum along its direction and the maximum across it: a
                    // vertical group with rows 40 by 10 and 60 by 12 records 60 by 22 in its
                    // header slot.
                    if (group > -1)
                    {
                        if (vertical != 0)
                        {
                            groupW = Math.max(groupW, entryW);
                            groupH += entryH;
                        }
                        else
                        {
                            groupW += entryW;
                            groupH = Math.max(groupH, entryH);
                        }

                        FontUtil.writeShort(data, groupSlot + 4, (short) groupW);
                        FontUtil.writeShort(data, groupSlot + 6, (short) groupH);
                    }
                }
                else
                {
                    // Pass 1 takes the measured size and places the entry after the previous one
                    // in its group, or at the group's origin if it is the first member.
                    entryW = FontUtil.readShort(data, dst + 4);
                    entryH = FontUtil.readShort(data, dst + 6);

                    if (previousEntry == -1)
                    {
                        entryX = groupX;
                        entryY = groupY;
                    }
                    else
                    {
                        short prevX = FontUtil.readShort(data, previousSlot);
                        short prevY = FontUtil.readShort(data, previousSlot + 2);
                        short prevW = FontUtil.readShort(data, previousSlot + 4);
                        short prevH = FontUtil.readShort(data, previousSlot + 6);

                        if (vertical != 0)
                        {
                            entryX = groupX;
                            entryY = prevY + prevH;
                        }
                        else
                        {
                            entryX = prevX + prevW;
                            entryY = groupY;
                        }
                    }

                    // Align bit 1 centres the entry horizontally and bit 4 vertically inside its
                    // group; in the group above, the 40-wide row gets x = groupX + 10.
                    if ((align & 1) != 0)
                    {
                        entryX = groupX + (groupW - entryW) / 2;
                    }

                    if ((align & 4) != 0)
                    {
                        entryY = groupY + (groupH - entryH) / 2;
                    }

                    // Style bits 4 and 5 indent text by 5, 15 or 25 pixels.
                    if (styled && (style & 0x30) != 0)
                    {
                        switch ((style & 0x30) >> 4)
                        {
                            case 1:
                                entryX += 5;
                                break;
                            case 2:
                                entryX += 15;
                                break;
                            case 3:
                                entryX += 25;
                                break;
                            default:
                                break;
                        }
                    }

                    FontUtil.writeShort(data, dst, (short) entryX);
                    FontUtil.writeShort(data, dst + 2, (short) entryY);
                }

                // A group entry with a higher number records the current group in slotPos and
                // starts a new one at its own position and size. Repeating the current number
                // makes the entry the previous one for the next member; a lower number changes
                // nothing.
                if ((type & 8) != 0)
                {
                    if (group < value)
                    {
                        if (group > -1)
                        {
                            slotPos[2 * group] = groupOffset;
                            slotPos[2 * group + 1] = groupSlot;
                        }

                        vertical = nextVertical;

                        group = value;

                        groupX = entryX;

                        groupY = entryY;

                        groupW = entryW;

                        groupH = entryH;

                        groupSlot = dst;

                        previousEntry = -1;

                        previousSlot = -1;
                    }
                    else if (group == value)
                    {
                        previousEntry = src;

                        previousSlot = dst;
                    }
                }
                else
                {
                    previousEntry = src;

                    previousSlot = dst;
                }

                // Every entry owns one slot, whatever its type.
                dst += 8;
            }
        }
    }

    /**
     * Sets the x of every slot from startRow to the end of the current table.
     */
    private void setRowsX(int startRow, int x)
    {
        byte[] data = Assets.getData(0);

        byte n = data[screenTable];
        for (int row = startRow; row < n; row++)
        {
            FontUtil.writeShort(data, menuBase + row * 8, (short) x);
        }
    }

    /**
     * Spreads the height below slot startRow - 1, less bottomMargin, over the spacer entries at
     * startRow, startRow + 2 and so on, counting one font-0 line per item. Results go into the
     * spacers' extra byte, which is read back signed, so each must stay below 128.
     */
    private void layoutRows(int startRow, int bottomMargin)
    {
        byte[] data = Assets.getData(0);

        byte n = data[screenTable];
        int src = menuBase + startRow * 8;
        int totalHeight = Camera.height - bottomMargin;

        if (startRow > 0)
        {
            totalHeight -= FontUtil.readShort(data, src - 8 + 2) + FontUtil.readShort(data, src - 8 + 6);
        }

        // Example, taking a font height of 10: height 208, margin 9, slot 1 ending at 30, and 8
        // entries from row 2 give 169 pixels and 3 items, so free is 139 and unit is 23. The
        // spacers get 46, 23 and 23.
        computeSpacing(totalHeight, 2, 1, (n - startRow) / 2, FontUtil.fontHeight(0), spacings);

        for (int index = startRow; index < n; index += 2)
        {
            int spacing = spacings[index == startRow ? 0 : 1];

            data[screenTable + 1 + index * 5 + 4] = (byte) spacing;
        }
    }

    /**
     * Loads a PNG resource into a slot only if the slot is empty. A read failure leaves it null,
     * and an occupied slot only prints a notice.
     */
    public static void loadImage(int slot, String name)
    {
        if (images[slot] == null)
        {
            try
            {
                images[slot] = Image.createImage(name);
            }
            catch (IOException e)
            {
            }
        }
        else
        {
            System.out.print("[**] ");
            System.out.print(name);
            System.out.println(" is already loaded.");
        }
    }

    /**
     * Loads menu assets in cumulative stages: 2 (menu data and fonts), 3 (one image) and 263 (menu
     * images, cursor sprite, actors and stage names). Asking for a stage also loads any earlier
     * stage not yet loaded, and each stage runs once per instance.
     */
    private void loadAssets(int level)
    {
        if (images == null)
        {
            images = new Image[70];
        }

        if (level >= 2 && loadedLevel < 2)
        {
            // The 7886-byte menu data is loaded once and stays in Assets.menuData for later
            // instances.
            if (Assets.menuData == null)
            {
                Assets.allocate(7886);

                FontUtil.loadResource("/menu.bin", Assets.menuData, true);
            }

            byte[] menuAssets = Assets.getData(0);

            int offset = FontUtil.readShort(menuAssets, 4618);
            FontUtil.writeNumber(1, menuAssets, offset);
            FontUtil.writeNumber(3, menuAssets, offset + 2);
            FontUtil.writeNumber(6, menuAssets, offset + 3);
            FontUtil.writeNumber(0, menuAssets, offset + 5);

            // menuBase is the first short of the offset table at 4110.
            menuBase = FontUtil.readShort(menuAssets, 4110);

            loadImage(8, "/F0.png");
            loadImage(10, "/F2.png");

            // Font 0 uses the F0 image; fonts 1 and 2 share the F2 image and its glyph data.
            FontUtil.registerFont(images[8], menuAssets, 6559, 0);
            FontUtil.registerFont(images[10], menuAssets, 6702, 1);
            FontUtil.registerFont(images[10], menuAssets, 6702, 2);

            loadedLevel = 2;
        }

        if (level >= 3 && loadedLevel < 3)
        {
            loadImage(3, "/M0.png");

            loadedLevel = 3;
        }

        if (level >= 263 && loadedLevel < 263)
        {
            Assets.getData(0);

            loadImage(37, "/H0.png");
            loadImage(11, "/S1.png");

            // Slots 15 and 19 share the image loaded into slot 11.
            images[15] = images[11];
            images[19] = images[11];

            cursorSprite = new FrameSprite(new Image[]
            {
                images[37]
            }, 6282);

            Stage.initActors(1, 1, 1);

            if (seasonNames == null)
            {
                // Entries 0 to 14 name the first set's stages and 15 to 19 the second's, matching
                // Stage.level.
                seasonNames = new String[20];

                seasonNames[0] = "los angeles ca";
                seasonNames[1] = "san diego ca";
                seasonNames[2] = "memphis tn";
                seasonNames[3] = "lincoln ne";
                seasonNames[4] = "provo ut";
                seasonNames[5] = "las vegas nv";
                seasonNames[6] = "pittsburgh pa";
                seasonNames[7] = "charlotte nc";
                seasonNames[8] = "springfield il";
                seasonNames[9] = "dallas tx";
                seasonNames[10] = "norfolk va";
                seasonNames[11] = "rochester ny";
                seasonNames[12] = "cinncinati oh";
                seasonNames[13] = "houston tx";
                seasonNames[14] = "atlanta ga";

                seasonNames[15] = "ocotillo wells";
                seasonNames[16] = "sierra vista";
                seasonNames[17] = "morenci mines";
                seasonNames[18] = "montauk plains";
                seasonNames[19] = "maple plateau";
            }

            loadedLevel = 263;
        }
    }

    /**
     * transition 1 makes paint draw message 75 for one frame; the next update then calls
     * resetRound.
     */
    private void requestReset()
    {
        transition = 1;
    }

    /**
     * transition 3 makes paint draw message 75 for one frame; the next update then calls
     * loadRecords, so every path through here reloads the stored progress.
     */
    private void requestLoad()
    {
        transition = 3;
    }

    /**
     * transition 5 makes paint draw message 76 for one frame; the next update then calls
     * saveRecords.
     */
    private void requestSave()
    {
        transition = 5;
    }

    public static void tick()
    {
    }

    /**
     * Selection sort, smallest values first.
     */
    private void sortAscending(int[] toSort, int len)
    {
        // Example: 5, 2, 9 becomes 2, 5, 9, sorted in place.
        for (int i = 0; i < len - 1; i++)
        {
            // compare the current element with the rest of the array
            int iMin = i;
            for (int j = i + 1; j < len; j++)
            {
                if (toSort[j] < toSort[iMin])
                {
                    // keep track of the smallest element in the rest of
                    // the array
                    iMin = j;
                }
            }

            // swap the smallest element in the array with the current
            // element
            int temp = toSort[i];
            toSort[i] = toSort[iMin];
            toSort[iMin] = temp;
        }
    }

    /**
     * Shifts entries of the five-entry name list down by one and copies the 10-byte text at
     * recordName into position index. secondSet selects the list that starts at string id 102
     * rather than the one at 97.
     */
    private void insertName(boolean secondSet, int rowCount, int index, int recordName)
    {
        byte[] data = Assets.getData(0);
        short target;
        if (secondSet)
        {
            target = FontUtil.readShort(data, 4110 + 2 * (102 + index));

            // Copies run from the bottom up, so each name moves before it is overwritten; index 0
            // moves 3 to 4, 2 to 3, 1 to 2 and 0 to 1. Index 3 needs only the move from id 105 to
            // 106, and index 4 needs none.
            if (index != rowCount - 2)
            {
                if (index == 2)
                {
                    for (int i = 4; i >= 3; i--)
                    {
                        FontUtil.copy(data, FontUtil.readShort(data, 4110 + 2 * (102 + i - 1)), 10,
                            data, FontUtil.readShort(data, 4110 + 2 * (102 + i)));
                    }
                }
                else
                {
                    for (int i = rowCount - 1; i >= index + 1; i--)
                    {
                        FontUtil.copy(data, FontUtil.readShort(data, 4110 + 2 * (102 + i - 1)), 10,
                            data, FontUtil.readShort(data, 4110 + 2 * (102 + i)));
                    }
                }
            }
            else
            {
                FontUtil.copy(data, FontUtil.readShort(data, 4320), 10,
                    data, FontUtil.readShort(data, 4322));
            }
        }
        else
        {
            target = FontUtil.readShort(data, 4110 + 2 * (97 + index));

            // Same shifting for the first set's ids 97 to 101; entries 4310 and 4312 are ids 100
            // and 101.
            if (index != 3)
            {
                if (index == 2)
                {
                    for (int i = 4; i >= 3; i--)
                    {
                        FontUtil.copy(data, FontUtil.readShort(data, 4110 + 2 * (97 + i - 1)), 10,
                            data, FontUtil.readShort(data, 4110 + 2 * (97 + i)));
                    }
                }
                else
                {
                    for (int i = rowCount - 1; i >= index + 1; i--)
                    {
                        FontUtil.copy(data, FontUtil.readShort(data, 4110 + 2 * (97 + i - 1)), 10,
                            data, FontUtil.readShort(data, 4110 + 2 * (97 + i)));
                    }
                }
            }
            else
            {
                FontUtil.copy(data, FontUtil.readShort(data, 4310), 10,
                    data, FontUtil.readShort(data, 4312));
            }
        }

        // The ten name bytes then fill the freed position, and the lowest name has dropped out.
        FontUtil.copy(data, recordName, 10, data, target);
    }

    /**
     * Reads length ASCII digits as a base-10 number; only the first five positions count. For
     * example "00950" gives 950. A non-digit byte adds its code minus 48, which can make the
     * result negative.
     */
    private int parseNumber(int[] outputA, byte[] aInputData, int aStartIndex, int length)
    {
        int value = 0;

        for (int index = 0; index < length; index++)
        {
            int digit = aInputData[aStartIndex + index];
            digit -= 48;

            switch (index)
            {
                case 0:
                    value += digit * 10000;
                    break;
                case 1:
                    value += digit * 1000;
                    break;
                case 2:
                    value += digit * 100;
                    break;
                case 3:
                    value += digit * 10;
                    break;
                case 4:
                    value += digit * 1;
                    break;
                default:
                    break;
            }
        }

        return value;
    }

    /**
     * Releases image slots 0, 3 and 4 and the stage names and requests garbage collection before
     * the race view is created.
     */
    public void onStop()
    {
        images[0] = null;
        images[3] = null;
        images[4] = null;
        seasonNames = null;
        System.gc();
    }

    public static void onEvent(int leftLabel, int rightLabel)
    {
    }

    /**
     * Sets hoverIndex to the table index of the ordinal-th entry with flag 0x80, counting from 0,
     * or to NO_INDEX when there are fewer such entries.
     */
    public void findHoverRow(int table, int ordinal)
    {
        // Both callers pass screenTable as table.
        byte[] data = Assets.getData(0);
        byte count = data[table];
        int hoverCount = 0;
        int hoverRow = NO_INDEX;
        for (int entry = 0; entry < count; entry++)
        {
            int src = screenTable + 1 + entry * 5;
            byte flags = data[src + 1];
            if ((flags & 0x80) != 0)
            {
                if (hoverCount == ordinal)
                {
                    hoverRow = entry;
                    break;
                }

                hoverCount++;
            }
        }
        hoverIndex = hoverRow;
    }
}
