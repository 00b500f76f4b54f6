package com.ralvidor.slic;

import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;

/**
 * An animated sprite: one sequence of frames of a Slic pack at a time.
 */
public class Spr
{
    Slic s;
    int id;
    int o = -1;     // offset of the sequence's line in s.d, -1 when none
    RalvidorImage i;
    /**
     * f is the frame shown; t is the milliseconds spent in it.
     */
    int f;
    int t;
    boolean done;

    public Spr(Slic s, int spriteId)
    {
        this.s = s;
        id = spriteId;
        setSeq(0);
    }

    public void setSeq(int seq)
    {
        // Reset first, so an unknown sequence leaves the sprite blank and counted as done.
        o = -1;
        i = null;
        f = 0;
        t = 0;
        done = false;
        int l = s == null ? -1 : s.find(id, seq);
        if (l >= 0)
        {
            o = l * Slic.N;
            i = s.image(l);
        }
    }

    /** Advances the animation by ms milliseconds. */
    public void calc(int ms)
    {
        if (o < 0 || done)
            return;
        int[] d = s.d;
        t += ms;
        // frameMs of 0 never advances, which also stops an endless loop. Leftover time carries
        // over: at 100 ms per frame, t = 250 moves two frames and keeps 50.
        while (t >= d[o + 3] && d[o + 3] > 0)
        {
            t -= d[o + 3];
            if (++f >= d[o + 10])
            {
                if (d[o + 2] != 0)
                    f = 0;
                else
                {
                    // A sequence that does not loop stays on its last frame.
                    f = d[o + 10] - 1;
                    done = true;
                    return;
                }
            }
        }
    }

    public void paint(RalvidorGraphics g, int x, int y)
    {
        if (i == null)
            return;
        int[] d = s.d;
        int w = d[o + 6];
        // Frames sit side by side: with x = 0 and w = 16, frame 2 is read from srcX 32. The anchor
        // offsets where it lands.
        i.drawRegion(g, x + d[o + 8], y + d[o + 9], w, d[o + 7], d[o + 4] + f * w, d[o + 5]);
    }

    public int get_curr_frame_w()
    {
        return o < 0 ? 0 : s.d[o + 6];
    }

    public int get_curr_frame_h()
    {
        return o < 0 ? 0 : s.d[o + 7];
    }

    /** True when a sequence that does not loop has shown its last frame. */
    public boolean isProgramDone()
    {
        // A sprite with no sequence also reports done.
        return done || o < 0;
    }

    public void destroy()
    {
        s = null;
        i = null;
        o = -1;
    }
}
