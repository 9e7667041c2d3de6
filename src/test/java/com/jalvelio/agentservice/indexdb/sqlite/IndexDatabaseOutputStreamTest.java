/*
 * Writes index rows into a new SQLite index file through IndexDatabaseOutputStream. It then opens
 * the same file with IndexDatabase and reads the rows back through its old-index source: the
 * directory listing, the sorted files of that directory and one full row. The second test saves
 * backup-set info for a set with no backup date and checks that no last backup time is reported.
 * Both tests build the database from settings() and files(), so every file it opens lies in the
 * temporary folder.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.index.DirectoryIndexEntry;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.FileIndexEntry;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.IndexRowEntry;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.OldBackupDirectoryId;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.OldIndexSource;
import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.ApplicationFiles;
import com.jalvelio.agentframework.settings.UserSettings;

import com.google.common.base.Optional;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;

public class IndexDatabaseOutputStreamTest {
    /**
     * The directory row's name, ending in the separator; file rows are named DIR plus the leaf,
     * and the file view hands back only the leaf.
     */
    private static final String DIR = File.separator + "data" + File.separator + "docs" + File.separator;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Settings backed by an empty HashMap: each call on the proxy is passed by reflection to the
     * map, with its arguments.
     */
    private IndexDatabaseSettings settings() {
        final HashMap<String, Object> values = new HashMap<>();
        UserSettings userSettings = (UserSettings) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { UserSettings.class }, (proxy, method, args) -> method.invoke(values, args));
        return new IndexDatabaseSettings(userSettings);
    }

    /**
     * Every application file resolves to its file name inside the temporary folder.
     */
    private ApplicationFiles files() {
        return new ApplicationFiles() {
            @Override
            public File getFile(AppFile file) {
                return new File(folder.getRoot(), file.getFilename());
            }

            @Override
            public String getFileName(AppFile file) {
                return getFile(file).getAbsolutePath();
            }
        };
    }

    /**
     * Fills every field with fixed values so each one can be compared after the round trip; only
     * the type, name, size and data hash vary between calls.
     */
    private static IndexRowEntry entry(int type, String name, long size, byte[] hash) {
        IndexRowEntry entry = new IndexRowEntry((byte) type);
        entry.setName(name);
        entry.setDate(1_500_000_000_000L);
        entry.setNameHashType((byte) 1);
        // The first byte of the name hash is the name's length; with '/' separators
        // "/data/docs/b'c.txt" gives 18.
        entry.setNameHash(new byte[] { (byte) name.length(), 1, 2, 3 });
        entry.setHashType((byte) 2);
        entry.setHash(hash);
        entry.setUncompressedPayloadSize(size);
        // The compressed size is half the given size, so 200 gives 100.
        entry.setCompressedPayloadSize(size / 2);
        entry.setIndexedSize(size);
        entry.setCRC(-5);
        entry.setBackupSetKey(BackupSetKey.createFromIndex(1));
        entry.setExtra(ExtraData.fromBytes(new byte[] { 7 }));
        entry.setMeta(MetaData.fromBytes(new byte[] { 1, 2 }));
        return entry;
    }

    @Test
    public void writtenRowsAreReadBackThroughTheViews() throws Exception {
        String dbName = new File(folder.getRoot(), "index.db").getAbsolutePath();
        // Kept to compare against what is read back; its name holds a single quote, which must
        // come back unchanged.
        IndexRowEntry second = entry(0, DIR + "b'c.txt", 200, new byte[] { 5, 6 });
        // The try block closes the stream before the database is opened again for reading.
        try (IndexDatabaseOutputStream out = new IndexDatabaseOutputStream(files(), null, settings(), dbName)) {
            // The row read back as the one directory: type 4, the directory name, size 0 and no
            // hash.
            out.write(entry(4, DIR, 0, null));
            out.write(entry(0, DIR + "a.txt", 100, new byte[] { 1 }));
            out.write(second);
            // A bare type-3 row with no fields set; the checks below find it in neither the
            // directory listing nor the file listing.
            out.write(new IndexRowEntry((byte) 3));
        }

        IndexDatabase db = new IndexDatabase(files(), null, settings());
        db.open(dbName);
        try {
            OldIndexSource source = db.getOldIndexSource();
            IndexIterator<DirectoryIndexEntry<OldBackupDirectoryId>> dirs = source.getSortedDirectoryEntries();
            DirectoryIndexEntry<OldBackupDirectoryId> dir = dirs.next();
            assertEquals(DIR, dir.getName());
            assertFalse(dirs.hasNext());
            dirs.close();

            // Sorted by name, so a.txt comes before b'c.txt.
            IndexIterator<FileIndexEntry<OldBackupItemId>> items = source.getSortedFileEntries(dir.getId());
            assertEquals("a.txt", items.next().getName());
            FileIndexEntry<OldBackupItemId> item = items.next();
            assertFalse(items.hasNext());
            items.close();
            assertEquals("b'c.txt", item.getName());
            assertEquals(200, item.getSize());
            assertEquals(second.getDate(), item.getLastModified());
            assertEquals(second.getMeta(), item.getMeta());

            // The full row is looked up by the item id and its directory name, and its name is the
            // full path again, not the leaf.
            IndexRowEntryI read = source.getFileEntry(item.getId(), dir.getName());
            assertEquals(second.getName(), read.getName());
            assertEquals(second.getType(), read.getType());
            assertArrayEquals(second.getDataHash(), read.getDataHash());
            assertArrayEquals(second.getNameHash(), read.getNameHash());
            assertEquals(second.getCRC(), read.getCRC());
            assertEquals(second.getCompressedPayloadSize(), read.getCompressedPayloadSize());
            assertEquals(second.getIndexedSize(), read.getIndexedSize());
            assertEquals(second.getBackupSetKey(), read.getBackupSetKey());
            assertEquals(second.getExtra(), read.getExtra());
        } finally {
            db.close();
        }
    }

    @Test
    public void backupSetWithoutBackupHasNoLastBackupTime() throws Exception {
        // Opened on an index.db that the fresh temporary folder does not hold yet.
        IndexDatabase db = new IndexDatabase(files(), null, settings());
        db.open(new File(folder.getRoot(), "index.db").getAbsolutePath());
        try {
            BackupSetId set = BackupSetIdUtils.getDefaultInstance();
            HashMap<BackupSetId, Optional<Date>> sets = new HashMap<>();
            // The default set is mapped to an absent date, meaning it has no backup yet.
            sets.put(set, Optional.<Date>absent());
            // The map and then the active set are given before saveBackupSetInfo writes them.
            db.setBackupSetIdMap(sets);
            db.setActiveBackupSet(set);
            db.saveBackupSetInfo();
            // Looked up by the GUID's string form; the absent date comes back as null.
            assertNull(db.getLastBackupTime(set.getGUID().toString()));
        } finally {
            db.close();
        }
    }
}
