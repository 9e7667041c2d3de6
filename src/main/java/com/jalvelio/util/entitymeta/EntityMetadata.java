package com.jalvelio.util.entitymeta;

import java.io.StringReader;
import java.text.ParseException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Metadata that describes how to show an entity (e.g. a plug-in's detail view), read from XML: its type is the root
 * element's "type" attribute, or else the root element's name; its domain content is the root element.
 */
public class EntityMetadata {

	private final String type;
	private final Element domainContent;

	public EntityMetadata(String type, Element domainContent) {
		this.type = type;
		this.domainContent = domainContent;
	}

	public static EntityMetadata loadFromXml(String xml) throws ParseException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setExpandEntityReferences(false);
			Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			String type = root.getAttribute("type");
			return new EntityMetadata(type.isEmpty() ? root.getTagName() : type, root);
		} catch (Exception e) {
			ParseException pe = new ParseException("Invalid entity metadata: " + e.getMessage(), 0);
			pe.initCause(e);
			throw pe;
		}
	}

	public String getType() {
		return type;
	}

	public Element getDomainContent() {
		return domainContent;
	}
}
