/*
 * Imports index rows in bulk into a newly created SQLite index database. The constructor creates
 * and opens the database for import and begins a transaction. writeBackupSetInfo records the
 * backup sets, and write buffers rows that share one directory. The buffer is emitted as a single
 * multi-row INSERT when the directory changes, the buffer fills, a type 3 entry arrives, or the
 * stream closes. Directory rows are added to backuplistdirs on demand, with the last one cached.
 * The transaction is committed and reopened after enough inserts, and close flushes, commits and
 * closes the database.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.index.shared.Fdata;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.indexing.PathUtils;
import com.jalvelio.agentframework.rez.ApplicationFiles;
import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.type.Cast;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

class IndexDatabaseOutputStream implements AutoCloseable {
    private static final Logger debugLogger = Logger.getLogger( "IndexDatabaseOutputStream" );

    /**
     * Maps each backup set's own number to the ROWID it has in backupsetlist. The map is cleared
     * and rebuilt on every writeBackupSetInfo call and returned directly, so a later call changes
     * the map an earlier caller holds.
     */
    private final Map<Integer, Integer> backupSetNumberMap  = new LinkedHashMap<> ( 20 );

    private final Database              db;
    /**
     * Scratch buffer for building SQL, shared by flush and getOrAddDirectoryEntry; each resets its
     * length before use.
     */
    private final StringBuffer          sbuf                = new StringBuffer();
    /**
     * lastDir and lastDirId cache the most recently resolved directory, so consecutive entries in
     * the same directory skip the insert.
     */
    private String                      lastDir             = "";
    private int                         lastDirId;
    /**
     * Pending rows, all belonging to bufferDirId; bufferCount is the number of filled slots, from
     * the start of the array.
     */
    private final IndexRowEntryI[]      buffer;
    private int                         bufferDirId         = -1;
    private int                         bufferCount         = 0;
    private final int                   transactionLimit;
    /**
     * Counts buffered rows plus newly inserted directory rows since the last commit.
     */
    private int                         transactionCount    = 0;

    /**
     * flush appends exactly 23 values in this column order, so a change here must be matched
     * there.
     */
    private static final String         COLUMN_NAMES        = "(backupsetlist_id,name,type,namehashtype,hashtype,oldhashtype,uncsize,compsize,resultsize,date,backupsetlist_mask,hash,crc,dir_id,extra,meta,frn,namehash,oldhash,volume_id,indexedsize,crc_original,usn)";

    public IndexDatabaseOutputStream ( ApplicationFiles applicationFiles, DecoupledStreamProvider decoupledStreamProvider, IndexDatabaseSettings settings, String databaseFilename ) throws SQLiteException {
        // The union batch limit must be at least 1, because write stores into buffer[bufferCount]
        // right after a flush.
        this.buffer = new IndexRowEntryI[settings.getUnionBatchLimit()];
        this.transactionLimit = settings.getTransactionLimit();

        IndexDatabase index = new IndexDatabase(applicationFiles, decoupledStreamProvider, settings);
        // The stream takes the underlying Database from here on; close is what closes it.
        index.createAndOpenForImport ( databaseFilename );

        this.db = index.db;
        // Every insert runs inside this transaction until flushTransaction rotates it or close
        // ends it.
        this.db.beginTransaction ();
    }

    public Map<Integer,Integer> writeBackupSetInfo ( BackupSetId[] backupSets, BackupSetId activeBackupSet, Long lastBackupTime ) throws SQLiteException {
        // With no sets given, the default backup set is written, so at least one set row always
        // exists.
        if ( backupSets == null || backupSets.length == 0 )
            backupSets = new BackupSetId[] { BackupSetIdUtils.getDefaultInstance () };

        // Sorts the caller's array in place by set number, so the map's insertion order is
        // ascending. When no active set is given, the lowest-numbered set becomes the default.
        Arrays.sort ( backupSets, new Comparator<BackupSetId> () {
            @Override
            public int compare(BackupSetId o1, BackupSetId o2) {
                return new Integer( o1.getNumber() ).compareTo( new Integer( o2.getNumber() ) );
            }
        } );

        // Every set is first marked inactive; the loop then sets active = 1 on each listed set, so
        // only sets missing from this call stay inactive.
        this.db.execRow ( "update backupsetlist set active = 0" );

        if ( activeBackupSet == null )
            activeBackupSet = backupSets[0];

        int first = -1;
        this.backupSetNumberMap.clear();

        for ( BackupSetId set: backupSets ) {
            this.db.execRow ( "insert or ignore into backupsetlist (setname, guid) values ('%s', '%s')", new Object[] { set.getName (), set.getGUID ().toString () } );
            // The ROWID is looked up by guid whether the row was just inserted or was ignored as
            // already present.
            String[] tmp = this.db.execRow ( "select _ROWID_ from backupsetlist where guid = '%s'", new Object[] { set.getGUID ().toString () } );

            // A missing row aborts the whole call, leaving the map partly filled.
            if ( tmp == null || tmp.length == 0 )
                throw new SQLiteException ( "could not read backup set number from database" );

            // Only the active set gets selected = 1 and the last backup time. The Long is
            // concatenated directly, so null becomes the SQL literal null.
            if ( activeBackupSet.equals( set ) )
                this.db.execRow ( "update backupsetlist set active = 1, selected = 1, last_backup_time = " + lastBackupTime + " where guid = '%s'", new Object[] { set.getGUID ().toString () } );
            else
                this.db.execRow ( "update backupsetlist set active = 1, selected = 0 where guid = '%s'", new Object[] { set.getGUID ().toString () } );

            // For example, a set numbered 2 whose row has ROWID 5 is stored in the map as 2 -> 5.
            int number = Cast.toInt( tmp[0] );

            if ( first < 0 )
                first = number;

            this.backupSetNumberMap.put( set.getNumber (), number );
        }

        return this.backupSetNumberMap;
    }

    private void flush () throws SQLiteException {
        // With nothing buffered, no statement runs and the transaction limit is not checked.
        if ( bufferCount == 0 )
            return;

        boolean single;

        sbuf.setLength( 0 );

        for ( int i=0; i<bufferCount; i++ ) {
            IndexRowEntryI entry = buffer[i];

            String name;

            // Directory entries (type 4) store an empty name, because their path lives in
            // backuplistdirs; other entries store only the encoded file name.
            if ( entry.getType () == 4 )
                name = "";
            else
                name = PathUtils.encodeString ( Fdata.getFileName ( entry.getName() ) );

            // One row uses INSERT ... VALUES(...). Several rows use INSERT ... SELECT ... UNION
            // ALL SELECT ..., so three buffered rows give one SELECT and two UNION ALL SELECT
            // parts.
            single = bufferCount == 1;

            if ( single ) {
                sbuf.append ( "INSERT INTO backuplist " ).append ( COLUMN_NAMES ).append ( " VALUES(" );
            } else if ( i == 0 ) {
                sbuf.append ( "INSERT INTO backuplist " ).append ( COLUMN_NAMES ).append ( " SELECT " );
            } else {
                sbuf.append ( " UNION ALL SELECT " );
            }

            // backupsetlist_id is written as 1 for every row.
            sbuf.append ( 1 ).append ( ',' );

            sbuf.append ( '\'' ).append ( name ).append ( '\'' ).append ( ',' );
            sbuf.append ( entry.getType () ).append ( ',' );
            sbuf.append ( entry.getNameHashType () ).append ( ',' );
            sbuf.append ( entry.getHashType () ).append ( ',' );
            sbuf.append ( entry.getOldHashType () ).append ( ',' );

            // Sizes are written only for types 0, 1 and 2; all other types get three zeros.
            if ( entry.getType () == 1
                    || entry.getType () == 0
                    || entry.getType () == 2 ) {
                sbuf.append ( entry.getUncompressedPayloadSize () ).append ( ',' );
                sbuf.append ( entry.getCompressedPayloadSize () ).append ( ',' );
                sbuf.append ( entry.getResultSize () ).append ( ',' );
            } else {
                sbuf.append ( 0 ).append ( ',' );
                sbuf.append ( 0 ).append ( ',' );
                sbuf.append ( 0 ).append ( ',' );
            }

            // Stored in whole seconds; for example, 1500999 ms becomes 1500.
            sbuf.append ( ( entry.getDate () / 1000L ) ).append ( ',' );

            // An empty backup set key is stored as mask 1.
            sbuf.append ( entry.getBackupSetKey ().isEmpty() ? 1L : entry.getBackupSetKey ().getMask() ).append ( ',' );

            if ( entry.getDataHash () != null )
                sbuf.append ( '\'' ).append ( HexConvert.binToHex ( entry.getDataHash () ) ).append ( '\'' );
            else
                sbuf.append ( "NULL" );
            sbuf.append ( ',' ); // hash

            sbuf.append ( entry.getCRC () ).append ( ',' );

            // Every buffered row shares bufferDirId, because write flushes whenever the directory
            // changes.
            sbuf.append ( bufferDirId ).append ( ',' );

            if ( entry.getExtra ().isPresent () )
                sbuf.append ( '\'' ).append ( HexConvert.binToHex ( entry.getExtra ().getData () ) ).append ( '\'' );
            else
                sbuf.append ( "NULL" );
            sbuf.append ( ',' );

            if ( entry.getMeta ().isPresent () )
                sbuf.append ( '\'' ).append ( HexConvert.binToHex ( entry.getMeta ().getData () ) ).append ( '\'' );
            else
                sbuf.append ( "NULL" );
            sbuf.append ( ',' );

            long frn = entry.getFrn ();

            // A zero frn is stored as NULL; the reading iterator turns an unparsable frn back into
            // 0.
            if ( frn == 0 )
                sbuf.append ( "NULL" );
            else
                sbuf.append ( frn );
            sbuf.append ( ',' );

            sbuf.append ( '\'' ).append ( HexConvert.binToHex ( entry.getNameHash () ) ).append ( '\'' ).append ( ',' );

            if ( entry.getOldHash () == null )
                sbuf.append ( "NULL" );
            else
                sbuf.append ( '\'' ).append ( HexConvert.binToHex ( entry.getOldHash () ) ).append ( '\'' );
            sbuf.append ( ',' );

            sbuf.append ( '0' ).append ( ',' ); // volume_id

            if ( entry.getType () == 1
                    || entry.getType () == 0
                    || entry.getType () == 2 ) {
                try {
                    // indexedsize is written as a quoted string. Any failure is logged together
                    // with the entry and then rethrown.
                    sbuf.append ( '\'' ).append ( entry.getIndexedSize () ).append ( '\'' ).append ( ',' );
                } catch ( Exception e ) {
                    debugLogger.error( "Error appending index size", e );
                    debugLogger.error( entry.toString () );

                    throw e;
                }
            } else
                sbuf.append ( '0' ).append ( ',' ); // indexedsize

            sbuf.append ( '0' ).append ( ',' ); // crc_original
            sbuf.append ( "NULL" ); // usn

            if ( single )
                sbuf.append ( ')' );
        }

        // The whole batch goes to the database in one statement.
        db.execRow ( sbuf.toString () );

        // The limit is checked only after a batch, so a transaction can run past it by up to one
        // batch plus any directory inserts.
        flushTransaction ();

        // Clearing the buffered directory makes the next write start a new batch.
        bufferDirId = -1;
        bufferCount = 0;
    }

    private void flushTransaction () throws SQLiteException {
        // Commits and reopens once the count exceeds the limit; with a limit of 1000, this happens
        // at the first flush after the count reaches 1001.
        if ( transactionCount <= transactionLimit )
            return;

        transactionCount = 0;

        db.endTransaction ();
        db.beginTransaction ();
    }

    private int getOrAddDirectoryEntry ( IndexRowEntryI entry ) throws SQLiteException {
        String dirname;

        // A directory entry's own name is its directory; other entries use their parent path.
        if ( entry.getType () == 4 )
            dirname = PathUtils.encodeString ( entry.getName () );
        else
            dirname = PathUtils.encodeString ( Fdata.getParent ( entry.getName () ) );

        // directory names are stored with a trailing separator

        if ( dirname.charAt ( dirname.length () - 1 ) != File.separatorChar )
            dirname += File.separatorChar;

        // This assumes the encoded dirname is non-empty, since charAt on an empty string throws
        // StringIndexOutOfBoundsException.
        int dirId;

        try {
            // check if we've just done this
            if ( lastDir.equals ( dirname ) ) {
                dirId = lastDirId;
            } else {
                // insert the dir; if it already exists the insert fails and the existing row id is looked up below
                byte[] meta = entry.getMeta ().isPresent ()? entry.getMeta ().getData () : null;

                sbuf.setLength( 0 );

                sbuf.append ( "INSERT OR ABORT INTO backuplistdirs(dirname, meta, volume_id) VALUES(" );

                sbuf.append ( '\'' ).append ( dirname ).append ( "'," );

                if ( meta == null )
                    sbuf.append( "NULL" );
                else
                    sbuf.append('\'').append ( HexConvert.binToHex ( meta ) ).append ( '\'' );

                // volume_id is always written as 0.
                sbuf.append ( ", 0)" );

                db.execRow ( sbuf.toString () );
                dirId = db.lastROWID ();
                lastDir = dirname;
                lastDirId = dirId;
                // Only newly inserted directories count toward the transaction limit; a found
                // existing one does not.
                ++transactionCount;
            }
        } catch ( SQLiteException e ) {
            // If the lookup also finds no row, the original insert error is logged and rethrown.
            String tmpId = db.execScalar ( "select ROWID from backuplistdirs where dirname = '%s'", new Object[] { dirname } );

            if ( tmpId == null ) {
                debugLogger.error( String.format ( "Error adding directory %s to database: %s", dirname, e.getMessage() ), e );

                throw e;
            }

            // A found id is cached just like a freshly inserted one.
            dirId = Integer.parseInt( tmpId );
            lastDir = dirname;
            lastDirId = dirId;
        } catch ( RuntimeException e ) {
            debugLogger.error( String.format ( "Error adding directory %s to database: %s", dirname, e.getMessage() ), e );

            throw e;
        }

        return dirId;
    }

    public void write ( IndexRowEntryI entry ) throws SQLiteException {
        // A type 3 entry is not stored; it only forces the pending batch out.
        if ( entry.getType () == 3 ) {
            flush();
            return;
        }

        // The directory is resolved before flushing, so a new directory row can be inserted while
        // the previous directory's rows are still buffered.
        int dirId = getOrAddDirectoryEntry ( entry );

        // With a limit of 3, the fourth row in one directory flushes the first three and then
        // starts a new batch.
        if ( dirId != bufferDirId || bufferCount == buffer.length )
            flush();

        this.bufferDirId = dirId;
        buffer[bufferCount++] = entry;
        ++transactionCount;
    }

    @Override
    public void close () throws SQLiteException {
        try {
            // The final batch must be flushed before the commit. The database is closed even if
            // the flush or the commit throws.
            flush();
            this.db.endTransaction ();
        } finally {
            this.db.close ();
        }
    }
}
