/*
 * Serves shell questions about the latest update by finding the newest .ulog file in the
 * application log directory and printing either its path or its lines. Both commands go through
 * mostRecentLog, which relies on logs to list and sort the candidates. Each command writes an
 * error line when nothing is found.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;

@IcliDocBrief("Ask questions about the most recent update")
public class Mru
{
	@IcliDocBrief("Outputs the full path to the most recent update log file")
	public void execLogpath(IcliInput i, IcliOutput o) throws IOException
	{
		File mruLog = mostRecentLog();
		if (mruLog != null)
		{
			o.writeLine(mruLog.getAbsolutePath());
		}
		else
		{
			o.writeErrorLine("No update log file found");
		}
	}
	
	/**
	 * Returns the .ulog files sorted in File's natural path order. It returns null when the log
	 * directory is missing or holds no such file, so callers never receive an empty array from it.
	 */
	private File[] logs()
	{
		File logsDir = Files.getFile(AppFile.LOG_DIR);
		if (logsDir.isDirectory())
		{
			File[] logs = logsDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".ulog");
				}
			});
			if (logs.length > 0)
			{
				Arrays.sort(logs);
				return logs;
			}
		}
		return null;
	}
	
	private File mostRecentLog()
	{
		File[] logs = logs();
		// Takes the last entry after sorting, so the result is the newest log only when the file
		// names sort in time order.
		return (logs != null ? logs[logs.length-1] : null);
	}
	
	@IcliDocBrief("Outputs the content of the most recent update log file")
	@IcliUsage("[regex filter]")
	@IcliUsageExample("(E|e)rror")
	public void execLogdump(IcliInput i, IcliOutput o) throws IOException
	{
		// The first argument, if present, becomes a regex applied with find(), so it can match
		// anywhere in a line. Without an argument, every line is printed.
		String f = i.getArg(0, null);
		Pattern filter = f != null ? Pattern.compile(f) : null;
		File lastLogfilePath = mostRecentLog();
		
		if (lastLogfilePath != null)
		{
			boolean anyOutput = false;
			BufferedReader r = new BufferedReader(new FileReader(lastLogfilePath));
			try
			{
				String logLine;
				while ((logLine = r.readLine()) != null)
				{
					if (filter == null || filter.matcher(logLine).find())
					{
						o.writeLine(logLine);
						anyOutput = true;
					}
				}
			}
			finally
			{
				r.close();
			}
			
			if (!anyOutput)
				o.writeLine(""); // print out a single newline for clarity when no results were outputted
		}
		else
		{
			o.writeErrorLine("No update log file found");
		}
	}
}
