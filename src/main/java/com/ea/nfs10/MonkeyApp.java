package com.ea.nfs10;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Engine;

public class MonkeyApp extends MIDlet {
    public static boolean logoShowing;
    public static Engine game;
    public static Display display;
    public static Canvas midlet;

    public void startApp() {
        throw new IllegalStateException("not yet");
    }

    public void pauseApp() {
        throw new IllegalStateException("not yet");
    }

    public void destroyApp(boolean unconditional) {
        throw new IllegalStateException("not yet");
    }
}
