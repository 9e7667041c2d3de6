/*
 * Lets the user type a path or pick one with a chooser. Browse opens a JFileChooser at the typed
 * path, or at currentDirectory while the field is blank, and an approved choice replaces the field
 * text. The settings fields only shape the next chooser, and getFolderPath reads back the trimmed
 * text.
 */
package com.jalvelio.util.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/** A label, a path field and a Browse button choosing a folder (or a file) for the field. */
public class FolderBrowsePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	protected final JButton browseButton = new JButton(GuiUtils.textOf("Browse"));

	private final JTextField pathField = new JTextField(30);
	private boolean browseFiles;
	private String browseDialogTitle;
	private File currentDirectory;

	public FolderBrowsePanel(String label) {
		// No insets; three columns, of which only the middle one, the path field, grows with the
		// panel.
		super(new MigLayout("ins 0, fillx", "[][grow, fill][]"));
		setOpaque(false);
		add(new JLabel(label));
		add(pathField);
		add(browseButton);
		browseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				browse();
			}
		});
	}

	private void browse() {
		// When neither is set, the null start folder leaves the chooser at its default folder.
		File shown = pathField.getText().trim().isEmpty() ? currentDirectory : new File(pathField.getText().trim());
		JFileChooser chooser = new JFileChooser(shown);
		chooser.setFileSelectionMode(browseFiles ? JFileChooser.FILES_ONLY : JFileChooser.DIRECTORIES_ONLY);
		if (browseDialogTitle != null) {
			chooser.setDialogTitle(browseDialogTitle);
		}
		// Cancelling or closing the chooser leaves the field unchanged.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			pathField.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	public String getFolderPath() {
		return pathField.getText().trim();
	}

	public void setFolderPath(String path) {
		pathField.setText(path);
	}

	/** Whether Browse chooses a file instead of a folder. */
	public void setBrowseFiles(boolean browseFiles) {
		this.browseFiles = browseFiles;
	}

	public void setBrowseDialogTitle(String title) {
		this.browseDialogTitle = title;
	}

	/** The folder Browse starts in while the field is empty. */
	public void setCurrentDirectory(File directory) {
		this.currentDirectory = directory;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// JPanel does not pass enabling on to its children, so the field and the button are set
		// here too.
		super.setEnabled(enabled);
		pathField.setEnabled(enabled);
		browseButton.setEnabled(enabled);
	}
}
