package com.ralvidor.kahuna;

import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorIO;
import com.ralvidor.maglet.Maglet;

import java.io.InputStream;

/**
 * The rules of a level: a grid of boxes holding letters, bombs, stones and locks.
 * A box is a short: bits 0-5 value (0 empty, 1-26 a-z, 27-32 bomb of strength 1-6),
 * bits 6-7 stone level, bits 8-9 lock level, bit 10 set when the box exists.
 * Gravity: a value falls into the empty existing box below it; a missing box is a hole
 * that stops it. Locks do not hold letters. With calculateSpawn, every empty existing box
 * with no existing box above it (the top of each run of boxes) gets a random letter.
 * Bomb reach (the bomb's box is in the word; bombs hit by a blast do not chain):
 * 1 the 4 orthogonal neighbours, 2 the 8 neighbours, 3 a 5x5 square, 4 a 7x7 square,
 * 5 its whole row and column, 6 the whole board.
 */
public class Board
{
    /**
     * Bit 11 (HIT) marks a box already struck by the current word and is cleared before
     * completeWord returns. Values above BOMB are bombs: value 29 is BOMB + 3, a bomb of strength
     * 3.
     */
    private static final int EXISTS = 0x400, HIT = 0x800, BOMB = 26;

    public BoardLayer listener;
    public int nRow, nCol;
    /**
     * Allocated at the largest size; only the first nRow rows and nCol columns are in play.
     */
    private short[][] boxes = new short[BoardLayer.BOARD_MAX_ROW][BoardLayer.BOARD_MAX_COL];

    public boolean swapped;
    public int swapRow1, swapCol1, swapRow2, swapCol2;
    public int completeWordBombStrenght, completeWordStoneStrenght;
    public int score, tiki;
    public boolean showTiki, calculateSpawn;
    public String bonusWord = "";
    public int timeAllowed;
    public int completedWordCount, completedWordLengthSum;
    boolean solved; // onSolved fired (package-private for tests)

    private int[] frequency;
    private int frequencyTotal;
    /** 26 letter values, 10 length factors (3..12+ letters), tiki per letter beyond 3, final points per tiki, points per second left. */
    private int[] rules = new int[39];

    public short getBox(int row, int col)
    {
        // Outside the board this returns 0, which reads as a missing, empty box, so neighbour
        // scans at the edges need no bounds checks.
        return (row >= 0 && row < nRow && col >= 0 && col < nCol) ? boxes[row][col] : 0;
    }

    public boolean exists(short box) { return (box & EXISTS) != 0; }
    public boolean exists(int row, int col) { return exists(getBox(row, col)); }
    public boolean isEmpty(short box) { return getValue(box) == 0; }
    public int getValue(short box) { return box & 0x3F; }
    public int getStoneLevel(short box) { return (box >> 6) & 3; }
    public int getLockLevel(short box) { return (box >> 8) & 3; }

    public void setValue(int row, int col, int value)
    {
        // A missing box keeps no value; the stone, lock and exists bits are kept.
        if (exists(row, col))
            boxes[row][col] = (short)((boxes[row][col] & ~0x3F) | value);
    }

    /** ' ' for empty, 'a'..'z' for letters, '?' for bombs (a bomb is a joker in a word). */
    public static char valueToChar(int value)
    {
        return value == 0 ? ' ' : value <= BOMB ? (char)('a' + value - 1) : '?';
    }

    /** A bomb is drawn as its strength, '1'..'6'. */
    public static char bombToChar(int strength)
    {
        return (char)('0' + strength);
    }

    public int getBombStrenght(int value)
    {
        // Only meaningful for a value above BOMB.
        return value - BOMB;
    }

    /** 6 letters leave a bomb of strength 1, 7 letters 2, ... 11+ letters 6. */
    public int getGeneratedBombValue(int length)
    {
        // For example 8 letters give BOMB + 3; anything under 7 letters gives strength 1.
        return BOMB + Math.max(1, Math.min(6, length - 5));
    }

    /** 26 bytes: the spawn weight of a..z. */
    public void setLetterFrequency(String resource)
    {
        try
        {
            InputStream in = Maglet.getResourceInputStream(resource);
            int[] f = new int[26];
            int t = 0;
            // Each weight is 0..255.
            for (int i = 0; i < 26; i++)
                t += f[i] = in.read() & 0xFF;
            in.close();
            // Both are set only after all 26 bytes were read; on failure the old table stays, and
            // with no table spawning is uniform.
            frequency = f;
            frequencyTotal = t;
        }
        catch (Exception e)
        {
        }
    }

