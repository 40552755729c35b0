package unnamed;

/**
 * The track spline of one level: control points added per segment spawn point, then built into
 * cumulative track positions (16.16) and a length. Members are declared under their canonical
 * names (shared/gaps/race-classes.md section 3). Bodies are filled in by later issues.
 */
public class Board {

    public Board() {
    }

    public void clear() {
        throw new IllegalStateException("not yet");
    }

    public void addSpawn(int x, int y, int z, int heading, byte flags, int segment) {
        throw new IllegalStateException("not yet");
    }

    public void build(boolean closed, boolean reversed) {
        throw new IllegalStateException("not yet");
    }

    public void locate(int[] out, int x, int z, int segment, boolean reversed) {
        throw new IllegalStateException("not yet");
    }

    public int getLength() {
        throw new IllegalStateException("not yet");
    }

    public int getFinishPos() {
        throw new IllegalStateException("not yet");
    }

    public int wrap(int pos) {
        throw new IllegalStateException("not yet");
    }

    public void sample(int pos, int[] outPoint, int[] outDir, int[] out3) {
        throw new IllegalStateException("not yet");
    }

    public void getPoint(int i, int[] out) {
        throw new IllegalStateException("not yet");
    }

    public int getPointCount() {
        throw new IllegalStateException("not yet");
    }

    public int getPointPos(int i) {
        throw new IllegalStateException("not yet");
    }

    public int segmentAt(int pos) {
        throw new IllegalStateException("not yet");
    }

    public int toNodeIndex(int interval) {
        throw new IllegalStateException("not yet");
    }

    public int toGroupIndex(int node) {
        throw new IllegalStateException("not yet");
    }

    public int getCellIndex(int pos) {
        throw new IllegalStateException("not yet");
    }

    public int getFlags(int cell) {
        throw new IllegalStateException("not yet");
    }

    public int getSegmentStart(int segment) {
        throw new IllegalStateException("not yet");
    }
}
