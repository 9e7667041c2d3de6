/*
 * Builds the console toolbar from actions supplied by the caller. In order it adds a gradient
 * lead-in strip, then Backup and Size, then Restore and Find, then Options and Automate, then the
 * caller's help button, an optional account-upgrade button and a hidden summary button. A "powered
 * by" logo goes into the caller's top panel rather than the toolbar. summaryButton stays null
 * until buildToolBar runs, so setSummaryVisible must be called after it.
 */
package com.jalvelio.agentconsole.main;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

class ToolBar extends JToolBar
{
	private JButton summaryButton;

	public ToolBar()
	{}

	/**
	 * Each call appends a full new set of buttons, so call it once. upgradeAccountAction may be
	 * null. The other actions and helpButton must not be null.
	 */
	public void buildToolBar(JPanel topPanel, JButton helpButton, AbstractAction backupNowAction, AbstractAction calcAction, AbstractAction restoreAction,
			AbstractAction searchAction, AbstractAction optionsAction, AbstractAction schedAction, AbstractAction helpAction, AbstractAction summaryAction,
			AbstractAction upgradeAccountAction)
	{
		JButton button;

		this.setRequestFocusEnabled(false);
		// The font is computed once and shared by every button, including the help and summary
		// buttons.
		final Font toolTextFont = getToolbarButtonFont();

		addToolbarStart(this);

		// Only this button has a non-empty action command, "backupnow". Only Backup and Size pass
		// a greyed icon from $IG. The others pass null, which leaves Swing to derive the disabled
		// image itself.
		button = setupButton(backupNowAction, "backupnow", Shortcuts.$S("Backup", new Object[0]), Shortcuts.$S("Backup_Now", new Object[0]), Shortcuts
				.$I(ImageCache.BACKUP_TB), Shortcuts.$IG(ImageCache.BACKUP_TB));
		setupToolBarButton(button, toolTextFont);
		button = setupButton(calcAction, "", Shortcuts.$S("Size", new Object[0]), Shortcuts.$S("B_5_Calculate_backup_selection_size", new Object[0]), Shortcuts
				.$I(ImageCache.CALCULATE_TB), Shortcuts.$IG(ImageCache.CALCULATE_TB));
		setupToolBarButton(button, toolTextFont);
		addSeparator();

		button = setupButton(restoreAction, "", Shortcuts.$S("Restore", new Object[0]), Shortcuts.$S("B_5_Restore_selected_files", new Object[0]), Shortcuts
				.$I(ImageCache.RESTORE_TB), null);
		// The restore button is stored in its action under the "button" key, so code that holds
		// only the action can reach the button.
		restoreAction.putValue("button", button);
		setupToolBarButton(button, toolTextFont);
		button = setupButton(searchAction, "", Shortcuts.$S("Find", new Object[0]), Shortcuts.$S("B_5_Search_for_files_in_backups", new Object[0]), Shortcuts
				.$I(ImageCache.SEARCH_TB), null);
		setupToolBarButton(button, toolTextFont);
		addSeparator();
		button = setupButton(optionsAction, "", Shortcuts.$S("Options", new Object[0]), Shortcuts.$S("B_5_Setup_internet_connection", new Object[0]), Shortcuts
				.$I(AppImage.OPTIONS_TB), null);
		setupToolBarButton(button, toolTextFont);
		button = setupButton(schedAction, "", Shortcuts.$S("Automate", new Object[0]), Shortcuts.$S("B_5_Scheduler_settings", new Object[0]), Shortcuts
				.$I(ImageCache.SCHEDULE_TB), null);
		setupToolBarButton(button, toolTextFont);
		addSeparator();
		// The help button belongs to the caller and is only configured here. Its selected icon is
		// the normal one, so selecting it does not change the picture.
		helpButton.setAction(helpAction);
		helpButton.setToolTipText(Shortcuts.$S("Help", new Object[0]));
		helpButton.setIcon(Shortcuts.$I(ImageCache.HELP_TB));
		helpButton.setSelectedIcon(Shortcuts.$I(ImageCache.HELP_TB));
		setupToolBarButton(helpButton, toolTextFont);

		add(helpButton);

		// The upgrade button appears only when an action is given and its image is present in the
		// image cache.
		if (upgradeAccountAction != null && ImageCache.exists(ImageCache.ACCOUNT_UPGRADE_TB))
		{
			button = setupButton(upgradeAccountAction, "", Shortcuts.$S("B_5_ACCOUNT_UPGRADE_MENU", new Object[0]), Shortcuts.$S(
					"B_5_ACCOUNT_UPGRADE_TOOLTIP", new Object[0]), Shortcuts.$I(ImageCache.ACCOUNT_UPGRADE_TB), null);
			setupToolBarButton(button, toolTextFont);
		}

		// Unselected, the summary button shows the disabled-style image and selected it shows the
		// normal one. It starts hidden until setSummaryVisible(true).
		summaryButton = add(summaryAction);
		summaryButton.setSelected(false);
		summaryButton.setToolTipText(Shortcuts.$S("Summary", new Object[0]));
		summaryButton.setIcon(Shortcuts.$I(ImageCache.LOG_SUMMARY_DISABLED_TB));
		summaryButton.setSelectedIcon(Shortcuts.$I(ImageCache.LOG_SUMMARY_TB));
		summaryButton.setVisible(false);
		setupToolBarButton(summaryButton, toolTextFont);

		//
		// Const. "Powered by" at end of the toolbar
		//
		final JLabel logo = new JLabel(Shortcuts.$I(ImageCache.POWERED_TB));
		logo.setHorizontalTextPosition(SwingConstants.CENTER);
		logo.setVerticalTextPosition(SwingConstants.BOTTOM);
		// topPanel must use a BorderLayout, because the logo is placed at its EAST side.
		topPanel.add(logo, BorderLayout.EAST);
	}

