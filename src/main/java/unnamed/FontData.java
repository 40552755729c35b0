package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The soft font read from /font.dat: the glyph set (chars), the line height and the per-glyph
 * metrics. The glyph shapes are the device font's; their placement comes from font.dat. Format 0:
 * metrics[3i] = advance, metrics[3i + 1] = x offset, metrics[3i + 2] = y offset. Format 1:
 * metrics[i] = advance, offset = y offset of every glyph, pairs[i] = {previous glyph index,
 * kerning + 128, ...}. A character outside the set is not drawn and takes no room.
 */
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
        int width = measure(text);
        x -= (anchor & Graphics.HCENTER) != 0 ? width / 2 : (anchor & Graphics.RIGHT) != 0 ? width : 0;
        y -= (anchor & Graphics.BOTTOM) != 0 ? height : (anchor & Graphics.VCENTER) != 0 ? height / 2 : 0;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int previous = -1;
        for (int i = 0; i < text.length(); i++) {
            int glyph = glyphOf(text.charAt(i));
            if (glyph < 0) {
                continue;
            }
            x += kerning(previous, glyph);
            if (format == 0) {
                g.drawChar(chars[glyph], x + metrics[glyph * 3 + 1], y + metrics[glyph * 3 + 2], Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawChar(chars[glyph], x, y + offset, Graphics.TOP | Graphics.LEFT);
            }
            x += advance(glyph);
            previous = glyph;
        }
    }

    public int measure(String text) {
        int width = 0;
        int previous = -1;
        for (int i = 0; i < text.length(); i++) {
            int glyph = glyphOf(text.charAt(i));
            if (glyph >= 0) {
                width += kerning(previous, glyph) + advance(glyph);
                previous = glyph;
            }
        }
        return width;
    }

    private int glyphOf(char c) {
        for (int i = 0; i < count; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    private int advance(int glyph) {
        return format == 0 ? metrics[glyph * 3] : metrics[glyph];
    }

    private int kerning(int previous, int glyph) {
        if (format != 1 || previous < 0) {
            return 0;
        }
        short[] list = pairs[glyph];
        for (int k = 0; k < list.length; k += 2) {
            if (list[k] == previous) {
                return list[k + 1] - 128;
            }
        }
        return 0;
    }
}
