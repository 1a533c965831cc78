package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A racer: its sprite, heading and speed, jumps and tricks, and its way round the checkpoints.
 * Headings have 16 steps: 0 points right, 4 up, 8 left and 12 down. Speeds are in mph; ten mph
 * move a racer one pixel a frame.
 */
public final class Actor {
    /** Unit vectors of the 16 headings in 8.8 fixed point, x and y in turn. */
    public static int[] directionVectors = new int[32];
    /**
     * Each heading's checkpoint line, 60 pixels along it. A checkpoint's heading points across
     * the track, a quarter turn clockwise from the driving direction.
     */
    public static byte[] checkpointOffsets = new byte[32];
    /** The lap the player is on in the timed mode, from 1. */
    public static int lap = 1;

    static {
        // Heading h is h times 22.5 degrees; y is negated because screen y grows downward. Heading
        // 2 gives (181, -181) and the offset (42, -42).
        for (int h = 0; h < 16; h++) {
            double a = Math.PI * h / 8;
            // floor(v + 0.5) rounds to the nearest, negative values too, where a cast alone would
            // cut toward zero.
            directionVectors[2 * h] = (int) Math.floor(256 * Math.cos(a) + 0.5);
            directionVectors[2 * h + 1] = (int) Math.floor(-256 * Math.sin(a) + 0.5);
            checkpointOffsets[2 * h] = (byte) Math.floor(60 * Math.cos(a) + 0.5);
            checkpointOffsets[2 * h + 1] = (byte) Math.floor(-60 * Math.sin(a) + 0.5);
        }
    }

    public FrameSprite sprite;
    public int teamId;
    /** Race progress, larger further on; ranks the racers. */
    public int progress;
    /** Place points of the race. */
    public int racePoints;
    /** Trick points. */
    public int trickPoints;
    /** The place, 0 for first. */
    public int place;
    /** Laps done. */
    public int laps;
    /** Boosts left. */
    public int boostsLeft;
    /** The speed now. */
    public int speed;
    /** Set once the player has finished the race. */
    public boolean finished;
    public boolean lapDone;
    public int velocityX;
    public int velocityY;
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    public int frontX;
    public int frontY;
    public int rearX;
    public int rearY;
    /** The box y on the ground, however high the racer is in the air. */
    public int baseY;
    public int elevation;
    /** 0 on the ground, 1 in the air. */
    public int jumpState;
    /** The side of a ramp driven into this frame: 4 its left, 2 its right, 0 none. */
    public int contactSide;
    public Box contactBox;
    public boolean collided;
    public boolean colliding;
    public int collisionTurn;
    public int collisionAngle;
    /** Bit 4: stopped by an edge this frame. */
    public int flags;
    public boolean inputLocked;
    public int inputDir;
    public int[] history = new int[6];
    public int historyIndex;
    public int lastInput;
    public int targetOffsetX;
    public int targetOffsetY;
    public Box nextCheckpoint;
    public Box lastCheckpoint;

    private int angle;
    private int travel;
    private int topSpeed;
    private int acceleration;
    private int startDelay;
    private int handling;
    private int turnTicks;
    private int boostPower;
    private int boostTime;
    private int brake;
    private int lift;
    private int shownElevation;
    private int subX;
    private int subY;
    private int waypointIndex;
    private boolean controlled;
    private boolean player;

    public Actor(int slot, int id) {
        teamId = slot;
        sprite = new FrameSprite(GameScreen.images[11 + 4 * slot], 24, 24);
    }

    /** The heading nearest to the direction (dx, dy). */
    public static int angle(int dx, int dy) {
        // Ties keep the lower heading, so (0, 0) gives heading 0. dx and dy must stay far enough
        // under 2^23 that the products fit an int.
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        for (int h = 0; h < 16; h++) {
            int dot = dx * directionVectors[2 * h] + dy * directionVectors[2 * h + 1];
            if (dot > bestDot) {
                bestDot = dot;
                best = h;
            }
        }
        return best;
    }

