package com.ralvidor.maglet;

import java.io.File;
import java.io.FileWriter;

import com.ralvidor.RalvidorGame;

/**
 * Starts the game in MicroEmulator's headless phone (once a test JVM) and presses its keys.
 */
public class Phone
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static RalvidorGame start() throws Exception
    {
        if (RalvidorGame.maglet == null)
        {
            File jad = File.createTempFile("kahuna", ".jad");
            FileWriter w = new FileWriter(jad);
            w.write("MIDlet-Name: Kahuna\nMIDlet-Vendor: Ralvidor\nMIDlet-Version: 1.0.0\n");
            w.close();
            final String[] args = { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "com.ralvidor.RalvidorGame", "--propertiesjad", jad.getPath() };
            new Thread()
            {
                public void run()
                {
                    org.microemu.app.Headless.main(args);
                }
            }.start();
            waitFor("the main menu", g -> g.rootLayer == 4 && idle(g));
        }
        return RalvidorGame.maglet;
    }

    public interface Check
    {
        boolean ok(RalvidorGame g);
    }

    /** No root layer change is running. */
    public static boolean idle(RalvidorGame g)
    {
        return g.transition != null && !g.is_layer_visible(g.transition);
    }

    public static void waitFor(String what, Check check) throws Exception
    {
        for (int i = 0; i < 600; ++i)
        {
            RalvidorGame g = RalvidorGame.maglet;
            if (g != null && g.initialized)
            {
                synchronized (g)
                {
                    if (check.ok(g))
                        return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Presses and releases keys on the game's Canvas, then lets a few frames pass. */
    public static void press(int... keys) throws Exception
    {
        for (int k : keys)
        {
            Maglet.GameCanvas c = RalvidorGame.maglet.canvas;
            c.keyPressed(k);
            c.keyReleased(k);
            Thread.sleep(150);
        }
    }
}
