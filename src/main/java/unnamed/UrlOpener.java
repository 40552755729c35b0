package unnamed;

public final class UrlOpener implements Runnable {

    public UrlOpener(String url) {
        throw new IllegalStateException("not yet");
    }

    public void run() {
        throw new IllegalStateException("not yet");
    }
}
