package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

//
// Gameplay scene.
//
final class GameScene extends BaseScreen {

    private static final int[] A1 = new int[4];

    private static final int[] A2 = new int[4];

    private static final int[] A3 = new int[4];

    private static final int[] PAIR = new int[2];

    public static final Transform IDENTITY = new Transform();

    private static int FRAME_DIV = 4;

    private int counter;
    private int auxCounter;

    private static int cameraFov;
    private static int baseZ;

    private int phase;

    private Actor carried;

    private int leftX;
    private int rightX;
    private int topY;

    private World world;
    private Camera camera;
    private Transform cameraTransform;
    private Transform cameraTransform2;

    private Group rootGroup;
    private Group[] groups;

    private int delta;

    private byte kind;
    private byte nextStateCode;
    private byte flagByte;

    private static final short[][] ICON_PAIRS = {{76, 77}, {78, 79}, {74, 75}};

    private int pitch;
    private int mode;
    private byte flags;

    private int startZ;
    private int startTrackZ;
    private int endZ;
    private int endTrackZ;

    private SceneModule module;

    private boolean running;

    private int[] checkpointLaps;
    private int[] checkpointTimes;
    private int checkpointIndex;

    private int frameTime = 0;

    private int prevCursor;
    private int cursor;
    private int yOffset;
    private int baseOffset;
    private int currentOffset;
    private int marker;

    private AnimTrack[] tracks = new AnimTrack[2];

    private Node activeNode;

    private int segmentPrev;

    private Actor player;
    private Actor[] actors;
    private Actor[] actorsReversed;
    private Actor[] opponents;
    private Actor trackedActor;

    private int maxRange;
    private boolean limitReached;
    private int energy;
    private int hitCount;
    private boolean finishing;
    private int gripLevel;
    private int idleTime;
    private int gripLimit = 4587520;
    private int lapProgress;
    private boolean firstFrame;
    private int comboCount;
    private int multiplier;

    private Board board;

    private int[] rangeA;
    private int[] rangeB;

    private boolean[] collected;

    private int statsA;
    private int statsB;
    private int statsC;

    private int totalLaps;
    private int invTotalLaps;
    private int accelA;
    private int accelB;
    private int accelC;

    private int lapTimer;

    private int[] baseAngles;

    private int lapElapsed;
    private int flashTimer;

    private static int[][] colorTable = new int[4][4];

    private int scoreValue;

    private int velocityX = 0;
    private int velocityY = 0;

    private TextBuffer label;

    private int hudOffset;
    private int animDelay;
    private int animIndex;
    private int angle;

    private Node flameNode;
    private Node beamNode;
    private Node arrowNode;

    private boolean exitRequested;

    /**
     * -1 is the value restored at each round start. Event 39 sets it to 0.
     */
    private byte animState = -1;

    private Icon animator;

    private int animFrame;

    private Node anchorNode;

    private static final int[] LANE_OFFSETS_A = {-29491, -22937, 29491, 42598};
    private static final int[] LANE_OFFSETS_B = {-22937, -16384, 22937, 16384};

    private boolean engineRunning;
    private int frameTimer;
    private int blinkTimer;
    private boolean launched;
    private boolean tilt;
    private boolean resetCache;

    private Node markerNode;

    private AnimTrack actionQueue;

    private int targetIndex;
    private boolean engineOn;
    private boolean endReached;

    private int difficultyLevel;
    private int invDifficulty;
    private int spawnRate;
    private int spawnRateStart;
    private int timerA;
    private int timerB;
    private int spacingA;
    private int spacingB;
    private int timerC;
    private int spacingC;
    private int lastSpawn;
    private int shortDelayA;
    private int shortDelayB;
    private int nextGap;
    private int minGap;
    private int maxGap;
    private int secondaryRatio;
    private int spawnCount;
    private int specialCount;

    private Actor pendingActor;

    private int spawnIndex;
    private int extraLives;
    private int bombs;
    /**
     * Reset to -1 at each round start.
     */
    private int comboTarget = -1;
    private int comboIndex;
    private int bonusPoints;
    private int bonusLane;
    private int bonusTimer;
    private int stateTimer;

    private boolean pulseActive;
    private boolean blinking = false;

    private int accumA;
    private int accumB;
    private int lastTier;

    private boolean hintShown;
    private boolean cinematic;

    private int bankedValue;
    private int distanceBonus;

