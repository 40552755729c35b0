package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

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

    // Stats (addStat, recordStat, setFlag, setTimer): one value per bit; statBits marks the held ones.
    private int statBits;
    private final int[] statValues = new int[32];
    // The stats as they were when the race session started, restored when it is abandoned.
    private int sessionBits;
    private final int[] sessionValues = new int[32];
    private boolean sessionOpen;

    private void restoreStats() {
        statBits = sessionBits;
        System.arraycopy(sessionValues, 0, statValues, 0, 32);
    }

    /** Opens a race session: the stats are kept so that resetProgress can drop the race's gains. */

    public void startSession() {
        sessionBits = statBits;
        System.arraycopy(statValues, 0, sessionValues, 0, 32);
        sessionOpen = true;
    }

    public void endSession() {
        throw new IllegalStateException("not yet");
    }

    public void resetProgress() {
        restoreStats();
        sessionOpen = false;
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

    /** Set once the tutorial has reached its last phase. */
    static boolean stageFinished;

    public static void finishStage() {
        stageFinished = true;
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

    private final AnimTrackFactory animFactory = new AnimTrackFactory();

    public AnimTrackFactory getAnimFactory() {
        return animFactory;
    }

    /** A new actor with the stats of the player's car, after upgrades. */

    public Actor loadPlayerActor() throws IOException {
        Actor actor = new Actor(null);
        actor.setMaxSpeed(playerTopSpeed());
        actor.setAcceleration(playerAcceleration());
        actor.setHandling(playerHandling());
        actor.setWeight(playerWeight());
        actor.setGrip(playerGrip());
        actor.setBoost(playerBoost());
        actor.setDrift(playerDrift());
        return actor;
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

    private static final Hashtable tables = new Hashtable();

    /**
     * One value list of a plain-text table (a resource id): each line is a row key followed by
     * name=v,v,... pairs; '#' starts a comment line. A name missing from the row is taken from
     * row "*".
     */
    static int[] tableValue(int resourceId, String row, String name) {
        Hashtable table = (Hashtable) tables.get(new Integer(resourceId));
        if (table == null) {
            table = new Hashtable();
            try {
                InputStream in = Engine.class.getResourceAsStream(GameResources.resourcePaths[resourceId]);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1; ) {
                    bytes.write(b);
                }
                in.close();
                String text = new String(bytes.toByteArray(), "UTF-8") + "\n";
                for (int start = 0, end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
                    String line = text.substring(start, end).trim();
                    if (line.length() == 0 || line.charAt(0) == '#') {
                        continue;
                    }
                    Hashtable values = new Hashtable();
                    int space = (line + " ").indexOf(' ');
                    table.put(line.substring(0, space), values);
                    while (space < line.length()) {
                        int next = (line + " ").indexOf(' ', space + 1);
                        String pair = line.substring(space + 1, next);
                        int eq = pair.indexOf('=');
                        String list = pair.substring(eq + 1) + ",";
                        int[] v = new int[0];
                        for (int s = 0, e; (e = list.indexOf(',', s)) >= 0; s = e + 1) {
                            int[] grown = new int[v.length + 1];
                            System.arraycopy(v, 0, grown, 0, v.length);
                            grown[v.length] = Integer.parseInt(list.substring(s, e));
                            v = grown;
                        }
                        values.put(pair.substring(0, eq), v);
                        space = next;
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e.toString());
            }
            tables.put(new Integer(resourceId), table);
        }
        Hashtable values = (Hashtable) table.get(row);
        int[] v = values == null ? null : (int[]) values.get(name);
        return v != null ? v : (int[]) ((Hashtable) table.get("*")).get(name);
    }

    /** A value list of the current track's row in /tracks.bin. */
    private int[] trackValue(String name) {
        return tableValue(80, String.valueOf(getTrackId()), name);
    }

    public int getTrackIndex() {
        return trackValue("index")[0];
    }

    public int getCourseIndex() {
        throw new IllegalStateException("not yet");
    }

    public byte getCourseFlags(int course) {
        return (byte) tableValue(80, "C" + course, "flags")[0];
    }

    public int getDifficulty() {
        throw new IllegalStateException("not yet");
    }

    public int getTextureMode(int track) {
        return tableValue(80, String.valueOf(track), "night")[0];
    }

    public int getReverseFlag(int track) {
        return tableValue(80, String.valueOf(track), "reverse")[0];
    }

    public int getMirrorFlag(int track) {
        return tableValue(80, String.valueOf(track), "mirror")[0];
    }

    public boolean isMirrored() {
        return getMirrorFlag(getTrackId()) == 1;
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
        return getRacerModels();
    }

    public short getTextureIdForSkin(int skin) {
        return getSkinTextureId(skin, false);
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
        return trackValue("racers");
    }

    public int propModelId(int propType) {
        return tableValue(57, "P" + propType, "node")[0];
    }

    public int getPoolSize() {
        return trackValue("pool")[0];
    }

    public int getStageIndex() {
        throw new IllegalStateException("not yet");
    }

    public short stageSet(int stage) {
        return (short) tableValue(80, "S" + stage, "set")[0];
    }

    public int stageModelCount(short set) {
        return tableValue(80, "M" + set, "models").length;
    }

    public int stageModel(short set, int pick, int stage) {
        return tableValue(80, "M" + set, "models")[pick];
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
        return tableValue(57, "K" + model, "stats")[0];
    }

    public int kartAcceleration(int model) {
        return tableValue(57, "K" + model, "stats")[1];
    }

    public int kartHandling(int model) {
        return tableValue(57, "K" + model, "stats")[2];
    }

    public int kartWeight(int model) {
        return tableValue(57, "K" + model, "stats")[3];
    }

    public int kartGrip(int model) {
        return tableValue(57, "K" + model, "stats")[4];
    }

    public int kartBoost(int model) {
        return tableValue(57, "K" + model, "stats")[5];
    }

    public int kartDrift(int model) {
        return tableValue(57, "K" + model, "stats")[6];
    }

    public int getWheelOffsetX(int car) {
        return tableValue(57, "K" + car, "wheels")[0];
    }

    public int getWheelOffsetY(int car) {
        return tableValue(57, "K" + car, "wheels")[1];
    }

    public int getWheelOffsetZ(int car) {
        return tableValue(57, "K" + car, "wheels")[2];
    }

    public int getCarNodeId() {
        return trackValue("sky")[0];
    }

    public int getCarTextureId(int night) {
        return trackValue("skytex")[night];
    }

    /** Rows of {x, y, z, heading}. */
    public int[][] getSpawnPoints(int segId) {
        int[] flat = tableValue(65, String.valueOf(segId), "spawns");
        int[][] rows = new int[flat.length / 4][4];
        for (int i = 0; i < rows.length; i++) {
            System.arraycopy(flat, i * 4, rows[i], 0, 4);
        }
        return rows;
    }

    /** {x0, z0, x1, z1}. */
    public int[] getSegmentBounds(int segId) {
        return tableValue(65, String.valueOf(segId), "bounds");
    }

    /** {x0, z0, x1, z1}. */
    public int[] getModelBounds(int modelId) {
        return tableValue(57, "B" + modelId, "bounds");
    }

    public int getObjectFlags(int type) {
        return tableValue(57, "T" + type, "flags")[0];
    }

    public int getCrashFactor(int kind) {
        return tableValue(57, "T" + kind, "crash")[0];
    }

    public int getExtraHazards() {
        return trackValue("hazards")[0];
    }

    public int getMovingHazards() {
        return trackValue("hazards")[1];
    }

    public int getStaticHazards() {
        return trackValue("hazards")[2];
    }

    public int getBonusHazards() {
        return trackValue("hazards")[3];
    }

    public boolean isSpawningBlocked() {
        return trackValue("blocked")[0] != 0;
    }

    public int getLeftTrafficLimit() {
        return trackValue("traffic")[0];
    }

    public int getRightTrafficLimit() {
        return trackValue("traffic")[1];
    }

    public int[] getLaneFlags() {
        return trackValue("lanes");
    }

    public int getOffsetX() {
        return trackValue("offsets")[0];
    }

    public int getOffsetY() {
        return trackValue("offsets")[1];
    }

    public int getSpawnRate() {
        return trackValue("spawn")[0];
    }

    public int getStartAngle() {
        return trackValue("angles")[0];
    }

    public int getBaseAngle() {
        return trackValue("angles")[1];
    }

    public int getPrimaryCount() {
        return trackValue("pickups")[0];
    }

    public int getSecondaryCount() {
        return trackValue("pickups")[1];
    }

    public int getExtraLives() {
        return trackValue("weapons")[0];
    }

    public int getBombs() {
        return trackValue("weapons")[1];
    }

    /** The lap count; byte because GameScene stores it in a byte field. */
    public byte getTotalLaps() {
        throw new IllegalStateException("not yet");
    }

    public int getAccelA() {
        return trackValue("steer")[0];
    }

    public int getAccelB() {
        return trackValue("steer")[1];
    }

    public int getAccelC() {
        return trackValue("steer")[2];
    }

    public int getSlotTotal() {
        return trackValue("slots")[0];
    }

    public int getBonusValue(int level) {
        return trackValue("fill")[level];
    }

    public int getSpeedLevel() {
        return trackValue("speedlevel")[0];
    }

    public boolean isBonusActive(int track) {
        return tableValue(80, String.valueOf(track), "bonus")[0] != 0;
    }

    /** A new round of the race: the stats go back to where the session started. */

    public void rebuildTrack() {
        restoreStats();
    }

    // Text buffers bound by the race (slot 0: the race label).
    private final TextBuffer[] boundTexts = new TextBuffer[1];

    public void bindText(int slot, TextBuffer text) {
        boundTexts[slot] = text;
    }

    public boolean hasOption(int option) {
        int[] options = trackValue("options");
        for (int i = 0; i < options.length; i++) {
            if (options[i] == option) {
                return true;
            }
        }
        return false;
    }

    public int getHitScore(int variant) {
        return tableValue(57, "*", "hitscore")[variant];
    }

    public static int speedAt(int level) {
        return tableValue(80, "L" + level, "need")[0];
    }

    public static int laneAt(int level) {
        return tableValue(80, "L" + level, "need")[1];
    }

    public int getCameraFlags() {
        return trackValue("camera")[0];
    }

    public boolean isOver() {
        return !sessionOpen;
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

    private static int bitIndex(int bit) {
        int index = 0;
        while ((bit >>> index) != 1) {
            index++;
        }
        return index;
    }

    /** Adds amount to the stat; stat 32768 (top speed) keeps its maximum instead. */

    public void addStat(int bit, int amount) {
        int i = bitIndex(bit);
        statValues[i] = bit == 32768 ? Math.max(statValues[i], amount) : statValues[i] + amount;
        statBits |= bit;
    }

    public void recordStat(int bit) {
        statBits |= bit;
    }

    public boolean hasStat(int bit) {
        return (statBits & bit) != 0;
    }

    public void setFlag(int bit, int value) {
        if (value != 0) {
            statBits |= bit;
        } else {
            statBits &= ~bit;
        }
    }

    public void setTimer(int bit, int value) {
        statValues[bitIndex(bit)] = value;
        statBits |= bit;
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

    // Actor data kept per slot (slot 0: the player's, stored at every reset).
    static final Object[] slotData = new Object[4];

    public static void setSlotData(int slot, Object data) {
        slotData[slot] = data;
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
