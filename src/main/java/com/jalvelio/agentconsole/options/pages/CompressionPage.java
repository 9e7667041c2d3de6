/*
 * Builds the options panel where the user picks one of four backup compression levels and can list
 * files to leave uncompressed. Each level is drawn as a CompressionRow: a radio button plus two
 * BarIndicator bars for projected size and speed, with labels at each end. The rows share one
 * ButtonGroup, and a row's look follows its radio button's state. The page moves values through a
 * map keyed by UserSetting keys: setValues fills the controls, getValues reads them back, and
 * validateSettings checks the exception filter. enableControls disables controls whose setting is
 * profiled, and the static FACTORY creates the page for the options dialog.
 */
package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentconsole.options.AbstractOptionPageFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.exceptions.VetoException;
import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.gui.SectionPanel;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.gui.guimanager.ValidationException;
import com.jalvelio.util.gui.guimanager.Validator;
import com.google.common.eventbus.EventBus;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class CompressionPage extends JPanel implements FormManagerI, Validator {

	/**
	 * The two numbers become the pixel widths of the size and speed bars, each drawn in a
	 * 100-pixel cell. For example, "medium" shows a 55-pixel size bar and a 98-pixel speed bar.
	 * The id also forms the text key of the radio button.
	 */
	private CompressionRow level0Row = new CompressionRow("none", 98, 80);
	private CompressionRow level1Row = new CompressionRow("medium", 55, 98);
	private CompressionRow level2Row = new CompressionRow("high", 34, 20);
	private CompressionRow level3Row = new CompressionRow("maximum", 20, 10);
	/**
	 * The array index is the stored compression level, so getValues and setValues depend on this
	 * order running from 0 to 3.
	 */
	private JRadioButton[] levelRadioButtons = new JRadioButton[]{level0Row.getLevelRadioButton(),
			level1Row.getLevelRadioButton(), level2Row.getLevelRadioButton(), level3Row.getLevelRadioButton()};
	private JCheckBox compExceptionsCheckBox =
			new JCheckBox(Shortcuts.$S("CompOptions_comp_exceptions_label"));
	private JTextField compExceptionsTextField = new JTextField();

	public CompressionPage() {
		// With all four radios in one group, selecting any of them deselects the others. Each
		// row's item listener then repaints the rows that lost the selection.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(level0Row.getLevelRadioButton());
		buttonGroup.add(level1Row.getLevelRadioButton());
		buttonGroup.add(level2Row.getLevelRadioButton());
		buttonGroup.add(level3Row.getLevelRadioButton());

		setLayout(new MigLayout("fillx, ins 0"));

		add(new SectionPanel("CompOptions_comp_level_heading") {
			{
				// Seven columns: radio, size "0%" label, size bar, "100%" label, slow label, speed
				// bar, fast label. The 20-pixel gaps set apart the radio column and the speed
				// group.
				setContentPanelLayout(new MigLayout("fillx, ins 0",
						"[]20[][][]20[][][]"));

				add(
						JComponentBuilder.boldLabel("CompOptions_comp_level_label"),
						"gapleft " + Shortcuts.$int("options.radiobutton.inset", 21));
				// "skip 1" moves this header from column 1 to column 2, over the size bars. The
				// next header's "skip 2" then goes from column 3 to column 5, over the speed bars.
				add(JComponentBuilder.boldLabel("CompOptions_projected_size_label"),
						"skip 1, align center");
				add(JComponentBuilder.boldLabel("CompOptions_comp_speed_label"),
						"skip 2, align center, wrap");

				add(level0Row.getLevelRadioButton());
				add(level0Row.getSizeLblLeft());
				add(level0Row.getSizeBar(), "w 100!, h 20!");
				add(level0Row.getSizeLblRight());
				add(level0Row.getSpeedLblLeft());
				add(level0Row.getSpeedBar(), "w 100!, h 20!");
				add(level0Row.getSpeedLblRight(), "push, wrap");

				add(level1Row.getLevelRadioButton());
				add(level1Row.getSizeLblLeft());
				add(level1Row.getSizeBar(), "w 100!, h 20!");
				add(level1Row.getSizeLblRight());
				add(level1Row.getSpeedLblLeft());
				add(level1Row.getSpeedBar(), "w 100!, h 20!");
				add(level1Row.getSpeedLblRight(), "push, wrap");

				add(level2Row.getLevelRadioButton());
				add(level2Row.getSizeLblLeft());
				add(level2Row.getSizeBar(), "w 100!, h 20!");
				add(level2Row.getSizeLblRight());
				add(level2Row.getSpeedLblLeft());
				add(level2Row.getSpeedBar(), "w 100!, h 20!");
				add(level2Row.getSpeedLblRight(), "wrap");

				add(level3Row.getLevelRadioButton());
				add(level3Row.getSizeLblLeft());
				add(level3Row.getSizeBar(), "w 100!, h 20!");
				add(level3Row.getSizeLblRight());
				add(level3Row.getSpeedLblLeft());
				add(level3Row.getSpeedBar(), "w 100!, h 20!");
				add(level3Row.getSpeedLblRight(), "wrap");

				add(new InfoLabel("CompOptions_comp_description"), "gaptop 10, growx, span");
			}
		}, "growx, wrap");

		// The text field is re-enabled or disabled each time the checkbox is toggled, not only
		// when enableControls runs.
		compExceptionsCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				compExceptionsTextField.setEnabled(isCompressionExceptionsTextFieldEnabled());
			}
		});

		add(new SectionPanel("CompOptions_comp_exceptions_heading") {
			{
				setContentPanelLayout(new MigLayout("fillx, ins 0", "[][fill]"));

				add(compExceptionsCheckBox, "wrap");
				// add text box
				add(compExceptionsTextField, "gapleft 21, growx, span, wrap");
				// add example comment
				JLabel exampleLabel = new JLabel(Shortcuts.$S("CompOptions_comp_exceptions_example_label"));
				add(exampleLabel, "gapleft 21, gaptop 2, split");

				JLabel exception = new JLabel(Shortcuts.$S("CompOptions_comp_exceptions_example_text"));
				exception.setForeground(Shortcuts.$Clr("options.value.foreground", Color.BLACK));
				add(exception);
			}
		}, "growx");
	}

	/**
	 * The filter text is checked only while the checkbox is ticked. With the box unticked, any
	 * text, even an invalid spec, passes and is still saved by getValues.
	 */
	public void validateSettings() throws ValidationException, VetoException {
		if (compExceptionsCheckBox.isSelected()) {
			if (!Filter.isValidFilterSpec(compExceptionsTextField.getText())) {
				throw new ValidationException(Shortcuts.$S("G_F_P_Invalid_no_comp_filter_specification"));
			}
		}
	}

	@Override
	public Map<String, Object> getValues() throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();

		// The loop stops at the first selected radio, so its index is the level. For example, with
		// "high" selected it breaks at 2.
		int level = 0;
		for (; level <= 3; level++) {
			if (levelRadioButtons[level].isSelected()) {
				break;
			}
		}

		values.put(UserSetting.BACKUP_COMPRESSION_LEVEL.getKey(), level);
		values.put(UserSetting.BACKUP_NOCOMPRESSION_FILTER_ON.getKey(), compExceptionsCheckBox.isSelected());
		values.put(UserSetting.BACKUP_NOCOMPRESSION_FILTER.getKey(), compExceptionsTextField.getText());
		return values;
	}

	@Override
	public void setValues(Map<String, Object> values) {
		// A stored level outside 0..3 is not rejected but falls back to selecting "medium".
		int level = UserSetting.BACKUP_COMPRESSION_LEVEL.getInt(values);
		if (level >= 0 && level <= 3) {
			levelRadioButtons[level].setSelected(true);
		} else {
			level1Row.getLevelRadioButton().setSelected(true);
		}

		compExceptionsCheckBox.setSelected(UserSetting.BACKUP_NOCOMPRESSION_FILTER_ON.getBoolean(values));
		compExceptionsTextField.setText(UserSetting.BACKUP_NOCOMPRESSION_FILTER.getString(values));
	}

	@Override
	public void cleanOldSettings(Map<String, Object> values) {
		// Not needed
	}

	@Override
	public void enableControls() {
		// When the level setting is profiled, all four radios are disabled together.
		// RowMouseListener performs the same check so clicking a bar cannot change the level
		// either.
		boolean levelProfiled = Shortcuts.$isProfiled(UserSetting.BACKUP_COMPRESSION_LEVEL);

		for(JRadioButton rb : levelRadioButtons) {
			rb.setEnabled(!levelProfiled);
		}

		compExceptionsCheckBox.setEnabled(!Shortcuts.$isProfiled(UserSetting.BACKUP_NOCOMPRESSION_FILTER_ON));
		compExceptionsTextField.setEnabled(isCompressionExceptionsTextFieldEnabled());
	}

	/*
	 * This is needed at two different places, so it makes sense to have it in
	 * a separate method
	 */
	private boolean isCompressionExceptionsTextFieldEnabled() {
		// Both conditions are needed: the filter setting must not be profiled, and the checkbox
		// must be ticked. Otherwise the field is disabled.
		return !Shortcuts.$isProfiled(UserSetting.BACKUP_NOCOMPRESSION_FILTER)
				&& compExceptionsCheckBox.isSelected();
	}

	private static class CompressionRow {
		private final JRadioButton levelRadioButton;
		private final BarIndicator sizeBar;
		private final BarIndicator speedBar;
		private final JLabel sizeLblLeft = new JLabel("0%");
		private final JLabel sizeLblRight = new JLabel("100%");
		private final JLabel speedLblLeft = new JLabel(Shortcuts.$S("CompOptions_slow_label"));
		private final JLabel speedLblRight = new JLabel(Shortcuts.$S("CompOptions_fast_label"));
		/**
		 * Read once when the row is built. A locked row keeps its labels disabled and ignores
		 * clicks on its bars and labels.
		 */
		private final boolean locked = LockDown.isLocked("option");

		private CompressionRow(String id, int sizeValue, int speedValue) {
			sizeBar = new BarIndicator(sizeValue);
			speedBar = new BarIndicator(speedValue);
			levelRadioButton = new JRadioButton(Shortcuts
					.$S("CompOptions_comp_level_" + id));

			// Labels start disabled. setSelected enables them only for the selected row.
			sizeLblLeft.setEnabled(false);
			sizeLblRight.setEnabled(false);
			speedLblLeft.setEnabled(false);
			speedLblRight.setEnabled(false);

			// One listener is shared by the bars and labels, so clicking anywhere in the row other
			// than the radio selects that level.
			RowMouseListener rowMouseListener = new RowMouseListener();
			sizeBar.addMouseListener(rowMouseListener);
			speedBar.addMouseListener(rowMouseListener);
			speedLblLeft.addMouseListener(rowMouseListener);
			speedLblRight.addMouseListener(rowMouseListener);
			sizeLblLeft.addMouseListener(rowMouseListener);
			sizeLblRight.addMouseListener(rowMouseListener);

			sizeBar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			speedBar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			// Keeps bars and labels in step with the radio, whether it changed by a direct click,
			// by the ButtonGroup deselecting it, or by setValues.
			levelRadioButton.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					JRadioButton btn = (JRadioButton)e.getSource();
					setSelected(btn.isSelected());
				}
			});
		}

		/**
		 * Calling levelRadioButton.setSelected fires the item listener, which calls this method
		 * again with the same value. That repeat call no longer changes the radio's state, so no
		 * further event is fired and the loop stops.
		 */
		public void setSelected(boolean show) {
			sizeBar.setSelected(show);
			speedBar.setSelected(show);
			levelRadioButton.setSelected(show);
			speedLblLeft.setEnabled(!locked && show);
			speedLblRight.setEnabled(!locked && show);
			sizeLblLeft.setEnabled(!locked && show);
			sizeLblRight.setEnabled(!locked && show);
		}

		public JRadioButton getLevelRadioButton() {
			return levelRadioButton;
		}

		public BarIndicator getSizeBar() {
			return sizeBar;
		}

		public BarIndicator getSpeedBar() {
			return speedBar;
		}

		public JLabel getSpeedLblLeft() {
			return speedLblLeft;
		}

		public JLabel getSpeedLblRight() {
			return speedLblRight;
		}

		public JLabel getSizeLblLeft() {
			return sizeLblLeft;
		}

		public JLabel getSizeLblRight() {
			return sizeLblRight;
		}

		private class RowMouseListener implements MouseListener {
			public void mousePressed(MouseEvent e) { /** Empty */ }
			public void mouseReleased(MouseEvent e) { /** Empty */ }
			public void mouseEntered(MouseEvent e) { /** Empty */ }
			public void mouseExited(MouseEvent e) { /** Empty */ }

			/**
			 * Clicking a bar passes through setSelected(true) to the radio, and the ButtonGroup
			 * then clears the other rows.
			 */
			public void mouseClicked(MouseEvent e) {
				if (locked) { return; }
				if(Shortcuts.$isProfiled(UserSetting.BACKUP_COMPRESSION_LEVEL)) { return; }
				setSelected(true);
			}
		}
	}

	/** A bar that indicates the performance of a certain compression level. */
	private static class BarIndicator extends JPanel {

		private final JPanel bar = new JPanel();
		private boolean selected;

		/**
		 * The argument is the pixel width of the inner colored bar. Its height is fixed at 18
		 * pixels inside the white outer panel, which has a line border.
		 */
		private BarIndicator(int barPixelWidth) {
			setLayout(new MigLayout("ins 0"));
			setBackground(Color.WHITE);
			add(bar, "w " + barPixelWidth + "!, h 18!");

			updateBorder();
			updateBar();
		}

		/**
		 * Both helpers read isEnabled, so they must run after super.setEnabled to pick up the new
		 * state.
		 */
		@Override public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			updateBar();
			updateBorder();
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
			updateBar();
		}

		/**
		 * There are four colors: blue when selected and enabled, a lighter blue when selected but
		 * disabled, and gray or light gray when unselected.
		 */
		private void updateBar() {
			Color color;
			if (isSelected()) {
				color = isEnabled() ? Color.blue : new Color(68, 154, 255);
			} else {
				color = isEnabled() ? Color.gray : Color.lightGray;
			}
			bar.setBackground(color);
		}

		private void updateBorder() {
			setBorder(BorderFactory.createLineBorder(isEnabled()
					? SystemColor.textText : SystemColor.textInactiveText));
		}
	}

	/** Factory for this option page */
	public static OptionPanelFactory FACTORY = new AbstractOptionPageFactory(
		"A_O_D_Compression", "compressionpage.html") {
    // The manager, listener, settings and bus are not used. Each call builds a new page, and its
    // values come later through setValues.
    public JComponent createPanel(GuiManager manager, OptionPanelListener listener,
            UserSettings settings, EventBus bus) {
    	return new CompressionPage();
    }
};
}
