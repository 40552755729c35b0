package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Platform {
    // When true no font layers are built and text is drawn with softFont. The font images of
    // KeyCodes are blank placeholders, so the soft font read from /font.dat draws the text.
    public static boolean emulated = true;
    public static FontData softFont;
    // The Graphics being painted.
    public static Graphics graphics;
    // The font layer MessageCatalog draws with (from MessageCatalog.createLayer).
    static Object layer;

    // A FontData becomes the soft font; anything else (a layer, or null) the current layer.
    public static void setFont(Object font) {
        if (font instanceof FontData) {
            softFont = (FontData) font;
        } else {
            layer = font;
        }
    }

    public static int currentFontHeight() {
        return emulated ? softFont.height : MessageCatalog.fontHeight();
    }

    // Draws count lines; slot s starts a line that ends at offsets[s + 1], without its '|'.
    public static void drawRows(TextBuffer text, short[] offsets, int firstSlot, int count, int x, int y, int anchor) {
        String content = text.toString();
        int height = currentFontHeight();
        for (int s = firstSlot; s < firstSlot + count; s++) {
            int end = offsets[s + 1];
            if (end > offsets[s] && content.charAt(end - 1) == '|') {
                end--;
            }
            String line = content.substring(offsets[s], end);
            if (emulated) {
                softFont.draw(graphics, line, x, y, anchor);
            } else {
                MessageCatalog.drawText(new TextBuffer(line), x, y, anchor);
            }
            y += height;
        }
    }
}
