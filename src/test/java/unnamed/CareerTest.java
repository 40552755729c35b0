package unnamed;

import static org.junit.Assert.*;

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
        org.microemu.app.Headless.main(new String[0]);
        engine = new Engine();
    }

    /** Menu action 11: a new career. */
    private static void newCareer() {
        engine.beginSave();
        engine.commitSave();
        engine.setSaveSlot(Engine.getProfileId());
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
        assertTrue(Engine.hasAutoSlot());
        engine.applyUpgrade(0, 0);
        engine.addBonus(777); // never saved
        Engine.readSave(); // the program starts again: the career is read back from the store
        assertTrue(Engine.hasAutoSlot());
        assertEquals(1, Engine.getSlotCell(0, 0));
        assertEquals(1500 - 500, engine.getTotalValue());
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
        assertTrue(engine.isLocked(0));
        assertFalse(engine.isLocked(1));
        assertTrue(Engine.hasSlotBit(1 << 24)); // the tutorial is always on the ring
        assertFalse(Engine.hasSlotBit(1 << 2));
        launch(2);
        assertTrue(engine.isReady());
        assertEquals(3, engine.getGameMode());
        assertEquals(28, engine.getTrackId());
        assertEquals(2, engine.getTotalLaps());
        assertEquals(340 << 16, engine.getTargets(engine.getLevel())[2]);
        engine.storeSlot(1, 24);
        try {
            engine.commitSlot(24);
        } catch (RuntimeException noRaceScreenInThisTest) {
        }
        assertFalse(engine.isReady());
        assertEquals(7, engine.getGameMode());
        assertEquals(48, engine.getTrackId());
    }

    @Test
    public void theGarageListsCarsAndLocksTheOnesNotWonYet() {
        newCareer();
        byte[] list = engine.getSlotList();
        assertEquals(engine.getSlotLimit(), list.length);
        assertTrue(engine.isSlotUsed(list[0]));
        assertFalse(engine.isSlotUsed(2));
        assertFalse(engine.isSlotUsed(-1));
        engine.setSlot((byte) 3); // winning event 3 makes car 2 available
        assertTrue(engine.isSlotUsed(2));
        Engine.pickSlot(2);
        engine.setSaveSlot(Engine.getDefaultSlot());
        assertEquals(2, engine.getSelectedCar());
        int top = engine.getStatCount(2) - 1;
        assertEquals(engine.getSlotStat(2, (byte) top), engine.playerTopSpeed());
    }

    @Test
    public void anUpgradeCostsMoneyRaisesTheCarAndIsRefusedWhenMoneyIsShort() {
        newCareer();
        int top = engine.getSlotStat(0, (byte) 6);
        int rating = engine.getSlotRating(0);
        assertEquals(500, engine.getUpgradeCost(0, 0, 1));
        engine.applyUpgrade(0, 0);
        assertEquals(1000, engine.getTotalValue());
        assertEquals(1, Engine.getSlotCell(0, 0));
        assertTrue(engine.getSlotStat(0, (byte) 6) > top);
        assertTrue(engine.getSlotRating(0) > rating);
        engine.applyUpgrade(0, 0); // level 2 costs 1000
        assertEquals(0, engine.getTotalValue());
        engine.applyUpgrade(0, 1);
        assertEquals(0, Engine.getSlotCell(0, 1));
        assertEquals(0, engine.getTotalValue());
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
        int stored = engine.getSlotValue(slot, Engine.slotType(slot));
        engine.addBonus(engine.getSlotValue(slot, (byte) 3) - stored);
        engine.setSlot(slot);
        byte next = engine.findSlot(slot);
        if (next != -1 && !engine.isLocked(next)) {
            engine.clearSlot(next);
        }
        engine.saveSlotA((byte) 3);
        engine.commit();
        assertArrayEquals(new int[] {1}, engine.getSlotQueue());
        engine.clearQueue();
        assertNull(engine.getSlotQueue());
        Engine.readSave();
        assertTrue(engine.isLocked(1));
        assertTrue(engine.isMarked(0));
        assertTrue(engine.isModeCompleted(0));
        assertEquals(3, Engine.slotType((byte) 0));
        assertEquals(2500, engine.getTotalValue());
        // racing it again with the same tier pays nothing more
        assertEquals(0, engine.getSlotValue((byte) 0, (byte) 3) - engine.getSlotValue((byte) 0, Engine.slotType((byte) 0)));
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
