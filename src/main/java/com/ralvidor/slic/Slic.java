package com.ralvidor.slic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import com.ralvidor.ui.RalvidorImage;

/**
 * A sprite pack: a text file, one line per sequence:
 * id seq loop frameMs image x y frameW frameH anchorX anchorY frameCount
 * (frames laid left to right from x,y in the PNG; '#' starts a comment).
 */
public class Slic
{
    /**
     * Ints kept per line: the twelve fields less the image name. In d, fields after the image
     * shift down one, so x is at 4 and frameCount at 10.
     */
    static final int N = 11;
    int count;
    int[] d;
    String[] img;
    Hashtable cache = new Hashtable();

    public Slic(String resourceName) throws IOException
    {
        InputStream is = Slic.class.getResourceAsStream(resourceName);
        if (is == null)
            throw new IOException(resourceName);
        Vector t = new Vector();
        StringBuffer b = new StringBuffer();
        boolean comment = false;
        int c;
        // End of stream (-1) also counts as a separator, so the last token is kept. A '#' turns
        // every byte up to the next '\n' into a separator.
        do
        {
            c = is.read();
            if (c == '#')
                comment = true;
            if (c <= ' ' || comment)
            {
                if (b.length() > 0)
                    t.addElement(b.toString());
                b.setLength(0);
                if (c == '\n')
                    comment = false;
            }
            else
                b.append((char) c);
        }
        while (c >= 0);
        is.close();
        // A trailing line with fewer than twelve tokens is dropped.
        count = t.size() / (N + 1);
        d = new int[count * N];
        img = new String[count];
        for (int l = 0, k = 0; l < count; l++)
        {
            for (int i = 0; i <= N; i++)
            {
                String s = (String) t.elementAt(k++);
                if (i == 4)
                    img[l] = s;
                else
                    d[l * N + i - (i > 4 ? 1 : 0)] = Integer.parseInt(s);
            }
        }
    }

    /** The line of the sequence, -1 when there is none. */
    int find(int id, int seq)
    {
        for (int l = 0; l < count; l++)
        {
            if (d[l * N] == id && d[l * N + 1] == seq)
                return l;
        }
        return -1;
    }

    RalvidorImage image(int l)
    {
        RalvidorImage i = (RalvidorImage) cache.get(img[l]);
        if (i == null)
        {
            // A missing image is not cached, so each call retries the load.
            i = RalvidorImage.loadRalvidorImage(img[l]);
            if (i != null)
                cache.put(img[l], i);
        }
        return i;
    }
}
