/*
 * Solves levels by spelling words on the shared game and checks the results text, the best score
 * kept in Score, the levels this opens and the first fish freed. The tests run in name order
 * because each builds on the scores recorded before it. solveLevel1 plays relaxed level 1, submits
 * the word and returns the text of the score window.
 */
package com.ralvidor.kahuna;

import static com.ralvidor.maglet.Phone.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorStringBuffer;

/** The results of a solved level, the best results and the levels they open, the fish they free. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest
{
    static RalvidorGame g;
    /**
     * Static so that the lambdas passed to waitFor can reach the board set by solveLevel1.
     */
    static BoardLayer b;

    /** Solves relaxed level 1 (stones under row 3, columns 1-3) with a word and returns the results text. */
    static String solveLevel1(String word, int... rc) throws Exception
    {
        b = play(0, 0);
        g = b.maglet;
        spell(b, word, rc);
        // SELECT submits the selected word; the results appear once the board has finished.
        press(SELECT);
        waitFor("the results", x -> x.is_layer_on_top(b.scoreWindow));
        return b.scoreWindow.message.toString();
    }

    @Test
    public void a_resultsThenTheLevelSelectionWithTheBestAndTheNextLevelOpenThenBackToTheMainMenu() throws Exception
    {
        // A four-letter word on row 3, columns 0 to 3.
        String m = solveLevel1("cats", 3, 0, 3, 1, 3, 2, 3, 3);
        // Read after solving, so best is the score this game recorded.
        long best = g.score.getScore(0, 0);
        assertEquals(text(80), b.scoreWindow.title.toString());
        assertTrue(m, m.contains("Tiki: 5% / 5%") && m.contains("Average: 4.0 / 4.0") && m.contains("Time: 00:0"));
        press(SELECT);
        LevelSelectionWindow w = (LevelSelectionWindow)g.levelSelectWindow;
        assertTrue(g.is_layer_on_top(w));
        RalvidorStringBuffer level1 = new RalvidorStringBuffer(64);
        // Index 0 of the level list is level 1, shown with its best score.
        w.appendOptionText(0, level1);
        assertEquals("Standard 1 - " + best, level1.toString());
        // Solving level 1 opens index 1 (level 2) but not index 2.
        assertTrue(w.isOpen(1));
        assertFalse(w.isOpen(2));
        assertTrue(m, m.contains("Score: " + best + " / " + best)); // this game's score is the one recorded
        press(LEFT_SOFT);
        waitFor("the main menu", x -> x.rootLayer == 4 && idle(x) && x.is_layer_on_top(x.menuWindow));
        assertEquals(35, g.menuWindow.optionIds[0]); // no Continue
    }

    @Test
    public void b_aLowerScoreKeepsTheBest() throws Exception
    {
        // Depends on a_: this is the best score it recorded.
        long best = g.score.getScore(0, 0);
        // Three letters instead of four give a lower score, so the stored best must stay the same.
        String m = solveLevel1("cat", 3, 1, 3, 2, 3, 3);
        assertEquals(best, g.score.getScore(0, 0));
        // The number after " / " on the score line is the best score.
        assertTrue(m, m.contains(" / " + best + "\n"));
    }

    @Test
    public void c_solvingTheFifthLevelFreesTheFirstFish() throws Exception
    {
        synchronized (g)
        {
            // Level 0 already has a time from a_. With levels 1 to 3 added, solving index 4 makes
            // five solved levels, which Score counts as one freed fish.
            for (int i = 1; i < 4; i++)
                g.score.setTime(i, 0, 60000);
        }
        b = play(0, 4);
        spell(b, "c.t", 4, 1, 4, 2, 4, 3); // a bomb of strength 2 between: it breaks every stone
        press(SELECT);
        waitFor("the results", x -> x.is_layer_on_top(b.scoreWindow));
        assertEquals(1, g.score.getNumberOfFreedFishes());
        assertTrue(b.scoreWindow.message.toString().contains("fish is free"));
        // The flag set here makes My Fish open on the newest fish next time.
        assertTrue(g.showMostRecentUnlockedFish);
    }
}
