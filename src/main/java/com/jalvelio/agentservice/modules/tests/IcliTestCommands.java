/*
 * Hidden interactive commands under the "test" path. They start a data task from lists of managed
 * and unmanaged paths, write one line to the service log at a chosen level, and start a logging
 * task that replays a file. They also reset backup sets and the file selection, and check a
 * wildcard pattern against text. The two task commands pass a new task to the TaskProcessor and
 * print the task id it returns. The reset command repeats the steps of
 * RpcTestService.clearBackupSets and then prints "done".
 */
package com.jalvelio.agentservice.modules.tests;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliHidden;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliPath;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentservice.collector.BackupSetManager;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.tasks.TaskProcessor;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.util.os.OperatingSystem;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@IcliHidden
@IcliPath("test")
@IcliDocBrief("Exposes utilities within the test module")
public class IcliTestCommands {
	@IcliDocBrief("Starts a data task")
	@IcliUsage("[managed [path1] [path2] ...] [unmanaged [path1] [path2] ...]")
	@IcliUsageExample("managed \"/data1\" \"/data2\" unmanaged \"/data3\"")
	public void execDataTask(IcliInput i, IcliOutput o, TaskProcessor processor) throws Exception {
		// The first argument only sets the starting mode and is never stored as a path, because
		// the loop starts at index 1. After that, only "unmanaged" switches mode, and it switches
		// to unmanaged. For example, "managed /a /b unmanaged /c" gives managed [/a, /b] and
		// unmanaged [/c]. If the first word is anything other than "managed", every later path
		// goes to the unmanaged list.
		List<String> args = i.getArgs();
		ArrayList<String> managed = new ArrayList<>();
		ArrayList<String> unmanaged = new ArrayList<>();
		boolean isManaged = false;
		// At least the mode word and one more argument are required.
		if (args.size() < 2) {
			o.writeErrorLine("See usage");
		} else {
			if (args.get(0).equalsIgnoreCase("managed"))
				isManaged = true;
			for (String s : args.subList(1, args.size())) {
				if (s.equalsIgnoreCase("unmanaged")) {
					isManaged = false;
				} else if (isManaged) {
					managed.add(s);
				} else {
					unmanaged.add(s);
				}
			}
			String taskId = processor.executeTask(new DataTask(managed, unmanaged));
			o.writeLine(taskId);

		}
	}

	@IcliDocBrief("Logs a line to the service log:\n\t\t\tLog line arguments should start with either 'Info:', 'Warn:', 'Error:', 'Debug:', or 'Trace:'")
	@IcliUsage("<log level> <message>")
	@IcliUsageExample("Info: this is a test!")
	public void execLogline(IcliInput i, IcliOutput o) throws Exception {
		if (i.getArgs().size() == 0) {
			o.writeErrorLine("See usage");
		} else {
			Logger log = Logger.getLogger(IcliTestCommands.class);
			String logLevel = i.getArgs().get(0);
			// The message is the raw line after its first colon, so any leading space is kept. For
			// example, "Info: this is a test!" logs " this is a test!".
			String logMessage = i.getLine().substring(i.getLine().indexOf(":") + 1);
			// The level word must match exactly, including case and the trailing colon. "info:"
			// falls to the error branch.
			switch (logLevel) {
				case "Info:":
					log.info(logMessage);
					break;
				case "Warn:":
					log.warn(logMessage);
					break;
				case "Error:":
					log.error(logMessage);
					break;
				case "Debug:":
					log.debug(logMessage);
					break;
				case "Trace:":
					log.trace(logMessage);
					break;
				default:
					o.writeErrorLine("Incorrect log level, see usage");
					break;
			}
			// An empty line is written after every outcome, including an unknown level.
			o.writeLine();
		}
	}

	@IcliDocBrief("Starts a logging task when passed a log source file of the format: \n\t\t\tLines start with either 'Info:', 'Warn:' or 'Error:'")
	@IcliUsage("<path to log source> [time between log events in seconds]")
	@IcliUsageExample("/home/jalvelio/logsource.txt")
	public void execLoggingTask(IcliInput i, IcliOutput o, TaskProcessor processor) throws Exception {
		List<String> args = i.getArgs();
		if (args.size() == 0) {
			o.writeErrorLine("See usage");
		} else {
			String pathToFile = args.get(0);
			if (!Files.exists(Paths.get(pathToFile))) {
				o.writeErrorLine("Source log file does not exist");
			} else {
				// The interval defaults to 1 second. A second argument that is not an integer
				// makes parseInt throw, and the exception leaves this command.
				int intervalInSeconds = 1;
				if (args.size() > 1) {
					intervalInSeconds = Integer.parseInt(args.get(1));
				}
				String taskId = processor.executeTask(new LoggingTask(pathToFile, intervalInSeconds));
				o.writeLine(taskId);
			}

		}
	}

	@IcliDocBrief("Resets the Client's backupSets")
	public void execResetSets(IcliInput i, IcliOutput o) throws Exception {
		BackupSetManager manager = BackupSetManagerFactory.getInstance();
		// The active backup set is cleared first. Then every set except the default one is
		// deleted.
		manager.setActiveBackupSet((BackupSetId) null);
		BackupSetList backupSetList = manager.listBackupSets();

		for (BackupSetId id : backupSetList.list()) {
			if (!id.isDefaultBackupSet()) {
				manager.deleteBackupSet(id);
			}
		}
		// The filesystem root node is C:\ on Windows and / elsewhere, and that node is deselected.
		String root = OperatingSystem.isWindows() ? "C:\\" : "/";
		SelectionTreeI treeService = Manager.getInstance().getCoreFactory().getBackupTreeService();
		BackupTreeNode node = treeService.getFileNode(Paths.get(root).toFile());
		treeService.deselect(node);
		o.writeLine("done");
	}

	@IcliDocBrief("check a wildcard pattern against input")
	@IcliUsage("<pattern> <text> [case-sensitive]")
	public void execWildcardPattern(IcliInput i, IcliOutput o) throws Exception {
		// Any failure is printed to stderr, and its message is written as the command's error
		// line.
		try {
			List<String> args = i.getArgs();
			if (args.size() < 2) {
				o.writeErrorLine("See usage");
			} else {
				String pattern = args.get(0);
				System.out.println(pattern);
				String text = args.get(1);
				System.out.println(text);
				// Matching is case-sensitive unless there are exactly three arguments and the
				// third does not parse as true. Boolean.parseBoolean accepts only "true" in any
				// case, so "yes" gives false. With four arguments the third is ignored and
				// matching stays case-sensitive.
				boolean caseSensitive = args.size() != 3 || Boolean.parseBoolean(args.get(2));
				WildcardPattern wildcardPattern = new WildcardPattern(pattern, caseSensitive);
				o.writeLine(wildcardPattern.isMatch(text));
			}
		} catch (Exception e) {
			e.printStackTrace();
			o.writeErrorLine(e.getMessage());
		}
	}
}
