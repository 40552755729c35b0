package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A 2D minimap node: the track polylines at the root, one marker child per actor. Members are
 * declared under their canonical names (shared/gaps/race-classes.md section 5). Bodies are filled
 * in by later issues.
 */
public class MeshGroup {

    public MeshGroup() {
    }

    public void setLines(short[][] lines, int[] colors) {
        throw new IllegalStateException("not yet");
    }

    public void addChild(MeshGroup child) {
        throw new IllegalStateException("not yet");
    }

    public void refresh() {
        throw new IllegalStateException("not yet");
    }

    public void setVisible(boolean visible) {
        throw new IllegalStateException("not yet");
    }

    public void attach(Camera2 view) {
        throw new IllegalStateException("not yet");
    }

    public void render(Graphics g, Object arg) {
        throw new IllegalStateException("not yet");
    }
}
