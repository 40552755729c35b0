package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Racing, pausing and results: events launched as the career launches them, driven by key masks. */
public class RaceTest {
    private static Engine engine;
    private static Graphics g;

    @BeforeClass
    public static void boot() {
        Emulator.boot();
        engine = new Engine();
        g = Image.createImage(240, 320).getGraphics();
        ((RichTextView) field("richText")).loadFont();
        engine.setVibration(false);
    }

    private static Object field(String name) {
        try {
            Field f = Engine.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(engine);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static ScreenStateMachine fsm() {
        return (ScreenStateMachine) field("stateMachine");
    }

    private static BaseScreen screen() {
        return (BaseScreen) field("screen");
    }

    /** One engine frame of 40 ms with the given key mask pressed and held. */
    private static void frame(int keys) {
        BaseScreen s = screen();
        s.handleKeys(40, new int[] {keys, keys});
        s.updateTick(40);
        s.paintSelf(g);
    }

    /** A new career, then the event on the map slot starts as menu actions 52 and 22 start it. */
    private static void launch(int slot) {
        engine.beginSave();
        engine.commitSave();
        engine.selectCar(Engine.getStarterCar());
        engine.finishSave();
        start(slot);
    }

    /** The event on the map slot starts in the career as it is. */
    private static void start(int slot) {
        engine.storeSlot(3, slot);
        engine.setSpecialMode(engine.isChaseSlot(slot)); // as menu action 52 picks the event
        engine.commitSlot(slot);
    }

    /**
     * Plays the launched event as a user would until the menu is back: FIRE closes hints and
     * results, the arrows keep the car on the road, Up fires the nitro now and then. Returns the
     * states entered (bit per state) and checks the HUD's lap and rank moved.
     */
    private static long play() {
        long seen = 0;
        int maxLap = 0;
        int ranks = 0;
        for (int i = 0; i < 8000 && !(screen() instanceof PoseScreen && fsm().state == 26); i++) {
            int state = fsm().state;
            seen |= 1L << state;
            int keys = state == 48 || state >= 45 && state <= 47 ? (i % 10 == 0 ? 1 << 12 : 0) : 0;
            if (state == 41 && screen() instanceof GameScene) {
                Actor me = ((GameScene) screen()).getPlayer();
                keys |= holdLine(me);
                keys |= i % 100 == 0 ? 1 << 13 : 0;
                maxLap = Math.max(maxLap, me.getLapIndex());
                ranks |= 1 << me.getRank();
            }
            frame(keys);
        }
        assertTrue("the menu is back", screen() instanceof PoseScreen);
        assertEquals(26, fsm().state);
        assertTrue("rank changed", Integer.bitCount(ranks) > 1 || maxLap > 0);
        return seen;
    }

    /** The arrow that steers the car back towards the middle of the road, as a key mask. */
    private static int holdLine(Actor me) {
        return me.getLateral() < -13107 ? 1 << 16 : me.getLateral() > 13107 ? 1 << 15 : 0;
    }

    /** Ticks through loading, hints (closed with FIRE) and the start until the race runs. */
    private static void toRacing() {
        while (fsm().state != 41) {
            frame(fsm().state == 48 ? 1 << 12 : 0);
        }
    }

    /** Pauses the race and quits it from the pause menu, confirming. */
    private static void leaveRace() {
        engine.hideNotify();
        frame(0);
        pick(5);
        pick(0);
    }

    private static boolean saw(long seen, int state) {
        return (seen & 1L << state) != 0;
    }

    @Test(timeout = 120000)
    public void placesRaceRunsFromLoadingToResultsAndBack() {
        launch(0);
        assertTrue(screen() instanceof GameScene);
        assertEquals(0, engine.getGameMode());
        long seen = play();
        for (int s : new int[] {36, 38, 39, 41, 6}) {
            assertTrue("state " + s, saw(seen, s));
        }
        assertTrue(saw(seen, 42) || saw(seen, 43));
        assertTrue(saw(seen, 47));
    }

    // Each other mode (1 laps, 2 knockout, 3 checkpoints, 4 pursuit, 5 chase, 6 catches) ends by
    // its own rule; modes 4-6 skip the countdown. A medal marks the event and opens the next.
    @Test(timeout = 300000)
    public void everyModeReachesItsResults() {
        int[] slots = {1, 4, 2, 3, 5, 7};
        for (int m = 0; m < slots.length; m++) {
            launch(slots[m]);
            assertEquals(m + 1, engine.getGameMode());
            int before = engine.getMoney();
            long seen = play();
            assertTrue("mode " + (m + 1), saw(seen, 42) || saw(seen, 43) || saw(seen, 44));
            assertEquals(m + 1 < 4, saw(seen, 39));
            assertTrue(engine.getMoney() >= before);
            assertEquals(engine.isMarked(slots[m]), engine.isAvailable(slots[m] + 1));
        }
    }

    // An interruption opens the pause menu; its restart starts the round again, its quit
    // asks first (55) and then returns to the menu.
    @Test(timeout = 120000)
    public void pauseRestartsAndQuits() {
        launch(0);
        toRacing();
        for (int i = 0; i < 100; i++) {
            frame(0);
        }
        Actor me = ((GameScene) screen()).getPlayer();
        int at = me.getPosition();
        assertTrue(at > 0);
        engine.hideNotify();
        for (int i = 0; i < 20; i++) {
            frame(0);
        }
        assertEquals(51, fsm().state);
        assertEquals(at, me.getPosition());
        pick(4); // restart
        assertEquals(54, fsm().state);
        pick(0);
        while (fsm().state != 41) {
            frame(0);
        }
        assertTrue(((GameScene) screen()).getPlayer().getPosition() < at);
        engine.hideNotify();
        frame(0);
        pick(5); // quit
        assertEquals(55, fsm().state);
        pick(0);
        assertTrue(screen() instanceof PoseScreen);
        assertEquals(6, fsm().state);
    }

    /** Moves the menu focus down n rows and activates the item. */
    private static void pick(int n) {
        for (int i = 0; i <= n; i++) {
            frame(i < n ? 1 << 14 : 1 << 12);
            for (int k = 0; k < 4; k++) {
                frame(0);
            }
        }
    }

    // Laps: a move the short way across the line counts, a push back across it uncounts; a
    // collision pair is parted across the road, not along it.
    @Test(timeout = 60000)
    public void lapsCountLineCrossingsAndCollisionsPartSideways() {
        launch(0);
        toRacing();
        Actor me = ((GameScene) screen()).getPlayer();
        int length = ((GameScene) screen()).getTrack().getLength();
        int lap = me.getLapIndex();
        me.setTrackPosition(length - 65536);
        assertEquals(lap - 1, me.getLapIndex());
        me.setTrackPosition(length + 65536);
        assertEquals(lap, me.getLapIndex());
        assertEquals(65536, me.getPosition());
        me.setTrackPosition(length / 2);
        assertEquals(lap, me.getLapIndex());
        me.placeAhead(30000);
        assertEquals(length / 2, me.getPosition());
        assertEquals(30000, me.getLateral());
        leaveRace();
    }

    // Steering into a curve holds the line: with the arrows against the outward pull the car
    // stays on the road through every curve of a lap (the pull shrinks to 0.8 / laps).
    @Test(timeout = 120000)
    public void arrowsHoldTheRoadThroughCurves() {
        launch(0);
        toRacing();
        GameScene race = (GameScene) screen();
        Actor me = race.getPlayer();
        int curved = 0;
        for (int i = 0; i < 1500 && fsm().state == 41; i++) {
            frame(holdLine(me));
            curved += me.getCurve() != 0 ? 1 : 0;
            assertTrue("on the road at " + me.getPosition(), Math.abs(me.getLateral()) <= 72089);
        }
        assertTrue(curved > 0);
        // The HUD line: time, rank of the four racers, place; a message shows while its time runs;
        // the points popup fills its template with the points.
        assertTrue(race.getLabel(103).toString().matches("Time .* [1-4]/4 place"));
        race.requestMessage(250);
        assertEquals("Takedown!", race.getLabel(107).toString());
        for (int i = 0; i < 80; i++) {
            frame(0);
        }
        assertEquals("", race.getLabel(107).toString());
        set(race, "cachedText", new TextBuffer("\\0 x"));
        set(race, "popupPoints", 50);
        set(race, "dragSpeedMode", 4);
        set(race, "damageState", 2);
        assertEquals("50 x", race.getLabel(106).toString());
        set(race, "damageState", 0);
        assertEquals("", race.getLabel(106).toString());
        leaveRace();
    }

    // Tyres: the default car slides out of the fast, sharp bends of the first event; with the
    // tyres upgrade (upgrade category 2) bought to its top level, the same car driven the same
    // way holds the road there.
    @Test(timeout = 120000)
    public void tyresUpgradeHoldsTheRoadInBends() {
        launch(0);
        int before = slideFrames();
        int car = engine.getSelectedCar();
        engine.addBonus(engine.getUpgradeCost(car, 2, 4) * 2);
        for (int level = 1; level <= 4; level++) {
            engine.applyUpgrade(car, 2);
        }
        assertEquals(4, Engine.getUpgradeLevel(car, 2));
        start(0);
        int after = slideFrames();
        assertTrue("slid in " + before + " frames", before > 20);
        assertTrue("with tyres slid in " + after + " frames", after < before / 4);
    }

    /** Of the race's first 1500 frames, those in which the car slides sideways; then it is left. */
    private static int slideFrames() {
        ((java.util.Random) field("random")).setSeed(5);
        toRacing();
        Actor me = ((GameScene) screen()).getPlayer();
        int slid = 0;
        for (int i = 0; i < 1500 && fsm().state == 41; i++) {
            frame(holdLine(me));
            slid += Math.abs(me.getLateralDrift()) > 3276 ? 1 : 0;
        }
        leaveRace();
        return slid;
    }

    private static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
