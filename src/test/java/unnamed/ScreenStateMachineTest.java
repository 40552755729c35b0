/*
 * Drives ScreenStateMachine without an engine, through a Recorder screen that logs each callback
 * into a string. Tests can then assert the exact order of entries, actions, soft keys and commits.
 * The machine acts only in update: go, push, replace, jump and hide queue a change that the next
 * update applies, and a key mask passed to handleKeys is handled by the update after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ScreenStateMachineTest {
    /**
     * These bit numbers are the ones Engine.keyBit produces for fire, up, down, left and the left
     * soft key.
     */
    static final int FIRE = 1 << 12, UP = 1 << 13, DOWN = 1 << 14, LEFT = 1 << 15, LEFT_SOFT = 1 << 17;

    // Records what the machine calls back.
    static class Recorder extends BaseScreen {
        StringBuilder log = new StringBuilder();
        /**
         * -99 matches no command id, so every command stays enabled until a test picks one.
         */
        int offCommand = -99;

        Recorder(ScreenStateMachine machine) {
            super(null, new RichTextView(), machine, null);
        }

        public void enterState(int state) {
            log.append("enter ").append(state).append(';');
        }

        public void handleAction(int action, short arg) {
            log.append("action ").append(action).append(' ').append(arg).append(';');
        }

        public void handleSoftKey(int key) {
            log.append("soft ").append(key).append(';');
        }

        public void commitPendingSlot() {
            log.append("commit;");
        }

        public int getCommandState(int id) {
            // Returning -1 marks the command as disabled, and its key then fires nothing.
            return id == offCommand ? -1 : 0;
        }
    }

    ScreenStateMachine machine;
    Recorder screen;

    @Before
    public void setUp() {
        machine = new ScreenStateMachine();
        screen = new Recorder(machine);
        machine.screen = screen;
    }

    // Enters the state and lets its entry slide end.
    void enter(int state) {
        machine.go(state);
        // The first update enters the queued state; the long second one lets the entry slide run
        // to its end.
        machine.update(16);
        machine.update(1000);
    }

    void press(int mask) {
        // The same mask goes into both array entries, and update(1000) then handles it and
        // finishes any slide it starts.
        machine.handleKeys(0, new int[] {mask, mask});
        machine.update(1000);
    }

    @Test
    public void everyStateTheCodeNamesHasATableRow() {
        int[] named = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 15, 16, 17, 18, 19, 20, 23, 24, 26, 27, 28, 29, 30, 33, 34, 35};
        for (int s : named) {
            assertTrue("menu state " + s, machine.indexOf(s) != -1);
        }
        for (int s = 36; s <= 56; s++) {
            assertTrue("race state " + s, machine.indexOf(s) != -1);
        }
    }

    @Test
    public void goIsQueuedUntilUpdateThenEntersTheState() {
        machine.go(7);
        assertTrue(machine.isQueued());
        // -1 is the state before anything was entered.
        assertEquals(-1, machine.state);
        machine.update(16);
        assertEquals(7, machine.state);
        assertFalse(machine.isQueued());
        assertEquals("enter 7;", screen.log.toString());
    }

    @Test
    public void mainMenuNavigationFiresTheItemActions() {
        enter(7);
        press(DOWN);
        press(FIRE);
        // DOWN moves from the first item to the second, whose action is 6 with arg 26.
        assertTrue(screen.log.toString().endsWith("action 6 26;"));
        press(UP);
        press(UP);
        press(FIRE);
        // Up from the first item wraps to the last one, Exit (go 24).
        assertTrue(screen.log.toString().endsWith("action 6 24;"));
    }

    @Test
    public void pushReplaceFinishKeepTheStateBelow() {
        enter(26);
        machine.push(33);
        machine.update(16);
        assertEquals(33, machine.state);
        machine.replace(34);
        machine.update(16);
        assertEquals(34, machine.state);
        assertTrue(machine.hasVisited(26));
        // Phase 3 lets the next two updates finish 34 and fall back to 26. The log below shows
        // that 26 is not entered a second time.
        machine.phase = 3;
        machine.update(16);
        machine.update(16);
        assertEquals(26, machine.state);
        assertFalse(machine.hasVisited(34));
        assertEquals("enter 26;enter 33;enter 34;", screen.log.toString());
    }

    @Test
    public void historyIsCutWhenGoingBackAndClearedByJump() {
        enter(7);
        enter(11);
        assertTrue(machine.hasVisited(11));
        enter(7);
        assertFalse(machine.hasVisited(11));
        assertTrue(machine.hasVisited(7));
        // jump empties the history and goes to state 6.
        machine.jump(0, 6);
        machine.update(16);
        assertFalse(machine.hasVisited(7));
        assertTrue(machine.hasVisited(6));
    }

    @Test
    public void disabledCommandsDoNotFire() {
        enter(10);
        // In state 10, LEFT is bound to command 23, which fires action 21 with arg 0 only while it
        // is enabled.
        screen.offCommand = 23;
        press(LEFT);
        assertFalse(screen.log.toString().contains("action 21"));
        screen.offCommand = -99;
        press(LEFT);
        assertTrue(screen.log.toString().endsWith("action 21 0;"));
    }

    @Test
    public void softKeysReachTheScreenAndTheirBinding() {
        enter(10);
        press(LEFT_SOFT);
        // The screen receives the soft key first, then the machine fires the key's bound action.
        assertTrue(screen.log.toString().endsWith("soft 17;action 24 0;"));
    }

    @Test
    public void slideOutAnimationCommitsThePendingSlotWhenItEnds() {
        enter(10);
        // While the slide-out runs, keys are ignored and scrolling is off. Its end calls
        // commitPendingSlot and clears the busy flag.
        machine.animate(9);
        assertTrue(machine.isBusy());
        assertFalse(machine.canScroll());
        press(LEFT);
        assertFalse(screen.log.toString().contains("action 21"));
        assertTrue(screen.log.toString().endsWith("commit;"));
        assertFalse(machine.isBusy());
    }

    @Test
    public void autoAdvanceAndHide() {
        machine.go(40);
        machine.update(16);
        machine.update(16);
        // State 40 moves on to 37 by itself within two updates. hide(41) takes effect in one
        // update and leaves the machine idle.
        assertEquals(37, machine.state);
        machine.hide(41);
        machine.update(16);
        assertEquals(41, machine.state);
        assertFalse(machine.isBusy());
    }
}
