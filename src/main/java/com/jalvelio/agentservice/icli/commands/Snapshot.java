/*
 * Implements the snapshot commands of the interactive CLI: switching snapshot export and import on
 * or off through user settings, listing the snapshots in a dump directory, and verifying one
 * snapshot. The export and import commands change the shared UserSettings from the core factory
 * and then save them through the user settings manager, while listing and verifying only read
 * settings. Verification wires a SnapshotVerifier to progress objects, a decoupled stream provider
 * and an IcliLogger that writes to the command output. The user log behind that logger is closed
 * once verification finishes.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.UserLog;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.backup.payloadcreation.ProcessedSpeedMessage;
import com.jalvelio.agentservice.backup.payloadcreation.diff.SplitProgressImpl;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.icli.IcliLogger;
import com.jalvelio.agentservice.icli.IcliUserLog;
import com.jalvelio.agentservice.snapshotbackup.SnapshotDump;
import com.jalvelio.agentservice.snapshotbackup.SnapshotDumpLocation;
import com.jalvelio.agentservice.snapshotbackup.verifier.SnapshotVerifier;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.stream.KiloByteConversionStrategy;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.ProgressImpl;
import com.jalvelio.util.stream.ProgressMessageSource;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.stream.decoupled.SnappedDecoupledIOSettings;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

@IcliDocBrief("Settings regarding snapshots")
public class Snapshot {

    /**
     * Used only to record an interrupted verification at debug level in execVerify.
     */
    private static final Logger log = Logger.getLogger(Snapshot.class);


    @IcliDocBrief("Settings regarding snapshot export")
    @IcliUsage("{-enable <destination>}|{-disable}")
    @IcliUsageExample("/home/name/toDiskbackup")
    public void execExport(IcliInput i, IcliOutput o) throws IOException {
        String arg = i.getArg(0, null);

        UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();

        // The install directory becomes the export destination when -enable is given without a
        // path.
        String folderPath = Files.getInstallDir().getAbsolutePath();
        
        // A missing first argument is rejected before anything is saved. Any other first argument
        // that is neither -enable nor -disable changes no settings but still reaches the save
        // below.
        if (arg == null) {
        	o.writeErrorLine("Invalid arguments");
        	return;
        } else if (arg.equalsIgnoreCase("-enable")) {
        	arg = i.getArg(1, null);
        	if (arg != null) folderPath = arg;
        	// Enabling turns on the general snapshot backup flag and disk export, turns server
        	// export off, and then stores the destination path.
        	settings.setBoolean(UserSetting.DR_BACKUP.getKey(), true);
        	settings.setBoolean(UserSetting.DR_SERVER_BACKUP.getKey(), false);
            settings.setBoolean(UserSetting.DR_DISK_BACKUP.getKey(), true);
            settings.setString(UserSetting.DR_DISK_BACKUP_PATH.getKey(), folderPath);
            o.writeLine("Snapshot export enabled for: " + folderPath);
        } else if (arg.equalsIgnoreCase("-disable")) {
        	// Disabling clears all three flags but leaves the stored disk path. A later -enable
        	// without a path replaces it with the install directory.
        	settings.setBoolean(UserSetting.DR_BACKUP.getKey(), false);
        	settings.setBoolean(UserSetting.DR_SERVER_BACKUP.getKey(), false);
            settings.setBoolean(UserSetting.DR_DISK_BACKUP.getKey(), false);
            o.writeLine("Snapshot export disabled");
        }

        // The changed user settings are saved through the user settings manager; the save runs in
        // both the -enable and -disable branches.
        BackupCoreFactory.getUserSettingsManager().saveUserSettings();
        o.writeLine();
        
        
    }

    @IcliDocBrief("Settings regarding snapshot imports")
    @IcliUsage(" {-enable <destination>}|{-server <address> -port <port> -proxy>}|{-disable}")
    @IcliUsageExample("-enable /home/name/toDiskBackup")
    public void execImport(IcliInput i, IcliOutput o) throws IOException {

        List<String> args = i.getArgs();
        UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
        // Options are processed left to right and can be combined in one call. -enable, -server
        // and -port consume the next argument by advancing j, so their value is not re-read as an
        // option. An option of these three given last with no value makes args.get throw
        // IndexOutOfBoundsException. Example: -server host -port 8080 -proxy sets the address,
        // then the port, then the proxy flag.
        for (int j = 0; j < args.size(); j++){
        	String arg = args.get(j);
	        if (arg.equalsIgnoreCase("-enable")) {
	            settings.setBoolean(UserSetting.DR_DISK_RESTORE_SHOW.getKey(), true);
	            settings.set(UserSetting.DR_DISK_RESTORE_PATH, args.get(++j));
	            o.writeLine("Snapshot import enabled");
	        } else if (arg.equalsIgnoreCase("-server")) {
	        	settings.setBoolean(UserSetting.DR_SERVER_RESTORE.getKey(), true);
	        	settings.set(UserSetting.DR_SERVER_RECOVER_ADDRESS, args.get(++j));
	        } else if (arg.equalsIgnoreCase("-port")) {
	        	settings.set(UserSetting.DR_SERVER_RECOVER_PORT, args.get(++j));
	        } else if (arg.equalsIgnoreCase("-proxy")) {
	        	// The server restore proxy flag is set only when a connection proxy is configured
	        	// and reports useProxy; otherwise a message is printed and no setting changes.
	        	Proxy proxy = UserSetting.CONNECTION_PROXY.getValue(settings, Proxy.class);
	        	if (proxy != null && proxy.useProxy()) {
	        		settings.setBoolean(UserSetting.DR_SERVER_RESTORE_USE_PROXY.getKey(), true);
	        	} else {
	        		o.writeLine("No proxy to enable");
	        	}
	        } else if (arg.equalsIgnoreCase("-disable")) {
	        	// -disable clears the disk restore flag and both server restore flags but keeps
	        	// the stored path, address and port. Because later options win, -enable followed
	        	// by -disable in one call ends disabled.
	        	settings.setBoolean(UserSetting.DR_DISK_RESTORE_SHOW.getKey(), false);
	        	settings.setBoolean(UserSetting.DR_SERVER_RESTORE.getKey(), false);
	        	settings.setBoolean(UserSetting.DR_SERVER_RESTORE_USE_PROXY.getKey(), false);
	            o.writeLine("Snapshot import disabled");
	        }
        }

        BackupCoreFactory.getUserSettingsManager().saveUserSettings();
        o.writeLine();
    }

    @IcliDocBrief("List Local snapshots")
    @IcliUsage("<snapshot path>")
    @IcliUsageExample("/home/user1/backups/disk-dump")
    public void execLs(IcliInput i, IcliOutput o) throws IOException {
        // Without an argument, the listing falls back to the configured export path written by
        // execExport.
        String dumpDir = i.getArg(0, null);
        if (dumpDir == null) {
        	UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
        	dumpDir = settings.getString(UserSetting.DR_DISK_BACKUP_PATH.getKey());
        	System.out.println(dumpDir);
        }
        File f = new File(dumpDir);
        if (!f.isDirectory()) {
            o.writeErrorLine("Dump path does not exist");
            return;
        }
        // first places a # separator only between dump entries, and count lets an empty location
        // print a message instead of nothing.
        boolean first = true;
        int count = 0;
        // SnapshotDumpLocation is iterated directly, and each SnapshotDump supplies its backup
        // date and its directory.
        SnapshotDumpLocation snapshotDumps = new SnapshotDumpLocation(f);
        for (SnapshotDump dump: snapshotDumps) {
            if (first) {
                first = false;
            } else {
                o.writeLine("#");
            }
            o.writeNvpLine("Date", dump.getBackupDate());
            o.writeNvpLine("Location", dump.getPathToDumpDir());
            count++;
        }
        if (count == 0) {
        	o.write("No snapshots found.");
        	o.writeLine();
        }
    }
    
    @IcliDocBrief("Verifies a snapshot")
    @IcliUsage("<snapshot path> [encryption key]")
    @IcliUsageExample("C:\\Snapshot\\99e4fc6c-2b35-481f-9a10-44a076c5b8c2\\20121023145717")
    public void execVerify(IcliInput i, IcliOutput o) throws IOException {

        String dumpPath = i.getArg(0, "");

        // An empty path and a path that is not a directory both stop the command before any
        // verifier objects are built.
        if ((dumpPath == null) || (dumpPath.length() == 0)) {
            o.writeLine("Error: snapshot path not specified.");
            return;
        }

        File snapshotDirectory = new File(dumpPath);
        if (!snapshotDirectory.isDirectory()) {
            o.writeLine("Error: snapshot path does not denote a directory.");
            return;
        }

        // Without a second argument, the key is read from the skey property of the account
        // settings.
        String encryptionKey = i.getArg(1, "");
        if ((encryptionKey == null) || (encryptionKey.length() == 0)) {
            encryptionKey = BackupCoreFactory.getAccountSettings().getProperty("skey");
        }
        
        UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
        // The user log writes to the command output and is closed in the outer finally, so it is
        // released whether verification passes, fails, is interrupted or throws.
        UserLog userLog = new IcliUserLog(o);
        try {

            IcliLogger logger = new IcliLogger(o, userLog);
            Progress currentProgress = new ProgressImpl();
            DecoupledStreamProvider decoupledStreamProvider = new DecoupledStreamProvider(new SnappedDecoupledIOSettings(userSettings));

            MessageBundle logMessages = AppLocale.getCurrent().getLogRes();

            // SplitProgressImpl wraps the raw progress with a kilobyte conversion, and
            // ProcessedSpeedMessage turns it into text using the PROGRESS_Verified_at message keys
            // from the log bundle. The verifier receives both the wrapped progress and the raw
            // progress.
            SplitProgressImpl progress = new SplitProgressImpl(currentProgress, new KiloByteConversionStrategy());
            ProgressMessageSource progressMessageSource = new ProcessedSpeedMessage(
                    logMessages, progress, "", "PROGRESS_Verified_at", "PROGRESS_Verified_at_left"
            );

            SnapshotVerifier verifier = new SnapshotVerifier(
                    logger,
                    logMessages,
                    progressMessageSource,
                    progress,
                    currentProgress,
                    decoupledStreamProvider
            );

            // A false result from verify is reported as an error line. An InterruptedException is
            // logged at debug level and reported to the output, and is not rethrown.
            try {
                if (!verifier.verify(snapshotDirectory, encryptionKey)) {
                    logger.prlogErr("Snapshot is invalid.");
                } else {
                    logger.prlog("Snapshot is valid.");
                }
            } catch (InterruptedException e) {
                log.debug("Snapshot verifier interrupted.", e);
                logger.prlogErr("Snapshot verification interrupted.");
            }
        } finally {
            userLog.close();
        }

    }
}
