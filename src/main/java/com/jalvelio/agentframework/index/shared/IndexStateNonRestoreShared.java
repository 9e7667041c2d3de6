package com.jalvelio.agentframework.index.shared;

/**
 * Marker of the operation sets used outside restore.
 */
public interface IndexStateNonRestoreShared extends IndexStateBase {
}
