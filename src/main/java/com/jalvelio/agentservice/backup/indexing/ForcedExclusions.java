package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Selection exclusions is handled in several layers. 
 * These exclusions are the "Forced Exclusion" layer. 
 * The other several layers may add file or dir exclusions,
 * but they must either add them as new or with an inclusion selection.
 * <p>
 * TODO: Directory exclusion probably make more sense to handle in some other way
 * since it is a straight exclusion.
 * 
 *
 */
public class ForcedExclusions
{
    /**
     * Both dirs must be non-null; sorting a null File throws NullPointerException.
     */
    private final File payloadDir;
    private final File cacheDir;
    
    /**
     * Create new forced exclusions handler.
     * 
     * @param payloadDir the payload dir
     * @param cacheDir the cache dir
     */
    public ForcedExclusions( File payloadDir, File cacheDir )
    {
        this.payloadDir = payloadDir;
        this.cacheDir = cacheDir;
    }
    
    /**
     * Returns absolute directories that will never be backed up.  
     * 
     * @return absolute directories to exclude. Never null.
     */
    public File[] getSortedExcludedDirs()
    {
        File[] excludedDirs;
        // On Windows the system's not-to-back-up dirs are joined by the agent's own cache, payload
        // and journal state dirs. The set collapses duplicates.
        if ( OperatingSystem.isWindows() )
        {
            WinFilesNotToBackup winExcl = WinFilesNotToBackup.create();
            Set<File> excluded = winExcl.getExcludedDirs();
            excluded.add( cacheDir );
            excluded.add( payloadDir );
            excluded.add( Files.getFile( AppFile.JOURNAL_STATE_DIR ) );
            excludedDirs = excluded.toArray( new File[ 0 ] );
        }
        else
        {
            // Outside Windows this fixed list is used as is, so a duplicate stays if cacheDir
            // equals payloadDir.
            excludedDirs = new File[]{
                    cacheDir, payloadDir, new File( "/dev" ), new File( "/proc" ) };
        }
        // Sorted by File.compareTo, whose case sensitivity follows the platform.
        Arrays.sort( excludedDirs );
        return excludedDirs;
    }
    
    /**
     * Returns absolute paths to files that will never be backed up. This includes the
     * databases for the backup agent and, on windows, the system files not to back up.
     * @return absolute files to exclude. Never null.
     * 
     */
    public File[] getSortedExcludedFiles()
    {
        Set< File > excluded;
        if ( OperatingSystem.isWindows() )
        {
            WinFilesNotToBackup winExcl = WinFilesNotToBackup.create();
            excluded = winExcl.getExcludedFiles();
        }
        else
        {
            excluded = new HashSet< File >();
        }
        // The agent's database files and their -journal companions are excluded on every platform,
        // added to whatever set was chosen above.
        excluded.add( new File( Files.getFile( Files.DB_DIR ), "backuplist.db" ) );
        excluded.add( new File( Files.getFile( Files.DB_DIR ), "backuplist.db-journal" ) );
        excluded.add( new File( Files.getFile( Files.DB_DIR ), "newbackuplist.db" ) );
        
        excluded.add( new File( Files.getFile( Files.DB_DIR ), "newbackuplist.db-journal" ) );    
        File[] excludedFiles = excluded.toArray( new File[ 0 ] );
        Arrays.sort( excludedFiles );
        return excludedFiles;
    }
}
