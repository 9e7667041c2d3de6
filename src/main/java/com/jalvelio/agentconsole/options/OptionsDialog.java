/*
 * Builds and runs a modal options dialog: a tree on the left lists option pages, each category row
 * followed by its pages, and the selected page is shown on the right under a title strip, with OK,
 * Cancel and Help buttons below. Each page is built the first time it is selected, filled from the
 * shared UserSettings, disabled when the option lockdown is on, and kept in createdPages so later
 * switches only toggle visibility. OK validates every registered page in order, then merges values
 * from the dialog-wide GuiManager and from each FormManagerI page into UserSettings, saves them
 * and posts a saved event on the dialog's EventBus. Settings that arrive later from the agent are
 * pushed into every page already built, and page events are fanned out to the listeners added
 * through addOptionChangeListener.
 */
package com.jalvelio.agentconsole.options;

import com.jalvelio.agentconsole.backupthrottle.ConnectionThrottlePage;
import com.jalvelio.agentconsole.options.events.DelayedStateEvents;
import com.jalvelio.agentconsole.options.events.SettingsRetrievedListener;
import com.jalvelio.agentconsole.options.pages.AdvancedCommunicationsPage;
import com.jalvelio.agentconsole.options.pages.AdvancedPerformancePage;
import com.jalvelio.agentconsole.options.pages.BackupAccountPage;
import com.jalvelio.agentconsole.options.pages.BackupPriorityPage;
import com.jalvelio.agentconsole.options.pages.BackupSchedulePanel;
import com.jalvelio.agentconsole.options.pages.CompressionPage;
import com.jalvelio.agentconsole.options.pages.ConnectionPage;
import com.jalvelio.agentconsole.options.pages.DiskUsagePage;
import com.jalvelio.agentconsole.options.pages.GlobalExclusionsPage;
import com.jalvelio.agentconsole.options.pages.LoggingPage;
import com.jalvelio.agentconsole.options.pages.OptionsPanelUtils;
import com.jalvelio.agentconsole.options.pages.PatchingPage;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.options.OptionPanelEvent;
import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.ButtonPanel;
import com.jalvelio.util.gui.GlobalEscapeListener;
import com.jalvelio.util.gui.GridBagConstraintsBuilder;
import com.jalvelio.util.gui.GuiComponentTree;
import com.jalvelio.util.gui.HelpFrame;
import com.jalvelio.util.gui.TopEtchedBorder;
import com.jalvelio.util.gui.guimanager.CustomValidationException;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.IterableI;
import com.jalvelio.util.text.StringUtils;
import com.google.common.eventbus.EventBus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Serves as the ActionListener for its own button panel, dispatching on the action command, and as
 * the SettingsRetrievedListener whose callback refreshes pages already built.
 */
public class OptionsDialog extends JDialog implements ActionListener, SettingsRetrievedListener {

    private static final Logger log = Logger.getLogger(OptionsDialog.class);

