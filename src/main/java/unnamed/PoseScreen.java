/*
 * Runs a menu screen that shows a 3D car preview, a scrolling map of slots and a ring of cursor
 * icons, all driven by the shared state machine. While the state is 4 or 6, updateTick loads over
 * many ticks, moving loadProgress from 0 to 100 through fixed bands, and then builds the camera
 * and World. After that it animates the camera pose in states 10, 27 and 35 and the map scroll in
 * state 28. enterState, handleAction and the key handlers change the selection fields, which
 * paintLayer, paintOverlay and getLabel read back when drawing. releaseScreen undoes the loading:
 * it resets loader groups and releases the four resources acquired at the end of loading.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Uses the engine, stateMachine, input and richText fields inherited from BaseScreen. The camera,
 * scene, transforms and per-car node arrays stay null until loading has run, so no drawing or
 * selection path may run before that.
 */
final class PoseScreen extends BaseScreen {
    /**
     * Map slot that the scroll moves toward and that setSlot stores in the engine; enterState 28
     * and actions 48 to 52 rewrite it.
     */
    private int currentSlot = 0;
    private Image backgroundImage;
    private Image iconAbove;
    private Image iconBelow;
    private Image iconDefault;
    /**
     * Next resourceTable slot the preload phase looks at; it moves on only once that slot is
     * preloaded or is not flagged.
     */
    private int scanIndex;
    /**
     * Flagged slots preloaded so far; the numerator of the preload share of loadProgress.
     */
    private int matchCount;
    /**
     * Loading percentage whose band picks the next tick's work: below 10 images and arrays, below
     * 60 preloads, below 95 build stages, below 100 acquiring, and at 100 the scene setup.
     */
    private int loadProgress;
    /**
     * Number of resourceTable slots with flag bit 2 set; the denominator of the preload progress,
     * and zero skips straight to 60.
     */
    private int flaggedSlotCount;
    /**
     * Number of build stages: eight fixed stages plus one per car.
     */
    private int stageCount;
    /**
     * Next build stage: values 0 to 7 run the fixed setup, and each later value builds the car
     * slot stageStep - 8.
     */
    private int stageStep;
    /**
     * While positive, the preload phase only counts it down and returns; moving to the next slot
     * sets it back to 0.
     */
    private int delayTicks = 0;
    /**
     * Car shown in the preview, kept as a byte. It starts at -1, so the first selectSlot call with
     * any real slot always builds the preview.
     */
    private byte selectedIndex = -1;
    /**
     * Upgrade row picked by action 28. It also serves as the pose row and marks the highlighted
     * cell in labels 79 to 82, and -1 means none.
     */
    private byte selectedUpgrade = -1;
    /**
     * Set by updatePose on the call after pendingSnap, so the model is drawn only once
     * cameraTransform has been computed.
     */
    private boolean cameraReady = false;
    private Camera camera;
    private Transform cameraTransform;
    /**
     * Node array of the car now in the preview. Index 0 is the root added to the World, and
     * paintOverlay toggles indices 0, 4, 7, 12 and 24.
     */
    private Node[] modelNodes;
    /**
     * Scales x and y by -1; paintOverlay puts it on the root node for the mirrored pass.
     */
    private Transform flipTransform;
    /**
     * Turns 180 degrees about the Y axis; applied to node 24 only during the mirrored pass.
     */
    private Transform rotateTransform;
    /**
     * Orbit angle for the idle camera motion, advanced and wrapped by FixedMath each tick when no
     * blend runs.
     */
    private int poseTick;
    /**
     * Current six pose values. Entries 0 to 2 and 3 to 5 go to SceneUtil.lookAt as two triples.
     */
    private int[] poseValues;
    /**
     * Pose at the start of a blend; the blend moves from here to poseTo over 400 ticks.
     */
    private int[] poseFrom;
    private int[] poseTo;
    /**
     * True while updatePose interpolates between poseFrom and poseTo instead of running the idle
     * orbit.
     */
    private boolean poseBlending;
    private int poseIndex;
    /**
     * Static view size and 16.16 aspect ratio, set at scene setup and reused by every paintOverlay
     * frame.
     */
    private static int viewWidth;
    private static int viewHeight;
    private static int aspectRatio;
    /**
     * Field initializers run after super(...) returns, so super.engine is already set when the
     * screen size is read here.
     */
    private final int screenWidth = super.engine.getScreenWidth();
    private final int screenHeight = super.engine.getScreenHeight();
    /**
     * Map point drawn at the centre of layer 3; the scroll code moves it.
     */
    private int focusX;
    private int focusY;
    /**
     * Length in ticks of the current scroll or hold: 400 for a move, 800 for a hold on a queued
     * slot.
     */
    private int scrollDuration;
    private int scrollFromX;
    private int scrollFromY;
    private int scrollToX;
    private int scrollToY;
    /**
     * Ticks spent in the current scroll; when it passes scrollDuration, the end-of-scroll step
     * runs.
     */
    private int scrollElapsed;
    /**
     * True while a slot queue from the engine is being shown; map moves by the player are ignored
     * until it ends.
     */
    private boolean hasQueue;
    /**
     * False while scrolling to queue[queueIndex], true during the 800-tick hold on that slot.
     */
    private boolean queuePhase;
    private int queueIndex = 0;
    private int[] queue;
    /**
     * Command handed to engine.setPending; enterState sets it to 1 for states 7, 8 and 28, and
     * flushCommand sends it again.
     */
    private int pendingCommand = -1;
    private Node leftArrowNode;
    private Node rightArrowNode;
    /**
     * Node array per car from buildKart; entries for cars that are not player cars stay null.
     */
    private Node[][] slotNodes;
    /**
     * Marks a car whose skin must be reapplied before it is shown again; the build stage clears
     * it.
     */
    private boolean[] slotDirty;
    /**
     * Special-mode flag in force when each car's skin was applied; a mismatch makes selectSlot
     * reload the skin.
     */
    private boolean[] slotSkinSpecial;
    /**
     * Five pose rows of six 16.16 fixed-point values. Row 4 is the start pose and the base of the
     * idle motion; rows 0..4 are picked by selectedUpgrade through action 28.
     */
    private static final int[][] poseTable = {
            {72089, 6553, 0, 0, 6553, 0},
            {34078, 7864, 38010, 0, 3276, -6553},
            {-19005, 7864, 26214, 16384, -3932, -19660},
            {-29491, 6553, -42598, -6553, 4587, -30801},
            {-29491, 16384, 45875, 0, 6553, 0}};
    /**
     * World holding the camera and at most one car root, modelNodes[0].
     */
    private World scene = null;
    /**
     * Set on the first updatePose call that finds cameraReady false; the next call turns it into
     * cameraReady.
     */
    private boolean pendingSnap = false;
    /**
     * Ticks elapsed in the current pose blend, turned into a 16.16 weight over 400 ticks.
     */
    private int blendTime;
    /**
     * Static two-element output buffer for FixedMath.rotate, shared by every instance and reused
     * on every idle pose tick.
     */
    private static final int[] scratchPose = new int[2];
    /**
     * Cursor on the ring of slots 0 to 25. Movement keeps it on slots that Engine.isAnyAvailable
     * accepts, and it feeds labels 160 to 167 and overlays 22 to 28.
     */
    private int cursorSlot = 0;
    /**
     * Text returned for labels 98 and 99; it holds either a new-car title or a tip.
     */
    private TextBuffer messageBuffer = new TextBuffer(256);
    /**
     * True while a new-car message (state 33) is open, so the next title replaces it instead of
     * stacking another.
     */
    private boolean messageOpen;
    /**
     * Countdown started at 600 by setHintVisible. While it runs, command 22 blinks, and when it
     * ends with the hint shown the state machine is finished.
     */
    private int cooldown;
    private boolean hintVisible;
    /**
     * Car chosen by moveCursor and waiting for commitPendingSlot; -1 when none. pendingDelta keeps
     * the direction of that move.
     */
    private int pendingSlot = -1;
    private int pendingDelta = 0;

