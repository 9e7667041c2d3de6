/*
 * Looks up this program's Windows service through COM, using JACOB and the WinNT provider. It
 * reports the service's display name, short name, account and install folder, both in the returned
 * ServicePermissionsHealth and through the given logger. COM is initialised for the calling thread
 * on entry and released in the outer finally. The inner finally frees the COM objects before that
 * release. Any exception is logged and yields null.
 */
package com.jalvelio.agentservice.healthcheck;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.tasks.dto.ServicePermissionsHealth;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.util.BackupUtils;
import com.jalvelio.util.jacob.JacobUtils;
import com.google.common.base.CharMatcher;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;

public class ServicePermissionsTest
{
	public ServicePermissionsHealth testPermissions(Logger logger)
	{
		try
		{
			ComThread.InitMTA();

			ActiveXComponent computer = null;
			Dispatch service = null;
			try
			{
				computer = new ActiveXComponent("WinNT://.,computer");
				String serviceName = BackupUtils.getServiceName();

				service = Dispatch.call(computer, "GetObject", "service", serviceName).toDispatch();

				if (service == null)
					return null;

				String displayName = Dispatch.get(service, "DisplayName").toString();
				String shortName = Dispatch.get(service, "Name").toString();
				String installPath = Dispatch.get(service, "Path").toString();
				// Quotes are stripped and everything from the last slash or backslash on is
				// dropped, so "C:\App\svc.exe" in quotes becomes C:\App; a path with no separator
				// is kept whole.
				installPath = CharMatcher.is('"').trimFrom(installPath);
				if (installPath.contains("\\") || installPath.contains("/"))
					installPath = installPath.substring(0, Math.max(installPath.lastIndexOf('\\'), installPath.lastIndexOf('/')));
				String accountName = Dispatch.get(service, "ServiceAccountName").toString();

				ServicePermissionsHealth health = new ServicePermissionsHealth();
				health.setDisplayName(displayName);
				health.setShortName(shortName);
				health.setAccountName(accountName);
				health.setInstallPath(installPath);
				// Each field is written twice, to logInfo and to prlog, after a label text looked
				// up by key.
				String msg = Shortcuts.$S("H_C_T_Service_display_name");
				logger.logInfo(msg + " " + displayName);
				logger.prlog(msg + " " + displayName);
				msg = Shortcuts.$S("H_C_T_Service_short_name");
				logger.logInfo(msg + " " + shortName);
				logger.prlog(msg + " " + shortName);
				msg = Shortcuts.$S("H_C_T_Service_running_under");
				logger.logInfo(msg + " " + accountName);
				logger.prlog(msg + " " + accountName);
				msg = Shortcuts.$S("H_C_T_Service_installed_at");
				logger.logInfo(msg + " " + installPath);
				logger.prlog(msg + " " + installPath);
				return health;
			}
			finally
			{
				// The service object is released before the computer object it was obtained from.
				JacobUtils.safeRelease(service);
				JacobUtils.safeRelease(computer);
			}

		}
		catch (Exception e)
		{
			logger.logError(e.getMessage());
			logger.prlogErr(e.getMessage());
			return null;
		}
		finally
		{
			ComThread.Release();
		}
	}
}
