package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.selection.SelectionNode;

import java.util.Map;

/** A plug-in that runs named actions on its nodes (requests "prp://host:&lt;UID&gt;/&lt;path&gt;/&lt;action&gt;?..."). */
public interface NodeSvrController {

	/** @return the answer to the caller, or null */
	String performRequest(SelectionNode node, String action, Map<String, String> params) throws Exception;
}
