package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import humagade.MXUnleashed;

/**
 * Starts the game once per test run on MicroEmulator's headless phone, then stops its frame loop
 * so that tests run the frames themselves: keys through KeyInput, the view's update, then paint.
 */
final class Phone {
    /**
     * Off-screen target for paint, sized to Camera's width and height.
     */
    static Image screen;
    static Graphics g;

    /**
     * The synchronized null check makes this run once per test run, even when several classes call
     * it.
     */
    static synchronized void start() throws InterruptedException {
        if (MXUnleashed.canvas == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--quiet", "humagade.MXUnleashed"});
            // Startup does not finish inside Headless.main, so this polls until the canvas has its
            // first view.
            while (MXUnleashed.canvas == null || view() == null) {
                Thread.sleep(20);
            }
            // The canvas's own loop is stopped so that only frame() advances the game. The pause
            // lets the stopped loop settle.
            MXUnleashed.canvas.stop();
            Thread.sleep(200);
            screen = Image.createImage(Camera.width, Camera.height);
            g = screen.getGraphics();
        }
    }

    /** A new program start: the MIDlet's first view, run past both splash screens. */
    static void mainMenu() {
        MXUnleashed.canvas.setView(new GameScreen(true));
        // At 50 ms each, 120 frames are 6 s of game time.
        frames(120);
    }

    /**
     * From the main menu through a single race's set, team and stage screens to a race, run past
     * its countdown.
     */
    static GameScene race(boolean secondSet) {
        mainMenu();
        key(SELECT);
        // Without DOWN, SELECT takes the set that is focused first, the second set.
        if (!secondSet) {
            key(DOWN);
        }
        keys(SELECT, SELECT, SELECT);
        // The race view is awaited for at most 100 frames, then 100 more frames (5 s) run past the
        // countdown.
        for (int i = 0; i < 100 && !(view() instanceof GameScene); i++) {
            frame();
        }
        frames(100);
        return (GameScene) view();
    }

    /** Puts the player's centre at a checkpoint, just past its line, and runs a frame. */
    static void passCheckpoint(Actor player) {
        // Waypoints are x, y pairs, so index is the x and index + 1 the y.
        int index = player.getWaypointIndex();
        // The low four bits give one of 16 headings.
        int rot = player.nextCheckpoint.kind & 15;
        FrameSprite box = player.sprite;
        // A quarter turn back from the checkpoint's heading is the driving direction.
        int ahead = (rot + 4) % 16;
        // A sixteenth of the direction vector puts the centre just past the line. Subtracting half
        // the size centres the sprite.
        box.setPosition(Stage.waypoints[index] + Actor.directionVectors[2 * ahead] / 16 - box.width / 2,
                Stage.waypoints[index + 1] + Actor.directionVectors[2 * ahead + 1] / 16 - box.height / 2);
        player.syncSprite();
        player.setAngle(ahead);
        Phone.frame();
    }

    /** Takes the player past checkpoints until the race view gives way to the results. */
    static void finishRace() {
        GameView race = view();
        // The cap of 60 passes makes a race that never ends fail rather than hang.
        for (int i = 0; i < 60 && view() == race; i++) {
            passCheckpoint(Stage.actors[0]);
        }
        frames(2);
    }

    static GameView view() {
        return MXUnleashed.canvas.view;
    }

    /** One frame as the canvas runs it; false when the view ends the program. */
    static boolean frame() {
        // A fixed 50 ms per frame keeps timers the same on every run.
        Assets.tickDelta = 50;
        Assets.nowMillis += 50;
        // The view updates before it paints, the same order the canvas uses.
        boolean alive = view().update();
        view().paint(g);
        return alive;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /**
     * Presses and releases a key (a key code and its game action), then runs two frames: a new
     * screen takes one frame to set up before it reads keys.
     */
    static void key(int keyCode, int gameAction) {
        KeyInput keys = new KeyInput();
        keys.setListener(view());
        keys.pressKey(keyCode, gameAction);
        // Press and release go in before one flush, so one flush delivers one press.
        keys.releaseKey(keyCode, gameAction);
        keys.flush();
        frame();
        frame();
    }

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -7;
    static final int BACK = -6;

    static void key(int keyCode) {
        key(keyCode, 0);
    }

    static void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            key(keyCode, 0);
        }
    }

    /**
     * A Class owner means a static field. getDeclaredField finds only fields declared on that
     * exact class, not inherited ones.
     */
    static Object get(Object owner, String name) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner instanceof Class ? null : owner, value);
    }

    static int screenId() throws Exception {
        return ((Integer) get(view(), "screen")).intValue();
    }

    /** The zero-terminated text of string id in the data block. */
    static String text(int id) {
        byte[] data = Assets.getData(0);
        // The offset table starts at 4110 with two bytes per id. For example, id 74 reads its
        // offset at 4258.
        int start = FontUtil.readShort(data, 4110 + 2 * id);
        int end = start;
        // The text must end in a zero byte, or this runs past the array's end.
        while (data[end] != 0) {
            end++;
        }
        return new String(data, start, end - start);
    }
}
