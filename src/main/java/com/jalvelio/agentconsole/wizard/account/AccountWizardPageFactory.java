/*
 * Supplies the account wizard's pages. It builds a fixed ordered list, removes pages that
 * application defaults hide, and then hands pages out by path position. Pages are rebuilt from the
 * data collected so far as the wizard reaches them. getData gathers each page's model keyed by its
 * data type and fills in defaults for hidden pages, so later steps can read settings, account type
 * and extra info whether or not those pages were shown. The reconnect flag is set when the details
 * page is created and is read later when the command and the result model are built.
 */
package com.jalvelio.agentconsole.wizard.account;

import com.jalvelio.agentconsole.wizard.account.model.AccountDetailsModel;
import com.jalvelio.agentconsole.wizard.account.model.AccountResultModel;
import com.jalvelio.agentconsole.wizard.account.model.AccountSummaryModel;
import com.jalvelio.agentconsole.wizard.account.model.AccountTypeModel;
import com.jalvelio.agentconsole.wizard.account.model.AdditionalInfoModel;
import com.jalvelio.agentconsole.wizard.account.model.SpSettingsModel;
import com.jalvelio.agentconsole.wizard.account.page.AccountDetailsPage;
import com.jalvelio.agentconsole.wizard.account.page.AccountResultPage;
import com.jalvelio.agentconsole.wizard.account.page.AccountSummaryPage;
import com.jalvelio.agentconsole.wizard.account.page.AccountTypePage;
import com.jalvelio.agentconsole.wizard.account.page.AdditionalInfoPage;
import com.jalvelio.agentconsole.wizard.account.page.SpSettingsPage;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentframework.wizard.PageFactory;
import com.jalvelio.agentframework.wizard.WizardPage;
import com.jalvelio.util.NameValuePair;
import com.jalvelio.util.net.Proxy;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class AccountWizardPageFactory implements PageFactory
{
	private static final Logger log = Logger.getLogger(AccountWizardPageFactory.class);

	/**
	 * Indexed by path length, and entries are replaced as createNextPage rebuilds pages, so the
	 * list always holds the latest instance at each position.
	 */
	private ArrayList<WizardPage> pages;
	/**
	 * Passed to the create-account command; it stays null unless setParent was called first.
	 */
	private Component parent;
	private boolean reconnect;
	
	/**
	 * Page classes removed in initPages; getCreateAccountCommand also checks it to decide whether
	 * storage settings were editable.
	 */
	private final Set<Class<? extends WizardPage>> hiddenPages =
		new HashSet<Class<? extends WizardPage>>(5);
	
	public AccountWizardPageFactory(boolean displayResults)
	{
		// This must run before initPages, because the filtering there reads the set this fills.
		detectHiddenPages();
		initPages(displayResults);
	}
	
	private void detectHiddenPages()
	{
		AppDefaultsI defaults = Manager.getInstance().getCoreFactory().getDefaults();
		// Without defaults nothing is hidden and every page stays in the wizard.
		if (defaults == null) {
			log.error("Unable to load defaults.properties");  //$NON-NLS-1$
			return;
		}
		
		String hiddenSteps = defaults.getString("ACCOUNT_WIZARD_HIDDEN_STEPS");  //$NON-NLS-1$
		// This is a substring test, so the step's uid may appear anywhere in a list of several
		// uids.
		if (hiddenSteps != null &&
				hiddenSteps.contains(AccountWizardStep.NEW_OR_EXISTING_ACCOUNT.getUid()))
			hiddenPages.add(AccountTypePage.class);
		
		if (hideSpSettingsPage(defaults)) {
			hiddenPages.add(SpSettingsPage.class);
			
			String key = defaults.getString("CREATE_KEY");  //$NON-NLS-1$
			// With no create key configured, the type page is dropped along with the settings
			// page.
			if (key == null || key.length() == 0)
				hiddenPages.add(AccountTypePage.class);
		}
		if (hideAdditionalInfoPage(defaults))
			hiddenPages.add(AdditionalInfoPage.class);
	}
	
	private boolean hideSpSettingsPage(AppDefaultsI defaults)
	{
		UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
		String nameServer = defaults.getString("SSL_SERVER");  //$NON-NLS-1$
		String groupName = defaults.getString("GROUP_NAME");  //$NON-NLS-1$
		boolean changeable = UserSetting.SERVER_SETTINGS_CHANGEABLE.getBoolean(settings);
		
		// The page is shown if the server or group is missing or empty, or if the user setting
		// allows changes. For example, a server and group both set with changeable false gives
		// shown false, so the page is hidden.
		boolean shown = (nameServer == null || groupName == null || changeable
				|| nameServer.length() == 0 || groupName.length() == 0);
		
		return !shown;
	}
	
	private boolean hideAdditionalInfoPage(AppDefaultsI defaults)
	{
		String cf = defaults.getString("CUSTOM_FIELDS");  //$NON-NLS-1$
		// An empty or absent custom field definition leaves nothing to ask, so the page is hidden.
		return cf == null || cf.length() <= 0;
	}
	
	private void initPages(boolean displayResults)
	{
		// The order here fixes which position each page takes once hidden pages are removed.
		ArrayList<WizardPage>  pages = new ArrayList<WizardPage> ();
		pages.add(new SpSettingsPage(new SpSettingsModel()));
		pages.add(new AccountTypePage());
		pages.add(new AccountDetailsPage(getAccountDetailsModel(false)));
		pages.add(new AdditionalInfoPage(new AdditionalInfoModel()));
		// This is a placeholder with no command; createNextPage replaces it with a summary built
		// from the collected data.
		pages.add(new AccountSummaryPage(new AccountSummaryModel(), null));
		if (displayResults)
			pages.add(new AccountResultPage(null));
		
		// Removing through the iterator avoids a ConcurrentModificationException while filtering.
		for (Iterator<WizardPage> it = pages.iterator(); it.hasNext(); )
			if (hiddenPages.contains(it.next().getClass()))
				it.remove();
		
		this.pages = new ArrayList<WizardPage>(pages);
	}
	
	public void setParent(Component parent)
	{
		this.parent = parent;
	}
	
	public boolean isLastPage(List<WizardPage> path)
	{
		// True only once the path ends with a result page; an empty path never counts as finished.
		return path.size() != 0 && path.get(path.size() - 1) instanceof AccountResultPage;
	}
	
	public int getPageCount()
	{
		// Counts only the pages that report needing progress, after hidden pages have been
		// removed.
		int i = 0;
		for (WizardPage p : pages)
			if (p.needsProgress())
				++i;
		
		return i;
	}
	
	public WizardPage createNextPage(List<WizardPage> path)
	{
		// The path length is the index of the next page. For example, a path of two pages yields
		// pages.get(2).
		WizardPage nextPage = pages.get(path.size());
			
		if (AccountDetailsPage.class.equals(nextPage.getClass())) {
			// If the type page was hidden, getData's fallback model decides reconnect from the
			// create key.
			AccountTypeModel type = (AccountTypeModel) getData().get(AccountTypeModel.class);
			
			reconnect = type.isReconnect();
			
			// The details page is rebuilt only when its mode differs, so input already entered
			// survives going back and forth.
			if (((AccountDetailsPage) nextPage).getData().isReconnectMode() != reconnect) {
				AccountDetailsModel model = getAccountDetailsModel(reconnect);
				nextPage = new AccountDetailsPage(model);
				pages.set(path.size(), nextPage);
			}
		}
		else if (AccountSummaryPage.class.equals(nextPage.getClass()))
			nextPage = new AccountSummaryPage(getAccountSummaryModel(), getCreateAccountCommand());
		else if (AccountResultPage.class.equals(nextPage.getClass()))
			nextPage = new AccountResultPage(getAccountResultModel());
			
		pages.set(path.size(), nextPage);
		return nextPage;
	}
	
	private AccountDetailsModel getAccountDetailsModel(boolean reconnect)
	{
		UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
		Proxy proxy = UserSetting.CONNECTION_PROXY.getValue(settings, Proxy.class);
		AccountDetailsModel model = new AccountDetailsModel(reconnect);
		model.setProxy(proxy);
		return model;
	}
	
	private AccountSummaryModel getAccountSummaryModel()
	{
		Map<Class<?>, Object> dataObjects = getData();
		
		AccountSummaryModel m = new AccountSummaryModel();
		
		SpSettingsModel spSettings = (SpSettingsModel) dataObjects.get(SpSettingsModel.class);
		
		// Each section header is followed by its name/value rows in display order.
		m.addSection(Shortcuts.$S("W_S_Storage_Platform_Settings"));
		m.addNameValuePair(new NameValuePair(
				Shortcuts.$S("BACKUP_ACCOUNT_SUMMARY_FIELD1"), spSettings.getAccountServerName()));  //$NON-NLS-1$
		m.addNameValuePair(new NameValuePair(
				Shortcuts.$S("BACKUP_ACCOUNT_SUMMARY_FIELD2"), spSettings.getBackupGroupName()));  //$NON-NLS-1$
		
		AccountDetailsModel accountDetails = (AccountDetailsModel) dataObjects.get(AccountDetailsModel.class);

		m.addSection(Shortcuts.$S("BACKUP_ACCOUNT_SUMMARY_HEADER2"));  //$NON-NLS-1$
		m.addNameValuePair(new NameValuePair(
		        Shortcuts.$S("BACKUP_ACCOUNT_SUMMARY_FIELD3"), accountDetails.getAccountName()));  //$NON-NLS-1$
		// The regex "." masks every character except line terminators with '*', so only the length
		// shows.
		m.addNameValuePair(new NameValuePair(
		        Shortcuts.$S("BACKUP_ACCOUNT_SUMMARY_FIELD4"), accountDetails.getPassword().replaceAll(".", "*")));  //$NON-NLS-1$ //$NON-NLS-2$
		
		m.addSection(Shortcuts.$S("BACKUP_ACCOUNT_SUMMARY_HEADER3"));  //$NON-NLS-1$
		m.addNameValuePair(new NameValuePair(
				Shortcuts.$S("BACKUP_ACCOUNT_SUMMARY_FIELD5"), accountDetails.getEncryptionKey().replaceAll(".", "*")));  //$NON-NLS-1$  //$NON-NLS-2$
		
		return m;
	}
	
	private CreateAccountCommand getCreateAccountCommand()
	{		
		Map<Class<?>, Object> dataObjects = getData();
				
		// additional info is optional.
		AdditionalInfoModel aim = (AdditionalInfoModel) dataObjects.get(AdditionalInfoModel.class);
		Map<String, String> additionalInfo;
		// A page model supplies the extra field values; without one an empty map is passed on.
		if (aim != null)
			additionalInfo = aim.getValues();
		else
			additionalInfo = Collections.<String, String>emptyMap();
		
		AccountDetailsModel accountDetails = (AccountDetailsModel) dataObjects.get(AccountDetailsModel.class);
		SpSettingsModel spSettings = (SpSettingsModel) dataObjects.get(SpSettingsModel.class);
		
		// Storage settings count as editable only when their page was actually shown.
		boolean spSettingsEditable = !hiddenPages.contains(SpSettingsPage.class);
		CreateAccountCommand command = new CreateAccountCommand(AppLocale.getCurrent().getMainRes(), parent,
				reconnect, accountDetails, spSettings, spSettingsEditable, additionalInfo);
		return command;
	}
		
	private AccountResultModel getAccountResultModel()
	{
		Map<Class<?>, Object> dataObjects = getData();
		
		AccountResultModel m = new AccountResultModel();
		// A reconnect result carries only the flag, with no limit, user or group.
		if (reconnect) {
			m.setReconnect(true);
			return m;
		}
		
		// The limit comes from the summary page's model as gathered by getData.
		AccountSummaryModel model = (AccountSummaryModel) dataObjects.get(AccountSummaryModel.class);
		m.setLimit(model.getLimit());
		
		AccountDetailsModel accountDetails = (AccountDetailsModel) dataObjects.get(AccountDetailsModel.class);
		
		m.setUser(accountDetails.getAccountName());
		
		SpSettingsModel spSettings = (SpSettingsModel) dataObjects.get(SpSettingsModel.class);
		m.setGroup(spSettings.getBackupGroupName());

		return m; 
	}
	
	/**
	 * Collects each page's non-null data keyed by getDataType. If two pages share a type, the
	 * later page in the list overwrites the earlier one.
	 */
	private Map<Class<?>, Object> getData()
	{
		Map<Class<?>, Object> result = new HashMap<Class<?>, Object> ();
		
		for (WizardPage p : pages) {
			Object data = p.getData();
			if (data == null)
				continue;
			
			result.put(p.getDataType(data), data);
		}
		
		// A hidden settings page contributes no model, so one filled with the model's own defaults
		// stands in.
		if (! result.containsKey(SpSettingsModel.class)) {
			SpSettingsModel m = new SpSettingsModel();
			m.setAccountServerName(m.defaultAccountServerName());
			m.setBackupGroupCreateKey(m.defaultBackupGroupCreateKey());
			m.setBackupGroupName(m.defaultBackupGroupName());
			
			result.put(SpSettingsModel.class, m);
		}
		
		final SpSettingsModel spSettings =
			(SpSettingsModel) result.get(SpSettingsModel.class);
		
		// The anonymous model reads the create key each time it is asked. A null or empty key
		// means reconnect, and any other key means a new account.
		if (! result.containsKey(AccountTypeModel.class))
			result.put(AccountTypeModel.class, new AccountTypeModel() {
				@Override
				public boolean isReconnect() {
					String key = spSettings.getBackupGroupCreateKey();
					return (key == null || key.length() == 0);
				}
			});
		
		// This guarantees an AdditionalInfoModel entry even when the page was hidden.
		if (! result.containsKey(AdditionalInfoModel.class))
			result.put(AdditionalInfoModel.class, new AdditionalInfoModel());
		
		return result;
	}
	
	public Action getCancelAction(JComponent parent, Action defaultAction, List<WizardPage> path)
	{
		// The wizard's default cancel action is wrapped, so it runs only after the user confirms.
		return new CancelAccountWizardAction(parent, defaultAction);
	}
	
	public void canceled(List<WizardPage> path)
	{
	}
	
	public void finished(List<WizardPage> path)
	{
	}
}
