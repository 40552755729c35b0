package unnamed;

import javax.microedition.m3g.Node;

/**
 * One pooled race object (player, opponent, traffic, pursuer, prop, spark, line marker), 30 per
 * GameScene. Members are declared under their canonical names (shared/gaps/race-classes.md
 * section 2); positions are 16.16 track space: position along the Board, lateral across the road.
 * Bodies are filled in by later issues.
 */
public class Actor {

    private final GameScene scene;
    private int poolIndex;
    private AnimTrack animator;
    private int lateralSpeed;
    private Node[] nodes;
    private int topSpeedReached;
    private Actor followTarget;
    private Actor overtakeTarget;
    private int rank;
    private int storedTime;
    private short spawnIndex;

    public Actor(GameScene scene) {
        this.scene = scene;
    }

    // ---- Pool and lifecycle ----

    public static int randomModelIndex() {
        throw new IllegalStateException("not yet");
    }

    public void setPoolIndex(int index) {
        this.poolIndex = index;
    }

    public int getPoolIndex() {
        return poolIndex;
    }

    public boolean trySpawn(int type) {
        throw new IllegalStateException("not yet");
    }

    public boolean isActive() {
        throw new IllegalStateException("not yet");
    }

    public void deactivate() {
        throw new IllegalStateException("not yet");
    }

    public void detach() {
        throw new IllegalStateException("not yet");
    }

    public boolean isParked() {
        throw new IllegalStateException("not yet");
    }

    public void setEnabled(boolean enabled) {
        throw new IllegalStateException("not yet");
    }

    public void start() {
        throw new IllegalStateException("not yet");
    }

    public void reset() {
        throw new IllegalStateException("not yet");
    }

    public Object getSlotData() {
        throw new IllegalStateException("not yet");
    }

    // ---- Type and identity ----

    public int getType() {
        throw new IllegalStateException("not yet");
    }

    public short getSubtype() {
        throw new IllegalStateException("not yet");
    }

    public void setSubtype(short subtype) {
        throw new IllegalStateException("not yet");
    }

    public int getDirection() {
        throw new IllegalStateException("not yet");
    }

    public void setDirection(int direction) {
        throw new IllegalStateException("not yet");
    }

    public static boolean areHeadOn(Actor a, Actor b) {
        throw new IllegalStateException("not yet");
    }

    public static boolean movingTogether(Actor a, Actor b) {
        throw new IllegalStateException("not yet");
    }

    public void setVariant(int variant) {
        throw new IllegalStateException("not yet");
    }

    public int getModelIndex() {
        throw new IllegalStateException("not yet");
    }

    public int getPropId() {
        throw new IllegalStateException("not yet");
    }

    public int getStyle() {
        throw new IllegalStateException("not yet");
    }

    public boolean isPlayer() {
        throw new IllegalStateException("not yet");
    }

    public boolean isRacer() {
        throw new IllegalStateException("not yet");
    }

    public boolean isOpponent() {
        throw new IllegalStateException("not yet");
    }

    // ---- Flags ----

    public boolean hasFlag(int mask) {
        throw new IllegalStateException("not yet");
    }

    public boolean lacksFlag(int mask) {
        throw new IllegalStateException("not yet");
    }

    public void addFlags(int mask) {
        throw new IllegalStateException("not yet");
    }

    public void clearFlags(int mask) {
        throw new IllegalStateException("not yet");
    }

    public void clearState() {
        throw new IllegalStateException("not yet");
    }

    public int getFlagsA() {
        throw new IllegalStateException("not yet");
    }

    public int getFlagsB() {
        throw new IllegalStateException("not yet");
    }

    // ---- State, actions, animation, contacts ----

    public int getState() {
        throw new IllegalStateException("not yet");
    }

    public boolean hasState(int s) {
        throw new IllegalStateException("not yet");
    }

    public void startHitAnimation(int reaction, int side) {
        throw new IllegalStateException("not yet");
    }

    public void playAnimation(int id) {
        throw new IllegalStateException("not yet");
    }

    public void startAction(int state, int speed) {
        throw new IllegalStateException("not yet");
    }

    public void startDodge() {
        throw new IllegalStateException("not yet");
    }

    public void onHit() {
        throw new IllegalStateException("not yet");
    }

    public void registerContact(Actor other) {
        throw new IllegalStateException("not yet");
    }

    public void setColliding(boolean colliding) {
        throw new IllegalStateException("not yet");
    }

    public AnimTrack getAnimator() {
        return animator;
    }

    public void setAnimator(AnimTrack animator) {
        this.animator = animator;
    }

    public boolean isEngaged() {
        throw new IllegalStateException("not yet");
    }

    public boolean isCrashed() {
        throw new IllegalStateException("not yet");
    }

