/*
 * Exposes the log4j logger hierarchy to the interactive CLI: listing the current loggers and their
 * levels, reading and changing one logger's level at runtime, listing the level constants, and
 * dumping the service log files found in the install directory. Each command works directly on the
 * static LogManager and root logger, so a level change affects the whole process at once. The name
 * root, in any letter case, selects the root logger; other names must match an existing logger
 * exactly.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.invoke.itql.IterableI;
import com.jalvelio.util.invoke.itql.Itq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.regex.Pattern;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@IcliDocBrief("Interact with the service logger")
public class Slog {

	@IcliDocBrief("List all the logger categories")
	public void execLs(IcliInput i, IcliOutput o) throws IOException {
        // getCurrentLoggers returns a raw Enumeration, so it is wrapped and cast to Category for
        // the loop. The root logger is not among the results and is written separately at the end.
        @SuppressWarnings("rawtypes")
		Enumeration loggersE = LogManager.getCurrentLoggers();
        IterableI<Category> loggers = Itq.from(loggersE).cast(Category.class);
        // first suppresses the separator before the first block, and any adds one after the last,
        // so the final ROOT block is also separated. For two loggers A and B the output is A, ::,
        // B, ::, ROOT; with none it is just ROOT.
        boolean first = true;
        boolean any = false;
        for (Category c : loggers) {
            any = true;
            if (first) {
                first = false;
            } else {
                o.writeLine("::");
            }
            o.writeNvpLine("Name", c.getName());
            // getLevel returns only a level set on this logger itself, so a logger that inherits
            // its level shows null.
            o.writeNvpLine("Level", c.getLevel());
        }
        if (any) {
            o.writeLine("::");
        }
        o.writeNvpLine("Name", "ROOT");
        o.writeNvpLine("Level", Logger.getRootLogger().getLevel());
	}

    @IcliDocBrief("Gets the log level of a logger category")
    @IcliUsage("<logger-name-case-sensitive>")
    @IcliUsageExample("CacheUpdater")
    public void execGetlevel(IcliInput i, IcliOutput o) throws IOException {
        String logger = i.getArg(0, null);
        if (logger == null) {
            o.writeErrorLine("Logger name expected");
            return;
        }
        Logger l = null;
        // Only the root name is compared case-insensitively. Other names go to LogManager.exists,
        // which returns null instead of creating a logger when the name is unknown.
        if ("root".equals(logger.toLowerCase())) {
            l = Logger.getRootLogger();
        } else {
            l = LogManager.exists(logger);
        }
        if (l != null) {
            o.writeLine(l.getLevel());
        } else {
            o.writeErrorLine("No such logger");
        }
    }

    @IcliDocBrief("Sets the log level of a logger category")
    @IcliUsage("<logger-name-case-sensitive>=<level-mnemonic>")
    @IcliUsageExample("CacheUpdater=WARN")
    public void execSetlevel(IcliInput i, IcliOutput o) throws IOException {
        String keyValPair = i.getArg(0, "");
        // The split must yield exactly two parts, so a=b=c, a bare name and an empty argument are
        // rejected. Name= is also rejected, because split drops the trailing empty part and leaves
        // one element.
        String[] kvp = keyValPair.split("=");
        if (kvp.length != 2) {
            o.writeErrorLine("Invalid format. Expected loggername=levelname");
            return;
        }
        Logger l = null;
        if ("root".equals(kvp[0].toLowerCase())) {
            l = Logger.getRootLogger();
        } else {
            l = LogManager.exists(kvp[0]);
        }
        if (l != null) {
            // Level.toLevel maps an unrecognised mnemonic to DEBUG instead of reporting an error,
            // so any value after = sets some level.
            l.setLevel(Level.toLevel(kvp[1]));
            o.writeLine("");
        } else {
            o.writeErrorLine("No such logger");
        }
    }

    @IcliDocBrief("Lists the built-in log levels")
    public void execLslevels(IcliInput i, IcliOutput o) throws IOException {
        // Reflects over the public fields of Level and prints those whose declared type is exactly
        // Level, which are its static constants such as WARN. f.get(null) works because those
        // fields are static; fields of any other type are skipped.
        Field[] fields = Level.class.getFields();
        for (Field f : fields) {
            if (Level.class.equals(f.getType())) {
                try {
                    Object l = f.get(null);
                    o.writeLine(l);
                } catch (IllegalAccessException e) {
                    o.writeErrorLine(e.getMessage());
                }
            }
        }
    }

    @IcliDocBrief("Dumps the backupservice logs")
    @IcliUsage("[regex filter]")
    @IcliUsageExample("(E|e)rror")
    public void execDump(IcliInput i, IcliOutput o) throws IOException {
        String f = i.getArg(0, null);
        // The optional first argument is a regular expression, and an invalid one makes
        // Pattern.compile throw PatternSyntaxException. A line is kept when find matches anywhere
        // in it, not only when the whole line matches.
        Pattern filter = f != null ? Pattern.compile(f) : null;
        // Accepts every file in the install directory whose name starts with backupservice.log,
        // including names with anything after that prefix.
        File[] logs = Files.getInstallDir().listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("backupservice.log");
            }
        });
        // Sorting by modification time, oldest first, prints the logs in time order. The long
        // difference is mapped to -1, 0 or 1 rather than cast to int, so a large gap between times
        // cannot overflow and flip the sign.
        Arrays.sort(logs, new Comparator<File>() {
            public int compare(File o1, File o2) {
                long l = o1.lastModified() - o2.lastModified();
                if (l < 0) {
                    return -1;
                } else if (l > 0)  {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        boolean any = false;
        for (File log : logs) {
            // Each reader is closed in finally, so an exception while reading or writing does not
            // leave the file open.
            BufferedReader in = new BufferedReader(new FileReader(log));
            try {
                String strline;
                while ((strline = in.readLine()) != null) {
                    if (filter != null && !filter.matcher(strline).find()) {
                        continue;
                    }
                    o.writeLine(strline);
                    any = true;
                }
            } finally {
                in.close();
            }
        }
        // An empty line is written when no log exists or nothing matched the filter, so such a run
        // still produces output.
        if (!any) {
            o.writeLine("");
        }
    }
}
