package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.indexing.SelectionIndexerI;
import com.jalvelio.agentframework.index.indexing.SelectionIndexerProgressCallbackI;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.indexing.IndexingControlI;
import com.jalvelio.agentframework.logging.Log4JLogger;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.payloadcreation.NoOpResourceExtraDataProvider;
import com.jalvelio.agentservice.collector.BackupSetManager;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * This is the default indexing control for running the indexing process.
 * 
 */
public class DefaultIndexingControl implements IndexingControlI
{
    /**
     * Holds the worker thread only while a run is past its setup; interruptIndexing reads and
     * clears it.
     */
    private AtomicReference< Thread > indexingThreadReference = new AtomicReference< Thread > (); 
    /**
     * The single guard against overlapping runs. startIndexing sets it and only the task's finally
     * block clears it.
     */
    private AtomicBoolean busy = new AtomicBoolean( false );
    private long indexingStartTimeMs;
    private Map< String, Object > result;
    private File currentDir;
    private int currentFileCount;
    /**
     * One worker thread, so submitted runs never execute concurrently. The name "Indexing Control"
     * identifies it in thread dumps.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor( 
            new ThreadFactory() {
                @Override
                public Thread newThread( Runnable r )
                {
                    return new Thread( r, "Indexing Control" );
                }
            });
    private final static IndexingControlI instance = new DefaultIndexingControl();
    
    private final static Logger logger = Logger.getLogger( "CALC-SIZE" );

    /** Use factory. */
    private DefaultIndexingControl()
    {
    }
    
    /**
     * Method starts the indexing thread. 
     * Returns instantly and thus this method is not the indexing process itself.
     * Returns false immediately if indexing is already in progress.
     * 
     * @param backupSetID the backup set
     * @return true if indexing started
     * @throws IllegalArgumentException if backupSetID is null
     */
    public boolean startIndexing( final BackupSetId backupSetID )
    {
        if ( backupSetID == null )
        {
            throw new IllegalArgumentException( "backup set is required" );
        }
        // getAndSet makes check-and-claim atomic: of two concurrent callers, only one sees false
        // and starts a run.
        if ( busy.getAndSet( true ) )
        {
            return false;
        }
        Runnable indexingTask = new Runnable()
        {
            @Override
            public void run()
            {
                IndexModel indexModel = null;
                try
                {                    
                    // createResultMap measures indexTimeMilliseconds from this point, so each run
                    // is timed from its own start.
                    indexingStartTimeMs = System.currentTimeMillis();
                    BackupSetManager backupSetManager = BackupSetManagerFactory.getInstance();
                    final BackupSetI backupSet = backupSetManager.getBackupSet( backupSetID );
                    // Set under the instance lock, the same lock interruptIndexing holds, so the
                    // two never interleave.
                    synchronized ( DefaultIndexingControl.this )
                    {
                        indexingThreadReference.set( Thread.currentThread() );
                    }
                    indexModel = BackupCoreFactory.getIndexModel();
                    indexModel.setBackupSetIdMap( backupSetManager.getBackupSetIdDates() );
                    indexModel.setActiveBackupSet( backupSetManager.getActiveBackupSetID() );
                    indexModel.openOldIndex();
                    // Sleep throws InterruptedException if an interrupt is already pending, ending
                    // the run with exit code 1 before the selection index is built.
                    Thread.sleep( 100 );
                    SelectionIndexerI indexer = BackupCoreFactory.getSelectionIndexer( backupSet, 
                            new NoOpResourceExtraDataProvider() );
                    indexer.setProgressCallback( new SelectionIndexerProgressCallbackI()
                    {
                        @Override
                        public void currentDir( File dir )
                        {
                            // Progress fields are written under the instance lock so
                            // getIndexingProgress reads a consistent count and directory pair.
                            synchronized ( DefaultIndexingControl.this )
                            {
                                currentDir = dir;
                            }
                        }
                        
                        @Override
                        public void currentFileCount( int count )
                        {
                            synchronized ( DefaultIndexingControl.this )
                            {
                                currentFileCount = count;                            
                            }
                        }
                    });
                    indexer.setBackupDir( Files.getFile( AppFile.BACKUP_DIR ) );
                    indexer.setLogger( new Log4JLogger( logger ) );
                    Sqlite2SelectionIndexingStore idx 
                            = indexModel.queryStateOperations(
                                    Sqlite2SelectionIndexingStore.class );
                    indexer.buildSelectionIndex( idx, new Date() );
                    // Exit codes: 0 success, 1 interrupted, 2 IndexException, 3 any other
                    // exception. A finished run's result stays until the next run replaces it.
                    result = createResultMap( 0, "" );
                }
                catch ( InterruptedException e )
                {
                    logger.warn( "Indexing interrupted", e );
                    result = createResultMap( 1, Shortcuts.$S( "Interrupted" ) );
                }
                catch ( IndexException e )
                {
                    // This catch must stay before the generic Exception catch, or the specific
                    // exit code 2 is never produced.
                    logger.error( "Indexing failed ", e );
                    result = createResultMap( 2, e.getMessage() );
                }
                catch ( Exception e )
                {
                    logger.error( "Indexing failed ", e );
                    result = createResultMap( 3, e.getMessage() );
                }
                finally
                {
                    // A shutdown failure is only logged; the exit code already chosen above is
                    // kept.
                    try
                    {
                        if ( indexModel != null )
                        {
                            indexModel.shutdown();
                        }
                    }
                    catch ( IndexException e )
                    {
                        logger.error( "Unable to shut down index database", e );
                    }
                    // The reference is cleared before busy is released, so a finishing run cannot
                    // wipe the thread reference of a run started after it.
                    indexingThreadReference.set( null );
                    busy.set( false );
                }
            }
        }; 
        // Returns before indexing begins; isDone is already false because busy was claimed above.
        executorService.submit( indexingTask );
        return true;
    }

