/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Sprite3D: holds its image and
 * appearance; nothing is drawn.
 */
package javax.microedition.m3g;

public class Sprite3D extends Node {
    private final boolean scaled;
    private Image2D image;
    private Appearance appearance;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }
}
