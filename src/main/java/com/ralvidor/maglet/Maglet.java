/*
 * Sets up the MIDlet's full-screen canvas on first start, then drives the game from a background
 * thread that ticks and repaints about every 40 ms. Canvas callbacks and lifecycle calls become
 * numeric event codes passed to event, which subclasses implement. Initialization and each tick
 * run while holding the Maglet's monitor. A later startApp, after a pause, sends a resume event
 * instead of setting up again.
 */
package com.ralvidor.maglet;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.ralvidor.ui.RalvidorGraphics;

/**
 * The MIDlet base: owns the full-screen Canvas, runs the game thread (a tick and a
 * repaint a frame) and turns the Canvas calls into event codes for {@link #event}.
 */
public abstract class Maglet extends MIDlet implements Runnable
{
    /**
     * Target frame length; the loop sleeps for whatever part of it the frame did not use, but at
     * least 5 ms.
     */
    public static final int FRAME_MS = 40;

    /**
     * Set by the constructor so that static code can reach the running MIDlet.
     */
    public static Maglet instance;
    public GameCanvas canvas;
    public Thread thread;
    public boolean running;
    public boolean started;
    public boolean initialized;
    public long lastTickTime;

    public class GameCanvas extends Canvas
    {
        public int lastX, lastY;

        public GameCanvas()
        {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g)
        {
            event(1, 0, 0, new RalvidorGraphics(g));
        }

        protected void keyPressed(int keyCode) { event(8, keyCode, 0, null); }
        protected void keyRepeated(int keyCode) { event(9, keyCode, 0, null); }
        protected void keyReleased(int keyCode) { event(10, keyCode, 0, null); }
        protected void hideNotify() { event(5, 0, 0, null); }
        protected void showNotify() { event(6, 0, 0, null); }
        protected void sizeChanged(int w, int h) { event(2, w, h, null); }

        protected void pointerPressed(int x, int y)
        {
            lastX = x;
            lastY = y;
            event(21, x, y, null);
        }

        protected void pointerReleased(int x, int y) { event(22, x, y, null); }

        protected void pointerDragged(int x, int y)
        {
            // Drag events carry the movement since the previous pointer position, not absolute
            // coordinates. A press resets the reference point.
            int dx = x - lastX, dy = y - lastY;
            lastX = x;
            lastY = y;
            event(23, dx, dy, null);
        }
    }

    public Maglet()
    {
        instance = this;
    }

    public static Maglet getInstance()
    {
        return instance;
    }

    public static InputStream getResourceInputStream(String name)
    {
        return name == null ? null : Maglet.class.getResourceAsStream(name);
    }

    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    /** The Canvas game action of a key; 29 left soft key, 30 clear key, 31 right soft key. */
    public int getGameAction(int keyCode)
    {
        // These key codes are mapped to the game's own codes 29-31 before the Canvas is asked.
        switch (keyCode)
        {
        case -6: return 29;
        case -8: return 30;
        case -7: return 31;
        }
        try
        {
            return canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            // Canvas.getGameAction throws IllegalArgumentException for a key code that is not
            // valid; that key becomes 0.
            return 0;
        }
    }

    /** Handles one event: 1 paint, 2 size change, 5 pause, 6 resume, 7 exit, 8/9/10 key pressed/repeated/released, 21-23 pointer. */
    public abstract void event(int event_code, int p1, int p2, Object payload);

    /** Advances the game by ms milliseconds. */
    public abstract void tick(int ms);

    public abstract void process_event_init();

    protected void startApp()
    {
        if (started)
        {
            event(6, 0, 0, null);
            return;
        }
        started = true;
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        // Holds the same monitor that tick and the synchronized event take, so no tick or event
        // runs in the middle of setup.
        synchronized (this)
        {
            process_event_init();
            // LayeredMaglet's event and tick ignore every call until this is set.
            initialized = true;
        }
        running = true;
        lastTickTime = currentTimeMillis();
        thread = new Thread(this);
        thread.start();
    }

    protected void pauseApp()
    {
        event(5, 0, 0, null);
    }

    protected void destroyApp(boolean unconditional)
    {
        // Clearing running ends the game loop after its current frame.
        running = false;
        event(7, 0, 0, null);
    }

    public void run()
    {
        while (running)
        {
            long now = currentTimeMillis();
            // dt is the wall time since the previous tick, including the last sleep.
            int dt = (int)(now - lastTickTime);
            lastTickTime = now;
            synchronized (this)
            {
                tick(dt);
            }
            canvas.repaint();
            // serviceRepaints blocks until the pending paint has been handled, so the frame time
            // measured below includes painting.
            canvas.serviceRepaints();
            long spent = currentTimeMillis() - now;
            try
            {
                // A frame that took 30 ms sleeps 10 ms; one that took 35 ms or more sleeps 5 ms.
                Thread.sleep(Math.max(5, FRAME_MS - spent));
            }
            catch (InterruptedException e)
            {
            }
        }
    }
}