    /**
     * The cursor starts on slot 0 but moves to the next accepted slot when slot 0 is not
     * available, and stays on 0 if no slot is accepted.
     */
    public PoseScreen(Engine engine, Scene text, ScreenStateMachine states, InputHandler input) {
        super(engine, text, states, input);
        if (!Engine.isAnyAvailable(1 << cursorSlot)) {
            cursorSlot = stepCyclic(0, 1);
        }
    }

    /**
     * With progress back at 0, the next tick in state 4 or 6 starts loading again from the image
     * phase.
     */
    public final void resetLoadProgress() {
        loadProgress = 0;
    }

    public final void exitScreen() {
        super.engine.closeScreen();
    }

    /**
     * Blocks the calling thread for half a second, ignoring any interrupt, then passes
     * pendingCommand to the engine; it is -1 unless state 7, 8 or 28 was entered.
     */
    public final void flushCommand() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        super.engine.setPending(pendingCommand);
    }

    /**
     * Resets loader groups 2, 1 and 5, drops the cached images and releases the four resources
     * acquired when loading reached 100, then stops the engine running.
     */
    public final void releaseScreen() {
        ResourceLoader loader = engine.getLoader();
        loader.resetGroup(2);
        loader.resetGroup(1);
        loader.resetGroup(5);
        Engine.unloadResources(2L, 0);
        backgroundImage = null;
        iconAbove = null;
        iconBelow = null;
        iconDefault = null;
        Engine.releaseResource(4);
        Engine.releaseResource(5);
        Engine.releaseResource(6);
        Engine.releaseResource(1);
        engine.setRunning(false);
    }

    /**
     * The state machine is advanced first, so the switch below sees the state as of this tick.
     */
    public final void updateTick(int ticks) {
        stateMachine.update(ticks);
        if (cooldown > 0) {
            cooldown -= ticks;
            // Finish is called only when the countdown crosses zero with the hint shown; a hidden
            // hint only ends the blinking.
            if (cooldown <= 0 && hintVisible) {
                stateMachine.finish();
                hintVisible = false;
            }
        }
        switch (stateMachine.state) {
            case 4:
            case 6: {
                // Incremental loading: images, slot resources, 3D nodes, then scene setup.
                ResourceLoader loader = engine.getLoader();

                // Each loading tick sleeps briefly and yields, which leaves the other threads time
                // to run between loading steps.
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }

                Thread.yield();
                // First phase, done in a single tick: loads the screen images, counts flagged
                // slots, sizes the per-car arrays and resets the preload counters.
                if (loadProgress < 10) {
                    engine.prepareLoad(2);
                    backgroundImage = ResourceLoader.loadImage(55);
                    ResourceLoader.loadImage(66);
                    iconAbove = ResourceLoader.loadImage(59);
                    iconBelow = ResourceLoader.loadImage(60);
                    iconDefault = ResourceLoader.loadImage(61);
                    matchCount = 0;
                    flaggedSlotCount = 0;
                    scanIndex = 0;

                    for (int slot = 0; slot < engine.resourceCount; slot++) {
                        // resourceTable holds two longs per slot: the resource id at 2·slot and the
                        // flag word at 2·slot + 1.
                        if ((Engine.resourceTable[(slot << 1) + 1] & 2L) != 0L) {
                            flaggedSlotCount++;
                        }
                    }

                    // The build phase needs one stage per car on top of the eight fixed ones; with
                    // 6 cars, stageCount is 14.
                    int total = engine.getCarCount();
                    slotNodes = new Node[total][];
                    slotSkinSpecial = new boolean[total];
                    slotDirty = new boolean[total];
                    stageCount = total + 8;
                    loadProgress = 10;
                    return;
                }
                // Preload phase. Each tick runs the loop until one flagged slot preloads or the
                // table ends.
                if (loadProgress < 60) {
                    if (delayTicks > 0) {
                        delayTicks -= ticks;
                        return;
                    }

                    int loaded = 0;
                    // A Draw.preload call that returns false leaves scanIndex where it is, so the
                    // loop calls it again for the same slot until it returns true. Slots without
                    // flag bit 2 are passed over.
                    while (loaded <= 0 && scanIndex < engine.resourceCount) {
                        int i = scanIndex << 1;
                        int resourceId = (int) Engine.resourceTable[i];
                        long bitmask = Engine.resourceTable[i + 1];
                        boolean pending = false;
                        if ((bitmask & 2L) != 0L) {
                            if (Draw.preload(loader, resourceId)) {
                                loaded++;
                                matchCount++;
                            } else {
                                pending = true;
                            }
                        }

                        if (!pending) {
                            scanIndex++;
                            delayTicks = 0;
                        }
                    }

                    // Example: with 4 flagged slots and 2 preloaded, progress is 10 + 100 / 4 =
                    // 35. Progress reaches 60 only once every flagged slot has been preloaded.
                    if (flaggedSlotCount > 0) {
                        loadProgress = 10 + 50 * matchCount / flaggedSlotCount;
                        return;
                    }

                    loadProgress = 60;
                    return;
                }
                // Build phase: each tick runs one stage and then recomputes the progress.
                if (loadProgress < 95) {
                    switch (stageStep) {
                        case 0:
                            loader.loadImage2D(67);
                            break;
                        case 1:
                            break;
                        case 2:
                            loader.applyOverlay(58, 2);
                            break;
                        case 3:
                            loader.applyOverlay(64, 2);
                            break;
                        case 4:
                            loader.applyOverlay(3, 1);
                            break;
                        case 5:
                            loader.applyOverlay(2, 1);
                            break;
                        // The arrow nodes must exist before the slot stages, which pass them to
                        // buildKart.
                        case 6: {
                            Image2D texture = loader.loadImage2D(67);
                            Node leftNode = loader.loadNode(1293);
                            Node rightNode = loader.loadNode(1282);
                            Engine.applyTexture(leftNode, texture);
                            Engine.setNodeFlags(leftNode, 8);
                            leftArrowNode = leftNode;
                            Engine.applyTexture(rightNode, texture);
                            Engine.setNodeFlags(rightNode, 8);
                            rightArrowNode = rightNode;
                            break;
                        }
                        case 7:
                            // Both transforms are built once here and reused by paintOverlay on
                            // every frame.
                            flipTransform = new Transform();
                            flipTransform.postScale(-1.0F, -1.0F, 1.0F);
                            rotateTransform = new Transform();
                            rotateTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
                            break;
                        // Car stages. Only player cars get a model, built from body, wheel and
                        // optional shell nodes with the arrow nodes attached; other slots keep a
                        // null entry.
                        default: {
                            int slot = stageStep - 8;
                            Node[] nodes = null;
                            if (engine.isPlayerCar(slot)) {
                                Image2D skin = loader.loadImage2D(engine.getSkinTextureId(slot, engine.isSpecialMode()));
                                Node bodyNode = loader.loadNode(engine.getBodyNodeId(slot));
                                Node wheelNode = loader.loadNode(engine.getWheelNodeId(slot));
                                Node shellNode = loader.loadNode(engine.getShellNodeId(slot));
                                Engine.applyTexture(bodyNode, skin);
                                Engine.applyTexture(wheelNode, skin);
                                if (shellNode != null) {
                                    Engine.applyTexture(shellNode, loader.loadImage2D(67));
                                }
                                nodes = engine.buildKart(slot, bodyNode, wheelNode, shellNode,
                                        null, null, null, null,
                                        leftArrowNode, rightArrowNode,
                                        null, false);
                            }
                            slotNodes[slot] = nodes;
                            // The skin was just applied in the current special mode, so the slot
                            // is recorded as clean and selectSlot does not reload it.
                            slotDirty[slot] = false;
                            slotSkinSpecial[slot] = super.engine.isSpecialMode();
                            break;
                        }
                    }

                    stageStep++;
                    // Example with stageCount 14: after stage 7, progress is 60 + 245 / 14 = 77.
                    // It reaches 95 exactly when the last stage has run.
                    loadProgress = 60 + 35 * stageStep / stageCount;
                    if (stageStep == stageCount) {
                        loadProgress = 95;
                        return;
                    }
                } else {
                    if (loadProgress < 100) {
                        // Acquires the same four slots that releaseScreen releases.
                        Engine.acquireResource(4);
                        Engine.acquireResource(5);
                        Engine.acquireResource(6);
                        Engine.acquireResource(1);
                        loadProgress = 100;
                        return;
                    }
                    // Final step: builds the camera and the World, starts the pose at row 4, then
                    // leaves the loading state.
                    if (loadProgress >= 100) {
                        viewWidth = screenWidth;
                        viewHeight = screenHeight;
                        // The aspect ratio is derived from the view size given in 16.16 fixed point.
                        aspectRatio = FixedMath.div(viewWidth << 16, viewHeight << 16);
                        // setPerspective is applied again on every frame in paintOverlay with the
                        // same arguments.
                        camera = new Camera();
                        SceneUtil.setPerspective(camera, 3276800, aspectRatio, 65536, 1310720);
                        scene = new World();
                        scene.addChild(camera);
                        scene.setActiveCamera(camera);
                        // Only depth is cleared, so the 2D content drawn before binding stays
                        // behind the model.
                        Background background = new Background();
                        background.setColorClearEnable(false);
                        background.setDepthClearEnable(true);
                        scene.setBackground(background);
                        poseTick = 0;
                        cameraTransform = new Transform();
                        poseValues = new int[6];
                        poseBlending = false;
                        System.arraycopy(poseTable[4], 0, poseValues, 0, poseValues.length);
                        poseFrom = new int[6];
                        poseTo = new int[6];
                        blendTime = 0;
                        engine.initScene();
                        int row = stateMachine.indexOf(9);
                        stateMachine.table[row][3] = 0;
                        // Next state: the return state (26 when it is -1) on a first load or a
                        // resume, 5 at startup, and otherwise 7.
                        if (engine.isFirstLoad() || engine.isResuming()) {
                            int target = super.engine.getReturnState();
                            stateMachine.go(target != -1 ? target : 26);
                            return;
                        }
                        if (super.engine.isStartup()) {
                            stateMachine.go(5);
                            return;
                        }
                        stateMachine.go(7);
                    }
                }
                return;
            }
            case 10:
            case 27:
            case 35:
                // Confirming is allowed only for an unlocked car. The pose animates only after
                // selectSlot has put a model in place.
                input.setEnabled(super.engine.isCarUnlocked(selectedIndex));
                if (modelNodes != null) {
                    updatePose(ticks);
                    return;
                }
                break;
            case 24:
                Engine.quit();
                return;
            case 28: {
                // The value from FixedMath.fraction is used as a 16.16 weight for a straight-line
                // move. Example: going from x 0 to 100 with weight 32768 (half) gives focusX 50.
                scrollElapsed += ticks;
                int progress = FixedMath.fraction(0, scrollDuration, scrollElapsed);
                focusX = scrollFromX + FixedMath.mul(progress, scrollToX - scrollFromX);
                focusY = scrollFromY + FixedMath.mul(progress, scrollToY - scrollFromY);
                // Elapsed is clamped at the end. With a queue, each entry gets a 400-tick scroll
                // and then an 800-tick hold whose start and target are the same point; after the
                // last entry the map scrolls back to currentSlot and the queue is dropped.
                if (scrollElapsed > scrollDuration) {
                    scrollElapsed = scrollDuration;
                    if (hasQueue) {
                        if (queuePhase) {
                            queuePhase = false;
                            queueIndex++;
                            if (queueIndex == queue.length) {
                                hasQueue = false;
                                startScroll(currentSlot);
                            } else {
                                startScroll(queue[queueIndex]);
                            }
                        } else {
                            queuePhase = true;
                            scrollFromX = scrollToX;
                            scrollFromY = scrollToY;
                            scrollDuration = 800;
                            scrollElapsed = 0;
                        }
                    }
                }

                // Input is enabled only while the centred slot is available.
                input.setEnabled(super.engine.isAvailable(currentSlot));
                return;
            }
            default:
                input.setEnabled(true);
                break;
        }
    }

    /**
     * The whole screen is drawn through the state machine's layer painting.
     */
    public final void paintSelf(Graphics graphics) {
        stateMachine.paintLayer(graphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Starting from the current focus rather than the old target means a scroll begun mid-move
     * continues without a jump.
     */
    private void startScroll(int slot) {
        scrollFromX = focusX;
        scrollFromY = focusY;
        scrollToX = super.engine.slotX(slot);
        scrollToY = super.engine.slotY(slot);
        scrollDuration = 400;
        scrollElapsed = 0;
    }

    public final void enterState(int stateId) {
        switch (stateId) {
            case 4:
                engine.enterMode(8);
                return;
            case 6:
                engine.leaveMode();
                return;
            case 7:
            case 8:
                pendingCommand = 1;
                super.engine.setPending(pendingCommand);
                return;
            case 10:
                // Preview choice: the last car used, else the default car once a career is
                // started, else car 0; the pose snaps to row 4 without a blend.
                if (engine.getLastCar() != -1) {
                    selectSlot(engine.getLastCar());
                } else if (Engine.isCareerStarted()) {
                    selectSlot(Engine.getDefaultCar());
                } else {
                    selectSlot(0);
                }

                setPoseIndex(4, true);
                return;
            case 11:
                return;
            case 27:
                selectSlot(Engine.getDefaultCar());
                setPoseIndex(4, true);
                // Clearing the upgrade means none of the cells 79 to 82 is highlighted.
                selectedUpgrade = -1;
                return;
            case 28:
                pendingCommand = 1;
                super.engine.setPending(pendingCommand);
                // Focus slot 24 is mapped back to 0, and 0 is stored under mode 3.
                currentSlot = super.engine.getFocusSlot();
                if (currentSlot == 24) {
                    currentSlot = 0;
                    super.engine.storeSlot(3, 0);
                }

                // Elapsed equals duration, so the map appears centred on activeSlot at once; no
                // queue is running.
                currentSlot = super.engine.activeSlot;
                scrollToX = super.engine.slotX(currentSlot);
                scrollToY = super.engine.slotY(currentSlot);
                scrollFromX = scrollToX;
                scrollFromY = scrollToY;
                scrollDuration = 400;
                scrollElapsed = 400;
                hasQueue = false;
                queuePhase = false;
                super.engine.setBlocking(true);
                break;
            case 35:
                selectSlot(Engine.getDefaultCar());
                return;
            default:
                break;
        }
    }

    public final void onKey(int key) {
    }

    /**
     * The second switch reads the state after the first may have moved 23 to 7; states 26, 28 and
     * 30 each offer their tip or a pending new-car message.
     */
    public final void handleSoftKey(int key) {
        switch (stateMachine.state) {
            case 23:
                stateMachine.go(7);
                Engine.clearKeys();
                break;
            default:
                break;
        }

        switch (stateMachine.state) {
            case 26:
                showMessage(3);
                break;
            case 28:
                showMessage(4);
                break;
            case 30:
                showMessage(6);
                break;
            default:
                break;
        }

        // A key the state machine knows restarts the 600 cooldown with the hint hidden; command 22
        // then blinks, and finish is not called when the countdown ends.
        if (stateMachine.indexOf(key) != -1) {
            setHintVisible(false);
        }
    }

    /**
     * Applies the car that moveCursor chose once its outgoing animation has run, then plays
     * animation 10 after a forward move or 8 after a backward one.
     */
    public final void commitPendingSlot() {
        if (pendingSlot != -1) {
            if (pendingSlot != -1) {
                selectSlot(pendingSlot);
                if (pendingDelta > 0) {
                    stateMachine.animate(10);
                } else {
                    stateMachine.animate(8);
                }
                pendingSlot = -1;
            }
        }
    }

    public final int getNavigationCode(int stateId) {
        return -2;
    }

    /**
     * Outside busy periods, states 2, 3, 5, 54 and 55 give -1 and every other state gives -3.
     */
    public final int getOptionCode(int stateId) {
        // While the state machine is busy, every state yields -5.
        if (stateMachine.isBusy()) {
            return -5;
        }
        switch (stateId) {
            case 2:
            case 3:
            case 5:
            case 54:
            case 55:
                return -1;
            default:
                return -3;
        }
    }

    public final boolean isHintVisible() {
        return hintVisible;
    }

    public final void resetHint() {
        setHintVisible(true);
    }

    /**
     * An immediate change copies the row straight in. A blended change starts only when the index
     * differs, so asking again for the pose already targeted does not restart its blend.
     */
    private void setPoseIndex(int index, boolean immediate) {
        if (immediate) {
            poseBlending = false;
            System.arraycopy(poseTable[index], 0, poseValues, 0, poseValues.length);
            poseTick = 0;
        } else if (poseIndex != index) {
            poseBlending = true;
            blendTime = 0;
            System.arraycopy(poseTable[index], 0, poseTo, 0, poseTo.length);
            System.arraycopy(poseValues, 0, poseFrom, 0, poseFrom.length);
            poseTick = 0;
        }

        poseIndex = index;
    }

    /**
     * During a blend, each value is to * w + from * (1 - w) in 16.16. Example: at blendTime 100
     * the weight is 16384, so a value going from 0 to 40000 is 10000.
     */
    private void updatePose(int ticks) {
        if (poseBlending) {
            blendTime += ticks;
            int weight = FixedMath.fraction(0, 400, blendTime);
            int inverse = 65536 - weight;
            int length = poseValues.length;
            for (int i = 0; i < length; i++) {
                poseValues[i] = FixedMath.mul(poseTo[i], weight) + FixedMath.mul(poseFrom[i], inverse);
            }

            if (blendTime >= 400) {
                poseBlending = false;
            }
        } else {
            // The orbit step scales ticks by 64 and then by 19660 in 16.16; for 50 ticks that is
            // 3200 * 19660 / 65536, about 959.
            poseTick = FixedMath.wrapAngle(poseTick + FixedMath.mul(19660, ticks << 6));
            int[] base = poseTable[4];
            int[] rotated = scratchPose;
            // Row 4 is rotated by poseTick in its first and third components for both triples,
            // while the middle components stay fixed, so the camera circles about the vertical
            // axis.
            FixedMath.rotate(base[0], base[2], rotated, poseTick);
            poseValues[0] = rotated[0];
            poseValues[1] = base[1];
            poseValues[2] = rotated[1];
            FixedMath.rotate(base[3], base[5], rotated, poseTick);
            poseValues[3] = rotated[0];
            poseValues[4] = base[4];
            poseValues[5] = rotated[1];
        }

        // Pose values are multiplied by 8 (<< 3) before they are passed to lookAt.
        SceneUtil.lookAt(cameraTransform, poseValues[0] << 3, poseValues[1] << 3, poseValues[2] << 3, poseValues[3] << 3, poseValues[4] << 3, poseValues[5] << 3);
        // Two calls are needed before cameraReady becomes true, which guarantees cameraTransform
        // has been computed before the first render.
        if (pendingSnap) {
            cameraReady = true;
            pendingSnap = false;
            return;
        }
        if (!cameraReady) {
            pendingSnap = true;
        }
    }

    /**
     * The preview is rebuilt only when the slot changes or the special mode differs from the one
     * the slot's skin was made for. The old root leaves the World before the new one is added, so
     * the scene holds one car.
     */
    private void selectSlot(int slot) {
        boolean phaseChanged = slotSkinSpecial[slot] != super.engine.isSpecialMode();
        if (slot != selectedIndex || phaseChanged) {
            input.reset();
            int target = slot;
            ResourceLoader loader = engine.getLoader();
            if (slot == -1) {
                target = Engine.getDefaultCar();
            }

            Node[] nodes = slotNodes[target];
            // The new skin goes onto nodes 5, 11, 8, 10 and 9 of the car's array. The slot is then
            // recorded as clean for the current mode.
            if (slotDirty[target] || slotSkinSpecial[target] != engine.isSpecialMode()) {
                Image2D texture = loader.loadImage2D(engine.getSkinTextureId(target, engine.isSpecialMode()));
                Engine.applyTexture(nodes[5], texture);
                Engine.applyTexture(nodes[11], texture);
                Engine.applyTexture(nodes[8], texture);
                Engine.applyTexture(nodes[10], texture);
                Engine.applyTexture(nodes[9], texture);
                slotDirty[target] = false;
                slotSkinSpecial[target] = engine.isSpecialMode();
            }

            if (modelNodes != null && modelNodes[0] != null) {
                scene.removeChild(modelNodes[0]);
            }

            scene.addChild(nodes[0]);
            nodes[1].setScale(1.0F, 1.0F, 1.0F);
            modelNodes = nodes;
            if (modelNodes[6] != null) {
                modelNodes[6].setRenderingEnable(true);
            }

            // Node 24 is shown only in special mode, and node 6 always; both may be missing for a
            // given car.
            if (modelNodes[24] != null) {
                modelNodes[24].setRenderingEnable(engine.isSpecialMode());
            }

            selectedIndex = (byte) slot;
        }
    }

    /**
     * The slot is kept locally and stored in the engine under the given mode; saveSlot commits it
     * separately.
     */
    private void setSlot(int slot, int mode) {
        currentSlot = slot;
        engine.storeSlot(mode, currentSlot);
    }

    private void saveSlot() {
        super.engine.commitSlot(currentSlot);
    }

    /**
     * A new-car title comes first: it opens state 33, or replaces it if one is already open, and
     * returns true. Otherwise, any slot queue from the engine starts the queued scroll at its
     * first entry. The engine's queue is cleared only on this no-title path.
     */
    private boolean openPendingMessage() {
        TextBuffer pending;
        if ((pending = super.engine.nextNewCarTitle()) != null) {
            if (messageOpen) {
                stateMachine.replace(33);
            } else {
                stateMachine.push(33);
            }

            messageBuffer.setLength(0);
            messageBuffer.append(pending);
            messageOpen = true;
            return true;
        }
        int[] slots;
        if ((slots = super.engine.getSlotQueue()) != null) {
            hasQueue = true;
            queueIndex = 0;
            queue = slots;
            startScroll(slots[0]);
        }

        super.engine.clearQueue();
        return false;
    }

    /**
     * Pending new-car messages win. Otherwise each tip id is shown once: it is marked as shown
     * before state 34 is pushed with text 99.
     */
    private void showMessage(int messageId) {
        if (openPendingMessage()) {
            return;
        }
        if (!super.engine.isTipShown(messageId)) {
            super.engine.markMessageShown(messageId);
            stateMachine.push(34);
            messageBuffer.setLength(0);
            messageBuffer.append(richText.nextBuffer(99));
        }
    }

    /**
     * While the state machine has a queued change, keys are dropped; otherwise they go to it with
     * 0 in place of the tick count.
     */
    public final void handleKeys(int ticks, int[] keys) {
        if (stateMachine.isQueued()) {
            return;
        }

        stateMachine.handleKeys(0, keys);
    }

    /**
     * Moves |delta| accepted slots from start, in the direction of delta's sign, around the ring
     * 0..25. A slot is accepted when Engine.isAnyAvailable(1 << slot) is true. Example: with slots 0,
     * 3 and 5 accepted, stepCyclic(3, -2) reaches 0, then wraps to 25 and walks down to 5, so it
     * returns 5. If a walk comes back to start, start is returned at once, so a ring with no other
     * accepted slot always yields start.
     */
    private static int stepCyclic(int start, int delta) {
        // A delta of 0 gives step 0 and no loop passes, so start is returned unchanged.
        int step = FixedMath.sign(delta);
        int remaining = Math.abs(delta);
        int slot = start;

        for (; remaining > 0; remaining--) {
            do {
                // Java's % keeps the sign, so stepping back from 0 gives -1, which is wrapped to
                // 25.
                if ((slot = (slot + step) % 26) < 0) {
                    slot = 25;
                }
            } while (start != slot && !Engine.isAnyAvailable(1 << slot));

            if (start == slot) {
                return slot;
            }
        }

        return slot;
    }

    /**
     * Labels are built in a buffer from richText. Ids 10 to 33 name options, with text 116 for
     * options that are not available, and ids 34 to 57 name keys.
     */
    public final TextBuffer getLabel(int id) {
        TextBuffer buf = richText.beginBuffer();
        if (id == 4) {
            super.engine.appendValue(super.engine.getMoney(), buf);
            return buf;
        }
        if (id >= 34 && id <= 57) {
            Engine.appendKey(Engine.keyCodeFor(id - 34), buf);
            return buf;
        }
        if (id >= 10 && id <= 33) {
            int option = id - 10;
            if (engine.isAvailable(option)) {
                return richText.nextBuffer(Engine.textIdFor(engine.getOptionId(option)));
            }
            return richText.nextBuffer(116);
        }
        switch (id) {
            case 4:
                super.engine.appendValue(Engine.defaultNameId(), buf);
                return buf;
            case 5:
                super.engine.appendValue(super.engine.getCarPrice(selectedIndex), buf);
                return buf;
            case 8:
                super.engine.formatNumber(Engine.getCompletedCount(), true, buf);
                return buf;
            case 58:
                super.engine.formatNumber(Engine.getMapSlotCount(), true, buf);
                return buf;
            case 63:
            case 96:
                return super.engine.getMenuText(stateMachine.state);
            case 65:
            case 66:
                return richText.formatPageNumber(buf);
            case 67:
                return Engine.appendProgress(loadProgress, buf);
            case 79: {
                byte level = Engine.getUpgradeLevel(selectedIndex, 0);
                super.engine.appendCell(level, 4, selectedUpgrade == 0, buf);
                return buf;
            }
            case 80: {
                byte level = Engine.getUpgradeLevel(selectedIndex, 1);
                super.engine.appendCell(level, 4, selectedUpgrade == 1, buf);
                return buf;
            }
            case 81: {
                byte level = Engine.getUpgradeLevel(selectedIndex, 2);
                super.engine.appendCell(level, 4, selectedUpgrade == 2, buf);
                return buf;
            }
            case 82: {
                byte level = Engine.getUpgradeLevel(selectedIndex, 3);
                super.engine.appendCell(level, 4, selectedUpgrade == 3, buf);
                return buf;
            }
            case 83: {
                byte level;
                // The cost shown is that of the next level while the level is below 4; at level 4,
                // text 6 is returned instead.
                if ((level = Engine.getUpgradeLevel(selectedIndex, selectedUpgrade)) < 4) {
                    super.engine.appendValue(super.engine.getUpgradeCost(selectedIndex, selectedUpgrade, level + 1), buf);
                } else if (level >= 4) {
                    return richText.nextBuffer(6);
                }
                return buf;
            }
            case 95:
                super.engine.appendValue(super.engine.getCarWorth(selectedIndex), buf);
                return buf;
            case 98:
            case 99:
                return messageBuffer;
            case 114:
                if (super.engine.isCarUnlocked(selectedIndex)) {
                    return richText.nextBuffer(super.engine.carTitleId(selectedIndex));
                }
                // A locked car shows text 116 followed by its position; selectedIndex 2 of 8
                // player cars reads as text 116 then " 3/8".
                buf.append(richText.nextBuffer(116));
                buf.append(" ");
                buf.append(selectedIndex + 1);
                buf.append("/");
                buf.append(super.engine.getPlayerCarCount());
                return buf;
            case 117:
                return MessageCatalog.languageName(0, 0, null);
            case 118:
                return MessageCatalog.languageName(1, 0, null);
            case 119:
                return MessageCatalog.languageName(2, 0, null);
            case 120:
                return MessageCatalog.languageName(3, 0, null);
            case 121:
                return MessageCatalog.languageName(4, 0, null);
            case 129:
                return buf;
            case 160:
                return super.engine.labelOf(cursorSlot);
            case 161:
                // In non-metric units, slots 7, 15 and 18 use the texts 134, 151 and 158 instead
                // of the engine's text.
                if (Engine.isUnitMetric()) {
                    return super.engine.textOf(cursorSlot);
                }
                switch (cursorSlot) {
                    case 7:
                        return richText.nextBuffer(134);
                    case 15:
                        return richText.nextBuffer(151);
                    case 18:
                        return richText.nextBuffer(158);
                    default:
                        return super.engine.textOf(cursorSlot);
                }
            // The four neighbour labels skip slots that isAnyAvailable rejects, like the cursor
            // itself, so they match where the cursor would land.
            case 163:
                return super.engine.labelOf(stepCyclic(cursorSlot, -2));
            case 164:
                return super.engine.labelOf(stepCyclic(cursorSlot, -1));
            case 165:
                return super.engine.labelOf(cursorSlot);
            case 166:
                return super.engine.labelOf(stepCyclic(cursorSlot, 1));
            case 167:
                return super.engine.labelOf(stepCyclic(cursorSlot, 2));
            case 170:
                if (super.engine.isCarUnlocked(selectedIndex)) {
                    return buf.append("");
                }
                return richText.nextBuffer(116);
            case 181:
                if (super.engine.isCarUnlocked(selectedIndex)) {
                    buf.append(richText.nextBuffer(195));
                    buf.append(" :");
                    return buf;
                }
                return buf.append("");
            case 182:
                if (super.engine.isCarUnlocked(selectedIndex)) {
                    // The last stat entry is shifted right by 12 before unit conversion; a stat of
                    // 409600 becomes 100.
                    buf.append(Engine.convertUnits(
                            super.engine.getCarStat(selectedIndex, (byte) (super.engine.getStatCount(selectedIndex) - 1)) >> 12));
                    buf.append(" ");
                    if (Engine.isUnitMetric()) {
                        richText.appendFragment(richText.nextBuffer(218));
                    } else {
                        richText.appendFragment(richText.nextBuffer(219));
                    }
                    return buf;
                }
                return buf.append("");
            case 183:
                if (super.engine.isCarUnlocked(selectedIndex)) {
                    buf.append(richText.nextBuffer(76));
                    buf.append(" :");
                    return buf;
                }
                return buf.append("");
            default:
                return super.engine.appendLabel(id, buf);
        }
    }

    /**
     * Every change restarts the 600-tick cooldown, whichever visibility is set.
     */
    private void setHintVisible(boolean visible) {
        cooldown = 600;
        hintVisible = visible;
    }

    /**
     * Returns -1 or 0 for a command id: 1 to 3 always give -1, 18 and 19 follow whether richText
     * can turn the page, 22 blinks, and 23 and 24 need more than one player car.
     */
    public final int getCommandState(int id) {
        switch (id) {
            case 1:
                return -1;
            case 2:
                return -1;
            case 3:
                return -1;
            case 18:
                if (!richText.canMovePage(-1)) {
                    return -1;
                }
                break;
            case 19:
                if (!richText.canMovePage(1)) {
                    return -1;
                }
                break;
            case 22: {
                // Blinks while the hint cooldown runs.
                boolean visible;
                if (cooldown > 0) {
                    // The visibility flips every 100 ticks: cooldown 550 gives 5, which is odd and
                    // hidden, while 450 gives 4, which is shown.
                    visible = cooldown / 100 % 2 == 0;
                } else {
                    visible = !(stateMachine.indexOf(stateMachine.state) != -1 && stateMachine.isQueued());
                }

                if (!visible) {
                    return -1;
                }
                break;
            }
            case 23:
            case 24:
                if (!hasMultipleSlots()) {
                    return -1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    public final void paintLayer(Graphics graphics, int layer, int x1, int y1, int x2, int y2) {
        switch (layer) {
            case 1:
                super.engine.paintRegion(graphics, x1, y1, x2, y2);
                return;
            case 3: {
                // Places the map so that the focus lands at the centre of the clip. Example: x1 0,
                // x2 176, focusX 300 gives originX 88 - 300 = -212, so map x 300 is drawn at 88.
                int originX = (x2 - x1 >> 1) + x1 - focusX;
                int originY = (y2 - y1 >> 1) + y1 - focusY;
                graphics.setClip(x1, y1, x2 - x1, y2 - y1);
                graphics.drawImage(backgroundImage, originX, originY, Graphics.TOP | Graphics.LEFT);

                // Each of slots 0 to 23 gets an 8 by 8 outline with open corners, centred on its
                // map point.
                for (int slot = 0; slot < 24; slot++) {
                    int boxX = originX + super.engine.slotX(slot) - 4;
                    int boxY = originY + super.engine.slotY(slot) - 4;
                    boolean dimmed;
                    check: {
                        if (!super.engine.isAvailable(slot)) {
                            dimmed = true;
                        } else if (hasQueue) {
                            for (int q = queueIndex + 1; q < queue.length; q++) {
                                if (queue[q] == slot) {
                                    dimmed = true;
                                    break check;
                                }
                            }

                            if (queue[queueIndex] == slot) {
                                dimmed = !(queuePhase && scrollElapsed / 200 % 2 == 0);
                            } else {
                                dimmed = false;
                            }
                        } else if (queueIndex == 0) {
                            int[] pending = super.engine.getSlotQueue();

                            for (int q = 0; pending != null && q < pending.length; q++) {
                                if (pending[q] == slot) {
                                    dimmed = true;
                                    break check;
                                }
                            }
                            dimmed = false;
                        } else {
                            dimmed = false;
                        }
                    }

                    graphics.setColor(dimmed ? 8684676 : super.engine.isChaseSlot(slot) ? 1128703 : 65280);
                    graphics.drawLine(boxX + 1, boxY, boxX + 6, boxY);
                    graphics.drawLine(boxX + 1, boxY + 7, boxX + 6, boxY + 7);
                    graphics.drawLine(boxX, boxY + 1, boxX, boxY + 6);
                    graphics.drawLine(boxX + 7, boxY + 1, boxX + 7, boxY + 6);
                    // A marked slot gets a 4 by 4 fill in the outline colour with a ring in colour
                    // 0; otherwise the inside is filled with colour 0.
                    if (super.engine.isMarked(slot)) {
                        graphics.fillRect(boxX + 2, boxY + 2, 4, 4);
                        graphics.setColor(0);
                        graphics.drawRect(boxX + 1, boxY + 1, 5, 5);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(boxX + 1, boxY + 1, 6, 6);
                    }
                }

                // The full-screen clip is put back so later layers are not cut to the map area.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                return;
            }
            case 4:
                // Chooses among the three icons by the type of the focus slot: 36, 37 or any
                // other.
                if (super.engine.getSlotType(super.engine.getFocusSlot()) == 36) {
                    graphics.drawImage(iconAbove, x1, y1, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (super.engine.getSlotType(super.engine.getFocusSlot()) == 37) {
                    graphics.drawImage(iconBelow, x1, y1, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                graphics.drawImage(iconDefault, x1, y1, Graphics.TOP | Graphics.LEFT);
                return;
            case 5:
                richText.drawPage(x1, y1, x2, y2, 20);
                return;
            case 6:
                richText.drawPage(x1, y1, x2, y2, 25);
                break;
            default:
                break;
        }
    }

    /**
     * Layer 2 draws the car twice into one bound target. The first pass puts flipTransform on the
     * root, hides node 12 and turns node 24; the second draws the upright car with node 12 shown.
     * The finally block releases the target even when a render throws.
     */
    public final void paintOverlay(Graphics graphics, int layer, int x, int y) {
        switch (layer) {
            case 2: {
                Graphics3D g3d = super.engine.getGraphics3D();
                Draw.setColor(graphics, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                try {
                    g3d.bindTarget(graphics);
                    g3d.setViewport(0, 0, viewWidth, viewHeight);
                    SceneUtil.setPerspective(camera, 3276800, aspectRatio, 65536, 1310720);
                    g3d.setCamera(camera, cameraTransform);
                    // Mirrored pass first, then the upright model.
                    super.engine.prepareScene(g3d);
                    camera.setTransform(cameraTransform);
                    if (super.engine.isCarUnlocked(selectedIndex) && cameraReady) {
                        modelNodes[0].setRenderingEnable(true);
                        modelNodes[7].setRenderingEnable(true);
                        modelNodes[4].setRenderingEnable(true);
                        modelNodes[12].setRenderingEnable(false);
                        if (modelNodes[24] != null) {
                            modelNodes[24].setTransform(rotateTransform);
                        }

                        modelNodes[0].setTransform(flipTransform);
                        g3d.render(scene);
                        // Node 24's turn is removed right after the mirrored pass, so it does not
                        // carry into the upright pass.
                        if (modelNodes[24] != null) {
                            modelNodes[24].setTransform(null);
                        }
                    }

                    super.engine.prepareScene(g3d);
                    camera.setTransform(cameraTransform);
                    if (super.engine.isCarUnlocked(selectedIndex) && cameraReady) {
                        modelNodes[0].setRenderingEnable(true);
                        modelNodes[7].setRenderingEnable(true);
                        modelNodes[4].setRenderingEnable(true);
                        modelNodes[12].setRenderingEnable(true);
                        modelNodes[0].setTransform(null);
                        g3d.render(scene);
                    }
                } finally {
                    g3d.releaseTarget();
                }
                return;
            }
            case 3:
                engine.paintFrame(graphics, true);
                return;
            case 6:
                return;
            case 10:
                return;
            case 11:
                return;
            case 15:
                return;
            case 19:
                if (super.engine.isAvailable(super.engine.getFocusSlot())) {
                    return;
                }
                Draw.drawIcon(graphics, 3, 0, x, y);
                return;
            case 22:
                // The icon frame is 0 for a slot that isAnyDone rejects, 1 for a done slot outside
                // the mask 0x480600, and 2 for a done slot inside it; overlay 22 uses icon set 6
                // and overlays 24 to 28 use set 7.
                if (super.engine.isAnyDone(1 << cursorSlot)) {
                    if ((0x480600 & 1 << cursorSlot) == 0) {
                        Draw.drawIcon(graphics, 6, 1, x, y);
                        return;
                    }
                    Draw.drawIcon(graphics, 6, 2, x, y);
                    return;
                }
                Draw.drawIcon(graphics, 6, 0, x, y);
                return;
            case 24: {
                int slot;
                // Overlays 24, 25, 27 and 28 show the slots two and one before and after the
                // cursor, wrapping at 26; cursorSlot 1 gives slot 25 here. Unlike stepCyclic, they
                // do not skip unavailable slots.
                if ((slot = cursorSlot - 2) < 0) {
                    slot += 26;
                }
                if (super.engine.isAnyDone(1 << slot)) {
                    if ((0x480600 & 1 << slot) == 0) {
                        Draw.drawIcon(graphics, 7, 1, x, y);
                        return;
                    }
                    Draw.drawIcon(graphics, 7, 2, x, y);
                    return;
                }
                Draw.drawIcon(graphics, 7, 0, x, y);
                return;
            }
            case 25: {
                int slot;
                if ((slot = cursorSlot - 1) < 0) {
                    slot += 26;
                }
                if (super.engine.isAnyDone(1 << slot)) {
                    if ((0x480600 & 1 << slot) == 0) {
                        Draw.drawIcon(graphics, 7, 1, x, y);
                        return;
                    }
                    Draw.drawIcon(graphics, 7, 2, x, y);
                    return;
                }
                Draw.drawIcon(graphics, 7, 0, x, y);
                return;
            }
            case 26:
                if (super.engine.isAnyDone(1 << cursorSlot)) {
                    if ((0x480600 & 1 << cursorSlot) == 0) {
                        Draw.drawIcon(graphics, 7, 1, x, y);
                        return;
                    }
                    Draw.drawIcon(graphics, 7, 2, x, y);
                    return;
                }
                Draw.drawIcon(graphics, 7, 0, x, y);
                return;
            case 27: {
                int slot;
                if ((slot = cursorSlot + 1) >= 26) {
                    slot -= 26;
                }
                if (super.engine.isAnyDone(1 << slot)) {
                    if ((0x480600 & 1 << slot) == 0) {
                        Draw.drawIcon(graphics, 7, 1, x, y);
                        return;
                    }
                    Draw.drawIcon(graphics, 7, 2, x, y);
                    return;
                }
                Draw.drawIcon(graphics, 7, 0, x, y);
                return;
            }
            case 28: {
                int slot;
                if ((slot = cursorSlot + 2) >= 26) {
                    slot -= 26;
                }
                if (super.engine.isAnyDone(1 << slot)) {
                    if ((0x480600 & 1 << slot) == 0) {
                        Draw.drawIcon(graphics, 7, 1, x, y);
                        return;
                    }
                    Draw.drawIcon(graphics, 7, 2, x, y);
                    return;
                }
                Draw.drawIcon(graphics, 7, 0, x, y);
                return;
            }
            case 29:
                if (super.engine.isCarUnlocked(selectedIndex)) {
                    return;
                }
                Draw.drawIcon(graphics, 3, 0, x, y);
                return;
            case 30:
                if (super.engine.isCarUnlocked(selectedIndex)) {
                    // Draws a 25 by 5 backing and four 5-pixel bars 6 pixels apart. Bar 0 is
                    // always lit, and bars 1 to 3 light once the rating passes 98304, 131072 and
                    // 163840; a rating of 140000 lights bars 0 to 2.
                    int rating = super.engine.getCarRating(selectedIndex);
                    graphics.setColor(0);
                    graphics.fillRect(x - 1, y - 1, 25, 5);
                    graphics.setColor(5089957);
                    graphics.fillRect(x, y, 5, 3);
                    for (int bar = 1; bar < 4; bar++) {
                        switch (bar) {
                            case 1:
                                if (rating > 98304) {
                                    graphics.setColor(5089957);
                                    break;
                                }
                                graphics.setColor(5006701);
                                break;
                            case 2:
                                if (rating > 131072) {
                                    graphics.setColor(5089957);
                                    break;
                                }
                                graphics.setColor(5006701);
                                break;
                            case 3:
                                if (rating > 163840) {
                                    graphics.setColor(5089957);
                                    break;
                                }
                                graphics.setColor(5006701);
                                break;
                            case 4:
                                if (rating >= 196608) {
                                    graphics.setColor(5089957);
                                    break;
                                }
                                graphics.setColor(5006701);
                                break;
                            default:
                                break;
                        }
                        graphics.fillRect(x + bar * 6, y, 5, 3);
                    }
                }
                break;
            default:
                break;
        }
    }

    private boolean hasMultipleSlots() {
        if (super.engine.getPlayerCars().length > 1) {
            return true;
        }
        return false;
    }

    /**
     * Finds the selected car's index in the player list and steps it with wrap-around: with 3 cars
     * and the car at index 2, +1 gives 0. A car that is not found gives index count, which wraps
     * to 0 for +1 and stays at count - 1 for -1.
     */
    private void moveCursor(int delta) {
        byte[] slots = engine.getPlayerCars();
        int count = engine.getPlayerCarCount();

        int i;
        for (i = 0; i < count && slots[i] != selectedIndex; i++) {
        }

        int targetIdx;
        if ((targetIdx = i + delta) < 0) {
            targetIdx = count - 1;
        } else if (targetIdx >= count) {
            targetIdx = 0;
        }

        // With several cars, the move only records the target and starts animation 9 or 11;
        // commitPendingSlot applies it later. The sound plays even with a single car.
        if (hasMultipleSlots()) {
            pendingSlot = slots[targetIdx];
            pendingDelta = delta;
            if (delta > 0) {
                stateMachine.animate(9);
            } else {
                stateMachine.animate(11);
            }
        }

        super.engine.playSound(6);
    }

    public final void handleAction(int action, short arg) {
        ScreenStateMachine fsm = stateMachine;
        switch (action) {
            case 5:
                if (arg == 0) {
                    engine.setConfirmed(true);
                }
                fsm.go(2);
                return;
            case 6:
                stateMachine.go(arg);
                return;
            case 7:
                richText.movePage(1);
                super.engine.playSound(6);
                return;
            case 8:
                richText.movePage(-1);
                super.engine.playSound(6);
                return;
            case 9:
                stateMachine.go(7);
                return;
            // Once a career is started, state 15 is pushed to ask first; otherwise the code falls
            // into 11 and starts a new save with the starter car at once.
            case 10:
                if (Engine.isCareerStarted()) {
                    fsm.push(15);
                    return;
                }
                // falls through
            case 11: {
                engine.beginSave();
                engine.commitSave();
                engine.selectCar(Engine.getStarterCar());
                engine.finishSave();
                // When coming from state 15, state 16 replaces it so that 15 does not remain
                // underneath.
                if (fsm.state == 15) {
                    fsm.replace(16);
                    return;
                }
                fsm.push(16);
                return;
            }
            case 12:
                engine.beginSave();
                setSlot(0, 3);
                engine.finishSave();
                stateMachine.go(7);
                return;
            case 13:
                // The exit prompt is created against the app's display and canvas, and no
                // reference to it is kept here.
                new ExitPromptCanvas(MonkeyApp.display, MonkeyApp.canvas, true);
                return;
            case 14:
                engine.setConfirmed(true);
                return;
            case 16:
                engine.setSoundOn(!Engine.isSoundOn());
                return;
            case 17:
                engine.setVibration(!Engine.vibrationOn());
                return;
            case 18:
                engine.setUnitMetric(!Engine.isUnitMetric());
                return;
            case 19: {
                MessageCatalog.select(arg);
                super.engine.setLanguage(arg);
                super.engine.saveSettings();
                // After picking a language, state 0 continues to 1 and any other state goes to 11.
                if (fsm.state == 0) {
                    fsm.go(1);
                    return;
                }
                fsm.go(11);
                return;
            }
            case 20:
                moveCursor(1);
                return;
            case 21:
                moveCursor(-1);
                return;
            case 22:
                // Only an unlocked car can become the default; the save and the stored slot follow
                // in that order.
                if (engine.isCarUnlocked(selectedIndex)) {
                    Engine.setDefaultCar(selectedIndex);
                    engine.finishSave();
                    engine.selectCar(Engine.getDefaultCar());
                    setSlot(currentSlot, 3);
                    saveSlot();
                    return;
                }
                break;
            case 24:
                stateMachine.go(27);
                return;
            case 28:
                // The upgrade index also picks the pose row, so arg must lie in 0 to 4 to index
                // poseTable; the blend runs over 400 ticks.
                selectedUpgrade = (byte) arg;
                setPoseIndex(selectedUpgrade, false);
                return;
            case 29:
                super.engine.applyUpgrade(selectedIndex, selectedUpgrade);
                fsm.phase = 3;
                return;
            case 30:
                // The message stack is closed only when no further new-car message is waiting;
                // otherwise the next one is opened in place.
                if (!openPendingMessage()) {
                    stateMachine.phase = 3;
                    messageOpen = false;
                }
                return;
            case 31:
                stateMachine.go(28);
                return;
            case 32:
                // Without the full version, an upgrade state (17 or 16) is pushed and the upgrade
                // prompt shown; with it, the code goes straight to 9 or 28.
                if (!Engine.hasFullVersion()) {
                    fsm.push(17);
                    Engine.promptUpgrade();
                    return;
                }
                fsm.go(9);
                return;
            case 33:
                if (!Engine.hasFullVersion()) {
                    fsm.push(16);
                    Engine.promptUpgrade();
                    return;
                }
                fsm.go(28);
                return;
            case 34:
                // Resets to car 0 outside special mode and stores slot 24 under mode 1. The target
                // is chosen by whether state 11, then 17, then 16 was visited, with 26 as the
                // fallback.
                engine.selectCar(0);
                engine.setSpecialMode(false);
                setSlot(24, 1);
                if (stateMachine.hasVisited(11)) {
                    super.engine.navigateTo(11);
                } else if (stateMachine.hasVisited(17)) {
                    super.engine.navigateTo(19);
                } else if (stateMachine.hasVisited(16)) {
                    super.engine.navigateTo(18);
                } else {
                    super.engine.navigateTo(26);
                }
                saveSlot();
                return;
            case 35:
                if (engine.isCarUnlocked(selectedIndex)) {
                    engine.selectCar(selectedIndex);
                    setSlot(engine.getCurrentOption(), 2);
                    engine.navigateTo(7);
                    saveSlot();
                    return;
                }
                break;
            case 36:
                // Special mode is set before the state change, so selectSlot in the entered state
                // already sees the new mode.
                super.engine.setSpecialMode(true);
                stateMachine.go(arg);
                return;
            case 37:
                super.engine.setSpecialMode(false);
                stateMachine.go(arg);
                return;
            case 42:
                setSlot(arg, 3);
                return;
            case 43:
                engine.selectCar(Engine.getDefaultCar());
                setSlot(currentSlot, 3);
                saveSlot();
                return;
            case 44:
                fsm.go(engine.getReturnState());
                return;
            case 48:
                // Map moves are ignored while a queue runs or the state machine cannot scroll.
                // Each accepted move stores the neighbour slot, makes it the active slot and
                // scrolls to it.
                if (!hasQueue && fsm.canScroll()) {
                    currentSlot = super.engine.slotUp(currentSlot);
                    setSlot(currentSlot, 3);
                    super.engine.activeSlot = currentSlot;
                    startScroll(currentSlot);
                    return;
                }
                break;
            case 49:
                if (!hasQueue && fsm.canScroll()) {
                    currentSlot = super.engine.slotDown(currentSlot);
                    setSlot(currentSlot, 3);
                    super.engine.activeSlot = currentSlot;
                    startScroll(currentSlot);
                    return;
                }
                break;
            case 50:
                if (!hasQueue && fsm.canScroll()) {
                    currentSlot = super.engine.slotLeft(currentSlot);
                    setSlot(currentSlot, 3);
                    super.engine.activeSlot = currentSlot;
                    startScroll(currentSlot);
                    return;
                }
                break;
            case 51:
                if (!hasQueue && fsm.canScroll()) {
                    currentSlot = super.engine.slotRight(currentSlot);
                    setSlot(currentSlot, 3);
                    super.engine.activeSlot = currentSlot;
                    startScroll(currentSlot);
                    return;
                }
                break;
            case 52:
                // Entering a slot needs it to be available. Special mode follows isChaseSlot, and
                // the current state is handed to navigateTo before going to 29.
                if (!hasQueue && engine.isAvailable(currentSlot)) {
                    setSlot(currentSlot, 3);
                    engine.setSpecialMode(engine.isChaseSlot(currentSlot));
                    super.engine.navigateTo(fsm.state);
                    fsm.go(29);
                    return;
                }
                break;
            case 53:
            case 55: {
                super.engine.playSound(6);
                // Moves the cursor back to the previous accepted slot, wrapping 0 to 25; with no
                // other accepted slot it stops back at its start.
                int start = cursorSlot;
                do {
                    cursorSlot--;
                    if (cursorSlot < 0) {
                        cursorSlot = 25;
                    }
                } while (start != cursorSlot && !Engine.isAnyAvailable(1 << cursorSlot));
                break;
            }
            case 54:
            case 56: {
                super.engine.playSound(6);
                // Moves the cursor forward, wrapping 25 to 0. It returns as soon as it comes back
                // to its start, so the cursor is left unchanged when no other slot is accepted.
                int start = cursorSlot;
                do {
                    cursorSlot++;
                    if (cursorSlot >= 26) {
                        cursorSlot = 0;
                    }
                    if (start == cursorSlot) {
                        return;
                    }
                } while (!Engine.isAnyAvailable(1 << cursorSlot));
                return;
            }
            default:
                break;
        }
    }
}
