/*
 * Shows a XUML form as a detail view and turns control use into requests. The constructor builds
 * the components, keeps each named or action-bearing one in controls in tree order, and wires
 * actions. setText fills controls from "name=value" lines, while clear and complete empty and
 * disable the controls, then enable them again. An action makes a TextRequest from the current
 * input values and hands it to each request listener. Both the done and the failed callbacks
 * refresh every refresh listener, so listeners must be added before the form is used.
 */
package com.jalvelio.util.gui.xuml;

import com.jalvelio.util.gui.GuiComponentTree;
import com.jalvelio.util.gui.GuiUtils;
import com.jalvelio.util.text.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Element;

/**
 * A detail view built from a XUML description. Its text is "name=value" lines (values escaped as
 * {@link StringUtils#encode} does); each named control shows the value of its name. Using a control with an
 * action sends the request "action?name=value&amp;..." with the values of all the view's input controls; when it
 * is done the view asks to be loaded again.
 */
public class XumlView extends JPanel implements TextComponentI {

	private static final long serialVersionUID = 1L;

	private final List<Refreshable> refreshListeners = new ArrayList<Refreshable>();
	private final List<TextRequestListenerI> requestListeners = new ArrayList<TextRequestListenerI>();
	private final List<JComponent> controls = new ArrayList<JComponent>();

	public XumlView(Element guiElement) {
		// With the content at NORTH it keeps its preferred height at the top instead of
		// stretching.
		super(new BorderLayout());
		JComponent content = XumlInterpreter.getInstance().createComponent(guiElement);
		add(content, BorderLayout.NORTH);
		for (Component c : GuiComponentTree.createComponentItr(content)) {
			// Unnamed controls without an action, such as plain labels, are neither filled nor
			// read.
			if (c instanceof JComponent && (c.getName() != null || ((JComponent) c).getClientProperty(XumlInterpreter.ACTION) != null)) {
				controls.add((JComponent) c);
				listen((JComponent) c);
			}
		}
	}

