package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InputHandler {

    public void reset() {
        throw new IllegalStateException("not yet");
    }

    public void setEnabled(boolean enabled) {
        throw new IllegalStateException("not yet");
    }

    public void draw(Graphics g, int animId, int x1, int y1, int x2, int y2, int frame) {
        throw new IllegalStateException("not yet");
    }

    public void drawStretched(Graphics g, int animId, int x1, int y1, int x2, int y2, int frame) {
        throw new IllegalStateException("not yet");
    }

    public int getDuration(int animId, int time) {
        throw new IllegalStateException("not yet");
    }

    public void update(int dt) {
        throw new IllegalStateException("not yet");
    }
}
