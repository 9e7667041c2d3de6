/*
 * A dialog that searches backed-up files by name pattern, either in the local index cache or on
 * the server through previous backups, and lists the matches in a sortable table with check boxes.
 * A Find click or Enter goes through actionPerformed to findAction, which normalizes the patterns
 * and starts a remote task. FindTaskResultHandler then streams the matching entries into the
 * shared table sorter. A Restore click checks that all checked rows share one backup date and
 * groups them by date into a RestoreSet. It then asks for extract options and passes everything to
 * the RestoreHandler given to the constructor. The dialog size is read from the GUI settings when
 * the dialog opens and saved back to them when it closes.
 */
package com.jalvelio.agentconsole.search;

import com.jalvelio.agentconsole.rest.ObjectStreamConsumer;
import com.jalvelio.agentconsole.rest.TaskDataQuery;
import com.jalvelio.agentconsole.restore.RestoreDialog;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.tasks.RemoteTaskRunner;
import com.jalvelio.agentframework.gui.tasks.TaskResultHandler;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.restore.ExtractOptions;
import com.jalvelio.agentframework.restore.RestoreSet;
import com.jalvelio.agentframework.restore.RestoreSetBuilder;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.search.SearchXmlRpc;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.dto.SearchSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.JSortTable;
import com.jalvelio.util.MouseSelectionAdapter;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.gui.HelpFrame;
import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.gui.NumberTextField;
import com.jalvelio.util.gui.SortButtonRenderer;
import com.jalvelio.util.gui.filetable.FileTableDateCellRenderer;
import com.jalvelio.util.gui.filetable.TableSorter;
import com.jalvelio.util.invoke.constructs.ex.ExExpression;
import com.google.common.base.Joiner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXDatePicker;

/** The class <code>SearchDialog</code> is a class for initiating and displaying the results of a file search.
 * The search can be limited to a date range or a number of results, and the selected results can be restored.
 */
@SuppressWarnings("serial")
public class SearchDialog extends BaseDialog implements ActionListener {
    /**
     * Used by restoreAction to log a failure while collecting the checked rows.
     */
    private static final Logger log4j = Logger.getLogger(SearchDialog.class);

    /**
     * actionPerformed compares events against these command strings; the Find command is shared by
     * the Find button and by Enter in the text field.
     */
    public static final String HELP_ACTION			= "help";
    public static final String CLOSE_ACTION			= "close";
    public static final String FIND_ACTION			= "find";
    public static final String RESTORE_ACTION		= "restore";

    /**
     * Passed to each FindTaskResultHandler, which needs it to build the query that streams
     * results.
     */
    protected final UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();


    /**
     * Holds one or more search patterns separated by ';'.
     */
    protected JTextField     findTextField;

    protected JXDatePicker   startDateDp;
    protected JXDatePicker   endDateDp;

    protected NumberTextField resultLimitNf;

    /**
     * When selected, findAction searches the server and the date filter can be used; otherwise the
     * local cache is searched.
     */
    protected JRadioButton    serverSearchRadioButton;
    protected JCheckBox       datesCb;
    protected JCheckBox       limitCb;

    protected JSortTable      resultsTable;

    private MessageBundle                  messages;
    /**
     * Sorter that wraps searchTableModel; search results are added through it, and its row count
     * decides whether Restore is enabled.
     */
    private TableSorter                          tableModel;
    /**
     * Underlying model whose rows checkSelection and getSelectedFiles walk to find the checked
     * entries.
     */
    private SearchTableModel                     searchTableModel;
    /**
     * Never null; the constructor rejects a null handler.
     */
    private RestoreHandler restoreHandler;
	/**
	 * Set at the end of the constructor from the modification time of the old index database file.
	 */
	private Date                                 lastBackupDate;

    private JButton	     restoreButton;
    private JButton	     findButton;
    private JButton	     helpButton;
    private JButton	     closeButton;

    /**
     * Panel holding both date pickers, visible only while datesCb is checked.
     */
    private JComponent      dateFields;

    /**
     * Its selection is reset before each search so that selections don't carry over into new
     * results.
     */
    private MouseSelectionAdapter msadapter;

    /**
     * Created on the first Help click and reused after that.
     */
    private HelpFrame        help;