    /** The 39 numbers of {@link #rules}, as text separated by white space; '#' starts a comment. */
    public void setScoreRules(String resource)
    {
        try
        {
            InputStream in = Maglet.getResourceInputStream(resource);
            // A failure part way leaves the entries already parsed changed and the rest as they
            // were.
            for (int i = 0; i < rules.length; i++)
                rules[i] = Integer.parseInt(token(in));
            in.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns the next run of characters above ' '; at the end of the stream it returns an empty
     * string, which makes the caller's parseInt throw.
     */
    private static String token(InputStream in) throws java.io.IOException
    {
        StringBuffer b = new StringBuffer();
        int c;
        while ((c = in.read()) >= 0)
        {
            // A comment runs to the end of its line and also ends a token.
            if (c == '#')
                while (c >= 0 && c != '\n')
                    c = in.read();
            if (c > ' ')
                b.append((char)c);
            else if (b.length() > 0)
                break;
        }
        return b.toString();
    }

    /**
     * Text: "rows cols seconds showTiki(0/1) calculateSpawn(0/1) bonusWord('-' none)", then a
     * word of cols chars per row: '.' no box, '0'..'8' a box with stone d%3 and lock d/3,
     * 'a'..'z' a plain box holding that letter, 'A'..'F' a plain box holding a bomb of strength 1..6.
     */
    public boolean readLevel(InputStream in)
    {
        if (in == null)
            return false;
        try
        {
            int r = Integer.parseInt(token(in));
            int c = Integer.parseInt(token(in));
            // Seconds in the file, milliseconds in timeAllowed.
            timeAllowed = Integer.parseInt(token(in)) * 1000;
            showTiki = token(in).equals("1");
            calculateSpawn = token(in).equals("1");
            bonusWord = token(in);
            if (bonusWord.equals("-"))
                bonusWord = "";
            // The header fields above are already stored even when the size is rejected here.
            if (r < 1 || r > BoardLayer.BOARD_MAX_ROW || c < 1 || c > BoardLayer.BOARD_MAX_COL)
                return false;
            nRow = r;
            nCol = c;
            for (r = 0; r < nRow; r++)
            {
                String s = token(in);
                if (s.length() != nCol)
                    return false;
                for (c = 0; c < nCol; c++)
                {
                    char ch = s.charAt(c);
                    // Example: '5' is stone 2 with lock 1; 'C' is BOMB + 3. Any other character
                    // rejects the level.
                    int b = ch >= '0' && ch <= '8' ? EXISTS | ((ch - '0') % 3) << 6 | ((ch - '0') / 3) << 8
                        : ch >= 'a' && ch <= 'z' ? EXISTS | (ch - 'a' + 1)
                        : ch >= 'A' && ch <= 'F' ? EXISTS | (BOMB + ch - 'A' + 1)
                        : ch == '.' ? 0 : -1;
                    if (b < 0)
                        return false;
                    boxes[r][c] = (short)b;
                }
            }
            in.close();
        }
        catch (Exception e)
        {
            return false;
        }
        // Counters are reset only after a level parsed completely, so the listener sees the reset
        // board.
        score = tiki = completedWordCount = completedWordLengthSum = 0;
        swapped = solved = false;
        if (listener != null)
            listener.onNewBoard(this);
        return true;
    }

    /** One step of gravity and spawning; true while anything moved. Fires onSolved once when settled with no stone left. */
    public boolean fallAndSpawn()
    {
        boolean moved = false;
        for (int c = 0; c < nCol; c++)
        {
            // Bottom-up, so a value moves at most one row per call: the box it left is the lower
            // box only on the next row up, whose value then follows. Each call lowers a column by
            // one row, which the layer shows as one falling step.
            for (int r = nRow - 1; r > 0; r--)
            {
                short b = boxes[r][c], a = boxes[r - 1][c];
                if (exists(b) && isEmpty(b) && exists(a) && !isEmpty(a))
                {
                    setValue(r, c, getValue(a));
                    setValue(r - 1, c, 0);
                    moved = true;
                    if (listener != null)
                        listener.onFall(this, r - 1, c, r, c);
                }
            }
            for (int r = 0; r < nRow && calculateSpawn; r++)
            {
                // Row -1 does not exist, so the top row always counts as a run top. A spawned
                // letter falls on later calls.
                if (exists(r, c) && isEmpty(boxes[r][c]) && !exists(r - 1, c))
                {
                    // Weighted pick: with weights a=3, b=5 and v=4, a is skipped (v becomes 1) and
                    // b is chosen. Without a table v is already the letter index.
                    int v = RalvidorGame.rand() % (frequency == null ? 26 : frequencyTotal);
                    int l = 0;
                    while (frequency != null && v >= frequency[l])
                        v -= frequency[l++];
                    setValue(r, c, (frequency == null ? v : l) + 1);
                    moved = true;
                    if (listener != null)
                        listener.onSpawn(this, r, c);
                }
            }
        }
        // Checked only once nothing moves, so the level cannot end while letters are still
        // falling.
        if (!moved && !solved)
        {
            for (int r = 0; r < nRow; r++)
                for (int c = 0; c < nCol; c++)
                    if (getStoneLevel(boxes[r][c]) > 0)
                        return false;
            solved = true;
            if (listener != null)
                listener.onSolved(this);
        }
        return moved;
    }

    public void swap(int r1, int c1, int r2, int c2)
    {
        // No adjacency or existence check here; setValue skips a missing box.
        int v = getValue(getBox(r1, c1));
        setValue(r1, c1, getValue(getBox(r2, c2)));
        setValue(r2, c2, v);
        swapped = true;
        swapRow1 = r1;
        swapCol1 = c1;
        swapRow2 = r2;
        swapCol2 = c2;
        if (listener != null)
            listener.onSwapLetter(this, r1, c1, r2, c2);
    }

    public void unswap()
    {
        if (!swapped)
            return;
        // Swapping the recorded boxes again restores them.
        int v = getValue(getBox(swapRow1, swapCol1));
        setValue(swapRow1, swapCol1, getValue(getBox(swapRow2, swapCol2)));
        setValue(swapRow2, swapCol2, v);
        swapped = false;
        if (listener != null)
            listener.onUnSwapLetter(this, swapRow1, swapCol1, swapRow2, swapCol2);
    }

    /**
     * Removes the word's letters (a locked one loses a lock level and stays), lowers the
     * stones under them, blasts around its bombs, scores it (the mode's rules are the ones
     * set by setScoreRules) and leaves a bomb in the last box of a word of 6+ letters.
     */
    public void completeWord(int[] rows, int[] cols, int off, int len, int mode)
    {
        completeWordBombStrenght = completeWordStoneStrenght = 0;
        swapped = false;
        int sum = 0;
        // Strength of the bomb at each word position, 0 for a letter, read before the hits clear
        // the values; so bombs destroyed by a blast don't go off, and bombs add nothing to the
        // letter sum.
        int[] bombs = new int[len];
        for (int i = 0; i < len; i++)
        {
            int v = getValue(getBox(rows[off + i], cols[off + i]));
            if (v > BOMB)
                completeWordBombStrenght = Math.max(completeWordBombStrenght, bombs[i] = v - BOMB);
            else if (v > 0)
                sum += rules[v - 1];
        }
        // Word boxes are hit first, with strength 0, so their HIT marks keep blasts from striking
        // them a second time.
        for (int i = 0; i < len; i++)
            hit(rows[off + i], cols[off + i], 0);
        for (int i = 0; i < len; i++)
        {
            for (int r = 0; r < nRow && bombs[i] > 0; r++)
            {
                for (int c = 0; c < nCol; c++)
                {
                    int dr = Math.abs(r - rows[off + i]), dc = Math.abs(c - cols[off + i]);
                    int s = bombs[i];
                    // Strengths 2..4 hit a square of side 2s-1: 3x3, 5x5, 7x7.
                    if (s == 1 ? dr + dc <= 1 : s <= 4 ? Math.max(dr, dc) < s : s == 5 ? dr * dc == 0 : true)
                        hit(r, c, s);
                }
            }
        }
        // HIT must be cleared before the next word, or its boxes would be skipped.
        for (int r = 0; r < nRow; r++)
            for (int c = 0; c < nCol; c++)
                boxes[r][c] &= ~HIT;

        // Example: letter sum 10, 5 letters (factor rules[28] = 2), tiki 50: 10 * 2 * 150 / 100 =
        // 30. Words over 12 letters use the 12-letter factor. The tiki used is the one before this
        // word raises it.
        int change = sum * rules[26 + Math.max(0, Math.min(len, 12) - 3)] * (100 + tiki) / 100;
        score += change;
        if (listener != null)
            listener.onAlterScore(this, score, change);
        // Capped at 100: tiki 95, rules[36] = 4 and 6 letters give 100, a change of 5.
        change = Math.min(100, tiki + rules[36] * Math.max(0, len - 3)) - tiki;
        tiki += change;
        if (change != 0 && listener != null)
            listener.onAlterTiki(this, tiki, change);
        completedWordCount++;
        completedWordLengthSum += len;
        // Set after the hits, so it replaces whatever the last box kept.
        if (len >= 6)
            setValue(rows[off + len - 1], cols[off + len - 1], getGeneratedBombValue(len));
    }

    /** Hits a box once per word: a locked box loses a lock level (its value and stone stay), else the value goes and the stone drops a level. */
    private void hit(int row, int col, int strength)
    {
        short b = getBox(row, col);
        if (!exists(b) || (b & HIT) != 0)
            return;
        int stone = getStoneLevel(b), lock = getLockLevel(b);
        boolean locked = lock > 0, damaged = locked || stone > 0;
        if (locked)
            lock--;
        else
        {
            b &= ~0x3F;
            // Records the level before lowering it; the layer picks its sound by this.
            if (stone > 0)
                completeWordStoneStrenght = Math.max(completeWordStoneStrenght, stone--);
        }
        // Mask 0x3C0 clears bits 6-9 so the new stone and lock levels can be written in.
        boxes[row][col] = (short)((b & ~0x3C0) | HIT | stone << 6 | lock << 8);
        // perished: an unlocked box whose stone just reached 0; damaged: it had a lock or a stone.
        if (listener != null)
            listener.onDestroy(this, row, col, strength, locked, damaged && !locked && stone == 0, damaged);
    }

    /** The volcano: every value goes (bombs stay when keepBombs); stones and locks stay. */
    public void clear(boolean keepBombs)
    {
        // keepBombs keeps only values above BOMB.
        for (int r = 0; r < nRow; r++)
            for (int c = 0; c < nCol; c++)
                if (!keepBombs || getValue(boxes[r][c]) <= BOMB)
                    setValue(r, c, 0);
        // The swapped boxes may have changed, so unswap is disabled.
        swapped = false;
    }

    public long getFinalScoreWithoutTimeBonus()
    {
        // In long so tiki times its rate cannot overflow int.
        return score + (long)tiki * rules[37];
    }

    public int getTimeRemainingScore(int ms)
    {
        // Whole seconds only: 12,999 ms counts as 12.
        return ms / 1000 * rules[38];
    }

    public void save(RalvidorIO io)
    {
        // Layout must match load: size, two bytes per box (high first), four ints, bonus word,
        // time, a flags byte, then each swap box packed as row << 4 | col, which fits because rows
        // and columns are below 16.
        io.write_s8((byte)nRow);
        io.write_s8((byte)nCol);
        for (int r = 0; r < nRow; r++)
        {
            for (int c = 0; c < nCol; c++)
            {
                io.write_s8((byte)(boxes[r][c] >> 8));
                io.write_s8((byte)boxes[r][c]);
            }
        }
        io.write_s32(score);
        io.write_s32(tiki);
        io.write_s32(completedWordCount);
        io.write_s32(completedWordLengthSum);
        io.write_string_8(bonusWord.toCharArray(), 0, bonusWord.length());
        io.write_s32(timeAllowed);
        io.write_s8((byte)((showTiki ? 1 : 0) | (calculateSpawn ? 2 : 0) | (swapped ? 4 : 0)));
        io.write_s8((byte)(swapRow1 << 4 | swapCol1));
        io.write_s8((byte)(swapRow2 << 4 | swapCol2));
    }

    /** False (and io.exception set when the data was short) on a bad save. */
    public boolean load(RalvidorIO io)
    {
        int r = io.read_s8(), c = io.read_s8();
        if (io.exception != null || r < 1 || r > BoardLayer.BOARD_MAX_ROW || c < 1 || c > BoardLayer.BOARD_MAX_COL)
            return false;
        nRow = r;
        nCol = c;
        for (r = 0; r < nRow; r++)
        {
            for (c = 0; c < nCol; c++)
            {
                // Java evaluates left to right, so the high byte is read first. & 0x7FF drops HIT
                // and any higher bits; a value above BOMB + 6 is read as empty with its stone and
                // lock kept.
                int b = (io.read_s8() << 8 | io.read_s8() & 0xFF) & 0x7FF;
                boxes[r][c] = (short)((b & 0x3F) > BOMB + 6 ? b & ~0x3F : b);
            }
        }
        score = io.read_s32();
        tiki = io.read_s32();
        completedWordCount = io.read_s32();
        completedWordLengthSum = io.read_s32();
        char[] w = new char[64];
        bonusWord = new String(w, 0, io.read_string_8(w, 0));
        timeAllowed = io.read_s32();
        int f = io.read_s8();
        showTiki = (f & 1) != 0;
        calculateSpawn = (f & 2) != 0;
        swapped = (f & 4) != 0;
        f = io.read_s8() & 0xFF;
        swapRow1 = f >> 4;
        swapCol1 = f & 15;
        f = io.read_s8() & 0xFF;
        swapRow2 = f >> 4;
        swapCol2 = f & 15;
        // So onSolved can fire again for the restored board.
        solved = false;
        return io.exception == null;
    }
}
