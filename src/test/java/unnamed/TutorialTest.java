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

    // J10: menu action 34 starts mode 7 on the tutorial level; each hint (state 48) waits for
    // FIRE; the phases advance as the player steers, brakes, zooms, uses nitro and drives on; the
    // driving part then hands over to the pursuit part (special mode, phase 24).
    @Test(timeout = 120000)
    public void tutorialRunsFromTheMenuIntoItsPursuitPart() {
        PoseScreen menu = new PoseScreen(engine, (RichTextView) get(engine, Engine.class, "richText"), fsm,
                (InputHandler) get(engine, Engine.class, "input"));
        fsm.screen = menu;
        menu.handleAction(34, (short) 0);
        assertEquals(7, engine.getGameMode());
        assertEquals("/forest_tutorial_01.bin", GameResources.resourcePaths[engine.getTrackId()]);
        assertFalse(engine.isSpecialMode());
        BitSet hints = new BitSet();
        int inHint = 0;
        for (int i = 0; i < 9000 && !(engine.isSpecialMode() && phase(get(engine, Engine.class, "screen")) == 24); i++) {
            Object screen = get(engine, Engine.class, "screen");
            int ph = phase(screen);
            int keys = 0;
            if (fsm.state == 48) {
                hints.set(ph);
                // The hint stays until its key is pressed.
                keys = ++inHint > 5 ? 1 << 12 : 0;
            } else if (fsm.state == 41) {
                inHint = 0;
                Actor player = (Actor) get(screen, GameScene.class, "player");
                int lateral = player.getLateral();
                keys = lateral > 16000 ? 1 << 15 : lateral < -16000 ? 1 << 16 : 0;
                if (ph == 3) {
                    keys |= 1 << 14; // brake
                } else if (ph == 5) {
                    keys |= 1 << 15; // steer
                } else if ((ph == 9 || ph == 11) && i % 20 == 0) {
                    keys |= ph == 9 ? 1 << 12 : 1 << 13; // zoom on and off, nitro
                }
            }
            engine.frame(40, new int[] {keys, keys});
        }
        for (int ph = 1; ph <= 23; ph += 2) {
            assertTrue("hint of phase " + ph, hints.get(ph));
        }
        assertTrue(engine.isSpecialMode());
        assertTrue(get(engine, Engine.class, "screen") instanceof GameScene);
        assertEquals(24, phase(get(engine, Engine.class, "screen")));
        engine.frame(40, new int[] {0, 0});
        assertEquals(48, fsm.state); // the pursuit part's first hint
        assertEquals(7, engine.getGameMode());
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
        assertFalse(((Boolean) get(scene, GameScene.class, "finished3")).booleanValue());
        set(scene, "phase", 11);
        set(scene, "enabled", false);
        player.setBoosting(false);
        assertFalse(((Boolean) get(scene, GameScene.class, "finished3")).booleanValue());
        set(scene, "enabled", true);
        player.setBoosting(false);
        assertTrue(((Boolean) get(scene, GameScene.class, "finished3")).booleanValue());
        assertEquals(2000, ((Integer) get(scene, GameScene.class, "raceTimer")).intValue());
    }

    // The pursuit's target car: rammed until its energy is gone, a chased car (flag 32) pulls
    // over (phase 28 waits for it to stop) and drives off later (phase 31); a missile catches it.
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
        for (int i = 0; i < car.getMaxEnergy(); i++) {
            car.registerContact(player);
        }
        assertTrue(car.isCrashed());
        Actor missile = new Actor(scene);
        missile.trySpawn(23);
        Actor other = new Actor(scene);
        other.trySpawn(3);
        other.registerContact(missile);
        assertTrue(other.isEngaged()); // the catch clip, whose end reports the catch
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
