package com.ralvidor;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Numbered files kept in one record store of the phone: file id n is record n + 1.
 * A file that was never saved, or was deleted, is an empty record.
 */
public class RalvidorFileIO
{
    public String name;

    public RalvidorFileIO(String name)
    {
        this.name = name;
    }

    /**
     * Opens the store, creating it if needed, and appends empty records until record id + 1
     * exists; e.g. id 2 on a new store adds records 1, 2 and 3. The caller closes the store.
     */
    private RecordStore open(int id) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        while (rs.getNextRecordID() <= id + 1)
            rs.addRecord(new byte[0], 0, 0);
        return rs;
    }

    public void save(int id, byte[] data, int off, int len) throws IOException
    {
        try
        {
            RecordStore rs = open(id);
            rs.setRecord(id + 1, data, off, len);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // Only the message text of the cause is kept.
            throw new IOException(e.toString());
        }
    }

    /** Reads file id into data at off; returns the bytes read, 0 when there are none. */
    public int load(int id, byte[] data, int off)
    {
        try
        {
            RecordStore rs = open(id);
            // An empty record reads as 0 bytes without copying; data must have room for the whole
            // record from off, or load returns 0.
            int n = rs.getRecordSize(id + 1) == 0 ? 0 : rs.getRecord(id + 1, data, off);
            rs.closeRecordStore();
            return n;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public boolean exists(int id)
    {
        try
        {
            RecordStore rs = open(id);
            boolean ans = rs.getRecordSize(id + 1) > 0;
            rs.closeRecordStore();
            return ans;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public void delete(int id)
    {
        try
        {
            RecordStore rs = open(id);
            // Empties the record instead of deleting it, so other file ids keep their record
            // numbers.
            rs.setRecord(id + 1, new byte[0], 0, 0);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }
}
