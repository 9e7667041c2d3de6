/*
 * Serves one accepted socket connection for the service, which can speak one of three protocols: a
 * single HTTP GET, a line-based text console, or a binary monitor protocol that the console
 * switches into. run wraps the input in a UTF-8 reader and waits briefly for a first line
 * containing HTTP/1.1 to pick handleHttp or handleTelnetMode. Typing MONITOR in the console hands
 * the rest of the stream to handleMonitorMode, which reads one command byte at a time and routes
 * it through doCommand. Replies share one buffered socket output: dout carries binary values and
 * writer carries UTF-8 text over the same stream. Console commands share currentNode as a cursor
 * in a backup selection tree, and run closes the socket once the chosen mode returns.
 */
package com.jalvelio.agentservice;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.backupselectiontree.DirInfoI;
import com.jalvelio.agentframework.gui.backupselectiontree.DirInfoTreeNodeI;
import com.jalvelio.agentframework.gui.backupselectiontree.SelectionFileSetI;
import com.jalvelio.agentframework.localcomms.ServiceCommands;
import com.jalvelio.agentframework.profiling.ProfiledSelections;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.old.DirInfoLocal;
import com.jalvelio.agentframework.settings.Loader;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.CompoundTask;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskResultStatus;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.BackupTask;
import com.jalvelio.agentservice.collector.BackupSetManager;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.icli.Icli;
import com.jalvelio.agentservice.icli.IcliExtentions;
import com.jalvelio.agentservice.selections.FilterManager;
import com.jalvelio.agentservice.selections.FilterManagerLocal;
import com.jalvelio.agentservice.selections.SelectionFileSet;
import com.jalvelio.util.invoke.constructs.OutParam;
import com.jalvelio.util.text.HtmlWriter;
import com.jalvelio.util.text.StringUtils;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceComms implements Runnable, ServiceCommands {

	private static final Logger log = LoggerFactory.getLogger(ServiceComms.class);

	/**
	 * Static, so every connection that builds a fallback selection set shares this one filter
	 * manager.
	 */
	private static FilterManagerLocal filterManager = FilterManager.createLocal();
	/**
	 * Platform line separator that ends each text reply written by writeString in monitor mode.
	 */
	private static final char[] newLine = System.getProperty("line.separator").toCharArray();
	/**
	 * Kept only as Closeable because run's finally block only ever closes it.
	 */
	private Closeable socket;
	private ServiceImpl service;
	private DataInputStream din;
	private DataOutputStream dout;
	private Writer writer;
	private InputStream in;
	/**
	 * Console cursor in the selection tree; it stays null until the first console command loads a
	 * tree, and entering monitor mode resets it.
	 */
	private DirInfoTreeNodeI currentNode;
	private SelectionFileSetI selectionSet;
	/**
	 * Matches any single whitespace character, so stripNewlines also turns tabs into spaces once a
	 * line break is present.
	 */
	private Pattern newlinePattern = Pattern.compile("\\s");
	private final IcliExtentions icliExtentions;

	/**
	 * Upper bound on how long identifyHttpRequest waits for the client to send anything before
	 * assuming console mode.
	 */
	private static final long HTTP_IDENTIFICATION_TIMEOUT = 200; // in ms


	/**
	 * Both dout and writer sit on one buffered socket stream, so nothing reaches the client until
	 * a flush.
	 */
	public ServiceComms(ServiceImpl service, Socket socket, IcliExtentions icliExtentions) throws IOException {
		this.socket = socket;
		this.service = service;
		this.icliExtentions = icliExtentions;
		// Create the output and input streams
		dout = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		writer = new OutputStreamWriter(dout, "UTF-8");
		in = new BufferedInputStream(socket.getInputStream());
		din = new DataInputStream(in);
	}

	/**
	 * Maps one monitor command byte to its handler; commands 1, 4, 13, 14, 21, 22, 23, 33 and 65
	 * send no reply. An unknown code throws IllegalStateException, which is not an IOException, so
	 * it leaves run uncaught, but run's finally still closes the socket.
	 */
	private void doCommand(int command) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Monitor command received: " + command);
		}
		switch (command) {
			case 34:
				doGetVersion();
				break;
			case 33:
				doBackupBackupSetByNumber();
				break;
			case 1:
				doBackupNow();
				break;
			case 65: {
				doBackupBackupSetByGuid();
				break;
			}
			case 4:
				doCancelTask();
				break;
			case 13:
				doStopService();
				break;
			case 16:
				doGetTransactionState();
				break;
			case 7:
				doGetTaskId();
				break;
			case 3:
				doGetMessage();
				break;
			case 5:
				doGetProgressMax();
				break;
			case 6:
				doGetProgressVal();
				break;
			case 2:
				doGetCurrentMessage();
				break;
			case 11:
				doGetCurrentProgressMax();
				break;
			case 12:
				doGetCurrentProgressVal();
				break;
			case 17:
				doGetClientType();
				break;
			case 15:
				doStartRpcServer();
				break;
			case 14:
				doStopRpcServer();
				break;
			case 8:
				doGetLastBackupMessage();
				break;
			case 9:
				doGetProgressMessage();
				break;
			case 10:
				doGetProgressMessageCount();
				break;
			case 18:
				doGetBackupSets();
				break;
			case 19:
				doGetActiveBackupSet();
				break;
			case 20:
				doGetNextBackup();
				break;
			case 68:
				doBackupBackupSetByGuidWithFeedback();
				break;
			case 21:
				doPauseAutoUpdate();
				break;
			case 22:
				doContinueAutoUpdate();
				break;
			case 23:
				doCancelAutoUpdate();
				break;
			case 67:
				doSetUserSetting();
				break;
			case 66:
				doGetUserSetting();
				break;
			case 25:
				doGetRunnerMessage();
				break;
			default:
				throw new IllegalStateException("Invalid monitor command:" + command);
		}
	}

	private void doBackupNow() {
		// Always starts the default backup set; unlike the by-number and by-GUID commands this
		// passes true to backupNow.
		final BackupSetI backupSet = BackupSetManagerFactory.getInstance().getDefaultBackupSet();
		service.backupNow(backupSet, true);
	}

	private void doStopRpcServer() {
		service.stopRemoteRpcServer();
	}

	private void doStartRpcServer() throws IOException {
		// The reply is "OK" or the failure message reduced to one line; the "ERROR" fallback is
		// used only if the callable itself throws.
		writeString(new Callable<String>() {
			@Override
			public String call() {
				try {
					service.startRemoteRpcServer();
					return "OK";
				} catch (Exception e) {
					log.error("Could not start RPC Server", e);
					String s = e.getMessage();
					// Some exceptions carry no message, so the class name is used to keep the
					// reply line non-empty.
					if (s == null) s = e.getClass().getSimpleName();
					return stripNewlines(s);
				}
			}
		}, "ERROR");
	}

	private void doGetMessage() throws IOException {
		writeString(new Callable<String>() {
			@Override
			public String call() {
				// If there is no current task, the NullPointerException is caught by writeString
				// and an empty line is sent.
				return stripNewlines(service.getCurrentTask().getTaskMessage());
			}
		});
	}

	private void doGetCurrentMessage() throws IOException {
		writeString(new Callable<String>() {
			@Override
			public String call() {
				return stripNewlines(service.getCurrentTask().getSubTaskDescription());
			}
		});
	}

	private void doGetProgressMax() throws IOException {
		writeInt(new Callable<Integer>() {
			@Override
			public Integer call() {
				// Like the other progress queries, any failure here makes writeInt send 0.
				return service.getCurrentTask().getTaskProgressMax();
			}
		});
	}

	private void doGetProgressVal() throws IOException {
		writeInt(new Callable<Integer>() {
			@Override
			public Integer call() {
				return service.getCurrentTask().getTaskProgressValue();
			}
		});
	}

	private void doGetCurrentProgressMax() throws IOException {
		writeInt(new Callable<Integer>() {
			@Override
			public Integer call() {
				return service.getCurrentTask().getSubTaskProgressMax();
			}
		});
	}

	private void doGetCurrentProgressVal() throws IOException {
		writeInt(new Callable<Integer>() {
			@Override
			public Integer call() {
				return service.getCurrentTask().getSubTaskProgressValue();
			}
		});
	}

	private void doCancelTask() {
		service.cancelTask();
	}

	private void doGetTaskId() throws IOException {
		writeInt(new Callable<Integer>() {
			@Override
			public Integer call() {
				return getTaskId(service);
			}
		});
	}

	private void doGetTransactionState() throws IOException {
		writeInt(new Callable<Integer>() {
			@Override
			public Integer call() {
				return service.getCurrentTask().getTaskTransactionState();
			}
		});
	}

	private void doGetLastBackupMessage() throws IOException {
		writeString(new Callable<String>() {
			@Override
			public String call() {
				Task task = service.getCurrentTask();
				BackupTask backupTask = null;
				String message = "";
				// A running BackupTask reports its own subtask text; any other task falls back to
				// the message the service stored for the last backup.
				if (task instanceof BackupTask) {
					backupTask = (BackupTask) task;
				} else {
					// We're dealing with a compound task running and we want
					// to show the previous status (or nothing if there was no status)
					message = service.getLastBackupMsg();
				}
				if (backupTask != null) {
					message = backupTask.getSubTaskDescription();
				}
				return stripNewlines(message);
			}
		});
	}

	private void doGetProgressMessage() throws IOException {
		// The request carries a 4-byte big-endian message index, which must be read before
		// replying so the stream stays aligned.
		final int msgIdx = din.readInt();

		writeString(new Callable<String>() {
			@Override
			public String call() {
				Task task = service.getCurrentTask();
				BackupTask backupTask = null;
				String message = "";
				if (task instanceof BackupTask) {
					backupTask = (BackupTask) task;
					message = backupTask.getTaskProgressLogMsg(msgIdx);
				} else {
					// We're dealing with a compound task running so we want
					// to show the previous status (or nothing if there was no status)
					List<String> vector = service.getLastMessages();
					// An index at or past the end gives an empty line; a negative index throws
					// inside get, which writeString also turns into an empty line.
					if (msgIdx < vector.size()) {
						message = vector.get(msgIdx);
					}
				}
				return stripNewlines(message);
			}
		});
	}

	private void doGetProgressMessageCount() throws IOException {
		// Clients can read this count first and then request indices 0 to count-1 through
		// doGetProgressMessage; both take the same task-or-last-messages branch.
		writeInt(new Callable<Integer>() {
			@Override
			public Integer call() {
				Task task = service.getCurrentTask();
				if (task instanceof BackupTask) {
					BackupTask backupTask = (BackupTask) task;
					return backupTask.getTaskProgressLogMsgCount();
				} else {
					// We're dealing with a compound task running so we want
					// to show the previous status (or nothing if there was no status)
					return service.getLastMessages().size();
				}
			}
		});
	}

	private void doStopService() {
		// Ends the JVM at once with no reply; System.exit does not run run's finally block, so the
		// socket is not closed explicitly.
		System.exit(0);
	}

	private void doGetClientType() throws IOException {
		// Sent as one byte: 1 for the server edition, 0 otherwise.
		dout.writeBoolean(Manager.isServerEdition());
	}

	private void doGetBackupSets() throws IOException {
		// Unlike most text replies this one ends with a NUL instead of a line separator; on
		// failure only the NUL is sent.
		writeNullTerminatedString(new Callable<String>() {

			@Override
			public String call() {
				return BackupSetManagerFactory.getInstance().listBackupSets().stream();
			}
		});
	}

	private void doGetActiveBackupSet() throws IOException {
		//Returns an empty string if no backup is running...
		writeString(new Callable<String>() {
			@Override
			public String call() throws Exception {
				BackupSetManager bsManager = BackupSetManagerFactory.getInstance();
				BackupSetList list = bsManager.listBackupSets();
				// Returns the first set in list order that has a backup in progress, so with
				// several running only one is reported.
				for (BackupSetId bsID : list.list()) {
					final BackupSetI bs = bsManager.getBackupSet(bsID);
					if (bs.isBackupInProgress()) {
						return bs.getId().stream();
					}
				}
				return "";
			}
		});
	}

	private void doGetNextBackup() throws IOException {
		try {
			BackupSetManager bsManager = BackupSetManagerFactory.getInstance();
			BackupSetList list = bsManager.listBackupSets();

			Date nextBackupEventTime = null;
			String backupSetGuid = null;
			Date now = new Date();
			// The first set is always taken, even if it has no next instance; a later set replaces
			// it when the current best is still null or when its own next time is earlier.
			// Example: A has none, B 10:00, C 09:00 gives A, then B, then C.
			for (BackupSetId bsID : list.list()) {
				BackupSetI bs = bsManager.getBackupSet(bsID);
				Date nextBsBackupEvent = bs.getSchedule().getNextInstance(now);
				if (nextBackupEventTime == null ||
						(nextBsBackupEvent != null && nextBsBackupEvent.before(nextBackupEventTime))) {
					backupSetGuid = bs.getGUID().toString();
					nextBackupEventTime = nextBsBackupEvent;
				}
			}
			if (nextBackupEventTime != null && backupSetGuid != null) {
				// Reply layout is an 8-byte time in epoch milliseconds, then the GUID as
				// single-byte characters ending in NUL; with no scheduled backup only 8 zero bytes
				// are sent.
				dout.writeLong(nextBackupEventTime.getTime());
				dout.writeBytes(backupSetGuid + '\0');
			} else {
				dout.writeLong(0L);
			}
		} catch (Exception e) {
			log.error("Unable to get next backup time: ", e);
			dout.writeLong(0L);
		}
	}

	private void doPauseAutoUpdate() {
		service.pauseUpdate();
	}

	private void doContinueAutoUpdate() {
		service.continueUpdate();
	}

	private void doCancelAutoUpdate() {
		service.cancelUpdate();
	}

	private void doGetRunnerMessage() throws IOException {
		UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
		long timestamp = UserSetting.RUNNER_MESSAGE_TIMESTAMP.getLong(userSettings);
		int level = UserSetting.RUNNER_MESSAGE_LEVEL.getInt(userSettings);
		String message = UserSetting.RUNNER_MESSAGE_TEXT.getString(userSettings);
		// The length field below counts UTF-8 bytes, not characters, so "é" is sent with length 2.
		byte[] content = message.getBytes(Charsets.UTF_8);
		if (log.isDebugEnabled()) {
			log.debug("Runner message requested { stamp=" + timestamp + ", level=" + level + ", message='" + message + "' }");
		}
		// Reply layout is an 8-byte timestamp, a 4-byte level, a 4-byte length, then that many
		// bytes of text.
		dout.writeLong(timestamp);
		dout.writeInt(level);
		dout.writeInt(content.length);
		dout.write(content);
	}

	private void doGetVersion() throws IOException {
		// Reads one parameter byte; only 0 is accepted, and any other value makes checkArgument
		// throw so an empty line is sent.
		final int param = in.read();
		writeString(new Callable<String>() {
			@Override
			public String call() {
				Preconditions.checkArgument(param == 0, "only service version supported");
				return AppGlobals.SERVICE_VERSION;
			}
		});
	}

	private void doBackupBackupSetByNumber() throws IOException {
		// The set number is one raw byte, 0 to 255, or -1 at end of stream; no reply is sent, and
		// failures are only logged at debug level.
		int param = in.read();
		try {
			BackupSetId set = BackupSetManagerFactory.getInstance().getBackupSetID(param);
			if (null != set) {
				service.backupNow(set, false);
			}
		} catch (Exception ex) {
			log.debug("Failed to start backup: " + ex.getMessage(), ex);
		}
	}

	private void doBackupBackupSetByGuid() throws IOException {
		// The GUID arrives as NUL-terminated UTF-8 text; malformed text makes UUID.fromString
		// throw, which is logged and sends nothing.
		String param = readNullTerminatedString(in);
		try {
			BackupSetId set = BackupSetManagerFactory.getInstance().getBackupSetID(UUID.fromString(param));
			if (null != set) {
				service.backupNow(set, false);
			}
		} catch (Exception ex) {
			log.debug("Failed to start backup: " + ex.getMessage(), ex);
		}
	}

	private void doBackupBackupSetByGuidWithFeedback() throws IOException {
		String param = readNullTerminatedString(in);
		try {
			BackupSetId set = BackupSetManagerFactory.getInstance().getBackupSetID(UUID.fromString(param));
			// Replies with one byte: 1 only when the set exists and backupNow returns true,
			// otherwise 0, including on any exception.
			if (null != set && service.backupNow(set, false)) {
				dout.write(1);
			} else {
				dout.write(0);
			}
		} catch (Exception ex) {
			log.debug("Failed to start backup: " + ex.getMessage(), ex);
			dout.write(0);
		}
	}

	private void doGetUserSetting() throws IOException {
		final String param = readNullTerminatedString(in);
		writeNullTerminatedString(new Callable<String>() {
			@Override
			public String call() {
				UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
				// Key and value both travel NUL-terminated, the key on input and the value on
				// output.
				return userSettings.getString(param);
			}
		});
	}

	private void doSetUserSetting() throws IOException {
		// input has the form key=value
		final String param = readNullTerminatedString(in);
		try {
			UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
			// Splits at the first '=', so "a=b=c" sets key "a" to "b=c"; input without '=' makes
			// substring throw and sends 1.
			String key = param.substring(0, param.indexOf('='));
			String val = param.substring(param.indexOf('=') + 1);
			userSettings.setString(key, val);
			// Settings are saved after every single set; note the reply is 0 for success and 1 for
			// failure, the reverse of the backup feedback byte.
			Manager.getInstance().getCoreFactory().saveUserSettings();
			dout.writeByte(0);
		} catch (Exception e) {
			log.error("Unable to set user setting." + "Input: " + param, e);
			dout.writeByte(1);
		}
	}

	private void writeInt(Callable<Integer> producer) throws IOException {
		int value = 0;
		try {
			// Unboxing happens inside the try, so a null result is also caught and reported as 0.
			value = producer.call();
		} catch (Exception ex) {
			log.debug("Failed to calculate int: " + ex.getMessage(), ex);
		}
		dout.writeInt(value);
	}

	private void writeString(Callable<String> producer) throws IOException {
		writeString(producer, "");
	}

	private void writeString(Callable<String> producer, String defaultText) throws IOException {
		String text = defaultText;
		try {
			// Any exception from the producer is logged at debug level and the default text is
			// sent, so the client always gets one reply line.
			text = producer.call();
		} catch (Exception ex) {
			log.debug("Failed to calculate string: " + ex.getMessage(), ex);
		}
		writer.write(text);
		writer.write(newLine);
	}

	private void writeNullTerminatedString(Callable<String> producer) throws IOException {
		writeNullTerminatedString(producer, "");
	}

	private void writeNullTerminatedString(Callable<String> producer, String defaultText) throws IOException {
		String text = defaultText;
		try {
			text = producer.call();
		} catch (Exception ex) {
			log.debug("Failed to calculate string: " + ex.getMessage(), ex);
		}
		writer.write(text);
		writer.write('\0');
	}

	/**
	 * Returns the running task's id; when there is none (null task or id 0) it returns a status
	 * code instead. Code 9 covers both an empty default set with no profiled inclusions and a last
	 * status of EMPTY; 5, 6 and 7 map FAILED, ERRORS and WARNINGS, and any other status leaves 0.
	 */
	private static int getTaskId(ServiceImpl service) {
		Task currentTask = service.getCurrentTask();
		int taskID = (currentTask != null) ? currentTask.getTaskId() : 0;
		if (0 == taskID) {
			// No task is running: report an empty selection or the status of the last backup.
			boolean emptyBackupSet = BackupSetManagerFactory.getInstance().getDefaultBackupSet().isEmpty() &&
					!ProfiledSelections.getInstance().hasInclusions();
			if (emptyBackupSet) {
				taskID = 9;
			} else {
				switch (getLastBackupStatus()) {
					case FAILED:
						taskID = 5;
						break;
					case ERRORS:
						taskID = 6;
						break;
					case WARNINGS:
						taskID = 7;
						break;
					case EMPTY:
						taskID = 9;
						break;
				}
			}
		}
		return taskID;
	}

	private static TaskResultStatus getLastBackupStatus() {
		final UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
		TaskResultStatus result = userSettings.get(UserSetting.BACKUP_LAST_STATUS, TaskResultStatus.class);
		// With no stored status SUCCESS is assumed, so getTaskId reports 0 rather than a failure
		// code.
		return (null != result) ? result : TaskResultStatus.SUCCESS;
	}

	// --- service ICLI extension (telnet and http input) start ---

	private void printIcliMainHelp() throws IOException {
		Icli.printMainHelp(icliExtentions, writer);
		prompt();
	}

	private void printNodeStatus() throws IOException {
		// Statuses are tested in order excluded, checked, filtered, partly selected, so an
		// excluded node reports excluded even if it is also checked.
		writer.write("Node Name: " + currentNode.toString());
		if (currentNode.isExcluded()) {
			writer.write(" Status: excluded\n\r");
		} else if (currentNode.isChecked()) {
			writer.write(" Status: selected\n\r");
		} else if (currentNode.hasFilter()) {
			writer.write(" Status: filters applied\n\r");
		} else if (currentNode.hasSome()) {
			writer.write(" Status: some selected\n\r");
		} else {
			writer.write(" Status: no selections\n\r");
		}
	}

	private void doNodeCommand(String line) throws IOException {
		// The argument still has its leading space from the caller, so "node select" arrives here
		// as " SELECT"; upper-casing makes subcommands case-insensitive.
		line = line.toUpperCase();
		if (line.startsWith(" STATUS")) {
			printNodeStatus();
		} else if (line.startsWith(" SELECT")) {
			// SELECT and EXCLUDE toggle the current state rather than only setting it.
			if (currentNode.isChecked()) {
				currentNode.setChecked(false);
			} else {
				currentNode.setChecked(true);
			}
		} else if (line.startsWith(" DESELECT")) {
			currentNode.clearSelection();
		} else if (line.startsWith(" EXCLUDE")) {
			if (currentNode.isExcluded()) {
				currentNode.setExcluded(false);
			} else {
				currentNode.setExcluded(true);
			}
		} else {
			writer.write("Invalid NODE command :" + line + "\n\r");
		}
		prompt();
	}

	private void doListNodes() throws IOException {
		String name;
		DirInfoI[] nodes = currentNode.getChildren(true);
		for (int i = 0; i < nodes.length; i++) {
			DirInfoI node = nodes[i];
			// Virtual children are hidden; drives are listed by absolute path and other nodes by
			// toString, the same names doChDir matches against.
			if (node.isVirtual()) {
				continue;
			}
			name = node.isDrive() ? node.getDirAbsolutePath() : node.toString();
			writer.write(name + "\n\r");
		}
		prompt();
	}

	private void doListFiles(String filter) throws IOException {
		// The filter is passed as typed; the console sends "*" when none is given.
		Collection<String> list = currentNode.getFilenames(filter);
		for (String s : list) {
			writer.write(s + "\n\r");
		}
		prompt();
	}

	private String getNodeName(DirInfoI node) {
		if (currentNode.isDrive()) {
			return currentNode.getDirAbsolutePath();
		} else {
			return currentNode.toString();
		}
	}

	private void prompt() throws IOException {
		if (currentNode == null) {
			writer.write("[not loaded]>");
		} else {
			writer.write("[" + getNodeName(currentNode) + "]>");
		}
		// Each prompt flushes the writer, which is what pushes each console reply to the client.
		writer.flush();
	}

	private void doChDir(String childNode) throws IOException {
		childNode = childNode.trim();
		if (childNode.equals("")) {
			writer.write("Invalid child name\n\r");
		} else {
			// ".." moves up only when a parent exists, so at the root it just reprints the prompt.
			if (childNode.equals("..")) {
				if (currentNode.getParentNode() != null) {
					currentNode = currentNode.getParent();
				}
			} else {
				String name;
				DirInfoI[] nodes = currentNode.getChildren(true);
				int i;
				// Matching is exact and case-sensitive; unlike ls, virtual children are also
				// matched here.
				for (i = 0; i < nodes.length; i++) {
					DirInfoI node = nodes[i];
					name = node.isDrive() ? node.getDirAbsolutePath() : node.toString();
					if (name.equals(childNode)) {
						currentNode = (DirInfoLocal) nodes[i];
						break;
					}
				}
				// The loop index reaching the array length means no child matched.
				if (i == nodes.length) {
					writer.write("Child node not found: " + childNode + "\n\r");
				}
			}
		}
		prompt();
	}

	private String readNullTerminatedString(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int n;
		// Stops at a zero byte or at end of stream (-1), so a missing terminator reads until the
		// client closes; the bytes are then decoded as UTF-8.
		while ((n = in.read()) > 0) {
			bytes.write(n);
		}
		return new String(bytes.toByteArray(), "UTF-8");
	}

	private boolean icliDispatch(final String line, Writer writer) throws ClassNotFoundException, IOException {
		// Builds a fresh Icli for each line and returns whether it recognised the command; the map
		// hands it named objects, including the current node and the raw line.
		Icli icli = new Icli(icliExtentions);
		return icli.dispatch(line, writer, new HashMap<String, Object>() {
			{
				Manager m = Manager.getInstance();
				put("CurrentNode", currentNode);
				put("Line", line);
				put("DateFormat", DateFormat.getDateTimeInstance());
				put("Manager", m);
				put("Service", m.getService());
				put("CoreFactory", m.getCoreFactory());
			}
		});
	}

	private void handleHttp(String initialLine, BufferedReader reader, Writer writer) throws IOException {
		try {
			if (!initialLine.startsWith("GET")) {
				throw new RuntimeException("Unsupported or invalid HTTP method");
			}
			// The URL is the text between "GET " and "HTTP/1.1", for example "GET /help HTTP/1.1"
			// gives "/help"; it is then URL-decoded.
			String url = initialLine.substring(4, initialLine.indexOf("HTTP/1.1")).trim();
			url = StringUtils.urlDecode(url);
			// skip HTTP header
			while (reader.ready()) {
				initialLine = reader.readLine();
			}

			String date = new Date().toGMTString();
			writer.write("HTTP/1.1 200 OK\n");
			writer.write("Server: Jalvelio Service\n");
			writer.write("Content-Type: " + (url.endsWith(".css") ? "text/css" : url.endsWith(".js") ? "text/javascript" : "text/html") + "; charset=utf-8\n");
			writer.write("Last-Modified: " + date + "\n");
			writer.write("Date: " + date + "\n");
			writer.write("Connection: close\n");

			// Only these three paths are served as bundled resources, with "/" mapped to
			// index.html; Content-Length counts characters of the loaded text.
			if ("/".equals(url) || "/jquery.js".equals(url) || "/main.css".equals(url)) {
				String res = ("/".equals(url)) ? "index.html" : url.substring(1);
				String s = Shortcuts.$S(Icli.class, res);
				writer.write("Content-Length: " + s.length() + "\n");
				writer.write("\n");
				writer.write(s);
			} else {
				writer.write("\n");
				// Any other path becomes an ICLI command by turning the first slash into a space,
				// so "/stat" runs "stat" with HTML-formatted output.
				String l = url.replaceFirst("/", " ").trim();
				if (!icliDispatch(l, new HtmlWriter(writer))) {
					throw new RuntimeException("Invalid command: " + StringEscapeUtils.escapeHtml4(url) + ", try '/help'");
				}
			}

		} catch (Exception e) {
			String s = "Internal Error";
			if (e != null && e.getMessage() != null) {
				s = stripNewlines(e.getMessage());
			}
			// Errors become a 500 status line carrying the one-line message, or "Internal Error"
			// when there is none.
			writer.write("HTTP/1.1 500 " + s);
		}
		writer.flush();
	}

	// --- service ICLI end ---

	public boolean identifyHttpRequest(Reader reader, OutParam<String> lastLineParam) throws IOException {
		// Spins for up to HTTP_IDENTIFICATION_TIMEOUT ms waiting for input, so a console client
		// that sends nothing first falls through to console mode with no first line.
		long start = System.currentTimeMillis();
		while (!reader.ready() && Math.abs(System.currentTimeMillis() - start) < HTTP_IDENTIFICATION_TIMEOUT) {
			//keep on looping :-(
		}
		if (reader.ready()) {
			// if the first line contains HTTP/1.1 then this is an HTTP request
			String line = ServiceCommsUtils.readLine(reader);
			// The line read here is handed back through the out parameter so console mode can
			// treat it as its first command.
			lastLineParam.set(line);
			while (null == line && reader.ready()) {
				line = ServiceCommsUtils.readLine(reader);
				lastLineParam.set(line);
			}
			if (null != line && line.contains("HTTP/1.1")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {
		try {
			Reader reader = new InputStreamReader(din, "UTF-8");
			OutParam<String> lastLineParam = new OutParam<String>();
			// Only a first line containing HTTP/1.1 selects HTTP mode; anything else, including no
			// input at all, goes to the console.
			boolean httpMode = identifyHttpRequest(reader, lastLineParam);
			if (httpMode) {
				handleHttp(lastLineParam.get(), new BufferedReader(reader), writer);
			} else {
				handleTelnetMode(reader, lastLineParam.get());
			}
		} catch (IOException io) {
			// IOExceptions are logged only when debug logging is on; otherwise a dropped
			// connection ends silently.
			if (log.isDebugEnabled()) {
				log.error("Failed to service connection", io);
			}
		} finally {
			try {
				log.debug("Closing connection");
				socket.close();
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.error("Failed to close connection", e);
				}
			}
		}
	}

	private void handleTelnetMode(Reader reader, String lastLine) throws IOException {
		// not an HTTP request, so we are dealing with the telnet interface
		writer.write(Shortcuts.$S("BRAND") + AppGlobals.APPVERSION + " service interface\n\r");
		writer.write("Try 'help' for a list of commands\n\r");
		prompt();
		String line = lastLine;
		if (null == line) {
			line = ServiceCommsUtils.readLine(reader);
		}
		while (line != null) {
			if (log.isDebugEnabled()) {
				log.debug("command:" + line);
			}
			// MONITOR switches the rest of the connection to the binary protocol; when monitor
			// mode returns, the console loop ends too.
			if (line.equals("MONITOR")) {
				if (log.isDebugEnabled()) {
					System.out.println("Entering monitor mode");
				}
				currentNode = null;
				handleMonitorMode();
				break;
			}

			// The selection tree is loaded on the first non-monitor command, preferring the set
			// held by BackupCoreFactory and otherwise building one with the shared filterManager.
			if (currentNode == null) {
				if (BackupCoreFactory.getSelectionSet() != null) {
					selectionSet = BackupCoreFactory.getSelectionSet();
					currentNode = selectionSet.getRoot();
				}

				if (currentNode == null) {
					selectionSet = SelectionFileSet.getSelectionSet(null, filterManager);
					currentNode = selectionSet.getRoot();
				}

			}
			if (line.equals("help")) {
				printIcliMainHelp();
			} else if (line.equals("exit")) {
				break;
			} else if (line.startsWith("node ")) {
				// Passes everything from the first space on, leading space included, which
				// doNodeCommand expects.
				doNodeCommand(line.substring(line.indexOf(' ')));
			} else if (line.equals("save")) {
				boolean saved = false;
				try {
					final BackupSetI backupSet = BackupSetManagerFactory.getInstance().getDefaultBackupSet();
					// Saves the console's working selection tree into the default backup set; only
					// an IOException is reported to the user here.
					Loader.saveSelectionFileSet(backupSet, selectionSet);
					saved = true;
				} catch (IOException e) {
					writer.write("Could not save backup set\n\r");
				}
				if (saved) {
					writer.write("Backup set saved\n\r");
				}
				prompt();
			} else if (line.startsWith("cd ")) {
				doChDir(line.substring(line.indexOf(' ')));
			} else if (line.equals("ls")) {
				doListNodes();
			} else if (line.startsWith("files")) {
				// "files x" is longer than "files " and lists with filter "x"; "files" or "files "
				// alone lists with "*".
				if (line.length() > "files".length() + 1) {
					doListFiles(line.substring(line.indexOf(' ') + 1));
					writer.write(" ");
				} else {
					doListFiles("*");
					writer.write(" ");
				}
			} else if (line.equals("cancel")) {
				service.cancelTask();
				prompt();
			} else if (line.equals("stat")) {
				NumberFormat formatter = NumberFormat.getPercentInstance();
				CompoundTask currentTask = service.getCurrentTask();
				writer.write("Main task: " + currentTask.getTaskMessage());
				float comp = 0.0f;
				// Percentages are computed only when a maximum is positive; otherwise 0% is shown.
				if (currentTask.getTaskProgressMax() > 0) {
					comp = currentTask.getTaskProgressPercentageComplete();
				}
				writer.write(" " + formatter.format(comp) + " complete.\n\r");
				comp = 0.0f;
				if (currentTask.getSubTaskProgressMax() > 0) {
					comp = currentTask.getSubTaskProgressPercentageComplete();
				}
				writer.write("Sub task:" + currentTask.getSubTaskDescription());
				writer.write(" " + formatter.format(comp) + " complete.\n\r");
				prompt();
			} else if (line.equals("stop")) {
				// Shuts the service down for this thread's id and then exits the JVM, so the
				// connection is never closed normally.
				service.shutDown(Thread.currentThread().getId());
				System.exit(0);
			} else if (!line.equals("")) {
				try {
					// Any other non-empty line goes to the ICLI; exceptions are shown as an error
					// line and the session continues.
					if (!icliDispatch(line, writer)) {
						writer.write("Invalid ICLI command: " + line + ", try 'help'\n\r");
					}
					prompt();
				} catch (Exception e) {
					writer.write("Error: " + e.getMessage() + "\n\r");
					prompt();
				}
			} else if (line.equals("")) {
				prompt();
			} else {
				writer.write("Invalid command: " + line + ", try 'help'\n\r");
				prompt();
			}
			line = ServiceCommsUtils.readLine(reader);
		}
	}

	private void handleMonitorMode() throws IOException {
		// Acknowledge monitor mode to the client
		dout.write(1);
		dout.flush();
		int c = in.read();
		// 99 closes the channel
		while (c != 99 && c > -1) {
			if (Thread.interrupted()) {
				break;
			}
			doCommand(c);
			// Flushing the writer after each command also flushes the shared stream below it, so
			// both text and binary replies reach the client.
			writer.flush();
			c = in.read();
		}
	}

	private String stripNewlines(String message) {
		// Returns the message unchanged when it has no line break; otherwise every whitespace
		// character becomes a space, so "a\r\nb" becomes "a  b" with two spaces, keeping each
		// reply on one line.
		if (message.indexOf('\r') == -1 && message.indexOf('\n') == -1) {
			return message;
		} else {
			return newlinePattern.matcher(message).replaceAll(" ");
		}
	}
}
