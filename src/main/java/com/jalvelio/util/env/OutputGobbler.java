package com.jalvelio.util.env;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Reads a process's standard output and error on daemon threads so that the process cannot block on full pipes;
 * the lines go to a logger at debug level.
 */
public final class OutputGobbler {

	private static final Logger defaultLog = Logger.getLogger(OutputGobbler.class);

	private OutputGobbler() {
	}

	public static void startGobblingOutput(Process process) {
		startGobblingOutput(process, defaultLog);
	}

	public static void startGobblingOutput(Process process, Logger log) {
		gobble(process.getInputStream(), log, "out");
		gobble(process.getErrorStream(), log, "err");
	}

	private static void gobble(final InputStream in, final Logger log, final String name) {
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
				String line;
				while ((line = r.readLine()) != null) {
					if (log.isDebugEnabled()) {
						log.debug(name + "> " + line);
					}
				}
			} catch (IOException e) {
				log.debug("Process " + name + " stream closed: " + e.getMessage());
			}
		}, "OutputGobbler-" + name);
		t.setDaemon(true);
		t.start();
	}
}
