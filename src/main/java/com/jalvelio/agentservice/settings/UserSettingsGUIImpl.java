package com.jalvelio.agentservice.settings;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings view for the GUI which mirrors a delegate and writes changes back
 * to it on {@link #save()}.
 * 
 */
public final class UserSettingsGUIImpl extends AbstractUserSettings
{

	private final UserSettings delegate;
	
	private final static long GUI_CHECK_INTERVAL_MS = 10000L;
	
	public UserSettingsGUIImpl(UserSettings delegate)
	{
		super(new HashMap<String, Object>(UserSetting.values().length), GUI_CHECK_INTERVAL_MS);
		
		this.delegate = delegate;
	}

	
	@Override
	public void refresh()
	{
		// Runs inside doRefresh with nextCheckTime already advanced, so the puts of parse do not
		// recurse. Clearing first drops keys the delegate no longer has.
		super.clear();
		
		parse(delegate.toString());
	}

	
	@Override
	public void assignProfiledSettings(String profileID) 
	{
		delegate.assignProfiledSettings(profileID);
		// Called directly, bypassing the interval and the pending-change check, so unsaved local
		// edits are replaced by the delegate's values.
		refresh();
	}

	@Override
	public void assignProfiledSettings(Map<String, Object> newProfiledSettings)
	{
		delegate.assignProfiledSettings(mapToText(newProfiledSettings));
		refresh();
	}

	/**
	 * Cloning a guiimpl settings object is done by copying the map of all possible settings into a new map.
	 * 
	 * @return Clone of this settings object which supports neither cloning nor assigning profiled settings.
	 */
	public UserSettings cloneSettings()
	{
		// The copy holds only UserSetting keys, and its inherited refresh() does nothing, so it
		// never rereads the delegate.
		AbstractUserSettings result = new AbstractUserSettings(getCopyOfAllSettings()) {

			@Override
			public void assignProfiledSettings(String profileID) 
			{
				throw new NotSupportedException("UserSettings clone does not support assignProfiledSettings()");
			}

			@Override
			public void assignProfiledSettings(Map<String, Object> newProfiledSettings)
			{
				throw new NotSupportedException("UserSettings clone does not support assignProfiledSettings()");
			}


			@Override
			public UserSettings cloneSettings(Map<String, Object> profiledSettings)
			{
				throw new NotSupportedException("UserSettings clone does not support cloneSettings()");
			}
			

			public UserSettings cloneSettings()
			{
				throw new NotSupportedException("UserSettings clone does not support cloneSettings()");
			}
			
		};
		
		return result;
	}

	/**
	 * Cloning a GUI settings object is done by copying the map of all possible settings into a new map, with
	 * overriding by profiled settings.
	 * 
	 * @return Clone of this settings object which supports neither cloning, saving nor assigning profiled settings.
	 */
	@Override
	public UserSettings cloneSettings(Map<String, Object> profiledSettings)
	{
		Map<String, Object> map = getCopyOfAllSettings();
		// Overriding: put all profiled settings into the new map.
		map.putAll(profiledSettings);

		AbstractUserSettings result = new AbstractUserSettings(map)
		{

			@Override
			public void assignProfiledSettings(String profileID)
			{
				throw new NotSupportedException("UserSettings clone does not support assignProfiledSettings()");
			}

			@Override
			public void assignProfiledSettings(Map<String, Object> newProfiledSettings)
			{
				throw new NotSupportedException("UserSettings clone does not support assignProfiledSettings()");
			}

			@Override
			public UserSettings cloneSettings(Map<String, Object> profiledSettings)
			{
				throw new UnsupportedOperationException();
			}

			public UserSettings cloneSettings()
			{
				throw new UnsupportedOperationException();
			}


			@Override
			public void save()
			{
				throw new UnsupportedOperationException();
			}
		};

		return result;
	}

	@Override
	public void setProfilingUsed(boolean profilingUsed)
	{
		delegate.setProfilingUsed(profilingUsed);
		super.setProfilingUsed(profilingUsed);
		// Reloads from the delegate, so the local value set above is replaced by the delegate's.
		refresh();
	}

	@Override
	public void save() throws IOException
	{
		// Order matters: the delegate takes and persists the text before super.save() clears the
		// stamp; if either throws, refreshes stay held off and local edits survive.
		delegate.parse(toString());
		delegate.save();
		super.save();
	}


	public final class NotSupportedException extends RuntimeException 
	{
		/**
		 * Inner class: each instance needs an enclosing UserSettingsGUIImpl, supplied implicitly
		 * by the clones above.
		 */
		public NotSupportedException(String methodName) 
		{
			super("The usersettings method " + methodName + " is not supported from the GUI.");
		}
	}	
}