    private boolean hidingAds;
    private boolean blinkText;

    public final void onEvent(int event) {
        // The engine is read before the timer is reset, so the teardown path closes the same
        // engine this event started with.
        Engine sceneEngine = super.engine;
        timer.reset();
        switch (event) {
        // Teardown drops the camera, world and queue references, then pauses the engine before
        // closing the scene.
        case 36: {
            angle = -1;
            screenState = 0;
            animIndex = 0;
            animDelay = 0;
            camera = null;
            cameraTransform = null;
            cameraTransform2 = null;
            actionQueue = null;
            world = null;
            if (label != null)
                label = null;
            engine.setPaused(true);
            sceneEngine.closeScene();
            return;
        }

        case 37:
            return;

        case 38:
            handleEvent(kind);
            return;

        case 39:
            // Every actor is disabled before the animator plays, so none keeps updating during the
            // sequence.
            for (int index = this.actors.length - 1; index >= 0; index--)
                this.actors[index].setEnabled(false);
            animState = 0;
            animFrame = 0;
            anchorNode.setRenderingEnable(false);
            animator.play(1, 16);
            requestIdle();
            return;

        case 40: {
            input.playEffect(37);
            GameScene scene = this;

            scene.clearEntities();
            scene.setSteer(0);
            scene.velocityX = 0;
            scene.velocityY = 0;
            scene.comboTarget = -1;
            scene.comboIndex = 0;
            scene.bonusPoints = 0;
            scene.spawnCount = 0;
            scene.specialCount = 0;
            scene.bonusLane = 0;
            scene.distanceBonus = 0;
            Engine roundEngine = scene.engine;
            Actor[] allActors = scene.actors;
            // This loop assumes that actors holds at least 30 entries.
            for (int index = 0; index < 30; index++) {
                if (allActors[index].isAlive()) {
                    allActors[index].resetBall();
                }
            }

            int gameMode = scene.mode;
            scene.difficultyLevel = roundEngine.getDifficulty();
            scene.spawnRate = scene.spawnRateStart = roundEngine.getSpawnRate();
            scene.spawnIndex = 0;
            int startState = 26;
            int successState = 23;
            int failState = 25;
            // A track with at most one entry starts in state 14, unless the mode switch below
            // overrides it.
            if (scene.engine.trackData().length <= 1)
                startState = 14;
            switch (gameMode) {
            case 4:
                startState = 29;
                successState = 35;
                failState = 33;
                break;

            case 5:
                startState = 27;
                successState = 36;
                failState = 39;
                break;

            case 6:
                startState = 27;
                successState = 41;
                failState = 41;
                break;

            case 7:
                startState = 43;
                break;

            default:
                break;
            }
            // Mode 7 always starts in state 43, even on a one-entry track.
            if (gameMode == 7)
                startState = 43;
            scene.kind = (byte) startState;
            scene.nextStateCode = (byte) successState;
            scene.flagByte = (byte) failState;

            int[] opponentIds;
            int opponentCount = (opponentIds = roundEngine.trackData()).length;
            // All four lanes share one spawn line, 78643 past startZ.
            int spawnZ = scene.startZ + 78643;
            // Four starting lanes across the track
            int[] laneX = {58982, 19661, -19660, -58981};
            int[] laneZ = {spawnZ, spawnZ, spawnZ, spawnZ};
            // A mirrored track puts the player in lane 0, otherwise in lane 1. Opponents fill the
            // remaining lanes.
            int playerLane = scene.engine.isMirrored() ? 0 : 1;
            int playerX = laneX[playerLane];
            int playerZ = laneZ[playerLane];
            switch (gameMode) {
            // In mode 5 the player starts 327680 further along and faces exactly one opponent.
            // Modes 6 and 7 have no opponents.
            case 5:
                playerZ += 327680;
                opponentCount = 1;
                break;

            case 6:
            case 7:
                opponentCount = 0;
                break;

            default:
                break;
            }
            scene.player = scene.acquireActor(0, -1, playerZ, playerX);
            scene.setTarget(scene.player);
            roundEngine.rebuildTrack();
            if ((scene.flags & 2) != 0)
                scene.player.setStatic();
            if (opponentCount > 0) {
                int[] startAngles = new int[opponentCount];
                int[] ids = new int[opponentCount];
                if (opponentCount > 1) {
                    for (int index = 0; index < opponentCount; index++) {
                        startAngles[index] = -1;
                    }

                    int angleValue = roundEngine.getStartAngle();
                    // The shift binds after the subtraction, so this is (opponentCount - 1) << 16.
                    // It gives the even step between the start and base angles in fixed point, for
                    // example three opponents get two equal steps. The enclosing check keeps the
                    // divisor non-zero.
                    int angleStep = FixedMath.div(roundEngine.getBaseAngle() - angleValue, opponentCount - 1 << 16);
                    // Spread the opponents over the angle range in random order
                    for (int index = 0; index < opponentCount; index++) {
                        // Each opponent picks a random slot and then walks forward, wrapping to 0,
                        // until it finds a slot still holding the -1 marker. Fewer than
                        // opponentCount slots are ever filled when a search starts, so the walk
                        // always ends.
                        int slot = roundEngine.randomInt(0, opponentCount - 1);
                        while (startAngles[slot] != -1) {
                            if (++slot == opponentCount)
                                slot = 0;
                        }
                        startAngles[slot] = angleValue;
                        // The id goes into the same slot as the angle, so each opponent keeps its
                        // angle while the starting order is shuffled.
                        ids[slot] = opponentIds[index];
                        angleValue += angleStep;
                    }

                } else {
                    startAngles[0] = roundEngine.getBaseAngle();
                    ids[0] = opponentIds[0];
                }
                int lane = 0;
                int index = 0;
                // Lanes are handed out in order and the player's lane is skipped. The lane arrays
                // hold four entries, so at most three opponents fit beside the player.
                while (index < opponentCount) {
                    if (lane == playerLane)
                        lane++;
                    Actor opponent;
                    if ((opponent = scene.acquireActor(3, ids[index], laneZ[lane], laneX[lane])) != null)
                        opponent.setAngle(startAngles[index]);
                    if ((scene.flags & 2) != 0)
                        opponent.setStatic();
                    index++;
                    lane++;
                }
                // The opponents array is created only once and is reused by later rounds.
                if (scene.opponents == null)
                    scene.opponents = new Actor[opponentCount + 1];
            }
            if (gameMode == 4) {
                Actor special = scene.acquireActor(4, -1, playerZ - 131072, 52428);
                scene.specialCount++;
                special.setFrame((short) 3);
                special.setPivotX(655360);
                special.setPivotY(655360);
            }
            Board track = scene.board;
            // Start and end are snapped to the positions of the board entries that contain them.
            scene.startTrackZ = track.positionOf(track.indexOf(scene.startZ));
            scene.endTrackZ = track.positionOf(track.indexOf(scene.endZ));
            // Difficulty 0 fixes the spawn rate at 3 and skips the random timers. invDifficulty
            // then keeps its earlier value.
            if (scene.difficultyLevel > 0) {
                // This is the reciprocal of the difficulty level. The enclosing check keeps the
                // divisor non-zero.
                scene.invDifficulty = FixedMath.div(65536, scene.difficultyLevel);
                scene.timerA = scene.randomDelay(4000, 15000);
                scene.spacingA = scene.randomSpacing(786432, 5324800);
                scene.timerB = scene.randomDelay(4000, 15000);
                scene.spacingB = scene.randomSpacing(786432, 5324800);
                scene.timerC = scene.randomDelay(4000, 15000);
                scene.spacingC = scene.randomSpacing(786432, 5324800);
                scene.shortDelayA = scene.randomDelay(700, 1500);
                scene.shortDelayB = scene.randomDelay(700, 1500);
            } else {
                scene.spawnRateStart = 3;
                scene.spawnRate = 3;
            }
            int trackLength = scene.endZ - scene.startZ;
            int pickupTotal;
            if ((pickupTotal = roundEngine.getPrimaryCount() + roundEngine.getSecondaryCount()) > 0) {
                int gap;
                // The track is cut into pickupTotal + 2 equal gaps, and each gap may vary by a
                // quarter. For example, a length of 600 with 4 pickups gives a gap of 100, a
                // spread of 25 and a range of 75 to 125.
                int spread = (gap = trackLength / (pickupTotal + 2)) >> 2;
                scene.minGap = gap - spread;
                scene.maxGap = gap + spread;
                scene.nextGap = scene.randomGap(scene.minGap, scene.maxGap);
                // This is the secondary share of all pickups as a 16-bit fraction. For example, 1
                // secondary out of 4 gives 16384.
                if (pickupTotal > 0)
                    scene.secondaryRatio = (roundEngine.getSecondaryCount() << 16) / pickupTotal;
                else
                    scene.secondaryRatio = 0;
            }
            for (int index = 0; index < scene.groups.length; index++) {
                scene.groups[index].setRenderingEnable(false);
            }

            scene.updateSegmentVisibility();
            scene.counter = 0;
            scene.carried = null;
            scene.phase = 0;
            scene.engineRunning = false;
            scene.frameTimer = 0;
            scene.blinkTimer = 0;
            scene.flashTimer = 0;
            scene.launched = false;
            scene.tilt = false;
            scene.resetCache = false;
            scene.targetIndex = -1;
            scene.finishing = false;
            // Grip level and limit start equal, matching the field's initial value.
            scene.gripLevel = 4587520;
            scene.gripLimit = 4587520;
            if (scene.checkpointLaps != null) {
                Engine.fill(scene.checkpointLaps, 0);
                Engine.fill(scene.checkpointTimes, 0);
            }
            scene.checkpointIndex = 0;
            scene.extraLives = scene.engine.getExtraLives();
            scene.bombs = scene.engine.getBombs();
            scene.pendingActor = null;
            scene.animState = -1;
            scene.maxRange = 6553600;
            scene.limitReached = false;
            scene.hitCount = 0;
            scene.firstFrame = true;
            scene.engineOn = false;
            scene.comboCount = 0;
            scene.multiplier = 1;
            Engine.fill(scene.collected, false);
            scene.statsA = 0;
            scene.statsB = 0;
            scene.statsC = 0;
            scene.currentOffset = 0;
            scene.lapElapsed = 0;
            scene.lapTimer = 0;
            scene.cursor = 0;
            scene.prevCursor = 0;
            scene.hudOffset = 0;
            scene.engine.bindText(0, scene.label);
            scene.anchorNode.setRenderingEnable(false);
            scene.resetView();
            Engine lapEngine = scene.engine;
            Actor lead = scene.player;
            scene.totalLaps = lapEngine.getTotalLaps();
            scene.invTotalLaps = FixedMath.div(65536, scene.totalLaps);
            scene.accelA = lapEngine.getAccelA();
            scene.accelB = lapEngine.getAccelB();
            scene.accelC = lapEngine.getAccelC();
            int[] angles;
            (angles = new int[lapEngine.getSlotTotal()])[0] = 0;
            angles[1] = 0;
            for (int index = 2; index < angles.length; index++)
                angles[index] = lead.getInitialAngle(index - 2);

            scene.baseAngles = angles;
            int[] angleScales = new int[lapEngine.getSlotTotal()];
            for (int index = 0; index < angleScales.length; index++)
                angleScales[index] = FixedMath.div(65536, lead.getInitialAngle(index) - scene.baseAngles[index]);

            scene.updateOpponents(0);
            int opponentIndex = 0;
            // actorsReversed mirrors actors. Ball actors go into opponents in this reversed order,
            // starting from index 0 each round.
            for (int index = 0; index < scene.actors.length; index++) {
                Actor actor = scene.actors[scene.actors.length - index - 1];
                scene.actorsReversed[index] = actor;
                if (scene.opponents != null && actor.isBall()) {
                    scene.opponents[opponentIndex] = actor;
                    opponentIndex++;
                }
            }

            scene.sortByPosition();
            if (scene.opponents != null) {
                scene.sortByOrder();
            }
            scene.cursor = scene.baseOffset;
            scene.prevCursor = scene.baseOffset;
            scene.yOffset = 0;
            scene.currentOffset = scene.baseOffset;
            scene.endReached = false;
            scene.lastSpawn = -1;
            scene.bonusTimer = 0;
            scene.accumB = 0;
            scene.accumA = 0;
            scene.reset();
            scene.stateTimer = 0;
            scene.addStateFlags(-1);
            scene.setState(0);
            scene.resetState();
            scene.player.refresh();
            scene.running = false;
            // A zero-length update runs with running still false, to settle the first frame before
            // the sounds and the mode change.
            scene.update(0);
            scene.updateActiveBalls();
            // The engine mode changes only if that first update brought screenState to 100 and no
            // exit is pending.
            if (scene.screenState == 100 && !scene.exitRequested)
                scene.engine.setMode(scene.resolveSlotType());
            scene.engine.playSound(5);
            scene.engine.playSound(4);
            // The tier is captured after setup, so later tier changes compare against the starting
            // tier.
            scene.lastTier = scene.getSpeedTier();
            return;
        }

        case 41:
            addStateFlags(131072);
            requestIdle();
            return;

        case 42:
            hidingAds = false;
            applyFlags();
            resetState();
            if (this.mode == 6)
                showMessage(242, true, false);
            handleEvent(nextStateCode);
            return;

        case 43:
            hidingAds = false;
            applyFlags();
            resetState();
            if (this.mode == 5) {
                showMessage(241, true, false);
            } else if (this.mode == 2) {
                showMessage(234, true, false);
            }
            handleEvent(this.flagByte);
            return;

        case 44: {
            hidingAds = true;
            applyFlags();
            resetState();
            showMessage(229, true, false);
            super.engine.setTimer(2097152, 1);
            // Event 44 always finishes through state 33, whatever the mode.
            this.flagByte = 33;
            handleEvent(this.flagByte);
            return;
        }

        case 45:
        case 46:
        case 47: {
            GameScene scene = this;
            Engine resultEngine = super.engine;
            // The pending flag is cleared before the readiness check, so it is cleared on both
            // paths.
            scene.engine.setPending(false);
            if (resultEngine.isReady()) {
                byte slot;
                byte slotKind = Engine.slotType(slot = resultEngine.getCurrentSlot());
                int storedValue = resultEngine.getSlotValue(slot, slotKind);
                byte tier = scene.getSpeedTier();
                // The banked value never drops below zero. Only the amount above the stored slot
                // value is paid as a bonus: stored 500 and banked 650 adds 150.
                scene.bankedValue = Math.max(0, resultEngine.getSlotValue(slot, tier) + scene.distanceBonus);
                if (scene.bankedValue > storedValue) {
                    resultEngine.addBonus(scene.bankedValue - storedValue);
                }
                if (scene.hasTarget()) {
                    resultEngine.setSlot(scene.engine.getCurrentSlot());
                    byte foundSlot;
                    if ((foundSlot = resultEngine.findSlot(slot)) != -1 &&
                            !resultEngine.isLocked(foundSlot)) {
                        resultEngine.clearSlot(foundSlot);
                    }
                }
                resultEngine.saveSlotA(tier);
                resultEngine.setSlotValue(slot, scene.itemSlots());
                resultEngine.setSlotB(tier);
                resultEngine.setSlotC(tier);
                // After event 44 the first two scores are not recorded, but score C is always
                // written.
                if (!scene.hidingAds) {
                    resultEngine.setScoreA(scene.getDistance());
                    resultEngine.setScoreB(scene.lapProgress);
                }
                resultEngine.setScoreC(scene.getDistance());
                switch (scene.mode) {
                case 3:
                    resultEngine.setTimerA(scene.sumPositiveHeights());
                    break;

                case 6:
                    resultEngine.setTimerB(scene.bonusPoints);
                    break;

                default:
                    break;
                }
            }
            // The commit runs even when the engine is not ready, so any state changed before the
            // check is still committed.
            resultEngine.commit();
            break;
        }

        default:
            break;
        }
    }

