/*
 * Reads two string lists from the HKLM registry hive: the string values of the backup exclusions
 * key, and one named value from each sub key of the profile list key. Both public getters go
 * through load, which returns the cached list if there is one, otherwise enables three privileges,
 * reads the key, and stores the result through a callback that assigns the matching field. If the
 * privileges cannot be enabled, an empty list is returned and nothing is cached, so a later call
 * tries again.
 */
package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.agentframework.os.win32.RegKey;
import com.jalvelio.agentframework.os.win32.RegValue;
import com.jalvelio.agentframework.os.win32.RegistryApi;
import com.jalvelio.agentframework.os.win32.RegistryQuery;
import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * Loads a list of windows directories that are excluded for backups from Windows Registry.
 */
public class WinRegistryFilesNotToBackup {

  private static final String EXCLUSIONS_KEY =
      "SYSTEM\\CurrentControlSet\\Control\\BackupRestore\\FilesNotToBackup";
  private static final String PROFILE_LIST_KEY =
      "Software\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList";
  private static final Logger log = Logger.getLogger(WinRegistryFilesNotToBackup.class);

  private boolean privilegesSet;
  private List<String> filesNotToBackup;
  private List<String> profileList;

  private void applyPrivileges() {
    if (privilegesSet) {
      return;
    }
    try {
      BackupApi.setPrivilege("SeBackupPrivilege", true);
      BackupApi.setPrivilege("SeRestorePrivilege", true);
      BackupApi.setPrivilege("SeSecurityPrivilege", true);
      // Set only after all three calls return, so if any of them throws, the flag stays false and
      // the next load starts again from the first privilege.
      privilegesSet = true;
    } catch (Exception e) {
      log.error("Failed to set privileges.", e);
    }
  }

  public List<String> getFilesNotToBackup() {
    // A null value name makes loadForKey read the key's own values rather than its sub keys.
    return load(EXCLUSIONS_KEY, null, "file exclude specifications", filesNotToBackup, new Function<List<String>, Void>() {
      @Override
      @Nullable
      public Void apply(@Nullable List<String> input) {
        filesNotToBackup = input;
        return null;
      }
    });
  }

  /**
   * Loads a list of windows registry containing all user profiles: the folder of each profile sub key.
   * There is one profile per user.
   */
  public List<String> getProfileList() {
    return load(PROFILE_LIST_KEY, "ProfileImagePath", "profile list", profileList, new Function<List<String>, Void>() {
      @Override
      @Nullable
      public Void apply(@Nullable List<String> input) {
        profileList = input;
        return null;
      }
    });
  }

  private List<String> load(String key, String subKeyValue, String description, List<String> cached,
      Function<List<String>, Void> saveFunction) {
    if (cached != null) {
      return cached;
    }
    applyPrivileges();
    if (!privilegesSet) {
      return Collections.emptyList();
    }
    List<String> values = new ArrayList<String>();
    try {
      loadForKey(values, key, subKeyValue);
    } catch (Exception e) {
      log.error("Error retrieving " + description + " from the registry.", e);
    }
    // The list is stored even after a read error, so a partial or empty result is cached and the
    // registry is not read again.
    saveFunction.apply(values);
    return values;
  }

  /** Adds the string values of the key, or with a value name, that value of each of its sub keys. */
  private static void loadForKey(List<String> values, String key, String subKeyValue) throws Exception {
    RegKey regKey = RegistryApi.RegOpenKeyExForRead(RegKey.HKLM, key);
    try {
      if (subKeyValue != null) {
        String subKey;
        // The index grows in the condition, and enumeration stops when no sub key name is
        // returned; a sub key S is then read at the path key name plus backslash plus S.
        for (int i = 0; (subKey = RegistryApi.RegEnumKeyEx(regKey, i++)) != null; ) {
          values.add(RegistryQuery.at(regKey.getName() + "\\" + subKey).get(subKeyValue).getStringValue());
        }
        return;
      }
      RegValue val = new RegValue();
      for (int i = 0; RegistryApi.RegEnumValue(regKey, i++, val); ) {
        // A multi-string value adds every element, a plain string adds one entry, and any other
        // kind is logged and skipped.
        if (val.getStringArray() != null) {
          Collections.addAll(values, val.getStringArray());
          continue;
        }
        String value = val.getStringValue();
        if (value == null) {
          log.error("String value expected for " + regKey.getName());
        } else {
          values.add(value);
        }
      }
    } finally {
      // Runs even when enumeration throws, and the exception then reaches load, which logs it.
      RegistryApi.RegCloseKey(regKey);
    }
  }

}
