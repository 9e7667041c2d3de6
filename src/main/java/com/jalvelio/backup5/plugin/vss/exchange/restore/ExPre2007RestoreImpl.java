package com.jalvelio.backup5.plugin.vss.exchange.restore;

import com.jalvelio.agentframework.plugin.PluginLogger;
import com.jalvelio.comutil.COMInterface;
import com.jalvelio.comutil.IDispatch;
import com.jalvelio.vss.FileDescriptor;
import com.jalvelio.vss.VssException;
import com.jalvelio.vss.WMComponent;
import com.jalvelio.vss.WriterMetaData;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The version specific implementation for restoring Exchange 2000 and 2003.
 * 
 */
final class ExPre2007RestoreImpl extends ExBaseRestoreImpl {

	/**
	 * Both flags are written on the Swing event thread inside invokeAndWait and read afterwards on
	 * the calling thread. preRestore resets alreadyPrompted, so the user is asked at most once per
	 * component.
	 */
	private boolean alreadyPrompted = false;
	private boolean shouldRestore = false;

	/**
	 * Instantiates a new version specific Exchange restore manager.
	 * 
	 * @param logger
	 *          the logger to use for GUI log messages
	 */
	ExPre2007RestoreImpl(PluginLogger logger) {
		super(logger);
	}

