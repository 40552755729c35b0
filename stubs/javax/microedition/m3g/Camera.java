/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Camera: keeps its projection
 * parameters (nothing is projected: the stand-in renders nothing).
 */
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private int projection = GENERIC;
    private final float[] params = new float[4];

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        set(PARALLEL, fovy, aspectRatio, near, far);
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        set(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    /** Returns the projection type and fills params with fovy, aspect, near and far. */
    public int getProjection(float[] params) {
        System.arraycopy(this.params, 0, params, 0, 4);
        return projection;
    }

    private void set(int type, float fovy, float aspectRatio, float near, float far) {
        projection = type;
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
    }
}
