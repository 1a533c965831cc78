/*
 * Keeps race state in static fields: three actors with their ordering, track objects loaded from
 * packed int data, the camera and a single tone player. loadObjects turns (type, x, y) triples
 * into sprites, gives each a sort key and adds it to the camera. resolveCollisions checks each
 * actor against the next one in a ring of three and records the turn and angle of any close pair.
 * initActors must run before resolveCollisions or reorderActors touch actors. Because initialized
 * is only ever set to true, later calls keep the first actors.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Image;

public final class Stage {

    public static boolean running;
    public static Actor firstActor;
    public static TileLayer tileLayer;
    // The slot order of the three actors.
    private static int[] order = new int[]{0, 1, 2};
    public static Actor[] actors;
    public static Actor[] finishOrder;
    public static Actor[] standings;
    public static FrameSprite[] checkpoints;
    public static Actor secondActor;
    public static Actor thirdActor;
    public static Camera camera;
    public static int trackObjectCount;
    public static Box[] trackObjects;
    public static boolean dirty;
    private static Sound sound;
    public static boolean soundEnabled;
    public static boolean soundOn;
    public static long startTime;
    public static int level;
    public static int[] waypoints;
    public static boolean trickLanded = false;
    private static boolean initialized;

    static {
        trackObjects = new Box[150];
        running = true;
    }

    //---------------------------------------------------

    public static void setSortKey(FrameSprite sprite, int x, int offset) {
        // Addition binds tighter than the shift, so the row y + offset + 96 goes into the high 16
        // bits and x + 1 into the low bits. Example: y 40 and offset 6 give 142 << 16, plus x + 1.
        sprite.sortKey = (sprite.y + offset + 96 << 16) + x + 1;
    }

    public static void resolveCollisions() {
        actors[0].colliding = false;
        actors[1].colliding = false;
        actors[2].colliding = false;
        // The pairs checked are (0,1), (1,2) and (2,0). An actor in two close pairs keeps the
        // values written by the later pair.
        for (int i = 0; i < 3; ++i) {
            Actor current = actors[i];
            Actor next = actors[(i + 1) % 3];
            int dx = next.getPosX() - current.getPosX();
            int distX = Math.abs(dx);
            // Actors count as close only when the gaps on both axes are under 8; identical
            // positions are skipped because they give no direction to hit from.
            if (distX >= 8) {
                continue;
            }
            int dy = next.getPosY() - current.getPosY();
            int distY = Math.abs(dy);
            if (distX == 0 && distY == 0) {
                continue;
            }
            if (distY >= 8) {
                continue;
            }
            int currentDir = current.getDirection();
            int nextDir = next.getDirection();
            int hitDir = Actor.angle(dx, dy);
            // Directions use 16 steps per full turn, so adding 8 gives the opposite direction: 3
            // becomes 11 and 12 becomes 4.
            int reverseDir = (hitDir + 8) % 16;
            int turn = FontUtil.angleDelta(currentDir, nextDir, 16);
            // Each actor stores the turn seen from its own side, so the second actor gets the
            // negated value.
            int reverseTurn = -turn;
            int currentAngle = FontUtil.angleDelta(currentDir, hitDir, 16);
            int nextAngle = FontUtil.angleDelta(nextDir, reverseDir, 16);
            current.colliding = true;
            current.collisionTurn = turn;
            current.collisionAngle = currentAngle;
            next.colliding = true;
            next.collisionTurn = reverseTurn;
            next.collisionAngle = nextAngle;
        }
    }

    //---------------------------------------------------

    public void loadObjects(int[] data, int originX, int originY, boolean halfScale, boolean register) {
        for (int i = 0; i < data.length / 3; ++i) {
            int base = i * 3;
            int margin = 1;
            int type = data[base];
            if (type < 0) {
                type += 128;
            } else if (type >= 64) {
                type -= 64;
            }

            // Types 1, 3 to 7, 9 and 10 are skipped here. Only 0, 2, 8 and types above 10 make a
            // sprite, and each needs an image at GameScreen.images[25 + type].
            if (type < 3 || type > 7) {
                if (type != 1 && type != 9 && type != 10) {

                    Image image = GameScreen.images[25 + type];
                    FrameSprite frameSprite = new FrameSprite(image, image.getWidth(), image.getHeight());
                    if (halfScale) {
                        // Multiplying by 32 and then dividing by 64 halves the coordinate with
                        // integer division, so 37 becomes 18.
                        frameSprite.setPosition(data[base + 1] * 32 / 64, data[base + 2] * 32 / 64);
                    } else {
                        frameSprite.setPosition(data[base + 1], data[base + 2]);
                    }
                    // Unregistered sprites keep offset -1, which puts their sort row one above
                    // their y.
                    int offset = -1;
                    if (register) {
                        int listed = 0;
                        // Only types 0, 2, 8 and those above 10 reach this point. Of these, only
                        // type 0 gets a kind (1), a sort offset other than 0 or -1 (6) and an
                        // entry in trackObjects; types 2 and 8 get offset 0, and types above 10
                        // keep -1.
                        int kindValue = (type == 0) ? 1 : ((type == 4) ? 2 : ((type == 5) ? 3 : ((type == 6) ? 4 : 0)));
                        if (type == 1) {
                            kindValue = 8;
                        }

                        switch (type) {
                            case 0:
                            case 1:
                            case 4:
                            case 5:
                            case 6: {
                                listed = 1;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        switch (type) {
                            case 0: {
                                offset = 6;
                                break;
                            }
                            case 1: {
                                offset = 10;
                                break;
                            }
                            case 4: {
                                offset = frameSprite.height - margin;
                                break;
                            }
                            case 7: {
                                offset = frameSprite.height;
                                break;
                            }
                            case 2:
                            case 3:
                            case 8:
                            case 9: {
                                offset = 0;
                                break;
                            }
                            case 5:
                            case 6: {
                                offset = 11;
                                break;
                            }
                            case 10: {
                                offset = frameSprite.height;
                                break;
                            }
                        }
                        if (type == 4) {
                            frameSprite.kind = kindValue;
                        }
                        if (type == 0) {
                            frameSprite.kind = kindValue;
                        }
                        if (type == 5) {
                            frameSprite.kind = kindValue;
                        }
                        if (type == 6) {
                            frameSprite.kind = kindValue;
                        }
                        if (type == 1) {
                            frameSprite.kind = kindValue;
                        }

                        if (listed != 0) {
                            // trackObjects has room for 150 entries and trackObjectCount is never
                            // checked against that size, so loading more listed objects overflows
                            // the array.
                            trackObjects[trackObjectCount++] = frameSprite;
                        }
                    }
                    setSortKey(frameSprite, frameSprite.x, offset);
                    camera.add(frameSprite);
                }
            }
        }
    }

    public static void initActors(int first, int second, int third) {
        if (!initialized) {
            initialized = true;
            actors = new Actor[3];
            actors[0] = new Actor(0, first);
            actors[1] = new Actor(1, second);
            actors[2] = new Actor(2, third);
            finishOrder = new Actor[3];
            standings = new Actor[3];
            firstActor = actors[0];
            secondActor = actors[1];
            thirdActor = actors[2];
        }
    }

    /**
     * A single Sound object is created once and reused. A frequency or duration it rejects throws
     * IllegalArgumentException, which is caught, so that tone is simply not played.
     */
    public static void playTone(int frequency, int duration) {
        try {
            if (sound == null) {
                sound = new Sound(frequency, duration);
            } else {
                sound.init(frequency, duration);
            }
            sound.setGain(255);
            sound.play(1);
        } catch (IllegalArgumentException ex) {
        }
    }

    /**
     * Places the actors found through order in slots 0, 1 and 2, then resets order for the given
     * indices. With identity order, calling (2, 0, 1) makes actors [old 2, old 0, old 1]. The
     * three arguments should be a permutation of 0 to 2, or one actor ends up in two slots.
     */
    public static void reorderActors(int first, int second, int third) {
        Actor actor = actors[order[first]];
        Actor actor2 = actors[order[second]];
        Actor actor3 = actors[order[third]];
        order[first] = 0;
        order[second] = 1;
        order[third] = 2;
        actors[0] = actor;
        actors[1] = actor2;
        actors[2] = actor3;
    }

    public static void updateSortKey(Actor actor) {
        Box box = actor.sprite;
        int delta = actor.baseY - box.y;
        int layers = 3;
        if (actor.elevation != 0) {
            layers = 4;
        }
        // box.y + delta equals baseY, so the key is (baseY + 96) << 16 on the ground and (baseY +
        // 128) << 16 when elevation is nonzero; baseY 50 gives 146 << 16 or 178 << 16. Negative
        // results are raised to 0.
        box.sortKey = Math.max(0, box.y + delta + layers * 32 << 16);
    }
}
