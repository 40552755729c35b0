package unnamed;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Race scene that spawns actors into the world, lends them prebuilt kart node sets from fixed
 * pools, and positions the player kart each frame.
 */
final class GameScene extends BaseScreen {
    private static final int[] lookVector = new int[4];

    /**
     * Shared scratch transform that every user overwrites, so it must be reset before each use.
     */
    public static final Transform identityTransform = new Transform();

    private static int LAP_LIMIT = 92;
    private static int frameCounter;

    private World world;
    private Transform cameraTransform2;
    private Group rootGroup;
    private Transform carTransform;
    private Image2D backgroundImage;
    private int bonus;
    private int mode;
    private byte flags;
    private int accumulator;
    private int yOffset;
    private int baseHeading;
    private int angle;
    private Node chassisNode;
    private Node rightHandle;
    private Group group;
    private NodeAnimator effectController;
    private Group[] wheelGroups = new Group[2];
    private Node bodyNode;
    private Node bottomNode;
    private NodeAnimator bodyAnimator;
    private Node cameraNode;
    private Node activeNode;
    private NodeAnimator cameraAnimator;
    private Node[] extraNodes;
    private NodeAnimator[] extraAnimators;
    private Actor player;
    private Actor[] actors;
    private Actor trackedActor;
    private int raceState;
    private boolean locked;
    private int elapsed;
    private int duration;
    private boolean visible;
    private SceneItem[] sceneItems;
    private int[] counters;
    private int[] thresholds;
    private byte[] kinds;
    private boolean[] enabledSlots;
    private int targetAngle;
    private int currentOffset;
    private int wobblePhase;
    private int[] baseAngles;
    private int fuelRaw;
    private Actor[] nearbyKarts = new Actor[4];
    private int airTime;
    private Node[][] nodeGrid;
    private Node gridNode;
    private Node markerNode;
    private Node flameNode;
    private Node exhaustNode;
    private Node brakeNode;
    private Node cameraNode2;
    private Node beamNode;
    private int flashTimer;
    private Node[] bonusNodes;
    private NodeAnimator markerAnimator;
    private boolean dirty2;
    private Node[] cachedNodes;
    private Node[][] laneNodes;
    private boolean[] laneUsed;
    private Node[][] pooledNodes;
    private boolean[] pooledUsed;
    private Node[][] altQuadNodes;
    private boolean[] altQuadHidden;
    private int angleStep;
    private int hazardCount;
    private boolean active3 = false;

