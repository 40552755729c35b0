/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Graphics3D: binds to an lcdui
 * Graphics, keeps the viewport and camera; render() draws nothing (no 3D renderer here).
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (this.target != null) {
            throw new IllegalStateException("already bound");
        }
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) {
            cameraTransform.setIdentity();
        } else {
            cameraTransform.set(transform);
        }
    }

    public Camera getCamera(Transform transform) {
        if (transform != null) {
            transform.set(cameraTransform);
        }
        return camera;
    }

    /** Draws nothing: the stand-in only checks that a target is bound. */
    public void render(World world) {
        if (target == null) {
            throw new IllegalStateException("no target");
        }
    }
}
