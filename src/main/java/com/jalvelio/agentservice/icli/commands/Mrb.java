/*
 * Answers questions about the most recent backup. The log path and log content come from
 * LoggingImpl's last "backup" log file. Timings come from the MeasurementsCollector plugin's last
 * measurements. The backup date is taken from the modification time of the OLD_INDEX file.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentservice.icli.helpers.IcliFormats;
import com.jalvelio.agentservice.logging.LoggingImpl;
import com.jalvelio.agentservice.modules.stats.MeasurementsCollector;
import com.jalvelio.agentservice.stats.Measurements;
import com.jalvelio.util.text.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@IcliDocBrief("Ask questions about the most recent backup")
public class Mrb
{
    @IcliDocBrief("Outputs the full path to the most recent backup log file")
    public void execLogpath(final IcliInput i, final IcliOutput o) throws IOException
    {
        // A null or empty path means no backup log exists yet and is reported as an error.
        String lastLogfilePath = new LoggingImpl().getLastLogfilePath("backup");

        if (StringUtils.hasText(lastLogfilePath)) o.writeLine(lastLogfilePath);
        else o.writeErrorLine("No backup log file found");
    }

    @IcliDocBrief("Outputs the content of the most recent backup log file")
    @IcliUsage(
        "[regex filter]"
    )
    @IcliUsageExample("(E|e)rror")
    public void execLogdump(final IcliInput i, final IcliOutput o) throws IOException
    {
        String f = i.getArg(0, null);

        // The optional regex is applied with find(), so a line is printed if it contains a match
        // anywhere.
        Pattern filter = (f != null ? Pattern.compile(f) : null);

        String lastLogfilePath = new LoggingImpl().getLastLogfilePath("backup");

        if (StringUtils.hasText(lastLogfilePath))
        {
            boolean anyOutput = false;
            BufferedReader r = new BufferedReader(new FileReader(lastLogfilePath));
            try
            {
                String logLine;
                while ((logLine = r.readLine()) != null) {
                    if (filter != null) {
                        Matcher matcher = filter.matcher(logLine);
                        if (!matcher.find()) continue;
                    }
                    o.writeLine(logLine);
                    anyOutput = true;
                }
            }
            finally
            {
                // The reader is closed in finally so the log file is released even if writing
                // output fails.
                r.close();
            }

            // An empty line is written when no line passed the filter, so the command still
            // produces output.
            if (!anyOutput) o.writeLine("");
        }
        else
        {
            o.writeErrorLine("No backup log file found");
        }
    }

    @IcliDocBrief("Prints out soime measurements for the last backup. All times in milliseconds")
    public void execMeasurements(final IcliInput i, final IcliOutput o) throws IOException
    {
    	// The plugin registered under this id is looked up in the manager's context and cast to
    	// MeasurementsCollector.
    	MeasurementsCollector mc = (MeasurementsCollector) Manager.getInstance().getContext().getPluginById("1002");
        Measurements m = mc.getLastMeasurementsBean();
        
        // Only PreIndexing is checked to decide whether measurements exist; when it is set, the
        // other values are printed as they are.
        if (m.getPreIndexing() != null)
        {
            o.writeNvpLine("PreIndexing", m.getPreIndexing());
            o.writeNvpLine("Indexing", m.getIndexing());
            o.writeNvpLine("PreCacheUpdate", m.getPreCacheUpdate());
            o.writeNvpLine("CacheUpdate", m.getCacheUpdate());
            o.writeNvpLine("CompressionAndPatching", m.getCompressionAndPatching());
            o.writeNvpLine("Transfer", m.getTransfer());
            o.writeNvpLine("Total", m.getBackupStartToEnd());
        }
        else
        {
            o.writeErrorLine("No last measurements to get");
        }
    }

    @IcliDocBrief("Prints the date of the most recent backup")
    public void execDate(final IcliInput i, final IcliOutput o) throws IOException
    {
        // The last backup date is the modification time of the OLD_INDEX file, printed with the
        // CLI's date-time format; if the file is missing, an error line is written instead.
        File f = Files.getFile(Files.OLD_INDEX);
        if (f.exists())
        {
            Date date = new Date(f.lastModified());
            DateFormat df = IcliFormats.DATETIME_FORMAT;
            o.writeLine(df.format(date));
        }
        else
        {
            o.writeErrorLine("Could not determine last backup date");
        }
    }
}
