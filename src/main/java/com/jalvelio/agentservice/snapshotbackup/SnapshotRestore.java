package com.jalvelio.agentservice.snapshotbackup;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.file.DirIterator;
import com.jalvelio.util.file.DirIteratorFactory;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.file.TemplatePath;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;
import com.google.common.collect.Iterators;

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
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Lists the snapshot directories under the configured restore path and turns them into dumps whose
 * index file exists.
 */
public class SnapshotRestore {

    public static Logger LOGGER = Logger.getLogger("Snapshot Restore");

    public SnapshotRestore() {
    }


    /**
     * Get the list of the disk restore sources.
     * When disk restore source is not set then returns immediately. When it is set
     * then it scans the directory and returns the list of the directories (no files).
     * The entries must be acceptable as the timestamp(YYYYMMDDhhmmss) values.
     *
     * @return The list of the disk restore sources.
     * @throws IOException In case of problems with the enumerating the restore
     *                     sources.
     */
    public static List<File> getSnapshotPaths() throws IOException {
        // When the show setting is off, nothing is scanned and an empty list is returned, never
        // null.
        boolean settingOn = Shortcuts.$UB(UserSetting.DR_DISK_RESTORE_SHOW);
        if (!settingOn) {
            return Collections.emptyList();
        }

        final File snapshotRestorePath = (File) Shortcuts.$UO(UserSetting.DR_DISK_RESTORE_PATH, TemplatePath.class);

        // A missing path, or one that is not a directory, is logged and gives an empty list rather
        // than an exception.
        if (!snapshotRestorePath.isDirectory()) {
            LOGGER.error("Snapshot restore directory specified but not found.");
            return Collections.emptyList();
        }

        final DirIterator it = DirIteratorFactory.createIterator(snapshotRestorePath.getAbsolutePath());
        // The finally block closes the directory iterator even when enumeration throws.
        try {
            final List<File> tmp = new ArrayList<File>();
            while (it.hasMoreFiles()) {
                final FileInfo fileInfo = it.nextFile();

                try {
                    // Only directories whose whole name parses as a positive long are kept. Names
                    // like "0", "abc" or ones beyond the long range are skipped silently.
                    if (fileInfo.isDirectory() && (Long.parseLong(fileInfo.getFileName()) > 0L)) {
                        tmp.add(fileInfo.getFile());
                    }
                } catch (NumberFormatException ex) {
                }
            }

            //Better use the parsed date for comparison, but the directory names are
            //not garbage. At least not so often.
            Collections.sort(tmp, new Comparator<File>() {

                // Reversed path comparison puts the newest first. This only holds for names of
                // equal length, such as the 14-digit timestamps, because the comparison is by
                // characters, not by number.
                public int compare(File o1, File o2) {
                    return o2.compareTo(o1);
                }
            });

            return tmp;
        } finally {
            it.close();
        }
    }

    /**
     * Each path is mapped to a dump in the given order. Names that do not parse as yyyyMMddHHmmss,
     * and dumps without an existing index file, are dropped.
     */
    public static Iterator<SnapshotDump> getValidSnapshotDumps() throws IOException {
        final List<File> snapshotPaths = getSnapshotPaths();
        if (snapshotPaths.size() == 0) {
            return Iterators.<SnapshotDump>emptyIterator();
        }

        // The transform shares this SimpleDateFormat, which is lenient by default and not
        // thread-safe, so the returned iterator belongs to one thread.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // Directory names are read as UTC, whatever the host time zone.
        format.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")));

        final Itq<SnapshotDump> itq = Itq.from(snapshotPaths).
                select(new Transform<File, SnapshotDump>() {

                    public SnapshotDump transform(File input) {
                        try {
                            return new SnapshotDump(input, format.parse(input.getName()));
                        } catch (ParseException ex) {
                        }
                        // Null marks an unparsable name; the where step removes it.
                        return null;
                    }
                }).
                where(new Transform<SnapshotDump, Boolean>() {

                    public Boolean transform(SnapshotDump input) {
                        if (input == null) {
                            return false;
                        }

                        final File f = new File(input.getIndexPath());
                        return f.exists();
                    }
                });
        return itq.iterator();
    }
}
