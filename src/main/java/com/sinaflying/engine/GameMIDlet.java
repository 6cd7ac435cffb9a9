package com.sinaflying.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

/**
 * The MIDlet the phone starts: it shows the MainCanvas and drives it with a fixed-rate frame loop.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    // Frames painted since start; screens blink and pace themselves on it.
    public static int frameCount = 0;
    private static final long FRAME_MILLIS = 80L;
    private MainCanvas canvas;
    private Thread loop;

    protected void startApp() {
        // A null canvas means this is the first start. Later calls come after pauseApp and only
        // resume, so a second loop thread is never started.
        if (canvas == null) {
            canvas = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            loop = new Thread(this);
            loop.start();
        } else {
            canvas.resume();
        }
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing loop ends run at its next check, because run goes on only while loop is the
        // thread running it.
        loop = null;
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            canvas.repaint();
            canvas.serviceRepaints();
            frameCount++;
            // This is the time left in the 80 ms frame. For example, a frame that took 30 ms
            // sleeps 50 ms, and an overlong frame still sleeps 1 ms so other threads get a turn.
            long left = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 0 ? left : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
