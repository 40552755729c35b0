package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * Scene-graph helpers that take 16.16 fixed-point arguments (65536 = 1.0) and hand floats to M3G.
 */
public final class SceneUtil {
    private static final float ONE = 65536.0f;
    private static final Transform scratchTransform = new Transform();
    private static final float[] scratchVector = new float[4];
    private static final float[] scratchMatrix = new float[16];

    private SceneUtil() {
    }

    public static void fill(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    public static void fill(boolean[] a, boolean v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    /**
     * Rewrites v = (x, y, z, w) from the coordinates of from into those of to. With w = 1.0 the
     * translation applies. v stays as it is when the nodes share no scene graph.
     */
    public static void transformPoint(Node from, Node to, int[] v) {
        Transform t = scratchTransform;
        if (!from.getTransformTo(to, t)) {
            return;
        }
        float[] f = scratchVector;
        for (int i = 0; i < 4; i++) {
            f[i] = v[i] / ONE;
        }
        t.transform(f);
        for (int i = 0; i < 4; i++) {
            v[i] = Math.round(f[i] * ONE);
        }
    }

    /**
     * Sets t to the transform of a camera at the eye (ex, ey, ez) looking at the target
     * (tx, ty, tz) with +Y up. An M3G camera looks down its -Z axis.
     */
    public static void lookAt(Transform t, int ex, int ey, int ez, int tx, int ty, int tz) {
        float eyeX = ex / ONE;
        float eyeY = ey / ONE;
        float eyeZ = ez / ONE;
        // The camera's Z axis points from the target to the eye.
        float zx = eyeX - tx / ONE;
        float zy = eyeY - ty / ONE;
        float zz = eyeZ - tz / ONE;
        float length = (float) Math.sqrt(zx * zx + zy * zy + zz * zz);
        if (length == 0.0f) {
            zx = 0.0f;
            zy = 0.0f;
            zz = 1.0f;
        } else {
            zx /= length;
            zy /= length;
            zz /= length;
        }
        // X = up x Z with up = (0, 1, 0).
        float xx = zz;
        float xz = -zx;
        length = (float) Math.sqrt(xx * xx + xz * xz);
        if (length == 0.0f) {
            xx = 1.0f;
            xz = 0.0f;
        } else {
            xx /= length;
            xz /= length;
        }
        // Y = Z x X.
        float yx = zy * xz;
        float yy = zz * xx - zx * xz;
        float yz = -zy * xx;
        float[] m = scratchMatrix;
        m[0] = xx;   m[1] = yx;   m[2] = zx;   m[3] = eyeX;
        m[4] = 0.0f; m[5] = yy;   m[6] = zy;   m[7] = eyeY;
        m[8] = xz;   m[9] = yz;   m[10] = zz;  m[11] = eyeZ;
        m[12] = 0.0f; m[13] = 0.0f; m[14] = 0.0f; m[15] = 1.0f;
        t.set(m);
    }

    // Sets the absolute translation of n.
    public static void setTranslation(Node n, int x, int y, int z) {
        n.setTranslation(x / ONE, y / ONE, z / ONE);
    }

    // fovy is in 16.16 degrees; aspect, near and far are 16.16 values.
    public static void setPerspective(Camera c, int fovy, int aspect, int near, int far) {
        c.setPerspective(fovy / ONE, aspect / ONE, near / ONE, far / ONE);
    }
}
