package com.jalvelio.agentconsole.logviewing;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.filters.StandardFileFilter;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Renders the contents of Desktop Agent log files in a GUI.
 * <p>
 * Uses {@link LogViewerCreator} to obtain either a {@link SummaryViewer} or a
 * a {@link LogViewer} or a {@link BigLogViewer} which displays
 * the actual log contents in the panel.
 * </p>
 * @see LogViewer
 * @see LogViewerCreator
 * @see SummaryViewer
 * @see BigLogViewer
 */
public class LogPanel extends JPanel implements ListSelectionListener {

	private static final Logger log = Logger.getLogger(LogPanel.class);
	private BackupSetId activeBackupSet = null;
	private JPanel pane = null;
	private Thread summaryThread = null;
	private static final Color DARK_GREEN = new Color(0x00, 0x80, 0x00);
	private JList loglist;
	/** Used to parse file names. */
	private SimpleDateFormat longformat;
	/** Used to format file names. */
	private SimpleDateFormat shortformat;
	private MessageBundle messages = AppLocale.getCurrent().getMainRes();
	private boolean summaryOnly;

	public LogPanel() {
		super(new MigLayout());
		initLogPanel();
	}

	/**
	 * Obtain all log file names from the log directory as strings
	 */
	public Vector<String> getLogDates() {
		Vector<String> names = new Vector<String>();
		File dir = getBackupSetLogDir();
		// getBackupSetLogDir already creates the directory, so this is only a fallback.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File[] files = dir.listFiles(StandardFileFilter.getExtensionFileInstance(null,
				new String[] {".log", ".rlog"}));

		// listFiles returns null if the directory cannot be read. Both that and an empty directory
		// yield one placeholder entry, which refreshContent then finds is not a file and clears
		// the pane.
		if (files != null && 0 < files.length) {
			for (File f : files) {
				names.add(f.getName());
			}
		} else {
			names.add(messages.getString("L_P_no_log_entries"));
		}
		return names;

	}

	/**
	 * @return the log lines are shown only if they are error or warning lines
	 */
	public boolean isSummaryOnly() {
		return summaryOnly;
	}

	/**
	 * Determines if log lines shall only be shown if they are error or warning
	 * lines
	 */
	public void setSummaryOnly(boolean summaryOnly) {
		this.summaryOnly = summaryOnly;
		refreshContent();
	}

	/**
	 * Updates the log list box, including the contents,
	 * and selects the first entry.
	 */
	public void updateLog() {
		updateLogList();
		// Selecting the index that is already selected fires no event, so index 0 needs an
		// explicit refresh.
		if (loglist.getSelectedIndex() == 0) {
			refreshContent();
		} else {
			loglist.setSelectedIndex(0);
		}
	}

	/**
	 * Updates the JList containing the log file list.
	 * Retains the user's currently selected item if it is still present.
	 */
	public void updateLogList() {
		Object prevItem = null;
		int prevIndex = loglist.getSelectedIndex();
		if (prevIndex != -1) {
			prevItem = loglist.getModel().getElementAt(prevIndex);
		}

		// The listener is detached while the model is replaced and the selection restored, so
		// these steps do not each trigger refreshContent; one explicit refresh follows.
		loglist.removeListSelectionListener(this);
		Vector<String> dates;
		try {
			dates = getLogDates();
		} catch (Exception e) {
			log.warn("Exception", e);
			return;
		}
		LogFileListModel model = new LogFileListModel(dates);
		this.loglist.setModel(model);
		this.loglist.setCellRenderer(new LogFileListCellRenderer());
		// try and restore the user's earlier selection
		int idx = model.indexOf(prevItem);
		if (idx != -1) {
			this.loglist.setSelectedIndex(idx);
		} else if (model.getSize() > 0) {
			this.loglist.setSelectedIndex(0);
		} else {
			this.loglist.setSelectedIndex(-1);
		}
		this.loglist.addListSelectionListener(this);
		repaint();
		refreshContent();
	}

	@Override
	public void valueChanged(ListSelectionEvent le) {
		// only do this when the selection is final and not still in progress
		if (!le.getValueIsAdjusting()) {
			refreshContent();
		}
	}

	/**
	 * Initializes the log viewer panel.
	 * <p>
	 * The default layout looks like this:
	 * <table border='1'>
	 * <tr>
	 * <td>[0, 0] List of all backup set log files</td>
	 * <td>[0, 1] Panel that displays the log or summary information</td>
	 * </tr>
	 * </table>
	 * </p>
	 */
	private void initLogPanel() {
		this.loglist = new JList();
		// Cell sizes come from this sample text instead of from measuring every entry.
		loglist.setPrototypeCellValue("dd MMM yyyy, HH:mm:ss");
		loglist.addListSelectionListener(this);
		add(new JScrollPane(loglist), "spany, h 100:1000:1200, w 180!");
		this.pane = new JPanel(new MigLayout("align center"));
		add(pane, "span, h 100:1800:1800, w 100:1800:1800");

		// initialize the formats
		longformat = new SimpleDateFormat("yyyyMMddHHmmss");
		shortformat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
	}

	/**
	 * Refreshes the displayed log from the selected log file.
	 */
	private void refreshContent() {
		// Only one summary viewer is tracked; the previous one is interrupted and dropped before a
		// new viewer takes over the pane.
		if (summaryThread != null && summaryThread.isAlive()) {
			summaryThread.interrupt();
			summaryThread = null;
		}

		String fname = (String) loglist.getSelectedValue();
		if (fname == null) {
			getPane().removeAll();
			getPane().validate();
			return;
		}

		// from the file's name determine the actual file
		File file = new File(getBackupSetLogDir(), fname);
		if (!file.exists()) {
			getPane().removeAll();
			getPane().validate();
			return;
		}

		// Gets null for the full-log viewers, which build their view on this thread before
		// returning.
		summaryThread = LogViewerCreator.createViewer(file, this, summaryOnly);

	}

	/**
	 * Returns the panel where log entries are currently _shown_. Part of the above layout.
	 * 
	 * @see #initLogPanel()
	 */
	public JPanel getPane() {
		return pane;
	}

	private File getBackupSetLogDir() {
		File result = Files.getFile(Files.LOG_DIR);
		// The default backup set uses the log directory itself; any other uses a subdirectory
		// named after its GUID.
		if (activeBackupSet != null && !activeBackupSet.isDefaultBackupSet()) {
			result = new File(result, activeBackupSet.getGUID().toString());
		}
		result.mkdirs();
		return result;
	}

	public void setActiveBackupSet(BackupSetId backupSet) {
		if (backupSet == null) {
			throw new IllegalArgumentException("backupSet argument is required");
		}
		// The lock is on the class, so backup-set changes on all LogPanel instances are
		// serialized. Passing the current set again does nothing.
		synchronized (LogPanel.class) {
			if (this.activeBackupSet != null
					&& this.activeBackupSet.equals(backupSet)) {
				return;
			}
			this.activeBackupSet = backupSet;
			updateLogList();
		}
	}

	private static class LogFileListModel
	extends AbstractListModel {

		private Vector<String> names;
		/**
		 * Compares the part before the first dot, descending as text; for fixed-width timestamp
		 * stems the newest comes first. A name starting with '.' is compared whole.
		 */
		private final Comparator<String> SORT_BY_DATE_REVERSE_COMPARATOR = new Comparator<String>() {
			public int compare(String o1, String o2) {
				String name1 = o1;
				String name2 = o2;
				int pos1 = name1.indexOf('.');
				int pos2 = name2.indexOf('.');
				String dateStr1 = pos1 > 0 ? name1.substring(0, pos1) : name1;
				String dateStr2 = pos2 > 0 ? name2.substring(0, pos2) : name2;
				return dateStr2.compareTo(dateStr1);
			}
		};

		LogFileListModel(Vector<String> names) {
			this.names = names;
			Collections.sort(this.names, SORT_BY_DATE_REVERSE_COMPARATOR);
		}

		@Override
		public Object getElementAt(int index) {
			return names.elementAt(index);
		}

		@Override
		public int getSize() {
			return names.size();
		}

		public int indexOf(Object item) {
			return names.indexOf(item);
		}
	}

	private class LogFileListCellRenderer
	extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected,
				boolean cellHasFocus) {

			String s = value.toString();
			if (s.toLowerCase().endsWith(".log")) {
				String dateStr = s.substring(0, s.indexOf("."));
				try {
					Date date = longformat.parse(dateStr);
					setText(shortformat.format(date));
					setForeground(Color.blue);
				} catch (ParseException e) {
					// A stem that does not parse is shown raw in red, as are names with neither
					// extension, such as the placeholder entry.
					setText(dateStr);
					setForeground(Color.red);
				}
			} else if (s.toLowerCase().endsWith(".rlog")) {
				String dateStr = s.substring(0, s.indexOf("."));
				try {
					Date date = longformat.parse(dateStr);
					setText(shortformat.format(date));
					setForeground(DARK_GREEN);
				} catch (ParseException e) {
					setText(dateStr);
					setForeground(Color.red);
				}
			} else {
				setText(s);
				setForeground(Color.red);
			}

			setIcon(null);
			setFont(list.getFont());
			// Selection colours override the colour chosen above for the file type.
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
			}
			return this;
		}
	}
}
