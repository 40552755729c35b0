package unnamed;

import javax.microedition.m3g.Node;

/**
 * A 3D node animation played by clip; made by AnimTrackFactory.create(). Members are declared
 * under their canonical names (shared/gaps/race-classes.md section 7). Bodies are filled in by
 * later issues.
 */
public class AnimTrack {
    // The node this track animates; tracks without one are read through frame.
    public Node target;
    // Current time/frame, passed to Node.animate(int).
    public int frame;
    // The clip last started.
    public int animationId;
    // Playback rate: 128 = normal.
    public int speed;
    public int stage;

    public void play(int clip, boolean a, boolean loop) {
        throw new IllegalStateException("not yet");
    }

    public void stop() {
        throw new IllegalStateException("not yet");
    }

    public void reset() {
        throw new IllegalStateException("not yet");
    }

    public void update(int dt) {
        throw new IllegalStateException("not yet");
    }

    public boolean isPlaying() {
        throw new IllegalStateException("not yet");
    }

    public boolean isDone() {
        throw new IllegalStateException("not yet");
    }

    public int getFlags() {
        throw new IllegalStateException("not yet");
    }
}
