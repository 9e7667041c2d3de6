package com.jalvelio.util.gui;

import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Transform;

import java.awt.Component;
import java.awt.Container;
import java.awt.ItemSelectable;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Finds components below others with selectors, as jQuery does in a page, and acts on all those found. A selector
 * is a comma separated list of "#name" (the component's name), ".tag" (one of the words of its "tags" client
 * property), "*" (any) or a class's simple name (instances of it and of its subclasses).
 * Text fields are checked by their client properties "min" and "max" (length), the tag "required" (not blank)
 * and "validator" (a Transform&lt;String, Integer&gt; giving 0 for valid text).
 */
public class SwingQuery {

	private final List<Component> components;

	public SwingQuery(Component root) {
		this(Arrays.asList(root));
	}

	private SwingQuery(List<Component> components) {
		this.components = components;
	}

	public static SwingQuery $Q(Component root, String selector) {
		return new SwingQuery(root).find(selector);
	}

	/** The components below these that match the selector. */
	public SwingQuery find(String selector) {
		Set<Component> found = new LinkedHashSet<Component>();
		for (Component component : components) {
			if (component instanceof Container) {
				for (Component child : GuiComponentTree.createComponentItr((Container) component)) {
					if (child != component && matches(child, selector)) {
						found.add(child);
					}
				}
			}
		}
		return new SwingQuery(new ArrayList<Component>(found));
	}

	/** The containers above these that match the selector, nearest first. */
	public SwingQuery parent(String selector) {
		Set<Component> found = new LinkedHashSet<Component>();
		for (Component component : components) {
			for (Container p = component.getParent(); p != null; p = p.getParent()) {
				if (matches(p, selector)) {
					found.add(p);
				}
			}
		}
		return new SwingQuery(new ArrayList<Component>(found));
	}

	private static boolean matches(Component component, String selector) {
		for (String part : selector.split(",")) {
			String s = part.trim();
			if (s.equals("*")) {
				return true;
			} else if (s.startsWith("#")) {
				if (s.substring(1).equals(component.getName())) {
					return true;
				}
			} else if (s.startsWith(".")) {
				if (component instanceof JComponent && hasTag((JComponent) component, s.substring(1))) {
					return true;
				}
			} else {
				for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
					if (c.getSimpleName().equals(s)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean hasTag(JComponent component, String tag) {
		Object tags = component.getClientProperty("tags");
		return tags != null && Arrays.asList(tags.toString().split("[\\s,]+")).contains(tag);
	}

	public Component componentAt(int index) {
		return components.get(index);
	}

	/** The first component found of the type, or null. */
	public <T> T first(Class<T> type) {
		for (Component component : components) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
		}
		return null;
	}

	/** Performs the operation on each component found of the type. */
	public <T> void each(Class<T> type, Operation<T> operation) {
		for (Component component : components) {
			if (type.isInstance(component)) {
				operation.perform(type.cast(component));
			}
		}
	}

	public void setEnabled(boolean enabled) {
		for (Component component : components) {
			component.setEnabled(enabled);
		}
	}

	public void setEnabled(Boolean enabled) {
		setEnabled(enabled.booleanValue());
	}

	public void disable() {
		setEnabled(false);
	}

	public void setVisible(boolean visible) {
		for (Component component : components) {
			component.setVisible(visible);
		}
	}

	/** Whether the first button found is selected. */
	public boolean isSelected() {
		AbstractButton button = first(AbstractButton.class);
		return button != null && button.isSelected();
	}

	public void addItemListener(ItemListener listener) {
		for (Component component : components) {
			if (component instanceof ItemSelectable) {
				((ItemSelectable) component).addItemListener(listener);
			}
		}
	}

	public void addActionListener(ActionListener listener) {
		for (Component component : components) {
			if (component instanceof AbstractButton) {
				((AbstractButton) component).addActionListener(listener);
			} else if (component instanceof JComboBox) {
				((JComboBox<?>) component).addActionListener(listener);
			} else if (component instanceof JTextField) {
				((JTextField) component).addActionListener(listener);
			}
		}
	}

	/** Tells the operation of every change of the text of the text components found. */
	public void addTextChangeListener(final Operation<DocumentEvent> operation) {
		DocumentListener listener = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				operation.perform(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				operation.perform(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				operation.perform(e);
			}
		};
		each(JTextComponent.class, c -> c.getDocument().addDocumentListener(listener));
	}

	/** Tells the operation, on every change of the text components found, whether all their texts are valid. */
	public void monitorTextChanges(final Operation<Boolean> operation) {
		addTextChangeListener(new Operation<DocumentEvent>() {
			@Override
			public void perform(DocumentEvent input) {
				operation.perform(validateText());
			}
		});
	}

	/** The text of the first text component found ("" when none). */
	public String text() {
		JTextComponent text = first(JTextComponent.class);
		return text == null ? "" : text.getText();
	}

	/** The texts of the named text components found, by name. */
	public Map<String, String> textValues() {
		final Map<String, String> result = new LinkedHashMap<String, String>();
		each(JTextComponent.class, c -> {
			if (c.getName() != null) {
				result.put(c.getName(), c.getText());
			}
		});
		return result;
	}

	/** Whether the texts of all text components found are valid. */
	@SuppressWarnings("unchecked")
	public boolean validateText() {
		for (Component component : components) {
			if (component instanceof JTextComponent) {
				JTextComponent c = (JTextComponent) component;
				String text = c.getText();
				Object min = c.getClientProperty("min");
				Object max = c.getClientProperty("max");
				Object validator = c.getClientProperty("validator");
				if (hasTag(c, "required") && text.trim().isEmpty()
						|| min instanceof Number && text.length() < ((Number) min).intValue()
						|| max instanceof Number && text.length() > ((Number) max).intValue()
						|| validator instanceof Transform
								&& !Integer.valueOf(0).equals(((Transform<String, Integer>) validator).transform(text))) {
					return false;
				}
			}
		}
		return true;
	}
}
