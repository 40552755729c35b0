package unnamed;

import com.ea.nfs10.MonkeyApp;

// Opens a URL through the running MIDlet's platformRequest, off the caller's thread.
public final class UrlOpener implements Runnable {
    private final String url;

    public UrlOpener(String url) {
        this.url = url;
    }

    public void run() {
        try {
            MonkeyApp.instance.platformRequest(url);
        } catch (Exception e) {
            System.out.println(url + ": " + e);
        }
    }
}
