/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Transformable: translation, scale
 * and a general matrix component, combined as M3G does (T * S * M; no orientation is set here).
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private float tx, ty, tz;
    private float sx = 1f, sy = 1f, sz = 1f;
    private Transform matrix = new Transform();

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public void translate(float x, float y, float z) {
        tx += x;
        ty += y;
        tz += z;
    }

    public void getTranslation(float[] xyz) {
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    public void setScale(float x, float y, float z) {
        sx = x;
        sy = y;
        sz = z;
    }

    /** Sets the general matrix component; null resets it to identity. */
    public void setTransform(Transform transform) {
        if (transform == null) {
            matrix.setIdentity();
        } else {
            matrix.set(transform);
        }
    }

    public void getTransform(Transform transform) {
        transform.set(matrix);
    }

    /** The whole local transform T * S * M. */
    public void getCompositeTransform(Transform transform) {
        transform.setIdentity();
        transform.postTranslate(tx, ty, tz);
        transform.postScale(sx, sy, sz);
        transform.postMultiply(matrix);
    }

    void duplicated(Object3D original) {
        matrix = new Transform(matrix);
    }
}
