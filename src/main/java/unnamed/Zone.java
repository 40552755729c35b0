package unnamed;

/**
 * World bounds of one level segment in 16.16 units, on the x/z plane. Bounds are inclusive.
 */
public final class Zone {
    public int minX;
    public int minZ;
    public int maxX;
    public int maxZ;

    public Zone() {
    }
}
