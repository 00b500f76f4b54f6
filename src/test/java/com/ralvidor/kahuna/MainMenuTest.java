/*
 * Drives the title screen and the main menu of the shared headless game by key presses, then reads
 * back the highlighted option id and the text of the system, help and menu windows. The tests run
 * in name order because they share one static game. a_ starts it from the title, and each later
 * test first calls menu() to return to a fresh main menu. The two quit tests sort last because z_
 * stops the game.
 */
package com.ralvidor.kahuna;

import static com.ralvidor.maglet.Phone.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralvidor.RalvidorGame;
import com.ralvidor.Window;

/** The jobs of the title and the main menu, played on the headless phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest
{
    /**
     * Static because JUnit makes a new instance for each test method, and every test must reach
     * the one game the phone started.
     */
    static RalvidorGame g;

    String shown()
    {
        return g.systemWindow.message.toString();
    }

    /** The label of the highlighted row. */
    static int item(Window w)
    {
        // The highlighted option is found at optionOff plus selectedIndex, not at selectedIndex
        // alone.
        return w.optionIds[w.optionOff + w.selectedIndex];
    }

    int item()
    {
        return item(g.menuWindow);
    }

    @Test
    public void a_titleWaitsForAKeyThenUpDownMove() throws Exception
    {
        g = start();
        assertTrue(g.pressAnyKey);
        assertFalse(g.is_layer_visible(g.menuWindow));
        // Any key leaves the title screen; it does not have to be SELECT.
        press(LEFT);
        assertTrue(g.is_layer_on_top(g.menuWindow));
        assertEquals(35, item());
        // The rows run 35, 36, 41, 37, so three DOWNs reach 37 and one UP returns to 41.
        press(DOWN, DOWN, DOWN, UP);
        assertEquals(41, item());
    }

    @Test
    public void b_aboutShowsTheVersionFromTheJad() throws Exception
    {
        g = menu();
        g.menuWindow.setSelection(33);
        press(SELECT);
        assertTrue(g.is_layer_on_top(g.systemWindow));
        // The message doubles as the failure text. The version is the MIDlet-Version that
        // Phone.start writes into the jad.
        assertTrue(shown(), shown().contains("1.0.0"));
        press(SELECT);
        assertTrue(g.is_layer_on_top(g.menuWindow));
    }

    @Test
    public void c_instructionsOpenEachTextAndGoBack() throws Exception
    {
        g = menu();
        g.menuWindow.setSelection(41);
        press(SELECT);
        // Each id is a row of the instructions list, walked from top to bottom.
        for (int id : new int[] { 103, 105, 107, 109, 111, 113, 115, 185, 77 })
        {
            assertEquals(id, item());
            press(SELECT);
            assertTrue(g.is_layer_on_top(g.systemWindow));
            // Row 77 is checked by content: its text must mention Right and must no longer hold
            // $X.
            if (id == 77)
                assertTrue(shown(), shown().contains("Right") && !shown().contains("$X"));
            else
                assertEquals(text(id - 1) + "|" + text(id), shown() + "|" + g.systemWindow.title);
            // SELECT closes the text and DOWN moves on to the next row.
            press(SELECT, DOWN);
        }
        // After the last text the back row, 27, leads to the main menu with 41 still highlighted.
        assertEquals(27, item());
        press(SELECT);
        assertEquals(35, g.menuWindow.optionIds[0]);
        assertEquals(41, item());
    }

    @Test
    public void d_extrasSwitchSoundAndAudioAndKeepTheAudio() throws Exception
    {
        g = menu();
        g.menuWindow.setSelection(37);
        // DOWN skips My Fish, the first Extras row, and lands on the sound row.
        press(SELECT, DOWN);
        int sound = item();
        assertTrue(sound == 49 || sound == 50);
        press(SELECT);
        // 99 minus the id swaps 49 and 50, for example 49 becomes 50.
        assertEquals(99 - sound, item());
        press(SELECT, DOWN);
        assertEquals(57, item());
        press(SELECT);
        assertEquals(58, item());
        // The game thread must not run while audioMode is reset to 1. Getting 2 back from
        // loadSettings shows the choice was stored.
        synchronized (g)
        {
            g.audioMode = 1;
            g.loadSettings();
        }
        assertEquals(2, g.audioMode);
        press(SELECT);
        assertEquals(57, item());
        press(DOWN, SELECT);
        assertEquals(37, item());
    }

    @Test
    public void e_rightSoftKeyShowsTheHelpOfTheItem() throws Exception
    {
        g = menu();
        // main menu items, then Extras (entered from 37): My Fish, sound off, audio, back
        int[] help = { 35, 16, 36, 15, 41, 14, 37, 13, 33, 12, 26, 10, 34, 20, 50, 19, 57, 18, 27, 17 };
        for (int i = 0; i < help.length; i += 2)
        {
            // 34 is the first Extras row, so Extras is entered before it.
            if (help[i] == 34)
            {
                g.menuWindow.setSelection(37);
                press(SELECT);
            }
            // If the sound row shows 49, selecting it turns it into 50, the id the table expects.
            if (item() == 49)
                press(SELECT);
            assertEquals(help[i], item());
            press(RIGHT_SOFT);
            assertTrue(g.is_layer_on_top(g.helpWindow));
            assertEquals(text(help[i + 1]), g.helpWindow.message.toString());
            // SELECT closes the help, and DOWN moves to the row of the next pair.
            press(SELECT, DOWN);
        }
    }

    @Test
    public void y_quitNoKeepsTheMenu() throws Exception
    {
        g = menu();
        g.menuWindow.setSelection(26);
        press(SELECT);
        assertTrue(g.is_layer_on_top(g.systemWindow));
        assertEquals(text(45), shown());
        // The quit question opens on option 43, and choosing it keeps the game running.
        assertEquals(43, item(g.systemWindow));
        press(SELECT);
        assertTrue(g.is_layer_on_top(g.menuWindow));
        assertTrue(g.running);
    }

    @Test
    public void z_quitYesEndsTheMidlet() throws Exception
    {
        g = menu();
        g.menuWindow.setSelection(26);
        // UP moves to the other answer, 42, which stops the midlet.
        press(SELECT, UP);
        assertEquals(42, item(g.systemWindow));
        press(SELECT);
        assertFalse(g.running);
    }
}
