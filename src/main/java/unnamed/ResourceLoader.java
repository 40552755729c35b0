package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;

public final class ResourceLoader {

    public static Image loadImage(int id) {
        throw new IllegalStateException("not yet");
    }

    public byte[] loadBytes(int id) {
        throw new IllegalStateException("not yet");
    }

    public Image2D loadImage2D(int id) {
        throw new IllegalStateException("not yet");
    }

    public Node loadNode(int id) {
        throw new IllegalStateException("not yet");
    }

    public Node loadWorldNode(int id) {
        throw new IllegalStateException("not yet");
    }

    public InputStream openStream(int id) {
        throw new IllegalStateException("not yet");
    }

    public void applyOverlay(int resId, int group) {
        throw new IllegalStateException("not yet");
    }

    public void resetGroup(int group) {
        throw new IllegalStateException("not yet");
    }
}
