/*
 * Collects the backup server address, group name and group create key for an account. The fields
 * are prefilled from the model's defaults, and getData writes them back into the model. Components
 * are found again by the names set in initPanel, so those names tie the layout to getData and
 * validateControls. While the page is showing, onEnter replaces the wizard's Next action with one
 * that, on its first press, starts watching the fields and validates them, then advances only if
 * Next ends up enabled. onExit puts the controller's own Next action back.
 */
package com.jalvelio.agentconsole.wizard.account.page;

import static com.jalvelio.agentframework.util.Shortcuts.$S;
import static com.jalvelio.agentframework.util.Shortcuts.$char;

import com.jalvelio.agentconsole.wizard.account.model.SpSettingsModel;
import com.jalvelio.agentframework.wizard.WizardPage;
import com.jalvelio.util.gui.GuiFactory;
import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.gui.SwingQuery;
import com.jalvelio.util.invoke.constructs.Operation;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public final class SpSettingsPage extends WizardPage {
    private static final Logger log = Logger.getLogger(SpSettingsPage.class);
    private final SpSettingsModel model;

    public SpSettingsPage(SpSettingsModel model) {
        super($S("W_S_Storage_Platform_Settings"), $S("W_S_Server_Settings_Step_Desc"));
        this.model = model;
        initPanel();
    }

    @Override
    public SpSettingsModel getData() {
        SwingQuery q = new SwingQuery(this);
        final Map<String, String> map = new HashMap<String, String>();
        // Gathers the text of all three fields, keyed by component name; a name that is not found
        // leaves its map entry null, and that null is passed on to the model.
        q.find("#ServerName,#GroupName,#CreateKey").each(JTextComponent.class, new Operation<JTextComponent>() {
           @Override
           public void perform(JTextComponent input) {
               map.put(input.getName(), input.getText());
           }
        });
        model.setAccountServerName(map.get("ServerName"));
        model.setBackupGroupName(map.get("GroupName"));
        model.setBackupGroupCreateKey(map.get("CreateKey"));
        return model;
    }

    private void initPanel() {
        setLayout(new MigLayout("fillx, ins 0", "[pref!]10[fill]"));

        JTextField serverNameTf = new JTextField();
        serverNameTf.setName("ServerName");
        // The min 2, max 200 and required settings are repeated on all three fields, and the 200
        // limit reappears in validateControls to choose between the too-long and too-short
        // messages, so these numbers must change together.
        serverNameTf.putClientProperty("min", 2);
        serverNameTf.putClientProperty("max", 200);
        serverNameTf.putClientProperty("tags", "required");
        JTextField groupNameTf = new JTextField();
        groupNameTf.setName("GroupName");
        groupNameTf.putClientProperty("min", 2);
        groupNameTf.putClientProperty("max", 200);
        groupNameTf.putClientProperty("tags", "required");
        JPasswordField createKeyTf = new JPasswordField();
        createKeyTf.setName("CreateKey");
        createKeyTf.putClientProperty("min", 2);
        createKeyTf.putClientProperty("max", 200);
        createKeyTf.putClientProperty("tags", "required");
        GuiFactory.setupTextField(serverNameTf);
        GuiFactory.setupTextField(groupNameTf);
        GuiFactory.setupTextField(createKeyTf);

        JLabel heading = new JLabel($S("SP_SETTINGS_HEADER1"));
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 14f));
        add(heading, "gaptop 20, spanx, wrap");
        add(Box.createVerticalStrut(10), "wrap");

        JLabel l = new JLabel($S("W_S_Backup_server_address"));
        add(l, "gapleft 10");
        add(serverNameTf, "growx, wrap");

        l = new JLabel($S("A_P_Backup_Group"));
        add(l, "gapleft 10");
        add(groupNameTf, "growx, wrap");

        l = new JLabel($S("SP_SETTINGS_FIELD3"));
        add(l, "gapleft 10");
        add(createKeyTf, "growx, wrap");
        JLabel warning = new JLabel();
        warning.setForeground(Color.red);
        warning.setName("Warning");
        warning.setVisible(false);
        // Skip moves the warning into the field column, directly under the create key field.
        add(warning, "skip, align left, wrap");

        add(Box.createVerticalStrut(10), "wrap");
        InfoLabel panel = new InfoLabel($S("SP_SETTINGS_INFO1"));
        add(panel, "span 3, growx");

        // Prefilled from the model, so a user who accepts the defaults can pass validation on the
        // first Next press without typing anything.
        serverNameTf.setText(model.defaultAccountServerName());
        groupNameTf.setText(model.defaultBackupGroupName());
        createKeyTf.setText(model.defaultBackupGroupCreateKey());
    }

    /**
     * Each text change in a text or password field rechecks all three fields through
     * validateControls and ignores the isOk value passed in.
     */
    private void initControlLogic() {
        SwingQuery q = new SwingQuery(this);

        SwingQuery allFields = q.find("JTextField,JPasswordField");
        allFields.monitorTextChanges(new Operation<Boolean>() {
            @Override
            public void perform(Boolean isOk) {
                getController().getNextBtn().setEnabled(validateControls());
            }
        });

    }

    /**
     * Checks the fields in order and reports only the first one that fails. For a failing field,
     * text longer than 200 characters gives the too-long message, and anything else, such as an
     * empty or 1-character entry, gives the too-short one. For example, 201 characters in
     * ServerName shows the address too-long text even if GroupName is also empty.
     */
    private boolean validateControls() {
        SwingQuery q = new SwingQuery(this);
        JLabel warning = q.find("#Warning").first(JLabel.class);
        boolean validated = false;

        if (!q.find("#ServerName").validateText()) {
            String text = q.find("#ServerName").text();
            if (text != null && text.length() > 200) {
                warning.setText($S("SP_ADDRESS_IS_TOO_LONG"));
            } else {
                warning.setText($S("SP_ADDRESS_IS_TOO_SHORT"));
            }
            warning.setVisible(true);
        } else if (!q.find("#GroupName").validateText()) {
            String text = q.find("#GroupName").text();
            if (text != null && text.length() > 200) {
                warning.setText($S("BACKUP_GROUP_IS_TOO_LONG"));
            } else {
                warning.setText($S("BACKUP_GROUP_IS_TOO_SHORT"));
            }
            warning.setVisible(true);
        } else if (!q.find("#CreateKey").validateText()) {
            String text = q.find("#CreateKey").text();
            if (text != null && text.length() > 200) {
                warning.setText($S("BACKUP_GROUP_CREATE_KEY_IS_TOO_LONG"));
            } else {
                warning.setText($S("BACKUP_GROUP_CREATE_KEY_IS_TOO_SHORT"));
            }
            warning.setVisible(true);
        } else {
            //everything is fine
            validated = true;
            warning.setVisible(false);
        }
        return validated;
    }

    public String getHelp() {
        return "help/wizard/server_settings.html";
    }

    public void onEnter(List<WizardPage> path) {
        // A new action is built on each entry, so isFirst is reset every time the page is entered.
        Action validateNextAction = new AbstractAction($S("Next")) {
            boolean isFirst = true;
            { putValue(MNEMONIC_KEY, (int) $char("Next_Mnemonic", 'N')); }
            @Override
            public void actionPerformed(ActionEvent e) {
                // Until the first press no validation runs, so no warning appears while the user
                // fills in the page; after that, validation also runs on every edit.
                if (isFirst) {
                    isFirst = false;
                    initControlLogic();
                    getController().getNextBtn().setEnabled(validateControls());
                }
                // Advances only when the latest validation enabled Next, so a press with an
                // invalid field keeps the user on this page with the warning shown.
                if (getController().getNextBtn().isEnabled()) {
                    getController().next();
                }
            }
        };
        getController().getNextBtn().setAction(validateNextAction);
    }

    public void onExit(List<WizardPage> path) {
        // Restores the controller's normal Next action, so the validating action does not carry
        // over to other pages.
        getController().getNextBtn().setAction(getController().getNextAction());
    }
}
