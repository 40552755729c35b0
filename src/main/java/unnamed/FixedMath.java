package unnamed;

/**
 * 16.16 fixed-point helpers: 65536 is 1.0. Angles are 16.16 radians unless a method says
 * otherwise (pi = 205887, 2 pi = 411775). Products and quotients go through long, so
 * mul(6553600, 64000) does not overflow.
 */
public final class FixedMath {
    private static final int ONE = 65536;
    private static final int PI = 205887;
    private static final int TWO_PI = 411775;
    // 180 / pi in 16.16.
    private static final int DEGREES_PER_RADIAN = 3754936;

    private FixedMath() {
    }

    // (a * b) >> 16, rounded toward minus infinity. mul(409600, 1024) = 6400.
    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    // (a << 16) / b; b = 0 throws ArithmeticException. div(65536, 6553600) = 655.
    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    // Where x lies between a and b, as a weight clamped to 0..65536. fraction(0, 400, 200) = 32768.
    public static int fraction(int a, int b, int x) {
        long f = ((long) (x - a) << 16) / (b - a);
        if (f < 0) {
            return 0;
        }
        if (f > ONE) {
            return ONE;
        }
        return (int) f;
    }

    // The same angle in -pi..pi.
    public static int wrapAngle(int a) {
        int r = a % TWO_PI;
        if (r > PI) {
            r -= TWO_PI;
        } else if (r < -PI) {
            r += TWO_PI;
        }
        return r;
    }

    // Any angle is accepted.
    public static int sin(int a) {
        return (int) Math.round(Math.sin(a / (double) ONE) * ONE);
    }

    public static int cos(int a) {
        return (int) Math.round(Math.cos(a / (double) ONE) * ONE);
    }

    // Heading of the vector (x, z) in -pi..pi: cos follows x and sin follows z.
    public static int atan2(int x, int z) {
        return (int) Math.round(Math.atan2(z, x) * ONE);
    }

    // 16.16 radians to 16.16 degrees.
    public static int toDegrees(int a) {
        return mul(a, DEGREES_PER_RADIAN);
    }

    public static int angleDelta(int from, int to) {
        return to - from;
    }

    // -1, 0 or 1.
    public static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    /**
     * Scales v[0], v[1] and v[2] in place by 1 / sqrt(v[0]^2 + v[2]^2), so the vector has unit
     * length in the x/z plane. A vector with x = z = 0 is left as it is.
     */
    public static void normalize(int[] v) {
        long square = (long) v[0] * v[0] + (long) v[2] * v[2];
        if (square == 0L) {
            return;
        }
        int length = (int) Math.sqrt((double) square);
        v[0] = div(v[0], length);
        v[1] = div(v[1], length);
        v[2] = div(v[2], length);
    }

    // Rotates (x, z) by angle a into out[0], out[1].
    public static void rotate(int x, int z, int[] out, int a) {
        int cos = cos(a);
        int sin = sin(a);
        out[0] = mul(x, cos) - mul(z, sin);
        out[1] = mul(x, sin) + mul(z, cos);
    }

    // out = (-e[1], e[0]): the edge (dx, dz) turned by 90 degrees.
    public static void edgeNormal(int[] e, int[] out) {
        out[0] = -e[1];
        out[1] = e[0];
    }

    /**
     * Which side of the line through p = (x, z) with normal n = (nx, nz) the vertices lie on,
     * reading only v[0] and v[2] of each: 1 when all are in front, -1 when all are behind,
     * otherwise 0.
     */
    public static int classifyAgainstAxis(int[][] verts, int[] n, int[] p) {
        int front = 0;
        int behind = 0;
        for (int i = 0; i < verts.length; i++) {
            int[] v = verts[i];
            long d = ((long) v[0] - p[0]) * n[0] + ((long) v[2] - p[1]) * n[1];
            if (d > 0L) {
                front++;
            } else if (d < 0L) {
                behind++;
            }
        }
        if (front == verts.length) {
            return 1;
        }
        if (behind == verts.length) {
            return -1;
        }
        return 0;
    }
}
