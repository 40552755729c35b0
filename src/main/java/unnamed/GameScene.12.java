package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * In-game screen: renders the M3G world and draws the HUD elements.
 */
final class GameScene extends BaseScene {

    private static final int[] scratchValues = new int[4];

    public static final Transform sharedTransform = new Transform();

    /**
     * Width of the gauge bar in pixels.
     */
    private static int gaugeWidth = 92;

    /**
     * Height of the gauge bar in pixels.
     */
    private static int gaugeHeight = 4;

    /**
     * Size of the 3D viewport.
     */
    private static int viewportWidth;
    private static int viewportHeight;

    private int currentEvent;

    /**
     * M3G World object representing the root scene node.
     */
    private World world;

    /**
     * Camera viewing the 3D space.
     */
    private Camera camera;

    /**
     * Transform applied to the camera for the current frame.
     */
    private Transform cameraTransform;
    private Transform secondaryTransform;

    /**
     * Scene group that gets mirrored when required.
     */
    private Group rootGroup;

    private int gameMode;
    private int trackFloor;
    private int trackCeiling;
    private int trackLimit;
    private boolean modeFlag;
    private int[] checkpoints;
    private int checkpointIndex;
    private int checkpointState = 0;

    /**
     * Player character actor.
     */
    private Actor mario;

    /**
     * Pool of world objects.
     */
    private Actor[] objects;

    private Actor currentObj;
    private Actor shadow;
    private Actor warp;
    private Actor floor;

    private int speed;
    private boolean speedLimited;
    private int frameCounter;
    private int turnCounter;
    private int lapCounter;
    private int scoreCounter;

    /**
     * Balance gauge state (fixed point, range -100..100).
     */
    private int tiltTimer;
    private int tilt = 0;
    private int tiltWarning = 0;
    private int tiltHold = 0;

    private int hudTimer;
    private Node charNode;
    private byte lastAnimState = -1;

    /**
     * Screen fade overlay state.
     */
    private int fadeTimer;
    private int fadeLevel;

    /**
     * Size of the device screen.
     */
    private final int gameAreaWidth = super.engine.getScreenWidth();
    private final int gameAreaHeight = super.engine.getScreenHeight();

    private boolean initialized = false;
    private int secondOverlayTimer;
    private int overlayTimer;
    private int lastSpeedTier;
    private int flashMode;
    private int flashFrame;

    /**
     * Gauge bar state.
     */
    private boolean gaugeVisible;
    private int gaugeTimer;
    private int gaugeValue;
    private int gaugeScale;

    /**
     * Time the speed indicator blinks after its tier changes.
     */
    private static int blinkDuration = 1000;
    private int blinkTimer;

    /**
     * Handles a command from the game menu.
     */
    public final void handleAction(int actionId, short idxVal) {
        Engine engine = super.engine;
        switch (actionId) {
            case 14: {
                engine.setPaused(true);
                return;
            }
            case 8: {
                selector.move(-1);
                return;
            }
            case 7: {
                selector.move(1);
                return;
            }
            case 17: {
                engine.setLabelsEnabled(!Engine.isLabelsEnabled());
                return;
            }
            case 16: {
                engine.setEffectsEnabled(!Engine.isEffectsEnabled());
                return;
            }
            case 45: {
                stateManager.switchTo(40);
                return;
            }
            case 47: {
                // Progress is reset before the session ends.
                super.engine.resetProgress();
                endSession();
                return;
            }
            case 46: {
                // Exit happens at once only when canExitDirectly allows it. Otherwise dialog 55 is
                // shown and the session continues.
                if (!canExitDirectly()) {
                    stateManager.showDialog(55);
                    return;
                }
                endSession();
                return;
            }
        }
    }

