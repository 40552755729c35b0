package unnamed;

/**
 * The minimap's 2D view matrix (16.16): screen = M * point. Each call composes on the right, so
 * the last call acts on the point first.
 */
public class Camera2 {
    // | a b tx |
    // | c d ty |
    int a = 65536;
    int b;
    int c;
    int d = 65536;
    int tx;
    int ty;

    public Camera2() {
    }

    public void reset() {
        a = d = 65536;
        b = c = tx = ty = 0;
    }

    public void offset(int dx, int dy) {
        tx += FixedMath.mul(a, dx) + FixedMath.mul(b, dy);
        ty += FixedMath.mul(c, dx) + FixedMath.mul(d, dy);
    }

    public void setAngle(int angle) {
        int cos = FixedMath.cos(angle);
        int sin = FixedMath.sin(angle);
        int na = FixedMath.mul(a, cos) + FixedMath.mul(b, sin);
        int nb = FixedMath.mul(b, cos) - FixedMath.mul(a, sin);
        int nc = FixedMath.mul(c, cos) + FixedMath.mul(d, sin);
        int nd = FixedMath.mul(d, cos) - FixedMath.mul(c, sin);
        a = na;
        b = nb;
        c = nc;
        d = nd;
    }

    public void scale(int sx, int sy) {
        a = FixedMath.mul(a, sx);
        c = FixedMath.mul(c, sx);
        b = FixedMath.mul(b, sy);
        d = FixedMath.mul(d, sy);
    }

    // Transforms the point (x, y) (16.16) into out[0], out[1] (16.16).
    void apply(int x, int y, int[] out) {
        out[0] = FixedMath.mul(a, x) + FixedMath.mul(b, y) + tx;
        out[1] = FixedMath.mul(c, x) + FixedMath.mul(d, y) + ty;
    }
}
