/*
 * Shows the result of a health check in a modal Swing dialog, lets the user print it, export it as
 * HTML or CSV, and close it. The constructor builds the components first and then renders the
 * report into the HTML editor pane. Rendering loads a UTF-8 template and merges it with a token
 * model that reads the fields of the result, substituting a localized "not available" text where a
 * section of the result is null. Printing and HTML export both work on the pane's current content.
 * CSV export instead runs a separate printer over the result object and writes one line per key
 * and value pair.
 */
package com.jalvelio.agentconsole.healthcheck;

import com.jalvelio.agentframework.healthcheck.HealthCheckSuccessTextOutputPrinter;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.filters.StandardFileFilter;
import com.jalvelio.agentframework.tasks.dto.DataSelectedHealth;
import com.jalvelio.agentframework.tasks.dto.DiskUsageHealth;
import com.jalvelio.agentframework.tasks.dto.HealthCheckSuccess;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.gui.SwingPrinter;
import com.jalvelio.util.text.FormatUtils;
import com.jalvelio.util.text.StringUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

/**
 * Registers itself as the pane's hyperlink listener, but hyperlinkUpdate does nothing, so links in
 * the rendered template have no effect.
 */
class HealthCheckReport extends BaseDialog implements HyperlinkListener {

    static private final Logger log = LoggerFactory.getLogger(HealthCheckReport.class);
    private static final long serialVersionUID = -7217300093682057429L;

    /**
     * Holds the reference to root health check report
     */
    private JEditorPane reportPane;
    /**
     * Result of the health check.
     */
    private final HealthCheckSuccess result;

    /**
     * Calls initDialog before renderResults because reportPane stays null until initDialog creates
     * it. The setSize call after pack overrides the packed size with a fixed 600 by 600.
     */
    public HealthCheckReport(JDialog owner, HealthCheckSuccess result) {
        super(owner, true);
        this.result = result;
        setTitle($S("H_C_R_Title"));
        initDialog();
        renderResults();
        this.pack();
        this.setSize(600, 600);
        this.setLocationRelativeTo(owner);
    }

    /**
     * Hyperlink events are ignored.
     */
    @Override
    public void hyperlinkUpdate(HyperlinkEvent event) {
    }

    /**
     * Handles close button event.
     */
    private void close() {
        // Hides the dialog without disposing it; for a modal dialog this returns control to the
        // code that made it visible.
        this.setVisible(false);
    }

    /**
     * Exports health check results to CSV file.
     */
    private void exportToCsv() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(StandardFileFilter.getFileBrowseInstance($S("H_C_R_CSV_files_desc"), new String[]{"*.csv"}));

