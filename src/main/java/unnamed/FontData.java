package unnamed;

import javax.microedition.lcdui.Graphics;

// The bitmap font read from /font.dat.
public final class FontData {
    public int version;
    public int format;
    public int count;
    public char[] chars;
    public int height;
    public short[] metrics;
    public int offset;
    public short[][] pairs;
    public boolean loaded;
    public char separator;

    public void draw(Graphics g, String text, int x, int y, int anchor) {
        throw new IllegalStateException("not yet");
    }

    public int measure(String text) {
        throw new IllegalStateException("not yet");
    }
}
