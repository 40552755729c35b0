package unnamed;

import com.ea.nfs10.MonkeyApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 *   LogoCanvas displays a logo animation on start
 * this also controls the background music
 *
 */
public final class LogoCanvas extends Canvas implements Runnable
{
    private int bgWidth;
    private int bgHeight;
    private int screenWidth;
    private int screenHeight;

    /**
     * These flags are static, so they outlive this instance. run clears them in order: logo, sound
     * prompt, animation, final screen. A second LogoCanvas would start where the first left off.
     */
    private static boolean soundOn = false;
    private static boolean animating = true;
    private static boolean showingLogo = true;
    private static boolean askingSound = true;
    private static boolean showingFinal = true;

    // these images used in this class
    private Image logoImage;
    private Image soundAskImage;
    private Image backgroundImage;

    // left soft key code
    private int leftKeyCode;

    // right soft key;
    private int rightKeyCode;

    // thread for the animation
    private volatile Thread thread;

    private long lastFrameTime;
    /**
     * Minimum spacing between frames in ms and the delay of most script rows; 40 ms caps the
     * animation at 25 frames per second.
     */
    private static int frameDelay = 40;

    // images drawn for type 5 entries
    private Image markerImage1;
    private Image markerImage2;

    // audio player
    private Player player;

    /**
     * bg.png is the animation backdrop; its size sets the centering offset in paint.
     */
    private Image bgImage;

    // xlogo0 ... xlogo5
    private Image[] xlogoImages;

    // frame index in script array
    private static int frameIndex = 0;

    // x offsets
    private int[] laneX = { 35, 88, 140 };
    // y offsets
    private int[] laneOffsets = { 16, 14, 5, 1, -3, -2, 2 };
    // every item means:
    // left image index; left offset; center image index; center offset; right image index; right offset; delay time(ms)
    // an image index of -1 means nothing is drawn in that lane
    private int[][] script;

    // offset codes used by type 5 entries
    private int[] codes = { 18, 15, -2, 0 };

    // parent MonkeyApp, started again when the logo sequence is over
    private MonkeyApp app;

    // touch coord
    private static int pointerX;
    private static int pointerY;

