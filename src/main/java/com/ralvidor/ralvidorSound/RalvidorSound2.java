/*
 * Keeps MIDI players in a fixed array of slots whose index is the id; it plays, pauses and frees
 * them, and remembers the last looping player so resumeAudio can start it again. initializeAudio
 * sizes the slots and must run before addAudio. The on/off switch in enabled gates both playAudio
 * and resumeAudio, and exceptions from every MMAPI call are swallowed.
 */
package com.ralvidor.ralvidorSound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI sounds through MMAPI players; any failure (no sound device,
 * bad file) leaves them silent.
 */
public class RalvidorSound2
{
    static Player[] players = new Player[0];
    static Player last; // the last player started looping: the music
    static int enabled = -1; // -1: not yet known

    public static void initializeAudio(int maxFiles)
    {
        players = new Player[maxFiles];
    }

    public static boolean isSoundEnabled()
    {
        if (enabled < 0)
        {
            // Set to 0 before probing, so an exception during the probe leaves sound off, and the
            // probe is not run again.
            enabled = 0;
            try
            {
                // a phone that lists no types (MicroEmulator) may still play MIDI
                String[] t = Manager.getSupportedContentTypes(null);
                enabled = t.length == 0 ? 1 : 0;
                for (int i = 0; i < t.length; i++)
                {
                    if ("audio/midi".equals(t[i]))
                        enabled = 1;
                }
            }
            catch (Throwable e)
            {
            }
        }
        return enabled == 1;
    }

    public static void setSoundEnabled(boolean on)
    {
        enabled = on ? 1 : 0;
    }

    /** Loads a MIDI resource; its id, or -1 when it can't. */
    public static int addAudio(String resource)
    {
        int id = 0;
        // Takes the first free slot; when the array is full, id equals players.length and the load
        // returns -1.
        while (id < players.length && players[id] != null)
            id++;
        try
        {
            InputStream is = RalvidorSound2.class.getResourceAsStream(resource);
            if (is == null || id == players.length)
                return -1;
            Player p = Manager.createPlayer(is, "audio/midi");
            // The player is realized and prefetched before it is stored, so a file that fails to
            // load never takes a slot.
            p.realize();
            p.prefetch();
            players[id] = p;
            return id;
        }
        catch (Throwable e)
        {
            return -1;
        }
    }

    static Player get(int id)
    {
        return id >= 0 && id < players.length ? players[id] : null;
    }

    public static void freeAudio(int id)
    {
        Player p = get(id);
        if (p == null)
            return;
        // Clearing it here keeps resumeAudio from starting a closed player.
        if (p == last)
            last = null;
        players[id] = null;
        try
        {
            p.close();
        }
        catch (Throwable e)
        {
        }
    }

    /** Plays from the start, loops times (-1 forever), volume 0-100. */
    public static void playAudio(int id, int loops, int volume)
    {
        Player p = get(id);
        if (p == null || volume <= 0 || !isSoundEnabled())
            return;
        try
        {
            VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
            if (v != null)
                v.setLevel(volume);
            // A request to loop the music that is already looping only changes its volume and does
            // not restart it.
            if (p == last && loops < 0 && p.getState() == Player.STARTED)
                return;
            if (p.getState() == Player.STARTED)
                p.stop();
            p.setMediaTime(0);
        }
        catch (Throwable e)
        {
        }
        // Kept apart from the block above, so a failing stop or rewind does not prevent start from
        // being tried.
        try
        {
            // MMAPI rejects a loop count of 0, so 0 plays once, like 1; -1 loops forever.
            p.setLoopCount(loops == 0 ? 1 : loops);
            p.start();
            if (loops < 0)
                last = p;
        }
        catch (Throwable e)
        {
        }
    }

    public static void stopAudio()
    {
        pauseAudio();
        last = null;
    }

    /** Stops every player; resumeAudio starts the music again. */
    public static void pauseAudio()
    {
        for (int id = 0; id < players.length; id++)
        {
            try
            {
                if (players[id] != null)
                    players[id].stop();
            }
            catch (Throwable e)
            {
            }
        }
    }

    public static void resumeAudio()
    {
        try
        {
            // When there is no music, last is null, and the resulting NullPointerException is
            // caught along with any MMAPI error.
            if (isSoundEnabled())
                last.start();
        }
        catch (Throwable e)
        {
        }
    }
}
