/*
 * Implements the size commands of the interactive CLI. execCalculate resolves which backup set to
 * measure, builds a SizeCalcTask over a freshly loaded storage system and submits it through
 * IcliTasks; execResult later prints the outcome for a task tracking ID. The two commands share no
 * state in this class and are linked only by that tracking ID and by the resultsCommand format on
 * execCalculate, which names the size result command. getBackupSetFile is the shared lookup step:
 * it writes its own error line and returns absent when the requested set is unknown.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliTaskSync;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.TaskDataStore;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentframework.tasks.TaskResultProvider;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.collector.HtmlSizeCalcTaskMessageFormatter;
import com.jalvelio.agentservice.collector.SizeCalcTask;
import com.jalvelio.agentservice.icli.helpers.IcliTasks;
import com.jalvelio.agentservice.icli.printers.SizeCalcSuccessPrinter;
import com.jalvelio.agentservice.selectionmodel.BackupSetListModel;
import com.jalvelio.agentservice.selectionmodel.BackupSetListModelScanFolderLoader;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorFactory;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorFileSet;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemLoader;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

@IcliDocBrief("Calculate the selected size")
public class Size {

    /**
     * Loads the list of backup sets by scanning the install directory, seeded with the default
     * GUID under a localized default name, then picks one set. A non-empty -backupSet name wins
     * over -backupSetId. With neither given, the default GUID is used, so a call with no arguments
     * measures the default set. When the name or id is not in the list, it prints an error and
     * returns absent, so callers only need to return.
     */
    private Optional<SelectionModelEditorFileSet> getBackupSetFile(final IcliInput i, final IcliOutput o) throws IOException {
        final File installDir = Files.getInstallDir();
        final BackupSetListModelScanFolderLoader loader = new BackupSetListModelScanFolderLoader(BackupSetId.DEFAULT_GUID,
                Shortcuts.$S("B_S_Default"), installDir);
        final BackupSetListModel backupSetListModel = loader.load();

        final UUID backupSetId;
        final String backupSetName = i.getArg("-backupSet", "");
        if (Strings.isNullOrEmpty(backupSetName)) {
            final String backupSetIdArg = i.getArg("-backupSetId", BackupSetId.DEFAULT_GUID.toString());
            // A malformed -backupSetId makes UUID.fromString throw IllegalArgumentException, which
            // leaves this method instead of producing an error line.
            backupSetId = UUID.fromString(backupSetIdArg);
            if (!backupSetListModel.containsById(backupSetId)) {
                o.writeErrorLine("Unknown backup set (id): " + backupSetIdArg);
                return Optional.absent();
            }
        } else {
            // by name
            if (!backupSetListModel.containsByName(backupSetName)) {
                o.writeErrorLine("Unknown backup set (name): " + backupSetName);
                return Optional.absent();
            }
            backupSetId = backupSetListModel.getIdByName(backupSetName);
        }

        final File backupSetFile = backupSetListModel.getFileById(backupSetId);
        // createForSet is told whether this is the default set in addition to receiving its file,
        // so the GUID comparison is made here.
        final boolean isDefaultBackupSet = BackupSetId.DEFAULT_GUID.equals(backupSetId);

        final SelectionModelEditorFileSet fileSet = SelectionModelEditorFileSet.createForSet(isDefaultBackupSet, backupSetFile);
        return Optional.of(fileSet);
    }

    @IcliDocBrief("Start a size calculation task")
    @IcliUsage("[-backupSet=<name>|-backupSetId=<guid>] [-limit=<largest count>]")
    @IcliTaskSync(resultsCommand = "size result %s")
    public void execCalculate(final IcliInput i, final IcliOutput o, final TaskExecutor executor, final UserSettings settings) throws IOException {
        // Returning without output is enough because getBackupSetFile has already written the
        // error line.
        final Optional<SelectionModelEditorFileSet> fileSetOptional = getBackupSetFile(i, o);
        if (!fileSetOptional.isPresent()) {
            return;
        }

        // -limit defaults to 10 and is passed to the task as the largest count. A non-numeric
        // value makes Integer.parseInt throw NumberFormatException before any storage system or
        // task is created.
        final String limitArg = i.getArg("-limit", "10");
        final int limit = Integer.parseInt(limitArg);

        final SelectionModelEditorFileSet fileSet = fileSetOptional.get();

        // A storage system is loaded for every calculation. Its tree path factory, together with
        // the user settings, builds the selection editor factory the task uses.
        final StorageSystemLoader storageSystemLoader = new StorageSystemLoader();
        final StorageSystem storageSystem = storageSystemLoader.load();

        final SelectionModelEditorFactory factory = new SelectionModelEditorFactory(
                storageSystem.getTreePathFactory(), settings);
        final SizeCalcTask task = new SizeCalcTask(storageSystem, factory, fileSet,
                limit, new HtmlSizeCalcTaskMessageFormatter());

        // The task is handed with the output to IcliTasks.executeTask to run on the given
        // executor; its result is fetched afterwards through execResult.
        IcliTasks.executeTask(o, executor, task);
    }

    @IcliDocBrief("Gets the result of a size calculation task")
    @IcliUsage("<Task Tracking ID> [-full]")
    @IcliUsageExample("SizeCalcTask-1364994793161")
    public void execResult(final IcliInput i, final IcliOutput o, final TaskResultProvider taskTracker,
                           final TaskDataStore dataStore) throws IOException {
        // The first positional argument is the tracking ID, and an empty string is passed on when
        // none is given. -full is detected anywhere in the argument list and is forwarded to
        // SizeCalcSuccessPrinter along with the data store.
        final String trackingID = i.getArg(0, "");
        final boolean full = i.getArgs().contains("-full");
        IcliTasks.handleResult(trackingID, o, taskTracker, new SizeCalcSuccessPrinter(dataStore, full));
    }
}