    /**
     * Draws one screen element, identified by its id, at the given position.
     */
    @Override
    public final void drawLayer(Graphics g, int elementId, int x, int y) {
        Engine engine = super.engine;
        switch (elementId) {
            case 1: {
                if (camera != null) {
                    Engine.alignCamera(camera, cameraTransform, secondaryTransform);
                    // 3D rendering and the body labels are clipped to the viewport.
                    g.setClip(0, 0, viewportWidth, viewportHeight);

                    Graphics3D g3d = engine.getGraphics3D();
                    // releaseTarget runs in finally so a render exception cannot leave the
                    // Graphics3D singleton bound. A bound target would make the next bindTarget
                    // fail and block 2D drawing on g.
                    try {
                        g3d.bindTarget(g);
                        g3d.setViewport(0, 0, viewportWidth, viewportHeight);
                        camera.setTransform(cameraTransform);

                        // Mirror the scene horizontally when the current setting asks for it
                        Transform flipT = new Transform();
                        flipT.setIdentity();
                        if (1 == engine.getMirrorMode(engine.getCurrentProfile())) {
                            // Negative X scale flips the scene left to right. This applies only
                            // when the current profile's mirror mode is 1.
                            flipT.postScale(-1f, 1f, 1f);
                        }
                        // The transform is set every frame, so turning mirroring off returns the
                        // group to identity.
                        rootGroup.setTransform(flipT);

                        applyRenderState(g3d);
                        g3d.render(world);
                    } finally {
                        g3d.releaseTarget();
                    }

                    // Body labels appear only in states 41 and 49 and only when labels are
                    // enabled.
                    if (stateManager.currentState == 41 || stateManager.currentState == 49) {
                        if (Engine.isLabelsEnabled()) {
                            // 1310720 is 20.0 and 524288 is 8.0 in fixed point, so the warp label
                            // shows from further away than the others.
                            if (warp != null && Math.abs(warp.getRelativeZ()) < 1310720) {
                                if (!engine.isVersusMode()) {
                                    drawBodyLabel(g, warp);
                                } else {
                                    drawBodyScore(g, warp);
                                }
                            }
                            if (floor != null && Math.abs(floor.getRelativeZ()) < 524288) {
                                if (!engine.isVersusMode()) {
                                    drawBodyLabel(g, floor);
                                } else {
                                    drawBodyScore(g, floor);
                                }
                            }
                            if (currentObj != null && Math.abs(currentObj.getRelativeZ()) < 524288) {
                                if (!engine.isVersusMode()) {
                                    drawBodyWidget(g, currentObj);
                                }
                            }
                            if (shadow != null && Math.abs(shadow.getRelativeZ()) < 524288) {
                                if (!engine.isVersusMode()) {
                                    drawBodyWidget(g, shadow);
                                }
                            }
                        }
                    }

                    // The full-screen clip is restored so the overlays below can cover the whole
                    // game area.
                    g.setClip(0, 0, gameAreaWidth, gameAreaHeight);
                }

                // Full-screen flash overlay
                switch (flashMode) {
                    case 1:
                    case 2:
                        renderer.drawStretched(g, 39, 0, 0, gameAreaWidth, gameAreaHeight, flashFrame);
                        break;
                }

                if (overlayTimer > 0) {
                    renderer.drawStretched(g, 38, 0, 0, gameAreaWidth, gameAreaHeight, 0);
                }

                if (secondOverlayTimer > 0) {
                    renderer.drawStretched(g, 91, 0, 0, gameAreaWidth, gameAreaHeight, 0);
                }

                if (fadeTimer > 0) {
                    // fadeLevel / 1000 becomes a 0..1.0 fraction scaled to 0..255. For example,
                    // 500 gives about 127. Level stays a valid channel value only while fadeLevel
                    // is within 0..1000.
                    int level = FixedMath.mul(255, FixedMath.div(fadeLevel, 1000));
                    // Red and green follow level, and blue is raised by 80 and capped at 255,
                    // which gives the fade a blue tint.
                    Engine.fillScreen(g, 0xFF000000 | (level << 16) | (level << 8) | Math.min(255, level + 80),
                            viewportWidth, viewportHeight);
                }
                return;
            }
            case 3: {
                engine.drawOverlay(g, true);
                return;
            }
            case 8: {
                // The boosted frame is used only above 20.0 speed and when the speed is not
                // limited.
                if (speed > 1310720 && !speedLimited) {
                    HudSprites.draw(g, 15, 1, x, y);
                } else {
                    HudSprites.draw(g, 15, 0, x, y);
                }
                return;
            }
            case 33: {
                HudSprites.draw(g, 29, 0, x, y);
                return;
            }
            case 7: {
                drawStatusPanel(g, x, y);
                return;
            }
            case 31: {
                boolean hasFlag = engine.isVersusMode() && mario.hasFlag(0x200000);
                if ((hasFlag || tiltTimer > 0 || tiltHold > 0) && stateManager.currentState == 41) {
                    int frameCount = HudSprites.getFrameCount(17);
                    int h = tilt;
                    // Five frames are held back from the positive side: frames 0..3 for the
                    // negative side plus one spare at the top. This keeps 4 + range at frameCount
                    // - 1.
                    int range = frameCount - 3 - 2;

                    // Tilt is 16.16 fixed point and 0x640000 is 100.0, so the ratio is |tilt| /
                    // 100 and is clamped to 1.0 below. For example, tilt = 50 << 16 gives a ratio
                    // of 0x8000.
                    int ratio = h < 0 ? FixedMath.div(h, -0x640000) : FixedMath.div(h, 0x640000);
                    int clamped = Math.min(ratio, 0x10000);
                    // Negative tilt maps to frames 3 down to 0, and positive tilt to frames 4 up
                    // to 4 + range. With 12 frames, range is 7, and tilt 50.0 gives 4 + (0x8000 *
                    // 7 >> 16) = 7.
                    int needlePos = h < 0 ? (3 - (clamped * 3 >> 16)) : (4 + (clamped * range >> 16));
                    // The warning shift is skipped at the first and last frame, so the index stays
                    // within 0..frameCount-1.
                    if (needlePos > 0 && needlePos < frameCount - 1 && tiltWarning > 0) {
                        needlePos++;
                    }
                    HudSprites.draw(g, 17, needlePos, x, y);

                    int levelIdx = 0;
                    // 75 * 0x10000 is 75.0 in the same fixed-point scale as tilt.
                    if (tilt > 75 * 0x10000 && tiltWarning > 0) {
                        levelIdx++;
                    }
                    HudSprites.draw(g, 18, levelIdx, x, y);
                }
                return;
            }
            case 16: {
                if (gameMode == 3) {
                    int lapIcon = checkpointIndex;
                    if (lapIcon < checkpoints.length && checkpointState > 0) {
                        // Nearest active object of type 21
                        int minR = Integer.MAX_VALUE;
                        for (int i = 0; i < objects.length; i++) {
                            Actor o = objects[i];
                            if (o.isActive() && o.getType() == 21) {
                                // The negated track offset is used, so positive values mean the
                                // object lies ahead.
                                int r = -(o.getTrackOffset());
                                // minR is replaced only at index 0 or when closer. Every entry in
                                // objects must be non-null because isActive is called on each one.
                                if (i == 0 || Math.abs(r) < Math.abs(minR)) {
                                    minR = r;
                                }
                            }
                        }
                        // The icon advances only when the nearest such object is between 2.0 and
                        // 10.0 units ahead.
                        if (minR > 0x20000 && minR < 0xA0000) {
                            lapIcon++;
                        }
                    }
                    HudSprites.draw(g, 25, lapIcon, x, y);
                }
                return;
            }
            case 18: {
                // While blinkTimer runs, the indicator is drawn only in odd 200-unit slices, so it
                // toggles every 200 units for blinkDuration. Tier changes are detected only while
                // it is drawn.
                if (blinkTimer <= 0 || blinkTimer / 200 % 2 != 0) {
                    byte speedState = getSpeedTier();
                    switch (speedState) {
                        case 3:
                            HudSprites.draw(g, 14, 0, x, y);
                            break;
                        case 2:
                            HudSprites.draw(g, 14, 1, x, y);
                            break;
                        case 1:
                            HudSprites.draw(g, 14, 2, x, y);
                            break;
                    }
                    if (lastSpeedTier != speedState) {
                        // A new tier restarts the blink.
                        blinkTimer = blinkDuration;
                        lastSpeedTier = speedState;
                    }
                }
                return;
            }
            case 17: {
                switch (gameMode) {
                    case 2:
                        drawMenuRows(g, x, y);
                        return;
                }
                return;
            }
            case 21: {
                // This icon shows in versus outside mode 7, or in mode 7 once currentEvent is past
                // 23.
                if ((gameMode != 7 && engine.isVersusMode()) || (gameMode == 7 && currentEvent > 23)) {
                    HudSprites.draw(g, 8, 0, x, y);
                }
                return;
            }
            case 20: {
                if ((gameMode != 7 && engine.isVersusMode()) || (gameMode == 7 && currentEvent > 23)) {
                    HudSprites.draw(g, 26, 0, x, y);
                }
                return;
            }
            case 23: {
                switch (gameMode) {
                    case 0:
                        HudSprites.draw(g, 27, 0, x, y);
                        break;
                }
                return;
            }
            case 32: {
                if (gaugeVisible && gaugeTimer >= 0) {
                    HudSprites.draw(g, 21, 0, x, y);
                    HudSprites.draw(g, 22, 0, x, y + 6);
                    HudSprites.applyColor(g, 63);
                    // The bar starts half of gaugeWidth left of x and grows rightward. The marker
                    // is drawn at the fill's end.
                    int horizOffset = -(gaugeWidth >> 1);
                    // For example, gaugeValue * gaugeScale = 0x8000 with width 92 gives a 46 px
                    // fill ending at x.
                    int fill = FixedMath.mul(FixedMath.mul(gaugeValue, gaugeScale), gaugeWidth);
                    g.fillRect(x + horizOffset, y + 7, fill, gaugeHeight);
                    HudSprites.draw(g, 20, 0, x + (horizOffset + fill), y - 3);
                }
                return;
            }
            case 4: {
                int energy = mario.getEnergy() << 4;
                int maxEnergy = mario.getMaxEnergy() << 4;
                int barLength = HudSprites.getFrameCount(24) - 1;
                int frame = 0;
                if (energy != 0) {
                    // Any nonzero energy shows at least frame 1, and frame 0 means empty. For
                    // example, energy 3 of 8 with barLength 8 gives ratio 0x6000, then 3 << 16,
                    // then frame 4. Full energy computes barLength + 1 and is capped below.
                    frame = (FixedMath.mul(FixedMath.div(energy, maxEnergy), barLength << 16) >> 16) + 1;
                    if (frame > barLength) {
                        frame = barLength;
                    }
                }
                HudSprites.draw(g, 24, frame, x, y);
                return;
            }
        }
    }
}
