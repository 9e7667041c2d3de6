/*
 * Copies per-backup-set last backup times from the old index database file into the backup set
 * manager. invoke returns at once if the file does not exist. Otherwise it reads every
 * backupsetlist row, builds a BackupSetId from ROWID, guid and set name, and passes the time to
 * setLastBackupTime. Failures are logged as warnings, not thrown.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class LastBackupTimes {

    private final static Logger log = Logger.getLogger ( LastBackupTimes.class );

    private final UserSettings userSettings;

    private final BackupSetManagerI backupSetManager;

    public LastBackupTimes ( UserSettings userSettings, BackupSetManagerI backupSetManager ) {
        this.userSettings = userSettings;
        this.backupSetManager = backupSetManager;
    }

    public void invoke () {

        File dbFile = Files.getFile ( AppFile.OLD_INDEX_DATABASE, userSettings );

        if ( !dbFile.exists () )
            return;

        Database database = new Database ();
        try {
            database.open ( dbFile.getAbsolutePath () );
            List<String[]> result = database.exec ( "select ROWID, guid, setname, last_backup_time from backupsetlist" );
            for ( String[] row : result ) {
                // The per-row catch means a non-numeric ROWID or time skips just that row.
                try {
                    // Rows with no time, including the text NULL, are skipped.
                    if ( !StringUtils.hasText ( row[3] ) || row[3].equalsIgnoreCase ( "NULL" ) )
                        continue;
                    // The stored number is used directly as epoch milliseconds by the Date
                    // constructor.
                    Date lastBackupTime = new Date ( Long.parseLong ( row[3] ) );
                    BackupSetId backupSetId = new BackupSetId ( UUID.fromString ( row[1] ), Integer.parseInt ( row[0] ), row[2] );
                    backupSetManager.setLastBackupTime (
                            backupSetId,
                            lastBackupTime );
                } catch ( NumberFormatException e ) {
                    log.warn ( "Problem initialising last backup date for backupset", e );
                }
            }
        } catch ( SQLiteException e ) {
            // Failing to open or query the file ends the import after the rows already applied.
            log.warn ( "Could not read last backup times from " + Files.OLD_INDEX_DATABASE.getFilename (), e );
        } finally {
            // Once created, the database is closed in every case, including when open fails.
            database.close ();
        }
    }
}
