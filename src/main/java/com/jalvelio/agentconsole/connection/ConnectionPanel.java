/*
 * Builds the Swing panel where the user picks a LAN or modem connection and an optional HTTP or
 * SOCKS proxy with credentials, and converts between its widgets and a ConnectionSettings object.
 * Components are created and named first. Item and action listeners are then wired to them through
 * SwingQuery lookups. Only after that is the panel reset to defaults, so the reset's radio
 * selection can trigger those listeners. getData reads the widgets back and returns null when the
 * proxy host or port cannot be used; setData fills the widgets from existing settings. Dialup
 * settings are kept outside the widgets, in a field that the dialup button's editor replaces.
 */
package com.jalvelio.agentconsole.connection;

import static com.jalvelio.agentframework.util.Shortcuts.$S;
import static com.jalvelio.agentframework.util.Shortcuts.$int;

import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.gui.SectionPanel;
import com.jalvelio.util.gui.SwingQuery;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.os.OperatingSystem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class ConnectionPanel extends JPanel {
    /**
     * Port text placed in the port field when it is built, and again whenever setData shows
     * settings that have no proxy.
     */
    private final String DEFAULT_PROXY_PORT = "1080";

    /**
     * May be null; addControlLogic then disables the dialup button and the modem choice instead of
     * wiring up the editor.
     */
    private final DialupSettingsUi dialupUi;
    /**
     * Held outside the widgets: getData copies it into the result as is, setData replaces it, and
     * the dialup button swaps it for the editor's result. It is null after a reset.
     */
    private DialupSettings dialupSettings;

    /**
     * Kept as fields because, unlike the other widgets, these labels get no name to be found by,
     * and the listeners must enable and disable them together with the credential fields.
     */
    private final JLabel usernameLabel =
        new JLabel($S("C_P_Proxy_username"));

    private final JLabel passwordLabel =
        new JLabel($S("C_P_Proxy_password"));
    /**
     * Order matters: the listeners must exist before setData(null) selects the default radio
     * buttons, otherwise the No proxy listener would never grey out the authentication checkbox
     * and credential fields.
     */
    public ConnectionPanel(DialupSettingsUi dialupUi) {
        this.dialupUi = dialupUi;

        addComponents();
        addControlLogic();

        setData(null);
    }

    private void addComponents() {
        setLayout(new MigLayout("ins 0, fill", "[fill]", ""));

        SectionPanel connectionSettingsPanel =
            new SectionPanel("S_W_Connection_settings") {
                {
                    getContentPanel().setLayout(
                        new MigLayout("ins 0, fill", "[]", "")
                    );

                    ButtonGroup howBg = new ButtonGroup();

                    // The names set here are the keys the listeners, getData and setData use to
                    // find these buttons.
                    JRadioButton lanRb = new JRadioButton($S("S_W_NETWORK_RB"));
                    lanRb.setName("UseLan");
                    JRadioButton modemRb = new JRadioButton($S("S_W_MODEM_RB"));
                    modemRb.setName("UseModem");
                    add(lanRb, "wrap");
                    add(modemRb, "wrap");

                    int gapLeft = $int("options.radiobutton.inset", 21);

                    // The "Dialup Settings..." button (with indent)
                    add(
                        new JButton() {
                            {
                                setText($S("C_P_Dialup_settings_button"));
                                setName("DialupButton");
                            }
                        },
                        "gapleft " + gapLeft + ", wrap"
                    );

                    // Starts hidden. Its "tags" client property is what the UseLan listener's
                    // ".show-on-vpn-active" lookup targets, so it appears only while LAN is
                    // deselected. Hidemode 3 keeps it from taking space while hidden.
                    add(
                        new InfoLabel(new String[]{"C_P_Service_note"}) {
                            {
                                setVisible(false);
                                putClientProperty("tags", "show-on-vpn-active");
                            }
                        },
                        "gapleft " + gapLeft + ", gaptop 8, hidemode 3, growx, wrap, span"
                    );

                    howBg.add(lanRb);
                    howBg.add(modemRb);
                }
            };

        add(connectionSettingsPanel, "growx, wrap, hidemode 3");

        // The whole connection-type section shows only on Windows; with hidemode 3 it leaves no
        // gap when hidden.
        connectionSettingsPanel.setVisible(OperatingSystem.isWindows());

        add(
            new SectionPanel("C_D_Configure_Proxy") {
                {
                    getContentPanel().setLayout(
                        new MigLayout("ins 0, fill", "[]", "")
                    );

                    ButtonGroup bg = new ButtonGroup();

                    JRadioButton radio =
                        new JRadioButton($S("C_P_No_proxy"));
                    radio.setName("ProxyNone");
                    add(radio, "wrap");
                    bg.add(radio);

                    radio = new JRadioButton($S("C_P_Use_HTTP_proxy"));
                    radio.setName("ProxyHttp");
                    add(radio, "wrap");
                    bg.add(radio);

                    radio = new JRadioButton($S("C_P_Use_Socks5_proxy"));
                    radio.setName("ProxySocks");
                    add(radio, "wrap");
                    bg.add(radio);

                    // Host and port sit in a named panel, so the No proxy listener and setData can
                    // disable every child at once with find("*").
                    add(
                        new JPanel() {
                            {
                                setLayout(
                                    new MigLayout("ins 0", "[][]10[][]")
                                );
                                setName("ProxyPanel");

                                add(new JLabel($S("C_P_Proxy_host")));
                                add(new JTextField() {{ setColumns(25);
                                                        setName("ProxyHost"); }});

                                add(new JLabel($S("C_P_Proxy_port")));
                                add(
                                    new JTextField() {
                                        {
                                            setColumns(5);
                                            setText(DEFAULT_PROXY_PORT);
                                            setName("ProxyPort");
                                        }
                                    },
                                    "wrap"
                                );
                            }
                        },
                        "gaptop 10, gapleft 5, wrap"
                    );

                    add(
                        new JCheckBox($S("C_P_Proxy_authentication")) {
                            { setName("ProxyAuthentication"); }
                        },
                        "spanx, wrap"
                    );

                    add(
                        new JPanel() {
                            {
                                setName("ProxyAuthPanel");

                                setLayout(new MigLayout("ins 0, wrap", "[][]"));

                                add(usernameLabel);
                                add(
                                    new JTextField() {
                                        {
                                            setColumns(15);
                                            setName("ProxyUserName");
                                        }
                                    }
                                );

                                add(passwordLabel);
                                add(
                                    new JPasswordField() {
                                        {
                                            setColumns(15);
                                            setName("ProxyPassword");
                                        }
                                    }
                                );
                            }
                        },
                        "gapleft " + $int("options.checkbox.inset", 21)
                    );
                }
            },
            "growx"
        );
    }

    private void addControlLogic() {
        final SwingQuery query = new SwingQuery(this);

        // If the "Use LAN" radio button is not selected,
        // make the dialup settings button available.
        query.find("#UseLan").addItemListener(
            new ItemListener() {
                public void itemStateChanged(final ItemEvent e) {
                    // getSelectedObjects returns null for an unselected toggle button, so checked
                    // is true only while LAN is selected. The listener runs on deselection too, so
                    // choosing Modem enables the dialup button and shows the note.
                    boolean checked = e.getItemSelectable().getSelectedObjects() != null;

                    query.find("#DialupButton").setEnabled(!checked);

                    query.find(".show-on-vpn-active").setVisible(!checked);
                }
            }
        );

        // If we don't want to use a proxy, gray out the rest of the panel.
        query.find("#ProxyNone").addItemListener(
            new ItemListener() {
                public void itemStateChanged(final ItemEvent e) {
                    boolean checked = e.getItemSelectable().getSelectedObjects() != null;

                    // Example: choosing HTTP after No proxy with the authentication box ticked
                    // deselects No proxy, so checked is false. Host and port become editable, the
                    // checkbox is enabled, and the credential fields and labels come on because
                    // the box is ticked.
                    query.find("#ProxyPanel").find("*").setEnabled(!checked);

                    // componentAt(0) takes the single matched checkbox so that its own selection
                    // state can be read below.
                    JCheckBox checkBox = (JCheckBox) query.find("#ProxyAuthentication").componentAt(0);

                    checkBox.setEnabled(!checked);

                    query.find(
                        "#ProxyUserName,#ProxyPassword"
                    ).setEnabled(!checked && checkBox.isSelected());

                    usernameLabel.setEnabled(!checked && checkBox.isSelected());
                    passwordLabel.setEnabled(!checked && checkBox.isSelected());
                }
            }
        );

        query.find("#ProxyAuthentication").addItemListener(
            new ItemListener() {
                public void itemStateChanged(final ItemEvent e) {
                    boolean checked = e.getItemSelectable().getSelectedObjects() != null;
                    // Only the checkbox state decides here; the proxy-type buttons are not
                    // consulted.
                    query.find("#ProxyUserName,#ProxyPassword").setEnabled(checked);

                    usernameLabel.setEnabled(checked);
                    passwordLabel.setEnabled(checked);
                }
            }
        );

        if (dialupUi != null)
            query.find("#DialupButton").addActionListener(
                new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        // When invokeUi returns false the previous settings are kept; otherwise
                        // the editor's data replaces them.
                        if (dialupUi.invokeUi(dialupSettings))
                            dialupSettings = dialupUi.getData();
                    }
                }
            );
        else
            query.find("#DialupButton,#UseModem").disable();
    }

    /** @return the settings entered, or null (after telling the user) when the proxy entered is not valid */
    public ConnectionSettings getData() {
        SwingQuery query = new SwingQuery(this);

        ConnectionSettings settings = new ConnectionSettings();

        // LAN not selected means the modem connection was chosen.
        settings.setNetworkConnection(query.find("#UseLan").isSelected());
        settings.setDialupSettings(dialupSettings);

        Proxy proxy;
        // When No proxy is selected, setProxy is never called, so the result carries whatever
        // proxy a new ConnectionSettings starts with.
        if (!query.find("#ProxyNone").isSelected()) {
            // Any proxy choice other than HTTP is treated as SOCKS.
            boolean isHttp = query.find("#ProxyHttp").isSelected();

            // Collects all text and password fields in one map; the lookups below use the
            // component names as keys.
            Map<String, String> values = query.find("JTextField,JPasswordField").textValues();

            try {
                // Integer.parseInt throws NumberFormatException for an empty or non-numeric port
                // such as "80a", which lands in the catch below.
                proxy = new Proxy(
                    isHttp ? Proxy.Type.HTTP : Proxy.Type.SOCKS,
                    values.get("ProxyHost"),
                    Integer.parseInt(values.get("ProxyPort")),
                    values.get("ProxyUserName"),
                    values.get("ProxyPassword")
                );
                settings.setProxy(proxy);

            } catch (URISyntaxException | NumberFormatException e) {
                // The exception message is shown in parentheses under the localized error text,
                // and the caller receives null.
                JOptionPane.showMessageDialog(this, $S("P_D_Invalid_Proxy_Configuration") + "\n( " + e.getMessage() + " )",
                    $S("Error"), JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }

        return settings;
    }

    public void setData(ConnectionSettings data) {
        SwingQuery query = new SwingQuery(this);

        // If there is no connection data, reset the panel to its defaults.
        if (data == null) {
            // Selecting LAN fires no item event if it is already selected, so the dialup button is
            // disabled here directly instead of through the listener.
            query.find("#DialupButton").disable();

            ((JRadioButton) query.find("#UseLan").componentAt(0)).setSelected(true);
            ((JRadioButton) query.find("#ProxyNone").componentAt(0)).doClick();

            // Covers the case where No proxy was already selected, since doClick then fires no
            // change event.
            query.find("#ProxyPanel").find("*").disable();

            dialupSettings = null;
        }
        // Otherwise, rehydrate the contents of the panel with the data.
        else {
            GuiManager guiManager = new GuiManager(this, true);

            // Keyed by the component names set in addComponents, and applied in a single setValues
            // call.
            Map<String, Object> values = new HashMap<String, Object>();

            // Example: on Windows a non-network connection selects Modem; elsewhere the same data
            // puts UseLan false, because the modem choice is not offered there.
            if (!data.isNetworkConnection() && OperatingSystem.isWindows())
                values.put("UseModem", true);

            else
                values.put("UseLan", data.isNetworkConnection());

            Proxy proxy = data.getProxy();
            // A null proxy and a proxy of type NONE both show as No proxy with the default port.
            if (proxy != null && proxy.getType() != Proxy.Type.NONE) {
                values.put(
                    proxy.getType() == Proxy.Type.HTTP ? "ProxyHttp" : "ProxySocks",
                    true
                );
                values.put("ProxyHost", proxy.getHost());
                values.put("ProxyPort", proxy.getPort());
                values.put("ProxyUserName", proxy.getUsername());
                values.put("ProxyPassword", proxy.getPassword());
                values.put("ProxyAuthentication", proxy.useAuthentication());
            }
            else {
                values.put("ProxyNone", true);
                values.put("ProxyPort", DEFAULT_PROXY_PORT);
            }

            guiManager.setValues(values);

            dialupSettings = data.getDialupSettings();
        }

        // Runs after either branch, so the modem option stays disabled outside Windows even after
        // a reset.
        if (!OperatingSystem.isWindows())
            query.find("#UseModem").setEnabled(false);
    }
}
