package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A 2D minimap node: the track polylines at the root, one marker child per actor. A marker
 * draws its actor as a 3 x 3 dot at the world position read by refresh().
 */
public class MeshGroup {
    private short[][] lines;
    private int[] colors;
    private MeshGroup[] children = new MeshGroup[0];
    private boolean visible = true;
    private Camera2 view;
    // The actor a marker stands for (set by Actor); null at the root.
    Actor actor;
    private int x;
    private int z;
    private int color;
    private final int[] point = new int[2];
    private final int[] next = new int[2];

    public MeshGroup() {
    }

    public void setLines(short[][] lines, int[] colors) {
        this.lines = lines;
        this.colors = colors;
    }

    public void addChild(MeshGroup child) {
        MeshGroup[] more = new MeshGroup[children.length + 1];
        System.arraycopy(children, 0, more, 0, children.length);
        more[children.length] = child;
        children = more;
    }

    // A marker re-reads its actor: world position and colour (racers red, pursuers blue).
    public void refresh() {
        if (actor != null) {
            x = actor.getWorldX();
            z = actor.getWorldZ();
            color = actor.hasFlag(4) ? 0x3060FF : actor.isRacer() ? 0xFF2020 : 0xA0A0A0;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void attach(Camera2 view) {
        this.view = view;
    }

    public void render(Graphics g, Object arg) {
        render(g, view);
    }

    private void render(Graphics g, Camera2 view) {
        if (!visible || view == null) {
            return;
        }
        if (lines != null) {
            for (int l = 0; l < lines.length; l++) {
                short[] line = lines[l];
                g.setColor(colors[l]);
                view.apply(line[0] << 16, line[1] << 16, point);
                for (int v = 2; v + 1 < line.length; v += 2) {
                    view.apply(line[v] << 16, line[v + 1] << 16, next);
                    g.drawLine(point[0] >> 16, point[1] >> 16, next[0] >> 16, next[1] >> 16);
                    point[0] = next[0];
                    point[1] = next[1];
                }
            }
        }
        if (actor != null) {
            view.apply(x, z, point);
            g.setColor(color);
            g.fillRect((point[0] >> 16) - 1, (point[1] >> 16) - 1, 3, 3);
        }
        for (int i = 0; i < children.length; i++) {
            children[i].render(g, view);
        }
    }
}
