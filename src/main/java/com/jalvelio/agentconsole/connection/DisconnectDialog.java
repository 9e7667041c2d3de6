/*
 * Modal Yes/No confirmation to disconnect, with a countdown that closes the dialog on its own when
 * it reaches zero. init starts a repeating TNETimer whose ticks arrive at actionPerformed; each
 * tick lowers timecnt and, on the event thread, refreshes the label and closes with TIMEOUT at
 * zero. Button presses reach the same actionPerformed and are told apart from ticks first by
 * source type, then by action command. getAction reports which of OK, CANCEL or TIMEOUT ended the
 * dialog.
 */
package com.jalvelio.agentconsole.connection;

import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.guiutil.Win32Util;
import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.os.OperatingSystem;
import com.tne.util.TNETimer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class DisconnectDialog extends BaseDialog implements ActionListener {
    /**
     * Possible results of getAction.
     */
    public static final int CANCEL = 0;
    public static final int OK = 1;
    public static final int TIMEOUT = 2;

    /**
     * Resolved once from the current locale when the dialog is created.
     */
    private MessageBundle messages = AppLocale.getCurrent().getMainRes();
    private JLabel timeLabel;
    private int action;
    private JButton cancelbt;
    private JButton okbutton;
    private TNETimer timer;
    /**
     * Remaining ticks before an automatic disconnect, shown after the
     * "D_D_Automatic_disconnect_in" text.
     */
    private int timecnt;

    public DisconnectDialog(JDialog frame, int time) {
        super(frame, true);
        setTitle(messages.getString("D_D_TITLE"));
        init(frame, time, frame.getTitle());
    }

    public DisconnectDialog(JFrame frame, int time) {
        super(frame, true);
        setTitle(messages.getString("D_D_TITLE"));
        init(frame, time, frame.getTitle());
    }

    /**
     * Sets up the window, builds and packs the content, and starts the timer. Building the content
     * before pack and starting the timer last means the first tick finds timeLabel already
     * created.
     */
    private void init(Component parent, int time, final String title) {
        addWindowListener(
            new WindowAdapter() {
                // On Windows, Win32Util is sent a progress message that uses the parent's title;
                // elsewhere the dialog is simply raised to the front.
                public void windowOpened(final WindowEvent we) {
                    if (OperatingSystem.isWindows())
                        Win32Util.sendProgressMessage(title, 14);
                    else
                        DisconnectDialog.this.toFront();
                }
            }
        );
        timecnt = time;
        initComponents();
        pack();
        // OK is the starting result, but every way this dialog closes sets action explicitly.
        this.action = OK;
        // The window's close button does nothing, so the dialog ends only through Yes, No or the
        // timeout.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setLocationRelativeTo(parent);

        this.timer = new TNETimer(10, this);
        this.timer.setRepeats(true);
        this.timer.start();
    }

    public int getAction() {
        return this.action;
    }

    public void actionPerformed(ActionEvent ae) {
        if ((ae.getSource() instanceof TNETimer)) {
            // With time 3, successive ticks show 2, 1 and 0, and the third tick closes the dialog
            // with TIMEOUT.
            this.timecnt -= 1;
            // The label update and close happen on the Swing event thread, not in the timer's
            // callback.
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        DisconnectDialog.this.timeLabel.setText(
                            DisconnectDialog.this.messages.getString("D_D_Automatic_disconnect_in") +
                            DisconnectDialog.this.timecnt
                        );
                        if (DisconnectDialog.this.timecnt == 0) {
                            DisconnectDialog.this.action = TIMEOUT;
                            closeDialog();
                        }
                    }
                }
            );
            return;
        }
        String command = ae.getActionCommand();
        // Any command other than "Ok" or "Cancel", including a missing one, is ignored.
        if (command == null) {
            return;
        }
        if (command.equals("Ok")) {
            this.action = OK;
            closeDialog();
        } else if (command.equals("Cancel")) {
            this.action = CANCEL;
            closeDialog();
        }
    }

    private void initComponents() {
        JPanel main = new JPanel(new BorderLayout());
        main.setBorder(new EmptyBorder(10, 10, 10, 10));
        JPanel buttonPanel = new JPanel(new FlowLayout());
        this.okbutton = new JButton(this.messages.getString("Yes"));
        this.okbutton.setActionCommand("Ok");
        this.okbutton.addActionListener(this);
        buttonPanel.add(this.okbutton);

        this.cancelbt = new JButton(this.messages.getString("No"));
        this.cancelbt.addActionListener(this);
        this.cancelbt.setActionCommand("Cancel");
        buttonPanel.add(this.cancelbt);

        JLabel messageLabel = new JLabel(this.messages.getString("D_D_disconnect_now"));
        // Shows the starting count before the first tick arrives.
        this.timeLabel = new JLabel(this.messages.getString("D_D_Automatic_disconnect_in") + this.timecnt);

        // The countdown sits at the top, the question in the center and the buttons at the bottom.
        main.add(messageLabel, "Center");
        main.add(this.timeLabel, "North");
        main.add(buttonPanel, "South");
        setContentPane(main);
    }

    /**
     * The timer is stopped first so that no further ticks arrive after the dialog is hidden and
     * disposed.
     */
    private void closeDialog() {
        this.timer.stopTimer();
        setVisible(false);
        dispose();
    }
}
