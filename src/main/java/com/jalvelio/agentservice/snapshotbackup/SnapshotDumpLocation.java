/*
 * Lists snapshot dumps under a dump path, inside a subdirectory named by AccountGUID when that
 * setting exists. Subdirectories whose names parse as positive longs are collected and sorted
 * descending by path. Each one becomes a SnapshotDump whose date is parsed from the name as UTC
 * yyyyMMddHHmmss. Only dumps with an index file are yielded.
 */
package com.jalvelio.agentservice.snapshotbackup;

import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.file.DirIterator;
import com.jalvelio.util.file.DirIteratorFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

public class SnapshotDumpLocation implements Iterable<SnapshotDump> {

    final File dumpPath;
    final File accountPath;

    public SnapshotDumpLocation(final File dumpPath) {
        this.dumpPath = dumpPath;
        // Without an AccountGUID, dumps are looked for directly in the dump path.
        Properties accountSettingsProperties = BackupCoreFactory.getAccountSettings();
        String accountGUID = accountSettingsProperties.getProperty("AccountGUID");
        if (accountGUID != null)
            this.accountPath = new File(dumpPath, accountGUID);
        else
            this.accountPath = dumpPath;
    }

    /**
     * A missing account directory gives an empty list. Names that are not numbers are skipped
     * through NumberFormatException, and zero or negative values are left out.
     */
    private List<File> getSnapshotPaths() throws IOException {
        if (!accountPath.exists())
            return Collections.emptyList();

        final DirIterator it = DirIteratorFactory.createIterator(accountPath.getAbsolutePath());
        try {
            List<File> result = new ArrayList<File>();
            while (it.hasMoreFiles()) {
                final FileInfo info = it.nextFile();
                try {
                    if (info.isDirectory() && Long.parseLong(info.getFileName()) > 0)
                        result.add(info.getFile());
                } catch (NumberFormatException e) {
                    //ignore
                }
            }
            // File.compareTo compares path names as text, so a name "9" sorts before "10". For
            // names of equal length this is descending numeric order.
            Collections.sort(result, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o2.compareTo(o1);
                }
            });
            return result;
        } finally {
            // The directory iterator is closed even when reading or sorting fails.
            it.close();
        }
    }


    @Override
    public Iterator<SnapshotDump> iterator() {
        final List<File> snapshotPaths;
        try {
            snapshotPaths = getSnapshotPaths();
        } catch (final Exception e) {
            // Iterable.iterator cannot throw checked exceptions, so listing failures surface as
            // IllegalStateException.
            throw new IllegalStateException(e.getMessage());
        }
        // A fresh format is made on each call, so separate iterators never share a
        // SimpleDateFormat. The UTC calendar makes the parsed dates independent of the local zone.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        return Itq.from(snapshotPaths).select(new Transform<File, SnapshotDump>() {
                    @Override
                    public SnapshotDump transform(File input) {
                        try {
                            return new SnapshotDump(input, format.parse(input.getName()));
                        } catch (ParseException e) {
                            // A numeric name that is not a valid timestamp yields null, which the
                            // where step removes.
                            return null;
                        }
                    }
                }).
                where(new Transform<SnapshotDump, Boolean>() {
                    @Override
                    public Boolean transform(SnapshotDump input) {
                        // Drops null entries and dumps whose index file exists under neither
                        // spelling.
                        if (input == null)
                            return false;
                        File f = new File(input.getIndexPath());
                        return f.exists();
                    }
                }).iterator();
    }

}
