package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class GameScene extends BaseScreen {
    /**
     * These scratch arrays are shared by every instance and overwritten on each update. update
     * aliases them as camPos, target, camOffset and tPos.
     */
    private static final int[] cameraOffset = new int[4];
    private static final int[] lookVector = new int[4];
    private static final int[] interpA = new int[4];
    private static final int[] interpB = new int[4];
    private static final int[] pairBuffer = new int[2];

    public static final Transform identityTransform = new Transform();

    private static int cameraFov;

    private int phase;

    private Actor focus;
    
    private int boostLevel;

    private Camera camera;

    private Transform cameraTransform;

    private Group[] groups;

    private Node boardNode;

    private int clearColor;

    private int endPos;

    private int resetZ;

    private int cursor;

    private int bonusCount;

    private int[] offsets = new int[]{0, 0 , 0};

    private Actor activeBlock;

    private Actor player;
    
    private boolean finished2;

    private int gearIndex;

    private int heatLevel;

    private int colorIndex;

    private int backColor = 4587520;
    
    private int lapCounter;

    private Board ballTracker;

    private int sweepTimer;

    private int ballsLeft;

    private int fuelRaw;

    private int airTime;

    private Node anchorNode;

    private Actor activeTarget;

    private boolean active2;

    private int animState;

    private int fadeInTime;

    private int gravity = 9830;

    private int fadeOutTime;

    private int defaultVolume = 806092;

    private int cooldown3;

    private int aiScore;
    
    private boolean isSliding;
    
    private boolean frozen;

    private boolean endPending;

    private int blendStart;

    private int blendEnd;
    
    private Node referenceNode;

    private Node endNode;
    
    private Node arrowNode;

    private AnimTrack actionQueue;

    private int forcedAngle;

    private int lineOffset;

    private int lineCount;

    /**
     * A null target falls back to the player.
     */
    private void setTarget(Actor newTarget) {
        if (newTarget != null) {
            activeBlock = newTarget;
        } else {
            activeBlock = player;
        }
    }
    
    public final Actor getTarget() {
        return activeBlock;
    }

    // Per-frame camera update; all positions and angles are 16.16 fixed point.
    private void update(int deltaMs) {
        // deltaMs times 64 gives elapsed time in 16.16 units, with 1024 ms counting as 1.0. A 16
        // ms frame gives 1024.
        int deltaFixed = deltaMs << 6;
        bonusCount = FixedMath.wrapAngle(FixedMath.atan2(activeBlock.getDirectionX(), activeBlock.getDirectionZ()));

        if (cooldown3 > 0) {
            cooldown3 -= deltaMs;
            aiScore -= deltaMs;

            // While cooldown3 runs, aiScore repeats a 1000 ms countdown.
            if (aiScore < 0) {
                aiScore = 1000;
            }
        }

        // camera shake decays while lineOffset runs down
        if (lineOffset > 0) {
            lineOffset -= deltaFixed;
            lineOffset = Math.max(0, lineOffset);

            int power = FixedMath.inverseLerp(0, 32768, lineOffset);
            int shakeValue = FixedMath.mul(power, lineCount);

            for (int axis = 0; axis < 3; axis++) {
                offsets[axis] = random.nextInRange(-shakeValue, shakeValue);
            }
        }

        int baseX = activeBlock.getX();
        int baseY = activeBlock.getY();
        int baseZ = activeBlock.getZ();
        cursor = bonusCount;
        int zDiff = FixedMath.angleDelta(resetZ, cursor);
        // The step grows with the remaining angle and the frame time, so the yaw turns fast when
        // far off and eases in near the heading.
        int frameDelta = FixedMath.mul(FixedMath.mul(45875, FixedMath.mul(Math.abs(zDiff), 333772)), deltaFixed);

        // turn the smoothed yaw towards the heading, taking the short way across the wrap-around
        if (cursor < -102944 && resetZ > 102944) {
            resetZ = FixedMath.wrapAngle(resetZ + frameDelta);
        } else if (cursor > 102944 && resetZ < -102944) {
            resetZ = FixedMath.wrapAngle(resetZ - frameDelta);
        } else if (zDiff > 0) {
            resetZ = FixedMath.wrapAngle(resetZ + frameDelta);
        } else if (zDiff < 0) {
            resetZ = FixedMath.wrapAngle(resetZ - frameDelta);
        }

        // If this step crossed the heading, the sign of the difference flips. Snapping to cursor
        // then stops the yaw from oscillating around it.
        int newZDiff = FixedMath.angleDelta(resetZ, cursor);
        if (FixedMath.sign(zDiff) != FixedMath.sign(newZDiff)) {
            resetZ = cursor;
        }

        int zAngle = resetZ;
        int targetLag = 0;
        int altitude = activeBlock.getSpeed();
        if (altitude > 163840) {
            // Speed from 163840 to 491520 maps linearly onto 0..11468 of extra distance. A speed
            // of 327680 gives 5734.
            int heightFactor = FixedMath.div(FixedMath.mul(Math.min(altitude, 491520) - 163840, 11468), 327680);
            targetLag = heightFactor;
        }

        if (fuelRaw > 0) {
            targetLag = Math.max(6553, targetLag);
        }

        int lagDiff = ballsLeft - targetLag;
        // ballsLeft holds the smoothed extra distance and moves at most 19660 per 1.0 of time. A
        // 16 ms frame allows 307.
        int maxLag = FixedMath.mul(19660, deltaFixed);
        if (lagDiff > 0) {
            if (maxLag < lagDiff) {
                targetLag = ballsLeft - maxLag;
            }
        } else if (lagDiff < 0) {
            if (-maxLag > lagDiff) {
                targetLag = ballsLeft + maxLag;
            }
        }
        ballsLeft = targetLag;
        int cosAngle = FixedMath.cos(zAngle);
        int sinAngle = FixedMath.sin(zAngle);
        int[] camPos = cameraOffset;
        int distance = 47185 + targetLag;
        camPos[0] = -FixedMath.mul(cosAngle, distance);
        camPos[1] = 26214;
        camPos[2] = -FixedMath.mul(sinAngle, distance);
        int[] target = lookVector;
        target[0] = FixedMath.mul(cosAngle, 65536);
        target[1] = 0;
        target[2] = FixedMath.mul(sinAngle, 65536);
        
        if (frozen || endPending) {
            int[] startVec = interpA;
            int[] endVec = interpB;
            SceneUtil.fill(startVec, 0);
            // w is 1.0, so the translation of the node transforms is applied to these points.
            startVec[3] = 0x10000;
            SceneUtil.transformPoint(arrowNode, referenceNode, startVec);
            SceneUtil.fill(endVec, 0);
            endVec[3] = 0x10000;
            SceneUtil.transformPoint(endNode, referenceNode, endVec);
            int scaleFactor = 838;
            for (int i = 0; i < 3; i++) {
                startVec[i] = FixedMath.mul(startVec[i], scaleFactor);
                endVec[i] = FixedMath.mul(endVec[i], scaleFactor);
            }
            int rotationAngle = bonusCount;
            int cosRot = FixedMath.cos(rotationAngle);
            int sinRot = FixedMath.sin(rotationAngle);
            int transformedStartX = FixedMath.mul(sinRot, startVec[0]) + FixedMath.mul(cosRot, startVec[2]);
            int transformedStartY = startVec[1];
            int transformedStartZ = -FixedMath.mul(cosRot, startVec[0]) + FixedMath.mul(sinRot, startVec[2]);           
            int transformedEndX = FixedMath.mul(sinRot, endVec[0]) + FixedMath.mul(cosRot, endVec[2]);
            int transformedEndY = endVec[1];
            int transformedEndZ = -FixedMath.mul(cosRot, endVec[0]) + FixedMath.mul(sinRot, endVec[2]);

            // Once the queue is done, or an end is pending, the scripted points replace the follow
            // camera outright.
            if (actionQueue.isDone() || endPending) {
                camPos[0] = transformedStartX;
                camPos[1] = transformedStartY;
                camPos[2] = transformedStartZ;
                target[0] = transformedEndX;
                target[1] = transformedEndY;
                target[2] = transformedEndZ;
            } else {
                // blendEnd is the divisor and must not be zero while the action queue is running.
                int blendFactor = FixedMath.div(blendStart, blendEnd);
                int invBlend = 65536 - blendFactor;
                camPos[0] = FixedMath.mul(transformedStartX, blendFactor) + FixedMath.mul(camPos[0], invBlend);
                camPos[1] = FixedMath.mul(transformedStartY, blendFactor) + FixedMath.mul(camPos[1], invBlend);
                camPos[2] = FixedMath.mul(transformedStartZ, blendFactor) + FixedMath.mul(camPos[2], invBlend);
                target[0] = FixedMath.mul(transformedEndX, blendFactor) + FixedMath.mul(target[0], invBlend);
                target[1] = FixedMath.mul(transformedEndY, blendFactor) + FixedMath.mul(target[1], invBlend);
                target[2] = FixedMath.mul(transformedEndZ, blendFactor) + FixedMath.mul(target[2], invBlend);
            }
        } else {
            // look-at sequence: turn towards activeTarget, hold, turn back
            if (active2) {
                fadeInTime -= deltaMs;
                gravity = 9830 + activeTarget.getHeightOffset();
                // A state changes only when fadeInTime runs out, and any overshoot below zero is
                // dropped by the new value. State 0 waits, 1 turns in over 800 ms, 2 holds for
                // fadeOutTime, 3 turns back over 400 ms, and 4 settles for 200 ms.
                switch (animState) {
                    case 0:
                        if (fadeInTime <= 0) {
                            if (isSliding) {
                                beginSpeedChange(defaultVolume, 800);
                            }
                            animState = 1;
                            fadeInTime = 800;
                        }
                        break;
                    case 1:
                        if (fadeInTime <= 0) {
                            animState = 2;
                            fadeInTime = fadeOutTime;
                        }
                        break;
                    case 2:
                        if (fadeInTime <= 0) {
                            if (isSliding) {
                                // 4587520 is also the initial backColor.
                                beginSpeedChange(4587520, 400);
                            }
                            animState = 3;
                            fadeInTime = 400;
                        }
                        break;
                    case 3:
                        if (fadeInTime <= 0) {
                            animState = 4;
                            fadeInTime = 200;
                        }
                        break;
                    case 4:
                        if (fadeInTime <= 0) {
                            active2 = false;
                        }
                        break;
                }
            }
            // Checked again because state 4 may have cleared active2 this frame.
            if (active2) {
                int tx = activeTarget.getX() - activeBlock.getX();
                // These offsets are relative to activeBlock, matching the follow look vector.
                // gravity lifts the aim point by the target's height offset.
                int ty = (activeTarget.getY() - activeBlock.getY()) + gravity;
                int tz = activeTarget.getZ() - activeBlock.getZ();
                int targetWeight = 0;
                int keepWeight = 65536;
                if (animState == 1) {
                    // With 200 ms left, the target weight is 49152 and the heading keeps 16384.
                    targetWeight = FixedMath.div(800 - fadeInTime, 800);
                    keepWeight = 65536 - targetWeight;
                } else if (animState == 3) {
                    keepWeight = FixedMath.div(400 - fadeInTime, 400);
                    targetWeight = 65536 - keepWeight;
                } else if (animState == 2) {
                    targetWeight = 65536;
                    keepWeight = 0;
                }
                target[0] = FixedMath.mul(keepWeight, target[0]) + FixedMath.mul(targetWeight, tx);
                target[1] = FixedMath.mul(keepWeight, target[1]) + FixedMath.mul(targetWeight, ty);
                target[2] = FixedMath.mul(keepWeight, target[2]) + FixedMath.mul(targetWeight, tz);
            }
        }
        if (forcedAngle != -1) {
            int[] camOffset = cameraOffset;
            int[] tPos = lookVector;
            int[] tangent = interpA;
            int[] out = interpB;
            // The first array receives the path point and the second the path direction. y is
            // replaced by z so the direction is normalized in the ground plane only.
            ballTracker.sample(forcedAngle, tangent, out, null);
            out[1] = out[2];
            FixedMath.normalize(out);
            int scale2 = activeBlock.getLaneOffset();
            // shift sideways along the perpendicular of the path direction
            int dx = tangent[0] + FixedMath.mul(-out[1], scale2);
            int dy = tangent[1];
            int dz = tangent[2] + FixedMath.mul(out[0], scale2);
            camOffset[0] += dx;
            camOffset[1] += dy;
            camOffset[2] += dz;
            tPos[0] += dx;
            tPos[1] += dy;
            tPos[2] += dz;
        }

        int camX = cameraOffset[0];
        int camY = cameraOffset[1];
        int camZ = cameraOffset[2];
        int targetX = lookVector[0];
        int targetY = lookVector[1];
        int targetZ = lookVector[2];
        
        // With a forced path angle the camera and target are already placed on the path, so the
        // actor position is added only when forcedAngle is -1.
        if (forcedAngle == -1) {
            camX += baseX;
            camY += baseY;
            camZ += baseZ;
            targetX += baseX;
            targetY += baseY;
            targetZ += baseZ;
        }
        
        // Shake offsets move only the eye, not the aim point. The two nodes follow the unshaken
        // position.
        SceneUtil.lookAt(cameraTransform, camX + offsets[0], camY + offsets[1], camZ + offsets[2], targetX, targetY, targetZ);
        SceneUtil.setTranslation(boardNode, camX, camY, camZ);
        SceneUtil.setTranslation(anchorNode, camX, camY, camZ);

        // interpolate the projection value from lapCounter to gearIndex over heatLevel ms
        if (finished2) {
            colorIndex += deltaMs;
            // heatLevel must not be zero. colorIndex counts ms since the blend started.
            int fraction = FixedMath.inverseLerp(0, heatLevel, colorIndex);
            int colorDiff = gearIndex - lapCounter;
            backColor = lapCounter + FixedMath.mul(colorDiff, fraction);

            SceneUtil.setPerspective(camera, backColor, cameraFov, 6553, 4915200);

            if (colorIndex >= heatLevel) {
                finished2 = false;
            }
        }
    }
    
    private void triggerShake(int strength) {
        if (lineOffset > 0) {
            return;
        }
        // A running shake is not restarted. strength is clamped to 0..65536, so the amplitude is
        // at most 3276.
        int clamped = Math.min(65536, Math.max(0, strength));
        // Counting 32768 down by deltaFixed makes a shake last 512 ms, with its amplitude falling
        // linearly to zero.
        lineOffset = 32768;

        int maxAmplitude = FixedMath.mul(3276, clamped);
        lineCount = maxAmplitude;
    }
}
