package com.jalvelio.util.gui;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.type.Cast;

import java.awt.Window;
import java.util.MissingResourceException;

import javax.swing.JComponent;
import javax.swing.SpinnerNumberModel;

/** Small helpers of the option pages and dialogs. */
public final class GuiUtils {

	private GuiUtils() {
	}

	/** The message of the key; the text itself when it is no message key. */
	public static String textOf(String keyOrText) {
		return textOf(keyOrText, keyOrText);
	}

	/** The message of the key; the fallback text when the message files lack it. */
	public static String textOf(String key, String fallback) {
		try {
			return Shortcuts.$S(key);
		} catch (MissingResourceException e) {
			return fallback;
		}
	}

	public static void centerWindowOnParent(Window window) {
		window.setLocationRelativeTo(window.getOwner());
	}

	/** A spinner model of whole numbers from 0 up, at the setting's default value. */
	public static SpinnerNumberModel createSpinnerNumberModel(UserSetting setting) {
		return createSpinnerNumberModel(setting, 1, 1d);
	}

	/** A spinner model from 0 up at the setting's default value times the scale (e.g. 1/1000 to show ms as s). */
	public static SpinnerNumberModel createSpinnerNumberModel(UserSetting setting, int step, double scale) {
		Object defaultValue = setting.getDefaultValue();
		int value = defaultValue == null ? 0 : (int) Math.round(Cast.toLong(defaultValue) * scale);
		return new SpinnerNumberModel(Math.max(value, 0), 0, Integer.MAX_VALUE, step);
	}

	/** Disables the setting's controls when the setting is fixed by the profile. */
	public static void profileDisable(UserSetting setting, JComponent... components) {
		profileDisable(setting, false, components);
	}

	/** Disables the setting's controls when the options are locked or the setting is fixed by the profile. */
	public static void profileDisable(UserSetting setting, boolean locked, JComponent... components) {
		boolean profiled = Shortcuts.$isProfiled(setting);
		if (locked || profiled) {
			for (JComponent component : components) {
				component.setEnabled(false);
				if (profiled) {
					component.setToolTipText(Shortcuts.$S("PROFILING_Tooltip"));
				}
			}
		}
	}
}
