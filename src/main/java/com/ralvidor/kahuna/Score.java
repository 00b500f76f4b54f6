/*
 * Holds per-level, per-mode bests in parallel arrays indexed by level * modes + mode. It
 * serializes them as fixed-size records into one byte buffer that is loaded from or saved to a
 * record-store file id. load parses only when the stored data fills the whole buffer; otherwise
 * the values in memory stay as they are. A level counts as solved when any of its modes has a
 * nonzero time, and that count drives the number of freed fish.
 */
package com.ralvidor.kahuna;

import com.ralvidor.K;
import com.ralvidor.RalvidorFileIO;
import com.ralvidor.RalvidorIO;

/**
 * Best results per level and mode (score, tiki, average word length in tenths of letters,
 * time in ms with 0 for none, bonus word found), kept in one file of the record store.
 */
public class Score
{
    /**
     * The record holds five 32-bit ints (score high half, score low half, tiki, average, time)
     * plus one byte for bonus: 5 * 4 + 1 = 21.
     */
    private static final int ENTRY_SIZE = 21;

    private int modes = K.modeCount;
    private int count = K.numberOfLevel * modes;
    private long[] score = new long[count];
    private int[] tiki = new int[count];
    private int[] average = new int[count];
    private int[] time = new int[count];
    private boolean[] bonus = new boolean[count];
    private byte[] buffer = new byte[count * ENTRY_SIZE];
    private RalvidorIO io = new RalvidorIO();

    public void load(RalvidorFileIO fs, int fileId)
    {
        if (fs.load(fileId, buffer, 0) == buffer.length)
        {
            io.bind(buffer, 0, buffer.length);
            read(io);
        }
    }

    public void save(RalvidorFileIO fs, int fileId)
    {
        io.bind(buffer, 0, buffer.length);
        write(io);
        try
        {
            // Save failures are swallowed; the bests remain in memory.
            fs.save(fileId, buffer, 0, io.pointer);
        }
        catch (Exception e)
        {
        }
    }

    void write(RalvidorIO io)
    {
        for (int i = 0; i < count; ++i)
        {
            io.write_s32((int)(score[i] >> 32));
            io.write_s32((int)score[i]);
            io.write_s32(tiki[i]);
            io.write_s32(average[i]);
            io.write_s32(time[i]);
            io.write_s8((byte)(bonus[i] ? 1 : 0));
        }
    }

    /** Reads what write wrote; leaves all bests at zero when the data is short. */
    void read(RalvidorIO io)
    {
        for (int i = 0; i < count; ++i)
        {
            // Masking the low half stops its sign bit from spreading into the high 32 bits when
            // the two halves are ORed together.
            score[i] = ((long)io.read_s32() << 32) | (io.read_s32() & 0xFFFFFFFFL);
            tiki[i] = io.read_s32();
            average[i] = io.read_s32();
            time[i] = io.read_s32();
            bonus[i] = io.read_s8() != 0;
        }
        // A set exception means the data ran short, so every partly read value is reset.
        if (io.exception != null)
            for (int i = 0; i < count; ++i)
            {
                score[i] = tiki[i] = average[i] = time[i] = 0;
                bonus[i] = false;
            }
    }

    public long getScore(int level, int mode) { return score[level * modes + mode]; }
    public void setScore(int level, int mode, long v) { score[level * modes + mode] = v; }
    public int getTiki(int level, int mode) { return tiki[level * modes + mode]; }
    public void setTiki(int level, int mode, int v) { tiki[level * modes + mode] = v; }
    public int getAverage(int level, int mode) { return average[level * modes + mode]; }
    public void setAverage(int level, int mode, int v) { average[level * modes + mode] = v; }
    public int getTime(int level, int mode) { return time[level * modes + mode]; }
    public void setTime(int level, int mode, int v) { time[level * modes + mode] = v; }
    public boolean foundBonusWord(int level, int mode) { return bonus[level * modes + mode]; }
    public void setFoundBonusWord(int level, int mode, boolean v) { bonus[level * modes + mode] = v; }

    /** One fish for every numberOfLevel / numberOfFish levels solved (in any mode). */
    public int getNumberOfFreedFishes()
    {
        int solved = 0;
        // i steps over one level at a time; the inner loop checks that level's modes.
        for (int i = 0; i < count; i += modes)
        {
            boolean s = false;
            for (int m = 0; m < modes; ++m)
                s |= time[i + m] != 0;
            if (s)
                solved++;
        }
        // Integer division sets the levels needed per fish. With 12 levels solved and a ratio of
        // 5, this gives 12 / 5 = 2 fish, capped at numberOfFish.
        return Math.min(solved / (K.numberOfLevel / K.numberOfFish), K.numberOfFish);
    }
}
