/*
 * Hidden "index" command group for inspecting and rebuilding the backup index. The rebuild command
 * converts the index.dat of a snapshot dump into a new index.db in the same directory through the
 * index model. The other commands open the old index database file, run SQL against it and print
 * the rows, either as name-value lines or colon-separated; each opens its own Database and closes
 * it in a finally block.
 */
package com.jalvelio.agentservice.modules.tests;

import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliHidden;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliPath;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.fileconv.IndexStateFileConv;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.logging.NullLogger;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.snapshotbackup.SnapshotDumpFileAccessor;
import com.jalvelio.agentservice.snapshotbackup.SnapshotDumpIndexFileParser;
import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.util.text.FormatUtils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IcliHidden
@IcliPath("index")
@IcliDocBrief("Perform operations on the backup index")
public class IcliIndexCommands {
	private static final Logger log = LoggerFactory.getLogger(IcliIndexCommands.class);
	
	@IcliDocBrief("Rebuild the index database")
	@IcliUsage("<destination (that contains index.dat from direct disk backup)>")
	@IcliUsageExample("/home/user/temp/")
	public void execRebuild(IcliInput i, IcliOutput o) throws IndexException
			, IOException, InterruptedException {
		// A missing argument or a path that is not a directory ends the command with no output.
		String arg = i.getArg(0, null);
		if (arg == null) return;
		
		File file = new File(arg);
		if (!file.isDirectory()) return;
		

		// The leading separator in the child name still resolves inside the given directory, e.g.
		// /home/user/temp/index.db.
		File newIdx = new File(file, File.separatorChar + "index.db");
		
		String encryptionKey = BackupCoreFactory.getAccountSettings().getProperty("skey");
		// The account's "skey" setting is handed to the accessor that reads the dump.
		SnapshotDumpFileAccessor snapshotDumpFileAccessor = new SnapshotDumpFileAccessor(encryptionKey);
        
		try (SnapshotDumpIndexFileParser idxFileParser = new SnapshotDumpIndexFileParser(
				new File(arg, "index.dat"), snapshotDumpFileAccessor)) {
			Iterator<IndexRowEntryI> iterator = idxFileParser.iterator();
			
			IndexModel model = BackupCoreFactory.getIndexModel();
			// A NullLogger keeps the migration from writing log output.
			model.setLogger(new NullLogger());
			model.open(newIdx.getAbsolutePath());
			
			IndexStateFileConv indexState = model.queryStateOperations(IndexStateFileConv.class);
			
			// Feeds the parser's backup sets, active set and row iterator into the new database;
			// the last argument is passed as null.
			indexState.migrateIndexFile(idxFileParser.getBackupSets(), idxFileParser.getActiveBackupSet(), iterator, null);
			
			// Close and shutdown run only when the migration returns normally.
			model.close();
			model.shutdown();
			
		} catch(InterruptedException | InterruptedIOException ex) {
			log.debug("Reading index interrupted", ex);
			// Restores the interrupt flag so callers can still see the interruption; other
			// exceptions propagate.
			Thread.currentThread().interrupt();
        }
	}
	