    /**
     * Places the player kart and its wheel groups for a step of dt. It takes the heading from
     * velocity, eases the steering offset, then applies wobble, pitch, roll and the lateral
     * offset.
     */
    private void updateTrack(int dt) {
        int aff = dt << 6;

        Actor player;
        baseHeading = FixedMath.wrapAngle(FixedMath.angleOf((player = this.player).getVelocityX(), player.getVelocityZ()));

        // Ease the current offset toward its target, faster when starting from rest
        int remaining = this.targetAngle - this.currentOffset;
        int rate;
        // Starting from exactly 0 the rate is 200, otherwise 80. Its sign is then matched to the
        // remaining distance.
        if (this.currentOffset != 0) {
            rate = 80;
        } else {
            rate = 200;
        }

        if (remaining < 0) {
            rate = -rate;
        }

        int step = FixedMath.mul(rate, dt << 16);
        // Clamp so the offset lands exactly on the target instead of overshooting. When remaining
        // is 0 the positive rate makes step 0.
        if (rate > 0 && step > remaining || rate < 0 && step < remaining) {
            step = remaining;
        }

        this.currentOffset += step;
        int total = this.currentOffset + player.getHeadingOffset();
        this.angle = FixedMath.wrapAngle(this.baseHeading + total);
        Node[] trackNode = player.getNodes();
        // identityTransform is shared scratch. It is reset here, built as translate, pitch and
        // then roll, and reset again before the wheel transform. Order matters because each rotate
        // composes onto the previous one.
        GameScene.identityTransform.setIdentity();
        Engine.rotateNode(trackNode[1], FixedMath.toDegrees(this.angle), 0, 65536);
        wobblePhase += FixedMath.mul(dt, player.getSpeed()) << 9;
        int phase;
        int wobble = FixedMath.mul(FixedMath.mul(FixedMath.sin(phase = wobblePhase), FixedMath.sin(phase * 3)), FixedMath.sin(phase / 5)) >> 8;
        int bob;
        // Flag 2048 doubles the wobble, since 131072 is 2.0. Otherwise the wobble shrinks as
        // bounce grows: bounce 32768 halves it and 65536 removes it.
        if (player.hasFlag(2048)) {
            bob = FixedMath.mul(wobble, 131072);
        } else {
            bob = FixedMath.mul(wobble, 65536 - this.player.getBounce());
        }

        Engine.setNodePosition(trackNode[0], player.getPosX(), 0, player.getPosZ());
        Engine.translate(GameScene.identityTransform, 0, player.getHeight() + bob, 0);
        Engine.rotate(GameScene.identityTransform, FixedMath.toDegrees(player.getPitch()), 65536, 0, 0);
        // A crashed kart skips the roll and leaves node 4 with its last transform, so the height
        // and pitch just built go unused.
        if (!player.isCrashed()) {
            int roll = player.getRoll() + player.getRollOffset();
            Engine.rotate(GameScene.identityTransform, FixedMath.toDegrees(roll), 0, 0, 65536);
            ((Group) trackNode[4]).setTransform(GameScene.identityTransform);
        }

        int offset = this.yOffset;
        // Lateral limit with 65536 as 1.0: 1966080 is 30.0 for steer mode 0, and 983040 is 15.0
        // otherwise.
        int limit = this.player.getSteerMode() == 0 ? 1966080 : 983040;
        int newOffset;
        // Bit 1 pushes the offset toward +limit and bit 2 toward -limit. With neither set it eases
        // back to 0 and stops at 0, so it never crosses sides. Each call moves it by mul(6553600,
        // dt << 6).
        if (this.isExclusiveBit(1)) {
            if ((newOffset = offset + FixedMath.mul(6553600, aff)) > limit) {
                newOffset = limit;
            }
        } else if (this.isExclusiveBit(2)) {
            if ((newOffset = offset - FixedMath.mul(6553600, aff)) < -limit) {
                newOffset = -limit;
            }
        } else if (offset > 0) {
            // Drift back toward the centre
            if ((newOffset = offset - FixedMath.mul(6553600, aff)) < 0) {
                newOffset = 0;
            }
        } else if ((newOffset = offset + FixedMath.mul(6553600, aff)) > 0) {
            newOffset = 0;
        }

        Engine.applyOffset(newOffset, trackNode);
        this.yOffset = newOffset;
        int pitch = -FixedMath.mul(0, Math.min(FixedMath.div(player.getBounce(), 13107), 65536));
        int yaw = -FixedMath.toDegrees(total);
        Transform transform;
        (transform = GameScene.identityTransform).setIdentity();
        Engine.rotate(transform, yaw, 0, 65536, 0);
        Engine.rotate(transform, pitch, 65536, 0, 0);
        ((Transformable) this.wheelGroups[0]).setTransform(transform);
        ((Transformable) this.wheelGroups[1]).setTransform(transform);
    }

    public final void clearDirty() {
        this.dirty2 = false;
    }

