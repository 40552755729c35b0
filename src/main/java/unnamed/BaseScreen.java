package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens the engine drives through a ScreenStateMachine (PoseScreen for the menus,
 * GameScene for the race). It is not a Canvas: the engine calls these callbacks while it paints
 * and ticks. The constructor stores the four collaborators before it returns, because subclass
 * field initializers read super.engine.
 */
public abstract class BaseScreen {

    protected Engine engine;
    protected Scene richText;
    protected ScreenStateMachine stateMachine;
    protected InputHandler input;
    // Staged loading progress, 0 to 100.
    protected int loadProgress;

    public BaseScreen(Engine engine, Scene text, ScreenStateMachine stateMachine, InputHandler input) {
        this.engine = engine;
        this.richText = text;
        this.stateMachine = stateMachine;
        this.input = input;
    }

    // Advances the screen by the elapsed ticks.
    public void updateTick(int ticks) {
        stateMachine.update(ticks);
    }

    // Paints the whole screen.
    public void paintSelf(Graphics graphics) {
    }

    // Called when the state machine enters the given state.
    public void enterState(int stateId) {
    }

    public void handleSoftKey(int key) {
    }

    public void onKey(int key) {
    }

    public int getNavigationCode(int stateId) {
        return -2;
    }

    // -5 while the state machine is busy; -3 for any other state.
    public int getOptionCode(int stateId) {
        return stateMachine.isBusy() ? -5 : -3;
    }

    public boolean isHintVisible() {
        return false;
    }

    public void resetHint() {
    }

    // Text of a layout field.
    public TextBuffer getLabel(int fieldId) {
        return richText.beginBuffer();
    }

    // -1 turns the command off, 0 leaves it on.
    public int getCommandState(int id) {
        return 0;
    }

    // x1, y1, x2, y2 are the left, top, right and bottom edges of the layer.
    public void paintLayer(Graphics graphics, int layer, int x1, int y1, int x2, int y2) {
    }

    public void paintOverlay(Graphics graphics, int element, int x, int y) {
    }

    public void handleAction(int action, short arg) {
    }

    public void handleKeys(int ticks, int[] keys) {
    }

    // Tears the screen down.
    public void releaseScreen() {
    }

    public void commitPendingSlot() {
    }

    public void flushCommand() {
    }

    public void exitScreen() {
    }

    public void resetLoadProgress() {
    }

    /**
     * For `throw rethrow(t)` in a catch of Throwable: a RuntimeException is returned and an Error
     * is thrown unchanged; any other throwable is wrapped in a RuntimeException.
     */
    protected static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }
}
