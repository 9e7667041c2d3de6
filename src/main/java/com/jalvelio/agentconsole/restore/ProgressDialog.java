/*
 * Runs one SimpleLbpCommand on a background ProgressThread and shows its progress in a dialog with
 * a colored log list, a task progress bar, a sub-task progress bar and a status label. Callers set
 * the command with setLbpCommand, optionally call setUserLog, then call startCommand. A 200 ms
 * Swing timer polls the command's progress getters and, once the thread has ended, hands off to
 * progressThreadCompleted. The command reports back through this dialog, both as its logger, whose
 * lines are tagged "M:", "E:" or "W:" for ProgressLogCellRenderer, and as its event listener. The
 * single button first cancels the worker and, after completion, becomes an Ok/Close button that
 * disposes the dialog.
 */
package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.AbstractFileLogger;
import com.jalvelio.agentframework.logging.UserLog;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.LbpEvent;
import com.jalvelio.agentframework.spcomms.LbpEventListener;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentframework.spcomms.SpConnectionI;
import com.jalvelio.util.SafeButton;
import com.jalvelio.util.SafeLabel;
import com.jalvelio.util.gui.PopupListener;
import com.jalvelio.util.text.StringUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
class ProgressDialog 
extends JDialog 
implements ActionListener, LbpEventListener 
{
	
	private static final Logger log = Logger.getLogger(ProgressDialog.class);
	
	private JList progresslog;
	private DefaultListModel plogcontent = new DefaultListModel();
    private JScrollPane sp;
    private JProgressBar progressBar;
    private JProgressBar currentProgress;
    private SafeButton stopbutton;
    private SafeLabel statusLabel;
    /**
     * Account properties, read for "userstatus" and updated by newRegisteredStatus.
     */
    private Properties con; // properties
    /**
     * Outcome code: -12 after a cancel, then overwritten by the command's own error code in
     * progressThreadCompleted.
     */
    private int error;
    /**
     * Counts error lines logged through LoggerImpl.prlogErr; a nonzero count keeps the dialog open
     * and labels the button Close.
     */
    private int errorCount;
    private volatile boolean stopFlag; // true when stop has been pushed once
    private volatile boolean canceled = false;
    /**
     * Started only by startCommand; a Thread cannot be started twice, so each dialog runs one
     * command.
     */
    private ProgressThread workThread;
    private MessageBundle messages;
    private SimpleLbpCommand lbpCommand;
    private UserLog userLog;
    private LoggerImpl logger;
    private Timer timer;
    /**
     * When true, the dialog disposes itself once the command ends; any logged error resets it to
     * false.
     */
    private boolean closeAfterComplete = false;

    private static final boolean DEBUG = false;

    /**
     * A null con falls back to the shared account settings. initComponent needs messages already
     * set, and isRegistered needs con, so these steps keep this order.
     */
    public ProgressDialog(JDialog owner, Properties con) {
        super(owner);
        if (con != null) this.con = con;
        else this.con = Manager.getInstance().getCoreFactory().getAccountSettings();
        messages = AppLocale.getCurrent().getMainRes();
        setTitle(messages.getString("PG_D_Transfer_in_progress"));

        isRegistered();
        initComponent();
        setLocationRelativeTo(owner);
        init();
    }
    
    public ProgressDialog(JFrame owner) {
        this(owner, Manager.getInstance().getCoreFactory().getAccountSettings());
    }

    public ProgressDialog(JDialog owner) {
        this(owner, Manager.getInstance().getCoreFactory().getAccountSettings());
    }

    /**
     * Unlike the JDialog variant, con is stored as given, with no fallback for null.
     */
    public ProgressDialog(JFrame owner, Properties con) {
        super(owner);
        this.con = con;
        messages = AppLocale.getCurrent().getMainRes();
        setTitle(messages.getString("PG_D_Transfer_in_progress"));

        isRegistered();
        initComponent();
        setLocationRelativeTo(owner);
        init();
    }

    /**
     * The logger is built from the userLog field as it stands during construction, so a user log
     * has to be supplied afterwards through setUserLog.
     */
    private void init() {
        logger = new LoggerImpl(userLog);
        logger.setUserDefinedLogLevel();
        
        UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
        // With DO_NOTHING_ON_CLOSE, closing goes only through the listener below, which cancels
        // the worker the same way the Cancel button does unless a stop is already under way, then
        // disposes.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        workThread = new ProgressThread();
        // Thread.setPriority throws IllegalArgumentException if the setting lies outside the
        // thread priority range.
        workThread.setPriority(UserSetting.BACKUP_PRIORITY.getInt(settings));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                if (!stopFlag) {
                    workThread.interrupt();
                    stopFlag = true;
                    error = -12;
                    canceled = true;
                }
                dispose();
            }
        });
    }

    /**
     * Layout: task bar on top, log list in the middle, status label under it, the sub-task bar
     * below that block, and the button at the bottom.
     */
    private void initComponent() {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem mi = new JMenuItem("Copy to clipboard");
        mi.setActionCommand("clipboard");
        mi.addActionListener(this);
        popup.add(mi);

        JPanel pane = new JPanel(new BorderLayout());
        progresslog = new JList(plogcontent);
        progresslog.setCellRenderer(new ProgressLogCellRenderer());
        progresslog.addMouseListener(new PopupListener() {
            protected void popupTrigger(MouseEvent me) {
                popup.show(me.getComponent(), me.getX(), me.getY());
            }
        });

        sp = new JScrollPane(progresslog);
        pane.add(sp, BorderLayout.CENTER);

        // Placeholder range only; the first timer tick replaces both maximum and value with the
        // command's figures.
        progressBar = new JProgressBar(0,10);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setString("");
        pane.add(progressBar, BorderLayout.NORTH);

        currentProgress = new JProgressBar(0,10);
        currentProgress.setValue(0);
        currentProgress.setStringPainted(true);
        currentProgress.setString("");

        statusLabel = new SafeLabel("");
        JPanel p = new JPanel(new FlowLayout());
        p.add(statusLabel.getJLabel());
        pane.add(p, BorderLayout.SOUTH);

        p = new JPanel(new BorderLayout());
        p.add(pane, BorderLayout.CENTER);
        p.add(currentProgress, BorderLayout.SOUTH);
        
        JPanel buttonPanel = new JPanel(new FlowLayout());
        JButton sbutton = new JButton(messages.getString("Cancel"));
        sbutton.addActionListener(this);
        buttonPanel.add(sbutton);
        getRootPane().setDefaultButton(sbutton);
       
        // The button starts as "Stop"; progressThreadCompleted switches it to "Ok", so the same
        // button both cancels and closes.
        sbutton.setActionCommand("Stop");

        JPanel main = new JPanel(new BorderLayout(2,2));
        main.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        main.add(p, BorderLayout.CENTER);
        main.add(buttonPanel, BorderLayout.SOUTH);

        setSize(400,370);
        setContentPane(main);
        stopbutton = new SafeButton(sbutton);
    }

    /**
     * Throws NullPointerException if no command was set. The logger and listener are attached
     * before the thread starts, so no early log line or event is lost. Timer ticks arrive on the
     * event thread every 200 ms.
     */
    public void startCommand() {
            if (lbpCommand == null) throw new NullPointerException("no command specified");
            lbpCommand.setLogger(logger);
            lbpCommand.setLBPEventListener(this);

            workThread.setTask(lbpCommand);
            timer = new Timer(200, this);
            workThread.start();
            timer.start();
    }

    
	public void setLbpCommand(SimpleLbpCommand command) {
		this.lbpCommand = command;
	}

        /**
         * Relies on logger already existing, which every constructor ensures through init.
         */
        public void setUserLog(UserLog userLog) {
            this.userLog = userLog;
            logger.setUserLog(userLog);
        }
        
        /**
         * True only when con holds "userstatus" equal to "registered"; a missing value counts as
         * not registered.
         */
        public boolean isRegistered() {
		String stat = (String)con.get("userstatus");
		if ((stat != null) && (stat.equals("registered")))
			return true;
		return false;
	}
        
        public com.jalvelio.agentframework.logging.Logger getLogger() {
            return logger;
        }
        
        public boolean isCanceled() {
            return canceled;
        }

    /**
     * Prints the message and appends it to interrupted.log in the install directory, prefixed by
     * the date and the user and computer names resolved from the environment. Write failures are
     * logged as warnings, never thrown.
     */
    private void logInterruptMsg(String message) {
        System.out.println(message);
        File f = new File(Files.getInstallDir(), "interrupted.log");
        PrintWriter w = null;
        try{
            w = new PrintWriter( new FileWriter (f, true) );
            w.write(new Date()+" "+StringUtils.resolveEnvStrTemplate("%USERNAME% @ %ComputerName%")+": "+message);
            w.write("\n\n\n"); 

        } catch( Exception e2 ){
            log.warn("Exception",e2);
        } finally {
            if ( w != null ) try{ w.close(); } catch(Exception e) {}
        }
    }

        
    /**
     * Shared by the timer, the button and the clipboard menu item: timer ticks are told apart by
     * source, the rest by action command.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if ( e.getSource() == timer ){

            // Bars are refreshed before the liveness check, so the final values appear on the last
            // tick.
            progressBar.setMaximum(lbpCommand.getTaskProgressMax());
            progressBar.setValue(lbpCommand.getTaskProgressValue());
            currentProgress.setMaximum(lbpCommand.getSubTaskProgressMax());
            currentProgress.setValue(lbpCommand.getSubTaskProgressValue());
            progressBar.setString(lbpCommand.getTaskMessage());
            statusLabel.setText(lbpCommand.getSubTaskDescription());

            //check if thread finished
            if ( ! workThread.isAlive()){
                // Stopping the timer first ensures completion handling runs once.
                timer.stop();
                progressThreadCompleted();
            }
        } else {

            String action = e.getActionCommand();

            // The interrupt only asks the task to stop, and the task must check for it itself.
            // "Stopping" is logged only on the first press, but every press interrupts again and
            // writes to interrupted.log.
            if (action.startsWith("Stop")) {
                logInterruptMsg("Cancel button clicked");
                if (!stopFlag) {
                        logger.prlog(messages.getString("Stopping"));
                }
                workThread.interrupt();
                stopFlag = true;
                canceled = true;
                error = -12;
            } else if (action.equals("Ok")) {
                dispose();
            } else if (action.equals("clipboard")) {
                Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
                StringBuilder buf = new StringBuilder();
                for (Enumeration<?> en = plogcontent.elements(); en.hasMoreElements();) {
                    // Strips the two-character type prefix that LoggerImpl adds, so the copied
                    // text matches what the list shows.
                    buf.append(en.nextElement().toString().substring(2)).append('\n');
                }
                StringSelection data = new StringSelection(buf.toString());
                clip.setContents(data, data);
            }
        }
    }

    /**
     * Logger handed to the command. It tags each line with a type prefix that the renderer reads,
     * and error lines also raise errorCount and cancel close-after-complete so the errors stay
     * visible.
     */
    private class LoggerImpl extends AbstractFileLogger{

        LoggerImpl(UserLog userLog) {
            super(userLog);
        }

        public void setUserLog(UserLog userLog) {
            this.userLog = userLog;
        }

        public void prlog(String message) {
            printlog("M:" + message);
        }

        public void prlogErr(String message) {
            setCloseAfterComplete(false);
            errorCount++;
            printlog("E:" + message);
        }

        public void prlogWarn(String message) {
            printlog("W:" + message);
        }
    }

    /**
     * Callable from any thread: on the event thread it appends directly, otherwise the append is
     * queued with invokeLater, so the list model changes only on the event thread. Each append
     * scrolls to the new last cell.
     */
    public synchronized void printlog(String text) {
        final String line = text;
        if (SwingUtilities.isEventDispatchThread()) {
            plogcontent.addElement(line);
            progresslog.scrollRectToVisible(progresslog.getCellBounds(
                        plogcontent.getSize()-1,
                        plogcontent.getSize()-1
                        ));
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    plogcontent.addElement(line);
                    progresslog.scrollRectToVisible(progresslog.getCellBounds(
                                plogcontent.getSize()-1,
                                plogcontent.getSize()-1
                                ));
                }
            });
        }
    }

    /**
     * Stores "registered" or "evaluation" under "userstatus", then saves the account settings
     * through the core factory.
     */
    public void newRegisteredStatus(boolean isregistered) {
        if (isregistered)
                con.put("userstatus","registered");
        else
                con.put("userstatus","evaluation");
        Manager.getInstance().getCoreFactory().saveAccountSettings();
    }

    public void setSSLServerName( String name) {
        // Posted with invokeLater, so the title is set on the event thread whichever thread
        // reports the name.
        SwingUtilities.invokeLater(new SwingUtilThread(this, SwingUtilThread.SET_TITLE, "Talking to: " + name));
    } 

    /**
     * Logged as an error, so errorCount rises and the dialog will stay open with a Close button.
     */
    public void timeoutEvent() {
        logger.prlogErr(messages.getString("Timeout_received"));
        logger.logError(messages.getString("timeout_on_operation"));
        stopbutton.setEnabled(true);
    }

    /**
     * Runs on the event thread from the last timer tick. Example: error code 0, no logged errors
     * and command 5 give an Ok button that is clicked at once, closing the dialog; command 7, 9 or
     * 6, or any error, leaves it open for the user.
     */
    public void progressThreadCompleted() {
        stopbutton.setEnabled(true);
        error = lbpCommand.getError().getErrorCode();
        int command = lbpCommand.getCommand();
        if (errorCount > 0) {
            stopbutton.setLabel(messages.getString("Close"));
        } else {
            stopbutton.setLabel(messages.getString("Ok"));
        }
        // From here the button no longer cancels: clicking it disposes the dialog.
        stopbutton.setActionCommand("Ok");
        //if there are no errors (commands 7, 9 and 6 keep the window open)
        if ( (error == 0) && (errorCount <= 0 ) && (command != 7) && (command != 9) 
                && (command != 6)) 
        {
            stopbutton.doClick();
        }
        //check if we should close the window
        if (getCloseAfterComplete()) stopbutton.doClick();

        if (stopFlag) {
            logger.prlog(messages.getString("Stopped"));
        }
    }

    public void transferStarting() {
        statusLabel.setText(" ");
        logger.logFine(messages.getString("PG_D_Starting_data_transfer"));
    }

    /**
     * Runnable for invokeLater that carries an operation code and a string; only SET_TITLE is
     * handled, and any other code does nothing.
     */
    private static final class SwingUtilThread implements Runnable {
        int command;
        String object;
        static final int SET_TITLE = 0;
        private JDialog owner;

        public SwingUtilThread(JDialog owner, int command, String object) {
            this.owner = owner;
            this.command = command;
            this.object = object;
        }
        public void run() {
            switch (command) {
                case SET_TITLE:
                    owner.setTitle( object);
                    break;
            }
        }
    }

    /**
     * Maps event ids: 1 is registration status, 2 transfer start, 3 server name and 4 timeout. For
     * ids 1 and 3 the source must be an SpConnectionI, and other ids are ignored.
     */
    public void statusEvent(LbpEvent event) {
        switch (event.getId()) {
            case 1:
                newRegisteredStatus(((SpConnectionI)event.getSource()).isRegistered());
                break;
            case 2:
                transferStarting();
                break;
            case 3:
                setSSLServerName(((SpConnectionI)event.getSource()).getSSLServerName());
                break;
            case 4:
                timeoutEvent();
                break;
            default:
        }
    }

    public void setCloseAfterComplete(boolean closeAfterComplete) {
        this.closeAfterComplete = closeAfterComplete;
    }

    public boolean getCloseAfterComplete() {
        return closeAfterComplete; 
    }
}
