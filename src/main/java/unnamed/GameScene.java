/*
 * Runs one race, or at level 15 and above a single-racer timed trial, as a state machine in
 * gameState that update advances from init through countdown and racing to finishing and results.
 * startLevel and loadLevel fill the shared Stage data (actors, waypoints, checkpoints, track
 * objects, tile layer, camera), updateActors moves the racers each frame through updateEnemies and
 * updatePlayer, and unloadLevel releases that data before a GameScreen takes over. paint draws the
 * world, the HUD, the countdown text and the pause menus from the same state that update, onKey,
 * onDirection and setPaused change. HUD text is produced by writing digits into the shared byte
 * table from Assets.getData(0) at offsets stored inside that table, then drawing from those
 * offsets.
 */
package unnamed;

import humagade.MXUnleashed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the per-race state. The constructor only resets fields and creates a Stage; the level
 * itself is loaded by the first update call made while gameState is stateInit.
 */
public final class GameScene implements GameView
{
    // ARROW SIDES
    private final int sideLeft = 2;
    /**
     * Each value is passed to arrowSprite.setFrame by placeArrow, so it selects the arrow frame
     * used on that screen edge.
     */
    private final int sideRight = 0;
    private final int sideBottom = 3;
    private final int sideTop = 1;

    // HUD LAYOUT
    private final int trialScoreX = 4;
    private final int trialScoreY = 13;
    private final int trialTimerHeight = 14;
    private final int trialTimerWidth = 50;
    /**
     * trialTimerX and timerX are both 47 pixels left of the right edge, so the clock sits in the
     * same place in both modes.
     */
    private final int trialTimerX = Camera.width - 47;
    private final int trialTimerY = 1;

    // MENU MODES
    private final int menuClosed = 4;
    /**
     * Values of screenMode. menuHidden is normal play, menuPause and menuConfirm are the two pause
     * overlays drawn by paint, and menuExit is set when the race is being left.
     */
    private final int menuNone = -1;
    private final int menuHidden = 0;
    private final int menuPause = 1;
    private final int menuConfirm = 2;
    private final int menuExit = 3;
    private final int menuDone = 5;

    // GAME STATES
    private final int stateInit = 0;
    /**
     * The states are bit patterns. 65 and 69 have the 64 bit, and 194 and 195 have both the 64 and
     * 128 bits. paint tests the 64 bit to draw the world, and update tests both bits to run the
     * race, so init (0) and results (4) draw no world.
     */
    private final int stateCountdown = 65;
    private final int stateResults = 4;
    private final int statePaused = 69;
    private final int stateActiveFlag = 64;
    private final int stateRacing = 194;
    private final int stateRaceMask = 192;
    private final int stateFinishing = 195;

    /**
     * The x and y values below are the positions that drawHud passes to the individual draw
     * helpers.
     */
    private final int hudRowHeight = 13;
    private final int hudMarginX = 1;
    private final int hudMarginY = 1;
    private final int rankX = 34;
    private final int rankY = 1;
    private final int rankWidth = 13;
    private final int rankHeight = 14;
    private final int lapsX = 4;
    private final int lapsY = 1;
    private final int lapsWidth = 30;
    private final int lapsHeight = 14;
    private final int timerX = Camera.width - 47;
    private final int timerY = 1;
    private final int timerWidth = 50;
    private final int timerHeight = 14;
    private final int speedX = 4;
    private final int speedY = 13;
    private final int speedWidth = 32;
    private final int speedHeight = 14;
    private final int scoreBoxX = 4;
    private final int scoreBoxY = 13;
    private final int scoreBoxWidth = 42;
    private final int scoreBoxHeight = 14;
    private final int labelX = 4;
    private final int labelY = 1;
    private final int labelWidth = 72;
    private final int labelHeight = 14;

    // TEXT OFFSETS
    private final int timerTextOffset = FontUtil.readShort(Assets.getData(0), 4242);
    /**
     * Each offset is a 16-bit value kept at a fixed position inside the same table that holds the
     * text. The fields are computed once, when the scene is built. drawClock writes the minute
     * digit at the base offset, the seconds at base+4 and base+5, and the hundredths at base+9 and
     * base+10, so the bytes in between keep their template text.
     */
    private final int timerSecondsOffset = FontUtil.readShort(Assets.getData(0), 4242) + 4;
    private final int timerHundredthsOffset = FontUtil.readShort(Assets.getData(0), 4242) + 9;
    private final int scoreTextOffset = FontUtil.readShort(Assets.getData(0), 4236);
    private final int messageTextOffset = FontUtil.readShort(Assets.getData(0), 4234);
    private final int rankTextOffset = FontUtil.readShort(Assets.getData(0), 4244);
    private final int lapDigitOffset = FontUtil.readShort(Assets.getData(0), 4248);
    private final int lapLabelOffset = FontUtil.readShort(Assets.getData(0), 4246);

    // OBJECTS
    private Stage gameWorld;

    // BOOLEANS
    private boolean levelDone;
    /**
     * These lap-message flags are set by updateLapStatus and resetRound. drawHud clears scoreFlag
     * on every frame it draws.
     */
    private boolean warningShown;
    private boolean scoreFlag;
    private boolean blinkPhase;

    // INTS
    private int pointsAtLastLap;
    /**
     * updateLapStatus subtracts pointsAtLastLap from the current trick points to get lapPoints,
     * then stores the current total here for the next lap.
     */
    private int lapPoints;
    /**
     * A time in Assets.nowMillis units. drawHud shows lap text only while this lies in the future,
     * and resetRound sets it 1 ms in the past so nothing shows at the start.
     */
    private long lapMessageEnd;
    /**
     * The boost count the blink logic in drawBoostBlocks compares against. It starts equal to the
     * level's boost count and catches up only after a blink sequence ends.
     */
    private int shownBoosts;
    private int blinkCount;
    private int lifeCounter;
    /**
     * init sets both halves to the screen size times 0, so they are 0 and followActor clamps the
     * camera offsets to zero.
     */
    private int cameraHalfWidth;
    private int cameraHalfHeight;
    private int cameraOffsetX;
    private int cameraOffsetY;
    private Actor cameraTarget;

    // FIELDS
    private int screenMode;
    private int gameState;
    /**
     * Scratch segment (x0, y0, x1, y1) passed as the points argument of sideFlags. updatePlayer
     * and updateActors refill it before every call.
     */
    private int[] collisionPoints = new int[4];
    private int toneStep;
    private int levelPhase;
    /**
     * The Assets.nowMillis time at which the countdown moves to its next phase.
     */
    private long phaseDeadline;
    /**
     * Holds a timestamp while paused and a duration after unpausing. update adds the duration to
     * Stage.startTime once and then zeroes the field.
     */
    private long pauseStart;
    /**
     * The state to return to when setPaused(false) is called. It is also written before the quit
     * path switches to stateResults.
     */
    private int savedState;
    /**
     * Milliseconds elapsed in races, or milliseconds left in timed mode, recomputed on every
     * racing update and shown by drawClock.
     */
    private int remainingTime;
    private FrameSprite arrowSprite;
    /**
     * Scratch edge chain for sideFlags: up to four edges of six ints each, in the layout sideFlags
     * expects.
     */
    private int[] collisionBuffer = new int[24];
    /**
     * Static and public, so it outlives the scene. update sets it when the countdown reaches phase
     * 3, and drawBoostBlocks sets or clears it during the boost blink.
     */
    public static boolean gameOverFlag = false;
    /**
     * Controls the forced-finish timer in drawHud. It is switched on once when both rivals pass
     * two laps, and off again when the timer fires.
     */
    private boolean finishTimerOn;
    private long finishTimerStart;
    /**
     * -1, 0 or 1, taken from the last horizontal direction in onDirection. updatePlayer passes it
     * to steer on every frame the player is on the ground.
     */
    private int pendingInput;
    private int bonusCount;

	/**
	 * Only resets fields. No level data is loaded until update runs in stateInit.
	 */
	public GameScene() {
		init();
	}

	/**
	 * levels[2] is the boost count that updateLapStatus copies from the player's boostsLeft.
	 * Blocks are 6 pixels wide with a 10-pixel pitch, starting 13 pixels left of the screen
	 * centre. For example, on a 176-pixel-wide screen three boosts give blocks at x 75, 85 and 95.
	 */
	private void drawBoostBlocks(Graphics g, int[] levels) {
		for (int i = 0; i < levels[2]; i++) {
			g.setColor(0xFFE42C);
			g.drawRect(Camera.width / 2 - 13 + 10 * i, Camera.height - 9, 6, 9);
			g.fillRect(Camera.width / 2 - 13 + 10 * i, Camera.height - 9, 6, 9);
		}

		// Once the countdown has ended, a drop below shownBoosts makes the display toggle
		// blinkPhase over five cycles. After that shownBoosts catches up and gameOverFlag is
		// left set.
		if (levelPhase >= 3) {
			if (shownBoosts > levels[2] && !blinkPhase) {
				blinkPhase = true;
			} else if (blinkPhase) {
				blinkPhase = false;
				if (blinkCount < 5) {
					gameOverFlag = false;
					blinkCount++;
				} else {
					shownBoosts = levels[2];
					blinkCount = 0;
					gameOverFlag = true;
				}
			}
		}
	}

