package com.jalvelio.agentframework.selection;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.EventObject;

import javax.xml.parsers.DocumentBuilderFactory;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLWriter;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * An event of the run context about a backup set's selection, sent to the plug-ins: {@link #ROOT_NODE_CREATED} when
 * a plug-in's node was made, {@link #SELECTION_LOADED} with the plug-in's stored selection (an XML element) as
 * source, {@link #ADD_FILES} when the plug-in's items are to be indexed.
 */
public class ContextEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public static final int ROOT_NODE_CREATED = 0;

	public static final int SELECTION_LOADED = 1;

	public static final int ADD_FILES = 2;

	private final int id;

	private final transient BackupSetI backupSet;

	private final transient SelectionNode sourceNode;

	public ContextEvent(Object source, int id, BackupSetI backupSet, SelectionNode sourceNode) {
		super(source);
		this.id = id;
		this.backupSet = backupSet;
		this.sourceNode = sourceNode;
	}

	public ContextEvent(Object source, int id, SelectionNode sourceNode) {
		this(source, id, null, sourceNode);
	}

	public int getId() {
		return id;
	}

	public BackupSetI getBackupSet() {
		return backupSet;
	}

	public SelectionNode getSourceNode() {
		return sourceNode;
	}

	/**
	 * @return the source as DOM element (an XML source element is converted), or null if it is no XML
	 */
	public Element getSourceAsElement() {
		Object source = getSource();
		if (source instanceof Element) {
			return (Element) source;
		}
		if (!(source instanceof IXMLElement)) {
			return null;
		}
		try {
			StringWriter xml = new StringWriter();
			new XMLWriter(xml).write((IXMLElement) source);
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement();
		} catch (Exception e) {
			Logger.getLogger(ContextEvent.class).error("Could not convert event source to XML", e);
			return null;
		}
	}
}
