/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Graphics3D: binds to an lcdui
 * Graphics, keeps the viewport and camera; render() only clears the viewport (no 3D renderer here).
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

    /**
     * Draws no 3D: like M3G it only clears the viewport with the world's background colour
     * (black without a background), unless that background turned colour clearing off.
     */
    public void render(World world) {
        if (target == null) {
            throw new IllegalStateException("no target");
        }
        Background background = world.getBackground();
        if (target instanceof javax.microedition.lcdui.Graphics && (background == null || background.colorClear)) {
            javax.microedition.lcdui.Graphics g = (javax.microedition.lcdui.Graphics) target;
            g.setColor(background == null ? 0 : background.getColor() & 0xFFFFFF);
            g.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        }
    }
}
