/*
 * Builds the results text for the level just played into one buffer. It compares this game's
 * score, tiki, average word length, time and bonus word with the bests stored in Score for the
 * current level and mode, then opens as a message window with no options. In active mode, running
 * past the allowed time drops the time bonus and plays no sound. Otherwise it plays the new-fish
 * or partial sound, and for a new fish it flags it for My Fish and saves the settings.
 */
package com.ralvidor.kahuna;

import com.ralvidor.Font;
import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorStringBuffer;
import com.ralvidor.Window;
import com.ralvidor.pykegame.RalvidorLayer;

/**
 * The results of a level over the board: this game's score, tiki, average word length,
 * time and bonus word beside the level's bests, and whether a new fish is free.
 */
public class ScoreWindow extends Window
{
    public BoardLayer boardLayer;
    public Font font;
    public RalvidorStringBuffer buf = new RalvidorStringBuffer(512);

    public ScoreWindow(RalvidorGame maglet, BoardLayer boardLayer, Font font)
    {
        super(maglet);
        this.boardLayer = boardLayer;
        this.font = font;
    }

    public void open(RalvidorLayer owner)
    {
        Board board = boardLayer.board;
        Score best = maglet.score;
        int level = maglet.levelId, mode = maglet.gameMode;
        // Only active mode has a time limit, so other modes are never timed out.
        boolean timeUp = boardLayer.timeSpent > board.timeAllowed && mode == BoardLayer.MODE_ACTIVE;
        // The average is in tenths of letters: 3 words totalling 14 letters give 140 / 3 = 46,
        // shown as 4.6. With no words it is 0, which avoids dividing by zero.
        int average = board.completedWordCount == 0 ? 0
            : board.completedWordLengthSum * 10 / board.completedWordCount;

        long total = board.getFinalScoreWithoutTimeBonus();
        if (mode == BoardLayer.MODE_ACTIVE && !timeUp)
            total += board.getTimeRemainingScore(board.timeAllowed - boardLayer.timeSpent);

        buf.clear();
        buf.append("        This game / Best\nScore: ");
        buf.append(String.valueOf(total));
        buf.append(" / ");
        buf.append(String.valueOf(best.getScore(level, mode)));
        buf.append("\nTiki: ");
        buf.append(board.tiki);
        buf.append("% / ");
        buf.append(best.getTiki(level, mode));
        buf.append("%\nAverage: ");
        appendTenths(average);
        buf.append(" / ");
        appendTenths(best.getAverage(level, mode));
        buf.append("\nTime: ");
        maglet.appendTime(boardLayer.timeSpent, buf);
        buf.append(" / ");
        maglet.appendTime(best.getTime(level, mode), buf);
        // The bonus line appears only when the board has a bonus word.
        if (board.bonusWord.length() > 0)
        {
            buf.append("\nBonus word: ");
            buf.append(boardLayer.foundBonusWord ? "found" : "missed");
            buf.append(best.foundBonusWord(level, mode) ? " / found" : " / missed");
        }
        if (!timeUp)
        {
            if (boardLayer.numberOfFreedFishAfterSolving > boardLayer.numberOfFreedFishBeforeSolving)
            {
                buf.append("\n\nA new fish is free! See it in Extras > My Fish.");
                boardLayer.playSound(boardLayer.soundNewFish);
                maglet.showMostRecentUnlockedFish = true;
                maglet.saveSettings();
            }
            else
                boardLayer.playSound(boardLayer.soundPartialFish);
        }
        setupMessage(font, buf.chars, 0, buf.length);
        setuptNoOptions();
        super.open(owner);
    }

    public void appendTenths(int tenths)
    {
        buf.append(tenths / 10);
        buf.append('.');
        buf.append(tenths % 10);
    }
}
