/*
 * Feeds the restore file table from the folder currently selected in the restore tree, or from the
 * root when nothing is selected. Reading column 0 also refreshes each row's checked and excluded
 * flags from that folder's info, so the row flags follow the tree. The two write methods change
 * the folder's selected and excluded lists, refresh column 0 and repaint the tree so folder icons
 * can follow the change.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.gui.RestoreTableInfo;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.restore.RestoreNodeInfo;
import com.jalvelio.util.gui.filetable.FileTableModel;

import java.io.File;
import java.util.Date;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class RestoreTableModel extends FileTableModel
{
	private final JTree tree;
	
	public RestoreTableModel(JTree tree)
	{
		super();
		this.tree = tree;
	}
	
	/**
	 * The folder is looked up again on every call, so the rows always read from whatever tree node
	 * is selected right now.
	 */
	@Override
	public Object getValueAt(int row, int col)
	{
		RestoreTableInfo currentFile = (RestoreTableInfo)data.get(row);
		TreePath tp = tree.getSelectionPath();
		DefaultMutableTreeNode tn;
		if(tp != null)
			tn = (DefaultMutableTreeNode)tp.getLastPathComponent();
		else
			tn = (DefaultMutableTreeNode)tree.getModel().getRoot();
		
		RestoreNodeInfo info = (RestoreNodeInfo)tn.getUserObject();
		switch(col)
		{
			// Precedence: an excluded folder marks the row excluded and leaves its checked flag as
			// it was; a file in the folder's excluded list is excluded; otherwise exclusion is
			// cleared and the row is checked if the whole folder is checked or the file is in its
			// selection.
			case 0:
				// Check if the folder is excluded by default
				if(info.isExcluded())
				{
					currentFile.setExcluded(true);
				}
				else
				{
					// Ensure table does not display empty checks or exclude for excluded files
					if(info.getExcludedFiles().contains(currentFile.getFileData()))
					{
						currentFile.setExcluded(true);
					}
					else
					{
						currentFile.setExcluded(false);
						// Check if folder is by default on the list and then select it and its file
						if(info.isChecked())
						{
							currentFile.setChecked(true);
						}
						else
						{
							// Check if the file is part of the current selection, otherwise check is not needed
							currentFile.setChecked(info.containsFile(currentFile.getFileData()));
						}
					}
				}
				return currentFile.getIcon();
			case 1:
				// The name is the text after the last separator; with no separator lastIndexOf
				// gives -1 and the whole path is kept, e.g. "a.txt" stays "a.txt".
				String name = currentFile.getFileData().filepath;
				int idx = name.lastIndexOf(File.separatorChar);
				name = name.substring(idx + 1);
				return name;
			case 2:
				return currentFile.getFileData().size;
			case 3:
				return new Date(currentFile.getFileData().time);
			case 4:
				// Extension of the file name only, after its last dot: "a.tar.gz" gives "gz" and
				// "README" gives "".
				name = currentFile.getFileData().filepath;
				idx = name.lastIndexOf(File.separatorChar);
				name = name.substring(idx + 1);
				idx = name.lastIndexOf('.');
				if(idx >= 0)
					return name.substring(idx + 1);
				else
					return "";
		}
		// Columns other than 0 to 4 read as Boolean false.
		return false;
	}
	
	/**
	 * An int action code on column 0: val 0 toggles the file in the folder's selection and val 1
	 * toggles it in the excluded list, deciding from the row flags that getValueAt last set. Other
	 * columns change nothing but still refresh. The row flags are not changed here; they catch up
	 * on the next read of column 0.
	 */
	public void setValueAt(int val, int row, int col)
	{
		final RestoreTableInfo cf = (RestoreTableInfo)data.get(row);
		final TreePath tp = tree.getSelectionPath();
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode)(tp != null ? tp.getLastPathComponent() : tree.getModel().getRoot());
		final RestoreNodeInfo info = (RestoreNodeInfo)tn.getUserObject();
		if(info == null)
			return;
		
		switch(col)
		{
			case 0: // Check or exclude the file
				// Archived data cannot be changed; the warning is queued on the event thread and
				// the method returns without firing a refresh.
				if(info.isArchivedDate())
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							ArchivedWarningController controller = new ArchivedWarningController(AppLocale.getCurrent().getMainRes());
							controller.showArchivedDataWarning();
						}
					});
					return;
				}
				if(val == 0)
				{
					if(!cf.isChecked())
					{
						// Check this file
						info.addSelected(cf.getFileData());
					}
					else
					{
						// Uncheck this file
						info.removeSelected(cf.getFileData());
					}
				}
				if(val == 1)
				{
					if(!cf.isExcluded())
					{
						// Exclude this file from restore
						info.addExcluded(cf.getFileData());
					}
					else
					{
						// Remove exclusion from this file
						info.removeExcluded(cf.getFileData());
					}
				}
				// Cell changes, update table
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			default:
				break;
		}
		// Only column 0 is refreshed, since that is the only column whose value depends on
		// selection state.
		fireTableCellUpdated(row, 0);
		tree.repaint();
	}
	
	/**
	 * Applies a menu choice to one row, updating both the folder info and the row flags at once.
	 * Choice 2 changes nothing but still refreshes, and codes outside 0 to 3 only refresh.
	 */
	public void setValues(int choice, int row)
	{
		final RestoreTableInfo cf = (RestoreTableInfo)data.get(row);
		final TreePath tp = tree.getSelectionPath();
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode)(tp != null ? tp.getLastPathComponent() : tree.getModel().getRoot());
		final RestoreNodeInfo info = (RestoreNodeInfo)tn.getUserObject();
		if(info == null)
			return;
		
		if(info.isArchivedDate())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					ArchivedWarningController controller = new ArchivedWarningController(AppLocale.getCurrent().getMainRes());
					controller.showArchivedDataWarning();
				}
			});
			return;
		}
		
		switch(choice)
		{
			// Only one state is undone: an excluded file loses its exclusion and keeps its checked
			// flag untouched.
			case 0:
				// Deselect File (Check or Exclude)
				if(cf.isExcluded())
				{
					info.removeExcluded(cf.getFileData());
					cf.setExcluded(false);
				}
				else if(cf.isChecked())
				{
					info.removeSelected(cf.getFileData());
					cf.setChecked(false);
				}
				break;
			case 1:
				// Include
				if(cf.isExcluded())
				{
					info.removeExcluded(cf.getFileData());
					info.addSelected(cf.getFileData());
					cf.setExcluded(false);
					cf.setChecked(true);
				}
				else if(!cf.isChecked())
				{
					info.addSelected(cf.getFileData());
					cf.setChecked(true);
				}
				break;
			// Included and excluded are swapped symmetrically in cases 1 and 3, so a row never
			// ends with both flags set by this method.
			case 2:
				// Inherit
				break;
			case 3:
				// Exclude
				if(cf.isChecked())
				{
					info.removeSelected(cf.getFileData());
					info.addExcluded(cf.getFileData());
					cf.setChecked(false);
					cf.setExcluded(true);
				}
				else if(!cf.isExcluded())
				{
					info.addExcluded(cf.getFileData());
					cf.setExcluded(true);
				}
				
		}
		fireTableCellUpdated(row, 0);
		tree.repaint();
	}
}