	private void listen(final JComponent control) {
		final String action = (String) control.getClientProperty(XumlInterpreter.ACTION);
		// Named controls without an action only carry data.
		if (action == null) {
			return;
		}
		ActionListener send = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sendRequest(action);
			}
		};
		// Only buttons, combos and text fields (password fields too) get the listener. A text
		// field fires on Enter, a combo on a change of selection, and any other control's action
		// is ignored.
		if (control instanceof AbstractButton) {
			((AbstractButton) control).addActionListener(send);
		} else if (control instanceof JComboBox) {
			((JComboBox<?>) control).addActionListener(send);
		} else if (control instanceof JTextField) {
			((JTextField) control).addActionListener(send);
		}
	}

	/** The request of the action with the values of the input controls. */
	String requestOf(String action) {
		// With a text field user holding bob and a checked checkbox remember, action "save" gives
		// "save?user=bob&remember=true". With no values the bare action is returned.
		StringBuilder request = new StringBuilder(action);
		char separator = '?';
		for (JComponent c : controls) {
			String value = inputValue(c);
			if (c.getName() != null && value != null) {
				request.append(separator).append(StringUtils.urlEncode(c.getName())).append('=').append(StringUtils.urlEncode(value));
				separator = '&';
			}
		}
		return request.toString();
	}

	private static String inputValue(JComponent c) {
		if (c instanceof JRadioButton) {
			// An unselected radio gives null, so only the selected radio of a group adds its
			// value.
			return ((JRadioButton) c).isSelected() ? (String) c.getClientProperty(XumlInterpreter.VALUE) : null;
		} else if (c instanceof AbstractButton) {
			// Checkboxes and toggles give "true" or "false". Plain buttons give null and are never
			// sent.
			return c instanceof JToggleButton ? String.valueOf(((AbstractButton) c).isSelected()) : null;
		} else if (c instanceof JTextComponent) {
			return ((JTextComponent) c).getText();
		} else if (c instanceof JComboBox) {
			Object selected = ((JComboBox<?>) c).getSelectedItem();
			return selected == null ? null : selected.toString();
		}
		return null;
	}

	private void sendRequest(String action) {
		TextRequest request = new TextRequest(requestOf(action), new TextRequest.Callback() {
			@Override
			public void requestComplete(TextRequest done) {
				// Refreshing after the request is done reloads the view with the data as changed.
				for (Refreshable listener : refreshListeners) {
					listener.refresh();
				}
			}

			@Override
			public void requestFailed(TextRequest failed, Exception error) {
				JOptionPane.showMessageDialog(XumlView.this, error.getMessage(), GuiUtils.textOf("Error"),
						JOptionPane.ERROR_MESSAGE);
				// The view is refreshed after a failure too, so it shows the data as it now is.
				for (Refreshable listener : refreshListeners) {
					listener.refresh();
				}
			}
		});
		// Every listener gets the same request. With no listeners nothing is sent and no refresh
		// follows.
		for (TextRequestListenerI listener : requestListeners) {
			listener.sendRequest(request);
		}
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	/** Shows the values of the "name=value" lines in the controls of those names. */
	@Override
	public void setText(String text) {
		// Splitting on an optional CR before LF accepts both line endings.
		for (String line : text.split("\r?\n")) {
			int eq = line.indexOf('=');
			// The test eq > 0 skips lines without '=' and lines starting with '=' (an empty name).
			// The value runs from the first '=' to the end, so it may contain '=', and only the
			// name is trimmed.
			if (eq > 0) {
				show(line.substring(0, eq).trim(), unescape(line.substring(eq + 1)));
			}
		}
	}

	private void show(String name, String value) {
		for (JComponent c : controls) {
			// All controls of the name are set: the radios of a group share one name and each is
			// selected only if the value matches its own, ignoring case.
			if (!name.equals(c.getName())) {
				continue;
			}
			// For checkboxes any value but "true" (in any case) unchecks them. JButtons are
			// excluded so their captions stay. A combo ignores a value that is not among its items
			// unless it is editable.
			if (c instanceof JRadioButton) {
				((JRadioButton) c).setSelected(value.equalsIgnoreCase((String) c.getClientProperty(XumlInterpreter.VALUE)));
			} else if (c instanceof AbstractButton && !(c instanceof JButton)) {
				((AbstractButton) c).setSelected(Boolean.parseBoolean(value.trim()));
			} else if (c instanceof JTextComponent) {
				((JTextComponent) c).setText(value);
			} else if (c instanceof JComboBox) {
				((JComboBox<?>) c).setSelectedItem(value);
			} else if (c instanceof JLabel) {
				((JLabel) c).setText(value);
			}
		}
	}

	/** Undoes the escapes of backslash, CR and LF. */
	private static String unescape(String value) {
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// The 0 sentinel stands for the end of the string, so a trailing backslash is kept as
			// is.
			char next = i + 1 < value.length() ? value.charAt(i + 1) : 0;
			// "a\nb" (a, backslash, n, b) becomes a, LF, b, and "\\" becomes one backslash. A
			// backslash before any other character stays.
			if (c == '\\' && (next == '\\' || next == 'r' || next == 'n')) {
				result.append(next == 'r' ? '\r' : next == 'n' ? '\n' : '\\');
				i++;
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/** The controls are usable once all the data is shown. */
	@Override
	public void complete() {
		for (JComponent c : controls) {
			// Buttons disabled by clear are enabled here too.
			c.setEnabled(true);
		}
	}

	/** Empties the controls showing data and disables them until the data is complete. */
	@Override
	public void clear() {
		for (JComponent c : controls) {
			// Combos, checkboxes and radios keep their last values until setText replaces them.
			if (c instanceof JTextComponent) {
				((JTextComponent) c).setText("");
			} else if (c instanceof JLabel && c.getName() != null) {
				((JLabel) c).setText("--");
			}
			// Disabling every control, action buttons included, stops requests from being made
			// with partial data until complete runs.
			c.setEnabled(false);
		}
	}

	@Override
	public void addRefreshListener(Refreshable listener) {
		refreshListeners.add(listener);
	}

	@Override
	public void addRequestListener(TextRequestListenerI listener) {
		requestListeners.add(listener);
	}
}
