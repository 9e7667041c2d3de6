package com.jalvelio.util.gui.xuml;

import com.jalvelio.util.gui.GuiFactory;
import com.jalvelio.util.gui.GuiUtils;

import java.io.StringReader;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import net.miginfocom.swing.MigLayout;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Builds Swing components from a XUML view description. Elements: panel (attributes layout, columns, rows: its
 * MigLayout constraints; title: a titled border), label (text), textfield and password (columns), checkbox (text),
 * radio (text, value; radios of a name form a group), combo (options, comma separated) and button (text). Every
 * element may have a name (the data key the control shows), constraints (its MigLayout constraints in its panel),
 * class (tags, see {@link XumlQuery}), tooltip and action (the request sent when the control is used). Texts are
 * message keys or plain text.
 */
public final class XumlInterpreter {

	/** The client property holding a control's action. */
	public static final String ACTION = "xuml.action";
	/** The client property holding a radio button's value. */
	public static final String VALUE = "xuml.value";

	private static final XumlInterpreter INSTANCE = new XumlInterpreter();

	private XumlInterpreter() {
	}

	public static XumlInterpreter getInstance() {
		return INSTANCE;
	}

	/** The view's outermost GUI element: the first element in the document's root; null when there is none. */
	public Element loadGuiElementFromXML(String xml) throws ParseException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			ParseException error = new ParseException("Invalid XUML: " + e.getMessage(), 0);
			error.initCause(e);
			throw error;
		}
		return firstElement(root);
	}

	static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	/** Builds the component of the element, with all the components inside it. */
	public JComponent createComponent(Element element) {
		return create(element, new HashMap<String, ButtonGroup>());
	}

	private JComponent create(Element e, Map<String, ButtonGroup> groups) {
		String tag = e.getTagName();
		String text = GuiUtils.textOf(e.getAttribute("text"));
		JComponent result;
		if ("panel".equals(tag)) {
			JPanel panel = new JPanel(new MigLayout(e.getAttribute("layout"), e.getAttribute("columns"), e.getAttribute("rows")));
			if (e.hasAttribute("title")) {
				panel.setBorder(GuiFactory.createCommonBorder(GuiUtils.textOf(e.getAttribute("title"))));
			}
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					panel.add(create((Element) n, groups), ((Element) n).getAttribute("constraints"));
				}
			}
			result = panel;
		} else if ("label".equals(tag)) {
			result = new JLabel(text);
		} else if ("textfield".equals(tag) || "password".equals(tag)) {
			int columns = e.hasAttribute("columns") ? Integer.parseInt(e.getAttribute("columns")) : 20;
			result = "password".equals(tag) ? new JPasswordField(columns) : new JTextField(columns);
		} else if ("checkbox".equals(tag)) {
			result = new JCheckBox(text);
		} else if ("radio".equals(tag)) {
			JRadioButton radio = new JRadioButton(text);
			radio.putClientProperty(VALUE, e.getAttribute("value"));
			ButtonGroup group = groups.get(e.getAttribute("name"));
			if (group == null) {
				group = new ButtonGroup();
				groups.put(e.getAttribute("name"), group);
			}
			group.add(radio);
			result = radio;
		} else if ("combo".equals(tag)) {
			result = new JComboBox<String>(e.getAttribute("options").split("\\s*,\\s*"));
		} else if ("button".equals(tag)) {
			result = new JButton(text);
		} else {
			throw new IllegalArgumentException("Unknown XUML element <" + tag + ">");
		}
		if (result instanceof AbstractButton || result instanceof JPanel) {
			result.setOpaque(false);
		}
		if (e.hasAttribute("name")) {
			result.setName(e.getAttribute("name"));
		}
		if (e.hasAttribute("class")) {
			result.putClientProperty("tags", e.getAttribute("class"));
		}
		if (e.hasAttribute("tooltip")) {
			result.setToolTipText(GuiUtils.textOf(e.getAttribute("tooltip")));
		}
		if (e.hasAttribute("action")) {
			result.putClientProperty(ACTION, e.getAttribute("action"));
		}
		return result;
	}
}