    /** The constructor for this Dialog
     * @throws ArgumentNullException
     *    */
    public SearchDialog(JFrame owner, RestoreHandler restoreHandler) {
        super(owner,AppLocale.getCurrent().getMainRes().getString("SEARCH_Find_files_in_backups"),true);

        if (restoreHandler == null) {
            throw new ArgumentNullException("restoreHandler");
        }

        messages = AppLocale.getCurrent().getMainRes();

        this.restoreHandler = restoreHandler;

        // The bounds of the screen the dialog is on, used to keep the stored size within that
        // screen.
        GraphicsConfiguration gc = getGraphicsConfiguration();
        Rectangle bounds = gc.getBounds();
        Dimension size
                = Manager.getInstance().getCoreFactory().getGUISettings().getSearchDialogSize();

        // Example: a saved size of 2000x900 on a 1920x1080 screen becomes 1910x900, which passes
        // the minimum check below and is used.
        if (size.width > bounds.width) {
            size.width = bounds.width - 10;
        }

        if (size.height > bounds.height) {
            size.height = bounds.height - 10;
        }

        // Sizes smaller than 300x200 are replaced by 400x300, so initDialog sees a width of at
        // least 300.
        if ((size.width >= 300) && (size.height >= 200)) {
            setSize(size);
        }
        else {
            setSize(400, 300);
        }

        // Runs after the size is set because the column widths are derived from the dialog width.
        initDialog();

        setLocationRelativeTo(owner);

        File lastBackup = Files.getFile(Files.OLD_INDEX_DATABASE);

        // File.lastModified returns 0 for a missing file, which makes this date the epoch.
        lastBackupDate = new Date(lastBackup.lastModified());
    }

