/*
 * Runs the game's service start-up one step per tick while drawing the maker's name and a progress
 * bar, then switches the root layer to the main menu. The shared step counter is advanced by tick
 * and read by paint.
 */
package com.ralvidor.kahuna;

import com.ralvidor.RalvidorGame;
import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.ui.RalvidorGraphics;

/**
 * The maker's splash: shown while the game's services start, one step a tick; then the
 * main menu opens.
 */
public class CorporateSplashLayer extends RalvidorLayer
{
    public static final String MAKER = "RALVIDOR";
    public int step;

    public CorporateSplashLayer(RalvidorGame maglet)
    {
        super(maglet);
    }

    public boolean tick(int ms)
    {
        if (step < maglet.getNumberOfInitSteps())
        {
            // The post-increment passes the current step and then advances it, so steps 0 to
            // getNumberOfInitSteps()-1 each run once.
            maglet.init_maglet_services(step++);
            return true;
        }
        maglet.changeRootLayer(RalvidorGame.ROOT_LAYER_MAIN_MENU);
        return false;
    }

    public void paint(RalvidorGraphics g)
    {
        int w = maglet.get_width();
        int h = maglet.get_height();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        char[] c = MAKER.toCharArray();
        maglet.systemFont.paint_chars(g, c, 0, c.length,
            (w - maglet.systemFont.get_chars_width(c, 0, c.length)) / 2, h / 2 - maglet.systemFont.line_height);
        g.setColor(0xFFFFFF);
        // Multiplying before dividing keeps the width exact: with w 240 and 4 steps, after 2 steps
        // the bar is 120 * 2 / 4 = 60 pixels wide.
        g.fillRect(w / 4, h / 2 + 10, w / 2 * step / maglet.getNumberOfInitSteps(), 3);
    }
}
