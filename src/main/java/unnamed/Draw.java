package unnamed;

import javax.microedition.lcdui.Graphics;

// Sprite and palette helpers.
public final class Draw {

    public static void drawIcon(Graphics g, int sprite, int frame, int x, int y) {
        throw new IllegalStateException("not yet");
    }

    public static int getFrameCount(int sprite) {
        throw new IllegalStateException("not yet");
    }

    public static void setColor(Graphics g, int paletteIndex) {
        throw new IllegalStateException("not yet");
    }

    public static boolean preload(ResourceLoader loader, int id) {
        throw new IllegalStateException("not yet");
    }
}
