/*
 * Writes an index file as a header, a sequence of entries and a terminator through a layered
 * output stream. Calls must go writeHeader, then writeEntry for each entry, then close;
 * writeHeader reopens the file and first closes any stream still open.
 */
package com.jalvelio.agentservice.index;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.datapackformat.DataPackStreamProvider;
import com.jalvelio.agentframework.index.IndexFile;
import com.jalvelio.agentframework.index.fileconv.IndexFileWriterI;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.util.stream.CounterOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class IndexFileWriter implements IndexFileWriterI
{
    private final DataPackStreamProvider dataPackStreamProvider;

    private final File           idxFile;
    private DataOutputStream     indexDout;
    private OutputStream         indexOut;

    private CounterOutputStream  countOutputStream;

    private IndexRowEntryI       previousEntry = null;

    public IndexFileWriter(DataPackStreamProvider dataPackStreamProvider, File idxFile)
    {
        this.dataPackStreamProvider = dataPackStreamProvider;
        this.idxFile = idxFile;
    }

    public void writeHeader(BackupSetId activeBackupSet, BackupSetId[] backupSets) throws IOException
    {
        // Closing first appends the terminator to the previous stream before the file is reopened
        // and truncated.
        if (indexDout != null) this.close();

        OutputStream tmp;
        tmp = new FileOutputStream(idxFile);
        tmp = new BufferedOutputStream(tmp, 1024*8);
        tmp = dataPackStreamProvider.getStream(tmp);
        tmp = new BufferedOutputStream(tmp, 1024*64);

        // The counter sits nearest the writer, so it counts bytes before the provider's stream
        // transforms them.
        tmp = countOutputStream = new CounterOutputStream(tmp);
        indexOut = tmp;
        indexDout = new DataOutputStream(indexOut);
        
        IndexFile.writeHeader(indexDout, activeBackupSet, backupSets);
    }


    public void close() throws IOException
    {
        if (indexDout != null)
        {
            IndexFile.writeTerminator(indexDout);
            // Nulling the stream makes a second close do nothing instead of writing another
            // terminator.
            indexDout.close();
            indexDout = null;
            indexOut = null;
        }
    }

    public long getUncompressedIndexSize()
    {
        // Valid only after writeHeader; the count includes header bytes and, once closed, the
        // terminator bytes.
        return countOutputStream.getBytesWritten();
    }

    public void writeEntry(IndexRowEntryI entry) throws IOException
    {
        // This is an internal error, do not allow it
        if (previousEntry != null && previousEntry.getName().equals(entry.getName())) throw new IllegalStateException("Duplicate entries not allowed");
        // Only the immediately preceding name is compared, and previousEntry is kept across
        // writeHeader calls, so the check also spans a reopened file.
        previousEntry = entry;

        IndexFile.writeEntryToStream(entry, indexDout);
    }
}
