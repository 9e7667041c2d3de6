/*
 * Builds a Swing view from an XML description and checks three things. Named elements become
 * controls of matching types inside a panel. A class attribute becomes a tag. setText fills the
 * controls from name=value lines, and requestOf turns their values into a request.
 */
package com.jalvelio.util.gui.xuml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvelio.util.gui.GuiComponentTree;

import java.awt.Component;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Test;

public class XumlViewTest {

	/**
	 * Both radios share the name copytype and differ only in their value.
	 */
	private static final String VIEW = "<xuml><panel layout='wrap 2' title='Writer'>"
			+ "<label text='Status:'/><label name='status' class='error-indicator'/>"
			+ "<textfield name='dump.folder'/>"
			+ "<checkbox name='bypass' text='Bypass' action='exWriter/setDetails'/>"
			+ "<radio name='copytype' value='full' text='Full'/><radio name='copytype' value='copy' text='Copy'/>"
			+ "</panel></xuml>";

	private static XumlView view() throws Exception {
		return new XumlView(XumlInterpreter.getInstance().loadGuiElementFromXML(VIEW));
	}

	@Test
	public void aViewDescriptionIsBuiltIntoAPanelHoldingTheNamedControls() throws Exception {
		XumlView view = view();
		Map<String, Component> named = GuiComponentTree.buildNamedComponentMap(view);

		assertTrue(named.get("status") instanceof JLabel);
		assertTrue(named.get("dump.folder") instanceof JTextField);
		assertTrue(named.get("bypass") instanceof JCheckBox);
		assertTrue(named.get("copytype") instanceof JRadioButton);
		assertTrue(named.get("status").getParent() instanceof JPanel);
		// The class attribute is read back as a tag through the query wrapper.
		assertTrue(XumlQuery.$X(named.get("status")).hasTag("error-indicator"));
	}

	@Test
	public void theTextFillsTheControlsOfItsNamesAndAnActionSendsTheirValues() throws Exception {
		XumlView view = view();
		// The Java literal puts "C:\\dumps" in the text and the field receives "C:\dumps", so the
		// text unescapes backslashes. Lines end with CRLF.
		view.setText("status=Stable\r\ndump.folder=C:\\\\dumps\r\nbypass=true\r\ncopytype=copy\r\n");
		Map<String, Component> named = GuiComponentTree.buildNamedComponentMap(view);

		assertEquals("Stable", ((JLabel) named.get("status")).getText());
		assertEquals("C:\\dumps", ((JTextField) named.get("dump.folder")).getText());
		assertTrue(((JCheckBox) named.get("bypass")).isSelected());
		// Only the field, check box and radio values go in, not the status label. Each value is
		// URL-encoded, so ':' becomes %3A and '\' becomes %5C.
		assertEquals("exWriter/setDetails?dump.folder=C%3A%5Cdumps&bypass=true&copytype=copy",
				view.requestOf("exWriter/setDetails"));
	}
}