	/**
	 * Clamps the static Actor.lap to at least 1 and writes the clamped value back. It then looks
	 * up the text offset for that lap: lap 2 reads the short at 4110 + 2 * 115 = 4340. The text is
	 * centred inside width, measured from x 0.
	 */
	private void drawLapTitle(Graphics g, int x, int y, int width) {
		byte[] table = Assets.getData(0);
		if (Actor.lap < 1) {
			Actor.lap = 1;
		}
		int idx = FontUtil.readShort(table, 4110 + 2 * (114 + Actor.lap - 1));
		FontUtil.drawText(g, table, idx, (width - FontUtil.textWidth(table, idx)) / 2, y, 0, 0);
	}

	/**
	 * Pads lapPoints to four digits by writing zeros before it. For example, 42 writes 0, 0 and
	 * then 42 at idx+2, giving four characters. Any value below 10, including a negative one,
	 * takes the first branch. Values of 1000 and above are written from idx with no padding.
	 */
	private void drawLapPoints(Graphics g, int x, int y, int width) {
		byte[] table = Assets.getData(0);
		int idx = FontUtil.readShort(table, 4238);

		// pad the value with leading zeros to four digits
		if (lapPoints < 10) {
			FontUtil.writeNumber(0, table, idx + 0);
			FontUtil.writeNumber(0, table, idx + 1);
			FontUtil.writeNumber(0, table, idx + 2);
			FontUtil.writeNumber(lapPoints, table, idx + 3);
		} else if (lapPoints < 100 && lapPoints >= 10) {
			FontUtil.writeNumber(0, table, idx + 0);
			FontUtil.writeNumber(0, table, idx + 1);
			FontUtil.writeNumber(lapPoints, table, idx + 2);
		} else if (lapPoints < 1000 && lapPoints >= 100) {
			FontUtil.writeNumber(0, table, idx + 0);
			FontUtil.writeNumber(lapPoints, table, idx + 1);
		} else {
			FontUtil.writeNumber(lapPoints, table, idx);
		}

		FontUtil.drawText(g, table, idx, (width - FontUtil.textWidth(table, idx)) / 2, y, 0, 0);
	}

	public void onShow() {
	}

    // Tests a segment against a chain of edges; bit 0x80 in an edge's result continues the chain.
    public static int sideFlags(int[] points, int[] edges) {
        // Each edge takes six ints: the two endpoints, the flags used when a point falls on the
        // negative side, and the flags used when it falls on the non-negative side. Both segment
        // endpoints are classified by the sign of a cross product taken relative to the edge's
        // second endpoint. For edge (0,0)-(10,0), point (5,3) gives -30 and selects edges[i+4],
        // while (5,-3) gives 30 and selects edges[i+5]. The caller must end the chain with an edge
        // whose values lack 0x80, or indexing runs past the array.
        int flags = 0;
        int x0 = points[0];
        int y0 = points[1];
        int x1 = points[2];
        int y1 = points[3];

        int i = 0;
        do {
            int ex0 = edges[i];
            int ey0 = edges[i + 1];
            int ex1 = edges[i + 2];
            int ey1 = edges[i + 3];
            int segFlags = edges[i + 4];
            int segMask = edges[i + 5];

            int edx = ex0 - ex1;
            int edy = ey0 - ey1;
            flags |= (edx * (y0 - ey1) - (x0 - ex1) * edy >= 0) ? segMask : segFlags;
            flags |= (edx * (y1 - ey1) - (x1 - ex1) * edy >= 0) ? segMask : segFlags;

            // Flags from earlier edges stay in the result because they are ORed in. Only the 0x80
            // continuation bit is cleared before the next edge is tested.
            if ((flags & 0x80) == 0) {
                return flags;
            }
            i += 6;
            flags &= ~0x80;
        } while (true);
    }

    /**
     * Works on 16-step headings. updatePlayer calls it only when the wrapped difference between
     * the current and target heading is 1 to 7, and delta is that same value. Deltas 1 to 3 return
     * the target, 4 keeps the current heading, and 5 to 7 return the target plus 8. For example,
     * current 3 and target 0 give 0, while current 6 and target 0 give 8.
     */
    private int nextDirection(int currentDir, int targetDir) {
        int delta = FontUtil.wrap(currentDir - targetDir, 16);
        boolean small = (delta / 4) % 2 == 0;
        int result;

        if (delta % 8 == 4) {
            result = currentDir;
        } else {
            if (small) {
                result = ((delta / 4) * 4 + targetDir) % 16;
            } else {
                result = (((delta / 4 + 1) % 4) * 4 + targetDir) % 16;
            }
        }

        return result;
    }

    /**
     * Only changes screenMode and asks GameScreen to tick. gameState is left unchanged.
     */
    public void pauseGame()
    {
        screenMode = menuExit;
        GameScreen.tick();
    }

	public void paint(Graphics g) {
		// Draws the 24-pixel HUD band with its two red lines, fills the play area below it, and
		// clips to that area so the camera's drawing cannot cover the band. The clip is then
		// restored to the full screen for the overlays.
		if ((gameState & stateActiveFlag) != 0) {
			g.setColor(0);
			g.fillRect(0, 0, Camera.width, 24);
			g.setColor(0xFE0501);
			g.drawLine(0, 11, Camera.width, 11);
			g.drawLine(0, 23, Camera.width, 23);
			g.setColor(0x9A3A31);
			g.fillRect(0, 24, Camera.width, Camera.height);
			FontUtil.setClip(g, 0, 24, Camera.width, Camera.height);

			Stage.camera.paint(g);
			FontUtil.setClip(g, 0, 0, Camera.width, Camera.height);

			// In races, followPlayer draws a marker over the player. Timed mode has no rivals, so
			// no marker is drawn.
			if (Stage.level < 15) {
				followPlayer(g);
			}

			// The panel drawn here uses the same ids as the pause-menu panel's first argument. It
			// is hidden while paused so the menu panels can be drawn instead.
			if (gameState != statePaused) {
				GameScreen.onEvent(78, 77);
				GameScreen.drawPanel(g, 78, 77, false, 2);
			}

			// Font 1 and the green colour are set before drawHud, which switches to font 2 itself
			// and restores the saved font afterwards.
			FontUtil.setFont(1);
			g.setColor(0x00FF00);
			drawHud(g);
		}

		if (gameState == stateResults) {
			FontUtil.setFont(0);
			GameScreen.drawBackground(g);
			GameScreen.drawMessage(g, 75, true);
		}

		// levelPhase 0 to 3 are the countdown, 4 is the running race, and 5 is set at results.
		// Phases 0 and 1 both pick string 83 because of Math.max(1, levelPhase); phase 2 reads the
		// short at 4110 + 2 * 84. The text is centred on screen.
		switch (levelPhase) {
			case 0:
			case 1:
			case 2:
			case 3:
				// An open pause or confirm menu hides the countdown text so the two do not
				// overlap.
				if (screenMode == menuConfirm || screenMode == menuPause) {
					break;
				}

				byte[] table = Assets.getData(0);
				FontUtil.setFont(0);

				int idx = FontUtil.readShort(table, 4110 + 2 * (83 + Math.max(1, levelPhase) - 1));
				FontUtil.drawText(g, table, idx,
						(Camera.width - FontUtil.textWidth(table, idx)) >> 1,
						(Camera.height - FontUtil.fontHeight(0)) >> 1,
						0, 0);
				break;

			// From phase 4 on, the direction arrow positioned by placeArrow in updatePlayer is
			// drawn, but only in race levels.
			case 4:
				if (Stage.level < 15) {
					arrowSprite.paint(g);
				}
				break;

			default:
				break;
		}

		// Both menus draw a message, and a panel whose ids are first passed to GameScreen.onEvent.
		if (gameState == statePaused) {
			switch (screenMode) {
				case menuPause:
					GameScreen.drawMessage(g, 77, false);
					GameScreen.onEvent(78, 79);
					GameScreen.drawPanel(g, 78, 79, true, 2);
					break;

				case menuConfirm:
					GameScreen.drawMessage(g, 78, false);
					GameScreen.onEvent(56, 57);
					GameScreen.drawPanel(g, 56, 57, true, 2);
					break;

				default:
					break;
			}
		}
	}

	public void paintSprite(Graphics g, FrameSprite sprite) {
	}

