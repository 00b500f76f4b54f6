/*
 * Loads the game's texts from a UTF-8 stream into an array indexed by id and appends them by id to
 * a RalvidorStringBuffer. init must run before append_string finds anything, and only lines that
 * start with decimal digits are kept.
 */
package com.ralvidor.pykegame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ralvidor.RalvidorStringBuffer;

/**
 * The texts of the game by id, from /strtab.bin: UTF-8, one "id text" a line, \n a line break.
 */
public class StringTable
{
    private String[] strings = new String[0];

    public void init(InputStream is) throws IOException
    {
        // Reads the whole stream first, 1 KB at a time, so the UTF-8 decoding below never splits a
        // multi-byte character.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = is.read(b)) != -1)
            out.write(b, 0, n);

        String s = new String(out.toByteArray(), "UTF-8");
        StringBuffer t = new StringBuffer();
        int len = s.length();
        int i = 0;
        while (i < len)
        {
            int e = s.indexOf('\n', i);
            if (e < 0)
                e = len;
            int id = 0, j = i;
            char c;
            while (j < e && (c = s.charAt(j)) >= '0' && c <= '9')
            {
                id = id * 10 + c - '0';
                j++;
            }
            if (j > i)
            {
                t.setLength(0);
                for (++j; j < e; ++j)
                {
                    c = s.charAt(j);
                    if (c == '\\' && j + 1 < e && s.charAt(j + 1) == 'n')
                    {
                        c = '\n';
                        j++;
                    }
                    if (c != '\r')
                        t.append(c);
                }
                // Grows the array to exactly id + 1, so ids never seen stay null and a repeated id
                // keeps its last text.
                if (id >= strings.length)
                {
                    String[] a = new String[id + 1];
                    System.arraycopy(strings, 0, a, 0, strings.length);
                    strings = a;
                }
                strings[id] = t.toString();
            }
            i = e + 1;
        }
    }

    public void append_string(int id, RalvidorStringBuffer buf)
    {
        if (id >= 0 && id < strings.length && strings[id] != null)
            buf.append(strings[id]);
    }
}
