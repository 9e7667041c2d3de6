/*
 * Runs two kinds of search through the TaskExecutor under /search. The sp search uses the stored
 * account password and an optional date range. The cache search reads a local index file through a
 * decoupled stream provider. User settings are fixed at construction: the Spring constructor loads
 * them from BackupCoreFactory and delegates to the three-argument constructor.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.account.AccountI;
import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.search.SearchCacheTask;
import com.jalvelio.agentservice.search.SearchSpTask;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.stream.decoupled.SnappedDecoupledIOSettings;

import java.io.File;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@SuppressWarnings("WeakerAccess")
@RequestMapping("/search")
public class SearchController {
  private final UserSettings userSettings;
  private final TaskExecutor executor;
  private final AccountI account;

  @Autowired
  public SearchController(TaskExecutor executor, AccountI account) {
    // Delegation keeps field assignment in one place, so both construction paths end in the same
    // state.
    this(BackupCoreFactory.getUserSettingsManager().getUserSettings(), executor, account);
  }

  public SearchController(UserSettings userSettings, TaskExecutor executor, AccountI account) {
    this.executor = executor;
    this.account = account;
    this.userSettings = userSettings;
  }

  /**
   * start and end are optional and reach the task as null when absent. limit defaults to 0 and is
   * passed on unchanged, with its meaning left to SearchSpTask.
   */
  @RequestMapping(value = "/sp")
  @ResponseBody
  public String startSearchSpTask(
      @RequestParam(value = "query") String query,
      @RequestParam(value = "limit", defaultValue = "0") int limit,
      @RequestParam(value = "start", required = false) Date start,
      @RequestParam(value = "end", required = false) Date end
  ) {
    // The password is read from the account settings on each call, so a password stored after
    // startup is used by the next search.
    String password = account.getSettings().getProperty(AccountSetting.PASSWORD.getPropertyCode());
    return this.executor.executeTask(new SearchSpTask(query, password, limit, start, end));
  }

  /**
   * Like /sp, this mapping names no HTTP method, and limit defaults to 0.
   */
  @RequestMapping(value = "/cache")
  @ResponseBody
  public String startSearchCacheTask(
      @RequestParam(value = "query") String query,
      @RequestParam(value = "limit", defaultValue = "0") int limit
  ) {
    // Messages come from the locale current at call time. The stream provider is built per request
    // from the held user settings, and the index file is the one Files resolves for
    // AppFile.OLD_INDEX.
    MessageBundle messageBundle = AppLocale.getCurrent().getMainRes();
    DecoupledStreamProvider decoupledStreamProvider = new DecoupledStreamProvider(new SnappedDecoupledIOSettings(userSettings));
    File indexFile = Files.getFile(AppFile.OLD_INDEX);
    return this.executor.executeTask(new SearchCacheTask(messageBundle, decoupledStreamProvider, indexFile, query, limit));
  }
}