    /**
     * Readies the racer for a race: top speed, acceleration a frame, frames to wait at the start,
     * frames a heading step takes, mph a boost adds, boosts, and the bike, whose image it rides.
     */
    public void setup(int maxSpeed, int accel, int delay, int turnFrames, int boost, int boosts, int bike) {
        topSpeed = maxSpeed;
        acceleration = accel;
        startDelay = delay;
        handling = turnFrames;
        boostPower = boost;
        boostsLeft = boosts;
        // The bike's sheet replaces the one the slot gave in the constructor.
        sprite.setImages(new Image[]{GameScreen.images[11 + 4 * bike]});
        speed = 0;
        brake = 0;
        boostTime = 0;
        progress = 0;
        trickPoints = 0;
        laps = 0;
        finished = false;
        lapDone = false;
        // 4 is just before the first checkpoint: the first advanceCheckpoint moves it to 6, and
        // until then progress counts one checkpoint below zero.
        waypointIndex = 4;
        nextCheckpoint = null;
        lastCheckpoint = null;
        // lap is shared by all racers, so setting up any of them resets it.
        lap = 1;
        resetPose();
    }

    public void resetPose() {
        elevation = 0;
        shownElevation = 0;
        jumpState = 0;
        inputLocked = false;
        collided = false;
        flags = 0;
        historyIndex = 0;
    }

    public void setPlayer(boolean visible) {
        this.player = visible;
    }

    /** True for the racer the keys drive; the others keep to their top speed themselves. */
    public void setControlled(boolean controlled) {
        this.controlled = controlled;
    }

    public int getAngle() {
        return angle;
    }

