/*
 * Declares index reads and writes for a diff run, with typed ids that keep entries of the previous
 * backup (Old ids) apart from those of the backup being built (New ids). Old entries are read by
 * id, new file entries are added under a new directory id, and the query methods map paths and
 * names to ids.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.NewBackupDirectoryId;
import com.jalvelio.agentframework.index.NewBackupItemId;
import com.jalvelio.agentframework.index.OldBackupDirectoryId;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

import java.io.IOException;

public interface DiffIndexContext
{
    IndexRowEntryI getOldDirEntry(OldBackupDirectoryId dirId, String dirName) throws IndexException;
    IndexRowEntryI getOldFileEntry(OldBackupItemId fileId, String dirName) throws IndexException;

    void addFileEntry(IndexRowEntryI entry, NewBackupDirectoryId dirId) throws IndexException, IOException;
    NewBackupDirectoryId addDirEntry(IndexRowEntryI entry) throws IndexException, IOException;

    NewBackupDirectoryId queryBackupDir(String path) throws IndexException;
    NewBackupItemId queryBackupFile(String fileName, NewBackupDirectoryId dirId) throws IndexException;
    OldBackupDirectoryId queryOldDirId(String path) throws IndexException;
    OldBackupItemId queryOldItemId(OldBackupDirectoryId dirId, String fileName) throws IndexException;
}
