/*
 * Builds a RestoreSet from one directory entry and two dated file lists, then checks how
 * foreachBackupDate walks it and what its getters return. entry wraps an IndexRowEntry with the
 * given name and type byte and a fixed date of 1000 into a RestoreSetEntry. The walk is flattened
 * into "millis path" strings and compared in order. The test then checks the dates, the directory,
 * the default backup set id, and that clearAll turns anySelected from true to false.
 */
package com.jalvelio.agentframework.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.index.IndexRowEntry;
import com.jalvelio.util.invoke.constructs.Pair;
import com.jalvelio.util.invoke.constructs.ex.ExOperation;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class RestoreSetBuilderTest
{
    /**
     * The type byte is passed through as given: the test uses 4 for the entry given to
     * addDirectories and 0 for files, and reads 4 back from getType.
     */
    private static RestoreSetEntry entry(String name, byte type)
    {
        IndexRowEntry row = new IndexRowEntry(type);
        row.setName(name);
        row.setDate(1000L);
        return RestoreSetEntry.fromIndexRowEntry(row);
    }

    @Test
    public void restoreSetIsWalkedByDateInOrderWithItsDirectories()
    {
        Date first = new Date(1000);
        Date second = new Date(2000);
        List<RestoreSetEntry> firstFiles = new ArrayList<>();
        RestoreSet set = new RestoreSetBuilder()
                .setBackupSetId(BackupSetIdUtils.getDefaultInstance())
                .addDirectories(Arrays.asList(entry("/data", (byte) 4)))
                .addDataListForDate(first, firstFiles)
                .addDataListForDate(second, Arrays.asList(entry("/data/b", (byte) 0), entry("/data/c", (byte) 0)))
                .build();
        // This entry is added after build, yet the walk below expects "1000 /data/a", so the set
        // must keep this same list object.
        firstFiles.add(entry("/data/a", (byte) 0));

        final List<String> walked = new ArrayList<>();
        set.foreachBackupDate(new ExOperation<Pair<Date, List<RestoreSetEntry>>>()
        {
            @Override
            public void perform(Pair<Date, List<RestoreSetEntry>> dateFiles)
            {
                // Each string is the date in milliseconds, then the full path, e.g. "2000
                // /data/b".
                for (RestoreSetEntry e : dateFiles.getRight())
                    walked.add(dateFiles.getLeft().getTime() + " " + e.getFullPath());
            }
        });

        assertEquals(Arrays.asList("1000 /data/a", "2000 /data/b", "2000 /data/c"), walked);
        // The dates are expected in the order they were added, 1000 and then 2000.
        assertEquals(Arrays.asList(first, second), set.getRestoreDates().toList());
        assertEquals("/data", set.getRestoreDirectories().get(0).getFullPath());
        assertEquals(4, set.getRestoreDirectories().get(0).getType());
        assertTrue(set.getBackupSetId().isDefaultBackupSet());
        assertTrue(set.anySelected());
        set.clearAll();
        assertFalse(set.anySelected());
    }
}
