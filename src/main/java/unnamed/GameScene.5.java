package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Per-frame race update: the player's steering, drift and boost, then pairwise contact between
 * actors and the follow and overtake targets of AI actors.
 */
final class GameScene extends BaseScreen {
    private static final int[] tempA = new int[4];
    private static final int[] tempB = new int[4];
    private static final int[] tempC = new int[4];
    private static final int[] tempD = new int[2];
    /**
     * Shared by every instance, so callers must not modify it.
     */
    public static final Transform identityTransform = new Transform();
    private static int LAP_LIMIT = 92;
    private static int stepCount = 4;
    private int elapsedTime;
    private int frameCount;
    private static int viewWidth;
    private static int frameCounter;
    private static int cameraFov;
    private int phase;
    private Actor focus;
    private Actor carried;
    private int cursorX;
    private int brakeTime;
    private int boostLevel;
    private World world;
    private Camera camera;
    private Transform cameraTransform;
    private Group[] groups;
    private Image2D backgroundImage;
    private int clearColor;
    private byte nextStateCode;
    private int mode;
    private int accumulator;
    private int endAngle;
    private int endPos;
    private MeshGroup inputHandler;
    private boolean dirty;
    private int[] checkpointFlags;
    private int[] checkpointLaps;
    private int[] checkpointTimes;
    private int boostTimer2;
    private int yOffset;
    private int spareCounter;
    private Node chassisNode;
    private Group group;
    private AnimTrack effectController;
    private Node[] frontWheelNodes = new Node[2];
    private Node[] altPanelNodes = new Node[2];
    private AnimTrack[] frontWheelAnims = new AnimTrack[2];
    private AnimTrack[] itemSlots = new AnimTrack[2];
    private Node bodyNode;
    private Node bottomNode;
    private AnimTrack brakeAnim;
    private Node cameraNode;
    private int tickCounter;
    private Quad leftWheel = new Quad();
    private Quad matrix = new Quad();
    private int[] offsets = { 0, 0, 0 };
    private Actor player;
    private Actor[] ballsSnapshot;
    private Actor[] ballSnapshots;
    private Actor fallbackPhysics;
    private int boostReserve;
    private boolean active;
    private int energy;
    private int blend;
    private boolean finished2;
    private int gearIndex;
    private int heatLevel;
    private int lapCounter;
    private int lapProgress;
    private int cooldown;
    private boolean autoFlag;
    private int collisionBounces;
    private int bounceCooldown;
    private Actor lastHit;
    private BallTracker ballTracker;
    private int[] lapTimes;
    private int leftX;
    private int steerOffset;
    private int currentOffset;
    private int lapTotal;
    private int gripLevel;
    private int accelerationA;
    private int accelerationB;
    private int accelerationC;
    private int timerE;
    private int[] pitSegments;
    private int driftAngle;
    private static int[][] colorTable = new int[4][4];
    private int fuelRaw;
    private Actor[] nearbyKarts = new Actor[4];
    private int airTime;
    private int alertLevel;
    private Node pivotNode;
    private Node brakeNode;
    private Node cameraNode2;
    private Node beamNode;
    private Node bonusSubGroup;
    private static final int[] shadowColorsA = { -29491, -22937, 29491, 42598 };
    private boolean isWinning;
    private Node referenceNode;
    private boolean canRestart;
    private boolean isHidden = false;
    private int hiddenTicks = 0;
	private boolean dirty2;
	/**
	 * Indexed by the absolute value of getCurve(), so curve values must stay within -3..3 or the
	 * lookup at 191 throws.
	 */
	private static final int[] angleSteps = { 0, 78643, 110100, 141557 };
	private int crashTimer;
	private int driftBias;
	private boolean paused = false;
	private boolean finished3;
	private int lastBoostMode;
	private int boostCountA;
	private int boostCountB;
	
