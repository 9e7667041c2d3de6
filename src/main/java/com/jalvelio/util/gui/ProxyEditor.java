/*
 * Shows a Proxy as three exclusive radio buttons (none, HTTP, SOCKS), host and port fields and an
 * optional login, and builds a new Proxy back from them. enableFields derives every control's
 * enabled state from the fixed flag, the panel's own enabled state, the none button and the
 * authentication checkbox. It runs at construction, on item changes of those two buttons, on
 * setEnabled and at the end of setValue. validateData checks the host and the port; getValue does
 * no such check.
 */
package com.jalvelio.util.gui;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.gui.guimanager.ValidationException;
import com.jalvelio.util.net.Proxy;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URISyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/** Edits the proxy of the connections: none, HTTP or SOCKS, its host and port and an optional login. */
public class ProxyEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JRadioButton none = new JRadioButton(GuiUtils.textOf("C_P_No_proxy"));
	private final JRadioButton http = new JRadioButton(GuiUtils.textOf("C_P_Use_HTTP_proxy"));
	private final JRadioButton socks = new JRadioButton(GuiUtils.textOf("C_P_Use_Socks5_proxy"));
	private final JTextField host = new JTextField(20);
	/**
	 * A digits-only field starting at 8080, the same port setValue shows when there is no proxy.
	 */
	private final NumberTextField port = new NumberTextField(8080, 5);
	private final JCheckBox authentication = new JCheckBox(GuiUtils.textOf("C_P_Proxy_authentication"));
	private final JTextField username = new JTextField(15);
	private final JPasswordField password = new JPasswordField(15);
	private final boolean fixed;

	/** @param locked whether the options are locked; the proxy is fixed too when the profile sets it */
	public ProxyEditor(UserSettings settings, boolean locked) {
		super(new MigLayout("ins 0, fillx", "[][grow, fill][][]"));
		setOpaque(false);
		// The editor is read-only when locked is true or when the settings report the proxy key as
		// profiled.
		fixed = locked || settings.isProfiled(UserSetting.CONNECTION_PROXY.getKey());
		ButtonGroup group = new ButtonGroup();
		for (JRadioButton b : new JRadioButton[] { none, http, socks }) {
			group.add(b);
			b.setOpaque(false);
			// The first two buttons split the row into three cells and socks, the third, ends it
			// with wrap, so all three share one row.
			add(b, b == socks ? "wrap" : "split 3, span");
		}
		add(new JLabel(GuiUtils.textOf("C_P_Proxy_host")));
		add(host);
		add(new JLabel(GuiUtils.textOf("C_P_Proxy_port")));
		add(port, "wrap");
		authentication.setOpaque(false);
		add(authentication, "span, wrap");
		add(new JLabel(GuiUtils.textOf("C_P_Proxy_username")));
		add(username, "wrap");
		add(new JLabel(GuiUtils.textOf("C_P_Proxy_password")));
		add(password, "wrap");
		ItemListener enabler = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				enableFields();
			}
		};
		// Only none and authentication are listened to: choosing http or socks while none is
		// selected deselects none within the group, which fires none's item event.
		none.addItemListener(enabler);
		authentication.addItemListener(enabler);
		// No proxy is the starting choice, so host, port and login start disabled.
		none.setSelected(true);
		enableFields();
	}

	private void enableFields() {
		// fixed or a disabled panel turns everything off; otherwise the radio buttons are on,
		// host, port and the authentication box also need a proxy chosen, and the login fields
		// need authentication ticked as well.
		boolean on = !fixed && isEnabled();
		boolean proxy = on && !none.isSelected();
		none.setEnabled(on);
		http.setEnabled(on);
		socks.setEnabled(on);
		host.setEnabled(proxy);
		port.setEnabled(proxy);
		authentication.setEnabled(proxy);
		username.setEnabled(proxy && authentication.isSelected());
		password.setEnabled(proxy && authentication.isSelected());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		enableFields();
	}

	/** Checks that a proxy has a host and a port. */
	public void validateData() throws ValidationException {
		if (none.isSelected()) {
			return;
		}
		if (host.getText().trim().isEmpty()) {
			host.requestFocusInWindow();
			// Focus moves to the faulty field before throwing, with that field's label text as the
			// message.
			throw new ValidationException(GuiUtils.textOf("C_P_Proxy_host"));
		}
		// getValue returns 0 for an empty or unparsable number, so those fail here too; e.g. an
		// empty port or 70000 is rejected.
		if (port.getValue() < 1 || port.getValue() > 65535) {
			port.requestFocusInWindow();
			throw new ValidationException(GuiUtils.textOf("C_P_Proxy_port"));
		}
	}

	public Proxy getValue() throws URISyntaxException {
		if (none.isSelected()) {
			return new Proxy();
		}
		// Without authentication both username and password are null; the password is copied from
		// the field's char array into a String.
		boolean login = authentication.isSelected();
		return new Proxy(http.isSelected() ? Proxy.Type.HTTP : Proxy.Type.SOCKS, host.getText().trim(), port.getValue(),
				login ? username.getText().trim() : null, login ? new String(password.getPassword()) : null);
	}

	public void setValue(Proxy proxy) {
		// null is shown like a proxy of type NONE.
		Proxy.Type type = proxy == null ? Proxy.Type.NONE : proxy.getType();
		none.setSelected(type == Proxy.Type.NONE);
		http.setSelected(type == Proxy.Type.HTTP);
		socks.setSelected(type == Proxy.Type.SOCKS);
		boolean proxied = type != Proxy.Type.NONE;
		host.setText(proxied ? proxy.getHost() : "");
		// With no proxy the host is cleared and the port goes back to 8080.
		port.setText(proxied ? String.valueOf(proxy.getPort()) : "8080");
		// Authentication is ticked only for a real proxy that uses it, and a null username or
		// password shows as empty.
		authentication.setSelected(proxied && proxy.useAuthentication());
		username.setText(proxied && proxy.getUsername() != null ? proxy.getUsername() : "");
		password.setText(proxied && proxy.getPassword() != null ? proxy.getPassword() : "");
		// Refreshes the enabled states for the selection just set.
		enableFields();
	}
}