    /**
     * Every registered page node, in registration order; OK validation and lookup by name both
     * walk this list, and register appends to it while holding its lock.
     */
    private final List<PageTreeNode> panels = new ArrayList<>(30);
    /**
     * Outside listeners reached through listenerProxy; the LinkedHashSet keeps them in the order
     * added and ignores a listener added twice.
     */
    private final Set<OptionPanelListener> listeners = new LinkedHashSet<>(5);
    /**
     * Form manager scoped to the whole pagePanel, so its validate on OK and its getValues in
     * saveSettings reach every page component added there.
     */
    private final GuiManager manager;
    private final UserSettings userSettings;
    private final JLabel pageTitleLabel = new JLabel("");
    /**
     * Hidden root (setRootVisible false); its direct children are both the category nodes and the
     * page nodes.
     */
    private final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(Shortcuts.$S("A_O_D_RootNode"));
    private final JTree optionsTree = new JTree(rootNode);
    /**
     * One fill column with no insets; createPageComponent adds each built page as its own row.
     */
    private final JPanel pagePanel = new JPanel(new MigLayout("fillx, ins 0","[fill]"));
    /**
     * Keyed by page name; a page is present only after createPageComponent succeeded, and
     * setActivePage uses that presence to decide whether to build the page.
     */
    private final Map<String, JComponent> createdPages = new HashMap<>(20);
    /**
     * Null until the first page is shown; the renderers compare nodes with it by identity to
     * decide which rows to highlight.
     */
    private PageTreeNode activePage = null;
    /**
     * Created on the first help request and reused after that.
     */
    private HelpFrame help;
    /**
     * Set true only by Cancel; OK resets it to false.
     */
    private boolean cancelled = false;
    /**
     * Read once per dialog; when true, built pages are disabled and enableControls is not called.
     */
    private final boolean locked = LockDown.isLocked("option");
    /**
     * The same bus is handed to every page node and posts the saved event after saveSettings.
     */
    private EventBus eventBus = new EventBus();
    /**
     * Wraps the dialog's bus; fireEvents is called after each page is built and filled.
     */
    private DelayedStateEvents delayedStateEvents = new DelayedStateEvents(eventBus);

