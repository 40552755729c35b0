package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import com.ea.nfs10.MonkeyApp;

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
 * race setup, career data, text formatting). Numbers are 16.16 fixed point unless stated.
 */
public class Engine extends Canvas implements Runnable {

    // ---- Fields the callers read or write ----

    /** Two longs per entry: [2i] = resource id, [2i+1] = group mask. */
    public static long[] resourceTable = {
            50, 6, 54, 6, 51, 6, 31, 6};
    /** Number of entries in resourceTable. */
    public int resourceCount = resourceTable.length / 2;
    /** The current event slot on the career map. */
    public int activeSlot = focusSlot;
    public int speedLimit;
    public int minSpeed;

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
        // No language saved yet: the first start asks for one (state 0), else the menu loads (4).
        boolean firstRun = richText.loadFont();
        richText.resetLineOffsets();
        show(new PoseScreen(this, richText, stateMachine, input));
        stateMachine.go(firstRun ? 0 : 4);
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
            frame(dt, keys);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame of the loop: a launch changeScreen asked for, then the screen's keys and tick. */
    void frame(int dt, int[] keys) {
        if (nextSlot >= 0) {
            setSpecialMode(returning);
            returning = false;
            commitSlot(nextSlot);
            nextSlot = -1;
        }
        BaseScreen s = screen;
        s.handleKeys(dt, keys);
        s.updateTick(dt);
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
            previous.releaseScreen();
            previous = null;
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    // Nothing in the game reads the pause flag back (the chase code's flag is isSpecialMode).
    public void setPaused(boolean paused) {
    }

    // Called by the menu actions that confirm a question (5 with arg 0, 14); nothing reads it back.
    public void setConfirmed(boolean confirmed) {
    }

    public void setPending(int track) {
        pendingMusic = track;
        if (!hidden) {
            playMusic(track);
        }
    }

    public void setPending(boolean pending) {
        if (!pending) {
            pendingMusic = -1;
        }
    }

    // ---- Career data (events.bin, cars.bin, tunershop.bin: UTF-8 tables of integers, '#' starts a
    // comment) and the career kept in record store "save". Career state is one per program. ----

    // events.bin columns
    private static final int SLOT_X = 0, SLOT_Y = 1, SLOT_UP = 2, SLOT_DOWN = 3, SLOT_LEFT = 4,
            SLOT_RIGHT = 5, PIC = 6, MODE = 7, TRACK = 8, COURSE = 9, LAPS = 10, DIFF = 11,
            RIVAL = 12, TARGET = 15, LIMIT = 18, REWARD = 19,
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
            String text = new String(new ResourceLoader().loadBytes(resourceId), "UTF-8");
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
        defaultCar = getStarterCar();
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
    static void readSave() {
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

    /**
     * Launches the event in slot straight from a race that ended: the tutorial's driving part
     * hands over to its pursuit part (slot 24), raced in the special mode when returning is set.
     * The loop makes the launch at the start of the next frame, after the ended race's frame.
     */
    public void changeScreen(int slot) {
        nextSlot = slot;
    }

    // The launch changeScreen asked for (-1: none), and whether it goes on in the special
    // (pursuit) part of its event.
    private int nextSlot = -1;
    private boolean returning;

    public void setReturning(boolean returning) {
        this.returning = returning;
    }

    // The mode the menu loading is entered with (8 at start-up); nothing in the game depends on it.
    public void enterMode(int mode) {
    }

    public void leaveMode() {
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
        closeScreen();
        screen.releaseScreen();
        show(new PoseScreen(this, richText, stateMachine, input));
    }

    /** Launches the chosen event: the race screen becomes current and starts loading (state 36). */
    public void startRace() {
        previous = screen;
        show(new GameScene(this, richText, stateMachine, input));
        stateMachine.go(36);
    }

    public void resetProgress() {
        restoreStats();
        sessionOpen = false;
    }

    public static void clearKeys() {
        synchronized (instance) {
            instance.pressed = 0;
            instance.held = 0;
        }
    }

    public boolean isKeyPressed(int key) {
        return heldKeyCode == key;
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
        return isCareerLaunch() && events[currentEvent][NEXT] != -1;
    }

    /**
     * The tutorial reached its last phase: its event is recorded as completed (isModeCompleted(7))
     * and saved, once, though the race calls this on every frame of that phase.
     */
    public static void finishStage() {
        if (records[currentEvent][DONE] == 0) {
            records[currentEvent][DONE] = 1;
            writeSave();
        }
    }

    public TextBuffer nextNewCarTitle() {
        if (newCars.isEmpty()) {
            return null;
        }
        int car = ((Integer) newCars.elementAt(0)).intValue();
        newCars.removeElementAt(0);
        return MessageCatalog.formatText(cars[car][TITLE], new TextBuffer());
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
        // Text 300 + state is the one-line help of that menu state.
        return MessageCatalog.formatText(300 + state, new TextBuffer());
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

    private static final float[] projectParams = new float[4];
    private static final float[] projectVector = new float[4];

    /** Sets viewProjection to the camera's projection times the inverse of its transform cam. */

    public static void alignCamera(Camera camera, Transform cam, Transform viewProjection) {
        float[] p = projectParams;
        camera.getProjection(p);
        float f = 1f / (float) Math.tan(Math.toRadians(p[0] / 2f));
        float[] m = new float[16];
        m[0] = f / p[1];
        m[5] = f;
        m[10] = (p[2] + p[3]) / (p[2] - p[3]);
        m[11] = 2f * p[2] * p[3] / (p[2] - p[3]);
        m[14] = -1f;
        viewProjection.set(m);
        Transform view = new Transform(cam);
        view.invert();
        viewProjection.postMultiply(view);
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
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, w, h);
    }

    public void paintRegion(Graphics g, int x1, int y1, int x2, int y2) {
        Draw.setColor(g, 1);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void paintFrame(Graphics g, boolean border) {
        if (border) {
            Draw.setColor(g, 2);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }

    public void prepareScene(Graphics3D g3d) {
        // The stand-in renderer has no lights or render state to set up.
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

    /** Sets the node's transform to a rotation by angle degrees (16.16) about the axis (ax, ay, 0). */

    public static void rotateNode(Node node, int angle, int ax, int ay) {
        Transform t = new Transform();
        rotate(t, angle, ax, ay, 0);
        node.setTransform(t);
    }

    public static Node prepareChild(Node node) {
        Node parent = node.getParent();
        if (parent instanceof Group) {
            ((Group) parent).removeChild(node);
        }
        return node;
    }

    /** Rewinds every node of a pooled set to the animation time given and drops its scale stretch. */

    public static void resetNodes(int time, Node[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].animate(time);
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

    public static void turnFrontWheels(int angle, Node[] kart) {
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
        return 0x000000;
    }

    // The race's label buffer, made at the start of loading.
    public TextBuffer createLabel() {
        return new TextBuffer(32);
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
        return settings()[0] != 0;
    }

    public void setSoundOn(boolean on) {
        settings()[0] = (byte) (on ? 1 : 0);
        saveSettings();
        // The music follows the setting at once.
        if (on) {
            playMusic();
        } else {
            pauseMusic();
        }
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
            MessageCatalog.setLanguage(language);
        }
        // Pages of the old language no longer fit the texts.
        richText.resetPaging();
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
        return MessageCatalog.languageName(settings()[3], 0, null).toString();
    }

    public void beginSave() {
        resetCareer();
        activeSlot = focusSlot;
    }

    public void commitSave() {
        careerStarted = true;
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

    public void selectCar(int car) {
        selectedCar = car;
        lastCar = car;
    }

    public static int getStarterCar() {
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
                String text = new String(new ResourceLoader().loadBytes(resourceId), "UTF-8") + "\n";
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
        return events[currentEvent][COURSE];
    }

    public byte getCourseFlags(int course) {
        return (byte) tableValue(80, "C" + course, "flags")[0];
    }

    public int getDifficulty() {
        return events[currentEvent][DIFF];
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

    public boolean isChaseLevel(int level) {
        return isChase(level);
    }

    public boolean isSpecialMode() {
        return specialMode;
    }

    public void setSpecialMode(boolean special) {
        specialMode = special;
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
        return getRacerModels();
    }

    public short getTextureIdForSkin(int car) {
        return getSkinTextureId(car, false);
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

    public short getShellNodeId(int car) {
        return (short) cars[car][SHELL];
    }

    public boolean isPlayerCar(int car) {
        return cars[car][PLAYER] == 1;
    }

    /** Adds a copy of part (when not null) to node, adds node (when not null) to parent. */
    private static Node attach(Group parent, Node node, Node part) {
        if (node != null) {
            if (part != null) {
                ((Group) node).addChild(copy(part));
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
        // garage hides in its mirrored pass, [13] n10, [24] extra (special mode only), the lights
        // [16]/[17] front (beam), [18]/[19] rear (brake). A full (race) kart also gets n9 as the
        // animated part [25].
        Node[] kart = new Node[26];
        Group root = new Group();
        Group pivot = new Group();
        root.addChild(pivot);
        kart[0] = root;
        kart[1] = pivot;
        kart[4] = attach(pivot, new Group(), exhaust);
        kart[5] = attach(pivot, copy(body), null);
        kart[6] = attach(pivot, copy(shell), null);
        Group wheels = new Group();
        kart[7] = attach(pivot, wheels, null);
        kart[14] = attach(wheels, new Group(), null);
        kart[15] = attach(wheels, new Group(), null);
        for (int i = 0; i < 4; i++) {
            kart[8 + i] = attach((Group) kart[i < 2 ? 14 : 15], copy(wheel), null);
        }
        kart[12] = attach(pivot, new Group(), n8);
        kart[13] = attach(pivot, new Group(), n10);
        kart[24] = attach(pivot, copy(extra), null);
        for (int i = 0; i < 4; i++) {
            kart[16 + i] = attach(pivot, new Group(), i < 2 ? beam : brake);
        }
        if (full) {
            kart[25] = attach(pivot, copy(n9), null);
        } else {
            attach((Group) kart[12], copy(n9), null);
        }
        return kart;
    }

    /** The current event's rival car models (columns riv1-3 of events.bin, -1 = none). */
    public int[] getRacerModels() {
        int[] row = events[currentEvent];
        int n = 0;
        while (n < 3 && row[RIVAL + n] >= 0) {
            n++;
        }
        int[] models = new int[n];
        System.arraycopy(row, RIVAL, models, 0, n);
        return models;
    }

    public int propModelId(int propType) {
        return tableValue(57, "P" + propType, "node")[0];
    }

    public int getPoolSize() {
        return trackValue("pool")[0];
    }

    public int getStageIndex() {
        // The stage is the course's scenery: 0 coastal, 1 desert, 2 forest, 3 the tutorial.
        return events[currentEvent][COURSE] / 5;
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

    public int getSkyNodeId() {
        return trackValue("sky")[0];
    }

    public int getSkyTextureId(int night) {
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
        return (byte) events[currentEvent][LAPS];
    }

    // How fast the player's wheel turns: the track's rate, as quick as the car's handling.
    public int getSteerRate() {
        return FixedMath.mul(trackValue("steer")[0], playerHandling());
    }

    public int getSteerLimit() {
        return trackValue("steer")[1];
    }

    public int getSteerReturn() {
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

    // The race binds its label buffer (slot 0); nothing reads a bound buffer back.
    public void bindText(int slot, TextBuffer text) {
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
    public boolean isAvailable(int slot) {
        return records[slot][AVAIL] != 0;
    }

    public boolean isChaseSlot(int slot) {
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

    public static boolean isAnyAvailable(int mask) {
        return anyRecord(mask, AVAIL);
    }

    public boolean isAnyDone(int mask) {
        return anyRecord(mask, DONE);
    }

    public TextBuffer labelOf(int slot) {
        return MessageCatalog.formatText(events[slot][NAME], new TextBuffer());
    }

    public TextBuffer textOf(int slot) {
        return MessageCatalog.formatText(events[slot][DESC], new TextBuffer());
    }

    public boolean isCarUnlocked(int car) {
        return car >= 0 && cars[car][PLAYER] == 1
                && (cars[car][UNLOCK] == -1 || records[cars[car][UNLOCK]][DONE] != 0);
    }

    public byte[] getPlayerCars() {
        byte[] list = new byte[getPlayerCarCount()];
        for (int car = 0, n = 0; car < cars.length; car++) {
            if (cars[car][PLAYER] == 1) {
                list[n++] = (byte) car;
            }
        }
        return list;
    }

    public int getPlayerCarCount() {
        int n = 0;
        for (int car = 0; car < cars.length; car++) {
            n += cars[car][PLAYER];
        }
        return n;
    }

    public int getCarPrice(int car) {
        return cars[car][PRICE];
    }

    public int getCarWorth(int car) {
        // The car's worth: its price plus what its upgrades cost.
        int worth = cars[car][PRICE];
        for (int cat = 0; cat < 4; cat++) {
            for (int level = 1; level <= upgrades[car][cat]; level++) {
                worth += getUpgradeCost(car, cat, level);
            }
        }
        return worth;
    }

    public int getCarRating(int car) {
        // Each upgrade level adds 1/16 to the car's base rating.
        int levels = 0;
        for (int cat = 0; cat < 4; cat++) {
            levels += upgrades[car][cat];
        }
        return cars[car][RATING] + (levels << 12);
    }

    public int getCarStat(int car, byte i) {
        return stat(car, i);
    }

    public int getStatCount(int car) {
        return cars[car].length - STATS;
    }

    public int carTitleId(int car) {
        return cars[car][TITLE];
    }

    public static byte getUpgradeLevel(int car, int cat) {
        // No category chosen yet (cat -1) shows as complete: there is nothing to buy.
        return cat < 0 ? 4 : upgrades[car][cat];
    }

    public int getUpgradeCost(int car, int cat, int level) {
        return shop[cat][COST + level - 1] * cars[car][TIER];
    }

    public void applyUpgrade(int car, int cat) {
        int level = getUpgradeLevel(car, cat);
        if (level < 4 && money >= getUpgradeCost(car, cat, level + 1)) {
            money -= getUpgradeCost(car, cat, level + 1);
            upgrades[car][cat]++;
            writeSave();
        }
    }

    public static int getDefaultCar() {
        return defaultCar;
    }

    public static boolean isCareerStarted() {
        return careerStarted;
    }

    public static void setDefaultCar(int car) {
        defaultCar = car;
    }

    public int getLastCar() {
        return lastCar;
    }

    public int getMoney() {
        return money;
    }

    public static int keyCodeFor(int index) {
        // Controls list: entry index is the text id 400 + index.
        return 400 + index;
    }

    public static void appendKey(int keyCode, TextBuffer out) {
        out.append(MessageCatalog.formatText(keyCode, new TextBuffer()));
    }

    public static int defaultNameId() {
        return 0;
    }

    private static int anyCount(int field) {
        int n = 0;
        for (int slot = 0; slot < events.length; slot++) {
            n += records[slot][field] != 0 ? 1 : 0;
        }
        return n;
    }

    public static int getCompletedCount() {
        // Career progress: the events completed so far.
        return anyCount(DONE);
    }

    private static final int MAP_SLOTS = 24;

    public static int getMapSlotCount() {
        return MAP_SLOTS;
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

    public boolean isCareerLaunch() {
        return launchKind == 3;
    }

    public byte getCurrentSlot() {
        return (byte) currentEvent;
    }

    public static byte getBestTier(byte slot) {
        return (byte) records[slot][BEST_TIER];
    }

    public int getReward(byte slot, byte tier) {
        return tier < 1 ? 0 : events[slot][REWARD + tier - 1];
    }

    public void addBonus(int amount) {
        money += amount;
    }

    public void completeSlot(byte slot) {
        if (records[slot][DONE] == 0) {
            records[slot][DONE] = 1;
            for (int car = 0; car < cars.length; car++) {
                if (cars[car][PLAYER] == 1 && cars[car][UNLOCK] == slot) {
                    newCars.addElement(new Integer(car));
                }
            }
        }
    }

    public byte getNextEvent(byte slot) {
        return (byte) events[slot][NEXT];
    }

    public void unlockSlot(byte slot) {
        records[slot][AVAIL] = 1;
        unlockQueue.addElement(new Integer(slot));
    }

    public void keepBestTier(byte tier) {
        records[currentEvent][BEST_TIER] = Math.max(records[currentEvent][BEST_TIER], tier);
    }

    public void setLastTier(byte tier) {
        records[currentEvent][LAST_TIER] = tier;
    }

    public void addEarnedTiers(byte tier) {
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

    public void keepBestTime(int raceTime) {
        keepLowest(BEST_TIME, raceTime);
    }

    public void keepBestLap(int bestLap) {
        keepLowest(BEST_LAP, bestLap);
    }

    public void setLastTime(int raceTime) {
        records[currentEvent][LAST_TIME] = raceTime;
    }

    public void keepBestSum(int value) {
        records[currentEvent][BEST_SUM] = Math.max(records[currentEvent][BEST_SUM], value);
    }

    public void keepBestCount(int value) {
        records[currentEvent][BEST_COUNT] = Math.max(records[currentEvent][BEST_COUNT], value);
    }

    public void commit() {
        // The race's result is final: it no longer feeds the career, and the career is saved.
        launchKind = 0;
        writeSave();
    }

    // Actor data kept per slot (slot 0: the player's, stored at every reset).
    static final Object[] slotData = new Object[4];

    public static void setSlotData(int slot, Object data) {
        slotData[slot] = data;
    }

    public int getRewardFor(int track) {
        return events[currentEvent][COURSE] == track ? events[currentEvent][CONTACT] : 0;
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

    public void formatNumber(int value, boolean grouped, TextBuffer out) {
        // grouped puts a comma between the digits in threes.
        if (grouped) {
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
        out.append(MessageCatalog.formatText(tier >= 3 ? 119 : tier == 2 ? 118 : tier == 1 ? 117 : 6, new TextBuffer()));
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
            case 245:
                return out.append(locale());
            default:
                return out.append(MessageCatalog.formatText(id, new TextBuffer()));
        }
        out.append(MessageCatalog.formatText(id + 260, new TextBuffer())).append(" ");
        return out.append(MessageCatalog.formatText(shown, new TextBuffer()));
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
