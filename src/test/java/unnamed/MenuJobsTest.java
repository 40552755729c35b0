package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.nfs10.MonkeyApp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs as a user runs them: the engine's own text view and state machine with the menu
 * screen, keys fed and frames ticked as Engine.run's loop does, and the screen painted. Exit ends the MIDlet,
 * so its test runs last: its name sorts after the others'.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static final int FIRE = 1 << 12, UP = 1 << 13, DOWN = 1 << 14, LEFT = 1 << 15, RIGHT = 1 << 16,
            SOFT_LEFT = 1 << 17, SOFT_RIGHT = 1 << 18;
    static Engine engine;
    static RichTextView text;
    static ScreenStateMachine machine;
    static PoseScreen screen;
    static Image frame = null;

    static Object engineField(String name) throws Exception {
        java.lang.reflect.Field f = Engine.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(engine);
    }

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot();
        MonkeyApp.instance = new MonkeyApp();
        MonkeyApp.display = Display.getDisplay(MonkeyApp.instance);
        engine = new Engine();
        MonkeyApp.canvas = engine;
        text = (RichTextView) engineField("richText");
        machine = (ScreenStateMachine) engineField("stateMachine");
        // As Engine.run joins them.
        text.loadFont();
        text.resetLineOffsets();
        screen = new PoseScreen(engine, text, machine, new InputHandler());
        machine.screen = screen;
        frame = Image.createImage(240, 320);
    }

    // One key press, then frames until the state has settled (slides and loading done).
    static void press(int mask) {
        frame(mask);
        for (int i = 0; i < 200 && (machine.isBusy() || machine.isQueued() || machine.state == 4 || machine.state == 1); i++) {
            frame(0);
        }
    }

    static void frame(int keys) {
        screen.handleKeys(40, new int[] {keys, keys});
        screen.updateTick(40);
        screen.paintSelf(frame.getGraphics());
    }

    static void enter(int state) {
        machine.go(state);
        press(0);
        assertEquals(state, machine.state);
    }

    static String label(int id) {
        return screen.getLabel(id).toString();
    }

    // True when the area holds a white pixel (drawn text) after the screen was painted.
    static boolean hasText(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        frame.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    // The first-run language menu, then the language menu of the options.
    @Test
    public void languageChosenInTheMenusSwitchesTheTexts() throws Exception {
        enter(0);
        press(DOWN);
        press(FIRE);
        assertEquals(1, TextAndSettingsTest.restartedSettings()[3]);
        enter(7);
        assertEquals("Oben/Unten und Feuer", label(63));
        // The title is drawn over the background.
        assertTrue(hasText(0, 4, 240, 16));
        // Help in German, paged on; then English is chosen in the options.
        enter(20);
        press(RIGHT);
        enter(11);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(12, machine.state);
        press(FIRE);
        assertEquals(11, machine.state);
        assertEquals("Sound: " + (Engine.isSoundOn() ? "On" : "Off"), label(240));
        // The help pages are laid out again for the new language.
        enter(20);
        assertTrue(label(65).startsWith("Page 1/"));
    }

    // The options toggle sound, vibration and units; the record keeps them.
    @Test
    public void optionsToggleTheSettingsAndKeepThem() throws Exception {
        engine.setLanguage(0);
        enter(11);
        boolean sound = Engine.isSoundOn();
        boolean vibration = Engine.vibrationOn();
        boolean metric = Engine.isUnitMetric();
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        byte[] saved = TextAndSettingsTest.restartedSettings();
        assertEquals(sound ? 0 : 1, saved[0]);
        assertEquals(vibration ? 0 : 1, saved[1]);
        assertEquals(metric ? 0 : 1, saved[2]);
        assertEquals(metric ? "Units: mph" : "Units: km/h", label(242));
        press(SOFT_RIGHT);
        assertEquals(7, machine.state);
    }

    // Help pages page with Right/Left and stop at their ends; controls list; the info page.
    @Test
    public void helpPagesControlsAndInfo() {
        engine.setLanguage(0);
        enter(20);
        press(LEFT);
        assertTrue(label(65).startsWith("Page 1/"));
        // The page text is drawn in white, laid out with the widths of /font.dat ('A' is 7).
        assertTrue(hasText(10, 30, 220, 40));
        assertEquals(7, Platform.softFont.measure("A"));
        String last = "";
        for (int i = 0; i < 10 && !label(65).equals(last); i++) {
            last = label(65);
            press(RIGHT);
        }
        assertTrue(last.matches("Page (\\d+)/\\1"));
        press(LEFT);
        assertFalse(label(65).equals(last));
        press(FIRE);
        assertEquals(21, machine.state);
        press(FIRE);
        assertEquals(22, machine.state);
        assertEquals("2 / Up", label(34));
        assertEquals("Page", label(57));
        press(SOFT_RIGHT);
        assertEquals(20, machine.state);
        enter(23);
        press(SOFT_LEFT);
        assertEquals(7, machine.state);
    }

    // A hint shows once; an engine message (a new car) shows in state 33.
    @Test
    public void hintShowsOnceAndMessagesShow() {
        engine.setLanguage(0);
        engine.beginSave();
        engine.commitSave();
        enter(26);
        boolean shown = engine.isTipShown(3);
        press(SOFT_LEFT);
        assertEquals(shown ? 26 : 34, machine.state);
        if (!shown) {
            press(FIRE);
        }
        assertEquals(26, machine.state);
        press(SOFT_LEFT);
        assertEquals(26, machine.state);
        for (byte slot = 0; slot < 24; slot++) {
            engine.completeSlot(slot);
        }
        press(SOFT_LEFT);
        assertEquals(33, machine.state);
        assertTrue(label(98).length() > 0);
        for (int i = 0; i < 20 && machine.state == 33; i++) {
            press(FIRE);
        }
        assertEquals(26, machine.state);
    }

    // A menu screen made with a new career (as after a race) starts the event ring on event 0.
    @Test
    public void eventRingStartsOnTheFirstAvailableEvent() {
        engine.beginSave();
        engine.commitSave();
        PoseScreen ring = new PoseScreen(engine, text, machine, new InputHandler());
        assertEquals(engine.labelOf(0).toString(), ring.getLabel(165).toString());
    }

    // The prompt's return mode: its right key shows the game again and ends its repainting.
    @Test
    public void promptReturnsToTheGameAndStopsRepainting() throws Exception {
        new ExitPromptCanvas(MonkeyApp.display, engine, false).keyPressed(-7);
        Thread.sleep(200);
        assertTrue(MonkeyApp.display.getCurrent() == engine);
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement call : stack) {
                assertFalse(call.getClassName().equals(ExitPromptCanvas.class.getName()) && call.getMethodName().equals("run"));
            }
        }
    }

    // More games opens the prompt (its left key opens the URL); Exit (state 24) ends the
    // program.
    @Test
    public void theMoreGamesPromptAndExitEndTheProgram() throws Exception {
        enter(7);
        for (int i = 0; i < 7; i++) {
            press(DOWN);
        }
        assertEquals(13, machine.getKeyAction(12));
        press(FIRE);
        for (int i = 0; i < 40 && !(MonkeyApp.display.getCurrent() instanceof ExitPromptCanvas); i++) {
            Thread.sleep(50);
        }
        assertTrue(MonkeyApp.display.getCurrent() instanceof ExitPromptCanvas);
        press(DOWN);
        press(FIRE);
        assertEquals(24, machine.state);
        assertTrue(((Boolean) engineField("quitting")).booleanValue());
    }
}
