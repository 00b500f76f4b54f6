package com.ralvidor;

/**
 * A point that moves linearly from one place to another over a time.
 */
public class Slide2D
{
    public Slide x = new Slide();
    public Slide y = new Slide();

    /**
     * Both axes share ms, so they arrive at the same time.
     */
    public void init(int fromX, int fromY, int toX, int toY, int ms)
    {
        x.init(fromX, toX, ms);
        y.init(fromY, toY, ms);
    }

    public void tick(int ms)
    {
        x.tick(ms);
        y.tick(ms);
    }

    public int getX()
    {
        return x.get();
    }

    public int getY()
    {
        return y.get();
    }

    /**
     * The target, even while the point is still moving.
     */
    public int getDestinationX()
    {
        return x.to;
    }

    public int getDestinationY()
    {
        return y.to;
    }
}
