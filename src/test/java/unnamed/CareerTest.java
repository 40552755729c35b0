package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

import org.junit.BeforeClass;
import org.junit.Test;

/** The career, garage, upgrades, save and licence jobs, run on Engine as PoseScreen calls it. */
public class CareerTest {
    private static Engine engine;

    @BeforeClass
    public static void boot() {
        // MicroEmulator with an in-memory record store; Engine reads the "save" store from here.
        Emulator.boot();
        engine = new Engine();
    }

    // ---- The program as it runs: the Engine loop drives PoseScreen; keys go in as on a phone. ----
    private static Engine game;
    private static ScreenStateMachine fsm;
    private static Thread loop;

    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = Engine.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    /** Starts the program's loop (as MonkeyApp does) and waits for a menu (main or career). */
    private static void startProgram() throws Exception {
        game = new Engine();
        fsm = (ScreenStateMachine) field("stateMachine");
        loop = new Thread(game);
        loop.setDaemon(true);
        loop.start();
        while (fsm.state != 7 && fsm.state != 26 || fsm.isBusy()) {
            if ((fsm.state == 0 || fsm.state == 5) && !fsm.isBusy()) {
                key(Canvas.FIRE); // the language, then "press fire"
            }
            Thread.sleep(50);
        }
        if (fsm.state == 26) {
            key(-7);
            until(7);
        }
    }

    /** A key as the phone sends it: a game action's key code, or a soft key (-6, -7). */
    private static void key(int action) throws Exception {
        int code = action < 0 ? action : game.getKeyCode(action);
        game.keyPressed(code);
        Thread.sleep(100);
        game.keyReleased(code);
        Thread.sleep(100);
    }

    /** Ends the loop (as quitting does) and lets the next program start. */
    private static void stopProgram() throws Exception {
        java.lang.reflect.Field quitting = Engine.class.getDeclaredField("quitting");
        quitting.setAccessible(true);
        quitting.set(null, Boolean.TRUE);
        loop.join();
        quitting.set(null, Boolean.FALSE);
    }

    /** Main menu → New career (confirming S15 when a career exists) → S16 → the map. */
    private static void newCareerToMap() throws Exception {
        key(Canvas.FIRE);
        if (Engine.isCareerStarted()) {
            until(15);
            key(Canvas.FIRE);
        }
        until(16);
        key(Canvas.FIRE);
        until(28);
    }

    private static void until(int state) throws Exception {
        for (int i = 0; fsm.state != state || fsm.isBusy(); i++) {
            assertTrue("state " + fsm.state + " instead of " + state, i < 200);
            Thread.sleep(50);
        }
    }

    private static String label(int id) {
        return fsm.screen.getLabel(id).toString();
    }

    private static String text(int id) {
        return MessageCatalog.formatText(id, new TextBuffer()).toString();
    }

    /** New career, map, event, garage, upgrade, launch; and the two full-version upsells. */
    @Test(timeout = 60000)
    public void aNewCareerLeadsOverTheMapAndGarageToTheRace() throws Exception {
        startProgram();
        newCareerToMap();
        assertEquals(1500, game.getMoney());
        key(Canvas.RIGHT);
        assertEquals(1, game.activeSlot);
        key(Canvas.FIRE); // event 1 is not available yet: nothing happens
        assertEquals(28, fsm.state);
        key(Canvas.LEFT);
        key(Canvas.FIRE);
        until(29);
        key(Canvas.FIRE); // Garage
        until(10);
        assertEquals(text(game.carTitleId(0)), label(114));
        key(Canvas.RIGHT);
        until(10);
        assertEquals(text(game.carTitleId(1)), label(114));
        key(Canvas.LEFT);
        until(10);
        key(-6); // Tuning
        until(27);
        key(Canvas.FIRE); // engine category
        assertEquals("$500", label(83));
        key(-6); // Buy
        until(3);
        key(Canvas.FIRE); // Yes
        until(27);
        assertEquals(1000, game.getMoney());
        assertEquals(1, Engine.getUpgradeLevel(0, 0));
        assertEquals("$1,000", label(4));
        key(-7); // back to the garage; fire picks the car and launches the event
        until(10);
        key(Canvas.FIRE);
        for (int i = 0; !(field("screen") instanceof GameScene); i++) {
            assertTrue(i < 40);
            Thread.sleep(50);
        }
        assertEquals(0, game.getCurrentSlot());
        assertEquals(0, game.getSelectedCar());
        stopProgram();
    }

