package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Sprite and palette helpers.
// Sprites come from the frame table /image.bin (resource 51), a UTF-8 text table with one line per
// sprite: "sprite sheet x y w h frames ms"; frame f of the sprite is the w x h cell at
// (x + f * w, y) of the sheet (a resource id: 50 /hud.png, 54 /layout_hud.png), and each frame
// lasts ms. The palette /color.bin (resource 31) holds one RRGGBB hex colour per line.
public final class Draw {
    private static int[][] sprites;
    private static int[] palette;

    public static void drawIcon(Graphics g, int sprite, int frame, int x, int y) {
        int[] s = sprite(sprite);
        Image sheet = (Image) Engine.current().getLoader().load(s[0], 0);
        g.drawRegion(sheet, s[1] + frame * s[3], s[2], s[3], s[4], Sprite.TRANS_NONE, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    public static int getFrameCount(int sprite) {
        return sprite(sprite)[5];
    }

    public static void setColor(Graphics g, int paletteIndex) {
        if (palette == null) {
            String[] lines = lines(31);
            int[] colors = new int[lines.length];
            for (int i = 0; i < lines.length; i++) {
                colors[i] = Integer.parseInt(lines[i].trim(), 16);
            }
            palette = colors;
        }
        g.setColor(palette[paletteIndex]);
    }

    // Loads resource id into the loader's preload group; a load that fails still reports done.
    public static boolean preload(ResourceLoader loader, int id) {
        try {
            loader.load(id, 0);
        } catch (RuntimeException e) {
            System.out.println("preload " + id + ": " + e.getMessage());
        }
        return true;
    }

    /** The table row of a sprite: sheet, x, y, w, h, frames, ms. */
    static int[] sprite(int sprite) {
        if (sprites == null) {
            String[] lines = lines(51);
            int[][] table = new int[100][];
            for (int i = 0; i < lines.length; i++) {
                String[] cols = lines[i].trim().split(" +");
                int[] row = new int[cols.length - 1];
                for (int c = 1; c < cols.length; c++) {
                    row[c - 1] = Integer.parseInt(cols[c]);
                }
                table[Integer.parseInt(cols[0])] = row;
            }
            sprites = table;
        }
        return sprites[sprite];
    }

    // The non-empty lines of a text resource that do not start with '#'.
    private static String[] lines(int id) {
        java.util.Vector out = new java.util.Vector();
        String[] all = new String((byte[]) Engine.current().getLoader().load(id, 0)).split("\n");
        for (int i = 0; i < all.length; i++) {
            if (all[i].trim().length() > 0 && !all[i].startsWith("#")) {
                out.addElement(all[i]);
            }
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }
}