    private void initDialog() {
        // Fallback for a zero-sized dialog; at a width of 700, the name and path columns each get
        // (700 - 300) / 2 = 200 pixels.
        if ((getSize().width == 0) || (getSize().height == 0)) {
            setSize(700, 700);
        }

        JPanel main = new JPanel();

        searchTableModel = new SearchTableModel(lastBackupDate);
        // Both the table and the mouse adapter work on the sorter, not directly on
        // searchTableModel.
        tableModel       = new TableSorter(searchTableModel);

        resultsTable = new JSortTable(tableModel);

        SortButtonRenderer hrenderer = new SortButtonRenderer();

        SearchTableColumnModel columnModel = searchTableModel.getSearchColumnModel();

        TableColumn column;
        // The name and path columns each get half of the width beyond 300 pixels; with the 400
        // pixel fallback size, that is 50 pixels each.
        int         csize = (getSize().width - 300) / 2;

        column = columnModel.getNamesColumn();
        column.setPreferredWidth(csize);
        column = columnModel.getPathColumn();
        column.setPreferredWidth(csize);
        column.setHeaderRenderer(hrenderer);
        // The backup date column is capped at 150 pixels and drawn with the file table's date
        // renderer.
        column = columnModel.getBackupDateColumn();
        column.setMaxWidth(150);
        column.setPreferredWidth(120);
        column.setHeaderRenderer(hrenderer);
        column.setCellRenderer(new FileTableDateCellRenderer());
        resultsTable.setIntercellSpacing(new Dimension(0, 0));

        boolean[] selpopup = new boolean[] { true, false, true };

        resultsTable.addMouseListener(msadapter = new MouseSelectionAdapter(resultsTable, selpopup, tableModel, null, 0));
        resultsTable.addSortListener(tableModel);

        JScrollPane sp = new JScrollPane(resultsTable);
        sp.getViewport().setBackground(Color.white);
        resultsTable.setShowGrid(false);
        restoreButton = new JButton(messages.getString("Restore"));
        restoreButton.addActionListener(this);
        restoreButton.setActionCommand(RESTORE_ACTION);
        // Stays disabled until a search leaves rows in the table.
        restoreButton.setEnabled(false);
        helpButton = new JButton(messages.getString("Help"));
        helpButton.setActionCommand(HELP_ACTION);
        helpButton.setMnemonic(KeyEvent.VK_H);
        helpButton.addActionListener(this);
        findButton = new JButton(messages.getString("Find"));
        findButton.addActionListener(this);
        findButton.setMnemonic(KeyEvent.VK_G);
        findButton.setActionCommand(FIND_ACTION);
        closeButton = new JButton(messages.getString("Close"));
        closeButton.addActionListener(this);
        closeButton.setMnemonic(KeyEvent.VK_C);
        closeButton.setActionCommand(CLOSE_ACTION);

        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(closeButton);
        buttons.add(helpButton);
        findTextField = new JTextField();
        // Enter in the field fires FIND_ACTION, which actionPerformed ignores while the Find
        // button is disabled.
        findTextField.setActionCommand(FIND_ACTION);
        findTextField.addActionListener(this);
        findTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // keyPressed runs before the typed character reaches the field's document, so the
                // check is deferred until after the edit is applied.
                SwingUtilities.invokeLater(
                        new Runnable() {
                            @Override
                            public void run() {
                                updateFindButton();
                            }
                        }
                );
            }
        });

        limitCb = new JCheckBox(messages.getString("SEARCH_Limit_number_of_results"));
        datesCb = new JCheckBox(messages.getString("SEARCH_Search_Dates"));
        JRadioButton localSearchRadioButton = new JRadioButton(messages.getString("SEARCH_local_search"));
        serverSearchRadioButton = new JRadioButton(messages.getString("SEARCH_through_previous_backups"));
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(localSearchRadioButton);
        buttonGroup.add(serverSearchRadioButton);

        // The date filter applies only to server searches, so its check box is enabled only while
        // this button is selected.
        serverSearchRadioButton.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                datesCb.setEnabled(serverSearchRadioButton.isSelected());
            }
        });

        // Local search is offered only when the old index cache file exists; otherwise server
        // search is preselected and the local option is disabled.
        boolean cacheIsAvailable = Files.getFile(AppFile.OLD_INDEX).exists();
        localSearchRadioButton.setSelected(cacheIsAvailable);
        serverSearchRadioButton.setSelected(!cacheIsAvailable);
        localSearchRadioButton.setEnabled(cacheIsAvailable);
        datesCb.setEnabled(serverSearchRadioButton.isSelected());

        // Stays disabled until limitCb is checked; findOnServer and findLocal read its value only
        // while limitCb is selected.
        resultLimitNf = new NumberTextField(10, 2);
        resultLimitNf.setEnabled(false);
        limitCb.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        resultLimitNf.setEnabled(limitCb.isSelected());
                    }
                });

        dateFields = new JPanel(new MigLayout());
        // Hidden at first; dateAction shows or hides it as datesCb changes.
        dateFields.setVisible(false);
        // Both pickers start at the current date, so the start-after-end check in actionPerformed
        // passes by default.
        startDateDp = new JXDatePicker(new Date());
        startDateDp.setFormats(new String[] { "MM-dd-yyyy" });
        dateFields.add(new JLabel(messages.getString("SEARCH_Start_date") + ":"));
        dateFields.add(startDateDp);
        dateFields.add(new JLabel("MM-dd-YYYY"), "pushx, wrap");
        endDateDp = new JXDatePicker(new Date());
        endDateDp.setFormats(new String[] { "MM-dd-yyyy" });
        dateFields.add(new JLabel(messages.getString("SEARCH_End_date") + ":"));
        dateFields.add(endDateDp);
        dateFields.add(new JLabel("MM-dd-YYYY"), "wrap");
        dateFields.add(new InfoLabel(new String[] {messages.getString("SEARCH_note")}), "span, growx");
        // actionPerformed routes this command to dateAction.
        datesCb.setActionCommand("Search Dates");
        datesCb.addActionListener(this);

        JPanel searchPanel = new JPanel(new MigLayout());
        searchPanel.setBorder(new TitledBorder(messages.getString("SEARCH_search_result")));
        searchPanel.add(sp, "width 100%, height 100%, wrap");
        searchPanel.add(restoreButton, "alignx right");

        main.setLayout(new MigLayout());
        main.add(new JLabel(messages.getString("SEARCH_Find")));
        main.add(findTextField, "span 2, grow, wrap");
        main.add(localSearchRadioButton, "span 3, wrap");
        main.add(serverSearchRadioButton, "span 3, wrap");
        main.add(datesCb, "gaptop 10, wrap");
        // With hidemode 1, the hidden date panel takes up no space, so the rows below it move up.
        main.add(dateFields, "growx, span, hidemode 1, wrap");
        main.add(limitCb, "gaptop 10, span 2");
        main.add(resultLimitNf, "gaptop 10, wrap");
        main.add(findButton, "span, alignx right, wrap");
        main.add(searchPanel, "span, width 100%, height 100%, wrap");
        main.add(buttons, "span, alignx right");

        getContentPane().add(main, BorderLayout.CENTER);

        // The text field starts empty, so Find starts disabled.
        updateFindButton();

        resultsTable.setMinimumSize(new Dimension(10, 10));
        sp.setMinimumSize(new Dimension(10, 10));
    }

    /**
     * Enables Find only when the text has a character other than whitespace; for example, "  "
     * disables it and " a " enables it.
     */
    private void updateFindButton() {
        String s = getFindText();
        if (s != null) {
            s = s.trim();
        }
        findButton.setEnabled(s != null && s.length() > 0);
    }

    String getFindText() {
        return findTextField.getText();
    }

    private void dateAction() {
        dateFields.setVisible(datesCb.isSelected());
    }

    /**
     * Returns true when every checked row has the same backup time, or when nothing is checked.
     * dateTime holds the first checked row's time, with 0 meaning none seen yet. For example,
     * checked rows with times 1000 and 2000 give false.
     */
    private boolean checkSelection() {
        Iterator<Object>  it       = searchTableModel.getRows();
        long       dateTime = 0L;

        while (it.hasNext()) {
            SearchTableModelItem info  = (SearchTableModelItem) it.next();

            if (info.isChecked()) {
                RestoreSetEntry entry = info.getRestoreSetEntry();

                if (dateTime == 0L) {
                    dateTime = entry.getBackupDate().getTime();
                } else if (dateTime != entry.getBackupDate().getTime()) {
                    return false;
                }
            }
        }

        return true;
    }

    /** This method will return all of the currently selected files from the resultsTable.  It
     * is used by the restoreAction() method.
     */
    protected RestoreSet getSelectedFiles() {
        // Keeps one list per distinct backup date. A list is registered with the builder when its
        // date is first seen, and later entries are appended to that same list. For example,
        // checked rows from dates A, B, A give A=[first, third] and B=[second].
        Iterator<Object>  it = searchTableModel.getRows();
        HashMap<Date, List<RestoreSetEntry>> hashMap = new HashMap<Date, List<RestoreSetEntry>>();
        RestoreSetBuilder rsBuilder = new RestoreSetBuilder();

        while (it.hasNext()) {
            SearchTableModelItem 	info = (SearchTableModelItem) it.next();
            if (info.isChecked()) {
                RestoreSetEntry entry = info.getRestoreSetEntry();
                List<RestoreSetEntry> col   = hashMap.get(entry.getBackupDate());
                if (col == null) {
                    col = new ArrayList<RestoreSetEntry>();
                    rsBuilder.addDataListForDate(entry.getBackupDate(), col);
                    hashMap.put(entry.getBackupDate(), col);
                }
                col.add(entry);
            }
        }
        return rsBuilder.build();
    }

    /** Asks the user for restore options and passes the selected files to the restore handler.
     * All selected files must come from the same backup date.
     */
    protected void restoreAction() {
        RestoreSet restoreSet;
        try {
            // The selection is checked and collected before the options dialog opens, so mixed
            // dates or a failure stop here without asking for options.
            if (!checkSelection()) {
                JOptionPane.showMessageDialog(this,
                        messages.getString("Restore_Multiple_Backup_Dates_Error"),
                        messages.getString("Error"), JOptionPane.ERROR_MESSAGE);

                return;
            }
            restoreSet = getSelectedFiles();
        } catch (Exception e) {
            // Any exception while reading the rows is logged and shown to the user as a generic
            // error.
            log4j.error("Error getting selected files.", e);
            JOptionPane.showMessageDialog(this, "Error analyzing selections",
                    messages.getString("Error"), JOptionPane.ERROR_MESSAGE);

            return;
        }
        RestoreDialog rd = new RestoreDialog(this, true);
        rd.setVisible(true);

        ExtractOptions opt = rd.getOptions();

        if (opt == null) // user cancelled
        {
            return;
        }

        // The dialog itself is passed as the owner window of the restore.
        restoreHandler.performRestore(opt, this, restoreSet);
    }

    /**
     * Result handler used by both server and local searches; it fills the table through the sorter
     * it is given.
     */
    private static class FindTaskResultHandler extends TaskResultHandler {

        private static final Logger log = Logger.getLogger(FindTaskResultHandler.class);

        private final Component parent;
        private final MessageBundle messages;
        private final UserSettings userSettings;
        private final TableSorter tableModel;

        private FindTaskResultHandler(SearchDialog parent, MessageBundle messages, UserSettings userSettings, TableSorter tableModel) {
            this.parent = parent;
            this.messages = messages;
            this.userSettings = userSettings;
            this.tableModel = tableModel;
        }

        /**
         * Returns false for an empty result, an interruption or a read failure, and true once
         * every streamed entry has been added as a row.
         */
        public boolean handleSuccess(String trackingId, TaskSuccessResult result) {
            final SearchSuccess resultDao = (SearchSuccess) (Object) result;
            // When the count is zero, the task's status line and title are set instead of reading
            // a stream.
            if (resultDao.getResultCount() == 0) {
                log.info("Could not read search result");

                String msg = messages.getString("SEARCH_No_files_found"); // for status line
                getTask().logInfo(msg);
                getTask().setTitle(messages.getString("SEARCH_No_files_match_your_search_criteria")); // for title
                return /*not successful*/ false;
            }

            TaskDataQuery query = new TaskDataQuery(this.userSettings);
            try {
                // Clears the title and title progress before streaming, so the task shows only the
                // loading message.
                getTask().setTitle("");
                getTask().clearTitleProgress();
                getTask().logInfo(messages.getString("SEARCH_Loading_results"));

                // Reads the "result" stream of the task identified by trackingId and adds each
                // entry as a new row.
                query.consumeStream(trackingId, "result", new ObjectStreamConsumer<RestoreSetEntry>() {
                    @Override
                    public void consume(Iterator<RestoreSetEntry> iterator) throws Exception {
                        while (iterator.hasNext()) {
                            tableModel.addRow(new SearchTableModelItem(iterator.next()));
                        }
                    }
                });
                return /*successful*/ true;
            } catch (InterruptedException | InterruptedIOException e) {
                log.debug("Search interrupted by user", e);
                // Sets the thread's interrupt flag again so that code further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return /*not successful*/ false;
            } catch (Exception e) {
                log.error("Could not read search result", e);
                String msg = Shortcuts.$S("SEARCH_Could_not_read_result");
                getTask().logError(msg);
                getTask().setTitle(msg);
                return /*not successful*/ false;
            }
        }
    }

    /**
     * Starts a server search through RemoteTaskRunner; the starter expression builds the request
     * from the current dialog state when the task is started.
     */
    void findOnServer(final String text) {
        new RemoteTaskRunner()
                .setDialogTitle(this.messages.getString("SEARCH_Searching"))
                .setPopupLocation(this)
                .setRemoteTaskStarter(new ExExpression<String>() {
                    @Override
                    public String invoke() throws Exception {
                        // -1 is sent when the limit box is unchecked.
                        int limit = limitCb.isSelected() ? Integer.parseInt(resultLimitNf.getText()) : -1;

                        // Both date strings stay empty when the date filter is off.
                        String startDateText = "";
                        String endDateText = "";
                        if (datesCb.isSelected()) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            // Dates are sent as UTC timestamps in the yyyy-MM-dd'T'HH:mm:ss
                            // pattern.
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date startDate = startDateDp.getDate();
                            startDateText = dateFormat.format(startDate);
                            Date endDate = endDateDp.getDate();
                            // allow up to next day
                            endDate = new Date(endDate.getTime() + 1000 * 60 * 60 * 24);
                            // The end date is moved forward by 86,400,000 ms, one day, before
                            // formatting, so results from the chosen end day itself are included.
                            endDateText = dateFormat.format(endDate);
                        }

                        return RpcFacade.client(SearchXmlRpc.class).startSearchSpTask(
                                text,
                                limit,
                                startDateText,
                                endDateText);
                    }
                })
                .setResultHandler(new FindTaskResultHandler(this, this.messages, this.userSettings, this.tableModel))
                .run();
    }

    /** This method performs the actual search for files based upon user criteria.
     * Search terms are separated by ';' and wrapped in wildcards, then searched
     * either on the server or in the local cache.
     * @param text the search terms
     */
    protected void findAction(String text) {
        // Empty text returns early and leaves the previous results in place.
        if (text.length() == 0) {
            return;
        }

        // Previous results are cleared before the new search starts.
        tableModel.clear();

        String[] texts = text.split(";");
        // If the text has no '*' or '?' anywhere, each segment is wrapped, so "foo;bar" becomes
        // "*foo*;*bar*". Otherwise only a leading '*' is added where one is missing, so "a*;b"
        // becomes "*a*;*b".
        if (text.indexOf('*') == -1 && text.indexOf('?') == -1) {
            for (int i=0; i<texts.length; i++) texts[i] = '*' + texts[i] + '*';
        }

        // After this loop, every segment starts with '*'.
        for (int i=0; i<texts.length; i++) {
            if (texts[i].charAt(0) != '*')
                texts[i] = '*' + texts[i];
        }
        text = Joiner.on(";").join(texts);

        System.out.println(text);
        if (serverSearchRadioButton.isSelected()) {
            findOnServer(text);
        } else {
            findLocal(text);
        }


        // Once the search call returns, the sorter is refreshed and Restore is enabled only if
        // there are rows.
        tableModel.update();

        if (tableModel.getRowCount() > 0)
            restoreButton.setEnabled(true);
        else
            restoreButton.setEnabled(false);
    }

    /**
     * Local cache search: only the patterns and the limit are sent, never the dates.
     */
    void findLocal(final String text) {
        new RemoteTaskRunner()
                .setDialogTitle(this.messages.getString("SEARCH_Searching"))
                .setPopupLocation(this)
                .setRemoteTaskStarter(new ExExpression<String>() {
                    @Override
                    public String invoke() throws Exception {
                        int limit = limitCb.isSelected() ? resultLimitNf.getValue() : -1;
                        return RpcFacade.client(SearchXmlRpc.class).startSearchCacheTask(text, limit);
                    }
                })
                .setResultHandler(new FindTaskResultHandler(this, this.messages, this.userSettings, this.tableModel))
                .run();
    }

    /**
     * Invoked when an action occurs.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        String c = ae.getActionCommand();

        // Enter in the text field also arrives here, so the enabled state of Find guards both
        // paths.
        if (c.equals(FIND_ACTION)) {
            if (findButton.isEnabled()) {
                Date startDate = startDateDp.getDate();
                Date endDate   = endDateDp.getDate();

                // The two pickers are compared even when the date filter is off; a start date
                // after the end date stops the search with an error.
                if (startDate.after(endDate)) {
                    JOptionPane.showMessageDialog(this,
                            messages.getString("S_D_Start_Date_After_End_Date"),
                            messages.getString("S_D_Incorrect_Search_Criteria"), JOptionPane.ERROR_MESSAGE);

                    return;
                }

                msadapter.resetSelectedRows();
                findAction(findTextField.getText());
            }
        } else if (c.equals(CLOSE_ACTION)) {
            closeDialog();
        } else if (c.equals(HELP_ACTION)) {
            // The help frame is created once and shown again on later clicks if it has been
            // hidden.
            if (help == null) {
                help = new HelpFrame(this);
                help.setLink("help/search.html");
                help.setVisible(true);
                repaint();
            } else {
                if (!help.isVisible()) {
                    help.setVisible(true);
                }
            }
        } else if (c.equals(RESTORE_ACTION)) {
            restoreAction();
        } else if (c.equals("Search Dates")) {
            dateAction();
        }
    }

    /** Utility method to close the dialog, stores the dialog size before calling
     * setVisible(false) and then dispose().
     */
    protected void closeDialog() {

        // The current size is saved so that the next dialog opens with it, subject to the
        // constructor's screen and minimum checks.
        Manager.getInstance().getCoreFactory().getGUISettings()
                .setSearchDialogSize(getSize());

        setVisible(false);
        dispose();
    }
}