    /**
     * Helper method for creating the fields required for the result map.
     * 
     * @param exitCode see details from <code>getResult()</code>
     * @param exitMessage see details from <code>getResult()</code>
     * @return a map with all the required result fields 
     * @see <code>getResult()</code>
     * 
     */
    private Map< String, Object > createResultMap( int exitCode, String exitMessage )
    {
        Map< String, Object > result = new HashMap< String, Object >();
        result.put( "exitCode", exitCode );
        result.put( "exitMessage", exitMessage );
        // Stored as an autoboxed Long, as getResult documents.
        result.put( "indexTimeMilliseconds", System.currentTimeMillis() - indexingStartTimeMs );
        return result;
    }
    
    /**
     * Returns the result as a map. May return null to indicate no result has been obtained.
     * A result is obtained only when <code>isDone</code> has returned true.
     * <p>
     * Currently the following result fields are defined:
     * <ul>
     * <li>"exitCode" mapping to an Integer. 0 if ok</li>
     * <li>"exitMessage" mapping to a String describing why something failed if "exitCode" is non-zero</li> 
     * <li>"indexTimeMilliseconds" mapping to a Long. The number of milliseconds spend during indexing</li> 
     * </ul>
     *         
     * @implNote the DefaultIndexingControl will only return these fields
     * @return the result, null if no result has been obtained
     */
    public synchronized Map< String, Object > getResult()
    {
        return result;
    }

    /**
     * Returns whether current indexing task is done.
     * 
     * @see <code>startIndexing(BackupSetId)</code>
     * @return whether the indexing task is done 
     */
    public synchronized boolean isDone()
    {
        // Also true before any run has ever been started.
        return !busy.get();
    }

    /**
     * Interrupts the indexing thread. May take some time before the thread is actually done.
     */
    public synchronized void interruptIndexing()
    {
        // getAndSet(null) means repeated calls interrupt the thread at most once per run.
        Thread thread = indexingThreadReference.getAndSet( null );
        if ( thread != null )
        {
            thread.interrupt();
        }
    }
    
    /**
     * Returns the current index progress. 
     * The string is formatted as "<number of files>,<current path>".
     * 
     * @return the index progress
     */
    public synchronized String getIndexingProgress()
    {
        // Before any progress callback this yields "0,null".
        return String.format( "%d,%s", currentFileCount, currentDir );
    }

    /**
     * Returns the DefaultIndexingControl instance.
     * 
     * @return never null
     */
    public static IndexingControlI getInstance()
    {
        return instance;
    }
}
