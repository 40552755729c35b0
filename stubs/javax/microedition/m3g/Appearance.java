/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Appearance: holds its compositing
 * mode and its textures.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private CompositingMode compositingMode;

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    private final Texture2D[] textures = new Texture2D[2];

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }
}
