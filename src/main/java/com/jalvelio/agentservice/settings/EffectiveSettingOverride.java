package com.jalvelio.agentservice.settings;

/** 
 * Wrapper for a value overriding a user setting.
 */
public class EffectiveSettingOverride
{
	/**
	 * Also wraps null, so tell it apart by identity, not by getValue().
	 */
	public static final EffectiveSettingOverride NoOverride = new EffectiveSettingOverride(null);
	
	private final Object value;
	
	public EffectiveSettingOverride(Object value)
	{
		this.value = value;
	}
	
	public Object getValue()
	{
		return value;
	}
}
