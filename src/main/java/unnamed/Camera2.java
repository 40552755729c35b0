package unnamed;

/**
 * The minimap's 2D view matrix (16.16). Members are declared under their canonical names
 * (shared/gaps/race-classes.md section 6). Bodies are filled in by later issues.
 */
public class Camera2 {

    public Camera2() {
    }

    public void reset() {
        throw new IllegalStateException("not yet");
    }

    public void offset(int dx, int dy) {
        throw new IllegalStateException("not yet");
    }

    public void setAngle(int a) {
        throw new IllegalStateException("not yet");
    }

    public void scale(int sx, int sy) {
        throw new IllegalStateException("not yet");
    }
}
