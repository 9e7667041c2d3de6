/*
 * Read-only view of named backup and restore measurements, each returned as a String rather than a
 * number.
 */
package com.jalvelio.agentservice.stats;

public interface Measurements {
    String getPreIndexing();
    String getIndexing();
    String getCompressionAndPatching();
    String getTransfer();
    String getPreCacheUpdate();
    String getCacheUpdate();
    String getBackupStartToEnd();
    String getTransferStart();
    String getTransferEnd();
    String getRestoreEnd();
}
