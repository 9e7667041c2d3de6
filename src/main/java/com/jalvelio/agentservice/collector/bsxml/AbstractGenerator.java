package com.jalvelio.agentservice.collector.bsxml;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlFactory;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlGenerator;

import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The base of the generators of a backup set XML document: they write into the factory's document and ask the
 * factory for the generators of child nodes and for what the document includes.
 */
public abstract class AbstractGenerator implements BackupSetXmlGenerator {

	protected final BackupSetXmlFactory factory;
	protected final Document document;

	protected AbstractGenerator(BackupSetXmlFactory factory, Document document) {
		if (factory == null || document == null) {
			throw new IllegalArgumentException("factory and document are required");
		}
		this.factory = factory;
		this.document = document;
	}

	public Document getDocument() {
		return this.document;
	}

	public Element createElement(String name) {
		return this.document.createElement(name);
	}

	/** Sets the attribute; a null value leaves it out. */
	public void setAttribute(Element element, String name, String value) {
		if (value != null) {
			element.setAttribute(name, value);
		}
	}

	/** @return the source (USER, PROFILED, ADMINISTRATOR) of the node's explicit selection, else of its attributes */
	public String getOrigin(SelectionNode node) {
		Set<NodeFlag> flags = node.getSelectionFlagSets().getPersistentFlags();
		return NodeFlag.getSource(flags != null ? flags : node.getAttributes()).name();
	}

	/** Appends the element to the parent, or to the document if there is no parent. */
	protected void append(Element parent, Element element) {
		if (parent != null) {
			parent.appendChild(element);
		} else {
			this.document.appendChild(element);
		}
	}

	/** Writes the children of the node under the element, each by the generator the factory gives for it. */
	protected void generateChildren(Element element, SelectionNode node) {
		for (SelectionNode child : node.getChildren()) {
			try {
				this.factory.getGenerator(child).generate(element, child);
			} catch (Exception e) {
				throw new IllegalStateException("No generator for node " + child, e);
			}
		}
	}
}
