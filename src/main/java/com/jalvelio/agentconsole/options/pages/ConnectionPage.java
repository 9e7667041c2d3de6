/*
 * Builds the connection options page. It has a radio choice between network and dialup, a button
 * that opens a modal dialog for dialup account details, and a proxy editor. The connection-type
 * section is shown only on Windows. setValues fills the controls from the core factory's account
 * settings and the user settings map. getValues writes the network/dialup choice back into account
 * settings, saves them, and returns the proxy in a new map while also passing it to RPC services
 * as the system proxy. validateSettings checks the persisted dialup username and tests the proxy.
 * The nested dialog edits a copy of the account settings and saves it only on OK.
 */
package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentconsole.options.AbstractOptionPageFactory;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.logging.Log4JLogger;
import com.jalvelio.agentframework.os.dialup.DialupJNI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.InvalidConfigurationException;
import com.jalvelio.agentframework.spcomms.SpConnectionI;
import com.jalvelio.agentframework.spcomms.TransferException;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.exceptions.VetoException;
import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.gui.ButtonPanel;
import com.jalvelio.util.gui.GuiUtils;
import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.gui.ProxyEditor;
import com.jalvelio.util.gui.guimanager.Expression;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.gui.guimanager.Rule;
import com.jalvelio.util.gui.guimanager.ValidationException;
import com.jalvelio.util.gui.guimanager.Validator;
import com.jalvelio.util.gui.xuml.controls.AccessorFactory;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.type.Cast;
import com.google.common.eventbus.EventBus;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Acts as both the form manager passed to its component builder and the validator for the page.
 * Controls are looked up through the GuiManager by the names given with setName, so those names
 * must stay in step with the RADIO_ and BUTTON_ constants.
 */
