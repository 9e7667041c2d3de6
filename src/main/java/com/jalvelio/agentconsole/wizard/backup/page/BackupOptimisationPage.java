/*
 * Builds a wizard page where the user picks a connection type and a minimisation strategy, and
 * shows a summary of their effect: whether resume is supported, three bar gauges for disk usage,
 * transfer size and processing time, and an info text. Each radio button's action writes its
 * choice into the shared BackupOptimisationModel and then calls updatePage. updatePage reads the
 * model back and redraws the summary from a fixed table of bar levels. onEnter copies the model's
 * current choices onto the radio buttons and locks the connection choice when the model reports it
 * as profiled. Bar widths are computed from the panel's current pixel width, so resizing the
 * summary panel also reruns updatePage.
 */
package com.jalvelio.agentconsole.wizard.backup.page;

import com.jalvelio.agentconsole.wizard.backup.model.BackupOptimisationModel;
import com.jalvelio.agentconsole.wizard.backup.model.ConnectionType;
import com.jalvelio.agentconsole.wizard.backup.model.MinimisationStrategy;
import com.jalvelio.agentframework.wizard.WizardPage;
import com.jalvelio.util.gui.InfoLabel;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import java.awt.Color;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class BackupOptimisationPage extends WizardPage {

	private final BackupOptimisationModel model;

	private JRadioButton lanRadioButton;
	private JRadioButton internetRadioButton;
	private JRadioButton minimizeTimeAndDiskUsageRadioButton;
	private JRadioButton minimizeTransferSizeRadioButton;
	private JLabel isResumeSupported;
	private BarIndicator diskUsageBar;
	private BarIndicator transferSizeBar;
	private BarIndicator processingTimeBar;
	/**
	 * Latches to true once the incompatibility dialog has been shown, so showCompatibilityWarning
	 * shows it at most once per page instance.
	 */
	private boolean incompatibleWarningShown = false;
	private InfoLabel infoLabel;

    private final Color color = new Color(20, 80, 200);

    /**
     * initPanel builds every widget and ends with updatePage, so the model must already return a
     * connection type and a strategy when the page is constructed.
     */
    public BackupOptimisationPage(BackupOptimisationModel model) {
		super($S("BACKUP_SETTINGS_OPTIMISATION"), $S("BACKUP_SETTINGS_OPTIMISATION_DESCRIPTION"));

		this.model = model;

		initPanel();
	}

	/**
	 * The bar indicator.
	 */
	private static class BarIndicator extends JPanel {
		/**
		 * The inner panel is the filled part of the gauge; every update removes it and re-adds it
		 * with a new fixed width rather than resizing it in place.
		 */
		private final JPanel bar = new JPanel();

		/**
		 * The argument is a percentage, not pixels. At construction getWidth() is still 0, so the
		 * fill starts at 0 px until an update runs after layout.
		 */
		private BarIndicator(int barPixelWidth) {
			setLayout(new MigLayout("ins 0"));
			setBackground(Color.WHITE);
			setBorder(BorderFactory.createLineBorder(SystemColor.textText));

			updateBar(barPixelWidth);
		}

		/**
		 * Converts a percentage to pixels. Values of 98 or more are capped at 90 and turn the
		 * whole panel background blue, so the gauge reads as full. Negatives become 0, and other
		 * values scale by the panel width: 70 on a 250 px panel gives 70 * 250 / 100 = 175 px.
		 */
		private void updateBar(int barPixelWidth) {
			// A disabled gauge draws its fill in a lighter blue.
			Color color = isEnabled() ? Color.blue : new Color(68, 154, 255);

			if (barPixelWidth >= 98) {
				barPixelWidth = 90;
				setBackground(Color.blue);
			} else setBackground(Color.WHITE);

			if (barPixelWidth < 0) barPixelWidth = 0;
			// The multiplication comes before the division so that small percentages are not
			// truncated: 10 * 250 / 100 gives 25 px, whereas dividing first would give 0.
			int width = barPixelWidth * getWidth() / 100;

			// Removing first keeps a single copy of the bar in the layout. add then applies the
			// new fixed width and a fixed 18 px height.
			remove(bar);
			bar.setBackground(color);
			add(bar, "w " + width + "!, h 18!");
		}
	}

	private void initPanel() {
		// No insets and one column; fillx lets rows stretch to the page width.
		setLayout(new MigLayout("fillx, ins 0", "[]"));

		{
			JLabel backupTypeLabel = new JLabel($S("BACKUP_SETTINGS_OPTIMISATION_HEADER1"));
			// Section headers are bold and three points larger than the default label font; the
			// other two headers repeat this style.
			backupTypeLabel.setFont(backupTypeLabel.getFont().deriveFont(Font.BOLD, backupTypeLabel.getFont().getSize() + 3));

			add(backupTypeLabel, "span, wrap");

			// One group makes the LAN and internet choices mutually exclusive. The minimise group
			// below works the same way, independently of this one.
			ButtonGroup backupTypeButtonGroup = new ButtonGroup();

			lanRadioButton = new JRadioButton();
			lanRadioButton.setOpaque(false);

			internetRadioButton = new JRadioButton();
			internetRadioButton.setOpaque(false);

			backupTypeButtonGroup.add(lanRadioButton);
			backupTypeButtonGroup.add(internetRadioButton);

			// gap 20 20 0 0 indents each option 20 px from both sides beneath its header.
			add(lanRadioButton, "gap 20 20 0 0, wrap");
			add(internetRadioButton, "gap 20 20 0 0, wrap");
		}

		{
			JLabel minimizeLabel = new JLabel($S("BACKUP_SETTINGS_OPTIMISATION_HEADER2"));
			minimizeLabel.setFont(minimizeLabel.getFont().deriveFont(Font.BOLD, minimizeLabel.getFont().getSize() + 3));

			add(minimizeLabel, "span, wrap");

			ButtonGroup minimizeButtonGroup = new ButtonGroup();

			minimizeTimeAndDiskUsageRadioButton = new JRadioButton();
			minimizeTimeAndDiskUsageRadioButton.setOpaque(false);

			minimizeTransferSizeRadioButton = new JRadioButton();
			minimizeTransferSizeRadioButton.setOpaque(false);

			minimizeButtonGroup.add(minimizeTimeAndDiskUsageRadioButton);
			minimizeButtonGroup.add(minimizeTransferSizeRadioButton);

			add(minimizeTimeAndDiskUsageRadioButton, "gap 20 20 0 0, wrap");
			add(minimizeTransferSizeRadioButton, "gap 20 20 0 0, wrap");
		}

        //Summary

        {
            JLabel summmaryLabel = new JLabel($S("BACKUP_SETTINGS_OPTIMISATION_HEADER3"));
            summmaryLabel.setFont(summmaryLabel.getFont().deriveFont(Font.BOLD, summmaryLabel.getFont().getSize() + 3));
            add(summmaryLabel, "span, wrap");

            // Four columns: the row title at its preferred size, a 10 px gap, the left caption,
            // the bar in the growing fill column, then the right caption.
            JPanel bottomPanel = new JPanel(new MigLayout("fillx, ins 0", "[pref!]10[pref!][fill][pref!]"));
            {
                // Bar widths depend on getWidth(), which is 0 until the panel is laid out.
                // Resizing therefore reruns updatePage so the gauges are recomputed against the
                // real width. The other three events are ignored.
                bottomPanel.addComponentListener(new ComponentListener() {
                    public void componentResized(ComponentEvent e) {
                        updatePage();
                    }

                    public void componentMoved(ComponentEvent e) {
                    }

                    public void componentShown(ComponentEvent e) {
                    }

                    public void componentHidden(ComponentEvent e) {
                    }
                });

                JLabel isResumeSupportedLabel = new JLabel($S("RESUME_SUPPORTED") + ": ");

                bottomPanel.add(isResumeSupportedLabel, "gapleft 5");

                isResumeSupported = new JLabel($S("Yes"));
                isResumeSupported.setHorizontalAlignment(JLabel.CENTER);
                isResumeSupported.setFont(isResumeSupported.getFont().deriveFont(isResumeSupported.getFont().getSize()-1f));

                // skip leaves the left-caption cell empty, so the yes/no value sits centred in the
                // bar column. The joined constraint reads "skip, align center, wrap,h 20!".
                bottomPanel.add(isResumeSupported, "skip, align center, wrap" + //
                        ",h 20!");

                JLabel cycleSizeLabel = new JLabel($S("BACKUP_SETTINGS_OPTIMISATION_Disk_usage") + ": ");

                bottomPanel.add(cycleSizeLabel, "gapleft 5");

                {
                    JLabel label1 = new JLabel($S("NONE"));
                    label1.setFont(label1.getFont().deriveFont(label1.getFont().getSize() - 5f));
                    bottomPanel.add(label1);

                    // A start value of 98 takes the full-gauge branch; the real level is set by
                    // the updatePage call at the end of initPanel.
                    diskUsageBar = new BarIndicator(98);
                    bottomPanel.add(diskUsageBar, "h 20!");

                    label1 = new JLabel($S("A_D_max"));
                    label1.setFont(label1.getFont().deriveFont(label1.getFont().getSize() - 5f));
                    bottomPanel.add(label1, "wrap");
                }

                JLabel volumeUsageLabel = new JLabel($S("TRANSFER_SIZE") + ": ");

                bottomPanel.add(volumeUsageLabel, "gapleft 5");

                {
                    JLabel label1 = new JLabel($S("SMALL"));
                    label1.setFont(label1.getFont().deriveFont(label1.getFont().getSize() - 5f));
                    bottomPanel.add(label1);

                    transferSizeBar = (new BarIndicator(98));
                    transferSizeBar.setForeground(color);
                    bottomPanel.add(transferSizeBar, "h 20!");

                    JLabel label2 = new JLabel($S("LARGE"));
                    label2.setFont(label2.getFont().deriveFont(label2.getFont().getSize() - 5f));
                    bottomPanel.add(label2, "wrap");
                }

                JLabel copyCountLabel = new JLabel($S("PROCESSING_TIME") + ": ");

                bottomPanel.add(copyCountLabel, "gapleft 5");

                {
                    JLabel label1 = new JLabel($S("SLOW"));
                    label1.setFont(label1.getFont().deriveFont(label1.getFont().getSize() - 5f));
                    bottomPanel.add(label1);

                    processingTimeBar = new BarIndicator(98);
                    processingTimeBar.setForeground(color);
                    bottomPanel.add(processingTimeBar, "h 20!");

                    JLabel label2 = new JLabel($S("FAST"));
                    label2.setFont(label2.getFont().deriveFont(label2.getFont().getSize() - 5f));
                    bottomPanel.add(label2, "wrap");
                }
            }

            add(bottomPanel, "gap 20 20 10 10, growx, wrap");

            infoLabel = new InfoLabel();
            add(infoLabel, "growx, wrap");
        }



		lanRadioButton.setAction(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The cast holds because this action is installed only on a JRadioButton. The
				// isSelected check means only a selected button writes to the model.
				JRadioButton button = (JRadioButton) e.getSource();

				if (button.isSelected()) {
					model.setConnectionType(ConnectionType.LAN);
					updatePage();
				}
			}
		});

		internetRadioButton.setAction(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JRadioButton button = (JRadioButton) e.getSource();

				if (button.isSelected()) {
					model.setConnectionType(ConnectionType.INTERNET);
					updatePage();
				}
			}
		});

		minimizeTimeAndDiskUsageRadioButton.setAction(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JRadioButton button = (JRadioButton) e.getSource();

				if (button.isSelected()) {
					model.setMinimisationStrategy(MinimisationStrategy.TimeAndDiskUsage);
					updatePage();
				}
			}
		});

		minimizeTransferSizeRadioButton.setAction(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JRadioButton button = (JRadioButton) e.getSource();

				if (button.isSelected()) {
					model.setMinimisationStrategy(MinimisationStrategy.TransferSize);
					updatePage();
				}
			}
		});

		// Texts are set after setAction, because installing an action copies its name, which is
		// unset here, onto the button text.
		lanRadioButton.setText($S("BACKUP_SETTINGS_OPTIMISATION_BUTTON1"));
		internetRadioButton.setText($S("BACKUP_SETTINGS_OPTIMISATION_BUTTON2"));

		minimizeTimeAndDiskUsageRadioButton.setText($S("BACKUP_SETTINGS_OPTIMISATION_BUTTON3"));
		minimizeTransferSizeRadioButton.setText($S("BACKUP_SETTINGS_OPTIMISATION_BUTTON4"));

		// First draw of the summary, from whatever the model holds at construction.
		updatePage();
	}

	// Private API.

	private void updatePage() {
		// Resume support and the summary text key are read from the model on every call, so they
		// follow the latest radio choice.
		isResumeSupported.setText(model.isResumeSupported() ? $S("Yes") : $S("No"));

        infoLabel.setText($S(model.getSummaryDescriptionKey()));

        // Each connection type and strategy pair maps to fixed gauge percentages. Both getters
        // must return non-null values, since a switch on a null enum throws NullPointerException,
        // and a value with no case leaves the gauges as they were. For example, INTERNET with
        // TransferSize sets disk usage to 100, drawn as a full blue gauge, and transfer size and
        // processing time to 20 and 10, which is 60 px and 30 px on a 300 px gauge.
        switch(model.getConnectionType())
        {
            case LAN:
                switch(model.getMinimisationStrategy())
                {
                    case TimeAndDiskUsage:
                        diskUsageBar.updateBar(10);
                        transferSizeBar.updateBar(100);
                        processingTimeBar.updateBar(100);
                        break;
                    case TransferSize:
                        diskUsageBar.updateBar(10);
                        transferSizeBar.updateBar(70);
                        processingTimeBar.updateBar(70);
                        break;
                }
                break;
            case INTERNET:
                switch(model.getMinimisationStrategy())
                {
                    case TimeAndDiskUsage:
                        diskUsageBar.updateBar(60);
                        transferSizeBar.updateBar(40);
                        processingTimeBar.updateBar(60);
                        break;
                    case TransferSize:
                        diskUsageBar.updateBar(100);
                        transferSizeBar.updateBar(20);
                        processingTimeBar.updateBar(10);
                        break;
                }
                break;
        }
	}

	// WizardPage API.

	public String getHelp() {
		// Help is located by this relative resource path.
		return "help/wizard/optimisation.html";
	}

	public void onEnter(List<WizardPage> path) {
		// When the model reports the connection type as profiled, both connection buttons are
		// disabled so only the strategy can change; the selection still mirrors the model.
		lanRadioButton.setEnabled(!model.isConnectionTypeProfiled());
		lanRadioButton.setSelected(model.getConnectionType() == ConnectionType.LAN);

		internetRadioButton.setEnabled(!model.isConnectionTypeProfiled());
		internetRadioButton.setSelected(model.getConnectionType() == ConnectionType.INTERNET);

		minimizeTimeAndDiskUsageRadioButton.setSelected(model.getMinimisationStrategy() == MinimisationStrategy.TimeAndDiskUsage);

		minimizeTransferSizeRadioButton.setSelected(model.getMinimisationStrategy() == MinimisationStrategy.TransferSize);

		// setSelected does not fire the buttons' actions, so the summary has to be redrawn
		// explicitly after syncing.
		updatePage();
	}

	private void showCompatibilityWarning() {
		// Does nothing when the model is compatible or the warning has already been shown.
		if (!model.isCompatible() && !incompatibleWarningShown) {
			// The dialog is queued onto the event thread. The modal call blocks until it is
			// dismissed, so the flag is set only after the user closes it.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(BackupOptimisationPage.this, $S("BACKUP_SETTINGS_INCOMPATIBLE_WARNING"), $S("Error"), JOptionPane.ERROR_MESSAGE);
					incompatibleWarningShown = true;
				}
			});
		}
	}

}
