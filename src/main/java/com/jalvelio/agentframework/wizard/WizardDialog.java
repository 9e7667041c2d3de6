/*
 * Builds a modal wizard that pulls pages from a PageFactory one at a time and keeps the pages
 * shown so far in path, which is the same list handed to the factory and to each page. Going
 * forward calls onExit on the current page, then either finishes when the factory calls the path
 * last or asks the factory for another page. Going back drops the last page without calling
 * onExit. Each shown page gets this dialog as its controller, the Next or Finish action, a step
 * label and an onEnter call. Finish and cancel share the done flag and both dispose the dialog.
 */
package com.jalvelio.agentframework.wizard;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentframework.rez.Files;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * A modal wizard: it asks its {@link PageFactory} for one page after the other, with Back, Next/Finish, Cancel and
 * Help buttons. It is also the controller that the pages reach through {@link WizardPage#getController()}.
 */
public class WizardDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(WizardDialog.class);

	private final PageFactory factory;
	private final List<WizardPage> path = new ArrayList<WizardPage>();
	private final JLabel titleLabel = new JLabel();
	private final JLabel descriptionLabel = new JLabel();
	private final JLabel stepLabel = new JLabel();
	private final JPanel pagePanel = new JPanel(new BorderLayout());
	private final JButton backBtn = new JButton();
	private final JButton nextBtn = new JButton();
	private final JButton cancelBtn = new JButton();
	private final JButton helpBtn = new JButton();
	private final Action nextAction;
	private final Action finishAction;
	/**
	 * Set by whichever of finish or cancel runs first, so the factory hears only one of finished
	 * or canceled, even if closing the window follows Finish; dispose still runs every time.
	 */
	private boolean done;

	public WizardDialog(JFrame owner, String resourceKeyPrefix, PageFactory factory) {
		super(owner, $S(resourceKeyPrefix + ".title"), true);
		this.factory = factory;
		// Must come before showNextPage at the end of the constructor, which asks the factory for
		// the first page.
		factory.setParent(this);
		nextAction = new AbstractAction($S("Next")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				next();
			}
		};
		finishAction = new AbstractAction($S("Finish")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Finish does not go through next(), so it calls onExit itself; the guard skips it
				// when no page was ever shown.
				if (!path.isEmpty()) {
					current().onExit(path);
				}
				finish();
			}
		};
		backBtn.setAction(new AbstractAction($S("Back")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				back();
			}
		});
		helpBtn.setAction(new AbstractAction($S("Help")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				showHelp();
			}
		});
		Action defaultCancel = new AbstractAction($S("Cancel")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		};
		// The factory may return its own cancel action, given the default to fall back on and the
		// live path list, so it sees pages added later; null keeps the default.
		Action cancel = factory.getCancelAction(getRootPane(), defaultCancel, path);
		cancelBtn.setAction(cancel == null ? defaultCancel : cancel);

		JPanel header = new JPanel(new BorderLayout());
		header.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		header.add(titleLabel, BorderLayout.NORTH);
		header.add(descriptionLabel, BorderLayout.CENTER);
		header.add(stepLabel, BorderLayout.EAST);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(helpBtn);
		buttons.add(backBtn);
		buttons.add(nextBtn);
		buttons.add(cancelBtn);
		pagePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(pagePanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// The window's close box presses the Cancel button, so closing runs whatever cancel action
		// is installed, the factory's included.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancelBtn.doClick();
			}
		});
		setMinimumSize(new Dimension(560, 420));
		// If the factory gives no first page, finish runs and disposes the dialog before the
		// constructor returns.
		showNextPage();
	}

	public JButton getBackBtn() {
		return backBtn;
	}

	public JButton getNextBtn() {
		return nextBtn;
	}

	public JButton getCancelBtn() {
		return cancelBtn;
	}

	public JButton getHelpBtn() {
		return helpBtn;
	}

	public Action getNextAction() {
		return nextAction;
	}

	public Action getFinishAction() {
		return finishAction;
	}

	public void setNextEnabled(boolean enabled) {
		nextBtn.setEnabled(enabled);
	}

	/**
	 * The data of the first visited page whose data is of the given type, or null.
	 */
	public Object getDataModel(Class<?> type) {
		// Pages are searched in visiting order, so if pages 1 and 3 both hold a String, page 1's
		// is returned.
		for (WizardPage page : path) {
			Object data = page.getData();
			if (data != null && type.isInstance(data)) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Leaves the current page forward: to the next page, or to the end of the wizard after the last one.
	 */
	public void next() {
		if (!path.isEmpty()) {
			current().onExit(path);
		}
		// isLastPage is asked after onExit, so the factory sees anything the leaving page changed.
		if (!path.isEmpty() && factory.isLastPage(path)) {
			finish();
		} else {
			showNextPage();
		}
	}

	private void showNextPage() {
		WizardPage page = factory.createNextPage(path);
		if (page == null) {
			finish();
			return;
		}
		path.add(page);
		show(page);
	}

	private void back() {
		if (path.size() > 1) {
			// The first page is never removed; the dropped page is discarded, and going forward
			// asks the factory for a page again.
			path.remove(path.size() - 1);
			show(current());
		}
	}

	private void show(WizardPage page) {
		page.setController(this);
		// Evaluated with the shown page already in path, so the factory judges the path that ends
		// with it.
		boolean last = factory.isLastPage(path);
		nextBtn.setAction(last ? finishAction : nextAction);
		nextBtn.setEnabled(true);
		nextBtn.setVisible(true);
		backBtn.setEnabled(path.size() > 1);
		backBtn.setVisible(true);
		helpBtn.setVisible(page.getHelp() != null);
		titleLabel.setText(page.getTitle());
		descriptionLabel.setText(page.getDescription());
		// The step counts every page in path that needsProgress, the current one included: with
		// three pages where the second does not count and a page count of 5, the label reads 2 /
		// 5; it is empty when the count is 0 or less or the current page does not count.
		int steps = factory.getPageCount();
		int step = 0;
		for (WizardPage p : path) {
			if (p.needsProgress()) {
				step++;
			}
		}
		stepLabel.setText(steps > 0 && page.needsProgress() ? step + " / " + steps : "");
		pagePanel.removeAll();
		pagePanel.add(page, BorderLayout.CENTER);
		// Runs after the Next button was reset to enabled, so a page may disable it here, and
		// before pack, so layout changes it makes are sized in.
		page.onEnter(path);
		pagePanel.revalidate();
		pagePanel.repaint();
		pack();
		// Enter then presses Next or Finish, whichever action is installed.
		getRootPane().setDefaultButton(nextBtn);
	}

	private WizardPage current() {
		return path.get(path.size() - 1);
	}

	private void finish() {
		if (!done) {
			done = true;
			factory.finished(path);
		}
		dispose();
	}

	private void cancel() {
		if (!done) {
			done = true;
			factory.canceled(path);
		}
		dispose();
	}

	private void showHelp() {
		// The help button is visible only when getHelp is not null, so the name here comes from
		// the current page and is taken relative to the install folder.
		File help = new File(Files.getInstallDir(), current().getHelp());
		try {
			JEditorPane pane = new JEditorPane(help.toURI().toURL());
			pane.setEditable(false);
			JScrollPane scroll = new JScrollPane(pane);
			scroll.setPreferredSize(new Dimension(480, 360));
			JOptionPane.showMessageDialog(this, scroll, getTitle(), JOptionPane.PLAIN_MESSAGE);
		} catch (IOException e) {
			log.error("Could not show help page " + help, e);
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}
}
