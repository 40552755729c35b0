package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A 2D sprite animation drawn through Draw. Members are declared under their canonical names
 * (shared/gaps/race-classes.md section 8). Bodies are filled in by later issues.
 */
public class Icon {
    // Current frame index.
    public int frame;

    public Icon() {
    }

    public void play(int anim, int p) {
        throw new IllegalStateException("not yet");
    }

    public boolean isPlaying() {
        throw new IllegalStateException("not yet");
    }

    public void update(int dt) {
        throw new IllegalStateException("not yet");
    }

    public void draw(Graphics g, int x, int y) {
        throw new IllegalStateException("not yet");
    }
}
