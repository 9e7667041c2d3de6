/*
 * Resolves each setting either from an override chosen by the subclass or, failing that, from the
 * wrapped user settings. getSetting is the single lookup path. The typed getters convert its
 * result with Cast, so an overridden value goes through the same conversion as a stored one.
 */
package com.jalvelio.agentservice.settings;

import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.type.Cast;

import org.apache.log4j.Logger;

public abstract class AbstractEffectiveSettings implements Settings {
	private static final Logger log = Logger.getLogger(AbstractEffectiveSettings.class) ;
	protected final UserSettings settings;
	
	public AbstractEffectiveSettings(UserSettings settings) {
		this.settings = settings ;
	}

	/**
	 * Subclasses return the NoOverride constant to defer to the stored user value.
	 */
	protected abstract EffectiveSettingOverride getEffectiveSetting (UserSetting setting) ; 
	 
	@Override
	public Object getSetting(UserSetting setting) {
		 
		EffectiveSettingOverride override = getEffectiveSetting(setting) ; 
		// Compared by identity, so only the NoOverride constant itself falls through to the user
		// settings.
		if (override == EffectiveSettingOverride.NoOverride) return setting.getValue(settings)  ;
		Object val = override.getValue() ;
		// Each read of an overridden setting is logged at info level, with the setting's key and
		// the value used.
		log.info(String.format("Override setting - %s - with value - %s", setting.getKey(), val)) ;
		return val ;
	}
 
	@Override
	public boolean getBoolean(UserSetting setting) { return Cast.toBoolean(getSetting(setting)); }

	public String getString(UserSetting setting) { return Cast.toString(getSetting(setting)) ; }
	 
	@Override
	public int getInt(UserSetting setting) { return Cast.toInt(getSetting(setting)); }

	@Override
	public long getLong(UserSetting setting) { return Cast.toLong(getSetting(setting)); }
	
	 
}
