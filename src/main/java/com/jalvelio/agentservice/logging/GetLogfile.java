/*
 * Returns one named file from the log directory as deflate-compressed bytes. It first checks that
 * the name resolves inside that directory and that the file is within the size limit in megabytes.
 */
package com.jalvelio.agentservice.logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.log4j.Logger;

public class GetLogfile {
	private String logFileName;
	private File logDir;
	private final int maximumLogTransferSizeInMB;
	private static Logger logger = Logger.getLogger(GetLogfile.class);


	public GetLogfile(File logDir, String logFileName, int maximumLogTransferSizeInMB) {
		this.logFileName = logFileName;
		this.logDir = logDir;
		this.maximumLogTransferSizeInMB = maximumLogTransferSizeInMB;
	}


	public byte[] execute() throws IOException {
		logger.info("Retrieving log file: "+logFileName);
		File logFile = resolveInLogDir(logDir, logFileName);
		InputStream in = new FileInputStream(logFile);

		// For a limit of 5 the cap is 5 * 1024 * 1024 = 5,242,880 bytes; a larger file is closed
		// and rejected.
		if (logFile.length() > (maximumLogTransferSizeInMB*1024*1024)) {
			in.close();
			logger.warn("Log file size too big for RPC");
			throw new IOException("log file too big to send via XML-RPC");
		}

		byte[] buf = new byte[16384];
		// The initial capacity guesses a third of the file size; the buffer grows if needed.
		ByteArrayOutputStream bout = new ByteArrayOutputStream((int)(logFile.length()/3));
		OutputStream out = new DeflaterOutputStream(bout, new Deflater(Deflater.BEST_COMPRESSION));
		int r;
		while((r = in.read(buf, 0, buf.length)) > -1) {
			out.write(buf, 0, r);
		}
		in.close();
		// Closing the deflater stream writes the remaining compressed data, so it must happen
		// before toByteArray.
		out.close();
		return bout.toByteArray();
	}


	private static File resolveInLogDir(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String basePath = (dir != null ? dir : new File("")).getCanonicalPath();
		// The trailing separator stops a sibling such as logs2 from passing as inside logs; a null
		// dir is checked against the working directory.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("log file is not in the log directory");
		}
		return file;
	}
}