    /**
     * When physicsEnabled is false, only the part from updateOpponents onward runs: no steering,
     * drift, boost, brake panels or speed records for the player. Parts of this method divide by
     * ticks << 6, so ticks must be nonzero.
     */
    private void updatePhysics(int ticks, boolean physicsEnabled) {
        if (physicsEnabled) {
            GameScene scene = this;
            Actor player2 = this.player;
            // Every per-time rate below is multiplied by this value, so motion per frame scales
            // with elapsed ticks. For example, ticks 20 gives 1280.
            int scaledTicks = ticks << 6;
            int gear = scene.player.getSpeedRatio();
            int steerNorm = scene.accelerationA;
            int returnSpeed = scene.accelerationC;
            int maxSpeed = (scene.accelerationB << 3);
            int steer = scene.leftX;
            // A higher speed ratio gives a smaller limit, which never exceeds maxSpeed
            // (accelerationB * 8). Gear 0 skips the division, which would otherwise divide by
            // zero.
            int steerLimit = gear == 0 ? maxSpeed : Math.min(FixedMath.div(scene.accelerationB, gear), maxSpeed);
            // With flag 1024 set and no forward speed, steer keeps its previous value and isHidden
            // and hiddenTicks stay untouched.
            if (!scene.player.hasFlag(1024) || scene.player.getSpeed() > 0) {
                if (scene.isExclusiveBit(1)) {
                    steer -= FixedMath.mul(steerNorm, scaledTicks);
                    if (steer < -steerLimit) {
                        // isHidden makes sound 7 play once when the limit is first reached rather
                        // than on every clamped frame. It is cleared at 163.
                        if (!scene.isHidden) {
                            scene.engine.playSound(7);
                        }
                        scene.isHidden = true;
                        steer = -steerLimit;
                    }
                } else if (scene.isExclusiveBit(2)) {
                    steer += FixedMath.mul(steerNorm, scaledTicks);
                    if (steer > steerLimit) {
                        if (!scene.isHidden) {
                            scene.engine.playSound(7);
                        }
                        scene.isHidden = true;
                        steer = steerLimit;
                    }
                } else if (steer != 0) {
                    if (steer > 0) {
                        steer -= FixedMath.mul(returnSpeed, scaledTicks);
                        if (steer < 0) {
                            steer = 0;
                        }
                    } else {
                        steer += FixedMath.mul(returnSpeed, scaledTicks);
                        if (steer > 0) {
                            steer = 0;
                        }
                    }
                }
                // hiddenTicks holds the previous currentOffset. isHidden is re-armed when
                // currentOffset changes sign or is zero.
                if (scene.currentOffset > 0 && scene.hiddenTicks < 0 || scene.currentOffset < 0 && scene.hiddenTicks > 0 || scene.currentOffset == 0) {
                    scene.isHidden = false;
                }
                scene.hiddenTicks = scene.currentOffset;
            }
            int yaw = player2.getLateral();
            int hMin = player2.getLateralMin();
            int hMax = player2.getLateralMax();
            // Steering further into a lateral bound is damped to 45875/65536 (about 0.7) of its
            // value on every frame it is held.
            if (steer > 0 && yaw >= hMax || steer < 0 && yaw <= hMin) {
                steer = FixedMath.mul(steer, 45875);
            }
            scene.leftX = steer;
            // The arithmetic shift rounds toward negative infinity. For example, steer -9 gives
            // -(-2) = 2, not 1.
            scene.steerOffset = -(steer >> 3);
            player2.applySteering();
            GameScene scene2 = scene;
            Actor player3 = scene.player;
            int scaledTicks2 = ticks << 6;
            int speed = player3.getSpeedRatio();
			// This is zero when the speed ratio is zero, so a stationary car gets no steering
			// rotation.
			int angleDelta = FixedMath.mul(FixedMath.mul(FixedMath.mul(FixedMath.div(scene2.leftX, scene2.accelerationB), speed), 131072), scaledTicks2);
			int turn = player3.getCurve();
			Actor curveActor = scene2.player;
			int holdSteer;
			int curveTurn;
			// turn and holdSteer both come from getCurve(). The sign picks the pull direction and
			// the magnitude indexes angleSteps.
			if ((holdSteer = curveActor.getCurve()) == 0) {
				curveTurn = 0;
			} else {
				// Pull towards the outside of the curve, growing with speed and curve sharpness
				int speedFactor = FixedMath.mul(curveActor.getSpeed(), 10485);
				int pull = FixedMath.mul(angleSteps[Math.abs(holdSteer)], speedFactor);
				curveTurn = holdSteer > 0 ? -pull : pull;
			}
			int targetTurnAngle = FixedMath.mul(curveTurn, scaledTicks2);
			// Steering into the curve reduces the pull
			if (turn < 0 && scene2.isExclusiveBit(1) || turn > 0 && scene2.isExclusiveBit(2)) {
				// Scaled by gripLevel and then by 52428/65536 (about 0.8).
				targetTurnAngle = FixedMath.mul(FixedMath.mul(targetTurnAngle, scene2.gripLevel), 52428);
			}
			int turnRate;
			// The drift angle moves toward its target more than three times faster on a curve
			// (49152) than on a straight (14745).
			if (turn == 0) {
				turnRate = 14745;
			} else {
				turnRate = 49152;
			}
			// When the target changes sign, drift restarts from zero instead of unwinding through
			// the old direction.
			if (targetTurnAngle < 0 && scene2.driftAngle > 0 || targetTurnAngle > 0 && scene2.driftAngle < 0) {
				scene2.driftAngle = 0;
			}
			// Drift moves toward the target by turnRate * scaledTicks and is clamped so it never
			// overshoots.
			if (scene2.driftAngle < targetTurnAngle) {
				scene2.driftAngle += FixedMath.mul(turnRate, scaledTicks2);
				if (scene2.driftAngle > targetTurnAngle) {
					scene2.driftAngle = targetTurnAngle;
				}
			} else if (scene2.driftAngle > targetTurnAngle) {
				scene2.driftAngle -= FixedMath.mul(turnRate, scaledTicks2);
				if (scene2.driftAngle < targetTurnAngle) {
					scene2.driftAngle = targetTurnAngle;
				}
			}
			int oldRot;
			int newRot = oldRot = player3.getLateral();
			// Damped steering adds only half of this frame's steering rotation.
			if (player3.isSteerDamped()) {
				newRot += angleDelta >> 1;
			} else {
				newRot += angleDelta;
			}
			newRot += scene2.driftAngle;
			newRot += FixedMath.mul(player3.getLateralDrift(), scaledTicks2);
			// Lateral push left by a side hit, decaying each frame
			if (scene2.driftBias != 0) {
				newRot += FixedMath.mul(scene2.driftBias, scaledTicks2);
				if (scene2.driftBias > 0) {
					scene2.driftBias -= FixedMath.mul(39321, scaledTicks2);
					if (scene2.driftBias < 0) {
						scene2.driftBias = 0;
					}
				} else {
					scene2.driftBias += FixedMath.mul(39321, scaledTicks2);
					if (scene2.driftBias > 0) {
						scene2.driftBias = 0;
					}
				}
			}
			// Lateral speed is the actual change this frame divided by scaledTicks, so clamps and
			// pushes applied above are reflected in it.
			player3.setLateralSpeed(FixedMath.div(newRot - oldRot, scaledTicks2));
			player3.setLateral(newRot);
            // The same ±72089 bounds decide the tilted brake-panel cases at 363.
            boolean offTrack = newRot < -72089 || newRot > 72089;
            boolean hardTurn = false;
            // A hard turn means being more than 32768 out on the same side the curve bends toward.
            if (turn < 0 && newRot < -32768 || turn > 0 && newRot > 32768) {
                hardTurn = true;
            }
            // The counters cover only the current curve value. Any change of getCurve() restarts
            // both.
            if (turn != scene2.lastBoostMode) {
                scene2.lastBoostMode = turn;
                scene2.boostCountA = 0;
                scene2.boostCountB = 0;
            }
            if (turn != 0) {
                if (hardTurn) {
                    scene2.boostCountA++;
                } else {
                    scene2.boostCountB++;
                }
            }
            if (offTrack) {
                player3.setFlag(0x800);
                // dirty2 is only set in this method, so at most one kart is sent into a dodge. The
                // first non-null kart in nearbyKarts with proximity above 6553 is chosen.
                if (scene2.fuelRaw > 0 && !scene2.dirty2) {
                    for (int j = 0; j < 4; ++j) {
                        Actor obj = scene2.nearbyKarts[j];
                        if (obj == null || obj.getProximity() <= 6553) continue;
                        obj.startDodge();
                        scene2.dirty2 = true;
                        break;
                    }
                }
            } else {
                player3.clearFlag(0x800);
            }
			GameScene scene3 = scene;
			int ticks2 = ticks;
			// blend counts down in raw ticks, not scaled ticks, and floors at zero.
			if (scene3.blend > 0) {
				scene3.blend -= ticks2;
				if (scene3.blend < 0) {
					scene3.blend = 0;
				}
			}
			scene3.effectController.update(ticks2);
			// Boost start is detected as a transition, since active is still false. energy records
			// the nitro count at start for the comparison at 314.
			if (scene3.player.isBoosting() && !scene3.active && scene3.alertLevel > 0) {
				scene3.active = true;
				scene3.engine.startSound(9, true);
				scene3.energy = scene3.player.getNitroCount();
				scene3.engine.addStat(131072, 1);
				scene3.beginSpeedChange(0x5A0000, 1000);
			} else if (!scene3.player.isBoosting()) {
				// Without this reset, the last random shake offsets would stay in place after the
				// boost ends.
				if (scene3.active) {
					scene3.active = false;
					for (int i = 0; i < 3; ++i) {
						scene3.offsets[i] = 0;
					}
					scene3.beginSpeedChange(0x460000, 3000);
				}
				int reserve;
				// The reserve refills only while not boosting and when canUseSpecialAction()
				// holds. It is capped at 0x640000.
				if (scene3.canUseSpecialAction() && (reserve = scene3.boostReserve) < 0x640000) {
					int refilled;
					if ((refilled = reserve + FixedMath.mul(36044, ticks2 << 6)) > 0x640000) {
						refilled = 0x640000;
					}
					scene3.boostReserve = refilled;
				}
			} else {
				// Draining to zero ends the boost through setBoosting(false). The next frame then
				// takes the non-boosting branch above.
				scene3.boostReserve -= FixedMath.mul(1091829, ticks2 << 6);
				if (scene3.boostReserve < 0) {
					scene3.boostReserve = 0;
					scene3.player.setBoosting(false);
				}
				int nitroCount = scene3.player.getNitroCount();
				// This adds to stat 16 on every frame that the nitro count is more than one below
				// the value recorded at boost start.
				if (scene3.energy - nitroCount > 1) {
					scene3.engine.addStat(16, 1);
				}
			}
			int cooldown = scene3.player.getSpeedRatio();
			int isBoostingRaw = scene3.player.isBoosting() ? 1 : 0;
			// The flame needs a boost, a speed ratio above 39321 (about 0.6), and must not be the
			// case where finished2 is set with gearIndex 0x460000. isHighSpeed additionally needs
			// a ratio above 58982 (about 0.9).
			int isBoostingWithSpeed = isBoostingRaw != 0 && (!scene3.finished2 || scene3.gearIndex != 0x460000) && cooldown > 39321 ? 1 : 0;
			boolean isHighSpeed = isBoostingWithSpeed != 0 && cooldown > 58982;
			// Rendering is toggled only on a change, so the node state is not reset every frame.
			if (isBoostingRaw != 0 && !scene3.group.isRenderingEnabled()) {
				scene3.group.setRenderingEnable(true);
			} else if (isBoostingRaw == 0 && scene3.group.isRenderingEnabled()) {
				scene3.group.setRenderingEnable(false);
			}
			if (isBoostingWithSpeed != 0 && !scene3.bodyNode.isRenderingEnabled()) {
				scene3.bodyNode.setRenderingEnable(true);
				scene3.brakeAnim.play(9, true, true);
			} else if (isBoostingWithSpeed == 0 && scene3.bodyNode.isRenderingEnabled()) {
				scene3.bodyNode.setRenderingEnable(false);
				scene3.brakeAnim.stop();
			} else if (isBoostingWithSpeed != 0) {
				scene3.brakeAnim.update(ticks2);
			}
			scene3.bottomNode.setRenderingEnable(isHighSpeed);
			// Camera shake while boosting
			if (isBoostingRaw != 0) {
				// Amplitude grows with boost time along 0..0xC00000 and is scaled by 1966. Each of
				// the three offsets is drawn independently from ±shake.
				int shake = FixedMath.mul(FixedMath.lerp(0, 0xC00000, scene3.player.getBoostTime() << 6), 1966);
				for (int i = 0; i < 3; ++i) {
					scene3.offsets[i] = scene3.engine.randomRange(-shake, shake);
				}
			}
			if (scene3.effectController.isPlaying()) {
				// getNodes() must return at least 16 nodes for these indices.
				int animFrame = scene3.effectController.frame;
				Node[] nodes = scene3.player.getNodes();
				nodes[14].animate(animFrame);
				nodes[15].animate(animFrame);
			}
			if (scene3.brakeAnim.isPlaying()) {
				int animFrame = scene3.brakeAnim.frame;
				scene3.bodyNode.animate(animFrame);
				scene3.bottomNode.animate(animFrame);
			}
            int tilt;
            int dir = player2.getCurve();
            int lateral = player2.getLateral();
            boolean xTilted = false;
            boolean xTiltedR = false;
            boolean isTurningR = false;
            boolean isTurningL = false;
            // These four flags drive the two brake panels and two tires below. Both tires are set
            // for slow braking or for spinning. On a sharp curve (|dir| > 1) only the tire on the
            // held side is set. Beyond the track edge at speed, one panel is set, and both are set
            // when more than 19660 past the edge.
            if (!player2.isAirborne() && !player2.isSpinning()) {
                if (lateral >= -72089 && lateral <= 72089) {
                    if (player2.isDecelerating() && !player2.isAccelerating() && player2.getSpeedRatio() < 13107) {
                        isTurningR = true;
                        isTurningL = true;
                    } else if (dir != 0 && player2.getSpeed() > 368640) {
                        if (dir < -1 && scene2.isExclusiveBit(1)) {
                            isTurningL = true;
                        } else if (dir > 1 && scene2.isExclusiveBit(2)) {
                            isTurningR = true;
                        }
                    } else {
                        isTurningR = false;
                        isTurningL = false;
                    }
                } else if (player2.getSpeed() > 122880) {
                    if (lateral < -72089) {
                        tilt = -72089 - lateral;
                        xTilted = true;
                        if (tilt > 19660) {
                            xTiltedR = true;
                        }
                    } else {
                        tilt = lateral - 72089;
                        xTiltedR = true;
                        if (tilt > 19660) {
                            xTilted = true;
                        }
                    }
                }
            } else if (player2.isSpinning()) {
                isTurningR = true;
                isTurningL = true;
            }
            Node[] brakePanels = scene2.altPanelNodes;
            Node[] tires = scene2.frontWheelNodes;
            AnimTrack[] brakeAnimations = scene2.itemSlots;
            AnimTrack[] tireAnimations = scene2.frontWheelAnims;
            int drawBrakes = 0;
            // Slots 0 and 1 are the brake panels (clips 5, 6, 4). Slots 2 and 3 are the tires
            // (clips 2, 3, 1). The panels must run first because they clear isTurningR and
            // isTurningL for a tilted side before the tires read them.
            while (drawBrakes < 4) {
                AnimTrack animTrack;
                boolean turning;
                int brakeBeginIndex;
                int brakeActiveIndex;
                int brakeEndIndex;
                Node panel;
                switch (drawBrakes) {
                    case 2:
                    case 3: {
                        brakeBeginIndex = 2;
                        brakeActiveIndex = 3;
                        brakeEndIndex = 1;
                        if (drawBrakes == 3) {
                            turning = isTurningL;
                            animTrack = tireAnimations[1];
                            panel = tires[1];
                            break;
                        }
                        turning = isTurningR;
                        animTrack = tireAnimations[0];
                        panel = tires[0];
                        break;
                    }
                    default: {
                        brakeBeginIndex = 5;
                        brakeActiveIndex = 6;
                        brakeEndIndex = 4;
                        if (drawBrakes == 1) {
                            turning = xTiltedR;
                            animTrack = brakeAnimations[1];
                            panel = brakePanels[1];
                            isTurningL = isTurningL && !xTiltedR;
                            break;
                        }
                        turning = xTilted;
                        animTrack = brakeAnimations[0];
                        panel = brakePanels[0];
                        isTurningR = isTurningR && !xTilted;
                        break;
                    }
                }
                int brakeCooldownIndex = animTrack.current;
                boolean isActive = animTrack.isPlaying();
                // While turning, an idle track plays the end clip if its last clip was the begin
                // clip, and otherwise plays the begin clip. Once turning stops, a playing track
                // switches to the active clip unless it is already on it.
                if (turning) {
                    if (!isActive) {
                        if (brakeCooldownIndex == brakeBeginIndex) {
                            animTrack.play(brakeEndIndex, true, true);
                        } else {
                            animTrack.play(brakeBeginIndex, true, false);
                        }
                    }
                } else if (isActive && brakeCooldownIndex != brakeActiveIndex) {
                    animTrack.play(brakeActiveIndex, true, false);
                }
                // A panel is visible only while its track is playing.
                panel.setRenderingEnable(animTrack.isPlaying());
                animTrack.update(ticks2);
                ++drawBrakes;
            }
            // The value grows in the held direction by 65536 * scaledTicks per frame. It restarts
            // from zero on reversal and is zeroed on release.
            int swerveHeat = scene2.timerE;
            if (scene2.isExclusiveBit(1)) {
                if (swerveHeat > 0) {
                    swerveHeat = 0;
                }
                swerveHeat -= FixedMath.mul(65536, scaledTicks2);
            } else if (scene2.isExclusiveBit(2)) {
                if (swerveHeat < 0) {
                    swerveHeat = 0;
                }
                swerveHeat += FixedMath.mul(65536, scaledTicks2);
            } else {
                swerveHeat = 0;
            }
            scene2.timerE = swerveHeat;
            int currentSpeed;
            // Records a new top speed and adds it to stat 32768 as currentSpeed >> 12.
            if ((currentSpeed = player2.getSpeed()) > player2.getTopSpeed()) {
                player2.setTopSpeed(currentSpeed);
                scene.engine.addStat(32768, currentSpeed >> 12);
            }
            if (scene.session.type == 41 && currentSpeed == 0 && !player2.hasFlag(1024)) {
                scene.engine.startSound(7, true);
            }
            // Hysteresis: set above 589824 while not boosting, and cleared only once speed drops
            // below 65536.
            if (currentSpeed > 589824 && !scene.canRestart && !scene.active) {
                scene.canRestart = true;
            } else if (scene.canRestart && currentSpeed < 65536) {
                scene.canRestart = false;
            }
        }
        // This runs whether or not physicsEnabled is set.
        updateOpponents(ticks);
        sortByPosition();
        if (ballSnapshots != null) {
            sortByOrder();
        }
        GameScene scene = this;
        Engine engine = super.engine;
        // The scans below compare each actor only with neighbours at nearby indices of this array,
        // wrapping at the end, so their results depend on the array order.
        Actor[] balls = scene.ballsSnapshot;
        int length = balls.length;
        for (int i = 0; i < length; ++i) {
            Actor ball = balls[i];
            if (!ball.isActive()) continue;
            // Actors with flag 16 skip the pair and target scans and go straight to updateAi().
            if (!ball.hasFlag(16)) {
                // Check collisions against the next three active actors in order
                int offset = 0;
                int checked = 0;
                // Only active neighbours count toward the three. The scan also stops if it wraps
                // back to i, so with few actors the same pair can be tested from both sides. For
                // example, length 5 and i 3 visit 4, 0, 1.
                while (checked < 3) {
                    int nBall;
					if ((nBall = i + offset + 1) >= length) {
                        nBall -= length;
                    }
                    if (nBall == i) break;
                    Actor actor2;
                    if ((actor2 = balls[nBall]).isActive()) {
                        int strikeball = 1;
                        checked++;
                        Actor actor3 = actor2;
                        Actor actor4 = ball;
                        GameScene scene2 = scene;
                        boolean collisionStatus = false;
                        // Cheap rejections run first: both collidable, neither higher than 196608,
                        // distanceTo within 0..58982 (negative values excluded), lateral offset
                        // within 58982. Only then are the headings aligned and the quads
                        // intersected.
                        if (actor4.isCollidable() && actor3.isCollidable()) {
                            int distance;
                            if (actor4.getHeight() > 196608 || actor3.getHeight() > 196608) {
                                collisionStatus = false;
                            } else if ((distance = actor4.distanceTo(actor3)) > 58982 || distance < 0) {
                                collisionStatus = false;
                            } else if (Math.abs(actor4.lateralOffsetTo(actor3)) > 58982) {
                                collisionStatus = false;
                            } else {
                                // leftWheel and matrix are per-instance scratch quads that are
                                // overwritten on every test.
                                scene2.alignHeading(actor4, scene2.leftWheel);
                                scene2.alignHeading(actor3, scene2.matrix);
                                collisionStatus = Quad.intersects(scene2.leftWheel, scene2.matrix);
                            }
                        }
                        if (collisionStatus) {
                            if (ball.isPlayerControlled() || actor2.isPlayerControlled()) {
                                Engine.onCrash();
                                // crashTimer also suppresses the near-ram check at 913 while it is
                                // above zero.
                                scene.crashTimer = 500;
                            }
                            if (actor2.hasFlag(16)) {
                                int flag1 = actor2.getType();
								// strikeball stays 1 for a player-controlled ball, in special
								// mode, or when ball has flag 1 and the struck type is neither 23
								// nor 24. When it is 0, there is no sound, no collideBodies() and
								// no registerContact().
								if (!ball.isPlayerControlled() && !engine.isSpecialMode() && (!ball.hasFlag(1) || ball.isPlayerControlled() || flag1 == 24 || flag1 == 23)) {
                                    strikeball = 0;
                                }
                                if (strikeball != 0) {
                                    if (actor2.getType() == 24) {
                                        scene.engine.playSound(11);
                                    } else {
                                        scene.engine.playSound(10);
                                    }
                                    scene.collideBodies(ball, actor2);
                                }
                            } else {
                                Actor actor5 = actor2;
                                Actor actor6 = ball;
                                GameScene scene3 = scene;
                                Actor pl = scene.player;
                                int w1 = actor6.getWidth();
                                int h1 = actor6.getLength();
                                int yaw1 = actor6.getLateral();
                                int w2 = actor5.getWidth();
                                int h2 = actor5.getLength();
                                int yaw2 = actor5.getLateral();
                                int sideDist = scene3.ballTracker.getTrackLength();
                                int closeDist = actor5.getX() - actor6.getX();
                                int index1;
                                // Track distance wraps around the lap
                                if (Math.abs(index1 = actor5.getTrackDistance() - actor6.getTrackDistance()) > sideDist >> 1) {
                                    if (index1 > 0) {
                                        index1 -= sideDist;
                                    } else {
                                        index1 += sideDist;
                                    }
                                }
                                boolean collidedWithPlayer = actor6 == pl || actor5 == pl;
                                actor6.setColliding(true);
                                actor5.setColliding(true);
                                int impactLevel;
                                impact: {
                                    // Widths overlap laterally but the track gap exceeds half the
                                    // summed lengths, so this is a front or rear hit. Every other
                                    // case is a side hit.
                                    if (Math.abs(closeDist) < (w1 + w2) >> 1 && Math.abs(index1) > (h1 + h2) >> 1) {
                                        // Front or rear hit
                                        Actor target = actor5;
                                        Actor hitter = actor6;
                                        int hitterLateral = hitter.getLateral();
                                        int targetLateral = target.getLateral();
                                        int hitterReaction;
                                        int targetReaction;
                                        int hitterSide;
                                        int targetSide;
                                        // Head-on hits give reaction 6 to both, except that the
                                        // target gets 5 below difficulty 40. A type-10 target
                                        // takes its side from getDirection() instead of from the
                                        // hitter.
                                        if (Actor.areHeadOn(hitter, target)) {
                                            hitterReaction = 6;
                                            if (scene3.engine.getDifficulty() < 40) {
                                                targetReaction = 5;
                                            } else {
                                                targetReaction = 6;
                                            }
                                            hitterSide = targetLateral > hitterLateral ? 1 : 0;
                                            if (target.getType() == 10) {
                                                if (target.getDirection() == 2) {
                                                    targetSide = 0;
                                                } else {
                                                    targetSide = 1;
                                                }
                                            } else {
                                                targetSide = hitterSide;
                                            }
                                            // A flag-4 hitter above 491520 against a target in
                                            // direction 1 that is not in state 8 or 9 gets
                                            // reaction 11.
                                            if (hitter.hasFlag(4) && target.getState() != 8 && target.getState() != 9
                                                    && target.getDirection() == 1 && hitter.getSpeed() > 491520) {
                                                hitterReaction = 11;
                                            }
                                        } else {
                                            hitterReaction = 6;
                                            targetReaction = 7;
                                            targetSide = (hitterSide = targetLateral < hitterLateral ? 1 : 0) == 0 ? 1 : 0;
                                        }
                                        // Actors with flag 0x800000 are resolved by
                                        // resolveSpecialCollision(). Reaction -1 skips their hit
                                        // animation below.
                                        if (hitter.hasFlag(0x800000) || target.hasFlag(0x800000)) {
                                            if (hitter.hasFlag(0x800000)) {
                                                resolveSpecialCollision(hitter, target);
                                                hitterReaction = -1;
                                            }
                                            if (target.hasFlag(0x800000)) {
                                                resolveSpecialCollision(target, hitter);
                                                targetReaction = -1;
                                            }
                                        }
                                        if (hitterReaction != -1) {
                                            hitter.startHitAnimation(hitterReaction, hitterSide);
                                        }
                                        if (targetReaction != -1) {
                                            target.startHitAnimation(targetReaction, targetSide);
                                        }
                                        // This keeps the player's reaction when the player is the
                                        // hitter, and otherwise the target's. It feeds
                                        // applyAction() and the level-7 check at 893.
                                        impactLevel = hitter == scene3.player ? hitterReaction : targetReaction;
                                        int spd1 = hitter.getSpeed();
                                        int spd2 = target.getSpeed();
                                        if (hitter == pl) {
                                            // The same fast ram on a target in direction 1
                                            // switches state (17 below difficulty 50, otherwise
                                            // 19) instead of applying an impact.
                                            if (target.getState() != 8 && target.getState() != 9
                                                    && target.getDirection() == 1 && scene3.player.getSpeed() > 491520) {
                                                scene3.cameraNode.setRenderingEnable(false);
                                                scene3.isWinning = false;
                                                scene3.enterState(scene3.engine.getDifficulty() < 50 ? 17 : 19);
                                                scene3.engine.setEventFlag(8192);
                                            } else {
                                                int closing;
                                                if (Actor.areHeadOn(hitter, target)) {
                                                    closing = spd1 + spd2;
                                                } else {
                                                    closing = spd1 - spd2;
                                                }
                                                // Closing speed is scaled by 8738 and capped at
                                                // 65536.
                                                scene3.applyImpact(Math.min(65536, FixedMath.mul(closing, 8738)));
                                            }
                                        }
                                        int targetSpeed;
                                        int hitterSpeed;
                                        if (!hitter.hasFlag(0x800000) && !target.hasFlag(0x800000)) {
                                            if (Actor.areHeadOn(hitter, target)) {
                                                if (target == scene3.player) {
                                                    // impactLevel is already assigned here, so leaving
                                                    // the block early still compiles. It skips the speed
                                                    // change and the Z repositioning.
                                                    break impact;
                                                }
                                                // Head-on: the hitter keeps 19660/65536 (about 0.3)
                                                // of its speed and the target is sent backward at
                                                // the hitter's full speed.
                                                hitterSpeed = FixedMath.mul(spd1, 19660);
                                                targetSpeed = -FixedMath.mul(spd1, 65536);
                                            } else {
                                                if (hitter == pl) {
                                                    scene3.applyImpact(Math.min(65536, FixedMath.mul(spd1 - spd2, 8738)));
                                                }
                                                // Rear hit: the hitter drops to 0.9 of the target's
                                                // speed, never below zero. The target gains 0.05 of
                                                // the hitter's speed.
                                                hitterSpeed = Math.max(0, FixedMath.mul(spd2, 58982));
                                                targetSpeed = spd2 + Math.max(0, FixedMath.mul(spd1, 3276));
                                                if (target != pl) {
                                                    int lateral1 = hitter.getLateral();
                                                    int lateral2 = target.getLateral();
                                                    // Push strength grows with the lateral gap divided
                                                    // by 19660 and is capped at 65536.
                                                    int push = Math.min(FixedMath.div(Math.abs(lateral1 - lateral2), 19660), 65536);
                                                    if (lateral1 > lateral2) {
                                                        target.pushLateral(-FixedMath.mul(216268, push));
                                                    } else {
                                                        target.pushLateral(FixedMath.mul(216268, push));
                                                    }
                                                }
                                            }
                                        } else {
                                            Actor heavy;
                                            Actor light;
                                            int baseSpeed;
                                            if (hitter.hasFlag(0x800000)) {
                                                heavy = hitter;
                                                light = target;
                                                baseSpeed = spd2;
                                            } else {
                                                heavy = target;
                                                light = hitter;
                                                baseSpeed = spd1;
                                            }
                                            // The flag-0x800000 actor acts as heavy. bounce is 0.8
                                            // and carry is 0.55 of the other actor's speed.
                                            int bounce = FixedMath.mul(baseSpeed, 52428);
                                            int carry = FixedMath.mul(baseSpeed, 36044);
                                            if (Actor.areHeadOn(heavy, light)) {
                                                targetSpeed = -bounce;
                                            } else {
                                                targetSpeed = bounce + FixedMath.mul(carry, 19660);
                                            }
                                            int heavyLateral = heavy.getLateral();
                                            int lightLateral = light.getLateral();
                                            int push = FixedMath.mul(144179, FixedMath.mul(baseSpeed, 10485));
                                            if (heavyLateral > lightLateral) {
                                                heavy.pushLateral(push);
                                            } else {
                                                heavy.pushLateral(-push);
                                            }
                                            if (hitter == heavy) {
                                                hitterSpeed = targetSpeed;
                                                targetSpeed = carry;
                                            } else {
                                                hitterSpeed = carry;
                                            }
                                        }
                                        hitter.setImpactSpeed(hitterSpeed);
                                        target.setImpactSpeed(targetSpeed);
                                        // Places the target just ahead of the hitter, half a
                                        // length plus 6553 away, so the pair no longer overlaps
                                        // next frame.
                                        target.setZ(hitter.getZ() + (hitter.getHalfLength() + 6553));
                                        target.updateTransform();
                                    } else {
                                        // Side hit
                                        Actor target = actor5;
                                        Actor hitter = actor6;
                                        int curve = hitter.getCurve();
                                        int hitterLateral = hitter.getLateral();
                                        int targetLateral = target.getLateral();
                                        int hitterSideSpeed = hitter.getLateralSpeed();
                                        int targetSideSpeed = target.getLateralSpeed();
                                        int abs = Math.abs(hitterSideSpeed);
                                        int abs1 = Math.abs(targetSideSpeed);
                                        int abs2 = Math.abs(hitterSideSpeed - targetSideSpeed);
                                        Actor inner;
                                        Actor outer;
                                        if (hitterLateral > targetLateral) {
                                            inner = target;
                                            outer = hitter;
                                        } else {
                                            inner = hitter;
                                            outer = target;
                                        }
                                        Actor curveSide = null;
                                        if (curve > 0) {
                                            curveSide = inner;
                                        } else if (curve < 0) {
                                            curveSide = outer;
                                        }
                                        // Level is set by relative lateral speed: below 65536
                                        // gives 0, below 131072 gives 1, otherwise 2. For example,
                                        // side speeds 100000 and 0 give level 1.
                                        if (abs2 < 65536) {
                                            impactLevel = 0;
                                        } else if (abs2 < 131072) {
                                            impactLevel = 1;
                                        } else {
                                            impactLevel = 2;
                                        }
                                        int hitterReaction = impactLevel;
                                        int targetReaction = impactLevel;
                                        // The faster-moving side gets one level less. At level 0
                                        // this makes -1, which skips its animation.
                                        if (abs > abs1) {
                                            hitterReaction--;
                                        } else if (abs1 > abs) {
                                            targetReaction--;
                                        }
                                        // Below difficulty 40, the actor on the curve side moving
                                        // faster than 327680 gets reaction 2 on light and medium
                                        // hits.
                                        if (curveSide != null && scene3.engine.getDifficulty() < 40 && curveSide.getSpeed() > 327680 && impactLevel < 2) {
                                            if (hitter == curveSide) {
                                                hitterReaction = 2;
                                            } else {
                                                targetReaction = 2;
                                            }
                                        }
                                        if (hitter.hasFlag(0x800000)) {
                                            resolveSpecialCollision(hitter, target);
                                        } else if (target.hasFlag(0x800000)) {
                                            resolveSpecialCollision(target, hitter);
                                        } else {
                                            int hitterSide;
                                            int targetSide;
                                            if (hitter == inner) {
                                                hitterSide = 1;
                                                targetSide = 0;
                                            } else {
                                                hitterSide = 0;
                                                targetSide = 1;
                                            }
                                            if (hitterReaction != -1) {
                                                hitter.startHitAnimation(hitterReaction, hitterSide);
                                            }
                                            if (targetReaction != -1) {
                                                target.startHitAnimation(targetReaction, targetSide);
                                            }
                                        }
                                        int lateral1 = hitter.getLateral();
                                        int lateral2 = target.getLateral();
                                        Actor other = hitter == pl ? target : hitter;
                                        boolean involvesPlayer = hitter == pl || target == pl;
                                        boolean anyArmed = hitter.isArmed() || target.isArmed();
                                        boolean otherShielded = other.isArmed() && other.hasFlag(0x1000000);
                                        // An armed contact knocks the player away from the other
                                        // actor through driftBias, harder if the other is
                                        // shielded. It applies only above speed 122880.
                                        if (involvesPlayer && anyArmed) {
                                            int playerSpeed = pl.getSpeed();
                                            int knock = 98304;
                                            if (otherShielded) {
                                                knock = 117964;
                                            }
                                            int playerPos = hitter == pl ? lateral1 : lateral2;
                                            int otherPos = hitter == pl ? lateral2 : lateral1;
                                            if (playerSpeed > 122880) {
                                                if (playerPos > otherPos) {
                                                    scene3.driftBias = knock;
                                                } else {
                                                    scene3.driftBias = -knock;
                                                }
                                            }
                                        }
                                        int halfWidth1 = w1 >> 1;
                                        int halfWidth2 = w2 >> 1;
                                        // For separateActors, the last argument is true exactly
                                        // when the first actor has the lower lateral. The player
                                        // comes first unless the other is shielded. Between two
                                        // non-players, the one nearer the player comes first.
                                        if (lateral1 < lateral2) {
                                            if (hitter == pl) {
                                                if (!otherShielded) {
                                                    separateActors(hitter, lateral1, halfWidth1, target, halfWidth2, true);
                                                } else {
                                                    separateActors(target, lateral2, halfWidth2, hitter, halfWidth1, false);
                                                }
                                            } else if (target == pl) {
                                                if (!otherShielded) {
                                                    separateActors(target, lateral2, halfWidth2, hitter, halfWidth1, false);
                                                } else {
                                                    separateActors(hitter, lateral1, halfWidth1, target, halfWidth2, true);
                                                }
                                            } else {
                                                int playerLateral;
                                                if (Math.abs((playerLateral = pl.getLateral()) - lateral1) < Math.abs(playerLateral - lateral2)) {
                                                    separateActors(hitter, lateral1, halfWidth1, target, halfWidth2, true);
                                                } else {
                                                    separateActors(target, lateral2, halfWidth2, hitter, halfWidth1, false);
                                                }
                                            }
                                        } else if (hitter == pl) {
                                            if (!otherShielded) {
                                                separateActors(hitter, lateral1, halfWidth1, target, halfWidth2, false);
                                            } else {
                                                separateActors(target, lateral2, halfWidth2, hitter, halfWidth1, true);
                                            }
                                        } else if (target == pl) {
                                            if (otherShielded) {
                                                separateActors(hitter, lateral1, halfWidth1, target, halfWidth2, false);
                                            } else {
                                                separateActors(target, lateral2, halfWidth2, hitter, halfWidth1, true);
                                            }
                                        } else {
                                            int playerLateral;
                                            if (Math.abs((playerLateral = pl.getLateral()) - lateral1) < Math.abs(playerLateral - lateral2)) {
                                                separateActors(hitter, lateral1, halfWidth1, target, halfWidth2, false);
                                            } else {
                                                separateActors(target, lateral2, halfWidth2, hitter, halfWidth1, true);
                                            }
                                        }
                                        // Lateral speeds are zeroed so the pair does not slide
                                        // back into contact.
                                        hitter.setLateralSpeed(0);
                                        target.setLateralSpeed(0);
                                    }
                                }
                                if (collidedWithPlayer) {
                                    // Addition binds tighter than the shift, so these are
                                    // midpoints. For example, Z values 100 and 300 give 200.
                                    scene3.playCollisionFeedback(actor6.getSpeed(), actor6.getZ() + actor5.getZ() >> 1, yaw1 + yaw2 >> 1);
                                }
                                if (collidedWithPlayer) {
                                    Actor opponent = actor6 == pl ? actor5 : actor6;
                                    // On a new opponent the count goes 1, 3, 5 and then back to 1.
                                    // bounceCooldown restarts at 5000 each time.
                                    if (opponent != scene3.lastHit) {
                                        if (scene3.lastHit != null && scene3.collisionBounces < 5) {
                                            scene3.collisionBounces += 2;
                                        } else if (scene3.collisionBounces == 5) {
                                            scene3.collisionBounces = 1;
                                        }
                                        scene3.bounceCooldown = 5000;
                                        scene3.lastHit = opponent;
                                    }
                                    if (!opponent.isFinished()) {
                                        if (opponent.isLeading()) {
                                            scene3.applyAction(4, impactLevel);
                                        } else {
                                            scene3.applyAction(6, impactLevel);
                                        }
                                    }
                                    scene3.autoFlag = false;
                                }
                                if (collidedWithPlayer) {
                                    boolean wallTileBarrier = false;
                                    boolean resetTimer = false;
                                    if (scene3.engine.isSpecialMode()) {
                                        if (actor6.isSpecial() || actor5.isSpecial()) {
                                            wallTileBarrier = true;
                                            if (scene3.frameCount >= 500) {
                                                scene3.engine.addStat(512, 1);
                                            }
                                        }
                                    } else {
                                        Actor collissionArea;
                                        if ((collissionArea = actor6.isArmed() ? actor6 : actor5.isArmed() ? actor5 : null) != null) {
                                            resetTimer = true;
                                            wallTileBarrier = collissionArea.hasFlag(0x1000000);
                                        }
                                    }
                                    // A reward requires 500 frames since the last armed contact
                                    // and excludes reaction 7. The track's own reward comes first,
                                    // then 0x280000 in mode 6, then 0x120000.
                                    if (wallTileBarrier && scene3.frameCount >= 500 && impactLevel != 7) {
                                        int reward;
                                        if ((reward = scene3.engine.getRewardFor(scene3.engine.getTrackIndex())) != 0) {
                                            scene3.addProgress(reward);
                                        } else if (scene3.mode == 6) {
                                            scene3.addProgress(0x280000);
                                        } else {
                                            scene3.addProgress(0x120000);
                                        }
                                    }
                                    // Any armed contact restarts the frame count, even without a
                                    // reward.
                                    if (resetTimer) {
                                        scene3.frameCount = 0;
                                    }
                                }
                                // Plays for every collision not involving a flag-16 actor, whether
                                // or not the player is involved.
                                scene.engine.playSound(8);
                            }
                            if (strikeball != 0) {
                                ball.registerContact(actor2);
                                actor2.registerContact(ball);
                            }
                        } else if (scene.crashTimer <= 0) {
                            // A fast player car passing close by counts as a near ram
                            Actor actor7 = actor2;
                            Actor actor8 = ball;
                            boolean rammed;
                            if (ball.isPlayerControlled()) {
                                if (actor7.hasState(1) || actor7.isFinished()) {
                                    rammed = false;
                                } else if (actor8.getSpeed() >= 393216) {
                                    if (actor8.isCollidable() && actor7.isCollidable()
                                            && Math.abs(actor8.distanceTo(actor7)) <= 19660
                                            && Math.abs(actor8.lateralOffsetTo(actor7)) <= 45875) {
                                        int closing;
                                        if (Actor.areHeadOn(actor8, actor7)) {
                                            closing = actor8.getSpeed() + actor7.getSpeed();
                                        } else {
                                            closing = Math.abs(actor8.getSpeed() - actor7.getSpeed());
                                        }
                                        rammed = closing > 393216;
                                    } else {
                                        rammed = false;
                                    }
                                } else {
                                    rammed = false;
                                }
                            } else {
                                rammed = false;
                            }
                            if (rammed) {
                                scene.applyAction(1, 0);
                                // Prevents the same pass from counting again on the following
                                // frames.
                                scene.crashTimer = 500;
                            }
                        }
                    }
                    offset++;
                }
                int bestFollow = 0;
                int bestOvertake = 0;
                // Only low flag-1 actors with a free follow or overtake slot are scanned.
                // Direction 0 looks forward with no count limit, and other directions look back at
                // up to three flag-1 actors.
                if (ball.hasFlag(1) && ball.getHeight() < 196608 && (ball.getFollowTarget() == null || ball.getOvertakeTarget() == null) && ball.hasFlag(14)) {
                    if (ball.getDirection() == 0) {
                        // Look ahead for actors to follow or overtake
                        int step = 0;
                        // bestFollow and bestOvertake start at 0 for each actor, so a target
                        // already set before this scan is never replaced here.
                        while (true) {
                            if (ball.hasFlag(2) && ball.getFollowTarget() != null) {
                                break;
                            }
							int nBall;
							if ((nBall = i + step + 1) >= length) {
                                nBall -= length;
                            }
                            if (nBall == i) break;
                            Actor actor9;
                            if ((actor9 = balls[nBall]).hasFlag(1)) {
                                int relDist = ball.distanceTo(actor9);
                                int abRot = Math.abs(actor9.lateralOffsetTo(ball));
                                // The window runs from 58982 behind to 419430 ahead, within 52428
                                // laterally. Flag-12 actors keep the laterally nearest candidate.
                                if (relDist > -58982 && relDist < 419430 && abRot < 52428) {
                                    if (ball.hasFlag(12)) {
                                        if (actor9.hasFlag(12) || actor9.isPlayerControlled()) {
                                            if (ball.getFollowTarget() == null) {
                                                ball.setFollowTarget(actor9);
                                                bestFollow = abRot;
                                            } else if (abRot < bestFollow) {
                                                ball.setFollowTarget(actor9);
                                                bestFollow = abRot;
                                            }
                                        } else if (actor9.hasFlag(2)) {
                                            int flag2 = Math.abs(ball.lateralOffsetTo(actor9));
                                            if (ball.getOvertakeTarget() == null) {
                                                ball.setOvertakeTarget(actor9);
                                                bestOvertake = flag2;
                                            } else if (flag2 < bestOvertake) {
                                                ball.setOvertakeTarget(actor9);
                                                bestOvertake = flag2;
                                            }
                                        }
                                    } else if (ball.hasFlag(2)) {
                                        // A non-12 flag-2 actor takes the first candidate. The
                                        // check at 956 then ends the scan.
                                        ball.setFollowTarget(actor9);
                                    }
                                }
                            }
                            step++;
                        }
                    } else {
                        // Look behind for the nearest actor to follow
                        int found = 0;
                        int back = 0;
                        while (found < 3) {
                            int relIndex;
							// Wraps backward. For example, i 0 and back 0 give length - 1.
							if ((relIndex = i - (back + 1)) < 0) {
                                relIndex += length;
                            }
                            if (relIndex == i) break;
                            Actor actor10;
                            if ((actor10 = balls[relIndex]).hasFlag(1)) {
                                found++;
                                int relDist = actor10.distanceTo(ball);
                                int abRot = Math.abs(actor10.lateralOffsetTo(ball));
                                if (relDist > 0 && relDist < 419430 && abRot < 52428) {
                                    ball.setFollowTarget(actor10);
                                    break;
                                }
                            }
                            back++;
                        }
                    }
                }
                // Player-controlled actors get updateAi() only through the flag-16 path.
                if (!ball.isPlayerControlled()) {
                    ball.updateAi();
                }
            } else {
                ball.updateAi();
            }
            ball.update();
        }
        // In mode 7, during phase 32 or 34, focus and carried are collided whenever distanceTo is
        // negative, bypassing the neighbour scan.
        if (scene.mode == 7 && (scene.phase == 32 || scene.phase == 34) && !scene.finished3 && scene.carried != null && scene.focus.distanceTo(scene.carried) < 0) {
            scene.collideBodies(scene.focus, scene.carried);
            scene.focus.registerContact(scene.carried);
            scene.carried.registerContact(scene.focus);
        }
    }
}
