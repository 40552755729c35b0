package unnamed;

/**
 * Makes the AnimTracks (Engine.getAnimFactory()): each starts stopped at normal speed.
 */
public class AnimTrackFactory {

    public AnimTrack create() {
        AnimTrack track = new AnimTrack();
        track.speed = 128;
        return track;
    }
}
