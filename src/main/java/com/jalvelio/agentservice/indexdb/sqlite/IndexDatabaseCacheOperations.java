/*
 * Adapts an IndexDatabase to the IndexStateCacheUpdate interface. cacheUpdateForEach runs one join
 * query over backuplist and backuplistdirs. It passes the query, the caller's visitor and a row
 * transform to the database's forEach, which wraps each string row as an IdxItVarCacheUpdate view.
 * The remaining methods delegate directly to the same IndexDatabase.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.cacheupdate.IdxItVarCacheUpdate;
import com.jalvelio.agentframework.index.cacheupdate.IndexStateCacheUpdate;
import com.jalvelio.agentframework.index.shared.IdxItVarBackupset;
import com.jalvelio.agentframework.index.shared.IndexIteratorI;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Transform;

class IndexDatabaseCacheOperations implements IndexStateCacheUpdate {

    private final IndexDatabase indexDb;

    public IndexDatabaseCacheOperations (IndexDatabase indexDatabase) {
        this.indexDb = indexDatabase;

        // The check runs after the assignment, but throwing still aborts construction, so a usable
        // instance always has a non-null indexDb.
        if ( indexDatabase == null )
            throw new ArgumentNullException ( "indexDatabase" );
    }

    @Override
    public int cacheUpdateForEach (
                                    Operation<IdxItVarCacheUpdate> visitor )
            throws IndexException {

        // Joins each backuplist row to its directory row through dir_id and concatenates dirname
        // and name into the full path, leaving out rows of type 4 and 5. The column order fixes
        // the indexes read below: 0 path, 1 type, 2 namehash, 3 date, 4 resultsize, 5 uncsize, 6
        // extra, 7 indexedsize.
        String query = "select dirname || name, type, namehash, date, resultsize, uncsize, extra, indexedsize from backuplist bl,backuplistdirs bd where type!='4' AND type!='5' AND bl.dir_id=bd.ROWID";

        return this.indexDb.forEach (
                query,
                visitor,
                new Transform<String[], IdxItVarCacheUpdate> () {

                    @Override
                    public IdxItVarCacheUpdate
                            transform ( final String[] input ) {

                        // Each getter parses its column again on every call, so a malformed number
                        // surfaces as a NumberFormatException from that getter, not when the row
                        // is produced.
                        return new IdxItVarCacheUpdate () {

                            @Override
                            public long getUncompressedSizeBytes () {
                                return Long.parseLong ( input[5] );
                            }

                            @Override
                            public byte getType () {
                                return Byte.parseByte ( input[1] );
                            }

                            @Override
                            public long getResultSizeBytes () {
                                return Long.parseLong ( input[4] );
                            }

                            @Override
                            public String getHexPathHash () {
                                return input[2];
                            }

                            @Override
                            public long getLastModified () {
                                // Dates are stored in whole seconds and converted to milliseconds
                                // here; for example, 1500 becomes 1500000.
                                return Long.parseLong ( input[3] ) * 1000;
                            }

                            @Override
                            public String getFullPath () {
                                return input[0];
                            }

                            @Override
                            public byte[] getExtra () {
                                if ( input[6] == null )
                                    return null;
                                // Extra data is stored as a hex string and converted back to
                                // bytes; a NULL column yields null.
                                return HexConvert.hexToBin ( input[6] );
                            }

                            @Override
                            public long getIndexedSize () {
                                // A NULL indexedsize column is reported as -1.
                                if ( input[7] == null )
                                    return -1;

                                return Long.parseLong ( input[7] );
                            }
                        };

                    }
                } );

    }

    public String getModelName () {
        return this.indexDb.getModelName();
    }

    public BackupSetId[] getBackupSetList () {
        return this.indexDb.getBackupSetList ();
    }

    public BackupSetId getActiveBackupSet () {
        return this.indexDb.getActiveBackupSet();
    }

    public IndexIteratorI<IdxItVarBackupset> getBackupSetRows () throws IndexException {
        return this.indexDb.getBackupSetRows();
    }
}
