/*
 * Supplies one configurator that excludes, in the system selection, the folders and files that
 * ForcedExclusions lists for the backup and cache directories resolved from the user settings.
 */
package com.jalvelio.agentservice.filtermodel.system;

import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.backup.indexing.ForcedExclusions;
import com.jalvelio.agentservice.selectionmodel.SelectionModelConfigurator;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.selection.SelectionModelEditor;
import com.jalvelio.selection.SystemSelectionEditor;

import java.io.File;
import java.util.Collections;

/**
 * The system's selection: the folders and files that are never backed up (the agent's own payload, cache and
 * databases, and the operating system's, see {@link ForcedExclusions}).
 */
public class DefaultSystemModelConfiguratorFactory implements SystemModelConfiguratorFactory {

	private final UserSettings userSettings;
	private final TreePathFactory treePathFactory;

	public DefaultSystemModelConfiguratorFactory(UserSettings userSettings, TreePathFactory treePathFactory) {
		this.userSettings = userSettings;
		this.treePathFactory = treePathFactory;
	}

	@Override
	public Iterable<SelectionModelConfigurator> createConfigurators() {
		// A single-element list, which callers iterate like any other set of configurators.
		return Collections.<SelectionModelConfigurator>singletonList(new SelectionModelConfigurator() {
			@Override
			public void configure(SelectionModelEditor editor) {
				// Built on each configure call, so the directories come from the user settings as
				// they stand then, not as they were when the factory was made.
				ForcedExclusions exclusions = new ForcedExclusions(Files.getFile(AppFile.BACKUP_DIR, userSettings),
						Files.getFile(AppFile.CACHE_DIR, userSettings));
				SystemSelectionEditor system = editor.getSystemSelectionEditor();
				for (File dir : exclusions.getSortedExcludedDirs()) {
					// Folders are excluded as nodes and files as items, each from its absolute
					// path parsed by the path factory.
					system.excludeNode(treePathFactory.parse(dir.getAbsolutePath()));
				}
				for (File file : exclusions.getSortedExcludedFiles()) {
					system.excludeItem(treePathFactory.parse(file.getAbsolutePath()));
				}
			}
		});
	}
}
