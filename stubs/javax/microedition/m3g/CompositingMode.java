/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.CompositingMode: depth and blending
 * settings, kept but not applied (the stand-in renders nothing).
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    private boolean depthTest = true;
    private boolean depthWrite = true;
    private int blending;

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public void setBlending(int mode) {
        blending = mode;
    }
}
