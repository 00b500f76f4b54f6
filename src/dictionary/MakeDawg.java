import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * Builds /dictionary.dawg for com.ralvidor.DAWGReader from a word list (one word a line):
 * keeps lowercase a-z words, writes "qu" as 'q' (drops words with another q), keeps 3-20 letters.
 * Output: int count, then count ints; node = letter (0-25) | endOfWord << 5 | lastSibling << 6
 * | firstChild << 7 (0: none). Node 0 is the root; its firstChild is the first letter list.
 * Equal child lists are stored once. Run: java MakeDawg.java words.txt dictionary.dawg
 */
public class MakeDawg
{
    /**
     * Trie node; the TreeMap keeps children in letter order, so every stored list is sorted a-z.
     */
    static class N { TreeMap<Character, N> kids = new TreeMap<>(); boolean end; }

    static List<Integer> out = new ArrayList<>();
    static Map<List<Integer>, Integer> blocks = new HashMap<>();

    public static void main(String[] a) throws IOException
    {
        N root = new N();
        int count = 0;
        for (String w : new TreeSet<>(Files.readAllLines(Paths.get(a[0]))))
        {
            // Skips words with a q not followed by u: "qat" is dropped, "quiz" is kept.
            if (!w.matches("[a-z]+") || w.replace("qu", "").indexOf('q') >= 0)
                continue;
            w = w.replace("qu", "q");
            // Length is checked after the "qu" merge, so "quit" counts as 3 letters.
            if (w.length() < 3 || w.length() > 20)
                continue;
            N n = root;
            for (char c : w.toCharArray())
                n = n.kids.computeIfAbsent(c, k -> new N());
            if (!n.end)
                count++;
            n.end = true;
        }
        // Reserves slot 0 for the root before any list is placed, so a stored list never starts at
        // 0 and 0 can mean no children.
        out.add(0);
        out.set(0, place(root) << 7);
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(a[1]))))
        {
            o.writeInt(out.size());
            for (int v : out)
                o.writeInt(v);
        }
        System.out.println(count + " words, " + out.size() + " nodes");
    }

    /** Stores the child list of n (once for equal lists); returns its index, 0 when n has none. */
    static int place(N n)
    {
        if (n.kids.isEmpty())
            return 0;
        List<Integer> b = new ArrayList<>();
        for (Map.Entry<Character, N> e : n.kids.entrySet())
            b.add((e.getKey() - 'a') | (e.getValue().end ? 32 : 0) | place(e.getValue()) << 7);
        b.set(b.size() - 1, b.get(b.size() - 1) | 64);
        // Child fields already point at shared lists, so equal lists mean equal subtrees and can
        // share one index.
        Integer at = blocks.get(b);
        if (at == null)
        {
            blocks.put(b, at = out.size());
            out.addAll(b);
        }
        return at;
    }
}
