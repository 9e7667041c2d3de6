package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.shared.IdxItVarBackupset;
import com.jalvelio.agentframework.index.shared.IndexIteratorI;
import com.jalvelio.agentservice.indexdb.BackupSetTranslator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Utility class for mapping backup set id indexes.
 */
public class BackupSetIndexMapper {
    private final IndexModel indexModel;
    private BackupSetTranslator translator = null;
    /**
     * 0 marks "mapping not created", because createMapping always sets an index of 1 or more.
     */
    private int activeIndex = 0;

    /**
     * Constructor of the class
     *
     * @param indexModel index model
     */
    public BackupSetIndexMapper(final IndexModel indexModel) {
        this.indexModel = indexModel;
    }

    /**
     * Returns with the current backup set ids (see {@link IndexModel#getBackupSetList()}).
     *
     * @return array of set ids
     */
    private UUID[] getNewIds() {
        final BackupSetId[] sets = indexModel.getBackupSetList();
        final UUID[] ids = new UUID[sets.length];
        for (int i = 0; i < sets.length; i++) {
            final BackupSetId set = sets[i];
            ids[i] = set.getGUID();
        }
        return ids;
    }

    /**
     * Returns with the historized backup set ids (see {@link IndexModel#getBackupSetRows()}).
     *
     * @return array of set ids
     * @throws IndexException on IndexModel / index related errors
     */
    private UUID[] getOldIds() throws IndexException {
        final List<UUID> ids = new ArrayList<UUID>();
        final IndexIteratorI<IdxItVarBackupset> sets = indexModel.getBackupSetRows();
        try {
            while (sets.hasNext()) {
                final IdxItVarBackupset set = sets.next();
                ids.add(UUID.fromString(set.getGuid()));
            }
        } finally {
            sets.close();
        }

        // Without historized rows the default id stands in as the only old id, so the result is
        // never empty.
        if (ids.isEmpty()) {
            ids.add(BackupSetId.DEFAULT_GUID);
        }

        return ids.toArray(new UUID[ids.size()]);
    }

    /**
     * Find/generate mapping between old/new set ids. Mappings can be retrieved by
     * {@link #getTranslator()} and {@link #getActiveIndex()}
     *
     * @throws IndexException on index related errors
     */
    public void createMapping() throws IndexException {
        final UUID[] oldIds = getOldIds();
        if (oldIds.length == 0) {
            throw new IllegalStateException("Old backup set ids must not be empty");
        }

        final UUID[] newIds = getNewIds();
        if (newIds.length == 0) {
            throw new IllegalStateException("New backup set ids must not be empty");
        }

        // Sorted so binarySearch works. A set's new index is its sorted position plus one, which
        // leaves 0 for the default set. E.g. new ids sorted [A, B] and old ids [B, X] give the map
        // [2, 0].
        Arrays.sort(newIds);

        final int[] oldToNewIndexMap = new int[oldIds.length];

        for (int i = 0; i < oldIds.length; i++) {
            final UUID oldId = oldIds[i];
            final int index = Arrays.binarySearch(newIds, oldId);
            if (index < 0) {
                // Indexes that no longer have a backup set are considered to be part of default
                // backup set and are indexed at 0
                oldToNewIndexMap[i] = 0;
            } else {
                oldToNewIndexMap[i] = index + 1;
            }
        }

        // The active set must be one of the current sets and gets the same position-plus-one
        // index.
        final int index = Arrays.binarySearch(newIds, indexModel.getActiveBackupSet().getGUID());
        if (index < 0) {
            throw new IllegalStateException("Active backup set not found in new backup set list");
        } else {
            activeIndex = index + 1;
        }

        translator = new BackupSetTranslator(oldToNewIndexMap);
    }

    /**
     * Returns with a translator which translates (old) historized backup set indexes to (current)
     * indexes of backup sets. This method should be called after {@link #createMapping()}.
     *
     * @return translator
     */
    public BackupSetTranslator getTranslator() {
        if (translator == null) {
            throw new IllegalStateException("Mapping must be created first");
        }
        return translator;
    }

    /**
     * Returning with the active index that belongs to the current backup set. This method should be
     * called after {@link #createMapping()}.
     *
     * @return active backup set index
     */
    public int getActiveIndex() {
        // A successful createMapping never leaves 0 here, so 0 reliably means the mapping is
        // missing.
        if (activeIndex == 0) {
            throw new IllegalStateException("Mapping must be created first");
        } else {
            return activeIndex;
        }
    }
}
