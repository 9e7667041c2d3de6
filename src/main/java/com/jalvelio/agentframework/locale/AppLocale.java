package com.jalvelio.agentframework.locale;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.setting.PropertyStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * A language of the program and its message files: resource.properties (texts shown to the user) and
 * logmessages.properties (texts written to logs). A language's files are read from the install directory's
 * lang/&lt;code&gt; folder, else from the copies shipped on the class path (/lang/&lt;code&gt;/).
 */
public final class AppLocale {

	/** Told when the current language changes. */
	public interface ChangeListener {
		void appLocaleChanged(AppLocale oldLocale, AppLocale newLocale);
	}

	static final String MAIN_RES = "resource.properties";

	static final String LOG_RES = "logmessages.properties";

	/** The user setting that keeps the chosen language code. */
	static final String LANGUAGE_KEY = "app.language";

	private static final Logger log = Logger.getLogger(AppLocale.class);

	private static final Map<String, AppLocale> LOCALES = new TreeMap<String, AppLocale>();

	public static final AppLocale DEFAULT_LOCALE = getFromLangCode("en");

	private static volatile AppLocale current = DEFAULT_LOCALE;

	private final Locale locale;

	private MessageBundle mainRes;

	private MessageBundle logRes;

	private AppLocale(String langCode) {
		this.locale = new Locale(langCode);
	}

	/** The language of the code ("default": the default language); a language without files fails at {@link #verifyFilesExist()}. */
	public static synchronized AppLocale getFromLangCode(String langCode) {
		String code = langCode == null ? "" : langCode.trim().toLowerCase(Locale.ROOT);
		if (code.length() == 0 || code.equals("default"))
			code = "en";
		AppLocale result = LOCALES.get(code);
		if (result == null) {
			result = new AppLocale(code);
			LOCALES.put(code, result);
		}
		return result;
	}

	/** The languages installed (folders of the lang directory holding a main message file) and the default one. */
	public static Iterator<AppLocale> availableSortedAppLocales() {
		File[] dirs = Files.getFile(AppFile.LANG_DIR).listFiles();
		if (dirs != null)
			for (File dir : dirs)
				if (new File(dir, MAIN_RES).isFile())
					getFromLangCode(dir.getName());
		synchronized (AppLocale.class) {
			return new TreeMap<String, AppLocale>(LOCALES).values().iterator();
		}
	}

	public static AppLocale getCurrent() {
		return current;
	}

	/** Makes the language current once its files are found. */
	public static void setCurrent(AppLocale appLocale) throws FileNotFoundException {
		appLocale.verifyFilesExist();
		current = appLocale;
		Locale.setDefault(appLocale.locale);
	}

	/** Keeps the current language in the user settings. */
	public static void saveCurrentLangSetting() throws IOException {
		Manager.getInstance().getCoreFactory().getUserSettings().setString(LANGUAGE_KEY, current.locale.getLanguage());
		Manager.getInstance().getCoreFactory().saveUserSettings();
	}

	/**
	 * Makes the language kept in the user settings current, else the default one. Answers the current language, or
	 * null when not even the default language's files can be read.
	 */
	public static AppLocale initialize(Logger logger) {
		String code = null;
		try {
			code = PropertyStore.getUserPropertyStore().getPropertiesOrDefaults().getProperty(LANGUAGE_KEY);
		} catch (RuntimeException x) {
			logger.warn("User settings not readable, using the default language", x);
		}
		try {
			setCurrent(getFromLangCode(code));
		} catch (FileNotFoundException x) {
			logger.warn("Language '" + code + "' not available, using the default language", x);
			try {
				setCurrent(DEFAULT_LOCALE);
			} catch (FileNotFoundException y) {
				logger.error("Message files not found", y);
				return null;
			}
		}
		return current;
	}

	public Locale getLocale() {
		return locale;
	}

	/** The language's folder in the install directory (message files, help pages). */
	public File getLangDir() {
		return new File(Files.getFile(AppFile.LANG_DIR), locale.getLanguage());
	}

	public MessageBundle getMainRes() {
		loadBundles();
		return mainRes;
	}

	public MessageBundle getLogRes() {
		loadBundles();
		return logRes;
	}

	/** Throws FileNotFoundException naming the first message file of this language that cannot be read. */
	public void verifyFilesExist() throws FileNotFoundException {
		for (String name : new String[] { MAIN_RES, LOG_RES }) {
			if (!new File(getLangDir(), name).isFile() && AppLocale.class.getResource(resourcePath(name)) == null)
				throw new FileNotFoundException(new File(getLangDir(), name).getPath());
		}
	}

	private String resourcePath(String name) {
		return "/lang/" + locale.getLanguage() + "/" + name;
	}

	private synchronized void loadBundles() {
		if (mainRes != null)
			return;
		MessageBundle main = new MessageBundle(MAIN_RES, load(MAIN_RES));
		MessageBundle logs = new MessageBundle(LOG_RES, load(LOG_RES));
		main.setFallback(logs);
		logs.setFallback(main);
		logRes = logs;
		mainRes = main;
	}

	private Properties load(String name) {
		Properties result = new Properties();
		File file = new File(getLangDir(), name);
		try (InputStream in = file.isFile() ? new FileInputStream(file) : AppLocale.class.getResourceAsStream(resourcePath(name))) {
			if (in != null)
				result.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			else
				log.error("Message file " + name + " of language " + locale + " not found");
		} catch (IOException x) {
			log.error("Could not read message file " + file, x);
		}
		return result;
	}

	@Override
	public String toString() {
		return locale.getDisplayLanguage();
	}
}
