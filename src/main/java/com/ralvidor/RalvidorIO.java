package com.ralvidor;

/**
 * Big-endian binary reader and writer over a part of a byte array. A read or write
 * past the bound sets exception instead of throwing.
 */
public class RalvidorIO
{
    public byte[] buffer;
    public int pointer;
    public int end;
    public Exception exception;

    public void bind(byte[] b, int off, int len)
    {
        buffer = b;
        pointer = off;
        end = off + len;
        exception = null;
    }

    private boolean room(int n)
    {
        // Only the first failure is kept: once exception is set, every later read and write does
        // nothing and pointer stays where it is.
        if (exception == null && pointer + n > end)
            exception = new ArrayIndexOutOfBoundsException(pointer + n);
        return exception == null;
    }

    public void write_s8(byte v)
    {
        if (room(1))
            buffer[pointer++] = v;
    }

    public void write_s32(int v)
    {
        if (room(4))
            for (int s = 24; s >= 0; s -= 8)
                buffer[pointer++] = (byte)(v >> s);
    }

    /** Writes a length byte and the low 8 bits of each char. */
    public void write_string_8(char[] c, int off, int len)
    {
        // Room for the length byte and all chars is checked together, so a string that does not
        // fit writes nothing at all.
        if (room(1 + len))
        {
            buffer[pointer++] = (byte)len;
            for (int i = 0; i < len; ++i)
                buffer[pointer++] = (byte)c[off + i];
        }
    }

    public byte read_s8()
    {
        // Returns 0 once exception is set.
        return room(1) ? buffer[pointer++] : 0;
    }

    public int read_s32()
    {
        int v = 0;
        if (room(4))
            for (int i = 0; i < 4; ++i)
                v = (v << 8) | (buffer[pointer++] & 0xFF);
        return v;
    }

    /** Reads a string written by write_string_8 into c at off; returns its length. */
    public int read_string_8(char[] c, int off)
    {
        int len = read_s8() & 0xFF;
        if (!room(len) || off + len > c.length)
        {
            // Keeps an error already set by room instead of replacing it.
            if (exception == null)
                exception = new ArrayIndexOutOfBoundsException(off + len);
            return 0;
        }
        for (int i = 0; i < len; ++i)
            c[off + i] = (char)(buffer[pointer++] & 0xFF);
        return len;
    }
}