	/**
	 * add(action) builds the button from the action. The text, tooltip and icons set afterwards
	 * replace whatever the action supplied.
	 */
	private JButton setupButton(AbstractAction action, String command, String text, String tooltip, Icon icon, Icon disabled)
	{
		final JButton button = add(action);
		button.setActionCommand(command);
		button.setText(text);
		button.setToolTipText(tooltip);
		button.setIcon(icon);
		button.setDisabledIcon(disabled);

		return button;
	}

	public void setSummaryVisible(boolean visible)
	{
		summaryButton.setVisible(visible);
	}

	private void addToolbarStart(JToolBar toolBar)
	{
		JPanel tbStart = new JPanel(new BorderLayout(0, 0))
		{
			@Override
			public void paintComponent(Graphics g)
			{
				Graphics2D g2d = (Graphics2D) g;
				// The cyclic gradient runs from a brighter to a darker toolbar background over
				// getWidth() minus 5 pixels. The fill stops 3 pixels short of the right edge. At
				// the preferred width of 7, the gradient spans 2 pixels and the fill covers 4.
				final GradientPaint gradient = new GradientPaint(0.0f, 0.0f, toolBar.getBackground().brighter(), getWidth() - 5, 0, toolBar.getBackground()
						.darker(), true);
				g2d.setPaint(gradient);
				g.fillRect(0, 0, getWidth() - 3, getHeight());
			}
		};
		// Zero preferred height lets the toolbar decide the strip's height.
		tbStart.setPreferredSize(new Dimension(7, 0));
		tbStart.setOpaque(true);
		toolBar.add(tbStart);
	}

	private Font getToolbarButtonFont()
	{
		Font toolTextFont = UIManager.getFont("Tree.font");
		// Two points smaller than the tree font with the same style, so a 12-point Tree.font gives
		// 10-point button text.
		toolTextFont = toolTextFont.deriveFont(toolTextFont.getStyle(), toolTextFont.getSize() - 2);
		return toolTextFont;
	}

	private void setupToolBarButton(AbstractButton button, Font toolTextFont)
	{
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setOpaque(false);
		button.setFocusPainted(false);
		button.setFont(toolTextFont);

		LookAndFeel laf = UIManager.getLookAndFeel();
		// Only look-and-feels whose name contains "Windows" get the tighter 2-pixel margins. The
		// others keep their default margins.
		if (laf.getName().contains("Windows")) button.setMargin(new Insets(2, 2, 2, 2));
	}
}
