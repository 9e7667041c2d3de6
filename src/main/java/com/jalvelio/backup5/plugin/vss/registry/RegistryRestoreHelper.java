/*
 * Copies registry data from a backup hive into a target hive and swaps the system hive files.
 * mergeSubKeys and replaceKeys walk a source key recursively and recreate each subkey under
 * restoredHive at the same path relative to its hive. Merging copies a value only when reading it
 * from the target fails, while replacing copies every value. preserveValue carries one named value
 * across. restoreRegistry works on hive files instead: it enables privileges, unloads restore_tmp
 * and replaces the SAM, SECURITY, SOFTWARE and SYSTEM hives.
 */
package com.jalvelio.backup5.plugin.vss.registry;

import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.agentframework.os.win32.RegKey;
import com.jalvelio.agentframework.os.win32.RegValue;
import com.jalvelio.agentframework.os.win32.RegistryApi;
import com.jalvelio.backup5.plugin.vss.VssPlugin;

import java.io.File;

import org.apache.log4j.Logger;

public class RegistryRestoreHelper {
  private static final boolean DEBUG = false;
  private static final boolean KEYBOARD = false;
  private static final Logger log = Logger.getLogger(RegistryRestoreHelper.class);

  /**
   * Receives user-facing messages, while the log4j log gets the diagnostics.
   */
  private com.jalvelio.agentframework.logging.Logger logger;
  public RegistryRestoreHelper(com.jalvelio.agentframework.logging.Logger logger) {
    this.logger = logger;
  }
  /**
   * Drops the first two backslash-separated segments, so "A\B\C\D" yields "C\D"; a name with no
   * backslash comes back unchanged, because indexOf gives -1 and the substring starts at 0.
   */
  private String getHivePath(RegKey key) {
    String newKeyStr = key.getName().substring(key.getName().indexOf('\\') + 1);
    return newKeyStr.substring(newKeyStr.indexOf('\\') + 1);
  }
  private void mergeSubKeys(RegKey key, RegKey restoredHive) throws Exception {
    int keyIndex = 0;
    String subKeyName;
    RegValue val = new RegValue();
    RegValue newVal = new RegValue();
    RegKey newSubKey;
    // Opens the matching key under restoredHive, creating it if absent.
    RegKey newKey = RegistryApi.RegCreateKeyEx(restoredHive, getHivePath(key));
    try {
      // 1: the key was newly created
      if(newKey.getDisposition() == 1)
        RegistryApi.RegCopyKeySecurity(key, newKey);
      
      // RegEnumKeyEx returns null once keyIndex passes the last subkey, which ends the loop.
      while((subKeyName = RegistryApi.RegEnumKeyEx(key, keyIndex++)) != null) {
        RegKey subKey = null;
        try {
          subKey = RegistryApi.RegOpenKeyEx(key, subKeyName);
        }
        catch(Exception e) {
          log.error("Failed to open subkey (" + key + subKeyName + ")", e);
          // A subkey that cannot be opened is skipped along with its subtree, rather than aborting
          // the merge.
          continue;
        }
        try {
          newSubKey = RegistryApi.RegCreateKeyEx(newKey, subKeyName);
          // This handle is only needed to create the key, because the recursive call derives its
          // own target path from subKey's name.
          RegistryApi.RegCloseKey(newSubKey);
          mergeSubKeys(subKey, restoredHive);
        }
        finally {
          // Runs even if the recursion throws, so no source handle is left open.
          RegistryApi.RegCloseKey(subKey);
        }
      }
      int valueIndex = 0;
      // The same val object is refilled on each pass, and RegEnumValue returning false ends the
      // loop.
      while(RegistryApi.RegEnumValue(key, valueIndex++, val)) {
        //we don't want to restore the start type for services and drivers
        if(val.getName().toLowerCase().equals("start")) {
          try {
            RegistryApi.RegGetValue(newKey, "Start", newVal);
            // Start is copied only from the catch block, so an existing target value is never
            // overwritten.
            if(val.getIntValue() > newVal.getIntValue()) {
              // nothing is done in this case
            }
          }
          catch(Exception e) {
            log.error("Failed to get registry value.", e);
            RegistryApi.RegCopyValue(key, val.getName(), newKey);
          }
        }
        else {
          try {
            // If the read succeeds the target keeps its own value; only a failed read leads to the
            // copy.
            RegistryApi.RegGetValue(newKey, val.getName(), newVal);
          }
          catch(Exception e) {
            log.error("Failed to get registry value.", e);
            RegistryApi.RegCopyValue(key, val.getName(), newKey);
          }
        }
      }
    }
    finally {
      RegistryApi.RegCloseKey(newKey);
    }
  }
  /**
   * Unlike mergeSubKeys, this lets a subkey open failure propagate and overwrites every value in
   * the target.
   */
  private void replaceKeys(RegKey key, RegKey restoredHive) throws Exception {
    int keyIndex = 0;
    String subKeyName;
    RegKey newSubKey;
    RegValue val = new RegValue();
    RegKey newKey = RegistryApi.RegCreateKeyEx(restoredHive, getHivePath(key));
    try {
      // 1: the key was newly created
      if(newKey.getDisposition() == 1) {
        RegistryApi.RegCopyKeySecurity(key, newKey);
      }
      while((subKeyName = RegistryApi.RegEnumKeyEx(key, keyIndex++)) != null) {
        RegKey subKey = RegistryApi.RegOpenKeyEx(key, subKeyName);
        try {
          newSubKey = RegistryApi.RegCreateKeyEx(newKey, subKeyName);
          RegistryApi.RegCloseKey(newSubKey);
          replaceKeys(subKey, restoredHive);
        }
        finally {
          RegistryApi.RegCloseKey(subKey);
        }
      }
      int valueIndex = 0;
      while(RegistryApi.RegEnumValue(key, valueIndex++, val)) {
        RegistryApi.RegCopyValue(key, val.getName(), newKey);
      }
    }
    finally {
      RegistryApi.RegCloseKey(newKey);
    }
  }
  
