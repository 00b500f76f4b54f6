/*
 * Checks Score on its own: per-level values kept apart by mode, a write/read round trip through
 * RalvidorIO, a truncated read, and how freed fish are counted.
 */
package com.ralvidor.kahuna;

import static org.junit.Assert.assertEquals;

import com.ralvidor.K;
import com.ralvidor.RalvidorIO;

import org.junit.Test;

public class ScoreTest
{
    private Score newScore()
    {
        // Sets the shared static K counts to fixed values before each Score is built.
        K.numberOfLevel = 150;
        K.modeCount = 2;
        K.numberOfFish = 30;
        return new Score();
    }

    @Test
    public void modesApartAndRoundTrip()
    {
        Score s = newScore();
        // 5000000000 is above the int range, so it checks that scores keep the full long value.
        s.setScore(7, 0, 5000000000L);
        s.setScore(7, 1, 12);
        // 149 is the last of the 150 levels.
        s.setTiki(149, 1, 3);
        s.setAverage(7, 1, 45);
        s.setTime(7, 0, 60000);
        s.setFoundBonusWord(7, 1, true);
        assertEquals(5000000000L, s.getScore(7, 0));
        assertEquals(12, s.getScore(7, 1));
        assertEquals(0, s.getTime(7, 1));
        assertEquals(false, s.foundBonusWord(7, 0));

        byte[] b = new byte[8000];
        RalvidorIO io = new RalvidorIO();
        io.bind(b, 0, b.length);
        s.write(io);
        // io.pointer after write is the number of bytes written, used to bind the reads.
        int len = io.pointer;
        Score t = newScore();
        io.bind(b, 0, len);
        t.read(io);
        assertEquals(5000000000L, t.getScore(7, 0));
        assertEquals(12, t.getScore(7, 1));
        assertEquals(3, t.getTiki(149, 1));
        assertEquals(45, t.getAverage(7, 1));
        assertEquals(60000, t.getTime(7, 0));
        assertEquals(true, t.foundBonusWord(7, 1));

        Score u = newScore();
        // One byte short of the written data: the score at level 7, mode 0 reads back as 0 instead
        // of the saved value.
        io.bind(b, 0, len - 1);
        u.read(io);
        assertEquals(0, u.getScore(7, 0));
    }

    @Test
    public void freedFishes()
    {
        Score s = newScore();
        for (int i = 0; i < 4; ++i)
            s.setTime(i, i & 1, 1000);
        assertEquals(0, s.getNumberOfFreedFishes());
        // A second mode on level 0 adds no new level, so the count stays 0.
        s.setTime(0, 1, 1000);
        assertEquals(0, s.getNumberOfFreedFishes());
        // Level 4 makes five levels, 0 to 4, with a time in some mode, which frees one fish.
        s.setTime(4, 0, 1000);
        assertEquals(1, s.getNumberOfFreedFishes());
        for (int i = 0; i < 150; ++i)
            s.setTime(i, 1, 1000);
        // All 150 levels give 30 fish, one for every five levels.
        assertEquals(30, s.getNumberOfFreedFishes());
    }
}
