package com.jalvelio.agentconsole.logviewing;

import java.io.File;

/**
 * Constructs the appropriate objects to render the contents of a given
 * log file in the GUI.
 */
class LogViewerCreator 
{	
	/**
	 * Creates either a {@link SummaryViewer} or a {@link LogViewer} or a {@link BigLogViewer}
	 * depending on the log file passed to the method, and the value of the {@code summaryOnly}
	 * parameter.
	 * <p>
	 * The summary viewer runs in its own thread and renders only the error and warning messages.
	 * The other two classes display the whole log: {@link LogViewer} reads a small log file
	 * completely into memory, {@link BigLogViewer} pages through a larger one.
	 * </p>
	 * <p>
	 * The decision between {@link LogViewer} or {@link BigLogViewer} is made based
	 * on the size of the log file relative to the value of
	 * {@link LogViewingConstants#THRESHOLD}.
	 * </p>
	 * @param file The log file whose content must be rendered.
	 * @param parent The {@link LogPanel} which acts as the parent container for the content display GUI.
	 * @param summaryOnly whether only warning and error level log lines are to be shown.
	 * @return {@link Thread} for the SummaryViewer is returned. Otherwise null is returned.
	 */ 
	public static Thread createViewer(File file, LogPanel parent, boolean summaryOnly)
	{
		// The summary viewer starts at once on its own thread; the caller keeps the returned
		// Thread so a later refresh can interrupt it.
		if(summaryOnly) {
			SummaryViewer sv = new SummaryViewer(file, parent);
			Thread summaryThread = new Thread(sv, "SummaryThread");
			summaryThread.start();
			return summaryThread; 
		} else {
			// A file of exactly THRESHOLD bytes (1048576) already goes to BigLogViewer.
			if(file.length() < LogViewingConstants.THRESHOLD) {
				new LogViewer(file,parent);
			}
			else {
				new BigLogViewer(file,parent);
			}
		}
		return null;
	}
}
