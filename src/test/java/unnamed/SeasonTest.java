/*
 * Drives the game through the Phone test harness to check season play: the points, cash and stage
 * progress after a won race, buying upgrades and their effect in the next race, saving and
 * reloading, the end of a set with its best-score table, and a single race that must leave the
 * season untouched. Phone.start runs once for the whole class, so each test begins wherever the
 * previous one left the game. That is why newSeason takes the extra menu branch when a season is
 * already under way. Game fields are read and written by name through Phone.get and Phone.set on
 * GameScreen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SeasonTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Goes through Number so that fields stored as a byte, such as progressA, read the same way as
     * int fields.
     */
    private static int value(String name) throws Exception {
        return ((Number) Phone.get(GameScreen.class, name)).intValue();
    }

    /**
     * Returns a clone so that a snapshot taken before a race keeps its values when the game later
     * writes to the array it holds.
     */
    private static int[] array(String name) throws Exception {
        return ((int[]) Phone.get(GameScreen.class, name)).clone();
    }

    /**
     * From the main menu: season, set A, and on a season already begun, options and new season;
     * then a one-letter name and the first team, to the hub 278.
     */
    private static void newSeason() throws Exception {
        Phone.mainMenu();
        Phone.keys(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.frames(3);
        if (Phone.screenId() == 278) {
            Phone.keys(Phone.UP, Phone.SELECT);
            assertEquals(25, Phone.screenId());
            Phone.key(Phone.SELECT);
            Phone.frames(3);
        }
        assertEquals(284, Phone.screenId());
        Phone.keys(Phone.SELECT, Phone.UP, Phone.SELECT, Phone.SELECT);
        Phone.frames(3);
        assertEquals(278, Phone.screenId());
    }

    /** The next race of the season, won, then the results and standings back to the hub. */
    private static void winNextRace() throws Exception {
        Phone.key(Phone.SELECT);
        // Waits at most 100 frames for the race view, so a menu that never starts a race fails at
        // the later asserts instead of hanging.
        for (int i = 0; i < 100 && !(Phone.view() instanceof GameScene); i++) {
            Phone.frame();
        }
        Phone.frames(100);
        Phone.finishRace();
        assertEquals(6, Phone.screenId());
    }

    @Test
    public void aSeasonRaceTalliesPointsPaysCashAndMovesToTheNextStage() throws Exception {
        newSeason();
        assertEquals(0, value("progressA"));
        assertEquals(0, value("cashA"));
        winNextRace();
        assertEquals(100, array("scoresA")[0]);
        // Cash is a 500 base plus 100 for each whole 500 trick points, by integer division: 1234
        // points gives 1234 / 500 = 2, so the cash is 700.
        assertEquals(500 + Stage.actors[0].trickPoints / 500 * 100, value("cashA"));
        assertEquals(1, value("progressA"));
        Phone.key(Phone.SELECT);
        assertEquals(8, Phone.screenId());
        Phone.key(Phone.SELECT);
        Phone.frames(3);
        assertEquals(278, Phone.screenId());
        assertEquals(1, Stage.level);
        assertEquals("san diego ca", Phone.text(74));
    }

    @Test
    public void upgradesNeedTheCashAndTheNextRaceUsesThem() throws Exception {
        newSeason();
        // 500 is enough for two boosts at 200 but not for the speed upgrade at 600, which the
        // checks below depend on.
        Phone.set(GameScreen.class, "cashA", 500);
        Phone.keys(Phone.DOWN, Phone.SELECT);
        assertEquals(29, Phone.screenId());
        // Speed costs 600: not bought. Boosts cost 200: two are bought, a third is not.
        Phone.keys(Phone.DOWN, Phone.SELECT);
        Phone.frames(2);
        assertEquals(0, array("levelsA")[1]);
        Phone.key(Phone.DOWN);
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.SELECT);
            Phone.frames(2);
        }
        // Index 2 holds the boost level, and 500 - 2 * 200 leaves the 100 checked next.
        assertArrayEquals(new int[]{0, 0, 2}, array("levelsA"));
        assertEquals(100, value("cashA"));
        Phone.key(Phone.BACK);
        Phone.frames(2);
        assertEquals(278, Phone.screenId());

        // The race starts with two boosts; fire on the ground uses one, and one is left after it.
        Phone.key(Phone.SELECT);
        for (int i = 0; i < 100 && !(Phone.view() instanceof GameScene); i++) {
            Phone.frame();
        }
        Phone.frames(100);
        Actor player = Stage.actors[0];
        // The two boost levels bought above carry into the race as two boosts.
        assertEquals(2, player.boostsLeft);
        // The speed is read before the boost, so the rise of 5 can be checked against it.
        int top = player.speed;
        Phone.key(0, 8);
        Phone.frames(10);
        assertEquals(1, player.boostsLeft);
        assertEquals(top + 5, player.speed);
        Phone.finishRace();
        // Using one boost in the race takes the stored boost level down from 2 to 1.
        assertEquals(1, array("levelsA")[2]);
    }

    @Test
    public void savedProgressComesBackOnTheNextStartAndADamagedStoreIsDropped() throws Exception {
        newSeason();
        winNextRace();
        Phone.frames(2);
        int cash = value("cashA");
        int[] scores = array("scoresA");
        // The three season fields are zeroed in memory, so the values checked after the menu
        // restart can only come from the saved store.
        Phone.set(GameScreen.class, "cashA", 0);
        Phone.set(GameScreen.class, "scoresA", new int[3]);
        Phone.set(GameScreen.class, "progressA", (byte) 0);
        // A byte of asset data 0 is overwritten at the offset stored at 4324 before the reload,
        // yet text 107 is still expected to read a afterwards.
        Assets.getData(0)[FontUtil.readShort(Assets.getData(0), 4324)] = 'z';
        Phone.mainMenu();
        assertEquals(cash, value("cashA"));
        assertArrayEquals(scores, array("scoresA"));
        assertEquals(1, value("progressA"));
        assertEquals("a", Phone.text(107));

        RecordStore store = RecordStore.openRecordStore("mxv1", false);
        // Deleting record 39 leaves the store incomplete, and on the next main menu the game is
        // expected to delete the whole store rather than load it.
        store.deleteRecord(39);
        store.closeRecordStore();
        Phone.mainMenu();
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists at all, so either that or a list
        // without mxv1 passes.
        assertTrue(stores == null || !java.util.Arrays.asList(stores).contains("mxv1"));
    }

    @Test
    public void theLastStageEndsTheSetAndTheTotalGoesIntoTheBestScores() throws Exception {
        newSeason();
        // Progress 14 together with Stage.level 14 puts the next race on the last stage of the
        // set.
        Phone.set(GameScreen.class, "progressA", (byte) 14);
        Phone.set(GameScreen.class, "scoresA", new int[]{9000, 0, 0});
        Stage.level = 14;
        winNextRace();
        // The season total of 9000 plus the 100 for the win is 9100, written with five digits, and
        // text 88 is expected to hold 05000 below it.
        assertEquals("09100", Phone.text(87));
        assertEquals("05000", Phone.text(88));
        assertEquals("a", Phone.text(97));
        assertEquals("alex", Phone.text(98));
        Phone.keys(Phone.SELECT, Phone.SELECT);
        assertEquals(31, Phone.screenId());
        Phone.key(Phone.SELECT);
        Phone.frames(3);
        assertEquals(278, Phone.screenId());
        assertEquals("season over", Phone.text(74));
        assertEquals(81, Assets.getData(0)[4909 + 1 + 15 + 2]);
    }

    /**
     * A total for the second place, then one for the third: the shift has a branch for each. A
     * best score under 10 is written back with five digits.
     */
    @Test
    public void aTotalBetweenTwoBestScoresMovesTheScoresAndNamesBelowItDown() throws Exception {
        // Each total gets 100 for the win. 3950 becomes 4050, which falls between 5000 and 4000
        // and takes second place; 2950 becomes 3050, which falls between 4000 and 3000 and takes
        // third. In both runs the lowest score and eve drop off the table.
        int[] totals = {3950, 2950};
        String[] best = {"05000", "04000", "03000", "00007", "00005"};
        String[][] scores = {{"05000", "04050", "04000", "03000", "00007"},
                {"05000", "04000", "03050", "03000", "00007"}};
        String[][] shifted = {{"ann", "a", "bob", "cid", "dee"}, {"ann", "bob", "a", "cid", "dee"}};
        for (int run = 0; run < 2; run++) {
            newSeason();
            byte[] data = Assets.getData(0);
            String[] names = {"ann", "bob", "cid", "dee", "eve"};
            for (int i = 0; i < 5; i++) {
                // Each best score and name is written at the two-byte offset stored at 4110 plus
                // twice its text id, the same ids 87 to 91 and 97 to 101 that Phone.text reads
                // below.
                FontUtil.writeString(best[i], data, FontUtil.readShort(data, 4110 + 2 * (87 + i)));
                FontUtil.writeString(names[i], data, FontUtil.readShort(data, 4110 + 2 * (97 + i)));
            }
            Phone.set(GameScreen.class, "progressA", (byte) 14);
            Phone.set(GameScreen.class, "scoresA", new int[]{totals[run], 0, 0});
            Stage.level = 14;
            winNextRace();
            for (int i = 0; i < 5; i++) {
                assertEquals(scores[run][i], Phone.text(87 + i));
                assertEquals(shifted[run][i], Phone.text(97 + i));
            }
        }
    }

    @Test
    public void aSingleRaceLeavesTheSeasonAlone() throws Exception {
        newSeason();
        int[] scores = array("scoresA");
        int cash = value("cashA");
        int progress = value("progressA");
        Phone.race(false);
        Phone.finishRace();
        assertEquals(6, Phone.screenId());
        Phone.key(Phone.SELECT);
        // After a single race, select returns to the main menu screen 263 instead of the hub 278.
        assertEquals(263, Phone.screenId());
        assertArrayEquals(scores, array("scoresA"));
        assertEquals(cash, value("cashA"));
        assertEquals(progress, value("progressA"));
        // Stage.running is false once the single race has been left.
        assertFalse(Stage.running);
    }
}