	@IcliDocBrief("Returns a series of stats for the index database")
	@IcliUsage("stats")
	public void execStats(IcliInput i, IcliOutput o) throws SQLiteException, IOException {
		Database db = new Database();
		try {
		db.open(Files.getFile(AppFile.OLD_INDEX_DATABASE).getAbsolutePath());
		
		// Insertion order fixes the print order, and the wording of each key chooses the
		// formatting below.
		Map <String, String> map = new LinkedHashMap<>();
		// Joins each file row to its directory row through dir_id to print the full path.
		map.put("Largest File", "SELECT dirname||name FROM backuplistdirs, backuplist WHERE backuplistdirs.OID = dir_id ORDER BY uncsize DESC LIMIT 1;");
		map.put("LF (size)", "SELECT max(uncsize) FROM backuplist;");
		map.put("Largest Compressed File", "SELECT dirname||name FROM backuplistdirs, backuplist WHERE backuplistdirs.OID = dir_id ORDER BY compsize DESC LIMIT 1;");
		map.put("LCF (size)", "SELECT max(compsize) FROM backuplist;");
		// Zero sizes are excluded so empty files do not count as smallest.
		map.put("Smallest File", "SELECT dirname||name FROM backuplistdirs, backuplist WHERE backuplistdirs.OID = dir_id AND uncsize > 0 ORDER BY uncsize ASC LIMIT 1;");
		map.put("SF (size)", "SELECT uncsize FROM backuplist WHERE uncsize > 0 ORDER BY uncsize ASC LIMIT 1;");
		map.put("Smallest Compressed File", "SELECT dirname||name FROM backuplistdirs, backuplist WHERE backuplistdirs.OID = dir_id AND compsize > 0 ORDER BY compsize ASC LIMIT 1;");
		map.put("SCF (size)", "SELECT compsize FROM backuplist WHERE compsize > 0 ORDER BY compsize ASC LIMIT 1;");
		map.put("Newest File", "SELECT dirname||name FROM backuplistdirs, backuplist WHERE backuplistdirs.OID = dir_id ORDER BY date DESC LIMIT 1;");
		map.put("NF (date)", "SELECT date FROM backuplist ORDER BY date DESC LIMIT 1;");
		map.put("Oldest File", "SELECT dirname||name FROM backuplistdirs, backuplist WHERE backuplistdirs.OID = dir_id ORDER BY date ASC LIMIT 1;");
		map.put("OF (date)", "SELECT date FROM backuplist ORDER BY date ASC LIMIT 1;");
		map.put("File Count", "SELECT count(name) FROM backuplist;");
		map.put("Total (size)", "SELECT sum(uncsize) FROM backuplist;");
		
		for(Map.Entry<String, String> e : map.entrySet()) {
	      IndexIterator<String[]> it = db.execStep(e.getValue());
          // Each query yields at most one row and only its first column is used.
          String[] row = it.hasNext() ? it.next() : null;
          // Aggregates over an empty table, such as max or sum, give a null column and print
          // "null", while count prints 0.
          if(row == null || row.length == 0 || row[0] == null) {
        	  o.writeNvpLine(e.getKey(), "null");
          } else if(e.getKey().contains("date")) {
        	  o.writeNvpLine(e.getKey(), new Date(new Long(row[0]) * 1000));
          } else if(e.getKey().contains("size")) {
        	  // Only the "(size)" keys reach here and print as disk sizes; "File Count" stays raw.
        	  o.writeNvpLine(e.getKey(), FormatUtils.formatDiskSize(new Long(row[0])));
          } else {
        	  o.writeNvpLine(e.getKey(), row[0]);
          }
		}
		} finally {
			// closing the database ends its statements, which else keep the index locked for the next backup
			db.close();
		}
	}
	
	@IcliDocBrief("Executes a sql query with a result set on the index database and formats with name: value pairs")
	@IcliUsageExample("select * from backuplist")
	public void execQuery_(IcliInput i, IcliOutput o) throws IOException {
		// tokens[2] is the first word of the SQL, after the command words.
		String[] tokens = i.getSplittedLine();
		String line = i.getLine();
		
		if(tokens.length >= 3) {
			// The query is the rest of the line from where that word first appears.
			String query = line.substring(line.indexOf(tokens[2])).trim();
			
			List<String> colNames = new ArrayList<>();
			
			try {
				Database db = new Database();
				try {
					db.open(Files.getFile(AppFile.OLD_INDEX_DATABASE).getAbsolutePath());
					
					// With "*", column names come from the table's CREATE statement, the table
					// being the first word after "from", minus any trailing ';'.
					if(query.contains("*")) {
						String tablename = query.substring(query.indexOf("from") + "from".length()).trim();
						
						if(tablename.contains(";")) {
							tablename = tablename.substring(0, tablename.lastIndexOf(';'));
						}
						tablename = tablename.split(" ")[0];
						
						for(String colName : getTableCols(db, tablename).keySet()) {
							colNames.add(colName);
						}						
					} else {
						// Otherwise names come from the select list: the text before "from" (or
						// before "left join"), without "select ", split on commas and cut before
						// "as"; e.g. "select name, uncsize from backuplist" gives name and
						// uncsize.
						String queryCols = query.split("from")[0];
						if(queryCols.contains("left join")) queryCols = query.split("left join")[0];
						String[] c = queryCols.replace("select ", "").trim().split(",");
						for(String s : c) {
							s = s.trim();
							if(s.contains("as")) s = s.split("as")[0];
							colNames.add(s);
						}
						
					}
					
					IndexIterator<String[]> it = db.execStep(query);
					
					// Each row prints one "name: value" line per column, with a "::" line between
					// rows.
					boolean first = true;
					int j = 0;
					while(it.hasNext()) {
						if(first) first = false;
						else o.write("::\r\n");
						
						String[] row = it.next();
						
						j = 0;
						for(String s : row) {
							// Column j of each row is labelled with the j-th parsed name.
							o.write(colNames.get(j) + ": ");
							if(s != null) o.write(s); else o.write("null");								
							j++;
							o.write("\r\n");
						}
					}
				} finally {
					db.close();
				}
			} catch (SQLiteException e) {
				o.writeErrorLine("Sqlite Error: " + e.getMessage());
			}
		} else {
			o.writeLine("Incorrect usage");
		}
	}
	
