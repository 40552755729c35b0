package unnamed;

import java.io.IOException;
import java.util.Random;

import com.ea.nfs10.MonkeyApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

/**
 * The game canvas and the services the screens call (lifecycle, resources, audio, settings,
 * race setup, career data, text formatting). Members are declared under their canonical names
 * (shared/gaps/engine.md); numbers are 16.16 fixed point unless stated. Bodies are filled in by
 * later issues.
 */
public class Engine extends Canvas implements Runnable {

    // ---- Fields the callers read or write ----

    /** Two longs per entry: [2i] = resource id, [2i+1] = group mask. */
    public static long[] resourceTable = {
            50, 6, 54, 6, 51, 6, 31, 6};
    /** Number of entries in resourceTable. */
    public int resourceCount = resourceTable.length / 2;
    /** The current event slot on the career map. */
    public int activeSlot;
    public int speedLimit;
    public int minSpeed;

    private boolean paused;

    // ---- Canvas and loop ----

    private static Engine instance;
    private static volatile boolean quitting;
    private final ResourceLoader loader = new ResourceLoader();
    private final RichTextView richText = new RichTextView();
    private final ScreenStateMachine stateMachine = new ScreenStateMachine();
    private final InputHandler input = new InputHandler();
    // The current screen, and the one it replaced until closeScreen tears that down.
    private BaseScreen screen;
    private BaseScreen previous;
    // Key masks: pressed since the last frame, and held now.
    private int pressed;
    private int held;
    private int heldKeyCode;
    private int pointerBit = -1;
    private long frameTime;

    /** The game canvas; the loop thread (run) builds the menu screen and drives it. */
    public Engine() {
        instance = this;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        BaseScreen s = screen;
        if (s != null) {
            s.paintSelf(g);
        }
    }

    private boolean blocking;
    private boolean hidden;
    private boolean interrupted;
    private int pendingMusic = -1;
    private boolean running;
    private static final Audio audio = new Audio();

