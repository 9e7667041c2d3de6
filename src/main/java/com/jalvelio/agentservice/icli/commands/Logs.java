/*
 * Lists, dumps, deletes and archives the backup (.log) and restore (.rlog) log files in the log
 * directory. getLogs gives each command the same view: those files sorted oldest first by
 * modification time. The index printed by execLs is a position in that array, and execDump and
 * execRm rely on that order. execArchive feeds chosen files to compress, which creates a zip
 * stream the first time it is called and keeps it in fields. execArchive then closes that stream
 * and deletes the files it archived.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentservice.icli.helpers.IcliFormats;
import com.jalvelio.util.text.FormatUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@IcliDocBrief("Operations pertaining to the backup and restore logs")
public class Logs {

    /**
     * Both endings are accepted, so backup and restore logs share one index sequence.
     */
    private File[] getLogs() {
        File[] logs = Files.getFile(AppFile.LOG_DIR).listFiles(new FilenameFilter() {
            public boolean accept(final File dir, final String name) {
                return name.endsWith(".log") || name.endsWith(".rlog");
            }
        });

        Arrays.sort(logs, new Comparator<File>()
        {
            @Override
            public int compare(final File o1, final File o2) {
                // Returning only the sign, instead of casting the long difference to int, keeps
                // large time gaps from being cut down to a wrong or flipped result.
                long l = (o1.lastModified() - o2.lastModified());
                if (l < 0) return -1;
                else if (l > 0) return 1;
                else return 0;
            }
        });
        return logs;
    }

    @IcliDocBrief("Archives the oldest X log files in a zip file")
    @IcliUsage(
        "[oldest {count}] | [olderthan {yyyy-mm-dd | {Amount} months | {Amount} days | yesterday | today }]"
    )
    @IcliUsageExample("olderthan today")
    public void execArchive(final IcliInput input, final IcliOutput o) throws IOException, ParseException {
        // The keyword is read from index 2, so for "olderthan 3 days" token[2] is "olderthan",
        // token[3] is "3" and token[4] is "days".
        String[] token = input.getSplittedLine();

        File[] logs = getLogs();

        Calendar cal = Calendar.getInstance();
        DateFormat sdf = IcliFormats.DATE_FORMAT;

        // If no date form matches, cutOffDate stays 0 and no file name prefix is smaller, so
        // nothing is archived; for example "olderthan 2 weeks" archives nothing.
        int cutOffDate = 0;
        int total = 0;

        // get oldest # log file
        if(token.length >= 3) {
            if(token[2].equalsIgnoreCase("oldest")) {
                int count = Integer.parseInt(token[3]);

                // The count is clamped to the number of logs; since the array is oldest first,
                // "oldest 3" with 10 logs compresses logs[0..2] and leaves total at 3 for the
                // delete loop.
                if(count > logs.length) count = logs.length;

                while(total < count) {
                    compress(logs[total++]);
                }

                // get log files from specific date
            }else if(token[2].equalsIgnoreCase("olderthan")) {
                // olderthan today
                if(token.length == 4) {
                    // "today" takes the else branch, which uses today's formatted date, so only
                    // files dated before today fall below the cutoff.
                    if (!token[3].equalsIgnoreCase("today")) {
                        // otherwise use any specified cut off date
                        if (token[3].equalsIgnoreCase("yesterday")) {
                            cal.add(Calendar.DATE, -1); //get end of yesterday as cutoff date
                            String newDate = sdf.format(cal.getTime());
                            cutOffDate = Integer.parseInt(newDate);
                        } else {
                            // filter the - out, since the specified cutoff date will not have -
                            String date = token[3].replaceAll("-", "");
                            cutOffDate = Integer.parseInt(date);
                        }
                    } else {
                        // default cutOffDate to today
                        cutOffDate = Integer.parseInt(sdf.format(cal.getTime()));
                    }
                    // When there's 1 month as argument
                }else if(token.length == 5) {
                    // For "3 days" the calendar moves back three days from now, and that formatted
                    // date becomes the cutoff; an amount that is not a number throws
                    // NumberFormatException.
                    int unit = Integer.parseInt(token[3]);
                    String dateUnit = token[4];

                    if(dateUnit.equalsIgnoreCase("months")) {
                        cal.add(Calendar.MONTH, -unit);
                        String newDate = sdf.format(cal.getTime());
                        cutOffDate = Integer.parseInt(newDate);
                    } else if(dateUnit.equalsIgnoreCase("days")) {
                        cal.add(Calendar.DATE, -unit);
                        String newDate = sdf.format(cal.getTime());
                        cutOffDate = Integer.parseInt(newDate);
                    }
                }

                for(int i = 0; i < logs.length; i++) {
                    // The first eight characters of each file name are read as its date; a file is
                    // archived only when that number is strictly less than the cutoff.
                    int fileDate = Integer.parseInt(logs[i].getName().substring(0,8));
                    if(fileDate < cutOffDate) {
                        compress(logs[i]);
                        // Archived files are packed to the front of the array so that
                        // logs[0..total) is exactly the set to delete; total never exceeds i, so
                        // this write only touches slots the loop has already visited.
                        logs[total++] = logs[i];
                    }
                }
            }

            // The zip stream exists only if compress ran at least once, so it is closed only when
            // total is above zero.
            if (total > 0) {
                out.close();
            }
            // Delete all archived files after archiving
            for(int i=0; i < total; i++) {
                if (logs[i].delete()) {

                    // deleted file
                }
            }

            o.writeLine("Archived");

        }else{
            o.writeErrorLine("Incorrect usage");
        }

    }

    /**
     * These stream fields start empty, are set on the first compress call, and are shared by every
     * file archived in that run.
     */
    private FileOutputStream dest = null;
    private ZipOutputStream out = null;
    static final int BUFFER = 2048;

    /**
     * The zip is opened with the relative name "alogs.zip", so it is created in the process's
     * working directory. Each file becomes one entry named by its base name, and its content is
     * copied in BUFFER-sized chunks.
     */
    private void compress(File f) throws IOException {
        if(this.dest == null && this.out == null){
            this.dest = new FileOutputStream("alogs.zip");
            this.out = new ZipOutputStream(new BufferedOutputStream(dest));
        }
        String files = f.getName();
        byte data[] = new byte[BUFFER];

        // try-with-resources closes each source file; the zip entry itself is closed by the next
        // putNextEntry or when the zip stream is closed.
        try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(f), BUFFER)) {
            ZipEntry entry = new ZipEntry(files);
            out.putNextEntry(entry);

            int count;

            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
        }
    }

    @IcliDocBrief("Deletes the oldest X log files")
    public void execRm(final IcliInput input, final IcliOutput o) throws IOException
    {
        // The count is the last token; with no tokens, index -1 raises
        // ArrayIndexOutOfBoundsException and the "Count expected" branch runs.
        String[] tokens = input.getSplittedLine();
        try {
            int count = Integer.parseInt(tokens[tokens.length - 1]);

            File[] logs = getLogs();
            // Because getLogs sorts oldest first, this deletes the count oldest files; a zero or
            // negative count deletes nothing, and a failed delete is reported while the loop moves
            // on to the next file.
            for (int i = 0; i < Math.min(logs.length, count); i++)
                if (!logs[i].delete()) {
                    o.writeLine(String.format("Error deleting %s", logs[i].getName()));
                }

            o.writeLine();
        } catch(NumberFormatException e) {
            o.writeErrorLine("Count must be numeric");
        } catch(ArrayIndexOutOfBoundsException e) {
            o.writeErrorLine("Count expected");
        }
    }

    @IcliDocBrief("Dumps a log file as specified by an index")
    public void execDump(final IcliInput i, final IcliOutput o) throws IOException
    {
        String[] tokens = i.getSplittedLine();
        // tokens[3] is an optional regex; find() keeps any line that contains a match anywhere,
        // not only lines that match in full.
        Pattern filter = (tokens.length > 3 ? Pattern.compile(tokens[3]) : null);

        if (tokens.length < 3) {
            o.writeErrorLine("Log file index expected\r\n");

            return;
        }

        boolean anyOutput = false;
        String idx = tokens[2];
        try {
            // The index is a position in the same oldest-first order that execLs prints; a
            // negative or too-large index raises ArrayIndexOutOfBoundsException, which is reported
            // as "Invalid index".
            File logfilePath = getLogs()[Integer.parseInt(idx)];

            BufferedReader r = new BufferedReader(new FileReader(logfilePath));
            try {
                String logLine;
                while ((logLine = r.readLine()) != null) {
                    if (filter != null) {
                        Matcher matcher = filter.matcher(logLine);
                        if (!matcher.find()) continue;
                    }
                    o.writeLine(logLine);
                    anyOutput = true;
                }
            } finally {
                r.close();
            }
        } catch(ArrayIndexOutOfBoundsException e) {
            o.writeErrorLine("Invalid index");
            anyOutput = true;
        } catch (NumberFormatException e) {
            o.writeErrorLine("Error: Log file index must be numeric");
            anyOutput = true;
        }

        // When no line passed the filter, a single empty line is written so the command still
        // produces output.
        if(!anyOutput)
            o.writeLine();
    }

    @IcliDocBrief("Lists all the backup and restore log files")
    public void execLs(final IcliInput input, final IcliOutput o) throws IOException
    {
        try
        {
            File[] logs = getLogs();
            boolean start = true;
            DateFormat df = IcliFormats.DATETIME_FORMAT;
            int i = 0;
            for (File f : logs)
            {
                // The "::" separator goes between entries only, not before the first one.
                if (start) start = false;
                else o.writeLine("::");

                // i counts in the same order as getLogs, so the printed index is the one execDump
                // takes.
                o.writeLine(String.format("Index: %d", i));
                o.writeLine(String.format("Type: %s %s", (f.getName().endsWith(".rlog") ? "Restore" : "Backup"), "log"));
                o.writeLine(String.format("Date: %s", df.format(new Date(f.lastModified()))));
                o.writeLine(String.format("File Size: %s", FormatUtils.formatDiskSize(f.length())));
                o.writeLine(String.format("File Name: %s", f.getName()));
                i++;
            }

            o.writeLine();
        }
        catch (Exception e)
        {
            // Any failure, such as an unreadable file, is reported as one error line carrying the
            // exception message.
            o.writeErrorLine(e.getMessage());
        }
    }
}