public class ConnectionPage extends AbstractOptionsPanel implements
        FormManagerI, Validator {
    private final static Logger log = Logger.getLogger(ConnectionPage.class);
    /**
     * Radio button for selecting to connect via network
     */
    private final static String RADIO_CONNECT_NETWORK = "temp.radio.connect.network";
    /**
     * Radio button for selecting to connect via dialup
     */
    private final static String RADIO_CONNECT_DIALUP = "temp.radio.connect.dialup";
    /**
     * Button for launching the dialup settings panel.
     */
    private final static String BUTTON_DIALUP_SETTINGS = "#temp.dialup.settings";

    /**
     * Root builder for the page; the constructor and buildConnectionSettingsPanel add every
     * section through it or its child builders.
     */
    private final JComponentBuilder<JPanel> builder;
    /**
     * Created with the "connection" lockdown state; validateSettings and getValues both read its
     * value.
     */
    private final ProxyEditor proxyEditor;
    /**
     * Minimum username length
     */
    public static final int MIN_USER_LENGTH = 4;

    /**
     * Minimum password length
     */
    public static final int MIN_PASS_LENGTH = 4;
    /**
     * Dial property for account settings
     */
    private static final String CONN_PROP = "dial";
    /**
     * LAN property for account settings
     */
    private static final String LAN_PROP = "lan";
    /**
     * Name of the dialup properties.
     */
    private static final String DIALUP_PROP = "Dialup";
    /**
     * Name of the username property.
     */
    private static final String DIALUP_USER_PROP = "user";
    /**
     * Name of the password property.
     */
    private static final String DIALUP_PASS_PROP = "pass";
    /**
     * Property name for the network username.
     */
    public static final String LB_USER_PROP = "suser";
    /**
     * Shown only while the dialup radio button is selected, as enforced in enableControls.
     */
    private InfoLabel serviceNote;
    private JRadioButton dialupSettingsRadioButton;

    /**
     * Adds two sections in order: the connection-type panel inside a borderless container, then
     * the proxy section holding the proxy editor.
     */
    public ConnectionPage(GuiManager manager,
                          final OptionPanelListener listener, final UserSettings settings) {
        super(manager, listener, settings);

        this.proxyEditor = new ProxyEditor(settings, LockDown
                .isLocked("connection"));

        this.builder = new JComponentBuilder<JPanel>((AccessorFactory) manager, this);
        builder.setLayout(new MigLayout("fillx, ins 0", "[fill]"));

        JComponentBuilder<JPanel> p = builder.addPanelNoBorder(
                "hidemode 3, wrap").setBorderLayout();
        buildConnectionSettingsPanel(p.addSectionPanel(
                "C_P_Connection_Type", BorderLayout.CENTER));
        // The container was added with "hidemode 3", so on non-Windows systems the hidden
        // connection-type panel takes up no space in the MigLayout.
        p.setVisible(OperatingSystem.isWindows());
        p = builder.addSectionPanel("C_P_Proxy_server", "growx, wrap");
        p.setLayout(new MigLayout("fillx, ins 0"));
        p.add(proxyEditor, "growx, wrap").setName(UserSetting.CONNECTION_PROXY);
    }

    private void buildConnectionSettingsPanel(
            final JComponentBuilder<JPanel> builder) {
        // Combines the page-level lock with the "connection" lockdown key, so either one is enough
        // to lock the controls built here.
        final boolean locked = this.locked
                || LockDown.isLocked("connection");
        // True only when unlocked and on Windows. For example, unlocked on Linux gives !(false ||
        // true) = false, so dialup stays disabled.
        final boolean allowDialup = !(locked || !OperatingSystem.isWindows());
        final boolean allowNetwork = !locked;

        builder.setLayout(new MigLayout("fillx, ins 0"));

        final ButtonGroup conButtonGroup = new ButtonGroup();

        // Enables the settings button only while the dialup radio is selected and dialup is
        // allowed. The rule is attached to both radio buttons, so selecting network also
        // re-evaluates it.
        final Expression<Boolean> dialup = rules
                .selected(RADIO_CONNECT_DIALUP).and(
                        rules.constant(allowDialup));
        final Rule enableDialupSettings = rules.setEnabled(dialup,
                BUTTON_DIALUP_SETTINGS);

        // Enabled only when not locked. Its action listener calls enableControls so the service
        // note hides when network is chosen.
        builder.addRadioButton("C_P_Use_network_connection",
                "wrap").setName(RADIO_CONNECT_NETWORK).setButtonGroup(
                conButtonGroup).setEnabled(allowNetwork).addRule(
                enableDialupSettings).getComponent()
                .addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        enableControls();
                    }
                });

        dialupSettingsRadioButton = builder.addRadioButton(
                "C_P_Use_dialup_connection", "wrap").setName(
                RADIO_CONNECT_DIALUP).setButtonGroup(conButtonGroup)
                .setEnabled(allowDialup).addRule(enableDialupSettings)
                .getComponent();
        dialupSettingsRadioButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                enableControls();
            }
        });

        // Indented by the "options.radiobutton.inset" value (default 21) so the button lines up
        // under the radio labels.
        builder
                .addButton(
                        "C_P_Dialup_settings_button",
                        "gapleft "
                                + Shortcuts.$int(
                                "options.radiobutton.inset", 21)
                                + ", wrap").setName(BUTTON_DIALUP_SETTINGS)
                .getComponent().addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent event) {

                // The owner is the nearest enclosing JDialog. Because the dialog is modal,
                // setVisible(true) blocks until it is hidden by OK, Cancel or ESC.
                final DialupSettingsDialog dialog = new DialupSettingsDialog(
                        (Dialog) SwingUtilities.getAncestorOfClass(
                                JDialog.class, ConnectionPage.this));
                dialog.setVisible(true);

            }
        });

        serviceNote = new InfoLabel("C_P_Service_note");
        // The note is disabled under the same combined lock as the radio buttons.
        serviceNote.setEnabled(!locked);

        builder.add(serviceNote, "gapleft "
                + Shortcuts.$int("options.radiobutton.inset", 21)
                + ", hidemode 3, growx, wrap, span");

        // Runs after every named control has been added. The rule is then applied once so the
        // settings button starts in the right enabled state before any radio click.
        manager.refreshComponents(this);

        enableDialupSettings.apply();

    }

    /**
     * Performs two checks in order. First, dialup must have a saved username. Second, a non-null
     * proxy must reach the name server. Each listed checked exception becomes a
     * ValidationException with a localized message.
     */
    public void validateSettings() throws ValidationException, VetoException {
        String errMsg = Shortcuts.$S("P_D_Invalid_Proxy_Configuration");
        // Appends the cause message on a new line in parentheses. For example, a localized text
        // "Invalid proxy" and a cause "timed out" give "Invalid proxy\r\n( timed out )".
        MessageFormat errFmt = new MessageFormat(errMsg + "\r\n( {0} )");

        try {

            Properties props = Manager.getInstance().getCoreFactory()
                    .getAccountSettings();

            // Reads the persisted account settings, not the dialog fields, so a username typed in
            // the dialog counts only after OK has saved it.
            String dialupUser = props.getProperty(DIALUP_USER_PROP);
            if ((((JRadioButton) manager.getComponent(RADIO_CONNECT_DIALUP))
                    .isSelected())
                    && (dialupUser == null || dialupUser.length() == 0)) {
                throw new ValidationException(Shortcuts
                        .$S("C_P_Invalid_dialup_settings"));
            }

            // Validation runs before getValue. A URISyntaxException from getValue is caught by the
            // outer handler and reported the same way.
            proxyEditor.validateData();
            final Proxy proxy = proxyEditor.getValue();
            try {
                if (proxy != null) {
                    // Gets a fresh connection, which receives this page's logger and is
                    // initialized before the name-server test. With no proxy, the test is skipped
                    // entirely.
                    SpConnectionI client = Manager.getInstance().getCoreFactory()
                            .getClientFactory().getConnection();
                    client.setLogger(new Log4JLogger(log));
                    client.init();
                    client.testNameServerConnection(proxy);
                }
            } catch (IOException e) {
                throw new ValidationException(errFmt.format(new Object[]{e
                        .getMessage()}));
            } catch (InstantiationException e) {
                throw new ValidationException(errFmt.format(new Object[]{e
                        .getMessage()}));
            } catch (IllegalAccessException e) {
                throw new ValidationException(errFmt.format(new Object[]{e
                        .getMessage()}));
            } catch (InvalidConfigurationException e) {
                throw new ValidationException(errFmt.format(new Object[]{e
                        .getMessage()}));
            } catch (TransferException e) {
                throw new ValidationException(errFmt.format(new Object[]{e
                        .getMessage()}));
            }

        } catch (URISyntaxException e) {
            throw new ValidationException(errFmt.format(new Object[]{e
                    .getMessage()}));
        }
    }

    /**
     * Has side effects beyond returning values: it rewrites and saves the account settings, and it
     * applies the proxy as the system proxy. The returned map holds only the proxy entry, or
     * nothing if the proxy URI cannot be parsed; that failure is only logged.
     */
    @Override
    public Map<String, Object> getValues() {
        final Properties connProps = Manager.getInstance().getCoreFactory()
                .getAccountSettings();

        final boolean useDialup = Cast.toBoolean(manager
                .getValue(RADIO_CONNECT_DIALUP));
        // Exactly one of the two flags is written as "on" and the other is cleared, so the saved
        // settings never mark both modes.
        if (useDialup) {
            connProps.setProperty(CONN_PROP, "on");
            connProps.setProperty(LAN_PROP, "");
        } else {
            connProps.setProperty(CONN_PROP, "");
            connProps.setProperty(LAN_PROP, "on");
        }
        Manager.getInstance().getCoreFactory().saveAccountSettings(connProps);

        final Map<String, Object> result = new HashMap<String, Object>(10);

        try {
            final Proxy proxy = proxyEditor.getValue();
            UserSetting.CONNECTION_PROXY.setValue(result, proxy);
            Manager.getInstance().getCoreFactory().getRpcServices()
                    .setSystemProxy(proxy);
        } catch (URISyntaxException e) {
            log.error("Failed to set system proxy.", e);
        }
        return result;
    }

    /**
     * Sets the configuration settings for this GUI to the supplied settings.
     *
     * @param values - The key<>value hashmap to set to the GUI.
     */
    @Override
    public void setValues(Map<String, Object> values) {
        // Only LockDown is consulted here, not the page-level lock used when building the radio
        // buttons.
        final Properties connProps = Manager.getInstance().getCoreFactory()
                .getAccountSettings();
        final boolean locked = LockDown.isLocked("connection");
        final boolean allowDialup = !(locked || !OperatingSystem.isWindows());

        final boolean useDialup = Cast.toBoolean(connProps.get(CONN_PROP));
        // Network is taken from the lan flag only when dialup is not allowed. On unlocked Windows
        // with dial empty, useDialup and useNetwork are both false, so the fallback below selects
        // network.
        boolean useNetwork = Cast.toBoolean(connProps.get(LAN_PROP))
                && !allowDialup;

        if (!useDialup && !useNetwork)
            useNetwork = true;

        // Both radio buttons are set explicitly from the two computed flags, with the fallback
        // guaranteeing at least one is true.
        manager.setValue(RADIO_CONNECT_NETWORK, useNetwork);
        manager.setValue(RADIO_CONNECT_DIALUP, useDialup);
        // The proxy comes from the user settings map, not from the account properties.
        proxyEditor.setValue(UserSetting.CONNECTION_PROXY.getValue(
                values, Proxy.class));
    }

    /**
     * Called from both radio listeners. It applies profile-based disabling with its tooltip,
     * applies the lock to the proxy editor, and ties the service note's visibility to the dialup
     * radio.
     */
    @Override
    public void enableControls() {
        OptionsPanelUtils.disableProfiledSettings(this, Shortcuts
                .$S("PROFILING_Tooltip"), !locked);
        GuiUtils.profileDisable(UserSetting.CONNECTION_PROXY, locked,
                proxyEditor);
        serviceNote.setVisible(dialupSettingsRadioButton.isSelected());
    }

    /**
     * Nothing is removed from the values map for this page.
     */
    @Override
    public void cleanOldSettings(Map<String, Object> values) {
    }

    /**
     * Modal editor for the dialup connection name, username and password. It works on a clone of
     * the account settings, so nothing reaches the shared settings until OK saves the clone.
     */
    public class DialupSettingsDialog extends BaseDialog implements
            ActionListener {
        private final Properties connProps = (Properties) Manager
                .getInstance().getCoreFactory().getAccountSettings().clone();
        private JLabel connectionsLbl;
        private JComboBox connectionsCmb;
        private JLabel usernameLbl;
        private JTextField usernameTxt;
        private JLabel passwordLbl;
        private JPasswordField passwordTxt;
        private JLabel infoLbl;
        private Container content;
        private ButtonPanel buttonPanel;
        private JPanel dialupPanel;
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        /**
         * Size defaults to 420x160 unless overridden through the "dialup-dialog.width" and
         * "dialup-dialog.height" keys. ESC only hides the dialog; it does not run the Cancel
         * branch of actionPerformed, so the radio fallback is not applied.
         */
        public DialupSettingsDialog(Dialog owner) {
            super(owner, Shortcuts.$S("C_P_Dialup_settings_title"), true);

            initDialog();

            final Dimension size = new Dimension(Shortcuts.$int(
                    "dialup-dialog.width", 420), Shortcuts.$int(
                    "dialup-dialog.height", 160));

            this.setSize(size);

            // Center on the owner dialog
            this.setLocationRelativeTo(owner);

            // Register the ESC key to hide this dialog.
            ((JPanel) this.getContentPane()).registerKeyboardAction(
                    new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            setVisible(false);
                        }
                    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }

        /**
         * Lays out label/field pairs in two MigLayout columns, fills them from the cloned
         * properties, and places OK/Cancel buttons at the bottom.
         */
        private void initDialog() {
            content = this.getContentPane();
            content.setLayout(new BorderLayout());

            dialupPanel = new JPanel(new MigLayout("fillx, ins dialog",
                    "[]10[]"));

            connectionsLbl = new JLabel(Shortcuts
                    .$S("C_P_Dialog_connections_to_use"));
            dialupPanel.add(connectionsLbl, "");
            connectionsCmb = new JComboBox();
            dialupPanel.add(connectionsCmb, "growx, wrap");

            usernameLbl = new JLabel(Shortcuts.$S("C_P_Dialup_username"));
            dialupPanel.add(usernameLbl, "");
            usernameTxt = new JTextField(20);
            dialupPanel.add(usernameTxt, "growx, wrap");

            passwordLbl = new JLabel(Shortcuts.$S("C_P_Dialup_password"));
            dialupPanel.add(passwordLbl, "");
            passwordTxt = new JPasswordField(10);
            dialupPanel.add(passwordTxt, "growx, wrap");

            infoLbl = new JLabel(Shortcuts.$S("C_P_test_connection_msg"));
            infoLbl.setVisible(false);
            dialupPanel.add(infoLbl, "span");

            String val = connProps.getProperty(DIALUP_USER_PROP);
            if (val != null) {
                this.usernameTxt.setText(val);
            }

            val = connProps.getProperty(DIALUP_PASS_PROP);
            if (val != null) {
                this.passwordTxt.setText(val);
            }

            // Entries are added before the saved name is selected. A saved name missing from this
            // list leaves the non-editable combo's selection unchanged.
            for (String con : DialupJNI.EnumEntries()) {
                this.connectionsCmb.addItem(con);
            }

            val = connProps.getProperty(DIALUP_PROP);
            if (val != null) {
                this.connectionsCmb.setSelectedItem(val);
            }

            content.add(dialupPanel, BorderLayout.CENTER);
            // This dialog is the button listener. actionPerformed treats the "OK_ACTION" command
            // as OK and any other command as Cancel.
            content.add(new JPanel(new MigLayout("fill")) {
                {
                    add(ButtonPanel
                            .createOkCancelPanel(DialupSettingsDialog.this),
                            "align right");
                }
            }, BorderLayout.SOUTH);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String action = e.getActionCommand();

            if (action.equals("OK_ACTION")) {
                // A username that is empty after trimming shows an error and returns. The dialog
                // stays open and nothing is written to the clone or saved.
                String val = this.usernameTxt.getText().trim();

                if (val.length() == 0) {
                    JOptionPane.showMessageDialog(DialupSettingsDialog.this,
                            Shortcuts.$S("C_D_username_for_dialup"), Shortcuts
                            .$S("C_D_No_dialup_username"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                this.connProps.setProperty(DIALUP_USER_PROP, val);

                // The password is trimmed and stored even when empty, replacing any earlier value.
                val = String.valueOf(this.passwordTxt.getPassword()).trim();

                this.connProps.setProperty(DIALUP_PASS_PROP, val);

                // The connection name is stored only when something is selected, so an empty entry
                // list keeps the previous name.
                if (this.connectionsCmb.getSelectedItem() != null) {
                    this.connProps.setProperty(DIALUP_PROP,
                            (String) this.connectionsCmb.getSelectedItem());
                }

                // Persists the whole clone, which also carries any other account properties
                // present when the dialog opened.
                Manager.getInstance().getCoreFactory().saveAccountSettings(
                        connProps);
                setVisible(false);
            } else { // Cancel button was pressed
                setVisible(false);
                cancelled.set(true);
                // Reads the saved settings, not the clone. If no username has ever been saved, the
                // page falls back to the network radio and disables the settings button, so
                // validateSettings' dialup check no longer applies.
                Properties props = Manager.getInstance().getCoreFactory()
                        .getAccountSettings();
                String prop = props.getProperty(DIALUP_USER_PROP);
                if (prop == null || prop.length() == 0) {
                    ((JRadioButton) manager
                            .getComponent(RADIO_CONNECT_NETWORK))
                            .setSelected(true);
                    manager.getComponent(BUTTON_DIALUP_SETTINGS).setEnabled(
                            false);
                }
            }
        }
    }

    /**
     * Registers the page under the "A_O_D_Connections" key with its help page; each createPanel
     * call builds a new ConnectionPage.
     */
    public static OptionPanelFactory FACTORY = new AbstractOptionPageFactory(
            "A_O_D_Connections", "connectionpage.html") {
        @Override
        public JComponent createPanel(final GuiManager manager,
                                      final OptionPanelListener listener, final UserSettings settings,
                                      final EventBus eventBus) {
            return new ConnectionPage(manager, listener, settings);
        }
    };
}
