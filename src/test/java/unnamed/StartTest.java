/*
 * Checks from a fresh start that the splash screens reach the main menu screen 263 within 120
 * frames, that back opens screen 16, and that selecting there makes the following frame return
 * false, which ends the run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void splashScreensLeadToTheMainMenuAndExitEndsTheProgram() throws Exception {
        assertTrue(Phone.view() instanceof GameScreen);
        Phone.frames(120);
        assertEquals(263, Phone.screenId());
        Phone.key(Phone.BACK);
        assertEquals(16, Phone.screenId());
        Phone.key(Phone.SELECT);
        Phone.frame();
        assertFalse(Phone.frame());
    }
}
