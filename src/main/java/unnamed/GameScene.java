package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * The static scratch arrays and the shared identityTransform are overwritten in place by
 * loadLevel, so no two scenes may load levels at the same time, and nothing may hold on to their
 * contents across a call.
 *
 * Race scene driven by stateMachine.state. State 36 loads the scene in stages, 38 and 42–44 run
 * gameplay, and 41/49 run a scripted phase sequence when mode is 7. Everything acquired during
 * loading is handed back in releaseScreen.
 *
 * Per-frame race update: the player's steering, drift and boost, then pairwise contact between
 * actors and the follow and overtake targets of AI actors.
 *
 * Race scene that spawns actors into the world, lends them prebuilt kart node sets from fixed
 * pools, and positions the player kart each frame.
 *
 * Race screen. mode picks the event type, and in mode 7 setState also steps phase through 1 to 38.
 *
 * In-game screen: renders the M3G world and draws the HUD elements.
 */
// Gameplay scene.
final class GameScene
   extends
      BaseScreen
{
   /**
    * In loadLevel this array is the spawn point being transformed (x, y, z, w) and later the
    * output of trackSpline.locate; each use overwrites the previous one.
    */
   // Scratch array for track points and projected screen coordinates.
   // These scratch arrays are shared by every instance and overwritten on each update.
   // updateCamera aliases them as camPos and target.
   private static final int[] cameraOffset = new int[4];
   // Scratch array for world coordinates and track directions.
   private static final int[] lookVector = new int[4];
   private static final int[] interpA = new int[4];
   private static final int[] interpB = new int[4];
   // Scratch array for the projected position of a widget.
   private static final int[] angleTable = new int[2];
   /**
    * This is not kept as an identity: loadLevel calls setIdentity on it and then builds each
    * segment's placement in it.
    */
   // Shared by every instance, so callers must not modify it.
   // Shared scratch transform that every user overwrites, so it must be reset before each use.
   // Shared scratch transform; each use starts with setIdentity.
   public static final Transform identityTransform = new Transform();
   // Width of the gauge bar in pixels.
   private static int gaugeWidth = 92;
   // Height of the gauge bar in pixels.
   private static int gaugeHeight = 4;
   private int elapsedTime;
   private int frameCount;
   // Size of the 3D viewport.
   private static int viewWidth;
   private static int viewHeight;
   private static int halfViewWidth;
   private static int aspectRatio;
   private int phase;
   private boolean enabled;
   private Actor currentTarget;
   private Actor focus;
   private Actor carried;
   private int cursorX;
   private int brakeTime;
   private int boostLevel;
   private boolean finished;
   // M3G World object representing the root scene node.
   private World world;
   // Camera viewing the 3D space.
   private Camera camera;
   // Transform applied to the camera for the current frame.
   private Transform cameraTransform;
   private Transform projectionTransform;
   // Scene group that gets mirrored when required.
   private Group rootGroup;
   private Group[] groups;
   private Transform carTransform;
   private Node skyNode;
   private Image2D backgroundImage;
   private Image2D[] spriteImages;
   // Parallel to spriteImages: textureIds[k] is the resource id of the texture in spriteImages[k].
   // Slot 0 always holds the selected car's skin, filled before the palette loop runs.
   private int[] textureIds;
   private int clearColor; // background color
   private byte kind;
   private byte nextStateCode;
   private byte flagByte;
   private static final short[][] ICON_PAIRS = { { 76, 77 }, { 78, 79 }, { 74, 75 } };
   private int bonus;
   private int mode;
   private byte segmentCount;
   private byte flags;
   private int startPosition;
   private int startPointPos;
   private int endPosition;
   private int endPointPos;
   private MeshGroup mapGroup;
   private Camera2 mapCamera;
   private boolean dirty;
   private int[] checkpointPoints;
   private int[] checkpointSpeeds;
   private int[] recordedSpeeds;
   private int checkpointsPassed;
   private int frameTime = 0;
   private int cameraHeading;
   private int targetHeading;
   private int yOffset;
   private int playerHeading;
   private int angle;
   private int followHeading;
   private Node chassisNode;
   private Node rightHandle;
   private Group group;
   private AnimTrack effectController;
   private Group[] wheelGroups = new Group[2];
   private Node[] frontWheelNodes = new Node[2];
   private Node[] altPanelNodes = new Node[2];
   private AnimTrack[] frontWheelAnims = new AnimTrack[2];
   private AnimTrack[] panelAnims = new AnimTrack[2];
   private Node bodyNode;
   private Node bottomNode;
   private AnimTrack brakeAnim;
   private Node cameraNode;
   private Node activeNode;
   private AnimTrack cameraController;
   private AnimTrack cameraControllerB;
   private Node[] sparkNodes;
   private AnimTrack[] sparkAnims;
   private int sparkCooldown;
   private Quad hitQuadA = new Quad();
   private Quad hitQuadB = new Quad();
   private int[] offsets = { 0, 0, 0 };
   private Actor followTarget;
   // Player character actor.
   private Actor player;
   // Pool of world objects.
   private Actor[] actors;
   private Actor[] actorsByPosition;
   private Actor[] racersByPosition;
   private Actor focusActor;
   private Actor chaseCar;
   private Actor activePhysics;
   private Actor fallbackPhysics;
   private int boostEnergy;
   private boolean active;
   private int boostStartRank;
   private int blend;
   private boolean fovBlending;
   private int targetFov;
   private int fovBlendTime;
   private int fovBlendElapsed;
   private int fov = 4587520;
   private int startFov;
   private int bestLapTime;
   private byte difficulty;
   private int cooldown;
   private boolean autoFlag;
   private int delta;
   private int collisionBounces;
   private int bounceCooldown;
   private Actor lastHit;
   private Board trackSpline;
   private Zone[] rowBounds;
   private int[] pointLaterals;
   private int[] pointPositions;
   private short[] intensities;
   private short[] pointSegments;
   private byte[] kinds;
   private boolean[] pointUsed;
   private int steering;
   private int steerTarget;
   private int currentOffset;
   private int lapTotal;
   private int gripLevel;
   private int steerRate;
   private int steerLimitBase;
   private int steerReturn;
   private int steerHoldTime;
   private int wobblePhase;
   private int[] baseAngles;
   private int driftAngle;
   private int buttonMask;
   private int cameraLag;
   /**
    * In loadLevel this holds the four corners of a segment's bounds, each as x, y, z, w.
    */
   private static int[][] scratchCorners = new int[4][4];
   // Number of filled slots in nearbyKarts.
   private int nearbyKartCount;
   private short actionCounter;
   private int lateralOffset = 0;
   private int shakeX = 0;
   private int alarmCount = 0;
   private TextBuffer label;
   private int hitCount;
   private Actor[] nearbyKarts = new Actor[4];
   private int cachedSlotType = -1;
   private long activeMask;
   private int animDelay;
   private int animIndex;
   private int loadStage; // current loading stage
   private int alertLevel;
   private Node[][] nodeGrid;
   private Node gridNodeA;
   private Node pivotNode;
   private Node flameNode;
   private Node exhaustNode;
   private Node brakeNode;
   private Node shadowNode;
   private Node beamNode;
   private boolean exitRequested;
   // -1 is the value restored at each round start. Event 39 sets it to 0.
   private byte introPhase = -1;
   private Icon animator;
   private Icon effectA;
   private Icon effectB;
   private int flashTimer;
   private Node anchorNode;
   private Node bonusSubGroup;
   private Node[] bonusNodes;
   private static final int[] largeFootprint = { -29491, -22937, 29491, 42598 };
   private static final int[] defaultFootprint = { -22937, -16384, 22937, 16384 };
   private Actor activeTarget;
   private boolean lookAtActive;
   private int animState;
   private int lookStageTime;
   private boolean lookSlowMotion;
   private int lookAimLift = 9830;
   private int lookHoldTime;
   private int lookZoomFov = 806092;
   // Screen fade overlay state.
   private int pulseTime;
   private int pulsePhase;
   private boolean lookZoom;
   private boolean frozen;
   private boolean endPending;
   private int blendStart;
   private boolean fastMode;
   private int blendEnd;
   private Node referenceNode;
   private Node endNode;
   private Node arrowNode;
   private AnimTrack actionQueue;
   private int forcedPosition;
   private int forcedSpeed;
   private int shakeTime;
   private int shakeAmplitude;
   private boolean canRestart;
   private boolean steerLimitSounded = false;
   private int lastSteerOffset = 0;
   private boolean dodgeSent;
   // Indexed by the absolute value of getCurve(), so curve values must stay within -3..3 or the
   // lookup at 191 throws.
   private static final int[] angleSteps = { 0, 78643, 110100, 141557 };
   private Node[] cachedNodes;
   private Node[][] laneNodes;
   private boolean[] laneUsed;
   private Node[][] pooledNodes;
   private boolean[] pooledUsed;
   private Node[][] altQuadNodes;
   private boolean[] altQuadHidden;
   private int difficultyLevel;
   private int pickScale;
   private int levelStart;
   private int activeFlags;
   private int bonusA;
   private int bonusB;
   private int bonusC;
   private int bonusD;
   private boolean blockedLeft;
   private boolean blockedRight;
   private int coinTimerA;
   private int coinDistA;
   private int bonusLane;
   private int bonusTimerA;
   private int bonusTimerB;
   private int trafficSpacing;
   private int lowBound;
   private int highBound;
   private int hazardCount;
   private int ratio;
   private int rightTrafficCount;
   private int leftTrafficCount;
   private int inputLockCount;
   private int suspendCount;
   private int holdDepth;
   private Actor pendingBall;
   private int scopeDepth;
   private int extraLives;
   private int bombCount;
   // -1 means no lane has been spawned yet.
   private int lastSpawnIndex = -1;
   // -1 means the release countdown is idle. Reset to -1 at each round start.
   private int countdownTimer = -1;
   private int randomCarDelay;
   private int fallTimer;
   private int indexSecond;
   // Size of the device screen.
   /**
    * Field initializers run after the super constructor returns, so super.engine is already set
    * here.
    */
   private final int sceneWidth = super.engine.getScreenWidth();
   private final int sceneHeight = super.engine.getScreenHeight();
   private int crashTimer;
   private int driftBias;
   private int[] clipRect = new int[4];
   private int cycleMs = 4000;
   private int stateFlags;
   private int remainingTime;
   private boolean actionDone;
   private boolean eventFrame = false;
   private final TextBuffer priorityMessageText = new TextBuffer(32);
   private int priorityMessageTime;
   private final TextBuffer messageText = new TextBuffer(32);
   private int messageTime;
   private int lastIcon;
   private int damageState;
   private int popupTime;
   private int popupPoints;
   private int dragSpeedMode;
   // Gauge bar state.
   private boolean endFlag;
   private int boostTimer;
   private int boostAmount;
   private int gaugeCur;
   private boolean phaseDone;
   private int raceTimer;
   // Time the speed indicator blinks after its tier changes.
   private static int blinkPeriod = 1000;
   private int blinkTimer;
   private int bankIndex;
   private int distanceTotal;
   private TextBuffer cachedText;
   private int lastBoostMode;
   private int boostCountA;
   private int boostCountB;
   private boolean hidden;
   private static final TextBuffer debugLabel = new TextBuffer("XXX");
   private int entryBlinkTime;
   private boolean blinking;

   static
   {
      new TextBuffer(" ");
      new TextBuffer("/");
   }

   private int isModeActive()
   {
      if(1 == super.engine.getTextureMode(super.engine.getTrackId()))
         return 1;

      return 0;
   }

   public final int getPlayerCount()
   {
      return this.mode;
   }

   public final byte getFacingDirection()
   {
      return this.flags;
   }

   public final int getSteerTarget()
   {
      return this.steerTarget;
   }

   /**
    * True only when the given bit is set and the other one is clear; the other bit is 2 for bit 1
    * and 1 for any other bit. Example: mask 1 gives true for bit 1 and false for bit 2, and mask 3
    * gives false for both.
    */
   public final boolean isExclusiveBit(int bit)
   {
      int other = bit == 1 ? 2 : 1;
      if(((this.buttonMask & bit) != 0) && (this.buttonMask & other) == 0)
         return true;

      return false;
   }

   private void addProgress(int amount)
   {
      this.lateralOffset += amount;
      setSteer(this.lateralOffset);
   }

   public final int getProgress()
   {
      return this.lateralOffset;
   }

   private void startSequence(Actor pendingBall)
   {
      setState(pendingBall, 4);
      startTimer(1000);
      this.player.clearState();
      this.player.addFlags(2097152);
      pendingBall.addFlags(32);
      this.pendingBall = pendingBall;
      setSteer(0);
      this.shakeX = 0;
   }

   /**
    * At most four actors are held, and nearbyKartCount counts the filled slots. When all four are taken
    * the actor is dropped without any effect. There is no duplicate check, so adding the same
    * actor twice fills two slots.
    */
   public final void addEntity(Actor actor)
   {
      int added = 0;
      if(this.nearbyKartCount < 4)
         for(int slot = 0; slot < 4; ++slot)
            if(this.nearbyKarts[slot] == null)
            {
               this.nearbyKarts[slot] = actor;
               ++this.nearbyKartCount;
               added = 1;
               break;
            }

      if(added == 0)
         return;

      // Only the first actor added starts the sequence: state 3 when its speed is under 65536 (1.0
      // in 16.16), otherwise state 0.
      if(this.nearbyKartCount == 1)
      {
         if(Math.abs(actor.getSpeed()) < 65536)
            setState(actor, 3);
         else
            setState(actor, 0);

         startTimer(2000);
         showMessage(239, true, false);
      }

      if(this.lateralOffset < 0 || this.nearbyKartCount == 1)
      {
         setSteer(0);
         this.shakeX = 0;
      }

   }

   /**
    * Only the first matching slot is cleared. An actor that is not held leaves the count
    * unchanged, and an actor added twice needs two calls.
    */
   public final void removeEntity(Actor actor)
   {
      for(int slot = 0; slot < 4; ++slot)
         if(this.nearbyKarts[slot] == actor)
         {
            this.nearbyKarts[slot] = null;
            --this.nearbyKartCount;
            return;
         }

   }

   /**
    * Each held actor is detached before its slot is cleared, and then the counters and activeFlags
    * go back to their level-start values.
    */
   private void clearEntities()
   {
      for(int slot = 0; slot < 4; ++slot)
         if(this.nearbyKarts[slot] != null)
         {
            this.nearbyKarts[slot].detach();
            this.nearbyKarts[slot] = null;
         }

      this.nearbyKartCount = 0;
      this.rightTrafficCount = 0;
      this.leftTrafficCount = 0;
      this.activeFlags = this.levelStart;
      showMessage(240, true, false);
   }

   public final int getSlotCount()
   {
      return this.nearbyKartCount;
   }

   /**
    * 6553600 is 100 << 16, so boostAmount starts at 100.0 in 16.16 fixed point.
    */
   public GameScene(Engine engine, Scene scene, ScreenStateMachine stateMachine, InputHandler input)
   {
      super(engine, scene, stateMachine, input);
      new TextBuffer(32);
      this.boostTimer = -1;
      this.boostAmount = 6553600;
      this.mode = engine.getGameMode();
      this.bonus = super.engine.getTrackId();
      this.difficulty = engine.getTotalLaps();
      this.clearColor = engine.getClearColor();
      this.flags = engine.getCourseFlags(engine.getCourseIndex());
      this.gaugeCur = FixedMath.div(65536, 6553600);
      this.trackSpline = new Board();
      // The field has no initializer, so this is always null in the constructor. The pool is
      // always built: 30 actors with indices 0 to 29, and a snapshot array of the same size.
      if(this.actors == null)
      {
         Actor[] pool = new Actor[30];
         for(int index = 0; index < 30; ++index)
         {
            pool[index] = new Actor(this);
            pool[index].setPoolIndex(index);
         }

         this.actors = pool;
         this.actorsByPosition = new Actor[30];
      }

      setSteer(0);
      // These fields are static, so the last scene constructed sets them for every instance.
      // halfViewWidth is half the view width: 240 gives 120.
      viewWidth = this.sceneWidth;
      viewHeight = this.sceneHeight;
      aspectRatio = FixedMath.div(viewWidth, viewHeight);
      halfViewWidth = viewWidth >> 1;
      this.applyClipRect();
   }

   public final void sortByOrder()
   {
      stateMachine.go(36);
   }

   /**
    * The first call picks a value at random and later calls return it while cachedSlotType is not
    * -1. The results 0, 1 and 2 map to 0, 3 and 2, so 1 is never returned.
    */
   private final int resolveSlotType()
   {
      if(this.cachedSlotType != -1)
         return this.cachedSlotType;

      switch(super.engine.randomInt(0, 2))
      {
      case 0:
         this.cachedSlotType = 0;
         break;
      case 1:
         this.cachedSlotType = 3;
         break;
      case 2:
         this.cachedSlotType = 2;
         break;
      default:
         this.cachedSlotType = 0;
      }

      return this.cachedSlotType;
   }

   /**
    * The 100 ms sleep gives the collector time to run between large allocations. An interrupt only
    * shortens the wait.
    */
   private static void collectGarbage()
   {
      System.gc();

      try
      {
         Thread.sleep(100L);
      }
      catch(InterruptedException interrupted)
      {
      }
   }

   /**
    * Motion is updated before the node, so the node shows this frame's position. Dead and parked
    * actors are left untouched.
    */
   private final void updateActiveBalls()
   {
      for(int index = 0; index < this.actors.length; ++index)
      {
         Actor actor;
         if((actor = this.actors[index]).isActive() && !actor.isParked())
         {
            actor.updateMotion();
            actor.updateNode();
         }
      }

   }

   /**
    * This loads resources in steps of at most one per call, and only once animDelay has run out.
    * The delay is then reset to 64 and counts down by elapsed. Only entries whose mask shares a
    * bit with activeMask are preloaded; the others are skipped.
    */
   private boolean advanceAnimation(int elapsed)
   {
      ResourceLoader loader = super.engine.getLoader();
      if(this.animDelay <= 0)
      {
         int loaded = 0;

         // preload one matching resource per call; a failed load is retried on a later call
         // without advancing
         while(loaded <= 0 && this.animIndex < super.engine.resourceCount)
         {
            // resourceTable holds pairs: the id at the even index and the mask at the following
            // odd index.
            int entry = this.animIndex << 1;
            int resourceId = (int)Engine.resourceTable[entry];
            long mask = Engine.resourceTable[entry + 1];
            int retry = 0;
            if((mask & this.activeMask) != 0L)
            {
               if(Draw.preload(loader, resourceId))
                  ++loaded;
               else
               {
                  retry = 1;
                  break;
               }
            }

            if(retry == 0)
               ++this.animIndex;

            // Progress moves from 40 to 50 as animIndex nears resourceCount. For example, 10 of 20
            // gives 40 + 100 / 20 = 45. It reaches exactly 50 only when every entry has been
            // passed.
            loadProgress = 40 + 10 * this.animIndex / super.engine.resourceCount;
         }

         this.animDelay = 64;
      }
      else
      {
         this.animDelay -= elapsed;
      }

      if(loadProgress == 50)
         return true;

      return false;
   }

   private void resetState()
   {
      this.endFlag = false;
      this.boostTimer = -1;
      this.damageState = 0;
      SceneUtil.fill(this.offsets, 0);
      this.shakeTime = 0;
      this.steerTarget = 0;
      this.currentOffset = 0;
      // The angle goes back to the value stored in playerHeading.
      this.angle = this.playerHeading;
      this.yOffset = 0;
      this.buttonMask = 0;
      updateTrack(0);
      this.player.reset();
      // The player is reset before its slot data is copied, so slot 0 receives the reset values.
      Engine.setSlotData(0, this.player.getSlotData());
      this.chassisNode.setRenderingEnable(false);
      this.rightHandle.setRenderingEnable(false);
      // Only group may be null here; every other node and track below must already exist.
      if(this.group != null)
         this.group.setRenderingEnable(false);

      this.frontWheelAnims[1].stop();
      this.frontWheelAnims[0].stop();
      this.frontWheelNodes[1].setRenderingEnable(false);
      this.frontWheelNodes[0].setRenderingEnable(false);
      this.panelAnims[1].stop();
      this.panelAnims[0].stop();
      this.altPanelNodes[1].setRenderingEnable(false);
      this.altPanelNodes[0].setRenderingEnable(false);
      this.bodyNode.setRenderingEnable(false);
      this.bottomNode.setRenderingEnable(false);
      this.cameraNode.setRenderingEnable(false);
      this.activeNode.setRenderingEnable(false);
   }

   /**
    * Stream layout: a byte with the texture count and a short for each texture id; a byte with the
    * segment count; for each segment an int x, an int z, a short rotation, a byte of flags, a
    * short id, a byte mesh count and a short for each mesh id; then a short point count and, for
    * each point, an int x, an int z, a short angle and a short type. The root group is added to
    * the world before it is filled, so a failure partway through leaves a partial level attached.
    */
   private void loadLevel(short levelId)
   {
      try
      {
         ResourceLoader loader = super.engine.getLoader();
         this.trackSpline.clear();
         InputStream stream = loader.openStream(levelId);
         DataInputStream in = new DataInputStream(stream);
         byte textureCount = in.readByte();

         Image2D texture = null;
         for(byte t = 0; t < textureCount; ++t)
         {
            short textureId = ResourceIds.map[in.readShort()];
            if(this.isModeActive() == 1)
            {
               // in the alternative texture mode, the first id of a pair is replaced by the second
               int pair = ICON_PAIRS.length;
               while(--pair >= 0)
               {
                  if(ICON_PAIRS[pair][0] == textureId)
                  {
                     textureId = ICON_PAIRS[pair][1];
                     break;
                  }
               }
            }

            // Each pass replaces texture, so the image loaded last is the one set on every mesh.
            // With a count of 0 the meshes receive null.
            texture = loader.loadImage2D(textureId);
         }

         collectGarbage();
         int[] point = cameraOffset;
         int[][] corners = scratchCorners;
         this.segmentCount = in.readByte();
         this.rootGroup = new Group();
         this.groups = new Group[this.segmentCount];
         this.world.addChild(this.rootGroup);
         collectGarbage();
         boolean reversed = super.engine.getReverseFlag(super.engine.getTrackId()) == 1;
         boolean mirrored = super.engine.getMirrorFlag(super.engine.getTrackId()) == 1;
         this.rowBounds = new Zone[this.segmentCount];
         Transform transform = identityTransform;
         for(int segmentIndex = 0; segmentIndex < this.segmentCount; ++segmentIndex)
         {
            int x = in.readInt();
            int z = in.readInt();
            short rotation = in.readShort();
            byte segmentFlags = in.readByte();
            boolean flipped = (segmentFlags & 1) != 0;
            short segmentId = ResourceIds.map[in.readShort()];
            // The transform is shared across segments, so it must be reset first. The order is
            // translate, optional x mirror, then rotate. The rotation is shifted into 16.16 and
            // negated: 90 becomes -5898240.
            transform.setIdentity();
            Engine.translate(transform, x, 0, z);
            if(flipped)
               Engine.scale(transform, -65536, 65536, 65536);

            Engine.rotate(transform, -(rotation << 16), 0, 65536, 0);
            Group segment = new Group();
            segment.setTransform(transform);
            segment.setRenderingEnable(false);

            byte meshCount = in.readByte();
            while(meshCount-- > 0)
            {
               Node mesh = loader.loadNode(ResourceIds.map[in.readShort()]);
               mesh.setScale(0.1F, 0.1F, 0.1F);
               // Base flags are 2. A flipped segment adds 4 to give 6, and mirroring ORs in 0x10.
               int meshFlags = 2;
               if(flipped)
                  meshFlags = 6;

               if(mirrored)
                  meshFlags |= 0x10;

               Engine.setNodeFlags(mesh, meshFlags);
               Engine.applyTexture(mesh, texture);
               segment.addChild(mesh);
            }

            this.rootGroup.addChild(segment);
            this.groups[segmentIndex] = segment;
            int[][] spawns = super.engine.getSpawnPoints(segmentId);

            for(int spawn = 0; spawn < spawns.length; ++spawn)
            {
               // Only x, y and z are copied. w is set to 1.0 so that the segment's translation
               // applies.
               System.arraycopy(spawns[spawn], 0, point, 0, 3);
               point[3] = 65536;
               Engine.transformPoint(transform, point);
               int heading = spawns[spawn][3];
               if(flipped)
                  heading = -heading;

               // Mirroring negates x after the transform. The heading is negated once for each of
               // flipped, mirrored and reversed, so any two of them cancel.
               if(mirrored)
               {
                  point[0] = -point[0];
                  heading = -heading;
               }

               if(reversed)
                  heading = -heading;

               this.trackSpline.addSpawn(point[0], point[1], point[2], heading, segmentFlags, segmentIndex);
            }

            // the four corners of the segment's bounds, moved into world space
            int[] bounds = super.engine.getSegmentBounds(segmentId);
            corners[0][0] = bounds[0];
            corners[0][1] = 0;
            corners[0][2] = bounds[1];
            corners[0][3] = 65536;
            corners[1][0] = bounds[0];
            corners[1][1] = 0;
            corners[1][2] = bounds[3];
            corners[1][3] = 65536;
            corners[2][0] = bounds[2];
            corners[2][1] = 0;
            corners[2][2] = bounds[1];
            corners[2][3] = 65536;
            corners[3][0] = bounds[2];
            corners[3][1] = 0;
            corners[3][2] = bounds[3];
            corners[3][3] = 65536;
            Engine.transformPoint(transform, corners[0]);
            Engine.transformPoint(transform, corners[1]);
            Engine.transformPoint(transform, corners[2]);
            Engine.transformPoint(transform, corners[3]);
            if(mirrored)
            {
               corners[0][0] = -corners[0][0];
               corners[1][0] = -corners[1][0];
               corners[2][0] = -corners[2][0];
               corners[3][0] = -corners[3][0];
            }

            this.rowBounds[segmentIndex] = new Zone();
            int minX = Math.min(Math.min(corners[0][0], corners[1][0]), Math.min(corners[2][0], corners[3][0]));
            int minZ = Math.min(Math.min(corners[0][2], corners[1][2]), Math.min(corners[2][2], corners[3][2]));
            int maxX = Math.max(Math.max(corners[0][0], corners[1][0]), Math.max(corners[2][0], corners[3][0]));
            int maxZ = Math.max(Math.max(corners[0][2], corners[1][2]), Math.max(corners[2][2], corners[3][2]));
            Zone zone = this.rowBounds[segmentIndex];
            zone.minX = minX;
            zone.minZ = minZ;
            zone.maxX = maxX;
            zone.maxZ = maxZ;
         }

         collectGarbage();
         // This must run after every segment's spawns have been added.
         this.trackSpline.build((this.flags & 2) == 0, reversed);
         short pointCount = in.readShort();
         int[] projected = cameraOffset;
         int[] xs = new int[pointCount];
         int[] ys = new int[pointCount];
         byte[] types = new byte[pointCount];
         short[] angles = new short[pointCount];
         short[] zones = new short[pointCount];
         boolean[] used = new boolean[pointCount];

         for(int index = 0; index < pointCount; ++index)
         {
            int px = in.readInt();
            int pz = in.readInt();
            angles[index] = in.readShort();
            types[index] = (byte)ResourceIds.map[in.readShort()];
            // Mirroring swaps types 11 and 12 and types 13 and 14. Reversing swaps 13 and 14
            // again, so with both set a 13 stays a 13.
            if(mirrored)
            {
               px = -px;
               if(types[index] == 11)
               {
                  types[index] = 12;
               }
               else if(types[index] == 12)
               {
                  types[index] = 11;
               }

               if(types[index] == 13)
               {
                  types[index] = 14;
               }
               else if(types[index] == 14)
               {
                  types[index] = 13;
               }
            }

            if(reversed)
            {
               // Java's % keeps the sign: 270 becomes 90, but -300 becomes -120.
               if(types[index] == 11 || types[index] == 12)
                  angles[index] = (short)((angles[index] + 180) % 360);

               if(types[index] == 13)
               {
                  types[index] = 14;
               }
               else if(types[index] == 14)
               {
                  types[index] = 13;
               }
            }

            byte zone;
            // Points that fall outside every zone keep their default x, y and zone of 0 and a used
            // flag of false.
            if((zone = findZoneAt(px, pz, -1)) != -1)
            {
               zones[index] = (short)zone;
               this.trackSpline.locate(projected, px, pz, zone, reversed);
               if(mirrored && (types[index] == 11 || types[index] == 12))
                  projected[0] = -projected[0];

               xs[index] = projected[0];
               ys[index] = projected[1];
               used[index] = false;
            }
         }
         in.close();

         this.pointLaterals = xs;
         this.pointPositions = ys;
         this.intensities = angles;
         this.pointSegments = zones;
         this.kinds = types;
         this.pointUsed = used;
         int start = 0;
         int end = this.trackSpline.getLength();
         // With flag bit 2 set, the range runs from the first type-18 point to the first type-19
         // point, and difficulty is forced to 1.
         if((this.flags & 2) != 0)
         {
            int first = Engine.findFirst(18, this.kinds);
            start = this.pointPositions[first];
            int last = Engine.findFirst(19, this.kinds);
            end = this.pointPositions[last];
            this.difficulty = 1;
         }

         this.startPosition = start;
         this.endPosition = end;
         int checkpointCount;
         // In mode 3 the indices of the type-21 points are stored in order, each search starting
         // just after the previous hit.
         if(this.mode == 3 && (checkpointCount = Engine.countOf(21, this.kinds)) > 0)
         {
            this.checkpointPoints = new int[checkpointCount];
            int found = -1;

            for(int index = 0; index < checkpointCount; ++index)
            {
               found = Engine.findNext(21, this.kinds, found + 1);
               this.checkpointPoints[index] = found;
            }

            this.checkpointSpeeds = new int[checkpointCount];
            this.recordedSpeeds = new int[checkpointCount];
         }

         Engine.setNodeFlags(this.rootGroup, 8);
         this.hazardCount = 0;

         for(int index = 0; index < this.kinds.length; ++index)
            if(this.kinds[index] == 4 || this.kinds[index] == 5)
               ++this.hazardCount;

         this.hazardCount += super.engine.getExtraHazards();
         this.hazardCount += super.engine.getMovingHazards();
         this.hazardCount += super.engine.getStaticHazards();
         this.hazardCount += super.engine.getBonusHazards();
         int[] startPoint = { 0, 0, 0 };
         int[] endPoint = { 0, 0, 0 };
         // The car faces along whichever axis has the larger change. A tie goes to the z axis, and
         // a non-negative dz gives 0. Example: dx -5 and dz 2 give -90.
         this.trackSpline.getPoint(0, startPoint);
         this.trackSpline.getPoint(1, endPoint);
         int dx = endPoint[0] - startPoint[0];
         int dz = endPoint[2] - startPoint[2];
         // face the car along the dominant axis from the first point to the second
         int heading = 0;
         if(Math.abs(dx) > Math.abs(dz))
         {
            if(dx < 0)
               heading = -90;
            else
               heading = 90;
         }
         else if(dz < 0)
         {
            heading = 180;
         }

         this.carTransform = new Transform();
         this.carTransform.postRotate(heading, 0.0F, 1.0F, 0.0F);
      }
      catch(Throwable thrown)
      {
         throw rethrow(thrown);
      }
   }

    /**
     * Loads textures into four slots, so a texture shared by several skins is loaded once. Then
     * loads the shared scene models and one body/wheel/extra model triple per car, each textured
     * with its matched image.
     */
    private final void loadLevelAssets() {
        ResourceLoader loader = engine.getLoader();

        // Allocate texture slots
        int[] ids = new int[4];
        textureIds = ids;
        Image2D[] images = new Image2D[4];
        spriteImages = images;

        int selected = engine.getSelectedCar();

        // --- Texture of the selected car and the shared texture ---
        short skinId = engine.getSkinTextureId(selected, engine.isSpecialMode());
        Image2D skinImage = loader.loadImage2D(skinId);
        Image2D shadowImage = loader.loadImage2D(67);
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
            for (j = 0; j < textureIds.length && textureIds[j] != resId; j++) {}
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
                    spriteImages[k] = loader.loadImage2D(resId);
                    textureIds[k] = resId;
                }
            }
        }

        this.shadowNode = loader.loadNode(1293);
        Engine.applyTexture(this.shadowNode, shadowImage);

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
            short carSkinId = engine.getSkinTextureId(i, engine.isSpecialMode() && i == selected);
            Image2D carSkin = null;
            // Resource 67 is the shared texture already held in shadowImage, so it is used
            // directly instead of being searched for in the slots.
            if (carSkinId != 67) {
                for (int j = 0; j < textureIds.length; j++) {
                    if (textureIds[j] == carSkinId) {
                        carSkin = spriteImages[j];
                        break;
                    }
                }
            } else {
                carSkin = shadowImage;
            }

            if (carSkin != null) {
                Node carBody = loader.loadNode(engine.getBodyNodeId(i));
                Engine.applyTexture(carBody, carSkin);

                Node carWheel = loader.loadNode(engine.getWheelNodeId(i));
                Engine.applyTexture(carWheel, carSkin);

                Node carExtra = loader.loadNode(engine.getExtraNodeId(i));
                Engine.applyTexture(carExtra, carSkin);

                Node[] row = this.nodeGrid[i];
                row[0] = carBody;
                row[1] = carWheel;
                row[2] = carExtra;
            }
        }
    }

    /**
     * Acts at most once until exitRequested is cleared again, which happens in updateTick when
     * actionDone is handled. In states outside the list only the interrupt flag is set, so later
     * calls repeat that.
     */
    public final void flushCommand() {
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
                stateMachine.push(51);
                break;
            default:
                break;
        }
    }

    /**
     * Only state 48 reacts to fire. cachedSlotType starts at -1 and is passed through unchanged.
     */
    public final void commitPendingSlot() {
        switch (stateMachine.state) {
            case 48:
                super.engine.playMusic(cachedSlotType);
                break;
            default:
                break;
        }
    }

    /**
     * Tear-down counterpart of the loading stages. The releases must name the same resources that
     * loading stage 11 acquires, or a resource stays held or is released without being acquired.
     */
    public final void releaseScreen() {
        Engine.getAudio().stopAll();

        engine.getLoader().resetGroup(5);

        Engine.unloadResources(-4L, 0);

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
    public final void updateTick(int dt) {
        // Runs first, so every state check below sees this frame's transitions.
        this.stateMachine.update(dt);

        // Blink/highlight effect: auto-reset after timer expires
        if (entryBlinkTime > 0) {
            entryBlinkTime -= dt;
            // Dismisses only once: blinking is cleared together with the finish, and the
            // countdown stops once it is no longer positive.
            if (entryBlinkTime <= 0 && blinking) {
                stateMachine.finish();
                blinking = false;
            }
        }

        if (stateMachine.state == 41 || stateMachine.state == 49) {
            // Key 4 is checked first, so it wins when both keys are down. Mode 4 is the only mode
            // that leads to 44 instead of 43.
            if (engine.isKeyPressed(4)) {
                stateMachine.go(42);
            } else if (engine.isKeyPressed(5)) {
                stateMachine.go(mode == 4 ? 44 : 43);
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
                    super.engine.playMusic(resolveSlotType());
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
                // Staged loading: one step per frame until loadProgress reaches 100
                if (loadProgress < 100 && !stateMachine.isBusy()) {
                    ResourceLoader loader = engine.getLoader();
                    AnimTrackFactory itemFactory = engine.getAnimFactory();

                    collectGarbage();

                    switch (loadStage) {
                        case 0:
                            label = engine.createLabel();
                            loadProgress = 3;
                            loadStage++;
                            break;
                        // Camera and world
                        case 1: {
                            camera = new Camera();
                            // World nodes are built here, before the player is added in stage 2
                            // and before the models load in later stages.
                            SceneUtil.setPerspective(camera, 4587520, aspectRatio, 6553, 4915200);
                            cameraTransform = new Transform();
                            projectionTransform = new Transform();
                            world = new World();
                            world.addChild(camera);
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
                            actionQueue = itemFactory.create();
                            actionQueue.target = referenceNode;
                            endNode = (Node) referenceNode.find(10);
                            arrowNode = (Node) referenceNode.find(11);
                            loadProgress = 10;
                            loadStage++;
                            break;
                        }
                        case 2: {
                            try {
                                // If the player actor fails to load, the exception is swallowed
                                // and loading continues without that entity.
                                addEntity(engine.loadPlayerActor());
                            } catch (IOException _e) {
                            }

                            activeMask = 4L;
                            engine.startSession();

                            loadProgress = 35;
                            loadStage++;
                            break;
                        }
                        case 3:
                            loader.resetGroup(4);
                            loader.resetGroup(3);
                            loadLevel((short) engine.getTrackId());

                            collectGarbage();
                            loadProgress = 40;
                            loadStage++;
                            break;

                        case 4:
                            // This stage repeats over several frames until advanceAnimation reports
                            // completion. loadProgress stays at 40 meanwhile.
                            if (advanceAnimation(dt)) {
                                animDelay = Integer.MAX_VALUE;
                                loadStage++;
                            }
                            break;
                        // Stage 5 falls through into stage 6, so both run in one frame and loadStage
                        // rises by two, from 5 to 7.
                        case 5:
                            engine.prepareLoad(4);
                            loadProgress = 60;
                            loadStage++;
                            // falls through
                        case 6:
                            alertLevel = 1;
                            loadLevelAssets();
                            loadProgress = 75;
                            loadStage++;
                            break;
                        case 7: {
                            Node zeroShot = loader.loadNode(1292);
                            Engine.applyTexture(zeroShot, backgroundImage);

                            brakeAnim = itemFactory.create();
                            // These models are created hidden. Something outside loading must
                            // enable rendering before they appear.
                            zeroShot.setRenderingEnable(false);
                            bodyNode = zeroShot;

                            Node fxNode = loader.loadNode(1287);
                            Engine.applyTexture(fxNode, backgroundImage);
                            fxNode.setRenderingEnable(false);
                            bottomNode = fxNode;

                            zeroShot.setScale(0.1f, 0.1f, 0.1f);
                            fxNode.setScale(0.1f, 0.1f, 0.1f);

                            Node ufoZero = loader.loadNode(1294);
                            Engine.applyTexture(ufoZero, backgroundImage);
                            cameraController = itemFactory.create();
                            cameraController.target = ufoZero;
                            ufoZero.setRenderingEnable(false);
                            cameraNode = ufoZero;

                            Node ufoJumbotron = loader.loadNode(1295);
                            Engine.applyTexture(ufoJumbotron, backgroundImage);
                            cameraControllerB = itemFactory.create();
                            cameraControllerB.target = ufoJumbotron;
                            ufoJumbotron.setRenderingEnable(false);
                            activeNode = ufoJumbotron;

                            ufoZero.setScale(0.1f, 0.1f, 0.1f);
                            ufoJumbotron.setScale(0.1f, 0.1f, 0.1f);

                            // Five copies of the same model, each with its own track
                            Object3D model = loader.loadNode(1286);
                            sparkNodes = new Node[5];
                            sparkAnims = new AnimTrack[5];
                            for (int ti = 0; ti < 5; ti++) {
                                Node copy = (Node) model.duplicate();
                                Engine.applyTexture(copy, backgroundImage);
                                AnimTrack track = itemFactory.create();
                                track.target = copy;
                                sparkAnims[ti] = track;
                                sparkNodes[ti] = copy;
                            }

                            bodyNode.setScale(0.1f, 0.1f, 0.1f);
                            bottomNode.setScale(0.1f, 0.1f, 0.1f);

                            for (int li = 0; li < sparkNodes.length; li++) {
                                sparkNodes[li].setScale(0.01f, 0.01f, 0.01f);
                            }

                            loadProgress = 80;
                            loadStage++;
                            break;
                        }
                        // Wheel nodes of the selected car
                        case 8: {
                            int selected = engine.getSelectedCar();
                            int xDelta = engine.getWheelOffsetX(selected);
                            // This is the mirrored X offset. Wheel group 0 sits
                            // at +offset and group 1 at -offset on X, for example 3 and -3, both
                            // at the same Y and Z.
                            int mirroredX = -engine.getWheelOffsetX(selected);
                            int zOffsetWheel = engine.getWheelOffsetZ(selected);

                            for (int i = 0; i < 2; i++) {
                                int xOffset = (i == 0) ? xDelta : mirroredX;

                                Node innerWheel = loader.loadNode(1296);
                                Engine.applyTexture(innerWheel, backgroundImage);

                                Node innerSpoiler = loader.loadNode(1297);
                                Engine.applyTexture(innerSpoiler, backgroundImage);
                                frontWheelNodes[i] = innerWheel;
                                innerWheel.setRenderingEnable(false);
                                altPanelNodes[i] = innerSpoiler;
                                innerSpoiler.setRenderingEnable(false);

                                frontWheelAnims[i] = itemFactory.create();
                                frontWheelAnims[i].target = innerWheel;

                                panelAnims[i] = itemFactory.create();
                                panelAnims[i].target = innerSpoiler;

                                Engine.setNodeFlags(innerWheel, 8);
                                Engine.setNodeFlags(innerSpoiler, 8);

                                innerWheel.setScale(0.1f, 0.1f, 0.1f);
                                innerSpoiler.setScale(0.1f, 0.1f, 0.1f);

                                // The Y offset is applied negated. Together with the mirrored X,
                                // this places the two groups symmetrically.
                                int yOffsetWheel = -engine.getWheelOffsetY(selected);
                                Group wheelGroup = new Group();
                                wheelGroup.addChild(innerWheel);
                                wheelGroup.addChild(innerSpoiler);

                                Engine.translateNode(wheelGroup, xOffset, yOffsetWheel, zOffsetWheel);
                                wheelGroups[i] = wheelGroup;
                            }

                            loadProgress = 85;
                            loadStage++;
                            break;
                        }
                        case 9: {
                            Node sky = loader.loadNode(engine.getSkyNodeId());
                            Engine.applyTexture(sky, loader.loadImage2D(engine.getSkyTextureId(isModeActive())));
                            Engine.setOffset(sky, 45875);
                            sky.setScale(0.2f, 0.2f, 0.2f);
                            Engine.setNodeFlags(sky, 1);
                            world.addChild(sky);
                            skyNode = sky;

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

                            bonusGroup.setRenderingEnable(false);
                            anchorNode = bonusGroup;
                            bonusGroup.setScale(0.0035f, 0.0035f, 0.0035f);
                            bonusGroup.setTransform(carTransform);
                            world.addChild(bonusGroup);
                            Engine.setNodeFlags(bonusGroup, 8);

                            loadProgress = 88;
                            loadStage++;
                            break;
                        }
                        case 10:
                            initPools();

                            animator = new Icon();
                            effectA = new Icon();
                            effectB = new Icon();

                            buildMap();

                            loadProgress = 90;
                            loadStage++;
                            break;

                        case 11:
                            // Must stay in step with the releases in releaseScreen, which name the
                            // same six resources.
                            Engine.acquireResource(resolveSlotType());
                            Engine.acquireResource(7);
                            Engine.acquireResource(8);
                            Engine.acquireResource(9);
                            Engine.acquireResource(10);
                            Engine.acquireResource(11);
                            loadProgress = 93;
                            loadStage++;
                            break;

                        case 12:
                            loadProgress = 99;
                            loadStage++;
                            break;
                        case 13:
                            // loadStage is not advanced, so this is the last stage. Once loadProgress is
                            // 100 the enclosing check stops any further stage from running.
                            loadProgress = 100;
                            handleHoldEvent();
                            break;
                        default:
                            // Any stage index outside 0–13 restarts loading from stage 0.
                            loadStage = 0;
                            loadProgress = 0;
                            break;
                    }
                    new StringBuffer().append("updateLoadingState: (").append(loadStage).append(")");
                }
                // Runs every frame in state 36, including after loading has finished.
                input.update(dt);
                break;
            }

            case 37:
                stateMachine.go(38);
                break;

            case 38:
                updateSprites(dt);
                if (frozen) {
                    updateState(dt);
                }
                if (fastMode) {
                    updatePhysics(dt, false);
                }
                updateCamera(dt);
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
                        if (player.getSpeed() >= 409600) {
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
                        if (player.isGrounded() && player.getSpeed() < 245760) {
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
                        if (phaseDone && raceTimer < 0) {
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
                        if (inputLockCount == 0) {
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
                        if (phaseDone && raceTimer < 0) {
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
                        if (phaseDone && raceTimer < 0) {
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
                        // Advances as soon as brakeTime is no longer positive, or when boostEnergy
                        // equals 6553600.
                        if (brakeTime > 0 && boostEnergy != 6553600) {
                            break;
                        }
                        setState(14);
                        break;
                    }
                    case 14: {
                        // Phase 14 reads currentTarget, and phases 26–31 read focus. These must be
                        // non-null before the sequence reaches those phases.
                        if (currentTarget.getSpeed() < 589824) {
                            setState(15);
                        }
                        break;
                    }
                    case 15: {
                        if (nearbyKartCount > 0) {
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
                        if (Math.abs(cursorX - this.player.getPosition()) <= 327680) {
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
                        if (Math.abs(focus.getSpeed()) < 524288) {
                            setState(28);
                        }
                        break;
                    }
                    case 28: {
                        if (Math.abs(focus.getSpeed()) < 87381) {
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
                        if (focus.getSpeed() >= 131072) {
                            setState(32);
                        }
                        break;
                    }
                    case 32: {
                        if (phaseDone && raceTimer < 0) {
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
                        if (phaseDone && raceTimer < 0) {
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
                        if (phaseDone && raceTimer < 0) {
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
                updateCamera(dt);
                updateActiveBalls();
                if (super.engine.isBonusActive(bonus)) {
                    if (super.engine.isSpecialMode()) {
                        this.player.getAnimator().update(dt);
                    }
                    // Only one physics actor is ticked: activePhysics when set, otherwise
                    // fallbackPhysics. If both are null, nothing is ticked.
                    Actor physicsTarget = (activePhysics != null) ? activePhysics : fallbackPhysics;
                    if (physicsTarget != null) {
                        physicsTarget.advance(dt);
                    }
                }
                break;

            case 50:
                engine.endSession();
                // endSession runs before the jump, inside the frame that is in state 50.
                stateMachine.jump(0, 6);
                break;

            default:
                break;
        }

        // Runs every frame, whatever the state and whether or not an event was consumed.
        updateStateFlags(dt);

        // On a frame that consumes a state event, all timers below stay frozen and eventFrame is
        // set. The next normal frame clears it.
        if (!consumeStateEvent()) {
            if (eventFrame) {
                eventFrame = false;
            }

            elapsedTime += dt;
            frameCount += dt;

            // Stops at its first negative value and is never clamped. By contrast, messageTime and
            // priorityMessageTime below are clamped to 0.
            if (blinkTimer >= 0) {
                blinkTimer -= dt;
            }

            if (messageTime > 0) {
                messageTime -= dt;
                if (messageTime < 0) {
                    messageTime = 0;
                }
            }

            if (priorityMessageTime > 0) {
                priorityMessageTime -= dt;
                if (priorityMessageTime < 0) {
                    priorityMessageTime = 0;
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
        if (!eventFrame) {
            eventFrame = true;
        }
    }

    private void setSteer(int val) {
        // Steer is clamped to [-100.0, 100.0] in 16.16, and each input restarts the 3000 ms key
        // counter.
        lateralOffset = Math.min(val, 6553600);
        lateralOffset = Math.max(lateralOffset, -6553600);
        shakeX = 3000;
    }

    private void updateFrame(int dt) {
        int fullDt = dt;
        // Spawning, timers and physics run at a quarter of the frame time during a bonus slowdown
        // or a fade-out, but never below 1 ms, so countdowns still move (dt 3 gives 0, raised to
        // 1). The && binds first: a fade-out slows time even outside bonus mode. The side
        // animations, intro, fade and updateCamera() keep using fullDt.
        if (lookAtActive && lookSlowMotion || endFlag) {
            dt = Math.max(dt >> 2, 1);
        }
        if (effectA.isPlaying()) {
            effectA.update(fullDt);
        }
        if (effectB.isPlaying()) {
            effectB.update(fullDt);
        }
        if (sparkCooldown > 0) {
            sparkCooldown -= dt;
        }
        boolean visible = player.isVisible();
        chassisNode.setRenderingEnable(visible);
        rightHandle.setRenderingEnable(visible);
        // Intro phases: 0 slides in over 1250 ms, 1 plays animator, 2 slides back as flashTimer
        // counts down, and -1 means no intro. They use fullDt, so the intro is never slowed.
        if (introPhase != -1) {
            // Intro panel: slides in, plays its animation, then slides out.
            intro: {
                switch (introPhase) {
                    case 0:
                        flashTimer += fullDt;
                        if (flashTimer > 1250) {
                            flashTimer = 1250;
                            introPhase = 1;
                        }
                        break;
                    case 1:
                        if (animator.isPlaying()) {
                            animator.update(fullDt);
                            break;
                        }
                        introPhase = 2;
                        // When the intro animation ends, the machine enters state 41, one of the
                        // two states in which the race logic below runs.
                        stateMachine.go(41);
                        break;
                    case 2:
                        flashTimer -= fullDt;
                        if (flashTimer < 0) {
                            flashTimer = 0;
                            anchorNode.setRenderingEnable(false);
                            introPhase = -1;
                            // Leaving the block skips the layout below, so the hidden root is not
                            // re-enabled.
                            break intro;
                        }
                        break;
                    default:
                        break;
                }
                // progress goes 0 to 1.0 as flashTimer goes 0 to 1250. height moves from 2808685 at
                // 0 to 748982 at 1.0. In phase 0 offsetX goes from -100.0 to 0.
                int progress = FixedMath.fraction(0, 1250, flashTimer);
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
                        visibleFrame = animator.frame;
                        break;
                    case 2:
                        visibleFrame = 2;
                        break;
                    default:
                        break;
                }
                for (int k = 0; k < 3; k++) {
                    bonusNodes[k].setRenderingEnable(k == visibleFrame);
                }
                SceneUtil.setTranslation(bonusSubGroup, 0, height, 3744914);
                Engine.translateNode(bonusSubGroup, offsetX, 65536, 0);
                anchorNode.setRenderingEnable(true);
            }
            // During phases 0 and 1 only sprites advance and the rest of the frame is skipped.
            // Phase 2, and the frame in which the intro ends, go on to the race logic.
            if (introPhase != 2) {
                updateSprites(dt);
                return;
            }
        }
        if (crashTimer > 0) {
            crashTimer -= dt;
        }
        // delta counts signed time in one direction: up while the direction is 0, down
        // otherwise. It is reset to zero whenever the direction flips.
        if (player.getDirection() == 0) {
            if (delta < 0) {
                delta = 0;
            }
            delta += dt;
        } else {
            if (delta > 0) {
                delta = 0;
            }
            delta -= dt;
        }
        // Spawning, physics, fading and stun recovery run only in machine states 41 and 49.
        if (stateMachine.state != 41 && stateMachine.state != 49) {
            return;
        }
        if (mode == 6) {
            if (countdownTimer == 1) {
                if (randomCarDelay > 0) {
                    randomCarDelay -= dt;
                } else {
                    int position = player.getPosition();
                    // The random car goes 10.0 to 40.0 ahead, wrapped onto the player's track.
                    spawnRandomCar(player.getTrack().wrap(position + engine.randomInt(655360, 2621440)));
                }
            }
        }
        if (mode != 7) {
            // Traffic spawning ahead of the player.
            int freeTraffic = 0;
            for (int k = 0; k < altQuadNodes.length; k++) {
                freeTraffic += altQuadHidden[k] ? 0 : 1;
            }
            if (freeTraffic > 0) {
                // dt << 6 turns milliseconds into 16.16 seconds with 1024 in place of 1000. If
                // FixedMath.mul is a 16.16 product, travelled is speed * dt / 1024; speed 409600
                // (6.25) over 16 ms gives 6400 (about 0.1).
                int scaledDt = dt << 6;
                int position = player.getPosition();
                int speed;
                int travelled = FixedMath.mul(speed = player.getSpeed(), scaledDt);
                Board playerTrack;
                // Spawn point is 19.0 ahead of the player. Cell flag 2 and blockedLeft both stop
                // spawning there.
                int ahead = (playerTrack = player.getTrack()).wrap(position + 1245184);
                int aheadFlags = playerTrack.getFlags(playerTrack.getCellIndex(ahead));
                boolean canSpawn = !blockedLeft && (aheadFlags & 2) == 0;
                trafficSpacing -= travelled;
                // Traffic appears only above speed 409600 (6.25) and when the engine allows
                // spawning.
                if (canSpawn && speed > 409600 && !engine.isSpawningBlocked()) {
                    int trafficCount = leftTrafficCount + rightTrafficCount;
                    int trafficLimit = engine.getLeftTrafficLimit() + engine.getRightTrafficLimit();
                    // leftShare is the left cars' fraction of all traffic in 16.16; 1 left out of
                    // 4 gives 16384 (0.25). With no traffic it is 0, which avoids the division by
                    // zero and lets the left side spawn first.
                    int leftShare = trafficCount > 0 ? (leftTrafficCount << 16) / trafficCount : 0;
                    boolean spawned = false;
                    if (trafficSpacing <= 0) {
                        if (trafficCount < trafficLimit && (short) nearbyKartCount > 0) {
                            if (engine.randomPercent() < 60) {
                                int steer = lateralOffset;
                                // Steer is compared with a random value in [-100.0, 100.0], so the
                                // chance of a mirrored car grows with steer; full right steer
                                // always mirrors.
                                boolean mirrored = engine.randomInt(-6553600, 6553600) < steer;
                                int type = 23;
                                // From level 7, steer above 25.0 can pick type 24, with chance
                                // (steer - 25) / 75. At full steer that is always 24.
                                if (engine.getLevel() >= 7 && steer > 1638400) {
                                    type = engine.randomInt(1638400, 6553600) < steer ? 24 : 23;
                                }
                                spawnObstaclePair(ahead, type, mirrored);
                                spawned = true;
                            } else if (rightTrafficCount < engine.getRightTrafficLimit()) {
                                spawnBarrier(ahead);
                                spawned = true;
                            } else if (leftTrafficCount < engine.getLeftTrafficLimit()) {
                                spawnPowerup(ahead);
                                spawned = true;
                            }
                        } else if (leftTrafficCount < engine.getLeftTrafficLimit() && leftShare <= 65536 - ratio) {
                            if (bonusB < 2000 || bonusD < 393216) {
                                spawnPowerup(ahead);
                                spawned = true;
                            }
                        } else if (rightTrafficCount < engine.getRightTrafficLimit()) {
                            spawnBarrier(ahead);
                            spawned = true;
                        }
                        if (spawned) {
                            // A spawn also restarts the right-scenery timers, so a car and
                            // right-side scenery are not placed close together. sortByPosition
                            // keeps the actor order valid after the insert.
                            bonusB = scaledPick(4000, 15000);
                            bonusD = stepPick(786432, 5324800);
                            trafficSpacing = pick(lowBound, highBound);
                            sortByPosition();
                        }
                    }
                }
            }
            // Roadside scenery and track effects.
            int freeScenery = 0;
            for (int k = 0; k < pooledNodes.length; k++) {
                freeScenery += pooledUsed[k] ? 0 : 1;
            }
            if (freeScenery > 0) {
                int scaledDt = dt << 6;
                boolean noScenery = (activeFlags & 1) != 0;
                boolean noEffects = (activeFlags & 2) != 0;
                int position = player.getPosition();
                int speed;
                int travelled = FixedMath.mul(speed = player.getSpeed(), scaledDt);
                Board playerTrack;
                int ahead = (playerTrack = player.getTrack()).wrap(position + 1245184);
                int behind = playerTrack.wrap(position - 458752);
                int near = playerTrack.wrap(position + 655360);
                int aheadFlags = playerTrack.getFlags(playerTrack.getCellIndex(ahead));
                boolean aheadFree = !blockedLeft && (aheadFlags & 2) == 0;
                int behindFlags = playerTrack.getFlags(playerTrack.getCellIndex(behind));
                boolean behindFree = !blockedRight && (behindFlags & 2) == 0;
                int nearFlags = playerTrack.getFlags(playerTrack.getCellIndex(near));
                // A flagged cell 10.0 ahead marks its segment for effects once scopeDepth has run
                // out. The two effect timers count only while that cell stays flagged.
                boolean nearMarked = scopeDepth <= 0 && (nearFlags & 2) != 0;
                if (!noScenery && aheadFree) {
                    // Below 2.5 a side's spacing counts in time, otherwise in distance. Either one
                    // reaching zero places scenery.
                    if (speed < 163840) {
                        bonusA -= dt;
                    } else {
                        bonusC -= travelled;
                    }
                    if (bonusA <= 0 || bonusC <= 0) {
                        // Left scenery sits at a lateral offset between -1.1 and -0.3. The right
                        // side mirrors it at 0.3 to 1.1.
                        acquireActor(7, -1, ahead, -72089 + engine.randomInt(0, 52428));
                        bonusA = scaledPick(4000, 15000);
                        bonusC = stepPick(786432, 5324800);
                    }
                    if (speed > 409600) {
                        if (speed < 163840) {
                            bonusB -= dt;
                        } else {
                            bonusD -= travelled;
                        }
                        if (bonusB <= 0 || bonusD <= 0) {
                            acquireActor(6, -1, ahead, 72089 - engine.randomInt(0, 52428));
                            bonusB = scaledPick(4000, 15000);
                            bonusD = stepPick(786432, 5324800);
                        }
                    }
                    sortByPosition();
                }
                // Scenery is placed 7.0 behind the player only while slower than 6.25 and when the
                // rear cell is free.
                if (!noScenery && behindFree && speed < 409600) {
                    if (speed < 163840) {
                        coinTimerA -= dt;
                    } else {
                        coinDistA -= travelled;
                    }
                    if (coinTimerA <= 0 || coinDistA <= 0) {
                        acquireActor(6, -1, behind, 72089 - engine.randomInt(0, 52428));
                        coinTimerA = scaledPick(4000, 15000);
                        coinDistA = stepPick(786432, 5324800);
                    }
                }
                if (nearMarked) {
                    int cell = trackSpline.getCellIndex(near);
                    bonusLane = trackSpline.toGroupIndex(cell);
                    bonusTimerA -= dt;
                    bonusTimerB -= dt;
                }
                // The marked segment is dropped once the player reaches it.
                if (player.getSegment() == bonusLane) {
                    bonusLane = -1;
                }
                if (!noEffects && bonusLane >= 0) {
                    int segmentStart = trackSpline.getSegmentStart(bonusLane);
                    if (bonusTimerA <= 0) {
                        Actor effect;
                        // Effects go 5.5 and 7.0 past the segment start on opposite sides, each
                        // about every 0.7 to 1.5 s. acquireActor can return null here when no slot
                        // is free.
                        if ((effect = acquireActor(10, -1, segmentStart + 360448, -203161)) != null) {
                            effect.setDirection(3);
                        }
                        bonusTimerA = scaledPick(700, 1500);
                    }
                    if (bonusTimerB <= 0) {
                        Actor effect;
                        if ((effect = acquireActor(10, -1, segmentStart + 458752, 137625)) != null) {
                            effect.setDirection(2);
                        }
                        bonusTimerB = scaledPick(700, 1500);
                    }
                }
            }
        }
        updatePhysics(dt, true);
        if (endFlag) {
            // With 16.16 multiplication this takes 1835 per millisecond off the level, so a full
            // 6553600 (100.0) fades to zero in about 3.6 s. reset ends the zoom once the level is
            // clamped to zero.
            boostAmount -= FixedMath.mul(1835, fullDt << 16);
            if (boostAmount <= 0) {
                boostAmount = 0;
                reset();
            }
        } else if (boostTimer >= 0) {
            boostTimer += fullDt;
            if (boostTimer >= 1000) {
                boostTimer = -1;
            }
        } else {
            boostAmount += FixedMath.mul(3276, fullDt << 16);
            if (boostAmount >= 6553600) {
                boostAmount = 6553600;
            }
        }
        if (frozen) {
            updateState(dt);
        }
        updateCamera(fullDt);
        updateActiveBalls();
        if (bounceCooldown > 0) {
            bounceCooldown -= dt;
            // Stun recovery fires only when the timer goes below zero. It clears the stunner and
            // sets collisionBounces to 1.
            if (bounceCooldown < 0) {
                lastHit = null;
                bounceCooldown = 0;
                collisionBounces = 1;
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
                actor.getAnimator().update(dt);
            }
        }
    }

    public final int getStage() {
        return effectController.stage;
    }

    /**
     * Returns a fresh copy of the footprint used for actors without model bounds. Types 23 and 24
     * get the larger one. Index 0 and 2 are the x edges, 1 and 3 the z edges.
     */
    private static int[] getFootprint(int type) {
        int[] footprint = new int[4];
        switch (type) {
            case 23:
            case 24:
                footprint[0] = largeFootprint[0];
                footprint[1] = largeFootprint[1];
                footprint[2] = largeFootprint[2];
                footprint[3] = largeFootprint[3];
                break;
            default:
                footprint[0] = defaultFootprint[0];
                footprint[1] = defaultFootprint[1];
                footprint[2] = defaultFootprint[2];
                footprint[3] = defaultFootprint[3];
                break;
        }
        return footprint;
    }

    private void buildShadow(Actor actor, Quad quad) {
        // The shadow is built in two passes. First the footprint is scaled and turned by the roll,
        // then squared back into an axis-aligned box, so the quad stays a rectangle. Only then is
        // it placed at the actor and turned by its heading.
        int heading = FixedMath.atan2(actor.getDirX(), actor.getDirZ());
        int[] bounds;
        if (actor.hasFlag(1)) {
            bounds = engine.getModelBounds(actor.getModelIndex());
        } else {
            bounds = getFootprint(actor.getType());
        }
        int[][] corners;
        (corners = scratchCorners)[0][0] = bounds[0];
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
        // The player uses steerTarget in place of its own roll. Actors with flag 16 have their
        // steer angle taken off the roll.
        if (actor == player) {
            roll = steerTarget + actor.getRollOffset();
        } else {
            roll = actor.getRoll() + actor.getRollOffset();
            if (actor.hasFlag(16)) {
                roll -= FixedMath.wrapAngle(actor.getSteerAngle());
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
        (transform = identityTransform).setIdentity();
        Engine.scale(transform, scaleX, 65536, 65536);
        Engine.rotate(transform, FixedMath.toDegrees(roll), 0, 65536, 0);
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
        Engine.translate(transform, actor.getWorldX(), 0, actor.getWorldZ());
        Engine.rotate(transform, FixedMath.toDegrees(heading), 0, 65536, 0);
        for (int c = 0; c < 4; c++) {
            Engine.transformPoint(transform, corners[c]);
            quad.setVertex(c, corners[c]);
        }
    }

    private final void startTimer(int target) {
        this.pulseTime = target;
        pulsePhase = 1000;
    }

    public final boolean isActive() {
        return lookAtActive;
    }

    public final boolean isCurrent(Actor act) {
        if (activeTarget == act) {
            return true;
        }
        return false;
    }

    /**
     * Kind picks the delay, duration and lock. An unknown kind keeps the previous delay and
     * duration but still clears the lock and turns slowdown on. Kind 5 runs without slowdown.
     */
    public final void setState(Actor target, int kind) {
        lookZoomFov = 806092;
        lookSlowMotion = true;
        boolean lock = false;
        switch (kind) {
            case 0:
                lookStageTime = 1000;
                lookHoldTime = 1200;
                lock = true;
                break;
            case 1:
                lookStageTime = 0;
                lookHoldTime = 3000;
                lock = false;
                break;
            case 2:
                lookStageTime = 0;
                lookHoldTime = 1000;
                lock = false;
                break;
            case 3:
                lookStageTime = 500;
                lookHoldTime = 1000;
                lock = false;
                break;
            case 4:
                lookStageTime = 0;
                lookHoldTime = 0;
                lock = false;
                break;
            case 5:
                lookSlowMotion = false;
                lookStageTime = 0;
                lookHoldTime = 500;
                lock = false;
                break;
            default:
                break;
        }
        // Leaving a locked bonus while one is still running starts a speed change to 70.0 over
        // 400.
        if (lookZoom && !lock && lookAtActive) {
            beginFovChange(4587520, 400);
        }
        lookZoom = lock;
        this.activeTarget = target;
        animState = 0;
        lookAtActive = true;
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
                player.playAnimation(11);
                break;
            case 19:
                player.playAnimation(12);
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
            for (int i = 0; i < actors.length; i++) {
                Actor other;
                if ((other = actors[i]) != player && other.isActive() && other.hasFlag(1)) {
                    actors[i].resetMotion();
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
                    int leftPos = trackSpline.wrap(position + 340786);
                    int rightPos = trackSpline.wrap(position + 327679);
                    Actor left;
                    (left = acquireActor(4, -1, leftPos, -22937)).setDirection(4);
                    left.setLateral(-51472);
                    left.updateTransform();
                    left.alignToTrack();
                    left.setLocked(true);
                    Actor right;
                    (right = acquireActor(4, -1, rightPos, 22937)).setDirection(4);
                    right.setLateral(102944);
                    right.updateTransform();
                    right.alignToTrack();
                    right.setLocked(true);
                    break;
                }
            case 36:
                {
                    Actor target;
                    // activePhysics takes priority. The event does nothing if both it and
                    // fallbackPhysics are null.
                    if ((target = activePhysics != null ? activePhysics : fallbackPhysics) != null) {
                        int position = trackSpline.wrap(target.getPosition() + 52428);
                        // The player is placed 0.8 past the target, at the target's lateral
                        // position.
                        player.setPosition(position, target.getLateral());
                        player.updateTransform();
                        target.startAction(38, actionId);
                    }
                    break;
                }
            case 39:
                {
                    Actor target;
                    if ((target = activePhysics != null ? activePhysics : fallbackPhysics) != null) {
                        setTarget(target);
                        target.setLocked(true);
                    }
                    break;
                }
            default:
                break;
        }
        if (nextState != -1) {
            followTarget.startAction(nextState, actionId);
        }
        // An evt of -1 starts nothing and leaves the action state alone.
        if (evt != -1) {
            frozen = true;
            endPending = false;
            fastMode = broadcast;
            actionQueue.speed = actionId;
            actionQueue.play(evt, true, false);
            forcedPosition = -1;
            forcedSpeed = -1;
        }
    }

    private void updateState(int dt) {
        // While the player is paused the action animation still runs, but the player and track do
        // not move.
        if (!player.isPaused()) {
            player.update(dt);
            updateTrack(dt);
            updateActiveBalls();
        }
        if (this.actionQueue.isPlaying()) {
            this.actionQueue.update(dt);
            if (!this.actionQueue.isPlaying()) {
                // Some finished animations hold for 250 or 750 ms before finishAction. The rest
                // finish at once, and some of those set endPending first.
                switch (this.actionQueue.animationId) {
                    case 14:
                    case 26:
                    case 27:
                    case 29:
                    case 31:
                    case 45:
                        blendStart = 250;
                        break;
                    case 17:
                        blendStart = 750;
                        break;
                    case 23:
                    case 25:
                    case 36:
                    case 41:
                        endPending = true;
                        finishAction();
                        break;
                    case 33:
                        endPending = true;
                        finishAction();
                        break;
                    default:
                        finishAction();
                        break;
                }
                // blendEnd keeps the hold that was started, because blendStart
                // counts down to -1.
                blendEnd = blendStart;
                return;
            }
            int flags;
            // Flag 4 tracks the companion at a steady 2.5 per second, starting from its position
            // on the first frame. -1 means not started.
            if (((flags = this.actionQueue.getFlags()) & 4) != 0) {
                // Follow the companion at a fixed pace.
                if (forcedPosition == -1) {
                    forcedPosition = followTarget.getPosition();
                    return;
                }
                int step = FixedMath.mul(dt << 6, 163840);
                forcedPosition = trackSpline.wrap(forcedPosition + step);
                return;
            }
            // Flag 8 starts at the companion's speed and loses about 1.0 per second each second
            // until it stops at 0.
            if ((flags & 8) != 0) {
                // Follow the companion while slowing down.
                if (forcedPosition == -1) {
                    forcedPosition = followTarget.getPosition();
                    return;
                }
                int scaledDt = dt << 6;
                if (forcedSpeed == -1) {
                    forcedSpeed = followTarget.getSpeed();
                } else if (forcedSpeed > 0) {
                    forcedSpeed -= FixedMath.mul(scaledDt, 65536);
                    if (forcedSpeed < 0) {
                        forcedSpeed = 0;
                    }
                }
                int step = FixedMath.mul(scaledDt, forcedSpeed);
                forcedPosition = trackSpline.wrap(forcedPosition + step);
                return;
            }
            // Any other animation frame clears the follow point, so the next follow starts fresh.
            forcedPosition = -1;
            return;
        }
        // Reached only after the animation has ended. Once the hold runs out finishAction runs
        // once, which clears frozen.
        blendStart -= dt;
        if (blendStart <= 0) {
            blendStart = -1;
            finishAction();
        }
    }

    private void finishAction() {
        frozen = false;
        fastMode = false;
        // Animation 17 ends without the hold event.
        if (actionQueue.animationId != 17) {
            handleHoldEvent();
        }
    }

    /**
     * A null target falls back to the player.
     */
    private void setTarget(Actor newTarget) {
        if (newTarget != null) {
            followTarget = newTarget;
        } else {
            followTarget = player;
        }
    }
    
    public final Actor getTarget() {
        return followTarget;
    }

    // Per-frame camera update; all positions and angles are 16.16 fixed point.
    private void updateCamera(int deltaMs) {
        // deltaMs times 64 gives elapsed time in 16.16 units, with 1024 ms counting as 1.0. A 16
        // ms frame gives 1024.
        int deltaFixed = deltaMs << 6;
        followHeading = FixedMath.wrapAngle(FixedMath.atan2(followTarget.getDirX(), followTarget.getDirZ()));

        if (pulseTime > 0) {
            pulseTime -= deltaMs;
            pulsePhase -= deltaMs;

            // While pulseTime runs, pulsePhase repeats a 1000 ms countdown.
            if (pulsePhase < 0) {
                pulsePhase = 1000;
            }
        }

        // camera shake decays while shakeTime runs down
        if (shakeTime > 0) {
            shakeTime -= deltaFixed;
            shakeTime = Math.max(0, shakeTime);

            int power = FixedMath.fraction(0, 32768, shakeTime);
            int shakeValue = FixedMath.mul(power, shakeAmplitude);

            for (int axis = 0; axis < 3; axis++) {
                offsets[axis] = engine.randomInt(-shakeValue, shakeValue);
            }
        }

        int baseX = followTarget.getWorldX();
        int baseY = followTarget.getWorldY();
        int baseZ = followTarget.getWorldZ();
        targetHeading = followHeading;
        int zDiff = FixedMath.angleDelta(cameraHeading, targetHeading);
        // The step grows with the remaining angle and the frame time, so the yaw turns fast when
        // far off and eases in near the heading.
        int frameDelta = FixedMath.mul(FixedMath.mul(45875, FixedMath.mul(Math.abs(zDiff), 333772)), deltaFixed);

        // turn the smoothed yaw towards the heading, taking the short way across the wrap-around
        if (targetHeading < -102944 && cameraHeading > 102944) {
            cameraHeading = FixedMath.wrapAngle(cameraHeading + frameDelta);
        } else if (targetHeading > 102944 && cameraHeading < -102944) {
            cameraHeading = FixedMath.wrapAngle(cameraHeading - frameDelta);
        } else if (zDiff > 0) {
            cameraHeading = FixedMath.wrapAngle(cameraHeading + frameDelta);
        } else if (zDiff < 0) {
            cameraHeading = FixedMath.wrapAngle(cameraHeading - frameDelta);
        }

        // If this step crossed the heading, the sign of the difference flips. Snapping to targetHeading
        // then stops the yaw from oscillating around it.
        int newZDiff = FixedMath.angleDelta(cameraHeading, targetHeading);
        if (FixedMath.sign(zDiff) != FixedMath.sign(newZDiff)) {
            cameraHeading = targetHeading;
        }

        int zAngle = cameraHeading;
        int targetLag = 0;
        int speed = followTarget.getSpeed();
        if (speed > 163840) {
            // Speed from 163840 to 491520 maps linearly onto 0..11468 of extra distance. A speed
            // of 327680 gives 5734.
            int speedLag = FixedMath.div(FixedMath.mul(Math.min(speed, 491520) - 163840, 11468), 327680);
            targetLag = speedLag;
        }

        if (nearbyKartCount > 0) {
            targetLag = Math.max(6553, targetLag);
        }

        int lagDiff = cameraLag - targetLag;
        // cameraLag holds the smoothed extra distance and moves at most 19660 per 1.0 of time. A
        // 16 ms frame allows 307.
        int maxLag = FixedMath.mul(19660, deltaFixed);
        if (lagDiff > 0) {
            if (maxLag < lagDiff) {
                targetLag = cameraLag - maxLag;
            }
        } else if (lagDiff < 0) {
            if (-maxLag > lagDiff) {
                targetLag = cameraLag + maxLag;
            }
        }
        cameraLag = targetLag;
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
            int rotationAngle = followHeading;
            int cosRot = FixedMath.cos(rotationAngle);
            int sinRot = FixedMath.sin(rotationAngle);
            int transformedStartX = FixedMath.mul(sinRot, startVec[0]) + FixedMath.mul(cosRot, startVec[2]);
            int transformedStartY = startVec[1];
            int transformedStartZ = -FixedMath.mul(cosRot, startVec[0]) + FixedMath.mul(sinRot, startVec[2]);           
            int transformedEndX = FixedMath.mul(sinRot, endVec[0]) + FixedMath.mul(cosRot, endVec[2]);
            int transformedEndY = endVec[1];
            int transformedEndZ = -FixedMath.mul(cosRot, endVec[0]) + FixedMath.mul(sinRot, endVec[2]);

            // While the queue plays, or an end is pending, the scripted points replace the follow
            // camera outright.
            if (actionQueue.isPlaying() || endPending) {
                camPos[0] = transformedStartX;
                camPos[1] = transformedStartY;
                camPos[2] = transformedStartZ;
                target[0] = transformedEndX;
                target[1] = transformedEndY;
                target[2] = transformedEndZ;
            } else {
                // During the hold after the action, blendStart counts down from blendEnd to the follow camera.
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
            if (lookAtActive) {
                lookStageTime -= deltaMs;
                lookAimLift = 9830 + activeTarget.getHeightOffset();
                // A state changes only when lookStageTime runs out, and any overshoot below zero is
                // dropped by the new value. State 0 waits, 1 turns in over 800 ms, 2 holds for
                // lookHoldTime, 3 turns back over 400 ms, and 4 settles for 200 ms.
                switch (animState) {
                    case 0:
                        if (lookStageTime <= 0) {
                            if (lookZoom) {
                                beginFovChange(lookZoomFov, 800);
                            }
                            animState = 1;
                            lookStageTime = 800;
                        }
                        break;
                    case 1:
                        if (lookStageTime <= 0) {
                            animState = 2;
                            lookStageTime = lookHoldTime;
                        }
                        break;
                    case 2:
                        if (lookStageTime <= 0) {
                            if (lookZoom) {
                                // 4587520 is also the initial fov.
                                beginFovChange(4587520, 400);
                            }
                            animState = 3;
                            lookStageTime = 400;
                        }
                        break;
                    case 3:
                        if (lookStageTime <= 0) {
                            animState = 4;
                            lookStageTime = 200;
                        }
                        break;
                    case 4:
                        if (lookStageTime <= 0) {
                            lookAtActive = false;
                        }
                        break;
                }
            }
            // Checked again because state 4 may have cleared lookAtActive this frame.
            if (lookAtActive) {
                int tx = activeTarget.getWorldX() - followTarget.getWorldX();
                // These offsets are relative to followTarget, matching the follow look vector.
                // lookAimLift lifts the aim point by the target's height offset.
                int ty = (activeTarget.getWorldY() - followTarget.getWorldY()) + lookAimLift;
                int tz = activeTarget.getWorldZ() - followTarget.getWorldZ();
                int targetWeight = 0;
                int keepWeight = 65536;
                if (animState == 1) {
                    // With 200 ms left, the target weight is 49152 and the heading keeps 16384.
                    targetWeight = FixedMath.div(800 - lookStageTime, 800);
                    keepWeight = 65536 - targetWeight;
                } else if (animState == 3) {
                    keepWeight = FixedMath.div(400 - lookStageTime, 400);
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
        if (forcedPosition != -1) {
            int[] tangent = interpA;
            int[] out = interpB;
            // The first array receives the path point and the second the path direction. y is
            // replaced by z so the direction is normalized in the ground plane only.
            trackSpline.sample(forcedPosition, tangent, out, null);
            out[1] = out[2];
            FixedMath.normalize(out);
            int lateral = followTarget.getLateral();
            // shift sideways along the perpendicular of the path direction
            int dx = tangent[0] + FixedMath.mul(-out[1], lateral);
            int dy = tangent[1];
            int dz = tangent[2] + FixedMath.mul(out[0], lateral);
            camPos[0] += dx;
            camPos[1] += dy;
            camPos[2] += dz;
            target[0] += dx;
            target[1] += dy;
            target[2] += dz;
        }

        int camX = cameraOffset[0];
        int camY = cameraOffset[1];
        int camZ = cameraOffset[2];
        int targetX = lookVector[0];
        int targetY = lookVector[1];
        int targetZ = lookVector[2];
        
        // With a forced path angle the camera and target are already placed on the path, so the
        // actor position is added only when forcedPosition is -1.
        if (forcedPosition == -1) {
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
        SceneUtil.setTranslation(skyNode, camX, camY, camZ);
        SceneUtil.setTranslation(anchorNode, camX, camY, camZ);

        // interpolate the projection value from startFov to targetFov over fovBlendTime ms
        if (fovBlending) {
            fovBlendElapsed += deltaMs;
            // fovBlendTime must not be zero. fovBlendElapsed counts ms since the blend started.
            int fraction = FixedMath.fraction(0, fovBlendTime, fovBlendElapsed);
            int colorDiff = targetFov - startFov;
            fov = startFov + FixedMath.mul(colorDiff, fraction);

            SceneUtil.setPerspective(camera, fov, aspectRatio, 6553, 4915200);

            if (fovBlendElapsed >= fovBlendTime) {
                fovBlending = false;
            }
        }
    }
    
    private void triggerShake(int strength) {
        if (shakeTime > 0) {
            return;
        }
        // A running shake is not restarted. strength is clamped to 0..65536, so the amplitude is
        // at most 3276.
        int clamped = Math.min(65536, Math.max(0, strength));
        // Counting 32768 down by deltaFixed makes a shake last 512 ms, with its amplitude falling
        // linearly to zero.
        shakeTime = 32768;

        int maxAmplitude = FixedMath.mul(3276, clamped);
        shakeAmplitude = maxAmplitude;
    }

    /**
     * When physicsEnabled is false, only the part from updateOpponents onward runs: no steering,
     * drift, boost, brake panels or speed records for the player. Parts of this method divide by
     * ticks << 6, so ticks must be nonzero.
     */
    private void updatePhysics(int ticks, boolean physicsEnabled) {
        if (physicsEnabled) {
            // Every per-time rate below is multiplied by this value, so motion per frame scales
            // with elapsed ticks. For example, ticks 20 gives 1280.
            int scaledTicks = ticks << 6;
            int speedRatio = this.player.getSpeedRatio();
            int steerNorm = this.steerRate;
            int returnSpeed = this.steerReturn;
            int maxSteer = (this.steerLimitBase << 3);
            int steer = this.steering;
            // A higher speed ratio gives a smaller limit, which never exceeds maxSteer
            // (steerLimitBase * 8). A ratio of 0 skips the division, which would otherwise divide by
            // zero.
            int steerLimit = speedRatio == 0 ? maxSteer : Math.min(FixedMath.div(this.steerLimitBase, speedRatio), maxSteer);
            // With flag 1024 set and no forward speed, steer keeps its previous value and steerLimitSounded
            // and lastSteerOffset stay untouched.
            if (!this.player.hasFlag(1024) || this.player.getSpeed() > 0) {
                if (this.isExclusiveBit(1)) {
                    steer -= FixedMath.mul(steerNorm, scaledTicks);
                    if (steer < -steerLimit) {
                        // steerLimitSounded makes sound 7 play once when the limit is first reached rather
                        // than on every clamped frame. It is cleared below.
                        if (!this.steerLimitSounded) {
                            this.engine.playSound(7);
                        }
                        this.steerLimitSounded = true;
                        steer = -steerLimit;
                    }
                } else if (this.isExclusiveBit(2)) {
                    steer += FixedMath.mul(steerNorm, scaledTicks);
                    if (steer > steerLimit) {
                        if (!this.steerLimitSounded) {
                            this.engine.playSound(7);
                        }
                        this.steerLimitSounded = true;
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
                // lastSteerOffset holds the previous currentOffset. steerLimitSounded is re-armed when
                // currentOffset changes sign or is zero.
                if (this.currentOffset > 0 && this.lastSteerOffset < 0 || this.currentOffset < 0 && this.lastSteerOffset > 0 || this.currentOffset == 0) {
                    this.steerLimitSounded = false;
                }
                this.lastSteerOffset = this.currentOffset;
            }
            int currentLateral = this.player.getLateral();
            int hMin = this.player.getLateralMin();
            int hMax = this.player.getLateralMax();
            // Steering further into a lateral bound is damped to 45875/65536 (about 0.7) of its
            // value on every frame it is held.
            if (steer > 0 && currentLateral >= hMax || steer < 0 && currentLateral <= hMin) {
                steer = FixedMath.mul(steer, 45875);
            }
            this.steering = steer;
            // The arithmetic shift rounds toward negative infinity. For example, steer -9 gives
            // -(-2) = 2, not 1.
            this.steerTarget = -(steer >> 3);
            this.player.applySteering();
            int speed = this.player.getSpeedRatio();
			// This is zero when the speed ratio is zero, so a stationary car gets no steering
			// rotation.
			int angleDelta = FixedMath.mul(FixedMath.mul(FixedMath.mul(FixedMath.div(this.steering, this.steerLimitBase), speed), 131072), scaledTicks);
			int turn = this.player.getCurve();
			int curve;
			int curveTurn;
			// turn and curve both come from getCurve(). The sign picks the pull direction and
			// the magnitude indexes angleSteps.
			if ((curve = this.player.getCurve()) == 0) {
				curveTurn = 0;
			} else {
				// Pull towards the outside of the curve, growing with speed and curve sharpness
				int speedFactor = FixedMath.mul(this.player.getSpeed(), 10485);
				int pull = FixedMath.mul(angleSteps[Math.abs(curve)], speedFactor);
				curveTurn = curve > 0 ? -pull : pull;
			}
			int targetTurnAngle = FixedMath.mul(curveTurn, scaledTicks);
			// Steering into the curve reduces the pull
			if (turn < 0 && this.isExclusiveBit(1) || turn > 0 && this.isExclusiveBit(2)) {
				// Scaled by gripLevel and then by 52428/65536 (about 0.8).
				targetTurnAngle = FixedMath.mul(FixedMath.mul(targetTurnAngle, this.gripLevel), 52428);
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
			if (targetTurnAngle < 0 && this.driftAngle > 0 || targetTurnAngle > 0 && this.driftAngle < 0) {
				this.driftAngle = 0;
			}
			// Drift moves toward the target by turnRate * scaledTicks and is clamped so it never
			// overshoots.
			if (this.driftAngle < targetTurnAngle) {
				this.driftAngle += FixedMath.mul(turnRate, scaledTicks);
				if (this.driftAngle > targetTurnAngle) {
					this.driftAngle = targetTurnAngle;
				}
			} else if (this.driftAngle > targetTurnAngle) {
				this.driftAngle -= FixedMath.mul(turnRate, scaledTicks);
				if (this.driftAngle < targetTurnAngle) {
					this.driftAngle = targetTurnAngle;
				}
			}
			int oldRot;
			int newRot = oldRot = this.player.getLateral();
			// Damped steering adds only half of this frame's steering rotation.
			if (this.player.isSteerDamped()) {
				newRot += angleDelta >> 1;
			} else {
				newRot += angleDelta;
			}
			newRot += this.driftAngle;
			newRot += FixedMath.mul(this.player.getLateralDrift(), scaledTicks);
			// Lateral push left by a side hit, decaying each frame
			if (this.driftBias != 0) {
				newRot += FixedMath.mul(this.driftBias, scaledTicks);
				if (this.driftBias > 0) {
					this.driftBias -= FixedMath.mul(39321, scaledTicks);
					if (this.driftBias < 0) {
						this.driftBias = 0;
					}
				} else {
					this.driftBias += FixedMath.mul(39321, scaledTicks);
					if (this.driftBias > 0) {
						this.driftBias = 0;
					}
				}
			}
			// Lateral speed is the actual change this frame divided by scaledTicks, so clamps and
			// pushes applied above are reflected in it.
			this.player.setLateralSpeed(FixedMath.div(newRot - oldRot, scaledTicks));
			this.player.setLateral(newRot);
            // The same ±72089 bounds decide the tilted brake-panel cases below.
            boolean offTrack = newRot < -72089 || newRot > 72089;
            boolean hardTurn = false;
            // A hard turn means being more than 32768 out on the same side the curve bends toward.
            if (turn < 0 && newRot < -32768 || turn > 0 && newRot > 32768) {
                hardTurn = true;
            }
            // The counters cover only the current curve value. Any change of getCurve() restarts
            // both.
            if (turn != this.lastBoostMode) {
                this.lastBoostMode = turn;
                this.boostCountA = 0;
                this.boostCountB = 0;
            }
            if (turn != 0) {
                if (hardTurn) {
                    this.boostCountA++;
                } else {
                    this.boostCountB++;
                }
            }
            if (offTrack) {
                this.player.addFlags(0x800);
                // dodgeSent is only set in this method, so at most one kart is sent into a dodge. The
                // first non-null kart in nearbyKarts with proximity above 6553 is chosen.
                if (this.nearbyKartCount > 0 && !this.dodgeSent) {
                    for (int j = 0; j < 4; ++j) {
                        Actor kart = this.nearbyKarts[j];
                        if (kart == null || kart.getProximity() <= 6553) continue;
                        kart.startDodge();
                        this.dodgeSent = true;
                        break;
                    }
                }
            } else {
                this.player.clearFlags(0x800);
            }
			// blend counts down in raw ticks, not scaled ticks, and floors at zero.
			if (this.blend > 0) {
				this.blend -= ticks;
				if (this.blend < 0) {
					this.blend = 0;
				}
			}
			this.effectController.update(ticks);
			// Boost start is detected as a transition, since active is still false. boostStartRank records
			// the player's rank at start for the comparison below.
			if (this.player.isBoosting() && !this.active && this.alertLevel > 0) {
				this.active = true;
				this.engine.startSound(9, true);
				this.boostStartRank = this.player.getRank();
				this.engine.addStat(131072, 1);
				this.beginFovChange(0x5A0000, 1000);
			} else if (!this.player.isBoosting()) {
				// Without this reset, the last random shake offsets would stay in place after the
				// boost ends.
				if (this.active) {
					this.active = false;
					for (int i = 0; i < 3; ++i) {
						this.offsets[i] = 0;
					}
					this.beginFovChange(0x460000, 3000);
				}
				int reserve;
				// The reserve refills only while not boosting and when canUseSpecialAction()
				// holds. It is capped at 0x640000.
				if (this.canUseSpecialAction() && (reserve = this.boostEnergy) < 0x640000) {
					int refilled;
					if ((refilled = reserve + FixedMath.mul(36044, ticks << 6)) > 0x640000) {
						refilled = 0x640000;
					}
					this.boostEnergy = refilled;
				}
			} else {
				// Draining to zero ends the boost through setBoosting(false). The next frame then
				// takes the non-boosting branch above.
				this.boostEnergy -= FixedMath.mul(1091829, ticks << 6);
				if (this.boostEnergy < 0) {
					this.boostEnergy = 0;
					this.player.setBoosting(false);
				}
				int rank = this.player.getRank();
				// This adds to stat 16 on every frame that the rank is more than one below
				// the value recorded at boost start.
				if (this.boostStartRank - rank > 1) {
					this.engine.addStat(16, 1);
				}
			}
			int speedRatioNow = this.player.getSpeedRatio();
			int isBoostingRaw = this.player.isBoosting() ? 1 : 0;
			// The flame needs a boost, a speed ratio above 39321 (about 0.6), and must not be the
			// case where fovBlending is set with targetFov 0x460000. isHighSpeed additionally needs
			// a ratio above 58982 (about 0.9).
			int isBoostingWithSpeed = isBoostingRaw != 0 && (!this.fovBlending || this.targetFov != 0x460000) && speedRatioNow > 39321 ? 1 : 0;
			boolean isHighSpeed = isBoostingWithSpeed != 0 && speedRatioNow > 58982;
			// Rendering is toggled only on a change, so the node state is not reset every frame.
			if (isBoostingRaw != 0 && !this.group.isRenderingEnabled()) {
				this.group.setRenderingEnable(true);
			} else if (isBoostingRaw == 0 && this.group.isRenderingEnabled()) {
				this.group.setRenderingEnable(false);
			}
			if (isBoostingWithSpeed != 0 && !this.bodyNode.isRenderingEnabled()) {
				this.bodyNode.setRenderingEnable(true);
				this.brakeAnim.play(9, true, true);
			} else if (isBoostingWithSpeed == 0 && this.bodyNode.isRenderingEnabled()) {
				this.bodyNode.setRenderingEnable(false);
				this.brakeAnim.stop();
			} else if (isBoostingWithSpeed != 0) {
				this.brakeAnim.update(ticks);
			}
			this.bottomNode.setRenderingEnable(isHighSpeed);
			// Camera shake while boosting
			if (isBoostingRaw != 0) {
				// Amplitude grows with boost time along 0..0xC00000 and is scaled by 1966. Each of
				// the three offsets is drawn independently from ±shake.
				int shake = FixedMath.mul(FixedMath.fraction(0, 0xC00000, this.player.getBoostTime() << 6), 1966);
				for (int i = 0; i < 3; ++i) {
					this.offsets[i] = this.engine.randomInt(-shake, shake);
				}
			}
			if (this.effectController.isPlaying()) {
				// getNodes() must return at least 16 nodes for these indices.
				int animFrame = this.effectController.frame;
				Node[] nodes = this.player.getNodes();
				nodes[14].animate(animFrame);
				nodes[15].animate(animFrame);
			}
			if (this.brakeAnim.isPlaying()) {
				int animFrame = this.brakeAnim.frame;
				this.bodyNode.animate(animFrame);
				this.bottomNode.animate(animFrame);
			}
            int tilt;
            int dir = this.player.getCurve();
            int lateral = this.player.getLateral();
            boolean xTilted = false;
            boolean xTiltedR = false;
            boolean isTurningR = false;
            boolean isTurningL = false;
            // These four flags drive the two brake panels and two tires below. Both tires are set
            // for slow braking or for spinning. On a sharp curve (|dir| > 1) only the tire on the
            // held side is set. Beyond the track edge at speed, one panel is set, and both are set
            // when more than 19660 past the edge.
            if (!this.player.isAirborne() && !this.player.isSpinning()) {
                if (lateral >= -72089 && lateral <= 72089) {
                    if (this.player.isDecelerating() && !this.player.isBraking() && this.player.getSpeedRatio() < 13107) {
                        isTurningR = true;
                        isTurningL = true;
                    } else if (dir != 0 && this.player.getSpeed() > 368640) {
                        if (dir < -1 && this.isExclusiveBit(1)) {
                            isTurningL = true;
                        } else if (dir > 1 && this.isExclusiveBit(2)) {
                            isTurningR = true;
                        }
                    } else {
                        isTurningR = false;
                        isTurningL = false;
                    }
                } else if (this.player.getSpeed() > 122880) {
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
            } else if (this.player.isSpinning()) {
                isTurningR = true;
                isTurningL = true;
            }
            Node[] brakePanels = this.altPanelNodes;
            Node[] tires = this.frontWheelNodes;
            AnimTrack[] brakeAnimations = this.panelAnims;
            AnimTrack[] tireAnimations = this.frontWheelAnims;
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
                int lastClip = animTrack.animationId;
                boolean isActive = animTrack.isPlaying();
                // While turning, an idle track plays the end clip if its last clip was the begin
                // clip, and otherwise plays the begin clip. Once turning stops, a playing track
                // switches to the active clip unless it is already on it.
                if (turning) {
                    if (!isActive) {
                        if (lastClip == brakeBeginIndex) {
                            animTrack.play(brakeEndIndex, true, true);
                        } else {
                            animTrack.play(brakeBeginIndex, true, false);
                        }
                    }
                } else if (isActive && lastClip != brakeActiveIndex) {
                    animTrack.play(brakeActiveIndex, true, false);
                }
                // A panel is visible only while its track is playing.
                panel.setRenderingEnable(animTrack.isPlaying());
                animTrack.update(ticks);
                ++drawBrakes;
            }
            // The value grows in the held direction by 65536 * scaledTicks per frame. It restarts
            // from zero on reversal and is zeroed on release.
            int swerveHeat = this.steerHoldTime;
            if (this.isExclusiveBit(1)) {
                if (swerveHeat > 0) {
                    swerveHeat = 0;
                }
                swerveHeat -= FixedMath.mul(65536, scaledTicks);
            } else if (this.isExclusiveBit(2)) {
                if (swerveHeat < 0) {
                    swerveHeat = 0;
                }
                swerveHeat += FixedMath.mul(65536, scaledTicks);
            } else {
                swerveHeat = 0;
            }
            this.steerHoldTime = swerveHeat;
            int currentSpeed;
            // Records a new top speed and adds it to stat 32768 as currentSpeed >> 12.
            if ((currentSpeed = this.player.getSpeed()) > this.player.getTopSpeedReached()) {
                this.player.setTopSpeedReached(currentSpeed);
                this.engine.addStat(32768, currentSpeed >> 12);
            }
            if (this.stateMachine.state == 41 && currentSpeed == 0 && !this.player.hasFlag(1024)) {
                this.engine.startSound(7, true);
            }
            // Hysteresis: set above 589824 while not boosting, and cleared only once speed drops
            // below 65536.
            if (currentSpeed > 589824 && !this.canRestart && !this.active) {
                this.canRestart = true;
            } else if (this.canRestart && currentSpeed < 65536) {
                this.canRestart = false;
            }
        }
        // This runs whether or not physicsEnabled is set.
        updateOpponents(ticks);
        sortByPosition();
        if (racersByPosition != null) {
            sortSnapshots();
        }
        // The scans below compare each actor only with neighbours at nearby indices of this array,
        // wrapping at the end, so their results depend on the array order.
        Actor[] balls = this.actorsByPosition;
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
                    Actor neighbour;
                    if ((neighbour = balls[nBall]).isActive()) {
                        int strikeball = 1;
                        checked++;
                        boolean collisionStatus = false;
                        // Cheap rejections run first: both collidable, neither higher than 196608,
                        // distanceTo within 0..58982 (negative values excluded), lateral offset
                        // within 58982. Only then are the headings aligned and the quads
                        // intersected.
                        if (ball.isCollidable() && neighbour.isCollidable()) {
                            int distance;
                            if (ball.getHeight() > 196608 || neighbour.getHeight() > 196608) {
                                collisionStatus = false;
                            } else if ((distance = ball.distanceTo(neighbour)) > 58982 || distance < 0) {
                                collisionStatus = false;
                            } else if (Math.abs(ball.lateralOffsetTo(neighbour)) > 58982) {
                                collisionStatus = false;
                            } else {
                                // hitQuadA and hitQuadB are per-instance scratch quads that are
                                // overwritten on every test.
                                this.buildShadow(ball, this.hitQuadA);
                                this.buildShadow(neighbour, this.hitQuadB);
                                collisionStatus = Quad.intersects(this.hitQuadA, this.hitQuadB);
                            }
                        }
                        if (collisionStatus) {
                            if (ball.isPlayer() || neighbour.isPlayer()) {
                                Engine.onCrash();
                                // crashTimer also suppresses the near-ram check below while it is
                                // above zero.
                                this.crashTimer = 500;
                            }
                            if (neighbour.hasFlag(16)) {
                                int struckType = neighbour.getType();
								// strikeball stays 1 for a player-controlled ball, in special
								// mode, or when ball has flag 1 and the struck type is neither 23
								// nor 24. When it is 0, there is no sound, no collideBodies() and
								// no registerContact().
								if (!ball.isPlayer() && !engine.isSpecialMode() && (!ball.hasFlag(1) || ball.isPlayer() || struckType == 24 || struckType == 23)) {
                                    strikeball = 0;
                                }
                                if (strikeball != 0) {
                                    if (neighbour.getType() == 24) {
                                        this.engine.playSound(11);
                                    } else {
                                        this.engine.playSound(10);
                                    }
                                    this.collideBodies(ball, neighbour);
                                }
                            } else {
                                int ballWidth = ball.getWidth();
                                int ballLength = ball.getLength();
                                int ballLateral = ball.getLateral();
                                int neighbourWidth = neighbour.getWidth();
                                int neighbourLength = neighbour.getLength();
                                int neighbourLateral = neighbour.getLateral();
                                int lapLength = this.trackSpline.getLength();
                                int lateralGap = neighbour.getLateral() - ball.getLateral();
                                int trackGap;
                                // Track distance wraps around the lap
                                if (Math.abs(trackGap = neighbour.getPosition() - ball.getPosition()) > lapLength >> 1) {
                                    if (trackGap > 0) {
                                        trackGap -= lapLength;
                                    } else {
                                        trackGap += lapLength;
                                    }
                                }
                                boolean collidedWithPlayer = ball == this.player || neighbour == this.player;
                                ball.setColliding(true);
                                neighbour.setColliding(true);
                                int impactLevel;
                                impact: {
                                    // Widths overlap laterally but the track gap exceeds half the
                                    // summed lengths, so this is a front or rear hit. Every other
                                    // case is a side hit.
                                    if (Math.abs(lateralGap) < (ballWidth + neighbourWidth) >> 1 && Math.abs(trackGap) > (ballLength + neighbourLength) >> 1) {
                                        // Front or rear hit
                                        Actor target = neighbour;
                                        Actor hitter = ball;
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
                                            if (this.engine.getDifficulty() < 40) {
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
                                        // alignHeading(). Reaction -1 skips their hit
                                        // animation below.
                                        if (hitter.hasFlag(0x800000) || target.hasFlag(0x800000)) {
                                            if (hitter.hasFlag(0x800000)) {
                                                alignHeading(hitter, target);
                                                hitterReaction = -1;
                                            }
                                            if (target.hasFlag(0x800000)) {
                                                alignHeading(target, hitter);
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
                                        // applyAction() and the level-7 check below.
                                        impactLevel = hitter == this.player ? hitterReaction : targetReaction;
                                        int hitterStartSpeed = hitter.getSpeed();
                                        int targetStartSpeed = target.getSpeed();
                                        if (hitter == this.player) {
                                            // The same fast ram on a target in direction 1
                                            // switches state (17 below difficulty 50, otherwise
                                            // 19) instead of applying an impact.
                                            if (target.getState() != 8 && target.getState() != 9
                                                    && target.getDirection() == 1 && this.player.getSpeed() > 491520) {
                                                this.cameraNode.setRenderingEnable(false);
                                                this.lookSlowMotion = false;
                                                this.handleEvent(this.engine.getDifficulty() < 50 ? 17 : 19);
                                                this.engine.recordStat(8192);
                                            } else {
                                                int closing;
                                                if (Actor.areHeadOn(hitter, target)) {
                                                    closing = hitterStartSpeed + targetStartSpeed;
                                                } else {
                                                    closing = hitterStartSpeed - targetStartSpeed;
                                                }
                                                // Closing speed is scaled by 8738 and capped at
                                                // 65536.
                                                this.triggerShake(Math.min(65536, FixedMath.mul(closing, 8738)));
                                            }
                                        }
                                        int targetSpeed;
                                        int hitterSpeed;
                                        if (!hitter.hasFlag(0x800000) && !target.hasFlag(0x800000)) {
                                            if (Actor.areHeadOn(hitter, target)) {
                                                if (target == this.player) {
                                                    // impactLevel is already assigned here, so leaving
                                                    // the block early still compiles. It skips the speed
                                                    // change and the Z repositioning.
                                                    break impact;
                                                }
                                                // Head-on: the hitter keeps 19660/65536 (about 0.3)
                                                // of its speed and the target is sent backward at
                                                // the hitter's full speed.
                                                hitterSpeed = FixedMath.mul(hitterStartSpeed, 19660);
                                                targetSpeed = -FixedMath.mul(hitterStartSpeed, 65536);
                                            } else {
                                                if (hitter == this.player) {
                                                    this.triggerShake(Math.min(65536, FixedMath.mul(hitterStartSpeed - targetStartSpeed, 8738)));
                                                }
                                                // Rear hit: the hitter drops to 0.9 of the target's
                                                // speed, never below zero. The target gains 0.05 of
                                                // the hitter's speed.
                                                hitterSpeed = Math.max(0, FixedMath.mul(targetStartSpeed, 58982));
                                                targetSpeed = targetStartSpeed + Math.max(0, FixedMath.mul(hitterStartSpeed, 3276));
                                                if (target != this.player) {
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
                                                baseSpeed = targetStartSpeed;
                                            } else {
                                                heavy = target;
                                                light = hitter;
                                                baseSpeed = hitterStartSpeed;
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
                                        hitter.setSpeed(hitterSpeed);
                                        target.setSpeed(targetSpeed);
                                        // Places the target just ahead of the hitter, half a
                                        // length plus 6553 away, so the pair no longer overlaps
                                        // next frame.
                                        target.setTrackPosition(hitter.getPosition() + (hitter.getHalfLength() + 6553));
                                        target.updateTransform();
                                    } else {
                                        // Side hit
                                        Actor target = neighbour;
                                        Actor hitter = ball;
                                        int curve = hitter.getCurve();
                                        int hitterLateral = hitter.getLateral();
                                        int targetLateral = target.getLateral();
                                        int hitterSideSpeed = hitter.getLateralSpeed();
                                        int targetSideSpeed = target.getLateralSpeed();
                                        int hitterSideAbs = Math.abs(hitterSideSpeed);
                                        int targetSideAbs = Math.abs(targetSideSpeed);
                                        int relativeSideAbs = Math.abs(hitterSideSpeed - targetSideSpeed);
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
                                        if (relativeSideAbs < 65536) {
                                            impactLevel = 0;
                                        } else if (relativeSideAbs < 131072) {
                                            impactLevel = 1;
                                        } else {
                                            impactLevel = 2;
                                        }
                                        int hitterReaction = impactLevel;
                                        int targetReaction = impactLevel;
                                        // The faster-moving side gets one level less. At level 0
                                        // this makes -1, which skips its animation.
                                        if (hitterSideAbs > targetSideAbs) {
                                            hitterReaction--;
                                        } else if (targetSideAbs > hitterSideAbs) {
                                            targetReaction--;
                                        }
                                        // Below difficulty 40, the actor on the curve side moving
                                        // faster than 327680 gets reaction 2 on light and medium
                                        // hits.
                                        if (curveSide != null && this.engine.getDifficulty() < 40 && curveSide.getSpeed() > 327680 && impactLevel < 2) {
                                            if (hitter == curveSide) {
                                                hitterReaction = 2;
                                            } else {
                                                targetReaction = 2;
                                            }
                                        }
                                        if (hitter.hasFlag(0x800000)) {
                                            alignHeading(hitter, target);
                                        } else if (target.hasFlag(0x800000)) {
                                            alignHeading(target, hitter);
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
                                        Actor other = hitter == this.player ? target : hitter;
                                        boolean involvesPlayer = hitter == this.player || target == this.player;
                                        boolean anyChasing = hitter.isChasing() || target.isChasing();
                                        boolean otherShielded = other.isChasing() && other.hasFlag(0x1000000);
                                        // A contact with a chasing car knocks the player away from the other
                                        // actor through driftBias, harder if the other is
                                        // shielded. It applies only above speed 122880.
                                        if (involvesPlayer && anyChasing) {
                                            int playerSpeed = this.player.getSpeed();
                                            int knock = 98304;
                                            if (otherShielded) {
                                                knock = 117964;
                                            }
                                            int playerPos = hitter == this.player ? lateral1 : lateral2;
                                            int otherPos = hitter == this.player ? lateral2 : lateral1;
                                            if (playerSpeed > 122880) {
                                                if (playerPos > otherPos) {
                                                    this.driftBias = knock;
                                                } else {
                                                    this.driftBias = -knock;
                                                }
                                            }
                                        }
                                        int halfWidth1 = ballWidth >> 1;
                                        int halfWidth2 = neighbourWidth >> 1;
                                        // For separateBodies, the last argument is true exactly
                                        // when the first actor has the lower lateral. The player
                                        // comes first unless the other is shielded. Between two
                                        // non-players, the one nearer the player comes first.
                                        if (lateral1 < lateral2) {
                                            if (hitter == this.player) {
                                                if (!otherShielded) {
                                                    separateBodies(hitter, lateral1, halfWidth1, target, halfWidth2, true);
                                                } else {
                                                    separateBodies(target, lateral2, halfWidth2, hitter, halfWidth1, false);
                                                }
                                            } else if (target == this.player) {
                                                if (!otherShielded) {
                                                    separateBodies(target, lateral2, halfWidth2, hitter, halfWidth1, false);
                                                } else {
                                                    separateBodies(hitter, lateral1, halfWidth1, target, halfWidth2, true);
                                                }
                                            } else {
                                                int playerLateral;
                                                if (Math.abs((playerLateral = this.player.getLateral()) - lateral1) < Math.abs(playerLateral - lateral2)) {
                                                    separateBodies(hitter, lateral1, halfWidth1, target, halfWidth2, true);
                                                } else {
                                                    separateBodies(target, lateral2, halfWidth2, hitter, halfWidth1, false);
                                                }
                                            }
                                        } else if (hitter == this.player) {
                                            if (!otherShielded) {
                                                separateBodies(hitter, lateral1, halfWidth1, target, halfWidth2, false);
                                            } else {
                                                separateBodies(target, lateral2, halfWidth2, hitter, halfWidth1, true);
                                            }
                                        } else if (target == this.player) {
                                            if (otherShielded) {
                                                separateBodies(hitter, lateral1, halfWidth1, target, halfWidth2, false);
                                            } else {
                                                separateBodies(target, lateral2, halfWidth2, hitter, halfWidth1, true);
                                            }
                                        } else {
                                            int playerLateral;
                                            if (Math.abs((playerLateral = this.player.getLateral()) - lateral1) < Math.abs(playerLateral - lateral2)) {
                                                separateBodies(hitter, lateral1, halfWidth1, target, halfWidth2, false);
                                            } else {
                                                separateBodies(target, lateral2, halfWidth2, hitter, halfWidth1, true);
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
                                    // midpoints. For example, positions 100 and 300 give 200.
                                    this.spawnCollisionSparks(ball.getSpeed(), ball.getPosition() + neighbour.getPosition() >> 1, ballLateral + neighbourLateral >> 1);
                                }
                                if (collidedWithPlayer) {
                                    Actor opponent = ball == this.player ? neighbour : ball;
                                    // On a new opponent the count goes 1, 3, 5 and then back to 1.
                                    // bounceCooldown restarts at 5000 each time.
                                    if (opponent != this.lastHit) {
                                        if (this.lastHit != null && this.collisionBounces < 5) {
                                            this.collisionBounces += 2;
                                        } else if (this.collisionBounces == 5) {
                                            this.collisionBounces = 1;
                                        }
                                        this.bounceCooldown = 5000;
                                        this.lastHit = opponent;
                                    }
                                    if (!opponent.isFinished()) {
                                        if (opponent.isLeading()) {
                                            this.applyAction(4, impactLevel);
                                        } else {
                                            this.applyAction(6, impactLevel);
                                        }
                                    }
                                    this.autoFlag = false;
                                }
                                if (collidedWithPlayer) {
                                    boolean earnsReward = false;
                                    boolean resetTimer = false;
                                    if (this.engine.isSpecialMode()) {
                                        if (ball.isSpecial() || neighbour.isSpecial()) {
                                            earnsReward = true;
                                            if (this.frameCount >= 500) {
                                                this.engine.addStat(512, 1);
                                            }
                                        }
                                    } else {
                                        Actor chaser;
                                        if ((chaser = ball.isChasing() ? ball : neighbour.isChasing() ? neighbour : null) != null) {
                                            resetTimer = true;
                                            earnsReward = chaser.hasFlag(0x1000000);
                                        }
                                    }
                                    // A reward requires 500 frames since the last contact with a chasing car
                                    // and excludes reaction 7. The track's own reward comes first,
                                    // then 0x280000 in mode 6, then 0x120000.
                                    if (earnsReward && this.frameCount >= 500 && impactLevel != 7) {
                                        int reward;
                                        if ((reward = this.engine.getRewardFor(this.engine.getTrackIndex())) != 0) {
                                            this.addProgress(reward);
                                        } else if (this.mode == 6) {
                                            this.addProgress(0x280000);
                                        } else {
                                            this.addProgress(0x120000);
                                        }
                                    }
                                    // Any contact with a chasing car restarts the frame count, even without a
                                    // reward.
                                    if (resetTimer) {
                                        this.frameCount = 0;
                                    }
                                }
                                // Plays for every collision not involving a flag-16 actor, whether
                                // or not the player is involved.
                                this.engine.playSound(8);
                            }
                            if (strikeball != 0) {
                                ball.registerContact(neighbour);
                                neighbour.registerContact(ball);
                            }
                        } else if (this.crashTimer <= 0) {
                            // A fast player car passing close by counts as a near ram
                            boolean rammed;
                            if (ball.isPlayer()) {
                                if (neighbour.hasState(1) || neighbour.isFinished()) {
                                    rammed = false;
                                } else if (ball.getSpeed() >= 393216) {
                                    if (ball.isCollidable() && neighbour.isCollidable()
                                            && Math.abs(ball.distanceTo(neighbour)) <= 19660
                                            && Math.abs(ball.lateralOffsetTo(neighbour)) <= 45875) {
                                        int closing;
                                        if (Actor.areHeadOn(ball, neighbour)) {
                                            closing = ball.getSpeed() + neighbour.getSpeed();
                                        } else {
                                            closing = Math.abs(ball.getSpeed() - neighbour.getSpeed());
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
                                this.applyAction(1, 0);
                                // Prevents the same pass from counting again on the following
                                // frames.
                                this.crashTimer = 500;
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
                            Actor candidate;
                            if ((candidate = balls[nBall]).hasFlag(1)) {
                                int relDist = ball.distanceTo(candidate);
                                int sideGap = Math.abs(candidate.lateralOffsetTo(ball));
                                // The window runs from 58982 behind to 419430 ahead, within 52428
                                // laterally. Flag-12 actors keep the laterally nearest candidate.
                                if (relDist > -58982 && relDist < 419430 && sideGap < 52428) {
                                    if (ball.hasFlag(12)) {
                                        if (candidate.hasFlag(12) || candidate.isPlayer()) {
                                            if (ball.getFollowTarget() == null) {
                                                ball.setFollowTarget(candidate);
                                                bestFollow = sideGap;
                                            } else if (sideGap < bestFollow) {
                                                ball.setFollowTarget(candidate);
                                                bestFollow = sideGap;
                                            }
                                        } else if (candidate.hasFlag(2)) {
                                            int overtakeGap = Math.abs(ball.lateralOffsetTo(candidate));
                                            if (ball.getOvertakeTarget() == null) {
                                                ball.setOvertakeTarget(candidate);
                                                bestOvertake = overtakeGap;
                                            } else if (overtakeGap < bestOvertake) {
                                                ball.setOvertakeTarget(candidate);
                                                bestOvertake = overtakeGap;
                                            }
                                        }
                                    } else if (ball.hasFlag(2)) {
                                        // A non-12 flag-2 actor takes the first candidate. The
                                        // check at the top of the loop then ends the scan.
                                        ball.setFollowTarget(candidate);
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
                            Actor candidate;
                            if ((candidate = balls[relIndex]).hasFlag(1)) {
                                found++;
                                int relDist = candidate.distanceTo(ball);
                                int sideGap = Math.abs(candidate.lateralOffsetTo(ball));
                                if (relDist > 0 && relDist < 419430 && sideGap < 52428) {
                                    ball.setFollowTarget(candidate);
                                    break;
                                }
                            }
                            back++;
                        }
                    }
                }
                // Player-controlled actors get updateAi() only through the flag-16 path.
                if (!ball.isPlayer()) {
                    ball.updateAi();
                }
            } else {
                ball.updateAi();
            }
            ball.updateNode();
        }
        // In mode 7, during phase 32 or 34, focus and carried are collided whenever distanceTo is
        // negative, bypassing the neighbour scan.
        if (this.mode == 7 && (this.phase == 32 || this.phase == 34) && !this.phaseDone && this.carried != null && this.focus.distanceTo(this.carried) < 0) {
            this.collideBodies(this.focus, this.carried);
            this.focus.registerContact(this.carried);
            this.carried.registerContact(this.focus);
        }
    }

    /**
     * Places the player kart and its wheel groups for a step of dt. It takes the heading from
     * velocity, eases the steering offset, then applies wobble, pitch, roll and the lateral
     * offset.
     */
    private void updateTrack(int dt) {
        int scaledDt = dt << 6;

        playerHeading = FixedMath.wrapAngle(FixedMath.atan2(player.getDirX(), player.getDirZ()));

        // Ease the current offset toward its target, faster when starting from rest
        int remaining = this.steerTarget - this.currentOffset;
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
        this.angle = FixedMath.wrapAngle(this.playerHeading + total);
        Node[] kartNodes = player.getNodes();
        // identityTransform is shared scratch. It is reset here, built as translate, pitch and
        // then roll, and reset again before the wheel transform. Order matters because each rotate
        // composes onto the previous one.
        GameScene.identityTransform.setIdentity();
        Engine.rotateNode(kartNodes[1], FixedMath.toDegrees(this.angle), 0, 65536);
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

        SceneUtil.setTranslation(kartNodes[0], player.getWorldX(), 0, player.getWorldZ());
        Engine.translate(GameScene.identityTransform, 0, player.getHeight() + bob, 0);
        Engine.rotate(GameScene.identityTransform, FixedMath.toDegrees(player.getPitch()), 65536, 0, 0);
        // A crashed kart skips the roll and leaves node 4 with its last transform, so the height
        // and pitch just built go unused.
        if (!player.isCrashed()) {
            int roll = player.getRoll() + player.getRollOffset();
            Engine.rotate(GameScene.identityTransform, FixedMath.toDegrees(roll), 0, 0, 65536);
            ((Group) kartNodes[4]).setTransform(GameScene.identityTransform);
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
            if ((newOffset = offset + FixedMath.mul(6553600, scaledDt)) > limit) {
                newOffset = limit;
            }
        } else if (this.isExclusiveBit(2)) {
            if ((newOffset = offset - FixedMath.mul(6553600, scaledDt)) < -limit) {
                newOffset = -limit;
            }
        } else if (offset > 0) {
            // Drift back toward the centre
            if ((newOffset = offset - FixedMath.mul(6553600, scaledDt)) < 0) {
                newOffset = 0;
            }
        } else if ((newOffset = offset + FixedMath.mul(6553600, scaledDt)) > 0) {
            newOffset = 0;
        }

        Engine.turnFrontWheels(newOffset, kartNodes);
        this.yOffset = newOffset;
        int pitch = -FixedMath.mul(0, Math.min(FixedMath.div(player.getBounce(), 13107), 65536));
        int yaw = -FixedMath.toDegrees(total);
        Transform transform;
        (transform = GameScene.identityTransform).setIdentity();
        Engine.rotate(transform, yaw, 0, 65536, 0);
        Engine.rotate(transform, pitch, 65536, 0, 0);
        this.wheelGroups[0].setTransform(transform);
        this.wheelGroups[1].setTransform(transform);
    }

    public final void clearDirty() {
        this.dodgeSent = false;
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
                actor.setMaxSpeed(engine.playerTopSpeed());
                actor.setAcceleration(engine.playerAcceleration());
                actor.setHandling(engine.playerHandling());
                actor.setWeight(engine.playerWeight());
                AnimTrackFactory factory = engine.getAnimFactory();
                actor.setGrip(engine.playerGrip());
                actor.setBoost(engine.playerBoost());
                actor.setDrift(engine.playerDrift());

                // The player's node set is built once and reused afterwards
                Node[] kartNodes;
                // The first player spawn builds and caches the node set, and later spawns only
                // reset it. releaseActor never returns this set to a pool, so the cache outlives
                // each release.
                if (this.cachedNodes != null) {
                    kartNodes = this.cachedNodes;
                    Engine.resetNodes(0, kartNodes);
                } else {
                    int model = actor.getModelIndex();
                    Node bodyModel = this.nodeGrid[model][0];
                    Node wheelModel = this.nodeGrid[model][1];
                    short resourceId = engine.getShellNodeId(model);
                    Node shell;
                    Engine.applyTexture(shell = engine.getLoader().loadNode(resourceId), this.backgroundImage);
                    kartNodes = engine.buildKart(model, bodyModel, wheelModel, shell, null, this.exhaustNode, null, this.beamNode, this.shadowNode, engine.isSpecialMode() ? this.flameNode : null, engine.isSpecialMode() ? this.gridNodeA : null, true);
                    this.cachedNodes = kartNodes;
                }

                if (engine.isSpecialMode()) {
                    short textureId = engine.getSkinTextureId(actor.getModelIndex(), engine.isSpecialMode());
                    Image2D paint = engine.getLoader().loadImage2D(textureId);
                    Engine.applyTexture(kartNodes[5], paint);
                }

                // Node 25 starts hidden with its animator reset and stopped. The animator is
                // created once per actor and reused on later spawns.
                if (kartNodes[25] != null) {
                    AnimTrack animation;
                    if ((animation = actor.getAnimator()) == null) {
                        animation = factory.create();
                        actor.setAnimator(animation);
                    }

                    animation.target = kartNodes[25];
                    kartNodes[25].setRenderingEnable(false);
                    animation.reset();
                    animation.stop();
                }

                this.chassisNode = kartNodes[16];
                this.rightHandle = kartNodes[17];
                // Node 13 is optional; when present it starts hidden.
                this.group = kartNodes[13] != null ? (Group) kartNodes[13] : null;
                if (this.group != null) {
                    this.group.setRenderingEnable(false);
                }

                this.effectController = factory.create();
                this.effectController.play(8, true, true);
                Group effectGroup;
                (effectGroup = (Group) kartNodes[4]).addChild(Engine.prepareChild(this.bodyNode));
                effectGroup.addChild(Engine.prepareChild(this.bottomNode));
                effectGroup.addChild(Engine.prepareChild(this.activeNode));
                effectGroup.addChild(Engine.prepareChild(this.cameraNode));
                Group wheelParent;
                (wheelParent = (Group) kartNodes[7]).addChild(Engine.prepareChild(this.wheelGroups[0]));
                wheelParent.addChild(Engine.prepareChild(this.wheelGroups[1]));
                actor.setNodes(kartNodes);
            } else if (actor.hasFlag(1)) {
                int kartType = actor.getModelIndex();
                actor.setMaxSpeed(engine.kartTopSpeed(kartType));
                actor.setAcceleration(engine.kartAcceleration(kartType));
                actor.setHandling(engine.kartHandling(kartType));
                actor.setWeight(engine.kartWeight(kartType));
                AnimTrackFactory factory = engine.getAnimFactory();
                actor.setGrip(engine.kartGrip(kartType));
                actor.setBoost(engine.kartBoost(kartType));
                actor.setDrift(engine.kartDrift(kartType));

                int model = actor.getModelIndex();
                // Borrow an unused node set from the matching pool
                Node[] kartNodes;
                // A slot taken here stays marked until releaseActor finds the same array by
                // identity and clears its flag. If every slot in the chosen pool is taken,
                // kartNodes ends up null.
                if (!actor.isOpponent()) {
                    if (actor.hasFlag(4)) {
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
                        boolean showRear = actor.getStyle() != 0;
                        kartNodes[18].setRenderingEnable(showRear);
                        kartNodes[19].setRenderingEnable(showRear);
                        boolean showFront = actor.getStyle() != 1;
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
                    AnimTrack animation;
                    if ((animation = actor.getAnimator()) == null) {
                        animation = factory.create();
                        actor.setAnimator(animation);
                    }

                    animation.target = kartNodes[25];
                    kartNodes[25].setRenderingEnable(false);
                    animation.reset();
                    animation.stop();
                }

                actor.setNodes(kartNodes);
            } else if (actor.hasFlag(4194304)) {
                // Flag 4194304 actors get an empty outer and inner group pair with no model
                // loaded.
                Node[] pair = new Node[2];
                Group outer = new Group();
                Group inner = new Group();
                outer.addChild(inner);
                pair[0] = outer;
                pair[1] = inner;
                actor.setNodes(pair);
            } else {
                Node[] pair = new Node[2];
                int propModel = engine.propModelId(actor.getPropId());
                Node propNode = engine.getLoader().loadNode(propModel);
                Group outer = new Group();
                Group inner;
                (inner = new Group()).addChild(propNode);
                outer.addChild(inner);
                Engine.applyTexture(propNode, this.backgroundImage);
                pair[0] = outer;
                pair[1] = inner;
                propNode.setScale(0.1F, 0.1F, 0.1F);
                actor.setNodes(pair);
            }

            Node[] rootNode;
            // Every node set root joins the world with scope 8. Actors without nodes are still
            // positioned but never added.
            if ((rootNode = actor.getNodes()) != null && rootNode[0] != null) {
                Engine.setNodeFlags(rootNode[0], 8);
                this.world.addChild(rootNode[0]);
            }

            actor.setPosition(x, y);
            switch (kind) {
                case 5:
                    actor.setSubtype((short) 1);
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
            this.world.removeChild(nodes[0]);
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
            int model = engine.stageModel(stageSet, engine.randomInt(0, engine.stageModelCount(stageSet) - 2), stage);
            models = new int[]{model};
        }

        Node[][] lanes = new Node[models.length][];
        this.laneNodes = lanes;
        this.laneUsed = new boolean[this.laneNodes.length];

        for (int i = 0; i < models.length; ++i) {
            int model = models[i];
            Node bodyModel = this.nodeGrid[model][0];
            Node wheelModel = this.nodeGrid[model][1];
            Node extraModel = this.nodeGrid[model][2];
            short resourceId = engine.getShellNodeId(model);
            Node shell;
            Engine.applyTexture(shell = engine.getLoader().loadNode(resourceId), this.backgroundImage);
            lanes[i] = engine.buildKart(model, bodyModel, wheelModel, shell, extraModel, this.exhaustNode, null, this.beamNode, this.shadowNode, null, null, true);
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
        Node bodyModel = this.nodeGrid[8][0];
        Node wheelModel = this.nodeGrid[8][1];
        Node extraModel = this.nodeGrid[8][2];

        for (int i = 0; i < hazards.length; ++i) {
            hazards[i] = engine.buildKart(8, bodyModel, wheelModel, null, extraModel, this.exhaustNode, null, this.beamNode, this.shadowNode, this.flameNode, this.gridNodeA, true);
            this.altQuadHidden[i] = false;
        }

        // One pooled set per base pool entry plus one per kind 8 and kind 9 entry in kinds. For
        // example, a pool size of 4 with two 8s and one 9 gives 7 sets.
        Node[][] pooled = new Node[engine.getPoolSize() + Engine.countOf(8, this.kinds) + Engine.countOf(9, this.kinds)][];
        this.pooledNodes = pooled;
        this.pooledUsed = new boolean[pooled.length];

        for (int i = 0; i < pooled.length; ++i) {
            int model = Actor.randomModelIndex();
            pooled[i] = engine.buildKart(model, this.nodeGrid[model][0], this.nodeGrid[model][1], null, this.nodeGrid[model][2], this.exhaustNode, this.brakeNode, this.beamNode, this.shadowNode, null, null, false);
            this.pooledUsed[i] = false;
        }

    }

    /**
     * Random value from randomInt scaled by pickScale through FixedMath.mul.
     */
    private final int scaledPick(int min, int max) {
        return FixedMath.mul(super.engine.randomInt(min, max), this.pickScale);
    }

    private final int stepPick(int min, int max) {
        return FixedMath.mul(super.engine.randomInt(min, max), this.pickScale);
    }

    private int pick(int min, int max) {
        return super.engine.randomInt(min, max);
    }

    private final void updateOpponents(int dt) {
        Actor nearestAhead = null;
        Actor nearestBehind = null;
        Actor closestForward = null;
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
            if (stateMachine.state == 41) {
                if (difficulty > 0 && actor.isRacer() && !actor.isLocked() &&
                        (((flags & 1) != 0 && actor.isFront() && previousOffset > offset) ||
                                ((flags & 2) != 0 && offset >= endPosition))) {

                    actor.clearPath();
                    actor.setAirborne(false);
                    int currentMode = this.mode;
                    int checkpointLap = actor.getLapIndex();
                    boolean isPlayer = actor == this.player;

                    if (currentMode == 2 && checkpointLap > 0) {
                        // Example: 5 snapshots at lap 2 give startIndex 3, so only the actor with
                        // rank 2 matches, and the next ball is racersByPosition[1]. checkpointLap
                        // must not exceed the array length.
                        int startIndex = racersByPosition.length - checkpointLap;
                        if (actor.getRank() == startIndex - 1) {
                            Actor nextBall = racersByPosition[checkpointLap - 1];
                            if (nextBall.isPlayer()) {
                                updateDirection();
                            } else {
                                nextBall.deactivate();
                                if (holdDepth > 1) {
                                    TextBuffer buffer = richText.beginBuffer();
                                    // The take/release pair must bracket the format call, and
                                    // the args array is not touched after release.
                                    int[] args = IntPool.instance().take(1);
                                    args[0] = holdDepth;
                                    TextBuffer prefix = richText.nextBuffer(244);
                                    richText.formatTemplate(buffer, prefix, args);
                                    IntPool.instance().release();
                                    queueMessage(buffer, false);
                                }
                            }
                        }
                    }

                    int lapTime = actor.getLapTime();
                    if (checkpointLap > 0) {
                        actor.setStoredTime(actor.getStoredTime() + lapTime);
                        actor.resetLapTime();
                    }

                    // Once the lap count reaches difficulty, motion is reset, except in mode 6.
                    if (currentMode != 6 && checkpointLap >= difficulty) {
                        actor.resetMotion();
                    }

                    if (isPlayer && checkpointLap != 0 && currentMode != 5) {
                        // A value of 0 or less means unset. Otherwise this keeps the smallest
                        // lap time seen.
                        if (bestLapTime <= 0 || lapTime < bestLapTime) {
                            bestLapTime = lapTime;
                        }

                        if (actor.isLocked()) {
                            damageState = 0;
                            resetState();
                            updateDirection();
                        }

                        if (currentMode == 1) {
                            TextBuffer buffer = richText.beginBuffer();
                            if (checkpointLap == difficulty - 1) {
                                richText.appendBufferAt(183);
                            } else {
                                buffer = formatLapText();
                            }

                            if (!actor.isLocked()) {
                                queueMessage(buffer, false);
                            }
                        } else if (currentMode == 3) {
                            if (getMedalTier() == -1) {
                                stateMachine.go(43);
                            } else {
                                stateMachine.go(42);
                            }
                        } else if (currentMode == 4) {
                            if (getMedalTier() == -1) {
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
                        stateMachine.go(43);
                    }
                }

                // `offset << 1` doubles the current offset. Example: previous 10 and current 4
                // snap, since 10 > 8.
                if (previousOffset > offset << 1 || (flags & 2) != 0) {
                    actor.snapToGround();
                }

                if (!actor.isFront() && actor.isFinished() && actor.getHeight() > 2) {
                    actor.setAirborne(true);
                }
            }

            if (actor.isPlayer()) {
                if (checkpointPoints != null) {
                    frameTime += dt;
                    // Runs from -200 up past 200, then jumps back to -200.
                    frameTime = frameTime > 200 ? -200 : frameTime;
                    for (int cp = 0; cp < checkpointPoints.length; ++cp) {
                        if (this.checkpointSpeeds[cp] <= 0) {
                            // warn shortly before the checkpoint, record the speed when it is reached
                            int warnAt = pointPositions[checkpointPoints[cp]] - 0x140000;
                            if (previousOffset < warnAt && offset >= warnAt) {
                                showMessage(255, true, false);
                            }
                            int reachAt = pointPositions[checkpointPoints[cp]] - 0x20000;
                            if (previousOffset < reachAt && offset >= reachAt) {
                                int speed = actor.getSpeed();
                                // The recorded value is at least 1, so checkpointSpeeds[cp] turns
                                // positive and the `checkpointSpeeds[cp] <= 0` guard stops this
                                // checkpoint from firing again.
                                int speedReading = (speed >> 12) > 0 ? speed >> 12 : 1;
                                this.checkpointSpeeds[cp] = speedReading;
                                // checkpointsPassed is incremented once per recorded checkpoint and
                                // never reset here, so recordedSpeeds needs a slot for every
                                // checkpoint crossed.
                                recordedSpeeds[checkpointsPassed] = speedReading;
                                startTimer(500);
                                checkpointsPassed++;
                                TextBuffer buffer = richText.beginBuffer();
                                richText.appendInt(Engine.convertUnits(speedReading));
                                richText.appendFragment(new TextBuffer(" "));
                                if (Engine.isUnitMetric()) {
                                    richText.appendFragment(richText.nextBuffer(218));
                                } else {
                                    richText.appendFragment(richText.nextBuffer(219));
                                }
                                priorityMessageTime = 0;
                                queueMessage(buffer, false);
                                if (!super.engine.isTipShown(8) && cp < checkpointPoints.length - 1
                                        && getMedalTier() == 3) {
                                    super.engine.markMessageShown(8);
                                }
                            }
                        }
                    }
                }
                tickTrackEffects(dt);
                actor.syncTrack();
            } else {
                int distance = actor.getOffset();
                int speed = Math.abs(actor.getSpeed());

                if (!actor.isSettled()) {
                    // Grounded while the absolute speed is below 0x100000. Settled actors keep
                    // their state.
                    actor.setGrounded(speed < 0x100000);
                }

                if (actor.hasFlag(4)) {
                    // Non-negative offsets keep the smallest, negative ones keep the largest, so
                    // these hold the closest actor on each side. The null test admits the first
                    // candidate even at the MAX_VALUE or MIN_VALUE start.
                    if (distance >= 0 && (distance < bestAhead || nearestAhead == null)) {
                        bestAhead = distance;
                        nearestAhead = actor;
                    } else if (distance < 0 && (distance > bestBehind || nearestBehind == null)) {
                        bestBehind = distance;
                        nearestBehind = actor;
                    }
                }

                if (actor.isRacer()) {
                    if (distance >= 0 && (distance < bestForward || closestForward == null)) {
                        bestForward = distance;
                        closestForward = actor;
                    } else if (distance < 0 && (distance > bestBackward || closestBackward == null)) {
                        bestBackward = distance;
                        closestBackward = actor;
                    }
                }

                if (actor.hasFlag(1)) {
                    if (distance > 0) {
                        // Open window 0x110000..0x150000 ahead. The right check uses
                        // -0x90000..-0x50000 behind.
                        if (Math.abs(distance - 0x130000) < 0x20000) {
                            blockedLeft = true;
                        }
                    } else if (Math.abs(distance + 0x70000) < 0x20000) {
                        blockedRight = true;
                    }
                }

                if (actor.hasFlag(0x80000000) || (actor.getType() == 4 && actor.getSubtype() == 1)) {
                    // carried is cleared before deactivate so that it never refers to a killed actor.
                    if (distance < -0x260000) {
                        if (carried == actor) {
                            carried = null;
                        }
                        actor.deactivate();
                    }
                }

                if (!player.isInAction() && !super.engine.isSpecialMode() && actor.hasFlag(0x80000000) &&
                        distance < 0 && actor.lacksFlag(0x20000000)) {
                    // Score is only awarded after frame 250.
                    if (frameCount > 250) {
                        if (actor.getType() == 24) {
                            super.engine.addStat(0x2000000, 1);
                        } else if (actor.getType() == 23) {
                            super.engine.addStat(0x1000000, 1);
                        }
                    }

                    // Set after the score check, marking the actor as handled in this pass.
                    actor.addFlags(0x20000000);
                }
            }

            // Skipped for actors left by either continue.
            actor.setColliding(false);
        }

        if (!super.engine.isSpecialMode()) {
            if (nearbyKartCount <= 0) {
                if (dirty) {
                    dirty = false;
                }
            } else {
                int speedLevel = super.engine.getBonusValue(super.engine.getSpeedLevel());
                if (speedLevel == 0) {
                    speedLevel = 393216;
                }

                Actor nearest;
                if (nearestBehind != null && nearestAhead != null) {
                    // The nearer of the two by absolute offset wins. A tie goes to the actor
                    // ahead.
                    nearest = Math.abs(nearestBehind.getOffset()) < Math.abs(nearestAhead.getOffset()) ? nearestBehind : nearestAhead;
                } else if (nearestBehind != null) {
                    nearest = nearestBehind;
                } else {
                    nearest = nearestAhead;
                }

                if (nearest != null) {
                    boolean inRange;
                    if (!player.isPlayer() && !nearest.isPlayer()) {
                        inRange = false;
                    } else {
                        Actor leader = player.isPlayer() ? player : nearest;
                        int dist = Math.abs(player.distanceTo(nearest));
                        // In range needs a distance of at most 0x18000 and, unless the leader has
                        // flag 2048, a lateral offset within 0x10000.
                        if (dist > 0x18000) {
                            inRange = false;
                        } else if (!leader.hasFlag(2048) &&
                                Math.abs(player.lateralOffsetTo(nearest)) > 0x10000) {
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
                        if ((gap = Math.max(nearestAhead != null ? bestAhead : 0,
                                nearestBehind != null ? -bestBehind : 0)) < 0x80000) {
                            // This adds the magnitude of a negative lateralOffset and adds nothing
                            // when lateralOffset is zero or positive.
                            addProgress(-Math.min(0, lateralOffset));
                        } else {
                            // In this branch gap loses 0x80000, so the check on lateralOffset
                            // below compares the excess, not the raw gap.
                            gap -= 0x80000;
                            // The ratio is capped at 65536 before scaling, so the drain per tick
                            // has an upper bound however large gap gets.
                            addProgress(-(dt * FixedMath.mul(Math.min(65536, FixedMath.div(gap, 0x40000)),
                                    0x100000) / 1000));
                        }
                        if (lateralOffset < -0x5a0000 && gap < 0x120000) {
                            addProgress(-0x5a0000 - lateralOffset);
                        }
                    }

                    setLocked(areInRange(player, nearest));

                    if (mode == 7) {
                        setSteer(Math.min(lateralOffset, 0x5a0000));
                        setSteer(Math.max(lateralOffset, -0x5a0000));
                    }

                    // Dividing by 500 gives twice the in-range rate.
                    if (player.getSpeed() < 0x28000 && Math.abs(nearest.getOffset()) < 0x80000) {
                        addProgress(dt * speedLevel / 500);
                    }

                    // ±0x640000 are the end thresholds for lateralOffset in every mode.
                    if (lateralOffset >= 0x640000) {
                        stateMachine.go(44);
                    } else if (lateralOffset <= -0x640000) {
                        clearEntities();
                    }

                    if (nearbyKartCount >= 2) {
                        for (int i = 0; i < actors.length; ++i) {
                            Actor actor;
                            // Drops pursuers more than 0x120000 behind, but keeps nearestBehind when
                            // nothing is ahead, so the sole pursuer survives.
                            if ((actor = actors[i]).isActive() && actor.hasFlag(4) &&
                                    actor.getOffset() < -0x120000 &&
                                    (actor != nearestBehind || nearestAhead != null) &&
                                    mode != 4) {
                                removeEntity(actor);
                                actor.deactivate();
                            }
                        }
                    }
                }
            }
        } else if (mode == 5) {
            if (player.lacksFlag(2097152) && closestForward != null && activePhysics == null) {
                startSequence(closestForward);
            }

            int speedLevel = super.engine.getBonusValue(super.engine.getSpeedLevel());
            if (speedLevel == 0) {
                speedLevel = 1310720;
            }

            if (closestBackward != null && areNear(player, closestBackward)) {
                addProgress(dt * speedLevel / 1000);
            } else if (closestForward != null && areNear(player, closestForward)) {
                addProgress(dt * speedLevel / 1000);
            } else {
                int gap;
                if ((gap = Math.max(closestForward != null ? bestForward : 0,
                        closestBackward != null ? -bestBackward : 0)) < 0x40000) {
                    // Fixed drain while the nearest actor is within 0x40000. Example: dt=16 gives
                    // 16*6553/1000 = 104.
                    addProgress(-(dt * 6553 / 1000));
                } else {
                    addProgress(-(dt * (6553 + FixedMath.mul(Math.min(65536,
                            FixedMath.div(gap - 0x40000, 0x60000)), 255591)) / 1000));
                }
            }

            setLocked(areInRange(player, closestBackward != null ? closestBackward : closestForward));

            if (lateralOffset >= 0x640000) {
                onAction(closestForward != null ? closestForward : closestBackward);
            } else if (lateralOffset <= -0x640000) {
                showMessage(241, true, false);
                stateMachine.go(43);
            }
        } else if (mode == 6 || mode == 7) {
            if (player.lacksFlag(2097152)) {
                if (closestForward != null && closestForward.lacksFlag(32) && Math.abs(closestForward.getOffset()) < 0x40000) {
                    startSequence(closestForward);
                }
            } else if (countdownTimer >= 0 && (countdownTimer -= dt) < 0) {
                countdownTimer = -1;
                player.clearFlags(2097152);
                player.refresh();
                if (priorityMessageTime > 0) {
                    alarmCount = priorityMessageTime;
                }
            }

            boolean touching = false;
            if (player.hasFlag(2097152)) {
                int speedLevel = super.engine.getBonusValue(super.engine.getSpeedLevel());
                if (speedLevel == 0) {
                    speedLevel = 2293760;
                }

                if (closestBackward != null && areNear(player, closestBackward)) {
                    // dt*speedLevel is computed in int. With the default 2293760 it overflows once
                    // dt exceeds about 936.
                    addProgress(dt * speedLevel / 1000);
                    touching = true;
                } else if (closestForward != null && areNear(player, closestForward)) {
                    addProgress(dt * speedLevel / 1000);
                    touching = true;
                } else {
                    int gap;
                    if ((gap = Math.max(closestForward != null ? bestForward : 0,
                            closestBackward != null ? -bestBackward : 0)) < 0xa0000) {
                        addProgress(0);
                    } else {
                        addProgress(-(dt * FixedMath.mul(Math.min(65536,
                                FixedMath.div(gap - 0xa0000, 0xa0000)), 983040) / 1000));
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
                    if ((caught = closestForward != null ? closestForward : closestBackward) != null && !caught.isInAction()) {
                        caught.playAnimation(super.engine.randomPercent() < 50 ? 13 : 14);
                    }
                } else if (lateralOffset <= -0x640000) {
                    // Arms the release countdown above so that flag 2097152 is cleared on a later
                    // tick.
                    countdownTimer = 1;
                    Actor lost;
                    if ((lost = closestForward != null ? closestForward : closestBackward) != null) {
                        lost.clearFlags(32);
                        showMessage(240, true, false);
                        lost.deactivate();
                        randomCarDelay = super.engine.randomInt(1000, 5000);
                    }
                }
            }

            setLocked(touching);

            if (stateMachine.state == 41 && mode != 7) {
                fallTimer -= dt;
                // Clamped to 0 so the timer does not keep going negative after time is up. This
                // does not run in mode 7.
                if (fallTimer <= 0) {
                    System.out.println("time up");
                    fallTimer = 0;
                    player.clearFlags(2097152);
                    player.refresh();
                    stateMachine.go(42);
                }
            }
        }

        // These are written even when the passes above found nothing, so stale picks are replaced
        // with null.
        focusActor = nearestAhead;
        chaseCar = nearestBehind;
        activePhysics = closestForward;
        fallbackPhysics = closestBackward;
    }

    private void tickTimers(int dt) {
        for (int i = 0; i < actors.length; ++i) {
            Actor actor;
            if ((actor = actors[i]).isActive() && actor.hasFlag(0x00400000)) {
                actor.advance(dt);
            }
        }
    }

    private int computeSpawnPosition() {
        int ahead = 0x130000;
        int spawnPos;
        Board board;
        // pendingBall must be set before this is called.
        spawnPos = (board = pendingBall.getTrack()).wrap(pendingBall.getPosition() + ahead);

        if (carried != null && carried.isActive()) {
            int trackLen = board.getLength();
            int carriedPos = carried.getPosition();
            int diff;
            // shortest signed distance on the looping track
            if ((diff = spawnPos - carriedPos) > trackLen / 2) {
                diff -= trackLen;
            } else if (diff < -trackLen / 2) {
                diff += trackLen;
            }
            // A negative diff also passes this test, so the position is then taken 0x70000 past
            // carried.
            if (diff < 0x70000) {
                spawnPos = board.wrap(carriedPos + 0x70000);
            }
        }
        return spawnPos;
    }

    /**
     * Counter, not a flag. Each call must be matched by unlockInput. Nothing stops the count from
     * going negative.
     */
    public final void lockInput() {
        inputLockCount++;
    }

    public final void unlockInput() {
        inputLockCount--;
    }

    public final void suspendUpdates() {
        suspendCount++;
    }

    public final void resumeUpdates() {
        suspendCount--;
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
        scopeDepth++;
        activeFlags |= 1;
    }

    public final void endScope() {
        scopeDepth--;

        if (scopeDepth <= 0) {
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

            int lateral = super.engine.randomInt(0, 52428);
            Actor car;

            if ((car = acquireActor(3, lane, spawnPos, lateral)) != null) {
                int minOff = super.engine.getOffsetX();
                int maxOff = super.engine.getOffsetY();
                int baseSpeed = super.engine.randomInt(minOff, maxOff);
                car.setBaseSpeed(baseSpeed);
                car.clearPath();
                // Only updated when acquireActor succeeds, so a failed spawn does not change which
                // lane is avoided next time.
                lastSpawnIndex = lane;
            }
            return car;
        }

        return null;
    }

    private Actor spawnPowerup(int spawnPos) {
        int lateral = super.engine.randomInt(0, 52428);
        // Counted even when acquireActor returns null.
        leftTrafficCount++;
        return acquireActor(4, -1, spawnPos, lateral);
    }

    private Actor spawnBarrier(int spawnPos) {
        boolean right = super.engine.randomInt(0, 1) == 1;
        int lateral = 0;

        if (right) {
            lateral = 72089;
        } else {
            lateral = -72089;
        }

        // acquireActor's result is used without a null check here, so a slot must be available.
        Actor barrier = acquireActor(5, -1, spawnPos, lateral);
        barrier.setSubtype((short) 1);

        int[] bounds = super.engine.getModelBounds(barrier.getPropId());
        // The subtraction happens before the shift. Example: bounds[1]=0, bounds[3]=0x8000 gives
        // halfw=0x4000, so a right barrier sits at 72089+16384=88473.
        int halfw = bounds[3] - bounds[1] >> 1;

        if (right) {
            barrier.setDirection(2);
            barrier.setLateral(lateral + halfw);
        } else {
            barrier.setDirection(3);
            barrier.setLateral(lateral - halfw);
        }

        rightTrafficCount++;
        return barrier;
    }

    private void spawnObstaclePair(int spawnPos, int kind, boolean paired) {
        Engine e = super.engine;
        boolean right = e.randomInt(0, 1) == 1;

        int lateral = 0;

        // Kind 23 spawns at 32768..52428 from the centre, other kinds at 16384..32768, on a random
        // side.
        if (kind == 23) {
            if (right) {
                lateral = e.randomInt(32768, 52428);
            } else {
                lateral = -e.randomInt(32768, 52428);
            }
        } else {
            if (right) {
                lateral = e.randomInt(16384, 32768);
            } else {
                lateral = -e.randomInt(16384, 32768);
            }
        }

        // Pairing is turned off once leftTrafficCount + rightTrafficCount + 2 exceeds the two traffic limits.
        if (leftTrafficCount + rightTrafficCount + 2 > e.getLeftTrafficLimit() + e.getRightTrafficLimit()) {
            paired = false;
        }

        Actor first = acquireActor(5, -1, spawnPos, lateral);
        first.setSubtype((short) 1);

        int[] bounds = e.getModelBounds(first.getPropId());
        int[] shadowColors = getFootprint(kind);

        int width = bounds[3] - bounds[1];
        // `>>` binds looser than `-`, so this adds half of (shadowColors[2] - shadowColors[0]) to
        // the width.
        int carLength = width + (shadowColors[2] - shadowColors[0] >> 1);

        int carriedLateral;

        int mid;
        if (right) {
            first.setDirection(2);
            mid = lateral + (width >> 1);
            first.setLateral(mid);
            carriedLateral = mid - carLength;
        } else {
            first.setDirection(3);
            mid = lateral - (width >> 1);
            first.setLateral(mid);
            carriedLateral = mid + carLength;
        }

        first.markStart();
        first.markEnd();

        if (paired) {
            // secondOffset is one carLength further out, and carriedLateral then moves back by
            // the same amount. So carried lands in the same place with or without the pair.
            // Example, right side: lateral=40000, width=8000, shadow span 4000 gives
            // carLength=10000, mid=44000, carriedLateral=34000, second at 24000, carried at 34000.
            int secondOffset = carriedLateral + (right ? -carLength : carLength);

            Actor second = acquireActor(5, -1, spawnPos, secondOffset);
            second.setSubtype((short) 1);
            second.setDirection(right ? 3 : 2);
            second.markStart();
            second.markEnd();
            rightTrafficCount++;
            carriedLateral = secondOffset + (right ? carLength : -carLength);
        }

        rightTrafficCount++;
        if (kind == 24) {
            showMessage(249, true, true);
        } else if (kind == 23) {
            showMessage(248, true, true);
        }

        carried = acquireActor(kind, -1, spawnPos, carriedLateral);

        sortByPosition();
    }

    /**
     * Ascending bubble sort by position. Each pass fixes the largest element at the end, so the
     * range shrinks. Equal positions are not swapped. An empty or single-element array ends after
     * one pass.
     */
    private void sortByPosition() {
        Actor[] v = this.actorsByPosition;
        final int n = v.length;

        boolean sorted = false;
        int end = n - 1;

        while (!sorted) {
            sorted = true;
            for (int i = 0; i < end; ++i) {
                final int position = v[i].getPosition();

                if (v[i + 1].getPosition() < position) {
                    Actor swap = v[i];
                    v[i] = v[i + 1];
                    v[i + 1] = swap;
                    sorted = false;
                }
            }
            end--;
        }
    }

    private void sortSnapshots() {
        Actor[] v = this.racersByPosition;
        final int n = v.length;

        {
            boolean sorted = false;
            int i = n - 1;
            while (!sorted) {
                sorted = true;

                for (int j = 0; j < i; ++j) {
                    final int posA = v[j].getPosition();
                    final int posB = v[j + 1].getPosition();
                    final int lapA = v[j].getLapIndex();
                    final int lapB = v[j + 1].getLapIndex();
                    final boolean finishedA = v[j].isFinished();
                    final boolean finishedB = v[j + 1].isFinished();

                    boolean isPass = false;

                    // Swapping when only A has finished moves finished actors toward the end of the
                    // array.
                    if (finishedA && !finishedB) {
                        isPass = true;
                    } else if (!finishedA && finishedB) {
                        isPass = false;
                    } else {
                        // With flag bit 0, lap orders first and position breaks ties. Otherwise
                        // position alone decides.
                        if ((this.flags & 1) != 0) {
                            if (lapB < lapA) {
                                isPass = true;
                            } else {
                                if (lapA == lapB && posB < posA) {
                                    isPass = true;
                                } else {
                                    isPass = false;
                                }
                            }
                        } else {
                            if (posB < posA) {
                                isPass = true;
                            } else {
                                isPass = false;
                            }
                        }
                    }

                    if (isPass) {
                        Actor swap = v[j];
                        v[j] = v[j + 1];
                        v[j + 1] = swap;
                        sorted = false;
                    }
                }

                i--;
            }
        }

        // Read before ranks are reassigned, so a change of the player's rank triggers
        // addStateFlags.
        final int before = player.getRank();

        for (int j = 0; j < n; ++j) {
            // Reversed: the last element gets rank 0 and the first gets n-1.
            v[j].setRank(n - j - 1);
        }

        if (before != player.getRank()) {
            addStateFlags(remainingTime);
        }
    }

	/**
	 * Enables rendering of the track segments around the focus position and
	 * spawns or removes the actors placed on segments that change visibility.
	 */
	private void updateSegmentVisibility() {
		Board track = this.trackSpline;
		int position = followTarget.getPosition();
		if (forcedPosition != -1) {
			position = forcedPosition;
		}
		int behind = 262144;
		if (lookAtActive && activeTarget.getDirection() < 0) {
			behind = 786432;
		}
		int backSegment = track.segmentAt(position - behind);
		int frontSegment = track.segmentAt(position + 1310720);
		int backNode = track.toNodeIndex(backSegment);
		int frontNode = track.toNodeIndex(frontSegment);
		int lastVisible;
		int firstVisible;
		// On tracks with direction 1 the group order runs against the track, so the node behind
		// the focus gives the last visible group instead of the first.
		if (1 == super.engine.getReverseFlag(super.engine.getTrackId())) {
			lastVisible = track.toGroupIndex(backNode);
			firstVisible = track.toGroupIndex(frontNode);
		} else {
			firstVisible = track.toGroupIndex(backNode);
			lastVisible = track.toGroupIndex(frontNode);
		}
		// the visible range may wrap around the end of the group list
		boolean visible = lastVisible < firstVisible;
		Group[] groups = this.groups;
		for (int segment = 0; segment < segmentCount; segment++) {
			if (segment == firstVisible) {
				visible = true;
			}
			if (visible != groups[segment].isRenderingEnabled()) {
				groups[segment].setRenderingEnable(visible);
				if (visible) {
					int count = pointLaterals.length;
					for (int k = 0; k < count; k++) {
						Actor actor;
						// Types 4 and 5 are placed only once per race through the pointUsed entries;
						// other types are placed again each time their segment comes back into
						// view. A null from acquireActor leaves the entry unmarked, so it is tried
						// again later.
						if (pointSegments[k] == segment && (super.engine.getObjectFlags(kinds[k]) & 0x10) == 0
								&& (kinds[k] != 4 && kinds[k] != 5 || !pointUsed[k])
								&& (actor = acquireActor(kinds[k], -1, pointPositions[k], pointLaterals[k])) != null) {
							actor.setSpawnIndex((short) k);
							actor.setBaseSpeed(intensities[k] << 16);
							pointUsed[k] = true;
						}
					}
					if (actorsByPosition != null && actorsByPosition[0] != null) {
						sortByPosition();
					}
					if (mode != 6) {
						int linePos = -1;
						// The start line is added only on circuits (bit 2 of flags clear)
						// while the player is alive; the finish line is skipped when it sits at
						// the track's own finish position.
						if (startPointPos == segment && (flags & 2) == 0 && player.isActive()) {
							linePos = startPosition;
						} else if (endPointPos == segment && endPosition != track.getFinishPos()) {
							linePos = endPosition;
						}
						if (linePos != -1) {
							acquireActor(17, -1, linePos, 0);
						}
					}
				} else {
					Actor[] actors = this.actors;
					for (int k = 0; k < actors.length; k++) {
						Actor actor = actors[k];
						short spawnIndex = actor.getSpawnIndex();
						// The spawn index is checked for being non-negative before it indexes
						// pointSegments, because actors not created from the spawn lists carry a
						// negative one.
						if (actor.isActive() && (actor.hasFlag(16) && spawnIndex >= 0 && pointSegments[spawnIndex] == segment
								|| actor.hasFlag(4194304) && actor.getSegment() == segment)) {
							actor.deactivate();
						}
					}
				}
			}
			if (segment == lastVisible) {
				visible = false;
			}
		}
	}

	private void beginFovChange(int target, int duration) {
		// A change still running is first jumped to its target, so the new change starts from
		// there and not from an in-between value.
		if (fovBlending) {
			fov = targetFov;
		}
		fovBlending = true;
		targetFov = target;
		startFov = fov;
		fovBlendTime = duration;
		fovBlendElapsed = 0;
	}

	public final void paintSelf(Graphics graphics) {
		int screenState;
		if ((screenState = stateMachine.state) != 40 && screenState != 37) {
			stateMachine.paintLayer(graphics, 0, 0, sceneWidth, sceneHeight);
			if (loadProgress < 100) {
				input.draw(graphics, 70, 0, 0, sceneWidth, sceneHeight, 0);
			}
		}
	}

	public final void handleKeys(int delta, int[] keys) {
		stateMachine.handleKeys(0, keys);
		if (stateMachine.isQueued()) {
			return;
		}
		int keysDown = keys[1];
		int keysPressed = keys[0];
		switch (stateMachine.state) {
			case 36:
			case 37:
				return;
			case 41:
			case 49: {
				Actor player = this.player;
				player.resetInput();
				player.setBraking(false);
				buttonMask = 0;
				if (testBit(32784, keysDown)) {
					buttonMask |= 1;
				}
				if (testBit(65600, keysDown)) {
					buttonMask |= 2;
				}
				// A boost needs more than 20.0 energy, a boost left and no boost already running.
				if (isKeyHit(keysDown, keysPressed, 8196, 0) && boostEnergy > 1310720 && alertLevel > 0
						&& (stateMachine.state == 41 || stateMachine.state == 49) && !player.isBoosting() && canUseSpecialAction()) {
					player.setBoosting(true);
					if (mode == 7 && phase == 11) {
						enabled = true;
					}
				}
				if (testBit(16640, keysDown)) {
					if (player.getSpeed() >> 12 > 0) {
						super.engine.playSound(7);
					}
					player.setBraking(true);
				}
				if (isKeyHit(keysDown, keysPressed, 4128, 0) && (mode != 7 || phase >= 9 && phase < 24)) {
					if (!endFlag) {
						// Zoom needs a speed above 2.5 and a charge above 25.0; pressing the key
						// again while zoomed ends it.
						if (player.getSpeed() > 163840 && boostAmount > 1638400) {
							endFlag = true;
							boostTimer = 0;
							beginFovChange(3276800, 1000);
						}
					} else {
						reset();
					}
					addStateFlags(0);
				}
				if (super.engine.isSpecialMode() && player.hasFlag(2097152)) {
					if (isKeyHit(keysDown, keysPressed, 2, 0) && (mode != 7 || phase == 32)) {
						if (extraLives > 0) {
							extraLives--;
							spawnObstaclePair(computeSpawnPosition(), 23, false);
						}
					}
					if (isKeyHit(keysDown, keysPressed, 8, 0) && (mode != 7 || phase == 34)) {
						if (bombCount > 0) {
							bombCount--;
							spawnObstaclePair(computeSpawnPosition(), 24, false);
						}
					}
				}
				if (mode == 7) {
					switch (phase) {
						case 5:
							if (testBit(98640, keysDown)) {
								finish();
							}
							break;
						default:
							break;
					}
					return;
				}
				break;
			}
			case 47:
				if (isKeyHit(keysDown, keysPressed, 4128, 1)) {
					handleConfirm();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * True when any of the masked bits is set in the key state.
	 */
	private static boolean testBit(int mask, int keys) {
		if ((mask & keys) != 0) {
			return true;
		}
		return false;
	}

	private boolean canUseSpecialAction() {
		// In the tutorial, special actions are allowed only in game states 11 to 23.
		if (mode == 7 && (phase < 11 || phase >= 24)) {
			return false;
		}
		return true;
	}

	/**
	 * Pushes the second actor in front of or behind the first one along the track
	 * and, if they still overlap, sideways as well.
	 */
	private static void separateBodies(Actor first, int position, int firstHalf, Actor second, int secondHalf, boolean ahead) {
		// The second actor is placed so the two bodies just touch: the sum of both half lengths in
		// front of or behind the position.
		int secondPos = ahead ? position + firstHalf + secondHalf : position - firstHalf - secondHalf;
		// The bounce is 10.0 times the altitude gap scaled by about 0.205 and capped at 1.0; a gap
		// of 2.0 gives about 0.41, so a bounce of about 4.1.
		int bounce = FixedMath.mul(655360,
				Math.min(65536, FixedMath.mul(Math.abs(first.getHeight() - second.getHeight()), 13429)));
		if (ahead) {
			first.placeBehind(position);
			second.placeAhead(secondPos);
			second.pushLateral(bounce);
		} else {
			first.placeAhead(position);
			second.placeBehind(secondPos);
			second.pushLateral(-bounce);
		}
		// Addition binds before the shift, so this compares against a quarter of the summed
		// lengths. Sideways separation uses widths of 1.5 times the half sizes (98304).
		if (first.distanceTo(second) < first.getLength() + second.getLength() >> 2) {
			int firstX = first.getLateral();
			int secondX = second.getTargetX();
			int firstWidth = FixedMath.mul(firstHalf, 98304);
			int secondWidth = FixedMath.mul(secondHalf, 98304);
			if (ahead && firstX + firstWidth > secondX - secondWidth) {
				second.setLateral(firstX + firstWidth + secondWidth);
				return;
			}
			if (!ahead && firstX - firstWidth < secondX + secondWidth) {
				second.setLateral(firstX - firstWidth - secondWidth);
			}
		}
	}

	private static boolean areNear(Actor first, Actor second) {
		if (!first.isCollidable() && !second.isCollidable()) {
			return false;
		}
		if (Math.abs(first.distanceTo(second)) > 72089) {
			return false;
		}
		if (Math.abs(first.lateralOffsetTo(second)) > 36044) {
			return false;
		}
		return true;
	}

	private static boolean areInRange(Actor first, Actor second) {
		if (first != null && second != null) {
			if (!first.isCollidable() && !second.isCollidable()) {
				return false;
			}
			if (Math.abs(first.distanceTo(second)) > 196608) {
				return false;
			}
			if (Math.abs(first.lateralOffsetTo(second)) > 131072) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Steers the first actor away from the second one, harder the faster
	 * they approach each other.
	 */
	private static void alignHeading(Actor first, Actor second) {
		int x = first.getLateral();
		int otherX = second.getLateral();
		int speed = second.getSpeed();
		// Unless both move the same way, the closing speed is the difference of their speeds.
		// Steering grows linearly to 3.5 at a closing speed of 9.375; with equal X no steering is
		// set.
		if (!Actor.movingTogether(first, second)) {
			speed -= first.getSpeed();
		}
		int steer = FixedMath.mul(229376, FixedMath.div(Math.min(speed, 614400), 614400));
		if (x > otherX) {
			first.setSteer(-steer);
		} else if (x < otherX) {
			first.setSteer(steer);
		}
		first.startHitAnimation(0, 0);
	}

	/**
	 * Slows both actors down after a collision and spawns sparks between them.
	 */
	private void collideBodies(Actor first, Actor second) {
		first.setColliding(true);
		second.setColliding(true);
		int crash = super.engine.getCrashFactor(second.getType());
		// Example with crash 0.25 (16384): a speed of 10.0 drops to 7.5 and the second actor gets
		// 1.1 times that, 8.25. With crash 0 the transfer is 0, so the second actor stops.
		int keep = 65536 - crash;
		int transfer = crash > 0 ? 72089 : 0;
		Actor player = this.player;
		if (first == player) {
			triggerShake(crash);
			autoFlag = false;
		}
		int speed = first.getSpeed();
		// The player keeps full speed when hitting an actor that has the sign bit of its extra
		// flags set.
		int firstSpeed = first == player && second.hasFlag(Integer.MIN_VALUE) ? speed
				: Math.max(0, FixedMath.mul(speed, keep));
		int secondSpeed = Math.max(0, FixedMath.mul(firstSpeed, transfer));
		first.setSpeed(firstSpeed);
		second.setSpeed(secondSpeed);
		if (crash > 32768) {
			first.startHitAnimation(6, 1);
		}
		if (crash > 0) {
			second.onHit();
		}
		int lateral = first.getLateral() + second.getLateral() >> 1;
		// The sparks use the first actor's reduced speed and sit midway between the two actors.
		spawnCollisionSparks(first.getSpeed(), first.getPosition() + second.getPosition() >> 1, lateral);
	}

	private void addPoints(int amount) {
		if (amount != 0) {
			// a popup still showing is topped up instead of replaced
			if (4 == dragSpeedMode && damageState != 0) {
				showPointsPopup(popupPoints + amount);
			} else {
				showPointsPopup(amount);
			}
			distanceTotal += amount;
		}
	}

	private void spawnCollisionSparks(int speed, int position, int lateral) {
		if (sparkCooldown > 0) {
			return;
		}
		AnimTrack[] sparks = this.sparkAnims;
		int slot;
		// The first of the five spark animations not playing is used; if all five play, no spark
		// is made. The cooldown of 200 also caps the rate.
		for (slot = 0; slot < 5 && sparks[slot].isPlaying(); slot++) {}
		Actor spark;
		if (slot < 5 && (spark = acquireActor(16, -1, 0, 0)) != null) {
			spark.setPosition(position, lateral);
			spark.setSpeed(speed);
			AnimTrack anim = sparks[slot];
			anim.play(13, true, false);
			Node node = sparkNodes[slot];
			Engine.resetNode(node);
			Engine.setNodeFlags(node, 8);
			spark.setAnimator(anim);
			((Group) spark.getNodes()[1]).addChild(node);
			sparkCooldown = 200;
		}
	}

	private final void applyClipRect() {
		int[] clipBounds = this.clipRect;
		clipBounds[2] = this.sceneWidth;
		clipBounds[3] = 0;
		clipBounds[0] = this.sceneWidth;
		clipBounds[1] = this.sceneHeight - this.clipRect[3];
		richText.setLayout(3);
	}

	/**
	 * @param flags the bits to set; -1 sets all bits except 0x200 unless it is in {@link #remainingTime}
	 */
	private final void addStateFlags(int flags) {
		if (flags == -1) {
			flags &= 0xfffffdff | remainingTime;
		}
		stateFlags |= flags;
	}

	private final void clearStateFlags(int flags) {
		stateFlags &= ~flags;
	}

	private final void updateStateFlags(int delta) {
		switch (stateMachine.state) {
			case 36:
			case 47:
				// These states replace all flags and return before the per-frame updates below;
				// state 39 adds its flag and goes on.
				stateFlags = 0;
				addStateFlags(262144);
				return;
			case 38:
				stateFlags = 0;
				addStateFlags(393216);
				return;
			case 39:
				addStateFlags(131072);
				break;
			case 42:
				stateFlags = 0;
				addStateFlags(131072);
				return;
			case 50:
				stateFlags = 0;
				return;
			default:
				break;
		}
		addStateFlags(16);
		if ((stateMachine.state == 41 || stateMachine.state == 39) && mode != 7) {
			addStateFlags(1);
		}
		if (!consumeStateEvent()) {
			cycleMs -= delta;
			// The cycle wraps every 4000 instead of being reset, so leftover time carries over.
			if (cycleMs < 0) {
				cycleMs += 4000;
			}
			if (damageState != 0) {
				if (damageState == 2) {
					int time = popupTime;
					int duration;
					int next;
					// The popup ends once its time reaches the animation length, and the time is
					// held at that length.
					if ((duration = input.getDuration(39, time)) <= time + delta) {
						next = duration;
						damageState = 0;
					} else {
						next = time + delta;
					}
					popupTime = next;
				}
			}
		}
		switch (mode) {
			case 7:
				remainingTime = 0;
				if (phase > 0) {
					addStateFlags(524288);
				} else {
					clearStateFlags(524288);
				}
				if (mode == 7) {
					clearStateFlags(1048576);
				}
				break;
			default:
				remainingTime = 512;
				addStateFlags(remainingTime);
				break;
		}
		clearStateFlags(2);
		if (player != null) {
			addStateFlags(4);
		}
	}

	private TextBuffer formatRankText() {
		Scene scene = this.richText;
		TextBuffer text = scene.beginBuffer();
		int rank = player.getRank() + 1;
		int total = racersByPosition.length;
		// The shown rank is kept between 1 and the racer count.
		int shown = Math.min(Math.max(rank, 1), total);
		int[] args = IntPool.instance().take(2);
		args[0] = shown;
		args[1] = total;
		scene.formatTemplate(text, scene.nextBuffer(202), args);
		// Each take is matched by this release so the pool stays balanced.
		IntPool.instance().release();
		return text;
	}

	private TextBuffer formatLapText() {
		Scene scene = this.richText;
		TextBuffer text = scene.beginBuffer();
		int lap = player.getLapIndex() + 1;
		byte total = this.difficulty;
		int shown = Math.min(Math.max(lap, 1), total);
		int[] args = IntPool.instance().take(2);
		args[0] = shown;
		args[1] = total;
		scene.formatTemplate(text, scene.nextBuffer(201), args);
		IntPool.instance().release();
		return text;
	}

	private boolean consumeStateEvent() {
		switch (stateMachine.state) {
			case 45:
			case 46:
			case 47:
			case 51:
			case 52:
			case 53:
			case 54:
			case 56:
				// The flag keeps the music from being paused again on every frame of these states;
				// returning true stops the timers and popup below from advancing.
				if (!actionDone) {
					super.engine.pauseMusic();
					actionDone = true;
				}
				return true;
			case 48:
				return true;
			default:
				return false;
		}
	}

	/** Draws the boost energy as ten cells; blinks while the blink timer runs. */
	private final void drawBoostBar(Graphics g, int x, int y) {
		// While the blink timer runs, the bar is hidden during every other 200-unit span of it.
		if (blend > 0 && blend / 200 % 2 == 0) {
			return;
		}
		int filled;
		// Ten cells cover 100.0 energy; 45.0 energy gives 4.5, so four lit cells. Each cell is 5
		// wide with a 1-pixel gap.
		if (alertLevel > 0 && (filled = FixedMath.mul(655360, FixedMath.div(boostEnergy, 6553600)) >> 16) >= 0) {
			for (int i = 0; i < filled; i++) {
				g.setColor(0xFF8844);
				g.fillRect(x + i * 6, y, 5, 3);
			}
			for (int i = filled; i < 10; i++) {
				g.setColor(0x444444);
				g.fillRect(x + i * 6, y, 5, 3);
			}
		}
	}

	private void queueMessage(TextBuffer text, boolean shortLife) {
		// A normal message is dropped while a priority message still has time left.
		if (priorityMessageTime <= 0) {
			messageText.setLength(0);
			messageText.append(text);
			messageTime = shortLife ? 750 : 3000;
		}
	}

	public final void requestMessage(int id) {
		showMessage(id, false, false);
	}

	/**
	 * @param id        the string id of the message
	 * @param priority  true to show it in the priority slot, hiding the normal message
	 * @param shortLife true for a short display time
	 */
	private void showMessage(int id, boolean priority, boolean shortLife) {
		TextBuffer text = richText.beginBuffer();
		richText.appendBufferAt(id);
		if (priority) {
			priorityMessageText.setLength(0);
			priorityMessageText.append(text);
			priorityMessageTime = shortLife ? 750 : 3000;
			// A priority message hides any normal message at once.
			messageTime = 0;
			return;
		}
		queueMessage(text, shortLife);
	}

	private final int sumCheckpointSpeeds() {
		int sum = 0;
		for (int i = 0; i < checkpointSpeeds.length; i++) {
			// Entries of zero or below are left out of the sum.
			sum += checkpointSpeeds[i] > 0 ? checkpointSpeeds[i] : 0;
		}
		return sum;
	}

	private final void drawRankList(Graphics g, int x, int top) {
		for (int i = 0; i < racersByPosition.length; i++) {
			if (i == player.getRank()) {
				// The player's row uses frame i + 4 to stand out; rows are 10 pixels apart.
				Draw.drawIcon(g, 9, i + 4, x, top + i * 10);
			} else {
				Draw.drawIcon(g, 9, i, x, top + i * 10);
			}
		}
	}

	private final void showPointsPopup(int value) {
		this.popupPoints = value;
		dragSpeedMode = 4;
		damageState = 2;
		popupTime = 0;
	}

	/**
	 * Builds the track map: the track outline plus the start and finish lines,
	 * and attaches every actor's marker to it.
	 */
	private void buildMap() {
		boolean pointToPoint = (flags & 2) != 0;
		Board track = this.trackSpline;
		// The outline is always line 0; the start line is left out in mode 6, so there the finish
		// line takes index 1.
		int lineCount = pointToPoint ? 3 : 2;
		if (mode == 6) {
			lineCount--;
		}
		short[][] lines = new short[lineCount][];
		int[] colors = new int[lineCount];
		int[] point = cameraOffset;
		int[] direction = lookVector;
		int line = 0;
		int pointCount;
		// The shift applies to the whole sum: two shorts per point, plus one extra point on
		// circuits to close the loop.
		lines[0] = new short[(pointCount = track.getPointCount()) + (pointToPoint ? 0 : 1) << 1];
		colors[0] = 0xCCCCCC;
		int vertex = 0;
		for (int i = 0; i < pointCount; i++) {
			track.sample(track.getPointPos(i), point, null, null);
			lines[0][vertex] = (short) (point[0] >> 16);
			lines[0][vertex + 1] = (short) (point[2] >> 16);
			vertex += 2;
		}
		if (!pointToPoint) {
			// close the loop of a circuit
			lines[0][vertex] = lines[0][0];
			lines[0][vertex + 1] = lines[0][1];
		}
		line++;
		if (mode != 6) {
			lines[1] = new short[4];
			colors[1] = 0xFFFFFF;
			track.sample(startPosition, point, direction, null);
			// Normalizing first makes the line reach 3.5 units to each side of the track, along
			// the perpendicular (z, -x).
			FixedMath.normalize(direction);
			lines[1][0] = (short) (point[0] + FixedMath.mul(direction[2], -229376) >> 16);
			lines[1][1] = (short) (point[2] - FixedMath.mul(direction[0], -229376) >> 16);
			lines[1][2] = (short) (point[0] + FixedMath.mul(direction[2], 229376) >> 16);
			lines[1][3] = (short) (point[2] - FixedMath.mul(direction[0], 229376) >> 16);
			line++;
		}
		if (pointToPoint) {
			lines[line] = new short[4];
			colors[line] = 0xFFFFFF;
			track.sample(endPosition, point, direction, null);
			FixedMath.normalize(direction);
			lines[line][0] = (short) (point[0] + FixedMath.mul(direction[2], -229376) >> 16);
			lines[line][1] = (short) (point[2] - FixedMath.mul(direction[0], -229376) >> 16);
			lines[line][2] = (short) (point[0] + FixedMath.mul(direction[2], 229376) >> 16);
			lines[line][3] = (short) (point[2] - FixedMath.mul(direction[0], 229376) >> 16);
		}
		mapGroup = new MeshGroup();
		mapGroup.setLines(lines, colors);
		mapCamera = new Camera2();
		Actor[] actors = this.actors;
		for (int i = 0; i < actors.length; i++) {
			MeshGroup marker = actors[i].getMapMarker();
			mapGroup.addChild(marker);
			marker.refresh();
			// Markers start hidden and are shown later as needed.
			marker.setVisible(false);
		}
	}

	private void setLocked(boolean locked) {
		if (this.dirty != locked) {
			this.dirty = locked;
		}
	}

	/**
	 * Projects an actor to screen coordinates, clamped to the view. An actor that
	 * cannot be projected is placed at the bottom edge by its lateral offset.
	 */
	private final void projectToScreen(int[] result, Actor actor) {
		// This fills lookVector, so callers must pass a different array as the result; the label
		// and score drawers pass cameraOffset.
		int[] anchor = lookVector;
		anchor[0] = actor.getWorldX();
		// Values are 16.16 fixed point, so 29491 lifts the anchor about 0.45 units above the
		// actor.
		anchor[1] = actor.getWorldY() + 29491;
		anchor[2] = actor.getWorldZ();
		Engine.project(result, anchor, viewWidth, viewHeight, projectionTransform);
		int x = result[0];
		int y = result[1];
		// Integer.MAX_VALUE marks a point that could not be projected. The fallback puts the actor
		// on the bottom edge, half a view width per unit of lateral distance from the player,
		// rounded by the added 32768.
		if (x == Integer.MAX_VALUE) {
			int dx = actor.getLateral() - player.getLateral();
			x = halfViewWidth + (FixedMath.mul(viewWidth << 15, dx) + 32768 >> 16);
			y = viewHeight;
		}
		int clampedX = Math.min(viewWidth, Math.max(0, x));
		int clampedY = Math.min(sceneHeight, Math.max(0, y));
		result[0] = clampedX;
		result[1] = clampedY;
	}

	private final void drawBodyLabel(Graphics g, Actor actor) {
		int[] point = cameraOffset;
		projectToScreen(point, actor);
		int x = point[0];
		int y = point[1];
		Draw.drawIcon(g, 2, 0, x, y);
		if (mode != 7) {
			int rank = actor.getRank() + 1;
			TextBuffer text = richText.beginBuffer();
			super.engine.formatNumber(rank, false, text);
			richText.drawString(text, 2, x, y - 2, 33);
		}
	}

	private void drawBodyScore(Graphics g, Actor actor) {
		int[] point = cameraOffset;
		projectToScreen(point, actor);
		int x = point[0];
		int y = point[1];
		Draw.drawIcon(g, 2, 0, x, y);
		// The score is shown without its low 12 bits.
		int score = actor.getScore() >> 12;
		TextBuffer text = richText.beginBuffer();
		super.engine.formatNumber(score, false, text);
		text.append(" ");
		text.append(richText.nextBuffer(132));
		richText.drawString(text, 2, x, y - 2, 33);
	}

	/** Draws the widget animation over an actor, restarting it once it has ended. */
	private void drawBodyWidget(Graphics g, Actor actor) {
		int[] point = angleTable;
		projectToScreen(point, actor);
		int x = point[0];
		int y = point[1];
		if (effectA.isPlaying()) {
			effectA.draw(g, x, y);
			return;
		}
		// A finished animation is restarted here, but nothing is drawn for this frame.
		effectA.play(5, 4);
	}

	/**
	 * @return the index of the zone containing the position, or -1 if there is none
	 */
	private byte findZoneAt(int x, int z, int y) {
		for (byte i = 0; i < segmentCount; i++) {
			Zone zone = rowBounds[i];
			// Bounds are inclusive and the first matching zone in index order wins; y is not used.
			if (x >= zone.minX && x <= zone.maxX && z >= zone.minZ && z <= zone.maxZ) {
				return i;
			}
		}
		return -1;
	}

	public final Actor getPlayer() {
        return this.player;
    }
    
	public final Board getTrack() {
        return this.trackSpline;
    }
    
	public final void onLand(final Actor actor) {
        // actionCounter is a short and wraps to negative past 32767.
        ++this.actionCounter;
        this.applyAction(5, 0);
        this.setState(actor, 1);
    }
    
	public final void onAction(final Actor actor) {
        this.applyAction(7, 0);
        // Mode 5 leaves the actor state unchanged.
        if (this.mode == 6) {
            this.setState(actor, 5);
        }
        else if (this.mode != 5) {
            this.setState(actor, 1);
        }
        // In mode 6 each action adds one to indexSecond, which the mode 6 tier is measured on, and
        // restarts both timers.
        if (this.mode == 6) {
            this.countdownTimer = 1500;
            this.randomCarDelay = this.engine.randomInt(1000, 5000);
            ++this.indexSecond;
        }
        else if (this.mode == 7) {
            this.finish();
        }
        else {
            this.stateMachine.go(42);
        }
    }
    
    // The tutorial's end leaves for the menu unless a state change (the pause popup) is queued.
    private void advanceIdle() {
        if (!this.stateMachine.isQueued()) {
            this.engine.endSession();
            this.stateMachine.jump(0, 6);
        }
    }
    
    private void updateDirection() {
        if (this.hasTarget()) {
            this.stateMachine.go(42);
        }
        else {
            this.stateMachine.go(43);
        }
        if (this.mode != 7) {
            if (this.autoFlag) {
                this.engine.recordStat(16384);
            }
            if (this.fallbackPhysics != null && !this.engine.hasStat(64) && this.getMedalTier() == 3) {
                final int ratio = FixedMath.div(Math.abs(this.fallbackPhysics.getSpeed()), this.fallbackPhysics.getMaxSpeed());
                // A ratio under 64 awards nothing. The stat is granted only while it is not yet
                // held, and only at tier 3.
                final int amount = ratio >> 6;
                if (amount > 0) {
                    this.engine.addStat(64, amount);
                }
            }
            switch (this.getMedalTier()) {
                case 1: {
                    this.showMessage(247, true, false);
                    break;
                }
                case 2: {
                    this.showMessage(246, true, false);
                    break;
                }
                case 3: {
                    this.showMessage(245, true, false);
                    break;
                }
                default: {
                    this.showMessage(237, true, false);
                    break;
                }
            }
        }
    }
    
    private final void handleHoldEvent() {
        switch (this.stateMachine.state) {
            case 42:
            case 43:
            case 44: {
                if (this.mode != 7) {
                    if (this.engine.hasNextLevel()) {
                        this.stateMachine.go(47);
                    }
                    else {
                        this.stateMachine.go(46);
                    }
                    return;
                }
                if (this.engine.isSpecialMode()) {
                    this.advanceIdle();
                    return;
                }
                this.engine.endSession();
                this.engine.setReturning(true);
                this.engine.changeScreen(24);
                return;
            }
            case 38: {
                if (this.mode != 7 && this.mode != 5 && this.mode != 4 && this.mode != 6) {
                    this.stateMachine.go(39);
                    return;
                }
                if (this.mode == 6) {
                    // The limit is in seconds. A level whose limit is 0 gets 240000 ms, which is
                    // four minutes.
                    this.fallTimer = this.engine.getTimeLimit(this.engine.getLevel()) * 1000;
                    if (this.fallTimer == 0) {
                        this.fallTimer = 240000;
                    }
                }
                this.stateMachine.go(41);
                return;
            }
            case 39: {
                this.stateMachine.go(41);
                return;
            }
            case 36: {
                this.stateMachine.hide(40);
                this.finished = false;
                return;
            }
            default: {
                return;
            }
        }
    }
    
    public final void checkFinish() {
        if (this.mode == 7 && this.phase == 11 && this.enabled) {
            this.finish();
        }
    }
    
    public final boolean isInAir() {
        // Covers phases 31 to 34 of mode 7, which include gliding (32) and diving (34).
        return this.mode == 7 && this.phase >= 31 && this.phase < 35;
    }
    
    public final int getHeight() {
        if (this.carried != null) {
            return this.carried.getHeight();
        }
        // Integer.MIN_VALUE is the marker for nothing carried, not a real height.
        return Integer.MIN_VALUE;
    }
    
    public final boolean isGliding() {
        return this.mode == 7 && this.phase == 32;
    }
    
    public final boolean isDiving() {
        return this.mode == 7 && this.phase == 34;
    }
    
    /**
     * Acts once until a phase entry clears phaseDone. Only phases 5 and 11 restart raceTimer, but
     * every phase sets the flag.
     */
    public final void finish() {
        if (this.phaseDone) {
            return;
        }
        switch (this.phase) {
            case 5:
            case 11: {
                this.raceTimer = 2000;
                break;
            }
        }
        this.phaseDone = true;
    }
    
    private void reset() {
        this.endFlag = false;
        this.boostTimer = 0;
        this.beginFovChange(4587520, 500);
        if (this.mode == 7 && this.phase == 9) {
            this.finish();
        }
    }
    
    /**
     * Runs the entry step for a mode 7 phase and only then stores it, so anything called here
     * still sees the previous phase. Up to 23, odd phases trigger 48; from 24 on, even phases do.
     * Most triggering phases raise boostLevel: 1 and 24 reset it to 1, while 23 and 38 leave it as
     * is. The other phases mostly restart raceTimer at 2000.
     */
    private final void setState(final int newPhase) {
        final ScreenStateMachine screens = this.stateMachine;
        switch (newPhase) {
            case 1: {
                this.boostLevel = 1;
                screens.push(48);
                this.boostEnergy = 6553600;
                break;
            }
            case 2: {
                this.raceTimer = 2000;
                break;
            }
            case 3: {
                screens.push(48);
                ++this.boostLevel;
                break;
            }
            case 4: {
                this.raceTimer = 2000;
                break;
            }
            case 5: {
                screens.push(48);
                ++this.boostLevel;
                // Clearing phaseDone lets finish() act again during this phase.
                this.phaseDone = false;
                break;
            }
            case 6: {
                this.raceTimer = 2000;
                break;
            }
            case 7: {
                screens.push(48);
                ++this.boostLevel;
                this.phaseDone = false;
                final Actor player = this.player;
                final int position = player.getPosition();
                // 1245184 is 19 units of 65536 ahead of the player. The three actors start at 19,
                // 17 and 15 units.
                int row = player.getTrack().wrap(position + 1245184);
                final int offset = -52428;
                int remaining = 3;
                // Three actors, each placed two units further back
                while (--remaining >= 0) {
                    this.acquireActor(7, -1, row, offset);
                    row -= 131072;
                }
                this.sortByPosition();
                break;
            }
            case 8: {
                this.raceTimer = 2000;
                break;
            }
            case 9: {
                screens.push(48);
                ++this.boostLevel;
                this.phaseDone = false;
                break;
            }
            case 10: {
                this.raceTimer = 2000;
                break;
            }
            case 11: {
                screens.push(48);
                ++this.boostLevel;
                this.phaseDone = false;
                this.enabled = false;
                this.boostEnergy = 6553600;
                this.blend = 1000;
                break;
            }
            case 12: {
                this.raceTimer = 2000;
                break;
            }
            case 13: {
                screens.push(48);
                ++this.boostLevel;
                this.brakeTime = 786432;
                break;
            }
            case 14: {
                this.raceTimer = 2000;
                final Actor player = this.player;
                final int position = player.getPosition();
                this.currentTarget = this.spawnBarrier(player.getTrack().wrap(position + 1245184));
                break;
            }
            case 15: {
                screens.push(48);
                ++this.boostLevel;
                break;
            }
            case 16: {
                this.raceTimer = 4000;
                break;
            }
            case 17: {
                screens.push(48);
                ++this.boostLevel;
                this.raceTimer = 5000;
                break;
            }
            case 18: {
                this.raceTimer = 2000;
                break;
            }
            case 19: {
                screens.push(48);
                ++this.boostLevel;
                this.raceTimer = 5000;
                break;
            }
            case 20: {
                this.raceTimer = 2000;
                break;
            }
            case 21: {
                screens.push(48);
                ++this.boostLevel;
                final int position = this.player.getPosition();
                final Board board = this.player.getTrack();
                final int row = board.wrap(position + 1245184);
                this.spawnObstaclePair(row, 23, false);
                // cursorX sits 10 units (655360) beyond the placed row and goes through wrap
                // like the row.
                this.cursorX = board.wrap(row + 655360);
                break;
            }
            case 22: {
                this.raceTimer = 2000;
                break;
            }
            case 23: {
                screens.push(48);
                break;
            }
            case 24: {
                screens.push(48);
                this.boostLevel = 1;
                this.raceTimer = 5000;
                this.boostEnergy = 0;
                final int position = this.player.getPosition();
                // The random car goes 40 units (2621440) ahead. Dropping carried makes getHeight
                // report Integer.MIN_VALUE.
                this.focus = this.spawnRandomCar(this.player.getTrack().wrap(position + 2621440));
                this.carried = null;
                break;
            }
            case 25: {
                this.raceTimer = 2000;
                break;
            }
            case 26: {
                screens.push(48);
                ++this.boostLevel;
                break;
            }
            case 27: {
                this.raceTimer = 2000;
                break;
            }
            case 28: {
                screens.push(48);
                ++this.boostLevel;
                break;
            }
            case 29: {
                this.raceTimer = 2000;
                break;
            }
            case 30: {
                screens.push(48);
                ++this.boostLevel;
                break;
            }
            case 31: {
                this.raceTimer = 2000;
                break;
            }
            case 32: {
                screens.push(48);
                ++this.boostLevel;
                this.phaseDone = false;
                break;
            }
            case 33: {
                this.raceTimer = 2000;
                // With carried dropped, getHeight returns Integer.MIN_VALUE.
                this.carried = null;
                break;
            }
            case 34: {
                screens.push(48);
                ++this.boostLevel;
                this.phaseDone = false;
                break;
            }
            case 35: {
                this.raceTimer = 2000;
                this.carried = null;
                break;
            }
            case 36: {
                screens.push(48);
                ++this.boostLevel;
                this.phaseDone = false;
                break;
            }
            case 37: {
                this.raceTimer = 2000;
                break;
            }
            case 38: {
                screens.push(48);
                this.raceTimer = 5000;
                break;
            }
        }
        this.phase = newPhase;
    }
    
    /**
     * In mode 7 each triggering phase shares its animation with the phase after it, while 23 and
     * 38 stand alone. Phase 0, a phase above 38, or an unknown mode gives -1.
     */
    private final int getAnimationId() {
        if (this.mode == 7) {
            switch (this.phase) {
                case 1:
                case 2: {
                    return 79;
                }
                case 3:
                case 4: {
                    return 80;
                }
                case 5:
                case 6: {
                    return 81;
                }
                case 7:
                case 8: {
                    return 82;
                }
                case 9:
                case 10: {
                    return 83;
                }
                case 11:
                case 12: {
                    return 84;
                }
                case 13:
                case 14: {
                    return 85;
                }
                case 15:
                case 16: {
                    return 86;
                }
                case 17:
                case 18: {
                    return 87;
                }
                case 19:
                case 20: {
                    return 88;
                }
                case 21:
                case 22: {
                    return 89;
                }
                case 23: {
                    return 90;
                }
                case 24:
                case 25: {
                    return 91;
                }
                case 26:
                case 27: {
                    return 92;
                }
                case 28:
                case 29: {
                    return 93;
                }
                case 30:
                case 31: {
                    return 94;
                }
                case 32:
                case 33: {
                    return 95;
                }
                case 34:
                case 35: {
                    return 96;
                }
                case 36:
                case 37: {
                    return 97;
                }
                case 38: {
                    return 98;
                }
            }
        }
        else {
            switch (this.mode) {
                case 0: {
                    return 101;
                }
                case 1: {
                    return 102;
                }
                case 2: {
                    return 106;
                }
                case 3: {
                    return 107;
                }
                case 4: {
                    return 104;
                }
                case 5: {
                    return 103;
                }
                case 6: {
                    return 105;
                }
            }
        }
        return -1;
    }
    
    /**
     * One bit per tier reached: tiers 1, 2 and 3 give 1, 3 and 7, and no tier gives 0.
     */
    private byte getLevelBits() {
        int bits = 0;
        switch (this.getMedalTier()) {
            case 1: {
                bits = 1;
                break;
            }
            case 2: {
                bits = 3;
                break;
            }
            case 3: {
                bits = 7;
                break;
            }
        }
        return (byte)bits;
    }
    
    /**
     * Option 5 overrides option 4, which overrides the tier result.
     */
    private boolean hasTarget() {
        if (this.engine.hasOption(5)) {
            return false;
        }
        if (this.engine.hasOption(4)) {
            return true;
        }
        if (this.getMedalTier() != -1) {
            return true;
        }
        return false;
    }
    
    // Tier 1..3 reached in the current mode, or -1 if none
    private byte getMedalTier() {
        final int mode = this.mode;
        final int place = this.player.getRank();
        final byte level = this.engine.getLevel();
        final boolean forward = this.engine.isChaseLevel(level);
        int tier = -1;
        // On forward levels lateralOffset must be above -6553600, except in mode 6 where any
        // offset counts. On other levels it must be below 6553600. Outside these bounds no tier is
        // earned.
        if (forward && (this.lateralOffset > -6553600 || mode == 6) || !forward && this.lateralOffset < 6553600) {
            switch (mode) {
                case 0:
                case 1:
                case 2: {
                    // Place 0 earns tier 3; place 3 or later earns none.
                    tier = place == 0 ? 3 : place == 1 ? 2 : place == 2 ? 1 : -1;
                    break;
                }
                case 3: {
                    final int speedSum = this.sumCheckpointSpeeds();
                    final int[] targets = this.engine.getTargets(this.engine.getLevel());
                    // Each target keeps its threshold in the upper 16 bits. targets[2] is the
                    // hardest, so it is checked first.
                    tier = speedSum >= targets[2] >> 16 ? 3
                            : speedSum >= targets[1] >> 16 ? 2
                            : speedSum >= targets[0] >> 16 ? 1 : -1;
                    break;
                }
                case 4:
                case 5: {
                    // Times are compared in whole seconds
                    final int time = this.getRaceTime() / 1000 * 1000;
                    final int[] targets = this.engine.getTargets(this.engine.getLevel());
                    // Lower times are better. For example, 61999 ms rounds down to 61000 and still
                    // earns a tier whose target is 61 s.
                    tier = time <= (targets[2] >> 16) * 1000 ? 3
                            : time <= (targets[1] >> 16) * 1000 ? 2
                            : time <= (targets[0] >> 16) * 1000 ? 1 : -1;
                    break;
                }
                case 6: {
                    final int[] targets = this.engine.getTargets(this.engine.getLevel());
                    tier = this.indexSecond >= targets[2] >> 16 ? 3
                            : this.indexSecond >= targets[1] >> 16 ? 2
                            : this.indexSecond >= targets[0] >> 16 ? 1 : -1;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return (byte)tier;
    }
    
	public final void onRelease() {
        this.applyAction(3, 0);
    }
    
    /**
     * Scores an action. energyGain raises boostEnergy, delta goes to addPoints, and messageId picks
     * the text. Actions outside 1..7 and a shielded action 4 change nothing.
     */
    public final void applyAction(final int action, final int variant) {
        boolean bonusApplied = false;
        int delta = 0;
        int messageId = 0;
        int energyGain = 0;
        scored: {
            switch (action) {
                case 1: {
                    if (this.engine.isSpecialMode()) {
                        energyGain = 0;
                        delta -= 10;
                        messageId = 232;
                        break scored;
                    }
                    energyGain = 655360;
                    delta += 10;
                    messageId = 232;
                    break scored;
                }
                case 2: {
                    final int hitScore = this.engine.getHitScore(variant);
                    if (this.engine.isSpecialMode()) {
                        energyGain = 0;
                        delta = -hitScore;
                        messageId = 251;
                    }
                    else {
                        energyGain = 327680;
                        delta = hitScore;
                        messageId = 252;
                    }
                    // Counted in both modes. In alternate mode the hit score is subtracted, and a
                    // hit score of 0 leaves only the energy step.
                    ++this.hitCount;
                    this.engine.addStat(8388608, 1);
                    break scored;
                }
                case 3: {
                    if (!this.engine.isSpecialMode()) {
                        energyGain = 1310720;
                        delta += 50;
                        messageId = 236;
                        break scored;
                    }
                    energyGain = 0;
                    delta -= 50;
                    messageId = 254;
                    break scored;
                }
                case 4: {
                    if (this.player.isBoosting()) {
                        break scored;
                    }
                    if (this.engine.isSpecialMode()) {
                        delta -= 20;
                        energyGain = 0;
                        messageId = 254;
                    }
                    this.engine.addStat(4, 1);
                    break;
                }
                case 5: {
                    if (!this.engine.isSpecialMode()) {
                        energyGain = 3276800;
                        delta += 500;
                        messageId = 238;
                        break scored;
                    }
                    energyGain = 0;
                    delta -= 500;
                    messageId = 254;
                    break scored;
                }
                case 6: {
                    break;
                }
                case 7: {
                    if (this.engine.isSpecialMode()) {
                        delta = 0;
                        energyGain = 6553600;
                        messageId = 229;
                    }
                    this.engine.addStat(1024, 1);
                    break scored;
                }
                default: {
                    break scored;
                }
            }
            // Only an unshielded action 4 and action 6 get here
            if (!this.engine.isSpecialMode()) {
                // A non-alternate action 4 or 6 arrives with delta 0. Variants 0, 1, 2 and 6 score
                // 20; any other variant scores nothing and returns early below.
                switch (variant) {
                    case 0:
                    case 1:
                    case 2:
                    case 6: {
                        delta += 20;
                        break;
                    }
                    case 7: {
                        delta = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                messageId = 250;
                bonusApplied = true;
            }
        }
        if (energyGain != 0) {
            // A dropped gain still shows its message, because the outer test used the gain before
            // this check.
            if (!this.canUseSpecialAction()) {
                energyGain = 0;
            }
            int counter = this.boostEnergy;
            counter += energyGain;
            // brakeTime drops by the gain even when counter is already at the cap.
            this.brakeTime -= energyGain;
            // The cap 6553600 is the same value phases 1 and 11 set. blend restarts at 1000 only
            // when counter actually changes, so a gain at the cap restarts nothing.
            if (counter > 6553600) {
                counter = 6553600;
            }
            if (counter != this.boostEnergy) {
                this.blend = 1000;
                this.boostEnergy = counter;
            }
            if (delta == 0) {
                // With a gain and no score, the message is shown directly. When there is also a
                // score, the text goes into cachedText instead.
                this.showMessage(messageId, true, false);
            }
        }
        if (delta == 0) {
            return;
        }
        // In damage state 2 the bonus score still counts, but cachedText keeps its old text.
        if (this.damageState == 2 && bonusApplied) {
            this.addPoints(delta);
            return;
        }
        this.addPoints(delta);
        if (messageId == 0) {
            return;
        }
        this.cachedText = new TextBuffer("\\0");
        this.cachedText = this.cachedText.append(this.richText.nextBuffer(messageId));
    }
    
    private final int getRaceTime() {
        final int mode = this.mode;
        final Actor player = this.player;
        switch (mode) {
            case 2: {
                // In mode 2 the first lap counts only elapsed time, and a finished player counts
                // only the stored time.
                if (player.getLapIndex() == 0) {
                    return player.getLapTime();
                }
                if (player.isFinished()) {
                    return player.getStoredTime();
                }
                return player.getStoredTime() + player.getLapTime();
            }
            default: {
                return player.getStoredTime() + player.getLapTime();
            }
        }
    }
    
    private void applyRenderState(final Graphics3D graphics3D) {
        final Actor[] actors = this.actors;
        // Every active, visible actor with nodes ends up rendering-enabled by the step after the
        // labelled block, whichever branch ran. Inactive or hidden actors are switched off.
        for (int index = 0; index < actors.length; index++) {
            final Actor actor = actors[index];
            if (actor.isActive() && actor.isVisible()) {
                shown: {
                    if (!actor.hasFlag(4194304)) {
                        if (actor == this.player) {
                            break shown;
                        }
                        if (actor.hasFlag(1)) {
                            // Draw the linked actor, scaled and detailed by its speed
                            final Actor linked = this.actors[actor.getPoolIndex()];
                            final Node[] linkedNodes;
                            if ((linkedNodes = linked.getNodes()) != null) {
                                final int speed;
                                if ((speed = linked.getSpeed()) > 0) {
                                    // Scale starts at 65536 and grows with speed. A speed of zero
                                    // or below leaves it at 65536.
                                    int scale = 65536 + FixedMath.mul(FixedMath.mul(speed, 4096), 327680);
                                    final int shortfall;
                                    // fov starts at 4587520, so this shrink only applies
                                    // once fov has dropped below that value.
                                    if ((shortfall = 4587520 - this.fov) > 0) {
                                        scale = FixedMath.mul(65536 - FixedMath.mul(shortfall, 655), scale);
                                    }
                                    Engine.setScale(65536, scale, linkedNodes);
                                }
                                else {
                                    Engine.setScale(65536, 65536, linkedNodes);
                                }
                                int detail;
                                // Speeds 98304, 196608 and 393216 are the thresholds for detail 1,
                                // 2 and 3. The active target always gets detail 0, and a boosting
                                // actor is held at 2 even above the top threshold.
                                if (speed >= 98304 && this.activeTarget != linked) {
                                    if (speed < 196608) {
                                        detail = 1;
                                    }
                                    else if (speed >= 393216 && !linked.isBoosting()) {
                                        detail = 3;
                                    }
                                    else {
                                        detail = 2;
                                    }
                                }
                                else {
                                    detail = 0;
                                }
                                Engine.setDetail(detail, linkedNodes);
                                linkedNodes[0].setRenderingEnable(true);
                            }
                            break shown;
                        }
                    }
                    final Node[] nodes = actor.getNodes();
                    if (nodes != null) {
                        nodes[0].setRenderingEnable(true);
                    }
                }
                final Node[] nodes = actor.getNodes();
                if (nodes != null && nodes[0] != null) {
                    nodes[0].setRenderingEnable(true);
                }
            }
            else {
                final Node[] nodes = actor.getNodes();
                if (nodes != null && nodes[0] != null) {
                    nodes[0].setRenderingEnable(false);
                }
            }
        }
    }
    
    private void requestIdle() {
        // finished makes this trigger 48 once. handleHoldEvent clears the flag in state 36.
        if (this.mode == 7 || this.engine.isModeCompleted(this.mode) || this.finished) {
            return;
        }
        this.finished = true;
        this.stateMachine.push(48);
    }

    public final void enterState(int event) {
        // The engine is read before the input is reset, so the teardown path closes the same
        // engine this event started with.
        Engine sceneEngine = super.engine;
        input.reset();
        switch (event) {
        // Teardown drops the camera, world and queue references, then pauses the engine before
        // closing the scene.
        case 36: {
            loadStage = -1;
            loadProgress = 0;
            animIndex = 0;
            animDelay = 0;
            camera = null;
            cameraTransform = null;
            projectionTransform = null;
            actionQueue = null;
            world = null;
            if (label != null)
                label = null;
            engine.setPaused(true);
            sceneEngine.closeScreen();
            return;
        }

        case 37:
            return;

        case 38:
            handleEvent(kind);
            return;

        case 39:
            // Every actor is disabled before the animator plays, so none keeps updating during the
            // sequence.
            for (int index = this.actors.length - 1; index >= 0; index--)
                this.actors[index].setEnabled(false);
            introPhase = 0;
            flashTimer = 0;
            anchorNode.setRenderingEnable(false);
            animator.play(1, 16);
            requestIdle();
            return;

        case 40: {
            stateMachine.animate(37);
            GameScene scene = this;

            scene.clearEntities();
            scene.setSteer(0);
            scene.lateralOffset = 0;
            scene.shakeX = 0;
            scene.countdownTimer = -1;
            scene.randomCarDelay = 0;
            scene.indexSecond = 0;
            scene.rightTrafficCount = 0;
            scene.leftTrafficCount = 0;
            scene.crashTimer = 0;
            scene.distanceTotal = 0;
            Engine roundEngine = scene.engine;
            Actor[] allActors = scene.actors;
            // This loop assumes that actors holds at least 30 entries.
            for (int index = 0; index < 30; index++) {
                if (allActors[index].isActive()) {
                    allActors[index].deactivate();
                }
            }

            int gameMode = scene.mode;
            scene.difficultyLevel = roundEngine.getDifficulty();
            scene.levelStart = scene.activeFlags = roundEngine.getSpawnRate();
            scene.scopeDepth = 0;
            int startState = 26;
            int successState = 23;
            int failState = 25;
            // A track with at most one entry starts in state 14, unless the mode switch below
            // overrides it.
            if (scene.engine.getRacerModels().length <= 1)
                startState = 14;
            switch (gameMode) {
            case 4:
                startState = 29;
                successState = 35;
                failState = 33;
                break;

            case 5:
                startState = 27;
                successState = 36;
                failState = 39;
                break;

            case 6:
                startState = 27;
                successState = 41;
                failState = 41;
                break;

            case 7:
                startState = 43;
                break;

            default:
                break;
            }
            // Mode 7 always starts in state 43, even on a one-entry track.
            if (gameMode == 7)
                startState = 43;
            scene.kind = (byte) startState;
            scene.nextStateCode = (byte) successState;
            scene.flagByte = (byte) failState;

            int[] opponentIds;
            int opponentCount = (opponentIds = roundEngine.getRacerModels()).length;
            // All four lanes share one spawn line, 78643 past startZ.
            int spawnZ = scene.startPosition + 78643;
            // Four starting lanes across the track
            int[] laneX = {58982, 19661, -19660, -58981};
            int[] laneZ = {spawnZ, spawnZ, spawnZ, spawnZ};
            // A mirrored track puts the player in lane 0, otherwise in lane 1. Opponents fill the
            // remaining lanes.
            int playerLane = scene.engine.isMirrored() ? 0 : 1;
            int playerX = laneX[playerLane];
            int playerZ = laneZ[playerLane];
            switch (gameMode) {
            // In mode 5 the player starts 327680 further along and faces exactly one opponent.
            // Modes 6 and 7 have no opponents.
            case 5:
                playerZ += 327680;
                opponentCount = 1;
                break;

            case 6:
            case 7:
                opponentCount = 0;
                break;

            default:
                break;
            }
            scene.player = scene.acquireActor(0, -1, playerZ, playerX);
            scene.setTarget(scene.player);
            roundEngine.rebuildTrack();
            if ((scene.flags & 2) != 0)
                scene.player.setPointToPoint();
            if (opponentCount > 0) {
                int[] startAngles = new int[opponentCount];
                int[] ids = new int[opponentCount];
                if (opponentCount > 1) {
                    for (int index = 0; index < opponentCount; index++) {
                        startAngles[index] = -1;
                    }

                    int angleValue = roundEngine.getStartAngle();
                    // The shift binds after the subtraction, so this is (opponentCount - 1) << 16.
                    // It gives the even step between the start and base angles in fixed point, for
                    // example three opponents get two equal steps. The enclosing check keeps the
                    // divisor non-zero.
                    int startAngleStep = FixedMath.div(roundEngine.getBaseAngle() - angleValue, opponentCount - 1 << 16);
                    // Spread the opponents over the angle range in random order
                    for (int index = 0; index < opponentCount; index++) {
                        // Each opponent picks a random slot and then walks forward, wrapping to 0,
                        // until it finds a slot still holding the -1 marker. Fewer than
                        // opponentCount slots are ever filled when a search starts, so the walk
                        // always ends.
                        int slot = roundEngine.randomInt(0, opponentCount - 1);
                        while (startAngles[slot] != -1) {
                            if (++slot == opponentCount)
                                slot = 0;
                        }
                        startAngles[slot] = angleValue;
                        // The id goes into the same slot as the angle, so each opponent keeps its
                        // angle while the starting order is shuffled.
                        ids[slot] = opponentIds[index];
                        angleValue += startAngleStep;
                    }

                } else {
                    startAngles[0] = roundEngine.getBaseAngle();
                    ids[0] = opponentIds[0];
                }
                int lane = 0;
                int index = 0;
                // Lanes are handed out in order and the player's lane is skipped. The lane arrays
                // hold four entries, so at most three opponents fit beside the player.
                while (index < opponentCount) {
                    if (lane == playerLane)
                        lane++;
                    Actor opponent;
                    if ((opponent = scene.acquireActor(3, ids[index], laneZ[lane], laneX[lane])) != null)
                        opponent.setAngle(startAngles[index]);
                    if ((scene.flags & 2) != 0)
                        opponent.setPointToPoint();
                    index++;
                    lane++;
                }
                // The racersByPosition array is created only once and is reused by later rounds.
                if (scene.racersByPosition == null)
                    scene.racersByPosition = new Actor[opponentCount + 1];
            }
            if (gameMode == 4) {
                Actor special = scene.acquireActor(4, -1, playerZ - 131072, 52428);
                scene.leftTrafficCount++;
                special.setSubtype((short) 3);
                special.setChaseRangeAhead(655360);
                special.setChaseRangeBehind(655360);
            }
            Board track = scene.trackSpline;
            // Start and end are snapped to the positions of the board entries that contain them.
            scene.startPointPos = track.getPointPos(track.segmentAt(scene.startPosition));
            scene.endPointPos = track.getPointPos(track.segmentAt(scene.endPosition));
            // Difficulty 0 fixes the spawn rate at 3 and skips the random timers. pickScale
            // then keeps its earlier value.
            if (scene.difficultyLevel > 0) {
                // This is the reciprocal of the difficulty level. The enclosing check keeps the
                // divisor non-zero.
                scene.pickScale = FixedMath.div(65536, scene.difficultyLevel);
                scene.bonusA = scene.scaledPick(4000, 15000);
                scene.bonusC = scene.stepPick(786432, 5324800);
                scene.bonusB = scene.scaledPick(4000, 15000);
                scene.bonusD = scene.stepPick(786432, 5324800);
                scene.coinTimerA = scene.scaledPick(4000, 15000);
                scene.coinDistA = scene.stepPick(786432, 5324800);
                scene.bonusTimerA = scene.scaledPick(700, 1500);
                scene.bonusTimerB = scene.scaledPick(700, 1500);
            } else {
                scene.activeFlags = 3;
                scene.levelStart = 3;
            }
            int trackLength = scene.endPosition - scene.startPosition;
            int pickupTotal;
            if ((pickupTotal = roundEngine.getPrimaryCount() + roundEngine.getSecondaryCount()) > 0) {
                int gap;
                // The track is cut into pickupTotal + 2 equal gaps, and each gap may vary by a
                // quarter. For example, a length of 600 with 4 pickups gives a gap of 100, a
                // spread of 25 and a range of 75 to 125.
                int spread = (gap = trackLength / (pickupTotal + 2)) >> 2;
                scene.lowBound = gap - spread;
                scene.highBound = gap + spread;
                scene.trafficSpacing = scene.pick(scene.lowBound, scene.highBound);
                // This is the secondary share of all pickups as a 16-bit fraction. For example, 1
                // secondary out of 4 gives 16384.
                if (pickupTotal > 0)
                    scene.ratio = (roundEngine.getSecondaryCount() << 16) / pickupTotal;
                else
                    scene.ratio = 0;
            }
            for (int index = 0; index < scene.groups.length; index++) {
                scene.groups[index].setRenderingEnable(false);
            }

            scene.updateSegmentVisibility();
            scene.elapsedTime = 0;
            scene.carried = null;
            scene.phase = 0;
            scene.lookAtActive = false;
            scene.animState = 0;
            scene.lookStageTime = 0;
            scene.cameraLag = 0;
            scene.lookSlowMotion = false;
            scene.lookZoom = false;
            scene.frozen = false;
            scene.forcedPosition = -1;
            scene.fovBlending = false;
            // The field of view and its blend target start equal, at fov's initial value.
            scene.targetFov = 4587520;
            scene.fov = 4587520;
            if (scene.checkpointSpeeds != null) {
                SceneUtil.fill(scene.checkpointSpeeds, 0);
                SceneUtil.fill(scene.recordedSpeeds, 0);
            }
            scene.checkpointsPassed = 0;
            scene.extraLives = scene.engine.getExtraLives();
            scene.bombCount = scene.engine.getBombs();
            scene.pendingBall = null;
            scene.introPhase = -1;
            scene.boostEnergy = 6553600;
            scene.active = false;
            scene.blend = 0;
            scene.autoFlag = true;
            scene.canRestart = false;
            scene.delta = 0;
            scene.collisionBounces = 1;
            SceneUtil.fill(scene.pointUsed, false);
            scene.steering = 0;
            scene.steerTarget = 0;
            scene.currentOffset = 0;
            scene.angle = 0;
            scene.driftAngle = 0;
            scene.steerHoldTime = 0;
            scene.targetHeading = 0;
            scene.cameraHeading = 0;
            scene.hitCount = 0;
            scene.engine.bindText(0, scene.label);
            scene.anchorNode.setRenderingEnable(false);
            scene.resetView();
            Engine lapEngine = scene.engine;
            // The lap count in 16.16, as the divide below takes it: steering into a curve keeps
            // 0.8 / laps of its outward pull.
            scene.lapTotal = lapEngine.getTotalLaps() << 16;
            scene.gripLevel = FixedMath.div(65536, scene.lapTotal);
            scene.steerRate = lapEngine.getSteerRate();
            scene.steerLimitBase = lapEngine.getSteerLimit();
            scene.steerReturn = lapEngine.getSteerReturn();
            int[] angles;
            (angles = new int[lapEngine.getSlotTotal()])[0] = 0;
            angles[1] = 0;
            for (int index = 2; index < angles.length; index++)
                angles[index] = scene.player.getInitialAngle(index - 2);

            scene.baseAngles = angles;
            int[] angleScales = new int[lapEngine.getSlotTotal()];
            for (int index = 0; index < angleScales.length; index++)
                angleScales[index] = FixedMath.div(65536, scene.player.getInitialAngle(index) - scene.baseAngles[index]);

            scene.updateOpponents(0);
            int opponentIndex = 0;
            // actorsByPosition mirrors actors. Ball actors go into racersByPosition in this reversed order,
            // starting from index 0 each round.
            for (int index = 0; index < scene.actors.length; index++) {
                Actor actor = scene.actors[scene.actors.length - index - 1];
                scene.actorsByPosition[index] = actor;
                if (scene.racersByPosition != null && actor.isRacer()) {
                    scene.racersByPosition[opponentIndex] = actor;
                    opponentIndex++;
                }
            }

            scene.sortByPosition();
            if (scene.racersByPosition != null) {
                scene.sortSnapshots();
            }
            scene.targetHeading = scene.playerHeading;
            scene.cameraHeading = scene.playerHeading;
            scene.yOffset = 0;
            scene.angle = scene.playerHeading;
            scene.steerLimitSounded = false;
            scene.bonusLane = -1;
            scene.driftBias = 0;
            scene.messageTime = 0;
            scene.priorityMessageTime = 0;
            scene.reset();
            scene.stateFlags = 0;
            scene.addStateFlags(-1);
            scene.setState(0);
            scene.resetState();
            scene.player.refresh();
            scene.dirty = false;
            // A zero-length update runs with dirty still false, to settle the first frame before
            // the sounds and the mode change.
            scene.updateCamera(0);
            scene.updateActiveBalls();
            // The engine mode changes only if that first update brought loadProgress to 100 and no
            // exit is pending.
            if (scene.loadProgress == 100 && !scene.exitRequested)
                scene.engine.playMusic(scene.resolveSlotType());
            scene.engine.playSound(5);
            scene.engine.playSound(4);
            // The tier is captured after setup, so later tier changes compare against the starting
            // tier.
            scene.lastIcon = scene.getMedalTier();
            return;
        }

        case 41:
            addStateFlags(131072);
            requestIdle();
            return;

        case 42:
            hidden = false;
            applyFlags();
            resetState();
            if (this.mode == 6)
                showMessage(242, true, false);
            handleEvent(nextStateCode);
            return;

        case 43:
            hidden = false;
            applyFlags();
            resetState();
            if (this.mode == 5) {
                showMessage(241, true, false);
            } else if (this.mode == 2) {
                showMessage(234, true, false);
            }
            handleEvent(this.flagByte);
            return;

        case 44: {
            hidden = true;
            applyFlags();
            resetState();
            showMessage(229, true, false);
            super.engine.setTimer(2097152, 1);
            // Event 44 always finishes through state 33, whatever the mode.
            this.flagByte = 33;
            handleEvent(this.flagByte);
            return;
        }

        case 45:
        case 46:
        case 47: {
            GameScene scene = this;
            Engine resultEngine = super.engine;
            // The pending flag is cleared before the readiness check, so it is cleared on both
            // paths.
            scene.engine.setPending(false);
            if (resultEngine.isCareerLaunch()) {
                byte slot;
                byte slotKind = Engine.getBestTier(slot = resultEngine.getCurrentSlot());
                int storedValue = resultEngine.getReward(slot, slotKind);
                byte tier = scene.getMedalTier();
                // The banked value never drops below zero. Only the amount above the stored slot
                // value is paid as a bonus: stored 500 and banked 650 adds 150.
                scene.bankIndex = Math.max(0, resultEngine.getReward(slot, tier) + scene.distanceTotal);
                if (scene.bankIndex > storedValue) {
                    resultEngine.addBonus(scene.bankIndex - storedValue);
                }
                if (scene.hasTarget()) {
                    resultEngine.completeSlot(scene.engine.getCurrentSlot());
                    byte foundSlot;
                    if ((foundSlot = resultEngine.getNextEvent(slot)) != -1 &&
                            !resultEngine.isAvailable(foundSlot)) {
                        resultEngine.unlockSlot(foundSlot);
                    }
                }
                resultEngine.keepBestTier(tier);
                resultEngine.setSlotValue(slot, scene.getLevelBits());
                resultEngine.setLastTier(tier);
                resultEngine.addEarnedTiers(tier);
                // After event 44 the first two scores are not recorded, but score C is always
                // written.
                if (!scene.hidden) {
                    resultEngine.keepBestTime(scene.getRaceTime());
                    resultEngine.keepBestLap(scene.bestLapTime);
                }
                resultEngine.setLastTime(scene.getRaceTime());
                switch (scene.mode) {
                case 3:
                    resultEngine.keepBestSum(scene.sumCheckpointSpeeds());
                    break;

                case 6:
                    resultEngine.keepBestCount(scene.indexSecond);
                    break;

                default:
                    break;
                }
            }
            // The commit runs even when the engine is not ready, so any state changed before the
            // check is still committed.
            resultEngine.commit();
            break;
        }

        default:
            break;
        }
    }

    /**
     * Actions 20, 25 and 37 leave the input unconsumed so that it passes on. Every other action is
     * consumed.
     */
    public final void onKey(int key) {
        switch (this.stateMachine.getKeyAction(key)) {
        case 20:
        case 25:
        case 37:
            this.stateMachine.consumed = false;
            return;

        default:
            this.stateMachine.consumed = true;
            return;
        }
    }

    public final void handleSoftKey(int key) {
        if (this.stateMachine.indexOf(key) != -1) {
            this.startBlink(false);
        }
    }

    public final void exitScreen() {
    }

    public final int getNavigationCode(int state) {
        switch (state) {
        case 36:
            return -4;

        case 37:
        case 41:
            return -1;

        // State 51 maps to -1 only while an exit is requested. Otherwise it falls through to -2.
        case 51:
            if (exitRequested)
                return -1;
            break;

        default:
            break;
        }
        return -2;
    }

    public final int getOptionCode(int state) {
        // Blocked input returns -5 before the state is examined.
        if (stateMachine.isBusy())
            return -5;
        switch (state) {
        case 37:
        case 39:
        case 41:
        case 54:
        case 55:
            return -1;

        default:
            return -3;
        }
    }

    public final boolean isHintVisible() {
        return this.blinking;
    }

    public final void resetHint() {
        this.startBlink(true);
    }

	/**
	 * Builds the text for the display field whose id is given. Ids without a case go to
	 * engine.appendLabel. Most cases fill a fresh buffer, but 107 and 169 hand back shared
	 * instances, so callers must not keep or alter what they get.
	 */
	public final TextBuffer getLabel(int fieldId) {
		TextBuffer out = richText.beginBuffer();
		int term;
		TextBuffer tmp;


		switch (fieldId) {
			case 101:
				// The low 12 bits of the speed value are fraction and are dropped before
				// printing.
				richText.appendInt(player.getSpeed() >> 12);
				out.append(" ");

				if (Engine.isUnitMetric()) {
					richText.appendFragment(richText.nextBuffer(218));
				} else {
					richText.appendFragment(richText.nextBuffer(219));
				}
				break;

			case 103: {
				int[] targets = engine.getTargets(engine.getLevel());

				switch (mode) {
					case 0:
						tmp = richText.beginBuffer();
						out = richText.beginBuffer();
						out.append(richText.nextBuffer(187));
						out.append(" ");

						engine.appendNumber(getRaceTime(), 0, tmp);

						out.append(tmp);
						out.append(" ");
						out.append(formatRankText());
						out.append(" ");
						out.append(richText.nextBuffer(224));
						break;

					case 1:
					case 2:
						tmp = richText.beginBuffer();
						out = richText.beginBuffer();
						out.append(richText.nextBuffer(187));
						out.append(" ");

						engine.appendNumber(getRaceTime(), 0, tmp);

						out.append(tmp);
						out.append(" ");
						out.append(formatRankText());
						out.append(" ");
						out.append(formatLapText());
						break;

					case 3:
						out = richText.beginBuffer();
						out.append(richText.nextBuffer(188));
						out.append(" ");
						// The shift by 16 keeps only the integer part of a 16.16 value.
						out.append(Engine.convertUnits(targets[2]) >> 16);
						out.append(" ");
						out.append(richText.nextBuffer(28));
						out.append(" ");

						tmp = richText.beginBuffer();
						term = Engine.convertUnits(sumCheckpointSpeeds());
						engine.formatNumber(term, false, tmp);
						out.append(tmp);
						break;
					case 4:
					case 5:
						tmp = richText.beginBuffer();

						out = richText.beginBuffer();
						out.append(richText.nextBuffer(187));
						out.append(" ");

						engine.appendNumber(getRaceTime(), 0, tmp);
						out.append(tmp);
						break;
					case 6:
						tmp = richText.beginBuffer();

						out = richText.beginBuffer();
						out.append(richText.nextBuffer(187));
						out.append(" ");

						engine.appendNumber(fallTimer, 0, tmp);
						out.append(tmp);
						out.append(" ");
						out.append(richText.nextBuffer(181));
						out.append(" ");
						out.append(indexSecond);
						out.append(" ");
						break;
					case 7: {
						if (boostLevel > 0) {
							// Every take is paired with the release after the template is filled,
							// including when formatTemplate is the only use.
							int[] args = IntPool.instance().take(2);
							args[0] = boostLevel;
							// The second template argument is 7 once phase passes 23 and 11 before
							// that.
							args[1] = (phase > 23) ? 7 : 11;
							richText.formatTemplate(out, richText.nextBuffer(226),
									args);
							IntPool.instance().release();
						} else {
							out.append("");
						}
						break;
					}
				}
				break;
			}

			case 168:
				switch (mode) {
					case 0: {
						int percent = 0;

						if (player != null) {

							if (player.isFinished()) {
								percent = 65536;
							} else {
								percent = FixedMath.div(
										player.getSpeed(),
										player.getMaxSpeed()
								);
							}
						}

						// The ratio is 16.16 fixed point, and 6553600 is 100.0, so the result is a
						// percentage. Half speed gives 32768 and prints 50%. A finished player
						// gives 65536 and prints 100%. With no player it prints 0%.
						percent = FixedMath.mul(percent, 6553600);
						out.append(percent >> 16);
						out.append("%");
						break;
					}
					default:
						out = out.append("");
						break;
				}

				break;

			case 153:
				if (getMedalTier() != -1) {
					out = engine.appendTier(
							getMedalTier(), out);
				}
				break;

			case 104:
				richText.appendInt(0);
				break;

			case 106:
				switch (dragSpeedMode) {
					case 3:
					case 4:
						// Only drag modes 3 and 4 show the cached text, while the points popup runs;
						// other modes fall through and return the empty fresh buffer. The text is a
						// template whose \0 takes the popup's points.
						if (damageState != 0) {
							int[] args = IntPool.instance().take(1);
							args[0] = popupPoints;
							richText.formatTemplate(out, cachedText, args);
							IntPool.instance().release();
						}
				}
				break;

			case 105:
				out = richText.nextBuffer(205).append(popupPoints);
				break;

			case 107:
				// A message shows while its time runs, as its backdrop in overlay 1 does.
				if (messageTime <= 0) {
					break;
				}
				return messageText;

			case 169:
				if (priorityMessageTime <= 0) {
					break;
				}
				return priorityMessageText;

			case 157:
				// && binds tighter than ||, so the count shows when outside mode 7 in special
				// mode, or in mode 7 after phase 23.
				if (mode != 7 && engine.isSpecialMode() || mode == 7 && phase > 23) {
					if (bombCount <= 0) {
						out.append("");
					} else {
						out.append("x");
						out.append(bombCount);
					}
				} else {
					out.append("");
				}

				break;

			case 158:
				if (mode != 7 && engine.isSpecialMode() || mode == 7 && phase > 23) {
					if (extraLives <= 0) {
						out.append("");
					} else {
						out.append("x");
						out.append(extraLives);
					}
				} else {
					out.append("");
				}

				break;

			case 140:
				out = out.append(richText.nextBuffer(187));
				break;

			case 147:
				engine.appendNumber(getRaceTime(), 0, out);
				break;

			case 141:
				out = out.append(richText.nextBuffer(186));
				break;

			case 148: {
				int tier = getMedalTier();

				if (tier == 3) {
					out = richText.nextBuffer(119);
				} else if (tier == 2) {
					out = richText.nextBuffer(118);
				} else if (tier == 1) {
					out = richText.nextBuffer(117);
				} else {
					out = richText.nextBuffer(6);
				}
				break;
			}

			case 142:
				switch (mode) {
					case 0:
					case 1:
					case 2:
					case 4:
					case 5:
					case 6:
						out.append(richText.nextBuffer(195));
						break;
					case 3:
						out.append(richText.nextBuffer(196));
						break;
				}
				break;

			case 149:
				switch (mode) {
					case 0:
					case 1:
					case 2:
					case 4:
					case 5:
					case 6:
						term = Engine.convertUnits(player.getTopSpeedReached() >> 12);
						richText.appendInt(term);
						richText.appendString(" ");

						if (Engine.isUnitMetric()) {
							out.append(richText.nextBuffer(218));
						} else {
							out.append(richText.nextBuffer(219));
						}
						break;
					case 3:
						tmp = richText.beginBuffer();
						term = sumCheckpointSpeeds();
						term = Engine.convertUnits(term);

						engine.formatNumber(term, false, tmp);
						out.append(tmp);
						out.append(" ");

						if (Engine.isUnitMetric()) {
							out.append(richText.nextBuffer(218));
						} else {
							out.append(richText.nextBuffer(219));
						}
						break;
				}
				break;

			case 143:
				switch (mode) {
					case 1:
					case 2:
						out.append(richText.nextBuffer(175));
						break;
					default:
						out.append("");
						break;
				}
				break;

			case 150:
				switch (mode) {
					case 1:
					case 2:
						engine.appendNumber(bestLapTime, 0, out);
						break;
					default:
						out.append("");
						break;
				}
				break;

			case 144:
				switch (mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
						out.append(richText.nextBuffer(193));
						break;
					case 5:
					case 6:
						out.append(richText.nextBuffer(194));
						break;
				}
				break;

			case 151:
				switch (mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						engine.appendBest(distanceTotal, out);
						break;
				}
				break;

			case 145:
				switch (mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						out.append(richText.nextBuffer(192));
						break;
				}
				break;

			case 152:
				switch (mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						engine.appendBest(bankIndex, out);
						break;
				}
				break;

			case 146:
				if (hidden) {
					out = out.append("");
					break;
				}

				switch (mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 5:
						// Either limit check returns the warning text at once. Modes 4 and 6 test
						// only the speed limit.
						if (Engine.speedAt(engine.getLevel()) > engine.speedLimit) {
							return out.append(richText.nextBuffer(191));
						}
						if (Engine.laneAt(engine.getLevel()) < engine.minSpeed) {
							return out.append(richText.nextBuffer(191));
						}
						break;
					case 4:
					case 6:
						if (Engine.speedAt(engine.getLevel()) > engine.speedLimit) {
							return out.append(richText.nextBuffer(191));
						}
						break;
				}
				out = out.append("");
				break;

			case 159:
				if (getMedalTier() == -1) {
					out.append(richText.nextBuffer(184));
				} else {
					out.append(richText.nextBuffer(185));
				}
				break;

			case 66:
				out = richText.formatPageNumber(out);
				break;

			case 67:
				out = Engine.appendProgress(loadProgress, out);
				break;

			case 86: {
				int rank;
				switch (rank = player.getRank()) {
					case 0:
						richText.appendBufferAt(177);
						break;
					case 1:
						richText.appendBufferAt(178);
						break;
					case 2:
						richText.appendBufferAt(179);
						break;
					default:
						richText.appendInt(rank + 1);
						break;
				}
				break;
			}

			case 88:
				out = richText.nextBuffer(187);
				break;

			case 89:
				if (engine.isRunning()) {
					engine.appendBest(bankIndex, out);
				}
				break;

			case 92:
				richText.appendInt(0);
				break;

			case 93:
				engine.appendValue(bestLapTime, out);
				break;

			case 96:
			case 110:
				if (phase != 0) {
					richText.appendBufferAt(getAnimationId());
				}

				break;

			case 97:
			case 109:
				if (phase != 0) {
					richText.appendBufferAt(77);
				}

				break;

			case 100:
				Engine.appendBits(getLevelBits(), out);
				break;

			case 108:
				if (mode == 7) {
					out = richText.nextBuffer(212);
				} else {
					out = richText.nextBuffer(46);
				}
				break;

			case 112:
				switch (stateMachine.state) {
					case 48:
						richText.appendBufferAt(getAnimationId());
						break;
					case 54:
						return richText.nextBuffer(45);
					case 55:
						return richText.nextBuffer(190);
					case 56:
						return richText.nextBuffer(50);
				}
				break;

			case 113:
				switch (stateMachine.state) {
					case 48:
						richText.appendBufferAt(77);
						break;
					case 55:
					case 54:
						out = richText.nextBuffer(203);
						break;
					case 56:
						out = richText.nextBuffer(46);
						break;
					default:
						out = debugLabel;
				}

				break;

			default:
				out = engine.appendLabel(fieldId, out);
		}
		return out;
	}

	private void applyFlags() {

		if (engine.isRunning()) {
			// The masks are single bits, 1<<20, 1<<7 and 1<<18, so each setFlag touches one bit.
			engine.setFlag(1048576, engine.getCameraFlags());
		}

		if (!engine.isOver()) {
			engine.setFlag(128,
					player.getBoostingBit());
			engine.setFlag(262144,
					player.getOffTrackBit());
		}
	}

	private void startBlink(boolean hintVisible) {
		// 600 ticks give six 100-tick spans for field 22 in getCommandState to alternate over. At 600
		// the span index is even, so the entry starts visible.
		entryBlinkTime = 600;
		blinking = hintVisible;
	}

	/**
	 * Returns -1 to switch the field off and 0 to leave it on. Ids without a case always give 0.
	 */
	public final int getCommandState(int fieldId) {
		boolean suppressed;

		// The state is read once here. Field 22 reads it again before its lookup.
		int state = stateMachine.state;
		switch (fieldId) {
			default:

				return 0;
			case 25:
				if (mode == 7) {
					return -1;
				}

				return 0;

			case 3:
				return -1;

			case 22:
				if (entryBlinkTime > 0) {
					// While blinking, the entry is off during every other 100-tick span
					suppressed = entryBlinkTime / 100 % 2 != 0;
				} else {
					state = stateMachine.state;
					// Field 22 is off only when the state is found and the state machine is queued.
					suppressed = stateMachine.indexOf(state) != -1 && stateMachine.isQueued();
				}

				if (suppressed) {
					return -1;
				} else {
					return 0;
				}


			case 21:
				// Field 21 stays on only for states 41, 39 and 49.
				if (state != 41 && state != 39 && state != 49) {
					return -1;
				}

				return 0;

			case 18:
				if (!richText.canMovePage(-1)) {
					return -1;
				}

				return 0;
			case 19:

				if (!richText.canMovePage(1)) {
					return -1;
				}

				return 0;
			case 26:
				if (mode != 7 && engine.isRunning()) {
					return 0;
				}

				return -1;
		}
	}

	/**
	 * The last four arguments are left, top, right and bottom edges, not a size.
	 */
	public final void paintLayer(Graphics g, int field, int x, int y, int right, int bottom) {
		int width;
		int height;

		// Left 10 and right 50 give a width of 40. Field 6 passes the raw edges on unchanged.
		width = right - x;
		height = bottom - y;

		switch (field) {
			case 2: {
				if (dirty) {
					if (effectB.isPlaying()) {
						effectB.draw(g, x - 6, y - 6);
					} else {
						effectB.play(13, 4);
					}
				} else {
					Draw.drawIcon(g, 12, 0, x - 6, y - 6);
				}

				// Map scale in fixed point, shrinking with the player's height down to a floor
				int playerHeight = player.getHeight();
				int scale;

				// The scale is 1.5 (98304) at height 0. It falls by 0.7 across 7.5 units (491520)
				// to 0.8 (52428), which matches the floor, so the scale has no jump at the
				// threshold.
				if (playerHeight < 491520) scale = 98304 + FixedMath.mul(FixedMath.mul(playerHeight, 8738), -45876);
				else scale = 52428;

				int px = player.getWorldX();
				int py = player.getWorldZ();
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				mapCamera.reset();
				// Moves the origin to the rectangle's centre in 16.16. With x 10 and width 40 this
				// is (10 + 20) << 16.
				mapCamera.offset((x << 16) + ((width >> 1) << 16), (y << 16) + ((height >> 1) << 16));
				mapCamera.setAngle(playerHeading);
				mapCamera.offset(FixedMath.mul(px, scale), FixedMath.mul(py, scale));
				mapCamera.scale(-scale, -scale);
				mapGroup.attach(mapCamera);
				// The clip keeps the map render inside its rectangle. The saved clip is restored
				// right after so later drawing is not cut.
				g.setClip(x, y, width, height);
				mapGroup.render(g, null);
				g.setClip(clipX, clipY, clipWidth, clipHeight);

				g.setColor(0x00FFFF00);
				// The 3x3 marker starts one pixel up and left so that its middle pixel sits on the
				// centre, where the player is drawn.
				g.fillRect(x + (width >> 1) - 1, y + (height >> 1) - 1, 3, 3);
				return;
			}

			case 6:
				richText.drawPage(x, y, right, bottom, 25);
				break;
		}
	}

    /**
     * Handles a command from the game menu.
     */
    public final void handleAction(int actionId, short arg) {
        Engine engine = super.engine;
        switch (actionId) {
            case 14: {
                engine.setPaused(true);
                return;
            }
            case 8: {
                richText.movePage(-1);
                return;
            }
            case 7: {
                richText.movePage(1);
                return;
            }
            case 17: {
                engine.setVibration(!Engine.vibrationOn());
                return;
            }
            case 16: {
                engine.setSoundOn(!Engine.isSoundOn());
                return;
            }
            case 45: {
                stateMachine.go(40);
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
                    stateMachine.push(55);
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
    public final void paintOverlay(Graphics g, int elementId, int x, int y) {
        Engine engine = super.engine;
        switch (elementId) {
            case 1: {
                if (camera != null) {
                    Engine.alignCamera(camera, cameraTransform, projectionTransform);
                    // 3D rendering and the body labels are clipped to the viewport.
                    g.setClip(0, 0, viewWidth, viewHeight);

                    Graphics3D g3d = engine.getGraphics3D();
                    // releaseTarget runs in finally so a render exception cannot leave the
                    // Graphics3D singleton bound. A bound target would make the next bindTarget
                    // fail and block 2D drawing on g.
                    try {
                        g3d.bindTarget(g);
                        g3d.setViewport(0, 0, viewWidth, viewHeight);
                        camera.setTransform(cameraTransform);

                        // Mirror the scene horizontally when the current setting asks for it
                        Transform flipT = new Transform();
                        flipT.setIdentity();
                        if (1 == engine.getMirrorFlag(engine.getTrackId())) {
                            // Negative X scale flips the scene left to right. This applies only
                            // when the current track's mirror flag is 1.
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
                    if (stateMachine.state == 41 || stateMachine.state == 49) {
                        if (Engine.vibrationOn()) {
                            // 1310720 is 20.0 and 524288 is 8.0 in fixed point, so the
                            // activePhysics label shows from further away than the others.
                            if (activePhysics != null && Math.abs(activePhysics.getOffset()) < 1310720) {
                                if (!engine.isSpecialMode()) {
                                    drawBodyLabel(g, activePhysics);
                                } else {
                                    drawBodyScore(g, activePhysics);
                                }
                            }
                            if (fallbackPhysics != null && Math.abs(fallbackPhysics.getOffset()) < 524288) {
                                if (!engine.isSpecialMode()) {
                                    drawBodyLabel(g, fallbackPhysics);
                                } else {
                                    drawBodyScore(g, fallbackPhysics);
                                }
                            }
                            if (focusActor != null && Math.abs(focusActor.getOffset()) < 524288) {
                                if (!engine.isSpecialMode()) {
                                    drawBodyWidget(g, focusActor);
                                }
                            }
                            if (chaseCar != null && Math.abs(chaseCar.getOffset()) < 524288) {
                                if (!engine.isSpecialMode()) {
                                    drawBodyWidget(g, chaseCar);
                                }
                            }
                        }
                    }

                    // The full-screen clip is restored so the overlays below can cover the whole
                    // game area.
                    g.setClip(0, 0, sceneWidth, sceneHeight);
                }

                // Full-screen flash overlay
                switch (damageState) {
                    case 1:
                    case 2:
                        input.drawStretched(g, 39, 0, 0, sceneWidth, sceneHeight, popupTime);
                        break;
                }

                if (messageTime > 0) {
                    input.drawStretched(g, 38, 0, 0, sceneWidth, sceneHeight, 0);
                }

                if (priorityMessageTime > 0) {
                    input.drawStretched(g, 91, 0, 0, sceneWidth, sceneHeight, 0);
                }

                if (pulseTime > 0) {
                    // pulsePhase / 1000 becomes a 0..1.0 fraction scaled to 0..255. For example,
                    // 500 gives about 127. Level stays a valid channel value only while pulsePhase
                    // is within 0..1000.
                    int level = FixedMath.mul(255, FixedMath.div(pulsePhase, 1000));
                    // Red and green follow level, and blue is raised by 80 and capped at 255,
                    // which gives the fade a blue tint.
                    Engine.fillScreen(g, 0xFF000000 | (level << 16) | (level << 8) | Math.min(255, level + 80),
                            viewWidth, viewHeight);
                }
                return;
            }
            case 3: {
                engine.paintFrame(g, true);
                return;
            }
            case 8: {
                // The boosted frame is used only above 20.0 speed and when the speed is not
                // limited.
                if (boostEnergy > 1310720 && !active) {
                    Draw.drawIcon(g, 15, 1, x, y);
                } else {
                    Draw.drawIcon(g, 15, 0, x, y);
                }
                return;
            }
            case 33: {
                Draw.drawIcon(g, 29, 0, x, y);
                return;
            }
            case 7: {
                drawBoostBar(g, x, y);
                return;
            }
            case 31: {
                boolean hasFlag = engine.isSpecialMode() && player.hasFlag(0x200000);
                if ((hasFlag || nearbyKartCount > 0 || alarmCount > 0) && stateMachine.state == 41) {
                    int needleFrames = Draw.getFrameCount(17);
                    int offset = lateralOffset;
                    // Five frames are held back from the positive side: frames 0..3 for the
                    // negative side plus one spare at the top. This keeps 4 + range at needleFrames
                    // - 1.
                    int range = needleFrames - 3 - 2;

                    // lateralOffset is 16.16 fixed point and 0x640000 is 100.0, so the ratio is
                    // |lateralOffset| / 100 and is clamped to 1.0 below. For example,
                    // lateralOffset = 50 << 16 gives a ratio of 0x8000.
                    int ratio = offset < 0 ? FixedMath.div(offset, -0x640000) : FixedMath.div(offset, 0x640000);
                    int clamped = Math.min(ratio, 0x10000);
                    // Negative lateralOffset maps to frames 3 down to 0, and positive
                    // lateralOffset to frames 4 up to 4 + range. With 12 frames, range is 7, and
                    // lateralOffset 50.0 gives 4 + (0x8000 * 7 >> 16) = 7.
                    int needlePos = offset < 0 ? (3 - (clamped * 3 >> 16)) : (4 + (clamped * range >> 16));
                    // The warning shift is skipped at the first and last frame, so the index stays
                    // within 0..needleFrames-1.
                    if (needlePos > 0 && needlePos < needleFrames - 1 && shakeX > 0) {
                        needlePos++;
                    }
                    Draw.drawIcon(g, 17, needlePos, x, y);

                    int levelIdx = 0;
                    // 75 * 0x10000 is 75.0 in the same fixed-point scale as lateralOffset.
                    if (lateralOffset > 75 * 0x10000 && shakeX > 0) {
                        levelIdx++;
                    }
                    Draw.drawIcon(g, 18, levelIdx, x, y);
                }
                return;
            }
            case 16: {
                if (mode == 3) {
                    int lapIcon = checkpointsPassed;
                    if (lapIcon < checkpointPoints.length && frameTime > 0) {
                        // Nearest active object of type 21
                        int nearestOffset = Integer.MAX_VALUE;
                        for (int i = 0; i < actors.length; i++) {
                            Actor actor = actors[i];
                            if (actor.isActive() && actor.getType() == 21) {
                                // getOffset is positive when the object lies ahead.
                                int offset = actor.getOffset();
                                // nearestOffset is replaced only at index 0 or when closer. Every
                                // entry in actors must be non-null because isActive is called on
                                // each one.
                                if (i == 0 || Math.abs(offset) < Math.abs(nearestOffset)) {
                                    nearestOffset = offset;
                                }
                            }
                        }
                        // The icon advances only when the nearest such object is between 2.0 and
                        // 10.0 units ahead.
                        if (nearestOffset > 0x20000 && nearestOffset < 0xA0000) {
                            lapIcon++;
                        }
                    }
                    Draw.drawIcon(g, 25, lapIcon, x, y);
                }
                return;
            }
            case 18: {
                // While blinkTimer runs, the indicator is drawn only in odd 200-unit slices, so it
                // toggles every 200 units for blinkPeriod. Tier changes are detected only while
                // it is drawn.
                if (blinkTimer <= 0 || blinkTimer / 200 % 2 != 0) {
                    byte tier = getMedalTier();
                    switch (tier) {
                        case 3:
                            Draw.drawIcon(g, 14, 0, x, y);
                            break;
                        case 2:
                            Draw.drawIcon(g, 14, 1, x, y);
                            break;
                        case 1:
                            Draw.drawIcon(g, 14, 2, x, y);
                            break;
                    }
                    if (lastIcon != tier) {
                        // A new tier restarts the blink.
                        blinkTimer = blinkPeriod;
                        lastIcon = tier;
                    }
                }
                return;
            }
            case 17: {
                switch (mode) {
                    case 2:
                        drawRankList(g, x, y);
                        return;
                }
                return;
            }
            case 21: {
                // This icon shows in versus outside mode 7, or in mode 7 once phase is past
                // 23.
                if ((mode != 7 && engine.isSpecialMode()) || (mode == 7 && phase > 23)) {
                    Draw.drawIcon(g, 8, 0, x, y);
                }
                return;
            }
            case 20: {
                if ((mode != 7 && engine.isSpecialMode()) || (mode == 7 && phase > 23)) {
                    Draw.drawIcon(g, 26, 0, x, y);
                }
                return;
            }
            case 23: {
                switch (mode) {
                    case 0:
                        Draw.drawIcon(g, 27, 0, x, y);
                        break;
                }
                return;
            }
            case 32: {
                if (endFlag && boostTimer >= 0) {
                    Draw.drawIcon(g, 21, 0, x, y);
                    Draw.drawIcon(g, 22, 0, x, y + 6);
                    Draw.setColor(g, 63);
                    // The bar starts half of gaugeWidth left of x and grows rightward. The marker
                    // is drawn at the fill's end.
                    int horizOffset = -(gaugeWidth >> 1);
                    // For example, boostAmount * gaugeCur = 0x8000 with width 92 gives a 46 px
                    // fill ending at x.
                    int fill = FixedMath.mul(FixedMath.mul(boostAmount, gaugeCur), gaugeWidth);
                    g.fillRect(x + horizOffset, y + 7, fill, gaugeHeight);
                    Draw.drawIcon(g, 20, 0, x + (horizOffset + fill), y - 3);
                }
                return;
            }
            case 4: {
                int energy = player.getEnergy() << 4;
                int maxEnergy = player.getMaxEnergy() << 4;
                int barLength = Draw.getFrameCount(24) - 1;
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
                Draw.drawIcon(g, 24, frame, x, y);
                return;
            }
        }
    }

    private boolean isKeyHit(int keysDown, int keysPressed, int mask, int keyMode) {
        // Mode 0 wants a key of mask pressed since the last frame; mode 1 also takes one held down.
        int keys = keyMode == 0 ? keysPressed : keysPressed | keysDown;
        return (keys & mask) != 0;
    }

    private void handleConfirm() {
        endSession();
    }

    private void endSession() {
        super.engine.endSession();
        stateMachine.jump(0, 6);
    }

    private boolean canExitDirectly() {
        // Only the tutorial has no career result to lose, so it needs no confirmation.
        return mode == 7;
    }

    private void tickTrackEffects(int dt) {
        // No per-actor track effect is known beyond the sparks, which their actors already tick.
    }

    private void resetView() {
        cameraTransform.setIdentity();
        projectionTransform.setIdentity();
    }
}
