package com.jalvelio.agentservice.settings;

import com.jalvelio.agentframework.settings.UserSetting;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation marks fields for injection of a user setting value.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface InjectedSetting
{

	/**
	 * Setting whose value AbstractUserSettings.inject converts to the field's type and assigns.
	 */
	UserSetting value();

}
