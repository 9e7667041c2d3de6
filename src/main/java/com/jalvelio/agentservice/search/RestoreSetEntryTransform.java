/*
 * Turns index rows into restore set entries. It copies each row's name, date and size into
 * SearchData, attaches the row itself, and stamps every result with the one backup date given at
 * construction.
 */
package com.jalvelio.agentservice.search;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.index.shared.SearchData;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.google.common.base.Function;

import java.util.Date;

class RestoreSetEntryTransform implements Function<IndexRowEntryI, RestoreSetEntry> {
    /**
     * Shared by every entry this function converts.
     */
    private final Date backupDate;

    public RestoreSetEntryTransform(Date backupDate) {
        this.backupDate = backupDate;
    }

    @Override
    public RestoreSetEntry apply(IndexRowEntryI entry) {
        SearchData searchData = new SearchData(entry.getName(), entry.getDate(), entry.getAssetSize());
        searchData.setBackupDate(backupDate);
        searchData.setIndexRowEntry(entry);
        return RestoreSetEntry.fromSearchData(searchData);
    }
}