    private Actor acquireActor(int kind, int variant, int x, int y) {
        Actor actor = null;

        // Takes the first inactive actor. If none is free, or trySpawn rejects the kind, null is
        // returned and nothing is built.
        int idx = -1;
        int i = 0;
        while (true) {
            if (i < this.actors.length) {
                if (!this.actors[i].isActive()) {
                    idx = i;
                    break;
                }

                ++i;
                continue;
            }
            break;
        }

        if (idx != -1 && this.actors[idx].trySpawn(kind)) {
            actor = this.actors[idx];
            if (variant != -1) {
                actor.setVariant(variant);
            }

            if (actor.isPlayer()) {
                Actor kart = actor;
                Engine engine = super.engine;
                kart.setTopSpeed(engine.playerTopSpeed());
                kart.setAcceleration(engine.playerAcceleration());
                kart.setHandling(engine.playerHandling());
                kart.setWeight(engine.playerWeight());
                AnimTrackFactory factory = engine.getAnimFactory();
                kart.setGrip(engine.playerGrip());
                kart.setBoost(engine.playerBoost());
                kart.setDrift(engine.playerDrift());

                // The player's node set is built once and reused afterwards
                Node[] tempNodes;
                // The first player spawn builds and caches the node set, and later spawns only
                // reset it. releaseActor never returns this set to a pool, so the cache outlives
                // each release.
                if (this.cachedNodes != null) {
                    tempNodes = this.cachedNodes;
                    Engine.resetNodes(0, tempNodes);
                } else {
                    int model = kart.getModelIndex();
                    Node bodyModel = this.nodeGrid[model][0];
                    Node wheelModel = this.nodeGrid[model][1];
                    short resourceId = engine.modelResourceId(model);
                    Node shell;
                    Engine.applyTexture(shell = engine.getResources().loadNode(resourceId), this.backgroundImage);
                    tempNodes = engine.buildKart(model, bodyModel, wheelModel, shell, null, this.exhaustNode, null, this.beamNode, this.cameraNode2, engine.usesPaintTexture() ? this.flameNode : null, engine.usesPaintTexture() ? this.gridNode : null, true);
                    this.cachedNodes = tempNodes;
                }

                if (engine.usesPaintTexture()) {
                    short textureId = engine.paintTextureId(kart.getModelIndex(), engine.usesPaintTexture());
                    Image2D paint = engine.getResources().loadImage(textureId);
                    Engine.applyTexture(tempNodes[5], paint);
                }

                // Node 25 starts hidden with its animator reset and stopped. The animator is
                // created once per actor and reused on later spawns.
                if (tempNodes[25] != null) {
                    NodeAnimator animation;
                    if ((animation = kart.getAnimator()) == null) {
                        animation = factory.create();
                        kart.setAnimator(animation);
                    }

                    animation.target = tempNodes[25];
                    tempNodes[25].setRenderingEnable(false);
                    animation.reset();
                    animation.stop();
                }

                this.chassisNode = tempNodes[16];
                this.rightHandle = tempNodes[17];
                // Node 13 is optional; when present it starts hidden.
                this.group = tempNodes[13] != null ? (Group) tempNodes[13] : null;
                if (this.group != null) {
                    this.group.setRenderingEnable(false);
                }

                this.effectController = factory.create();
                this.effectController.configure(8, true, true);
                Group var17;
                (var17 = (Group) tempNodes[4]).addChild(Engine.prepareChild(this.bodyNode));
                var17.addChild(Engine.prepareChild(this.bottomNode));
                var17.addChild(Engine.prepareChild(this.activeNode));
                var17.addChild(Engine.prepareChild(this.cameraNode));
                Group tempGroup;
                (tempGroup = (Group) tempNodes[7]).addChild(Engine.prepareChild(this.wheelGroups[0]));
                tempGroup.addChild(Engine.prepareChild(this.wheelGroups[1]));
                kart.setNodes(tempNodes);
            } else if (actor.hasFlag(1)) {
                Actor kart = actor;
                Engine engine = super.engine;
                int kartType = kart.getModelIndex();
                kart.setTopSpeed(engine.kartTopSpeed(kartType));
                kart.setAcceleration(engine.kartAcceleration(kartType));
                kart.setHandling(engine.kartHandling(kartType));
                kart.setWeight(engine.kartWeight(kartType));
                AnimTrackFactory factory = engine.getAnimFactory();
                kart.setGrip(engine.kartGrip(kartType));
                kart.setBoost(engine.kartBoost(kartType));
                kart.setDrift(engine.kartDrift(kartType));

                int model = kart.getModelIndex();
                // Borrow an unused node set from the matching pool
                Node[] kartNodes;
                // A slot taken here stays marked until releaseActor finds the same array by
                // identity and clears its flag. If every slot in the chosen pool is taken,
                // kartNodes ends up null.
                if (!kart.isOpponent()) {
                    if (kart.hasFlag(4)) {
                        int slot = 0;

                        while (true) {
                            if (slot < this.altQuadNodes.length) {
                                if (!this.altQuadHidden[slot]) {
                                    this.altQuadHidden[slot] = true;
                                    Engine.resetNodes(0, this.altQuadNodes[slot]);
                                    kartNodes = this.altQuadNodes[slot];
                                    break;
                                }

                                ++slot;
                                continue;
                            }

                            kartNodes = null;
                            break;
                        }
                    } else {
                        int slot = 0;

                        while (true) {
                            if (slot < this.pooledNodes.length) {
                                if (!this.pooledUsed[slot]) {
                                    this.pooledUsed[slot] = true;
                                    Engine.resetNodes(0, this.pooledNodes[slot]);
                                    kartNodes = this.pooledNodes[slot];
                                    break;
                                }

                                ++slot;
                                continue;
                            }

                            kartNodes = null;
                            break;
                        }

                        // Style 0 shows only nodes 16 and 17, style 1 shows only 18 and 19, and
                        // any other style shows all four.
                        boolean showRear = kart.getStyle() != 0;
                        kartNodes[18].setRenderingEnable(showRear);
                        kartNodes[19].setRenderingEnable(showRear);
                        boolean showFront = kart.getStyle() != 1;
                        kartNodes[16].setRenderingEnable(showFront);
                        kartNodes[17].setRenderingEnable(showFront);
                    }
                } else {
                    Node[] found;
                    // In mode 7, initPools builds exactly one lane, so slot 0 is handed out
                    // whatever its used flag or model. In other modes lane i matches racer model
                    // i, the same order initPools built them in.
                    if (this.mode != 7) {
                        int[] racerModels = super.engine.getRacerModels();
                        found = null;

                        for (int slot = 0; slot < this.laneNodes.length; ++slot) {
                            if (racerModels[slot] == model && !this.laneUsed[slot]) {
                                this.laneUsed[slot] = true;
                                Engine.resetNodes(0, this.laneNodes[slot]);
                                found = this.laneNodes[slot];
                                break;
                            }
                        }
                    } else {
                        this.laneUsed[0] = true;
                        found = this.laneNodes[0];
                    }

                    kartNodes = found;
                }

                if (kartNodes[13] != null) {
                    kartNodes[13].setRenderingEnable(false);
                }

                if (kartNodes[25] != null) {
                    NodeAnimator relation;
                    if ((relation = kart.getAnimator()) == null) {
                        relation = factory.create();
                        kart.setAnimator(relation);
                    }

                    relation.target = kartNodes[25];
                    kartNodes[25].setRenderingEnable(false);
                    relation.reset();
                    relation.stop();
                }

                kart.setNodes(kartNodes);
            } else if (actor.hasFlag(4194304)) {
                // Flag 4194304 actors get an empty outer and inner group pair with no model
                // loaded.
                Node[] var18 = new Node[2];
                Group outer = new Group();
                Group inner = new Group();
                outer.addChild(inner);
                var18[0] = outer;
                var18[1] = inner;
                actor.setNodes(var18);
            } else {
                Engine engine = super.engine;
                Node[] nArray = new Node[2];
                int propModel = engine.propModelId(actor.getPropType());
                Node var16 = engine.getResources().loadNode(propModel);
                Group outer = new Group();
                Group tempNode;
                (tempNode = new Group()).addChild(var16);
                outer.addChild(tempNode);
                Engine.applyTexture(var16, this.backgroundImage);
                nArray[0] = outer;
                nArray[1] = tempNode;
                ((Transformable) var16).setScale(0.1F, 0.1F, 0.1F);
                actor.setNodes(nArray);
            }

            Node[] rootNode;
            // Every node set root joins the world with scope 8. Actors without nodes are still
            // positioned but never added.
            if ((rootNode = actor.getNodes()) != null && rootNode[0] != null) {
                Engine.setScope(rootNode[0], 8);
                ((Group) this.world).addChild(rootNode[0]);
            }

            actor.setPosition(x, y);
            switch (kind) {
                case 5:
                    actor.setMode((short) 1);
                    break;
                default:
                    break;
            }

            // Opponents start only when spawned at a non-negative x.
            if (actor.isOpponent() && x >= 0) {
                actor.start();
            }
        }

        return actor;
    }