    public boolean isSpinning() {
        throw new IllegalStateException("not yet");
    }

    public boolean isPaused() {
        throw new IllegalStateException("not yet");
    }

    public void setLocked(boolean locked) {
        throw new IllegalStateException("not yet");
    }

    public boolean isLocked() {
        throw new IllegalStateException("not yet");
    }

    public void setStatic() {
        throw new IllegalStateException("not yet");
    }

    public boolean isVisible() {
        throw new IllegalStateException("not yet");
    }

    public void refresh() {
        throw new IllegalStateException("not yet");
    }

    public void resetMotion() {
        throw new IllegalStateException("not yet");
    }

    public void clearPath() {
        throw new IllegalStateException("not yet");
    }

    public void markStart() {
        throw new IllegalStateException("not yet");
    }

    public void markEnd() {
        throw new IllegalStateException("not yet");
    }

    public void setPivotX(int x) {
        throw new IllegalStateException("not yet");
    }

    public void setPivotY(int y) {
        throw new IllegalStateException("not yet");
    }

    public boolean isFront() {
        throw new IllegalStateException("not yet");
    }

    public boolean isBoosted() {
        throw new IllegalStateException("not yet");
    }

    public boolean isFinished() {
        throw new IllegalStateException("not yet");
    }

    public boolean isLeading() {
        throw new IllegalStateException("not yet");
    }

    public boolean isArmed() {
        throw new IllegalStateException("not yet");
    }

    public boolean isShielded() {
        throw new IllegalStateException("not yet");
    }

    public boolean isSpecial() {
        throw new IllegalStateException("not yet");
    }

    public boolean isCollidable() {
        throw new IllegalStateException("not yet");
    }

    public boolean isSettled() {
        throw new IllegalStateException("not yet");
    }

    public void setGrounded(boolean grounded) {
        throw new IllegalStateException("not yet");
    }

    public boolean isGrounded() {
        throw new IllegalStateException("not yet");
    }

    public void setAirborne(boolean airborne) {
        throw new IllegalStateException("not yet");
    }

    public boolean isAirborne() {
        throw new IllegalStateException("not yet");
    }

    // ---- Per-frame updates ----

    public void advance(int dt) {
        throw new IllegalStateException("not yet");
    }

    public void update(int dt) {
        throw new IllegalStateException("not yet");
    }

    public void updateAi() {
        throw new IllegalStateException("not yet");
    }

    public void updateNode() {
        throw new IllegalStateException("not yet");
    }

    public void updateMotion() {
        throw new IllegalStateException("not yet");
    }

    public void syncTrack() {
        throw new IllegalStateException("not yet");
    }

    public void updateTransform() {
        throw new IllegalStateException("not yet");
    }

    public void snapToGround() {
        throw new IllegalStateException("not yet");
    }

    public void alignToTrack() {
        throw new IllegalStateException("not yet");
    }

    public void applySteering() {
        throw new IllegalStateException("not yet");
    }

    // ---- Track-space position ----

    public int getPosition() {
        throw new IllegalStateException("not yet");
    }

    public void setTrackPosition(int position) {
        throw new IllegalStateException("not yet");
    }

    public void setPosition(int position, int lateral) {
        throw new IllegalStateException("not yet");
    }

    public int getPrevPosition() {
        throw new IllegalStateException("not yet");
    }

    public int getLateral() {
        throw new IllegalStateException("not yet");
    }

    public void setLateral(int lateral) {
        throw new IllegalStateException("not yet");
    }

    public int getTargetX() {
        throw new IllegalStateException("not yet");
    }

    public void placeAhead(int lat) {
        throw new IllegalStateException("not yet");
    }

    public void placeBehind(int lat) {
        throw new IllegalStateException("not yet");
    }

    public int getLateralMin() {
        throw new IllegalStateException("not yet");
    }

    public int getLateralMax() {
        throw new IllegalStateException("not yet");
    }

    public int getLateralSpeed() {
        return lateralSpeed;
    }

    public void setLateralSpeed(int lateralSpeed) {
        this.lateralSpeed = lateralSpeed;
    }

    public int getLateralDrift() {
        throw new IllegalStateException("not yet");
    }

    public void pushLateral(int v) {
        throw new IllegalStateException("not yet");
    }

    public int distanceTo(Actor o) {
        throw new IllegalStateException("not yet");
    }

    public int lateralOffsetTo(Actor o) {
        throw new IllegalStateException("not yet");
    }

    public int getOffset() {
        throw new IllegalStateException("not yet");
    }

    public int getSegment() {
        throw new IllegalStateException("not yet");
    }

    public Board getTrack() {
        throw new IllegalStateException("not yet");
    }

    public int getHeight() {
        throw new IllegalStateException("not yet");
    }

    public int getHeightOffset() {
        throw new IllegalStateException("not yet");
    }

