/*
 * Shows a full-screen prompt: a background image, a centered message wrapped to the screen width,
 * and two labels at the bottom corners. The constructor picks the message and the right label from
 * exitMode, lays the text out once, starts a thread that repaints every 50 ms, and makes the
 * canvas current. The left soft key or a bottom-left tap goes through openUrl, which ends in
 * Engine.quit. The right soft key or a bottom-right tap either calls Engine.quit or shows
 * returnCanvas again, then drops the image, which stops the repaint thread.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExitPromptCanvas extends Canvas implements Runnable
{
    /**
     * Background image; it also acts as the run flag, since the repaint loop ends once it is null,
     * and paint then fills black instead.
     */
    private Image lastImage;

    private String message;
    private String okLabel;
    private String cancelLabel;

    private boolean exitMode;

    private Display display;
    private Canvas returnCanvas;

    private Font font;
    private Vector lines;
    private int textTop;

    // touch coord
    private static int pointerX;
    private static int pointerY;

    // constructor
    public ExitPromptCanvas(Display display, Canvas canvas, boolean exitMode)
    {
        // fullscreen
        setFullScreenMode(true);

        this.display = display;
        this.returnCanvas = canvas;

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        try
        {
            // On failure the field stays null, so the repaint loop exits at once and paint draws
            // the black fill.
            lastImage = Image.createImage("/last.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if ((this.exitMode = exitMode))
        {
            message = "更多精彩游戏\n尽在游戏频道\nwap.games-portal.example\n";
        }
        else
        {
            message = "你确定要访问游戏频\n道，并退出游戏吗？";
        }

        // split str
        lines = wrapText(message, getWidth() - 10);
        // Centers the text block vertically. For example, 3 lines with font height 14 on a 320
        // high screen give (320 - 19 * 3) >> 1 = 131.
        textTop = (getHeight() - (font.getHeight() + 5) * lines.size()) >> 1;

        okLabel = "确定";

        if(this.exitMode)
        {
            cancelLabel = "退出";
        }
        else
        {
            cancelLabel = "返回";
        }

        // start repaint
        (new Thread(this)).start();

        display.setCurrent(this);
    }

    // run
    public final void run()
    {
        // Repaints every 50 ms until the right key releases the image.
        while(lastImage != null)
        {
            repaint();

            try{Thread.sleep(50);}catch(Exception e){e.printStackTrace();}
        }
    }

    // key pressed
    protected final void keyPressed(int keyCode)
    {
        // -6 is handled as the left soft key, as the log line names it; openUrl calls Engine.quit
        // itself.
        if (keyCode == -6)
        {
            System.out.println("KEYCODE_LSOFTKEY");

            if (exitMode)
            {
                openUrl("http://games-portal.example/gamecms/go/jpgd");
                return;
            }

            openUrl("http://games-portal.example/gamecms/go/jpgd");
            return;
        }

        if (keyCode == -7)
        {  // Keycode for the right soft key
            if (exitMode)
            {
                Engine.quit();

                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // release the image, and fire gc
                lastImage = null;
                System.gc();
            }
            else
            {
                // The display is handed back before the image is dropped, so this canvas is no
                // longer shown when its repaint thread ends.
                display.setCurrent(returnCanvas);

                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // release the image, and fire gc
                lastImage = null;
                System.gc();
            }
        }
    }

    // support touch event
    private static boolean isTouchInside(int x, int y)
    {
        // Tests the stored tap against the 50-pixel square whose top-left corner is (x, y); the
        // right edge counts as inside, the bottom edge does not. On a 240x320 screen, (0, 270)
        // covers x 0..50 and y 270..319.
        if(pointerX >= x && pointerY >= y && pointerX <= x + 50 && pointerY < y + 50)
        {
            return true;
        }
        return false;
    }

    // touch pressed
    protected final void pointerPressed(int x, int y)
    {
        pointerX = x;
        pointerY = y;

        // The left square is checked first, so on a screen 100 pixels wide or less, where the
        // squares overlap, a tap in both acts as the left key.
        if(isTouchInside(0, getHeight() - 50))
        {
            keyPressed(-6);
            return;
        }

        if(isTouchInside(getWidth() - 50, getHeight() - 50))
        {
            keyPressed(-7);
        }
    }

    // open url
    private static void openUrl(String url)
    {
        try
        {
            // The page is opened on its own thread and given one second before Engine.quit runs;
            // any exception, including an interrupted sleep, is ignored and quitting still
            // happens.
            Thread openerThread = new Thread(new UrlOpener(url));
            openerThread.start();
            Thread.sleep(1000L);

        }
        catch(Exception e)
        {
            // ignore
        }

        Engine.quit();
    }

    // draw
    protected final void paint(Graphics g)
    {
        // draw bg
        if(lastImage != null)
        {
            g.drawImage(lastImage, 0, 0, 20);
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        // text
        g.setFont(font);
        // Graphics.setColor ignores the top byte, so 0x0FFFFFFF draws white.
        g.setColor(268435455);
        for( int i = 0; i < lines.size(); i++ )
        {
            // Anchor 17 is TOP|HCENTER; the line step of font height plus 5 matches the textTop
            // calculation.
            g.drawString((String) lines.elementAt(i), getWidth() >> 1, textTop + i * (font.getHeight() + 5), 17);
        }

        // cmds
        g.drawString(okLabel, 2, this.getHeight() - 4, 36);
        g.drawString(cancelLabel, this.getWidth() - 2, this.getHeight() - 4, 40);
    }

    // help tools
    private Vector wrapText(String text, int maxWidth)
    {
        if (text == null)
        {
            return null;
        }

        Vector wrapped = new Vector();
        char chars[] = text.toCharArray();
        int lineWidth = 0;
        StringBuffer line = new StringBuffer();
        for (int k = 0; k < chars.length; k++)
        {
            // A line breaks when the summed width passes maxWidth or at '\n'. The newline is dropped,
            // the character that overflowed starts the next line, and consecutive newlines give
            // empty lines.
            if ((lineWidth += font.charWidth(chars[k])) > maxWidth || chars[k] == '\n')
            {
                wrapped.addElement(line.toString());
                line = new StringBuffer();
                // Example: with maxWidth 230 and 12-pixel characters, the 20th character brings
                // the sum to 240, so 19 characters are emitted and the new line starts at width 12
                // holding that character.
                lineWidth = chars[k] == '\n' ? 0 : font.charWidth(chars[k]);
                if (chars[k] != '\n')
                {
                    line.append(chars[k]);
                }
            }
            else
            {
                line.append(chars[k]);
            }
        }

        // A trailing newline leaves this buffer empty, so text ending in '\n', as the exit message
        // does, adds no blank last line.
        if (line.length() > 0)
        {
            wrapped.addElement(line.toString());
        }
        return wrapped;
    }

}
