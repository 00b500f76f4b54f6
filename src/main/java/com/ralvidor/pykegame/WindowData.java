package com.ralvidor.pykegame;

/**
 * The look of a window skin: 0 the system window.
 */
public class WindowData
{
    public int fill_color;
    public int border_color;
    public int selection_color;

    public void init(int id)
    {
        // Every id gets the same colors.
        fill_color = 0x003060;
        border_color = 0x60C0FF;
        selection_color = 0x0070B0;
    }
}
