/*
 * A char array plus a fill length that callers clear and fill again; appends copy into the
 * existing array and allocate a bigger one only when the text no longer fits, so repeated clear
 * and append cycles reuse the same storage.
 */
package com.ralvidor;

/**
 * A growable char buffer that is cleared and filled again without allocating per frame.
 */
public class RalvidorStringBuffer
{
    public static RalvidorStringBuffer global_buffer = new RalvidorStringBuffer(2048);

    public char[] chars;
    public int length;

    public RalvidorStringBuffer(int capacity)
    {
        chars = new char[capacity];
    }

    public void clear()
    {
        length = 0;
    }

    public void ensure(int extra)
    {
        if (length + extra > chars.length)
        {
            // Grows to at least double the size, so many small appends copy rarely; for example
            // 2048 chars full plus 10 more become 4096.
            char[] c = new char[Math.max(chars.length * 2, length + extra)];
            System.arraycopy(chars, 0, c, 0, length);
            chars = c;
        }
    }

    public void append(char c)
    {
        ensure(1);
        chars[length++] = c;
    }

    public void append(String s)
    {
        if (s == null)
            s = "null";
        ensure(s.length());
        s.getChars(0, s.length(), chars, length);
        length += s.length();
    }

    public void append(int value)
    {
        append(String.valueOf(value));
    }

    public void append(char[] c, int off, int len)
    {
        ensure(len);
        System.arraycopy(c, off, chars, length, len);
        length += len;
    }

    /** Appends value with at least digits digits, filled on the left with pad. */
    public void append(int value, int digits, char pad)
    {
        String s = String.valueOf(value);
        // Pads by the text's length, so a minus sign counts as a digit: -5 with 3 digits and '0'
        // gives "0-5".
        for (int i = s.length(); i < digits; ++i)
            append(pad);
        append(s);
    }

    public String toString()
    {
        return new String(chars, 0, length);
    }
}
