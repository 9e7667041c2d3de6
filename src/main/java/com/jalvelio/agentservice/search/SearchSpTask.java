/*
 * Sends a wildcard file search to the remote side and stores the matches it returns in the task's
 * data store. The constructor turns the pattern, limit and optional date range into a quoted query
 * string, and wraps it with the password in a search command handed to the base class. When the
 * command succeeds, the response is read as a map from dates to index files. It is flattened into
 * one stream of entries and serialised to "result.ser", and the number of entries written is
 * reported with the search parameters as the task result.
 */
package com.jalvelio.agentservice.search;

import com.jalvelio.agentframework.index.DateIndexMap;
import com.jalvelio.agentframework.index.fileconv.IndexFileI;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;
import com.jalvelio.agentframework.spcomms.SearchRequest;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentframework.tasks.dto.SearchSuccess;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.integration.SerializableStreamConverter;
import com.jalvelio.agentservice.tasks.AbstractCommsTask;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.IntegerCountIterator;
import com.jalvelio.util.invoke.constructs.SelectManyIterator;
import com.jalvelio.util.invoke.constructs.Transform;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Task to initiate a remote file search.
 * The search results are written to the task data store.
 */
@TaskId(35)
@TaskPriority(999)
public final class SearchSpTask extends AbstractCommsTask
{
	/**
	 * Kept so the success result can echo the parameters the search was started with; the same
	 * values are already built into the command's query string.
	 */
	private final String wildcardPattern;
	private final int resultLimit;
	private final Date startDate;
	private final Date endDate;
	
	/**
	 * Number of search results actually found via a search command.
	 **/
	private int totalFound;
	
	
	/**
	 * A null pattern or password throws while the super argument is being built, so no task object
	 * is created; an empty pattern passes here and is rejected only in onPreComms.
	 */
	public SearchSpTask(String wildcardPattern, String password, int resultLimit, Date startDate, Date endDate)
	{
		super(createCommand(buildQueryString(wildcardPattern, resultLimit, startDate, endDate), password));
		this.wildcardPattern = wildcardPattern;
		this.resultLimit = resultLimit;
		this.startDate = startDate;
		this.endDate = endDate;
		
		this.setTaskMessage(Shortcuts.$S("SEARCH_RESULTS_ON_SP"));
		this.setSubTaskDescription(getTaskMessage());
	}
	
	/**
	 * Returns a UTC {@link SimpleDateFormat} instance configured with <code>"yyyy-MM-dd'T'HH:mm:ss"</code>
	 * pattern.
	 */
	public static SimpleDateFormat getSearchDateFormat ()
	{
		// A new instance is made on each call because SimpleDateFormat holds mutable state; the
		// RPC layer parses its date strings with this same format, so parsed and sent values use
		// one layout and zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
		dateFormat.setTimeZone (TimeZone.getTimeZone ("UTC"));
		return dateFormat;
	}

	private static String buildQueryString (String wildcardPattern, int resultLimit, Date startDate, Date endDate)
	{
		if (wildcardPattern == null) {
			throw new ArgumentNullException ("wildcardPattern");
		}
		StringBuilder spec = new StringBuilder();
		// Example: pattern *.txt with limit 100 and no dates gives search=*.txt inside double
		// quotes, followed by ;limit=100.
		spec.append ("\"search=").append (wildcardPattern).append ("\"");
		// A limit of zero or less leaves the limit clause out entirely.
		if (resultLimit > 0) {
			spec.append (";limit=").append (resultLimit);
		}
		if (startDate != null) {
			SimpleDateFormat dateFormat = getSearchDateFormat ();
			spec
				.append (";startdate=")
				.append (dateFormat.format (startDate));
			// An end date is sent only together with a start date; an end date given alone is
			// dropped.
			if (endDate != null) {
				spec
					.append (";enddate=")
					.append (dateFormat.format (endDate));
			}
		}
		return spec.toString();
	}

	@Override
	protected void onPreComms()
	{
		if (this.wildcardPattern.isEmpty())
			throw new IllegalArgumentException("Expression should not be empty");
	}
	
	@Override
	protected void onCommsOk(Object commsResponse) throws Exception
	{
		this.setTaskMessage(Shortcuts.$S("SEARCH_RESULTS_TO_DISK"));
		this.setSubTaskDescription(getTaskMessage());

		// The response is cast to DateIndexMap; any other type fails here with a
		// ClassCastException that propagates out of onCommsOk.
		final DateIndexMap dateMap = (DateIndexMap)commsResponse;
		this.dumpToDisk (dateMap);
	}
	
	private void dumpToDisk (final DateIndexMap dateMap)
		throws IOException
	{
		Iterator<Date> dateIt = dateMap.getDateIterator();
		// Builds a lazy chain: for each date, that date's index file entries are mapped through
		// RestoreSetEntryTransform with the date, the per-date iterators are joined end to end,
		// and the outer wrapper counts what passes through; nothing is read until the converter
		// pulls entries.
		IntegerCountIterator<RestoreSetEntry> iterator = new IntegerCountIterator<>(
			new SelectManyIterator<>(dateIt,
				new Transform<Date, Iterator<RestoreSetEntry>>() {
					@Override
					public Iterator<RestoreSetEntry> transform (Date date)
					{
						IndexFileI idxFile = dateMap.getIndexFileForDate (date);
						return Iterators.transform (idxFile.iterator(), new RestoreSetEntryTransform (date));
					}
				}
			)
		);
		SerializableStreamConverter<RestoreSetEntry> converter = new SerializableStreamConverter<> ();
		// The stream is closed even when writing fails; the IOException then propagates and
		// totalFound keeps its earlier value.
		try (OutputStream out = this.getTaskDataStoreProduceHandle().create ("result.ser")) {
			converter.writeInternal (iterator, out);
		}
		// Read only after the writer has drained the iterator, so the count matches the entries
		// written.
		this.totalFound = iterator.getCount();
	}

	@Override
	protected SearchSuccess getTaskResultOnSuccess()
	{
		SearchSuccess result = new SearchSuccess ();
		result.setSearchPattern (this.wildcardPattern);
		result.setResultLimit (this.resultLimit);
		// Still 0 if dumpToDisk never finished.
		result.setResultCount (this.totalFound);
		result.setSearchStartDate (this.startDate);
		result.setSearchEndDate (this.endDate);
		return result;
	}

	@Override
	public void doTaskCleanup ()
	{
		return;
	}

	private static SimpleLbpCommand createCommand (String query, final String password)
	{
		if (password == null) {
			throw new ArgumentNullException ("password");
		}
		SimpleLbpCommand cmd = new SimpleLbpCommand(8, null);
		// The anonymous requestor captures the password and returns it whenever asked.
		cmd.setRequest (new SearchRequest (query, new PasswordRequestor() {
			@Override
			public String getPassword() {
				return password;
			}
		}));
		
		return cmd;
	}

}
