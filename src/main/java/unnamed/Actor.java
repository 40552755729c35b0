/*
 * Keeps one race object's state in track space and steps it each frame. advance ages the state
 * timer, eases speed toward targetSpeed at the rate from rateFor, lets drift and steer die away,
 * moves non-player actors toward their lane, and moves along the Board through setTrackPosition,
 * which counts line crossings. It then calls updateTransform to turn position and lateral into
 * world coordinates. updateAi picks a lane from the follow or overtake target the scene set and
 * then clears both, so the scene must set them again before each call. trySpawn resets the motion,
 * race and state fields so that a pooled slot can be reused, and deactivate hands the slot back
 * through releaseActor.
 */
package unnamed;

import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * One pooled race object (player, opponent, traffic, pursuer, prop, spark, line marker), 30 per
 * GameScene. Positions are 16.16 track space: position along the Board, lateral across the road.
 * Speeds are 16.16 track units per 1024 ms; rates (acceleration) are speed units per 1024 ms.
 */
public class Actor {

    /**
     * The owner: it supplies the player, the Board and the engine, and it is told about catches,
     * landings, chases and released slots.
     */
    private final GameScene scene;
    private int poolIndex;
    /**
     * May be null: every use checks it first.
     */
    private AnimTrack animator;
    private int lateralSpeed;
    private Node[] nodes;
    private int topSpeedReached;
    private Actor followTarget;
    private Actor overtakeTarget;
    private int rank;
    private int storedTime;
    /**
     * trySpawn sets this to -1; it keeps that value until setSpawnIndex is called.
     */
    private short spawnIndex;
    private static final int MAX_ENERGY = 8;
    /**
     * The marker's actor field points back here; it is shown only for types 3 and 4.
     */
    private final MeshGroup marker = new MeshGroup();
    private final Transform pose = new Transform();
    /**
     * updateTransform and getCurve share these three arrays. Each fills them before reading them,
     * so neither depends on what the other left in them.
     */
    private final int[] scratch = new int[3];
    private final int[] scratchDir = new int[3];
    private final int[] scratchPoint = new int[3];
    private boolean active;
    private boolean enabled;
    /**
     * -1 until the first trySpawn.
     */
    private int type = -1;
    private short subtype;
    /**
     * 1 means the actor drives against the track: targetSpeed negates its cruising speed and
     * updateTransform flips its heading.
     */
    private int direction;
    private int variant;
    private int modelIndex;
    private int style;
    private int flags;
    /**
     * Codes the code tests: 1 crashed, 2 spinning, 8 and up an action, 11 and up stopped and not
     * collidable, 13 and 14 a catch, 15 and up paused.
     */
    private int state;
    // ms left in the current state; 0 = none.
    private int stateTimer;
    /**
     * Always stored wrapped by the Board (setTrackPosition, setPosition).
     */
    private int position;
    private int prevPosition;
    private int lateral;
    private int targetLateral;
    private int lateralDrift;
    private int height;
    private int speed;
    /**
     * The fixed cruising speed of a non-racer; random cars get 3.0 to 4.5.
     */
    private int baseSpeed;
    private int maxSpeed;
    // Fraction of the top speed an AI racer drives at (setAngle).
    private int pace;
    private int acceleration;
    // Handling, weight and grip are 1.0 for an actor that no car's stats were given to.
    private int handling = 65536;
    private int weight = 65536;
    private int grip = 65536;
    /**
     * Extra fraction of maxSpeed added while boosting, so 0.5 allows 1.5 times the top speed.
     */
    private int boost;
    private int drift;
    private int steer;
    private int boostTime;
    private int lapIndex;
    private int lapTime;
    /**
     * Sums the absolute travel, so driving backwards also adds; getScore reports it.
     */
    private int distance;
    /**
     * Drops by one per contact and stops at 0; a rammed chased car refills it.
     */
    private int energy;
    /**
     * Set to 1.0 on each contact and worn down by advance.
     */
    private int bounce;
    private int roll;
    private int headingOffset;
    /**
     * A window around the player in track units; while the ahead range is 0, advance never engages
     * the actor on its own.
     */
    private int chaseRangeAhead;
    private int chaseRangeBehind;
    private int lastDt;
    /**
     * Written only by updateTransform.
     */
    private int worldX;
    private int worldY;
    private int worldZ;
    private int dirX;
    /**
     * Starts as unit forward along +Z until the first updateTransform.
     */
    private int dirZ = 65536;
    private boolean boosting;
    // The brake key (setAccelerating) is held.
    private boolean braking;
    private boolean decelerating;
    private boolean locked;
    private boolean finished;
    private boolean pointToPoint;
    private boolean started;
    // A pursuer chasing the player (held by the scene through addEntity).
    private boolean engaged;
    private boolean colliding;
    private boolean airborne;
    private boolean grounded;

