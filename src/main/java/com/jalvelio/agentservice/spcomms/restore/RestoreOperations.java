/*
 * Runs the client side of restore conversations with a server through a shared connection context:
 * fetching lists of archive dates, fetching an archive directory as an index file or a database,
 * and receiving files either listed by the client in a hash file or pushed by the server. The
 * methods whose names start with "do" are entry points that catch failures and turn them into
 * ctx.error codes and user-visible log lines. The inner methods open a session, by file-server
 * request without SSL or by login with it, and then exchange bytes over ctx.bout, ctx.dout, ctx.in
 * and ctx.din. Results come back through ctx.response and ctx.responseCode, and per-file outcomes
 * are recorded on the request object. init must run before any method that uses the stream
 * providers or the compression and hot-decompress flags.
 */
package com.jalvelio.agentservice.spcomms.restore;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.datapackformat.DataPackStreamProvider;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexFile;
import com.jalvelio.agentframework.index.restore.ArchiveIndexStore;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.ApplicationFilesImpl;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.InvalidConfigurationException;
import com.jalvelio.agentframework.spcomms.TransferException;
import com.jalvelio.agentservice.brc.HashFile;
import com.jalvelio.agentservice.brc.HashFileEntry;
import com.jalvelio.agentservice.brc.HashFileV1;
import com.jalvelio.agentservice.index.IndexFileInputStream;
import com.jalvelio.agentservice.index.IndexFileWriter;
import com.jalvelio.agentservice.restore.BaseStreamConsumer;
import com.jalvelio.agentservice.restore.ExtHashEntry;
import com.jalvelio.agentservice.restore.FullStreamConsumer;
import com.jalvelio.agentservice.restore.HashEntryStreamConsumer;
import com.jalvelio.agentservice.restore.PatchStreamConsumer;
import com.jalvelio.agentservice.restore.RestoreCommandUtils;
import com.jalvelio.agentservice.restore.StreamObservable;
import com.jalvelio.agentservice.restore.StreamObservation;
import com.jalvelio.agentservice.restore.UncompressedStreamConsumer;
import com.jalvelio.agentservice.spcomms.SpConnectionContext;
import com.jalvelio.agentservice.spcomms.TransferStatistics;
import com.jalvelio.util.eq.stdobjects.Os;
import com.jalvelio.util.file.FileAlreadyExistsException;
import com.jalvelio.util.file.nativefs.SymLink;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.apache.log4j.Logger;

import static com.jalvelio.agentframework.util.Shortcuts.$L;

public class RestoreOperations {
	private static final Logger log = Logger.getLogger(RestoreOperations.class);

	/**
	 * Connection, settings, logger, statistics and the current request all live here and are
	 * shared with the stream consumers.
	 */
	private final SpConnectionContext ctx;
	/**
	 * Read from settings in init; copied onto push and file requests and checked again before
	 * restoring file metadata.
	 */
	private boolean hotDecompress;
	/**
	 * In push restore, decides whether a 'p' entry goes to the patch consumer or the uncompressed
	 * one.
	 */
	private boolean compressed;
	/**
	 * Wraps the outgoing hash file and the index file writer; stays null until init runs.
	 */
	private DataPackStreamProvider dataPackStreamProvider;
	/**
	 * Wraps incoming index streams together with their announced size; stays null until init runs.
	 */
	private DecoupledStreamProvider decoupledStreamProvider;

	public RestoreOperations(SpConnectionContext ctx) {
		this.hotDecompress = false;
		this.compressed = false;
		this.ctx = ctx;
	}

	/**
	 * Stores the stream providers and reads the compression and hot-decompress settings that shape
	 * later transfers.
	 */
	public void init(UserSettings userSettings,
					 DataPackStreamProvider dataPackStreamProvider,
					 DecoupledStreamProvider decoupledStreamProvider) throws InvalidConfigurationException {
		this.dataPackStreamProvider = dataPackStreamProvider;
		this.decoupledStreamProvider = decoupledStreamProvider;

		// Only the disabled case writes a property to the context, and it does so before any
		// session is opened.
		if (UserSetting.RESTORE_COMPRESSION.getBoolean(userSettings)) {
			compressed = true;
		} else {
			ctx.setProperty("compression", "false");
			compressed = false;
		}

		hotDecompress = UserSetting.RESTORE_HOT_DECOMPRESS.getBoolean(userSettings);
	}

