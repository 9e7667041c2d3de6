/*
 * Applies a default set of backup selection rules to the live backup tree from a properties store.
 * Each property key is a path, and a key starting with "*HOME" is resolved against a home
 * directory. Each value is either "*", which selects the whole node, or a semicolon-separated list
 * of named rules. loadDefaultFiltersIfApplicable decides whether this runs at all, and it clears a
 * one-shot force flag in user settings after running.
 */
package com.jalvelio.agentservice.selections;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionRuleSet;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.type.Cast;

import java.io.File;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class DefaultSetup {
   private static Logger log4j = Logger.getLogger(DefaultSetup.class);
   private static final String HOME_PREFIX = "*HOME";
   private static final boolean DEBUG = false;

   @Deprecated
   public static boolean setDefaultFilters() {
      // Stays null if loading fails, but the early return means the loop never sees a null value.
      Properties filters = null;
      SelectionTreeI service = null;

      try {
         filters = PropertyStore.getDefaultFiltersPropertyStore().getProperties();
         service = Manager.getInstance().getCoreFactory().getBackupTreeService();
      } catch (Exception setupException) {
         log4j.warn("Exception", setupException);
         return false;
      }

      SelectionRuleSet rules = service.getNamedFileFilters();

      for (Map.Entry<Object, Object> filter : filters.entrySet()) {
         String name = Cast.toString(filter.getKey());
         String filterSpec = Cast.toString(filter.getValue());
         String dirpath;
         // Example: the key "*HOME/Documents" with home "/home/u" becomes "/home/u/Documents".
         if (name.startsWith("*HOME")) {
            dirpath = resolveHomePath(name);
         } else {
            dirpath = name;
         }

         try {
            BackupTreeNode node = service.getFileNode(new File(dirpath));
            // Paths that have no node in the backup tree are skipped without a log entry.
            if (node != null) {
               // "*" must be the whole value; a value such as "*;x" is split into rule names
               // instead.
               if (filterSpec.equals("*")) {
                  service.setSelection(node, new SelectionFlagSet(EnumSet.of(NodeFlag.USER, NodeFlag.INCLUDED, NodeFlag.PERSISTENT)));
               } else {
                  StringTokenizer tokens = new StringTokenizer(filterSpec, ";", false);

                  while(tokens.hasMoreElements()) {
                     // Rule names that are not in the named filter set are ignored.
                     SelectionRule rule = rules.get(tokens.nextToken());
                     if (rule != null) {
                        service.addRule(node, rule);
                     }
                  }
               }
            }
         } catch (Exception filterException) {
            // A failure for one entry is logged and the loop moves on to the next entry.
            Logger.getLogger(DefaultSetup.class).error("Failed to add default filter", filterException);
         }
      }

      // Returns true once the store and service are loaded, even if some entries failed.
      return true;
   }

   public static boolean loadDefaultFiltersIfApplicable() {
      UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
      boolean forceFlag = UserSetting.BACKUP_FILTERS_FORCE_INITIAL.getBoolean(us);
      // Without the force flag, defaults apply only on a first run, when neither the connection
      // file nor the default set file exists.
      if (!forceFlag && (Files.getFile(Files.CONNECTION_FILE).exists() || Files.getFile(Files.DEFAULT_SET_FILE).exists())) {
         return false;
      } else {
         setDefaultFilters();
         if (forceFlag) {
            // The force flag is reset after a single use, so the next call goes back to the
            // first-run check; if saving the settings fails, the flag is cleared only in memory.
            UserSetting.BACKUP_FILTERS_FORCE_INITIAL.setValue(us, Boolean.FALSE);
            try {
               BackupCoreFactory.getUserSettingsManager().saveUserSettings();
            } catch (Exception saveException) {
               log4j.warn("Exception", saveException);
            }
         }

         // True means the default pass ran; the result of setDefaultFilters is not checked.
         return true;
      }
   }

   private static String resolveHomePath(String path) {
      String userHome;
      if (BackupCoreFactory.getContext().isService()) {
         UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
         // Under a service, the home directory comes from the profiling setting, and the system
         // property is used only when there are no user settings.
         if (us == null) {
            userHome = System.getProperty("user.home");
         } else {
            userHome = us.getString("profiling.user.home");
         }
      } else {
         userHome = System.getProperty("user.home");
      }

      // Strips the five-character prefix and keeps the rest, separator included.
      path = path.substring("*HOME".length());
      return userHome + path;
   }
}