	public boolean update() {
		// States 194 and 195 give stateRaceMask (192) under this mask, so this branch runs for both;
		// the paused state 69 keeps only the active flag, so a paused race stands still.
		if ((gameState & stateRaceMask) == stateRaceMask) {
			// pauseStart is non-zero here only after setPaused(false) has turned it into a
			// duration. Adding it to startTime removes the paused time from the clock. For
			// example, a 5000 ms pause moves startTime 5000 ms later.
			Stage.resolveCollisions();
			if (pauseStart != 0L) {
				Stage.startTime += pauseStart;
				pauseStart = 0L;
			}

			// Below level 15 the clock counts elapsed time upwards. Otherwise it counts down from
			// a fixed 120000 ms, which is two minutes, and can go negative. drawClock clamps
			// negative values to zero.
			if (Stage.level < 15) {
				remainingTime = (int) (Assets.nowMillis - Stage.startTime);
			} else {
				remainingTime = (int) (120000L - (Assets.nowMillis - Stage.startTime));
			}

			// Sort keys are refreshed for all three actors, even in timed mode where only the
			// player races.
			for (int i = 0; i <= 2; i++) {
				Actor a = Stage.actors[i];
				Stage.updateSortKey(a);
			}

			// The camera is updated before the actors move, and followActor repositions it again
			// at the end of updateActors.
			Stage.camera.update();
			updateActors();

			if (Stage.level < 15 && !Stage.actors[0].finished) {
				Actor a1 = Stage.actors[0];
				Actor a2 = Stage.actors[1];
				Actor a3 = Stage.actors[2];

				a1.updateProgress();
				a2.updateProgress();
				a3.updateProgress();

				// After the reset, place counts how many of the other two racers are ahead. Index
				// pairs (0,1), (0,2) and (1,2) are each compared once and the racer behind is
				// bumped. On equal progress the lower index is the one bumped, so it ranks behind.
				a1.place = 0;
				a2.place = 0;
				a3.place = 0;

				// rank the three racers by progress
				for (int i = 0; i < 3; i++) {
					Actor a = Stage.actors[i / 2];
					Actor b = Stage.actors[i + 1 - i / 2];
					if (a.progress > b.progress) {
						b.place++;
					} else {
						a.place++;
					}
				}
			}
		} else if (gameState == stateInit) {
			// startLevel loads the images, the track, the checkpoints and the start positions. It
			// runs only once, because gameState leaves stateInit a few lines below.
			startLevel(Stage.level);

			byte[] table = Assets.getData(0);
			for (int i = 0; i < 6; i++) {
				table[FontUtil.readShort(table, 4236) + i] = 32;
			}

			// In timed mode the rivals get fixed trick points of 1000 and 800. The results ranking
			// compares the player's points against these.
			if (Stage.level < 15) {
				Stage.actors[0].racePoints = 0;
				Stage.actors[1].racePoints = 0;
				Stage.actors[2].racePoints = 0;
			} else {
				Stage.actors[1].trickPoints = 1000;
				Stage.actors[2].trickPoints = 800;
			}


			gameState = stateCountdown;
		} else if (gameState == stateCountdown) {
			// Phase 3 is reached about three seconds after phase 0. The race clock starts here, so
			// countdown time is never counted.
			if (levelPhase >= 3) {
				gameState = stateRacing;
				Stage.startTime = Assets.nowMillis;
				pauseStart = 0L;
			}
		} else if (gameState == stateResults) {
			// Phase 5 falls into the default branch of the phase switch below, so the countdown
			// stops advancing.
			levelPhase = 5;

			if (Stage.level < 15) {
				// Places 0, 1 and 2 earn 100, 50 and 25 race points, added to each racer's total.
				for (int i = 0; i < 3; i++) {
					switch (Stage.actors[i].place) {
						case 0:
							Stage.actors[i].racePoints += 100;
							break;
						case 1:
							Stage.actors[i].racePoints += 50;
							break;
						case 2:
							Stage.actors[i].racePoints += 25;
							break;
						default:
							break;
					}
				}
			}

			// Places are now recomputed from accumulated points rather than from race progress.
			Stage.actors[0].place = 0;
			Stage.actors[1].place = 0;
			Stage.actors[2].place = 0;

			if (Stage.level < 15) {
				// The pairs (0,1), (1,2) and (2,0) cover every pair once. On equal scores only the
				// (2,0) pair bumps its first member, so the higher index ranks behind. Ranks
				// therefore always come out as 0, 1 and 2 with no duplicates, which the
				// Stage.finishOrder fill below relies on.
				for (int i = 0; i <= 2; i++) {
					int next = (i + 1) % 3;
					Actor a = Stage.actors[i];
					Actor b = Stage.actors[next];
					if (a.racePoints <= b.racePoints && (a.racePoints != b.racePoints || i >= next)) {
						a.place++;
					} else {
						b.place++;
					}
				}
			} else {
				// Same pairing and tie rule as above, applied to trickPoints.
				for (int i = 0; i <= 2; i++) {
					int next = (i + 1) % 3;
					Actor a = Stage.actors[i];
					Actor b = Stage.actors[next];
					if (a.trickPoints <= b.trickPoints && (a.trickPoints != b.trickPoints || i >= next)) {
						a.place++;
					} else {
						b.place++;
					}
				}
			}

			// Stage.finishOrder is indexed by rank, so Stage.finishOrder[0] is the winner.
			for (int i = 0; i < 3; i++) {
				Stage.finishOrder[Stage.actors[i].place] = Stage.actors[i];
			}

			// The level data is released before the next view is installed, and this scene's
			// fields are not used again.
			unloadLevel();
			MXUnleashed.canvas.setView(new GameScreen(false));
		}

		// Phase -1, set by init, starts a one-second timer. Each phase from 0 to 3 then advances
		// after one second and restarts the timer. Phase 4 and above stay where they are.
		switch (levelPhase) {
			case -1:
				phaseDeadline = Assets.nowMillis + 1000L;
				levelPhase = 0;
				break;

			case 0:
			case 1:
			case 2:
			case 3:
				if (phaseDeadline < Assets.nowMillis) {
					levelPhase++;
					phaseDeadline = Assets.nowMillis + 1000L;
					if (levelPhase >= 3) {
						gameOverFlag = true;
					}
				}
				break;

			default:
				break;
		}

		// Runs on every update whatever the state, so lap completion and boost counts are checked
		// each frame.
		updateLapStatus();
		return true;
	}

	public void drawHud(Graphics g) {
		// The caller's font is saved and restored at the end, so the font 2 used here does not
		// leak to later drawing.
		int savedFont = FontUtil.getFont();
		FontUtil.setFont(2);

		if (Stage.soundEnabled && Stage.trickLanded) {
			// The tone rises 50 Hz per step with the player's last input and with toneStep.
			// toneStep stops Stage.trickLanded after three ticks past 2.
			Stage.playTone(1000 + (Stage.actors[0].lastInput + toneStep) * 50, 300);
			if (toneStep > 2) {
				Stage.trickLanded = false;
			} else {
				toneStep++;
			}
		}

		// Level 15 and above is the timed mode with a single racer. It shows points and the
		// two-minute countdown instead of rank, laps and speed.
		if (Stage.level >= 15) {
			// resetRound sets lifeCounter to 3 and updateLapStatus sets it to 0. After the first
			// completed lap, warningShown is therefore set on every frame.
			if (lifeCounter < 3) {
				warningShown = true;
			}

			// For the first 1.5 s of the 3 s window set in updateLapStatus the lap title is
			// shown, and for the remaining 1.5 s the points gained on the last lap.
			if (lapMessageEnd - 1500L > Assets.nowMillis) {
				drawLapTitle(g, labelX, labelY, labelWidth);
			} else if (lapMessageEnd > Assets.nowMillis) {
				drawLapPoints(g, labelX, labelY, labelWidth);
			}

			drawPoints(g, Stage.actors[0].trickPoints, scoreBoxY, scoreBoxWidth);
			scoreFlag = false;
			drawClock(g, remainingTime, trialTimerX, trialTimerY);
		} else {
			// place 0 is the leader, so adding 1 shows ranks 1 to 3.
			drawRank(g, Stage.actors[0].place + 1, rankX, rankY);
			drawLaps(g, Stage.actors[0].laps, lapsX, lapsY);
			// A negative speed is shown as 0.
			drawSpeed(g, Math.max(0, Stage.actors[0].speed), speedX, speedY, speedWidth);
			drawClock(g, remainingTime, timerX, timerY);
			scoreFlag = false;
			drawPoints(g, Stage.actors[0].trickPoints, scoreBoxY, scoreBoxWidth);
		}

		// Timed mode reads levelsB and races read levelsA. updateLapStatus keeps element 2 of the
		// matching array equal to the player's boostsLeft.
		drawBoostBlocks(g, (Stage.level >= 15) ? GameScreen.levelsB : GameScreen.levelsA);
		FontUtil.setFont(savedFont);

		if (Stage.level < 15) {
			// Once both rivals have more than two laps a 30 s timer starts. When it runs out, and
			// unless the pause menu is open, the race is forced to finish.
			if (!finishTimerOn && Stage.actors[1].laps > 2 && Stage.actors[2].laps > 2) {
				finishTimerOn = true;
				finishTimerStart = Assets.nowMillis;
			} else if (finishTimerStart + 30000L < Assets.nowMillis && finishTimerOn && screenMode != menuPause) {
				gameState = stateFinishing;
				finishTimerOn = false;
			}
		}
	}

	private void drawLaps(Graphics g, int laps, int x, int y) {
		byte[] table = Assets.getData(0);
		// The lap digit is capped at 2. For example, 5 laps show as the digit 2, written as one
		// character after the label plus 3 pixels.
		laps = Math.min(laps, 2);

		FontUtil.drawText(g, table, lapLabelOffset, x, y, 0, 0);

		int textWidth = FontUtil.textWidth(table, lapLabelOffset);
		table[lapDigitOffset] = (byte) (0x30 + laps % 10);

		FontUtil.drawText(g, table, lapDigitOffset, x + textWidth + 3, y, 0, 0);
	}

	private void drawRank(Graphics g, int rank, int x, int y) {
		byte[] table = Assets.getData(0);
		// The rank is written two bytes into the text, so the first two bytes of the stored text
		// are kept.
		FontUtil.writeNumber(rank, table, rankTextOffset + 2);
		FontUtil.drawText(g, table, rankTextOffset, x, y, 0, 0);
	}

