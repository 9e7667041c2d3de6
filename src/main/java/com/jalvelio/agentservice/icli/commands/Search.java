/*
 * Implements the search commands. execLocal runs a wildcard search over a local index file through
 * a SearchCacheTask. execRemote runs a search on the storage platform through a SearchSpTask,
 * using a password, a pattern, and an optional limit and date range. Both pass their task to
 * IcliTasks.executeTask, and their @IcliTaskSync annotation points at "search results %s". That
 * command is execResults, which looks up a finished task by its tracking ID and prints it with
 * SearchSuccessPrinter.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliTaskSync;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentframework.tasks.TaskResultProvider;
import com.jalvelio.agentservice.icli.helpers.IcliTasks;
import com.jalvelio.agentservice.icli.printers.SearchSuccessPrinter;
import com.jalvelio.agentservice.search.SearchCacheTask;
import com.jalvelio.agentservice.search.SearchSpTask;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.stream.decoupled.SnappedDecoupledIOSettings;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Search operations.
 */

@IcliDocBrief("Operations regarding search functionality")
public class Search
{

	
	/**
	 * Search the local cache.
	 * 
	 * @param i
	 * @param o
	 * @throws IOException
	 *             I/O error
	 */
	@IcliDocBrief("Search for files through the local index of the last backup")
	@IcliUsage("<wildcard pattern> [--limit=<max results>] [--index=<path>]")
	@IcliUsageExample("\"\\*.txt\"")
	@IcliTaskSync(resultsCommand = "search results %s")
	
	public void execLocal(IcliInput i, IcliOutput o, UserSettings userSettings, TaskExecutor executor) 
			throws IOException
	{
		// The first positional argument is the wildcard pattern. Options such as --limit are read
		// separately, so a missing pattern is caught only when no arguments are given at all.
		if (i.getArgs().size() > 0) {
			
			int limit;
			// Without --limit the string "0" is parsed, so the task receives a limit of 0. A
			// non-numeric value prints an error and returns before any task is built.
			String limitStr = i.getArg("--limit", "0");
			try {
				limit = Integer.parseInt(limitStr);
			} catch (NumberFormatException e) {
				o.writeErrorLine("Invalid input. Expected the result limit to be a numeric value.");
				return;
			}
			
			// Without --index the search reads the file at the absolute path of AppFile.OLD_INDEX.
			String indexPath = i.getArg("--index", Files.getFile(AppFile.OLD_INDEX).getAbsolutePath());
			// All backslashes are stripped, so a shell-escaped pattern such as "\*.txt" from the
			// usage example reaches the task as "*.txt".
			String wildcardPattern = i.getArg(0, "").replace("\\", "");

			MessageBundle messageBundle = AppLocale.getCurrent().getMainRes();
			
			DecoupledStreamProvider decoupledStreamProvider = 
					new DecoupledStreamProvider(new SnappedDecoupledIOSettings(userSettings));
			
			File indexFile = new File(indexPath);
			
			// The task receives the current locale's main message bundle and a stream provider
			// configured from the user settings, along with the index file, the pattern and the
			// limit.
			SearchCacheTask task = 
				new SearchCacheTask(messageBundle, decoupledStreamProvider, indexFile, wildcardPattern, limit);
			
			IcliTasks.executeTask(o, executor, task); 
		} else {
			o.writeErrorLine("Please provide a search pattern e.g. *.txt");
		}
	}

	/**
	 * Search the storage platform.
	 * 
	 * @param i
	 * @param o
	 * @throws IOException
	 *             I/O error
	 */
	@IcliDocBrief("Search for files on the Storage Platorm")
	@IcliUsage("<account password> <wildcard pattern> [limit] [start date (inclusive)] [end date (exclusive)]\n" +
			"Expected date format is yyyy-MM-ddTHH:mm:ss and must be specified in UTC")
	@IcliUsageExample("password \"\\*.txt\" 100 2012-06-27T00:00:00 2013-04-01T23:59:99")
	@IcliTaskSync(resultsCommand = "search results %s")
	public void execRemote(IcliInput i, IcliOutput o, TaskExecutor executor) throws IOException
	{
		Date startDate = null;
		Date endDate = null;
		
		// -1 is the limit passed when no third argument is given, which differs from execLocal's
		// default of 0.
		int limit = -1;
		
		List<String> args = i.getArgs();
		int size = args.size();
		
	    try {
	    	// Arguments are positional: password, pattern, limit, start date, end date. Each one
	    	// is read only if every earlier one is present, so an end date cannot be given without
	    	// a start date.
	    	if (size >= 2) {
	    		
	    		String password = args.get(0);
	    		// As in execLocal, backslashes are removed so that "\*.txt" becomes "*.txt".
	    		String searchPattern = args.get(1).replace("\\", "");
	    		
				if (size > 2)
					limit =	Integer.parseInt(args.get(2));
				
				if (size > 3) {
					// The parser comes from SearchSpTask, so the accepted text matches what the
					// task uses; the usage text gives yyyy-MM-ddTHH:mm:ss in UTC.
					SimpleDateFormat dateFormat = SearchSpTask.getSearchDateFormat();
					startDate = dateFormat.parse(args.get(3));
					if (size > 4) {
						endDate = dateFormat.parse(args.get(4));
					}
				}
				
				SearchSpTask task = new SearchSpTask(searchPattern, password, limit, startDate, endDate);
				
				IcliTasks.executeTask(o, executor, task);
				
	    	} else {
	    		o.writeErrorLine("Please specify at least a password and a search pattern");
	    	}
	    
		} catch (NumberFormatException e) {
			// Reached when the third argument is not an integer; no task is started.
			o.writeErrorLine("Invalid limit value");
			return;
		} catch (ParseException e) {
			// Reached when either date fails to parse, so no task is started if only the end date
			// is malformed.
			o.writeErrorLine("Invalid date format");
			return;
		}
	}
	
	/**
	 * Get lined search results.
	 * (Generic.)
	 * 
	 * @param i
	 * @param o
	 * @param taskTracker
	 * @throws IOException
	 *             I/O error
	 */
	@IcliDocBrief("Returns the results of a search task")
	@IcliUsage("<Task Tracking ID>")
	@IcliUsageExample("SearchCacheTask-1364994793161")
	public void execResults(IcliInput i, IcliOutput o, TaskResultProvider taskTracker)
		throws IOException
	{
		// A missing ID is passed on to handleResult as an empty string.
		String trackingID = i.getArg(0, "");
		
		IcliTasks.handleResult(trackingID, o, taskTracker, new SearchSuccessPrinter());
	}
}