    // constructor
    public LogoCanvas(MonkeyApp app)
    {
        // not used
        int[] unusedOffsets = { 16, 12, 2, -8, -12 };

        this.app = app;

        // Each row is one frame. Columns 0, 2 and 4 pick an xlogo image (0..5, or -1) for the
        // left, center and right lane, and columns 1, 3 and 5 hold its offset. Column 6 is the
        // delay in ms. For image 5 the offset is matched against codes instead of added to y.
        script = (new int[][] {
            { 2, laneOffsets[6], 0, laneOffsets[6], 1, laneOffsets[6], 500},
            { 2, laneOffsets[2], 0, laneOffsets[2], 1, laneOffsets[2], frameDelay},
            { 2, laneOffsets[1], 0, laneOffsets[1], 1, laneOffsets[1], frameDelay},
            { 2, laneOffsets[0], 0, laneOffsets[0], 1, laneOffsets[0], frameDelay, 2},

            { -1, codes[0], -1, codes[0], -1, codes[0], frameDelay},

            { -1, codes[0], 5, codes[0], -1, codes[0], frameDelay},
            { -1, codes[0], 5, codes[1], -1, codes[0], frameDelay},
            { -1, codes[0], 5, codes[2], -1, codes[0], frameDelay},
            { -1, codes[0], 5, codes[3], -1, codes[0], frameDelay},

            { -1, codes[0], 5, codes[0], -1, codes[0], frameDelay},
            { -1, codes[0], 5, codes[1], 5, codes[0], frameDelay, 1},
            { -1, codes[0], 5, codes[2], 5, codes[1], frameDelay},

            { 5, codes[0], 5, codes[3], 5, codes[2], frameDelay},
            { 5, codes[1], 5, codes[0], 5, codes[3], frameDelay},
            { 5, codes[2], 5, codes[1], 5, codes[0], frameDelay},
            { 5, codes[3], 5, codes[2], 5, codes[1], frameDelay},
            { 5, codes[0], 5, codes[3], 5, codes[2], frameDelay},
            { 5, codes[1], 5, codes[0], 5, codes[3], frameDelay},

            { 5, codes[2], 2, laneOffsets[0], 5, codes[0], frameDelay},
            { 5, codes[3], 2, laneOffsets[1], 5, codes[1], frameDelay},
            { 5, codes[0], 2, laneOffsets[2], 5, codes[2], frameDelay},
            { 5, codes[1], 2, laneOffsets[3], 5, codes[3], frameDelay},
            { 5, codes[2], 2, laneOffsets[4], 5, codes[0], frameDelay},
            { 5, codes[3], 2, laneOffsets[5], 5, codes[1], frameDelay},

            { 3, laneOffsets[0], 2, laneOffsets[6],  5, codes[2], frameDelay},
            { 3, laneOffsets[1], 2, laneOffsets[6],  5, codes[3], frameDelay},
            { 3, laneOffsets[2], 2, laneOffsets[6],  5, codes[0], frameDelay},
            { 3, laneOffsets[3], 2, laneOffsets[6],  5, codes[1], frameDelay},
            { 3, laneOffsets[4], 2, laneOffsets[6],  5, codes[2], frameDelay},

            { 3, laneOffsets[5], 2, laneOffsets[6],  5, codes[3], frameDelay},
            { 4, laneOffsets[0], 2, laneOffsets[6],  3, laneOffsets[6], frameDelay},
            { 4, laneOffsets[1], 2, laneOffsets[6],  3, laneOffsets[6], frameDelay},
            { 4, laneOffsets[2], 2, laneOffsets[6],  3, laneOffsets[6], frameDelay},
            { 4, laneOffsets[6], 2, laneOffsets[6],  3, laneOffsets[6], 1000},      //last
        });

        // show this canvas fullscreen
        setFullScreenMode(true);

        // assign keycodes
        leftKeyCode = -6;
        // pointerPressed also passes these codes to keyPressed for the touch corners.
        rightKeyCode = -7;

        // get screen size
        screenWidth = getWidth();
        screenHeight = getHeight();

        // load images
        loadImages();
        // get background picture's size
        bgWidth = bgImage.getWidth();
        // Needs bg.png to have loaded, since bgImage is null otherwise.
        bgHeight = bgImage.getHeight();

        // Started last so run and paint see the images and sizes set above.
        thread = new Thread(this);
        thread.start();
    }

    protected final void pointerPressed(int x, int y)
    {
        pointerX = x;
        pointerY = y;

        // The bottom-left 50 by 50 corner stands in for the left soft key, and the bottom-right
        // corner for the right one.
        if(isTouchInside(0, screenHeight - 50))
        {
            // 'sound on' button
            keyPressed(leftKeyCode);
            return;
        }

        if(isTouchInside(screenWidth - 50, screenHeight - 50))
        {
            // 'sound off' button
            keyPressed(rightKeyCode);
        }
    }

    //utility function
    private static boolean isTouchInside(int x, int y)
    {
        // The box includes its right edge but not its bottom edge, so it spans x..x+50 and
        // y..y+49.
        if(pointerX >= x && pointerY >= y && pointerX <= x + 50 && pointerY < y + 50)
        {
            return true;
        }
        return false;
    }

    // key pressed callback
    public final void keyPressed(int keyCode)
    {
        // finish asking sound
        if (keyCode == leftKeyCode) {
            // Sound on
            soundOn = true;
            // start new anim
            animating = true;
            // not ask sound now
            askingSound = false;
            return;
        }
        // Any other key is ignored. A soft key pressed while the logo still shows also clears
        // askingSound, so run skips the question.
        if (keyCode == rightKeyCode) {
            // Sound off
            soundOn = false;
            // start new anim
            animating = true;
            // not ask sound now
            askingSound = false;
        }
    }

    // key released callback
    public final void keyReleased(int keyCode) {}

