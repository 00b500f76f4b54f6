/*
 * Plays levels end to end on the headless phone by pressing keys, waiting for the game to settle,
 * and then reading the board's state. The tests run in name order and share the static game and
 * board layer, so each one starts where the one before left off, and running one alone or in
 * another order breaks them.
 */
package com.ralvidor.kahuna;

import static com.ralvidor.maglet.Phone.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralvidor.RalvidorGame;

/** Playing a level on the headless phone: the cursor, the word light, words, swaps, bombs, the pause menu, the clock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardPlayTest
{
    static RalvidorGame g;
    static BoardLayer b; // a_ to e_: relaxed level 1 (4x5, stones under (3,1) (3,2) (3,3)); f_ to h_: level 6

    /**
     * Gives a box's letter value, where 1 is a and 26 is z, as value(1, 3) after spelling xqz
     * shows.
     */
    int value(int row, int col)
    {
        return b.board.getValue(b.board.getBox(row, col));
    }

    int stone(int row, int col)
    {
        return b.board.getStoneLevel(b.board.getBox(row, col));
    }

    String shown()
    {
        return g.systemWindow.message.toString();
    }

    @Test
    public void a_tutorialThenTheCursorMovesWithArrowsAndDiagonals() throws Exception
    {
        // Level 1 opens with a tutorial in the system window, and SELECT closes it before play.
        b = open(0, 0);
        g = b.maglet;
        assertTrue(g.is_layer_on_top(g.systemWindow));
        assertEquals(text(91), shown());
        press(SELECT);
        settle(b);
        String path = "";
        // The arrows move one box, and keys 1, 9, 3 and 7 move diagonally, so from 2,2 the path
        // runs 2,3 3,3 3,2 2,2, then 1,1, 2,2, 1,3, 2,2.
        for (int k : new int[] { RIGHT, DOWN, LEFT, UP, 49, 57, 51, 55 })
        {
            press(k);
            path += b.cursorRow + "," + b.cursorCol + " ";
        }
        assertEquals("2,3 3,3 3,2 2,2 1,1 2,2 1,3 2,2 ", path);
    }

    @Test
    public void b_theLightTellsWordsAndOnlyGreenOnesComplete() throws Exception
    {
        spell(b, "ca", 1, 1, 1, 2);
        // 2 means the letters so far begin a word, 1 that they form one, and 0 neither.
        assertEquals(2, b.wordTestResult);
        spell(b, "t", 1, 3);
        assertEquals(1, b.wordTestResult);
        int score = b.board.score;
        press(SELECT);
        assertEquals("cat", b.wordHistory[0].toString());
        assertTrue(b.board.score > score);
        settle(b);

        spell(b, "xqz", 1, 1, 1, 2, 1, 3);
        assertEquals(0, b.wordTestResult);
        // SELECT on a non-word clears the selection without completing a word, and its letters
        // stay on the board.
        press(SELECT);
        assertEquals(0, b.selectionLength);
        assertEquals(1, b.board.completedWordCount);
        assertEquals('z' - 'a' + 1, value(1, 3));

        // The ? tile counts as any letter, so c?t completes as a word.
        spell(b, "c?t", 1, 1, 1, 2, 1, 3);
        assertEquals(1, b.wordTestResult);
        press(SELECT);
        assertEquals(2, b.board.completedWordCount);
        settle(b);
    }

    @Test
    public void c_twoSelectedLettersSwapAndBackUndoes() throws Exception
    {
        spell(b, "ab", 2, 2, 2, 3);
        // With one letter left selected, selecting the box next to it and pressing SELECT again
        // swaps the two letters, and LEFT_SOFT then undoes the swap.
        press(LEFT_SOFT);
        assertEquals(1, b.selectionLength);
        cursor(b, 2, 3);
        press(SELECT, SELECT);
        assertTrue(b.board.swapped);
        assertEquals("2 1", value(2, 2) + " " + value(2, 3));
        press(LEFT_SOFT);
        assertFalse(b.board.swapped);
        assertEquals("1 2", value(2, 2) + " " + value(2, 3));
    }

    @Test
    public void d_aSixLetterWordLeavesABombThatBlastsItsNeighbours() throws Exception
    {
        spell(b, "garden", 1, 0, 1, 1, 1, 2, 1, 3, 1, 4, 2, 3);
        press(SELECT);
        settle(b);
        // The six-letter word leaves a bomb, value 27, at (2,3), the box of its last letter.
        assertEquals(27, value(2, 3));
        // The bomb is spelled as the dot and is part of the word; its strength-1 blast leaves
        // stone levels 1, 1 and 0 under (3,1), (3,2) and (3,3).
        spell(b, "ca.", 2, 1, 2, 2, 2, 3);
        assertEquals(1, b.wordTestResult);
        press(SELECT);
        assertEquals(1, b.board.completeWordBombStrenght);
        assertEquals("1 1 0", stone(3, 1) + " " + stone(3, 2) + " " + stone(3, 3));
        settle(b);
    }

    @Test
    public void e_breakingTheLastStonesSolvesTheLevel() throws Exception
    {
        int score = b.board.score, tiki = b.board.tiki;
        // cats runs over the boxes above the remaining stones; breaking them solves the level,
        // raises score and tiki, and opens the results window.
        spell(b, "cats", 3, 0, 3, 1, 3, 2, 2, 3);
        press(SELECT);
        assertEquals("0 0", stone(3, 1) + " " + stone(3, 2));
        assertTrue(b.board.score > score);
        assertTrue(b.board.tiki > tiki);
        waitFor("the results", x -> x.is_layer_on_top(b.scoreWindow));
        assertTrue(b.solved);
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 5; c++)
                assertNotEquals(0, value(r, c));
    }

    @Test
    public void f_theBonusWordGives400PointsAndABomb() throws Exception
    {
        // Unlocks all levels so that play can open level 6 directly.
        RalvidorGame.cheatPlayAllLevels = true;
        b = play(0, 5);
        spell(b, "sun", 4, 1, 4, 2, 4, 3);
        assertEquals(1, b.wordTestResult);
        press(SELECT);
        assertEquals(30 + 400, b.board.score); // s, u, n: 1 point each, x10 for 3 letters
        assertTrue(b.foundBonusWord);
        assertEquals(27, value(4, 3));
        settle(b);
    }

    @Test
    public void g_dragAndMultiTapInput() throws Exception
    {
        // The third pause-menu option shows id 46, and SELECT switches it to 47 in place.
        press(RIGHT_SOFT, DOWN, DOWN);
        assertEquals(46, g.menuWindow.selectedOptionId);
        press(SELECT);
        assertEquals(47, g.menuWindow.selectedOptionId);
        press(UP, UP, SELECT);
        assertEquals(text(61), shown());
        press(SELECT);
        cursor(b, 1, 1);
        // SELECT starts a drag: each arrow adds the next box, and moving back removes the last
        // one.
        press(SELECT, RIGHT, RIGHT);
        assertEquals(3, b.selectionLength);
        press(LEFT);
        assertEquals(2, b.selectionLength);
        press(LEFT_SOFT, LEFT_SOFT);

        // This menu sequence sets input mode 2, in which digit keys type letters.
        press(RIGHT_SOFT, DOWN, DOWN, SELECT, UP, UP, SELECT);
        assertEquals(2, g.inputMode);
        // The board is changed while holding the monitor of g, so these writes cannot interleave
        // with code that synchronizes on the game.
        synchronized (g)
        {
            for (int r = 0; r < 5; r++)
                for (int c = 0; c < 5; c++)
                    b.board.setValue(r, c, 5); // e
            b.board.setValue(1, 1, 3);
            b.board.setValue(1, 3, 3);
            b.board.setValue(2, 2, 1);
            b.board.setValue(3, 2, 20);
        }
        press(50, 50, 56); // c a t: from (1,1) or (1,3)
        assertEquals("cat", b.word.toString());
        int first = b.selectionCol[0];
        // Two paths spell cat here, and RIGHT switches the selection to the other one, moving
        // column 1 to 3 or column 3 to 1.
        press(RIGHT);
        assertEquals(4 - first, b.selectionCol[0]);
        press(SELECT);
        assertEquals(2, b.board.completedWordCount);
        settle(b);
        synchronized (g)
        {
            // Loads a level of 9 rows and 4 columns whose only c is in the last row, to check that
            // typed letters find it.
            b.board.readLevel(new java.io.ByteArrayInputStream("9 4 600 1 1 - eee1 eee. eee. eee. eee. eee. eee. eee. ece.".getBytes()));
        }
        press(SELECT); // the tutorial
        settle(b);
        press(50, 51, 50); // c e c: the only c is in row 8
        assertEquals(8, b.selectionRow[0]);
        assertEquals("ce", b.word.toString());
        press(LEFT_SOFT);
        press(RIGHT_SOFT, DOWN, DOWN, SELECT, UP, UP, SELECT);
        assertEquals(0, g.inputMode);
    }

    @Test
    public void h_backOnThePauseMenuResumesTheGameAsItWas() throws Exception
    {
        spell(b, "ab", 1, 1, 1, 2);
        // The left soft key backs out of the pause menu to the board with the selection kept.
        press(RIGHT_SOFT, LEFT_SOFT);
        assertTrue(g.is_layer_on_top(b));
        int kept = b.selectionLength;
        press(LEFT_SOFT, LEFT_SOFT);
        assertEquals(2, kept);
    }

    @Test
    public void i_pauseMenuContinueVolcanoTutorialQuit() throws Exception
    {
        press(RIGHT_SOFT);
        String items = "";
        for (int i = 0; i < g.menuWindow.optionCount; i++)
            items += g.menuWindow.optionIds[i] + " ";
        assertEquals("30 31 46 78 26 ", items);
        press(SELECT);
        assertTrue(g.is_layer_on_top(b));

        press(RIGHT_SOFT, DOWN, SELECT);
        assertTrue(g.is_layer_on_top(b));
        // The volcano option records the time spent when it is used; used again right after, it
        // shows text 56 instead.
        assertEquals(b.timeSpent, b.lastVolcanoTime);
        settle(b);
        press(RIGHT_SOFT, DOWN, SELECT);
        assertEquals(text(56), shown());
        press(SELECT);

        press(RIGHT_SOFT, DOWN, DOWN, DOWN, SELECT);
        assertEquals(text(96), shown());
        press(SELECT, DOWN, SELECT);
        // Confirming quit ends on root layer 4 with the menu window on top.
        waitFor("the main menu", x -> x.rootLayer == 4 && idle(x) && x.is_layer_on_top(x.menuWindow));
    }

    @Test
    public void j_timedGameEndsWhenTimeIsUp() throws Exception
    {
        b = play(1, 0);
        Thread.sleep(500);
        assertTrue(b.timeSpent > 0 && b.timeSpent < b.board.timeAllowed);
        synchronized (g)
        {
            // Jumps to 100 ms before the limit, so the clock runs out while waitFor is waiting.
            b.timeSpent = b.board.timeAllowed - 100;
        }
        waitFor("the results", x -> x.is_layer_on_top(b.scoreWindow));
        assertEquals(text(79), b.scoreWindow.title.toString());
        assertEquals(0, g.score.getTime(0, 1));
    }
}