    /** The career menu's reset (confirm S14, action 12) leaves no career, also after a restart. */
    @Test(timeout = 60000)
    public void resetCareerFromTheCareerMenu() throws Exception {
        startProgram();
        newCareerToMap();
        game.applyUpgrade(0, 0);
        key(-7); // back to the career menu
        until(26);
        for (int i = 0; i < 4; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        until(14);
        key(Canvas.FIRE);
        until(7);
        Engine.readSave();
        assertFalse(Engine.isCareerStarted());
        assertEquals(1500, game.getMoney());
        assertEquals(0, Engine.getUpgradeLevel(0, 0));
        stopProgram();
    }

    /** After a race's results, a won event's unlock scrolls in on the map (moves wait), then opens. */
    @Test(timeout = 60000)
    public void theMapScrollsToANewlyUnlockedEvent() throws Exception {
        startProgram();
        newCareerToMap();
        launch(0); // the race's results, as its result states store a tier-3 win
        engine.addBonus(engine.getReward((byte) 0, (byte) 3));
        engine.completeSlot((byte) 0);
        engine.unlockSlot(engine.getNextEvent((byte) 0));
        engine.keepBestTier((byte) 3);
        engine.commit();
        key(-6); // the soft key shows what is pending: the unlock scroll (and a one-time hint)
        if (fsm.state == 34) {
            key(Canvas.FIRE);
            until(28);
        }
        key(Canvas.RIGHT);
        assertEquals(0, game.activeSlot); // ignored while the map scrolls
        Thread.sleep(2000);
        key(Canvas.RIGHT);
        assertEquals(1, game.activeSlot);
        key(Canvas.FIRE);
        until(29);
        stopProgram();
    }

    /** Menu action 11: a new career. */
    private static void newCareer() {
        engine.beginSave();
        engine.commitSave();
        engine.selectCar(Engine.getStarterCar());
        engine.finishSave();
    }

    /** commitSlot launches the race; here no race screen runs, so only the career side counts. */
    private static void launch(int slot) {
        engine.storeSlot(3, slot);
        try {
            engine.commitSlot(slot);
        } catch (RuntimeException noRaceScreenInThisTest) {
        }
    }

    @Test
    public void careerMoneyAndUpgradesSurviveARestart() {
        newCareer();
        assertTrue(Engine.isCareerStarted());
        engine.applyUpgrade(0, 0);
        engine.addBonus(777); // never saved
        Engine.readSave(); // the program starts again: the career is read back from the store
        assertTrue(Engine.isCareerStarted());
        assertEquals(1, Engine.getUpgradeLevel(0, 0));
        assertEquals(1500 - 500, engine.getMoney());
    }

    @Test
    public void theMapMovesBetweenNeighboursAndWraps() {
        newCareer();
        assertEquals(1, engine.slotRight(0));
        assertEquals(5, engine.slotLeft(0));
        assertEquals(18, engine.slotUp(0));
        assertEquals(0, engine.slotDown(18));
        assertEquals(engine.slotX(0) + 80, engine.slotX(1));
        engine.storeSlot(3, engine.slotRight(0));
        assertEquals(1, engine.activeSlot);
        assertEquals(1, engine.getFocusSlot());
    }

    @Test
    public void onlyAvailableEventsOpenAndThePickedEventSetsUpTheRace() {
        newCareer();
        assertTrue(engine.isAvailable(0));
        assertFalse(engine.isAvailable(1));
        assertTrue(Engine.isAnyAvailable(1 << 24)); // the tutorial is always on the ring
        assertFalse(Engine.isAnyAvailable(1 << 2));
        launch(2);
        assertTrue(engine.isCareerLaunch());
        assertEquals(3, engine.getGameMode());
        assertEquals(28, engine.getTrackId());
        assertEquals(2, engine.getTotalLaps());
        assertEquals(340 << 16, engine.getTargets(engine.getLevel())[2]);
        engine.storeSlot(1, 24);
        try {
            engine.commitSlot(24);
        } catch (RuntimeException noRaceScreenInThisTest) {
        }
        assertFalse(engine.isCareerLaunch());
        assertEquals(7, engine.getGameMode());
        assertEquals(48, engine.getTrackId());
    }

    @Test
    public void theGarageListsCarsAndLocksTheOnesNotWonYet() {
        newCareer();
        byte[] list = engine.getPlayerCars();
        assertEquals(engine.getPlayerCarCount(), list.length);
        assertTrue(engine.isCarUnlocked(list[0]));
        assertFalse(engine.isCarUnlocked(2));
        assertFalse(engine.isCarUnlocked(-1));
        engine.completeSlot((byte) 3); // winning event 3 makes car 2 available
        assertTrue(engine.isCarUnlocked(2));
        Engine.setDefaultCar(2);
        engine.selectCar(Engine.getDefaultCar());
        assertEquals(2, engine.getSelectedCar());
        int top = engine.getStatCount(2) - 1;
        assertEquals(engine.getCarStat(2, (byte) top), engine.playerTopSpeed());
    }

    @Test
    public void anUpgradeCostsMoneyRaisesTheCarAndIsRefusedWhenMoneyIsShort() {
        newCareer();
        int top = engine.getCarStat(0, (byte) 6);
        int rating = engine.getCarRating(0);
        assertEquals(500, engine.getUpgradeCost(0, 0, 1));
        engine.applyUpgrade(0, 0);
        assertEquals(1000, engine.getMoney());
        assertEquals(1, Engine.getUpgradeLevel(0, 0));
        assertTrue(engine.getCarStat(0, (byte) 6) > top);
        assertTrue(engine.getCarRating(0) > rating);
        engine.applyUpgrade(0, 0); // level 2 costs 1000
        assertEquals(0, engine.getMoney());
        engine.applyUpgrade(0, 1);
        assertEquals(0, Engine.getUpgradeLevel(0, 1));
        assertEquals(0, engine.getMoney());
        engine.addBonus(5000);
        engine.applyUpgrade(0, -1); // tuning entered with no category chosen: nothing to buy
        assertEquals(5000, engine.getMoney());
        // a higher tier car costs more to upgrade
        assertTrue(engine.getUpgradeCost(7, 0, 1) > engine.getUpgradeCost(0, 0, 1));
    }

    @Test
    public void aWonEventPaysAndUnlocksTheNextOneForGood() {
        newCareer();
        launch(0);
        assertTrue(engine.hasNextLevel());
        // what the race's results state does on a win with tier 3
        byte slot = engine.getCurrentSlot();
        int stored = engine.getReward(slot, Engine.getBestTier(slot));
        engine.addBonus(engine.getReward(slot, (byte) 3) - stored);
        engine.completeSlot(slot);
        byte next = engine.getNextEvent(slot);
        if (next != -1 && !engine.isAvailable(next)) {
            engine.unlockSlot(next);
        }
        engine.keepBestTier((byte) 3);
        engine.commit();
        assertArrayEquals(new int[] {1}, engine.getSlotQueue());
        engine.clearQueue();
        assertNull(engine.getSlotQueue());
        Engine.readSave();
        assertTrue(engine.isAvailable(1));
        assertTrue(engine.isMarked(0));
        assertTrue(engine.isModeCompleted(0));
        assertEquals(3, Engine.getBestTier((byte) 0));
        assertEquals(2500, engine.getMoney());
        // racing it again with the same tier pays nothing more
        assertEquals(0, engine.getReward((byte) 0, (byte) 3) - engine.getReward((byte) 0, Engine.getBestTier((byte) 0)));
    }

    @Test
    public void theFullVersionGateStaysShut() {
        assertFalse(Engine.hasFullVersion());
        Engine.promptUpgrade();
        assertFalse(Engine.hasFullVersion());
        Billing.paid = true;
        try {
            assertTrue(Engine.hasFullVersion());
        } finally {
            Billing.paid = false;
        }
    }

    @Test
    public void oneLoadedPartServesManyKarts() {
        Node body = new Group();
        Node wheel = new Group();
        Node[] a = engine.buildKart(0, body, wheel, null, null, null, null, null, new Group(), new Group(), null, false);
        Node[] b = engine.buildKart(0, body, wheel, null, null, null, null, null, new Group(), new Group(), null, false);
        assertNotSame(a[5], b[5]);
        for (int i : new int[] {0, 1, 4, 5, 7, 8, 9, 10, 11, 12}) {
            assertNotNull(a[i]);
        }
    }
}
