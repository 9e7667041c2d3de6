/*
 * Holds the six inputs needed to build a selection model editor: the backup set file, four shared
 * filter and lockdown files, and whether the set is the default one. Instances are immutable. The
 * two factories fill the shared files from the application's standard file locations, so two sets
 * differ only in their backup set file and default flag. The UUID factory finds the backup set
 * file by scanning the install directory.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.util.Shortcuts;

import java.io.File;
import java.util.UUID;

public class SelectionModelEditorFileSet {
   private final File backupSetFile;
   private final File filtersFile;
   private final File exclusionsFile;
   private final File lockDownFile;
   private final File profiledLockDownFile;
   private final boolean defaultSet;

   public SelectionModelEditorFileSet(boolean defaultSet, File backupSetFile, File filtersFile, File exclusionsFile, File lockDownFile, File profiledLockDownFile) {
      this.defaultSet = defaultSet;
      this.backupSetFile = backupSetFile;
      this.filtersFile = filtersFile;
      this.exclusionsFile = exclusionsFile;
      this.lockDownFile = lockDownFile;
      this.profiledLockDownFile = profiledLockDownFile;
   }

   public boolean isDefaultSet() {
      return this.defaultSet;
   }

   public File getBackupSetFile() {
      return this.backupSetFile;
   }

   public File getFiltersFile() {
      return this.filtersFile;
   }

   public File getExclusionsFile() {
      return this.exclusionsFile;
   }

   public File getLockDownFile() {
      return this.lockDownFile;
   }

   public File getProfiledLockDownFile() {
      return this.profiledLockDownFile;
   }

   /**
    * Only the backup set file varies per set; the filters, exclusions, lockdown and profiled
    * lockdown files are the same application-wide files for every set.
    */
   public static SelectionModelEditorFileSet createForSet(boolean defaultSet, File backupSetFile) {
      File filtersFile = Files.getFile(AppFile.FILTERS_FILE);
      File exclusionsFile = Files.getFile(AppFile.EXCLUSIONS_FILE);
      File lockDownFile = Files.getFile(AppFile.LOCKDOWN_FILE);
      File profiledLockDownFile = Files.getFile(AppFile.PROFILED_LOCKDOWN_FILE);
      return new SelectionModelEditorFileSet(defaultSet, backupSetFile, filtersFile, exclusionsFile, lockDownFile, profiledLockDownFile);
   }

   public static SelectionModelEditorFileSet createForSet(UUID id) {
      File installDir = Files.getInstallDir();
      // The scan is repeated on each call, so a set added on disk after startup can still be
      // found.
      BackupSetListModelScanFolderLoader loader = new BackupSetListModelScanFolderLoader(BackupSetId.DEFAULT_GUID, Shortcuts.$S("B_S_Default"), installDir);
      BackupSetListModel model = loader.load();
      if (!model.containsById(id)) {
         // An id that the scan did not find is rejected here instead of yielding a file set with a
         // null backup set file.
         throw new IllegalArgumentException("unknown backup set with id=" + id.toString());
      } else {
         File backupSetFile = model.getFileById(id);
         // The set counts as default only when its id equals DEFAULT_GUID.
         return createForSet(BackupSetId.DEFAULT_GUID.equals(id), backupSetFile);
      }
   }
}