    public Actor(GameScene scene) {
        this.scene = scene;
        marker.actor = this;
    }

    // Flags per spawn type. Bits: 1 a car (racer, traffic, pursuer), 2 takes follow and overtake
    // targets, 4 a pursuer, 8 goes with 4 in the pursuit scans, 16 a level-placed obstacle,
    // 0x400000 an object with no model, 0x800000 a heavy collider, 0x80000000 passed through and
    // scored when passed.
    private static int flagsFor(int type) {
        switch (type) {
            case 0:
                return 1;
            case 3:
            case 6:
            case 7:
                return 1 | 2;
            case 4:
                return 1 | 4 | 8;
            case 5:
                return 16;
            case 10:
                return 0x800000;
            case 17:
                return 0;
            case 23:
            case 24:
                return 16 | 0x80000000;
            // Any type not listed, including 16, which advance removes once its clip stops, is an
            // object with no model.
            default:
                return 0x400000;
        }
    }

    /**
     * Moves value toward target by rate * scaledDt / 65536 and never passes it. With rate 2.0 and
     * dt 512 ms (scaledDt 32768) the step is 1.0, so 5.0 heading for 0 becomes 4.0.
     */
    private static int approach(int value, int target, int rate, int scaledDt) {
        int step = FixedMath.mul(rate, scaledDt);
        if (value < target) {
            return Math.min(target, value + step);
        }
        return Math.max(target, value - step);
    }

    // The speed this actor heads for this frame.
    private int targetSpeed() {
        // Zero when locked (always for the player, for others only until they finish), when
        // crashed, or in states 11 and up.
        if (locked && (type == 0 || !finished) || state == 1 || state >= 11) {
            return 0;
        }
        if (type == 0) {
            if (braking) {
                return 0;
            }
            int max = maxSpeed;
            if (boosting) {
                max += FixedMath.mul(maxSpeed, boost);
            }
            // Flag 0x800 (read by getOffTrackBit) caps the player at 0.6 of the allowed maximum.
            return hasFlag(0x800) ? FixedMath.mul(max, 39321) : max;
        }
        if (engaged) {
            // An engaged pursuer stays 1.0 faster than the player, but never above its own
            // maximum.
            return Math.min(scene.getPlayer().speed + 65536, maxSpeed);
        }
        if (isRacer() && baseSpeed == 0) {
            if (!started) {
                return 0;
            }
            // pace defaults to 1.0 and is set through setAngle.
            int max = FixedMath.mul(maxSpeed, pace);
            // Rubber band: 10% either way when more than 10.0 from the player.
            int gap = getOffset();
            if (gap < -655360) {
                // getOffset is negative when the rival is behind, so a rival with max 10.0 that
                // trails by 12.0 aims for 11.0, and one that leads by 12.0 aims for 9.0.
                max += max / 10;
            } else if (gap > 655360) {
                max -= max / 10;
            }
            return max;
        }
        // Other actors keep their cruising speed, negated when they run against the track.
        return direction == 1 ? -baseSpeed : baseSpeed;
    }

    // Braking and crashing slow three times as fast as the car accelerates; nitro doubles it.
    private int rateFor(int speed) {
        if (braking || state == 1 || speed > targetSpeed()) {
            return acceleration * 3;
        }
        // With acceleration 2.0 the rate is 6.0 when slowing, 4.0 with nitro and 2.0 otherwise.
        return boosting ? acceleration << 1 : acceleration;
    }

    /**
     * The timer is at least 1 ms, so endState always runs on a later advance. The clip plays once,
     * not looped.
     */
    private void enterState(int state, int ms, int clip) {
        this.state = state;
        stateTimer = Math.max(1, ms);
        if (animator != null) {
            animator.play(clip, true, false);
        }
    }

