package unnamed;

/**
 * Scratch int arrays handed out as a stack: each take(n) is paired with a release(), which gives
 * back the array taken last.
 */
public final class IntPool {
    private static IntPool pool;

    private int[][] arrays = new int[4][];
    private int depth;

    public static IntPool instance() {
        if (pool == null) {
            pool = new IntPool();
        }
        return pool;
    }

    // An array of at least n ints.
    public int[] take(int n) {
        if (depth == arrays.length) {
            int[][] grown = new int[depth * 2][];
            System.arraycopy(arrays, 0, grown, 0, depth);
            arrays = grown;
        }
        int[] array = arrays[depth];
        if (array == null || array.length < n) {
            array = new int[n];
            arrays[depth] = array;
        }
        depth++;
        return array;
    }

    public void release() {
        depth--;
    }
}
