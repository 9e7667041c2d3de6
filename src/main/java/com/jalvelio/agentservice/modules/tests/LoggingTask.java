/*
 * A task that replays a text file into the task's progress log one line at a time, with a fixed
 * pause after each line. Lines starting with "Info:", "Warn:" or "Error:" are logged at that level
 * with the prefix stripped. Any other line is logged at info level inside a notice. The
 * constructor checks its arguments at once, so a bad path fails before the task reaches the
 * processor. Equality is per instance, so two tasks for the same file are never equal.
 */
package com.jalvelio.agentservice.modules.tests;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.logging.BasicTaskLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

@TaskId(42)
@TaskPriority(999)
public class LoggingTask extends AbstractServiceTask {
	private static final Logger log = Logger.getLogger(LoggingTask.class);
	/**
	 * This is a private token unique to each instance, and equals and hashCode rely on it alone.
	 */
	private final Object id = new Object();
	private final Path logSource;
	private final Integer timeBetweenLogEvent;

	public LoggingTask(String pathToLogSource, Integer timeBetweenLogEvent) {
		super(999);
		if (pathToLogSource == null || timeBetweenLogEvent == null) {
			throw new IllegalArgumentException("both arguments may not be null");
		}
		logSource = Paths.get(pathToLogSource);
		// The file's existence is checked here and not again when the task runs.
		if (!Files.exists(logSource)) {
			throw new IllegalArgumentException("log source does not exist");
		}
		this.timeBetweenLogEvent = timeBetweenLogEvent;
	}

	@Override
	public void doTask() {
		BasicTaskLogger logger = new BasicTaskLogger(progressLog, null);
		// The multiplication happens in int and the result is then widened to long. For example, 3
		// seconds gives 3000 ms.
		long timeoutInMillis = timeBetweenLogEvent * 1000;
		try (BufferedReader reader = new BufferedReader(new FileReader(logSource.toFile()))){
			String logMessage;
			while((logMessage = reader.readLine()) != null) {
				if (logMessage.startsWith("Info:")) {
					logger.prlog(logMessage.substring(5)); //start at 5 to strip away the "Info:" prefix
				} else if (logMessage.startsWith("Warn:")) {
						logger.prlogWarn(logMessage.substring(5));
				} else if (logMessage.startsWith("Error:")) {
					// The slice starts at 6 because "Error:" is one character longer than "Info:"
					// and "Warn:".
					logger.prlogErr(logMessage.substring(6));
				} else {
					// "Debug:" and "Trace:" lines also land here, since only three prefixes are
					// recognised.
					logger.prlog(String.format("Log message was incorrect format \"%s\"", logMessage));
				}
				try {
					// The pause follows every line, including the last one, so the task ends one
					// interval after the final line.
					Thread.sleep(timeoutInMillis);
				} catch (InterruptedException e) {
					Thread.interrupted();
					logger.prlogErr(Shortcuts.$L("Interrupted_by_user"));
					// An interrupt stops the replay early after it logs the interruption message.
					// The remaining lines are skipped.
					break;
				}
			}
		} catch (Exception e) {
			// A read failure or other runtime error ends the task. A short message goes to the
			// progress log and the full stack trace to the service log.
			logger.prlogErr("See service logs: " + e.getMessage());
			log.error("Error executing LoggingTask", e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof LoggingTask)) return false;

		LoggingTask logTask = (LoggingTask) o;

		return id.equals(logTask.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
