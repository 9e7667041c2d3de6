/*
 * Adapts IndexStateCnP to DiffIndexContext by unwrapping typed ids with getId before each call and
 * wrapping returned raw ids through the create factory of the matching id type. addFileEntry,
 * queryBackupFile and queryOldItemId first compare the directory id with the Bad constant and
 * throw IllegalArgumentException on a match, while the other methods pass ids straight through.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.NewBackupDirectoryId;
import com.jalvelio.agentframework.index.NewBackupItemId;
import com.jalvelio.agentframework.index.OldBackupDirectoryId;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.cnp.IndexStateCnP;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

import java.io.IOException;

public class DiffIndexContextImpl implements DiffIndexContext
{
    private final IndexStateCnP indexCnP;

    public DiffIndexContextImpl(IndexStateCnP indexCnP)
    {
        this.indexCnP = indexCnP;
    }

    @Override
    public void addFileEntry(IndexRowEntryI entry, NewBackupDirectoryId dirId) throws IndexException, IOException
    {
        // The test is by reference, so it matches the shared Bad constant itself.
        if(dirId == NewBackupDirectoryId.Bad)
        {
            throw new IllegalArgumentException("bad directory id");
        }
        indexCnP.addFileEntry(entry, dirId.getId());
    }

    @Override
    public NewBackupDirectoryId addDirEntry(IndexRowEntryI entry) throws IndexException, IOException
    {
        // Whatever raw id the index returns is wrapped by create, and no Bad check applies to it
        // here.
        return NewBackupDirectoryId.create(indexCnP.addDirEntry(entry));
    }

    @Override
    public IndexRowEntryI getOldDirEntry(OldBackupDirectoryId dirId, String dirName) throws IndexException
    {
        return indexCnP.getOldDirEntry(dirId.getId(), dirName);
    }

    @Override
    public IndexRowEntryI getOldFileEntry(OldBackupItemId fileId, String dirName) throws IndexException
    {
        return indexCnP.getOldFileEntry(fileId.getId(), dirName);
    }

    @Override
    public NewBackupDirectoryId queryBackupDir(String path) throws IndexException
    {
        return NewBackupDirectoryId.create(indexCnP.queryBackupDir(path));
    }

    @Override
    public NewBackupItemId queryBackupFile(String fileName, NewBackupDirectoryId dirId) throws IndexException
    {
        if(dirId == NewBackupDirectoryId.Bad)
        {
            throw new IllegalArgumentException("bad directory id");
        }
        // The string id is parsed with Integer.parseInt here and in queryOldItemId, so a
        // non-numeric id throws NumberFormatException, whereas addFileEntry passes the id along
        // unparsed.
        return NewBackupItemId.create(indexCnP.queryBackupFile(fileName, Integer.parseInt(dirId.getId())));
    }

    @Override
    public OldBackupDirectoryId queryOldDirId(String path) throws IndexException
    {
        return OldBackupDirectoryId.create(indexCnP.queryOldDirId(path));
    }

    @Override
    public OldBackupItemId queryOldItemId(OldBackupDirectoryId dirId, String fileName) throws IndexException
    {
        if(dirId == OldBackupDirectoryId.Bad)
        {
            throw new IllegalArgumentException("bad directory id");
        }
        return OldBackupItemId.create(indexCnP.queryOldItemId(Integer.parseInt(dirId.getId()), fileName));
    }
}
