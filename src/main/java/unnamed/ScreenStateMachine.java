package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Table-driven screen and menu machine: one table row per state id. It paints the current
 * state's layout and calls the screen back for fields, commands, layers, keys and actions.
 */
public final class ScreenStateMachine {
    // Current state id.
    public int state;
    public int[][] table;
    public int lastPhase;
    // Set by the screen when it used the key.
    public boolean consumed;
    // The screen called back; the engine sets it whenever the screen changes.
    BaseScreen screen;

    public void update(int dt) {
        throw new IllegalStateException("not yet");
    }

    public void go(int id) {
        throw new IllegalStateException("not yet");
    }

    public void push(int id) {
        throw new IllegalStateException("not yet");
    }

    public void replace(int id) {
        throw new IllegalStateException("not yet");
    }

    public void finish() {
        throw new IllegalStateException("not yet");
    }

    public void jump(int a, int b) {
        throw new IllegalStateException("not yet");
    }

    public void hide(int id) {
        throw new IllegalStateException("not yet");
    }

    public void animate(int id) {
        throw new IllegalStateException("not yet");
    }

    public int indexOf(int stateId) {
        throw new IllegalStateException("not yet");
    }

    public boolean isBusy() {
        throw new IllegalStateException("not yet");
    }

    public boolean isQueued() {
        throw new IllegalStateException("not yet");
    }

    public void enqueue(int id, int[] values) {
        throw new IllegalStateException("not yet");
    }

    public void paintLayer(Graphics graphics, int x1, int y1, int x2, int y2) {
        throw new IllegalStateException("not yet");
    }

    public boolean hasVisited(int stateId) {
        throw new IllegalStateException("not yet");
    }

    public boolean canScroll() {
        throw new IllegalStateException("not yet");
    }

    public int getKeyAction(int key) {
        throw new IllegalStateException("not yet");
    }
}
