package com.jalvelio.agentconsole.logviewing;

import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.LogLineType;
import com.jalvelio.agentframework.rez.Files;

import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Builds a "_summary" file in the log directory holding the log's error and warning lines, then
 * its last lines, and shows it in the parent panel.
 */
class SummaryViewer implements Runnable {

	private static final Logger log = Logger.getLogger(SummaryViewer.class);

	private MessageBundle messages;
	private final String dividerTxt;
	private final String errorsWarningsTxt;
	private final String lastLinesTxt;

	private File file;
	private File summaryFile;
	private long size;
	private long position = 0;
	private LogPanel parent;

	public SummaryViewer(File file, LogPanel parent) {
		this.file = file;
		// The length is taken once, here, so the progress percentage is measured against the log's
		// size at construction.
		this.size = file.length();
		this.parent = parent;
		summaryFile = new File(Files.getFile(Files.LOG_DIR), file.getName()
				+ "_summary");
		messages = AppLocale.getCurrent().getMainRes();
		dividerTxt = messages.getString("L_P_Divider") + "\n";
		errorsWarningsTxt = messages
				.getString("L_P_Backup_Summary_Errors_and_warnings") + "\n";
		lastLinesTxt = messages
				.getString("L_P_Backup_Summary_Last_few_lines") + "\n";
	}

	public void run() {
		FileWriter fw = null;

		// An existing summary is reused as it is, so a summary is built only once per log name.
		if (summaryFile.exists()) {
			// Summary file already exists so use that
			LogViewerCreator.createViewer(summaryFile, parent, false);
		} else {
			// Need to create the summary file
			try {
				// Try to create the file
				if (!summaryFile.createNewFile()) {
					log.debug("Summary file not created: "
							+ summaryFile.getAbsolutePath());
					throw new Exception("Could not create file");
				} else {
					log.debug("Summary file created: "
							+ summaryFile.getAbsolutePath());
				}
				// Create a writer for the file
				fw = new FileWriter(summaryFile);
				// Create a progress bar for displaying progress
				final JProgressBar progress = new JProgressBar();
				progress.setMaximumSize(new Dimension(150, 20));
				progress.setStringPainted(true);
				progress.setValue(0);
				// Write the divider and header for the errors and warnings asummary section to the summary file
				fw.write(dividerTxt);
				fw.write(errorsWarningsTxt);
				fw.write(dividerTxt);
				// Create a channel that lets us rescan the log file while doing more work
				StringBuilder sb = null;
				try (FileInputStream in = new FileInputStream(file)) {
					FileChannel channel = in.getChannel();
					// Create a buffer to read into
					ByteBuffer buff = ByteBuffer.allocate(1024);
					// Prepare the parent for the new summary
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							parent.getPane().removeAll();
						}
					});
					// Read bytes from the channel till the end of file
					sb = new StringBuilder();
					int iterations = 0;
					// Each read fills the buffer from the channel position. After one line is
					// handled, the channel is moved back to just past its newline, so the rest of
					// the buffer is read again next time. Example: 1024 bytes are read and the
					// newline is at index 99, so pos is 100, position grows by 100 and the next
					// read starts there.
					while (channel.read(buff) != -1) {
						int len = buff.position();
						int pos = 0;
						buff.rewind();
						byte[] data = buff.array();
						// Scan the data for the next newline character
						boolean lineFound = false;
						while (pos < len) {
							byte b = data[pos++];
							if (b == '\n') {
								// End of line, so process the line
								String str;
								if (sb.length() != 0) {
									// If data from previous reads exists for this line - append it
									str = sb.append(new String(data, 0, pos)).toString();
									sb = new StringBuilder();
								} else {
									// No data from previous loops for this line
									str = new String(data, 0, pos);
								}
								// Determine the type of the line, and if an error or warning, add it to the summary
								LogLineType lineType = LogLineType.lineTypeOf(str);
								if (lineType == LogLineType.ERROR
										|| lineType == LogLineType.WARNING) {
									fw.write(str);
								}
								// Keep track of where we are in the file, for reading more bytes later on
								position += pos;
								lineFound = true;
								// Only one line is handled per read; the channel is repositioned after it
								break;
							}
						}
						// With no newline in the chunk, the whole chunk is carried in sb and the
						// position moves past it, so a line longer than 1024 bytes is joined
						// across reads.
						if (!lineFound && pos == len) {
							// All bytes processed for this round - append the remaining data to the StringBuffer
							sb.append(new String(data, 0, pos));
							// Yes, we have to update this too even though it is not in the loop where we would expect it
							position += pos;
						}
						channel.position(position);

						// Handle the progress bars
						if (iterations % 10000 == 0 && iterations != 0) {
							// Convert our file position to an int - progress bars work with ints. If we never get larger
							// files than we can handle in 100, this should work fine.
							final int n = (int) ((float) (position) / size * 100);
							if (progress.getValue() != n) {
								progress.setValue(n);
								SwingUtilities.invokeAndWait(new Runnable() {
									public void run() {
										// The pane was emptied before scanning, so zero components
										// means the progress bar is not added yet.
										if (parent.getPane().getComponentCount() == 0) {
											// Add the progress bar if not already added
											parent.getPane().add(progress, "center");
											parent.getPane().validate();
											parent.repaint();
										} else {
											// Progress bar already added so just repaint
											parent.repaint();
										}
									}
								});
							}
						}
						iterations++;
					}
					// Write the divider and header for the last lines section to the summary file
					fw.write(dividerTxt);
					fw.write(lastLinesTxt);
					fw.write(dividerTxt);

					// ///////////////And now for the last few lines in the log//////////////////
					// Figure out where to start looking, to get the last 16 KB of
					// the log
					if (size > 16384) {
						position = size - 16384;
					} else {
						position = 0;
					}
					// Allocate all the space this time instead of looping
					buff = ByteBuffer.allocate(16384);
					// Set the position and read the bytes
					channel.position(position);
					channel.read(buff);
					// Set up to iterate through the data
					int len = buff.position();
					int pos = 0;
					int oldPos = 0;
					buff.rewind();
					byte[] data = buff.array();
					// We create an ArrayList to store the lines, since we only want
					// the last 17 lines, and will not know how many lines we have
					// before we are done iterating through the data.
					ArrayList<String> lines = new ArrayList<String>();
					// Iterate through the data
					while (pos < len) {
						byte b = data[pos++];
						if (b == '\n') {
							// We have a full line - convert it to a string and
							// add it to the ArrayList
							String str = new String(data, oldPos, pos - oldPos);
							oldPos = pos;
							lines.add(str);
						}
					}
					// Figure out where to start writing
					int SUMMARY_LEN = 17;
					int from = lines.size() < SUMMARY_LEN ? 0 : lines.size()- SUMMARY_LEN;
					// Write the last SUMMARY_LEN lines to the summary file
					for (int i = from; i < lines.size(); i++) {
						fw.write(lines.get(i));
					}
					// Yay - wrote that summary file
					fw.close();
				} 
				SwingUtilities.invokeAndWait(new Runnable() {

						public void run() {
							LogViewerCreator.createViewer(summaryFile,parent,false);
							parent.setCursor(Cursor.getDefaultCursor());
						}
				
				});
			} catch (Exception e) {
				// A partial summary is deleted so the next run rebuilds it rather than reusing an
				// incomplete file.
				log.warn("Exception", e);
				log.debug("summary file deleted: " + summaryFile.delete());
			} finally {
				if (fw != null) {
					try {
						fw.close();
						// The cursor is reset whenever a writer was opened, including after a
						// failure.
						parent.setCursor(Cursor.getDefaultCursor());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
