package unnamed;

import java.io.IOException;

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
    public static long[] resourceTable;
    /** Number of entries in resourceTable. */
    public int resourceCount;
    /** The current event slot on the career map. */
    public int activeSlot;
    public int speedLimit;
    public int minSpeed;

    private boolean paused;

    // ---- Canvas and loop ----

    protected void paint(Graphics g) {
        throw new IllegalStateException("not yet");
    }

    public void run() {
        throw new IllegalStateException("not yet");
    }

    // ---- Lifecycle, screens, navigation ----

    public static Engine current() {
        throw new IllegalStateException("not yet");
    }

    public static void quit() {
        throw new IllegalStateException("not yet");
    }

    public void closeScreen() {
        throw new IllegalStateException("not yet");
    }

    public void setRunning(boolean running) {
        throw new IllegalStateException("not yet");
    }

    public boolean isRunning() {
        throw new IllegalStateException("not yet");
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    // Set by the menu actions that confirm a question (5 with arg 0, 14).
    private boolean confirmed;

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setPending(int command) {
        throw new IllegalStateException("not yet");
    }

    public void setPending(boolean pending) {
        throw new IllegalStateException("not yet");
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
        throw new IllegalStateException("not yet");
    }

    public void setReturning(boolean returning) {
        throw new IllegalStateException("not yet");
    }

    public void enterMode(int mode) {
        throw new IllegalStateException("not yet");
    }

    public void leaveMode() {
        throw new IllegalStateException("not yet");
    }

    public void setBlocking(boolean blocking) {
        throw new IllegalStateException("not yet");
    }

    public void setInterrupted(boolean interrupted) {
        throw new IllegalStateException("not yet");
    }

    public void initScene() {
        throw new IllegalStateException("not yet");
    }

    public void startSession() {
        throw new IllegalStateException("not yet");
    }

    public void endSession() {
        throw new IllegalStateException("not yet");
    }

    public void resetProgress() {
        throw new IllegalStateException("not yet");
    }

    public static void resetCursor() {
        throw new IllegalStateException("not yet");
    }

    public boolean isKeyPressed(int key) {
        throw new IllegalStateException("not yet");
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
        // Text 300 + state is the one-line help of that menu state.
        return MessageCatalog.formatNumber(300 + state, new TextBuffer());
    }

    /**
     * The "settings" record (record 1 of record store "settings"): byte 0 sound, 1 vibration,
     * 2 metric units, 3 language (-1 = none chosen yet), 4 race effects, 5 race labels,
     * 8 + id = one-time hint id already shown. Read once, on first use.
     */
    private static byte[] settings;

    private static byte[] settings() {
        if (settings == null) {
            settings = new byte[40];
            settings[0] = settings[1] = settings[2] = settings[4] = settings[5] = 1;
            settings[3] = -1;
            try {
                javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("settings", true);
                if (store.getNumRecords() > 0) {
                    byte[] saved = store.getRecord(1);
                    System.arraycopy(saved, 0, settings, 0, Math.min(saved.length, settings.length));
                }
                store.closeRecordStore();
            } catch (javax.microedition.rms.RecordStoreException e) {
                e.printStackTrace();
            }
        }
        return settings;
    }

    public boolean isTipShown(int id) {
        return settings()[8 + id] != 0;
    }

    public void markMessageShown(int id) {
        settings()[8 + id] = 1;
        saveSettings();
    }

    public void showTip(int id) {
        markMessageShown(id);
    }

    // ---- Display and rendering ----

    public int getScreenWidth() {
        throw new IllegalStateException("not yet");
    }

    public int getScreenHeight() {
        throw new IllegalStateException("not yet");
    }

    public Graphics3D getGraphics3D() {
        throw new IllegalStateException("not yet");
    }

    public static void alignCamera(Camera camera, Transform cam, Transform secondary) {
        throw new IllegalStateException("not yet");
    }

    /** Writes screen x, y into out[0..1]; out[0] = Integer.MAX_VALUE when not projectable. */
    public static void project(int[] out, int[] worldXYZ, int viewW, int viewH, Transform view) {
        throw new IllegalStateException("not yet");
    }

    public static void fillScreen(Graphics g, int argb, int w, int h) {
        throw new IllegalStateException("not yet");
    }

    public void paintRegion(Graphics g, int x1, int y1, int x2, int y2) {
        throw new IllegalStateException("not yet");
    }

    public void paintFrame(Graphics g, boolean flag) {
        throw new IllegalStateException("not yet");
    }

    public void prepareScene(Graphics3D g3d) {
        throw new IllegalStateException("not yet");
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
        throw new IllegalStateException("not yet");
    }

    public void prepareLoad(int groupBit) {
        throw new IllegalStateException("not yet");
    }

    public static void unloadResources(long mask, int arg) {
        throw new IllegalStateException("not yet");
    }

    public static void acquireResource(int id) {
        throw new IllegalStateException("not yet");
    }

    public static void releaseResource(int id) {
        throw new IllegalStateException("not yet");
    }

    public AnimTrackFactory getAnimFactory() {
        throw new IllegalStateException("not yet");
    }

    public Actor loadPlayerActor() throws IOException {
        throw new IllegalStateException("not yet");
    }

    public int getClearColor() {
        throw new IllegalStateException("not yet");
    }

    public TextBuffer createLabel() {
        throw new IllegalStateException("not yet");
    }

    // ---- Audio ----

    public void playSound(int id) {
        throw new IllegalStateException("not yet");
    }

    public void startSound(int id, boolean loop) {
        throw new IllegalStateException("not yet");
    }

    public void playMusic() {
        throw new IllegalStateException("not yet");
    }

    public void playMusic(int track) {
        throw new IllegalStateException("not yet");
    }

    public void pauseMusic() {
        throw new IllegalStateException("not yet");
    }

    public static Audio getAudio() {
        throw new IllegalStateException("not yet");
    }

    public static void onCrash() {
        throw new IllegalStateException("not yet");
    }

    // ---- Settings and save ----

    public static boolean isSoundOn() {
        return settings()[0] != 0;
    }

    public void setSoundOn(boolean on) {
        settings()[0] = (byte) (on ? 1 : 0);
        saveSettings();
    }

    public static boolean vibrationOn() {
        return settings()[1] != 0;
    }

    public void setVibration(boolean on) {
        settings()[1] = (byte) (on ? 1 : 0);
        saveSettings();
    }

    public static boolean isUnitMetric() {
        return settings()[2] != 0;
    }

    public void setUnitMetric(boolean metric) {
        settings()[2] = (byte) (metric ? 1 : 0);
        saveSettings();
    }

    public void setLanguage(int language) {
        settings()[3] = (byte) language;
        // An unknown language (none chosen yet) leaves the catalog in its language.
        if (MessageCatalog.indexOf(language) >= 0) {
            MessageCatalog.setMode(language);
        }
    }

    public int getLanguage() {
        return settings()[3];
    }

    public void saveSettings() {
        byte[] data = settings();
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static String locale() {
        // The name of the chosen language.
        return MessageCatalog.format(settings()[3], 0, null).toString();
    }

    public static boolean isEffectsEnabled() {
        return settings()[4] != 0;
    }

    public void setEffectsEnabled(boolean enabled) {
        settings()[4] = (byte) (enabled ? 1 : 0);
        saveSettings();
    }

    public static boolean isLabelsEnabled() {
        return settings()[5] != 0;
    }

    public void setLabelsEnabled(boolean enabled) {
        settings()[5] = (byte) (enabled ? 1 : 0);
        saveSettings();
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
        // Controls list: entry index is the text id 400 + index.
        return 400 + index;
    }

    public static void appendKey(int keyCode, TextBuffer out) {
        out.append(MessageCatalog.formatNumber(keyCode, new TextBuffer()));
    }

    public static int defaultNameId() {
        return 0;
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

    // Decimal digits with a comma every three digits: 12500 gives "12,500".
    private static void appendGrouped(int value, TextBuffer out) {
        String digits = Integer.toString(Math.abs(value));
        if (value < 0) {
            out.append("-");
        }
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(",");
            }
            out.append(digits.substring(i, i + 1));
        }
    }

    public void appendValue(int value, TextBuffer out) {
        out.append("$");
        appendGrouped(value, out);
    }

    public void appendBest(int value, TextBuffer out) {
        appendGrouped(value, out);
    }

    public void appendNumber(int value, int style, TextBuffer out) {
        // A time in ms as m:ss.cc.
        int hundredths = value / 10;
        out.append(hundredths / 6000).append(":");
        out.append(hundredths / 1000 % 6).append(hundredths / 100 % 10).append(".");
        out.append(hundredths / 10 % 10).append(hundredths % 10);
    }

    public void formatNumber(int value, boolean flag, TextBuffer out) {
        // flag groups the digits in threes.
        if (flag) {
            appendGrouped(value, out);
        } else {
            out.append(value);
        }
    }

    /** Converts to the active unit system. */
    public static int convertUnits(int value) {
        // Metric values stay; otherwise km become miles (x 0.6214).
        return isUnitMetric() ? value : (int) ((long) value * 40722 >> 16);
    }

    public TextBuffer appendTier(int tier, TextBuffer out) {
        // Medal texts 119 gold, 118 silver, 117 bronze; text 6 for none.
        out.append(MessageCatalog.formatNumber(tier >= 3 ? 119 : tier == 2 ? 118 : tier == 1 ? 117 : 6, new TextBuffer()));
        return out;
    }

    public void appendCell(byte level, int max, boolean selected, TextBuffer out) {
        // One '#' per level reached and '-' per level left; the selected row is framed.
        out.append(selected ? "> " : "");
        for (int i = 0; i < max; i++) {
            out.append(i < level ? "#" : "-");
        }
        out.append(selected ? " <" : "");
    }

    public static TextBuffer appendProgress(int percent, TextBuffer out) {
        return out.append(percent).append("%");
    }

    public static void appendBits(byte bits, TextBuffer out) {
        // One star per tier bit.
        for (int bit = 1; bit <= 4; bit <<= 1) {
            out.append((bits & bit) != 0 ? "*" : "-");
        }
    }

    public TextBuffer appendLabel(int id, TextBuffer out) {
        // Labels 240-245 show the settings: text id + 260 names the setting, then text 506 on,
        // 507 off, 218/219 the unit, or the language name. Any other label is the text of its id.
        int shown = -1;
        switch (id) {
            case 240:
                shown = isSoundOn() ? 506 : 507;
                break;
            case 241:
                shown = vibrationOn() ? 506 : 507;
                break;
            case 242:
                shown = isUnitMetric() ? 218 : 219;
                break;
            case 243:
                shown = isEffectsEnabled() ? 506 : 507;
                break;
            case 244:
                shown = isLabelsEnabled() ? 506 : 507;
                break;
            case 245:
                return out.append(locale());
            default:
                return out.append(MessageCatalog.formatNumber(id, new TextBuffer()));
        }
        out.append(MessageCatalog.formatNumber(id + 260, new TextBuffer())).append(" ");
        return out.append(MessageCatalog.formatNumber(shown, new TextBuffer()));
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
    public int randomInt(int min, int max) {
        throw new IllegalStateException("not yet");
    }

    /** 0..99. */
    public int randomPercent() {
        throw new IllegalStateException("not yet");
    }

    public static int findFirst(int v, byte[] a) {
        throw new IllegalStateException("not yet");
    }

    public static int findNext(int v, byte[] a, int from) {
        throw new IllegalStateException("not yet");
    }

    public static int countOf(int v, byte[] a) {
        throw new IllegalStateException("not yet");
    }
}
