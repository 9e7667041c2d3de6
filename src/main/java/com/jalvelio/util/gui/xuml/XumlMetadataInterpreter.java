/*
 * Turns XUML entity metadata into a factory of XumlView detail views. interpretMetadata takes the
 * first child element of the description as the GUI root. It fails at once if there is none, so a
 * bad description is reported at interpretation and never when a view is built. The content type
 * comes from the serialized description's hash, so equal descriptions share a kind and their views
 * can be reused. Every createComponent builds a new XumlView from the same element.
 */
package com.jalvelio.util.gui.xuml;

import com.jalvelio.util.entitymeta.EntityMetadata;
import com.jalvelio.util.entitymeta.EntityMetadataInterpreter;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Makes the detail views of XUML metadata (root element &lt;xuml&gt;, or type "text/xuml"): views of the same
 * description are the same kind.
 */
public class XumlMetadataInterpreter implements EntityMetadataInterpreter<TextComponentFactoryI> {

	public static final String METADATA_TYPE_NAME = "xuml";
	public static final String METADATA_TYPE_NAME_ALTERNATE = "text/xuml";

	@Override
	public TextComponentFactoryI interpretMetadata(EntityMetadata metaData) {
		final Element description = metaData.getDomainContent();
		final Element gui = XumlInterpreter.firstElement(description);
		if (gui == null) {
			throw new IllegalArgumentException("No GUI element in the XUML description");
		}
		// The hash is printed as unsigned hex: a hash of 255 gives "xuml:ff", and a negative hash
		// gives eight hex digits.
		final String contentType = METADATA_TYPE_NAME + ":" + Integer.toHexString(textOf(description).hashCode());
		return new TextComponentFactoryI() {
			@Override
			public String getContentType() {
				return contentType;
			}

			@Override
			public TextComponentI createComponent() {
				return new XumlView(gui);
			}
		};
	}

	private static String textOf(Element element) {
		try {
			StringWriter writer = new StringWriter();
			// An identity transformer writes the element out as XML text, which is then hashed.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			// Transformer failures become unchecked, as with the missing GUI element above.
			throw new IllegalArgumentException("Cannot read the XUML description", e);
		}
	}
}
