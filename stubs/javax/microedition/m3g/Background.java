/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Background: clear colour and the
 * clear flags.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color;
    boolean colorClear = true;
    private boolean depthClear = true;

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }
}
