/*
 * Checks DAWGReader against the dictionary. startTest returns 1 for a word, 2 for a prefix of a
 * word, 0 for neither, and 3 when its limit cuts the search short; '?' stands for any letter.
 */
package com.ralvidor;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;

public class DAWGReaderTest
{
    private DAWGReader d = new DAWGReader();

    public DAWGReaderTest() throws Exception
    {
        // Takes the resource from the classpath, or the file in the source tree when the classpath
        // does not have it.
        InputStream in = getClass().getResourceAsStream("/dictionary.dawg");
        d.init(in != null ? in : new FileInputStream("src/main/resources/dictionary.dawg"));
    }

    private int test(String w)
    {
        // The last argument is the limit, which cutByTimeAndResumed sets to 0.
        return d.startTest(w.toCharArray(), 0, w.length(), 1000);
    }

    @Test
    public void plainWords()
    {
        assertEquals(1, test("house"));
        assertEquals(2, test("hous"));
        assertEquals(2, test("ho"));
        assertEquals(0, test("hxz"));
        assertEquals(1, test("qeen"));
        assertEquals(0, test("queen"));
    }

    @Test
    public void jokers()
    {
        assertEquals(1, test("h?use"));
        assertEquals(1, test("hous?"));
        assertEquals(2, test("xylop?o"));
        assertEquals(0, test("hx?z"));
    }

    @Test
    public void cutByTimeAndResumed()
    {
        char[] w = "?????????xq".toCharArray();
        // With a limit of 0 the search stops at once; resumeTest is called again and again until
        // the result is no longer 3.
        int r = d.startTest(w, 0, w.length, 0);
        assertEquals(3, r);
        int calls = 1;
        while (r == 3)
        {
            r = d.resumeTest(w, 0, w.length, 0);
            calls++;
        }
        assertEquals(0, r);
        assertEquals(true, calls > 2);
    }

    @Test
    public void addOneLetter()
    {
        assertEquals(1, test("cat"));
        // Each call extends the previous word: catc is a prefix, catch is a word, and catchz is
        // neither.
        assertEquals(2, d.addOneLetterToPreviousSearch('c'));
        assertEquals(1, d.addOneLetterToPreviousSearch('h'));
        assertEquals(0, d.addOneLetterToPreviousSearch('z'));
    }
}
