package com.jalvelio.selection;

/**
 * A filter matching nodes.
 */
public interface NodeFilter extends Filter<SelectionNode> {
}