    private OptionsDialog(Frame owner, UserSettings userSettings) {

        super(owner, Shortcuts.$S("A_O_D_Title"), true);
        manager = new GuiManager(pagePanel, false);
        this.userSettings = userSettings;

        Dimension minimum = new Dimension(700, 480);
        int width = minimum.width;
        int height = minimum.height;
        // Both sizes come from resource strings, and a size larger than the screen falls back to
        // the minimum; on a 1366x768 screen, options.width 900 and options.height 800 give a
        // 900x480 dialog.
        try {
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            width = Integer.parseInt(Shortcuts.$S("options.width"));
            if (width > dim.width) {
                width = minimum.width;
            }
            height = Integer.parseInt(Shortcuts.$S("options.height"));
            if (height > dim.height) {
                height = minimum.height;
            }
        } catch (Exception ex) {
            // A missing or non-numeric value lands here; whatever was parsed before the failure is
            // kept, so a good width with a bad height gives that width by 480.
            log.warn("Could not set dialog width and height from resource property values", ex);
        }
        setSize(new Dimension(width, height));
        // The user can enlarge the dialog but not shrink it below 700x480.
        setMinimumSize(minimum);
        setResizable(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        new GlobalEscapeListener(this, true);

        // Registration order is tree order: root-level pages first, then each category row
        // followed by its pages, with Logging last; the server edition adds the global exclusions,
        // compression and patching pages.
        register(BackupAccountPage.FACTORY);
        register(BackupSchedulePanel.FACTORY);

        if (Manager.isServerEdition()) {
            register(GlobalExclusionsPage.FACTORY);
        }
        // The category node goes to the end of the root before its pages, so the pages registered
        // next sit directly after it as siblings; the selection listener relies on this to map a
        // category click to its first page.
        CategoryTreeNode communicationsCategoryNode = new CategoryTreeNode(Shortcuts.$S("A_O_D_Communications_Category"));
        getOptionsTreeModel().insertNodeInto(communicationsCategoryNode, rootNode, rootNode.getChildCount());
        register(communicationsCategoryNode, ConnectionPage.FACTORY);
        register(communicationsCategoryNode, ConnectionThrottlePage.FACTORY);
        register(communicationsCategoryNode, AdvancedCommunicationsPage.FACTORY);

        CategoryTreeNode performanceCategoryNode = new CategoryTreeNode(Shortcuts.$S("A_O_D_Performance_Category"));
        getOptionsTreeModel().insertNodeInto(performanceCategoryNode, rootNode, rootNode.getChildCount());
        register(performanceCategoryNode, BackupPriorityPage.FACTORY);
        if (Manager.isServerEdition()) {
            register(performanceCategoryNode, CompressionPage.FACTORY);
            register(performanceCategoryNode, PatchingPage.FACTORY);
        }
        register(performanceCategoryNode, DiskUsagePage.FACTORY);
        register(performanceCategoryNode, AdvancedPerformancePage.FACTORY);
        register(LoggingPage.FACTORY);

        // Runs after every page is registered, because buildGUI selects the first page node under
        // the root.
        buildGUI();

        setLocationRelativeTo(owner);
    }

    private OptionsDialog(Frame owner) {
        // Uses the settings object held by the core factory, so the dialog edits and saves that
        // shared instance.
        this(owner, Manager.getInstance().getCoreFactory().getUserSettings());
    }

    private void buildGUI() {

        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        pagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        JPanel rightPanel = new JPanel(new BorderLayout());
        JScrollPane comp = new JScrollPane(pagePanel);
        comp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        comp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        comp.setBorder(BorderFactory.createEmptyBorder());

        // Right side of options shows the page component name and the page panel
        rightPanel.add(comp, BorderLayout.CENTER);
        // Colour read from a resource key, with the hex value used when the key is absent.
        rightPanel.setBackground(Shortcuts.$Clr("options.section.content.background", Color.decode("#FFF2CC")));

        content.add(rightPanel, BorderLayout.CENTER);
        JPanel p = new JPanel();

        // The strip panel and the opaque label share one colour, so the title reads as a single
        // block.
        Color titleColor = Shortcuts.$Clr("options.title.font.background", new Color(33, 89, 201));
        p.setBackground(titleColor);
        Font f = (Font) UIManager.get("Label.font");
        f = f.deriveFont(Font.BOLD);
        // Bold and two points larger than the default label font.
        pageTitleLabel.setFont(f.deriveFont(f.getSize() + 2.f));
        pageTitleLabel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        pageTitleLabel.setBackground(titleColor);
        pageTitleLabel.setOpaque(true);
        pageTitleLabel.setForeground(Shortcuts.$Clr("options.title.font.foreground", Color.WHITE));
        p.add(pageTitleLabel);
        rightPanel.add(p, BorderLayout.NORTH);

        // Each renderer gets a highlight function and a title function; both page renderers
        // highlight only the node that is the active page itself.
        TreeCellRenderer topPageTreeCellRenderer = new OptionNodeTreeCellRenderer<>("options.cell.top",
                new Transform<PageTreeNode, Boolean>() {
                    public Boolean transform(final PageTreeNode node) {
                        if (node == activePage) {
                            return true;
                        }
                        return false;
                    };
                },
                new Transform<PageTreeNode, String>() {
                    public String transform(final PageTreeNode node) {
                        return node.getTitle();
                    };
                });
        TreeCellRenderer subPageTreeCellRenderer = new OptionNodeTreeCellRenderer<>("options.cell.sub",
                new Transform<PageTreeNode, Boolean>() {
                    public Boolean transform(final PageTreeNode node) {
                        if (node == activePage) {
                            return true;
                        }
                        return false;
                    };
                },
                new Transform<PageTreeNode, String>() {
                    public String transform(final PageTreeNode node) {
                        return node.getTitle();
                    };
                });

        // A category row is highlighted while it contains the active page, so the group of the
        // page being shown stands out.
        TreeCellRenderer categoryTreeCellRenderer = new OptionNodeTreeCellRenderer<>("options.cell.category",
                new Transform<CategoryTreeNode, Boolean>() {
                    public Boolean transform(final CategoryTreeNode node) {
                        if (activePage != null && node.contains(activePage)) {
                            return true;
                        }
                        return false;
                    };
                },
                new Transform<CategoryTreeNode, String>() {
                    public String transform(final CategoryTreeNode node) {
                        return node.getTitle();
                    };
                });
        // The selector combines the three renderers; which one draws a row is decided inside it.
        TreeCellRenderer treeCellRenderer = new OptionsTreeCellRendererSelector(categoryTreeCellRenderer,
                topPageTreeCellRenderer, subPageTreeCellRenderer);
        // Left side of option dialog is the tree
        optionsTree.setCellRenderer(treeCellRenderer);
        // Two one-pixel lines on the right edge, one lighter and one darker than the page
        // background, form a divider between the tree and the page.
        optionsTree.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 0, 1, pagePanel.getBackground().brighter()),
                BorderFactory.createMatteBorder(0, 0, 0, 1, pagePanel.getBackground().darker())));
        optionsTree.setEditable(false);
        // With the root hidden, categories and root-level pages appear as the top rows.
        optionsTree.setRootVisible(false);
        optionsTree.addTreeSelectionListener(new OptionsTreeSelectionListener());
        optionsTree.addTreeExpansionListener(new OptionsTreeExpansionListener());
        optionsTree.setRowHeight(30);
        content.add(optionsTree, BorderLayout.WEST);

        // Shows the first page node under the root when no page is active yet; with no page
        // registered, getActivePage returns null and setActivePage does nothing.
        setActivePage(getActivePage());

        ButtonPanel buttonPanel = new ButtonPanel(2);
        buttonPanel.setBorder(new TopEtchedBorder());
        // The button panel reports to this dialog, and actionPerformed dispatches on the
        // OK_ACTION, CANCEL_ACTION and HELP_ACTION commands.
        buttonPanel.createOkCancelHelp(this);
        content.add(buttonPanel, BorderLayout.SOUTH);

        JButton okBtn = buttonPanel.getButtonByAction("OK_ACTION");
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(okBtn);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public static OptionsDialog getInstance(Frame owner) {
        // Each call builds a new dialog; nothing is cached between calls.
        return new OptionsDialog(owner);
    }

    public void addOptionChangeListener(OptionPanelListener listener) {
        listeners.add(listener);
    }

    public void removeOptionChangeListener(OptionPanelListener listener) {
        listeners.remove(listener);
    }

    private DefaultTreeModel getOptionsTreeModel() {
        return (DefaultTreeModel) optionsTree.getModel();
    }

    /**
     * Wraps the factory in a page node that shares the dialog's GuiManager, listener proxy,
     * settings and event bus, then appends it to the end of the root, not under the category node;
     * the category is only passed to the node. The lock on panels is held for both the list add
     * and the tree insert.
     */
    public void register(CategoryTreeNode category, OptionPanelFactory factory) {
        synchronized (panels) {
            PageTreeNode node = new PageTreeNode(category, factory, manager, listenerProxy, userSettings, eventBus);
            panels.add(node);
            getOptionsTreeModel().insertNodeInto(node, rootNode, rootNode.getChildCount());
        }
    }

    public void register(OptionPanelFactory factory) {
        // A null category gives a root-level page with no category row to repaint.
        register(null, factory);
    }

    /**
     * Collects the node and its ancestors up to the root, then reverses them; for a page directly
     * under the root, the collected [page, root] becomes the path [root, page].
     */
    private TreePath getPath(TreeNode node) {
        List<TreeNode> nodes = new ArrayList<>(10);
        while (node != null) {
            nodes.add(node);
            node = node.getParent();
        }
        Object[] path = new Object[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            path[path.length - i - 1] = nodes.get(i);
        }
        return new TreePath(path);
    }

    /**
     * Throws instead of returning null, whether nothing is selected or the selection is not an
     * options node.
     */
    private AbstractOptionsTreeNode getSelectedOptionsPanelTreeNode() {
        TreePath path = optionsTree.getSelectionPath();
        if (path == null) {
            throw new IllegalStateException("No node is selected yet");
        }
        Object node = path.getLastPathComponent();
        if (node instanceof AbstractOptionsTreeNode) {
            return (AbstractOptionsTreeNode) node;
        }
        throw new IllegalStateException("The selected node is invalid");

    }

    /**
     * On first use, creates the help frame as tall as the dialog and shows it; later calls only
     * change its link. Any failure, including no selection, is reported in an error dialog.
     */
    private void showSelectedHelp() {
        AbstractOptionsTreeNode node = getSelectedOptionsPanelTreeNode();
        if (node != null) {
            try {
                URL helpUrl = getSelectedOptionsPanelTreeNode().getHelpURL();
                if (help == null) {
                    help = new HelpFrame(this);
                    help.setSize(help.getWidth(), getHeight());
                    help.setLink(helpUrl);
                    help.setVisible(true);
                    repaint();
                } else {
                    help.setLink(helpUrl);
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Unable to display help: " + e.getMessage(), Shortcuts.$S("Error"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Disables every component in the tree that GuiComponentTree walks from the given component.
     */
    private void disableComponentTree(JComponent component) {
        IterableI<Component> it = GuiComponentTree.from(component).getComponentItr();
        for (Component c : it) {
            c.setEnabled(false);
        }
    }

    public void handleSettingsRetrieved(Map<String, Object> profiledSettings) {
        // first cache new values obtained from agent
        userSettings.assignProfiledSettings(profiledSettings);
        // now set them on all created pages
        final String profiledToolTip = Shortcuts.$S("PROFILING_Tooltip");
        // Only pages already built are refreshed; a page built later gets the cached values
        // through updatePageControls.
        for (JComponent page : createdPages.values()) {
            // FormManagerI pages fill themselves; any other page gets a fresh GuiManager scoped to
            // that page alone.
            if (page instanceof FormManagerI) {
                ((FormManagerI) page).setValues(userSettings);
                if (!locked) {
                    ((FormManagerI) page).enableControls();
                }
            } else {
                GuiManager manager = new GuiManager(page, false);
                manager.setValues(userSettings);
                // Generic pages are disabled wholesale when locked, and then profiled settings are
                // handled with the tooltip, passing !locked.
                if (locked) {
                    disableComponentTree(page);
                }
                OptionsPanelUtils.disableProfiledSettings(page, profiledToolTip, !locked);
                // reapply any bindings
                manager.fireChangeEvent(page);
            }
        }
    }

    /**
     * Linear search by page name; the first match wins, and an unknown name throws.
     */
    public void setActivePage(String pageName) {
        for (PageTreeNode page : this.panels) {
            if (page.getName().equals(pageName)) {
                setActivePage(page);
                return;
            }
        }
        throw new IllegalArgumentException("Could not find page " + "\"" + pageName + "\"");
    }

    private void setActivePage(PageTreeNode page) {
        // Selecting the current page again, or no page, changes nothing.
        if (activePage == page || page == null) {
            return;
        }

        PageTreeNode previousPage = activePage;
        activePage = page;

        // The page is built on its first visit; if building fails, the previous active page is
        // restored and selection and visibility stay as they were.
        if (!createdPages.containsKey(page.getName())) {
            if (!createPageComponent(page)) {
                activePage = previousPage;
                return;
            }
        }

        // Set only after activePage is updated, so the selection listener's call back into
        // setActivePage with the same page returns at the identity check.
        optionsTree.setSelectionPath(getPath(page));

        // The previous page is hidden, not removed; it stays in createdPages and keeps its edits.
        if (previousPage != null) {
            JComponent previousPageComponent = createdPages.get(previousPage.getName());
            previousPageComponent.setVisible(false);
        }

        JComponent pageComponent = createdPages.get(page.getName());
        pageComponent.setVisible(true);

        pageTitleLabel.setText(page.getTitle());

        // An open help frame follows the page being shown.
        if (help != null) {
            help.setLink(page.getHelpURL());
        }

        // Both rows and their categories are repainted, because highlighting depends on
        // activePage.
        fireNodesChanged(previousPage);
        fireNodesChanged(page);
        // The page panel is laid out again because one child became visible and another hidden.
        pagePanel.invalidate();
        pagePanel.validate();
        pagePanel.repaint();
    }

    private boolean createPageComponent(final PageTreeNode page) {
        try {
            // Passing true here, unlike the false used when saving, is the call that yields the
            // page's component for building.
            JComponent cmp = page.getComponent(true);
            cmp.doLayout();
            cmp.setVisible(false);
            // MigLayout's hidemode 3 leaves hidden pages out of the layout entirely, and wrap
            // gives each page its own row, so only the visible page takes space.
            pagePanel.add(cmp, "hidemode 3, wrap");
            createdPages.put(page.getName(), cmp);
            updatePageControls(cmp);
            // Runs only after the page is registered in createdPages and its controls are updated.
            delayedStateEvents.fireEvents();
            return true;
        } catch (Exception e) {
            // Any failure while building or filling the page is logged and shown, and false tells
            // setActivePage to restore the previous page.
            log.warn("Error in options dialog", e);
            JOptionPane.showMessageDialog(this, e.getMessage(), Shortcuts.$S("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private void updatePageControls(JComponent cmp) {
        // The lockdown disable comes first; for FormManagerI pages, enableControls is then called
        // only when not locked.
        if (locked) {
            disableComponentTree(cmp);
        }
        if (cmp instanceof FormManagerI) {
            ((FormManagerI) cmp).setValues(userSettings);
            // Ensure controls are enabled/disabled based on the selected values
            if (!locked) {
                ((FormManagerI) cmp).enableControls();
            }
        } else {
            // Non-form pages get a GuiManager scoped to the page; values are applied before
            // profiled settings are handled and before the change event reapplies bindings.
            final String profiledToolTip = Shortcuts.$S("PROFILING_Tooltip");
            GuiManager manager = new GuiManager(cmp, false);
            manager.setValues(userSettings);
            OptionsPanelUtils.disableProfiledSettings(cmp, profiledToolTip, !locked);
            // reapply any bindings
            manager.fireChangeEvent(cmp);
        }
    }

    private void fireNodesChanged(PageTreeNode page) {
        DefaultTreeModel model = (DefaultTreeModel) optionsTree.getModel();
        // No previous page on the first switch, so there is nothing to repaint.
        if (page == null) {
            return;
        }
        model.nodeChanged(page);
        // A page with a category also repaints the category row, whose highlight depends on
        // whether it contains the active page.
        if (page.hasCategory()) {
            model.nodeChanged(page.getCategory());
        }
    }

    private PageTreeNode getActivePage() {
        if (activePage != null) {
            return activePage;
        }
        // Falls back to the first page node among the root's children, skipping categories; with
        // the constructor's order this is the backup account page.
        for (TreeNode node = rootNode.getFirstChild(); node != null; node = rootNode.getChildAfter(node)) {
            if (node instanceof PageTreeNode) {
                return (PageTreeNode) node;
            }
        }
        return null;
    }

    private void saveSettings() throws Exception {
        // The dialog-wide form values go in first; values from FormManagerI pages are written
        // after them and override any shared keys.
        userSettings.putAll(manager.getValues());
        for (TreeNode node = rootNode.getFirstChild(); node != null; node = rootNode.getChildAfter(node)) {
            if (node instanceof AbstractOptionsTreeNode) {
                JComponent panel = ((AbstractOptionsTreeNode) node).getComponent(false);
                if (panel instanceof FormManagerI) {
                    Map<String, Object> panelValues = ((FormManagerI) panel).getValues();
                    ((FormManagerI) panel).cleanOldSettings(userSettings);
                    if (panelValues != null) {
                        userSettings.putAll(panelValues);
                    }
                }
            }
        }
        // Settings are persisted before the saved event is posted, so handlers on the bus see the
        // stored values.
        userSettings.save();
        eventBus.post(new GuiSettingsSavedEvent());
    }

    public void actionPerformed(ActionEvent event) {
        String action = event.getActionCommand();
        if (action.equals("OK_ACTION")) {
            cancelled = false;
            PageTreeNode invalidPage = null;
            try {
                // Pages are validated in registration order, passing true only for the active
                // page; a page whose getComponent returns null is skipped. invalidPage is non-null
                // only while validate runs, so on an exception it names the failing page.
                for (PageTreeNode panel : panels) {
                    JComponent component = panel.getComponent(getActivePage() == panel);
                    if (component == null) {
                        continue;
                    }
                    invalidPage = panel;
                    manager.validate(component);
                    invalidPage = null;
                }
            } catch (CustomValidationException e) {
                log.error("Failed to validate page.", e);
                String title = e.getTitle();
                String msg = e.getMessage();
                JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
                return;
            } catch (Exception e) {
                if (invalidPage != null) {
                    setActivePage(invalidPage);
                }
                log.error("Failed to validate page.", e);
                String msg = e.getMessage();
                if (StringUtils.hasText(msg)) {
                    // HTML wrappers are stripped and line breaks turned into br tags, CRLF first
                    // so it becomes one tag; "Bad value\r\nTry again" becomes the localized
                    // prefix, a colon and "Bad value<br>Try again", wrapped in one html pair.
                    msg = msg.replaceAll("<html>", "").replaceAll("<HTML>", "");
                    msg = msg.replaceAll("</html>", "").replaceAll("</HTML>", "");
                    msg = msg.replaceAll("\\r\\n", "<br>").replaceAll("\\r", "<br>").replaceAll("\\n", "<br>");
                    msg = "<html>" + Shortcuts.$S("A_O_D_Unable_to_save_settings") + ": " + msg + "</html>";
                    JOptionPane.showMessageDialog(this, msg, Shortcuts.$S("Error"), JOptionPane.ERROR_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(this, Shortcuts.$S("A_O_D_Unable_to_save_settings"),
                            Shortcuts.$S("Error"), JOptionPane.ERROR_MESSAGE);
                }
                return;
            }

            try {
                // Saving happens only after every page validated, and dispose runs only when
                // saving succeeds, so a failed save leaves the dialog open with its edits.
                saveSettings();
                dispose();
            } catch (InvocationTargetException e) {
                // The wrapped cause is unwrapped for logging; the user sees the same message as
                // for any other save failure.
                Throwable err = e.getTargetException();
                log.warn("Exception", e);
                log.error("Failed to save settings.", err);
                JOptionPane.showMessageDialog(this,
                        Shortcuts.$S("A_O_D_Unable_to_save_settings_check_service"), Shortcuts.$S("Error"),
                        JOptionPane.ERROR_MESSAGE);
            } catch (Exception e) {
                log.error("Failed to save settings.", e);
                JOptionPane.showMessageDialog(this,
                        Shortcuts.$S("A_O_D_Unable_to_save_settings_check_service"), Shortcuts.$S("Error"),
                        JOptionPane.ERROR_MESSAGE);
            }
        } else if (action.equals("CANCEL_ACTION")) {
            // Closes without saving; callers can read isCancelled afterwards.
            cancelled = true;
            dispose();
        } else if (action.equals("HELP_ACTION")) {
            // The first help request builds the frame; after that the frame is pointed at the
            // selected page and shown again.
            if (help == null) {
                showSelectedHelp();
            } else {
                URL helpUrl = getSelectedOptionsPanelTreeNode().getHelpURL();
                help.setLink(helpUrl);
                help.setVisible(true);
            }
        } else {
            try {
                // Other commands are forwarded to the active page's component when it is an
                // ActionListener; any failure, including there being no active page, is only
                // logged.
                JComponent panel = getActivePage().getComponent(false);
                if (panel instanceof ActionListener) {
                    ((ActionListener) panel).actionPerformed(event);
                }
            } catch (Exception e) {
                log.error("Failed to invoke action on active component.", e);
            }
        }
    }

    /**
     * Handed to every page node; each notification is forwarded to the outside listeners in the
     * order they were added.
     */
    private OptionPanelListener listenerProxy = new OptionPanelListener() {

        public void filtersChanged(final OptionPanelEvent event) {
            for (OptionPanelListener l : listeners) {
                l.filtersChanged(event);
            }
        }

        public void passwordChanged(final OptionPanelEvent event) {
            for (OptionPanelListener l : listeners) {
                l.passwordChanged(event);
            }
        }

        public void securityLevelChanged(final OptionPanelEvent event) {
            for (OptionPanelListener l : listeners) {
                l.securityLevelChanged(event);
            }
        }

        public void registrationChanged(final OptionPanelEvent event) {
            for (OptionPanelListener l : listeners) {
                l.registrationChanged(event);
            }
        }

        // The first listener that returns without throwing supplies the password; if the first
        // throws and the second returns, the second's answer is used. If all throw, the last
        // exception is rethrown, and with no listeners a generic exception is thrown.
        public String requestPassword(final OptionPanelEvent event) throws Exception {
            Exception error = null;
            for (OptionPanelListener l : listeners) {
                try {
                    return l.requestPassword(event);
                } catch (Exception e) {
                    error = e;
                }
            }
            if (error != null) {
                throw error;
            }
            throw new Exception("Password not available");
        };
    };

    private class OptionsTreeSelectionListener implements TreeSelectionListener {

        public void valueChanged(TreeSelectionEvent e) {
            // A selection that was cleared has no new lead path and is ignored.
            TreePath p = e.getNewLeadSelectionPath();
            if (p == null) {
                return;
            }
            TreeNode node = (TreeNode) p.getLastPathComponent();
            if (node instanceof PageTreeNode) {
                setActivePage((PageTreeNode) node);
            } else {
                // A category click shows the next sibling, which by registration order is the
                // first page registered after that category; with no next sibling, setActivePage
                // receives null and returns.
                CategoryTreeNode categoryTreeNode = (CategoryTreeNode) node;
                // drill to the first sub page
                setActivePage((PageTreeNode) rootNode.getChildAfter(categoryTreeNode));
            }
        }
    }

    private class OptionsTreeExpansionListener implements TreeExpansionListener {

        public void treeExpanded(TreeExpansionEvent e) {
        }

        /**
         * Every collapse is undone at once, so the tree always stays fully expanded.
         */
        public void treeCollapsed(TreeExpansionEvent e) {
            JTree tree = (JTree) e.getSource();
            tree.expandPath(e.getPath());
        }
    }

    /**
     * Returns the given constraints to single-cell, relative placement (-1 is
     * GridBagConstraints.RELATIVE) with no weight, fill or padding. It also sets the shared static
     * insets to 2 on every side and assigns that same Insets object to the constraints, so the
     * shared insets, which start at 5, read 2 for every user after the first reset.
     */
    public static void resetConstraints(GridBagConstraints gbc) {
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.gridx = -1;
        gbc.gridy = -1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        insets.top = 2;
        insets.left = 2;
        insets.right = 2;
        insets.bottom = 2;
        gbc.insets = insets;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        gbc.ipadx = 0;
        gbc.ipady = 0;
    }

    /**
     * Static and shared by all dialogs and callers; a change made through any of them is seen by
     * every other user.
     */
    private static final GridBagConstraintsBuilder gbc = new GridBagConstraintsBuilder().west();
    private static final GridBagLayout gbl = new GridBagLayout();
    private static final Insets insets = new Insets(5, 5, 5, 5);

    /**
     * Get the shared GridBagLayout. Be sure to reset your constraints when you are done
     */
    public static GridBagLayout getSharedGridBag() {
        return gbl;
    }

    /**
     * Get the shared GridBagConstraints. Be sure to reset your constraints when you are done
     */
    public static GridBagConstraintsBuilder getSharedConstraints() {
        return gbc;
    }

    /**
     * Returns the same mutable Insets that resetConstraints overwrites and assigns to constraints.
     */
    public static Insets getSharedInsets() {
        return insets;
    }
}
