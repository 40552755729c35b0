package unnamed;

import static org.junit.Assert.*;

import java.util.BitSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tutorial (race mode 7): launched from the menu, its phases and hints, and its hand-over. */
public class TutorialTest {
    private static Engine engine;
    private static ScreenStateMachine fsm;

    @BeforeClass
    public static void boot() {
        Emulator.boot();
        engine = new Engine();
        ((RichTextView) get(engine, Engine.class, "richText")).loadFont();
        engine.setVibration(false);
        fsm = (ScreenStateMachine) get(engine, Engine.class, "stateMachine");
    }

    static Object get(Object o, Class c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(GameScene scene, String name, Object value) throws Exception {
        java.lang.reflect.Field f = GameScene.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(scene, value);
    }

    private static int phase(Object screen) {
        return screen instanceof GameScene ? ((Integer) get(screen, GameScene.class, "phase")).intValue() : -1;
    }

    // Menu action 34 starts mode 7 on the tutorial level; each hint (state 48) waits for
    // FIRE; the phases advance as the player steers, brakes, zooms, uses nitro and drives on; the
    // driving part hands over to the pursuit part (special mode, phase 24), where the player
    // chases the target car, rams it, fires a missile (1) and a bomb (3) and catches it; the last
    // phase returns to the menu, which knows the tutorial was completed.
    @Test(timeout = 60000)
    public void tutorialRunsFromTheMenuThroughAllPhasesBackToTheMenu() {
        PoseScreen menu = new PoseScreen(engine, (RichTextView) get(engine, Engine.class, "richText"), fsm,
                (InputHandler) get(engine, Engine.class, "input"));
        fsm.screen = menu;
        ((java.util.Random) get(engine, Engine.class, "random")).setSeed(11);
        menu.handleAction(34, (short) 0);
        assertEquals(7, engine.getGameMode());
        assertEquals("/forest_tutorial_01.bin", GameResources.resourcePaths[engine.getTrackId()]);
        assertFalse(engine.isSpecialMode());
        BitSet hints = new BitSet();
        int inHint = 0;
        boolean pursuit = false;
        for (int i = 0; i < 20000 && !(pursuit && get(engine, Engine.class, "screen") instanceof PoseScreen); i++) {
            Object screen = get(engine, Engine.class, "screen");
            int ph = phase(screen);
            pursuit |= ph == 24 && engine.isSpecialMode();
            int keys = 0;
            if (fsm.state == 48) {
                hints.set(ph);
                // The hint stays until its key is pressed.
                keys = ++inHint > 5 ? 1 << 12 : 0;
            } else if (fsm.state == 41) {
                inHint = 0;
                keys = ph >= 24 ? chase((GameScene) screen, ph, i) : drive((GameScene) screen, ph, i);
            }
            engine.frame(40, new int[] {keys, keys});
        }
        for (int ph = 1; ph <= 38; ph++) { // odd phases up to 23, even ones from 24
            assertEquals("hint of phase " + ph, ph < 24 == (ph % 2 == 1), hints.get(ph));
        }
        assertTrue(pursuit);
        assertTrue(get(engine, Engine.class, "screen") instanceof PoseScreen);
        engine.frame(40, new int[] {0, 0});
        assertTrue(fsm.state == 6 || fsm.state == 26); // the main menu, loaded again
        assertTrue(engine.isModeCompleted(7));
    }

    private static int drive(GameScene scene, int ph, int i) {
        int lateral = ((Actor) get(scene, GameScene.class, "player")).getLateral();
        int keys = lateral > 16000 ? 1 << 15 : lateral < -16000 ? 1 << 16 : 0;
        if (ph == 3) {
            keys |= 1 << 14; // brake
        } else if (ph == 5) {
            keys |= 1 << 15; // steer
        } else if ((ph == 9 || ph == 11) && i % 20 == 0) {
            keys |= ph == 9 ? 1 << 12 : 1 << 13; // zoom on and off, nitro
        }
        return keys;
    }

    // Steers at the target car and around roadblocks; rams it (28), else keeps close behind it;
    // fires one missile (32) or bomb (34) at a time.
    private static int chase(GameScene scene, int ph, int i) {
        Actor player = (Actor) get(scene, GameScene.class, "player");
        Actor focus = (Actor) get(scene, GameScene.class, "focus");
        Actor carried = (Actor) get(scene, GameScene.class, "carried");
        int aim = focus.getLateral();
        for (Actor a : (Actor[]) get(scene, GameScene.class, "actors")) {
            int ahead = player.distanceTo(a);
            if (a.isActive() && a.getType() == 5 && ahead > 0 && ahead < 250000 && Math.abs(a.getLateral() - aim) < 60000) {
                aim = a.getLateral() > 0 ? a.getLateral() - 70000 : a.getLateral() + 70000;
            }
        }
        // The wheel (steering) turns while an arrow is held and the car's course follows it, so the
        // driver turns the wheel as far as the car is off its line, not until it gets there.
        int want = Math.max(-100000, Math.min(100000, aim - player.getLateral()));
        int wheel = ((Integer) get(scene, GameScene.class, "steering")).intValue();
        int keys = wheel < want - 8000 ? 1 << 16 : wheel > want + 8000 ? 1 << 15 : 0;
        int gap = player.distanceTo(focus);
        // Close in on it at little more than its own speed, so a sudden stop does not take the
        // player past it.
        if (ph >= 30 ? gap < 40000 || gap < 400000 && player.getSpeed() > focus.getSpeed() + 20000 : ph == 28 && gap < 0) {
            keys |= 1 << 14;
        }
        if ((carried == null || !carried.isActive()) && i % 10 == 0 && (ph == 32 || ph == 34)) {
            keys |= ph == 32 ? 1 << 1 : 1 << 3;
        }
        return keys;
    }

    // The nitro phase (11) goes on once a boost started in it has run out; other phases do not.
    @Test
    public void nitroPhaseEndsWhenTheBoostRunsOut() throws Exception {
        GameScene scene = new GameScene(engine, (RichTextView) get(engine, Engine.class, "richText"), fsm,
                (InputHandler) get(engine, Engine.class, "input"));
        set(scene, "mode", 7);
        set(scene, "phase", 12);
        set(scene, "enabled", true);
        Actor player = new Actor(scene);
        player.setBoosting(false);
        assertFalse(((Boolean) get(scene, GameScene.class, "phaseDone")).booleanValue());
        set(scene, "phase", 11);
        set(scene, "enabled", false);
        player.setBoosting(false);
        assertFalse(((Boolean) get(scene, GameScene.class, "phaseDone")).booleanValue());
        set(scene, "enabled", true);
        player.setBoosting(false);
        assertTrue(((Boolean) get(scene, GameScene.class, "phaseDone")).booleanValue());
        assertEquals(2000, ((Integer) get(scene, GameScene.class, "raceTimer")).intValue());
    }

    // The pursuit's target car: rammed until its energy is gone, a chased car (flag 32) pulls
    // over (phase 28 waits for it to stop; a roadblock it runs into does not count) and drives
    // off later (phase 31); a missile catches it.
    @Test
    public void chasedCarPullsOverWhenRammedAndIsCaughtByAMissile() {
        GameScene scene = new GameScene(engine, (RichTextView) get(engine, Engine.class, "richText"), fsm,
                (InputHandler) get(engine, Engine.class, "input"));
        Actor car = new Actor(scene);
        car.trySpawn(3);
        Actor player = new Actor(scene);
        player.trySpawn(0);
        for (int i = 0; i < car.getMaxEnergy(); i++) {
            assertFalse(car.isCrashed());
            car.registerContact(player);
        }
        assertFalse(car.isCrashed()); // not chased: rams alone do not stop it
        car.addFlags(32);
        Actor block = new Actor(scene);
        block.trySpawn(5);
        for (int i = 0; i < car.getMaxEnergy(); i++) {
            car.registerContact(block);
        }
        assertFalse(car.isCrashed()); // a roadblock does not make it pull over
        for (int i = 0; i < car.getMaxEnergy(); i++) {
            car.registerContact(player);
        }
        assertTrue(car.isCrashed());
        Actor missile = new Actor(scene);
        missile.trySpawn(23);
        Actor other = new Actor(scene);
        other.trySpawn(3);
        other.registerContact(missile);
        assertTrue(other.isInAction()); // the catch clip, whose end reports the catch
    }

    // finishStage runs on every frame of phase 38: it records the tutorial once and keeps it.
    @Test
    public void lastPhaseRecordsTheTutorialAsCompleted() {
        PoseScreen menu = new PoseScreen(engine, (RichTextView) get(engine, Engine.class, "richText"), fsm,
                (InputHandler) get(engine, Engine.class, "input"));
        fsm.screen = menu;
        menu.handleAction(34, (short) 0);
        Engine.finishStage();
        Engine.finishStage();
        assertTrue(engine.isModeCompleted(7));
        Engine.readSave(); // read back from the record store
        assertTrue(engine.isModeCompleted(7));
    }
}
