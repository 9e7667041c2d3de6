package com.jalvelio.agentservice.collector.bsxml;

import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.ComputerNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the computer: its volumes, network shares and plug-ins go directly under the selection element, which the
 * interpreters read back into a computer node. The shortcuts to user folders (virtual nodes) write nothing: their
 * peers in the file system tree hold their selection.
 */
public class ComputerGenerator extends AbstractGenerator {

	public ComputerGenerator(SelectionGenerator factory, Document document) {
		super(factory, document);
	}

	public void generate(Element parent, SelectionNode node) {
		if (node instanceof ComputerNode) {
			generateChildren(parent, node);
		}
	}
}
