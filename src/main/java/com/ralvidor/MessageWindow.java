package com.ralvidor;

/**
 * The menu, help and system windows of the game.
 */
public class MessageWindow extends Window
{
    /**
     * Adds nothing to Window; the game sets up each instance after construction in
     * init_maglet_services.
     */
    public MessageWindow(RalvidorGame maglet)
    {
        super(maglet);
    }
}