	/**
	 * Prompt the user to see if its ok to dismount the Exchange store
	 * 
	 * @return true if it is ok to dismount the exchange db's
	 */
	private boolean prompt(WMComponent wmComp) {
		// don't prompt more than 1 time
		if (alreadyPrompted)
			return true;
		// invokeAndWait blocks until the user has answered. Any failure returns false, which
		// preRestore handles the same way as a declined dismount.
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					Window win = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
					if (JOptionPane.showConfirmDialog(win, "Are you sure you want to dismount and restore "
							+ wmComp.GetCaption() + "?", "Please confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						shouldRestore = true;
					} else {
						shouldRestore = false;
					}
					alreadyPrompted = true;
				}
			});
		} catch (Exception ie) {
			this.appLogger.error("Error showing dismount and restore confirmation dialog.", ie);
			return false;
		}

		return shouldRestore;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalvelio.backup5.plugin.vss.exchange.restore.ExBaseRestoreImpl#preRestore
	 * (com.jalvelio.vss.WriterMetaData,
	 * com.jalvelio.vss.WMComponent)
	 */
	@Override
	public int preRestore(WriterMetaData metamData, WMComponent wmComp) throws VssException {
		boolean dismounted = false;
		alreadyPrompted = false;
		String lpath = wmComp.GetLogicalPath();
		// The logical path is split on single backslashes, and the third segment is used as the
		// server. For example, "a\b\SRV\c" gives "SRV". A path with fewer than three segments
		// throws here, before COM is initialised.
		String[] splits = lpath.split("\\\\");
		String server = splits[2];
		String storageGroupName = wmComp.GetCaption();

		// COMInit is always paired with COMUnInit in the outer finally, even on early returns.
		COMInterface.COMInit(0);

		try {
			IDispatch exchange = COMInterface.getIDispatch("CDOEXM.ExchangeServer");
			IDispatch sgroup = COMInterface.getIDispatch("CDOEXM.StorageGroup");
			IDispatch pub = COMInterface.getIDispatch("CDOEXM.PublicStoreDB");
			IDispatch mail = COMInterface.getIDispatch("CDOEXM.MailboxStoreDB");

			/**
			 * The data source objects are attached to the CDOEXM objects like so:
			 * 
			 * xx.DataSource.Open("LDAP://........xxx");
			 * sgroup.DataSource.Open("LDAP://.....xx2");
			 * pub.DataSource.Open("LDAP://....xx3");
			 * mail.DataSource.Open("LDAP://....xx3");
			 * 
			 * Here the DataSource property is accessed first and opened afterwards.
			 */
			IDispatch source = (IDispatch) exchange.getProperty("DataSource");
			IDispatch sgSource = (IDispatch) sgroup.getProperty("DataSource");
			IDispatch pubSource = (IDispatch) pub.getProperty("DataSource");
			IDispatch mailSource = (IDispatch) mail.getProperty("DataSource");

			try {
				source.invoke("Open", new Object[] { server });

				String[] sgs = (String[]) exchange.getProperty("StorageGroups");
				for (int i = 0; i < sgs.length; i++) {
					// The group name runs from just after "CN=" to the next comma. For example,
					// "CN=First Storage Group,CN=..." gives "First Storage Group". Without "CN=",
					// three characters are skipped from offset 0. Without a following comma,
					// substring throws and the method returns -1.
					int idx = sgs[i].indexOf("CN=");
					if (idx == -1)
						idx = 0;
					String sgParsed = sgs[i].substring(idx + 3, sgs[i].indexOf(',', idx + 3));
					if (sgParsed.equals(storageGroupName)) {
						sgSource.invoke("Open", new Object[] { sgs[i] });
						String[] publicStores = (String[]) sgroup.getProperty("PublicStoreDBs");
						if (publicStores != null) {
							for (int j = 0; j < publicStores.length; j++) {
								pubSource.invoke("Open", new Object[] { publicStores[j] });
								// Only stores whose Status is 0 are dismounted and trigger the
								// prompt; other stores are skipped.
								if (((Integer) pub.getProperty("Status")).intValue() == 0) {
									// After the first prompt, prompt() always returns true. A
									// decline can therefore only happen before any store in this
									// call has been dismounted.
									if (!prompt(wmComp))
										return 0; // user declined the dismount
									String msg = "Dismounting " + pub.getProperty("Name");
									logger.logInfo(msg);
									pub.invoke("Dismount", new Object[] { new Integer(-1) });
									dismounted = true;
								}
							}
						}

						String[] mailStores = (String[]) sgroup.getProperty("MailboxStoreDBs");
						if (mailStores != null) {
							for (int j = 0; j < mailStores.length; j++) {
								mailSource.invoke("Open", new Object[] { mailStores[j] });
								if (((Integer) mail.getProperty("Status")).intValue() == 0) {
									if (!prompt(wmComp))
										return 0; // user declined the dismount
									String msg = "Dismounting " + mail.getProperty("Name");
									logger.logInfo(msg);
									mail.invoke("Dismount", new Object[] { new Integer(-1) });
									dismounted = true;
								}
							}
						}
					}
				}
			} finally {
				pubSource.Release();
				mailSource.Release();
				pub.Release();
				mail.Release();
				sgSource.Release();
				sgroup.Release();
				source.Release();
				exchange.Release();
			}
		} catch (Exception e) {
			logger.logError("Failed to dismount stores");
			appLogger.error("Failed to dismount stores", e);
			return -1;
		} finally {
			COMInterface.COMUnInit();
		}

		// Return codes are 1 when stores were dismounted, 0 when the user declined, -1 on failure
		// and 2 to continue normally.
		if (dismounted)
			return 1; // Dismounted

		// Not dismounted, so check if Logs need to be renamed
		VssExRestoreOptions opt = this.getOptions();
		// Log files are renamed only when nothing was dismounted, the options are set and log
		// replay is off.
		if (opt != null && !opt.isReplayLogs()) {
			// The purpose of this is to remove older log files along with checkpoint
			// and other *.log files that are from an earlier backup. The are contained
			// in the log files component. This will put the database in sync with the logs
			// on restore.
			appLogger.info("Renaming Exchange Log files to prevent a log file replay");
			int cCnt = metamData.GetComponentCount();
			for (int i = 0; i < cCnt; i++) {
				WMComponent comp = metamData.GetComponent(i);
				// The first "Logs" component whose logical path contains this component's name
				// ends the scan.
				if (comp.GetCaption().equals("Logs") && comp.GetLogicalPath().indexOf(wmComp.GetComponentName()) > -1) {
					// This is for some reason the same logical path as the wmcomp.. Weird
					int fcnt = comp.GetFileCount();
					if (fcnt > 0) {
						// Only the first file of the Logs component is passed to renameOldFiles.
						FileDescriptor desc = comp.GetFile(0);
						File f = new File(desc.getPath());
						desc.Destroy();
						renameOldFiles(f);
					}

					return 2; // Continue normally
				} else {
					// Components that do not match are destroyed as they are scanned.
					comp.Destroy();
				}
			}
			return 2; // Continue normally
		}
		return 2; // Continue normally
	}
}
