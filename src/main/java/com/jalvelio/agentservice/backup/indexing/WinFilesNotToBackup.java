package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>Encapsulate information from Windows registry about excluded
 * files vs included ones. Usage typically needs to cache this instance
 * because extracting this information might be a bit slow.</p>
 */
public class WinFilesNotToBackup {
  private final List<String> excludeSpecs = new LinkedList<String>();

  private static final Logger log = Logger.getLogger(WinFilesNotToBackup.class);

  private WinFilesNotToBackup() {
  }

  /**
   * If the registry read fails, the error is logged and an instance with no specs is still
   * returned.
   */
  public static WinFilesNotToBackup create() {
    WinFilesNotToBackup exl = new WinFilesNotToBackup();
    try {
      exl.getSpecs();
    } catch (Exception e) {
      log.error("Error loading exclusion specs from windows registry key 'FilesNotToBackup'.");
    }
    return exl;
  }

  private void getSpecs() {
    WinRegistryFilesNotToBackup winRegistry = new WinRegistryFilesNotToBackup();
    File roots[] = File.listRoots();  // get existing drivers
    for (String s : winRegistry.getFilesNotToBackup()) {
      s = StringUtils.resolveEnvStrTemplate(s);
      // A spec without a drive letter is copied to every root. For example, "\Temp\* /s" with
      // roots C:\ and D:\ becomes "C:\Temp\* /s" and "D:\Temp\* /s". Empty and one-character specs
      // are kept as they are.
      if (s.length() > 1 && s.charAt(1) != ':') {
        // no drive letter in path; apply to all existing drives as registry does not specify on which ones.
        for (File r : roots) {  // add excluded
          excludeSpecs.add(r.getAbsolutePath().substring(0, 2) + s);
        }
      } else {
        excludeSpecs.add(s);
      }
    }
  }

  public Set<File> getExcludedDirs() {
    Set<File> result = new LinkedHashSet<File>();
    for (String s : excludeSpecs) {
      // A trailing " /s" marks a recursive spec. "C:\Temp\*.* /s" reduces to "C:\Temp\". It
      // becomes a directory only if no wildcard is left.
      if (s.endsWith(" /s")) {
        s = s.substring(0, s.length() - 3);
        if (s.endsWith("*.*")) {
          s = s.substring(0, s.length() - 3);
        } else if (s.endsWith("*")) {
          s = s.substring(0, s.length() - 1);
        }
        if (!s.contains("*")) {
          log.info("Forcefully Excluding directory from backup : " + s);
          result.add(new File(s));
          continue;
        }
      }
      // This only logs; no spec is added here.
      if (!new File(s).isFile()) {
        log.debug("NOT Excluding spec from backup : " + s);
      }

    }
    return result;
  }

  public Set<File> getExcludedFiles() {
    Set<File> result = new LinkedHashSet<File>();

    // hiberfil.sys is always excluded when present, whatever the registry says.
    File f = new File("C:\\hiberfil.sys");
    if (f.exists()) {
      result.add(f);
    }

    for (String s : excludeSpecs) {
      // Only plain, non-recursive specs that currently exist as files are returned.
      if (!s.endsWith(" /s") && !s.contains("*")) {
        f = new File(s);
        if (f.isFile()) {
          log.info("Forcefully Excluding file from backup : " + s);
          result.add(f);
        }
      }
    }
    return result;
  }
}
