package com.jalvelio.agentservice.backuptree;

import com.jalvelio.agentframework.selection.old.FilterManagerRpcI;

/** Serves the service's local filter manager as the XML-RPC handler "filterManager". */
public class FilterManagerLocalRpcAdapter implements FilterManagerRpcI {
}
