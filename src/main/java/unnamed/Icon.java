package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A 2D sprite animation drawn through Draw: play(anim, ticks) runs once through the frames of
 * sprite anim, each shown ticks * 64 ms (ticks = 16 gives about one second a frame).
 */
public class Icon {
    // Current frame index.
    public int frame;
    private int sprite;
    private int frameTime;
    private int frames;
    private int elapsed;
    private boolean playing;

    public Icon() {
    }

    public void play(int anim, int ticks) {
        sprite = anim;
        frameTime = ticks << 6;
        frames = Draw.getFrameCount(anim);
        frame = 0;
        elapsed = 0;
        playing = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void update(int dt) {
        if (!playing) {
            return;
        }
        elapsed += dt;
        frame = elapsed / frameTime;
        if (frame >= frames) {
            frame = frames - 1;
            playing = false;
        }
    }

    public void draw(Graphics g, int x, int y) {
        Draw.drawIcon(g, sprite, frame, x, y);
    }
}
