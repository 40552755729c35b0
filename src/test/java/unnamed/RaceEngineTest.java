/*
 * Checks the race engine's fixed-point helpers, where 65536 is 1.0 and 10 << 16 is 10.0. It covers
 * segment transforms, camera projection onto a 240 by 320 screen, moving nodes between groups,
 * table lookups keyed by strings, and the binary level streams. The level test walks each stream
 * field by field, so a stray or missing byte fails its end-of-stream check.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

import org.junit.Test;

public class RaceEngineTest {

    @Test
    public void segmentTransformMovesSpawnPointsLikeLoadLevel() {
        Transform t = new Transform();
        // The expected -10 is the local 20-unit z offset turned onto -x and then shifted by the
        // 10-unit translation. The delta of 2 allows for fixed-point rounding.
        Engine.translate(t, 10 << 16, 0, 0);
        Engine.rotate(t, -(90 << 16), 0, 65536, 0);
        int[] p = {0, 0, 20 << 16, 65536};
        Engine.transformPoint(t, p);
        // local +z along a segment rotated by 90 degrees runs along world -x
        assertEquals(-10 << 16, p[0], 2);
        assertEquals(0, p[2], 2);
    }

    @Test
    public void projectionPutsTheLookedAtPointInTheMiddle() {
        Camera camera = new Camera();
        SceneUtil.setPerspective(camera, 70 << 16, 65536, 6553, 75 << 16);
        Transform cam = new Transform();
        Transform view = new Transform();
        Engine.alignCamera(camera, cam, view);
        int[] out = new int[2];
        // A point 5 units in front of the camera lands at the screen centre, half of 240 and of
        // 320. A point behind the camera is reported as Integer.MAX_VALUE in out[0].
        Engine.project(out, new int[] {0, 0, -(5 << 16)}, 240, 320, view);
        assertEquals(120, out[0]);
        assertEquals(160, out[1]);
        Engine.project(out, new int[] {0, 0, 5 << 16}, 240, 320, view);
        assertEquals(Integer.MAX_VALUE, out[0]);
    }

    @Test
    public void prepareChildDetachesSoAddChildCanReuseTheNode() {
        Group a = new Group();
        Group b = new Group();
        Group child = new Group();
        a.addChild(child);
        // A Group refuses a child that already has a parent, so prepareChild must take the node
        // out of a first.
        b.addChild(Engine.prepareChild(child));
        assertEquals(0, a.getChildCount());
        assertSame(b, child.getParent());
        // Flags set on b reach its child as scope 6.
        Engine.setNodeFlags(b, 6);
        assertEquals(6, child.getScope());
    }

    @Test
    public void tablesFallBackToTheDefaultRow() {
        assertEquals(1, Engine.tableValue(80, "27", "night")[0]);
        assertEquals(0, Engine.tableValue(80, "26", "night")[0]);
        assertEquals(2, Engine.tableValue(80, "C2", "flags")[0]);
        assertEquals(16, Engine.tableValue(57, "T21", "flags")[0]);
        assertEquals(0, Engine.tableValue(57, "T3", "flags")[0]);
        assertTrue(Engine.tableValue(57, "K2", "stats")[0] > Engine.tableValue(57, "K1", "stats")[0]);
    }

    /** Every level the events use reads in loadLevel's layout, with the point types the race needs. */
    @Test
    public void everyLevelStreamHasTheRacePointTypes() throws Exception {
        int[] levels = {26, 27, 28, 29, 30, 34, 35, 36, 37, 38, 43, 44, 45, 46, 47, 48};
        for (int id : levels) {
            DataInputStream in = new DataInputStream(
                    getClass().getResourceAsStream(GameResources.resourcePaths[id]));
            // Texture ids are stored as shorts and mapped through ResourceIds.map, and every
            // mapped id must be 74 or above.
            int textures = in.readByte();
            for (int i = 0; i < textures; i++) {
                assertTrue(ResourceIds.map[in.readShort()] >= 74);
            }
            int segments = in.readByte();
            assertTrue(segments > 1);
            for (int i = 0; i < segments; i++) {
                in.readInt();
                in.readInt();
                in.readShort();
                in.readByte();
                // The mapped segment id must have 8 spawns values and 4 bounds values in table 65.
                int segment = ResourceIds.map[in.readShort()];
                assertEquals(8, Engine.tableValue(65, "" + segment, "spawns").length);
                assertEquals(4, Engine.tableValue(65, "" + segment, "bounds").length);
                for (int m = in.readByte(); m > 0; m--) {
                    in.readShort();
                }
            }
            int seen = 0;
            for (int n = in.readShort(); n > 0; n--) {
                in.readInt();
                in.readInt();
                in.readShort();
                int type = ResourceIds.map[in.readShort()];
                // Each point type sets one bit, so seen & needed equals needed only if all nine
                // required types occur.
                seen |= 1 << type;
            }
            int needed = 1 << 4 | 1 << 5 | 1 << 11 | 1 << 12 | 1 << 13 | 1 << 14 | 1 << 18 | 1 << 19 | 1 << 21;
            assertEquals(needed, seen & needed);
            assertEquals(-1, in.read());
        }
    }
}
