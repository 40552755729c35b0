package unnamed;

import javax.microedition.lcdui.Image;

public final class MessageCatalog {

    public static void load(byte[] data) {
        throw new IllegalStateException("not yet");
    }

    public static int indexOf(int state) {
        throw new IllegalStateException("not yet");
    }

    public static Object createLayer(Image png, byte[] rff) {
        throw new IllegalStateException("not yet");
    }

    public static void setMode(int mode) {
        throw new IllegalStateException("not yet");
    }

    public static void select(int id) {
        throw new IllegalStateException("not yet");
    }

    public static int fontHeight() {
        throw new IllegalStateException("not yet");
    }

    public static void drawText(TextBuffer text, int x, int y, int anchor) {
        throw new IllegalStateException("not yet");
    }

    public static Object defaultFormat() {
        throw new IllegalStateException("not yet");
    }

    public static TextBuffer formatWith(Object format, int id, TextBuffer target) {
        throw new IllegalStateException("not yet");
    }

    public static TextBuffer formatNumber(int id, TextBuffer target) {
        throw new IllegalStateException("not yet");
    }

    public static int textWidth(TextBuffer text) {
        throw new IllegalStateException("not yet");
    }

    public static void layoutLines(TextBuffer text, short[] offsets, int width, short separator) {
        throw new IllegalStateException("not yet");
    }

    public static TextBuffer format(int index, int arg, Object value) {
        throw new IllegalStateException("not yet");
    }
}