        // Only APPROVE_OPTION leads to an export; a cancelled or failed chooser leaves everything
        // unchanged.
        int returnVal = chooser.showSaveDialog(HealthCheckReport.this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File exportFile = chooser.getSelectedFile();
            // The returned File replaces the chosen one, so the file written is whatever the
            // extension rule produces from the user's choice.
            exportFile = StandardFileFilter.setDefaultExtension(exportFile, ".csv");

            MessageBundle messageBundle = AppLocale.getCurrent().getMainRes();

            // Try-with-resources closes the writer even when printing fails. FileWriter encodes
            // with the platform default charset.
            try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(exportFile)))) {
                // The printer walks the result and calls one of the two write overloads for each
                // entry. Each pair becomes a single line with the key and value joined by a comma
                // and written as they are, so key "Files" with value 42 gives the line "Files,42".
                HealthCheckSuccessTextOutputPrinter printer
                        = new HealthCheckSuccessTextOutputPrinter(messageBundle,
                                new HealthCheckSuccessTextOutputPrinter.TextOutput() {
                                    @Override
                                    public void write(String key, long value) throws IOException {
                                        pw.println(key + "," + value);
                                    }

                                    @Override
                                    public void write(String key, String value) throws IOException {
                                        pw.println(key + "," + value);
                                    }
                                });
                printer.print(result);
                pw.flush();
            } catch (IOException e) {

                // PrintWriter does not throw on write failures, so this catch only sees
                // IOExceptions from opening the file or ones raised by the printer. The exception
                // message is shown in an error dialog.
                JOptionPane.showMessageDialog(this, e.getMessage(),
                        $S("H_C_R_Error_exporting"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Exports health check results to HTML file.
     */
    private void exportToHtml() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(StandardFileFilter.getFileBrowseInstance($S("H_C_R_HTML_files_desc"), new String[]{"*.html"}));
        int returnVal = chooser.showSaveDialog(HealthCheckReport.this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File exportFile = chooser.getSelectedFile();
            exportFile = StandardFileFilter.setDefaultExtension(exportFile, ".html");
            // Saves the text the pane currently holds. For an HTML pane, getText re-serializes the
            // document, so the file can differ in formatting from the merged template string.
            FileUtils.writeTextFile(exportFile, reportPane.getText());
        }
    }

    /**
     * Builds the dialog components.
     */
    private void initDialog() {

        //Creates UI layout.
        getContentPane().setLayout(new BorderLayout(10, 10));
        //Top panel with the report header
        JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        JLabel label;
        label = new JLabel($S("H_C_R_Header"));
        infoPanel.add(label);
        getContentPane().add(infoPanel, BorderLayout.NORTH);

        //Center panel with the report
        JPanel content = new JPanel(new GridBagLayout());
        // With both weights at 1 and fill BOTH, the scroll pane takes all the space in the centre
        // panel. REMAINDER makes it the last and only cell in its row.
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(6, 10, 6, 10);
        c.gridwidth = GridBagConstraints.REMAINDER;
        // The "text/html" content type makes the pane render the merged template as HTML. It is
        // read-only, so the report cannot be edited before it is printed or exported.
        reportPane = new JEditorPane("text/html", "");
        reportPane.setEditable(false);
        reportPane.addHyperlinkListener(this);

        JScrollPane scroller = new JScrollPane(reportPane);
        scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        content.add(scroller, c);
        getContentPane().add(content, BorderLayout.CENTER);

        //Bottom panel with Print, Export HTML, Export CSV and Close buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        // One variable is reused for all four buttons. Each listener is attached before the
        // variable is reassigned, so every button keeps its own action.
        JButton button;
        button = new JButton($S("H_C_R_Print_btn"));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                printReport();
            }
        });
        buttonPanel.add(button);
        button = new JButton($S("H_C_R_Export_HTML_btn"));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exportToHtml();
            }
        });
        buttonPanel.add(button);
        button = new JButton($S("H_C_R_Export_CVS_btn"));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exportToCsv();
            }
        });
        buttonPanel.add(button);
        button = new JButton($S("H_C_R_Close_btn"));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        buttonPanel.add(button);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Prints displayed report.
     */
    private void printReport() {
        // Prints the pane as rendered, so the output matches what the dialog shows and not the CSV
        // data.
        SwingPrinter printer = new SwingPrinter();
        printer.print(reportPane);
    }

    private void renderResults() {
        // Merges the health report template with the values in result and loads the outcome into
        // reportPane. It needs initDialog to have run first.
        File resultsTemplate = Files.getFile(Files.HEALTH_REPORT_TEMPLATE);
        String template;
        try {
            // On an IOException, the error text becomes the template and is logged, so the dialog
            // still opens and the merge runs on that message instead of the report.
            template = com.google.common.io.Files.toString(resultsTemplate, Charset.forName("UTF-8"));
        } catch (IOException ex) {
            template = "Error loading health check template.";
            log.error(template, ex);
        }
        // The localized strings are looked up once here, and the token model reuses them for every
        // token it resolves.
        final String notAvailableStr = $S("H_C_R_Not_available_str");
        final String accessibleStr = $S("H_C_R_Accessible_str");
        final String inaccessibleStr = $S("H_C_R_Inaccessible_str");
        // The no-argument SimpleDateFormat uses the default locale's pattern. A single instance
        // formats both timestamps.
        final SimpleDateFormat dateFormat = new SimpleDateFormat();
        // The model answers three kinds of lookup: single tokens, the collections behind
        // "disk.usage" and "data.selected", and tokens for each item of those collections.
        String report = StringUtils.merge(new StringBuilder(template), new StringUtils.TokenModel() {
            @Override
            public String getToken(String token) {
                switch (token) {
                    case "health.check.start.timestamp":
                        return dateFormat.format(result.getStartTime());
                    case "health.check.end.timestamp":
                        return dateFormat.format(result.getEndTime());
                    case "health.check.duration":
                        // The cast applies to the millisecond difference before dividing, and
                        // integer division truncates. A start at 10:00:00.000 and an end at
                        // 10:01:30.500 give 90500 ms, which becomes 90 seconds.
                        return FormatUtils.formatElaspedTime((int) (result.getEndTime().getTime() - result.getStartTime().getTime()) / 1000);
                    case "memory.requested":
                        return Boolean.toString(result.isMemoryRequested());
                    // Every memory token checks getMemory for null on its own, so a check without
                    // memory data shows the not-available text in each memory field.
                    case "memory.last.free":
                        return result.getMemory() == null ? notAvailableStr
                                : FormatUtils.formatDiskSize(result.getMemory().getLastFree());
                    case "memory.last.total":
                        return result.getMemory() == null ? notAvailableStr
                                : FormatUtils.formatDiskSize(result.getMemory().getLastTotal());
                    case "memory.last.max":
                        return result.getMemory() == null ? notAvailableStr
                                : FormatUtils.formatDiskSize(result.getMemory().getLastMax());
                    case "memory.min.free":
                        return result.getMemory() == null ? notAvailableStr
                                : FormatUtils.formatDiskSize(result.getMemory().getMinFree());
                    case "memory.max.total":
                        return result.getMemory() == null ? notAvailableStr
                                : FormatUtils.formatDiskSize(result.getMemory().getMaxTotal());
                    case "memory.max.max":
                        return result.getMemory() == null ? notAvailableStr
                                : FormatUtils.formatDiskSize(result.getMemory().getMaxMax());
                    case "line.speed.requested":
                        return Boolean.toString(result.isLineSpeedRequested());
                    // Speed tokens need both the connection and its speed to be present. Either
                    // one being null yields the not-available text.
                    case "speed.block.size":
                        return result.getConnection() == null || result.getConnection().getSpeed() == null ? notAvailableStr
                                : FormatUtils.formatDiskSize(result.getConnection().getSpeed().getBlockSize());
                    case "speed.total.time":
                        return result.getConnection() == null || result.getConnection().getSpeed() == null ? notAvailableStr
                                : FormatUtils.formatElaspedTime((int) (result.getConnection().getSpeed().getTotalTime() / 1000));
                    case "speed.bytes.sent":
                        return result.getConnection() == null || result.getConnection().getSpeed() == null ? notAvailableStr
                                : FormatUtils.formatDiskSize(result.getConnection().getSpeed().getBytesSent());
                    case "speed.estimate.per.sec":
                        return result.getConnection() == null || result.getConnection().getSpeed() == null ? notAvailableStr
                                : FormatUtils.formatDiskSize(result.getConnection().getSpeed().getBytesPerSecond()) + "/s";
                    case "service.rights.requested":
                        return Boolean.toString(result.isServiceRightsRequested());
                    case "service.display.name":
                        // Permission tokens test getPermissions, while the access tokens below
                        // test getWriteAccess. One group can therefore show values while the other
                        // shows not available.
                        return result.getServiceRights() == null || result.getServiceRights().getPermissions() == null ? notAvailableStr
                                : result.getServiceRights().getPermissions().getDisplayName();
                    case "service.short.name":
                        return result.getServiceRights() == null || result.getServiceRights().getPermissions() == null ? notAvailableStr
                                : result.getServiceRights().getPermissions().getShortName();
                    case "service.account.name":
                        return result.getServiceRights() == null || result.getServiceRights().getPermissions() == null ? notAvailableStr
                                : result.getServiceRights().getPermissions().getAccountName();
                    case "service.install.path":
                        return result.getServiceRights() == null || result.getServiceRights().getPermissions() == null ? notAvailableStr
                                : result.getServiceRights().getPermissions().getInstallPath();
                    case "service.cache.access":
                        // Each write-access flag maps to the localized accessible or inaccessible
                        // text.
                        return result.getServiceRights() == null || result.getServiceRights().getWriteAccess() == null ? notAvailableStr
                                : (result.getServiceRights().getWriteAccess().isCache() ? accessibleStr : inaccessibleStr);
                    case "service.db.access":
                        return result.getServiceRights() == null || result.getServiceRights().getWriteAccess() == null ? notAvailableStr
                                : (result.getServiceRights().getWriteAccess().isDatabase() ? accessibleStr : inaccessibleStr);
                    case "service.logs.access":
                        return result.getServiceRights() == null || result.getServiceRights().getWriteAccess() == null ? notAvailableStr
                                : (result.getServiceRights().getWriteAccess().isLogs() ? accessibleStr : inaccessibleStr);
                    case "service.temp.access":
                        return result.getServiceRights() == null || result.getServiceRights().getWriteAccess() == null ? notAvailableStr
                                : (result.getServiceRights().getWriteAccess().isTemp() ? accessibleStr : inaccessibleStr);
                    case "disk.usage.requested":
                        return Boolean.toString(result.isDiskUsageRequested());
                    case "data.selected.requested":
                        return Boolean.toString(result.isDataSelectedRequested());
                    default:
                }
                // Tokens without a case, including those that fall through the empty default,
                // resolve to null.
                return null;
            }

            @Override
            public java.util.Collection getCollection(String token) {
                switch (token) {
                    case "disk.usage":
                        return result.getDisk();
                    case "data.selected":
                        return result.getDataSelected();
                    default:
                        return null;
                }
            }

            @Override
            public String getCollectionItemToken(String token, Object item) {
                // The token prefix chooses the item type for the cast. A "selected." token used on
                // a disk item, or a "disk." token used on a data item, would throw
                // ClassCastException.
                if (token.startsWith("selected.")) {
                    switch (token) {
                        case "selected.data.set.name":
                            return ((DataSelectedHealth) item).getName();
                        case "selected.data.num.dirs":
                            // The counts are written as plain decimals. Only the total size goes
                            // through the size formatter.
                            return Long.toString(((DataSelectedHealth) item).getSize().getNodeCount());
                        case "selected.data.num.files":
                            return Long.toString(((DataSelectedHealth) item).getSize().getItemCount());
                        case "selected.data.num.links":
                            return Long.toString(((DataSelectedHealth) item).getSize().getLinkCount());
                        case "selected.data.total.size":
                            return FormatUtils.formatDiskSize(((DataSelectedHealth) item).getSize().getTotalSize());
                        default:
                            return null;
                    }
                } else if (token.startsWith("disk.")) {
                    switch (token) {
                        case "disk.name":
                            return ((DiskUsageHealth) item).getName();
                        case "disk.free.space":
                            // Free and total space use the same size formatter as the memory
                            // fields.
                            return FormatUtils.formatDiskSize(((DiskUsageHealth) item).getFreeSpace());
                        case "disk.total.space":
                            return FormatUtils.formatDiskSize(((DiskUsageHealth) item).getTotalSpace());
                        default:
                            return null;
                    }
                }
                // Tokens with neither prefix resolve to null.
                return null;
            }
        });
        reportPane.setText(report);
        // Moving the caret to 0 makes the scroll pane open at the top of the report rather than
        // wherever setText left the caret.
        reportPane.setCaretPosition(0);
    }

}
