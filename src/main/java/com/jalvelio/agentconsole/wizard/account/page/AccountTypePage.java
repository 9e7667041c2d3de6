/*
 * Builds the wizard step where the user chooses between setting up a new account and reconnecting
 * an existing one. Two radio buttons share one button group. The constructor lays out the panel
 * once, and getData later reads which button is selected and returns that choice as an
 * AccountTypeModel. An info panel below the buttons is shown only while the existing-user option
 * is chosen, driven by one listener shared by both buttons.
 */
package com.jalvelio.agentconsole.wizard.account.page;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentconsole.wizard.account.model.AccountTypeModel;
import com.jalvelio.agentframework.wizard.WizardPage;
import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.gui.SwingQuery;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class AccountTypePage extends WizardPage {

    public AccountTypePage() {
        super($S("BACKUP_ACCOUNT_TYPE"), $S("W_S_User_Type_Step_Desc"));
        initPanel();
    }

    @Override
    public AccountTypeModel getData() {
        // The selection is read once into a final local, so the returned model keeps the answer
        // from the time of the call and does not follow later clicks.
        final boolean r = isReconnect();
        return new AccountTypeModel() {
            @Override
            public boolean isReconnect() {
                return r;
            }

            @Override
            public String toString() {
                return "Reconnect: " + isReconnect();
            }
        };
    }

    @Override
    public Class<?> getDataType(Object data) {
        return AccountTypeModel.class;
    }

    /**
     * Finds the existing-user radio button by the name Reconnect set in initPanel, so renaming
     * that component breaks this lookup.
     */
    private boolean isReconnect() {
        SwingQuery q = new SwingQuery(this) ;
        return ((JRadioButton) q.find("#Reconnect").componentAt(0)).isSelected();
    }

    public void onEnter(List<WizardPage> path) {
    }

    private void initPanel() {
        setLayout(new MigLayout("fillx, ins 0", "[fill]"));

        JLabel heading = new JLabel($S("BACKUP_ACCOUNT_TYPE_HEADER1"));
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 14f));
        add(heading, "gaptop 20, spanx, wrap");

        ButtonGroup newUserBg = new ButtonGroup();
        // New user starts selected, which is why the info panel added below starts hidden.
        JRadioButton newUserRb = new JRadioButton($S("S_W_NEW_USER_RB"), true);
        newUserRb.setActionCommand("newUser");
        JRadioButton oldUserRb = new JRadioButton($S("S_W_EXISTING_USER_RB"));
        oldUserRb.setName("Reconnect");
        oldUserRb.setActionCommand("oldUser");

        // Both buttons belong to one group, so selecting one clears the other.
        newUserBg.add(oldUserRb);
        newUserBg.add(newUserRb);

        add(newUserRb, "gapleft 10, gaptop 10, wrap");
        add(oldUserRb, "gapleft 10, wrap");

        final InfoLabel panel = new InfoLabel(
            $S("S_W_Backing_up_2_uses"),
            "<ol>",
            "<li>", $S("S_W_Backing_up_connect"),
            "<li>", $S("S_W_Backing_up_reconnect"),
            "<ul>"
        );
        panel.setVisible(false);

        add(panel, "growx, gaptop 20");

        // One listener serves both buttons and branches on the action commands set above; any
        // other command leaves the panel as it is.
        ActionListener l = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String action = e.getActionCommand();
                if (action.equals("newUser")) {
                    panel.setVisible(false);
                } else if (action.equals("oldUser")) {
                    panel.setVisible(true);
                }
            }
        };

        newUserRb.addActionListener(l);
        oldUserRb.addActionListener(l);
    }

    public String getHelp() {
        return "help/wizard/account_type.html";
    }
}
