/*
 * Reads the whole log file as UTF-8 and shows one list row per line, with line endings stripped by
 * readLine, in a scroll pane that replaces the parent's pane contents.
 */
package com.jalvelio.agentconsole.logviewing;

import com.jalvelio.util.gui.LogListModel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.swing.JList;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

class LogViewer {

	private static final Logger log = Logger.getLogger(LogViewer.class);

	private LogListModel logcontent;
	private JList logList;
	private File file;
	private LogPanel parent;

	public LogViewer(File file, LogPanel parent) {
		this.file = file;
		this.parent = parent;
		logcontent = new LogListModel();
		logList = new JList(logcontent);
		logList.setCellRenderer(new LogCellRenderer());
		getLog();
	}

	public void getLog() {
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(
						new BufferedInputStream(new FileInputStream(this.file)),
						"UTF-8"
						)
				);
		) {
			String str = null;
			for (str = in.readLine(); str != null; str = in.readLine()) {
				// Rows are added with addFast and published together by updateAll.
				logcontent.addFast(str);
			}
			logcontent.updateAll();
		} catch (Exception e) {
			log.warn("Exception", e);
		} finally {
			// Runs even when reading fails, so the pane still changes to this file's list, which
			// may then be partial or empty.
			parent.getPane().removeAll();
			parent.getPane().add(new JScrollPane(logList),
					"span, h 100:1800:1800, w 100:1800:1800");
			parent.validate();
		}
	}
}
