package com.jalvelio.agentframework.locale;

import java.util.MissingResourceException;
import java.util.Properties;

/** The texts of one message file of a language; a key it lacks is looked up in its fallback bundle. */
public class MessageBundle {

	private final String name;

	private final Properties texts;

	private MessageBundle fallback;

	public MessageBundle(String name, Properties texts) {
		this.name = name;
		this.texts = texts;
	}

	void setFallback(MessageBundle fallback) {
		this.fallback = fallback;
	}

	boolean contains(String key) {
		return texts.containsKey(key);
	}

	/** The text of the key; throws MissingResourceException when neither this nor the fallback bundle has it. */
	public String getString(String key) {
		String result = texts.getProperty(key);
		if (result == null && fallback != null)
			result = fallback.texts.getProperty(key);
		if (result == null)
			throw new MissingResourceException("No text for '" + key + "' in " + name, name, key);
		return result;
	}
}
