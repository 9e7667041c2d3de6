package com.jalvelio.agentservice.search;

import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.search.SearchXmlRpc;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentframework.xmlrpc.RpcImplemented;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.stream.decoupled.SnappedDecoupledIOSettings;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

@RpcImplemented(handler="search")
public class SearchXmlRpcImpl implements SearchXmlRpc
{

    private static final Logger logger = Logger.getLogger(SearchXmlRpcImpl.class);
	/**
	 * Resolved once, when this handler is created, from the Manager singleton.
	 */
	private final TaskExecutor taskExecutor = Manager.getInstance().get(TaskExecutor.class);

    /**
     * Starts a remote search task for the specified query.
     * @param query The wildcard pattern to search for.
     * @param resultLimit The maximum number of results to return.
     * @return The task ID, or an empty string if the task could not be started.
     */
	@Override
    public String startSearchSpTask(String query, int resultLimit, String startDate, String endDate)
    {
    	// Every failure is logged and leaves this empty, so callers must treat an empty ID as "not
    	// started". Nothing is thrown back over RPC.
    	String taskId = "";
        try
        {
            String password = Manager.getInstance().getCoreFactory().getAccountSettings().
                    getProperty(AccountSetting.PASSWORD.getPropertyCode());

            Date start = null;
        	Date end = null;
        	// This is the same UTC format the task uses to send dates, so a string parses back to
        	// the instant it formats to. An unparsable date throws ParseException, which ends in
        	// the empty ID.
        	DateFormat df = SearchSpTask.getSearchDateFormat();
        	if (startDate != null && !startDate.isEmpty()) {
        		start = df.parse(startDate);
        		// Mirrors the task: an end date without a start date is ignored.
        		if (endDate != null && !endDate.isEmpty()) {
        			end = df.parse(endDate);
        		}
        	}
        	
        	// A null query or password fails in the SearchSpTask constructor and yields the empty
        	// ID. An empty query still gets a task ID and fails later, when the task runs.
        	taskId = taskExecutor.executeTask(
                new SearchSpTask(query, password, resultLimit, start, end));
        } 
        catch (Exception e)
        {
            logger.error(String.format("Error starting search task for query [%s]", query), e);
        }

        return taskId;
    }

    /**
     * Starts a local search task for the specified query. Searches results in the old index.
     * @param query The search query.
     * @param resultLimit The maximum number of results to return.
     * @return Task ID of the local search in the old search index, or an empty string if the task could not be started.
     */
    @Override
    public String startSearchCacheTask(String query, int resultLimit)
    {
        String taskId = "";
        try
        {
            // The locale bundle, settings and old index file are looked up on every call, so
            // changes take effect for the next search.
            MessageBundle messageBundle = AppLocale.getCurrent().getMainRes();
            UserSettings userSettings = BackupCoreFactory.getUserSettingsManager().getUserSettings();
            DecoupledStreamProvider decoupledStreamProvider = new DecoupledStreamProvider(new SnappedDecoupledIOSettings(userSettings));
            File indexFile = Files.getFile(AppFile.OLD_INDEX);

            taskId = taskExecutor.executeTask(
                new SearchCacheTask(messageBundle, decoupledStreamProvider, indexFile, query, resultLimit));
        }
        catch (Exception e)
        {
            logger.error(String.format("Error starting search task for query [%s]", query), e);
        }

        return taskId;
    }
}