	private void drawPoints(Graphics g, int points, int y, int width) {
		byte[] table = Assets.getData(0);
		// writeNumber returns how many digits it wrote, and the byte after them is set to 0 to end
		// the text.
		int length = FontUtil.writeNumber(points, table, scoreTextOffset);
		table[scoreTextOffset + length] = 0;
		int textWidth = FontUtil.textWidth(table, scoreTextOffset);

		// Race mode right-aligns against the screen edge. For example, width 42 and a 24-pixel
		// text on a 176-pixel screen draw at x 176 - 33 = 143. Timed mode centres the text within
		// width, measured from 0.
		if (Stage.level < 15) {
			FontUtil.drawText(g, table, scoreTextOffset, Camera.width - (width + textWidth) / 2, y, 0, 0);
		} else {
			FontUtil.drawText(g, table, scoreTextOffset, (width - textWidth) / 2, y, 0, 0);
		}
	}

	private void drawSpeed(Graphics g, int speed, int x, int y, int width) {
		byte[] table = Assets.getData(0);
		int start = FontUtil.readShort(table, 4250);
		// The speed digits are written first, and the next four bytes and a 0 terminator follow
		// them, so the text length changes with the digit count.
		int idx = start + FontUtil.writeNumber(speed, table, start);
		table[idx + 0] = 0x20;
		table[idx + 1] = 0x6D;
		table[idx + 2] = 0x70;
		table[idx + 3] = 0x68;
		table[idx + 4] = 0;

		FontUtil.drawText(g, table, start, (width - FontUtil.textWidth(table, start)) / 2, y, 0, 0);
	}

	/**
	 * For example, 83456 ms gives remainder 23456, minute 1, seconds 23 and hundredths 45. Only
	 * one minute digit is written, so 10 minutes or more show just the last digit.
	 */
	private void drawClock(Graphics g, int milliseconds, int x, int y) {
		if (milliseconds < 0) {
			milliseconds = 0;
		}

		int remainder = milliseconds % 60000;
		int minutes = (milliseconds / 60000) % 60;
		int seconds = remainder / 1000;
		int hundredths = (remainder % 1000) / 10;

		byte[] table = Assets.getData(0);
		table[timerTextOffset] = (byte) (0x30 + minutes % 10);
		table[timerSecondsOffset] = (byte) (0x30 + seconds / 10);
		table[timerSecondsOffset + 1] = (byte) (0x30 + seconds % 10);
		table[timerHundredthsOffset] = (byte) (0x30 + hundredths / 10);
		table[timerHundredthsOffset + 1] = (byte) (0x30 + hundredths % 10);

		FontUtil.drawText(g, table, timerTextOffset, x, y, 0, 0);
	}

	/**
	 * World coordinates become screen coordinates by subtracting the camera offset. Three filled
	 * rectangles, 7, 5 and 3 pixels wide from top to bottom, form a marker between 24 and 18
	 * pixels above the player's centre.
	 */
	private void followPlayer(Graphics g) {
		Actor player = Stage.actors[0];
		int cx = player.getCenterX();
		int cy = player.getCenterY();
		int screenX = cx - Camera.offsetX;
		int screenY = cy - Camera.offsetY;

		g.setColor(0xBE);
		g.fillRect(screenX, screenY - 20, 3, 3);
		g.fillRect(screenX - 1, screenY - 22, 5, 3);
		g.fillRect(screenX - 2, screenY - 24, 7, 3);
	}

	public void onKey(int keyMask, boolean pressed) {
		// Input is ignored while the level loads and while the race is finishing.
		if (gameState == stateInit || gameState == stateFinishing) {
			return;
		}

		if (pressed) {
			switch (keyMask) {
				case 512:
				case 65536:
					Actor player = Stage.actors[0];
					// While input is locked, this key records direction 4 instead of using a
					// boost. history keeps only the first six entries, historyIndex keeps counting
					// past them, and a direction equal to the last input is not added.
					if (player.inputLocked) {
						int dir = 4;
						player.inputDir = dir;
						if (player.inputDir != player.lastInput) {
							if (player.historyIndex <= 5) {
								player.history[player.historyIndex] = dir;
							}
							player.historyIndex++;
						}
						player.lastInput = dir;
						break;
					}
					player.useBoost();
					break;

				case 2097152:
					if (screenMode == menuHidden) {
						MXUnleashed.instance.setPaused(true);
					} else if (screenMode == menuPause) {
						MXUnleashed.instance.setPaused(false);
					} else if (screenMode == menuConfirm) {
						screenMode = menuPause;
						MXUnleashed.instance.setPaused(false);
					}
					break;

				// From normal play this key opens the confirm menu directly and saves the state
				// and the pause time. From the pause menu it moves to confirm. From confirm it
				// ends the race, and the next update ranks the racers and leaves the scene.
				case 4194304:
					if (screenMode == menuHidden) {
						savedState = gameState;
						gameState = statePaused;
						screenMode = menuConfirm;
						pauseStart = Assets.nowMillis;
						MXUnleashed.instance.setPaused(true);
					} else if (screenMode == menuPause) {
						screenMode = menuConfirm;
					} else if (screenMode == menuConfirm) {
						MXUnleashed.instance.setPaused(false);
						Stage.running = true;
						savedState = gameState;
						gameState = stateResults;
						screenMode = menuExit;
					}
					break;

				default:
					break;
			}
		}
	}

	public void onDirection(int x, int y) {
		if (gameState == stateInit || gameState == stateFinishing) {
			return;
		}

		// Only the sign of x is kept. The value is used by updatePlayer on later frames, not
		// immediately.
		pendingInput = -FontUtil.sign(x);
		Actor player = Stage.actors[0];

		// Vertical input while not locked sets the brake: up (negative y) gives setBrake(0), and
		// down gives setBrake at five below top speed.
		if (y != 0 && !player.inputLocked) {
			if (-FontUtil.sign(y) > 0) {
				player.setBrake(0);
			} else {
				player.setBrake(player.getTopSpeed() - 5);
			}
		} else if (player.inputLocked && player.speed > 15 && (x != 0 || y != 0)) {
			int dir = -1;
			switch (x) {
				case -1:
					if (y == 0) {
						dir = 2;
					}
					break;

				case 0:
					switch (y) {
						case -1:
							dir = 5;
							break;

						case 1:
							dir = 1;
							break;

						default:
							break;
					}
					break;

				case 1:
					if (y == 0) {
						dir = 3;
					}
					break;

				default:
					break;
			}

			if (dir != -1) {
				Stage.actors[0].inputDir = dir;
				if (Stage.actors[0].inputDir != Stage.actors[0].lastInput) {
					if (Stage.actors[0].historyIndex <= 5) {
						Stage.actors[0].history[Stage.actors[0].historyIndex] = dir;
					}
					Stage.actors[0].historyIndex++;
				}
				Stage.actors[0].lastInput = dir;
			}
		}
	}

	/**
	 * Calls setInputMode twice with the second argument true and then false.
	 */
	public void onHide() {
		MXUnleashed.instance.setInputMode(true, true);
		MXUnleashed.instance.setInputMode(true, false);
	}

	public void setPaused(boolean paused) {
		if (paused) {
			// A second pause request is ignored, so savedState is never overwritten with
			// statePaused itself.
			if (gameState != statePaused) {
				savedState = gameState;
				gameState = statePaused;
				screenMode = menuPause;
				pauseStart = Assets.nowMillis;
			}
		} else {
			// Restores whatever state was saved by the last pause, including a state saved by the
			// quit path in onKey.
			gameState = savedState;
			screenMode = menuHidden;
			// From here on pauseStart holds the paused duration rather than a timestamp. update adds
			// it to Stage.startTime.
			pauseStart = Assets.nowMillis - pauseStart;
		}
	}

	public void releaseMemory() {
		pendingInput = 0;
		System.gc();
		MXUnleashed.instance.setInputMode(false, true);
	}

	/**
	 * levelPhase -1 makes the first update start the countdown timer. remainingTime starts at 0
	 * for races and 120000 for the two-minute trial.
	 */
	private void init() {
		gameWorld = new Stage();
		gameState = stateInit;
		levelPhase = -1;
		screenMode = menuHidden;
		pendingInput = 0;
		remainingTime = (Stage.level < 15) ? 0 : 120000;
		cameraHalfWidth = Camera.width * 0 / 100 / 2;
		cameraHalfHeight = Camera.height * 0 / 100 / 2;
		resetRound();
	}

	public void resetRound() {
		lapMessageEnd = Assets.nowMillis - 1L;
		Stage.actors[0].lapDone = false;
		warningShown = false;
		levelDone = false;
		lifeCounter = 3;
		pointsAtLastLap = 0;
		blinkPhase = false;
		// Starting shownBoosts equal to the displayed count means no blink happens until the count
		// drops.
		shownBoosts = (Stage.level >= 15) ? GameScreen.levelsB[2] : GameScreen.levelsA[2];
	}

