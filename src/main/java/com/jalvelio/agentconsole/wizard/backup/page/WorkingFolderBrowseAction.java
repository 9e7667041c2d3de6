/*
 * Labels a browse button; when fired, passes its text field to a WorkingFolderHelper, whose
 * chooseFolder handles picking a folder for that field.
 */
package com.jalvelio.agentconsole.wizard.backup.page;

import com.jalvelio.agentconsole.options.pages.WorkingFolderHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextField;

/**
 * An action to choose a working folder.
 */
class WorkingFolderBrowseAction extends AbstractAction {
	
	/**
	 * WorkingFoldersDialog passes its one helper to all four browse actions.
	 */
	private final WorkingFolderHelper helper;
	private final JTextField folderField;

	WorkingFolderBrowseAction(String name, WorkingFolderHelper helper, JTextField folderField) {
		super(name);
		this.helper = helper;
		this.folderField = folderField;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		helper.chooseFolder(folderField);
	}
}
