/*
 * Exercises the race classes directly, all in 16.16 fixed point: a Board built from four spawn
 * points as a square track, AnimTrack timing, the Camera2 transform chain, and Actors driving on
 * that Board. GameScene is allocated without its constructor, and only the fields an Actor reads
 * here (trackSpline, player) are set by reflection. Each test builds its own objects, so the tests
 * share no state.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;

public class RaceClassesTest {
    /**
     * 1.0 in 16.16, so 10 * ONE is 10.0.
     */
    private static final int ONE = 65536;

    // A square circuit of side 10.0: points (0,0) (10,0) (10,10) (0,10), length 40.0.
    private static Board square(boolean closed, boolean reversed) {
        Board b = new Board();
        b.clear();
        int[][] p = {{0, 0}, {10, 0}, {10, 10}, {0, 10}};
        for (int i = 0; i < 4; i++) {
            // Only point 2, (10,10), gets flag value 2; the last argument is the point's index.
            b.addSpawn(p[i][0] * ONE, 0, p[i][1] * ONE, 0, (byte) (i == 2 ? 2 : 0), i);
        }
        // A closed build adds the side from (0,10) back to (0,0), giving length 40.0; an open
        // build stops at (0,10), giving 30.0.
        b.build(closed, reversed);
        return b;
    }

    @Test
    public void boardWrapsCircuitsAndClampsOpenTracks() {
        Board c = square(true, false);
        assertEquals(40 * ONE, c.getLength());
        // Closed tracks wrap modulo the length: 41.0 becomes 1.0 and -1.0 becomes 39.0; open
        // tracks clamp to 0..30.0 instead.
        assertEquals(ONE, c.wrap(41 * ONE));
        assertEquals(39 * ONE, c.wrap(-ONE));
        Board o = square(false, false);
        assertEquals(30 * ONE, o.getLength());
        assertEquals(30 * ONE, o.wrap(35 * ONE));
        assertEquals(0, o.wrap(-ONE));
    }

    @Test
    public void boardSamplesLocatesAndIndexes() {
        Board b = square(true, false);
        int[] pt = new int[3];
        int[] dir = new int[3];
        // 15.0 is 5.0 into the second side, (10,0) to (10,10), so the point is (10,5) and the
        // direction is +z.
        b.sample(15 * ONE, pt, dir, null);
        assertEquals(10 * ONE, pt[0]);
        assertEquals(5 * ONE, pt[2]);
        assertTrue(dir[0] == 0 && dir[2] > 0);
        // the closing interval runs from (0,10) back to (0,0)
        b.sample(35 * ONE, pt, null, null);
        assertEquals(0, pt[0]);
        assertEquals(5 * ONE, pt[2]);
        // 25.0 lies on the third side, segment 2, which starts at 20.0 and carries point 2's flag
        // value 2.
        assertEquals(2, b.segmentAt(25 * ONE));
        assertEquals(2, b.getFlags(b.getCellIndex(25 * ONE)));
        assertEquals(20 * ONE, b.getSegmentStart(2));
        // (4, -1) lies 4.0 along the first side, 1.0 to its left (negative lateral)
        int[] out = new int[4];
        b.locate(out, 4 * ONE, -ONE, 0, false);
        // A tolerance of 2 units allows for rounding in the projection; out[1] is the distance
        // along the track and out[0] the lateral offset.
        assertEquals(4 * ONE, out[1], 2);
        assertEquals(-ONE, out[0], 2);
        // reversed: the first point is now (0,10), so its group index is the last segment
        Board r = square(true, true);
        assertEquals(3, r.toGroupIndex(0));
        int[] first = new int[3];
        r.getPoint(0, first);
        assertEquals(10 * ONE, first[2]);
    }

    @Test
    public void animTrackTimingAndLoops() {
        AnimTrack t = new AnimTrackFactory().create();
        t.play(13, true, false);
        t.update(250);
        assertTrue(t.isPlaying());
        assertEquals(250, t.frame);
        t.update(300);
        assertFalse(t.isPlaying());
        // speed 64 runs at half rate; a loop wraps and counts a stage
        t.speed = 64;
        t.play(9, true, true);
        t.update(1200);
        assertTrue(t.isPlaying());
        assertEquals(100, t.frame);
        assertEquals(1, t.stage);
        t.stop();
        assertFalse(t.isPlaying());
    }

    @Test
    public void camera2PutsThePlayerAtTheCentre() {
        Camera2 c = new Camera2();
        // f is 1.5 and 102944 is a quarter turn in 16.16. The steps are: move the origin to the
        // screen centre (120,160), rotate, offset by the player's scaled position, then scale by
        // -f, so the player maps exactly to the centre.
        int f = 98304;
        int px = 20 * ONE;
        int pz = 8 * ONE;
        c.reset();
        c.offset(120 * ONE, 160 * ONE);
        c.setAngle(102944);
        c.offset(FixedMath.mul(px, f), FixedMath.mul(pz, f));
        c.scale(-f, -f);
        int[] out = new int[2];
        c.apply(px, pz, out);
        assertEquals(120 * ONE, out[0], 64);
        assertEquals(160 * ONE, out[1], 64);
        // a point 2.0 further along x is 3 pixels off centre, turned by the quarter turn
        c.apply(px + 2 * ONE, pz, out);
        assertEquals(120 * ONE, out[0], 64);
        assertEquals(157 * ONE, out[1], 64);
    }

    private static GameScene scene(Board board) throws Exception {
        // allocateInstance skips GameScene's constructor, so no race content is loaded and every
        // field stays null or zero until set() fills it.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object u = f.get(null);
        GameScene s = (GameScene) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, GameScene.class);
        set(s, "trackSpline", board);
        return s;
    }

    private static void set(GameScene s, String name, Object v) throws Exception {
        Field f = GameScene.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(s, v);
    }

    private static Actor racer(GameScene s, int pos, int lat) {
        Actor a = new Actor(s);
        a.trySpawn(3);
        a.setVariant(0);
        a.setMaxSpeed(10 * ONE);
        a.setAcceleration(5 * ONE);
        a.setPosition(pos, lat);
        a.start();
        return a;
    }

    @Test
    public void racersDriveWrapAndCountLaps() throws Exception {
        GameScene s = scene(square(true, false));
        Actor a = racer(s, 38 * ONE, 0);
        set(s, "player", a);
        assertTrue(a.isActive() && a.isRacer() && a.isOpponent() && a.hasFlag(1));
        assertEquals(0, a.getLapIndex());
        // 40 steps of 64 ms are 2560 ms. Starting at 38.0, the racer crosses 40.0 and wraps, so
        // the lap time is 40 * 64. Speed is capped at 10.0, which makes the speed ratio 1.0.
        for (int i = 0; i < 40; i++) {
            a.advance(64);
        }
        // 2.56 s at up to 10.0 per 1.024 s passes the line at 40.0
        assertEquals(1, a.getLapIndex());
        assertTrue(a.getPrevPosition() < 40 * ONE && a.getPosition() < 20 * ONE);
        assertEquals(40 * 64, a.getLapTime());
        assertEquals(10 * ONE, a.getSpeed());
        assertEquals(ONE, a.getSpeedRatio());
        // locked at the finish: a rival drives on, out of the race
        a.resetMotion();
        assertTrue(a.isLocked() && a.isFinished());
        int at = a.getPosition();
        a.advance(64);
        assertTrue(a.getPosition() > at);
    }

    @Test
    public void distancesWrapAndWorldPoseFollowsTheLateral() throws Exception {
        GameScene s = scene(square(true, false));
        Actor p = racer(s, 39 * ONE, 0);
        Actor o = racer(s, ONE, ONE);
        set(s, "player", p);
        // The player is at 39.0 and o at 1.0, so the distance is taken across the wrap as +2.0,
        // not -38.0; the lateral difference is 1.0 - 0.
        assertEquals(2 * ONE, p.distanceTo(o));
        assertEquals(-2 * ONE, o.distanceTo(p));
        assertEquals(2 * ONE, o.getOffset());
        assertEquals(ONE, p.lateralOffsetTo(o));
        // on the first side (direction +x): (x, z) += lateral * (-dz, dx)
        assertEquals(ONE, o.getWorldX(), 16);
        assertEquals(ONE, o.getWorldZ(), 16);
        assertTrue(o.getDirX() > 0);
        assertFalse(Actor.areHeadOn(p, o));
        // Reversing o's direction makes it face the player, so the pair now counts as head on.
        o.setDirection(1);
        assertTrue(Actor.areHeadOn(p, o));
    }

    @Test
    public void flagsStatesAndContacts() throws Exception {
        GameScene s = scene(square(true, false));
        Actor a = new Actor(s);
        assertFalse(a.isActive());
        // Type 5 spawns a collidable, settled actor with flag 16, without start() being called.
        a.trySpawn(5);
        assertTrue(a.hasFlag(16) && a.isCollidable() && a.isSettled());
        assertTrue(a.lacksFlag(0x20000000));
        a.addFlags(0x20000000 | 0x800);
        assertTrue(a.hasFlag(0x20000000) && a.hasFlag(0x800));
        a.clearFlags(0x800);
        assertTrue(a.lacksFlag(0x800));
        Actor b = racer(s, 0, 0);
        set(s, "player", b);
        // Hit animation 6 sets state 1 and marks the racer crashed; 20 steps of 64 ms are enough
        // for the state to return to 0.
        b.startHitAnimation(6, 1);
        assertTrue(b.isCrashed() && b.hasState(1));
        for (int i = 0; i < 20; i++) {
            b.advance(64);
        }
        assertEquals(0, b.getState());
        b.startHitAnimation(2, 0);
        assertTrue(b.isSpinning());
        // One contact sets the bounce to 1.0 and lowers energy from its maximum of 8 to 7.
        b.registerContact(a);
        assertEquals(ONE, b.getBounce());
        assertEquals(7, b.getEnergy());
        assertEquals(8, b.getMaxEnergy());
        Actor spark = new Actor(s);
        spark.trySpawn(16);
        assertTrue(spark.hasFlag(0x400000) && !spark.isCollidable());
    }
}
