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
    public int activeSlot = focusSlot;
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

    // ---- Career data (events.bin, cars.bin, tunershop.bin: UTF-8 tables of integers, '#' starts a
    // comment) and the career kept in record store "save". Career state is one per program. ----

    // events.bin columns
    private static final int SLOT_X = 0, SLOT_Y = 1, SLOT_UP = 2, SLOT_DOWN = 3, SLOT_LEFT = 4,
            SLOT_RIGHT = 5, PIC = 6, MODE = 7, TRACK = 8, COURSE = 9, LAPS = 10, DIFF = 11,
            TARGET = 15, LIMIT = 18, REWARD = 19,
            NEXT = 22, OPEN = 23, CONTACT = 24, NAME = 25, DESC = 26;
    // cars.bin columns; the stats follow from STATS on: accel, handling, weight, grip, boost,
    // drift, top speed
    private static final int PLAYER = 0, PRICE = 1, UNLOCK = 2, TIER = 3, RATING = 4, SKIN = 5,
            BODY = 6, WHEEL = 7, EXTRA = 8, SHELL = 9, TITLE = 10, STATS = 11;
    // tunershop.bin columns
    private static final int STAT = 0, GAIN = 1, COST = 2;
    // Fields of an event's saved record
    private static final int AVAIL = 0, DONE = 1, BEST_TIER = 2, LAST_TIER = 3, TIERS = 4,
            VALUE = 5, BEST_TIME = 6, BEST_LAP = 7, LAST_TIME = 8, BEST_SUM = 9, BEST_COUNT = 10,
            RECORD = 11;
    private static final int START_MONEY = 1500;
    private static final int[][] events = readTable(40);
    private static final int[][] cars = readTable(9);
    private static final int[][] shop = readTable(81);
    // Saved: careerStarted, money, defaultCar, focusSlot, returnState, records, upgrades
    private static boolean careerStarted;
    private static int money;
    private static int defaultCar;
    private static int focusSlot;
    private static int returnState;
    private static int[][] records;
    private static byte[][] upgrades;
    // Not saved: the launched event, how it was launched (storeSlot kind), the cars for it
    private static int currentEvent;
    private static int optionSlot;
    private static int launchKind;
    private static int selectedCar;
    private static int lastCar = -1;
    private static boolean specialMode;
    private static boolean menuLoaded;
    private static boolean firstMenu;
    private static boolean raceLaunched;
    private static final java.util.Vector unlockQueue = new java.util.Vector();
    private static final java.util.Vector newCars = new java.util.Vector();

    static {
        readSave();
    }

    private static int[][] readTable(int resourceId) {
        try {
            java.io.InputStream in = Engine.class.getResourceAsStream(GameResources.resourcePaths[resourceId]);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            for (int n; (n = in.read(chunk)) > 0; ) {
                bytes.write(chunk, 0, n);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            java.util.Vector rows = new java.util.Vector();
            int[] row = new int[64];
            int cols = 0;
            int value = 0;
            boolean comment = false;
            boolean number = false;
            boolean negative = false;
            for (int i = 0; i <= text.length(); i++) {
                char c = i < text.length() ? text.charAt(i) : '\n';
                comment |= c == '#';
                if (!comment && (c == '-' || c >= '0' && c <= '9')) {
                    negative |= c == '-';
                    value = c == '-' ? value : value * 10 + c - '0';
                    number = true;
                    continue;
                }
                if (number) {
                    row[cols++] = negative ? -value : value;
                    value = 0;
                    number = false;
                    negative = false;
                }
                if (c == '\n') {
                    if (cols > 0) {
                        int[] done = new int[cols];
                        System.arraycopy(row, 0, done, 0, cols);
                        rows.addElement(done);
                    }
                    cols = 0;
                    comment = false;
                }
            }
            int[][] table = new int[rows.size()][];
            rows.copyInto(table);
            return table;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static void resetCareer() {
        careerStarted = false;
        money = START_MONEY;
        defaultCar = getProfileId();
        focusSlot = 0;
        returnState = -1;
        records = new int[events.length][RECORD];
        for (int slot = 0; slot < events.length; slot++) {
            records[slot][AVAIL] = events[slot][OPEN];
            records[slot][BEST_TIER] = -1;
            records[slot][LAST_TIER] = -1;
        }
        upgrades = new byte[cars.length][4];
        unlockQueue.removeAllElements();
        newCars.removeAllElements();
    }

    /** Reads the career from the record store; without a record it is a fresh, unstarted one. */
    private static void readSave() {
        resetCareer();
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("save", true);
            try {
                if (store.getNumRecords() > 0) {
                    java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                    careerStarted = in.readBoolean();
                    money = in.readInt();
                    defaultCar = in.readInt();
                    focusSlot = in.readInt();
                    returnState = in.readInt();
                    for (int slot = 0; slot < records.length; slot++) {
                        for (int field = 0; field < RECORD; field++) {
                            records[slot][field] = in.readInt();
                        }
                    }
                    for (int car = 0; car < upgrades.length; car++) {
                        in.readFully(upgrades[car]);
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // No record store on this device: the career lives in memory only.
        }
    }

    public void navigateTo(int state) {
        returnState = state;
    }

    public int getReturnState() {
        return returnState;
    }

    public boolean isFirstLoad() {
        firstMenu = !menuLoaded;
        menuLoaded = true;
        return firstMenu && careerStarted;
    }

    public boolean isResuming() {
        // True once after a launched race: the menu load that follows the race reads it.
        boolean resuming = raceLaunched;
        raceLaunched = false;
        return resuming;
    }

    public boolean isStartup() {
        return firstMenu;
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
        for (int slot = 0; slot < events.length; slot++) {
            if (events[slot][MODE] == mode && records[slot][DONE] != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNextLevel() {
        return isReady() && events[currentEvent][NEXT] != -1;
    }

    public static void finishStage() {
        throw new IllegalStateException("not yet");
    }

    public TextBuffer getPendingMessage() {
        if (newCars.isEmpty()) {
            return null;
        }
        int car = ((Integer) newCars.elementAt(0)).intValue();
        newCars.removeElementAt(0);
        return MessageCatalog.formatNumber(cars[car][TITLE], new TextBuffer());
    }

    public int[] getSlotQueue() {
        if (unlockQueue.isEmpty()) {
            return null;
        }
        int[] slots = new int[unlockQueue.size()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = ((Integer) unlockQueue.elementAt(i)).intValue();
        }
        return slots;
    }

    public void clearQueue() {
        unlockQueue.removeAllElements();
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
        readSave();
        activeSlot = focusSlot;
    }

    public void commitSave() {
        resetCareer();
        careerStarted = true;
        activeSlot = focusSlot;
    }

    private static void writeSave() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeBoolean(careerStarted);
            out.writeInt(money);
            out.writeInt(defaultCar);
            out.writeInt(focusSlot);
            out.writeInt(returnState);
            for (int slot = 0; slot < records.length; slot++) {
                for (int field = 0; field < RECORD; field++) {
                    out.writeInt(records[slot][field]);
                }
            }
            for (int car = 0; car < upgrades.length; car++) {
                out.write(upgrades[car]);
            }
            byte[] data = bytes.toByteArray();
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("save", true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // The store is full or missing: the career stays in memory.
        }
    }

    public void finishSave() {
        writeSave();
    }

    public void setSaveSlot(int car) {
        selectedCar = car;
        lastCar = car;
    }

    public static int getProfileId() {
        for (int car = 0; car < cars.length; car++) {
            if (cars[car][PLAYER] == 1 && cars[car][UNLOCK] == -1) {
                return car;
            }
        }
        return 0;
    }

    // ---- Race setup ----

    public int getGameMode() {
        return events[currentEvent][MODE];
    }

    public int getTrackId() {
        return events[currentEvent][TRACK];
    }

    public int getTrackIndex() {
        throw new IllegalStateException("not yet");
    }

    public int getCourseIndex() {
        return events[currentEvent][COURSE];
    }

    public byte getCourseFlags(int course) {
        throw new IllegalStateException("not yet");
    }

    public int getDifficulty() {
        return events[currentEvent][DIFF];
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
        return (byte) currentEvent;
    }

    public int[] getTargets(int level) {
        int[] row = events[level];
        return new int[] {row[TARGET] << 16, row[TARGET + 1] << 16, row[TARGET + 2] << 16};
    }

    public int getTimeLimit(int level) {
        return events[level][LIMIT];
    }

    /** Events of the pursuit modes 5 and 6, raced in the special (cop) mode. */
    private static boolean isChase(int slot) {
        return events[slot][MODE] == 5 || events[slot][MODE] == 6;
    }

    public boolean isForwardLevel(int level) {
        return isChase(level);
    }

    public boolean isSpecialMode() {
        return specialMode;
    }

    public void setMarkedMode(boolean marked) {
        specialMode = marked;
    }

    public int getSelectedCar() {
        return selectedCar;
    }

    public int getCarCount() {
        return cars.length;
    }

    public short getSkinTextureId(int car, boolean special) {
        return (short) (cars[car][SKIN] + (special ? 1 : 0));
    }

    public int[] getSkinIds() {
        throw new IllegalStateException("not yet");
    }

    public short getTextureIdForSkin(int skin) {
        throw new IllegalStateException("not yet");
    }

    public int getBodyNodeId(int car) {
        return cars[car][BODY];
    }

    public int getWheelNodeId(int car) {
        return cars[car][WHEEL];
    }

    public int getExtraNodeId(int car) {
        return cars[car][EXTRA];
    }

    public short modelResourceId(int car) {
        return (short) cars[car][SHELL];
    }

    public boolean hasSlotModel(int car) {
        return cars[car][PLAYER] == 1;
    }

    /** Adds a copy of part (when not null) to node, adds node (when not null) to parent. */
    private static Node attach(javax.microedition.m3g.Group parent, Node node, Node part) {
        if (node != null) {
            if (part != null) {
                ((javax.microedition.m3g.Group) node).addChild(copy(part));
            }
            parent.addChild(node);
        }
        return node;
    }

    private static Node copy(Node part) {
        return part == null ? null : (Node) part.duplicate();
    }

    public Node[] buildKart(int car, Node body, Node wheel, Node shell, Node extra, Node exhaust,
            Node brake, Node beam, Node n8, Node n9, Node n10, boolean full) {
        // Every part is a copy, so one loaded part can serve many karts. Layout: [0] root, [1] the
        // pivot that is scaled and turned, [4] fx group, [5] body, [6] shell, [7] wheel group with
        // the axles [14] front and [15] rear holding the wheels [8]-[11], [12] the parts n8/n9 the
        // garage hides in its mirrored pass, [13] n10, [24] extra (special mode only). A full
        // (race) kart also gets the lights [16]/[17] front (beam), [18]/[19] rear (brake), and n9
        // as the animated part [25].
        Node[] kart = new Node[26];
        javax.microedition.m3g.Group root = new javax.microedition.m3g.Group();
        javax.microedition.m3g.Group pivot = new javax.microedition.m3g.Group();
        root.addChild(pivot);
        kart[0] = root;
        kart[1] = pivot;
        kart[4] = attach(pivot, new javax.microedition.m3g.Group(), exhaust);
        kart[5] = attach(pivot, copy(body), null);
        kart[6] = attach(pivot, copy(shell), null);
        javax.microedition.m3g.Group wheels = new javax.microedition.m3g.Group();
        kart[7] = attach(pivot, wheels, null);
        kart[14] = attach(wheels, new javax.microedition.m3g.Group(), null);
        kart[15] = attach(wheels, new javax.microedition.m3g.Group(), null);
        for (int i = 0; i < 4; i++) {
            kart[8 + i] = attach((javax.microedition.m3g.Group) kart[i < 2 ? 14 : 15], copy(wheel), null);
        }
        kart[12] = attach(pivot, new javax.microedition.m3g.Group(), n8);
        if (n10 != null) {
            kart[13] = attach(pivot, new javax.microedition.m3g.Group(), n10);
        }
        kart[24] = attach(pivot, copy(extra), null);
        if (full) {
            for (int i = 0; i < 4; i++) {
                kart[16 + i] = attach(pivot, new javax.microedition.m3g.Group(), i < 2 ? beam : brake);
            }
            kart[25] = attach(pivot, copy(n9), null);
        } else {
            attach((javax.microedition.m3g.Group) kart[12], copy(n9), null);
        }
        return kart;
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
        // The stage is the course's scenery: 0 coastal, 1 desert, 2 forest, 3 the tutorial.
        return events[currentEvent][COURSE] / 5;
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

    /** Stat i of the car (cars.bin order, top speed last) with its upgrades. */
    private static int stat(int car, int i) {
        int value = cars[car][STATS + i];
        for (int cat = 0; cat < shop.length; cat++) {
            if (shop[cat][STAT] == i) {
                value += upgrades[car][cat] * shop[cat][GAIN];
            }
        }
        return value;
    }

    public int playerTopSpeed() {
        return stat(selectedCar, 6);
    }

    public int playerAcceleration() {
        return stat(selectedCar, 0);
    }

    public int playerHandling() {
        return stat(selectedCar, 1);
    }

    public int playerWeight() {
        return stat(selectedCar, 2);
    }

    public int playerGrip() {
        return stat(selectedCar, 3);
    }

    public int playerBoost() {
        return stat(selectedCar, 4);
    }

    public int playerDrift() {
        return stat(selectedCar, 5);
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
        return (byte) events[currentEvent][LAPS];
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
        return focusSlot;
    }

    public int slotX(int slot) {
        return events[slot][SLOT_X];
    }

    public int slotY(int slot) {
        return events[slot][SLOT_Y];
    }

    public int slotUp(int slot) {
        return events[slot][SLOT_UP];
    }

    public int slotDown(int slot) {
        return events[slot][SLOT_DOWN];
    }

    public int slotLeft(int slot) {
        return events[slot][SLOT_LEFT];
    }

    public int slotRight(int slot) {
        return events[slot][SLOT_RIGHT];
    }

    /** True means the slot is available. */
    public boolean isLocked(int slot) {
        return records[slot][AVAIL] != 0;
    }

    public boolean iconCheck(int slot) {
        return isChase(slot);
    }

    public boolean isMarked(int slot) {
        return records[slot][DONE] != 0;
    }

    public int getSlotType(int slot) {
        return events[slot][PIC];
    }

    public void storeSlot(int kind, int slot) {
        // Kind 1 = the tutorial, 2 = a ring option outside the career, 3 = a career map slot.
        if (kind == 3) {
            focusSlot = slot;
            activeSlot = slot;
        } else if (kind == 2) {
            optionSlot = slot;
        }
        launchKind = kind;
    }

    public void startRace() {
        throw new IllegalStateException("not yet");
    }

    public void commitSlot(int slot) {
        currentEvent = slot;
        raceLaunched = true;
        writeSave();
        startRace();
    }

    public int getCurrentOption() {
        return optionSlot;
    }

    public int getOptionId(int slot) {
        // Map slots and ring options share one numbering.
        return slot;
    }

    public static int textIdFor(int option) {
        return events[option][NAME];
    }

    /** True when a slot whose bit is in mask has the record field set. */
    private static boolean anyRecord(int mask, int field) {
        for (int slot = 0; slot < events.length && slot < 32; slot++) {
            if ((mask & 1 << slot) != 0 && records[slot][field] != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasSlotBit(int mask) {
        return anyRecord(mask, AVAIL);
    }

    public boolean hasFlag(int mask) {
        return anyRecord(mask, DONE);
    }

    public TextBuffer labelOf(int slot) {
        return MessageCatalog.formatNumber(events[slot][NAME], new TextBuffer());
    }

    public TextBuffer textOf(int slot) {
        return MessageCatalog.formatNumber(events[slot][DESC], new TextBuffer());
    }

    public boolean isSlotUsed(int car) {
        return car >= 0 && cars[car][PLAYER] == 1
                && (cars[car][UNLOCK] == -1 || records[cars[car][UNLOCK]][DONE] != 0);
    }

    public byte[] getSlotList() {
        byte[] list = new byte[getSlotLimit()];
        for (int car = 0, n = 0; car < cars.length; car++) {
            if (cars[car][PLAYER] == 1) {
                list[n++] = (byte) car;
            }
        }
        return list;
    }

    public int getSlotLimit() {
        int n = 0;
        for (int car = 0; car < cars.length; car++) {
            n += cars[car][PLAYER];
        }
        return n;
    }

    public int getSlotName(int car) {
        return cars[car][PRICE];
    }

    public int getSlotMark(int car) {
        // The car's worth: its price plus what its upgrades cost.
        int worth = cars[car][PRICE];
        for (int cat = 0; cat < 4; cat++) {
            for (int level = 1; level <= upgrades[car][cat]; level++) {
                worth += getUpgradeCost(car, cat, level);
            }
        }
        return worth;
    }

    public int getSlotRating(int car) {
        // Each upgrade level adds 1/16 to the car's base rating.
        int levels = 0;
        for (int cat = 0; cat < 4; cat++) {
            levels += upgrades[car][cat];
        }
        return cars[car][RATING] + (levels << 12);
    }

    public int getSlotStat(int car, byte i) {
        return stat(car, i);
    }

    public int getStatCount(int car) {
        return cars[car].length - STATS;
    }

    public int slotTitleId(int car) {
        return cars[car][TITLE];
    }

    public static byte getSlotCell(int car, int cat) {
        // No category chosen yet (cat -1) shows as complete: there is nothing to buy.
        return cat < 0 ? 4 : upgrades[car][cat];
    }

    public int getUpgradeCost(int car, int cat, int level) {
        return shop[cat][COST + level - 1] * cars[car][TIER];
    }

    public void applyUpgrade(int car, int cat) {
        int level = upgrades[car][cat];
        if (level < 4 && money >= getUpgradeCost(car, cat, level + 1)) {
            money -= getUpgradeCost(car, cat, level + 1);
            upgrades[car][cat]++;
            writeSave();
        }
    }

    public static int getDefaultSlot() {
        return defaultCar;
    }

    public static boolean hasAutoSlot() {
        return careerStarted;
    }

    public static void pickSlot(int car) {
        defaultCar = car;
    }

    public int getLastSlot() {
        return lastCar;
    }

    public int getTotalValue() {
        return money;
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

    private static int anyCount(int field) {
        int n = 0;
        for (int slot = 0; slot < events.length; slot++) {
            n += records[slot][field] != 0 ? 1 : 0;
        }
        return n;
    }

    public static int getSystemId() {
        // Career progress: the events completed so far.
        return anyCount(DONE);
    }

    private static final int MAP_SLOTS = 24;

    public static int getBaseId() {
        return MAP_SLOTS;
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
        return launchKind == 3;
    }

    public byte getCurrentSlot() {
        return (byte) currentEvent;
    }

    public static byte slotType(byte slot) {
        return (byte) records[slot][BEST_TIER];
    }

    public int getSlotValue(byte slot, byte tier) {
        return tier < 1 ? 0 : events[slot][REWARD + tier - 1];
    }

    public void addBonus(int amount) {
        money += amount;
    }

    public void setSlot(byte slot) {
        if (records[slot][DONE] == 0) {
            records[slot][DONE] = 1;
            for (int car = 0; car < cars.length; car++) {
                if (cars[car][PLAYER] == 1 && cars[car][UNLOCK] == slot) {
                    newCars.addElement(new Integer(car));
                }
            }
        }
    }

    public byte findSlot(byte slot) {
        return (byte) events[slot][NEXT];
    }

    public void clearSlot(byte slot) {
        records[slot][AVAIL] = 1;
        unlockQueue.addElement(new Integer(slot));
    }

    public void saveSlotA(byte tier) {
        records[currentEvent][BEST_TIER] = Math.max(records[currentEvent][BEST_TIER], tier);
    }

    public void setSlotB(byte tier) {
        records[currentEvent][LAST_TIER] = tier;
    }

    public void setSlotC(byte tier) {
        // The tiers ever earned as a bit mask: tier t sets the low t bits (0, 1, 3, 7).
        records[currentEvent][TIERS] |= tier > 0 ? (1 << tier) - 1 : 0;
    }

    public void setSlotValue(byte slot, int value) {
        records[slot][VALUE] = value;
    }

    /** Keeps the lower of the stored and the new value in the field; 0 means none stored. */
    private static void keepLowest(int field, int value) {
        int stored = records[currentEvent][field];
        records[currentEvent][field] = stored == 0 ? value : Math.min(stored, value);
    }

    public void setScoreA(int raceTime) {
        keepLowest(BEST_TIME, raceTime);
    }

    public void setScoreB(int bestLap) {
        keepLowest(BEST_LAP, bestLap);
    }

    public void setScoreC(int raceTime) {
        records[currentEvent][LAST_TIME] = raceTime;
    }

    public void setTimerA(int value) {
        records[currentEvent][BEST_SUM] = Math.max(records[currentEvent][BEST_SUM], value);
    }

    public void setTimerB(int value) {
        records[currentEvent][BEST_COUNT] = Math.max(records[currentEvent][BEST_COUNT], value);
    }

    public void commit() {
        // The race's result is final: it no longer feeds the career, and the career is saved.
        launchKind = 0;
        writeSave();
    }

    public static void setSlotData(int slot, Object data) {
        throw new IllegalStateException("not yet");
    }

    public int getRewardFor(int track) {
        return events[currentEvent][COURSE] == track ? events[currentEvent][CONTACT] : 0;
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
        return Billing.isPaid();
    }

    public static void promptUpgrade() {
        Billing.requestPurchase();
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
