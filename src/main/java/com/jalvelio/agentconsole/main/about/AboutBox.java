package com.jalvelio.agentconsole.main.about;

import com.jalvelio.agentconsole.account.AccountInfoPanel;
import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.settings.BackupApiSetting;
import com.jalvelio.util.gui.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXHyperlink;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

/**
 * Modal dialog showing version, contact, account and plugin information.
 */

class AboutBox extends BaseDialog
implements ActionListener {

    private static final Logger log = Logger.getLogger(AboutBox.class);

    /**
     * Read once when the dialog is created; it may be null, in which case no plugin lines or
     * footnote are added.
     */
    private List<Plugin> pluginList = Manager.getInstance().getCoreFactory().getContext().getPluginList();

    private boolean registered;
    private JTextArea version;
    

    /**
     * The order matters: registered must be set before initDialog reads it, and initDialog ends
     * with pack, so setLocationRelativeTo can centre a dialog whose size is already known.
     */
    public AboutBox( JFrame owner, boolean registered ) {
        super(owner);
        this.registered = registered;

        setTitle($S("A_B_title") + " " + $S("B_5_NAME"));
        setModal(true);
        initDialog();
        setLocationRelativeTo(owner);
        setResizable(false);
    }

    /**
     * Listener for the Ok button only; disposing releases the dialog's native resources, so a new
     * AboutBox is built for each showing.
     */
    public void actionPerformed(ActionEvent ae)
    {
        setVisible(false);
        dispose();
    }

    private void initDialog()
    {
        Manager.getInstance().getCoreFactory().getAccountSettings();

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        version = new JTextArea($S("B_5_NAME") + AppGlobals.APPVERSION + "." + AppGlobals.BUILD_NUMBER
        + " " + BackupApiSetting.getAsStr(true));
        version.setBackground(SystemColor.window);
        version.setEditable(false);
        
        JPanel center = new JPanel(new MigLayout("ins 0"));
        center.add(version, "wrap");
        center.add(new JLabel("<html>"+$S("Copyright") + " &copy; " + AppGlobals.getCopyrightYearRange()+", Example Corp</html>"), "wrap");
        center.add(new JLabel($S("A_B_support_contact_info")), "gaptop 10, wrap");

        // The same $S text is both the link label and the URI to open. If the desktop cannot
        // browse, the click does nothing; a malformed URI or launch failure is only logged.
        center.add(new JXHyperlink( new AbstractAction($S("A_B_homepage")){
            public void actionPerformed(ActionEvent e) {
                Desktop desktop = Desktop.getDesktop();
                if(desktop.isSupported(Desktop.Action.BROWSE))
                {
                  try {
                    desktop.browse(new URI($S("A_B_homepage")));
                  } catch (Exception ex){
                      log.warn("Could not open homepage.", ex);
                  }
                }
            }            
        }), "wrap");

        // The address is prefixed with "mailto:" to form the URI; unsupported MAIL or a failure is
        // handled like the homepage link.
        center.add(new JXHyperlink( new AbstractAction($S("A_B_contact_email")){
            public void actionPerformed(ActionEvent e) {
                Desktop desktop = Desktop.getDesktop();
                if(desktop.isSupported(Desktop.Action.MAIL))
                {
                  try {
                    desktop.mail(new URI("mailto:"+$S("A_B_contact_email")));
                  } catch (Exception ex){
                      log.warn("Could not open contact email.", ex);
                  }
                }
            }
        }), "wrap");
        
        // Display account info
        AccountInfoPanel accountInfo = new AccountInfoPanel(false, false, true);        
        center.add(accountInfo, "gaptop 10, wrap");
        
        JLabel registrationStatusLabel;
        if (registered)
             registrationStatusLabel = new JLabel($S("A_B_userstatus") + " " + $S("A_B_registered"));
        else registrationStatusLabel = new JLabel($S("A_B_userstatus") + " " + $S("A_B_evaluation"));

        center.add(registrationStatusLabel, "wrap");
        center.add(new JLabel("Java: " + System.getProperty("java.version")), "wrap");
        center.add(new JLabel($S("A_B_Plugins_Loaded")), "gaptop 10, wrap");

        // Display registered plugins
        if( pluginList != null ) {
            boolean pluginDependencyIssue = false;
            for( Iterator<Plugin> it = pluginList.iterator(); it.hasNext(); )
            {
                Plugin plugin = it.next();

                // Only plugins whose hex UID, read as base 16, is below decimal 1000 are listed:
                // "3E7" (999) is shown, "3E8" (1000) is not. A UID that is not valid hex makes
                // parseInt throw NumberFormatException out of the constructor.
                if( Integer.parseInt(plugin.getHexUID(), 16) < 1000 ) {
                    String s = String.format(" - %s %s %s %s.%s.%s", plugin.getName(), $S("Plugin"), $S("A_B_Version"), plugin.getVersion(), plugin.getMinorVersion(), plugin.getBuildNumber());
                    JLabel label;

                    label = new JLabel(s);

                    // Plugins without a framework.version dependency are listed without any check.
                    // The comparison ignores case, so "1.2a" matches "1.2A".
                    if (plugin.dependencyMap().containsKey("framework.version"))
                    {
                        if (!AppGlobals.getProperty("framework.version").equalsIgnoreCase(plugin.dependencyMap().get("framework.version")))
                        {
                            label.setText(label.getText() + " *");
                            label.setForeground(Color.RED);
                            pluginDependencyIssue = true;
                        }
                    }
                    
                    center.add(label, "wrap");
                }
            }

            // The footnote is added once after the whole list, however many plugins were marked.
            if (pluginDependencyIssue)
            {
                JLabel pluginDependencyIssueLabel = new JLabel($S("A_B_Plugin_dependencies_not_met"));
                pluginDependencyIssueLabel.setForeground(Color.RED);
                pluginDependencyIssueLabel.setFont(pluginDependencyIssueLabel.getFont().deriveFont(Font.ITALIC));
                center.add(pluginDependencyIssueLabel, "newline, wrap");
            }
        }

        JPanel south = new JPanel();
        JButton bt = new JButton();
        bt.setText($S("Ok"));
        bt.setActionCommand("Ok");
        bt.addActionListener(this);
        south.add(bt);

        // A relative file name, so the image is looked up against the process working directory;
        // if it is missing the label simply shows no image.
        ImageIcon im = new ImageIcon("images/splash.gif");
        JLabel imageLabel = new JLabel(im);

        JPanel main = new JPanel(new BorderLayout());
        main.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createEmptyBorder(5,5,5,5)));
        main.add(imageLabel, BorderLayout.CENTER);
        // The text panel sits at the top and the image takes the remaining centre space below it.
        main.add(center, BorderLayout.NORTH);


        main.setBackground(SystemColor.window);
        
        content.add(main, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);

        content.setBackground(SystemColor.window);
        center.setBackground(SystemColor.window);
        
        setContentPane(content);
        setBackground(SystemColor.window);
        // Sizes the dialog to its contents' preferred sizes; the dialog is made non-resizable
        // afterwards, so this is its final size.
        pack();
    }
}
