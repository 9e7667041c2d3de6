/*
 * Exposes account operations under /account as GET endpoints, each of which builds a task from
 * request data or stored account settings, submits it to the shared TaskExecutor and returns the
 * executor's string result. The create and reconnect endpoints first pass a bound
 * ConnectAccountRequest through convert. convert copies the server, group, credential and key
 * fields and translates the optional proxy, dial-up and extra sections into AccountDetails. The
 * IndexStore is looked up once from the Manager singleton at construction and reused by reconnect,
 * while the account and backup set manager are injected by Spring.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.account.AccountI;
import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.index.IndexStore;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentframework.web.dto.ConnectAccountRequest;
import com.jalvelio.agentframework.web.dto.Dialup;
import com.jalvelio.agentframework.web.dto.Extra;
import com.jalvelio.agentframework.web.dto.HttpProxy;
import com.jalvelio.agentframework.web.dto.ProxyOptions;
import com.jalvelio.agentframework.web.dto.ProxyVisitor;
import com.jalvelio.agentframework.web.dto.SocksProxy;
import com.jalvelio.agentservice.account.AccountDetails;
import com.jalvelio.agentservice.account.ChangeAccountPasswordTask;
import com.jalvelio.agentservice.account.ChangeEncryptionKeyTask;
import com.jalvelio.agentservice.account.ConnectAccountTask;
import com.jalvelio.agentservice.account.DialupSettingsDao;
import com.jalvelio.agentservice.account.ReconnectAccountTask;
import com.jalvelio.agentservice.account.RetrieveSettingsTask;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.NameValuePair;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.stream.decoupled.SnappedDecoupledIOSettings;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/account")
@SuppressWarnings("SameParameterValue")
public class AccountController {
  private final TaskExecutor executor;
  private final AccountI account;
  /**
   * Fetched from the Manager registry rather than injected, so Manager.getInstance() must already
   * be usable when Spring builds this controller.
   */
  private final IndexStore indexStore;
  private final BackupSetManagerI backupSetManager;

  @Autowired
  public AccountController(TaskExecutor executor, AccountI account, BackupSetManagerI backupSetManager) {
    this.executor = executor;
    this.account = account;
    this.backupSetManager = backupSetManager;
    indexStore = Manager.getInstance().get(IndexStore.class);
  }

  @RequestMapping(value="/update-settings", method = RequestMethod.GET)
  @ResponseBody
  public String startRetrieveSettingsTask() {
    // The password comes from the stored account settings, not from the request, and is handed to
    // the task together with the user settings manager from BackupCoreFactory.
    String password = account.getSettings().getProperty(AccountSetting.PASSWORD.getPropertyCode());
    UserSettingsManager userSettingsManager = BackupCoreFactory.getUserSettingsManager();
    return executor.executeTask(new RetrieveSettingsTask(password, userSettingsManager));
  }

  @RequestMapping(value = "/change-password", method = RequestMethod.GET)
  @ResponseBody
  public String startChangePasswordTask(
      @RequestParam(value = "old") String oldPassword,
      @RequestParam(value = "new") String newPassword
  ) {
    // Both values arrive as the required query parameters old and new, so Spring rejects a request
    // missing either one before this line runs.
    return executor.executeTask(new ChangeAccountPasswordTask(oldPassword, newPassword));
  }

  @RequestMapping(value = "/change-key", method = RequestMethod.GET)
  @ResponseBody
  public String startChangeEncryptionKeyTask(
      @RequestParam(value = "old") String oldKey,
      @RequestParam(value = "new") String newKey
  ) {
    // Same parameter rules as change-password: old and new are both required, and the task
    // receives them unchanged.
    return executor.executeTask(new ChangeEncryptionKeyTask(oldKey, newKey));
  }

  /**
   * Builds a new AccountDetails on every call. Server, group, account credentials and encryption
   * key are copied as given. Proxy, dial-up and extra are set only when the request carries them,
   * so absent sections leave those fields as AccountDetails initialises them.
   */
  private AccountDetails convert(ConnectAccountRequest request) {
    final AccountDetails details = new AccountDetails();
    details.setAccountServerName(request.getServerName());
    details.setAccountServerPort(request.getServerPort());
    details.setBackupGroupName(request.getGroupName());
    details.setBackupGroupCreateKey(request.getGroupCreateKey());
    details.setAccountName(request.getAccountName());
    details.setAccountPassword(request.getAccountPassword());
    details.setEncryptionKey(request.getAccountEncryptionKey());

    if (request.getProxy() != null) {
      ProxyOptions options = request.getProxy();
      // Visitor dispatch derives the Proxy.Type from the concrete DTO class: HttpProxy maps to
      // HTTP and SocksProxy to SOCKS. Both then share visitProxy for host, port and credentials.
      options.getValue().accept(new ProxyVisitor() {
        private void visitProxy(Proxy.Type type, com.jalvelio.agentframework.web.dto.Proxy proxy) {
          try {
            // If the Proxy constructor throws URISyntaxException, the exception is dropped and no
            // proxy is set, so conversion continues without one.
            details.setProxy(new Proxy(type, proxy.getHostName(), proxy.getHostPort(), proxy.getUserName(), proxy.getPassword()));
          } catch (URISyntaxException ignored) {}
        }

        @Override
        public void visit(HttpProxy httpProxy) {
          visitProxy(Proxy.Type.HTTP, httpProxy);
        }

        @Override
        public void visit(SocksProxy socksProxy) {
          visitProxy(Proxy.Type.SOCKS, socksProxy);
        }
      });
    }

    if (request.getDialup() != null) {
      Dialup dialup = request.getDialup();
      // Connection name and dial-up credentials are wrapped in a DialupSettingsDao only when a
      // dial-up section is present.
      details.setDialUpSettings(new DialupSettingsDao(dialup.getConnection(), dialup.getUserName(), dialup.getPassword()));
    }

    if (request.getExtra() != null) {
      // Extra entries are copied in request order into a new list. An empty extra collection still
      // yields an empty list rather than leaving additional info unset.
      List<NameValuePair<String, String>> info = new ArrayList<>();
      for (Extra extra: request.getExtra()) {
        info.add(new NameValuePair<>(extra.getName(), extra.getValue()));
      }
      details.setAdditionalInfo(info);
    }

    return details;
  }

  @RequestMapping(value = "/create", method = RequestMethod.GET)
  @ResponseBody
  public String startCreateAccountTask(ConnectAccountRequest request) {
    // convert runs here, before the task is built, so the task only ever sees the AccountDetails
    // form of the request.
    return executor.executeTask(new ConnectAccountTask(backupSetManager, convert(request)));
  }

  @RequestMapping(value = "/reconnect", method = RequestMethod.GET)
  @ResponseBody
  public String startReconnectAccountTask(ConnectAccountRequest request) {
    UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
    // Reconnect also needs a stream provider, built on every request from the current user
    // settings via SnappedDecoupledIOSettings. It is passed alongside the IndexStore held since
    // construction.
    DecoupledStreamProvider decoupledStreamProvider = new DecoupledStreamProvider(new SnappedDecoupledIOSettings(userSettings));
    return executor.executeTask(new ReconnectAccountTask(backupSetManager, decoupledStreamProvider, indexStore, convert(request)));
  }
}