    /**
     * Actions 20, 25 and 37 leave the input unconsumed so that it passes on. Every other action is
     * consumed.
     */
    public final void onKeyState(int k) {
        switch (this.input.getKeyAction(k)) {
        case 20:
        case 25:
        case 37:
            this.input.consumed = false;
            return;

        default:
            this.input.consumed = true;
            return;
        }
    }

    public final void onPointerUp(int i1) {
        if (this.input.findKey(i1) != -1) {
            this.startBlink(false);
        }
    }

    public final void onResume() {
    }

    public final int getKeyAction(int k) {
        switch (k) {
        case 36:
            return -4;

        case 37:
        case 41:
            return -1;

        // Key 51 maps to -1 only while an exit is requested. Otherwise it falls through to -2.
        case 51:
            if (exitRequested)
                return -1;
            break;

        default:
            break;
        }
        return -2;
    }

    public final int getActionCode(int k) {
        // Blocked input returns -5 before any key is examined.
        if (input.isBlocked())
            return -5;
        switch (k) {
        case 37:
        case 39:
        case 41:
        case 54:
        case 55:
            return -1;

        default:
            return -3;
        }
    }

    public final boolean isFinished() {
        return this.blinkText;
    }

    public final void pause() {
        this.startBlink(true);
    }
}
