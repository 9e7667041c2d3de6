/*
 * Hash-file entry that also carries the restore set data it came from; the stream consumers read
 * paths, sizes and timestamps from that data.
 */
package com.jalvelio.agentservice.restore;

import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentservice.brc.HashFileEntry;

public class ExtHashEntry extends HashFileEntry {

    private RestoreSetEntry fd;

    public ExtHashEntry(RestoreSetEntry searchData,
                        byte[] nameHash,
                        byte[] dataHash,
                        long startpos,
                        long backupdate) {
        // Defaults the size to -1 and compressed to true.
        this(searchData, nameHash, dataHash, startpos, backupdate, -1, true);
    }

    public ExtHashEntry(RestoreSetEntry searchData,
                        byte[] nameHash,
                        byte[] dataHash,
                        long startpos,
                        long backupdate,
                        long size,
                        boolean compressed) {
        super(nameHash, dataHash, startpos, backupdate, size, compressed);
        this.fd = searchData;
    }

    public RestoreSetEntry getFdata() {
        return fd;
    }
}
