package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * The static scratch arrays and the shared identityTransform are overwritten in place by
 * loadLevel, so no two scenes may load levels at the same time, and nothing may hold on to their
 * contents across a call.
 */
final class GameScene
   extends
      BaseScreen
{
   /**
    * In loadLevel this array is the spawn point being transformed (x, y, z, w) and later the
    * output of ballTracker.locate; each use overwrites the previous one.
    */
   private static final int[] cameraOffset = new int[4];
   private static final int[] lookVector = new int[4];
   private static final int[] interpA = new int[4];
   private static final int[] interpB = new int[4];
   private static final int[] angleTable = new int[2];
   /**
    * This is not kept as an identity: loadLevel calls setIdentity on it and then builds each
    * segment's placement in it.
    */
   public static final Transform identityTransform = new Transform();
   private static int LAP_LIMIT = 92;
   private static int stepCount = 4;
   private int elapsedTime;
   private int frameCount;
   private static int viewWidth;
   private static int baseY;
   private static int frameCounter;
   private static int cameraFov;
   private int phase;
   private boolean enabled;
   private Actor currentTarget;
   private Actor focus;
   private Actor carried;
   private int cursorX;
   private int brakeTime;
   private int boostLevel;
   private boolean finished;
   private World world;
   private Camera camera;
   private Transform cameraTransform;
   private Transform cameraTransform2;
   private Group rootGroup;
   private Group[] groups;
   private Transform carTransform;
   private Node boardNode;
   private Image2D backgroundImage;
   private Image2D[] spriteImages;
   private int[] levelData;
   private int clearColor;
   private byte kind;
   private byte nextStateCode;
   private byte flagByte;
   private static final short[][] ICON_PAIRS = { { 76, 77 }, { 78, 79 }, { 74, 75 } };
   private int bonus;
   private int mode;
   private byte segmentCount;
   private byte flags;
   private int accumulator;
   private int lapCount;
   private int endAngle;
   private int endPos;
   private MeshGroup inputHandler;
   private Camera2 camera2;
   private boolean dirty;
   private int[] checkpointFlags;
   private int[] checkpointLaps;
   private int[] checkpointTimes;
   private int boostTimer2;
   private int frameTime = 0;
   private int resetZ;
   private int cursor;
   private int yOffset;
   private int baseZ;
   private int angle;
   private int bonusCount;
   private Node chassisNode;
   private Node rightHandle;
   private Group group;
   private AnimTrack effectController;
   private Group[] wheelGroups = new Group[2];
   private Node[] frontWheelNodes = new Node[2];
   private Node[] altPanelNodes = new Node[2];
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
   private int bonusTimer;
   private Quad leftWheel = new Quad();
   private Quad matrix = new Quad();
   private int[] offsets = { 0, 0, 0 };
   private Actor activeBlock;
   private Actor player;
   private Actor[] actors;
   private Actor[] ballsSnapshot;
   private Actor[] ballSnapshots;
   private Actor focusActor;
   private Actor chaseCar;
   private Actor activePhysics;
   private Actor fallbackPhysics;
   private int counter;
   private boolean active;
   private int energy;
   private int blend;
   private boolean finished2;
   private int gearIndex;
   private int heatLevel;
   private int colorIndex;
   private int backColor = 4587520;
   private int lapCounter;
   private int lapProgress;
   private byte difficulty;
   private int cooldown;
   private boolean autoFlag;
   private int delta;
   private int collisionBounces;
   private int bounceCooldown;
   private Actor lastHit;
   private Board ballTracker;
   private Zone[] rowBounds;
   private int[] lapTimes;
   private int[] rangeEndA;
   private short[] intensities;
   private short[] rowFlags;
   private byte[] kinds;
   private boolean[] laneFlags;
   private int leftX;
   private int laps;
   private int currentOffset;
   private int lapTotal;
   private int gripLevel;
   private int accelerationA;
   private int accelerationB;
   private int accelerationC;
   private int timerE;
   private int bonusCount2;
   private int[] baseAngles;
   private int driftAngle;
   private int buttonMask;
   private int ballsLeft;
   /**
    * In loadLevel this holds the four corners of a segment's bounds, each as x, y, z, w.
    */
   private static int[][] colorTable = new int[4][4];
   private int fuelRaw;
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
   private int airTime;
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
   private byte animState2 = -1;
   private Icon animator;
   private Icon effectA;
   private Icon effectB;
   private int flashTimer;
   private Node anchorNode;
   private Node bonusSubGroup;
   private Node[] bonusNodes;
   private static final int[] shadowColorsA = { -29491, -22937, 29491, 42598 };
   private static final int[] cosTable = { -22937, -16384, 22937, 16384 };
   private Actor activeTarget;
   private boolean active2;
   private int animState;
   private int fadeInTime;
   private boolean isWinning;
   private int gravity = 9830;
   private int fadeOutTime;
   private int defaultVolume = 806092;
   private int cooldown3;
   private int aiScore;
   private boolean isSliding;
   private boolean frozen;
   private boolean endPending;
   private int blendStart;
   private boolean fastMode;
   private int blendEnd;
   private Node referenceNode;
   private Node endNode;
   private Node arrowNode;
   private AnimTrack actionQueue;
   private int forcedAngle;
   private int lineHeight;
   private int lineOffset;
   private int lineCount;
   private boolean canRestart;
   private boolean isHidden = false;
   private int hiddenTicks = 0;
   private boolean dirty2;
   private static final int[] angleSteps = { 0, 78643, 110100, 141557 };
   private Node[] cachedNodes;
   private Node[][] laneNodes;
   private boolean[] laneUsed;
   private Node[][] pooledNodes;
   private boolean[] pooledUsed;
   private Node[][] altQuadNodes;
   private boolean[] altQuadHidden;
   private int difficultyLevel;
   private int angleStep;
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
   private int midValue;
   private int lowBound;
   private int highBound;
   private int hazardCount;
   private int ratio;
   private int hitRate;
   private int comboTimer;
   private int comboCount;
   private int cooldown2;
   private int holdDepth;
   private Actor pendingBall;
   private int bounceCount;
   private int extraLives;
   private int bombCount;
   private int lastSpawnIndex = -1;
   private int countdownTimer = -1;
   private int bonusTimer2;
   private int fallTimer;
   private int indexSecond;
   /**
    * Field initializers run after the super constructor returns, so super.engine is already set
    * here.
    */
   private final int sceneWidth = super.engine.getWidth();
   private final int sceneHeight = super.engine.getHeight();
   private int crashTimer;
   private int driftBias;
   private int[] clipRect = new int[4];
   private int cycleMs = 4000;
   private int stateFlags;
   private int remainingTime;
   private boolean actionDone;
   private boolean active3 = false;
   private final TextBuffer logBuffer = new TextBuffer(32);
   private int blinkTimer3;
   private final TextBuffer debugBuffer = new TextBuffer(32);
   private int flashTimer2;
   private int lastIcon;
   private int damageState;
   private int damageAlpha;
   private int cellIndex;
   private int dragSpeedMode;
   private boolean endFlag;
   private int boostTimer;
   private int boostAmount;
   private int gaugeCur;
   private boolean finished3;
   private int raceTimer;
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
   private int blinkTimer2;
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

   public final int getLaps()
   {
      return this.laps;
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
    * At most four actors are held, and fuelRaw counts the filled slots. When all four are taken
    * the actor is dropped without any effect. There is no duplicate check, so adding the same
    * actor twice fills two slots.
    */
   public final void addEntity(Actor actor)
   {
      int added = 0;
      if(this.fuelRaw < 4)
         for(int slot = 0; slot < 4; ++slot)
            if(this.nearbyKarts[slot] == null)
            {
               this.nearbyKarts[slot] = actor;
               ++this.fuelRaw;
               added = 1;
               break;
            }

      if(added == 0)
         return;

      // Only the first actor added starts the sequence: state 3 when its speed is under 65536 (1.0
      // in 16.16), otherwise state 0.
      if(this.fuelRaw == 1)
      {
         if(Math.abs(actor.getVelocity()) < 65536)
            setState(actor, 3);
         else
            setState(actor, 0);

         startTimer(2000);
         showMessage(239, true, false);
      }

      if(this.lateralOffset < 0 || this.fuelRaw == 1)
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
            --this.fuelRaw;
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

      this.fuelRaw = 0;
      this.hitRate = 0;
      this.comboTimer = 0;
      this.activeFlags = this.levelStart;
      showMessage(240, true, false);
   }

   public final int getSlotCount()
   {
      return this.fuelRaw;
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
      this.difficulty = engine.getDifficulty();
      this.clearColor = engine.getClearColor();
      this.flags = engine.getCourseFlags(engine.getCourseIndex());
      this.gaugeCur = FixedMath.div(65536, 6553600);
      this.ballTracker = new Board();
      // The field has no initializer, so this is always null in the constructor. The pool is
      // always built: 30 actors with indices 0 to 29, and a snapshot array of the same size.
      if(this.actors == null)
      {
         Actor[] pool = new Actor[30];
         for(int index = 0; index < 30; ++index)
         {
            pool[index] = new Actor(this);
            pool[index].setIndex(index);
         }

         this.actors = pool;
         this.ballsSnapshot = new Actor[30];
      }

      setSteer(0);
      GameScene self = this;
      // These fields are static, so the last scene constructed sets them for every instance.
      // frameCounter is half the width: 240 gives 120.
      viewWidth = this.sceneWidth;
      baseY = self.sceneHeight;
      cameraFov = FixedMath.div(viewWidth, baseY);
      frameCounter = 0 + (viewWidth >> 1);
      self.applyClipRect();
   }

   public final void sortByOrder()
   {
      controller.sendEvent(36);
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
         if((actor = this.actors[index]).isAlive() && !actor.isParked())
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
      ResourceLoader loader = super.engine.getResourceLoader();
      if(this.animDelay <= 0)
      {
         int loaded = 0;

         // preload one matching resource per call; a failed load is retried without advancing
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
                  retry = 1;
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
      Engine.fillArray(this.offsets, 0);
      this.lineOffset = 0;
      this.laps = 0;
      this.currentOffset = 0;
      // The angle goes back to the value stored in baseZ.
      this.angle = this.baseZ;
      this.yOffset = 0;
      this.buttonMask = 0;
      updateTrack(0);
      this.player.reset();
      // The player is reset before its slot data is copied, so slot 0 receives the reset values.
      Engine.setSlot(0, this.player.getSlotData());
      this.chassisNode.setRenderingEnable(false);
      this.rightHandle.setRenderingEnable(false);
      // Only group may be null here; every other node and track below must already exist.
      if(this.group != null)
         this.group.setRenderingEnable(false);

      this.frontWheelAnims[1].stop();
      this.frontWheelAnims[0].stop();
      this.frontWheelNodes[1].setRenderingEnable(false);
      this.frontWheelNodes[0].setRenderingEnable(false);
      this.itemSlots[1].stop();
      this.itemSlots[0].stop();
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
         ResourceLoader loader = super.engine.getResourceLoader();
         this.ballTracker.clear();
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
            texture = loader.loadImage(textureId);
         }

         collectGarbage();
         int[] point = cameraOffset;
         int[][] corners = colorTable;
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
               Engine.setTexture(mesh, texture);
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

               this.ballTracker.addSpawn(point[0], point[1], point[2], heading, segmentFlags, segmentIndex);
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
         this.ballTracker.build((this.flags & 2) == 0, reversed);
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
               this.ballTracker.locate(projected, px, pz, zone, reversed);
               if(mirrored && (types[index] == 11 || types[index] == 12))
                  projected[0] = -projected[0];

               xs[index] = projected[0];
               ys[index] = projected[1];
               used[index] = false;
            }
         }

         this.lapTimes = xs;
         this.rangeEndA = ys;
         this.intensities = angles;
         this.rowFlags = zones;
         this.kinds = types;
         this.laneFlags = used;
         int start = 0;
         int end = this.ballTracker.getLength();
         // With flag bit 2 set, the range runs from the first type-18 point to the first type-19
         // point, and difficulty is forced to 1.
         if((this.flags & 2) != 0)
         {
            int first = Engine.findFirst(18, this.kinds);
            start = this.rangeEndA[first];
            int last = Engine.findFirst(19, this.kinds);
            end = this.rangeEndA[last];
            this.difficulty = 1;
         }

         this.accumulator = start;
         this.endAngle = end;
         int checkpointCount;
         // In mode 3 the indices of the type-21 points are stored in order, each search starting
         // just after the previous hit.
         if(this.mode == 3 && (checkpointCount = Engine.countOf(21, this.kinds)) > 0)
         {
            this.checkpointFlags = new int[checkpointCount];
            int found = -1;

            for(int index = 0; index < checkpointCount; ++index)
            {
               found = Engine.findNext(21, this.kinds, found + 1);
               this.checkpointFlags[index] = found;
            }

            this.checkpointLaps = new int[checkpointCount];
            this.checkpointTimes = new int[checkpointCount];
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
         this.ballTracker.getPoint(0, startPoint);
         this.ballTracker.getPoint(1, endPoint);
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
         throw rethrow$(thrown);
      }
   }

}
