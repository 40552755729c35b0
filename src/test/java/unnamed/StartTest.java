/*
 * Covers start-up through MonkeyApp on the emulator, then engine helpers that need no running
 * game. These are key codes turned into mask bits, node loading and cache groups in
 * ResourceLoader, and searches over byte arrays. The start test polls the display with sleeps,
 * because the switch from logo to game happens while the test thread waits. It ends once the game
 * canvas is current.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ea.nfs10.MonkeyApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void boot() {
        Emulator.boot();
    }

    // The logo shows first; the sound answer (right soft key = off) runs the sequence to its
    // end, and then the game canvas is built and shown.
    @Test(timeout = 30000)
    public void startShowsLogoThenEngine() throws Exception {
        MonkeyApp app = new MonkeyApp();
        app.startApp();
        assertTrue(MonkeyApp.logoShowing);
        while (!(MonkeyApp.display.getCurrent() instanceof LogoCanvas)) {
            Thread.sleep(50);
        }
        // The pause gives the logo sequence time to reach the sound question before the right soft
        // key, -7, answers it.
        Thread.sleep(2500);
        ((LogoCanvas) MonkeyApp.display.getCurrent()).keyPressed(-7);
        while (MonkeyApp.game == null) {
            Thread.sleep(100);
        }
        assertFalse(MonkeyApp.logoShowing);
        assertSame(MonkeyApp.game, MonkeyApp.canvas);
        assertSame(MonkeyApp.game, Engine.current());
        while (MonkeyApp.display.getCurrent() != MonkeyApp.game) {
            Thread.sleep(50);
        }
        assertEquals(MonkeyApp.game.getWidth(), MonkeyApp.game.getScreenWidth());
    }

    @Test
    public void keyCodesMapToMaskBits() {
        // A digit code yields its digit. Other codes yield their game action's bit: FIRE 12, UP
        // 13, DOWN 14, LEFT 15, RIGHT 16. Soft keys -6 and -7 give 17 and 18, and an unmapped key
        // gives -1.
        assertEquals(0, Engine.keyBit(Canvas.KEY_NUM0, 0));
        // A digit stays a digit even where the device also gives it a game action.
        assertEquals(2, Engine.keyBit(Canvas.KEY_NUM2, Canvas.UP));
        assertEquals(9, Engine.keyBit(Canvas.KEY_NUM9, 0));
        assertEquals(12, Engine.keyBit(10, Canvas.FIRE));
        assertEquals(13, Engine.keyBit(-1, Canvas.UP));
        assertEquals(14, Engine.keyBit(-2, Canvas.DOWN));
        assertEquals(15, Engine.keyBit(-3, Canvas.LEFT));
        assertEquals(16, Engine.keyBit(-4, Canvas.RIGHT));
        assertEquals(17, Engine.keyBit(-6, 0));
        assertEquals(18, Engine.keyBit(-7, 0));
        assertEquals(-1, Engine.keyBit(Canvas.KEY_STAR, 0));
    }

    @Test
    public void loadNodeGivesAFreshUnparentedCopyEachCall() {
        ResourceLoader loader = new ResourceLoader();
        Node a = loader.loadNode(1286);
        Node b = loader.loadNode(1286);
        assertNotSame(a, b);
        assertEquals(1286, a.getUserID());
        Group parent = new Group();
        parent.addChild(a);
        // Adding b to the same parent works only because each copy starts unparented; a Group
        // refuses a child that already has a parent.
        parent.addChild(b);
        assertSame(parent, b.getParent());
        assertEquals(null, loader.loadNode(1286).getParent());
        assertNotSame(loader.loadNode(10), loader.loadNode(10));
    }

    @Test
    public void resetGroupDropsOnlyThatGroup() {
        ResourceLoader loader = new ResourceLoader();
        loader.applyOverlay(58, 2);
        loader.applyOverlay(3, 1);
        Object overlay = loader.load(3, 1);
        Object objects = loader.load(58, 2);
        // Resetting group 2 makes the next load of 58 build a new object, while the overlay cached
        // in group 1 stays the same instance.
        loader.resetGroup(2);
        assertNotSame(objects, loader.load(58, 2));
        assertSame(overlay, loader.load(3, 1));
    }

    @Test
    public void findHelpers() {
        byte[] kinds = {4, 21, 8, 21, 19};
        // In {4, 21, 8, 21, 19}, 21 first appears at 1 and next from 2 at 3. There is none from 4,
        // and the count is 2.
        assertEquals(1, Engine.findFirst(21, kinds));
        assertEquals(3, Engine.findNext(21, kinds, 2));
        assertEquals(-1, Engine.findNext(21, kinds, 4));
        assertEquals(2, Engine.countOf(21, kinds));
    }
}
