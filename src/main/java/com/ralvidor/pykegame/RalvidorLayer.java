package com.ralvidor.pykegame;

import com.ralvidor.RalvidorGame;
import com.ralvidor.Window;
import com.ralvidor.ui.RalvidorGraphics;

/**
 * A screen or a window on the layer stack of {@link LayeredMaglet}.
 */
public class RalvidorLayer
{
    public RalvidorGame maglet;
    public String left_softkey_label;
    public String right_softkey_label;

    /* how the layer was pushed */
    public boolean exclusive, keepTick, keepUpdate, keyEvents;

    public RalvidorLayer(RalvidorGame maglet)
    {
        this.maglet = maglet;
    }

    public void init(int step) { }
    /**
     * With no init steps, the transition pushes the layer on its first tick.
     */
    public int getNumberOfInitSteps() { return 0; }
    public void show() { }
    public void destroy() { }
    public boolean pause() { return false; }
    public boolean resume() { return false; }
    public void sizeChange() { }
    public void paintBackBuffer(RalvidorGraphics g) { }
    public void paint(RalvidorGraphics g) { }

    /** Advances the layer's animations; true while it is still animating. */
    public boolean tick(int ms) { return false; }

    public boolean key_down(int gameKey, int keyCode) { return false; }
    public boolean key_up(int gameKey, int keyCode) { return false; }

    public void window_closed(Window window) { }
    public void window_confirm_option(Window window, int selectedIndex, int selectedOptionIndex, int selectedOptionId) { }
    public void window_key_up(Window window, int gameKey, int keyCode) { }
}