    public int getCurve() {
        throw new IllegalStateException("not yet");
    }

    // ---- World pose, nodes, marker ----

    public int getWorldX() {
        throw new IllegalStateException("not yet");
    }

    public int getWorldY() {
        throw new IllegalStateException("not yet");
    }

    public int getWorldZ() {
        throw new IllegalStateException("not yet");
    }

    public int getDirX() {
        throw new IllegalStateException("not yet");
    }

    public int getDirZ() {
        throw new IllegalStateException("not yet");
    }

    public int getRoll() {
        throw new IllegalStateException("not yet");
    }

    public int getRollOffset() {
        throw new IllegalStateException("not yet");
    }

    public int getPitch() {
        throw new IllegalStateException("not yet");
    }

    public int getSteerAngle() {
        throw new IllegalStateException("not yet");
    }

    public int getHeadingOffset() {
        throw new IllegalStateException("not yet");
    }

    public int getBounce() {
        throw new IllegalStateException("not yet");
    }

    public int getSteerMode() {
        throw new IllegalStateException("not yet");
    }

    public Node[] getNodes() {
        return nodes;
    }

    public void setNodes(Node[] nodes) {
        this.nodes = nodes;
    }

    public MeshGroup getMapMarker() {
        throw new IllegalStateException("not yet");
    }

    // ---- Speed, driving, stats ----

    public int getSpeed() {
        throw new IllegalStateException("not yet");
    }

    public void setSpeed(int speed) {
        throw new IllegalStateException("not yet");
    }

    public void setBaseSpeed(int speed) {
        throw new IllegalStateException("not yet");
    }

    public int getSpeedRatio() {
        throw new IllegalStateException("not yet");
    }

    public void setMaxSpeed(int speed) {
        throw new IllegalStateException("not yet");
    }

    public int getMaxSpeed() {
        throw new IllegalStateException("not yet");
    }

    public void setTopSpeedReached(int speed) {
        this.topSpeedReached = speed;
    }

    public int getTopSpeedReached() {
        return topSpeedReached;
    }

    public void setAcceleration(int value) {
        throw new IllegalStateException("not yet");
    }

    public void setHandling(int value) {
        throw new IllegalStateException("not yet");
    }

    public void setWeight(int value) {
        throw new IllegalStateException("not yet");
    }

    public void setGrip(int value) {
        throw new IllegalStateException("not yet");
    }

    public void setBoost(int value) {
        throw new IllegalStateException("not yet");
    }

    public void setDrift(int value) {
        throw new IllegalStateException("not yet");
    }

    public boolean isBoosting() {
        throw new IllegalStateException("not yet");
    }

    public void setBoosting(boolean boosting) {
        throw new IllegalStateException("not yet");
    }

    public int getBoostTime() {
        throw new IllegalStateException("not yet");
    }

    public int getNitroCount() {
        throw new IllegalStateException("not yet");
    }

    public void resetInput() {
        throw new IllegalStateException("not yet");
    }

    public void setAccelerating(boolean accelerating) {
        throw new IllegalStateException("not yet");
    }

    public boolean isAccelerating() {
        throw new IllegalStateException("not yet");
    }

    public boolean isDecelerating() {
        throw new IllegalStateException("not yet");
    }

    public boolean isSteerDamped() {
        throw new IllegalStateException("not yet");
    }

    public void setSteer(int steer) {
        throw new IllegalStateException("not yet");
    }

    public int getProximity() {
        throw new IllegalStateException("not yet");
    }

    public int getTimeScale() {
        throw new IllegalStateException("not yet");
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
        throw new IllegalStateException("not yet");
    }

    public int getInitialAngle(int k) {
        throw new IllegalStateException("not yet");
    }

    // ---- Race, laps, time, rank ----

    public int getLapIndex() {
        throw new IllegalStateException("not yet");
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getLapTime() {
        throw new IllegalStateException("not yet");
    }

    public int getStoredTime() {
        return storedTime;
    }

    public void setStoredTime(int storedTime) {
        this.storedTime = storedTime;
    }

    public void resetLapTime() {
        throw new IllegalStateException("not yet");
    }

    public short getSpawnIndex() {
        return spawnIndex;
    }

    public void setSpawnIndex(short spawnIndex) {
        this.spawnIndex = spawnIndex;
    }

    public int getWidth() {
        throw new IllegalStateException("not yet");
    }

    public int getLength() {
        throw new IllegalStateException("not yet");
    }

    public int getHalfLength() {
        throw new IllegalStateException("not yet");
    }

    public int getScore() {
        throw new IllegalStateException("not yet");
    }

    public int getEnergy() {
        throw new IllegalStateException("not yet");
    }

    public int getMaxEnergy() {
        throw new IllegalStateException("not yet");
    }
}
