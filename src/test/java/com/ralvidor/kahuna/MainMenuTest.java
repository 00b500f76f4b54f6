package com.ralvidor.kahuna;

import static com.ralvidor.maglet.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralvidor.RalvidorGame;

/** The jobs of the title and the main menu, played on the headless phone. */
public class MainMenuTest
{
    static RalvidorGame g;

    @BeforeClass
    public static void startGame() throws Exception
    {
        g = start();
        press(SELECT); // press any key
        waitFor("the main menu window", x -> x.is_layer_on_top(x.menuWindow));
    }

    String shown()
    {
        return g.systemWindow.message.toString();
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() throws Exception
    {
        g.menuWindow.setSelection(33);
        press(SELECT);
        assertTrue(g.is_layer_on_top(g.systemWindow));
        assertTrue(shown(), shown().contains("1.0.0"));
        press(SELECT);
        assertTrue(g.is_layer_on_top(g.menuWindow));
    }
}
