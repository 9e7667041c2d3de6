/*
 * Shows ConnectionPanel in a dialog with submit and cancel buttons and records whether the user
 * submitted valid settings. A caller fills it with setData, shows it, and then checks isAccepted
 * before reading getData. Submit closes the dialog only when the panel's getData succeeds; invalid
 * proxy input leaves it open after the panel's error message.
 */
package com.jalvelio.agentconsole.connection;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.gui.DialogAction;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

public class ConnectionSettingsDialog extends BaseDialog {

    /**
     * Set true only by the submit action, and only after the panel's data parsed; nothing shown
     * resets it.
     */
    private boolean accepted;
    private ConnectionPanel connectionPanel;
    private final DialupSettingsUi dialupUi;

    public ConnectionSettingsDialog(final JFrame parent, final DialupSettingsUi dialupUi) {
        super(parent, $S("C_D_Connection_Settings"), true);

        this.dialupUi = dialupUi;

        init();
    }

    public ConnectionSettingsDialog(final JDialog parent, final DialupSettingsUi dialupUi) {
        super(parent, $S("C_D_Connection_Settings"), true);

        this.dialupUi = dialupUi;

        init();
    }

    private void init() {
        Container contentPane = getContentPane();

        setSize(600, 500);
        setResizable(false);

        // The first column takes the spare width and the buttons skip it, so they sit in the two
        // fixed-width columns on the right of the bottom row.
        contentPane.setLayout(
            new MigLayout("fill, ins 0", "[fill][pref!][pref!]", "[align top][align bottom]")
        );

        contentPane.add(
            connectionPanel = new ConnectionPanel(dialupUi),
            "growx, span 3, wrap"
        );

        contentPane.add(
            createButton(DialogAction.SUBMIT),
            "skip, gap 0 10 0 10"
        );

        contentPane.add(
            createButton(DialogAction.CANCEL),
            "gap 0 10 0 10"
        );

        setAction(
            DialogAction.SUBMIT,
            new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    // The panel has already shown its error dialog when it returns null, so the
                    // dialog simply stays open for correction.
                    if (connectionPanel.getData() == null)
                        return;
                    setVisible(false);
                    accepted = true;
                }
            }
        );
    }

    public boolean isAccepted() { return accepted; }

    /**
     * Reads the panel again on each call instead of returning what submit produced.
     */
    public ConnectionSettings getData() { return connectionPanel.getData(); }
    public void setData(ConnectionSettings data) { connectionPanel.setData(data); }
}