    // paint
    public final void paint(Graphics g)
    {
        // The phase checks below follow the order in which run clears the flags, and each one
        // returns, so only the first true flag is drawn.
        g.setColor(0xffffff);

        g.fillRect(0, 0, screenWidth, screenHeight);

        // just incase clip was changed
        g.setClip(0, 0, screenWidth, screenHeight);

        // logo
        if (showingLogo) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Anchor 20 is TOP|LEFT.
            g.drawImage(logoImage, 0, 0, 20);
            return;
        }
        // ask sound
        if (askingSound) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logoImage, 0, 0, 20);
            // Anchor 36 is BOTTOM|LEFT, so the prompt sits on the bottom edge.
            g.drawImage(soundAskImage, 0, screenHeight, 36);
            return;
        }

        // animaton; after the last frame's index step, the final screen is drawn
        if(animating && frameIndex < script.length)
        {
            // clip again
            g.setClip(0, 0, screenWidth, screenHeight);

            // background
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // offset to fit the screen
            g.translate((screenWidth - bgWidth) / 2, (screenHeight - bgHeight) / 2);
            // The translate above centers bg.png. For example, with a 240 wide screen and a 176
            // wide image the origin moves 32 px right, and -(240 - 176) / 2 = -32 maps the clip
            // and fill back to the screen edge, so the whole screen goes black behind the image.
            int imageWidth = bgImage.getWidth();
            int imageHeight = bgImage.getHeight();
            g.setClip(0, 0, bgWidth, bgHeight);
            g.setClip(-(screenWidth - imageWidth) / 2, -(screenHeight - imageHeight) / 2, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(-(screenWidth - imageWidth) / 2, -(screenHeight - imageHeight) / 2, screenWidth, screenHeight);
            g.drawImage(bgImage, 0, 0, 0);

            // lane << 1 is the lane's image column, and (lane << 1) + 1 is its offset column.
            for (int lane = 0; lane < 3; lane++)
            {
                // image index of this lane
                if (script[frameIndex][lane << 1] != -1)
                {
                    int x = laneX[lane];
                    // Images 3 and 4 are always placed at the left and right lane x, whichever
                    // lane column holds them.
                    if (script[frameIndex][lane << 1] == 3) {
                        x = laneX[0];
                    } else if (script[frameIndex][lane << 1] == 4) {
                        x = laneX[2];
                    }

                    if (script[frameIndex][lane << 1] == 5) {
                        // Lanes 1 and 2 draw the markers one pixel left of their lane x.
                        int markerShift[] = {
                            0, -1, -1
                        };

                        // marker
                        if(script[frameIndex][(lane << 1) + 1] == codes[0])
                        {
                            // Anchor 17 is HCENTER|TOP. An offset of codes[3] matches none of
                            // these branches, so the lane draws nothing in that frame.
                            g.drawImage(markerImage1, x + markerShift[lane], 73, 17);
                        }
                        else if(script[frameIndex][(lane << 1) + 1] == codes[1])
                        {
                            // Draws xlogo5 centered at y 100, since anchor 3 is HCENTER|VCENTER.
                            g.drawImage(xlogoImages[script[frameIndex][lane << 1]], x, 100, 3);
                        }
                        else if(script[frameIndex][(lane << 1) + 1] == codes[2])
                        {
                            g.drawImage(markerImage2, x + markerShift[lane], 72, 17);
                        }
                    }
                    else
                    {
                        // common
                        g.drawImage(xlogoImages[script[frameIndex][lane << 1]], x, script[frameIndex][(lane << 1) + 1] + 100, 3);
                    }
                }
            }
            return;
        }

         // game name
        if (showingFinal) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logoImage, 0, 0, 20);
            g.drawImage(backgroundImage, 0, screenHeight, 36);
            return;
        }

        // Reached only after every phase flag is false.
        g.setColor(0xffffff);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    }

    // clear the thread
    private synchronized void stopThread()
    {
        if(thread != null)
        {
            // Only clears the field; the running thread is not interrupted.
            thread = null;
        }
    }

    // run, the logo sequence
    public final void run()
    {
        try
        {
            // show name
            if (showingLogo) {
                // draw
                repaint();
                // update the screen right now
                serviceRepaints();
                // show name 2 seconds
                Thread.sleep(2000L);
                showingLogo = false;
            }

            // wait for the sound choice
            while (askingSound) {
                // Polls every 200 ms until keyPressed clears askingSound.
                repaint();
                serviceRepaints();
            Thread.sleep(200L);
            }

            while(animating)
            {
                // first frame, NOTICE, frameIndex is a static variable, if u replay this anim every time, remember
                // turn it 0
                if(frameIndex == 0)
                {
                    // Music is set up only on the first frame. Any failure is swallowed, so the
                    // animation then plays silent.
                    try{
                        if(soundOn)
                        {
                            // sound on, create midi
                            try{
                                // create audio palyer
                                player = Manager.createPlayer(getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
                                player.realize();
                                VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
                                if (vc != null)
                                {
                                    // The level runs from 0 to 100.
                                    vc.setLevel(60);
                                }
                            }
                            catch(Exception e){
                                // ignore
                            }

                            // play background music
                            if(player != null)
                            {
                                player.start();
                            }
                        }
                    }
                    catch(Exception e){
                        // ignore
                    }
                }

                // repaint
                repaint();
                serviceRepaints();

                // frame delay
                Thread.sleep(script[frameIndex][6]);
                // forward 1 frame
                frameIndex++;

                // Sleeps only the part of frameDelay not yet used since the previous frame ended.
                // This is skipped on the first frame, when lastFrameTime is still 0.
                if(lastFrameTime != 0)
                {
                    long now = System.currentTimeMillis();
                    if(now - lastFrameTime < frameDelay)
                    {
                        Thread.sleep(frameDelay - (now - lastFrameTime));
                    }
                }

                lastFrameTime = System.currentTimeMillis();

                // animation run over
                if(frameIndex >= script.length)
                {
                    // animation end
                    animating = false;
                }
            }

            // game name
            while(showingFinal)
            {
                // draw
                repaint();
                // update the screen right now
                serviceRepaints();
                // show name 3 seconds
                Thread.sleep(3000L);
                // The body runs once; the loop only holds the 3 second wait.
                showingFinal = false;
            }
        }
        catch (Exception e)
        {
            // ignore, the cleanup below still runs
        }
        finally
        {
            // null images and the player
                  releaseImages();

            stopThread();

            // This runs even when the sequence is interrupted or throws, so the app always starts.
            // logoShowing is cleared before startApp is called.
            MonkeyApp.logoShowing = false;
            app.startApp();

            // play the back ground music
            if(soundOn) {
                // Started only when the player chose sound on.
                MonkeyApp.game.playMusic();
            }
        }
    }

    // load images
    private void loadImages()
    {
        try
        {
            // Loading stops at the first failure, and the images after it stay null.
            logoImage = Image.createImage("/gameLogo.png");
            soundAskImage = Image.createImage("/soundAsk.png");
            bgImage = Image.createImage("/bg.png");
            backgroundImage = Image.createImage("/background0.png");

            xlogoImages = new Image[6];
            for(int i=0; i<6; i++)
            {
                // Loads /xlogo0.png to /xlogo5.png, matching script image indices 0..5.
                xlogoImages[i] = Image.createImage("/xlogo" + i + ".png");
            }

            markerImage1 = Image.createImage("/xlogo51.png");
            markerImage2 = Image.createImage("/xlogo52.png");
            return;
        }
        catch (Exception e)
        {
            System.out.println("there is a error when init");
        }
    }

    // release all reference
    private void releaseImages()
    {
        // images
        logoImage = null;
        soundAskImage = null;
        backgroundImage = null;

        if(bgImage != null) bgImage = null;

        xlogoImages = null;

        markerImage1 = null;
        markerImage2 = null;

        // midi
        if(soundOn && player != null)
        {
            // The player exists only when sound was on, because run creates it only then.
            player.close();
            player = null;
        }
    }
}
