/*
 * Pauses a relaxed level so the game is saved, then continues it from the main menu and compares
 * level, mode, score, tiki, every box and the time spent. The tests run in name order on one
 * shared game. b_ pauses the board that a_ continued, then answers the overwrite question that a
 * saved game raises. c_ starts from the level selection b_ leaves open.
 */
package com.ralvidor.kahuna;

import static com.ralvidor.maglet.Phone.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralvidor.RalvidorGame;

/** Saving a game by pausing, continuing it from the main menu, and overwriting it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveGameTest
{
    static RalvidorGame g;

    /** Level, mode, score, tiki and every box (letter, stone, lock). */
    static String state(BoardLayer b)
    {
        // Puts the whole state into one string, so a single assertEquals covers every box.
        String s = g.levelId + " " + g.gameMode + " " + b.board.score + " " + b.board.tiki + ":";
        for (int r = 0; r < b.board.nRow; r++)
            for (int c = 0; c < b.board.nCol; c++)
                s += " " + b.board.getBox(r, c);
        return s;
    }

    void toMainMenu() throws Exception
    {
        waitFor("the main menu", x -> x.rootLayer == 4 && idle(x) && x.is_layer_on_top(x.menuWindow));
    }

    @Test
    public void a_pauseSavesAndContinueRestoresTheGame() throws Exception
    {
        BoardLayer b = play(0, 0);
        g = b.maglet;
        spell(b, "cats", 1, 0, 1, 1, 1, 2, 1, 3);
        press(SELECT);
        settle(b);
        // The right soft key pauses, which saves. The state is taken after this so it matches what
        // was saved.
        press(RIGHT_SOFT);
        String saved = state(b);
        int time = b.timeSpent;
        press(UP, SELECT); // Quit
        toMainMenu();
        // With a save present, Continue (30) is the first option and is highlighted.
        assertEquals(30, g.menuWindow.optionIds[0]);
        assertEquals(30, g.menuWindow.selectedOptionId);
        press(SELECT);
        waitFor("the saved game", x -> x.rootLayer == 3 && idle(x));
        b = layer(BoardLayer.class);
        settle(b);
        assertEquals(saved, state(b));
        // The restored time may have run on a little, so up to 2000 more is accepted.
        assertTrue(b.timeSpent + " " + time, b.timeSpent >= time && b.timeSpent < time + 2000);
    }

    @Test
    public void b_relaxedGameAsksBeforeOverwritingTheSave() throws Exception
    {
        // Pauses and quits the continued game, so a save exists again.
        press(RIGHT_SOFT, UP, SELECT);
        toMainMenu();
        // DOWN moves from Continue to the relaxed option. Starting a new game then asks first,
        // with No highlighted.
        press(DOWN, SELECT);
        assertTrue(g.is_layer_on_top(g.systemWindow));
        assertEquals(text(44), g.systemWindow.message.toString());
        press(SELECT); // No
        assertTrue(g.is_layer_on_top(g.menuWindow));
        assertEquals(30, g.menuWindow.optionIds[0]);
        // Selects relaxed again, moves UP to the other answer and confirms, which leads to the
        // level selection.
        press(SELECT, UP, SELECT);
        assertTrue(g.is_layer_on_top(g.levelSelectWindow));
    }

    @Test
    public void c_aSolvedLevelLeavesNoContinue() throws Exception
    {
        // Level selection is left open by b_; SELECT opens the highlighted level, and the next
        // SELECT closes its tutorial.
        press(SELECT);
        waitFor("level 1", x -> x.rootLayer == 3 && idle(x));
        BoardLayer b = layer(BoardLayer.class);
        press(SELECT);
        settle(b);
        spell(b, "cat", 3, 1, 3, 2, 3, 3);
        press(SELECT);
        waitFor("the results", x -> x.is_layer_on_top(b.scoreWindow));
        // After solving, a fresh main menu has no Continue: its first option is 35 again.
        menu();
        assertEquals(35, g.menuWindow.optionIds[0]);
    }
}
