/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Transform: a real 4 x 4 matrix
 * (row-major, acting on column vectors), because the game computes with it.
 */
package javax.microedition.m3g;

/**
 * Holds a row-major 4 x 4 matrix, and every post operation does this = this * other, so the
 * operation posted last acts first on a vector. Unlike M3G, transform(float[]) silently skips a
 * tail of fewer than four floats instead of throwing IllegalArgumentException. set(float[]) given
 * fewer than 16 floats fails inside arraycopy with ArrayIndexOutOfBoundsException, where M3G
 * throws IllegalArgumentException.
 */
public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public Transform(Transform other) {
        set(other);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1f : 0f;
        }
    }

    public void set(Transform other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** this = this * other. */
    public void postMultiply(Transform other) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float s = 0f;
                for (int k = 0; k < 4; k++) {
                    s += m[row * 4 + k] * other.m[k * 4 + col];
                }
                r[row * 4 + col] = s;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        Transform t = new Transform();
        t.m[3] = tx;
        t.m[7] = ty;
        t.m[11] = tz;
        postMultiply(t);
    }

    public void postScale(float sx, float sy, float sz) {
        Transform t = new Transform();
        t.m[0] = sx;
        t.m[5] = sy;
        t.m[10] = sz;
        postMultiply(t);
    }

    /** Rotation by angle degrees about the axis (ax, ay, az), counter-clockwise. */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0f) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0f) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        float x = ax / len, y = ay / len, z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1f - c;
        Transform r = new Transform();
        r.m[0] = t * x * x + c;
        r.m[1] = t * x * y - s * z;
        r.m[2] = t * x * z + s * y;
        r.m[4] = t * x * y + s * z;
        r.m[5] = t * y * y + c;
        r.m[6] = t * y * z - s * x;
        r.m[8] = t * x * z - s * y;
        r.m[9] = t * y * z + s * x;
        r.m[10] = t * z * z + c;
        postMultiply(r);
    }

    /** Transforms the 4-component column vectors held in vectors, in place. */
    public void transform(float[] vectors) {
        for (int v = 0; v + 3 < vectors.length; v += 4) {
            float x = vectors[v], y = vectors[v + 1], z = vectors[v + 2], w = vectors[v + 3];
            for (int row = 0; row < 4; row++) {
                vectors[v + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z
                        + m[row * 4 + 3] * w;
            }
        }
    }

    /** Inverts the matrix (Gauss-Jordan); a singular matrix throws ArithmeticException. */
    public void invert() {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        Transform inv = new Transform();
        float[] b = inv.m;
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (a[pivot * 4 + col] == 0f) {
                throw new ArithmeticException("singular transform");
            }
            swapRows(a, col, pivot);
            swapRows(b, col, pivot);
            float p = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= p;
                b[col * 4 + k] /= p;
            }
            for (int row = 0; row < 4; row++) {
                float f = a[row * 4 + col];
                if (row != col && f != 0f) {
                    for (int k = 0; k < 4; k++) {
                        a[row * 4 + k] -= f * a[col * 4 + k];
                        b[row * 4 + k] -= f * b[col * 4 + k];
                    }
                }
            }
        }
        set(inv);
    }

    private static void swapRows(float[] a, int r1, int r2) {
        for (int k = 0; k < 4; k++) {
            float t = a[r1 * 4 + k];
            a[r1 * 4 + k] = a[r2 * 4 + k];
            a[r2 * 4 + k] = t;
        }
    }
}
