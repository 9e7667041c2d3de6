/*
 * Builds a lazy filtering pipeline over a stream of index entries, each call wrapping the current
 * iterator in another Guava view and returning the same builder for chaining. Nothing is read
 * until the built iterator is consumed, except backup set resolution, which queries the backup set
 * details when filterBackupSet is called. build hands the iterator over and clears it, so the
 * builder is single-use and later calls fail their state checks.
 */
package com.jalvelio.agentservice.index;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.indexdb.sqlite.IndexDatabase;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.Pattern;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexFileQueryBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexDatabase.class);

    private final IndexFileBackupSetDetails backupSetDetails;
    // Can be null for when we've already built the query
    private Iterator<IndexRowEntryI> iterator;

    public IndexFileQueryBuilder(IndexFileBackupSetDetails backupSetDetails, Iterator<IndexRowEntryI> iterator) {
        Preconditions.checkNotNull(backupSetDetails, "backupSetDetails");
        Preconditions.checkNotNull(iterator, "iterator");
        this.backupSetDetails = backupSetDetails;
        this.iterator = iterator;
    }

    private BackupSetKey getSelectedBackupSetKey(UUID uuid) throws IOException {
        BackupSetId indexActiveBackupSetId = backupSetDetails.getActiveBackupSet();
        BackupSetId[] indexBackupSetIds = backupSetDetails.getBackupSets();

        // Falls back to the active backup set; returns EMPTY if the set is not in the index
        UUID selectedId = uuid != null ? uuid : indexActiveBackupSetId.getGUID();
        // Matching is by GUID only; the first listed set with that GUID supplies the number passed
        // to createFromIndex.
        for (int i = 0; i < indexBackupSetIds.length; i++) {
            BackupSetId id = indexBackupSetIds[i];
            if (id.getGUID().equals(selectedId)) return BackupSetKey.createFromIndex(id.getNumber());
        }
        return BackupSetKey.EMPTY;
    }

    public IndexFileQueryBuilder filterBackupSet(BackupSetId activeSetId) throws IOException {
        // A null id passes a null UUID through, which selects the index's active backup set.
        return filterBackupSet(activeSetId == null ? null : activeSetId.getGUID());
    }


    public IndexFileQueryBuilder filterBackupSet(UUID uuid) throws IOException {
        Preconditions.checkState(iterator != null);
        // Resolved once, eagerly, so header read errors surface here rather than during iteration.
        final BackupSetKey selectedBackupSetKey = getSelectedBackupSetKey(uuid);
        iterator = Iterators.filter(iterator, new Predicate<IndexRowEntryI>() {
            @Override
            public boolean apply(@Nullable IndexRowEntryI input) {
                // An entry passes when its mask shares a set bit with the selected key, e.g. entry
                // mask 6 and key mask 2 give 6 & 2 = 2, which passes, while entry mask 4 gives 0
                // and is dropped.
                return input != null && (input.getBackupSetKey().getMask() & selectedBackupSetKey.getMask()) > 0;
            }
        });
        return this;
    }

    public IndexFileQueryBuilder filterDirectories() {
        Preconditions.checkState(iterator != null);
        iterator = Iterators.filter(iterator, new Predicate<IndexRowEntryI>() {
            @Override
            public boolean apply(@Nullable IndexRowEntryI input) {
                // Only type 4 entries pass; these are the entries the selection filter checks as
                // nodes rather than items.
                return input != null && input.getType() == 4;
            }
        });
        return this;
    }

    public IndexFileQueryBuilder filterFiles() {
        Preconditions.checkState(iterator != null);
        iterator = Iterators.filter(iterator, new Predicate<IndexRowEntryI>() {
            @Override
            public boolean apply(@Nullable IndexRowEntryI input) {
                if (input == null) return false;
                byte type = input.getType();
                // Four type codes pass; any other type, including the type 3 end marker and type
                // 4, is dropped.
                return type == 0 || type == 5 || type == 1 || type == 2;
            }
        });
        return this;
    }

    public IndexFileQueryBuilder filter(Predicate<IndexRowEntryI> predicate) {
        Preconditions.checkState(iterator != null);
        iterator = Iterators.filter(iterator, predicate);
        return this;
    }

    /**
     * Package-private, like stopAtEndOfFile, and applied by IndexFileInputStream.queryBuilder
     * before any caller filter.
     */
    IndexFileQueryBuilder skipRepeatedEntries() {
        Preconditions.checkState(iterator != null);
        iterator = skipRepeatedEntries(iterator);
        return this;
    }

    IndexFileQueryBuilder stopAtEndOfFile() {
        Preconditions.checkState(iterator != null);
        iterator = stopAtEndOfFile(iterator);
        return this;
    }

    public IndexFileQueryBuilder filter(final Pattern pattern) {
        iterator = Iterators.filter(iterator, new Predicate<IndexRowEntryI>() {
            @Override
            public boolean apply(@Nullable IndexRowEntryI entry) {
                // Entries without a name are rejected before matching, so the pattern only ever
                // sees non-null names.
                return entry != null && entry.getName() != null && pattern.isMatch(entry.getName());
            }
        });
        return this;
    }

    // Accepts included files, and directories that are not fully excluded
    public IndexFileQueryBuilder filter(final TreePathFactory treePathFactory, final SelectionModel model) {
        iterator = Iterators.filter(iterator, new Predicate<IndexRowEntryI>() {
            @Override
            public boolean apply(@Nullable IndexRowEntryI input) {
                if (input==null) return false;
                // The end marker is rejected before its name is parsed.
                if (input.getType()==3) return false;
                TreePath path = treePathFactory.parse(input.getName());
                if(input.getType()==4)
                {
                    // Any result other than No passes, so a directory whose result is not Yes is
                    // still kept.
                    return model.isIncluded(new SelectionNode(path)) != InclusionResult.No;
                }
                else
                {
                    // Other entries are tested with their date as well as their path and pass only
                    // on a definite Yes.
                    return model.isIncluded(new SelectionItem(path, input.getDate())) == InclusionResult.Yes;
                }
            }
        });
        return this;
    }

    public IndexFileQueryBuilder limit(int limit) {
        // Caps the entries returned by the built iterator; the cap counts entries after the
        // filters added so far, not raw file entries.
        iterator = Iterators.limit(iterator, limit);
        return this;
    }

    public Iterator<IndexRowEntryI> build() {
        Preconditions.checkState(iterator != null);
        Iterator<IndexRowEntryI> finished = iterator;
        iterator = null; // This builder can no longer be used.
        return finished;
    }

    public <T> Iterator<T> build(Function<IndexRowEntryI, T> function) {
        Preconditions.checkState(iterator != null);
        // The function runs lazily, once per element as the result is advanced.
        Iterator<T> finished = Iterators.transform(iterator, function);
        iterator = null; // This builder can no longer be used.
        return finished;
    }

    // private static methods
    private static Iterator<IndexRowEntryI> stopAtEndOfFile(final Iterator<IndexRowEntryI> unfiltered) {
        return new AbstractIterator<IndexRowEntryI>() {
            @Override
            protected IndexRowEntryI computeNext() {
                if (unfiltered.hasNext()) {
                    IndexRowEntryI element = unfiltered.next();
                    // Iteration ends at the first type 3 entry, which is consumed but not
                    // returned; anything after it is never read.
                    if (element.getType() == 3) {
                        return endOfData();
                    } else {
                        return element;
                    }
                } else {
                    return endOfData();
                }
            }
        };
    }

    private static Iterator<IndexRowEntryI> skipRepeatedEntries(final Iterator<IndexRowEntryI> unfiltered) {
        return new AbstractIterator<IndexRowEntryI>() {
            // Holds the last name returned, so only adjacent duplicates are caught: names a, a, b,
            // a yield a, b, a with one warning.
            private String previousName = null;

            @Override
            protected IndexRowEntryI computeNext() {
                while (unfiltered.hasNext()) {
                    IndexRowEntryI element = unfiltered.next();
                    String name = element.getName();
                    if (previousName == null || !previousName.equals(name)) {
                        previousName = name;
                        return element;
                    } else {
                        // Duplicates are logged and skipped instead of ending iteration, so the
                        // loop continues to the next element.
                        LOGGER.warn("Skipping over duplicate index entry: " + name);
                    }
                }
                return endOfData();
            }
        };
    }

}
