/*
 * Modal dialog that shows a DialupPanel listing the given connection names, with submit and cancel
 * buttons. accepted turns true only through the submit action, and getData and setData pass
 * straight through to the panel.
 */
package com.jalvelio.agentconsole.connection;

import static com.jalvelio.agentframework.util.Shortcuts.$S;
import static com.jalvelio.agentframework.util.Shortcuts.$int;

import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.gui.DialogAction;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

public class DialupDialog extends BaseDialog {

    /**
     * Created in init before anything is laid out, and the only source of the dialog's data.
     */
    private DialupPanel dialupPanel;
    private boolean accepted;

    public DialupDialog(final JFrame parent, final Iterable<String> items) {
        super(parent);

        init(items);
    }

    public DialupDialog(final JDialog parent, final Iterable<String> items) {
        super(parent);

        init(items);
    }

    /**
     * The connection names are read once here, when the panel fills its combo box; later changes
     * to items are not reflected.
     */
    private void init(final Iterable<String> items) {
        dialupPanel = new DialupPanel(items);

        setTitle($S("C_P_Dialup_settings_title"));

        // Size comes from configuration, falling back to 420 by 160.
        Dimension size = new Dimension(
            $int("dialup-dialog.width", 420),
            $int("dialup-dialog.height", 160)
        );
        setSize(size);
        setModal(true);
        setResizable(false);

        // JDialog forwards setLayout to its content pane, so this layout applies to the components
        // added below.
        setLayout(
            new MigLayout("ins 0, fill", "[fill][pref!][pref!]", "[align top][align bottom]")
        );

        getContentPane().add(
            dialupPanel,
            "growx, span 3, wrap"
        );

        getContentPane().add(
            createButton(DialogAction.SUBMIT),
            "skip, gap 0 10 0 10"
        );

        getContentPane().add(
            createButton(DialogAction.CANCEL),
            "gap 0 10 0 10"
        );

        // Only submit is given an action; a dialog closed any other way reports isAccepted as
        // false.
        setAction(
            DialogAction.SUBMIT,
            new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    setVisible(false);

                    accepted = true;
                }
            }
        );
    }

    public DialupSettings getData() { return dialupPanel.getData(); }
    public void setData(DialupSettings data) { dialupPanel.setData(data); }

    public boolean isAccepted() { return accepted; }
}
