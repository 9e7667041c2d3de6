package com.jalvelio.agentframework.index.shared;

/**
 * Marker of the operation sets an index model offers in its states
 * ({@code IndexModel.queryStateOperations}).
 */
public interface IndexStateBase {
}
