package com.jalvelio.agentframework.selection.old;

/**
 * The filter manager as registered for XML-RPC under the handler name "filterManager".
 */
public interface FilterManagerRpcI {
}
