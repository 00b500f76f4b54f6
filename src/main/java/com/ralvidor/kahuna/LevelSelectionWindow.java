package com.ralvidor.kahuna;

import com.ralvidor.K;
import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorStringBuffer;
import com.ralvidor.Window;
import com.ralvidor.pykegame.RalvidorLayer;

/**
 * Lists the levels with their best score in the current mode. A level is open when it is
 * the first one or the one before it is solved in this mode; SELECT starts an open level.
 */
public class LevelSelectionWindow extends Window
{
    public int[] levels;

    public LevelSelectionWindow(RalvidorGame maglet)
    {
        super(maglet);
    }

    public boolean isSolved(int level)
    {
        return maglet.score.getTime(level, maglet.gameMode) != 0;
    }

    public boolean isOpen(int level)
    {
        return level == 0 || isSolved(level - 1) || RalvidorGame.cheatPlayAllLevels;
    }

    public void open(RalvidorLayer owner)
    {
        if (levels == null)
        {
            levels = new int[K.numberOfLevel];
            for (int i = 0; i < levels.length; ++i)
                levels[i] = i;
        }
        int first = 0;
        while (first < levels.length - 1 && isSolved(first))
            ++first;
        setupOptions(levels, 0, levels.length, first, -1, levels.length, false);
        closeOnConfirmOption = false;
        pack(false);
        super.open(owner);
    }

    /** Back on the list that follows a level's results leaves the board for the main menu. */
    public void close()
    {
        if (opened && owner instanceof BoardLayer)
        {
            _close();
            maglet.changeRootLayer(RalvidorGame.ROOT_LAYER_MAIN_MENU);
        }
        else
            super.close();
    }

    /** "Standard 12 - 1520", "Bonus 3 - locked" */
    public void appendOptionText(int level, RalvidorStringBuffer buf)
    {
        buf.append(level < 100 ? "Standard " : level < 125 ? "Bonus " : "Challenge ");
        buf.append(level < 100 ? level + 1 : level < 125 ? level - 99 : level - 124);
        buf.append(" - ");
        if (!isOpen(level))
            buf.append("locked");
        else
            buf.append(String.valueOf(maglet.score.getScore(level, maglet.gameMode)));
    }

    public void confirm(int index)
    {
        selectedIndex = index;
        updateSelectedOptionId();
        if (!isOpen(selectedOptionId))
        {
            maglet.showSystemMessage("This level is locked: solve the one before it first.", this, -1);
            return;
        }
        maglet.levelId = selectedOptionId;
        maglet.loadMethod = RalvidorGame.LOAD_METHOD_ROM;
        maglet.changeRootLayer(RalvidorGame.ROOT_LAYER_BOARD);
    }
}
