/*
 * Save dialog that opens in the user's documents folder and lists only HTML files and folders, so
 * the user can still navigate. getSelectedFile adds ".html" when the name lacks it, and
 * approveSelection works on that adjusted file. approveSelection also refuses directories and asks
 * before replacing an existing file.
 */
package com.jalvelio.agentconsole.backupset.export;

import com.jalvelio.agentframework.selection.filters.StandardFileFilter;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.ConfirmDialogs;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.gui.DialogIconUpdate;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;

import javax.swing.JFileChooser;

class ExportFileChooser extends JFileChooser {
	public ExportFileChooser() {
		super(FileUtils.getUserDocumentsFolder());
		setFileFilter(new StandardFileFilter(Shortcuts.$S("E_S_HTML_Files"), true, true, true, "*.html") {
			@Override
			public boolean accept(File f) {
				// Without this, the HTML filter would hide folders and the user could not browse
				// into them.
				if(f.isDirectory()) { //We need also folders as result
					return true;
				}
				return super.accept(f);
			}
			
		});
		setAcceptAllFileFilterUsed(false);
		setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		setDialogType(JFileChooser.SAVE_DIALOG);
		setDialogTitle(Shortcuts.$S("E_S_Dest_Select_Dialog_Title"));
		setApproveButtonText(Shortcuts.$S("E_S_Export"));
		if (OperatingSystem.isWinVistaPlus()) {
			DialogIconUpdate.update(this);
		}	
	}

	@Override
	public File getSelectedFile() {
		File f = super.getSelectedFile();
		if(f == null)
		{
			return f;
		}
		// The check ignores case, so "report.HTML" is kept as is, while "report" becomes
		// "report.html".
		if(!f.getAbsolutePath().toUpperCase().endsWith(".HTML")) {
			f = new File(f.getAbsolutePath()+".html");
		}
		return f;
	}
	
	@Override
	public void approveSelection() {
		File f = getSelectedFile();
		// Returning without calling super keeps the dialog open.
		if(f.isDirectory()) {
			return;
		}
		
		boolean res = true;
		// Answering no to the overwrite question also leaves the dialog open, so the user can pick
		// another name.
		if(f.exists()) {
			res = ConfirmDialogs.showYesNoQuestionDialog(this, Shortcuts.$S("E_S_Confirm_Overwrite"));   
		}
		if(res) {
			super.approveSelection();
		}
	}	
}
