package com.jalvelio.util.gui.guimanager;

import com.jalvelio.util.gui.ComponentMap;
import com.jalvelio.util.gui.FolderBrowsePanel;
import com.jalvelio.util.gui.GuiComponentTree;
import com.jalvelio.util.gui.HourMinuteEditor;
import com.jalvelio.util.gui.xuml.controls.AccessorFactory;
import com.jalvelio.util.type.Cast;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Reads and writes the settings shown by a form: every named control below the root holds the setting of its name
 * (but those named "#..." or "temp...."). Rules added to controls with {@link JComponentBuilder#addRule}
 * are applied again by {@link #refreshComponents()} and {@link #fireChangeEvent(JComponent)}.
 */
public class GuiManager implements ComponentMap, AccessorFactory {

	static final String RULES_PROPERTY = GuiManager.class.getName() + ".rules";

	private final JComponent root;
	private final boolean nestedForms;
	/** Forms that asked for their rules ({@link #refreshComponents(JComponent)}): their controls are found by name too. */
	private final List<JComponent> forms = new ArrayList<JComponent>();

	/**
	 * @param nestedForms whether the controls of nested forms that manage themselves ({@link FormManagerI}) are read
	 *            and written too; when false such forms are skipped.
	 */
	public GuiManager(JComponent root, boolean nestedForms) {
		this.root = root;
		this.nestedForms = nestedForms;
	}

	private Map<String, JComponent> named() {
		Map<String, JComponent> result = new LinkedHashMap<String, JComponent>();
		collect(root, result);
		return result;
	}

	private void collect(Component component, Map<String, JComponent> result) {
		if (component != root && !nestedForms && component instanceof FormManagerI) {
			return;
		}
		String name = component.getName();
		if (name != null && component instanceof JComponent && !result.containsKey(name)) {
			result.put(name, (JComponent) component);
		}
		if (component instanceof Container && !readable(component)) {
			for (Component child : ((Container) component).getComponents()) {
				collect(child, result);
			}
		}
	}

	@Override
	public JComponent getComponent(String name) {
		JComponent result = named().get(name);
		for (int i = forms.size() - 1; result == null && i >= 0; i--) {
			result = new GuiManager(forms.get(i), true).getComponent(name);
		}
		return result;
	}

	@Override
	public Object getValue(String name) {
		JComponent component = getComponent(name);
		return component == null ? null : valueOf(component);
	}

	public <T> T getValue(String name, Class<T> type) {
		return Cast.cast(getValue(name), type);
	}

	@Override
	public void setValue(String name, Object value) {
		JComponent component = getComponent(name);
		if (component != null) {
			show(component, value);
		}
	}

	/** The values of all the controls that hold a setting. */
	public Map<String, Object> getValues() {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		getValues(result);
		return result;
	}

	/** Puts the values of all the controls that hold a setting into the map. */
	public void getValues(Map<String, Object> settings) {
		for (Map.Entry<String, JComponent> entry : named().entrySet()) {
			if (holdsSetting(entry.getKey(), entry.getValue())) {
				settings.put(entry.getKey(), valueOf(entry.getValue()));
			}
		}
	}

	/** Shows each setting of the map in the control of its name. */
	public void setValues(Map<String, Object> settings) {
		for (Map.Entry<String, JComponent> entry : named().entrySet()) {
			if (holdsSetting(entry.getKey(), entry.getValue()) && settings.containsKey(entry.getKey())) {
				show(entry.getValue(), settings.get(entry.getKey()));
			}
		}
	}

	/** Shows the settings and then applies the rules of the form. */
	public void setValues(Map<String, Object> settings, JComponent form) {
		setValues(settings);
		refreshComponents(form);
	}

	public void requestFocus(String name) {
		JComponent component = getComponent(name);
		if (component != null) {
			component.requestFocusInWindow();
		}
	}

	/** Applies again every rule added to the controls of the whole form. */
	public void refreshComponents() {
		refreshComponents(root);
	}

	/** Applies again every rule added to the controls below the component. */
	@SuppressWarnings("unchecked")
	public void refreshComponents(JComponent component) {
		if (component != root && !forms.contains(component)) {
			forms.add(component);
		}
		List<Rule> rules = new ArrayList<Rule>();
		for (Component c : GuiComponentTree.createComponentItr(component)) {
			if (c instanceof JComponent) {
				Object property = ((JComponent) c).getClientProperty(RULES_PROPERTY);
				if (property != null) {
					for (Rule rule : (List<Rule>) property) {
						if (!rules.contains(rule)) {
							rules.add(rule);
						}
					}
				}
			}
		}
		for (Rule rule : rules) {
			rule.apply();
		}
	}

	/** Tells the form its controls changed: its rules are applied again. */
	public void fireChangeEvent(JComponent component) {
		refreshComponents(component);
	}

	/** Lets the form check its values ({@link Validator}) before they are saved. */
	public void validate(JComponent component) throws Exception {
		if (component instanceof Validator) {
			((Validator) component).validateSettings();
		}
	}

	/** Controls named "#..." only label, those named "temp...." hold state of the form that is not saved. */
	private static boolean holdsSetting(String name, JComponent component) {
		return !name.startsWith("#") && !name.startsWith("temp.") && !(component instanceof JButton) && readable(component);
	}

	/** Whether the component shows a value (its parts are not looked into). */
	private static boolean readable(Component c) {
		return c instanceof AbstractButton || c instanceof JTextComponent || c instanceof JSpinner || c instanceof JComboBox
				|| c instanceof JSlider || c instanceof JList || c instanceof JXDatePicker || c instanceof HourMinuteEditor
				|| c instanceof FolderBrowsePanel;
	}

	static Object valueOf(JComponent c) {
		if (c instanceof AbstractButton) {
			return ((AbstractButton) c).isSelected();
		} else if (c instanceof JTextComponent) {
			return ((JTextComponent) c).getText();
		} else if (c instanceof JSpinner) {
			return ((JSpinner) c).getValue();
		} else if (c instanceof JComboBox) {
			return ((JComboBox<?>) c).getSelectedItem();
		} else if (c instanceof JSlider) {
			return ((JSlider) c).getValue();
		} else if (c instanceof JList) {
			List<?> selected = ((JList<?>) c).getSelectedValuesList();
			return selected.isEmpty() ? null : selected.toArray();
		} else if (c instanceof JXDatePicker) {
			return ((JXDatePicker) c).getDate();
		} else if (c instanceof HourMinuteEditor) {
			return ((HourMinuteEditor) c).getValue();
		} else if (c instanceof FolderBrowsePanel) {
			return ((FolderBrowsePanel) c).getFolderPath();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static void show(JComponent c, Object value) {
		if (c instanceof AbstractButton) {
			((AbstractButton) c).setSelected(Cast.toBoolean(value));
		} else if (c instanceof JTextComponent) {
			((JTextComponent) c).setText(value == null ? "" : Cast.format(value));
		} else if (c instanceof JSpinner) {
			JSpinner spinner = (JSpinner) c;
			if (value != null && spinner.getModel() instanceof SpinnerNumberModel) {
				Object current = spinner.getValue();
				Class<?> type = current != null ? current.getClass() : Integer.class;
				value = Cast.cast(value instanceof Number ? value : Cast.format(value), type);
			}
			if (value != null) {
				spinner.setValue(value);
			}
		} else if (c instanceof JComboBox) {
			((JComboBox<Object>) c).setSelectedItem(value);
		} else if (c instanceof JSlider) {
			((JSlider) c).setValue(Cast.toInt(value));
		} else if (c instanceof JList) {
			JList<?> list = (JList<?>) c;
			if (value instanceof Object[]) {
				List<Object> values = Arrays.asList((Object[]) value);
				list.clearSelection();
				for (int i = 0; i < list.getModel().getSize(); i++) {
					if (values.contains(list.getModel().getElementAt(i))) {
						list.addSelectionInterval(i, i);
					}
				}
			} else {
				list.setSelectedValue(value, true);
			}
		} else if (c instanceof JXDatePicker) {
			((JXDatePicker) c).setDate(value instanceof Date ? (Date) value : Cast.cast(value, Date.class));
		} else if (c instanceof HourMinuteEditor) {
			((HourMinuteEditor) c).setValue(value);
		} else if (c instanceof FolderBrowsePanel) {
			((FolderBrowsePanel) c).setFolderPath(value == null ? "" : Cast.format(value));
		}
	}

	/** Applies the rule whenever the control changes (and when the form's rules are applied again). */
	public void addRule(Component control, Rule rule) {
		attachRule((JComponent) control, rule);
	}

	@SuppressWarnings("unchecked")
	static void attachRule(JComponent component, Rule rule) {
		List<Rule> rules = (List<Rule>) component.getClientProperty(RULES_PROPERTY);
		if (rules == null) {
			rules = new ArrayList<Rule>();
			component.putClientProperty(RULES_PROPERTY, rules);
			listen(component, rules);
		}
		rules.add(rule);
	}

	private static void listen(final JComponent component, final List<Rule> rules) {
		final Runnable apply = new Runnable() {
			@Override
			public void run() {
				for (Rule rule : new ArrayList<Rule>(rules)) {
					rule.apply();
				}
			}
		};
		if (component instanceof AbstractButton) {
			((AbstractButton) component).addChangeListener(new ChangeListener() {
				private boolean selected = ((AbstractButton) component).isSelected();

				@Override
				public void stateChanged(ChangeEvent e) {
					if (selected != ((AbstractButton) component).isSelected()) {
						selected = !selected;
						apply.run();
					}
				}
			});
		} else if (component instanceof JList) {
			((JList<?>) component).addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					apply.run();
				}
			});
		} else if (component instanceof JSpinner || component instanceof JSlider) {
			ChangeListener listener = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					apply.run();
				}
			};
			if (component instanceof JSpinner) {
				((JSpinner) component).addChangeListener(listener);
			} else {
				((JSlider) component).addChangeListener(listener);
			}
		} else if (component instanceof JTextComponent) {
			((JTextComponent) component).getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					apply.run();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					apply.run();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					apply.run();
				}
			});
		}
	}
}