	@IcliDocBrief("Executes a sql query with a result set on the index database")
	@IcliUsageExample("\"select * from backuplist\"")
	public void execQuery(IcliInput i, IcliOutput o) throws IOException {
		dbquery(i.getLine(), o);
	}
	
	@IcliDocBrief("Prints out the schema")
	public void execSchema(IcliInput i, IcliOutput o) throws IOException {
		// The schema and tables commands pass a full command line so that dbquery's third token
		// starts the SQL, as it does for typed input.
		dbquery("index query SELECT * FROM sqlite_master;", o);
	}
	
	@IcliDocBrief("Prints out the tables")
	public void execTables(IcliInput i, IcliOutput o) throws IOException {
		dbquery("index query SELECT name FROM sqlite_master WHERE type='table';", o);
	}

	private void dbquery(String line, IcliOutput w) throws IOException {
		String[] tokens = line.split(" ");
		// Everything from the third space-separated token on is taken as the SQL.
		String query = line.substring(line.indexOf(tokens[2])).trim();
		
		try {
			Database db = new Database();
			try {
				db.open(Files.getFile(AppFile.OLD_INDEX_DATABASE).getAbsolutePath());
				IndexIterator<String[]> it = db.execStep(query);
				while(it.hasNext()) {
					String[] row = it.next();
					boolean first = true;
					for(String s : row) {
						// Columns are joined with ':' and colons inside values become "\:", so a
						// row ["a:b", null] prints a\:b:null.
						if(first) first = false; else w.write(":");
						if(s != null) {
							if(s.contains(":")) s = s.replace(":", "\\:");
							w.write(s);
						} else w.write("null");								
					}
					w.write("\r\n");
				}
			} finally {
				db.close();
			}
		} catch (SQLiteException e) {
			// SQL errors are printed instead of thrown, so the command itself still completes.
			w.write("Sqlite Error: " + e.getMessage() + "\r\n");
		}
	}

	private Map<String, String> getTableCols(Database db, String tableName) throws SQLiteException {
		// Reads the table's CREATE statement text from sqlite_master.
		String s = db.execScalar("SELECT sql FROM sqlite_master WHERE tbl_name == '%s' AND type = 'table';", new Object[] {tableName});
		
		// Keeps only the text between the first '(' and the last ')', which holds the column
		// definitions.
		s = s.substring(s.indexOf('(')+1);
		s = s.substring(0, s.lastIndexOf(')'));
		
		String[] colDefs = s.split(",");
		Map<String, String> res = new LinkedHashMap<>();
		for(String colDef : colDefs) {
			colDef = colDef.trim();
			// Definitions starting with lowercase "constraint" are skipped, and so is any with
			// other than two space-separated words, e.g. "id INTEGER PRIMARY KEY"; the rest map
			// name to type in order.
			if(colDef.startsWith("constraint")) continue;
			String[] cda = colDef.split(" ");
			if(cda.length != 2) continue;
			res.put(cda[0], cda[1]);
		}
		return res;
	}
}
