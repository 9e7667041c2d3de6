package com.jalvelio.agentframework.index;

import com.jalvelio.agentframework.indexing.PathUtils;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.invoke.constructs.IoOperation;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Visits the files of a path hash directory (&lt;dir&gt;/&lt;name hash&gt;[.ext]: the cache, or one two hex digit
 * bucket of the payload) together with the path the index of the last backup gives the hash.
 */
public class PathHashDirForEach {
    private final File indexDatabase;

    /** Data of a visited file. */
    public static class Data {
        private final FileInfo file;
        private final String indexPath;

        Data(FileInfo file, String indexPath) {
            this.file = file;
            this.indexPath = indexPath;
        }

        public FileInfo getFile() {
            return file;
        }

        /** The indexed path of the name hash, or null when the index does not know it. */
        public String getIndexPath() {
            return indexPath;
        }
    }

    public PathHashDirForEach() {
        indexDatabase = Files.getFile(AppFile.OLD_INDEX_DATABASE);
    }

    /**
     * @param dir the path hash directory, whose files are visited (not those of its subdirectories)
     * @param pattern glob pattern the file names must match, e.g. "*" or "A1*.cache"
     */
    public void foreach(File dir, String pattern, IoOperation<Data> operation) throws IOException, IndexException {
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        Database db = null;
        try {
            if (indexDatabase.isFile()) {
                db = new Database();
                db.open(indexDatabase.getAbsolutePath());
            }
            for (File file : sorted(dir.listFiles())) {
                if (file.isFile() && matcher.matches(Paths.get(file.getName()))) {
                    operation.perform(new Data(new FileInfo(file.toPath()), lookUp(db, file.getName())));
                }
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private static File[] sorted(File[] files) {
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String lookUp(Database db, String fileName) throws SQLiteException {
        if (db == null) {
            return null;
        }
        int dot = fileName.indexOf('.');
        String hash = dot < 0 ? fileName : fileName.substring(0, dot);
        String path = db.execScalar("select dirname || name from backuplist bl, backuplistdirs bd "
                + "where bl.namehash = '%s' and bl.dir_id = bd.ROWID", Database.encodeString(hash.toUpperCase()));
        return path == null ? null : PathUtils.decodeString(path);
    }
}
