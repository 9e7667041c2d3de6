/*
 * Walks a tree of server-instance and database nodes as a visitor and writes one SQL Server backup
 * file for each selected database under the export path. onExportStart must run first. It resets
 * the counters, stores the indexing handle and deletes any existing export directory. Each
 * instance node sets the shared current instance, its directory and its index id, and the database
 * nodes visited after it depend on these. onExportEnd then logs a summary built from the success
 * and failure counters.
 */
package com.jalvelio.backup5.plugin.mssql;

import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.index.indexing.PluginIndexingHandle;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.backup5.plugin.mssql.backuptree.DBNode;
import com.jalvelio.backup5.plugin.mssql.backuptree.InstanceNode;
import com.jalvelio.backup5.plugin.mssql.backuptree.NodeI;
import com.jalvelio.backup5.plugin.mssql.backuptree.NodeVisitor;
import com.jalvelio.util.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Creates files containing the data of the selected resources.
 * A sub-directory with the name derived from the instance's server and port is created for each instance,
 * and a backup file for each of the databases within that folder.
 */
public class ResourceExporter implements NodeVisitor{
	private static final Logger log = Logger.getLogger(ResourceExporter.class);
	private PluginIndexingHandle indexingHandle;
	private final com.jalvelio.agentframework.logging.Logger logger;
	private final File exportPath;
	/**
	 * Counters reset by onExportStart. Only exportedDBCount rises on success; the other two count
	 * caught failures. All three feed the onExportEnd summary.
	 */
	private int exportedDBCount;
	/**
	 * State of the instance being visited, read by the database nodes that follow. A null
	 * instance, a null directory or an id of -1 makes those nodes return at once.
	 */
	private ServerInstance serverInstance;
	private InstanceNode instNode;
	private int dbExportFailCount;
	private int instExportFailCount;
	private Database database;
	private File lastInstanceDir;
	private int lastInstanceDirID;
	private final Plugin plugin;
	private final BackupProcessor processor;
	
	@Override
	public boolean alsoVisitChildren() {
		return true;
	}
	
	public int getAmountOfExportedDBs(){
		return exportedDBCount;
	}
	
	public File getExportPath() {
		return exportPath;
	}
	
	public ResourceExporter(Plugin plugin, com.jalvelio.agentframework.logging.Logger logger, String exportPath, BackupProcessor processor){ 
		if(plugin==null)
			throw new NullPointerException("plugin argument cannot be null.");
		if(logger==null)
			throw new NullPointerException("logger argument cannot be null.");
		if(exportPath==null||exportPath.length()==0) 
			throw new IllegalArgumentException("Invalid backup path specified for MS SQL Server Plugin");
		this.exportPath = new File(exportPath);
		this.logger = logger;
		this.indexingHandle = null;
		this.plugin = plugin;
		this.processor = processor;
	}
	
	
	private void logInfo(String msg){
		logger.prlog("[MS SQL Server Plugin] "+msg);
		logger.logInfo("[MS SQL Server Plugin] "+msg);
	}
	
	/**
	 * Besides the two log calls, each warning adds one warning entry to the processor's backup
	 * analysis, but only when a processor was given.
	 */
	private void logWarning(String msg){
		logger.prlogWarn("[MS SQL Server Plugin] "+msg);
		logger.logWarning("[MS SQL Server Plugin] "+msg);
		if(this.processor != null) {
			this.processor.getBackupStats().backupAnalysis.addWarning("warning.plugin.sqlserver");
		}
	}
	
	/**
	 * For example, 3 exported databases, 1 failed database and no failed instance give "Done. 3
	 * database(s) exported. 1 database(s) failed."; a failure part is left out when its count is
	 * zero.
	 */
	public void onExportEnd(){
		indexingHandle = null;
		StringBuilder s = new StringBuilder();
		s.append("Done. ");
		s.append(getAmountOfExportedDBs());
		s.append(" database(s) exported.");
		if(dbExportFailCount>0){
			s.append(" ");
			s.append(dbExportFailCount);
			s.append(" database(s) failed.");
		}
		if(instExportFailCount>0){
			s.append(" ");
			s.append(instExportFailCount);
			s.append(" instance(s) failed.");
		}
		logInfo(s.toString());
	}
	/**
	 * Deleting the whole export directory first means files from an earlier run do not stay
	 * behind. A delete failure is only logged and recorded, and the export still goes on.
	 */
	public void onExportStart(PluginIndexingHandle collector){ 
		if(collector==null)
			throw new NullPointerException("Null collector");
		exportedDBCount = 0;
		dbExportFailCount = 0;
		instExportFailCount = 0;
		this.indexingHandle = collector; 
		File f = getExportPath();
		try {
			if(f.isDirectory())
				FileUtils.forceDirectoryDelete(f);
		}
		catch (IOException e) {
			logger.logError("[MS SQL Server Plugin] "+e.getMessage(),e);
			if(this.processor != null) {
				this.processor.getBackupStats().backupAnalysis.addException("error.plugin.sqlserver");
			}
		}
	}
	
