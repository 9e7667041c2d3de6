/*
 * Keeps settings as a string-keyed map that is read and written through UserSetting definitions
 * where a key matches one, and as raw entries otherwise. Reads and writes first call doRefresh,
 * which calls the overridable refresh() at most once per interval, but not while local changes
 * made since the last refresh are unsaved. parse and toString convert between the map and a CRLF
 * key=value text, including a bracketed list of profiled setting names. Typed getters all end in
 * get(key, class, default), where null or blank values fall back to the default. inject fills
 * annotated fields of an object from the settings.
 */
package com.jalvelio.agentservice.settings;

import com.jalvelio.agentframework.settings.InjectionException;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.Empty;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;
import com.jalvelio.util.type.HourMinute;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;

public abstract class AbstractUserSettings implements UserSettings
{

	/**
	 * Key under which parse reads, and toString writes, the profiled names as a bracketed list
	 * such as "[a, b]"; parse never stores this key as a setting.
	 */
	public static final String ALL_PROFILED_SETTINGS = "internal.all.profiled.settings";						// name of internal settings to recognize profiled properties

	/**
	 * 15 seconds between refresh attempts for subclasses that use the one-argument constructor.
	 */
	protected static final long DEFAULT_REFRESH_INTERVAL_MS = 15000L;		

	protected static final String PROFILING_ON_BOOL = "profiling.on";												// name of internal settings to recognize globally switched profiling
	
	/**
	 * Lowercased profiled setting names mapped to the values they had when parse last ran; parse
	 * rebuilds it on each call.
	 */
	protected final Map<String, Object> profiledSettings = new HashMap<String, Object>(UserSetting.values().length);

	private final Map<String, Object> settings;
	
	/**
	 * Earliest time for the next refresh attempt; it starts at 0, so the first call to doRefresh
	 * attempts a refresh.
	 */
	private long nextCheckTime;
	
	private long lastRefreshTime;
	
	/**
	 * Time of the last local change made by put or set; save resets it to 0, which lets doRefresh
	 * refresh again.
	 */
	private long lastModificationTime;

	/**
	 * A value of zero or less makes doRefresh skip refresh entirely.
	 */
	private final long refreshIntervalMS;
	
	protected AbstractUserSettings(Map<String, Object> settings)
	{
		this.settings = settings;
		refreshIntervalMS = DEFAULT_REFRESH_INTERVAL_MS;
	}

	protected AbstractUserSettings(Map<String, Object> settings, long refreshIntervalMS)
	{
		this.settings = settings;

		this.refreshIntervalMS = refreshIntervalMS;
	}

	@Override
	public void save() throws IOException
	{
		// Clearing the stamp means no unsaved local changes remain to protect, so the next due
		// doRefresh will call refresh again.
		lastModificationTime = 0;
	}

	
	@Override
	public void clear()
	{
		settings.clear();
	}

