package com.jalvelio.agentframework.index;

import com.jalvelio.agentframework.index.restore.IndexStateRestore;
import com.jalvelio.util.invoke.constructs.Operation;

import java.io.IOException;
import java.util.Date;

/**
 * A locally kept index of a stored backup.
 */
public interface IndexInfo {

    /** Date of the backup. */
    Date getDate();

    ArchiveDirectoryFormat getFormat();

    String getAbsolutePath();

    /** Short text naming the index for messages. */
    String getDescription();

    boolean exists();

    boolean isEncrypted();

    /**
     * Deletes the index.
     *
     * @param ignoreMissing whether an index that does not exist is fine
     * @throws IOException when the index could not be deleted
     */
    void delete(boolean ignoreMissing) throws IOException;

    /** Runs the operation on the opened index (database format only). */
    void perform(Operation<IndexStateRestore> operation) throws IndexException;
}
