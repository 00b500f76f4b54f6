/*
 * Clears the layer stack, then shows a progress bar while it runs one init step of the next layer
 * per tick; after the last step it removes itself, pushes that layer and shows it. startTransition
 * must be called before the first tick, because tick relies on target and steps.
 */
package com.ralvidor.pykegame;

import com.ralvidor.RalvidorGame;
import com.ralvidor.ui.RalvidorGraphics;

/**
 * Changes the root layer: removes the old layers, runs the new layer's init steps
 * one a tick over a progress bar, then pushes the new layer and shows it.
 */
public class TransitionLayer extends RalvidorLayer
{
    public int fill_color;
    public int progress_border_color;
    public int progress_fill_color;

    public RalvidorLayer target;
    public int step;
    public int steps;

    public TransitionLayer(RalvidorGame maglet)
    {
        super(maglet);
    }

    public void startTransition(RalvidorLayer layer, boolean exclusive, boolean keyEvents)
    {
        maglet.remove_all_layers();
        target = layer;
        step = 0;
        steps = layer.getNumberOfInitSteps();
        maglet.push_layer(this, true, false, false, false, (byte)0);
    }

    public boolean tick(int ms)
    {
        // With 3 steps, ticks 1 to 3 run init(0), init(1) and init(2), and tick 4 hands over; with
        // 0 steps the first tick hands over.
        if (step < steps)
        {
            target.init(step++);
            return true;
        }
        maglet.remove_layer(this, false);
        maglet.push_layer(target, true, false, false, true, (byte)0);
        target.show();
        return true;
    }

    public void paint(RalvidorGraphics g)
    {
        int w = maglet.get_width();
        int h = maglet.get_height();
        int bw = w * 2 / 3;
        int x = (w - bw) / 2;
        g.setColor(fill_color);
        g.fillRect(0, 0, w, h);
        g.setColor(progress_border_color);
        g.drawRect(x, h / 2 - 4, bw, 8);
        g.setColor(progress_fill_color);
        // Math.max keeps zero steps from dividing by zero; at width 240 the bar is 160 wide from x
        // 40, and step 2 of 4 fills 157 * 2 / 4 = 78 pixels.
        g.fillRect(x + 2, h / 2 - 2, (bw - 3) * step / Math.max(steps, 1), 5);
    }
}
