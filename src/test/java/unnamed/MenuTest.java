/*
 * Drives the game's menus on the headless phone, pressing keys and checking the screen id, fields
 * read by reflection, and bytes of the shared data block where the menu keeps the string ids it
 * shows. Every test starts from a new main menu through Phone.mainMenu, so any field a test sets
 * by reflection is set after that call and before the key that reads it. The sound item flips
 * static Stage fields that outlive the test, and the second select there restores the value read
 * at the start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    /**
     * Phone.start launches the emulator only while MXUnleashed.canvas is still null, so this class
     * and RaceTest share one running program.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Index 0 gives the data block that the menu writes into; the tests read bytes at fixed
     * offsets in it.
     */
    private static byte[] data() {
        return Assets.getData(0);
    }

    @Test
    public void mainMenuShowsThreeItemsAroundTheFocusAndTheSoundLabel() throws Exception {
        Phone.mainMenu();
        Phone.frame();
        // exit, single race and season, with single race in the middle
        assertEquals(11, data()[4729]);
        // The three bytes ten apart hold string ids for the rows above, at and below the focus;
        // the middle one reads as "single race".
        assertEquals(6, data()[4739]);
        assertEquals(7, data()[4749]);
        assertEquals("single race", Phone.text(data()[4739]));
        // UP moves the focus one item up, so the ids shift down a row: 11, which was on top, is
        // now in the middle and 10 comes in above it.
        Phone.key(Phone.UP);
        assertEquals(10, data()[4729]);
        assertEquals(11, data()[4739]);

        Phone.mainMenu();
        // Three downs from single race land on the sound item, whose label id is 50 while sound is
        // on and 49 while it is off.
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        boolean sound = Stage.soundEnabled;
        assertEquals(sound ? 50 : 49, data()[4739]);
        Phone.key(Phone.SELECT);
        assertEquals(!sound, Stage.soundEnabled);
        assertEquals(Stage.soundEnabled, Stage.soundOn);
        assertEquals(sound ? 49 : 50, data()[4739]);
        // Toggling sound stays on the main menu screen, 263.
        assertEquals(263, Phone.screenId());
        Phone.key(Phone.SELECT);
        assertEquals(sound, Stage.soundEnabled);
    }

    @Test
    public void singleRaceRouteChoosesSetTeamBikeAndStage() throws Exception {
        Phone.mainMenu();
        // progressA is set to 0 so that the count of open stages checked below does not depend on
        // earlier tests.
        Phone.set(GameScreen.class, "progressA", (byte) 0);
        Phone.key(Phone.SELECT);
        assertEquals(275, Phone.screenId());
        // This is the same DOWN on the set screen that Phone.race(false) uses, leading to the team
        // and bike screen, 276.
        Phone.keys(Phone.DOWN, Phone.SELECT);
        assertEquals(276, Phone.screenId());
        Phone.key(Phone.DOWN);
        assertEquals(20, data()[4838]);
        Phone.key(Phone.RIGHT);
        // RIGHT on that row changes bikeChoice, which reads back as 1.
        assertEquals(1, ((Integer) Phone.get(GameScreen.class, "bikeChoice")).intValue());
        Phone.key(Phone.SELECT);
        assertEquals(277, Phone.screenId());
        // Confirming stores the pick in roster1Pick and moves on to the stage screen, 277.
        assertEquals(1, ((Byte) Phone.get(GameScreen.class, "roster1Pick")).intValue());
        Phone.keys(Phone.DOWN, Phone.DOWN);
        // Two downs take Stage.level from 0 to 2, and string id 74 then holds that stage's name.
        assertEquals(2, Stage.level);
        assertEquals("memphis tn", Phone.text(74));
        // Three stages are open on a new season, so down wraps round to the first.
        Phone.key(Phone.DOWN);
        assertEquals(0, Stage.level);
        // BACK steps one screen back, to 276.
        Phone.key(Phone.BACK);
        assertEquals(276, Phone.screenId());
    }

    @Test
    public void nameEntryTakesLettersAndTheEndMarkAndBackErases() throws Exception {
        Phone.mainMenu();
        // No season of set A begun: the season route asks for a name.
        Phone.set(GameScreen.class, "seasonStartedA", Boolean.FALSE);
        // DOWN reaches season, SELECT opens the set screen, DOWN picks the same set as the single
        // race route, and SELECT opens name entry, 284.
        Phone.keys(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals(284, Phone.screenId());
        // name is the buffer's start, read as a short from offset 4324; the character at caret
        // position i is at name + i.
        int name = FontUtil.readShort(data(), 4324);
        // DOWN turns the focused letter from a to b and SELECT confirms it, then the same again
        // confirms c.
        Phone.keys(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals("bc", Phone.text(107).substring(0, 2));
        Phone.key(Phone.BACK);
        assertEquals(284, Phone.screenId());
        // The letter confirmed last is gone; its place shows the focused letter again.
        assertEquals(1, ((Integer) Phone.get(Phone.view(), "caretPos")).intValue());
        // The byte after the caret is zero, so the text is "b" followed by the focused "c".
        assertEquals(0, data()[name + 2]);
        // Up from "c" wraps to the end mark, which ends the name.
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.UP);
        }
        assertEquals('+', data()[name + 1]);
        Phone.key(Phone.SELECT);
        // The end mark is not kept: the name is "b" and entry hands over to the team and bike
        // screen, 276.
        assertEquals("b", Phone.text(107));
        assertEquals(276, Phone.screenId());
    }

    @Test
    public void highScoresSwitchSetsAndHelpPagesScroll() throws Exception {
        Phone.mainMenu();
        // Two downs from single race reach high scores; SELECT switches between tables 26 and 27.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(26, Phone.screenId());
        Phone.key(Phone.SELECT);
        assertEquals(27, Phone.screenId());
        Phone.key(Phone.SELECT);
        assertEquals(26, Phone.screenId());
        Phone.key(Phone.BACK);
        assertEquals(263, Phone.screenId());

        // Four downs reach help, 266, and SELECT opens page 11.
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
        assertEquals(266, Phone.screenId());
        Phone.key(Phone.SELECT);
        assertEquals(11, Phone.screenId());
        int max = (Integer) Phone.get(Phone.view(), "scrollMax");
        assertTrue(max > 0);
        // A key held across frames, unlike Phone.key, which releases at once: one frame moves
        // scrollPos by 15, and 40 more stop at scrollMax instead of going past it.
        KeyInput keys = new KeyInput();
        keys.setListener(Phone.view());
        keys.pressKey(Phone.DOWN, 0);
        keys.flush();
        Phone.frame();
        assertEquals(15, ((Integer) Phone.get(Phone.view(), "scrollPos")).intValue());
        Phone.frames(40);
        assertEquals(max, ((Integer) Phone.get(Phone.view(), "scrollPos")).intValue());
        // The key is released first so that it is not still held when BACK is read.
        keys.releaseKey(Phone.DOWN, 0);
        keys.flush();
        Phone.key(Phone.BACK);
        assertEquals(266, Phone.screenId());
        Phone.key(Phone.BACK);
        assertEquals(263, Phone.screenId());
    }

    @Test
    public void exitAsksFirstAndTheReturnScreenLeadsToMenuOrQuit() throws Exception {
        Phone.mainMenu();
        // BACK on the main menu asks first on screen 16; DOWN then SELECT picks staying, back to
        // 263.
        Phone.key(Phone.BACK);
        assertEquals(16, Phone.screenId());
        Phone.keys(Phone.DOWN, Phone.SELECT);
        assertEquals(263, Phone.screenId());

        GameScreen menu = (GameScreen) Phone.view();
        // enterGameMenu changes the screen on the next frame, to 30; SELECT there returns to the
        // menu.
        menu.enterGameMenu();
        Phone.frame();
        assertEquals(30, Phone.screenId());
        Phone.key(Phone.SELECT);
        assertEquals(263, Phone.screenId());
        menu.enterGameMenu();
        Phone.frame();
        Phone.keys(Phone.DOWN, Phone.SELECT);
        // The other choice makes update return false, which Phone.frame reports as the program
        // ending.
        assertFalse(Phone.frame());
    }
}
