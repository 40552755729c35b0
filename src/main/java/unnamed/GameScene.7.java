package unnamed;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class GameScene extends BaseScreen {

    private static final int[] lookVector = new int[4];
    private static final int[] interpB = new int[4];
    private static final int[] angleTable = new int[2];
    public static final Transform identityTransform = new Transform();

    private static int LAP_LIMIT = 92;
    private static int stepCount = 4;

    private int frameCount;
    private static int viewWidth;
    private static int cameraFov;
    private int phase;

    private boolean enabled;
    private Actor carried;
    private int cursorX;
    private int brakeTime;
    private int boostLevel;
    private boolean finished;
    private Transform cameraTransform2;
    private Group rootGroup;
    private Group[] groups;
    private Transform carTransform;

    private int[] levelData;
    private int clearColor;

    private int bonus;
    private int mode;
    private byte flags;
    private int accumulator;
    private int lapCount;
    private int endAngle;
    private int endPos;
    private boolean dirty;
    private int[] checkpointIndices;
    private int[] checkpointTimes;
    private int[] splitTimes;

    private int boostTimer2;
    private int frameTime = 0;
    private int cursor;
    private int baseZ;
    private int angle;
    private Node chassisNode;
    private Node[] frontWheelNodes = new Node[2];
    private Node activeNode;

    private int bonusTimer;
    private Actor player;
    private Actor[] actors;

    private Actor[] ballsSnapshot;
    private Actor[] ballSnapshots;

    private Actor focusActor;
    private Actor chaseCar;
    private Actor activePhysics;
    private Actor fallbackPhysics;

    private int energy;
    private int gearIndex;
    private int heatLevel;
    private int lapProgress;
    private byte difficulty;

    private int[] lapTimes;
    private int[] rangeEndA;
    private int currentOffset;
    private int gripLevel;
    private static int[][] colorTable = new int[4][4];

    private int fuelRaw;
    private int lateralOffset = 0;
    private int alarmCount = 0;
    private int airTime;
    private Node pivotNode;
    private Node beamNode;
    private Node arrowNode;

    private int levelStart;
    private int activeFlags;

    private boolean blockedLeft;
    private boolean blockedRight;

    private int hitRate;
    private int comboTimer;
    private int comboCount;
    private int cooldown2;
    private int holdDepth;
    private Actor pendingBall;
    private int bounceCount;
    /**
     * -1 means no lane has been spawned yet.
     */
    private int lastSpawnIndex = -1;
    /**
     * -1 means the release countdown is idle.
     */
    private int countdownTimer = -1;

    private int bonusTimer2;
    private int fallTimer;
    private int remainingTime;
    private boolean active3 = false;

    private int blinkTimer3;
    private int damageState;

    private final void updateOpponents(int dt) {
        Actor nearestAhead = null;
        Actor nearestBehind = null;
        Actor childAhead = null;
        Actor closestBackward = null;

        int bestAhead = Integer.MAX_VALUE;
        int bestBehind = Integer.MIN_VALUE;
        int bestForward = Integer.MAX_VALUE;
        int bestBackward = Integer.MIN_VALUE;

        blockedLeft = false;
        blockedRight = false;

        for (int i = 0; i < actors.length; ++i) {
            Actor actor;
            if (!(actor = actors[i]).isActive()) {
                continue;
            }

            // Captured before advance; all crossing tests compare this value with the new
            // position.
            int previousOffset = actor.getPrevPosition();
            actor.advance(dt);

            // advance may deactivate the actor, so activity is checked again before it is used.
            if (!actor.isActive()) {
                continue;
            }

            int offset = actor.getPosition();
            if (scene.sceneId == 41) {
                if (difficulty > 0 && actor.isPassive() && !actor.isLocked() &&
                        (((flags & 1) != 0 && actor.isFront() && previousOffset > offset) ||
                                ((flags & 2) != 0 && offset >= endAngle))) {

                    actor.clearPath();
                    actor.setAirborne(false);
                    int currentMode = this.mode;
                    int checkpointLap = actor.getLapIndex();
                    boolean isPlayer = actor == this.player;

                    if (currentMode == 2 && checkpointLap > 0) {
                        // Example: 5 snapshots at lap 2 give startIndex 3, so only the actor with
                        // index 2 matches, and the next ball is ballSnapshots[1]. checkpointLap
                        // must not exceed the array length.
                        int startIndex = ballSnapshots.length - checkpointLap;
                        if (actor.getIndex() == startIndex - 1) {
                            Actor nextBall = ballSnapshots[checkpointLap - 1];
                            if (nextBall.isOnTrack()) {
                                updateDirection();
                            } else {
                                nextBall.kill();
                                if (holdDepth > 1) {
                                    TextBuffer buffer = text.beginBuffer();
                                    // The allocate/release pair must bracket the format call, and
                                    // the args array is not touched after release.
                                    int[] args = Audio.getInstance().allocate(1);
                                    args[0] = holdDepth;
                                    TextBuffer prefix = text.nextBuffer(244);
                                    text.formatTemplate(buffer, prefix, args);
                                    Audio.getInstance().release();
                                    queueMessage(buffer, false);
                                }
                            }
                        }
                    }

                    int weight = actor.getRadius();
                    if (checkpointLap > 0) {
                        actor.setMass(actor.getMass() + weight);
                        actor.applyDrag();
                    }

                    // Once the lap count reaches difficulty, motion is reset, except in mode 6.
                    if (currentMode != 6 && checkpointLap >= difficulty) {
                        actor.resetMotion();
                    }

                    if (isPlayer && checkpointLap != 0 && currentMode != 5) {
                        // A value of 0 or less means unset. Otherwise this keeps the smallest
                        // radius seen.
                        if (lapProgress <= 0 || weight < lapProgress) {
                            lapProgress = weight;
                        }

                        if (actor.isLocked()) {
                            damageState = 0;
                            resetState();
                            updateDirection();
                        }

                        if (currentMode == 1) {
                            TextBuffer buffer = text.beginBuffer();
                            if (checkpointLap == difficulty - 1) {
                                text.appendBufferAt(183);
                            } else {
                                buffer = buildSecondaryMenu();
                            }

                            if (!actor.isLocked()) {
                                queueMessage(buffer, false);
                            }
                        } else if (currentMode == 3) {
                            if (getSpeedTier() == -1) {
                                scene.play(43);
                            } else {
                                scene.play(42);
                            }
                        } else if (currentMode == 4) {
                            if (getSpeedTier() == -1) {
                                showMessage(237, true, false);
                            } else {
                                showMessage(240, true, false);
                            }
                        }
                    }

                    if (!isPlayer && currentMode == 5) {
                        // -6553600 equals -0x640000, the same value at which the lose branches
                        // below fire on lateralOffset.
                        setSteer(-6553600);
                        scene.play(43);
                    }
                }

                // `offset << 1` doubles the current offset. Example: previous 10 and current 4
                // snap, since 10 > 8.
                if (previousOffset > offset << 1 || (flags & 2) != 0) {
                    actor.snapToGround();
                }

                if (!actor.isFront() && actor.isBoosted() && actor.getHeight() > 2) {
                    actor.setAirborne(true);
                }
            }

            if (actor.isOnTrack()) {
                if (checkpointIndices != null) {
                    frameTime += dt;
                    // Runs from -200 up past 200, then jumps back to -200.
                    frameTime = frameTime > 200 ? -200 : frameTime;
                    int[] times = this.checkpointTimes;
                    for (int cp = 0; cp < checkpointIndices.length; ++cp) {
                        if (times[cp] <= 0) {
                            // warn shortly before the checkpoint, record the time when it is reached
                            int warnAt = rangeEndA[checkpointIndices[cp]] - 0x140000;
                            if (previousOffset < warnAt && offset >= warnAt) {
                                showMessage(255, true, false);
                            }
                            int reachAt = rangeEndA[checkpointIndices[cp]] - 0x20000;
                            if (previousOffset < reachAt && offset >= reachAt) {
                                int level = actor.getLevel();
                                // The recorded time is at least 1, so times[cp] turns positive and
                                // the `times[cp] <= 0` guard stops this checkpoint from firing
                                // again.
                                int timeValue = (level >> 12) > 0 ? level >> 12 : 1;
                                this.checkpointTimes[cp] = timeValue;
                                // boostTimer2 is incremented once per recorded checkpoint and
                                // never reset here, so splitTimes needs a slot for every
                                // checkpoint crossed.
                                splitTimes[boostTimer2] = timeValue;
                                startFlash(500);
                                boostTimer2++;
                                TextBuffer buffer = text.beginBuffer();
                                text.assign(Engine.formatTime(timeValue));
                                text.append(new TextBuffer(" "));
                                if (Engine.isAltLabel()) {
                                    text.append(text.nextBuffer(218));
                                } else {
                                    text.append(text.nextBuffer(219));
                                }
                                blinkTimer3 = 0;
                                queueMessage(buffer, false);
                                if (!super.engine.isTipShown(8) && cp < checkpointIndices.length - 1
                                        && getSpeedTier() == 3) {
                                    super.engine.showTip(8);
                                }
                            }
                        }
                    }
                }
                tickTrackEffects(dt);
                actor.syncTrack();
            } else {
                int absOffset = actor.getOffset();
                int speed = Math.abs(actor.getSpeed());

                if (!actor.isSettled()) {
                    // Grounded while the absolute speed is below 0x100000. Settled actors keep
                    // their state.
                    actor.setGrounded(speed < 0x100000);
                }

                if (actor.checkFlags(4)) {
                    // Non-negative offsets keep the smallest, negative ones keep the largest, so
                    // these hold the closest actor on each side. The null test admits the first
                    // candidate even at the MAX_VALUE or MIN_VALUE start.
                    if (absOffset >= 0 && (absOffset < bestAhead || nearestAhead == null)) {
                        bestAhead = absOffset;
                        nearestAhead = actor;
                    } else if (absOffset < 0 && (absOffset > bestBehind || nearestBehind == null)) {
                        bestBehind = absOffset;
                        nearestBehind = actor;
                    }
                }

                if (actor.isPassive()) {
                    if (absOffset >= 0 && (absOffset < bestForward || childAhead == null)) {
                        bestForward = absOffset;
                        childAhead = actor;
                    } else if (absOffset < 0 && (absOffset > bestBackward || closestBackward == null)) {
                        bestBackward = absOffset;
                        closestBackward = actor;
                    }
                }

                if (actor.checkFlags(1)) {
                    if (absOffset > 0) {
                        // Open window 0x110000..0x150000 ahead. The right check uses
                        // -0x90000..-0x50000 behind.
                        if (Math.abs(absOffset - 0x130000) < 0x20000) {
                            blockedLeft = true;
                        }
                    } else if (Math.abs(absOffset + 0x70000) < 0x20000) {
                        blockedRight = true;
                    }
                }

                if (actor.checkFlags(0x80000000) || (actor.getKind() == 4 && actor.getType() == 1)) {
                    // carried is cleared before kill so that it never refers to a killed actor.
                    if (absOffset < -0x260000) {
                        if (carried == actor) {
                            carried = null;
                        }
                        actor.kill();
                    }
                }

                if (!player.isEngaged() && !super.engine.isPaused() && actor.checkFlags(0x80000000) &&
                        absOffset < 0 && actor.testFlags(0x20000000)) {
                    // Score is only awarded after frame 250.
                    if (frameCount > 250) {
                        if (actor.getKind() == 24) {
                            super.engine.addScore(0x2000000, 1);
                        } else if (actor.getKind() == 23) {
                            super.engine.addScore(0x1000000, 1);
                        }
                    }

                    // Set after the score check, marking the actor as handled in this pass.
                    actor.setFlags(0x20000000);
                }
            }

            // Skipped for actors left by either continue.
            actor.setDirty(false);
        }

        if (!super.engine.isPaused()) {
            int playerOffset = bestAhead;
            int aiOffset = bestBehind;
            Actor target = nearestAhead;
            Actor trackerLead = nearestBehind;

            if (fuelRaw <= 0) {
                if (dirty) {
                    dirty = false;
                }
            } else {
                int speedLevel = super.engine.getBonusValue(super.engine.getSpeedLevel());
                if (speedLevel == 0) {
                    speedLevel = 393216;
                }

                Actor target2;
                if (trackerLead != null && target != null) {
                    // The nearer of the two by absolute offset wins. A tie goes to the actor
                    // ahead.
                    target2 = Math.abs(trackerLead.getOffset()) < Math.abs(target.getOffset()) ? trackerLead : target;
                } else if (trackerLead != null) {
                    target2 = trackerLead;
                } else {
                    target2 = target;
                }

                if (target2 != null) {
                    boolean inRange;
                    Actor player1 = player;
                    Actor player2 = target2;
                    if (!player1.isOnTrack() && !player2.isOnTrack()) {
                        inRange = false;
                    } else {
                        Actor leader = player1.isOnTrack() ? player1 : player2;
                        int dist = Math.abs(player1.distanceTo(player2));
                        // In range needs a distance of at most 0x18000 and, unless the leader has
                        // flag 2048, an angle within 0x10000.
                        if (dist > 0x18000) {
                            inRange = false;
                        } else if (!leader.checkFlags(2048) &&
                                Math.abs(player1.angleTo(player2)) > 0x10000) {
                            inRange = false;
                        } else {
                            inRange = true;
                        }
                    }

                    if (inRange) {
                        // Example: dt=16 with the default 393216 gives 16*393216/1000 = 6291 per
                        // tick.
                        addProgress(dt * speedLevel / 1000);
                    } else if (mode != 4) {
                        int gap;
                        // Gap is the larger of the distance to the nearest actor ahead and the
                        // magnitude of the nearest one behind. A missing side counts as 0.
                        if ((gap = Math.max(target != null ? playerOffset : 0,
                                trackerLead != null ? -aiOffset : 0)) < 0x80000) {
                            // This adds the magnitude of a negative lateralOffset and adds nothing
                            // when lateralOffset is zero or positive.
                            addProgress(-Math.min(0, lateralOffset));
                        } else {
                            // In this branch gap loses 0x80000, so the check on lateralOffset
                            // below compares the excess, not the raw gap.
                            gap -= 0x80000;
                            // The ratio is capped at 65536 before scaling, so the drain per tick
                            // has an upper bound however large gap gets.
                            addProgress(-(dt * FixedMath.scale(Math.min(65536, FixedMath.ratio(gap, 0x40000)),
                                    0x100000) / 1000));
                        }
                        if (lateralOffset < -0x5a0000 && gap < 0x120000) {
                            addProgress(-0x5a0000 - lateralOffset);
                        }
                    }

                    setLocked(areInRange(player, target2));

                    if (mode == 7) {
                        setSteer(Math.min(lateralOffset, 0x5a0000));
                        setSteer(Math.max(lateralOffset, -0x5a0000));
                    }

                    // Dividing by 500 gives twice the in-range rate.
                    if (player.getLevel() < 0x28000 && Math.abs(target2.getOffset()) < 0x80000) {
                        addProgress(dt * speedLevel / 500);
                    }

                    // ±0x640000 are the end thresholds for lateralOffset in every mode.
                    if (lateralOffset >= 0x640000) {
                        scene.play(44);
                    } else if (lateralOffset <= -0x640000) {
                        clearEntities();
                    }

                    if (fuelRaw >= 2) {
                        for (int i = 0; i < actors.length; ++i) {
                            Actor actor;
                            // Drops pursuers more than 0x120000 behind, but keeps trackerLead when
                            // nothing is ahead, so the sole pursuer survives.
                            if ((actor = actors[i]).isActive() && actor.checkFlags(4) &&
                                    actor.getOffset() < -0x120000 &&
                                    (actor != trackerLead || target != null) &&
                                    mode != 4) {
                                removeEntity(actor);
                                actor.kill();
                            }
                        }
                    }
                }
            }
        } else if (mode == 5) {
            if (player.testFlags(2097152) && childAhead != null && activePhysics == null) {
                setPendingBall(childAhead);
            }

            int speedLevel = super.engine.getBonusValue(super.engine.getSpeedLevel());
            if (speedLevel == 0) {
                speedLevel = 1310720;
            }

            if (closestBackward != null && isNear(player, closestBackward)) {
                addProgress(dt * speedLevel / 1000);
            } else if (childAhead != null && isNear(player, childAhead)) {
                addProgress(dt * speedLevel / 1000);
            } else {
                int gap;
                if ((gap = Math.max(childAhead != null ? bestForward : 0,
                        closestBackward != null ? -bestBackward : 0)) < 0x40000) {
                    // Fixed drain while the nearest actor is within 0x40000. Example: dt=16 gives
                    // 16*6553/1000 = 104.
                    addProgress(-(dt * 6553 / 1000));
                } else {
                    addProgress(-(dt * (6553 + FixedMath.scale(Math.min(65536,
                            FixedMath.ratio(gap - 0x40000, 0x60000)), 255591)) / 1000));
                }
            }

            setLocked(areInRange(player, closestBackward != null ? closestBackward : childAhead));

            if (lateralOffset >= 0x640000) {
                onTargetReached(childAhead != null ? childAhead : closestBackward);
            } else if (lateralOffset <= -0x640000) {
                showMessage(241, true, false);
                scene.play(43);
            }
        } else if (mode == 6 || mode == 7) {
            if (player.testFlags(2097152)) {
                if (childAhead != null && childAhead.testFlags(32) && Math.abs(childAhead.getOffset()) < 0x40000) {
                    setPendingBall(childAhead);
                }
            } else if (countdownTimer >= 0 && (countdownTimer -= dt) < 0) {
                countdownTimer = -1;
                player.clearFlags(2097152);
                player.refreshState();
                if (blinkTimer3 > 0) {
                    alarmCount = blinkTimer3;
                }
            }

            boolean touching = false;
            if (player.checkFlags(2097152)) {
                int speedLevel = super.engine.getBonusValue(super.engine.getSpeedLevel());
                if (speedLevel == 0) {
                    speedLevel = 2293760;
                }

                if (closestBackward != null && isNear(player, closestBackward)) {
                    // dt*speedLevel is computed in int. With the default 2293760 it overflows once
                    // dt exceeds about 936.
                    addProgress(dt * speedLevel / 1000);
                    touching = true;
                } else if (childAhead != null && isNear(player, childAhead)) {
                    addProgress(dt * speedLevel / 1000);
                    touching = true;
                } else {
                    int gap;
                    if ((gap = Math.max(childAhead != null ? bestForward : 0,
                            closestBackward != null ? -bestBackward : 0)) < 0xa0000) {
                        addProgress(0);
                    } else {
                        addProgress(-(dt * FixedMath.scale(Math.min(65536,
                                FixedMath.ratio(gap - 0xa0000, 0xa0000)), 983040) / 1000));
                    }
                }

                if (mode == 7) {
                    // In mode 7 the upper clamp only applies while phase is below 36. The lower
                    // clamp always applies.
                    if (phase < 36) {
                        setSteer(Math.min(lateralOffset, 0x5a0000));
                    }
                    setSteer(Math.max(lateralOffset, -0x5a0000));
                }

                if (lateralOffset >= 0x640000) {
                    Actor caught;
                    if ((caught = childAhead != null ? childAhead : closestBackward) != null && !caught.isEngaged()) {
                        caught.playAnimation(super.engine.randomPercent() < 50 ? 13 : 14);
                    }
                } else if (lateralOffset <= -0x640000) {
                    // Arms the release countdown above so that flag 2097152 is cleared on a later
                    // tick.
                    countdownTimer = 1;
                    Actor lost;
                    if ((lost = childAhead != null ? childAhead : closestBackward) != null) {
                        lost.clearFlags(32);
                        showMessage(240, true, false);
                        lost.kill();
                        bonusTimer2 = super.engine.randomInt(1000, 5000);
                    }
                }
            }

            setLocked(touching);

            if (scene.sceneId == 41 && mode != 7) {
                fallTimer -= dt;
                // Clamped to 0 so the timer does not keep going negative after time is up. This
                // does not run in mode 7.
                if (fallTimer <= 0) {
                    System.out.println("time up");
                    fallTimer = 0;
                    player.clearFlags(2097152);
                    player.refreshState();
                    scene.play(42);
                }
            }
        }

        // These are written even when the passes above found nothing, so stale picks are replaced
        // with null.
        focusActor = nearestAhead;
        chaseCar = nearestBehind;
        activePhysics = childAhead;
        fallbackPhysics = closestBackward;
    }

    private void tickTimers(int dt) {
        for (int i = 0; i < actors.length; ++i) {
            Actor actor;
            if ((actor = actors[i]).isActive() && actor.checkFlags(0x00400000)) {
                actor.advance(dt);
            }
        }
    }

    private int computeTargetAngle() {
        int offX = 0x130000;
        int referenceAngle;
        Board board;
        // pendingBall must be set before this is called.
        referenceAngle = (board = pendingBall.getTrack()).getAngleAt(pendingBall.getPosition() + offX);

        if (carried != null && carried.isActive()) {
            int trackLen = board.getLength();
            int carriedPos = carried.getPosition();
            int diff;
            // shortest signed distance on the looping track
            if ((diff = referenceAngle - carriedPos) > trackLen / 2) {
                diff -= trackLen;
            } else if (diff < -trackLen / 2) {
                diff += trackLen;
            }
            // A negative diff also passes this test, so the angle is then taken 0x70000 past
            // carried.
            if (diff < 0x70000) {
                referenceAngle = board.getAngleAt(carriedPos + 0x70000);
            }
        }
        return referenceAngle;
    }

    /**
     * Counter, not a flag. Each call must be matched by unlockInput. Nothing stops the count from
     * going negative.
     */
    public final void lockInput() {
        comboCount++;
    }

    public final void unlockInput() {
        comboCount--;
    }

    public final void suspendUpdates() {
        cooldown2++;
    }

    public final void resumeUpdates() {
        cooldown2--;
    }

    public final void beginHold() {
        holdDepth++;
    }

    public final void endHold() {
        holdDepth--;
    }

    /**
     * Nested scopes keep bit 0 set. Only the outermost endScope restores levelStart.
     */
    public final void beginScope() {
        bounceCount++;
        activeFlags |= 1;
    }

    public final void endScope() {
        bounceCount--;

        if (bounceCount <= 0) {
            activeFlags = levelStart;
        }
    }

    private Actor spawnRandomCar(int spawnPos) {
        int[] lanes = super.engine.getLaneFlags();
        int laneCount = lanes.length;

        if (laneCount > 0) {
            int lane = lanes[0];
            if (laneCount > 1) {
                // pick again until the lane differs from the previous spawn
                while ((lane = lanes[super.engine.randomInt(0, laneCount - 1)]) == lastSpawnIndex
                        && lastSpawnIndex != -1) {
                }
            }

            int spawnAngle = super.engine.randomInt(0, 52428);
            Actor ball;

            if ((ball = acquireActor(3, lane, spawnPos, spawnAngle)) != null) {
                int minOff = super.engine.getOffsetX();
                int maxOff = super.engine.getOffsetY();
                int offset = super.engine.randomInt(minOff, maxOff);
                ball.setPosition(offset);
                ball.clearPath();
                // Only updated when acquireActor succeeds, so a failed spawn does not change which
                // lane is avoided next time.
                lastSpawnIndex = lane;
            }
            return ball;
        }

        return null;
    }

    private Actor spawnPowerup(int spawnPos) {
        int rnd = super.engine.randomInt(0, 52428);
        // Counted even when acquireActor returns null.
        comboTimer++;
        return acquireActor(4, -1, spawnPos, rnd);
    }

    private Actor spawnBarrier(int spawnPos) {
        boolean right = super.engine.randomInt(0, 1) == 1;
        int a = 0;

        if (right) {
            a = 72089;
        } else {
            a = -72089;
        }

        // acquireActor's result is used without a null check here, so a slot must be available.
        Actor ev = acquireActor(5, -1, spawnPos, a);
        ev.setKind((short) 1);

        int[] bounds = super.engine.getBounds(ev.getId());
        // The subtraction happens before the shift. Example: bounds[1]=0, bounds[3]=0x8000 gives
        // halfw=0x4000, so a right barrier sits at 72089+16384=88473.
        int halfw = bounds[3] - bounds[1] >> 1;

        if (right) {
            ev.setSide(2);
            ev.setOffset(a + halfw);
        } else {
            ev.setSide(3);
            ev.setOffset(a - halfw);
        }

        hitRate++;
        return ev;
    }

    private void spawnObstaclePair(int spawnPos, int kind, boolean paired) {
        Engine e = super.engine;
        boolean right = e.randomInt(0, 1) == 1;

        int a = 0;

        // Kind 23 spawns at 32768..52428 from the centre, other kinds at 16384..32768, on a random
        // side.
        if (kind == 23) {
            if (right) {
                a = e.randomInt(32768, 52428);
            } else {
                a = -e.randomInt(32768, 52428);
            }
        } else {
            if (right) {
                a = e.randomInt(16384, 32768);
            } else {
                a = -e.randomInt(16384, 32768);
            }
        }

        // Pairing is turned off once comboTimer + hitRate + 2 exceeds width + height.
        if (comboTimer + hitRate + 2 > e.getWidth() + e.getHeight()) {
            paired = false;
        }

        Actor first = acquireActor(5, -1, spawnPos, a);
        first.setKind((short) 1);

        int[] bounds = e.getBounds(first.getId());
        int[] shadowColors = getShadowColors(kind);

        int width = bounds[3] - bounds[1];
        // `>>` binds looser than `-`, so this adds half of (shadowColors[2] - shadowColors[0]) to
        // the width.
        int carLength = width + (shadowColors[2] - shadowColors[0] >> 1);

        int angleDelta;

        int mid;
        if (right) {
            first.setSide(2);
            mid = a + (width >> 1);
            first.setOffset(mid);
            angleDelta = mid - carLength;
        } else {
            first.setSide(3);
            mid = a - (width >> 1);
            first.setOffset(mid);
            angleDelta = mid + carLength;
        }

        first.markStart();
        first.markEnd();

        if (paired) {
            // secondOffset is one carLength further out, and angleDelta then moves back by the
            // same amount. So carried lands in the same place with or without the pair. Example,
            // right side: a=40000, width=8000, shadow span 4000 gives carLength=10000, mid=44000,
            // angleDelta=34000, second at 24000, carried at 34000.
            int secondOffset = angleDelta + (right ? -carLength : carLength);

            Actor second = acquireActor(5, -1, spawnPos, secondOffset);
            second.setKind((short) 1);
            second.setSide(right ? 3 : 2);
            second.markStart();
            second.markEnd();
            hitRate++;
            angleDelta = secondOffset + (right ? carLength : -carLength);
        }

        hitRate++;
        if (kind == 24) {
            showMessage(249, true, true);
        } else if (kind == 23) {
            showMessage(248, true, true);
        }

        carried = acquireActor(kind, -1, spawnPos, angleDelta);

        sortByPosition();
    }

    /**
     * Ascending bubble sort by position. Each pass fixes the largest element at the end, so the
     * range shrinks. Equal positions are not swapped. An empty or single-element array ends after
     * one pass.
     */
    private void sortByPosition() {
        Actor[] v = this.ballsSnapshot;
        final int n = v.length;

        boolean x = false;
        int balls = n - 1;

        while (!x) {
            x = true;
            for (int i = 0; i < balls; ++i) {
                final int l = v[i + 0].getPosition();

                if (v[i + 1].getPosition() < l) {
                    Actor xtmp = v[i + 0];
                    v[i + 0] = v[i + 1];
                    v[i + 1] = xtmp;
                    x = false;
                }
            }
            balls--;
        }
    }

    private void sortByOrder() {
        Actor[] v = this.ballSnapshots;
        final int n = v.length;

        {
            boolean e = false;
            int i = n - 1;
            while (!e) {
                e = true;

                for (int j = 0; j < i; ++j) {
                    final int k = v[j + 0].getPosition();
                    final int l = v[j + 1].getPosition();
                    final int lapA = v[j + 0].getLapIndex();
                    final int lapB = v[j + 1].getLapIndex();
                    final boolean boostedA = v[j + 0].isBoosted();
                    final boolean boostedB = v[j + 1].isBoosted();

                    boolean isPass = false;

                    // Swapping when only A is boosted moves boosted actors toward the end of the
                    // array.
                    if (boostedA && !boostedB) {
                        isPass = true;
                    } else if (!boostedA && boostedB) {
                        isPass = false;
                    } else {
                        // With flag bit 0, lap orders first and position breaks ties. Otherwise
                        // position alone decides.
                        if ((this.flags & 1) != 0) {
                            if (lapB < lapA) {
                                isPass = true;
                            } else {
                                if (lapA == lapB && l < k) {
                                    isPass = true;
                                } else {
                                    isPass = false;
                                }
                            }
                        } else {
                            if (l < k) {
                                isPass = true;
                            } else {
                                isPass = false;
                            }
                        }
                    }

                    if (isPass) {
                        Actor jtmp = v[j + 0];
                        v[j + 0] = v[j + 1];
                        v[j + 1] = jtmp;
                        e = false;
                    }
                }

                i--;
            }
        }

        // Read before ranks are reassigned, so a change of the player's index triggers
        // addStateFlags.
        final int before = player.getIndex();

        for (int j = 0; j < n; ++j) {
            // Reversed: the last element gets rank 0 and the first gets n-1.
            v[j].setRank(n - j - 1);
        }

        if (before != player.getIndex()) {
            addStateFlags(remainingTime);
        }
    }

}
