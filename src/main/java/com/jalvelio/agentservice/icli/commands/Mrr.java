/*
 * Answers shell questions about the latest restore: where its log lives, what the log says, and
 * its timing figures. The two log commands each ask LoggingImpl for the last "restore" log path
 * and treat a path without text as no log. The measurement command instead reads the bean held by
 * the stats collector plugin.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentservice.logging.LoggingImpl;
import com.jalvelio.agentservice.modules.stats.MeasurementsCollector;
import com.jalvelio.agentservice.stats.Measurements;
import com.jalvelio.util.text.StringUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

@IcliDocBrief("Ask questions about the most recent restore")
public class Mrr
{
	@IcliDocBrief("Outputs the full path to the most recent backup log file")
	public void execLogpath(IcliInput i, IcliOutput o) throws IOException
	{
		String lastLogfilePath = new LoggingImpl().getLastLogfilePath("restore");
		if (StringUtils.hasText(lastLogfilePath))
		{
			o.writeLine(lastLogfilePath);
		}
		else
		{
			o.writeErrorLine("Error: No backup log file found");
		}
	}
	
	@IcliDocBrief("Outputs the content of the most recent restore log file")
	@IcliUsage("[regex filter]")
	@IcliUsageExample("(E|e)rror")
	public void execLogdump(IcliInput i, IcliOutput o) throws IOException
	{
		String[] tokens = i.getSplittedLine();
		
		// The filter is the third token. An invalid regex throws PatternSyntaxException here,
		// before any file is opened. find() matches anywhere in a line, so "(E|e)rror" keeps every
		// line that contains error or Error.
		Pattern filter = tokens.length > 2 ? Pattern.compile(tokens[2]) : null;
		String lastLogfilePath = new LoggingImpl().getLastLogfilePath("restore");
		
		if (StringUtils.hasText(lastLogfilePath))
		{
			boolean anyOutput = false;
			// The reader is closed in the finally block, so the file handle is released even if
			// writing to the output fails midway through the log.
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
			{
				o.writeLine(); // print out a single newline for clarity when no results were outputted
			}
		}
		else
		{
			o.writeErrorLine("No restore log file found");
		}
	}
	
	@IcliDocBrief("Prints out the measurements for the last restore (currently "
			+ "only push restores)")
	public void execMeasurements(IcliInput i, IcliOutput o) throws IOException {
		// The collector is looked up in the manager context by plugin id and cast to
		// MeasurementsCollector.
		MeasurementsCollector mc = (MeasurementsCollector) Manager.getInstance().getContext().getPluginById("1002");
		Measurements m = mc.getLastMeasurementsBean();
		
		// A set restore end is taken as the sign that measurements exist. The three lines then
		// report the bean's transfer start, transfer end and restore end values under those
		// labels.
		if (m.getRestoreEnd() != null) {
			o.writeNvpLine("PreRestore", m.getTransferStart());
			o.writeNvpLine("Restore", m.getTransferEnd());
			o.writeNvpLine("Total", m.getRestoreEnd());
		} else {
			o.writeLine("No last measurements to get");
		}
	}
}