	@Override
	public void visitNode(NodeI node) throws Exception{
		SelectionFlagSet sel = node.getSelectionFlagSets();
		// A node with no selection flags counts as neither excluded nor partly included, so it is
		// skipped.
		boolean isExcluded = sel!=null&&sel.isExcluded();
		boolean hasSome = sel!=null&&sel.hasSomeIncluded();
		if(node instanceof InstanceNode){
			instNode = (InstanceNode)node;
			try{
				// Cleared before the selection check so that databases under a skipped instance
				// see no current instance and return early.
				serverInstance = null;
				if(isExcluded||!hasSome)
					return;
				serverInstance = instNode.getServerInstance();
				// The directory is named from server and port, for example localhost_1433, and is
				// not created here. It is registered with the index before any file in it exists.
				lastInstanceDir = new File(exportPath, ResourceResolver.getExportedName(serverInstance));
				logInfo("Exporting resources for "+instNode.getName()+" to "+lastInstanceDir.getAbsolutePath());
				lastInstanceDirID = indexingHandle.addPluginDir(plugin,
						lastInstanceDir.getAbsolutePath(),
						lastInstanceDir.lastModified(), 
						null, null);
			}
			catch(Exception e){
				log.warn("Error visiting instance node "+instNode.getName(), e);
				serverInstance = null;
				lastInstanceDir = null;
				lastInstanceDirID = -1;
				instExportFailCount++;
				if(e.getCause() instanceof SQLException){
					logWarning(errPrefix_Instance+MSSQLServer.getSQLErrorMessage((SQLException)e.getCause()));
				}
				else {
					logWarning(errPrefix_Instance+e.getMessage());
				}
			}
		}
		else if(node instanceof DBNode ){
			//Instance visiting failed or was skipped. 
			if(serverInstance==null||lastInstanceDir==null||lastInstanceDirID==-1)
				return;
			// Unlike instance nodes, database nodes check only for some inclusion, not for
			// exclusion.
			if(!hasSome)
				return;
			DBNode dbNode = (DBNode)node;
			database = dbNode.getDatabase(); 
			try {
				logInfo("Exporting database "+database.toString());
				// A connection is opened for each database and closed in the finally block, even
				// when the backup or the truncation fails.
				serverInstance.openConnection();
				try{
					// The file is named after the database, for example Sales.bak inside the
					// instance directory.
					File backupFile = new File(lastInstanceDir, ResourceResolver.getExportedName(database));
					database.backupToFile(backupFile);
					indexingHandle.addPluginFile(lastInstanceDirID,
							backupFile.getName(),
							backupFile.lastModified(), 
							backupFile.length(),
							null, null);
					// The log is truncated only after the backup and its index entry succeed;
					// other strategies leave the log alone here.
					LogMaintenanceAction logStrat = dbNode.getLogBackupStrategy();
					if(logStrat == LogMaintenanceAction.TRUNCATE){
						logInfo("Truncating log file for database "+database.toString());
						database.truncateLog();
					}
					exportedDBCount++;
				}
				finally{
					serverInstance.closeConnection();
				}
			}
			catch(SQLException e){
				log.warn("Error visiting db node.", e);
				logWarning(errPrefix_DB+MSSQLServer.getSQLErrorMessage(e));
				dbExportFailCount++;
			}
			catch(Exception e){
				log.warn("Error visiting db node.", e);
				logWarning(errPrefix_DB+e.getMessage());
				dbExportFailCount++;
			}
		}
	}
	
	/**
	 * The prefix is built lazily. String concatenation calls toString when the warning is made, so
	 * it names the current database and instance. A failure while reading either name just drops
	 * that part.
	 */
	private final Object errPrefix_DB = new Object(){
		@Override
		public String toString(){
			String s;
			try {
				s = database.toString();
			}
			catch (Exception e) {
				log.warn("Failed to format database name.",e);
				s = "";
			}
			String inst;
			try {
				inst = instNode.getName();
				inst = " "+inst+".";
			}
			catch (Exception e) {
				log.warn("Failed to format instance name.",e);
				inst = "";
			}
			return "Unable to export database"+inst+s+": ";
		}
	};
	/**
	 * The same lazy prefix for instance failures, for example "Unable to export SQL Server
	 * instance (X): " when the node name is X.
	 */
	private final Object errPrefix_Instance = new Object(){
		@Override
		public String toString(){
			String s;
			try {
				s = instNode.getName();
				s = " ("+s+")";
			}
			catch (Exception e) {
				log.warn("Failed to format instance name.",e);
				s = "";
			}
			return "Unable to export SQL Server instance"+s+": ";
		}
	};
}