	private void loadLevel(int mapLevel, int waypointsLevel, int objectsLevel) {
		// The resource begins with three count bytes (maps, waypoint lists, object lists),
		// followed by one short offset per entry. table[7076 + level] gives the entry number
		// within each group, and the same level is passed for all three groups.
		try {
			Stage.trackObjectCount = 0;
			InputStream res = getClass().getResourceAsStream("/t.bin");
			DataInputStream resIn = new DataInputStream(res);

			if (res == null) {
				return;
			}

			byte mapCount = resIn.readByte();
			byte waypointListCount = resIn.readByte();
			int entryCount = mapCount + waypointListCount + resIn.readByte();
			short mapOffset = -1;
			int mapLength = -1;
			int waypointsLength = -1;
			byte[] table = Assets.getData(0);

			for (int i = 0; i < entryCount; i++) {
				short pos = resIn.readShort();
				// mapLength is the offset of the waypoint entry minus the map's offset, and
				// waypointsLength is the offset of the object entry minus the waypoint offset.
				// Both rely on the map entry coming before them in the loop.
				if (i == table[7076 + mapLevel]) {
					mapOffset = pos;
				} else if (i == mapCount + table[7076 + waypointsLevel]) {
					mapLength = pos - mapOffset;
				} else if (i == mapCount + waypointListCount + table[7076 + objectsLevel]) {
					waypointsLength = pos - mapLength - mapOffset;
				}
			}

			// The offset is skipped from the position after the offset table, so the stored
			// offsets count from there.
			resIn.skipBytes(mapOffset);

			byte[] buffer = new byte[2];
			if (resIn != null) {
				resIn.read(buffer);
			}

			byte mapW = buffer[0];
			byte mapH = buffer[1];
			byte[] mapBytes = new byte[mapW * mapH];

			// Each tile index is packed in 5 bits, so tiles take values 0 to 31.
			FontUtil.readBits(resIn, mapBytes, mapW * mapH, 5);

			Image[] image = new Image[1];
			image[0] = GameScreen.images[23];

			// Tiles are 32 by 32 pixels from images[23], which loadImages loads from "/B.png".
			Stage.tileLayer = new TileLayer(mapW, mapH, image, 32, 32);

			for (int y = 0; y < mapH; y++) {
				for (int x = 0; x < mapW; x++) {
					Stage.tileLayer.setTile(x, y, mapBytes[y * mapW + x]);
				}
			}

			// Skips the rest of the map block after the two size bytes and the packed tiles. For
			// example, a 20 by 15 map has 300 tiles, or 1500 bits, which is 188 bytes, so
			// mapLength - 190 bytes are skipped.
			resIn.skipBytes(mapLength - 2 - (5 * (mapW * mapH) + 7) / 8);

			byte[] countBuffer = new byte[1];
			if (resIn != null) {
				resIn.read(countBuffer);
			}

			// The count byte gives points, and each point is an x,y pair. Values are packed at 12
			// bits, so 3*coordCount/2 bytes are consumed, as the skip below assumes.
			int coordCount = 2 * countBuffer[0];

			Stage.waypoints = new int[coordCount];
			// The first three points are start positions, so a count byte of 10 gives coordCount
			// 20 and 7 checkpoints.
			Stage.checkpoints = new FrameSprite[(coordCount - 6) / 2];
			FontUtil.readBits(resIn, Stage.waypoints, coordCount, 12);

			// Stored coordinates are halved here, so every later use of waypoints works on the
			// halved values.
			for (int i = 0; i < coordCount; i += 2) {
				Stage.waypoints[i] = Stage.waypoints[i] / 2;
				Stage.waypoints[i + 1] = Stage.waypoints[i + 1] / 2;
			}

			// the first three waypoints are start positions; the rest become checkpoints
			for (int i = 6; i < coordCount; i += 2) {
				int prevIndex = (FontUtil.wrap(i - 8, coordCount - 6) + 6) % coordCount;
				// For the last point, (i + 2) % coordCount is 0 and Math.max lifts it to 6, so the
				// last checkpoint's next point is the first checkpoint.
				int nextIndex = Math.max(6, (i + 2) % coordCount);

				int dx = Stage.waypoints[prevIndex] - Stage.waypoints[i];
				int dy = Stage.waypoints[prevIndex + 1] - Stage.waypoints[i + 1];
				int dx2 = Stage.waypoints[nextIndex] - Stage.waypoints[i];
				int dy2 = Stage.waypoints[nextIndex + 1] - Stage.waypoints[i + 1];

				int prevAngle = Actor.angle(dx, dy);
				// This bisects the turn between the incoming and outgoing directions in 16-step
				// heading units. The result goes into the low 4 bits of kind, and bit 128
				// marks the sprite as a checkpoint.
				int avgAngle = (prevAngle + FontUtil.wrap(Actor.angle(dx2, dy2) - prevAngle, 16) / 2) % 16;

				// Each checkpoint box is 128 pixels square and centred on its waypoint.
				int half = 2 * 32;
				int size = 2 * half;
				FrameSprite box = new FrameSprite(this, size, size);
				box.x = Stage.waypoints[i] - half;
				box.y = Stage.waypoints[i + 1] - half;
				Stage.setSortKey(box, box.x, 0);

				box.kind = 128 + avgAngle;
				Stage.camera.add(box);
				Stage.checkpoints[(i - 6) / 2] = box;
			}

			// The waypoint block used 1 count byte plus 3 * coordCount / 2 packed bytes. For
			// example, coordCount 20 consumes 31 bytes, and the rest of the block is skipped.
			resIn.skipBytes(waypointsLength - 1 - 3 * coordCount / 2);

			byte[] objectCountBuffer = new byte[1];
			if (resIn != null) {
				resIn.read(objectCountBuffer);
			}

			short objectCount = objectCountBuffer[0];
			int[] params = new int[3 * objectCount];
			byte[] typeBuffer = new byte[1];
			short[] coordBuffer = new short[2];

			// Each object is an 8-bit type and two 12-bit coordinates, stored as a triplet in
			// params with the type reduced by 1.
			for (int i = 0; i < objectCount; i++) {
				FontUtil.readBits(resIn, typeBuffer, 1, 8);
				FontUtil.readBits(resIn, coordBuffer, 2, 12);

				int base = i * 3;
				params[base] = typeBuffer[0] - 1;
				params[base + 1] = coordBuffer[0];
				params[base + 2] = coordBuffer[1];
			}

			gameWorld.loadObjects(params, mapW, mapH, true, true);
			System.gc();

			res.close();

			// The camera is resized only after all layers and sprites have been added.
			Stage.camera.resize(Camera.width, Camera.height);
			return;
		} catch (IOException ex) {
		}
	}

	private void loadImages() {
		GameScreen.loadImage(23, "/B.png");

		System.gc();

		// The condition keeps only i = 1, 3 and 9, so "/O1.png", "/O3.png" and "/O9.png" go into
		// slots 25, 27 and 33.
		for (int i = 1; i <= 11; i++) {
			if ((i < 4 || i > 8) && i != 10 && i != 11 && i != 2) {
				GameScreen.loadImage(25 + i - 1, new StringBuffer().append("/O")
						.append(i).append(".png").toString());
			}
		}

		GameScreen.loadImage(37, "/H0.png");
	}

	private void startLevel(int id) {
		loadImages();

		// Stage.running is false during the countdown. onKey's quit path sets it true, and
		// updatePlayer clears it when the race ends.
		Stage.running = false;

		GameScreen.images[37].getHeight();
		arrowSprite = new FrameSprite(new Image[]{GameScreen.images[37]}, 6282);

		// A new camera replaces any earlier one. unloadLevel clears and drops it at the end of the
		// race.
		Stage.camera = new Camera(200);

		loadLevel(id, id, id);

		Stage.camera.add(Stage.tileLayer);
		Actor player = Stage.actors[0];
		Box playerBox = player.sprite;

		// The player starts centred on the first start point and faces from the first checkpoint
		// towards the second. This needs at least two checkpoints, that is waypoint indices 6 to
		// 9.
		int startX = Stage.waypoints[0] - playerBox.width / 2;
		playerBox.setPosition(startX, Stage.waypoints[1] - playerBox.height / 2);
		player.setPlayer(true);
		player.advanceCheckpoint();
		player.resetPose();
		player.setAngle(Actor.angle(Stage.waypoints[8] - Stage.waypoints[6], Stage.waypoints[9] - Stage.waypoints[7]));

		player.sprite.setFrame(player.getAngle());
		player.setControlled(true);
		Stage.updateSortKey(player);
		Stage.camera.add(playerBox);

		if (Stage.level < 15) {
			// Rivals start centred on the second and third start points and copy the player's
			// heading.
			for (int j = 0; j < 2; j++) {
				Actor rival = Stage.actors[1 + j];
				FrameSprite box = rival.sprite;

				int boxX = Stage.waypoints[2 * j + 2] - box.width / 2;
				box.setPosition(boxX, Stage.waypoints[2 * j + 3] - box.height / 2);
				rival.setPlayer(false);
				rival.advanceCheckpoint();
				rival.setAngle(player.getHeading());
				box.setFrame(player.getHeading());
				Stage.updateSortKey(rival);
				Stage.camera.add(box);
			}
		}

		Stage.camera.update();

		// followActor is called once here so the camera is placed on the player before the first
		// frame is painted.
		cameraTarget = Stage.actors[0];
		followActor(cameraTarget);
	}

