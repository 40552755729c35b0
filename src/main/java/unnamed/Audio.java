package unnamed;

// The sound manager.
public final class Audio {

    public void stopAll() {
        throw new IllegalStateException("not yet");
    }
}
