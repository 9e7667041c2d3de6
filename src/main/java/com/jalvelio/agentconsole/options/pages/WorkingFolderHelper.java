package com.jalvelio.agentconsole.options.pages;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentframework.gui.tasks.FileCopyTask;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.util.ResourceUtils;
import com.jalvelio.util.gui.FileCopyParameters;
import com.jalvelio.util.gui.guimanager.ValidationException;
import com.jalvelio.util.text.StringUtils;

import java.awt.Component;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * Chooses the working folders (temporary, cache, database and logs) and, when one is given another place, checks
 * the new folder (creating it after asking) and moves the folder's files there, as the ICLI "locations move" does.
 */
public class WorkingFolderHelper
{
	private final Component parent;

	public WorkingFolderHelper(Component parent)
	{
		this.parent = parent;
	}

	/** Lets the user pick a folder, starting at the field's folder, and puts its path in the field. */
	public void chooseFolder(JTextField folderField)
	{
		JFileChooser chooser = new JFileChooser(folderField.getText());
		chooser.setDialogTitle($S("D_U_P_Working_Browse"));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setFileHidingEnabled(false);
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
			folderField.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	public String validateAndMoveTempFolder(String path) throws ValidationException
	{
		return validateAndMove(path, AppFile.BACKUP_DIR, "D_U_P_Working_Temp", null, false);
	}

	public String validateAndMoveCacheFolder(String path) throws ValidationException
	{
		return validateAndMove(path, AppFile.CACHE_DIR, "D_U_P_Working_Cache",
				new String[] { "cache.properties", ".cache", ".enc", ".fpf" }, false);
	}

	public String validateAndMoveDatabaseFolder(String path) throws ValidationException
	{
		return validateAndMove(path, AppFile.DB_DIR, "D_U_P_Working_Db", new String[] { "backuplist.db" }, true);
	}

	public String validateAndMoveLogsFolder(String path) throws ValidationException
	{
		return validateAndMove(path, AppFile.LOG_DIR, "D_U_P_Working_Log", new String[] { ".log", ".rlog" }, false);
	}

	/**
	 * @param path the folder's new path; blank for its default place in the install directory
	 * @return the path to keep in the settings
	 */
	private String validateAndMove(String path, AppFile folder, String resourceKey, String[] nameEndings, boolean database)
			throws ValidationException
	{
		String result = path != null ? path.trim() : "";
		File from = Files.getFile(folder);
		File to = StringUtils.hasText(result) ? new File(result).getAbsoluteFile() : Files.getFile(folder, null);
		if (to.equals(from.getAbsoluteFile()))
			return result;
		new FolderVerifier(parent).verify(to, $S(resourceKey));
		FileCopyParameters params = new FileCopyParameters(from, to, false, nameEndings, null);
		FileCopyTask task = database ? new MoveDatabaseTask(params) : new FileCopyTask(params);
		if (!ResourceUtils.moveResource(task))
			throw new ValidationException(MessageFormat.format($S("D_U_P_Move_failed_TEMPLATE"), from, to));
		return result;
	}
}
