package com.jalvelio.agentservice.selections;

import com.jalvelio.util.file.AntPathMatcher;

import java.util.List;

public final class NodeQuery
{

    private final SelectionSearchTreeNode node;
    private final List<SelectionSearchTreeNode> trace;
    private final AntPathMatcher matcher;
	private final String lastPathComponent;

	NodeQuery(final SelectionSearchTreeNode node, final List<SelectionSearchTreeNode> trace, final AntPathMatcher matcher,
			String lastPathComponent)
	{
        this.node = node;
        this.trace = trace;
        this.matcher = matcher;
		this.lastPathComponent = lastPathComponent;
    }

	/**
	 * Returns true if the queried node is user full path excluded.
	 */
	public boolean userFullPathExcluded()
    {
        // With no node there is nothing to query, so the answer is false.
        return node != null && node.isUserFullPathExcluded();
    }

	/**
	 * Returns true if the queried node is user full path included.
	 */
	public boolean userFullPathIncluded()
	{
		// Same null handling as userFullPathExcluded.
		return node != null && node.isUserFullPathIncluded();
	}

	/**
	 * Returns true if the last path component matches a user exclusion name filter
	 * of any node in the trace.
	 */
    public boolean matchUserExclusionPattern() {
		for (SelectionSearchTreeNode node : trace) {
			// The first null entry ends the scan; entries after it are never checked.
			if (node == null) {
				break;
			}
			String[] excludeFilters = node.getUserExclusionNameFilters();
			// Each node must return a non-null array. Only the last path component is matched
			// against the patterns.
			for (String excludeFilter :  excludeFilters) {
				if (matcher.match(excludeFilter, lastPathComponent)) {
					return true;
				}
			}
		}
		return false;
	}

}