    public void run() {
        richText.loadFont();
        show(new PoseScreen(this, richText, stateMachine, input));
        frameTime = System.currentTimeMillis();
        while (!quitting) {
            long now = System.currentTimeMillis();
            int dt = (int) Math.min(now - frameTime, 100);
            frameTime = now;
            int[] keys;
            synchronized (this) {
                keys = new int[] {pressed, held};
                pressed = 0;
            }
            BaseScreen s = screen;
            s.startQueue(dt, keys);
            s.updateTick(dt);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The key mask bit of a key code, or -1: bits 0-9 the digit keys, 12 FIRE, 13 UP, 14 DOWN,
     * 15 LEFT, 16 RIGHT (from the game action), 17 and 18 the left and right soft keys (-6, -7).
     */
    static int keyBit(int keyCode, int gameAction) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        if (keyCode == -6 || keyCode == -7) {
            return 11 - keyCode;
        }
        switch (gameAction) {
            case FIRE:
                return 12;
            case UP:
                return 13;
            case DOWN:
                return 14;
            case LEFT:
                return 15;
            case RIGHT:
                return 16;
            default:
                return -1;
        }
    }

    private synchronized void press(int bit) {
        if (bit >= 0 && !blocking) {
            pressed |= 1 << bit;
            held |= 1 << bit;
        }
    }

    private synchronized void release(int bit) {
        if (bit >= 0) {
            held &= ~(1 << bit);
            blocking &= held != 0;
        }
    }

    private int keyBit(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        return keyBit(keyCode, action);
    }

    protected void keyPressed(int keyCode) {
        heldKeyCode = keyCode;
        press(keyBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        if (heldKeyCode == keyCode) {
            heldKeyCode = 0;
        }
        release(keyBit(keyCode));
    }

    // A press in the bottom-left or bottom-right 50 x 50 corner is that soft key, elsewhere FIRE.
    protected void pointerPressed(int x, int y) {
        boolean bottom = y >= getHeight() - 50;
        pointerBit = bottom && x < 50 ? 17 : bottom && x >= getWidth() - 50 ? 18 : 12;
        press(pointerBit);
    }

    protected void pointerReleased(int x, int y) {
        release(pointerBit);
        pointerBit = -1;
    }

    // Interruption: sound stops, and the screen is told (the race opens its pause state 51).
    public void hideNotify() {
        hidden = true;
        audio.stopAll();
        BaseScreen s = screen;
        if (s != null) {
            s.flushCommand();
        }
    }

    // Back from an interruption: the pending music plays again, unless the race was interrupted.
    protected void showNotify() {
        hidden = false;
        if (!interrupted) {
            playMusic(pendingMusic);
        }
    }

    // Makes s the screen the loop drives and the state machine calls back.
    private void show(BaseScreen s) {
        screen = s;
        stateMachine.screen = s;
        running = true;
    }

    // ---- Lifecycle, screens, navigation ----

    public static Engine current() {
        return instance;
    }

    public static void quit() {
        if (!quitting) {
            quitting = true;
            audio.stopAll();
            MonkeyApp.instance.notifyDestroyed();
        }
    }

    public void closeScreen() {
        if (previous != null) {
            previous.enterScreen();
            previous = null;
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setConfirmed(boolean confirmed) {
        throw new IllegalStateException("not yet");
    }

    public void setPending(int command) {
        pendingMusic = command;
        if (!hidden) {
            playMusic(command);
        }
    }

    public void setPending(boolean pending) {
        if (!pending) {
            pendingMusic = -1;
        }
    }

    public void navigateTo(int state) {
        throw new IllegalStateException("not yet");
    }

    public int getReturnState() {
        throw new IllegalStateException("not yet");
    }

    public boolean isFirstLoad() {
        throw new IllegalStateException("not yet");
    }

    public boolean isResuming() {
        throw new IllegalStateException("not yet");
    }

    public boolean isStartup() {
        throw new IllegalStateException("not yet");
    }

    public void changeScreen(int screen) {
        stateMachine.go(screen);
    }

    // Set when a session ends back into the menu flow (read by isResuming).
    private boolean returning;

    public void setReturning(boolean returning) {
        this.returning = returning;
    }

    // The mode the menu loading was entered with (8 at start-up), 0 after leaveMode.
    private int mode;

    public void enterMode(int mode) {
        this.mode = mode;
    }

    public void leaveMode() {
        mode = 0;
    }

    public void setBlocking(boolean blocking) {
        synchronized (this) {
            pressed = 0;
            this.blocking = blocking && held != 0;
        }
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public void initScene() {
        frameTime = System.currentTimeMillis();
    }

    public void startSession() {
        throw new IllegalStateException("not yet");
    }

    public void endSession() {
        closeScreen();
        screen.enterScreen();
        show(new PoseScreen(this, richText, stateMachine, input));
    }

    /** Launches the chosen event: the race screen becomes current and starts loading (state 36). */
    public void startRace() {
        previous = screen;
        show(new GameScene(this, richText, stateMachine, input));
        stateMachine.go(36);
    }

    public void resetProgress() {
        throw new IllegalStateException("not yet");
    }

    public static void resetCursor() {
        synchronized (instance) {
            instance.pressed = 0;
            instance.held = 0;
        }
    }

    public boolean isKeyPressed(int key) {
        return heldKeyCode == key;
    }

    public boolean isModeCompleted(int mode) {
        throw new IllegalStateException("not yet");
    }

    public boolean hasNextLevel() {
        throw new IllegalStateException("not yet");
    }

    public static void finishStage() {
        throw new IllegalStateException("not yet");
    }

    public TextBuffer getPendingMessage() {
        throw new IllegalStateException("not yet");
    }

    public int[] getSlotQueue() {
        throw new IllegalStateException("not yet");
    }

    public void clearQueue() {
        throw new IllegalStateException("not yet");
    }

    public TextBuffer getMenuText(int state) {
        throw new IllegalStateException("not yet");
    }

    public boolean isTipShown(int id) {
        throw new IllegalStateException("not yet");
    }

    public void markMessageShown(int id) {
        throw new IllegalStateException("not yet");
    }

    public void showTip(int id) {
        throw new IllegalStateException("not yet");
    }

    // ---- Display and rendering ----

    public int getScreenWidth() {
        return getWidth();
    }

    public int getScreenHeight() {
        return getHeight();
    }

    public Graphics3D getGraphics3D() {
        return Graphics3D.getInstance();
    }

    public static void alignCamera(Camera camera, Transform cam, Transform secondary) {
        throw new IllegalStateException("not yet");
    }

    /** Writes screen x, y into out[0..1]; out[0] = Integer.MAX_VALUE when not projectable. */
    public static void project(int[] out, int[] worldXYZ, int viewW, int viewH, Transform view) {
        throw new IllegalStateException("not yet");
    }

    public static void fillScreen(Graphics g, int argb, int w, int h) {
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, w, h);
    }

    public void paintRegion(Graphics g, int x1, int y1, int x2, int y2) {
        Draw.setColor(g, 1);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void paintFrame(Graphics g, boolean flag) {
        if (flag) {
            Draw.setColor(g, 2);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }

    public void prepareScene(Graphics3D g3d) {
        // The stand-in renderer has no lights or render state to set up.
    }

    // ---- Node and transform helpers ----

    public static void applyTexture(Node node, Image2D image) {
        throw new IllegalStateException("not yet");
    }

    public static void setNodeFlags(Node node, int bits) {
        throw new IllegalStateException("not yet");
    }

    public static void translateNode(Node node, int x, int y, int z) {
        throw new IllegalStateException("not yet");
    }

    public static void translate(Transform t, int x, int y, int z) {
        throw new IllegalStateException("not yet");
    }

    public static void scale(Transform t, int sx, int sy, int sz) {
        throw new IllegalStateException("not yet");
    }

    public static void rotate(Transform t, int angle, int ax, int ay, int az) {
        throw new IllegalStateException("not yet");
    }

    /** p = t * p in place (p has 4 entries; w = 65536 applies the translation). */
    public static void transformPoint(Transform t, int[] p) {
        throw new IllegalStateException("not yet");
    }

    public static void rotateNode(Node node, int angle, int a, int b) {
        throw new IllegalStateException("not yet");
    }

    public static Node prepareChild(Node node) {
        throw new IllegalStateException("not yet");
    }

    public static void resetNodes(int mode, Node[] nodes) {
        throw new IllegalStateException("not yet");
    }

    public static void resetNode(Node node) {
        throw new IllegalStateException("not yet");
    }

    public static void setOffset(Transformable t, int offset) {
        throw new IllegalStateException("not yet");
    }

    public static void applyOffset(int angle, Node[] kart) {
        throw new IllegalStateException("not yet");
    }

    public static void setScale(int a, int b, Node[] nodes) {
        throw new IllegalStateException("not yet");
    }

    public static void setDetail(int level, Node[] nodes) {
        throw new IllegalStateException("not yet");
    }

    // ---- Resources ----

    public ResourceLoader getLoader() {
        return loader;
    }

    public void prepareLoad(int groupBit) {
        for (int i = 0; i < resourceCount; i++) {
            if ((resourceTable[2 * i + 1] & groupBit) != 0) {
                Draw.preload(loader, (int) resourceTable[2 * i]);
            }
        }
    }

    public static void unloadResources(long mask, int arg) {
        // Drops the loaded table entries of the groups in mask (arg has no use here).
        for (int i = 0; i < resourceTable.length; i += 2) {
            if ((resourceTable[i + 1] & mask) != 0) {
                instance.loader.unload((int) resourceTable[i]);
            }
        }
    }

    public static void acquireResource(int id) {
        audio.acquire(id);
    }

    public static void releaseResource(int id) {
        audio.release(id);
    }

    public AnimTrackFactory getAnimFactory() {
        throw new IllegalStateException("not yet");
    }

    public Actor loadPlayerActor() throws IOException {
        throw new IllegalStateException("not yet");
    }

    public int getClearColor() {
        return 0x000000;
    }

    public TextBuffer createLabel() {
        throw new IllegalStateException("not yet");
    }

    // ---- Audio ----

    public void playSound(int id) {
        audio.play(id, false);
    }

    public void startSound(int id, boolean loop) {
        audio.play(id, loop);
    }

    // The music track (sound id 0-3) last started; 1 is the menu music.
    private int music = 1;

    public void playMusic() {
        playMusic(music);
    }

    public void playMusic(int track) {
        if (track >= 0 && !(track == music && audio.isPlaying(track))) {
            audio.stop(music);
            music = track;
            interrupted = false;
            audio.play(track, true);
        }
    }

    public void pauseMusic() {
        audio.stop(music);
    }

    public static Audio getAudio() {
        return audio;
    }

    public static void onCrash() {
        if (vibrationOn()) {
            MonkeyApp.display.vibrate(200);
        }
    }

    // ---- Settings and save ----

    public static boolean isSoundOn() {
        throw new IllegalStateException("not yet");
    }

    public void setSoundOn(boolean on) {
        throw new IllegalStateException("not yet");
    }

    public static boolean vibrationOn() {
        throw new IllegalStateException("not yet");
    }

    public void setVibration(boolean on) {
        throw new IllegalStateException("not yet");
    }

    public static boolean isUnitMetric() {
        throw new IllegalStateException("not yet");
    }

    public void setUnitMetric(boolean metric) {
        throw new IllegalStateException("not yet");
    }

    public void setLanguage(int language) {
        throw new IllegalStateException("not yet");
    }

    public int getLanguage() {
        throw new IllegalStateException("not yet");
    }

    public void saveSettings() {
        throw new IllegalStateException("not yet");
    }

    public static String locale() {
        throw new IllegalStateException("not yet");
    }

    public static boolean isEffectsEnabled() {
        throw new IllegalStateException("not yet");
    }

    public void setEffectsEnabled(boolean enabled) {
        throw new IllegalStateException("not yet");
    }

    public static boolean isLabelsEnabled() {
        throw new IllegalStateException("not yet");
    }

    public void setLabelsEnabled(boolean enabled) {
        throw new IllegalStateException("not yet");
    }

    public void beginSave() {
        throw new IllegalStateException("not yet");
    }

    public void commitSave() {
        throw new IllegalStateException("not yet");
    }

    public void finishSave() {
        throw new IllegalStateException("not yet");
    }

    public void setSaveSlot(int car) {
        throw new IllegalStateException("not yet");
    }

    public static int getProfileId() {
        throw new IllegalStateException("not yet");
    }

    // ---- Race setup ----

    public int getGameMode() {
        throw new IllegalStateException("not yet");
    }

    public int getTrackId() {
        throw new IllegalStateException("not yet");
    }

    public int getTrackIndex() {
        throw new IllegalStateException("not yet");
    }

    public int getCourseIndex() {
        throw new IllegalStateException("not yet");
    }

    public byte getCourseFlags(int course) {
        throw new IllegalStateException("not yet");
    }

    public int getDifficulty() {
        throw new IllegalStateException("not yet");
    }

    public int getTextureMode(int track) {
        throw new IllegalStateException("not yet");
    }

    public int getReverseFlag(int track) {
        throw new IllegalStateException("not yet");
    }

    public int getMirrorFlag(int track) {
        throw new IllegalStateException("not yet");
    }

    public boolean isMirrored() {
        throw new IllegalStateException("not yet");
    }

    public byte getLevel() {
        throw new IllegalStateException("not yet");
    }

    public int[] getTargets(int level) {
        throw new IllegalStateException("not yet");
    }

    public int getTimeLimit(int level) {
        throw new IllegalStateException("not yet");
    }

    public boolean isForwardLevel(int level) {
        throw new IllegalStateException("not yet");
    }

    public boolean isSpecialMode() {
        throw new IllegalStateException("not yet");
    }

    public void setMarkedMode(boolean marked) {
        throw new IllegalStateException("not yet");
    }

    public int getSelectedCar() {
        throw new IllegalStateException("not yet");
    }

    public int getCarCount() {
        throw new IllegalStateException("not yet");
    }

    public short getSkinTextureId(int car, boolean special) {
        throw new IllegalStateException("not yet");
    }

    public int[] getSkinIds() {
        throw new IllegalStateException("not yet");
    }

    public short getTextureIdForSkin(int skin) {
        throw new IllegalStateException("not yet");
    }

    public int getBodyNodeId(int car) {
        throw new IllegalStateException("not yet");
    }

    public int getWheelNodeId(int car) {
        throw new IllegalStateException("not yet");
    }

    public int getExtraNodeId(int car) {
        throw new IllegalStateException("not yet");
    }

    public short modelResourceId(int car) {
        throw new IllegalStateException("not yet");
    }

    public boolean hasSlotModel(int car) {
        throw new IllegalStateException("not yet");
    }

    public Node[] buildKart(int car, Node body, Node wheel, Node shell, Node extra, Node exhaust,
            Node brake, Node beam, Node n8, Node n9, Node n10, boolean full) {
        throw new IllegalStateException("not yet");
    }

    public int[] getRacerModels() {
        throw new IllegalStateException("not yet");
    }

    public int propModelId(int propType) {
        throw new IllegalStateException("not yet");
    }

    public int getPoolSize() {
        throw new IllegalStateException("not yet");
    }

    public int getStageIndex() {
        throw new IllegalStateException("not yet");
    }

    public short stageSet(int stage) {
        throw new IllegalStateException("not yet");
    }

    public int stageModelCount(short set) {
        throw new IllegalStateException("not yet");
    }

    public int stageModel(short set, int pick, int stage) {
        throw new IllegalStateException("not yet");
    }

    public int playerTopSpeed() {
        throw new IllegalStateException("not yet");
    }

    public int playerAcceleration() {
        throw new IllegalStateException("not yet");
    }

    public int playerHandling() {
        throw new IllegalStateException("not yet");
    }

    public int playerWeight() {
        throw new IllegalStateException("not yet");
    }

    public int playerGrip() {
        throw new IllegalStateException("not yet");
    }

    public int playerBoost() {
        throw new IllegalStateException("not yet");
    }

    public int playerDrift() {
        throw new IllegalStateException("not yet");
    }

    public int kartTopSpeed(int model) {
        throw new IllegalStateException("not yet");
    }

    public int kartAcceleration(int model) {
        throw new IllegalStateException("not yet");
    }

    public int kartHandling(int model) {
        throw new IllegalStateException("not yet");
    }

    public int kartWeight(int model) {
        throw new IllegalStateException("not yet");
    }

    public int kartGrip(int model) {
        throw new IllegalStateException("not yet");
    }

    public int kartBoost(int model) {
        throw new IllegalStateException("not yet");
    }

    public int kartDrift(int model) {
        throw new IllegalStateException("not yet");
    }

    public int getWheelOffsetX(int car) {
        throw new IllegalStateException("not yet");
    }

    public int getWheelOffsetY(int car) {
        throw new IllegalStateException("not yet");
    }

    public int getWheelOffsetZ(int car) {
        throw new IllegalStateException("not yet");
    }

    public int getCarNodeId() {
        throw new IllegalStateException("not yet");
    }

    public int getCarTextureId(int night) {
        throw new IllegalStateException("not yet");
    }

    /** Rows of {x, y, z, heading}. */
    public int[][] getSpawnPoints(int segId) {
        throw new IllegalStateException("not yet");
    }

    /** {x0, z0, x1, z1}. */
    public int[] getSegmentBounds(int segId) {
        throw new IllegalStateException("not yet");
    }

    /** {x0, z0, x1, z1}. */
    public int[] getModelBounds(int modelId) {
        throw new IllegalStateException("not yet");
    }

    public int getObjectFlags(int type) {
        throw new IllegalStateException("not yet");
    }

    public int getCrashFactor(int kind) {
        throw new IllegalStateException("not yet");
    }

    public int getExtraHazards() {
        throw new IllegalStateException("not yet");
    }

    public int getMovingHazards() {
        throw new IllegalStateException("not yet");
    }

    public int getStaticHazards() {
        throw new IllegalStateException("not yet");
    }

    public int getBonusHazards() {
        throw new IllegalStateException("not yet");
    }

    public boolean isSpawningBlocked() {
        throw new IllegalStateException("not yet");
    }

    public int getLeftTrafficLimit() {
        throw new IllegalStateException("not yet");
    }

    public int getRightTrafficLimit() {
        throw new IllegalStateException("not yet");
    }

    public int[] getLaneFlags() {
        throw new IllegalStateException("not yet");
    }

    public int getOffsetX() {
        throw new IllegalStateException("not yet");
    }

    public int getOffsetY() {
        throw new IllegalStateException("not yet");
    }

    public int getSpawnRate() {
        throw new IllegalStateException("not yet");
    }

    public int getStartAngle() {
        throw new IllegalStateException("not yet");
    }

    public int getBaseAngle() {
        throw new IllegalStateException("not yet");
    }

    public int getPrimaryCount() {
        throw new IllegalStateException("not yet");
    }

    public int getSecondaryCount() {
        throw new IllegalStateException("not yet");
    }

    public int getExtraLives() {
        throw new IllegalStateException("not yet");
    }

    public int getBombs() {
        throw new IllegalStateException("not yet");
    }

    /** The lap count; byte because GameScene stores it in a byte field. */
    public byte getTotalLaps() {
        throw new IllegalStateException("not yet");
    }

    public int getAccelA() {
        throw new IllegalStateException("not yet");
    }

    public int getAccelB() {
        throw new IllegalStateException("not yet");
    }

    public int getAccelC() {
        throw new IllegalStateException("not yet");
    }

    public int getSlotTotal() {
        throw new IllegalStateException("not yet");
    }

    public int getBonusValue(int level) {
        throw new IllegalStateException("not yet");
    }

    public int getSpeedLevel() {
        throw new IllegalStateException("not yet");
    }

    public boolean isBonusActive(int track) {
        throw new IllegalStateException("not yet");
    }

    public void rebuildTrack() {
        throw new IllegalStateException("not yet");
    }

    public void bindText(int slot, TextBuffer text) {
        throw new IllegalStateException("not yet");
    }

    public boolean hasOption(int option) {
        throw new IllegalStateException("not yet");
    }

    public int getHitScore(int variant) {
        throw new IllegalStateException("not yet");
    }

    public static int speedAt(int level) {
        throw new IllegalStateException("not yet");
    }

    public static int laneAt(int level) {
        throw new IllegalStateException("not yet");
    }

    public int getCameraFlags() {
        throw new IllegalStateException("not yet");
    }

    public boolean isOver() {
        throw new IllegalStateException("not yet");
    }

    // ---- Career map, garage, upgrades ----

    public int getFocusSlot() {
        throw new IllegalStateException("not yet");
    }

    public int slotX(int slot) {
        throw new IllegalStateException("not yet");
    }

    public int slotY(int slot) {
        throw new IllegalStateException("not yet");
    }

    public int slotUp(int slot) {
        throw new IllegalStateException("not yet");
    }

    public int slotDown(int slot) {
        throw new IllegalStateException("not yet");
    }

    public int slotLeft(int slot) {
        throw new IllegalStateException("not yet");
    }

    public int slotRight(int slot) {
        throw new IllegalStateException("not yet");
    }

    /** True means the slot is available. */
    public boolean isLocked(int slot) {
        throw new IllegalStateException("not yet");
    }

    public boolean iconCheck(int slot) {
        throw new IllegalStateException("not yet");
    }

    public boolean isMarked(int slot) {
        throw new IllegalStateException("not yet");
    }

    public int getSlotType(int slot) {
        throw new IllegalStateException("not yet");
    }

    public void storeSlot(int kind, int slot) {
        throw new IllegalStateException("not yet");
    }

    public void commitSlot(int slot) {
        throw new IllegalStateException("not yet");
    }

    public int getCurrentOption() {
        throw new IllegalStateException("not yet");
    }

    public int getOptionId(int slot) {
        throw new IllegalStateException("not yet");
    }

    public static int textIdFor(int option) {
        throw new IllegalStateException("not yet");
    }

    public static boolean hasSlotBit(int mask) {
        throw new IllegalStateException("not yet");
    }

    public boolean hasFlag(int mask) {
        throw new IllegalStateException("not yet");
    }

    public TextBuffer labelOf(int slot) {
        throw new IllegalStateException("not yet");
    }

    public TextBuffer textOf(int slot) {
        throw new IllegalStateException("not yet");
    }

    public boolean isSlotUsed(int car) {
        throw new IllegalStateException("not yet");
    }

    public byte[] getSlotList() {
        throw new IllegalStateException("not yet");
    }

    public int getSlotLimit() {
        throw new IllegalStateException("not yet");
    }

    public int getSlotName(int car) {
        throw new IllegalStateException("not yet");
    }

    public int getSlotMark(int car) {
        throw new IllegalStateException("not yet");
    }

    public int getSlotRating(int car) {
        throw new IllegalStateException("not yet");
    }

    public int getSlotStat(int car, byte i) {
        throw new IllegalStateException("not yet");
    }

    public int getStatCount(int car) {
        throw new IllegalStateException("not yet");
    }

    public int slotTitleId(int car) {
        throw new IllegalStateException("not yet");
    }

    public static byte getSlotCell(int car, int cat) {
        throw new IllegalStateException("not yet");
    }

    public int getUpgradeCost(int car, int cat, int level) {
        throw new IllegalStateException("not yet");
    }

    public void applyUpgrade(int car, int cat) {
        throw new IllegalStateException("not yet");
    }

    public static int getDefaultSlot() {
        throw new IllegalStateException("not yet");
    }

    public static boolean hasAutoSlot() {
        throw new IllegalStateException("not yet");
    }

    public static void pickSlot(int car) {
        throw new IllegalStateException("not yet");
    }

    public int getLastSlot() {
        throw new IllegalStateException("not yet");
    }

    public int getTotalValue() {
        throw new IllegalStateException("not yet");
    }

    public static int keyCodeFor(int index) {
        throw new IllegalStateException("not yet");
    }

    public static void appendKey(int keyCode, TextBuffer out) {
        throw new IllegalStateException("not yet");
    }

    public static int defaultNameId() {
        throw new IllegalStateException("not yet");
    }

    public static int getSystemId() {
        throw new IllegalStateException("not yet");
    }

    public static int getBaseId() {
        throw new IllegalStateException("not yet");
    }

    // ---- Race results and stats ----

    public void addStat(int bit, int amount) {
        throw new IllegalStateException("not yet");
    }

    public void recordStat(int bit) {
        throw new IllegalStateException("not yet");
    }

    public boolean hasStat(int bit) {
        throw new IllegalStateException("not yet");
    }

    public void setFlag(int bit, int value) {
        throw new IllegalStateException("not yet");
    }

    public void setTimer(int bit, int value) {
        throw new IllegalStateException("not yet");
    }

    public boolean isReady() {
        throw new IllegalStateException("not yet");
    }

    public byte getCurrentSlot() {
        throw new IllegalStateException("not yet");
    }

    public static byte slotType(byte slot) {
        throw new IllegalStateException("not yet");
    }

    public int getSlotValue(byte slot, byte tier) {
        throw new IllegalStateException("not yet");
    }

    public void addBonus(int amount) {
        throw new IllegalStateException("not yet");
    }

    public void setSlot(byte slot) {
        throw new IllegalStateException("not yet");
    }

    public byte findSlot(byte slot) {
        throw new IllegalStateException("not yet");
    }

    public void clearSlot(byte slot) {
        throw new IllegalStateException("not yet");
    }

    public void saveSlotA(byte tier) {
        throw new IllegalStateException("not yet");
    }

    public void setSlotB(byte tier) {
        throw new IllegalStateException("not yet");
    }

    public void setSlotC(byte tier) {
        throw new IllegalStateException("not yet");
    }

    public void setSlotValue(byte slot, int value) {
        throw new IllegalStateException("not yet");
    }

    public void setScoreA(int raceTime) {
        throw new IllegalStateException("not yet");
    }

    public void setScoreB(int bestLap) {
        throw new IllegalStateException("not yet");
    }

    public void setScoreC(int raceTime) {
        throw new IllegalStateException("not yet");
    }

    public void setTimerA(int value) {
        throw new IllegalStateException("not yet");
    }

    public void setTimerB(int value) {
        throw new IllegalStateException("not yet");
    }

    public void commit() {
        throw new IllegalStateException("not yet");
    }

    public static void setSlotData(int slot, Object data) {
        throw new IllegalStateException("not yet");
    }

    public int getRewardFor(int track) {
        throw new IllegalStateException("not yet");
    }

    // ---- Text formatting ----

    public void appendValue(int value, TextBuffer out) {
        throw new IllegalStateException("not yet");
    }

    public void appendBest(int value, TextBuffer out) {
        throw new IllegalStateException("not yet");
    }

    public void appendNumber(int value, int style, TextBuffer out) {
        throw new IllegalStateException("not yet");
    }

    public void formatNumber(int value, boolean flag, TextBuffer out) {
        throw new IllegalStateException("not yet");
    }

    /** Converts to the active unit system. */
    public static int convertUnits(int value) {
        throw new IllegalStateException("not yet");
    }

    public TextBuffer appendTier(int tier, TextBuffer out) {
        throw new IllegalStateException("not yet");
    }

    public void appendCell(byte level, int max, boolean selected, TextBuffer out) {
        throw new IllegalStateException("not yet");
    }

    public static TextBuffer appendProgress(int percent, TextBuffer out) {
        throw new IllegalStateException("not yet");
    }

    public static void appendBits(byte bits, TextBuffer out) {
        throw new IllegalStateException("not yet");
    }

    public TextBuffer appendLabel(int id, TextBuffer out) {
        throw new IllegalStateException("not yet");
    }

    // ---- Licence and full version ----

    public static boolean hasFullVersion() {
        throw new IllegalStateException("not yet");
    }

    public static void promptUpgrade() {
        throw new IllegalStateException("not yet");
    }

    // ---- Randomness and small utilities ----

    /** Inclusive of both bounds. */
    private final Random random = new Random();

    public int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /** 0..99. */
    public int randomPercent() {
        return random.nextInt(100);
    }

    public static int findFirst(int v, byte[] a) {
        return findNext(v, a, 0);
    }

    public static int findNext(int v, byte[] a, int from) {
        for (int i = from; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    public static int countOf(int v, byte[] a) {
        int count = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                count++;
            }
        }
        return count;
    }
}
