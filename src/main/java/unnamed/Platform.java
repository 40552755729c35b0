package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Platform {
    // When true no font layers are built and text is drawn with softFont.
    public static boolean emulated;
    public static FontData softFont;
    // The Graphics being painted.
    public static Graphics graphics;

    public static void setFont(Object font) {
        throw new IllegalStateException("not yet");
    }

    public static int currentFontHeight() {
        throw new IllegalStateException("not yet");
    }

    public static void drawRows(TextBuffer text, short[] offsets, int firstSlot, int count, int x, int y, int anchor) {
        throw new IllegalStateException("not yet");
    }
}