    public final void releaseActor(Actor actor) {
        Node[] nodes;
        if ((nodes = actor.getNodes()) != null && nodes[0] != null) {
            ((Group) this.world).removeChild(nodes[0]);
            // Only non-player karts give their set back; the player's set stays in cachedNodes.
            // Pools are searched by array identity in the order pooled, lane, alternate, and a set
            // matching none of them is simply detached.
            if (actor.hasFlag(1) && actor != this.player) {
                // Hand the node set back to whichever pool it came from
                int index = -1;

                int i;
                for (i = 0; i < this.pooledNodes.length; ++i) {
                    if (nodes == this.pooledNodes[i]) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    this.pooledUsed[index] = false;
                    return;
                }

                for (i = 0; i < this.laneNodes.length; ++i) {
                    if (nodes == this.laneNodes[i]) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    this.laneUsed[index] = false;
                    return;
                }

                for (i = 0; i < this.altQuadNodes.length; ++i) {
                    if (nodes == this.altQuadNodes[i]) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    this.altQuadHidden[index] = false;
                }
            }
        }

    }

    private void initPools() {
        Engine engine;
        int[] models = (engine = super.engine).getRacerModels();
        // Mode 7 replaces the racer list with a single stage model, so laneNodes has length 1
        // there, which acquireActor relies on.
        if (this.mode == 7) {
            int stage = engine.getStageIndex();
            short stageSet = engine.stageSet(stage);
            int model = engine.stageModel(stageSet, engine.pickInRange(0, engine.stageModelCount(stageSet) - 2), stage);
            models = new int[]{model};
        }

        Node[][] lanes = new Node[models.length][];
        this.laneNodes = lanes;
        this.laneUsed = new boolean[this.laneNodes.length];

        for (int i = 0; i < models.length; ++i) {
            int model = models[i];
            Node var5 = this.nodeGrid[model][0];
            Node var6 = this.nodeGrid[model][1];
            Node var7 = this.nodeGrid[model][2];
            Node exhaust = this.exhaustNode;
            short resourceId = engine.modelResourceId(model);
            Node shell;
            Engine.applyTexture(shell = engine.getResources().loadNode(resourceId), this.backgroundImage);
            lanes[i] = engine.buildKart(model, var5, var6, shell, var7, exhaust, null, this.beamNode, this.cameraNode2, null, null, true);
            this.laneUsed[i] = false;
        }

        int count;
        // Zero hazards builds no sets, and any positive count is raised to at least 2, so 1
        // becomes 2. A negative count reaches new Node[count] and throws
        // NegativeArraySizeException.
        if ((count = this.hazardCount) > 0) {
            count = Math.max(2, count);
        }

        Node[][] hazards = new Node[count][];
        this.altQuadNodes = hazards;
        this.altQuadHidden = new boolean[hazards.length];
        Node var18 = this.nodeGrid[8][0];
        Node var5 = this.nodeGrid[8][1];
        Node var6 = this.nodeGrid[8][2];

        for (int i = 0; i < hazards.length; ++i) {
            hazards[i] = engine.buildKart(8, var18, var5, null, var6, this.exhaustNode, null, this.beamNode, this.cameraNode2, this.flameNode, this.gridNode, true);
            this.altQuadHidden[i] = false;
        }

        // One pooled set per base pool entry plus one per kind 8 and kind 9 entry in kinds. For
        // example, a pool size of 4 with two 8s and one 9 gives 7 sets.
        Node[][] pooled = new Node[engine.getPoolSize() + Engine.countOf(8, this.kinds) + Engine.countOf(9, this.kinds)][];
        this.pooledNodes = pooled;
        this.pooledUsed = new boolean[pooled.length];

        for (int i = 0; i < pooled.length; ++i) {
            int model = Actor.randomModelIndex();
            Node var7 = this.nodeGrid[model][0];
            Node var8 = this.nodeGrid[model][1];
            Node var9 = this.nodeGrid[model][2];
            Node brake = this.brakeNode;
            pooled[i] = engine.buildKart(model, var7, var8, null, var9, this.exhaustNode, brake, this.beamNode, this.cameraNode2, null, null, false);
            this.pooledUsed[i] = false;
        }

    }

    /**
     * Random value from pickInRange scaled by angleStep through FixedMath.mul.
     */
    private final int scaledPick(int min, int max) {
        return FixedMath.mul(super.engine.pickInRange(min, max), this.angleStep);
    }

    private final int stepPick(int min, int max) {
        return FixedMath.mul(super.engine.pickInRange(min, max), this.angleStep);
    }

    private int pick(int min, int max) {
        return super.engine.pickInRange(min, max);
    }
}
