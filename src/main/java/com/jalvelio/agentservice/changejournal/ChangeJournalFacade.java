package com.jalvelio.agentservice.changejournal;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.ReleaseTarget;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.os.OperatingSystem;

/**
 * Helper class for all things Change Journal related.
 * Used to answer questions about support and to retrieve
 * support classes / information, trigger global events
 * and other things Change Journal.
 * 
 */
public class ChangeJournalFacade
{
	/**
	 * Is the change journal both enabled and supported?
	 * 
	 * @return true if change journal is enabled and supported
	 */
	public static boolean isChangeJournalEnabled()
	{
		// Support is checked first, so the user setting is read only when the change journal can
		// be used at all.
		return isChangeJournalSupported() && Shortcuts.$UB(UserSetting.BACKUP_ENABLE_CHANGEJOURNAL);
	}

	/**
	 * Is the change journal supported (SE + volume based + Windows OS)?
	 * 
	 * @return true if change journal usage is supported
	 */
	public static boolean isChangeJournalSupported()
	{
		// All three conditions must hold; any other release target or operating system reports
		// unsupported.
		return  Manager.getInstance().getContext().getReleaseTarget() == ReleaseTarget.SE && 
				OperatingSystem.isVolumeBased() &&
				OperatingSystem.isWindows();
	}
}