	// Places the edge arrow that points from the player towards the next waypoint.
	private void placeArrow(int px, int py, int cx, int cy) {
		int w = arrowSprite.width;

		// The camera follow offset is added to the player position. The offset is always zero
		// while cameraHalfWidth and cameraHalfHeight are 0.
		px += cameraOffsetX;
		py += cameraOffsetY;

		int offX = Camera.offsetX;
		int offY = Camera.offsetY;

		// Straight vertical and horizontal cases are handled first, because the general case
		// divides by cx - px and by cy - py.
		if (cx == px) {
			if (cy > py) {
				arrowSprite.setPosition(px - offX, 0);
				arrowSprite.setFrame(sideTop);
			} else {
				arrowSprite.setPosition(px - offX, Camera.height - w);
				arrowSprite.setFrame(sideBottom);
			}
			return;
		}

		if (cy == py) {
			if (cx > px) {
				arrowSprite.setPosition(Camera.width - w, py - offY);
				arrowSprite.setFrame(sideRight);
			} else {
				arrowSprite.setPosition(0, py - offY);
				arrowSprite.setFrame(sideLeft);
			}
			return;
		}

		// interceptY is where the line from player to target crosses world x = 0. For example,
		// player (100,100) and target (200,150) give 100 - 50 * 100 / 100 = 50. Integer division
		// truncates each step.
		int interceptY = py - (cy - py) * px / (cx - px);
		int borderY;

		if (px > cx) {
			// The line's y at the left screen edge, converted to screen coordinates. If it falls
			// on the visible edge the arrow goes there; otherwise it goes on the top or bottom
			// edge, depending on whether the target lies above or below.
			borderY = (cy - py) * (offX + 0) / (cx - px) + interceptY - offY;

			if (borderY < Camera.height - w / 2 && borderY >= 0) {
				arrowSprite.setPosition(0, borderY);
				arrowSprite.setFrame(sideLeft);
			} else if (py > cy) {
				// Solves the line for the world x where it meets the top of the screen, then
				// subtracts offX to get a screen x. The bottom case is also clamped to the screen
				// width.
				int x = (interceptY - offY) * (px - cx) / (cy - py);
				arrowSprite.setPosition(x - offX, 0);
				arrowSprite.setFrame(sideTop);
			} else {
				int limitX = Math.max(0, Math.min((interceptY - Camera.height - w - offY) * (px - cx) / (cy - py) - offX, Camera.width - w));
				arrowSprite.setPosition(limitX, Camera.height - w);
				arrowSprite.setFrame(sideBottom);
			}
		} else {
			// Same as the left case but at the right edge, using the world x where the arrow's
			// left side sits when placed there.
			borderY = (cy - py) * (offX + Camera.width - w) / (cx - px) + interceptY - offY;

			if (borderY < Camera.height - w / 2 && borderY >= 0) {
				arrowSprite.setPosition(Camera.width - w, borderY);
				arrowSprite.setFrame(sideRight);
			} else if (py > cy) {
				int x = (interceptY - offY) * (px - cx) / (cy - py);
				arrowSprite.setPosition(x - offX, 0);
				arrowSprite.setFrame(sideTop);
			} else {
				int limitX = Math.max(0, Math.min((interceptY - Camera.height - w - offY) * (px - cx) / (cy - py) - offX, Camera.width - w));
				arrowSprite.setPosition(limitX, Camera.height - w);
				arrowSprite.setFrame(sideBottom);
			}
		}
	}

	private void unloadLevel() {
		if (Stage.camera != null) {
			Stage.camera.clear();
			Stage.camera = null;
		}

		// The first 150 track object slots are cleared, and trackObjectCount is reset to match.
		for (int i = 0; i < 150; i++) {
			Stage.trackObjects[i] = null;
		}

		Stage.trackObjectCount = 0;
		Stage.tileLayer = null;

		// Dropping the track image makes the next startLevel load it again.
		GameScreen.images[23] = null;
		System.gc();
	}

	private void followActor(Actor target) {
		int tx = target.velocityX;
		int ty = target.velocityY;
		// The camera offset moves 4 pixels per frame while the target is moving, and 2 otherwise.
		int d = target.isMoving() != 0 ? 4 : 2;

		// At headings 0 and 8 the y offset, and at 4 and 12 the x offset, is pulled back towards
		// zero instead of against the velocity.
		boolean isAlignedX = target.getHeading() % 8 == 0;
		boolean isAlignedY = (target.getHeading() - 4) % 8 == 0;

		int oldX = cameraOffsetX;
		int oldY = cameraOffsetY;
		int speed;

		speed = isAlignedY ? cameraOffsetX : tx;
		cameraOffsetX -= FontUtil.sign(speed) * d;

		speed = isAlignedX ? cameraOffsetY : ty;
		cameraOffsetY -= FontUtil.sign(speed) * d;

		// A sign change means the step overshot zero, so the offset is snapped to 0.
		if (oldX * cameraOffsetX < 0) {
			cameraOffsetX = 0;
		}

		if (oldY * cameraOffsetY < 0) {
			cameraOffsetY = 0;
		}

		if (cameraOffsetX < -cameraHalfWidth) {
			cameraOffsetX = -cameraHalfWidth;
		}

		if (cameraOffsetX > cameraHalfWidth) {
			cameraOffsetX = cameraHalfWidth;
		}

		if (cameraOffsetY < -cameraHalfHeight) {
			cameraOffsetY = -cameraHalfHeight;
		}

		if (cameraOffsetY > cameraHalfHeight) {
			cameraOffsetY = cameraHalfHeight;
		}

		int cx = target.getFocusX();
		int cy = target.getFocusY();

		// Centres the focus point on screen, shifted by the follow offset. For example, focus
		// (300,200) on a 176 by 208 screen with zero offset places the camera at (212,96).
		cx -= Camera.width / 2;
		cx -= cameraOffsetX;
		cy -= Camera.height / 2;
		cy -= cameraOffsetY;

		Stage.camera.setPosition(cx, cy);
	}

	private void updateEnemies() {
		for (int i = 0; i < 2; i++) {
			Actor enemy = Stage.actors[i + 1];

			int x = enemy.getCenterX();
			int y = enemy.getCenterY();

			// Each rival aims at its current waypoint plus a target offset, which updateActors
			// randomises after each checkpoint. The sign of the angle difference gives a one-step
			// turn.
			int posIndex = enemy.getWaypointIndex();

			int px = Stage.waypoints[posIndex] + enemy.targetOffsetX;
			int py = Stage.waypoints[posIndex + 1] + enemy.targetOffsetY;
			int heading = enemy.getHeading();

			int ax = px - x;
			int ay = py - y;

			int turn = 0;

			if (ax != 0 || ay != 0) {
				turn = FontUtil.sign(FontUtil.angleDelta(heading, Actor.angle(ax, ay), 16));
			}

			// Steering is skipped while either of the low two jumpState bits is set, and after the
			// player has finished.
			if ((enemy.jumpState & 3) == 0 && !Stage.actors[0].finished) {
				enemy.steer(turn);
				enemy.sprite.setFrame(enemy.getAngle());
			}

			enemy.setControlled(false);
			int currentHeading = enemy.getHeading();
			enemy.setDirection(currentHeading);
			enemy.move();

			int vx = enemy.velocityX;
			int vy = enemy.velocityY;
			int x0 = enemy.boxLeft + vx;
			int y0 = enemy.boxTop + vy;
			int x1 = enemy.boxRight + vx;
			int y1 = enemy.boxBottom + vy;
			int frontY = enemy.frontY + vy;

			boolean airborne = enemy.jumpState != 0;
			int flags = 0;

			enemy.contactSide = 0;

			// flags starts at 0 before the loop and is not reset per object, so bits from earlier
			// overlapping objects carry into later tests. The break inside this switch leaves only
			// the switch, so the loop goes on with the next object.
			for (int j = 0; j < Stage.trackObjectCount; j++) {
				Box tileBox = Stage.trackObjects[j];
				switch (tileBox.kind) {
					case 1:
						if (!airborne) {
							int boxX0 = tileBox.x + 0;
							int boxY0 = tileBox.y + 7;
							int boxX1 = tileBox.x + 28;
							int boxY1 = tileBox.y + 28;

							// Intersection of the rival's predicted box with the object's solid
							// area, which runs from x+0 to x+28 and y+7 to y+28. Bit 1 means the
							// overlap starts at the object's left side, and bit 2 means it ends at
							// its right side.
							int tX = Math.max(boxX0, x0);
							int tY = Math.max(boxY0, y0);
							int tX2 = Math.min(boxX1, x1);
							int tY2 = Math.min(boxY1, y1);

							int iw = tX2 - tX;
							int ih = tY2 - tY;

							if (iw >= 0 && ih >= 0) {
								flags = flags | (tX == boxX0 ? 1 : 0) | (tX2 == boxX1 ? 2 : 0);

								if ((flags & 3) == 1 && frontY - tY <= ih) {
									// Traced over 16 headings: headings 15, 0 and 1 mark side-4
									// contact. Of the headings 13 to 3, the rest (13, 14, 2 and 3)
									// steer instead, with +1 for 13, 14 and 3 and -1 for 2.
									if ((currentHeading + 1) % 16 <= 2) {
										airborne = true;
										enemy.contactSide = 4;
										enemy.contactBox = tileBox;
									} else if ((currentHeading + 3) % 16 <= 6) {
										enemy.steer(currentHeading - 3 < 0 ? -1 : 1);
									}
								}

								if ((flags & 3) == 2 && frontY - tY <= ih) {
									// Headings 7, 8 and 9 mark side-2 contact. Headings 5, 6 and
									// 10 steer +1 and heading 11 steers -1.
									if ((currentHeading + 9) % 16 <= 2) {
										airborne = true;
										enemy.contactSide = 2;
										enemy.contactBox = tileBox;
										break;
									}
									if ((currentHeading + 11) % 16 <= 6) {
										enemy.steer(currentHeading - 11 < 0 ? 1 : -1);
									}
								}
							}
						}
						break;

					default:
						break;
				}
			}
		}
	}

