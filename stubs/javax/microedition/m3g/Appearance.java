/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Appearance: holds its compositing
 * mode.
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
}
