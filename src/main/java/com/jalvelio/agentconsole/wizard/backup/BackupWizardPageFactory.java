/*
 * Supplies the backup wizard's pages to the framework wizard. The constructor builds the ordered
 * page list once, adding schedule, optimisation and summary pages only for the sub-models that
 * report themselves visible. The framework passes the path of pages shown so far; its size serves
 * as the index of the next page and, compared with the list size, marks the last page. On cancel
 * or finish, the shared BackupWizardModel is marked completed according to whether that path
 * covers every built page.
 */
package com.jalvelio.agentconsole.wizard.backup;

import com.jalvelio.agentconsole.wizard.backup.model.BackupWizardModel;
import com.jalvelio.agentconsole.wizard.backup.page.BackupOptimisationPage;
import com.jalvelio.agentconsole.wizard.backup.page.BackupSchedulePage;
import com.jalvelio.agentconsole.wizard.backup.page.BackupSummaryPage;
import com.jalvelio.agentframework.wizard.PageFactory;
import com.jalvelio.agentframework.wizard.WizardPage;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class BackupWizardPageFactory implements PageFactory {

    private static final Logger log = Logger.getLogger(BackupWizardPageFactory.class);
    /**
     * Index i holds the page shown at step i, so the order of the adds in the constructor is the
     * wizard's page order.
     */
    private final ArrayList<WizardPage> pages = new ArrayList<WizardPage>();
    private final BackupWizardModel model;

    public BackupWizardPageFactory(final BackupWizardModel model) {

        this.model = model;

        // Hidden steps get no page at all, so the page count, indexing and completion checks see
        // only visible pages; with optimisation hidden the list is [schedule, summary] and
        // getPageCount returns 2.
        if (model.getScheduleModel().isVisible())
            pages.add(new BackupSchedulePage(model.getScheduleModel()));

        if (model.getOptimisationModel().isVisible())
            pages.add(new BackupOptimisationPage(model.getOptimisationModel()));

        if (model.getSummaryModel().isVisible())
            pages.add(new BackupSummaryPage(model.getSummaryModel()));
    }

    @Override
    public void setParent(final Component parent) {
    }

    @Override
    public boolean isLastPage(final List<WizardPage> path) {
        // True once the path holds as many pages as were built; with three pages, a path of size
        // three means the current page is the final one.
        return path.size() == pages.size();
    }

    @Override
    public int getPageCount() {
        return pages.size();
    }

    @Override
    public WizardPage createNextPage(final List<WizardPage> path) {
        log.debug("creating page " + path.size());
        // An empty path yields the first page. The same instance is returned for an index on every
        // call, because the list is filled only once. A path as long as the list makes
        // ArrayList.get throw IndexOutOfBoundsException.
        final WizardPage page = pages.get(path.size());
        log.debug("Returning page: " + page);
        return page;
    }

    @Override
    public Action getCancelAction(final JComponent parent, final Action defaultAction, final List<WizardPage> path) {
        // A new action is built on each call; it wraps the framework's default cancel action so
        // that a confirmation dialog comes first.
        return new CancelBackupWizardAction(parent, defaultAction);
    }

    @Override
    public void canceled(final List<WizardPage> path) {
        // completed only if all pages were visited before the current one
        model.setCompleted(path.subList(0, path.size() - 1).containsAll(pages));
    }

    @Override
    public void finished(final List<WizardPage> path) {
        // containsAll compares with equals and ignores repeats; with no visible pages, the built
        // list is empty and the result is true.
        model.setCompleted(path.containsAll(pages));
    }
}
