package unnamed;

/**
 * Maps the ids stored in the level files to global ids (textures, nodes, segments, point types).
 * The map is the identity, sized to cover the node ids of group 5 (up to 0x5FF).
 */
public final class ResourceIds {
    public static short[] map = new short[0x600];

    static {
        for (int i = 0; i < map.length; i++) {
            map[i] = (short) i;
        }
    }
}
