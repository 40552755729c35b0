package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class GameScene extends BaseScreen {
    private static final int[] dbg_vCounts = new int[4];
    private static final int[] dbg_iCounts = new int[4];
    private static final int[] dbg_weights = new int[4];
    /**
     * Shared scratch transform; each use starts with setIdentity.
     */
    public static final Transform tempTransform = new Transform();
    private static int accel = 92;
    private static int climb = 4;
    private int distance;
    private int lapCount;
    private static int savedIndex;
    private static int savedCount;
    private int countdown;
    private boolean paused;
    private Actor cameraTarget;
    private int cameraX;
    private int cameraY;
    private int cameraZ;
    private boolean cameraLocked;
    private World world;
    private Transform cameraTransform;
    private Transform objectTransform;
    private Group rootGroup;
    private Group[] groups;
    private int clearColor;
    private int bonus;
    private int mode;
    private int endAngle;
    private int endPos;
    private int cursor;
    private int baseZ;
    private int bonusCount;
    private Node chassisNode;
    private Node rightHandle;
    private AnimTrack stageTrack;
    private Node[] frontWheelNodes = new Node[2];
    private Node leftFrontWheelNode;
    private int bonusTimer;
    private Actor companion;
    private Actor player;
    private Actor[] actors;
    private Actor physicsActor;
    private Actor fallbackPhysicsActor;
    private int energy;
    private int totalEnergy;
    private int accelRate;
    private int stunState;
    private int stunTimer;
    private Actor lastStunner;
    private Track track;
    private int baseOffset;
    private int currentOffset;
    private int gripLevel;
    private static int[][] shadowVertices = new int[4][4];
    private int fuel_lvl;
    private int keySteer = 0;
    private int keyCounter = 0;
    private int lifespan;
    private Node pivotNode;
    private Node pipeNode;
    private Node cylinderNode;
    private byte introPhase = -1;
    private FrameAnimation introAnim;
    private FrameAnimation animLeft;
    private FrameAnimation animRight;
    private int introTime;
    private Node introRoot;
    private Node introPanel;
    private Node[] introFrames;
    private static final int[] u_shadowLRTBFB2x = {-29491, -22937, 29491, 42598};
    private static final int[] u_shadowLRTBFB = {-22937, -16384, 22937, 16384};
    private Actor bonusTarget;
    private boolean bonusMode;
    private int bonusElapsed;
    private int bonusDelay;
    private boolean bonusSlowdown;
    private int bonusDuration;
    private int bonusZoom = 806092;
    private int timerTarget;
    private int timerRemaining;
    private boolean bonusLocked;
    private boolean actionActive;
    private boolean pendingExit;
    private int actionHoldTimer;
    private boolean broadcastAction;
    private int actionHoldDuration;
    private AnimTrack animTrack;
    private int followPosition;
    private int followSpeed;
    private Node[][] sceneryNodes;
    private boolean[] scenerySlotsBusy;
    private Node[][] trafficNodes;
    private boolean[] trafficSlotsBusy;
    private int sceneryDisableFlags;
    private int leftSceneryTime;
    private int rightSceneryTime;
    private int leftSceneryDistance;
    private int rightSceneryDistance;
    private boolean centerBlocked;
    private boolean rearBlocked;
    private int rearSceneryTime;
    private int rearSceneryDistance;
    private int effectSegment;
    private int effectTimerNear;
    private int effectTimerFar;
    private int trafficDistance;
    private int trafficMinGap;
    private int trafficMaxGap;
    private int trafficBias;
    private int rightTrafficCount;
    private int leftTrafficCount;
    private int effectDelay;
    private int randomSpawnMode;
    private int randomSpawnTimer;
    private int cooldownTimer;
    private boolean ended = false;
    private boolean fadingOut;
    private int fadeDelay;
    private int fadeLevel;

    private void setSteer(int val) {
        // Steer is clamped to [-100.0, 100.0] in 16.16, and each input restarts the 3000 ms key
        // counter.
        keySteer = Math.min(val, 6553600);
        keySteer = Math.max(keySteer, -6553600);
        keyCounter = 3000;
    }

    private void updateFrame(int dt) {
        int fullDt = dt;
        // Spawning, timers and physics run at a quarter of the frame time during a bonus slowdown
        // or a fade-out, but never below 1 ms, so countdowns still move (dt 3 gives 0, raised to
        // 1). The && binds first: a fade-out slows time even outside bonus mode. The side
        // animations, intro, fade and update() keep using fullDt.
        if (bonusMode && bonusSlowdown || fadingOut) {
            dt = Math.max(dt >> 2, 1);
        }
        if (animLeft.isRunning()) {
            animLeft.update(fullDt);
        }
        if (animRight.isRunning()) {
            animRight.update(fullDt);
        }
        if (bonusTimer > 0) {
            bonusTimer -= dt;
        }
        boolean visible = player.isVisible();
        chassisNode.setRenderingEnable(visible);
        rightHandle.setRenderingEnable(visible);
        // Intro phases: 0 slides in over 1250 ms, 1 plays introAnim, 2 slides back as introTime
        // counts down, and -1 means no intro. They use fullDt, so the intro is never slowed.
        if (introPhase != -1) {
            // Intro panel: slides in, plays its animation, then slides out.
            intro: {
                switch (introPhase) {
                    case 0:
                        introTime += fullDt;
                        if (introTime > 1250) {
                            introTime = 1250;
                            introPhase = 1;
                        }
                        break;
                    case 1:
                        if (introAnim.isRunning()) {
                            introAnim.update(fullDt);
                            break;
                        }
                        introPhase = 2;
                        // When the intro animation ends, the machine enters state 41, one of the
                        // two states in which the race logic below runs.
                        machine.changeState(41);
                        break;
                    case 2:
                        introTime -= fullDt;
                        if (introTime < 0) {
                            introTime = 0;
                            introRoot.setRenderingEnable(false);
                            introPhase = -1;
                            // Leaving the block skips the layout below, so the hidden root is not
                            // re-enabled.
                            break intro;
                        }
                        break;
                    default:
                        break;
                }
                // progress goes 0 to 1.0 as introTime goes 0 to 1250. height moves from 2808685 at
                // 0 to 748982 at 1.0. In phase 0 offsetX goes from -100.0 to 0.
                int progress = FixedMath.fraction(0, 1250, introTime);
                int height = 2808685 + FixedMath.mul(progress, -2059703);
                int visibleFrame = -1;
                int offsetX = 0;
                switch (introPhase) {
                    case 0:
                        // -1 matches no frame, so all three frames stay hidden while the panel
                        // slides in.
                        visibleFrame = -1;
                        offsetX = -6553600 + FixedMath.mul(progress, 6553600);
                        break;
                    case 1:
                        visibleFrame = introAnim.frame;
                        break;
                    case 2:
                        visibleFrame = 2;
                        break;
                    default:
                        break;
                }
                for (int k = 0; k < 3; k++) {
                    introFrames[k].setRenderingEnable(k == visibleFrame);
                }
                Engine.setNodeTranslation(introPanel, 0, height, 3744914);
                Engine.translateNode(introPanel, offsetX, 65536, 0);
                introRoot.setRenderingEnable(true);
            }
            // During phases 0 and 1 only sprites advance and the rest of the frame is skipped.
            // Phase 2, and the frame in which the intro ends, go on to the race logic.
            if (introPhase != 2) {
                updateSprites(dt);
                return;
            }
        }
        if (cooldownTimer > 0) {
            cooldownTimer -= dt;
        }
        // accelRate counts signed time in one direction: up while the direction is 0, down
        // otherwise. It is reset to zero whenever the direction flips.
        if (player.getDirection() == 0) {
            if (accelRate < 0) {
                accelRate = 0;
            }
            accelRate += dt;
        } else {
            if (accelRate > 0) {
                accelRate = 0;
            }
            accelRate -= dt;
        }
        // Spawning, physics, fading and stun recovery run only in machine states 41 and 49.
        if (machine.stateId != 41 && machine.stateId != 49) {
            return;
        }
        if (mode == 6) {
            if (randomSpawnMode == 1) {
                if (randomSpawnTimer > 0) {
                    randomSpawnTimer -= dt;
                } else {
                    int position = player.getPosition();
                    // The random car goes 10.0 to 40.0 ahead, wrapped onto the player's track.
                    spawnRandomCar(player.getTrack().wrap(position + engine.randomRange(655360, 2621440)));
                }
            }
        }
        if (mode != 7) {
            // Traffic spawning ahead of the player.
            int freeTraffic = 0;
            for (int k = 0; k < trafficNodes.length; k++) {
                freeTraffic += trafficSlotsBusy[k] ? 0 : 1;
            }
            if (freeTraffic > 0) {
                // dt << 6 turns milliseconds into 16.16 seconds with 1024 in place of 1000. If
                // FixedMath.mul is a 16.16 product, travelled is speed * dt / 1024; speed 409600
                // (6.25) over 16 ms gives 6400 (about 0.1).
                int scaledDt = dt << 6;
                Engine eng = engine;
                int position = player.getPosition();
                int speed;
                int travelled = FixedMath.mul(speed = player.getSpeed(), scaledDt);
                Track playerTrack;
                // Spawn point is 19.0 ahead of the player. Cell flag 2 and centerBlocked both stop
                // spawning there.
                int ahead = (playerTrack = player.getTrack()).wrap(position + 1245184);
                int aheadFlags = playerTrack.getFlags(playerTrack.getCellIndex(ahead));
                boolean canSpawn = !centerBlocked && (aheadFlags & 2) == 0;
                trafficDistance -= travelled;
                // Traffic appears only above speed 409600 (6.25) and when the engine allows
                // spawning.
                if (canSpawn && speed > 409600 && !eng.isSpawningBlocked()) {
                    int trafficCount = leftTrafficCount + rightTrafficCount;
                    int trafficLimit = eng.getLeftTrafficLimit() + eng.getRightTrafficLimit();
                    // leftShare is the left cars' fraction of all traffic in 16.16; 1 left out of
                    // 4 gives 16384 (0.25). With no traffic it is 0, which avoids the division by
                    // zero and lets the left side spawn first.
                    int leftShare = trafficCount > 0 ? (leftTrafficCount << 16) / trafficCount : 0;
                    boolean spawned = false;
                    if (trafficDistance <= 0) {
                        if (trafficCount < trafficLimit && (short) fuel_lvl > 0) {
                            if (eng.randomPercent() < 60) {
                                int steer = keySteer;
                                // Steer is compared with a random value in [-100.0, 100.0], so the
                                // chance of a mirrored car grows with steer; full right steer
                                // always mirrors.
                                boolean mirrored = eng.randomRange(-6553600, 6553600) < steer;
                                int type = 23;
                                // From level 7, steer above 25.0 can pick type 24, with chance
                                // (steer - 25) / 75. At full steer that is always 24.
                                if (engine.getLevel() >= 7 && steer > 1638400) {
                                    type = eng.randomRange(1638400, 6553600) < steer ? 24 : 23;
                                }
                                spawnSpecialCar(ahead, type, mirrored);
                                spawned = true;
                            } else if (rightTrafficCount < eng.getRightTrafficLimit()) {
                                spawnRightTraffic(ahead);
                                spawned = true;
                            } else if (leftTrafficCount < eng.getLeftTrafficLimit()) {
                                spawnLeftTraffic(ahead);
                                spawned = true;
                            }
                        } else if (leftTrafficCount < eng.getLeftTrafficLimit() && leftShare <= 65536 - trafficBias) {
                            if (rightSceneryTime < 2000 || rightSceneryDistance < 393216) {
                                spawnLeftTraffic(ahead);
                                spawned = true;
                            }
                        } else if (rightTrafficCount < eng.getRightTrafficLimit()) {
                            spawnRightTraffic(ahead);
                            spawned = true;
                        }
                        if (spawned) {
                            // A spawn also restarts the right-scenery timers, so a car and
                            // right-side scenery are not placed close together. sortByPosition
                            // keeps the actor order valid after the insert.
                            rightSceneryTime = scaleByFactor(4000, 15000);
                            rightSceneryDistance = scaleByFactorAlt(786432, 5324800);
                            trafficDistance = scaleByFactorGap(trafficMinGap, trafficMaxGap);
                            sortByPosition();
                        }
                    }
                }
            }
            // Roadside scenery and track effects.
            int freeScenery = 0;
            for (int k = 0; k < sceneryNodes.length; k++) {
                freeScenery += scenerySlotsBusy[k] ? 0 : 1;
            }
            if (freeScenery > 0) {
                int scaledDt = dt << 6;
                Engine eng = engine;
                boolean noScenery = (sceneryDisableFlags & 1) != 0;
                boolean noEffects = (sceneryDisableFlags & 2) != 0;
                int position = player.getPosition();
                int speed;
                int travelled = FixedMath.mul(speed = player.getSpeed(), scaledDt);
                Track playerTrack;
                int ahead = (playerTrack = player.getTrack()).wrap(position + 1245184);
                int behind = playerTrack.wrap(position - 458752);
                int near = playerTrack.wrap(position + 655360);
                int aheadFlags = playerTrack.getFlags(playerTrack.getCellIndex(ahead));
                boolean aheadFree = !centerBlocked && (aheadFlags & 2) == 0;
                int behindFlags = playerTrack.getFlags(playerTrack.getCellIndex(behind));
                boolean behindFree = !rearBlocked && (behindFlags & 2) == 0;
                int nearFlags = playerTrack.getFlags(playerTrack.getCellIndex(near));
                // A flagged cell 10.0 ahead marks its segment for effects once effectDelay has run
                // out. The two effect timers count only while that cell stays flagged.
                boolean nearMarked = effectDelay <= 0 && (nearFlags & 2) != 0;
                if (!noScenery && aheadFree) {
                    // Below 2.5 a side's spacing counts in time, otherwise in distance. Either one
                    // reaching zero places scenery.
                    if (speed < 163840) {
                        leftSceneryTime -= dt;
                    } else {
                        leftSceneryDistance -= travelled;
                    }
                    if (leftSceneryTime <= 0 || leftSceneryDistance <= 0) {
                        // Left scenery sits at a lateral offset between -1.1 and -0.3. The right
                        // side mirrors it at 0.3 to 1.1.
                        acquireActor(7, -1, ahead, -72089 + eng.randomRange(0, 52428));
                        leftSceneryTime = scaleByFactor(4000, 15000);
                        leftSceneryDistance = scaleByFactorAlt(786432, 5324800);
                    }
                    if (speed > 409600) {
                        if (speed < 163840) {
                            rightSceneryTime -= dt;
                        } else {
                            rightSceneryDistance -= travelled;
                        }
                        if (rightSceneryTime <= 0 || rightSceneryDistance <= 0) {
                            acquireActor(6, -1, ahead, 72089 - eng.randomRange(0, 52428));
                            rightSceneryTime = scaleByFactor(4000, 15000);
                            rightSceneryDistance = scaleByFactorAlt(786432, 5324800);
                        }
                    }
                    sortByPosition();
                }
                // Scenery is placed 7.0 behind the player only while slower than 6.25 and when the
                // rear cell is free.
                if (!noScenery && behindFree && speed < 409600) {
                    if (speed < 163840) {
                        rearSceneryTime -= dt;
                    } else {
                        rearSceneryDistance -= travelled;
                    }
                    if (rearSceneryTime <= 0 || rearSceneryDistance <= 0) {
                        acquireActor(6, -1, behind, 72089 - eng.randomRange(0, 52428));
                        rearSceneryTime = scaleByFactor(4000, 15000);
                        rearSceneryDistance = scaleByFactorAlt(786432, 5324800);
                    }
                }
                if (nearMarked) {
                    int cell = track.getCellIndex(near);
                    effectSegment = track.getSegment(cell);
                    effectTimerNear -= dt;
                    effectTimerFar -= dt;
                }
                // The marked segment is dropped once the player reaches it.
                if (player.getSegment() == effectSegment) {
                    effectSegment = -1;
                }
                if (!noEffects && effectSegment >= 0) {
                    int segmentStart = track.getSegmentStart(effectSegment);
                    if (effectTimerNear <= 0) {
                        Actor effect;
                        // Effects go 5.5 and 7.0 past the segment start on opposite sides, each
                        // about every 0.7 to 1.5 s. acquireActor can return null here when no slot
                        // is free.
                        if ((effect = acquireActor(10, -1, segmentStart + 360448, -203161)) != null) {
                            effect.setMode(3);
                        }
                        effectTimerNear = scaleByFactor(700, 1500);
                    }
                    if (effectTimerFar <= 0) {
                        Actor effect;
                        if ((effect = acquireActor(10, -1, segmentStart + 458752, 137625)) != null) {
                            effect.setMode(2);
                        }
                        effectTimerFar = scaleByFactor(700, 1500);
                    }
                }
            }
        }
        updatePhysics(dt, true);
        if (fadingOut) {
            // With 16.16 multiplication this takes 1835 per millisecond off the level, so a full
            // 6553600 (100.0) fades to zero in about 3.6 s. onFadeComplete runs once the level is
            // clamped to zero.
            fadeLevel -= FixedMath.mul(1835, fullDt << 16);
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                onFadeComplete();
            }
        } else if (fadeDelay >= 0) {
            fadeDelay += fullDt;
            if (fadeDelay >= 1000) {
                fadeDelay = -1;
            }
        } else {
            fadeLevel += FixedMath.mul(3276, fullDt << 16);
            if (fadeLevel >= 6553600) {
                fadeLevel = 6553600;
            }
        }
        if (actionActive) {
            updateState(dt);
        }
        update(fullDt);
        refreshLayout();
        if (stunTimer > 0) {
            stunTimer -= dt;
            // Stun recovery fires only when the timer goes below zero. It clears the stunner and
            // sets stunState to 1.
            if (stunTimer < 0) {
                lastStunner = null;
                stunTimer = 0;
                stunState = 1;
            }
        }
    }

    private void updateSprites(int dt) {
        for (int i = 0; i < actors.length; i++) {
            Actor actor;
            int state;
            // Only active actors with flag 4 that are not in state 1 or 2 have their controllers
            // advanced.
            if ((actor = actors[i]).isActive() && actor.hasFlag(4) && (state = actor.getState()) != 1 && state != 2) {
                actor.getController().update(dt);
            }
        }
    }

    public final int getStage() {
        return stageTrack.stage;
    }

    /**
     * Returns a fresh copy of the footprint used for actors without model bounds. Types 23 and 24
     * get the larger one. Index 0 and 2 are the x edges, 1 and 3 the z edges.
     */
    private static int[] getShadowColors(int type) {
        int[] is = new int[4];
        switch (type) {
            case 23:
            case 24:
                is[0] = u_shadowLRTBFB2x[0];
                is[1] = u_shadowLRTBFB2x[1];
                is[2] = u_shadowLRTBFB2x[2];
                is[3] = u_shadowLRTBFB2x[3];
                break;
            default:
                is[0] = u_shadowLRTBFB[0];
                is[1] = u_shadowLRTBFB[1];
                is[2] = u_shadowLRTBFB[2];
                is[3] = u_shadowLRTBFB[3];
                break;
        }
        return is;
    }

    private void buildShadow(Actor actor, Quad quad) {
        // The shadow is built in two passes. First the footprint is scaled and turned by the roll,
        // then squared back into an axis-aligned box, so the quad stays a rectangle. Only then is
        // it placed at the actor and turned by its heading.
        int heading = FixedMath.atan2(actor.getDirX(), actor.getDirZ());
        int[] bounds;
        if (actor.hasFlag(1)) {
            bounds = engine.getModelBounds(actor.getModelId());
        } else {
            bounds = getShadowColors(actor.getType());
        }
        int[][] corners;
        (corners = shadowVertices)[0][0] = bounds[0];
        corners[0][1] = 0;
        corners[0][2] = bounds[3];
        corners[0][3] = 65536;
        corners[1][0] = bounds[2];
        corners[1][1] = 0;
        corners[1][2] = bounds[3];
        corners[1][3] = 65536;
        corners[2][0] = bounds[2];
        corners[2][1] = 0;
        corners[2][2] = bounds[1];
        corners[2][3] = 65536;
        corners[3][0] = bounds[0];
        corners[3][1] = 0;
        corners[3][2] = bounds[1];
        corners[3][3] = 65536;
        int roll;
        // The player uses baseOffset in place of its own roll. Actors with flag 16 have their
        // steer angle taken off the roll.
        if (actor == player) {
            roll = baseOffset + actor.getRollOffset();
        } else {
            roll = actor.getRoll() + actor.getRollOffset();
            if (actor.hasFlag(16)) {
                roll -= FixedMath.normalizeAngle(actor.getSteerAngle());
            }
        }
        // Narrow the shadow while the actor is tilted.
        int scaleX = 65536;
        // A roll over 6553 (0.1) narrows the shadow to 55705 (0.85) of its width. The scale is
        // applied before the roll rotation.
        if (Math.abs(roll) > 6553) {
            scaleX = 55705;
        }
        Transform transform;
        (transform = tempTransform).setIdentity();
        Engine.scale(transform, scaleX, 65536, 65536);
        Engine.rotate(transform, FixedMath.toRotationAngle(roll), 0, 65536, 0);
        for (int c = 0; c < 4; c++) {
            Engine.transformPoint(transform, corners[c]);
        }
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int c = 0; c < 4; c++) {
            if (corners[c][0] < minX) {
                minX = corners[c][0];
            }
            if (corners[c][0] > maxX) {
                maxX = corners[c][0];
            }
            if (corners[c][2] < minZ) {
                minZ = corners[c][2];
            }
            if (corners[c][2] > maxZ) {
                maxZ = corners[c][2];
            }
        }
        corners[0][0] = minX;
        corners[0][1] = 0;
        corners[0][2] = maxZ;
        corners[0][3] = 65536;
        corners[1][0] = maxX;
        corners[1][1] = 0;
        corners[1][2] = maxZ;
        corners[1][3] = 65536;
        corners[2][0] = maxX;
        corners[2][1] = 0;
        corners[2][2] = minZ;
        corners[2][3] = 65536;
        corners[3][0] = minX;
        corners[3][1] = 0;
        corners[3][2] = minZ;
        corners[3][3] = 65536;
        transform.setIdentity();
        Engine.translate(transform, actor.getX(), 0, actor.getZ());
        Engine.rotate(transform, FixedMath.toRotationAngle(heading), 0, 65536, 0);
        for (int c = 0; c < 4; c++) {
            Engine.transformPoint(transform, corners[c]);
            quad.setVertex(c, corners[c]);
        }
    }

    private final void startTimer(int target) {
        this.timerTarget = target;
        timerRemaining = 1000;
    }

    public final boolean isActive() {
        return bonusMode;
    }

    public final boolean isCurrent(Actor act) {
        if (bonusTarget == act) {
            return true;
        }
        return false;
    }

    /**
     * Kind picks the delay, duration and lock. An unknown kind keeps the previous delay and
     * duration but still clears the lock and turns slowdown on. Kind 5 runs without slowdown.
     */
    public final void setState(Actor target, int kind) {
        bonusZoom = 806092;
        bonusSlowdown = true;
        boolean lock = false;
        switch (kind) {
            case 0:
                bonusDelay = 1000;
                bonusDuration = 1200;
                lock = true;
                break;
            case 1:
                bonusDelay = 0;
                bonusDuration = 3000;
                lock = false;
                break;
            case 2:
                bonusDelay = 0;
                bonusDuration = 1000;
                lock = false;
                break;
            case 3:
                bonusDelay = 500;
                bonusDuration = 1000;
                lock = false;
                break;
            case 4:
                bonusDelay = 0;
                bonusDuration = 0;
                lock = false;
                break;
            case 5:
                bonusSlowdown = false;
                bonusDelay = 0;
                bonusDuration = 500;
                lock = false;
                break;
            default:
                break;
        }
        // Leaving a locked bonus while one is still running starts a speed change to 70.0 over
        // 400.
        if (bonusLocked && !lock && bonusMode) {
            beginSpeedChange(4587520, 400);
        }
        bonusLocked = lock;
        this.bonusTarget = target;
        bonusElapsed = 0;
        bonusMode = true;
    }

    /**
     * Maps an event to the companion's next state and to the animation speed, which is 128 unless
     * the event sets one. Events with changePhysics reset motion on every other active actor with
     * flag 1.
     */
    private void handleEvent(int evt) {
        int nextState = -1;
        boolean changePhysics = false;
        int actionId = 128;
        boolean broadcast = false;
        switch (evt) {
            case 14:
                nextState = 15;
                break;
            case 17:
                player.setPose(11);
                break;
            case 19:
                player.setPose(12);
                break;
            case 23:
                nextState = 22;
                changePhysics = true;
                break;
            case 25:
                nextState = 24;
                changePhysics = true;
                break;
            case 27:
                actionId = 80;
                broadcast = true;
                break;
            case 29:
                nextState = 30;
                actionId = 80;
                broadcast = true;
                break;
            case 33:
                nextState = 32;
                changePhysics = true;
                actionId = 77;
                break;
            case 35:
                nextState = 34;
                changePhysics = true;
                actionId = 77;
                break;
            case 36:
                nextState = 37;
                changePhysics = false;
                broadcast = false;
                actionId = 77;
                break;
            case 39:
                nextState = 40;
                changePhysics = false;
                broadcast = false;
                actionId = 77;
                break;
            case 41:
                nextState = 42;
                changePhysics = true;
                broadcast = false;
                actionId = 77;
                break;
            case 43:
                nextState = 44;
                broadcast = true;
                break;
            default:
                break;
        }
        if (changePhysics) {
            Actor[] all = actors;
            for (int i = 0; i < all.length; i++) {
                Actor other;
                if ((other = all[i]) != player && other.isActive() && other.hasFlag(1)) {
                    all[i].resetMotion();
                }
            }
        }
        switch (evt) {
            case 33:
                {
                    // The player stops, and two kind-4 actors are placed about 5.0 and 5.2 ahead
                    // on opposite sides, then locked in place. acquireActor's result is used
                    // without a null check.
                    player.setSpeed(0);
                    int position = player.getPosition();
                    int leftPos = track.wrap(position + 340786);
                    int rightPos = track.wrap(position + 327679);
                    Actor left;
                    (left = acquireActor(4, -1, leftPos, -22937)).setMode(4);
                    left.setLateral(-51472);
                    left.snapToTrack();
                    left.alignToTrack();
                    left.setLocked(true);
                    Actor right;
                    (right = acquireActor(4, -1, rightPos, 22937)).setMode(4);
                    right.setLateral(102944);
                    right.snapToTrack();
                    right.alignToTrack();
                    right.setLocked(true);
                    break;
                }
            case 36:
                {
                    Actor target;
                    // physicsActor takes priority. The event does nothing if both it and
                    // fallbackPhysicsActor are null.
                    if ((target = physicsActor != null ? physicsActor : fallbackPhysicsActor) != null) {
                        int position = track.wrap(target.getPosition() + 52428);
                        // The player is placed 0.8 past the target, at the target's lateral
                        // position.
                        player.placeAt(position, target.getLateral());
                        player.snapToTrack();
                        target.startAction(38, actionId);
                    }
                    break;
                }
            case 39:
                {
                    Actor target;
                    if ((target = physicsActor != null ? physicsActor : fallbackPhysicsActor) != null) {
                        setTarget(target);
                        target.setLocked(true);
                    }
                    break;
                }
            default:
                break;
        }
        if (nextState != -1) {
            companion.startAction(nextState, actionId);
        }
        // An evt of -1 starts nothing and leaves the action state alone.
        if (evt != -1) {
            actionActive = true;
            pendingExit = false;
            broadcastAction = broadcast;
            animTrack.speed = actionId;
            animTrack.start(evt, true, false);
            followPosition = -1;
            followSpeed = -1;
        }
    }

    private void updateState(int dt) {
        // While the player is paused the action animation still runs, but the player and track do
        // not move.
        if (!player.isPaused()) {
            player.update(dt);
            updateTrack(dt);
            refreshLayout();
        }
        AnimTrack anim;
        if ((anim = this.animTrack).isRunning()) {
            anim.update(dt);
            if (!anim.isRunning()) {
                // Some finished animations hold for 250 or 750 ms before finishAction. The rest
                // finish at once, and some of those set pendingExit first.
                switch (anim.animationId) {
                    case 14:
                    case 26:
                    case 27:
                    case 29:
                    case 31:
                    case 45:
                        actionHoldTimer = 250;
                        break;
                    case 17:
                        actionHoldTimer = 750;
                        break;
                    case 23:
                    case 25:
                    case 36:
                    case 41:
                        pendingExit = true;
                        finishAction();
                        break;
                    case 33:
                        pendingExit = true;
                        finishAction();
                        break;
                    default:
                        finishAction();
                        break;
                }
                // actionHoldDuration keeps the hold that was started, because actionHoldTimer
                // counts down to -1.
                actionHoldDuration = actionHoldTimer;
                return;
            }
            int flags;
            // Flag 4 tracks the companion at a steady 2.5 per second, starting from its position
            // on the first frame. -1 means not started.
            if (((flags = anim.getFlags()) & 4) != 0) {
                // Follow the companion at a fixed pace.
                if (followPosition == -1) {
                    followPosition = companion.getPosition();
                    return;
                }
                int step = FixedMath.mul(dt << 6, 163840);
                followPosition = track.wrap(followPosition + step);
                return;
            }
            // Flag 8 starts at the companion's speed and loses about 1.0 per second each second
            // until it stops at 0.
            if ((flags & 8) != 0) {
                // Follow the companion while slowing down.
                if (followPosition == -1) {
                    followPosition = companion.getPosition();
                    return;
                }
                int scaledDt = dt << 6;
                if (followSpeed == -1) {
                    followSpeed = companion.getSpeed();
                } else if (followSpeed > 0) {
                    followSpeed -= FixedMath.mul(scaledDt, 65536);
                    if (followSpeed < 0) {
                        followSpeed = 0;
                    }
                }
                int step = FixedMath.mul(scaledDt, followSpeed);
                followPosition = track.wrap(followPosition + step);
                return;
            }
            // Any other animation frame clears the follow point, so the next follow starts fresh.
            followPosition = -1;
            return;
        }
        // Reached only after the animation has ended. Once the hold runs out finishAction runs
        // once, which clears actionActive.
        actionHoldTimer -= dt;
        if (actionHoldTimer <= 0) {
            actionHoldTimer = -1;
            finishAction();
        }
    }

    private void finishAction() {
        actionActive = false;
        broadcastAction = false;
        // Animation 17 ends without the hold event.
        if (animTrack.animationId != 17) {
            handleHoldEvent();
        }
    }
}
