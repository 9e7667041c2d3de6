package com.jalvelio.util.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

/** XML helpers. */
public final class XmlUtil {

	private XmlUtil() {
	}

	/** The text with the characters that XML markup uses escaped as entities (fit for attribute values). */
	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The element and its content as XML text (without XML declaration). */
	public static String xmlDomToString(Element element) throws TransformerException {
		Transformer t = factory().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(element), new StreamResult(out));
		return out.toString();
	}

	/** Applies the XSLT stylesheet (text) to the XML document (text) and returns the output. */
	public static String transform(String xml, String xslt) throws TransformerException {
		Transformer t = factory().newTransformer(new StreamSource(new StringReader(xslt)));
		StringWriter out = new StringWriter();
		t.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
		return out.toString();
	}

	private static TransformerFactory factory() {
		TransformerFactory f = TransformerFactory.newInstance();
		f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		f.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		return f;
	}
}