	/**
	 * Always opens the session with a login, whatever the SSL setting, then reads two date arrays
	 * into ctx.response.
	 */
	public void restoreDateList() throws TransferException, IOException, InterruptedException {
		try {
			if (log.isDebugEnabled()) {
				log.debug("restoreDateList(): start");
			}

			ctx.setProperty("request", "restore dates");
			ctx.loginAndAuthenticate(false);
			receiveDateList();
		} finally {
			// The socket is closed on every exit path, including failures. A failure while closing
			// is logged at debug level only, so it never hides the original exception.
			try {
				ctx.s.close();
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("Exception", e);
				}
			}

		}
	}

	/**
	 * Without SSL it sets up the non-secure port and sends a file-server request; with SSL it logs
	 * in. The reply holds three date arrays.
	 */
	public void restoreBackupSetDateList(UUID backupSetGuid) throws TransferException, IOException, InterruptedException {
		try {
			if (log.isDebugEnabled()) {
				log.debug("restoreBackupSetDateList(UUID): start");
			}

			// The same setting is read twice because the port has to be set up before the request
			// property is set, while the request or login step comes after it.
			if (!UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED.getBoolean(ctx.settings)) {
				ctx.setupNonSecurePort();
			}

			ctx.setProperty("request", "restore dates");
			if (!UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED.getBoolean(ctx.settings)) {
				ctx.sendFileServerRequest();
			} else {
				ctx.loginAndAuthenticate(false);
			}

			receiveDateList(backupSetGuid);
		} finally {
			try {
				ctx.s.close();
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("Exception", e);
				}
			}

		}
	}

	/**
	 * Opens a restore session the same way as the backup-set date list, then hands control to
	 * receiveArcFiles to stream the files.
	 */
	public void restoreFiles() throws IOException, TransferException, InterruptedException {
		if (log.isDebugEnabled()) {
			log.debug("restoreFiles(): start");
		}

		if (!UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED.getBoolean(ctx.settings)) {
			ctx.setupNonSecurePort();
		}

		ctx.setProperty("request", "restore");
		// The setting is sent as its string form, so the server gets the same text the settings
		// hold.
		ctx.setProperty("backup_api_enabled", UserSetting.BACKUP_ENABLE_BACKUPAPI.getString(ctx.settings));
		if (!UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED.getBoolean(ctx.settings)) {
			ctx.sendFileServerRequest();
		} else {
			ctx.loginAndAuthenticate(false);
		}

		this.receiveArcFiles();
	}

	/**
	 * Swallows every checked failure of the date-list request and leaves the outcome in ctx.error
	 * for the caller to inspect.
	 */
	public void doRestoreBackupSetDateList(UUID backupSetGuid) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("doREstoreBackupSetDateList: start");
			}

			restoreBackupSetDateList(backupSetGuid);
		} catch (TransferException te) {
			if (log.isDebugEnabled()) {
				log.debug("TransferException", te);
			}

			// Keeps a code already set deeper down, such as -3 from an unexpected reply byte, and
			// only falls back to -2 when none was set.
			if (ctx.error == 0) {
				ctx.error = -2;
			}
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("IOException", e);
			}

			ctx.error = -2;
			ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
			ctx.logError($L("A_B_C_Communications_Error") + " " + e.getMessage(), e);
		} catch (InterruptedException ie) {
			log.debug("Restore backup set date list interrupted.", ie);
			// An existing -4 is left in place and no interrupt message is printed. Any other code
			// is replaced by -12.
			if (ctx.error != -4) {
				ctx.error = -12;
				ctx.logger.prlogErr($L("Interrupted_by_user"));
			}
		}

	}

	/**
	 * Reads an int count followed by that many longs, each multiplied by 1000 to turn seconds into
	 * milliseconds. A count of 0 gives an empty array, and a negative count makes the array
	 * allocation throw.
	 */
	protected long[] receiveDates() throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("receiveDates: start");
		}

		int datecnt = ctx.din.readInt();
		long[] dates = new long[datecnt];
		if (datecnt > 0) {
			// Fills the array from the end, so the wire order is reversed. For example, count 3
			// with values 10, 20, 30 gives {30000, 20000, 10000}.
			for (int i = datecnt - 1; i > -1; --i) {
				dates[i] = ctx.din.readLong() * 1000L;
			}
		}

		return dates;
	}


	/**
	 * Sends request byte 2 and reads a single reply byte. Reply 0 yields two date arrays in
	 * ctx.response, and reply 17 yields an empty long[0][0].
	 */
	private void receiveDateList() throws TransferException, IOException {
		if (log.isDebugEnabled()) {
			log.debug("receiveDateList: start");
		}

		// Flushing before the blocking read is needed; without it the request could sit in the
		// buffer while this thread waits for the reply.
		ctx.bout.write(2);
		ctx.bout.flush();
		int ch = ctx.in.read();
		ctx.responseCode = ch;
		switch (ch) {
			case 0:
				ctx.response = new long[][]{this.receiveDates(), this.receiveDates()};
				break;
			case 17:
				ctx.logger.prlog($L("A_B_C_No_archive_dates_available"));
				ctx.logger.logError($L("A_B_C_No_archive_dates_available"));
				ctx.response = new long[0][0];
				break;
			// Any other byte, including -1 at end of stream, is fatal: error -3 and a
			// TransferException.
			default:
				ctx.error = -3;
				ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
				throw new TransferException("comms error");
		}

	}

	/**
	 * Sends request byte 9 followed by the 16 bytes of the backup set UUID, most significant half
	 * first. Reply 0 carries three date arrays instead of two.
	 */
	private void receiveDateList(UUID backupSetGuid) throws TransferException, IOException {
		if (log.isDebugEnabled()) {
			log.debug("receiveDateList(UUID): start");
		}

		ctx.bout.write(9);
		// A null id is replaced by a UUID built from two zero longs, so the message keeps the same
		// 17-byte shape.
		if (backupSetGuid == null) {
			backupSetGuid = new UUID(0L, 0L);
		}

		ctx.dout.writeLong(backupSetGuid.getMostSignificantBits());
		ctx.dout.writeLong(backupSetGuid.getLeastSignificantBits());
		ctx.bout.flush();
		int ch = ctx.in.read();
		ctx.responseCode = ch;
		switch (ch) {
			case 0:
				ctx.response = new long[][]{this.receiveDates(), this.receiveDates(), this.receiveDates()};
				break;
			case 17:
				ctx.logger.prlog($L("A_B_C_No_archive_dates_available"));
				ctx.logger.logError($L("A_B_C_No_archive_dates_available"));
				ctx.response = new long[0][0];
				break;
			default:
				ctx.error = -3;
				ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
				throw new TransferException("comms error");
		}

	}

	/**
	 * Sends the same request as receiveDateList() and reads the same reply. The difference is that
	 * reply 17 is a failure here rather than an empty result.
	 */
	public void restoreDateList(UUID backupSetGuid) throws TransferException, IOException, InterruptedException {
		if (log.isDebugEnabled()) {
			log.debug("restoreDateList(UUID): start");
		}

		ctx.bout.write(2);
		ctx.bout.flush();
		int ch = ctx.in.read();
		ctx.responseCode = ch;
		switch (ch) {
			case 0:
				ctx.response = new long[][]{this.receiveDates(), this.receiveDates()};
				break;
			// Sets error -29 before throwing, so callers that keep an existing code will report
			// -29 rather than -2.
			case 17:
				ctx.error = -29;
				ctx.logger.prlog($L("A_B_C_No_archive_dates_available"));
				ctx.logger.logError($L("A_B_C_No_archive_dates_available"));
				throw new TransferException("no archive dates");
			default:
				ctx.error = -3;
				ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
				throw new TransferException("comms error");
		}

	}

	/**
	 * Runs a push restore and turns each kind of failure into an error code and a message.
	 */
	public void doPushRestore() {
		if (log.isDebugEnabled()) {
			log.debug("doPushRestore: start");
		}
		// Progress is switched off for push restores before any transfer starts, so the stream
		// consumers built later get false.
		ctx.showProgress = false;

		try {
			pushRestoreFiles();
		} catch (FileAlreadyExistsException e) {
			if (log.isDebugEnabled()) {
				log.debug("FileAlreadyExistsException", e);
			}

			ctx.error = -20;
			MessageFormat mf = new MessageFormat($L("A_B_C_Restore_file_already_exists_TEMPLATE"));
			String msg = mf.format(new Object[]{e.getFile().getAbsolutePath()});
			ctx.logger.prlogErr(msg);
			ctx.logger.logError(msg);
		} catch (FileNotFoundException e) {
			if (log.isDebugEnabled()) {
				log.debug("FileNotFoundException", e);
			}

			// FileNotFoundException must stay above the IOException clause: it is a subclass, and
			// a catch placed after IOException would not compile.
			ctx.error = -20;
			ctx.logger.prlogErr(ctx.FILE_NOT_FOUND_STR);
			ctx.logger.logError($L("A_B_C_Unable_to_open_file_for_receive") + " - " + e.getMessage(), e);
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("IOException", e);
			}

			ctx.error = -2;
			ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
			ctx.logger.logError($L("A_B_C_Communications_Error") + " " + e.getMessage(), e);
		} catch (InterruptedException ie) {
			log.debug("InterruptedException", ie);
			ctx.error = -12;
			ctx.logger.prlogErr($L("Interrupted_by_user"));
			ctx.logError($L("Interrupted_by_user"));
		} catch (TransferException te) {
			if (log.isDebugEnabled()) {
				log.debug("TransferException", te);
			}

			ctx.logger.prlogErr($L("A_B_C_Restore_archive_files_failed"));
			ctx.logger.logError($L("A_B_C_Restore_archive_files_failed"), te);
			if (ctx.error == 0) {
				ctx.error = -2;
			}
		}
	}

	/**
	 * Same error mapping as doRestoreBackupSetDateList, except that transfer failures are also
	 * logged at warn level.
	 */
	public  void doRestoreDateList() {
		try {
			if (log.isDebugEnabled()) {
				log.debug("doRestoreDateList: start");
			}

			restoreDateList();
		} catch (TransferException e) {
			if (log.isDebugEnabled()) {
				log.debug("TransferException", e);
			}
			log.warn("Exception", e);
			if (ctx.error == 0) {
				ctx.error = -2;
			}
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("IOException", e);
			}

			ctx.error = -2;
			ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
			ctx.logError($L("A_B_C_Communications_Error") + " " + e.getMessage(), e);
		} catch (InterruptedException ie) {
			log.debug("InterruptedException", ie);
			if (ctx.error != -4) {
				ctx.error = -12;
				ctx.logger.prlogErr($L("Interrupted_by_user"));
			}
		}

	}

	/**
	 * Opens a push restore session and passes control to receivePushedFiles.
	 */
	private void pushRestoreFiles() throws IOException, TransferException, InterruptedException {
		if (log.isDebugEnabled()) {
			log.debug("pushRestoreFiles(): start");
		}

		if (!UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED.getBoolean(ctx.settings)) {
			ctx.setupNonSecurePort();
		}

		ctx.setProperty("request", "restore");
		ctx.setProperty("backup_api_enabled", UserSetting.BACKUP_ENABLE_BACKUPAPI.getString(ctx.settings));
		PushRestoreRequest pushRequest = (PushRestoreRequest) ctx.request;
		// A last entry is left on the request when an earlier push failed part-way through a file.
		// Its name is sent back so the server can resume there, and the position is always sent as
		// 0.
		if (pushRequest.getLastEntry() != null) {
			ctx.setProperty("resumeentry", pushRequest.getLastEntry().getName());
			ctx.setProperty("resumepos", String.valueOf(0));
		}

		if (!UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED.getBoolean(ctx.settings)) {
			ctx.sendFileServerRequest();
		} else {
			ctx.loginAndAuthenticate(false);
		}

		this.receivePushedFiles();
	}

	/**
	 * Sends the restore date, then reads index entries one by one and routes each file payload to
	 * a consumer. Type 5 entries with symlink metadata become symbolic links instead. The loop
	 * only ends by returning on an entry of type 3 or by an exception.
	 */
	private void receivePushedFiles() throws IOException, TransferException, InterruptedException {
		if (log.isDebugEnabled()) {
			log.debug("receivePushedFiles(): receiving files...");
		}

		// The date goes out in seconds; see getPushRestoreDate.
		ctx.dout.writeLong(this.getPushRestoreDate());
		ctx.bout.flush();
		ctx.serverBusy();
		// Reads past a long and an int in the reply header so that the first index entry starts at
		// the right stream position.
		ctx.din.readLong();
		ctx.din.readInt();
		PushRestoreRequest pushRequest = (PushRestoreRequest) ctx.request;
		// The context flag is copied onto the request before the consumers are built from that
		// request.
		pushRequest.setHotDecompress(this.hotDecompress);
		pushRequest.clearErrorEntries();
		// With hot decompress off, files are written under a restore directory, so it has to exist
		// or be created first; if that fails the restore stops with error -30.
		if (!pushRequest.isHotDecompress()) {
			File restoreDir = pushRequest.getRestoreDir();
			if (!restoreDir.exists() && !restoreDir.mkdirs()) {
				String msg = $L("A_B_C_Could_not_create_restore_directory") + ": " + restoreDir.toString();
				ctx.logError(msg);
				ctx.logger.prlogErr(msg);
				ctx.error = -30;
				throw new TransferException("Could not create restore directory");
			}
		}

		// One consumer of each kind is built once and reused for every entry. Each use ends with
		// finish(), so the same instance can serve the next entry.
		PatchStreamConsumer patch = new PatchStreamConsumer(pushRequest, ctx.stats, ctx.wd, ctx.logger, ctx.showProgress);
		patch.setUseBackupApi(ctx.settings.getBoolean(UserSetting.BACKUP_ENABLE_BACKUPAPI.getKey(), false));
		patch.setPushRestore(true);
		UncompressedStreamConsumer uncompressed = new UncompressedStreamConsumer(pushRequest, ctx.stats, ctx.wd, ctx.logger, ctx.showProgress);
		uncompressed.setUseBackupApi(ctx.settings.getBoolean(UserSetting.BACKUP_ENABLE_BACKUPAPI.getKey(), false));
		uncompressed.setPushRestore(true);
		FullStreamConsumer full = new FullStreamConsumer(pushRequest, ctx.stats, ctx.wd, ctx.logger, ctx.showProgress);
		full.setUseBackupApi(ctx.settings.getBoolean(UserSetting.BACKUP_ENABLE_BACKUPAPI.getKey(), false));
		full.setPushRestore(true);
		// Declared outside the loop, so an entry without payload keeps the type byte read for an
		// earlier entry.
		char type = 0;
		String msg = $L("A_B_C_Receiving_files");
		ctx.logger.prlog(msg);
		ctx.logger.logFine(msg);
		ctx.logger.flush();

		// Each pass reads one index row, always in format 4 and straight from ctx.din.
		while (true) {
			IndexRowEntryI iEntry = IndexFile.readEntryFromStream(4, ctx.din);
			// The restart notice is logged once, and then the resume position is cleared so that
			// later entries are not reported as restarts.
			if (pushRequest.getLastResumePos() > 0L) {
				ctx.logger.logInfo("Restarting restore of entry " + iEntry.getName());
				pushRequest.setLastResumePos(0L);
			}

			SymLink symLink = new SymLink();
			// Only type 5 entries whose metadata parses as a symlink go to the else branch. Every
			// other entry is treated as a file or as the end marker.
			if (iEntry.getType() != 5 || !SymLink.isSymLink(iEntry.getMeta(), symLink)) {
				if (log.isDebugEnabled()) {
					log.debug("receivePushedFiles(): entry = " + iEntry.toString());
				}

				// Type 3 ends the push: the resume state is cleared, progress is closed, and a
				// completion summary is sent. A failure while sending it is only logged, and the
				// method still returns normally.
				if (iEntry.getType() == 3) {
					pushRequest.setLastEntry(null);
					pushRequest.setLastResumePos(0L);
					if (ctx.showProgress) {
						ctx.stats.setCurrentFileName(" ");
						ctx.stats.finished();
					}
					try {
						ctx.sendText("<?xml version=\"1.0\" encoding=\"UTF-8\"?><summary>Completed</summary>");
						ctx.bout.flush();
					}  catch (IOException io) {
						log.error("Error at end of restore", io);
					}
					return;
				}

				BaseStreamConsumer consumer;
				// A type byte is read from the stream only when the entry has payload. 'f' picks
				// the full consumer; 'p' picks patch or uncompressed depending on the compression
				// setting. Empty entries go straight to the uncompressed consumer without reading
				// a type byte.
				if (iEntry.getUncompressedPayloadSize() > 0L) {
					type = (char)ctx.in.read();
					switch (type) {
						case 'f':
							consumer = full;
							break;
						case 'p':
							if (this.compressed) {
								consumer = patch;
							} else {
								consumer = uncompressed;
							}
							break;
						default:
							throw new IOException("Unknown entry type [byte = " + (byte)type + "]");
					}
				} else {
					consumer = uncompressed;
				}

				// The entry is wrapped for the consumers and stamped with the push restore date in
				// seconds.
				ExtHashEntry hashEntry = new ExtHashEntry(RestoreSetEntry.fromIndexRowEntry(iEntry), iEntry.getNameHash(), iEntry.getDataHash(), 0L, this.getPushRestoreDate());
				File toTarget;
				// The target path is used only to decide whether overwriting is allowed; the
				// consumer picks its own output file.
				if (pushRequest.isToOriginalLocation()) {
					toTarget = new File(iEntry.getName());
				} else {
					String fileName = iEntry.getName();
					// On Windows the drive colon is turned into an underscore so the path can be
					// nested under the extract path. For example, "C:\data\a.txt" becomes
					// "C_\data\a.txt" under extractpath.
					if (Os.isWindows()) {
						fileName = fileName.replaceFirst(":", "_");
					}

					toTarget = new File(pushRequest.getEoptions().extractpath, fileName);
				}

				// Writing goes ahead when the request allows overwrite or when nothing exists yet
				// at the target.
				boolean overwrite = pushRequest.getOverwrite() || !toTarget.exists();
				consumer.prepareStream(ctx.in, hashEntry);
				File f = consumer.getOutFile();
				// Failing to create the parent directories is only logged; consumeStream is still
				// called and will hit whatever error the missing directory causes.
				if (!f.getParentFile().mkdirs() && !f.getParentFile().exists()) {
					log.error("Could not create parent dirs of restore target");
				}

				try {
					pushRequest.setLastEntry(null);
					pushRequest.setLastResumePos(0L);
					long fsize = iEntry.getAssetSize();
					// For a 'p' entry with a positive asset size, serverBusy(false) is called
					// before consuming. Every other case consumes right away.
					if (fsize > 0L) {
						if (type == 'p') {
							ctx.serverBusy(false);
						}

						consumer.consumeStream(overwrite);
					} else {
						consumer.consumeStream(overwrite);
					}
				} catch (IOException e) {
					ctx.logger.prlogErr(e.getMessage());
					ctx.logger.logError(e.getMessage());
					pushRequest.setLastEntry(iEntry);
					pushRequest.setLastResumePos(f.length());
					pushRequest.addErrorEntry(hashEntry);
					throw e;
				} catch (TransferException e) {
					ctx.logger.prlogErr(e.getMessage());
					ctx.logger.logError(e.getMessage());
					pushRequest.setLastEntry(iEntry);
					pushRequest.setLastResumePos(f.length());
					pushRequest.addErrorEntry(hashEntry);
					ctx.error = consumer.getError();
					throw e;
				} finally {
					consumer.finish();
				}

				// An entry is added to the retrieved list unless hot decompress and permission
				// restore are both on; in that case its metadata is applied to the written file
				// here instead.
				if (!this.hotDecompress || !pushRequest.isRestorePermissions()) {
					pushRequest.addRetrievedEntry(hashEntry);
					continue;
				}

				// The path that gets the metadata is the entry name for restores to the original
				// location, and the consumer's output file otherwise.
				if (pushRequest.isToOriginalLocation()) {
					RestoreCommandUtils.restoreMetaInfo(iEntry.getName(), hashEntry.getFdata(), ctx.logger);
				} else {
					RestoreCommandUtils.restoreMetaInfo(consumer.getOutFile().getAbsolutePath(), hashEntry.getFdata(), ctx.logger);
				}

				ctx.logger.logFine($L("PR_D_Restored_a_file") + ' ' + iEntry.getName());
				ctx.logger.prlog($L("PR_D_Restored_a_file") + ' ' + iEntry.getName());
			} else {
				symLink.setLinkName(iEntry.getName());
				symLink.create(pushRequest.getExtractPath(), pushRequest.getEoptions().recurse);
			}
		}
	}

	/**
	 * Converts the directory date from milliseconds to whole seconds, truncating. For example,
	 * 1500 ms gives 1. Throws ClassCastException if the current request is not an
	 * ArchiveDirectoryRequest.
	 */
	private long getArchiveRequestDate() {
		return ((ArchiveDirectoryRequest) ctx.request).getDirDate().getTime() / 1000L;
	}

	/**
	 * Same milliseconds-to-seconds conversion, applied to the restore date of a push request.
	 */
	private long getPushRestoreDate() {
		PushRestoreRequest aRequest = (PushRestoreRequest) ctx.request;
		return aRequest.getRestoreDate().getTime() / 1000L;
	}

	/**
	 * Sends request byte 3 with the directory date in seconds and waits for an acknowledgement. It
	 * then reads the directory in the format the request asks for and stores the result in
	 * ctx.response.
	 */
	private void receiveArcDir(ArchiveDirectoryRequest request) throws IOException, TransferException, InterruptedException, IndexException {
		if (log.isDebugEnabled()) {
			log.debug("receiveArcDir: start");
		}

		ctx.bout.write(3);
		ctx.dout.writeLong(this.getArchiveRequestDate());
		ctx.bout.flush();
		ctx.readAck();
		ctx.logger.prlog($L("A_B_C_Receiving_archive_directory"));


		// Any format besides IndexFile and Database fails with an IllegalArgumentException. That
		// exception is unchecked, so the do-prefixed callers do not catch it.
		switch (request.getFormat()) {
			case IndexFile:
				ctx.response = this.receiveIndexFile(request.getDirDate());
				break;
			case Database:
				ctx.response = this.receiveIndexDatabase(request.getDirDate());
				break;
			default:
				throw new IllegalArgumentException("Unknown format: " + request.getFormat());
		}
	}

	/**
	 * Reads an announced byte size and then builds a local index from the entries that follow.
	 * Returns whatever the index store's createIndex returns.
	 */
	private String receiveIndexDatabase(Date date) throws IOException, IndexException, InterruptedException {
		log.debug("receiveIndexDatabase: as a database");
		long size = ctx.din.readLong();

		RxMonitorStream mon = new RxMonitorStream(ctx.in, ctx.wd, ctx.totalProgress);
		// The cast to int happens before the division, so the monitor maximum is the size in KiB.
		// For example, 10485760 bytes gives 10240.
		mon.setMaximum((int)size / 1024);

		// The stream chain runs socket, then progress monitor, then data-pack decoding, then a
		// decoupled stream bounded by the announced size, then index parsing.
		IndexFileInputStream xis = new IndexFileInputStream(decoupledStreamProvider.getStream(size, new DataPackInputStream(mon)));

		Iterator<IndexRowEntryI> iterator = xis.iterator();
		ArchiveIndexStore indexStore = Manager.getInstance().get(ArchiveIndexStore.class);
		BackupSetId[] backupSets = xis.getBackupSets();
		BackupSetId activeBackupSet = xis.getActiveBackupSet();

		// The date is passed in milliseconds here, while the server was sent seconds.
		return indexStore.createIndex(date.getTime(), backupSets, activeBackupSet, iterator, ctx.logger);
	}

	/**
	 * Sends request byte 4 and the hash file listing the wanted files, then reads one payload per
	 * hash entry and routes it by its type byte. Each attempted entry is removed from the hash
	 * file, so after an abort only the entries not yet reached remain in it.
	 */
	private void doReceiveArcFiles() throws IOException, TransferException, InterruptedException {
		log.debug("doReceiveArcFiles: Sending GET_ARC_FILES command");
		ctx.bout.write(4);
		ArchiveFilesRequest afrequest = (ArchiveFilesRequest) ctx.request;
		// Streamed-direct requests keep their own hot-decompress flag; all other requests take the
		// one from the settings.
		if (!afrequest.isStreamedDirect()) {
			afrequest.setHotDecompress(this.hotDecompress);
		}

		HashFile hashFile = afrequest.getHashFile();
		ctx.logger.prlog($L("A_B_C_Sending_requested_file_list"));
		ctx.logger.logInfo($L("A_B_C_Sending_requested_file_list"));

		String m;
		MessageFormat mf;
		if (hashFile.size() == 1) {
			m = $L("A_B_C_Sending_request_1_file");
			ctx.logger.logFine(m);
			if (log.isDebugEnabled()) {
				log.debug("doReceiveArcFiles: " + m);
			}
		} else {
			mf = new MessageFormat($L("A_B_C_Sending_request_x_files"));
			m = mf.format(new Object[]{hashFile.size()});
			ctx.logger.logFine(m);
			if (log.isDebugEnabled()) {
				log.debug("doReceiveArcFiles: " + m);
			}
		}

		ctx.logger.flush();
		// The hash file is encoded through the data-pack stream on top of the buffered output, and
		// that wrapper is what gets flushed.
		OutputStream xout = dataPackStreamProvider.getStream(ctx.bout);
		hashFile.save(xout, false);
		xout.flush();
		int mbyte;
		int metaLen;

		log.debug("doReceiveArcFiles: Waiting for ACK");
		// The reply byte decides the next step: 0 continues, -1 means the server closed the
		// connection (error -2), and any other value sets error -24 and is reported with its
		// number.
		mbyte = ctx.serverBusy();
		ctx.responseCode = mbyte;
		if (mbyte != 0) {
			if (mbyte == -1) {
				m = $L("A_B_C_Connection_closed_by_server");
				ctx.logError(m);
				ctx.logger.prlogErr(m);
				ctx.error = -2;
				throw new TransferException("Connection closed by server");
			}

			ctx.error = -24;
			ctx.logger.prlogErr($L("A_B_C_Error_retrieving_file_code") + ": " + mbyte);
			ctx.logError($L("A_B_C_Error_retrieving_file_code") + ": " + mbyte);
			throw new TransferException("server error code - " + mbyte);
		}

		// The server's total size is always read, so the stream stays aligned. With hot decompress
		// it is then replaced by the sum of the hash entry sizes; for example, entries of 100 and
		// 250 give 350.
		long totalSizeToReceive = ctx.din.readLong();
		Iterator it;
		if (afrequest.isHotDecompress()) {
			totalSizeToReceive = 0L;
			it = hashFile.iterator();

			while (it.hasNext()) {
				totalSizeToReceive += ((HashFileEntry) it.next()).getSize();
			}
		}

		log.info("restore size to receive: " + totalSizeToReceive);

		// The hash file format also shapes the wire format: the V3 format adds a leading int and
		// an unsigned short before each entry, and V1 sends neither.
		boolean isV1HashFileFormat = afrequest.getHashFile() instanceof HashFileV1;

		if (!isV1HashFileFormat) {
			log.info("Using Version 3 hash file format");
			metaLen = ctx.din.readInt();
			if (log.isDebugEnabled()) {
				log.debug("meta len: " + metaLen);
			}
		} else {
			// progress does not function for the V1 hash file format
			// (no metadata, no size of file)
			ctx.showProgress = false;
			log.info("Using Version 1 hash file format");
		}

		// A restore directory is only needed when files are written there, which excludes both
		// streamed-direct and hot-decompress requests.
		if (!afrequest.isStreamedDirect() && !afrequest.isHotDecompress()) {
			File restoreDir = afrequest.getRestoreDir();
			if (!restoreDir.exists() && !restoreDir.mkdirs()) {
				m = $L("A_B_C_Could_not_create_restore_directory") + ": " + restoreDir.toString();
				ctx.logError(m);
				ctx.logger.prlogErr(m);
				ctx.error = -30;
				throw new TransferException("Could not create restore directory");
			}
		}

		// A fresh statistics object is created for each transfer, so progress does not carry over
		// from a previous one; its bounds are set from the total computed above.
		if (ctx.showProgress) {
			ctx.stats = new TransferStatistics(1, ctx.totalProgress, ctx.currentProgress, ctx.callback, "");
			ctx.stats.totalReset();
			ctx.stats.setTransferBounds(totalSizeToReceive, totalSizeToReceive);
		}

		PatchStreamConsumer patchConsumer = new PatchStreamConsumer(afrequest, ctx.stats, ctx.wd, ctx.logger, ctx.showProgress);
		patchConsumer.setUseBackupApi(UserSetting.BACKUP_ENABLE_BACKUPAPI.getBoolean(ctx.settings));
		UncompressedStreamConsumer unConsumer = new UncompressedStreamConsumer(afrequest, ctx.stats, ctx.wd, ctx.logger, ctx.showProgress);
		unConsumer.setUseBackupApi(UserSetting.BACKUP_ENABLE_BACKUPAPI.getBoolean(ctx.settings));
		FullStreamConsumer fullConsumer = new FullStreamConsumer(afrequest, ctx.stats, ctx.wd, ctx.logger, ctx.showProgress);
		fullConsumer.setUseBackupApi(UserSetting.BACKUP_ENABLE_BACKUPAPI.getBoolean(ctx.settings));

		m = $L("A_B_C_Receiving_files");
		ctx.logger.prlog(m);
		ctx.logger.logFine(m);
		ctx.logger.flush();

		it = hashFile.iterator();
		char type;

		StreamObservable observable = afrequest.getStreamObservable();

		if (afrequest.isStreamedDirect()) {
			observable.notifyObservers(new StreamObservation(StreamObservable.START));
		}

		// Only used in the per-entry log line.
		int i = 0;
		while (it.hasNext()) {
			log.info("Processing entry " + i++);
			ExtHashEntry entry = (ExtHashEntry) it.next();
			if (log.isDebugEnabled()) {
				log.debug("Restore file: " + entry.getFdata().getFullPath());
			}

			if (ctx.showProgress) {
				ctx.stats.setCurrentFileName(entry.getFdata().getFullPath());
			}

			if (log.isDebugEnabled()) {
				log.debug("Notifying observers we're about to start streaming another file");
			}

			// Observers get START once, then FILE_START for each entry, then FILE_END or ERROR for
			// that entry, and END after the loop. These events are sent only for streamed-direct
			// requests.
			if (afrequest.isStreamedDirect()) {
				observable.notifyObservers(new StreamObservation(StreamObservable.FILE_START, entry));
			}

			// The value is read to keep the stream in step; the code only logs it.
			if (!isV1HashFileFormat) {
				metaLen = ctx.din.readUnsignedShort();
				if (log.isDebugEnabled()) {
					log.debug("meta data len: " + metaLen);
				}
			}

			log.info("Getting file type");
			// A -1 at end of stream becomes a char that matches no case, so it is handled like an
			// unknown type.
			type = (char) ctx.in.read();
			log.info("File type is " + type);
			if (log.isDebugEnabled()) {
				log.debug("type: " + type + " (" + (int) type + ")");
			}

			HashEntryStreamConsumer consumer;
			switch (type) {
				case 'f':
					consumer = fullConsumer;
					break;
				case 'p':
					consumer = patchConsumer;
					break;
				case 'u':
					consumer = unConsumer;
					break;
				default:
					consumer = null;
			}

			// An unknown type byte stops the whole transfer, because the remaining bytes can no
			// longer be framed.
			if (consumer == null) {
				ctx.error = -2;
				String errMsg = ctx.COMMS_ERROR_STR + ": " + $L("A_B_C_Invalid_file_type");
				ctx.logger.prlogErr(errMsg);
				ctx.logger.logError(errMsg);
				if (afrequest.isStreamedDirect()) {
					observable.notifyObservers(new StreamObservation(StreamObservable.ERROR, entry));
				}
				throw new TransferException(errMsg);
			}

			// Patch and uncompressed payloads first call serverBusy(false); full payloads do not.
			if (type == 'p' || type == 'u') {
				ctx.serverBusy(false);
			}

			try {
				log.info("Consuming stream");
				consumer.consumeStream(ctx.in, entry);

				// With the V1 format, each patch stream is answered with a single zero byte once
				// it has been consumed.
				if (isV1HashFileFormat) {
					//reply with zero byte for patch streams
					if (type == 'p') {
						log.info("Writing 0 byte for type p");
						ctx.bout.write(0);
						ctx.bout.flush();
					}
				}
			} catch (IOException e) {
				afrequest.addErrorEntry(entry);
				if (log.isDebugEnabled()) {
					log.debug("Error consuming stream: ", e);
				}
				it.remove();
				if (afrequest.isStreamedDirect()) {
					observable.notifyObservers(new StreamObservation(StreamObservable.ERROR, entry));
				}

				throw e;
			} catch (TransferException e) {
				ctx.logger.logWarning(e.getMessage());
				ctx.error = consumer.getError();
				if (log.isDebugEnabled()) {
					log.debug("Error consuming stream: ", e);
				}

				afrequest.addErrorEntry(entry);
				it.remove();
				if (afrequest.isStreamedDirect()) {
					observable.notifyObservers(new StreamObservation(StreamObservable.ERROR, entry));
				}
				// finally still runs before the continue, so the consumer is finished either way.
				continue;
			} finally {
				if (log.isDebugEnabled()) {
					log.debug("Consumer finish");
				}
				consumer.finish();
				if (log.isDebugEnabled()) {
					log.debug("Consumer finish done");
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("Notifying observers that we are finished streaming a file");
			}

			if (afrequest.isStreamedDirect()) {
				observable.notifyObservers(new StreamObservation(StreamObservable.FILE_END, entry));
			}

			if (log.isDebugEnabled()) {
				log.debug("Notification done");
			}

			// Successful entries are removed from the hash file too, which is why a fully
			// processed hash file ends up empty.
			it.remove();

			// This checks the field set in init, not the request's own flag; streamed-direct
			// requests may have a different value for that flag.
			if (this.hotDecompress && afrequest.isRestorePermissions()) {
				if (log.isDebugEnabled()) {
					log.debug("Setting meta info");
				}

				if (afrequest.isToOriginalLocation()) {
					RestoreCommandUtils.restoreMetaInfo(entry.getFdata().getFullPath(), entry.getFdata(), ctx.logger);
				} else if (consumer.getOutFile() != null) {
					RestoreCommandUtils.restoreMetaInfo(consumer.getOutFile().getAbsolutePath(), entry.getFdata(), ctx.logger);
				}

				ctx.logger.logFine($L("PR_D_Restored_a_file") + " " + entry.getFdata().getFullPath());
			} else {
				afrequest.addRetrievedEntry(entry);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Done processing entries. Notifying observers");
		}

		if (afrequest.isStreamedDirect()) {
			observable.notifyObservers(new StreamObservation(StreamObservable.END));
		}

		if (ctx.showProgress) {
			ctx.stats.setCurrentFileName(" ");
			ctx.stats.finished();
		}

		if (log.isDebugEnabled()) {
			log.debug("Doing last read");
		}

		// Reads one final byte from the server. An I/O failure here is ignored, so the transfer
		// still counts as complete.
		try {
			ctx.in.read();
		} catch (IOException e) {
		}

		if (log.isDebugEnabled()) {
			log.debug("Last read done");
		}

	}

	/**
	 * Opens a directory session in the same SSL-dependent way as the other requests, then reads
	 * the directory.
	 */
	private void getArchiveDirectory(ArchiveDirectoryRequest request) throws IOException, TransferException, InterruptedException, IndexException {
		if (!UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED.getBoolean(ctx.settings)) {
			if (log.isDebugEnabled()) log.debug("getArchiveDirectory: non-SSL");
			ctx.setupNonSecurePort();
		} else {
			if (log.isDebugEnabled()) log.debug("getArchiveDirectory: SSL");
		}

		ctx.setProperty("request", "restore directory");
		if (!UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED.getBoolean(ctx.settings)) {
			ctx.sendFileServerRequest();
		} else {
			ctx.loginAndAuthenticate(false);
		}

		this.receiveArcDir(request);
	}

	/**
	 * Logs every failure of the file transfer at error level, unchecked ones included, and
	 * rethrows each one unchanged so callers still see the original type.
	 */
	private void receiveArcFiles() throws IOException, TransferException, InterruptedException {
		try {
			doReceiveArcFiles();
		} catch (RuntimeException ex) {
			log.error("Error while receiving files: " + ex.getMessage(), ex);
			throw ex;
		} catch (IOException ex) {
			log.error("IO Error while receiving files: " + ex.getMessage(), ex);
			throw ex;
		} catch (TransferException ex) {
			log.error("Transfer Error while receiving files: " + ex.getMessage(), ex);
			throw ex;
		} catch (InterruptedException ex) {
			log.error("Receive files interrupted", ex);
			throw ex;
		}


	}

	/**
	 * Saves the index stream as a file in the application's database directory and returns that
	 * file's absolute path.
	 */
	private String receiveIndexFile(Date date) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("receiveIndexFile(): receiving index file...");
		}

		long size = ctx.din.readLong();

		RxMonitorStream mon = new RxMonitorStream(ctx.in, ctx.wd, ctx.totalProgress);
		// The monitor maximum is the size in KiB, computed as in receiveIndexDatabase.
		mon.setMaximum((int) size / 1024);
		// The file name is the directory date in milliseconds. For example, 1000 ms gives
		// "1000.idx", and a later fetch for the same date writes to the same name.
		File archiveFile = new File(new ApplicationFilesImpl().getFile(AppFile.DB_DIR), Long.toString(date.getTime()) + ".idx");

		// try-with-resources closes the writer even when saving fails part-way through.
		try (IndexFileWriter writer = new IndexFileWriter(dataPackStreamProvider, archiveFile)) {
			InputStream inputStream = new DataPackInputStream(mon);
			inputStream = decoupledStreamProvider.getStream(size, inputStream);
			IndexFile.save(inputStream, false, writer);
		}

		return archiveFile.getAbsolutePath();
	}

	/**
	 * Runs restoreFiles and maps failures to ctx.error codes the same way doPushRestore does. Each
	 * message is also written to the class logger at error level.
	 */
	public void doGetArcFiles() {
		try {
			if (log.isDebugEnabled()) {
				log.debug("doGetArcFiles: start");
			}
			restoreFiles();
		} catch (FileNotFoundException e) {
			ctx.error = -20;
			ctx.logger.prlogErr(ctx.FILE_NOT_FOUND_STR);
			String msg = $L("A_B_C_Unable_to_open_file_for_receive") + " - " + e.getMessage();
			ctx.logger.logError(msg, e);
			log.error(msg, e);
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("IOException", e);
			}
			ctx.error = -2;
			ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
			String msg = $L("A_B_C_Communications_Error") + " " + e.getMessage();
			ctx.logger.logError(msg, e);
			log.error(msg, e);
		} catch (InterruptedException ie) {
			log.debug("InterruptedException", ie);
			ctx.error = -12;
			String msg = $L("Interrupted_by_user");
			ctx.logger.prlogErr(msg);
			ctx.logError(msg);
			log.error(msg, ie);
		} catch (TransferException te) {
			if (log.isDebugEnabled()) {
				log.debug("TransferException", te);
			}
			String msg = $L("A_B_C_Restore_archive_files_failed");
			ctx.logger.prlogErr(msg);
			ctx.logger.logError(msg, te);
			log.error(msg, te);
			if (ctx.error == 0) {
				ctx.error = -2;
			}
		}

	}

	/**
	 * Takes the request from the context, so the context must hold an ArchiveDirectoryRequest or
	 * the cast fails.
	 */
	public void doGetArcDir() {
		ArchiveDirectoryRequest request = (ArchiveDirectoryRequest) ctx.request;
		this.doGetArcDir(request);
	}

	/**
	 * Catches the failures of a directory fetch and records the outcome in ctx.error for the
	 * caller.
	 */
	private void doGetArcDir(ArchiveDirectoryRequest request) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("doGetArcDir: start");
			}
			this.getArchiveDirectory(request);
		} catch (IndexException sEx) {
			log.debug("IndexException", sEx);
			ctx.error = -2;
			ctx.logger.prlogErr($L("A_B_C_Error_writing_to_local_database") + ": " + sEx.getMessage());
			ctx.logger.logError($L("A_B_C_Error_writing_to_local_database"), sEx);
		} catch (IOException e) {
			log.debug("IOException", e);
			ctx.error = -2;
			ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
			ctx.logError($L("A_B_C_Communications_Error") + " " + e.getMessage(), e);
		} catch (InterruptedException ie) {
			log.debug("InterruptedException", ie);
			// As in the date-list handlers, an existing -4 survives the interrupt and no message
			// is printed.
			if (ctx.error != -4) {
				ctx.error = -12;
				ctx.logger.prlogErr($L("Interrupted_by_user"));
				ctx.logError($L("Interrupted_by_user"));
			}
		} catch (TransferException te) {
			if (log.isDebugEnabled()) {
				log.debug("TransferException", te);
			}

			ctx.logger.prlogErr($L("A_B_C_Restore_Directory_Failed"));
			ctx.logError($L("A_B_C_Restore_Directory_Failed"));
			if (ctx.error == 0) {
				ctx.error = -2;
			}
		}

	}

}
