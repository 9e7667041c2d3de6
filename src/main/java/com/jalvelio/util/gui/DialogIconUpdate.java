package com.jalvelio.util.gui;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

/** Makes a file chooser show the system's own icons of files and folders (as Windows Vista and later draw them). */
public final class DialogIconUpdate {

	private DialogIconUpdate() {
	}

	public static void update(JFileChooser chooser) {
		final FileSystemView system = FileSystemView.getFileSystemView();
		chooser.setFileView(new FileView() {
			@Override
			public Icon getIcon(File file) {
				return system.getSystemIcon(file);
			}
		});
	}
}
