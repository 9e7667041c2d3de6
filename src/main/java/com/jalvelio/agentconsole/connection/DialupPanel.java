/*
 * Form with a connection combo box filled from the given names, plus username and password fields.
 * It converts to and from DialupSettings through GuiManager, which reads and writes values keyed
 * by the component names Connection, Username and Password.
 */
package com.jalvelio.agentconsole.connection;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.util.gui.SwingQuery;
import com.jalvelio.util.gui.guimanager.GuiManager;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

class DialupPanel extends JPanel {
    Logger logger = Logger.getLogger(DialupPanel.class);

    public DialupPanel(final Iterable<String> items) {
        addControls(items);
    }

    /**
     * Reads the three named values into a new DialupSettings; the casts expect each value to be a
     * String or null.
     */
    public DialupSettings getData() {
        GuiManager guiManager = new GuiManager(this, true);

        Map<String, Object> values = new HashMap<String, Object>();
        
        // If reading fails, values stays empty and the result has all three fields null.
        try { values = guiManager.getValues(); }
        catch (Exception e) { e.printStackTrace(); }

        return new DialupSettings(
            (String) values.get("Connection"),
            (String) values.get("Username"),
            (String) values.get("Password")
        );
    }

    /**
     * Writes settings into the form, or keeps the current connection choice and clears the
     * credentials when settings is null.
     */
    public void setData(DialupSettings settings) {
        GuiManager guiManager = new GuiManager(this, true);

        Map<String, Object> values = new HashMap<String, Object>();
        
        if (settings != null) {
            values.put("Connection", settings.getConnection());
            values.put("Username", settings.getUsername());
            values.put("Password", settings.getPassword());
        }
        else {
            // The combo box is looked up by name to read its current choice. Right after
            // construction that is the first name added, because a JComboBox selects its first
            // added item.
            JComboBox comboBox =
                SwingQuery.$Q(this, "#Connection").first(JComboBox.class);

            // An empty combo box yields null rather than a stale selection.
            values.put("Connection", comboBox.getItemCount() > 0 ? comboBox.getSelectedItem() : null);
            values.put("Username", null);
            values.put("Password", null);
        }
        
        // A failure here is only logged, leaving the form in whatever state it reached.
        try { guiManager.setValues(values); }
        catch (Exception e) { logger.error("Unable to set data.", e); }
    }

    private void addControls(final Iterable<String> items) {
        // Two columns: labels on the left, and inputs on the right that grow with the width.
        setLayout(new MigLayout("fillx, ins dialog", "[]10[]"));

        add(new JLabel($S("VpnAndDialup_connection")));
        add(
            new JComboBox() {
                {
                    setName("Connection");
                    // The names are added in the order they are iterated, and the first one
                    // becomes the initial selection.
                    for (String item : items)
                        addItem(item);
                }
            },
            "growx, wrap"
        );

        add(new JLabel($S("VpnAndDialup_username")));
        add(
            new JTextField() {
                {
                    setName("Username");
                    setColumns(25);
                }
            },
            "growx, wrap"
        );

        add(new JLabel($S("VpnAndDialup_password")));
        add(
            new JPasswordField() {
                {
                    setName("Password");
                    setColumns(25);
                }
            },
            "growx, wrap"
        );
    }
}
