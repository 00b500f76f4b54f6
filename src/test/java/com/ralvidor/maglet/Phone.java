package com.ralvidor.maglet;

import java.io.File;
import java.io.FileWriter;

import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorStringBuffer;
import com.ralvidor.kahuna.BoardLayer;

/**
 * Starts the game in MicroEmulator's headless phone (once a test JVM) and presses its keys.
 */
public class Phone
{
    /**
     * Raw key codes passed straight to the Canvas's keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static RalvidorGame start() throws Exception
    {
        // The emulator starts once per JVM; later calls reuse the running game.
        if (RalvidorGame.maglet == null)
        {
            File jad = File.createTempFile("kahuna", ".jad");
            FileWriter w = new FileWriter(jad);
            w.write("MIDlet-Name: Kahuna\nMIDlet-Vendor: Ralvidor\nMIDlet-Version: 1.0.0\n");
            w.close();
            // Record stores are kept in memory, so each test JVM starts without a saved game.
            final String[] args = { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "com.ralvidor.RalvidorGame", "--propertiesjad", jad.getPath() };
            // Headless.main does not return while the phone runs, so it gets its own thread and
            // this one polls for the main menu.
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
        // Before the transition exists the game counts as busy.
        return g.transition != null && !g.is_layer_visible(g.transition);
    }

    public static void waitFor(String what, Check check) throws Exception
    {
        // 600 polls of 50 ms give up after about 30 s.
        for (int i = 0; i < 600; ++i)
        {
            RalvidorGame g = RalvidorGame.maglet;
            if (g != null && g.initialized)
            {
                // The same monitor held here around direct changes to the game, so a check sees no
                // half-done change.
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
            // Lets a few frames handle the key before the next one.
            Thread.sleep(150);
        }
    }

    /** Text id of the string table. */
    public static String text(int id)
    {
        RalvidorStringBuffer b = new RalvidorStringBuffer(2048);
        RalvidorGame.maglet.strings.append_string(id, b);
        return b.toString();
    }

    /** A fresh main menu, its window on top. */
    public static RalvidorGame menu() throws Exception
    {
        RalvidorGame g = start();
        // A title screen waiting for any key is left with SELECT; otherwise the main menu is
        // forced.
        if (g.pressAnyKey)
            press(SELECT);
        else
            synchronized (g)
            {
                g.changeRootLayer(4);
            }
        waitFor("the main menu", x -> x.rootLayer == 4 && idle(x) && x.is_layer_on_top(x.menuWindow));
        return g;
    }

    /** From a fresh main menu, opens a level (mode 0 relaxed, 1 timed) and waits for its board (tutorial up). */
    public static BoardLayer open(int mode, int level) throws Exception
    {
        RalvidorGame g = menu();
        // Option 35 starts a relaxed game and 36 a timed one.
        g.menuWindow.setSelection(35 + mode);
        press(SELECT);
        // Only shown when a saved game exists.
        if (g.is_layer_on_top(g.systemWindow))
            press(UP, SELECT); // yes, overwrite the saved game
        g.levelSelectWindow.setSelection(level);
        press(SELECT);
        waitFor("the board", x -> x.rootLayer == 3 && idle(x));
        return layer(BoardLayer.class);
    }

    /** The shown layer of that class. */
    public static <T> T layer(Class<T> c)
    {
        for (Object o : RalvidorGame.maglet.layers)
            if (c.isInstance(o))
                return c.cast(o);
        // null when no layer of that class is shown.
        return null;
    }

    /** open, then closes the tutorial and waits until the letters have fallen. */
    public static BoardLayer play(int mode, int level) throws Exception
    {
        BoardLayer b = open(mode, level);
        // Levels 0 to 6 open with a tutorial, closed here with SELECT.
        if (level < 7)
            press(SELECT);
        settle(b);
        return b;
    }

    public static void settle(BoardLayer b) throws Exception
    {
        waitFor("the board to settle", x -> x.is_layer_on_top(b) && b.isIdle());
    }

    /** Sets the letters of word ('?' a bomb of strength 1, '.' keeps the box) at the boxes (row, col, row, col, ...) and selects them with the cursor. */
    public static void spell(BoardLayer b, String word, int... rc) throws Exception
    {
        synchronized (b.maglet)
        {
            for (int i = 0; i < word.length(); i++)
                if (word.charAt(i) != '.')
                    b.board.setValue(rc[2 * i], rc[2 * i + 1], word.charAt(i) == '?' ? 27 : word.charAt(i) - 'a' + 1);
        }
        for (int i = 0; i < rc.length; i += 2)
        {
            cursor(b, rc[i], rc[i + 1]);
            press(SELECT);
        }
        // 3 means the word test has not finished.
        waitFor("the word test", x -> b.wordTestResult != 3);
    }

    public static void cursor(BoardLayer b, int row, int col) throws Exception
    {
        // Rows first, then columns; capped at 20 presses so an unreachable box ends the loop.
        for (int i = 0; i < 20 && (b.cursorRow != row || b.cursorCol != col); i++)
            press(b.cursorRow < row ? DOWN : b.cursorRow > row ? UP : b.cursorCol < col ? RIGHT : LEFT);
    }
}