    public void updateLapStatus()
    {
        final int MILLIS_PER_SECOND = 1000;
        // lapDone is cleared here, so the lap message window of 3000 ms starts once per lap. For
        // example, 750 trick points with 500 at the last lap gives lapPoints 250.
        if(Stage.actors[0].lapDone)
        {
            lapMessageEnd = Assets.nowMillis + MILLIS_PER_SECOND * 3;
            warningShown = true;
            levelDone = false;
            scoreFlag = false;
            lifeCounter = 0;
            bonusCount = 0;
            toneStep = 0;
            Stage.actors[0].lapDone = false;
            lapPoints = Stage.actors[0].trickPoints - pointsAtLastLap;
            pointsAtLastLap = Stage.actors[0].trickPoints;
        }
        // drawHud clears scoreFlag every frame, so in timed mode levelDone is set on every update
        // once fewer than 10000 ms remain.
        if(Stage.level >= 15 && remainingTime < MILLIS_PER_SECOND * 10 && !scoreFlag)
        {
            levelDone = true;
            bonusCount = 0;
        }
        // Copying boostsLeft into the display array lets drawBoostBlocks see a drop and start the
        // blink.
        if(Stage.level >= 15)
            GameScreen.levelsB[2] = (byte)Stage.actors[0].boostsLeft;
        else
            GameScreen.levelsA[2] = (byte)Stage.actors[0].boostsLeft;
    }

    private void updatePlayer()
    {
        Actor player = Stage.actors[0];
        FrameSprite playerBox = player.sprite;
        int x = playerBox.getCenterX();
        int y = playerBox.getCenterY();
        int posIndex = player.getWaypointIndex();
        int posX = Stage.waypoints[posIndex];
        // The direction arrow is placed towards the player's current waypoint on every frame
        // before the player moves.
        placeArrow(x, y, posX, Stage.waypoints[posIndex + 1]);
        player.setControlled(true);
        if((player.jumpState & 3) == 0)
        {
            player.steer(this.pendingInput);
            playerBox.setFrame(player.getAngle());
        }
        int heading = player.getHeading();
        player.setDirection(heading);
        // In timed mode, time running out forces the finishing state. The check just below then
        // turns it into results in the same frame.
        if(Stage.level >= 15 && remainingTime <= 0)
            gameState = stateFinishing;
        player.move();
        // Finishing always becomes results here. A player still moving also gets the brake at five
        // below top speed.
        if(player.speed > 0)
        {
            if(gameState == stateFinishing)
            {
                gameState = stateResults;
                Stage.running = false;
                player.setBrake(player.getTopSpeed() - 5);
            }
        } else
        if(gameState == stateFinishing)
        {
            gameState = stateResults;
            Stage.running = false;
        }
        // Collision tests use the box and the front and rear points shifted by this frame's
        // velocity, that is, where the player is about to be.
        int vx = player.velocityX;
        int vy = player.velocityY;
        int playerX0 = player.boxLeft + vx;
        int playerY0 = player.boxTop + vy;
        int playerX1 = player.boxRight + vx;
        int playerY1 = player.boxBottom + vy;
        int playerX2 = player.frontX + vx;
        int playerY2 = player.frontY + vy;
        int playerX3 = player.rearX + vx;
        int playerY3 = player.rearY + vy;
        player.updateState();
        boolean airborne = player.jumpState != 0;
        if(!airborne)
            player.accelerate();
        int state = 0;
        int wantDir = -1;
        // the track may be left by at most two tiles on each side
        int trackLeft = 0 - 64;
        int trackRight = Stage.tileLayer.width + 64;
        int trackTop = 0 - 64;
        int trackBottom = Stage.tileLayer.height + 64;
        if(playerX0 < trackLeft)
        {
            state = 1;
            wantDir = 4;
        }
        if(trackRight < playerX1)
        {
            state = 1;
            wantDir = 12;
        }
        if(playerY0 < trackTop)
        {
            state = 1;
            wantDir = 0;
        }
        if(trackBottom < playerY1)
        {
            state = 1;
            wantDir = 8;
        }
        player.contactSide = 0;
        // collided holds whether the player was airborne last frame. A heading correction is
        // applied only when neither this frame nor the last one was airborne.
        boolean wasAirborne = player.collided;
        for(int i = 0; i < Stage.trackObjectCount; i++)
        {
            Box tileBox = Stage.trackObjects[i];
            switch(tileBox.kind)
            {
            case 1:
                // Solid objects are tested only while no bound has been crossed and the player is
                // on the ground.
                if(state == 0 && wantDir == -1 && !airborne)
                {
                    int tileX0 = tileBox.x + 0;
                    int tileY0 = tileBox.y + 7;
                    int tileX1 = tileBox.x + 28;
                    int tileY1 = tileBox.y + 28;
                    int tX = Math.max(tileX0, playerX0);
                    int tY = Math.max(tileY0, playerY0);
                    int tX2 = Math.min(tileX1, playerX1);
                    int tY2 = Math.min(tileY1, playerY1);
                    if(tX2 - tX >= 0 && tY2 - tY >= 0)
                    {
                        // The front point's movement segment, and then the rear point's, are each
                        // tested against the object's four sides. The last edge gives 16 or 2 and
                        // never 0x80, so the chain always ends there. Bit 1 and bit 2 come from
                        // the top and bottom edges, and 4, 8 and 16 from the left, right and
                        // bottom edges.
                        collisionPoints[0] = player.frontX;
                        collisionPoints[1] = player.frontY;
                        collisionPoints[2] = playerX2;
                        collisionPoints[3] = playerY2;
                        collisionBuffer[0] = tileX0;
                        collisionBuffer[1] = tileY0;
                        collisionBuffer[2] = tileX0;
                        collisionBuffer[3] = tileY1;
                        collisionBuffer[4] = 4;
                        collisionBuffer[5] = 128;
                        collisionBuffer[6] = tileX1;
                        collisionBuffer[7] = tileY0;
                        collisionBuffer[8] = tileX1;
                        collisionBuffer[9] = tileY1;
                        collisionBuffer[10] = 128;
                        collisionBuffer[11] = 8;
                        collisionBuffer[12] = tileX1;
                        collisionBuffer[13] = tileY0;
                        collisionBuffer[14] = tileX0;
                        collisionBuffer[15] = tileY0;
                        collisionBuffer[16] = 1;
                        collisionBuffer[17] = 128;
                        collisionBuffer[18] = tileX1;
                        collisionBuffer[19] = tileY1;
                        collisionBuffer[20] = tileX0;
                        collisionBuffer[21] = tileY1;
                        collisionBuffer[22] = 16;
                        collisionBuffer[23] = 2;
                        int mask = sideFlags(collisionPoints, collisionBuffer);
                        collisionPoints[0] = player.rearX;
                        collisionPoints[1] = player.rearY;
                        collisionPoints[2] = playerX3;
                        collisionPoints[3] = playerY3;
                        mask = mask | sideFlags(collisionPoints, collisionBuffer);
                        if((mask & 1) != 0)
                        {
                            state = 1;
                            wantDir = 8;
                            break;
                        }
                        if((mask & 2) != 0)
                        {
                            state = 1;
                            wantDir = 0;
                            break;
                        }
                        if((mask & 0x14) != 0)
                        {
                            // Uses the same heading sets as the rival code: 15, 0 and 1 make
                            // contact on side 4, and 13, 14, 2 and 3 steer.
                            if((heading + 1) % 16 <= 2)
                            {
                                airborne = true;
                                player.contactSide = 4;
                                player.contactBox = tileBox;
                            } else
                            if((heading + 3) % 16 <= 6)
                            {
                                player.steer(heading - 3 < 0 ? -1 : 1);
                            }
                        }
                        if((mask & 0x18) != 0)
                        {
                            // Headings 7, 8 and 9 make contact on side 2, and 5, 6, 10 and 11
                            // steer. The break leaves the switch only, so later objects are still
                            // tested.
                            if((heading + 9) % 16 <= 2)
                            {
                                airborne = true;
                                player.contactSide = 2;
                                player.contactBox = tileBox;
                                break;
                            }
                            if((heading + 11) % 16 <= 6)
                            {
                                player.steer(heading - 11 < 0 ? 1 : -1);
                            }
                        }
                    }
                }
                break;

            case 2:
            case 3:
            case 4:
                int offset = 6;
                int tileX0 = tileBox.x;
                int tileY0 = tileBox.y;
                int tileX1 = tileBox.x;
                int tileY1 = tileBox.y;
                int tRot;
                // Each kind is a line across its box: kind 2 is level at y+8 across 35 pixels,
                // kind 3 rises from (0,28) to (43,7), and kind 4 falls from (0,7) to (43,28). tRot
                // is the heading stored in wantDir when the line is crossed.
                if(tileBox.kind == 2)
                {
                    tileX0 += 0;
                    tileY0 += 8;
                    tileX1 += 35;
                    tileY1 += 8;
                    tRot = 0;
                } else
                if(tileBox.kind == 3)
                {
                    tileX0 += 0;
                    tileY0 += 28;
                    tileX1 += 43;
                    tileY1 += 7;
                    // Kind 3's line runs upwards, so its y range is inverted. The negative margin
                    // and the negated overlap keep the overlap test working for it.
                    offset = -offset;
                    tRot = 2;
                } else
                {
                    tileX0 += 0;
                    tileY0 += 7;
                    tileX1 += 43;
                    tileY1 += 28;
                    tRot = 14;
                }
                int tX = Math.max(tileX0, playerX0);
                int tY = Math.max(tileY0 - offset, playerY0);
                int tX2 = Math.min(tileX1, playerX1);
                int tY2 = Math.min(tileY1 + offset, playerY1);
                int overlapW = tX2 - tX;
                int overlapH = tY2 - tY;
                if(tileBox.kind == 3)
                    overlapH = -overlapH;
                if(overlapW >= 0 && overlapH >= 0)
                {
                    collisionPoints[0] = playerX2;
                    collisionPoints[1] = playerY2;
                    collisionPoints[2] = player.getCenterX() + vx;
                    collisionPoints[3] = player.getCenterY() + vy;
                    // Three parallel copies of the line, 2 pixels apart, are tested in turn. The
                    // segment runs from the predicted front point to the predicted centre.
                    collisionBuffer[0] = tileX0;
                    collisionBuffer[1] = tileY0 - 2;
                    collisionBuffer[2] = tileX1;
                    collisionBuffer[3] = tileY1 - 2;
                    collisionBuffer[4] = 128;
                    collisionBuffer[5] = 1;
                    collisionBuffer[6] = collisionBuffer[0];
                    collisionBuffer[7] = collisionBuffer[1] + 2;
                    collisionBuffer[8] = collisionBuffer[2];
                    collisionBuffer[9] = collisionBuffer[3] + 2;
                    collisionBuffer[10] = 128;
                    collisionBuffer[11] = 2;
                    collisionBuffer[12] = collisionBuffer[6];
                    collisionBuffer[13] = collisionBuffer[7] + 2;
                    collisionBuffer[14] = collisionBuffer[8];
                    collisionBuffer[15] = collisionBuffer[9] + 2;
                    collisionBuffer[16] = 8;
                    collisionBuffer[17] = 4;
                    int mask = sideFlags(collisionPoints, collisionBuffer);
                    boolean hadWantDir = wantDir != -1;
                    if(state == 0 && !airborne)
                    {
                        // Bits 2 and 4 mean the segment reaches across the line band. Otherwise
                        // the front point's side is compared with its side before this frame's
                        // movement, and any change also counts as crossing.
                        if((mask & 6) != 0)
                        {
                            state = 1;
                            if(wantDir == -1)
                                wantDir = tRot;
                        } else
                        {
                            collisionPoints[2] = collisionPoints[0];
                            collisionPoints[3] = collisionPoints[1];
                            int mask1 = sideFlags(collisionPoints, collisionBuffer);
                            collisionPoints[0] -= vx;
                            collisionPoints[1] -= vy;
                            collisionPoints[2] = collisionPoints[0];
                            collisionPoints[3] = collisionPoints[1];
                            if(sideFlags(collisionPoints, collisionBuffer) != mask1)
                            {
                                state = 1;
                                if(wantDir == -1)
                                    wantDir = tRot;
                            }
                        }
                    }
                    // The unmoved centre is tested against the band. Bits 1 or 2 lower the
                    // player's sort key below the object's. If this object set wantDir, it is
                    // turned by 8 to the opposite heading.
                    collisionPoints[0] = player.getCenterX();
                    collisionPoints[1] = player.getCenterY();
                    collisionPoints[2] = collisionPoints[0];
                    collisionPoints[3] = collisionPoints[1];
                    if((sideFlags(collisionPoints, collisionBuffer) & 3) != 0)
                    {
                        if(tileBox.sortKey < playerBox.sortKey)
                            playerBox.sortKey = tileBox.sortKey - 1;
                        if(!hadWantDir && wantDir != -1)
                            wantDir = (wantDir + 8) % 16;
                    }
                }
                break;

            default:
                break;
            }
        }
        if(state != 0 && !wasAirborne && !airborne)
        {
            int origDir = player.getHeading();
            int diff = FontUtil.wrap(origDir - wantDir, 16);
            // Only a wrapped difference of 1 to 7 corrects the heading. It stops the movement,
            // sets bit 4 of flags, and picks the new heading with nextDirection. Differences of 0
            // or 8 to 15 are left alone.
            if(0 < diff && diff < 8)
            {
                vx = 0;
                vy = 0;
                player.flags |= 4;
                int newDir = nextDirection(origDir, wantDir);
                Stage.actors[0].setAngle(newDir);
            }
        }
        // collided stays set from takeoff until a frame that is on the ground with no contact.
        if(airborne)
            player.collided = true;
        else
        if(wasAirborne && state == 0)
            player.collided = false;
        // Velocity is written back, zeroed if a heading correction happened, before updateActors
        // applies it with moveBy.
        player.velocityX = vx;
        player.velocityY = vy;
    }

