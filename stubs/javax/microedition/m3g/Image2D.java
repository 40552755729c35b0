/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Image2D: a pixel buffer of the
 * given format and size.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;
    private final byte[] pixels;

    public Image2D(int format, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new byte[width * height * (format == RGBA ? 4 : 3)];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Copies a block of pixels (in this image's format) into the image. */
    public void set(int x, int y, int w, int h, byte[] image) {
        if (x < 0 || y < 0 || x + w > width || y + h > height) {
            throw new IllegalArgumentException();
        }
        int bpp = format == RGBA ? 4 : 3;
        for (int row = 0; row < h; row++) {
            System.arraycopy(image, row * w * bpp, pixels, ((y + row) * width + x) * bpp, w * bpp);
        }
    }
}
