package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuadTest {

    // The corner order the race builds its collision quads in: (minX,maxZ), (maxX,maxZ),
    // (maxX,minZ), (minX,minZ).
    private static Quad box(int minX, int minZ, int maxX, int maxZ) {
        Quad q = new Quad();
        q.setVertex(0, new int[] {minX, 0, maxZ});
        q.setVertex(1, new int[] {maxX, 0, maxZ});
        q.setVertex(2, new int[] {maxX, 0, minZ});
        q.setVertex(3, new int[] {minX, 0, minZ});
        return q;
    }

    @Test
    public void overlappingQuadsIntersectAndSeparateOnesDoNot() {
        Quad unit = box(0, 0, 65536, 65536);
        assertTrue(Quad.intersects(unit, box(32768, 32768, 98304, 98304)));
        assertFalse(Quad.intersects(unit, box(5 * 65536, 0, 6 * 65536, 65536)));
        assertFalse(Quad.intersects(unit, box(0, 2 * 65536, 65536, 3 * 65536)));
        // Separated only along the second quad's own edges, not the first's axes.
        assertFalse(Quad.intersects(box(0, 0, 65536, 65536), box(-5 * 65536, -5 * 65536, -4 * 65536, -4 * 65536)));
    }

    @Test
    public void fixedMathFollowsTheWorkedExamplesOfTheCode() {
        assertEquals(6400, FixedMath.mul(409600, 1024));
        assertEquals(307, FixedMath.mul(19660, 1024));
        // 100.0 * 1.0 s overflows an int product: the long intermediate keeps it exact.
        assertEquals(6553600 * 2, FixedMath.mul(6553600, 131072));
        assertEquals(655, FixedMath.div(65536, 6553600));
        assertEquals(0x8000, FixedMath.div(50 << 16, 0x640000));
        assertEquals(32768, FixedMath.fraction(0, 400, 200));
        // Past the end the weight is clamped to 1.0.
        assertEquals(65536, FixedMath.fraction(0, 400, 500));
        assertEquals(-1, FixedMath.sign(-2));
        assertTrue(Math.abs(FixedMath.wrapAngle(3 * 205887)) <= 205887);
    }
}