    private void updateActors()
    {
        // Rivals are updated before the player, and the checkpoint tests below use the velocities
        // both steps leave.
        if(Stage.level < 15)
            updateEnemies();
        updatePlayer();
        int racerCount = Stage.level < 15 ? 3 : 1;
        for(int index = 0; index < racerCount; index++)
        {
            Actor racer = Stage.actors[index];
            int vx = racer.velocityX;
            int vy = racer.velocityY;
            // The segment from the predicted front point to the predicted rear point is what gets
            // tested against the checkpoint line.
            collisionPoints[0] = racer.frontX + vx;
            collisionPoints[1] = racer.frontY + vy;
            collisionPoints[2] = racer.rearX + vx;
            collisionPoints[3] = racer.rearY + vy;
            Box checkpoint = racer.nextCheckpoint;
            if(racer.lastCheckpoint != checkpoint)
            {
                // The low four bits of kind are the checkpoint heading set in loadLevel.
                // Headings 4 to 11 swap the line's endpoints, so the side flag still reads 1 when
                // the line is passed in the driving direction.
                int rot = checkpoint.kind & 0xf;
                byte dx = Actor.checkpointOffsets[2 * rot];
                byte dy = Actor.checkpointOffsets[2 * rot + 1];
                // The first checkpoint uses a fixed line of 17 by 60 pixels. Its direction follows
                // the sign of the table's dy for that heading.
                if(checkpoint == Stage.checkpoints[0])
                {
                    dx = dy > 0 ? (byte) -17 : (byte) 17;
                    dy = dy > 0 ? (byte) 60 : (byte) -60;
                }
                if(4 <= rot && rot < 12)
                {
                    collisionBuffer[2] = checkpoint.x + checkpoint.width / 2;
                    collisionBuffer[3] = checkpoint.y + checkpoint.height / 2;
                    collisionBuffer[0] = collisionBuffer[2] + dx;
                    collisionBuffer[1] = collisionBuffer[3] + dy;
                    collisionBuffer[4] = 1;
                    collisionBuffer[5] = 0;
                } else
                {
                    collisionBuffer[0] = checkpoint.x + checkpoint.width / 2;
                    collisionBuffer[1] = checkpoint.y + checkpoint.height / 2;
                    collisionBuffer[2] = collisionBuffer[0] + dx;
                    collisionBuffer[3] = collisionBuffer[1] + dy;
                    collisionBuffer[4] = 0;
                    collisionBuffer[5] = 1;
                }
                // Each single edge carries flags 0 and 1 and no 0x80, so sideFlags tests one line.
                // A result with bit 1 means at least one point lies on the 1 side.
                if((sideFlags(collisionPoints, collisionBuffer) & 1) == 1)
                {
                    int waypointIndex = racer.getWaypointIndex();
                    // Converts the racer's waypoint array index into a checkpoint index. For
                    // example, index 10 gives checkpoint 2, so a racer counts only the checkpoint
                    // it is heading for.
                    if(Stage.checkpoints[(waypointIndex - 6) / 2] == checkpoint)
                    {
                        if(!Stage.actors[0].finished)
                            racer.advanceCheckpoint();
                        if(index == 0)
                        {
                            // A non-zero result from checkFinished ends the race. updatePlayer
                            // turns the finishing state into results on the next frame.
                            if(racer.checkFinished() != 0)
                                gameState = stateFinishing;
                        } else
                        {
                            int checkpointHeading = racer.nextCheckpoint.kind & 0xf;
                            // Java's % keeps the sign, so nextInt() % 9 lies in -8..8 and
                            // spread lies in -12..4.
                            int spread = FontUtil.random.nextInt() % 9 - 4;
                            int vecX = Actor.directionVectors[2 * checkpointHeading];
                            int vecY = Actor.directionVectors[2 * checkpointHeading + 1];
                            // The random spread is passed through clampSpeed, then scales the next
                            // checkpoint's direction vector, and the result in pixels becomes the
                            // rival's aim offset.
                            int scale = FontUtil.clampSpeed(spread);
                            int scaledX = FontUtil.mulFixed(vecX, scale);
                            int scaledY = FontUtil.mulFixed(vecY, scale);
                            racer.targetOffsetX = FontUtil.toPixels(scaledX);
                            racer.targetOffsetY = FontUtil.toPixels(scaledY);
                        }
                        racer.lastCheckpoint = checkpoint;
                    }
                }
            }
            // Positions change only here, after every collision and checkpoint test has used the
            // predicted positions.
            racer.moveBy(racer.velocityX, racer.velocityY);
            racer.syncSprite();
        }
        // The camera is placed after all racers have moved, so it follows the player's new
        // position.
        followActor(cameraTarget);
        // Counters are updated only while the player's finished flag is clear.
        for(int index = 0; index < racerCount; index++)
            if(!Stage.actors[0].finished)
                Stage.actors[index].updateProgress();

    }
}
