package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The overlay animation the screens share: the loading animation and the full-screen flashes. An
 * animation is a sprite of the frame table (Draw) whose frames last its ms each; update advances
 * the clock, reset restarts it, and nothing is drawn while it is disabled.
 */
public final class InputHandler {
    private int clock;
    private boolean enabled = true;

    public void reset() {
        clock = 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Draws the running animation's current frame (advanced by frame), centred in the region.
    public void draw(Graphics g, int animId, int x1, int y1, int x2, int y2, int frame) {
        if (enabled) {
            int[] s = Draw.sprite(animId);
            Draw.drawIcon(g, animId, (clock / s[6] + frame) % s[5], (x1 + x2 - s[3]) / 2, (y1 + y2 - s[4]) / 2);
        }
    }

    // Covers the region with the frame shown at time ms of the animation (the last frame after it).
    public void drawStretched(Graphics g, int animId, int x1, int y1, int x2, int y2, int time) {
        if (enabled) {
            int[] s = Draw.sprite(animId);
            int frame = Math.min(time / s[6], s[5] - 1);
            for (int y = y1; y < y2; y += s[4]) {
                for (int x = x1; x < x2; x += s[3]) {
                    Draw.drawIcon(g, animId, frame, x, y);
                }
            }
        }
    }

    // The length in ms of the animation (the caller stops its time there).
    public int getDuration(int animId, int time) {
        int[] s = Draw.sprite(animId);
        return s[5] * s[6];
    }

    public void update(int dt) {
        clock += dt;
    }
}
