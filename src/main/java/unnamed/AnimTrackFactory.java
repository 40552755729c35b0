package unnamed;

/**
 * Makes the AnimTracks (Engine.getAnimFactory()). Bodies are filled in by later issues.
 */
public class AnimTrackFactory {

    public AnimTrack create() {
        throw new IllegalStateException("not yet");
    }
}
