/*
 * Opens Extras > My Fish from a fresh main menu on the shared game, then checks the empty-list
 * message, the freed fish with their texts, and which fish the layer opens on. The tests run in
 * name order and build on each other. b_ records times on ten levels, and c_ uses the fish freed
 * that way. Game fields are written while holding the game's monitor.
 */
package com.ralvidor.kahuna;

import static com.ralvidor.maglet.Phone.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralvidor.K;
import com.ralvidor.RalvidorGame;

/** Extras > My Fish: the freed fish, their names and descriptions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyFishTest
{
    static RalvidorGame g;

    static MyFishLayer myFish() throws Exception
    {
        g = menu();
        g.menuWindow.setSelection(37);
        press(SELECT, SELECT); // Extras, My Fish
        // Waits for root layer 5 to be shown and idle before the layer is looked up, or layer()
        // could miss it.
        waitFor("My Fish", x -> x.rootLayer == 5 && idle(x));
        return layer(MyFishLayer.class);
    }

    static void back() throws Exception
    {
        press(LEFT_SOFT);
        // The left soft key leaves My Fish. The wait ends only when the menu window is back on top
        // of root layer 4.
        waitFor("the main menu", x -> x.rootLayer == 4 && idle(x) && x.is_layer_on_top(x.menuWindow));
    }

    @Test
    public void a_noFishFreeYet() throws Exception
    {
        myFish();
        assertTrue(g.is_layer_on_top(g.systemWindow));
        assertEquals(text(34), g.systemWindow.title.toString());
        assertTrue(g.systemWindow.message.toString().startsWith("No fish is free"));
        back();
    }

    @Test
    public void b_theFreedFishWithTheirNamesAndDescriptions() throws Exception
    {
        // Times on levels 0 to 9 in mode 0 free two fish here, as the count below shows.
        synchronized (g)
        {
            for (int i = 0; i < 10; i++)
                g.score.setTime(i, 0, 60000);
        }
        MyFishLayer f = myFish();
        assertEquals(2, f.fishCount);
        assertEquals(0, f.selected);
        press(RIGHT);
        assertEquals(1, f.selected);
        // LEFT goes back to the first fish, and SELECT opens its name as title and its description
        // as message.
        press(LEFT, SELECT);
        assertTrue(g.is_layer_on_top(g.systemWindow));
        assertEquals(text(K.fishNames[0]) + ": " + text(K.fishDescriptions[0]),
            g.systemWindow.title + ": " + g.systemWindow.message);
        press(SELECT);
        assertTrue(g.is_layer_on_top(f));
        back();
    }

    @Test
    public void c_opensOnTheNewestFishOnceAfterItIsFreed() throws Exception
    {
        // The flag makes the first opening start on the newest fish, index 1. The second opening
        // starts at 0 again, so the flag is used up.
        g.showMostRecentUnlockedFish = true;
        assertEquals(1, myFish().selected);
        back();
        assertEquals(0, myFish().selected);
    }
}
