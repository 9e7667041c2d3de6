/*
 * Exchange 2010 variant that selects databases by -Identity, using the name passed in, instead of
 * by storage group. The mount step, the log renaming and the dismounted flag are all inherited.
 */
package com.jalvelio.backup5.plugin.vss.exchange.restore;

import com.jalvelio.agentframework.plugin.PluginLogger;
import com.jalvelio.backup5.plugin.vss.exchange.common.ExManagementShellInvoker;

import java.io.File;

final class Ex2010RestoreImpl extends Ex2007RestoreImpl {

	Ex2010RestoreImpl(PluginLogger pLogger, String exchangePath) {
		super(pLogger, exchangePath);
	}

	/**
	 * Receives the component caption from the inherited preRestore. It sets dismounted the same
	 * way as the parent, so postRestore remounts on the same terms.
	 */
	@Override
	protected boolean dismount(String mailbox) {

		try {
			String msg = "Dismounting " + mailbox;
			this.logger.logInfo(msg);
			appLogger.info(msg);

			ExManagementShellInvoker invoker = new ExManagementShellInvoker(new File(exchangeRootPath));
			invoker.exec(

					"Get-Mailboxdatabase -Identity \"" + mailbox + "\" | dismount-database", "A",
					"Get-PublicFolderDatabase -Identity \"" + mailbox + "\" | dismount-database", "A",
					"Get-Mailboxdatabase -Identity \"" + mailbox + "\" | set-mailboxdatabase -AllowFileRestore 1",
					"Get-PublicFolderDatabase -Identity \"" + mailbox + "\"| set-PublicFolderDatabase -AllowFileRestore 1");
			this.dismounted = true;
			return true;
		} catch (Exception e) {
			String s = "Failed to dismount store:" + e.getMessage();
			this.logger.logError(s);
			appLogger.error(s, e);

			return false;
		}
	}
}
