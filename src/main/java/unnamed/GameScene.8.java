package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class GameScene extends BaseScreen {

	/** Scratch array for track points and projected screen coordinates. */
	private static final int[] pointBuffer = new int[4];

	/** Scratch array for world coordinates and track directions. */
	private static final int[] vectorBuffer = new int[4];

	private static final int[] spareBuffer = new int[4];

	private static final int[] extraBuffer = new int[4];

	/** Scratch array for the projected position of a widget. */
	private static final int[] screenPoint = new int[2];

	public static final Transform identityTransform = new Transform();

	private static int maxLaps = 92;

	private static int viewWidth;

	private static int viewHeight;

	private static int screenCenterX;

	private static int perspective;

	private int gameState;

	private boolean tutorialActionDone;

	private int gameType;

	private Transform worldTransform;

	private Transform viewTransform;

	private Group rootGroup;

	private Group[] groups;

	private Node backgroundNode;

	private Image2D backgroundImage;

	private Image2D[] images;

	private int backClr;

	private byte state;

	private byte subState;

	private int bonusPos;

	private int gameMode;

	private byte segmentCount;

	private byte trackFlags;

	private int startLinePos;

	private int startLineSegment;

	private int finishLinePos;

	private int finishLineSegment;

	private MeshGroup segments;

	private Camera2 camera;

	private boolean locked;

	private int[] checkpointTimes;

	private int[] lapTimes;

	private int lapCount;

	private int frameTime = 0;

	private int raceTime;

	private int bestTime;

	private Node effectNode;

	private Group group;

	private Node activeNode;

	private Node[] sparkNodes;

	private AnimSequence[] sparkAnims;

	private int sparkCooldown;

	private Actor focusActor;

	private Actor player;

	private Actor[] actors;

	private Actor[] rankedActors;

	private int boostEnergy;

	private int boostTimer;

	private int blinkTimer;

	private boolean speedChangeActive;

	private int speedTarget;

	private int speedDuration;

	private int speedElapsed;

	private int speedValue = 4587520;

	private int speedStart;

	private byte totalLaps;

	private boolean cleanRun;

	private Board track;

	private Zone[] rowBounds;

	private int[] spawnOffsets;

	private int[] spawnPositions;

	private short[] spawnSpeeds;

	private short[] spawnSegments;

	private byte[] spawnTypes;

	private boolean[] spawned;

	private int distanceScore;

	private int timeScore;

	private int actionKey;

	private int bonusScore;

	private int comboCount = 0;

	private int comboTimer;

	private int boostCount;

	private Node markerNode;

	private EffectAnim widgetAnim;

	private Node targetNode;

	private Actor target;

	private boolean rearHit;

	private int focusPosition;

	private int racerCount;

	private int missiles;

	private int bombs;

	private final int clientWidth = super.engine.getScreenWidth();

	private final int clientHeight = super.engine.getScreenHeight();

	private int[] clipBounds = new int[4];

	private int cycleTimer = 4000;

	private int stateFlags;

	private int optionalFlags;

	private boolean musicPaused;

	private boolean overlayShown = false;

	private final TextBuffer priorityMessage = new TextBuffer(32);

	private int priorityMessageTime;

	private final TextBuffer message = new TextBuffer(32);

	private int messageTime;

	private int popupState;

	private int popupTime;

	private int popupValue;

	private int popupStyle;

	private boolean zoomActive;

	private int zoomTime;

	private int zoomCharge;

	private int totalPoints;

	/**
	 * Enables rendering of the track segments around the focus position and
	 * spawns or removes the actors placed on segments that change visibility.
	 */
	private void updateSegmentVisibility() {
		Board track = this.track;
		int position = focusActor.getTrackPosition();
		if (focusPosition != -1) {
			position = focusPosition;
		}
		int behind = 262144;
		if (rearHit && target.getDirection() < 0) {
			behind = 786432;
		}
		int backSegment = track.segmentAt(position - behind);
		int frontSegment = track.segmentAt(position + 1310720);
		int backNode = track.toNodeIndex(backSegment);
		int frontNode = track.toNodeIndex(frontSegment);
		int lastVisible;
		int firstVisible;
		// On tracks with direction 1 the group order runs against the track, so the node behind
		// the focus gives the last visible group instead of the first.
		if (1 == super.engine.getTrackDirection(super.engine.getCurrentTrack())) {
			lastVisible = track.toGroupIndex(backNode);
			firstVisible = track.toGroupIndex(frontNode);
		} else {
			firstVisible = track.toGroupIndex(backNode);
			lastVisible = track.toGroupIndex(frontNode);
		}
		// the visible range may wrap around the end of the group list
		boolean visible = lastVisible < firstVisible;
		Group[] groups = this.groups;
		for (int segment = 0; segment < segmentCount; segment++) {
			if (segment == firstVisible) {
				visible = true;
			}
			if (visible != groups[segment].isRenderingEnabled()) {
				groups[segment].setRenderingEnable(visible);
				if (visible) {
					Engine engine = super.engine;
					int count = spawnOffsets.length;
					for (int k = 0; k < count; k++) {
						Actor actor;
						// Types 4 and 5 are placed only once per race through the spawned flags;
						// other types are placed again each time their segment comes back into
						// view. A null from acquireActor leaves the entry unmarked, so it is tried
						// again later.
						if (spawnSegments[k] == segment && (engine.getObjectFlags(spawnTypes[k]) & 0x10) == 0
								&& (spawnTypes[k] != 4 && spawnTypes[k] != 5 || !spawned[k])
								&& (actor = acquireActor(spawnTypes[k], -1, spawnPositions[k], spawnOffsets[k])) != null) {
							actor.setSpawnIndex((short) k);
							actor.setBaseSpeed(spawnSpeeds[k] << 16);
							spawned[k] = true;
						}
					}
					if (rankedActors != null && rankedActors[0] != null) {
						sortByPosition();
					}
					if (gameMode != 6) {
						int linePos = -1;
						// The start line is added only on circuits (bit 2 of trackFlags clear)
						// while the player is alive; the finish line is skipped when it sits at
						// the track's own finish position.
						if (startLineSegment == segment && (trackFlags & 2) == 0 && player.isAlive()) {
							linePos = startLinePos;
						} else if (finishLineSegment == segment && finishLinePos != track.getFinishPos()) {
							linePos = finishLinePos;
						}
						if (linePos != -1) {
							acquireActor(17, -1, linePos, 0);
						}
					}
				} else {
					Actor[] actors = this.actors;
					for (int k = 0; k < actors.length; k++) {
						Actor actor = actors[k];
						short spawnIndex = actor.getSpawnIndex();
						// The spawn index is checked for being non-negative before it indexes
						// spawnSegments, because actors not created from the spawn lists carry a
						// negative one.
						if (actor.isActive() && (actor.hasFlag(16) && spawnIndex >= 0 && spawnSegments[spawnIndex] == segment
								|| actor.hasFlag(4194304) && actor.getSegment() == segment)) {
							actor.deactivate();
						}
					}
				}
			}
			if (segment == lastVisible) {
				visible = false;
			}
		}
	}

	private void beginSpeedChange(int target, int duration) {
		// A change still running is first jumped to its target, so the new change starts from
		// there and not from an in-between value.
		if (speedChangeActive) {
			speedValue = speedTarget;
		}
		speedChangeActive = true;
		speedTarget = target;
		speedStart = speedValue;
		speedDuration = duration;
		speedElapsed = 0;
	}

	public final void paint(Graphics graphics) {
		int screenState;
		if ((screenState = screen.state) != 40 && screenState != 37) {
			screen.paint(graphics, 0, 0, clientWidth, clientHeight);
			if (idleFrames < 100) {
				drawer.draw(graphics, 70, 0, 0, clientWidth, clientHeight, 0);
			}
		}
	}

	public final void handleInput(int delta, int[] keys) {
		screen.readKeys(0, keys);
		if (screen.isBlocking()) {
			return;
		}
		int keysDown = keys[1];
		int keysPressed = keys[0];
		switch (screen.state) {
			case 36:
			case 37:
				return;
			case 41:
			case 49: {
				Actor player = this.player;
				player.resetInput();
				player.setAccelerating(false);
				actionKey = 0;
				if (testBit(32784, keysDown)) {
					actionKey |= 1;
				}
				if (testBit(65600, keysDown)) {
					actionKey |= 2;
				}
				// A boost needs more than 20.0 energy, a boost left and no boost already running.
				if (isKeyHit(keysDown, keysPressed, 8196, 0) && boostEnergy > 1310720 && boostCount > 0
						&& (screen.state == 41 || screen.state == 49) && !player.isBoosting() && canUseSpecialAction()) {
					player.setBoosting(true);
					if (gameMode == 7 && gameState == 11) {
						tutorialActionDone = true;
					}
				}
				if (testBit(16640, keysDown)) {
					if (player.getSpeed() >> 12 > 0) {
						super.engine.playSound(7);
					}
					player.setAccelerating(true);
				}
				if (isKeyHit(keysDown, keysPressed, 4128, 0) && (gameMode != 7 || gameState >= 9 && gameState < 24)) {
					if (!zoomActive) {
						// Zoom needs a speed above 2.5 and a charge above 25.0; pressing the key
						// again while zoomed ends it.
						if (player.getSpeed() > 163840 && zoomCharge > 1638400) {
							zoomActive = true;
							zoomTime = 0;
							beginSpeedChange(3276800, 1000);
						}
					} else {
						endZoom();
					}
					addStateFlags(0);
				}
				if (super.engine.hasPowerUps() && player.hasFlag(2097152)) {
					if (isKeyHit(keysDown, keysPressed, 2, 0) && (gameMode != 7 || gameState == 32)) {
						if (missiles > 0) {
							missiles--;
							spawnProjectile(getLaunchPosition(), 23, false);
						}
					}
					if (isKeyHit(keysDown, keysPressed, 8, 0) && (gameMode != 7 || gameState == 34)) {
						if (bombs > 0) {
							bombs--;
							spawnProjectile(getLaunchPosition(), 24, false);
						}
					}
				}
				if (gameMode == 7) {
					switch (gameState) {
						case 5:
							if (testBit(98640, keysDown)) {
								advanceTutorial();
							}
							break;
						default:
							break;
					}
					return;
				}
				break;
			}
			case 47:
				if (isKeyHit(keysDown, keysPressed, 4128, 1)) {
					handleConfirm();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * True when any of the masked bits is set in the key state.
	 */
	private static boolean testBit(int data, int condition) {
		if ((data & condition) != 0) {
			return true;
		}
		return false;
	}

	private boolean canUseSpecialAction() {
		// In the tutorial, special actions are allowed only in game states 11 to 23.
		if (gameMode == 7 && (gameState < 11 || gameState >= 24)) {
			return false;
		}
		return true;
	}

	/**
	 * Pushes the second actor in front of or behind the first one along the track
	 * and, if they still overlap, sideways as well.
	 */
	private static void separateBodies(Actor first, int position, int firstHalf, Actor second, int secondHalf, boolean ahead) {
		// The second actor is placed so the two bodies just touch: the sum of both half lengths in
		// front of or behind the position.
		int secondPos = ahead ? position + firstHalf + secondHalf : position - firstHalf - secondHalf;
		// The bounce is 10.0 times the altitude gap scaled by about 0.205 and capped at 1.0; a gap
		// of 2.0 gives about 0.41, so a bounce of about 4.1.
		int bounce = FixedMath.mul(655360,
				Math.min(65536, FixedMath.mul(Math.abs(first.getAltitude() - second.getAltitude()), 13429)));
		if (ahead) {
			first.placeBehind(position);
			second.placeAhead(secondPos);
			second.setBounce(bounce);
		} else {
			first.placeAhead(position);
			second.placeBehind(secondPos);
			second.setBounce(-bounce);
		}
		// Addition binds before the shift, so this compares against a quarter of the summed
		// lengths. Sideways separation uses widths of 1.5 times the half sizes (98304).
		if (first.distanceZ(second) < first.getLength() + second.getLength() >> 2) {
			int firstX = first.getX();
			int secondX = second.getTargetX();
			int firstWidth = FixedMath.mul(firstHalf, 98304);
			int secondWidth = FixedMath.mul(secondHalf, 98304);
			if (ahead && firstX + firstWidth > secondX - secondWidth) {
				second.setX(firstX + firstWidth + secondWidth);
				return;
			}
			if (!ahead && firstX - firstWidth < secondX + secondWidth) {
				second.setX(firstX - firstWidth - secondWidth);
			}
		}
	}

	private static boolean areNear(Actor first, Actor second) {
		if (!first.isSolid() && !second.isSolid()) {
			return false;
		}
		if (Math.abs(first.distanceZ(second)) > 72089) {
			return false;
		}
		if (Math.abs(first.distanceX(second)) > 36044) {
			return false;
		}
		return true;
	}

	private static boolean areInRange(Actor first, Actor second) {
		if (first != null && second != null) {
			if (!first.isSolid() && !second.isSolid()) {
				return false;
			}
			if (Math.abs(first.distanceZ(second)) > 196608) {
				return false;
			}
			if (Math.abs(first.distanceX(second)) > 131072) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Steers the first actor away from the second one, harder the faster
	 * they approach each other.
	 */
	private static void alignHeading(Actor first, Actor second) {
		int x = first.getX();
		int otherX = second.getX();
		int speed = second.getSpeed();
		// Unless both move the same way, the closing speed is the difference of their speeds.
		// Steering grows linearly to 3.5 at a closing speed of 9.375; with equal X no steering is
		// set.
		if (!Actor.movingTogether(first, second)) {
			speed -= first.getSpeed();
		}
		int steer = FixedMath.mul(229376, FixedMath.div(Math.min(speed, 614400), 614400));
		if (x > otherX) {
			first.setSteer(-steer);
		} else if (x < otherX) {
			first.setSteer(steer);
		}
		first.setAnimation(0, 0);
	}

	/**
	 * Slows both actors down after a collision and spawns sparks between them.
	 */
	private void collideBodies(Actor first, Actor second) {
		first.setCollided(true);
		second.setCollided(true);
		int crash = super.engine.getCrashFactor(second.getKind());
		// Example with crash 0.25 (16384): a speed of 10.0 drops to 7.5 and the second actor gets
		// 1.1 times that, 8.25. With crash 0 the transfer is 0, so the second actor stops.
		int keep = 65536 - crash;
		int transfer = crash > 0 ? 72089 : 0;
		Actor player = this.player;
		if (first == player) {
			triggerShake(crash);
			cleanRun = false;
		}
		int speed = first.getSpeed();
		// The player keeps full speed when hitting an actor that has the sign bit of its extra
		// flags set.
		int firstSpeed = first == player && second.hasExtraFlag(Integer.MIN_VALUE) ? speed
				: Math.max(0, FixedMath.mul(speed, keep));
		int secondSpeed = Math.max(0, FixedMath.mul(firstSpeed, transfer));
		first.setSpeed(firstSpeed);
		second.setSpeed(secondSpeed);
		if (crash > 32768) {
			first.setAnimation(6, 1);
		}
		if (crash > 0) {
			second.onHit();
		}
		int x = first.getX() + second.getX() >> 1;
		// The sparks use the first actor's reduced speed and sit midway between the two actors.
		spawnCollisionSparks(first.getSpeed(), first.getTrackPosition() + second.getTrackPosition() >> 1, x);
	}

	private void addPoints(int amount) {
		if (amount != 0) {
			// a popup still showing is topped up instead of replaced
			if (4 == popupStyle && popupState != 0) {
				showPointsPopup(popupValue + amount);
			} else {
				showPointsPopup(amount);
			}
			totalPoints += amount;
		}
	}

	private void spawnCollisionSparks(int speed, int position, int x) {
		if (sparkCooldown > 0) {
			return;
		}
		AnimSequence[] sparks = this.sparkAnims;
		int slot;
		// The first of the five spark animations not playing is used; if all five play, no spark
		// is made. The cooldown of 200 also caps the rate.
		for (slot = 0; slot < 5 && sparks[slot].isPlaying(); slot++) {}
		Actor spark;
		if (slot < 5 && (spark = acquireActor(16, -1, 0, 0)) != null) {
			spark.setPosition(position, x);
			spark.setSpeed(speed);
			AnimSequence anim = sparks[slot];
			anim.start(13, true, false);
			Node node = sparkNodes[slot];
			Engine.resetNode(node);
			Engine.setRenderLayer(node, 8);
			spark.attachAnimation(anim);
			((Group) spark.getNodes()[1]).addChild(node);
			sparkCooldown = 200;
		}
	}

	private final void applyClipRect() {
		int width = this.clientWidth;
		int height = this.clientHeight;
		int[] clipBounds = this.clipBounds;
		clipBounds[2] = this.clientWidth;
		clipBounds[3] = 0;
		clipBounds[0] = width;
		clipBounds[1] = height - this.clipBounds[3];
		scene.setLayout(3);
	}

	/**
	 * @param flags the bits to set; -1 sets all bits except 0x200 unless it is in {@link #optionalFlags}
	 */
	private final void addStateFlags(int flags) {
		if (flags == -1) {
			flags &= 0xfffffdff | optionalFlags;
		}
		stateFlags |= flags;
	}

	private final void clearStateFlags(int flags) {
		stateFlags &= ~flags;
	}

	private final void updateStateFlags(int delta) {
		switch (screen.state) {
			case 36:
			case 47:
				// These states replace all flags and return before the per-frame updates below;
				// state 39 adds its flag and goes on.
				stateFlags = 0;
				addStateFlags(262144);
				return;
			case 38:
				stateFlags = 0;
				addStateFlags(393216);
				return;
			case 39:
				addStateFlags(131072);
				break;
			case 42:
				stateFlags = 0;
				addStateFlags(131072);
				return;
			case 50:
				stateFlags = 0;
				return;
			default:
				break;
		}
		addStateFlags(16);
		if ((screen.state == 41 || screen.state == 39) && gameMode != 7) {
			addStateFlags(1);
		}
		if (!consumeStateEvent()) {
			cycleTimer -= delta;
			// The cycle wraps every 4000 instead of being reset, so leftover time carries over.
			if (cycleTimer < 0) {
				cycleTimer += 4000;
			}
			if (popupState != 0) {
				if (popupState == 2) {
					int time = popupTime;
					int duration;
					int next;
					// The popup ends once its time reaches the animation length, and the time is
					// held at that length.
					if ((duration = drawer.getDuration(39, time)) <= time + delta) {
						next = duration;
						popupState = 0;
					} else {
						next = time + delta;
					}
					popupTime = next;
				}
			}
		}
		switch (gameMode) {
			case 7:
				optionalFlags = 0;
				if (gameState > 0) {
					addStateFlags(524288);
				} else {
					clearStateFlags(524288);
				}
				if (gameMode == 7) {
					clearStateFlags(1048576);
				}
				break;
			default:
				optionalFlags = 512;
				addStateFlags(optionalFlags);
				break;
		}
		clearStateFlags(2);
		if (player != null) {
			addStateFlags(4);
		}
	}

	private TextBuffer formatRankText() {
		Scene scene = this.scene;
		TextBuffer text = scene.obtainBuffer();
		int rank = player.getRacePosition() + 1;
		int total = this.racerCount;
		// The shown rank is kept between 1 and the racer count.
		int shown = Math.min(Math.max(rank, 1), total);
		int[] args = IntArrayPool.get().acquire(2);
		args[0] = shown;
		args[1] = total;
		scene.format(text, scene.getString(202), args);
		// Each acquire is matched by this release so the pool stays balanced.
		IntArrayPool.get().release();
		return text;
	}

	private TextBuffer formatLapText() {
		Scene scene = this.scene;
		TextBuffer text = scene.obtainBuffer();
		int lap = player.getLapIndex() + 1;
		byte total = this.totalLaps;
		int shown = Math.min(Math.max(lap, 1), total);
		int[] args = IntArrayPool.get().acquire(2);
		args[0] = shown;
		args[1] = total;
		scene.format(text, scene.getString(201), args);
		IntArrayPool.get().release();
		return text;
	}

	private boolean consumeStateEvent() {
		switch (screen.state) {
			case 45:
			case 46:
			case 47:
			case 51:
			case 52:
			case 53:
			case 54:
			case 56:
				// The flag keeps the music from being paused again on every frame of these states;
				// returning true stops the timers and popup below from advancing.
				if (!musicPaused) {
					super.engine.pauseMusic();
					musicPaused = true;
				}
				return true;
			case 48:
				return true;
			default:
				return false;
		}
	}

	/** Draws the boost energy as ten cells; blinks while the blink timer runs. */
	private final void drawBoostBar(Graphics g, int x, int y) {
		// While the blink timer runs, the bar is hidden during every other 200-unit span of it.
		if (blinkTimer > 0 && blinkTimer / 200 % 2 == 0) {
			return;
		}
		int filled;
		// Ten cells cover 100.0 energy; 45.0 energy gives 4.5, so four lit cells. Each cell is 5
		// wide with a 1-pixel gap.
		if (boostCount > 0 && (filled = FixedMath.mul(655360, FixedMath.div(boostEnergy, 6553600)) >> 16) >= 0) {
			for (int i = 0; i < filled; i++) {
				g.setColor(0xFF8844);
				g.fillRect(x + i * 6, y, 5, 3);
			}
			for (int i = filled; i < 10; i++) {
				g.setColor(0x444444);
				g.fillRect(x + i * 6, y, 5, 3);
			}
		}
	}

	private void queueMessage(TextBuffer text, boolean shortLife) {
		// A normal message is dropped while a priority message still has time left.
		if (priorityMessageTime <= 0) {
			message.setLength(0);
			message.append(text);
			messageTime = shortLife ? 750 : 3000;
		}
	}

	public final void requestMessage(int id) {
		showMessage(id, false, false);
	}

	/**
	 * @param id        the string id of the message
	 * @param priority  true to show it in the priority slot, hiding the normal message
	 * @param shortLife true for a short display time
	 */
	private void showMessage(int id, boolean priority, boolean shortLife) {
		TextBuffer text = scene.obtainBuffer();
		scene.loadString(id);
		if (priority) {
			priorityMessage.setLength(0);
			priorityMessage.append(text);
			priorityMessageTime = shortLife ? 750 : 3000;
			// A priority message hides any normal message at once.
			messageTime = 0;
			return;
		}
		queueMessage(text, shortLife);
	}

	private final int sumPositiveTimes() {
		int sum = 0;
		for (int i = 0; i < checkpointTimes.length; i++) {
			// Entries of zero or below are left out of the sum.
			sum += checkpointTimes[i] > 0 ? checkpointTimes[i] : 0;
		}
		return sum;
	}

	private final void drawRankList(Graphics g, int x, int top) {
		for (int i = 0; i < racerCount; i++) {
			if (i == player.getRacePosition()) {
				// The player's row uses frame i + 4 to stand out; rows are 10 pixels apart.
				Draw.drawFrame(g, 9, i + 4, x, top + i * 10);
			} else {
				Draw.drawFrame(g, 9, i, x, top + i * 10);
			}
		}
	}

	private final void showPointsPopup(int value) {
		this.popupValue = value;
		popupStyle = 4;
		popupState = 2;
		popupTime = 0;
	}

	/**
	 * Builds the track map: the track outline plus the start and finish lines,
	 * and attaches every actor's marker to it.
	 */
	private void buildMap() {
		boolean pointToPoint = (trackFlags & 2) != 0;
		Board track = this.track;
		// The outline is always line 0; the start line is left out in mode 6, so there the finish
		// line takes index 1.
		int lineCount = pointToPoint ? 3 : 2;
		if (gameMode == 6) {
			lineCount--;
		}
		short[][] lines = new short[lineCount][];
		int[] colors = new int[lineCount];
		int[] point = pointBuffer;
		int[] direction = vectorBuffer;
		int line = 0;
		int pointCount;
		// The shift applies to the whole sum: two shorts per point, plus one extra point on
		// circuits to close the loop.
		lines[0] = new short[(pointCount = track.getPointCount()) + (pointToPoint ? 0 : 1) << 1];
		colors[0] = 0xCCCCCC;
		int vertex = 0;
		for (int i = 0; i < pointCount; i++) {
			track.evaluate(track.getPointPos(i), point, null, null);
			lines[0][vertex] = (short) (point[0] >> 16);
			lines[0][vertex + 1] = (short) (point[2] >> 16);
			vertex += 2;
		}
		if (!pointToPoint) {
			// close the loop of a circuit
			lines[0][vertex] = lines[0][0];
			lines[0][vertex + 1] = lines[0][1];
		}
		line++;
		if (gameMode != 6) {
			lines[1] = new short[4];
			colors[1] = 0xFFFFFF;
			track.evaluate(startLinePos, point, direction, null);
			// Normalizing first makes the line reach 3.5 units to each side of the track, along
			// the perpendicular (z, -x).
			FixedMath.normalize(direction);
			lines[1][0] = (short) (point[0] + FixedMath.mul(direction[2], -229376) >> 16);
			lines[1][1] = (short) (point[2] - FixedMath.mul(direction[0], -229376) >> 16);
			lines[1][2] = (short) (point[0] + FixedMath.mul(direction[2], 229376) >> 16);
			lines[1][3] = (short) (point[2] - FixedMath.mul(direction[0], 229376) >> 16);
			line++;
		}
		if (pointToPoint) {
			lines[line] = new short[4];
			colors[line] = 0xFFFFFF;
			track.evaluate(finishLinePos, point, direction, null);
			FixedMath.normalize(direction);
			lines[line][0] = (short) (point[0] + FixedMath.mul(direction[2], -229376) >> 16);
			lines[line][1] = (short) (point[2] - FixedMath.mul(direction[0], -229376) >> 16);
			lines[line][2] = (short) (point[0] + FixedMath.mul(direction[2], 229376) >> 16);
			lines[line][3] = (short) (point[2] - FixedMath.mul(direction[0], 229376) >> 16);
		}
		segments = new MeshGroup();
		segments.setLines(lines, colors);
		camera = new Camera2();
		Actor[] actors = this.actors;
		for (int i = 0; i < actors.length; i++) {
			MeshGroup marker = actors[i].getMapMarker();
			segments.addChild(marker);
			marker.refresh();
			// Markers start hidden and are shown later as needed.
			marker.setVisible(false);
		}
	}

	private void setLocked(boolean locked) {
		if (this.locked != locked) {
			this.locked = locked;
		}
	}

	/**
	 * Projects an actor to screen coordinates, clamped to the view. An actor that
	 * cannot be projected is placed at the bottom edge by its lateral offset.
	 */
	private final void projectToScreen(int[] result, Actor actor) {
		// This fills vectorBuffer, so callers must pass a different array as the result; the label
		// and score drawers pass pointBuffer.
		int[] world = vectorBuffer;
		world[0] = actor.getWorldX();
		// Values are 16.16 fixed point, so 29491 lifts the anchor about 0.45 units above the
		// actor.
		world[1] = actor.getWorldY() + 29491;
		world[2] = actor.getWorldZ();
		Engine.project(result, world, viewWidth, viewHeight, viewTransform);
		int bottom = viewHeight;
		int x = result[0];
		int y = result[1];
		// Integer.MAX_VALUE marks a point that could not be projected. The fallback puts the actor
		// on the bottom edge, half a view width per unit of lateral distance from the player,
		// rounded by the added 32768.
		if (x == Integer.MAX_VALUE) {
			int dx = actor.getX() - player.getX();
			x = screenCenterX + (FixedMath.mul(viewWidth << 15, dx) + 32768 >> 16);
			y = bottom;
		}
		int clampedX = Math.min(viewWidth, Math.max(0, x));
		int clampedY = Math.min(clientHeight, Math.max(0, y));
		result[0] = clampedX;
		result[1] = clampedY;
	}

	private final void drawBodyLabel(Graphics g, Actor actor) {
		int[] point = pointBuffer;
		projectToScreen(point, actor);
		int x = point[0];
		int y = point[1];
		Draw.drawFrame(g, 2, 0, x, y);
		if (gameMode != 7) {
			int rank = actor.getRacePosition() + 1;
			TextBuffer text = scene.obtainBuffer();
			super.engine.formatNumber(rank, false, text);
			scene.drawText(text, 2, x, y - 2, 33);
		}
	}

	private void drawBodyScore(Graphics g, Actor actor) {
		int[] point = pointBuffer;
		projectToScreen(point, actor);
		int x = point[0];
		int y = point[1];
		Draw.drawFrame(g, 2, 0, x, y);
		// The score is shown without its low 12 bits.
		int score = actor.getScore() >> 12;
		TextBuffer text = scene.obtainBuffer();
		super.engine.formatNumber(score, false, text);
		text.append(" ");
		text.append(getText(132));
		scene.drawText(text, 2, x, y - 2, 33);
	}

	/** Draws the widget animation over an actor, restarting it once it has ended. */
	private void drawBodyWidget(Graphics g, Actor actor) {
		int[] point = screenPoint;
		projectToScreen(point, actor);
		int x = point[0];
		int y = point[1];
		if (widgetAnim.isPlaying()) {
			widgetAnim.draw(g, x, y);
			return;
		}
		// A finished animation is restarted here, but nothing is drawn for this frame.
		widgetAnim.start(5, 4);
	}

	/**
	 * @return the index of the zone containing the position, or -1 if there is none
	 */
	private byte findZoneAt(int x, int y, int z) {
		for (byte i = 0; i < segmentCount; i++) {
			Zone zone = rowBounds[i];
			// Bounds are inclusive and the first matching zone in index order wins; z is not used.
			if (x >= zone.minX && x <= zone.maxX && y >= zone.minY && y <= zone.maxY) {
				return i;
			}
		}
		return -1;
	}
}