    // A finished catch clip (13, 14) reports the catch; a finished landing clip (11, 12) the
    // landing.
    private void endState() {
        int ended = state;
        state = 0;
        // The spin's heading offset is cleared so that the car points along the road again.
        headingOffset = 0;
        if (ended == 13 || ended == 14) {
            scene.onAction(this);
        } else if (ended == 11 || ended == 12) {
            scene.onLand(this);
        }
    }

    /**
     * Callers check engaged first, so the scene is given each chase once.
     */
    private void engage() {
        engaged = true;
        scene.addEntity(this);
    }

    private int[] bounds() {
        // Cars look up bounds by model and other objects by type. getWidth reads indexes 0 and 2,
        // getLength reads 1 and 3.
        return scene.engine.getModelBounds(hasFlag(1) ? modelIndex : type);
    }

    // ---- Pool and lifecycle ----

    public static int randomModelIndex() {
        // randomInt is given the last index as its upper bound.
        int[] models = Engine.current().getRacerModels();
        return models[Engine.current().randomInt(0, models.length - 1)];
    }

    public void setPoolIndex(int index) {
        this.poolIndex = index;
    }

    public int getPoolIndex() {
        return poolIndex;
    }

    /**
     * Always returns true. modelIndex and style carry over from the slot's last use unless the
     * type sets them below.
     */
    public boolean trySpawn(int type) {
        this.type = type;
        flags = flagsFor(type);
        active = true;
        enabled = true;
        subtype = 0;
        // Type 7 is the only type that starts against the track.
        direction = type == 7 ? 1 : 0;
        variant = -1;
        position = prevPosition = lateral = targetLateral = height = 0;
        speed = baseSpeed = steer = lateralDrift = lateralSpeed = 0;
        pace = 65536;
        lapIndex = lapTime = storedTime = rank = distance = 0;
        state = stateTimer = bounce = headingOffset = roll = 0;
        locked = finished = pointToPoint = started = engaged = boosting = braking = false;
        colliding = airborne = false;
        grounded = true;
        chaseRangeAhead = chaseRangeBehind = 0;
        energy = MAX_ENERGY;
        topSpeedReached = 0;
        followTarget = overtakeTarget = null;
        spawnIndex = -1;
        // The player takes the selected car. Types 4, 6 and 7 get a random racer model, a style
        // from 0 to 2 and a cruising speed of 3.0 to 4.5.
        if (type == 0) {
            modelIndex = scene.engine.getSelectedCar();
        } else if (type == 6 || type == 7 || type == 4) {
            modelIndex = randomModelIndex();
            style = scene.engine.randomInt(0, 2);
            baseSpeed = scene.engine.randomInt(196608, 294912);
        }
        marker.setVisible(type == 3 || type == 4);
        return true;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The active check keeps a second call from releasing the slot twice.
     */
    public void deactivate() {
        if (active) {
            active = false;
            marker.setVisible(false);
            followTarget = overtakeTarget = null;
            scene.releaseActor(this);
        }
    }

    public void detach() {
        // Zero ranges keep advance from engaging the actor again, and setting targetLateral to
        // lateral holds the lane it is in.
        engaged = false;
        chaseRangeAhead = chaseRangeBehind = 0;
        targetLateral = lateral;
    }

    public boolean isParked() {
        return !enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void start() {
        // Racers without a cruising speed aim for 0 until this is called.
        started = true;
    }

    public void reset() {
        braking = boosting = decelerating = false;
        steer = lateralDrift = lateralSpeed = 0;
        state = stateTimer = headingOffset = 0;
        locked = false;
    }

    public Object getSlotData() {
        return this;
    }

    // ---- Type and identity ----

    public int getType() {
        return type;
    }

    public short getSubtype() {
        return subtype;
    }

    // Subtype 1 is a roadside car (spawnBarrier) that joins the chase once the player is within
    // 10.0 of it.
    public void setSubtype(short subtype) {
        this.subtype = subtype;
        if (subtype == 1) {
            chaseRangeAhead = chaseRangeBehind = 655360;
        }
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public static boolean areHeadOn(Actor a, Actor b) {
        // True when exactly one of the two runs against the track.
        return (a.direction == 1) != (b.direction == 1);
    }

    public static boolean movingTogether(Actor a, Actor b) {
        return !areHeadOn(a, b);
    }

    public void setVariant(int variant) {
        this.variant = variant;
        // The variant is used directly as the model index.
        modelIndex = variant;
    }

    public int getModelIndex() {
        return modelIndex;
    }

    public int getPropId() {
        return type;
    }

    public int getStyle() {
        return style;
    }

    public boolean isPlayer() {
        return type == 0;
    }

    public boolean isRacer() {
        return type == 0 || type == 3;
    }

    public boolean isOpponent() {
        return type == 3;
    }

    // ---- Flags ----

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public boolean lacksFlag(int mask) {
        return (flags & mask) == 0;
    }

    public void addFlags(int mask) {
        flags |= mask;
    }

    public void clearFlags(int mask) {
        flags &= ~mask;
    }

    public void clearState() {
        state = stateTimer = 0;
        steer = lateralDrift = 0;
        followTarget = overtakeTarget = null;
    }

    public int getBoostingBit() {
        return boosting ? 1 : 0;
    }

    public int getOffTrackBit() {
        return hasFlag(0x800) ? 1 : 0;
    }

    // ---- State, actions, animation, contacts ----

    public int getState() {
        return state;
    }

    public boolean hasState(int s) {
        return state == s;
    }

    public void startHitAnimation(int reaction, int side) {
        // A negative reaction and 0 do nothing. Levels 1 to 4 spin the car for 300 ms per level,
        // and 5 and up crash it for 1 s.
        if (reaction < 0) {
            return;
        }
        if (reaction >= 5) {
            enterState(1, 1000, reaction);
        } else if (reaction > 0) {
            enterState(2, 300 * reaction, reaction);
            // advance does not ease this offset while the car spins; endState clears it when the
            // spin ends.
            headingOffset = side == 0 ? 32768 : -32768;
        }
    }

    public void playAnimation(int id) {
        enterState(id, AnimTrack.clipLength(id), id);
    }

    public void startAction(int state, int speed) {
        // speed is a playback rate where 128 is normal, so duration scales inversely: clip 14 at
        // 256 lasts 1500 * 128 / 256 = 750 ms.
        enterState(state, AnimTrack.clipLength(state) * 128 / speed, state);
        if (animator != null) {
            animator.speed = speed;
        }
    }

    public void startDodge() {
        Actor player = scene.getPlayer();
        // Moves 0.8 to the side of the road away from the player. With engaged off, updateAi keeps
        // this lane.
        targetLateral = player.lateral > 0 ? -52428 : 52428;
        engaged = false;
    }

    public void onHit() {
        // Only level obstacles react: they stop and play clip 6 in the crash state for 1 s.
        if (hasFlag(16)) {
            speed = 0;
            enterState(1, 1000, 6);
        }
    }

    public void registerContact(Actor other) {
        bounce = 65536;
        if (energy > 0) {
            energy--;
        }
        // Only a pursuer with a chase range joins the chase on contact with the player.
        if (hasFlag(4) && other.isPlayer() && !engaged && chaseRangeAhead > 0) {
            engage();
        }
        // A car that runs into a missile or a bomb is caught; a chased car (flag 32) rammed by the
        // player until its energy is gone pulls over for 3 s and then drives off.
        if (isOpponent() && (other.type == 23 || other.type == 24) && state < 8) {
            playAnimation(scene.engine.randomPercent() < 50 ? 13 : 14);
        } else if (hasFlag(32) && other.isPlayer() && energy == 0 && state < 8) {
            energy = MAX_ENERGY;
            enterState(1, 3000, 6);
        }
    }

    public void setColliding(boolean colliding) {
        this.colliding = colliding;
    }

    public AnimTrack getAnimator() {
        return animator;
    }

    public void setAnimator(AnimTrack animator) {
        this.animator = animator;
    }

    public boolean isInAction() {
        return state >= 8;
    }

    public boolean isCrashed() {
        return state == 1;
    }

    public boolean isSpinning() {
        return state == 2;
    }

    public boolean isPaused() {
        return state >= 15;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        if (locked) {
            speed = 0;
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void setPointToPoint() {
        pointToPoint = true;
    }

    public boolean isVisible() {
        return active && enabled;
    }

    public void refresh() {
        // Ordinary states are cleared, but actions (8 and up) keep running.
        if (state < 8) {
            state = stateTimer = 0;
        }
        marker.setVisible(active && (type == 3 || type == 4));
        updateTransform();
    }

    // The player stops at its finish; a rival that finished drives on at its pace.
    public void resetMotion() {
        steer = lateralDrift = 0;
        locked = true;
        finished = isRacer() && lapIndex > 0;
        if (!finished || type == 0) {
            speed = 0;
        }
    }

    public void clearPath() {
        followTarget = overtakeTarget = null;
        targetLateral = lateral;
        // On a point-to-point track the line crossed is the finish: its one "lap" is done.
        if (pointToPoint && lapIndex == 0) {
            lapIndex = 1;
        }
    }

    public void markStart() {
        // The heavy-collider bit is also what isSpecial and isCollidable read.
        addFlags(0x800000);
    }

    public void markEnd() {
        locked = true;
    }

    public void setChaseRangeAhead(int range) {
        chaseRangeAhead = range;
    }

    public void setChaseRangeBehind(int range) {
        chaseRangeBehind = range;
    }

    public boolean isFront() {
        // A standing actor counts as facing forward.
        return speed >= 0;
    }


    public boolean isFinished() {
        return finished;
    }

    public boolean isLeading() {
        return rank == 0;
    }

    public boolean isChasing() {
        return engaged;
    }


    public boolean isSpecial() {
        return hasFlag(0x800000);
    }

    public boolean isCollidable() {
        // Needs to be active, enabled, a car, obstacle or heavy collider, and below state 11.
        return active && enabled && hasFlag(1 | 16 | 0x800000) && state < 11;
    }

    public boolean isSettled() {
        return hasFlag(16) || locked;
    }

    public void setGrounded(boolean grounded) {
        this.grounded = grounded;
    }

    public boolean isGrounded() {
        return grounded;
    }

    public void setAirborne(boolean airborne) {
        this.airborne = airborne;
    }

    public boolean isAirborne() {
        return airborne;
    }

    // ---- Per-frame updates ----

    public void advance(int dt) {
        // prevPosition is saved before the active check, so an inactive slot reports no movement.
        prevPosition = position;
        if (!active) {
            return;
        }
        // The race logic runs again: the hold of the countdown (setEnabled(false)) ends here.
        enabled = true;
        lastDt = dt;
        // dt << 6 makes mul(x, scaledDt) equal x * dt / 1024: speed 8.0 over 64 ms moves 0.5.
        int scaledDt = dt << 6;
        // Clips of the player and of pursuers are not stepped here.
        if (animator != null && !hasFlag(4) && type != 0) {
            animator.update(dt);
        }
        if (type == 16 && (animator == null || !animator.isPlaying())) {
            deactivate();
            return;
        }
        // The timer runs before targetSpeed, so a state ending this frame no longer holds the
        // speed at 0.
        if (stateTimer > 0 && (stateTimer -= dt) <= 0) {
            endState();
        }
        if (isRacer()) {
            lapTime += dt;
        }
        if (boosting) {
            boostTime += dt;
        }
        int before = speed;
        // Actors that are neither racers nor pursuers change speed at a fixed 2.0.
        speed = approach(speed, targetSpeed(), isRacer() || hasFlag(4) ? rateFor(before) : 131072, scaledDt);
        decelerating = speed < before;
        if (bounce > 0) {
            // From 1.0 the bounce reaches 0 after 512 ms.
            bounce = Math.max(0, bounce - FixedMath.mul(131072, scaledDt));
        }
        // A bend pulls the player's car out, the harder the faster and the more it drifts; the
        // tyres hold up to their grip and the rest slides it out. A slide or a push dies away as
        // fast as the tyres grip.
        if (type == 0) {
            // Curve 2 at speed 8.0 with drift 0.5 gives 2.0; over a 64 ms frame that takes 0.125
            // off lateralDrift.
            lateralDrift -= FixedMath.mul(FixedMath.mul(getCurve() * speed, drift) >> 2, scaledDt);
        }
        // The drift fades at 3.0 times grip per 1024 ms, and steer at 7.0.
        lateralDrift = approach(lateralDrift, 0, FixedMath.mul(196608, grip), scaledDt);
        steer = approach(steer, 0, 458752, scaledDt);
        // Only non-player actors change lateral here.
        if (type != 0) {
            int target = lateral + FixedMath.mul(steer + lateralDrift, scaledDt);
            // A car heads for its lane as quickly as its handling answers the wheel.
            if (steer == 0 && lateralDrift == 0) {
                target = approach(lateral, targetLateral, handling, scaledDt);
            }
            // The result is lateral change per 1024 ms, and a zero dt gives 0 instead of a
            // division.
            lateralSpeed = scaledDt == 0 ? 0 : FixedMath.div(target - lateral, scaledDt);
            lateral = target;
        }
        if (headingOffset != 0 && state != 2) {
            // Outside a spin the heading offset eases back at 2.0 per 1024 ms.
            headingOffset = approach(headingOffset, 0, 131072, scaledDt);
        }
        // The move is signed, and setTrackPosition then counts any line it crosses.
        int travelled = FixedMath.mul(speed, scaledDt);
        distance += Math.abs(travelled);
        setTrackPosition(position + travelled);
        if (chaseRangeAhead > 0 && !engaged) {
            // gap is positive when this actor is ahead of the player. It engages when it is at
            // most chaseRangeAhead ahead and at most chaseRangeBehind behind.
            int gap = scene.getPlayer().distanceTo(this);
            if (gap <= chaseRangeAhead && gap >= -chaseRangeBehind) {
                engage();
            }
        }
        updateTransform();
    }

    public void update(int dt) {
        advance(dt);
    }

    public void updateAi() {
        // The player, obstacles and locked actors are not steered here.
        if (type == 0 || hasFlag(16) || locked) {
            return;
        }
        Actor player = scene.getPlayer();
        if (engaged) {
            targetLateral = player.lateral;
        } else if (followTarget != null && followTarget != player || overtakeTarget != null) {
            // An overtake target takes precedence over the follow target.
            Actor ahead = overtakeTarget != null ? overtakeTarget : followTarget;
            if (isRacer() && ahead.speed < speed) {
                // pass on the side with more room
                targetLateral = ahead.lateral > 0 ? ahead.lateral - 52428 : ahead.lateral + 52428;
            } else if (!isRacer() && distanceTo(ahead) < 196608) {
                speed = Math.min(speed, ahead.speed);
            }
        }
        // Lanes stay within 0.9 of the centre.
        targetLateral = Math.max(-58982, Math.min(58982, targetLateral));
        // Targets last one call; the scene must set them again.
        followTarget = overtakeTarget = null;
    }

    public void updateNode() {
        // The player's node is not posed here; other nodes are translated from 16.16 to floats and
        // turned to the heading plus the offset.
        if (nodes != null && type != 0) {
            pose.setIdentity();
            pose.postTranslate(worldX / 65536f, worldY / 65536f, worldZ / 65536f);
            pose.postRotate(FixedMath.toDegrees(FixedMath.atan2(dirX, dirZ) + headingOffset) / 65536f, 0, 1, 0);
            nodes[0].setTransform(pose);
        }
        marker.refresh();
    }

    public void updateMotion() {
        updateTransform();
    }

    public void syncTrack() {
        // The walls stop the player 1.8 out.
        lateral = Math.max(-117964, Math.min(117964, lateral));
        updateTransform();
    }

    /**
     * Skips the update below two track points, leaving the last pose.
     */
    public void updateTransform() {
        Board board = scene.getTrack();
        if (board.getPointCount() < 2) {
            return;
        }
        int[] p = scratch;
        int[] d = scratchDir;
        board.sample(position, p, d, null);
        FixedMath.normalize(d);
        if (direction == 1) {
            d[0] = -d[0];
            d[2] = -d[2];
        }
        int sign = direction == 1 ? -1 : 1;
        // The offset comes out the same for either direction. Heading +Z with lateral 1.0 gives px
        // - 1.0, and reversed (d negated, sign -1) gives px - 1.0 too, so lateral is always
        // measured from the same side of the road.
        worldX = p[0] - sign * FixedMath.mul(lateral, d[2]);
        worldZ = p[2] + sign * FixedMath.mul(lateral, d[0]);
        worldY = p[1] + height;
        dirX = d[0];
        dirZ = d[2];
    }

    public void snapToGround() {
        height = 0;
        grounded = true;
        airborne = false;
    }

    public void alignToTrack() {
        headingOffset = 0;
        updateTransform();
    }

    public void applySteering() {
        // Roll is -0.05 times the lateral speed, held within ±0.15: a lateral speed of 2.0 gives
        // -0.1.
        roll = Math.max(-9830, Math.min(9830, -FixedMath.mul(lateralSpeed, 3276)));
    }

    // ---- Track-space position ----

    public int getPosition() {
        return position;
    }

    // On a circuit, a move of more than half the track the short way round crossed the line.
    public void setTrackPosition(int position) {
        int length = scene.getTrack().getLength();
        // Track length 100.0: moving 4.0 from 98.0 wraps to 2.0, moved is -96.0, below -50.0, so
        // lapIndex rises.
        int moved = scene.getTrack().wrap(position) - this.position;
        if (!pointToPoint && length > 0) {
            if (moved < -(length >> 1)) {
                lapIndex++;
            } else if (moved > length >> 1) {
                lapIndex--;
            }
        }
        this.position = scene.getTrack().wrap(position);
    }

    // A placement (spawn, cinematic) crosses no line.
    public void setPosition(int position, int lateral) {
        this.position = scene.getTrack().wrap(position);
        prevPosition = this.position;
        this.lateral = targetLateral = lateral;
        updateTransform();
    }

    public int getPrevPosition() {
        return prevPosition;
    }

    public int getLateral() {
        return lateral;
    }

    public void setLateral(int lateral) {
        this.lateral = lateral;
        if (type != 0) {
            targetLateral = lateral;
        }
    }

    public int getTargetX() {
        // The player reports where it is; other actors report the lane they are heading for.
        return type == 0 ? lateral : targetLateral;
    }

    // A collision pair is pulled apart across the road: the actor goes to lateral lat, as the
    // upper (ahead) or lower (behind) member of the pair.
    public void placeAhead(int lat) {
        setLateral(lat);
    }

    public void placeBehind(int lat) {
        setLateral(lat);
    }

    public int getLateralMin() {
        // Lanes span ±1.5.
        return -98304;
    }

    public int getLateralMax() {
        return 98304;
    }

    public int getLateralSpeed() {
        return lateralSpeed;
    }

    public void setLateralSpeed(int lateralSpeed) {
        this.lateralSpeed = lateralSpeed;
    }

    public int getLateralDrift() {
        return lateralDrift;
    }

    // A heavier car is pushed less far.
    public void pushLateral(int push) {
        // A push of 1.0 on weight 2.0 adds 0.5 of drift.
        lateralDrift += FixedMath.div(push, weight);
    }

    public int distanceTo(Actor o) {
        // The result is signed and on a circuit takes the short way round: with length 100.0, from
        // 95.0 to 5.0 gives +10.0.
        int d = o.position - position;
        int length = scene.getTrack().getLength();
        if (!pointToPoint && d > length >> 1) {
            d -= length;
        } else if (!pointToPoint && d < -(length >> 1)) {
            d += length;
        }
        return d;
    }

    public int lateralOffsetTo(Actor o) {
        return o.lateral - lateral;
    }

    public int getOffset() {
        // Positive when this actor is ahead of the player.
        return scene.getPlayer().distanceTo(this);
    }

    public int getSegment() {
        Board board = scene.getTrack();
        // Maps the Board cell at this position to its group.
        return board.toGroupIndex(board.getCellIndex(position));
    }

    public Board getTrack() {
        return scene.getTrack();
    }

    public int getHeight() {
        return height;
    }

    public int getHeightOffset() {
        return height >> 1;
    }

    public int getCurve() {
        Board board = scene.getTrack();
        int[] here = scratch;
        int[] ahead = scratchDir;
        // Compares the tangent here with the tangent 6.0 further on. Their cross product, x times
        // z minus z times x, gives the signed sine.
        board.sample(position, scratchPoint, here, null);
        board.sample(position + 393216, scratchPoint, ahead, null);
        FixedMath.normalize(here);
        FixedMath.normalize(ahead);
        // sine of the bend over the next 6.0: 0.1, 0.3 and 0.6 mark curves 1, 2 and 3
        int bend = FixedMath.mul(here[0], ahead[2]) - FixedMath.mul(here[2], ahead[0]);
        int size = Math.abs(bend);
        // A sine of 0.25 (16384) gives curve 2, and -2 if the bend turns the other way.
        int curve = size < 6553 ? 0 : size < 19660 ? 1 : size < 39321 ? 2 : 3;
        return bend < 0 ? -curve : curve;
    }

    // ---- World pose, nodes, marker ----

    public int getWorldX() {
        return worldX;
    }

    public int getWorldY() {
        return worldY;
    }

    public int getWorldZ() {
        return worldZ;
    }

    public int getDirX() {
        return dirX;
    }

    public int getDirZ() {
        return dirZ;
    }

    public int getRoll() {
        return roll;
    }

    public int getRollOffset() {
        // Only during a spin: a wobble of amplitude 0.1 that follows the sine of the time left.
        return state == 2 ? FixedMath.mul(FixedMath.sin(stateTimer << 8), 6553) : 0;
    }

    public int getPitch() {
        // Noses down 0.05 while slowing.
        return decelerating ? 3276 : 0;
    }

    public int getSteerAngle() {
        return steer;
    }

    public int getHeadingOffset() {
        return headingOffset;
    }

    public int getBounce() {
        return bounce;
    }

    public int getSteerMode() {
        return boosting ? 1 : 0;
    }

    public Node[] getNodes() {
        return nodes;
    }

    public void setNodes(Node[] nodes) {
        this.nodes = nodes;
    }

    public MeshGroup getMapMarker() {
        return marker;
    }

    // ---- Speed, driving, stats ----

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setBaseSpeed(int speed) {
        baseSpeed = speed;
    }

    public int getSpeedRatio() {
        // Held within 0 to 1: 6.0 of 8.0 gives 0.75, and a maxSpeed of 0 gives 0.
        return maxSpeed <= 0 ? 0 : Math.max(0, Math.min(65536, FixedMath.div(speed, maxSpeed)));
    }

    public void setMaxSpeed(int speed) {
        maxSpeed = speed;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setTopSpeedReached(int speed) {
        this.topSpeedReached = speed;
    }

    public int getTopSpeedReached() {
        return topSpeedReached;
    }

    public void setAcceleration(int value) {
        acceleration = value;
    }

    public void setHandling(int value) {
        handling = value;
    }

    public void setWeight(int value) {
        weight = value;
    }

    public void setGrip(int value) {
        grip = value;
    }

    public void setBoost(int value) {
        boost = value;
    }

    public void setDrift(int value) {
        drift = value;
    }

    public boolean isBoosting() {
        return boosting;
    }

    // A boost that ends lets the tutorial's nitro phase go on (scene.checkFinish).
    public void setBoosting(boolean boosting) {
        this.boosting = boosting;
        // boostTime restarts on every call, both on and off.
        boostTime = 0;
        if (!boosting) {
            scene.checkFinish();
        }
    }

    public int getBoostTime() {
        return boostTime;
    }


    public void resetInput() {
        braking = false;
    }

    public void setBraking(boolean braking) {
        this.braking = braking;
    }

    public boolean isBraking() {
        return braking;
    }

    public boolean isDecelerating() {
        return decelerating;
    }

    public boolean isSteerDamped() {
        return state == 2 || hasFlag(0x800);
    }

    public void setSteer(int steer) {
        this.steer = steer;
    }

    public int getProximity() {
        // 1.0 when level with the player, falling to 0 at 3.0 apart: 1.5 apart gives 0.5.
        return Math.max(0, 65536 - FixedMath.div(Math.abs(getOffset()), 196608));
    }


    public Actor getFollowTarget() {
        return followTarget;
    }

    public void setFollowTarget(Actor followTarget) {
        this.followTarget = followTarget;
    }

    public Actor getOvertakeTarget() {
        return overtakeTarget;
    }

    public void setOvertakeTarget(Actor overtakeTarget) {
        this.overtakeTarget = overtakeTarget;
    }

    public void setAngle(int angle) {
        // The value stored is the pace fraction that targetSpeed applies to the top speed.
        pace = angle;
    }

    public int getInitialAngle(int k) {
        // Gives (k + 1) eighths of the top speed: k = 3 gives half.
        return (k + 1) * (maxSpeed >> 3);
    }

    // ---- Race, laps, time, rank ----

    public int getLapIndex() {
        return lapIndex;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getLapTime() {
        return lapTime;
    }

    public int getStoredTime() {
        return storedTime;
    }

    public void setStoredTime(int storedTime) {
        this.storedTime = storedTime;
    }

    public void resetLapTime() {
        lapTime = 0;
    }

    public short getSpawnIndex() {
        return spawnIndex;
    }

    public void setSpawnIndex(short spawnIndex) {
        this.spawnIndex = spawnIndex;
    }

    public int getWidth() {
        return bounds()[2] - bounds()[0];
    }

    public int getLength() {
        return bounds()[3] - bounds()[1];
    }

    public int getHalfLength() {
        return getLength() >> 1;
    }

    public int getScore() {
        return distance;
    }

    public int getEnergy() {
        return energy;
    }

    public int getMaxEnergy() {
        return MAX_ENERGY;
    }
}
