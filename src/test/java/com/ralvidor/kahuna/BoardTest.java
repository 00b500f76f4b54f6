/*
 * Exercises Board directly: levels read from text, falling and spawning, stones, locks and bombs,
 * scoring under two rule sets, and saving and loading. Each test seeds the shared random generator
 * with 1, so spawned letters are the same from run to run.
 */
package com.ralvidor.kahuna;

import static org.junit.Assert.*;

import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorIO;

import java.io.ByteArrayInputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Board's rules without the phone: gravity, stones, locks, bombs, scoring, saving. */
public class BoardTest
{
    @Before
    public void seed()
    {
        RalvidorGame.random = new Random(1);
    }

    static Board level(String text)
    {
        // Every test board gets the same letter frequencies and relaxed score rules before its
        // level text is read, and readLevel must succeed.
        Board b = new Board();
        b.setLetterFrequency("/letterFrequency.bin");
        b.setScoreRules("/relaxed.scorerules");
        assertTrue(b.readLevel(new ByteArrayInputStream(text.getBytes())));
        return b;
    }

    static int[] a(int... v)
    {
        return v;
    }

    int value(Board b, int r, int c)
    {
        return b.getValue(b.getBox(r, c));
    }

    @Test
    public void fallsOneStepAndSpawnsAtTheTopOfEachRun()
    {
        // In a column of three with a at the top, each fallAndSpawn moves the letter down one box
        // and returns true, and the third call finds nothing to move; with this header the top box
        // stays 0.
        Board b = level("3 1 60 1 0 -\na 0 0\n");
        assertTrue(b.fallAndSpawn());
        assertEquals(0, value(b, 0, 0));
        assertEquals(1, value(b, 1, 0));
        assertTrue(b.fallAndSpawn());
        assertFalse(b.fallAndSpawn());
        assertEquals(1, value(b, 2, 0));

        // a hole stops falling; the box under it spawns its own letters
        b = level("3 2 60 1 1 -\n0a 0. 00\n");
        // The hole at (1,1) stops column 1, so the box above it fills on its own; three steps
        // settle the board, and exists is false for the hole and for boxes outside the board.
        int steps = 0;
        while (b.fallAndSpawn())
            steps++;
        assertEquals(3, steps);
        assertEquals(1, value(b, 0, 1));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 2; c++)
                assertEquals(b.exists(r, c), !b.isEmpty(b.getBox(r, c)));
        assertFalse(b.exists(1, 1));
        assertFalse(b.exists(-1, 0));
        assertFalse(b.exists(0, 2));
    }

    @Test
    public void stonesLocksAndGeneratedBomb()
    {
        Board b = level("2 6 60 1 0 -\n320000 000000\n");
        for (int c = 0; c < 6; c++)
            b.setValue(0, c, 1 + c);
        // Completing columns 0 to 2 of row 0 removes the lock at column 0 but keeps its letter,
        // and leaves the box at column 1 empty over a stone of level 1.
        b.completeWord(a(0, 0, 0), a(0, 1, 2), 0, 3, 0);
        short locked = b.getBox(0, 0), strong = b.getBox(0, 1);
        assertEquals(0, b.getLockLevel(locked));
        assertEquals(1, b.getValue(locked));
        assertEquals(1, b.getStoneLevel(strong));
        assertTrue(b.isEmpty(strong));
        assertEquals(2, b.completeWordStoneStrenght);
        assertEquals(1, b.completedWordCount);

        for (int c = 0; c < 6; c++)
            b.setValue(1, c, 5);
        // A six-letter word turns its last box into a ? bomb of strength 1, and the word lengths
        // add up to 3 + 6 = 9.
        b.completeWord(a(1, 1, 1, 1, 1, 1), a(0, 1, 2, 3, 4, 5), 0, 6, 0);
        assertEquals('?', Board.valueToChar(value(b, 1, 5)));
        assertEquals(1, b.getBombStrenght(value(b, 1, 5)));
        assertEquals(9, b.completedWordLengthSum);
        assertTrue(b.tiki > 0);
    }

    @Test
    public void bombReachAtCornerAndMiddle()
    {
        // strength: boxes hit at the corner (0,0), at the middle (4,4) of a 9x9 board
        int[][] reach = { {}, {3, 5}, {4, 9}, {9, 25}, {16, 49}, {17, 17}, {81, 81} };
        StringBuffer text = new StringBuffer("9 9 60 1 0 -\n");
        for (int r = 0; r < 9; r++)
            text.append("111111111\n");
        for (int s = 1; s <= 6; s++)
        {
            for (int m = 0; m < 2; m++)
            {
                Board b = level(text.toString());
                // getGeneratedBombValue(s + 5) must give a bomb of strength s, so 6 gives 1, as
                // the six-letter word in stonesLocksAndGeneratedBomb does.
                b.setValue(4 * m, 4 * m, b.getGeneratedBombValue(s + 5));
                b.completeWord(a(4 * m), a(4 * m), 0, 1, 0);
                assertEquals(s, b.completeWordBombStrenght);
                int hit = 0;
                for (int r = 0; r < 9; r++)
                    for (int c = 0; c < 9; c++)
                        hit += 1 - b.getStoneLevel(b.getBox(r, c));
                assertEquals("strength " + s, reach[s][m], hit);
            }
        }
    }

    @Test
    public void solvedOnlyWhenNoStoneLeft()
    {
        Board b = level("2 3 60 1 1 -\n000 010\n");
        while (b.fallAndSpawn());
        assertFalse(b.solved);
        // The word breaks the only stone, but solved becomes true only after the board has settled
        // again.
        b.completeWord(a(1, 1, 1), a(0, 1, 2), 0, 3, 0);
        assertFalse(b.solved);
        while (b.fallAndSpawn());
        assertTrue(b.solved);
    }

    @Test
    public void timedRulesScoreMore()
    {
        long[] score = new long[2];
        int[] time = new int[2];
        String[] rules = { "/relaxed.scorerules", "/timed.scorerules" };
        for (int m = 0; m < 2; m++)
        {
            Board b = level("1 4 60 1 0 -\ncats\n");
            b.setScoreRules(rules[m]);
            b.completeWord(a(0, 0, 0, 0), a(0, 1, 2, 3), 0, 4, m);
            assertTrue(b.score > 0);
            score[m] = b.getFinalScoreWithoutTimeBonus();
            time[m] = b.getTimeRemainingScore(30000);
        }
        assertTrue(score[1] > score[0]);
        // Timed rules give more both for the word itself and for 30000 ms left.
        assertTrue(time[1] > time[0]);
    }

    @Test
    public void saveAndLoadRoundTripAndCutOffFile()
    {
        Board b = level("3 4 90 1 1 tiki\n0123 4567 8ABa\n");
        b.setValue(0, 0, 3);
        // The swap is saved too, so after loading, unswap puts value 3 back at (0,0).
        b.swap(0, 0, 0, 1);
        b.score = 1234;
        b.tiki = 42;
        byte[] data = new byte[2048];
        RalvidorIO io = new RalvidorIO();
        io.bind(data, 0, data.length);
        b.save(io);
        assertNull(io.exception);
        int size = io.pointer;

        Board l = new Board();
        io.bind(data, 0, size);
        assertTrue(l.load(io));
        assertEquals(3, l.nRow);
        assertEquals(4, l.nCol);
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 4; c++)
                assertEquals(b.getBox(r, c), l.getBox(r, c));
        assertEquals("tiki", l.bonusWord);
        // The header's 90 seconds is stored as 90000 ms.
        assertEquals(90000, l.timeAllowed);
        assertEquals(1234, l.score);
        assertEquals(42, l.tiki);
        assertTrue(l.swapped && l.showTiki && l.calculateSpawn);
        assertEquals(1, l.swapCol2);
        l.unswap();
        assertEquals(3, value(l, 0, 0));

        // Every cut-off copy of the saved data, at steps of 7 bytes, must fail to load and leave
        // the exception set.
        for (int cut = 0; cut < size; cut += 7)
        {
            io.bind(data, 0, cut);
            assertFalse(new Board().load(io));
            assertNotNull(io.exception);
        }
    }
}
