/* STAND-IN for the Windows Volume Shadow Copy service (VSS), which cannot run here: see VSSFactory. */
package com.jalvelio.vss;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The writers the stand-in offers, read from the XML file named by the system property {@value #PROPERTY}:
 * <pre>
 * &lt;vss&gt;
 *   &lt;writer id="E8132975-6F93-4464-A53E-1050253AE220" instance="..." name="System Writer" usage="1" state="1"
 *           failure="0" restoreMethod="0"&gt;
 *     &lt;component name="System Files" logicalPath="" caption="" type="2" selectable="true"
 *                selectableForRestore="true" dependencies="0"&gt;
 *       &lt;file path="C:\Windows\System32\" spec="*.dll" recursive="false" alternateLocation=""/&gt;
 *       &lt;database .../&gt; &lt;log .../&gt;   (same attributes as file)
 *     &lt;/component&gt;
 *   &lt;/writer&gt;
 * &lt;/vss&gt;
 * </pre>
 * Writer and instance ids are GUIDs as they are published ("8-4-4-4-12", e.g. Exchange's writer
 * 76FE1AC4-15F7-4BCD-987E-8E1ACB462FB7); the stand-in hands them to the plug-in as Windows does.
 */
final class Description {

	static final String PROPERTY = "jalvelio.vss.description";

	private Description() {
	}

	/** @return the description file, or null if none is given */
	static File file() {
		String path = System.getProperty(PROPERTY);
		File file = path != null ? new File(path) : null;
		return file != null && file.isFile() ? file : null;
	}

	static List<Element> writers() throws VssException {
		File file = file();
		if (file == null)
			throw new VssException("No VSS description file (system property " + PROPERTY + ")");
		try {
			return children(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement(),
					"writer");
		} catch (Exception x) {
			throw new VssException("Unreadable VSS description " + file + ": " + x.getMessage());
		}
	}

	static Element parse(String xml) throws VssException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception x) {
			throw new VssException("Unreadable VSS document: " + x.getMessage());
		}
	}

	static Document newDocument(String rootName) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(doc.createElement(rootName));
			return doc;
		} catch (Exception x) {
			throw new IllegalStateException(x);
		}
	}

	static String toXml(Node node) {
		try {
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (Exception x) {
			throw new IllegalStateException(x);
		}
	}

	static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
				result.add((Element) n);
		return result;
	}

	/** @return the attribute, or null if absent or empty */
	static String optional(Element element, String name) {
		String value = element.getAttribute(name);
		return value.isEmpty() ? null : value;
	}

	static int intAttribute(Element element, String name) {
		String value = element.getAttribute(name);
		return value.isEmpty() ? 0 : Integer.decode(value.trim());
	}

	static boolean sameComponent(Element component, int type, String logicalPath, String name) {
		String path = optional(component, "logicalPath");
		return intAttribute(component, "type") == type && component.getAttribute("name").equals(name)
				&& (path == null ? logicalPath == null || logicalPath.isEmpty() : path.equals(logicalPath));
	}
}
