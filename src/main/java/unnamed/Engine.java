package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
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

    public void setConfirmed(boolean confirmed) {
        throw new IllegalStateException("not yet");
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
        throw new IllegalStateException("not yet");
    }

    public int getScreenHeight() {
        throw new IllegalStateException("not yet");
    }

    public Graphics3D getGraphics3D() {
        throw new IllegalStateException("not yet");
    }

    private static final float[] projectParams = new float[4];
    private static final float[] projectVector = new float[4];

    /** Sets secondary to the camera's projection times the inverse of its transform cam. */

    public static void alignCamera(Camera camera, Transform cam, Transform secondary) {
        float[] p = projectParams;
        camera.getProjection(p);
        float f = 1f / (float) Math.tan(Math.toRadians(p[0] / 2f));
        float[] m = new float[16];
        m[0] = f / p[1];
        m[5] = f;
        m[10] = (p[2] + p[3]) / (p[2] - p[3]);
        m[11] = 2f * p[2] * p[3] / (p[2] - p[3]);
        m[14] = -1f;
        secondary.set(m);
        Transform view = new Transform(cam);
        view.invert();
        secondary.postMultiply(view);
    }

    /** Writes screen x, y into out[0..1]; out[0] = Integer.MAX_VALUE when not projectable. */
    public static void project(int[] out, int[] worldXYZ, int viewW, int viewH, Transform view) {
        float[] v = projectVector;
        v[0] = worldXYZ[0] / 65536f;
        v[1] = worldXYZ[1] / 65536f;
        v[2] = worldXYZ[2] / 65536f;
        v[3] = 1f;
        view.transform(v);
        if (v[3] <= 0f) {
            out[0] = Integer.MAX_VALUE;
            return;
        }
        out[0] = (int) ((v[0] / v[3] + 1f) * viewW / 2f);
        out[1] = (int) ((1f - v[1] / v[3]) * viewH / 2f);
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

    /** Puts image as texture 0 on every submesh of every Mesh under node. */

    public static void applyTexture(Node node, Image2D image) {
        if (node instanceof Mesh) {
            Mesh mesh = (Mesh) node;
            for (int i = 0; i < mesh.getSubmeshCount(); i++) {
                if (mesh.getAppearance(i) != null) {
                    mesh.getAppearance(i).setTexture(0, image == null ? null : new Texture2D(image));
                }
            }
        } else if (node instanceof Group) {
            Group group = (Group) node;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTexture(group.getChild(i), image);
            }
        }
    }

    /** Sets bits as the scope of node and of every node under it. */

    public static void setNodeFlags(Node node, int bits) {
        node.setScope(bits);
        if (node instanceof Group) {
            Group group = (Group) node;
            for (int i = 0; i < group.getChildCount(); i++) {
                setNodeFlags(group.getChild(i), bits);
            }
        }
    }

    public static void translateNode(Node node, int x, int y, int z) {
        node.translate(x / 65536f, y / 65536f, z / 65536f);
    }

    public static void translate(Transform t, int x, int y, int z) {
        t.postTranslate(x / 65536f, y / 65536f, z / 65536f);
    }

    public static void scale(Transform t, int sx, int sy, int sz) {
        t.postScale(sx / 65536f, sy / 65536f, sz / 65536f);
    }

    public static void rotate(Transform t, int angle, int ax, int ay, int az) {
        t.postRotate(angle / 65536f, ax / 65536f, ay / 65536f, az / 65536f);
    }

    /** p = t * p in place (p has 4 entries; w = 65536 applies the translation). */
    public static void transformPoint(Transform t, int[] p) {
        float[] v = projectVector;
        for (int i = 0; i < 4; i++) {
            v[i] = p[i] / 65536f;
        }
        t.transform(v);
        for (int i = 0; i < 4; i++) {
            p[i] = Math.round(v[i] * 65536f);
        }
    }

    /** Sets the node's transform to a rotation by angle degrees (16.16) about the axis (a, b, 0). */

    public static void rotateNode(Node node, int angle, int a, int b) {
        Transform t = new Transform();
        rotate(t, angle, a, b, 0);
        node.setTransform(t);
    }

    public static Node prepareChild(Node node) {
        Node parent = node.getParent();
        if (parent instanceof Group) {
            ((Group) parent).removeChild(node);
        }
        return node;
    }

    /** Rewinds every node of a pooled set to animation time mode and drops its scale stretch. */

    public static void resetNodes(int mode, Node[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].animate(mode);
            }
        }
        nodes[1].setScale(1f, 1f, 1f);
    }

    public static void resetNode(Node node) {
        prepareChild(node);
        node.animate(0);
        node.setTransform(null);
    }

    /** Lowers t by offset through its own matrix, so later setTranslation calls keep the offset. */

    public static void setOffset(Transformable t, int offset) {
        Transform m = new Transform();
        translate(m, 0, -offset, 0);
        t.setTransform(m);
    }

    /** Turns the front wheels (nodes 14 and 15 of a kart set) by angle degrees (16.16) about Y. */

    public static void applyOffset(int angle, Node[] kart) {
        for (int i = 14; i <= 15; i++) {
            if (kart[i] != null) {
                rotateNode(kart[i], angle, 0, 65536);
            }
        }
    }

    /** Scales node 1 of a set by a across and b along the direction of travel (z). */

    public static void setScale(int a, int b, Node[] nodes) {
        nodes[1].setScale(a / 65536f, a / 65536f, b / 65536f);
    }

    /** Shows the detail variant level (0..3) of a set, nodes 20-23, and hides the others. */

    public static void setDetail(int level, Node[] nodes) {
        for (int i = 0; i < 4; i++) {
            if (nodes[20 + i] != null) {
                nodes[20 + i].setRenderingEnable(i == level);
            }
        }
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
