package com.ralvidor;

import com.ralvidor.maglet.Maglet;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Looks words up in /dictionary.dawg (made by src/dictionary/MakeDawg.java):
 * an int count, then the nodes; node = letter (0-25) | endOfWord << 5 | lastSibling << 6
 * | firstChild << 7 (0: none); node 0 is the root. Results: 0 no word starts so, 1 a word,
 * 2 the start of a word, 3 not finished in time (call resumeTest). '?' matches any letter.
 */
public class DAWGReader
{
    /**
     * Node array as written by MakeDawg; nodes[0] is the root.
     */
    private int[] nodes;

    // joker search: stack[d] = node tried for letter d
    private int[] stack = new int[32];
    private int depth;
    private int best;
    private boolean searching;

    // node and length where the last joker-free test ended (-1: none)
    private int lastNode = -1;
    private int lastLength;

    public void init(InputStream in)
    {
        try
        {
            DataInputStream d = new DataInputStream(in);
            nodes = new int[d.readInt()];
            for (int i = 0; i < nodes.length; ++i)
                nodes[i] = d.readInt();
            d.close();
        }
        catch (Exception e)
        {
            // Any read failure leaves only an empty root, so every test returns 0.
            nodes = new int[1];
        }
    }

    public int startTest(char[] w, int off, int len, int maxMs)
    {
        searching = false;
        lastNode = 0;
        lastLength = 0;
        for (int i = 0; i < len; ++i)
        {
            if (w[off + i] == '?')
            {
                // The stack has one slot per letter; a joker word longer than 32 letters returns
                // 0.
                if (len > stack.length)
                    return 0;
                lastNode = -1;
                searching = true;
                best = 0;
                depth = 0;
                // Starts at the root's first child; depth 0 tries each letter of that list.
                stack[0] = nodes[0] >>> 7;
                return resumeTest(w, off, len, maxMs);
            }
        }
        // Empty input gives 2 when the dictionary holds any word, else 0.
        best = result(0, 0);
        // Stops once no word starts with the letters so far; lastNode is then -1.
        for (int i = 0; i < len && best != 0; ++i)
            best = addOneLetterToPreviousSearch(w[off + i]);
        return best;
    }

    public int resumeTest(char[] w, int off, int len, int maxMs)
    {
        if (!searching)
            return best;
        long t0 = Maglet.currentTimeMillis();
        int steps = 0;
        while (depth >= 0)
        {
            // Checks the clock every 64 steps; returning 3 keeps stack and depth, so resumeTest
            // continues from here.
            if ((++steps & 63) == 0 && Maglet.currentTimeMillis() - t0 >= maxMs)
                return 3;
            int n = stack[depth];
            // 0 means the list at this depth is used up: step back and move the parent to its next
            // sibling.
            if (n == 0)
            {
                if (--depth >= 0)
                    stack[depth] = next(stack[depth], w[off + depth]);
                continue;
            }
            char c = w[off + depth];
            if (c == '?' || (nodes[n] & 31) == c - 'a')
            {
                if (depth == len - 1)
                {
                    int r = result(n, len);
                    // A full word is the best result, so the search ends at once.
                    if (r == 1)
                    {
                        searching = false;
                        return best = 1;
                    }
                    best = Math.max(best, r);
                }
                else if (nodes[n] >>> 7 != 0)
                {
                    stack[++depth] = nodes[n] >>> 7;
                    continue;
                }
                // A plain letter matches at most one sibling, so next gives 0 and the loop
                // backtracks.
                stack[depth] = next(n, c);
            }
            else
                stack[depth] = (nodes[n] & 64) != 0 ? 0 : n + 1;
        }
        searching = false;
        return best;
    }

    public int addOneLetterToPreviousSearch(char c)
    {
        // After a joker test or a failed step there is no node to extend.
        if (lastNode < 0)
            return 0;
        int n = nodes[lastNode] >>> 7;
        while (n != 0 && (nodes[n] & 31) != c - 'a')
            n = (nodes[n] & 64) != 0 ? 0 : n + 1;
        lastNode = n == 0 ? -1 : n;
        lastLength++;
        return n == 0 ? 0 : result(n, lastLength);
    }

    /** The sibling after n to try for letter c: none once a plain letter has matched. */
    private int next(int n, char c)
    {
        return c != '?' || (nodes[n] & 64) != 0 ? 0 : n + 1;
    }

    private int result(int n, int len)
    {
        // Fewer than 3 letters never counts as a word, as MakeDawg keeps only 3-20; "qu" counts as
        // one letter.
        if (len > 2 && (nodes[n] & 32) != 0)
            return 1;
        return nodes[n] >>> 7 != 0 ? 2 : 0;
    }
}
