package unnamed;

import java.io.IOException;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Race scene driven by stateMachine.state. State 36 loads the scene in stages, 38 and 42–44 run
 * gameplay, and 41/49 run a scripted phase sequence when mode is 7. Everything acquired during
 * loading is handed back in resetLevel.
 */
final class GameScene extends BaseScreen {
    private static final int[] lookVector = new int[4];

    private static final int[] workVector = new int[4];

    public static final Transform identityTransform = new Transform();

    private static int LAP_LIMIT = 92;

    private int elapsedTime;
    private int frameCount;

    private static int frameCounter;

    private static int cameraFov;

    private int phase;

    private boolean enabled;

    private Actor currentTarget;

    private Actor focus;

    private int cursorX;

    private int brakeTime;

    private int boostLevel;
    private World  world;
    private Camera camera;

    private Transform cameraTransform;
    private Transform cameraTransform2;
    private Transform carTransform;

    private Node boardNode;
    private Image2D backgroundImage;

    private Image2D[] spriteImages;
    /**
     * Parallel to spriteImages: levelData[k] is the resource id of the texture in spriteImages[k].
     * Slot 0 always holds the selected car's skin, filled before the palette loop runs.
     */
    private int[] levelData;

    private int clearColor; // background color
    private int bonus;
    private int mode;

    private int accumulator;
    private int endAngle;
    private int endPos;

    private int[] checkpointTimes;
    private int boostTimer2;
    private int yOffset;
    private int bonusCount;
    private Group carGroup;
    private Group[] wheelGroups  = new Group[2];
    private Node[] frontWheelNodes = new Node[2];
    private Node[] altPanelNodes  = new Node[2];
    private AnimTrack[] frontWheelAnims = new AnimTrack[2];
    private AnimTrack[] itemSlots = new AnimTrack[2];

    private Node bodyNode;
    private Node bottomNode;
    private AnimTrack brakeAnim;

    private Node cameraNode;
    private Node activeNode;

    private AnimTrack cameraController;
    private AnimTrack cameraControllerB;

    private Node[] cannonNodes;

    private AnimTrack[] cannonShots;
    private Actor player;
    private Actor focusActor;
    private Actor chaseCar;
    private Actor activePhysics;
    private Actor fallbackPhysics;
    private int counter;
    private int gearIndex;
    private int heatLevel;
    private int cooldown;
    private Zone[] rowBounds;

    private boolean[] laneFlags;
    private int gripLevel;

    private int fuelRaw;
    private int lateralOffset = 0;
    private int shakeX = 0;
    private int alarmCount = 0;
    private TextBuffer label;
    private int cachedSlotType = -1;
    private long activeMask;
    private int animDelay;
    private int airTime; // current loading stage
    private int alertLevel;
    private Node[][] nodeGrid;
    private Node gridNodeA;
    private Node pivotNode;
    private Node flameNode;
    private Node exhaustNode;
    private Node brakeNode;
    private Node cameraNode2;
    private Node beamNode;
    private boolean exitRequested;
    private Icon animator;
    private Icon effectA;
    private Icon effectB;
    private int extraCounter;
    private Node anchorNode;
    private Node bonusSubGroup;
    private Node[] bonusNodes;
    private boolean frozen;
    private boolean fastMode;
    private Node referenceNode;
    private Node endNode;
    private Node arrowNode;
    private AnimTrack actionQueue;
    private int comboCount;
    private boolean actionDone;
    private boolean suspended = false;
    private int blinkTimer3;
    private int flashTimer2;
    private boolean active3;
    private int raceTimer;
    private int blinkTimer;
    private int blinkTimer2;
    private boolean blinking;

