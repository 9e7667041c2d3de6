/*
 * Handles the banner close button: an unregistered window gets an upgrade notice and keeps the
 * banner, while a registered one records the banner as closed and removes it.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.main.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

public class CloseBannerAction implements ActionListener {

    private final JFrame parent;
    private final MainWindow mainWindow;

    public CloseBannerAction(JFrame parent, MainWindow mainWindow){
        this.parent = parent;
        this.mainWindow = mainWindow;
    }
    
    public void actionPerformed(ActionEvent e) {
        if(!mainWindow.isRegistered())
            JOptionPane.showMessageDialog(this.parent, $S("B_5_Please_upgrade_to_close_banner"), $S("B_5_Free_account"), JOptionPane.INFORMATION_MESSAGE);
        else
        {
            // The flag is set before removal so the window's record of the banner matches what is
            // shown.
            mainWindow.setBannerClosed(true);
            mainWindow.removeBanner();
        }
    }
}
