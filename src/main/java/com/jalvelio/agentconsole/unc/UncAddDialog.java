/*
 * Presents a small dialog where the user types or browses for a UNC share and confirms it. Ok
 * locks the inputs, runs UncAddCommand.perform on a background thread, then returns to the event
 * dispatch thread to either show the error and unlock the form or update the tree and hide the
 * dialog. A busy label and an error label are toggled in place, and the dialog is re-packed after
 * each change so its size follows whichever labels are visible. Closing the window is blocked
 * while the add is running.
 */
package com.jalvelio.agentconsole.unc;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.MessageDialogUtils;
import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.gui.ButtonPanel;
import com.jalvelio.util.gui.DialogIconUpdate;
import com.jalvelio.util.gui.HelpFrame;
import com.jalvelio.util.os.OperatingSystem;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class UncAddDialog extends BaseDialog implements ActionListener {
    private static final Logger log = Logger.getLogger(UncAddDialog.class);
    private final UncAddCommand addCommand;
    private JTextField uncPathTf;
    private HelpFrame help;
    private JLabel uncPathLabel;
    private JLabel busyLabel;
    private JLabel errorLabel;
    private JButton browseBt;
    private ButtonPanel buttons;

    public UncAddDialog(final Frame owner, final UncAddCommand addCommand) {
        super(owner, true);
        this.addCommand = addCommand;

        setTitle(Shortcuts.$S("U_D_Add_UNC_Path"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        init();
    }

    private Icon getBusyIcon() {
        File installDir = Files.getInstallDir();
        installDir = new File(installDir, "images/");
        final File selectedFile = new File(installDir, AppImage.LOADING.getFilename());
        return new ImageIcon(selectedFile.getAbsolutePath());
    }

    private Icon getErrorIcon() {
        File installDir = Files.getInstallDir();
        installDir = new File(installDir, "images/");
        final File selectedFile = new File(installDir, AppImage.GENERAL_FAIL_16.getFilename());
        return new ImageIcon(selectedFile.getAbsolutePath());
    }

    private void init() {
        // The field starts prefilled with the two leading backslashes of a UNC path.
        uncPathTf = new JTextField("\\\\", 32);
        browseBt = new JButton(Shortcuts.$S("Browse"));
        browseBt.setActionCommand("browse");
        browseBt.addActionListener(this);

        uncPathLabel = new JLabel(Shortcuts.$S("U_D_UNC_Path"));

        busyLabel = new JLabel(Shortcuts.$S("U_D_Adding_UNC_Share"), getBusyIcon(), 10);
        busyLabel.setVisible(false);
        errorLabel = new JLabel("", getErrorIcon(), 10);
        errorLabel.setVisible(false);
        buttons = new ButtonPanel();
        buttons.createOkCancelHelp(this);

        final JPanel content = new JPanel(new MigLayout("ins 5, fill", "[fill]", "[][][][]push[]"));
        content.add(uncPathLabel, "wrap");
        content.add(uncPathTf, "growx,split");
        content.add(browseBt, "wrap");
        // hidemode 2 makes the hidden busy and error labels take up no space in the layout.
        content.add(busyLabel, "hidemode 2,wrap");
        content.add(errorLabel, "hidemode 2,wrap");
        content.add(buttons, "south");

        setContentPane(content);
        getRootPane().setDefaultButton(buttons.getButtonByAction("OK_ACTION"));
        pack();
    }

    public String getPath() {
        return uncPathTf.getText();
    }

    /**
     * Dispatches on action commands; "browse" comes from the browse button and the other three
     * from the button panel built by createOkCancelHelp.
     */
    public void actionPerformed(final ActionEvent e) {
        if (e.getActionCommand().equals("browse")) {
            onBrowse();
        }
        else if (e.getActionCommand().equals("OK_ACTION")) {
            onOk();
        }
        else if (e.getActionCommand().equals("CANCEL_ACTION")) {
            onCancel();
        }
        else if (e.getActionCommand().equals("HELP_ACTION")) {
            onHelp();
        }
    }

    private void onCancel() {
        setVisible(false);
    }

    private void onHelp() {
        // The help frame is created once and reused on later clicks, only resetting its link and
        // showing it again.
        if (help == null) {
            help = new HelpFrame(this);
            help.setLink("help/nwshare.html");
            help.setVisible(true);
            repaint();
        }
		else {
            help.setLink("help/nwshare.html");
            help.setVisible(true);
        }
    }

    /**
     * Trims a chosen folder to its server and share, e.g. "\\srv\share\dir" finds separators at
     * indexes 5 and 11 and keeps "\\srv\share".
     */
    private void onBrowse() {
        final JFileChooser fc = new JFileChooser();
        if (OperatingSystem.isWinVistaPlus()) {
            DialogIconUpdate.update(fc);
        }
        fc.setDialogTitle(Shortcuts.$S("U_D_Select_share"));
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setMultiSelectionEnabled(false);
        fc.setAcceptAllFileFilterUsed(false);
        final int ret = fc.showDialog(this, Shortcuts.$S("Select"));
        if (ret == JFileChooser.APPROVE_OPTION) {
            String tmpPath = fc.getSelectedFile().toString();
            if (tmpPath.startsWith("\\\\")) {
                // The search starts at index 3 to skip the leading pair of separators; 92 is the
                // backslash code point, and 47 below is the forward slash.
                int ndx = tmpPath.indexOf(92, 3);
                if (ndx >= 3) {
                    ndx = tmpPath.indexOf(92, ndx + 1);
                    // When there is no separator after the share name the index is -1, so the path
                    // is kept whole, e.g. "\\srv\share" stays unchanged.
                    if (ndx > 3) {
                        tmpPath = tmpPath.substring(0, ndx);
                    }
                    uncPathTf.setText(tmpPath);
                    errorLabel.setVisible(false);
                }
            }
            else if (tmpPath.startsWith("//")) {
                int ndx = tmpPath.indexOf(47, 3);
                if (ndx >= 3) {
                    ndx = tmpPath.indexOf(47, ndx + 1);
                    if (ndx > 3) {
                        tmpPath = tmpPath.substring(0, ndx);
                    }
                    uncPathTf.setText(tmpPath);
                    errorLabel.setVisible(false);
                }
            }
            else {
                final String message = Shortcuts.$S("U_D_Invalid_UNC_path_TEMPLATE", tmpPath);
                errorLabel.setText(message);
                errorLabel.setVisible(true);
            }
            pack();
        }
    }

    /**
     * Disables all input and the close button so the path cannot change or the dialog vanish while
     * the worker thread is running.
     */
    private void onOk() {
        busyLabel.setVisible(true);
        errorLabel.setVisible(false);
        uncPathLabel.setEnabled(false);
        uncPathTf.setEnabled(false);
        browseBt.setEnabled(false);
        buttons.setEnabled(false);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        new Thread(new Runnable() {
            public void run() {
                final UncAddResult result = UncAddDialog.this.addCommand.perform(UncAddDialog.this.getPath());
                // The result is handed back through invokeLater because onFinished touches Swing
                // components and updateUI asserts it runs on the event dispatch thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        UncAddDialog.this.onFinished(result);
                    }
                });
            }
        }).start();
    }

    /**
     * On failure every control disabled by onOk is re-enabled and closing is allowed again, so the
     * user can correct the path and retry.
     */
    private void onFinished(final UncAddResult result) {
        if (!result.isSuccess()) {
            errorLabel.setText(result.getError());
            errorLabel.setVisible(true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            buttons.setEnabled(true);
            browseBt.setEnabled(true);
            uncPathTf.setEnabled(true);
            uncPathLabel.setEnabled(true);
            busyLabel.setVisible(false);
            pack();
        }
		else {
            try {
                addCommand.updateUI(result);
            }
            catch (Throwable e) {
                log.warn("Failed update tree after adding unc share.", e);
                MessageDialogUtils.error(this, Shortcuts.$S("U_D_Failed_to_update_tree_after_adding_UNC_share"));
            }
            setVisible(false);
        }
    }
}
