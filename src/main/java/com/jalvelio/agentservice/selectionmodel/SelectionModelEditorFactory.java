/*
 * Builds a selection model editor by loading several filter registers from a file set and running
 * a fixed chain of configurators over one new editor. The caller passes the files in a
 * SelectionModelEditorFileSet. The system configurator factory is created once in the constructor
 * and reused for every editor. Each call to createEditor first saves the live selection, then
 * loads all registers fresh from disk, so a new editor reflects the files as they are at call
 * time.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.collector.BackupTreeService;
import com.jalvelio.agentservice.filtermodel.ItemNameFilterRegister;
import com.jalvelio.agentservice.filtermodel.ItemNameFilterRegisterFactory;
import com.jalvelio.agentservice.filtermodel.profile.ProfileFilterRegister;
import com.jalvelio.agentservice.filtermodel.profile.ProfileFilterRegisterLoader;
import com.jalvelio.agentservice.filtermodel.profile.ProfileModelConfigurator;
import com.jalvelio.agentservice.filtermodel.system.DefaultSystemModelConfiguratorFactory;
import com.jalvelio.agentservice.filtermodel.system.SystemModelConfiguratorFactory;
import com.jalvelio.agentservice.filtermodel.user.UserGlobalFilterRegister;
import com.jalvelio.agentservice.filtermodel.user.UserGlobalFilterRegisterLoader;
import com.jalvelio.agentservice.filtermodel.user.UserGlobalModelConfigurator;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.selection.SelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModelEditor;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectionModelEditorFactory {
   private static final Logger log = LoggerFactory.getLogger(SelectionModelEditorFactory.class);
   private final SystemModelConfiguratorFactory systemModelConfiguratorFactory;
   private final TreePathFactory treePathFactory;

   public SelectionModelEditorFactory(TreePathFactory treePathFactory, UserSettings userSettings) {
      this.treePathFactory = treePathFactory;
      // Configurators for system filters come from this factory; they run last in every chain.
      this.systemModelConfiguratorFactory = new DefaultSystemModelConfiguratorFactory(userSettings, treePathFactory);
   }

   /**
    * Each call builds a new loader, so nothing read from the lockdown or exclusions files is
    * cached between editors.
    */
   private UserGlobalFilterRegister loadGlobalFilterRegistry(boolean caseSensitive, File lockDownFile, File exclusionsXmlFile) {
      UserGlobalFilterRegisterLoader loader = new UserGlobalFilterRegisterLoader(caseSensitive, lockDownFile, exclusionsXmlFile);
      return loader.load();
   }

   private ProfileFilterRegister loadProfiledSelectionRegister(File profiledLockDownFile) {
      ProfileFilterRegisterLoader loader = new ProfileFilterRegisterLoader(this.treePathFactory, profiledLockDownFile);
      return loader.load();
   }

   public SelectionModelEditor createEditor(SelectionModelEditorFileSet fileSet) {
      try {
         // Saving comes first so that the backup set file read below holds the current selection;
         // if the save fails, the editor is still built from whatever is on disk.
         BackupTreeService.getInstance().saveSelection();
      } catch (IOException saveException) {
         log.error("Failed to save selection", saveException);
      }

      ItemNameFilterRegisterFactory filterRegistryFactory = new ItemNameFilterRegisterFactory();
      ItemNameFilterRegister filterRegister = filterRegistryFactory.createRegistry(fileSet.getFiltersFile());
      // The global register is always loaded case-insensitively here.
      UserGlobalFilterRegister userGlobalFilterRegister = this.loadGlobalFilterRegistry(false, fileSet.getLockDownFile(), fileSet.getExclusionsFile());
      ProfileFilterRegister profiledSelectionRegister = this.loadProfiledSelectionRegister(fileSet.getProfiledLockDownFile());
      // The order is fixed: backup set selection, then user global filters, then profile filters,
      // then the system configurators. The flag from isDefaultSet reaches only the profile
      // configurator.
      Iterable<SelectionModelConfigurator> configurators = Iterables.concat(Arrays.<SelectionModelConfigurator>asList(new BackupSetSelectionModelConfigurator(fileSet.getBackupSetFile(), filterRegister, this.treePathFactory), new UserGlobalModelConfigurator(userGlobalFilterRegister), new ProfileModelConfigurator(profiledSelectionRegister, fileSet.isDefaultSet())), this.systemModelConfiguratorFactory.createConfigurators());
      BasicSelectionModelEditor editor = new BasicSelectionModelEditor();

      // Every configurator works on the same editor one after another, so each step sees the
      // editor state left by the steps before it.
      for (SelectionModelConfigurator configurator : configurators) {
         configurator.configure(editor);
      }

      return editor;
   }
}
