package com.jalvelio.util.gui.guimanager;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.util.gui.GridBagConstraintsBuilder;
import com.jalvelio.util.gui.GuiFactory;
import com.jalvelio.util.gui.GuiUtils;
import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.gui.NumberTextField;
import com.jalvelio.util.gui.SectionPanel;
import com.jalvelio.util.gui.xuml.controls.AccessorFactory;
import com.jalvelio.util.invoke.constructs.OutParamI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Builds a form: adds controls to the wrapped component and returns a builder of each added control, so that calls
 * chain; {@link #getParent()} goes back to the builder of the container. Texts are given by message keys.
 */
public class JComponentBuilder<T extends JComponent> {

	private final T component;
	private final JComponentBuilder<?> parent;

	/** @param manager the manager of the form; it finds the added controls by their names. */
	public JComponentBuilder(AccessorFactory manager, T component) {
		this(component, null);
	}

	JComponentBuilder(T component, JComponentBuilder<?> parent) {
		this.component = component;
		this.parent = parent;
	}

	private static String text(String keyOrText) {
		return keyOrText == null ? null : GuiUtils.textOf(keyOrText);
	}

	public static JLabel boldLabel(String key) {
		JLabel label = new JLabel(text(key));
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		return label;
	}

	public T getComponent() {
		return component;
	}

	/** The builder of the container this control was added to (null for the outermost builder). */
	public JComponentBuilder<?> getParent() {
		return parent;
	}

	public <C extends JComponent> JComponentBuilder<C> add(C child) {
		return add(child, null);
	}

	/** Adds the control with the layout constraints (a String, a {@link GridBagConstraintsBuilder} or null). */
	public <C extends JComponent> JComponentBuilder<C> add(C child, Object constraints) {
		component.add(child, constraints instanceof GridBagConstraintsBuilder
				? ((GridBagConstraintsBuilder) constraints).build() : constraints);
		return new JComponentBuilder<C>(child, this);
	}

	/** Adds the control inside a scroll pane of the given preferred size. */
	public <C extends JComponent> JComponentBuilder<C> addInScrollPane(C child, Object constraints, Dimension size) {
		JScrollPane scroll = new JScrollPane(child);
		scroll.setPreferredSize(size);
		add(scroll, constraints);
		return new JComponentBuilder<C>(child, this);
	}

	public JLabelBuilder addLabel(String key, Object constraints) {
		return label(new JLabel(text(key)), constraints);
	}

	/** Adds a label showing the text as it is. */
	public JLabelBuilder addStaticLabel(String text, Object constraints) {
		return label(new JLabel(text), constraints);
	}

	public JLabelBuilder addHtmlLabel(String key, Object constraints) {
		return label(new JLabel("<html>" + text(key) + "</html>"), constraints);
	}

	private JLabelBuilder label(JLabel label, Object constraints) {
		add(label, constraints);
		return new JLabelBuilder(label, this);
	}

	public JComponentBuilder<InfoLabel> addInfoPanel(String key, Object constraints) {
		return add(new InfoLabel(key), constraints);
	}

	/** Adds a check box holding the setting. */
	public JComponentBuilder<JCheckBox> addCheckBox(UserSetting setting, String key, Object constraints) {
		return addCheckBox(setting.getKey(), key, constraints);
	}

	public JComponentBuilder<JCheckBox> addCheckBox(String name, String key, Object constraints) {
		JCheckBox box = new JCheckBox(text(key));
		box.setName(name);
		box.setOpaque(false);
		return add(box, constraints);
	}

	public JComponentBuilder<JRadioButton> addRadioButton(String key, Object constraints) {
		JRadioButton button = new JRadioButton(text(key));
		button.setOpaque(false);
		return add(button, constraints);
	}

	/** Adds a field for a whole number. */
	public JComponentBuilder<NumberTextField> addNumberField(Object constraints) {
		return add(new NumberTextField(0, 6), constraints);
	}

	public JComponentBuilder<JButton> addButton(String key, Object constraints) {
		return add(new JButton(text(key)), constraints);
	}

	/** Adds a text field holding the setting. */
	public JComponentBuilder<JTextField> addTextField(UserSetting setting, Object constraints) {
		JTextField field = new JTextField();
		field.setName(setting.getKey());
		return add(field, constraints);
	}

	/** Adds a panel with a titled border. */
	public JComponentBuilder<JPanel> addPanel(String titleKey, Object constraints) {
		JPanel panel = new JPanel();
		panel.setBorder(GuiFactory.createCommonBorder(text(titleKey)));
		panel.setOpaque(false);
		return add(panel, constraints);
	}

	public JComponentBuilder<JPanel> addPanelNoBorder(Object constraints) {
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		return add(panel, constraints);
	}

	/** Adds a section (a heading over a content panel) and returns the builder of its content panel. */
	public JComponentBuilder<JPanel> addSectionPanel(String titleKey, Object constraints) {
		SectionPanel section = new SectionPanel(text(titleKey));
		add(section, constraints);
		return new JComponentBuilder<JPanel>(section.getContentPanel(), this);
	}

	public JComponentBuilder<T> setLayout(LayoutManager layout) {
		component.setLayout(layout);
		return this;
	}

	public JComponentBuilder<T> setGridBagLayout() {
		return setLayout(new GridBagLayout());
	}

	public JComponentBuilder<T> setBorderLayout() {
		return setLayout(new BorderLayout());
	}

	public JComponentBuilder<T> setGridLayout(int rows, int columns) {
		return setLayout(new GridLayout(rows, columns));
	}

	public JComponentBuilder<T> setFlowLayoutLeft(int hgap, int vgap) {
		return setLayout(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
	}

	public JComponentBuilder<T> setName(String name) {
		component.setName(name);
		return this;
	}

	public JComponentBuilder<T> setName(UserSetting setting) {
		return setName(setting.getKey());
	}

	public JComponentBuilder<T> setEnabled(boolean enabled) {
		component.setEnabled(enabled);
		return this;
	}

	public JComponentBuilder<T> setVisible(boolean visible) {
		component.setVisible(visible);
		return this;
	}

	public JComponentBuilder<T> setToolTipText(String keyOrText) {
		component.setToolTipText(text(keyOrText));
		return this;
	}

	public JComponentBuilder<T> setMnemonic(int mnemonic) {
		((AbstractButton) component).setMnemonic(mnemonic);
		return this;
	}

	public JComponentBuilder<T> setButtonGroup(ButtonGroup group) {
		group.add((AbstractButton) component);
		return this;
	}

	public JComponentBuilder<T> setBackground(Color color) {
		component.setBackground(color);
		return this;
	}

	public JComponentBuilder<T> setForeground(Color color) {
		component.setForeground(color);
		return this;
	}

	public JComponentBuilder<T> setCursor(int cursorType) {
		component.setCursor(Cursor.getPredefinedCursor(cursorType));
		return this;
	}

	public JComponentBuilder<T> addMouseListener(MouseListener listener) {
		component.addMouseListener(listener);
		return this;
	}

	public JComponentBuilder<T> setBorder(Border border) {
		component.setBorder(border);
		return this;
	}

	public JComponentBuilder<T> setEmptyBorder(int top, int left, int bottom, int right) {
		return setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
	}

	public JComponentBuilder<T> setBold() {
		component.setFont(component.getFont().deriveFont(Font.BOLD));
		return this;
	}

	/** Shows the value in the control. */
	public JComponentBuilder<T> setValue(Object value) {
		GuiManager.show(component, value);
		return this;
	}

	public void repaint() {
		component.repaint();
	}

	/** Applies the rule whenever the control changes (and on {@link GuiManager#refreshComponents()}). */
	public JComponentBuilder<T> addRule(Rule rule) {
		GuiManager.attachRule(component, rule);
		return this;
	}

	/** Hands the control to the out parameter. */
	public JComponentBuilder<T> bindCmp(OutParamI<? super T> out) {
		out.set(component);
		return this;
	}
}
