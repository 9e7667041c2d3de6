/*
 * Drives the Windows wbadmin tool for system state backups and finds what it writes.
 * invokeForBackup normalizes the volume and checks that the wbengine service key can be opened. On
 * volume C it first sets a registry flag that allows the dump there. It then runs wbadmin, drains
 * its output and waits for it to exit. The returned result finds folders on demand: the dump root,
 * then the computer-name folder, then the newest Backup folder, whose name yields the date stamp.
 * Registry work goes through withRegKey, which closes every key it opened.
 */
package com.jalvelio.backup5.plugin.wbadmin;

import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.agentframework.os.win32.RegKey;
import com.jalvelio.agentframework.os.win32.RegValue;
import com.jalvelio.agentframework.os.win32.RegistryApi;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.env.OutputGobbler;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.Command;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class WbadminInvoker {
	/**
	 * Opens or creates the subkey, runs the optional operation on it and closes the key in
	 * finally, even when the operation throws. Every failure, including a failure to open, is
	 * rethrown unchecked with the original exception as cause.
	 */
	private void withRegKey(RegKey parent, String sub, boolean create, Operation<RegKey> operation) {
		try {
			final RegKey openKey = create ? RegistryApi.RegCreateKeyEx(parent, sub) : RegistryApi.RegOpenKeyEx(parent, sub);
			try {
				if (operation != null)
					operation.perform(openKey);
			} finally {
				RegistryApi.RegCloseKey(openKey);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private void setAllowSsmToAnyVolumeFlag(){
		// Adds/changes a key in the registry :
		//HKEY_LOCAL_MACHINE\SYSTEM\CurrentControlSet\Services\wbengine\SystemStateBackup
		//AllowSSBToAnyVolume=1
		try {
			// The backup, restore and security privileges are enabled before the key is touched; a
			// failure here aborts before the registry is changed.
			BackupApi.setPrivilege("SeBackupPrivilege", true);
			BackupApi.setPrivilege("SeRestorePrivilege", true);
			BackupApi.setPrivilege("SeSecurityPrivilege", true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The wbengine key is only opened, so a missing service fails at this point, while the
		// SystemStateBackup subkey below it is created when absent.
		withRegKey(RegKey.HKLM, "SYSTEM\\CurrentControlSet\\Services\\wbengine", false, new Operation<RegKey>() {
	    @Override
      public void perform(RegKey openKey) {
	        withRegKey(openKey, "SystemStateBackup", true, new Operation<RegKey>() {
	          @Override
            public void perform(RegKey input) {
	            try {
	              RegistryApi.RegSetValueEx(input, new RegValue("AllowSSBToAnyVolume", 4, 1));
	            } catch (Exception e) {throw new RuntimeException(e.getMessage());}
	          }
	        });
	      }
	    });
	}

	/**
	 * wbadmin counts as installed when the privileges can be enabled and the wbengine service key
	 * opens; any exception gives false. A null operation just opens and closes the key.
	 */
	public boolean wbadminInstalled(){
		try {
			BackupApi.setPrivilege("SeBackupPrivilege", true);
			BackupApi.setPrivilege("SeRestorePrivilege", true);
			BackupApi.setPrivilege("SeSecurityPrivilege", true);
			withRegKey(RegKey.HKLM, "SYSTEM\\CurrentControlSet\\Services\\wbengine", false, null);
			return true;
		} catch (Exception e){
			return false;
		}
	}

	/**
	 * Creates the WindowsImageBackup folder on the target volume so that wbadmin can dump files to it.
	 * @param targetVolume volume, e.g.<ul>
	 * <li>C:</li>
	 * <li>C</li>
	 * <li>C:\\</li></ul>
	 * @return target dump folder, e.g. C:\WindowsImageBackup
	 * @throws FileNotFoundException if the folder could not be created
	 */
	public File createDumpFolder(String targetVolume) throws FileNotFoundException {
		// mkdirs returns false when the folder already exists, so the existence check below
		// decides success instead.
		File toExist = new File(normalizeVolume(targetVolume) + "\\WindowsImageBackup");
		toExist.mkdirs();
		if(!toExist.exists()) throw new FileNotFoundException(toExist.getAbsolutePath() + " could not be created");
		return toExist;
	}

	/**
	 * Reduces the accepted forms to a drive letter plus colon: "D" becomes "D:" and "D:\" becomes
	 * "D:". A two-character value without a colon is rejected. Values of other lengths, and three
	 * characters not ending in a backslash, pass through unchanged.
	 */
	private String normalizeVolume(String targetVolume) {
		if(targetVolume == null) throw new ArgumentNullException("targetVolume");
		if(targetVolume.length() == 1) targetVolume += ':';
		if(targetVolume.length() == 3 && targetVolume.charAt(2) == '\\') targetVolume = targetVolume.substring(0, 2);
		if(targetVolume.length() == 2 && targetVolume.charAt(1) != ':') 
			throw new IllegalArgumentException("Invalid target volume " + targetVolume);
		return targetVolume;
	}

	/**
	 * Lists the directories whose names begin with Backup, newest modification time first, so
	 * index 0 is the latest backup.
	 */
	public static File[] getBackupDirs(File systemStateBackupRoot) {
		File[] backupDirs = systemStateBackupRoot.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getName().startsWith("Backup") && pathname.isDirectory();
			}
		});
		Arrays.sort(backupDirs, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				// o2 is compared with o1, which reverses ascending order, e.g. times 100 and 200
				// sort as 200, 100.
				return new Long(o2.lastModified()).compareTo(o1.lastModified());
			}
		});
		return backupDirs;
	}

	public BackupResult invokeForBackup(String targetVolume, Command beforeWait) throws IOException, InterruptedException{
		targetVolume = normalizeVolume(targetVolume);
		if (!wbadminInstalled())
			throw new IOException("Windows Server Backup is not installed on this computer");
		// A volume starting with C, in either case, gets the registry flag first; a failure is
		// wrapped in an IOException that keeps the cause.
		if (targetVolume.toUpperCase().startsWith("C")) {
			try {
				setAllowSsmToAnyVolumeFlag();
			} catch (Exception e) {
				IOException exception = new IOException("Unable to set allow flag to dump to C: "+e.getMessage());
				exception.initCause(e);
				throw exception;
			}
		}
		final Runtime runtime = java.lang.Runtime.getRuntime();
		final String cmd = String.format("wbadmin start systemstatebackup -quiet -backupTarget:%s", targetVolume);
		// A null environment makes the process inherit this one; the install directory is the
		// working directory.
		final Process process = runtime.exec(cmd, null, Files.getInstallDir());

		// The callback runs after the process has started but before its output is drained or its
		// exit awaited.
		if (beforeWait != null)
			beforeWait.execute();

		// Consume the process output :
		OutputGobbler.startGobblingOutput(process);
		// The output is drained first, then this call blocks until wbadmin exits. The exit code is
		// passed on unchecked for the caller to judge.
		int exitCode = process.waitFor();
		final String finalTargetVolume = targetVolume;
		return new WsbBackupResult(exitCode, finalTargetVolume);
	}
	
	/**
	 * Starts wbadmin's stop command and returns without waiting for it or reading its output.
	 */
	public void invokeToCancelJob() throws IOException{
		final Runtime runtime = java.lang.Runtime.getRuntime();
    runtime.exec("wbadmin stop job -quiet", null, Files.getInstallDir());
	}
	
	/**
	 * Holds the exit code and the normalized volume; datedBackupRoot caches the newest backup
	 * folder once a lookup has found one.
	 */
	private static class WsbBackupResult implements BackupResult{
		private final int exitCode;
		private final String finalTargetVolume;
		File datedBackupRoot;

		public WsbBackupResult(int exitCode, String finalTargetVolume) {
			this.exitCode = exitCode;
			this.finalTargetVolume = finalTargetVolume;
			datedBackupRoot= null;
		}

		@Override
		public int getExitCode() {
			return exitCode;
		}

		@Override
		public File getDumpRoot() throws FileNotFoundException{
			// Built from the volume on each call, e.g. volume D: gives D:\WindowsImageBackup.
			File f = new File(finalTargetVolume + "\\WindowsImageBackup");
			if (!f.isDirectory())
				throw new FileNotFoundException("Wbadmin dump root not found at " + f.getAbsolutePath());
			return f;
		}

		@Override
		public File getDatedBackupRoot() throws FileNotFoundException{
			if (datedBackupRoot!=null)
				return datedBackupRoot;
			File dumpRoot = getDumpRoot();
			//The backup folders lie under <computer name>\SystemStateBackup, or directly under <computer name>.
			String computername = StringUtils.resolveEnvStrTemplate("%COMPUTERNAME%");
			if (!StringUtils.hasText(computername)) {
				//Env var failed
				String[] subs = dumpRoot.list();
				if (subs!=null && subs.length==1){
					computername = subs[0];
				} else {
					throw new FileNotFoundException("Wbadmin 2nd level dump folder not found");
				}
			}
			File computerNameFolder = new File(dumpRoot, computername);
			File parent = new File(computerNameFolder, "SystemStateBackup");
			// Prefers <computer>\SystemStateBackup and falls back to the computer folder itself;
			// the lookup fails only when neither is a directory, and it reports the
			// SystemStateBackup path.
			if (!parent.isDirectory()) {
				if (!computerNameFolder.isDirectory()) {
					throw new FileNotFoundException("Wbadmin dir not found: " + parent.getAbsolutePath());
				} else {
					parent = computerNameFolder;
				}
			}
			File[] dirs = getBackupDirs(parent);
			// The newest Backup folder wins; when there is none, the cache stays null and a
			// FileNotFoundException follows.
			File result = dirs.length == 0 ? null : dirs[0];
			this.datedBackupRoot = result;
			if(result == null || !result.isDirectory()) throw new FileNotFoundException("Wbadmin dated backup folder not found");
			return result;
		}

		@Override
		public String getVolume() {
			return finalTargetVolume;
		}

		@Override
		public Date getDateStamp() throws FileNotFoundException, ParseException {
			String s = getDatedBackupRoot().getName();
			// Stripping the prefix leaves text that must match yyyy-MM-dd HHmmss; it is parsed in
			// the default time zone, and any other text raises ParseException.
			s = s.replace("Backup ", "");
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HHmmss");
			return  df.parse(s);
		}
	}

	/**
	 * Outcome of one backup run; the path methods throw FileNotFoundException when the expected
	 * folders are absent.
	 */
	public interface BackupResult {
		int getExitCode();
		File getDumpRoot() throws FileNotFoundException;
		File getDatedBackupRoot() throws FileNotFoundException;
		String getVolume();
		Date getDateStamp() throws FileNotFoundException, ParseException;
	}


}
