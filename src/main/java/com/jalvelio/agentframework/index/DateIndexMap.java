package com.jalvelio.agentframework.index;

import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.fileconv.IndexFileI;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Index files by backup date, as sent by the storage platform for a search: int count, then for each backup
 * long date (milliseconds) followed by an {@link IndexFile} holding the matching entries.
 */
public class DateIndexMap {
    private final Map<Date, IndexFileI> indexes = new TreeMap<>();

    /**
     * @param compressed whether the stream is a datapack stream around the map
     */
    public void load(InputStream in, boolean compressed) throws IOException {
        DataInputStream din = new DataInputStream(compressed ? new DataPackInputStream(in) : in);
        indexes.clear();
        int count = din.readInt();
        for (int i = 0; i < count; i++) {
            Date date = new Date(din.readLong());
            IndexFile indexFile = new IndexFile();
            indexFile.read(din, false);
            indexes.put(date, indexFile);
        }
    }

    /** The backup dates in ascending order. */
    public Iterator<Date> getDateIterator() {
        return indexes.keySet().iterator();
    }

    /** The index of the date, or null. */
    public IndexFileI getIndexFileForDate(Date date) {
        return indexes.get(date);
    }
}
