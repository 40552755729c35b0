package com.ea.nfs10;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Engine;
import unnamed.LogoCanvas;

/**
 * The MIDlet. The first startApp shows the logo (LogoCanvas); LogoCanvas calls startApp again when
 * its sequence ends, and that call builds the game canvas (Engine) and shows it. Later calls (a
 * resume after pauseApp) change nothing.
 */
public class MonkeyApp extends MIDlet {
    public static boolean logoShowing;
    public static Engine game;
    public static Display display;
    public static Canvas canvas;
    /** The running MIDlet, for platformRequest (UrlOpener) and notifyDestroyed (Engine.quit). */
    public static MonkeyApp instance;

    public void startApp() {
        if (display == null) {
            instance = this;
            display = Display.getDisplay(this);
            logoShowing = true;
            display.setCurrent(new LogoCanvas(this));
        } else if (!logoShowing && game == null) {
            game = new Engine();
            canvas = game;
            display.setCurrent(game);
            new Thread(game).start();
        }
    }

    public void pauseApp() {
        if (game != null) {
            game.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (game != null) {
            Engine.quit();
        }
    }
}