    /**
     * Loads textures into four slots, so a texture shared by several skins is loaded once. Then
     * loads the shared scene models and one body/wheel/extra model triple per car, each textured
     * with its matched image.
     */
    private final void loadLevelAssets() {
        Engine engine = super.engine;
        ResourceLoader loader = engine.getResourceLoader();

        // Allocate texture slots
        int[] ids = new int[4];
        levelData = ids;
        Image2D[] images = new Image2D[4];
        spriteImages = images;

        int selected = engine.getSelectedCar();

        // --- Texture of the selected car and the shared texture ---
        short skinId = engine.getSkinTextureId(selected, engine.isSpecialMode());
        Image2D skinImage = loader.loadImage(skinId);
        Image2D shadowImage = loader.loadImage(67);
        ids[0] = skinId;
        images[0] = skinImage;
        this.backgroundImage = shadowImage;

        // --- Load every distinct texture into a free slot ---
        int[] palette = engine.getSkinIds();
        int paletteLen = palette.length;
        for (int i = 0; i < paletteLen; i++) {
            short resId = engine.getTextureIdForSkin(palette[i]);
            int j;
            // Linear lookup: j ends at the array length when resId is not yet in any slot, and
            // only then is a load attempted.
            for (j = 0; j < levelData.length && levelData[j] != resId; j++) {}
            if (j == spriteImages.length) {
                int k = 0;
                // The do-while starts at k = 1, so the free-slot search never considers slot 0 and
                // the selected car's skin is never replaced.
                do {
                    k++;
                } while (k < spriteImages.length && spriteImages[k] != null);
                // When all slots are taken, the texture is silently not loaded. Any car needing it
                // later finds no match and gets no models.
                if (k < spriteImages.length && spriteImages[k] == null) {
                    spriteImages[k] = loader.loadImage(resId);
                    levelData[k] = resId;
                }
            }
        }

        this.cameraNode2 = loader.loadNode(1293);
        Engine.applyTexture(this.cameraNode2, shadowImage);

        Node beamNodeInstance;
        // Picks the beam model variant. Every value other than 2, 3 or 4 gets the default model,
        // and the loading stage sets alertLevel to 1 just before calling this.
        switch (alertLevel) {
            case 2:
                beamNodeInstance = loader.loadNode(1289);
                break;
            case 3:
                beamNodeInstance = loader.loadNode(1290);
                break;
            case 4:
                beamNodeInstance = loader.loadNode(1291);
                break;
            default:
                beamNodeInstance = loader.loadNode(1288);
                break;
        }
        Engine.applyTexture(beamNodeInstance, shadowImage);
        this.beamNode = beamNodeInstance;

        gridNodeA = loader.loadNode(1283);
        Engine.applyTexture(gridNodeA, shadowImage);

        pivotNode = loader.loadNode(1284);
        Engine.applyTexture(pivotNode, shadowImage);

        flameNode = loader.loadNode(1282);
        Engine.applyTexture(flameNode, shadowImage);

        exhaustNode = loader.loadNode(1280);
        Engine.applyTexture(exhaustNode, shadowImage);

        brakeNode = loader.loadNode(1285);
        Engine.applyTexture(brakeNode, shadowImage);

        // --- Per-car models ---
        int carCount = engine.getCarCount();
        // A row stays all null for any car whose texture was not found, so readers of nodeGrid
        // must allow for empty rows.
        this.nodeGrid = new Node[carCount][3];
        for (int i = 0; i < carCount; i++) {
            short itemSpriteRes = engine.getSkinTextureId(i, engine.isSpecialMode() && i == selected);
            Image2D itemSprite = null;
            // Resource 67 is the shared texture already held in shadowImage, so it is used
            // directly instead of being searched for in the slots.
            if (itemSpriteRes != 67) {
                for (int j = 0; j < levelData.length; j++) {
                    if (levelData[j] == itemSpriteRes) {
                        itemSprite = spriteImages[j];
                        break;
                    }
                }
            } else {
                itemSprite = shadowImage;
            }

            if (itemSprite != null) {
                Node iconNode1 = loader.loadNode(engine.getBodyNodeId(i));
                Engine.applyTexture(iconNode1, itemSprite);

                Node iconNode2 = loader.loadNode(engine.getWheelNodeId(i));
                Engine.applyTexture(iconNode2, itemSprite);

                Node iconNode3 = loader.loadNode(engine.getExtraNodeId(i));
                Engine.applyTexture(iconNode3, itemSprite);

                Node[] row = this.nodeGrid[i];
                row[0] = iconNode1;
                row[1] = iconNode2;
                row[2] = iconNode3;
            }
        }
    }

    /**
     * Acts at most once until exitRequested is cleared again, which happens in advanceFrame when
     * actionDone is handled. In states outside the list only the interrupt flag is set, so later
     * calls repeat that.
     */
    public final void requestExit() {
        if (exitRequested) {
            return;
        }
        super.engine.setInterrupted(true);
        switch (stateMachine.state) {
            case 38:
            case 39:
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:
                exitRequested = true;
                stateMachine.queue(51);
                break;
            default:
                break;
        }
    }

