package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The text catalog read from /hdr (plain UTF-8): the first line holds the language names, one per
 * tab-separated column; every other line is "id TAB text in language 0 TAB text in language 1 ...".
 * A missing column falls back to language 0. '|' inside a text is a line break.
 * Bitmap font layers (createLayer) draw text when Platform.emulated is false.
 */
public final class MessageCatalog {

    private static String[] lines = new String[0];
    private static String[] names = new String[0];
    // Decoded text tables, one per language; filled by select.
    private static String[][] texts = new String[0][];
    private static int currentLanguage;

    public static void load(byte[] data) {
        try {
            lines = split(new String(data, "UTF-8"), '\n');
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        names = split(lines[0], '\t');
        texts = new String[names.length][];
        currentLanguage = 0;
    }

    // The language index for a saved language, or -1 when the catalog has no such language.
    public static int indexOf(int language) {
        return language >= 0 && language < names.length ? language : -1;
    }

    /**
     * A layer is the png plus its .rff: a UTF-8 text whose first line is the glyph height and
     * whose second line lists the glyphs, which sit in equal cells side by side in the png.
     */
    public static Object createLayer(Image png, byte[] rff) {
        String[] rows;
        try {
            rows = split(new String(rff, "UTF-8"), '\n');
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return new Object[] {png, rows[1], Integer.valueOf(rows[0].trim())};
    }

    public static void setLanguage(int language) {
        currentLanguage = language;
    }

    // Decodes the texts of language id from the loaded catalog, once.
    public static void select(int id) {
        if (id >= texts.length || texts[id] != null) {
            return;
        }
        String[] table = new String[1];
        for (int i = 1; i < lines.length; i++) {
            String[] cols = split(lines[i], '\t');
            if (cols.length < 2 || cols[0].length() == 0) {
                continue;
            }
            int textId = Integer.parseInt(cols[0].trim());
            if (textId >= table.length) {
                String[] grown = new String[textId + 64];
                System.arraycopy(table, 0, grown, 0, table.length);
                table = grown;
            }
            table[textId] = cols[cols.length > id + 1 && cols[id + 1].length() > 0 ? id + 1 : 1];
        }
        texts[id] = table;
    }

    // Glyph height of the current layer.
    public static int fontHeight() {
        return ((Integer) ((Object[]) Platform.layer)[2]).intValue();
    }

    public static void drawText(TextBuffer text, int x, int y, int anchor) {
        Object[] layer = (Object[]) Platform.layer;
        Image png = (Image) layer[0];
        String glyphs = (String) layer[1];
        int cell = png.getWidth() / glyphs.length();
        x -= (anchor & Graphics.HCENTER) != 0 ? textWidth(text) / 2 : (anchor & Graphics.RIGHT) != 0 ? textWidth(text) : 0;
        y -= (anchor & Graphics.BOTTOM) != 0 ? fontHeight() : 0;
        for (int i = 0; i < text.length(); i++) {
            int glyph = glyphs.indexOf(text.charAt(i));
            if (glyph >= 0) {
                Platform.graphics.drawRegion(png, glyph * cell, 0, cell, png.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += cell;
        }
    }

    // The current language, the format formatWith takes.
    public static Object defaultFormat() {
        return Integer.valueOf(currentLanguage);
    }

    // Copies text id of the format's language into target; an unknown id gives an empty text.
    public static TextBuffer formatWith(Object format, int id, TextBuffer target) {
        int language = ((Integer) format).intValue();
        select(language);
        String[] table = texts[language];
        target.setLength(0);
        if (id < table.length && table[id] != null) {
            target.append(table[id]);
        }
        return target;
    }

    public static TextBuffer formatText(int id, TextBuffer target) {
        return formatWith(defaultFormat(), id, target);
    }

    public static int textWidth(TextBuffer text) {
        Object[] layer = (Object[]) Platform.layer;
        return ((Image) layer[0]).getWidth() / ((String) layer[1]).length() * text.length();
    }

    // Fills offsets exactly as RichTextView.wrapText's emulated branch does.
    public static void layoutLines(TextBuffer text, short[] offsets, int width, short separator) {
        String content = text.toString();
        int count = 0;
        int index = 0;
        int end = 0;
        while (++end < content.length()) {
            if (content.charAt(end - 1) == separator) {
                offsets[++count] = (short) index;
                index = end;
            } else if (textWidth(new TextBuffer(content.substring(index, end))) > width) {
                offsets[++count] = (short) index;
                index = --end;
            }
        }
        if (content.length() == 0) {
            offsets[0] = 0;
            return;
        }
        offsets[++count] = (short) index;
        offsets[0] = (short) count;
        offsets[count + 1] = (short) content.length();
        offsets[count + 2] = separator;
    }

    // The name of language index (labels 117-121 of the language menu).
    public static TextBuffer languageName(int index, int arg, Object value) {
        return new TextBuffer(index >= 0 && index < names.length ? names[index] : "");
    }

    private static String[] split(String text, char separator) {
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                parts.addElement(text.substring(start, i).replace('\r', ' ').trim());
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