    public int getHeading() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = FontUtil.wrap(angle, 16);
        // Facing and travel become the same; setDirection changes travel alone.
        travel = this.angle;
    }

    /** Sets the heading the racer travels along. */
    public void setDirection(int heading) {
        travel = FontUtil.wrap(heading, 16);
    }

    public int getDirection() {
        return travel;
    }

    /** Turns one heading step in the direction of turn every handling frames it is held. */
    public void steer(int turn) {
        if (turn == 0) {
            // Idle leaves the counter one short, so a new press turns at once. With handling 3,
            // holding the key turns on frames 1, 4, 7.
            turnTicks = handling - 1;
        } else if (++turnTicks >= handling) {
            turnTicks = 0;
            angle = FontUtil.wrap(angle + turn, 16);
        }
    }

    /** Holds the speed brake mph under the top speed. */
    public void setBrake(int brake) {
        this.brake = brake;
    }

    public int getTopSpeed() {
        return topSpeed;
    }

    public void accelerate() {
        // Never below 0. With top speed 60, brake 20, acceleration 5 and speed 30, the speed goes
        // to 35, and it never passes the target.
        int target = Math.max(0, topSpeed - brake + (boostTime > 0 ? boostPower : 0));
        if (speed < target) {
            speed = Math.min(target, speed + acceleration);
        } else {
            speed = Math.max(target, speed - acceleration);
        }
    }

    /** Uses a boost, when one is left and none is running. */
    public void useBoost() {
        if (boostsLeft > 0 && boostTime == 0) {
            boostsLeft--;
            // 40 frames, two seconds at 20 frames a second.
            boostTime = 40;
        }
    }

    public int isMoving() {
        return speed > 0 ? 1 : 0;
    }

    public int getPosX() {
        return sprite.x + sprite.width / 2;
    }

    public int getPosY() {
        // baseY, not the sprite's y, so a jump does not move the racer's ground position.
        return baseY + sprite.height / 2;
    }

    public int getCenterX() {
        return sprite.getCenterX();
    }

    public int getCenterY() {
        return sprite.getCenterY();
    }

    public int getFocusX() {
        return getPosX();
    }

    public int getFocusY() {
        return getPosY();
    }

    /**
     * One frame of motion: the start wait, bumps from other racers, jumps off ramps, and the
     * velocity along the travel heading, with the footprint and the front and rear points.
     */
    public void move() {
        if (startDelay > 0) {
            startDelay--;
        } else if (!controlled && jumpState == 0) {
            accelerate();
        }
        if (boostTime > 0) {
            boostTime--;
        }
        if (colliding && Math.abs(collisionAngle) < 4) {
            // A racer in front slows this one, a head-on one halves its speed, and both steer
            // away from it.
            speed -= Math.abs(collisionTurn) > 4 ? speed / 2 : Math.min(speed, 3);
            setAngle(angle - FontUtil.sign(collisionAngle));
        }
        if (jumpState != 0) {
            // Lift falls by one a frame. Lift 6 rises to 21 and lands 13 frames later, when the
            // rise and fall sum to 0.
            elevation += lift--;
            if (elevation <= 0) {
                elevation = 0;
                jumpState = 0;
                inputLocked = false;
            }
        } else if (contactSide != 0 && speed > 0) {
            jumpState = 1;
            // Speed 32 gives lift 6. The climb starts on the next frame.
            lift = speed / 8 + 2;
            inputLocked = true;
            // Only keys pressed during this jump score on landing.
            historyIndex = 0;
            lastInput = 0;
        }
        int frameSpeed = startDelay > 0 ? 0 : speed;
        // speed times the 8.8 vector over 10, so ten mph is 256, one pixel. At 25 mph along
        // heading 0 each frame adds 640: 2 pixels and 128 left over, then 3 and 0.
        int fx = subX + frameSpeed * directionVectors[2 * travel] / 10;
        int fy = subY + frameSpeed * directionVectors[2 * travel + 1] / 10;
        // >> floors and & 255 keeps a positive remainder, so negative motion carries the same way:
        // -640 gives -3 and 128.
        velocityX = fx >> 8;
        velocityY = fy >> 8;
        subX = fx & 255;
        subY = fy & 255;
        int cx = getPosX();
        int cy = getPosY();
        // The footprint is 12 by 12 pixels around the ground position.
        boxLeft = cx - 6;
        boxRight = cx + 6;
        boxTop = cy - 6;
        boxBottom = cy + 6;
        // 256 >> 5 is 8: the front and rear points lie 8 pixels ahead of and behind the racer
        // along its facing, not its travel.
        frontX = cx + (directionVectors[2 * angle] >> 5);
        frontY = cy + (directionVectors[2 * angle + 1] >> 5);
        rearX = cx - (directionVectors[2 * angle] >> 5);
        rearY = cy - (directionVectors[2 * angle + 1] >> 5);
    }

    /**
     * The player's frame after moving: an edge hit costs half the speed, and a landing turns the
     * keys pressed in the air into 100 trick points each.
     */
    public void updateState() {
        if ((flags & 4) != 0) {
            // Cleared here so one edge hit halves the speed only once.
            flags &= ~4;
            speed /= 2;
        }
        if (jumpState == 0 && historyIndex > 0) {
            // Capped at the history length: at most 600 points a landing.
            trickPoints += 100 * Math.min(historyIndex, history.length);
            historyIndex = 0;
            if (player) {
                Stage.trickLanded = true;
            }
        }
    }

    public void moveBy(int dx, int dy) {
        sprite.x += dx;
        sprite.y += dy;
    }

    /** Raises the box by the elevation, keeping baseY on the ground. */
    public void syncSprite() {
        // Moves the sprite by the change in elevation since the last call. Rising from 0 to 5
        // moves it up 5 while baseY stays put.
        sprite.y += shownElevation - elevation;
        shownElevation = elevation;
        baseY = sprite.y + elevation;
    }

    public int getWaypointIndex() {
        return waypointIndex;
    }

    /** Heads for the next checkpoint; coming round to the first one completes a lap. */
    public void advanceCheckpoint() {
        waypointIndex += 2;
        // With 22 waypoint values the index runs 6, 8, ..., 20, then 22 wraps to 6. The three
        // start pairs at 0 to 5 are never headed for again.
        if (waypointIndex >= Stage.waypoints.length) {
            waypointIndex = 6;
            laps++;
            lapDone = true;
            lap = laps + 1;
        }
        // Waypoint pair 6 is checkpoint 0.
        nextCheckpoint = Stage.checkpoints[(waypointIndex - 6) / 2];
        baseY = sprite.y + shownElevation;
    }

    /** Nonzero once the third lap of a race (not the timed mode) is done. */
    public int checkFinished() {
        // Levels from 15 up are the timed mode. laps > 2 is three laps done.
        if (Stage.level < 15 && laps > 2) {
            finished = true;
            return 1;
        }
        return 0;
    }

    /** Progress: checkpoints passed, less the distance to the next one. */
    public void updateProgress() {
        int checkpoints = (Stage.waypoints.length - 6) / 2;
        int distance = Math.abs(Stage.waypoints[waypointIndex] - getPosX())
                + Math.abs(Stage.waypoints[waypointIndex + 1] - getPosY());
        // Each checkpoint passed is worth 4096. The distance is capped at 4095, so nearness never
        // outranks a checkpoint. With 8 checkpoints, one lap done, index 10 and 300 pixels left,
        // this is (8 + 2) << 12 - 300 = 40660.
        progress = ((laps * checkpoints + (waypointIndex - 6) / 2) << 12) - Math.min(distance, 4095);
    }
}
