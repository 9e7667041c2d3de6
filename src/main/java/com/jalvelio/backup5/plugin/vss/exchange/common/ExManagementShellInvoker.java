/*
 * Runs command lines in PowerShell loaded with the Exchange Management Shell console file. The
 * commands are fed through standard input, and the caller gets the process exit code. The
 * constructor fails early with FileNotFoundException when the install directory or the console
 * file is missing.
 */
package com.jalvelio.backup5.plugin.vss.exchange.common;

import com.jalvelio.util.env.OutputGobbler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

public class ExManagementShellInvoker {

	private final File exConsoleFile;
	private final String POWERSHELL = "Powershell.exe";

	public ExManagementShellInvoker(File exchangeRootPath) throws FileNotFoundException {
		if (!exchangeRootPath.isDirectory()) {
			throw new FileNotFoundException("Exchange Install Directory not found: "
											+ exchangeRootPath.getAbsolutePath());
		}
		// The console file is expected at <root>/bin/exshell.psc1.
		this.exConsoleFile = new File(new File(exchangeRootPath, "bin"), "exshell.psc1");
		if (!exConsoleFile.isFile()) {
			throw new FileNotFoundException("Exchange Management Shell console file not found: "
											+ exConsoleFile.getAbsolutePath());
		}
	}

	/**
	 * "-command -" makes PowerShell read commands from stdin, one per line, in the order given.
	 * The method blocks until the process ends.
	 */
	public int exec(String... commandLines) throws IOException {
		Process p = Runtime.getRuntime().exec(new String[]{
			POWERSHELL, "-PSConsoleFile", exConsoleFile.getAbsolutePath(), "-command", "-"
		});
		PrintWriter out = new PrintWriter(p.getOutputStream());
		for (String s : commandLines) {
			out.println(s);
		}
		out.flush();
		// Closing stdin ends the input, which lets PowerShell finish after the last command.
		out.close();
		// Output is drained in the background so a full pipe buffer cannot stall the process
		// before waitFor returns.
		OutputGobbler.startGobblingOutput(p);
		try {
			p.waitFor();
			return p.exitValue();
		} catch (InterruptedException e) {
			// Interruption is turned into an IOException with the original exception as its cause,
			// matching the method's declared exception.
			IOException exception = new IOException("Exchange Management Shell operation interrupted.");
			exception.initCause(e);
			throw exception;
		}
	}
}