	@Override
	public boolean containsKey(Object key)
	{
		return settings.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value)
	{
		return settings.containsValue(value);
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet()
	{
		return settings.entrySet();
	}

	@Override
	public Object get(Object key)
	{
		doRefresh();

		try
		{
			// A null key is looked up as the empty key; keys that UserSetting doesn't know throw
			// and fall back to a raw map lookup.
			UserSetting setting = UserSetting.valueOfKey(key != null ? key.toString() : "");

			return setting.getValue(settings);
		}
		catch (UserSetting.UserSettingNotFoundException x)
		{
			return settings.get(key);
		}
	}

	@Override
	public <T> T get(UserSetting setting, Class<T> resultType)
	{
		return setting.getValue(this, resultType);
	}

	@Override
	public final boolean getBoolean(String key, boolean defaultValue)
	{
		return get(key, defaultValue).booleanValue();
	}

	public final Map<String, Object> getCopyOfAllSettings()
	{
		// Only UserSetting keys are copied, each read through this object, so extra raw keys are
		// left out.
		Map<String, Object> result = new HashMap<String, Object>(size());

		for (UserSetting setting : UserSetting.values())
		{
			result.put(setting.getKey(), setting.getValue(this));
		}

		return result;
	}

	public final HourMinute getHourMinute(String key, HourMinute defaultValue)
	{
		// A null default is replaced because get(key, default) takes the result type from the
		// default's runtime class.
		return get(key, defaultValue != null ? defaultValue : HourMinute.SUPPER_TIME);
	}

	@Override
	public UserSetting getOption(String key)
	{
		return UserSetting.valueOfKey(key);
	}

	public final <T> T get(String key, Class<T> asType)
	{
		// The default comes from the UserSetting for the key, so a key that UserSetting doesn't
		// know ends in the exception that valueOfKey throws.
		return get(key, asType, Cast.cast(getOption(key).getDefaultValue(), asType));
	}

	@Override
	public final int getInt(String key, int defaultValue)
	{
		return get(key, Integer.class, defaultValue).intValue();
	}

	/**
	 * Returns the integer setting associated with the given key but clamps
	 * values outside the given range to the minimal or maximum values
	 * specified. If the given key does not exist the given default value is
	 * used.
	 * 
	 * @param key
	 *            Key of option.
	 * @param defaultValue
	 *            Default value to return if the given key does not exist.
	 * @param min
	 *            Minimal value to return.
	 * @param max
	 *            Maximum value to return.
	 * @return The integer setting associated with the given key but clamps
	 *         values outside the given range to the minimal or maximum values
	 *         specified. If the given key does not exist the given default
	 *         value is used.
	 */
	public final int getInt(String key, int defaultValue, int min, int max)
	{
		// Example: a stored 50 with min 0 and max 10 gives max(50, 0) = 50, then min(50, 10) = 10;
		// if min exceeds max, the result is always max.
		return Math.min(Math.max(getInt(key, defaultValue), min), max);
	}

	public final long getLong(String key, long defaultValue)
	{
		return get(key, Long.class, Long.valueOf(defaultValue)).longValue();
	}

	/**
	 * Returns the these usersettings as a Properties object. The properties object
	 * reflects the usersettings, not vice versa.
	 * 
	 * Please notice that the returned properties object wraps dynamic getters from UserSettings,
	 * such that changes to UserSettings will be reflected from a returned Properties object.
	 * 
	 * @return The these usersettings as a Properties object.
	 * 
	 * @deprecated Use UserSettings instead of Properties when possible. This method is for compatibility, only!
	 */
	@Deprecated
	public final Properties getProperties()
	{
		// The returned Properties stores nothing itself: the overridden methods read and write
		// this object live.
		return new Properties()
		{

			@Override
			public Set<java.util.Map.Entry<Object, Object>> entrySet()
			{
				@SuppressWarnings("unchecked")
				Set<Map.Entry<Object, Object>> temp = (Set<Map.Entry<Object, Object>>) (Set<?>) AbstractUserSettings.this.entrySet();

				return temp;
			}

			@Override
			public Object get(Object key)
			{
				return AbstractUserSettings.this.get(key);
			}

			@Override
			public String getProperty(String key)
			{
				Object value = AbstractUserSettings.this.get(key);

				return value != null ? Cast.format(value) : null;
			}

			@Override
			public String getProperty(String key, String defaultValue)
			{
				String value = getProperty(key);

				return value != null ? value : defaultValue;
			}

			@Override
			public Enumeration keys()
			{
				return Collections.enumeration(AbstractUserSettings.this.keySet());
			}

			@Override
			public Object put(Object key, Object value)
			{
				// The key is converted with toString, so a null key throws a NullPointerException.
				return AbstractUserSettings.this.put(key.toString(), value);
			}

			@Override
			public int size()
			{
				return AbstractUserSettings.this.size();
			}

			@Override
			public Collection<Object> values()
			{
				return AbstractUserSettings.this.values();
			}
		};

	}

	@Override
	public final String getString(String key)
	{
		return get(key, String.class, "");
	}

	public final Date getDate(String key)
	{
		return get(key, Date.class, null);
	}

	@Override
	public final String getString(String key, String defaultValue)
	{
		return get(key, String.class, defaultValue);
	}

	public <T> T inject(Class<T> target) throws InjectionException
	{
		if (target == null)
			throw new ArgumentNullException("target");

		T targetObj = null;
		
		try
		{
			// The class needs a no-argument constructor, which may be private, since it is made
			// accessible before use.
			Constructor<T> constructor = target.getDeclaredConstructor();
			
			constructor.setAccessible(true);
			
			targetObj = constructor.newInstance();
			
			inject(targetObj);
			
			return targetObj;
		}
		catch (NoSuchMethodException nsmx)
		{
			throw new InjectionException("Constructor not found. Not static?");
		}
		catch (InvocationTargetException x)
		{
			throw new InjectionException(x.getMessage(), x);
		}
		catch (IllegalAccessException e)
		{
			throw new InjectionException("Constructor not accessible.");
		}
		catch (InstantiationException e)
		{
			throw new InjectionException("Unable to instantiate object. " + e.getMessage(), e);
		}
	}

	public void inject(Object target) throws InjectionException
	{
		if (target == null)
			throw new ArgumentNullException("target");

		Class<? extends Object> type = target.getClass();

		// getDeclaredFields covers only fields declared by the runtime class itself, so annotated
		// fields inherited from superclasses are not filled.
		for (Field field : type.getDeclaredFields())
		{
			InjectedSetting annotation = field.getAnnotation(InjectedSetting.class);

			if (annotation != null)
			{
				field.setAccessible(true);

				try
				{
					// The UserSetting named by the annotation converts the value to the field's
					// declared type.
					field.set(target, annotation.value().getValue(this, field.getType()));
				}
				catch (IllegalAccessException e)
				{
					throw new InjectionException("Field not accessible: " + field.getName());
				}
			}
		}
	}

	@Override
	public boolean isEmpty()
	{
		return settings.isEmpty();
	}

	@Override
	public boolean isProfilingUsed()
	{
		// Profiling counts as on when the key is missing or blank.
		return getBoolean(PROFILING_ON_BOOL, true);
	}

	@Override
	public Set<String > keySet()
	{
		return settings.keySet();
	}

	public long lastModificationTime()
	{
		return lastModificationTime;
	}
	
	protected long lastRefreshTime()
	{
		return lastRefreshTime;
	}

	@Override
	public void refresh()
	{
		// to be overridden
	}

	protected final void doRefresh()
	{
		// This check runs before taking the lock, so callers return without locking until the
		// interval has passed.
		if (nextCheckTime > System.currentTimeMillis())
			return;
		
		synchronized (UserSettingsGUIImpl.class)
		{
			if (refreshIntervalMS <= 0)
				return;
			
			// Unsaved local changes newer than the last refresh block it, so refresh, which may
			// reload the map, does not overwrite them before save.
			if (lastModificationTime() > 0 && lastModificationTime() >= lastRefreshTime())
				return;
			
			try
			{
				// Moving nextCheckTime forward before calling refresh makes any nested doRefresh
				// call, such as from a put during parse, return at the first check.
				nextCheckTime = System.currentTimeMillis() + refreshIntervalMS;
				refresh();
			}
			finally
			{
				// Both stamps are set in finally, so a refresh that throws is still not retried
				// until the interval has passed.
				nextCheckTime = System.currentTimeMillis() + refreshIntervalMS;
				lastRefreshTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Reads key=value lines into an insertion-ordered map; a key seen again replaces the value but
	 * keeps its first position, and values are not decoded.
	 */
	protected static Map<String, Object> parseTextAsMap(String text)
	{
		if (text == null)
			return Empty.getMap();

		Map<String, Object> result = new LinkedHashMap<String, Object>();

		final String[] lines = StringUtils.splitLines(text, false);

		for (String line : lines)
		{
			int cmt = line.indexOf('#');
			int eq = line.indexOf('=');

			// A '#' before the first '=' cuts the line there, so "#x=1" becomes an empty key and
			// is skipped; "a=1 # c" keeps "1 # c" as its value.
			if (cmt >= 0 && cmt < eq)
			{
				line = line.substring(0, cmt);
				eq = -1;
			}

			// A line without '=' becomes a key with an empty value.
			String key = (eq < 0 ? line : line.substring(0, eq)).trim();

			String val = (eq < 0 ? "" : line.substring(eq + 1)).trim();

			if (key.length() > 0)
				result.put(key, val);
		}

		return result;
	}

	/**
	 * Writes known UserSetting keys first, in UserSetting order, then the remaining keys in the
	 * map's own order, each as an encoded value on a CRLF line.
	 */
	protected static String mapToText(Map<String, Object> values)
	{
		if (values == null)
			return "";

		StringBuilder result = new StringBuilder(values.size() * 40);

		Set<String> remain = new LinkedHashSet<String>(values.size());
		remain.addAll(values.keySet());

		// Each key is removed from remain even if the map doesn't hold it, so the second loop
		// writes only keys that UserSetting doesn't define.
		for (UserSetting setting : UserSetting.values())
		{
			String key = setting.getKey();

			remain.remove(key);

			if (!values.containsKey(key))
				continue;

			String value = encode(setting.getStringValue(values));

			result.append(key);
			result.append('=');
			result.append(value);
			result.append("\r\n");
		}

		for (String key : remain)
		{
			// Null or blank keys are skipped, since they could not be read back as keys by
			// parseTextAsMap.
			if (key == null || key.trim().length() == 0)
				continue;

			final String value = encode(Cast.format(values.get(key)));

			result.append(key);
			result.append('=');
			result.append(value);
			result.append("\r\n");
		}

		return result.toString();
	}

	/**
	 * Keys with these prefixes form lists whose full set of entries is given by each parse.
	 */
	private static final String[] LIST_KEY_PREFIXES = new String[] {"mandatory.file."};

	private boolean isListKey(String key)
	{
		for (String prefix : LIST_KEY_PREFIXES)
		{
			if (key.startsWith(prefix))
			{
				return true;
			}
		}

		return false;
	}

	private void removeListKeys(Map<String, Object> parsed)
	{
		// Removing through the keySet iterator removes the entry from the backing settings map.
		for (Iterator<String> iterator = keySet().iterator(); iterator.hasNext();)
		{
			String key = iterator.next();

			if (!isListKey(key))
				continue;

			// List key is just set - keep old values.
			if (parsed.containsKey(key))
				continue;

			iterator.remove();
		}
	}

	@Override
	public final int parse(String text)
	{
		if (text == null)
			return 0;

		int result = 0;
		String[] profiled = null;

		Map<String, Object> tmp = parseTextAsMap(text);

		for (Map.Entry<String, Object> entry : tmp.entrySet())
		{
			String key = entry.getKey();

			String val = Cast.toString(entry.getValue());

			if (key == null || key.length() < 1)
				continue;
			
			if (key.equalsIgnoreCase(ALL_PROFILED_SETTINGS))
			{
				if (val != null)
				{
					// Strips the brackets that toString wraps around the list; ';' is accepted as
					// a separator like ','.
					if (val.startsWith("["))
						val = val.substring(1);

					if (val.endsWith("]"))
						val = val.substring(0, val.length() - 1);

					val = val.trim();

					if (val.length() > 0)
						profiled = val.replaceAll(";", ",").split(",");
				}
			}
			else
			{
				put(key, val);
				result++;
			}
		}
		
		// A parse contains the overall list of keys. Thus, for list keys a 'clear' of former keys needs to be done.
		removeListKeys(tmp);

		// Profiled values are captured only after all puts above, so they reflect the text just
		// parsed.
		profiledSettings.clear();

		if (profiled != null)
		{
			for (String profiledName : profiled)
			{
				if (profiledName == null)
					continue;

				profiledName = profiledName.trim().toLowerCase();

				if (profiledName.length() == 0)
					continue;

				// Names are normalized the same way isProfiled normalizes its argument.
				profiledSettings.put(profiledName, get(profiledName));
			}
		}
		
		// In a service context, every parse also sets the root log level to DEBUG or WARN from
		// JALVELIO_LOG_DEBUG; the "xml-rpc" logger is set too if it already exists.
		if (BackupCoreFactory.getContext().isService())
		{
			Level logLevel = UserSetting.JALVELIO_LOG_DEBUG.getBoolean(this) ? Level.DEBUG : Level.WARN;
			LoggerRepository loggerRepository = LogManager.getLoggerRepository();
			loggerRepository.getRootLogger().setLevel(logLevel);
			
			Logger logger = loggerRepository.exists("xml-rpc");
			
			if (logger != null)
				logger.setLevel(logLevel);
		}

		return result;
	}

	@Override
	public Object put(String key, Object value)
	{
		doRefresh();

		try
		{
			UserSetting setting = UserSetting.valueOfKey(key);

			// The current value is read through the UserSetting so the comparison uses the same
			// form setValue stores.
			Object result = setting.getValue(settings);

			// optimization on recurring value changes
			if (result == value)
				return result;

			if (result != null && value != null && result.equals(value))
				return result;

			try
			{
				return setting.setValue(settings, value);
			}
			finally
			{
				// The modification stamp is set even if setValue throws, which blocks refreshes
				// until the next save.
				lastModificationTime = System.currentTimeMillis();
			}
		}
		catch (UserSetting.UserSettingNotFoundException x)
		{
			// Keys that UserSetting doesn't know are compared and stored raw, with the same change
			// detection as known keys.
			final Object result = settings.get(key);

			if (result == value)
				return result;
			
			if (result != null && value != null && result.equals(value))
				return result;

			try
			{
				return settings.put(key, value);
			}
			finally
			{
				lastModificationTime = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void putAll(Map<? extends String, ? > map)
	{
		doRefresh();

		// Writes straight to the map, without going through UserSetting conversion.
		settings.putAll(map);
	}

	@Override
	public Object remove(Object key)
	{
		doRefresh();

		return settings.remove(key);
	}

	@Override
	public <T> void set(UserSetting setting, T value)
	{
		doRefresh();

		// Same change check as put: equal values return without touching the modification stamp.
		final Object previous = setting.getValue(settings);
		
		if (previous == value)
			return;
		
		if (previous != null && value != null && previous.equals(value))
			return;
			
		try
		{
			setting.setValue(settings, value);
		}
		finally
		{
			lastModificationTime = System.currentTimeMillis();
		}				
	}

	public final void setObject(String key, Object value)
	{
		put(key, value);
	}

	@Override
	public final void setBoolean(String key, boolean value)
	{
		put(key, Boolean.valueOf(value));
	}

	public final void setHourMinute(String key, HourMinute value)
	{
		put(key, value);
	}

	public final void setInt(String key, int value)
	{
		put(key, Integer.valueOf(value));
	}

	public final void setLong(String key, long value)
	{
		put(key, Long.valueOf(value));
	}

	@Override
	public void setProfilingUsed(boolean profilingUsed)
	{
		setBoolean(PROFILING_ON_BOOL, profilingUsed);
	}

	@Override
	public final void setString(String key, String value)
	{
		put(key, value);
	}

	@Override
	public int size()
	{
		doRefresh();

		return settings.size();
	}

	@Override
	public final String toString()
	{
		doRefresh();

		// The output is mapToText, then an empty line, then the profiled-name list in the
		// bracketed form parse accepts.
		StringBuilder result = new StringBuilder(size() * 40);

		result.append(mapToText(settings));
		result.append("\r\n");

		result.append(ALL_PROFILED_SETTINGS);
		result.append("=");
		result.append(Arrays.toString(profiledSettings.keySet().toArray()));
		result.append("\r\n");

		return result.toString();
	}

	@Override
	public Collection<Object> values()
	{
		doRefresh();

		return settings.values();
	}

	/**
	 * Turns a backslash followed by r, n or t into CR, LF or tab; any other escaped character is
	 * kept as is, so a doubled backslash gives one, and a trailing lone backslash is dropped.
	 * Example: the text a, backslash, t, b becomes a, tab, b.
	 */
	protected static String decode(String value)
	{
		if (value == null)
			return "";

		StringBuilder result = new StringBuilder(value.length() + 10);

		boolean control = false;

		for (char c : value.toCharArray())
		{
			if (control)
			{
				switch (c)
				{
				case 'r':
					result.append('\r');
					break;
				case 'n':
					result.append('\n');
					break;
				case 't':
					result.append('\t');
					break;
				default:
					result.append(c);
					break;
				}

				control = false;
			}
			else
			{
				if (c == '\\')
					control = true;
				else
					result.append(c);
			}
		}

		return result.toString();
	}

	/**
	 * Escapes CR, LF and tab so a value stays on one line of the key=value text.
	 */
	protected static String encode(String value)
	{
		if (value == null)
			return "";

		StringBuilder result = new StringBuilder(value.length() + 10);

		for (char c : value.toCharArray())
		{

			switch (c)
			{
			case '\r':
				result.append("\\").append("r");
				break;
			case '\n':
				result.append("\\").append("n");
				break;
			case '\t':
				result.append("\\").append("t");
				break;
			default:
				result.append(c);
				break;
			}
		}

		return result.toString();
	}

	public boolean isProfiled(String key)
	{
		doRefresh();

		// Trimmed and lowercased to match the names stored by parse; a null key throws a
		// NullPointerException.
		return profiledSettings.containsKey(key.trim().toLowerCase());
	}

	public final <T> T get(String key, Class<T> clazz, T defaultValue)
	{
		doRefresh();

		if (clazz == null)
			throw new IllegalArgumentException("No target class specified");

		final Object result = get(key);

		// Null values and blank strings both fall back to defaultValue; anything else is converted
		// by Cast.cast.
		if (result instanceof String && result.toString().trim().length() == 0)
			return defaultValue;

		if (result == null)
			return defaultValue;

		return Cast.cast(result, clazz);
	}

	protected final <T> T get(String key, T defaultValue)
	{
		if (defaultValue == null)
			throw new IllegalArgumentException("Default value must be specified");

		// The result type is the default's runtime class, so a subclass default makes the lookup
		// cast to that subclass.
		@SuppressWarnings("unchecked")
		final Class<T> clazz = (Class<T>) defaultValue.getClass();

		return get(key, clazz, defaultValue);
	}

}
