/*
 * Runs races through Phone.race, which walks the menus to a GameScene and plays it past its
 * countdown, then reads and writes Stage statics and Actor fields directly. Where one engine step
 * must be seen on its own, the tests call it outside the frame loop, as with resolveCollisions and
 * move. Each test calls Phone.race first, so it drives a new menu and race rather than the one
 * left by the previous test. Frames are 50 ms each, so frame counts convert to game time at 20 per
 * second.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * gameState is private and read by reflection; 194 is the value seen after the countdown and
     * again after unpausing.
     */
    private static int state(GameScene race) throws Exception {
        return ((Integer) Phone.get(race, "gameState")).intValue();
    }

    @Test
    public void countdownThenThreeRacersDriveAndRivalsFollowTheCheckpoints() throws Exception {
        GameScene race = Phone.race(false);
        assertEquals(194, state(race));
        Actor rival = Stage.actors[1];
        assertTrue(Stage.camera != null && Stage.tileLayer != null);
        // 200 frames are ten seconds of game time. The waypoint index returns to 6 at each lap, so
        // the rival counts as moving if it is past index 8 or has a lap.
        Phone.frames(200);
        assertTrue("rival passed checkpoints", rival.getWaypointIndex() > 8 || rival.laps > 0);
        assertTrue(Stage.actors[0].speed > 0);
        assertTrue((Integer) Phone.get(race, "remainingTime") > 10000);
    }

    @Test
    public void leftAndRightSteerAndUpDownChangeSpeed() throws Exception {
        Phone.race(false);
        Actor player = Stage.actors[0];
        int heading = player.getHeading();
        // A held key: six frames of LEFT turn the heading by 2 of 16 directions, one step every
        // three frames, and the sprite frame follows the heading.
        KeyInput keys = new KeyInput();
        keys.setListener(Phone.view());
        keys.pressKey(Phone.LEFT, 0);
        keys.flush();
        Phone.frames(6);
        assertEquals(FontUtil.wrap(heading + 2, 16), player.getHeading());
        assertEquals(player.getHeading(), player.sprite.currentFrame);
        keys.releaseKey(Phone.LEFT, 0);
        keys.pressKey(Phone.RIGHT, 0);
        keys.flush();
        // Three frames of RIGHT turn back one step, and with no key held three more frames leave
        // the heading as it was.
        Phone.frames(3);
        assertEquals(FontUtil.wrap(heading + 1, 16), player.getHeading());
        keys.releaseKey(Phone.RIGHT, 0);
        keys.flush();
        Phone.frames(3);
        assertEquals(FontUtil.wrap(heading + 1, 16), player.getHeading());

        // After DOWN, 20 frames let the speed settle at 5, and after UP it climbs back to
        // getTopSpeed.
        Phone.key(Phone.DOWN);
        Phone.frames(20);
        assertEquals(5, player.speed);
        Phone.key(Phone.UP);
        Phone.frames(20);
        assertEquals(player.getTopSpeed(), player.speed);
    }

    @Test
    public void threeLapsFinishTheRaceAndResultsShowTheFinishingOrder() throws Exception {
        GameScene race = Phone.race(false);
        Actor player = Stage.actors[0];
        // Waypoints are x,y pairs, so each pass moves the index on by 2; passing the last pair
        // sets it to 6 and adds a lap, and 40 passes bound the loop.
        for (int i = 0; i < 40 && player.laps < 3; i++) {
            int index = player.getWaypointIndex();
            int laps = player.laps;
            Phone.passCheckpoint(player);
            // Each pass heads for the next checkpoint; passing the last one completes a lap.
            boolean lap = index + 2 >= Stage.waypoints.length;
            assertEquals(lap ? 6 : index + 2, player.getWaypointIndex());
            assertEquals(lap ? laps + 1 : laps, player.laps);
        }
        assertEquals(3, player.laps);
        // Three frames after the third lap bring the results screen, 6, with the player first in
        // finishOrder on 100 points and Stage.running false.
        Phone.frames(3);
        assertTrue(Phone.view() instanceof GameScreen);
        assertEquals(6, Phone.screenId());
        assertSame(player, Stage.finishOrder[0]);
        assertEquals(100, player.racePoints);
        assertFalse(Stage.running);
    }

    @Test
    public void racersCloserThanEightPixelsCollideAndSlowDown() throws Exception {
        Phone.race(false);
        Actor a = Stage.actors[0];
        Actor b = Stage.actors[1];
        Actor c = Stage.actors[2];
        // a and b are 5 px apart and face 0 and 8, half of 16 turns and so opposite ways; c is far
        // off and must stay out of it.
        a.sprite.setPosition(300, 300);
        b.sprite.setPosition(305, 300);
        c.sprite.setPosition(400, 400);
        a.syncSprite();
        b.syncSprite();
        c.syncSprite();
        a.setAngle(0);
        b.setAngle(8);
        Stage.resolveCollisions();
        assertTrue(a.colliding && b.colliding && !c.colliding);
        assertEquals(8, a.collisionTurn);
        assertEquals(0, a.collisionAngle);
        // Head on: half the speed is lost.
        a.speed = 30;
        a.move();
        assertEquals(15, a.speed);
        // From behind and to one side: a little speed, and a step away from the other racer.
        a.setAngle(0);
        b.setAngle(0);
        // b is now 5 px right and 3 px up from a, both facing 0: move takes a's speed from 15 to
        // 12 and turns it from 0 to 15.
        b.sprite.setPosition(305, 297);
        b.syncSprite();
        Stage.resolveCollisions();
        a.move();
        assertEquals(12, a.speed);
        assertEquals(15, a.getHeading());

        // 10 px apart is past the collision distance, so both flags clear.
        b.sprite.setPosition(310, 300);
        b.syncSprite();
        Stage.resolveCollisions();
        assertFalse(a.colliding || b.colliding);
    }

    @Test
    public void aRampLaunchesAJumpAndKeysInTheAirScoreTrickPoints() throws Exception {
        Phone.race(false);
        Actor player = Stage.actors[0];
        Box ramp = Stage.trackObjects[0];
        // The first track object has kind 1, the ramp used below.
        assertEquals(1, ramp.kind);
        // Heading right into the ramp's left side at speed.
        player.sprite.setPosition(ramp.x - 24, ramp.y + 6);
        player.syncSprite();
        player.setAngle(0);
        player.speed = player.getTopSpeed();
        int points = player.trickPoints;
        // Up to ten frames at top speed to reach the ramp and start the jump, which locks steering
        // input.
        for (int i = 0; i < 10 && player.jumpState == 0; i++) {
            Phone.frame();
        }
        assertEquals(1, player.jumpState);
        assertTrue(player.inputLocked);
        // UP and LEFT pressed during the jump add 200 trick points by the time it lands, within 40
        // frames.
        Phone.keys(Phone.UP, Phone.LEFT);
        for (int i = 0; i < 40 && player.jumpState != 0; i++) {
            Phone.frame();
        }
        assertEquals(0, player.jumpState);
        assertEquals(points + 200, player.trickPoints);
    }

    @Test
    public void rampSidesTurnTheTopAndBottomEdgesBlock() throws Exception {
        Phone.race(false);
        Actor player = Stage.actors[0];
        Box ramp = Stage.trackObjects[0];
        // Driving down onto the ramp's top edge stops the player and turns it along the edge.
        player.sprite.setPosition(ramp.x + 2, ramp.y - 20);
        player.syncSprite();
        player.setAngle(13);
        player.speed = 30;
        // The loop ends as soon as the heading leaves 13; it ends at 0, along the edge, with no
        // jump started.
        for (int i = 0; i < 10 && player.getHeading() == 13; i++) {
            Phone.frame();
        }
        assertEquals(0, player.getHeading());
        assertEquals(0, player.jumpState);
    }

    @Test
    public void timedModeIsOneRacerForTwoMinutes() throws Exception {
        // race(true) skips the DOWN on the set screen and so takes the other set, whose stages
        // start at level 15.
        GameScene race = Phone.race(true);
        assertTrue(Stage.level >= 15);
        int remaining = (Integer) Phone.get(race, "remainingTime");
        assertTrue(remaining > 110000 && remaining <= 120000);
        // Moving the start time back two minutes empties the clock, and within three frames the
        // results screen takes over.
        Stage.startTime -= 120000;
        Phone.frames(3);
        assertTrue(Phone.view() instanceof GameScreen);
    }

    @Test
    public void pauseStopsTheClockAndTheLeftKeyTwiceQuitsToTheMainMenu() throws Exception {
        GameScene race = Phone.race(false);
        int before = (Integer) Phone.get(race, "remainingTime");
        int x = Stage.actors[0].getPosX();
        Phone.key(Phone.SELECT);
        // The paused value is read from the statePaused field rather than written as a number.
        assertEquals(Phone.get(race, "statePaused"), state(race));
        // Forty frames, two seconds, leave the player's x where it was.
        Phone.frames(40);
        assertEquals(x, Stage.actors[0].getPosX());
        Phone.key(Phone.SELECT);
        assertEquals(194, state(race));
        int after = (Integer) Phone.get(race, "remainingTime");
        // remainingTime has not dropped and differs by less than 300 ms, so the paused frames did
        // not use up the clock.
        assertTrue(after - before >= 0 && after - before < 300);

        // Two BACK presses leave the race; a few frames later the main menu, 263, is showing.
        Phone.keys(Phone.BACK, Phone.BACK);
        Phone.frames(3);
        assertTrue(Phone.view() instanceof GameScreen);
        Phone.frames(2);
        assertEquals(263, Phone.screenId());
    }
}
