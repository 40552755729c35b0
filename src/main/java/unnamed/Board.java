package unnamed;

/**
 * The track spline of one level: control points added per segment spawn point, then built into
 * cumulative track positions (16.16) and a length. Between two points the track runs straight.
 * Lateral offsets are measured along (-dz, dx) of the direction of travel, positive = right.
 */
public class Board {
    private int[] xs = new int[64];
    private int[] ys = new int[64];
    private int[] zs = new int[64];
    private byte[] flags = new byte[64];
    private int[] segments = new int[64];
    // Track position of each point, 0 at the first one.
    private int[] positions = new int[64];
    private int count;
    private int length;
    private boolean closed;

    public Board() {
    }

    public void clear() {
        count = 0;
        length = 0;
    }

    public void addSpawn(int x, int y, int z, int heading, byte flags, int segment) {
        if (count == xs.length) {
            xs = grow(xs);
            ys = grow(ys);
            zs = grow(zs);
            segments = grow(segments);
            positions = grow(positions);
            byte[] f = new byte[count << 1];
            System.arraycopy(this.flags, 0, f, 0, count);
            this.flags = f;
        }
        xs[count] = x;
        ys[count] = y;
        zs[count] = z;
        this.flags[count] = flags;
        segments[count] = segment;
        count++;
    }

    private int[] grow(int[] a) {
        int[] b = new int[a.length << 1];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    public void build(boolean closed, boolean reversed) {
        this.closed = closed;
        if (reversed) {
            for (int i = 0, j = count - 1; i < j; i++, j--) {
                swap(xs, i, j);
                swap(ys, i, j);
                swap(zs, i, j);
                swap(segments, i, j);
                byte f = flags[i];
                flags[i] = flags[j];
                flags[j] = f;
            }
        }
        int pos = 0;
        for (int i = 0; i < count; i++) {
            positions[i] = pos;
            if (i + 1 < count || closed) {
                pos += distance(i, (i + 1) % count);
            }
        }
        length = pos;
    }

    private static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    private int distance(int i, int j) {
        long dx = xs[j] - xs[i];
        long dy = ys[j] - ys[i];
        long dz = zs[j] - zs[i];
        return (int) Math.sqrt((double) (dx * dx + dy * dy + dz * dz));
    }

    /**
     * Projects the level point (x, z) onto the intervals that touch the given segment (onto all
     * of them when none does): out[0] = lateral, out[1] = track position. The points were already
     * put in travel order by build, so reversed needs no further work here.
     */
    public void locate(int[] out, int x, int z, int segment, boolean reversed) {
        int intervals = closed ? count : count - 1;
        long best = Long.MAX_VALUE;
        for (int pass = 0; pass < 2 && best == Long.MAX_VALUE; pass++) {
            for (int i = 0; i < intervals; i++) {
                int j = (i + 1) % count;
                if (pass == 0 && segments[i] != segment && segments[j] != segment) {
                    continue;
                }
                double dx = xs[j] - xs[i];
                double dz = zs[j] - zs[i];
                double len2 = dx * dx + dz * dz;
                double t = len2 == 0 ? 0 : ((x - xs[i]) * dx + (z - zs[i]) * dz) / len2;
                t = Math.max(0, Math.min(1, t));
                double px = x - (xs[i] + t * dx);
                double pz = z - (zs[i] + t * dz);
                long d2 = (long) (px * px + pz * pz);
                if (d2 < best) {
                    best = d2;
                    double len = Math.sqrt(len2);
                    out[0] = len == 0 ? 0 : (int) ((-px * dz + pz * dx) / len);
                    out[1] = wrap(positions[i] + (int) (t * (endOf(i) - positions[i])));
                }
            }
        }
    }

    private int endOf(int i) {
        return i + 1 < count ? positions[i + 1] : length;
    }

    public int getLength() {
        return length;
    }

    // The track's own finish: the end of the spline.
    public int getFinishPos() {
        return length;
    }

    // Circuits wrap into [0, length); point-to-point tracks clamp to [0, length].
    public int wrap(int pos) {
        if (length == 0) {
            return 0;
        }
        if (!closed) {
            return Math.max(0, Math.min(length, pos));
        }
        pos %= length;
        return pos < 0 ? pos + length : pos;
    }

    /**
     * outPoint = world x, y, z at pos; outDir (may be null) = direction of the interval there,
     * not normalized. out3 is not used.
     */
    public void sample(int pos, int[] outPoint, int[] outDir, int[] out3) {
        int i = segmentAt(pos);
        int j = (i + 1) % count;
        pos = wrap(pos);
        int span = endOf(i) - positions[i];
        int t = span <= 0 ? 0 : FixedMath.div(pos - positions[i], span);
        if (j == 0 && !closed) {
            j = i;
        }
        outPoint[0] = xs[i] + FixedMath.mul(xs[j] - xs[i], t);
        outPoint[1] = ys[i] + FixedMath.mul(ys[j] - ys[i], t);
        outPoint[2] = zs[i] + FixedMath.mul(zs[j] - zs[i], t);
        if (outDir != null) {
            if (j == i && i > 0) {
                i--;
            }
            j = (i + 1) % count;
            outDir[0] = xs[j] - xs[i];
            outDir[1] = ys[j] - ys[i];
            outDir[2] = zs[j] - zs[i];
        }
    }

    public void getPoint(int i, int[] out) {
        out[0] = xs[i];
        out[1] = ys[i];
        out[2] = zs[i];
    }

    public int getPointCount() {
        return count;
    }

    public int getPointPos(int i) {
        return positions[i];
    }

    // Index of the interval (the point it starts at) that holds pos.
    public int segmentAt(int pos) {
        pos = wrap(pos);
        int lo = 0;
        int hi = count - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >> 1;
            if (positions[mid] <= pos) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    public int toNodeIndex(int interval) {
        return interval;
    }

    public int toGroupIndex(int node) {
        return segments[node];
    }

    public int getCellIndex(int pos) {
        return toNodeIndex(segmentAt(pos));
    }

    public int getFlags(int cell) {
        return flags[cell];
    }

    // Track position of the first point of the level segment, or -1 when it has none.
    public int getSegmentStart(int segment) {
        for (int i = 0; i < count; i++) {
            if (segments[i] == segment) {
                return positions[i];
            }
        }
        return -1;
    }
}