    /**
     * Only state 48 reacts to fire. cachedSlotType starts at -1 and is passed through unchanged.
     */
    public final void handleFire() {
        switch (stateMachine.state) {
            case 48:
                super.engine.selectSlot(cachedSlotType);
                break;
            default:
                break;
        }
    }

    /**
     * Tear-down counterpart of the loading stages. The releases must name the same resources that
     * loading stage 11 acquires, or a resource stays held or is released without being acquired.
     */
    public final void resetLevel() {
        Engine engine = super.engine;

        Engine.getAudio().stopAll();

        engine.getResourceLoader().resetGroup(5);

        Engine.schedule(-4L, 0);

        Engine.releaseResource(resolveSlotType());

        Engine.releaseResource(7);

        Engine.releaseResource(8);

        Engine.releaseResource(9);

        Engine.releaseResource(10);

        Engine.releaseResource(11);

        engine.setRunning(false);
    }

    /**
     * One frame of the scene. The order is: state machine update, timed effects, key handling, the
     * per-state work, then the shared timers. The timers advance only on frames where no state
     * event is consumed.
     */
    public final void advanceFrame(int dt) {
        Engine engine = super.engine;

        // Runs first, so every state check below sees this frame's transitions.
        this.stateMachine.update(dt);

        // Blink/highlight effect: auto-reset after timer expires
        if (blinkTimer2 > 0) {
            blinkTimer2 -= dt;
            // Dismisses only once: blinking is cleared together with the dismiss, and the
            // countdown stops once it is no longer positive.
            if (blinkTimer2 <= 0 && blinking) {
                stateMachine.dismiss();
                blinking = false;
            }
        }

        if (stateMachine.state == 41 || stateMachine.state == 49) {
            // Key 4 is checked first, so it wins when both keys are down. Mode 4 is the only mode
            // that leads to 44 instead of 43.
            if (engine.isKeyPressed(4)) {
                stateMachine.switchTo(42);
            } else if (engine.isKeyPressed(5)) {
                stateMachine.switchTo(mode == 4 ? 44 : 43);
            }
        }

        // Outside the listed states actionDone stays set, and the slot selection waits until one
        // of those states is reached.
        if (actionDone) {
            switch (stateMachine.state) {
                case 38:
                case 41:
                case 42:
                case 43:
                case 44:
                case 49:
                    super.engine.selectSlot(resolveSlotType());
                    actionDone = false;
                    exitRequested = false;
                    break;
                default:
                    break;
            }
        }

        // --- Main frame-update dispatcher ---
        switch (stateMachine.state) {
            case 36: {
                // Staged loading: one step per frame until loadStep reaches 100
                if (loadStep < 100 && !stateMachine.isTransitioning()) {
                    Engine loadEngine = super.engine;
                    ResourceLoader loader = loadEngine.getResourceLoader();
                    TrackFactory itemFactory = loadEngine.getTrackFactory();

                    collectGarbage();

                    switch (airTime) {
                        case 0:
                            label = resourceCache.createLabel();
                            loadStep = 3;
                            airTime++;
                            break;
                        // Camera and world
                        case 1: {
                            camera = new Camera();
                            // World nodes are built here, before the player is added in stage 2
                            // and before the models load in later stages.
                            Engine.setupCamera(camera, 4587520, cameraFov, 6553, 4915200);
                            cameraTransform = new Transform();
                            cameraTransform2 = new Transform();
                            world = new World();
                            ((Group) world).addChild(camera);
                            world.setActiveCamera(camera);

                            Background bg = new Background();
                            bg.setColor(clearColor);
                            bg.setColorClearEnable(true);
                            bg.setDepthClearEnable(true);
                            world.setBackground(bg);

                            Node itemRoot = loader.loadWorldNode(2);
                            // referenceNode is a separate World that is never added to the
                            // rendered one. endNode and arrowNode are looked up inside it by user
                            // id, and Object3D.find yields null when an id is absent.
                            referenceNode = new World();
                            ((World) referenceNode).addChild(itemRoot);
                            actionQueue = itemFactory.createTrack();
                            actionQueue.target = referenceNode;
                            endNode = (Node) ((Object3D) referenceNode).find(10);
                            arrowNode = (Node) ((Object3D) referenceNode).find(11);
                            loadStep = 10;
                            airTime++;
                            break;
                        }
                        case 2: {
                            try {
                                // If the player actor fails to load, the exception is swallowed
                                // and loading continues without that entity.
                                addEntity(loadEngine.loadPlayerActor());
                            } catch (IOException _e) {
                            }

                            activeMask = 4L;
                            loadEngine.startSession();

                            loadStep = 35;
                            airTime++;
                            break;
                        }
                        case 3:
                            loader.resetGroup(4);
                            loader.resetGroup(3);

                            collectGarbage();
                            loadStep = 40;
                            airTime++;
                            break;

                        case 4:
                            // This stage repeats over several frames until advanceLoading reports
                            // completion. loadStep stays at 40 meanwhile.
                            if (advanceLoading(dt)) {
                                animDelay = Integer.MAX_VALUE;
                                airTime++;
                            }
                            break;
                        // Stage 5 falls through into stage 6, so both run in one frame and airTime
                        // rises by two, from 5 to 7.
                        case 5:
                            engine.preload(4);
                            loadStep = 60;
                            airTime++;
                            // falls through
                        case 6:
                            alertLevel = 1;
                            loadLevelAssets();
                            loadStep = 75;
                            airTime++;
                            break;
                        case 7: {
                            Node zeroShot = loader.loadNode(1292);
                            Engine.applyTexture(zeroShot, backgroundImage);

                            brakeAnim = itemFactory.createTrack();
                            // These models are created hidden. Something outside loading must
                            // enable rendering before they appear.
                            zeroShot.setRenderingEnable(false);
                            bodyNode = zeroShot;

                            Node fxNode = loader.loadNode(1287);
                            Engine.applyTexture(fxNode, backgroundImage);
                            fxNode.setRenderingEnable(false);
                            bottomNode = fxNode;

                            ((Transformable) zeroShot).setScale(0.1f, 0.1f, 0.1f);
                            ((Transformable) fxNode).setScale(0.1f, 0.1f, 0.1f);

                            Node ufoZero = loader.loadNode(1294);
                            Engine.applyTexture(ufoZero, backgroundImage);
                            cameraController = itemFactory.createTrack();
                            cameraController.target = ufoZero;
                            ufoZero.setRenderingEnable(false);
                            cameraNode = ufoZero;

                            Node ufoJumbotron = loader.loadNode(1295);
                            Engine.applyTexture(ufoJumbotron, backgroundImage);
                            cameraControllerB = itemFactory.createTrack();
                            cameraControllerB.target = ufoJumbotron;
                            ufoJumbotron.setRenderingEnable(false);
                            activeNode = ufoJumbotron;

                            ((Transformable) ufoZero).setScale(0.1f, 0.1f, 0.1f);
                            ((Transformable) ufoJumbotron).setScale(0.1f, 0.1f, 0.1f);

                            // Five copies of the same model, each with its own track
                            Object3D transData3D = loader.loadNode(1286);
                            cannonNodes = new Node[5];
                            cannonShots = new AnimTrack[5];
                            for (int ti = 0; ti < 5; ti++) {
                                Node transData = (Node) transData3D.duplicate();
                                Engine.applyTexture(transData, backgroundImage);
                                AnimTrack transAnimed = itemFactory.createTrack();
                                transAnimed.target = transData;
                                cannonShots[ti] = transAnimed;
                                cannonNodes[ti] = transData;
                            }

                            ((Transformable) bodyNode).setScale(0.1f, 0.1f, 0.1f);
                            ((Transformable) bottomNode).setScale(0.1f, 0.1f, 0.1f);

                            for (int li = 0; li < cannonNodes.length; li++) {
                                ((Transformable) cannonNodes[li]).setScale(0.01f, 0.01f, 0.01f);
                            }

                            loadStep = 80;
                            airTime++;
                            break;
                        }
                        // Wheel nodes of the selected car
                        case 8: {
                            int selected = loadEngine.getSelectedCar();
                            int xDelta = loadEngine.getWheelOffsetX(selected);
                            // Despite its name, this is the mirrored X offset. Wheel group 0 sits
                            // at +offset and group 1 at -offset on X, for example 3 and -3, both
                            // at the same Y and Z.
                            int yDelta = -loadEngine.getWheelOffsetX(selected);
                            int zOffsetWheel = loadEngine.getWheelOffsetZ(selected);

                            for (int i = 0; i < 2; i++) {
                                int xOffset = (i == 0) ? xDelta : yDelta;

                                Node innerWheel = loader.loadNode(1296);
                                Engine.applyTexture(innerWheel, backgroundImage);

                                Node innerSpoiler = loader.loadNode(1297);
                                Engine.applyTexture(innerSpoiler, backgroundImage);
                                frontWheelNodes[i] = innerWheel;
                                innerWheel.setRenderingEnable(false);
                                altPanelNodes[i] = innerSpoiler;
                                innerSpoiler.setRenderingEnable(false);

                                frontWheelAnims[i] = itemFactory.createTrack();
                                frontWheelAnims[i].target = innerWheel;

                                itemSlots[i] = itemFactory.createTrack();
                                itemSlots[i].target = innerSpoiler;

                                Engine.setScope(innerWheel, 8);
                                Engine.setScope(innerSpoiler, 8);

                                ((Transformable) innerWheel).setScale(0.1f, 0.1f, 0.1f);
                                ((Transformable) innerSpoiler).setScale(0.1f, 0.1f, 0.1f);

                                // The Y offset is applied negated. Together with the mirrored X,
                                // this places the two groups symmetrically.
                                int yOffsetWheel = -loadEngine.getWheelOffsetY(selected);
                                Group wheelGroup = new Group();
                                wheelGroup.addChild(innerWheel);
                                wheelGroup.addChild(innerSpoiler);

                                Engine.translate(wheelGroup, xOffset, yOffsetWheel, zOffsetWheel);
                                wheelGroups[i] = wheelGroup;
                            }

                            loadStep = 85;
                            airTime++;
                            break;
                        }
                        case 9: {
                            Node carNode = loader.loadNode(loadEngine.getCarNodeId());
                            Engine.applyTexture(carNode, loader.loadImage(loadEngine.getCarTextureId(isModeActive())));
                            Engine.setOffset((Transformable) carNode, 45875);
                            ((Transformable) carNode).setScale(0.2f, 0.2f, 0.2f);
                            Engine.setScope(carNode, 1);
                            ((Group) world).addChild(carNode);
                            boardNode = carNode;

                            Group bonusGroup = new Group();
                            Group subGroup = new Group();

                            Node bonusSub0 = loader.loadNode(1299);
                            Engine.applyTexture(bonusSub0, backgroundImage);
                            subGroup.addChild(bonusSub0);

                            Node[] ringNodes = new Node[3];
                            ringNodes[0] = loader.loadNode(1302);
                            ringNodes[1] = loader.loadNode(1300);
                            ringNodes[2] = loader.loadNode(1301);
                            for (int bi = 0; bi < 3; bi++) {
                                Node bnode = ringNodes[bi];
                                Engine.applyTexture(bnode, backgroundImage);
                                subGroup.addChild(bnode);
                            }

                            bonusGroup.addChild(subGroup);
                            bonusSubGroup = subGroup;
                            bonusNodes = ringNodes;

                            ((Node) bonusGroup).setRenderingEnable(false);
                            anchorNode = bonusGroup;
                            ((Transformable) bonusGroup).setScale(0.0035f, 0.0035f, 0.0035f);
                            ((Transformable) bonusGroup).setTransform(carTransform);
                            ((Group) world).addChild(bonusGroup);
                            Engine.setScope(bonusGroup, 8);

                            loadStep = 88;
                            airTime++;
                            break;
                        }
                        case 10:
                            initPools();

                            animator = new Icon();
                            effectA = new Icon();
                            effectB = new Icon();

                            buildMeshes();

                            loadStep = 90;
                            airTime++;
                            break;

                        case 11:
                            // Must stay in step with the releases in resetLevel, which name the
                            // same six resources.
                            Engine.acquireResource(resolveSlotType());
                            Engine.acquireResource(7);
                            Engine.acquireResource(8);
                            Engine.acquireResource(9);
                            Engine.acquireResource(10);
                            Engine.acquireResource(11);
                            loadStep = 93;
                            airTime++;
                            break;

                        case 12:
                            loadStep = 99;
                            airTime++;
                            break;
                        case 13:
                            // airTime is not advanced, so this is the last stage. Once loadStep is
                            // 100 the enclosing check stops any further stage from running.
                            loadStep = 100;
                            handleHoldEvent();
                            break;
                        default:
                            // Any stage index outside 0–13 restarts loading from stage 0.
                            airTime = 0;
                            loadStep = 0;
                            break;
                    }
                    new StringBuffer().append("updateLoadingState: (").append(airTime).append(")");
                }
                // Runs every frame in state 36, including after loading has finished.
                sceneManager.update(dt);
                break;
            }

            case 37:
                stateMachine.switchTo(38);
                break;

            case 38:
                updateSprites(dt);
                if (frozen) {
                    updateState(dt);
                }
                if (fastMode) {
                    updatePhysics(dt, false);
                }
                update(dt);
                updateSegmentVisibility();
                break;

            case 39:
                updateFrame(dt);
                break;

            case 41:
            case 49: {
                // Outside mode 7 these states only update the frame. In mode 7, phase 0 skips that
                // update and instead starts the sequence at phase 24 in special mode, or at phase
                // 1 otherwise.
                if (mode != 7) {
                    updateFrame(dt);
                    break;
                }
                if (phase != 0) {
                    updateFrame(dt);
                }

                Actor player = this.player;

                // Scripted sequence: each phase advances when its condition is met
                if (raceTimer >= 0) {
                    raceTimer -= dt;
                }

                if (mode == 7 && phase == 0) {
                    setState(super.engine.isSpecialMode() ? 24 : 1);
                }

                switch (phase) {
                    case 1: {
                        // Each phase advances only when its condition holds. Phases whose
                        // condition never becomes true keep the sequence waiting indefinitely.
                        if (player.getProgress() >= 409600) {
                            setState(3);
                        }
                        break;
                    }
                    case 2: {
                        if (raceTimer <= 0) {
                            setState(3);
                        }
                        break;
                    }
                    case 3: {
                        if (player.isGrounded() && player.getProgress() < 245760) {
                            setState(4);
                        }
                        break;
                    }
                    case 4: {
                        if (raceTimer <= 0) {
                            setState(5);
                        }
                        break;
                    }
                    case 5: {
                        if (active3 && raceTimer < 0) {
                            setState(6);
                        }
                        break;
                    }
                    case 6: {
                        if (raceTimer <= 0) {
                            setState(7);
                        }
                        break;
                    }
                    case 7: {
                        if (comboCount == 0) {
                            setState(8);
                        }
                        break;
                    }
                    case 8: {
                        if (raceTimer <= 0) {
                            setState(9);
                        }
                        break;
                    }
                    case 9: {
                        if (active3 && raceTimer < 0) {
                            setState(10);
                        }
                        break;
                    }
                    case 10: {
                        if (raceTimer <= 0) {
                            setState(11);
                        }
                        break;
                    }
                    case 11: {
                        if (active3 && raceTimer < 0) {
                            setState(12);
                        }
                        break;
                    }
                    case 12: {
                        if (raceTimer <= 0) {
                            setState(13);
                        }
                        break;
                    }
                    case 13: {
                        // Advances as soon as brakeTime is no longer positive, or when counter
                        // equals 6553600.
                        if (brakeTime > 0 && counter != 6553600) {
                            break;
                        }
                        setState(14);
                        break;
                    }
                    case 14: {
                        // Phase 14 reads currentTarget, and phases 26–31 read focus. These must be
                        // non-null before the sequence reaches those phases.
                        if (currentTarget.getVelocity() < 589824) {
                            setState(15);
                        }
                        break;
                    }
                    case 15: {
                        if (fuelRaw > 0) {
                            setState(16);
                        }
                        break;
                    }
                    case 16: {
                        if (raceTimer <= 0) {
                            setState(17);
                        }
                        break;
                    }
                    case 17: {
                        if (raceTimer < 0) {
                            setState(18);
                        }
                        break;
                    }
                    case 18: {
                        if (raceTimer <= 0) {
                            setState(19);
                        }
                        break;
                    }
                    case 19: {
                        if (raceTimer < 0) {
                            setState(20);
                        }
                        break;
                    }
                    case 20: {
                        if (raceTimer <= 0) {
                            setState(21);
                        }
                        break;
                    }
                    case 21: {
                        // Advances when the player's X lies within 327680 of cursorX, either side,
                        // inclusive.
                        if (Math.abs(cursorX - this.player.getPositionX()) <= 327680) {
                            setState(22);
                        }
                        break;
                    }
                    case 22: {
                        if (raceTimer <= 0) {
                            setState(23);
                        }
                        break;
                    }
                    case 23: {
                        if (stateMachine.state != 41 && stateMachine.state != 49) {
                            break;
                        }
                        updateDirection();
                        break;
                    }
                    case 24: {
                        if (raceTimer < 0) {
                            setState(25);
                        }
                        break;
                    }
                    case 25: {
                        if (raceTimer <= 0) {
                            setState(26);
                        }
                        break;
                    }
                    case 26: {
                        // Phases 26 and 28 compare speed magnitude regardless of sign, and skip
                        // the odd phase numbers. Phase 31 below compares the signed velocity.
                        if (Math.abs(focus.getVelocity()) < 524288) {
                            setState(28);
                        }
                        break;
                    }
                    case 28: {
                        if (Math.abs(focus.getVelocity()) < 87381) {
                            setState(30);
                        }
                        break;
                    }
                    case 30: {
                        if (lateralOffset > 1310720) {
                            setState(31);
                        }
                        break;
                    }
                    case 31: {
                        if (focus.getVelocity() >= 131072) {
                            setState(32);
                        }
                        break;
                    }
                    case 32: {
                        if (active3 && raceTimer < 0) {
                            setState(33);
                        }
                        break;
                    }
                    case 33: {
                        if (raceTimer <= 0) {
                            setState(34);
                        }
                        break;
                    }
                    case 34: {
                        if (active3 && raceTimer < 0) {
                            setState(35);
                        }
                        break;
                    }
                    case 35: {
                        if (raceTimer <= 0) {
                            setState(36);
                        }
                        break;
                    }
                    case 36: {
                        if (active3 && raceTimer < 0) {
                            setState(37);
                        }
                        break;
                    }
                    case 37: {
                        if (raceTimer <= 0) {
                            setState(38);
                        }
                        break;
                    }
                    case 38: {
                        if (stateMachine.state != 41 && stateMachine.state != 49) {
                            break;
                        }
                        updateDirection();
                        // Nothing here changes the phase, so finishStage is called again on every
                        // frame the sequence stays at phase 38 in state 41 or 49.
                        Engine.finishStage();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 42:
            case 43:
            case 44:
                updateSprites(dt);
                if (frozen) {
                    updateState(dt);
                }
                tickTimers(dt);
                update(dt);
                updateActiveBalls();
                if (super.engine.isBonusActive(bonus)) {
                    if (super.engine.isSpecialMode()) {
                        this.player.getController().update(dt);
                    }
                    // Only one physics actor is ticked: activePhysics when set, otherwise
                    // fallbackPhysics. If both are null, nothing is ticked.
                    Actor physicsTarget = (activePhysics != null) ? activePhysics : fallbackPhysics;
                    if (physicsTarget != null) {
                        physicsTarget.tick(dt);
                    }
                }
                break;

            case 50:
                engine.onGameEnd();
                // onGameEnd runs before the jump, inside the frame that is in state 50.
                stateMachine.jump(0, 6);
                break;

            default:
                break;
        }

        // Runs every frame, whatever the state and whether or not an event was consumed.
        updateState2(dt);

        // On a frame that consumes a state event, all timers below stay frozen and suspended is
        // set. The next normal frame clears it.
        if (!consumeStateEvent()) {
            if (suspended) {
                suspended = false;
            }

            elapsedTime += dt;
            frameCount += dt;

            // Stops at its first negative value and is never clamped. By contrast, flashTimer2 and
            // blinkTimer3 below are clamped to 0.
            if (blinkTimer >= 0) {
                blinkTimer -= dt;
            }

            if (flashTimer2 > 0) {
                flashTimer2 -= dt;
                if (flashTimer2 < 0) {
                    flashTimer2 = 0;
                }
            }

            if (blinkTimer3 > 0) {
                blinkTimer3 -= dt;
                if (blinkTimer3 < 0) {
                    blinkTimer3 = 0;
                }
            }

            // cooldown and alarmCount can end below zero by up to one dt, because they are not
            // clamped.
            if (cooldown > 0) {
                cooldown -= dt;
            }

            // Oscillating counter
            if (shakeX > 300) {
                shakeX -= 600;
            } else {
                shakeX += dt;
            }

            if (alarmCount > 0) {
                alarmCount -= dt;
            }
            return;
        }
        if (!suspended) {
            suspended = true;
        }
    }

    private static final TextBuffer debugLabel = new TextBuffer("XXX");
}
