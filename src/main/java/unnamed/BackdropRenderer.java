/*
 * Fills a Graphics surface with an image drawn as a screen-filling sprite in a small M3G world
 * seen through a parallel camera. The constructor builds the world once. setBackgroundColor
 * rewrites the image's top-left pixel, setBlendMode changes how the sprite mixes with what the
 * surface already holds, and setViewportSize sets the area render draws into. Each render call
 * binds the surface, draws the world and releases the surface.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

public final class BackdropRenderer {


    /**
     * Reused for every color write, in R, G, B, A order to match the RGBA format; 0x80FF0000
     * becomes FF, 00, 00, 80.
     */
    private final byte[] colorBytes = new byte[4];
    private Image2D backImage;
    private int viewWidth = 1;
    private int viewHeight = 1;
    public World world;
    private int clearColor;
    private int clearOffset;
    private CompositingMode compositing;

    public BackdropRenderer()
    {
        this(new Image2D(Image2D.RGBA, 1, 1));
    }

    public BackdropRenderer(Image2D image)
    {
        this(image, 1f);
    }

    /**
     * The image is projected onto the viewport with a sprite on which a parallel camera has been added.
     * @param backImage specifies the background image
     */
    private BackdropRenderer(Image2D backImage, float positionX)
    {
        Appearance app = new Appearance();

        // Kept in a field so setBlendMode can change it later; with depth test and depth write
        // off, depth never decides whether the sprite shows.
        this.compositing = new CompositingMode();
        this.compositing.setDepthTestEnable(false);
        this.compositing.setDepthWriteEnable(false);
        app.setCompositingMode(this.compositing);

        this.backImage = backImage;

        Sprite3D sprite = new Sprite3D(true, this.backImage, app);

        // With the scale flag set, the sprite's size is its scale: 100 by 100 units is larger than
        // the 90-unit tall, aspect-1 view of the parallel camera, so the sprite covers the whole
        // viewport.
        sprite.setScale(100f, 100f, 1);
        sprite.setAlphaFactor(1f);

        this.world=new World();
        Camera cam= new Camera();
        this.world.addChild(cam);
        this.world.setActiveCamera(cam);

        Background back = new Background();
        // Neither color nor depth is cleared, so the sprite is blended over the pixels already on
        // the surface.
        back.setColorClearEnable(false);
        back.setDepthClearEnable(false);
        this.world.setBackground(back);
        this.world.addChild(sprite);

        cam.setParallel(90,//fovy
                1,//aspectRatio,
                -1,//near clip plane
                1);//far clip plane
    }

    /**
     * Writes the specified color into the single pixel of the sprite image.
     * @param color the 32-bit ARGB color
     */
    public final void setBackgroundColor(int color)
    {
            this.colorBytes[0]=(byte) (color >>16);
            this.colorBytes[1]=(byte) (color >>8);
            this.colorBytes[2]=(byte) color;
            this.colorBytes[3]=(byte) (color >>24);
            // Only pixel 0,0 is written; the image must be mutable and in RGBA format, as the
            // default 1x1 image is.
            this.backImage.set(0, 0, 1, 1, this.colorBytes);
        }

    public final void setBlendMode(int blending)
    {
        this.compositing.setBlending(blending);
    }

    public final void setViewportSize(int width, int height)
    {
        this.clearColor = 0;
        this.clearOffset = 0;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public final void render(Graphics surface)
        {
        Graphics3D graphics =Graphics3D.getInstance();
        graphics.bindTarget(surface);
        graphics.setViewport(0, 0, this.viewWidth, this.viewHeight);
        graphics.render(this.world);
        graphics.releaseTarget();
    }
}
