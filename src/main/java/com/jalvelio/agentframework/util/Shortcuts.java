package com.jalvelio.agentframework.util;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * Short static helpers used all over the program: message texts ($S shown texts, $L log texts), user settings
 * ($U..), icons ($I), dialogs and collections.
 */
public final class Shortcuts {

	/** Values to join, see {@link Shortcuts#$$(Object...)}. */
	public static final class Joined {

		private final Object[] values;

		private Joined(Object[] values) {
			this.values = values;
		}

		/** The values' text joined with the separator. */
		public String concat(String separator) {
			StringBuilder result = new StringBuilder();
			for (Object value : values) {
				if (result.length() > 0)
					result.append(separator);
				result.append(value);
			}
			return result.toString();
		}

		/** The MD5 hash of the values' text joined, as hex. */
		public String md5() {
			return DigestUtils.md5Hex(concat(""));
		}
	}

	private Shortcuts() {
	}

	/** Iterates an iterator once in a for-each loop. */
	public static <T> Iterable<T> $$(final Iterator<T> iterator) {
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return iterator;
			}
		};
	}

	/** The values, to join or hash. */
	public static Joined $$(Object... values) {
		return new Joined(values);
	}

	private static String format(MessageBundle bundle, String key, Object... args) {
		String text = bundle.getString(key);
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}

	/** The shown text of the key, with {0}.. replaced by the arguments. */
	public static String $S(String key, Object... args) {
		return format(AppLocale.getCurrent().getMainRes(), key, args);
	}

	/** The text of the class path resource beside the class (a view description, a page). */
	public static String $S(Class<?> owner, String resourceName) {
		try (InputStream in = owner.getResourceAsStream(resourceName)) {
			if (in == null)
				throw new MissingResourceException("No resource " + resourceName, owner.getName(), resourceName);
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException x) {
			throw new IllegalStateException("Could not read " + resourceName + " of " + owner.getName(), x);
		}
	}

	/** The log text of the key, with {0}.. replaced by the arguments. */
	public static String $L(String key, Object... args) {
		return format(AppLocale.getCurrent().getLogRes(), key, args);
	}

	public static Component $Lbl(String key) {
		return new JLabel($S(key));
	}

	private static String optional(String key) {
		try {
			return AppLocale.getCurrent().getMainRes().getString(key).trim();
		} catch (MissingResourceException x) {
			return null;
		}
	}

	/** A layout number given in the message file, else the default. */
	public static int $int(String key, int defaultValue) {
		String text = optional(key);
		try {
			return text == null ? defaultValue : Integer.parseInt(text);
		} catch (NumberFormatException x) {
			return defaultValue;
		}
	}

	/** A mnemonic character given in the message file, else the default. */
	public static char $char(String key, char defaultValue) {
		String text = optional(key);
		return text == null || text.length() == 0 ? defaultValue : text.charAt(0);
	}

	/** A colour ("#RRGGBB") given in the message file, else the default. */
	public static Color $Clr(String key, Color defaultValue) {
		String text = optional(key);
		try {
			return text == null ? defaultValue : Color.decode(text);
		} catch (NumberFormatException x) {
			return defaultValue;
		}
	}

	public static Icon $I(AppImage image) {
		return ImageCache.getIcon(image);
	}

	/** The image's icon greyed, as for a disabled control. */
	public static Icon $IG(AppImage image) {
		ImageIcon icon = ImageCache.getIcon(image);
		Icon result = UIManager.getLookAndFeel().getDisabledIcon(null, icon);
		return result != null ? result : icon;
	}

	private static UserSettings settings() {
		return Manager.getInstance().getCoreFactory().getUserSettings();
	}

	public static boolean $UB(UserSetting setting) {
		return setting.getBoolean(settings());
	}

	/** The setting's value, or the given default when the user has none. */
	public static boolean $UB(UserSetting setting, boolean defaultValue) {
		UserSettings settings = settings();
		return setting.isDefined(settings) ? setting.getBoolean(settings) : defaultValue;
	}

	public static int $UI(UserSetting setting) {
		return setting.getInt(settings());
	}

	public static <T> T $UO(UserSetting setting, Class<T> type) {
		return setting.getValue(settings(), type);
	}

	/** Whether the setting is given by the user's profile (and cannot be changed here). */
	public static boolean $isProfiled(UserSetting setting) {
		return setting.isProfiled(settings());
	}

	public static boolean $isProfiled(String key) {
		return settings().isProfiled(key);
	}

	public static void $errBox(String message, Component parent) {
		JOptionPane.showMessageDialog(parent, message, $S("Error"), JOptionPane.ERROR_MESSAGE);
	}

	public static void $infoBox(String message, String title, Component parent) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public static <T> ArrayList<T> $newArrayList() {
		return new ArrayList<T>();
	}

	public static <K, V> HashMap<K, V> $newHashMap() {
		return new HashMap<K, V>();
	}
}
