package unnamed;

import javax.microedition.m3g.Node;

/**
 * A 3D node animation played by clip; made by AnimTrackFactory.create(). The M3G data holds no
 * keyframes, so a clip is a timed run: frame (ms of clip time) advances by dt * speed / 128 up to
 * the clip's length, and the target node is animated to it.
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
    // Loops completed by the current clip.
    public int stage;
    private int length;
    private boolean loop;
    private boolean playing;

    // Clip length in ms: the short loops and reactions (ids below 14) run 500 ms, scripted
    // action clips (14 and up) 1500 ms.
    static int clipLength(int clip) {
        return clip < 14 ? 500 : 1500;
    }

    public void play(int clip, boolean a, boolean loop) {
        animationId = clip;
        this.loop = loop;
        length = clipLength(clip);
        frame = 0;
        stage = 0;
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void reset() {
        frame = 0;
        stage = 0;
    }

    public void update(int dt) {
        if (!playing) {
            return;
        }
        frame += dt * speed >> 7;
        if (frame >= length) {
            if (loop) {
                frame %= length;
                stage++;
            } else {
                frame = length;
                playing = false;
            }
        }
        if (target != null) {
            target.animate(frame);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    // The clips carry no flag keys, so no clip position asks the scene to follow.
    public int getFlags() {
        return 0;
    }
}
