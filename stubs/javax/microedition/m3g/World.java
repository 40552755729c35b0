/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.World: the scene root with its
 * active camera and background.
 */
package javax.microedition.m3g;

public class World extends Group {
    private Camera activeCamera;
    private Background background;

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }
}