  private void preserveValue(RegKey key, RegKey restoredHive, String valueStr) throws Exception {
    System.out.println("*preserving value* " + key + ":" + valueStr);
    RegKey newKey = RegistryApi.RegCreateKeyEx(restoredHive, getHivePath(key));
    try {
      // 1: the key was newly created
      if(newKey.getDisposition() == 1) {
        try {
          RegistryApi.RegCopyKeySecurity(key, newKey);
        }
        catch(Exception e) {
          log.error("Failed copying key security.", e);
        }
      }
      RegistryApi.RegCopyValue(key, valueStr, newKey);
    }
    catch(Exception e) {
      // Only an exception whose message contains "cannot find the file" is swallowed; the finally
      // block still closes newKey before the return.
      if(e.getMessage().indexOf("cannot find the file") > -1) {
        return;
      }
      throw e;
    }
    finally {
      RegistryApi.RegCloseKey(newKey);
    }
  }
  
  /**
   * Returns true only after all four replacements succeed. On any exception it logs to both
   * loggers and returns false, without undoing hives already replaced.
   */
  public boolean restoreRegistry(String systemRegDir, String backupFileDir) {
    try {
      //turn on privileges
      BackupApi.setPrivilege("SeBackupPrivilege", true);
      BackupApi.setPrivilege("SeRestorePrivilege", true);
      BackupApi.setPrivilege("SeShutdownPrivilege", true);
      BackupApi.setPrivilege("SeSecurityPrivilege", true);
      //unload any loaded files
      try {
        // Unload failure is only logged, so the hive replacements still run.
        RegistryApi.RegUnLoadKey(RegKey.HKLM, "restore_tmp");
      }
      catch(Exception e) {
        log.error("Failed to unload registry key.", e);
      }
      
      BackupApi.setPrivilege("SeRestorePrivilege", true);
      
      // Each call takes the live hive file in systemRegDir and a .bak file of the same name in
      // backupFileDir.
      RegistryApi.RegReplaceKey(RegKey.HKLM, "SAM", new File(systemRegDir, "SAM"), new File(backupFileDir, "SAM.bak"));
      RegistryApi.RegReplaceKey(RegKey.HKLM, "SECURITY", new File(systemRegDir, "SECURITY"), new File(backupFileDir, "SECURITY.bak"));
      RegistryApi.RegReplaceKey(RegKey.HKLM, "SOFTWARE", new File(systemRegDir, "software"), new File(backupFileDir, "software.bak"));
      RegistryApi.RegReplaceKey(RegKey.HKLM, "SYSTEM", new File(systemRegDir, "system"), new File(backupFileDir, "system.bak"));
      logger.logInfo("" + VssPlugin.LOG_PREFIX + "Registry restored, reboot required");
      return true;
    }catch (Exception e) {
      log.error("Failed to restore registry.", e);
      logger.logError("" + VssPlugin.LOG_PREFIX + "Failed to restore the registry:"+e.getMessage(), e);
      return false;
    }
  }
}
