package com.ralvidor;

/**
 * A value that moves linearly from one number to another over a time.
 */
public class Slide
{
    public int from, to, elapsed;
    public int duration = 1;

    public void init(int from, int to, int ms)
    {
        this.from = from;
        this.to = to;
        // At least 1 ms, so get never divides by zero.
        duration = Math.max(ms, 1);
        elapsed = 0;
    }

    public void init_reverse()
    {
        // Swaps the ends and starts again with the same duration.
        init(to, from, duration);
    }

    public void tick(int ms)
    {
        elapsed = Math.min(elapsed + ms, duration);
    }

    public boolean is_done()
    {
        return elapsed >= duration;
    }

    public int get()
    {
        // The long product cannot overflow. For example, 0 to 1000 with 250 of 1000 ms gives 250.
        return from + (int)((long)(to - from) * elapsed / duration);
    }
}
