/*
 * Builds and runs the Patching options page, with sections for delta blocking, binary patching and
 * mandatory files. The constructor lays out the components and attaches enable/disable rules, then
 * calls enableControls. enableControls recomputes each control's enabled state and tooltip from
 * the inherited locked flag, the streaming-backup flag and whether the setting is profiled. The
 * streaming-backup flag is read from settings at construction and updated by event-bus
 * notifications. setValues and getValues convert between the gigabyte values the spinners show and
 * the block and megabyte counts stored in settings, and validateSettings checks the delta-blocking
 * conditions before values are taken.
 */
package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentconsole.options.AbstractOptionPageFactory;
import com.jalvelio.agentconsole.options.OptionTooltips;
import com.jalvelio.agentconsole.options.events.StreamingBackupChangedEvent;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.ComponentMap;
import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.gui.guimanager.Expression;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.gui.guimanager.Rule;
import com.jalvelio.util.gui.guimanager.RuleFactory;
import com.jalvelio.util.gui.guimanager.ValidationException;
import com.jalvelio.util.gui.guimanager.Validator;
import com.jalvelio.util.gui.xuml.controls.AccessorFactory;
import com.jalvelio.util.type.Cast;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Configuration panel to configure the delta blocking and binary patching features of the agent.
 */
public class PatchingPage extends AbstractOptionsPanel implements FormManagerI, Validator {

	/**
	 * Component names for the OR/AND radio buttons; getValues and setValues translate their state
	 * to and from PATCH_DELTA_COND_OR.
	 */
	private static final String RADIO_JOIN_OR = "temp.radio.delta.or";
	private static final String RADIO_JOIN_AND = "temp.radio.delta.and";
	private static final String LABEL_MB ="#temp.label.delta.size.mb";
	/**
	 * Conversion factors: a megabyte as a fraction of a gigabyte, and a block counted as two
	 * megabytes.
	 */
	private static final double ONE_MEGABYTE_IN_GB = 1.0 / 1024;
	private static final double TWO_MEGABYTE_IN_GB = 2.0 / 1024;

	/** Helper for building JComponents */
	private final JComponentBuilder<JPanel> builder;
	/** Contains GUI rules. */
	private final RuleFactory<Component> rules;
	/**
	 * Created in build(); values, cleanup and enable state for the mandatory-files section are
	 * delegated to it.
	 */
	private MandatoryFilesSection mandatoryFilesPanel;
	/**
	 * We keep track of the Streaming Backup state and modify the rules that
	 * control components that must be disabled if streaming backup is being used.
	 */
	private boolean streamingBackupEnabled;

	/**
	 * Delta-blocking controls, kept as fields so the update methods can set their enabled state
	 * and tooltips directly.
	 */
	private JCheckBox deltaBlockCheckBox;
	private JCheckBox deltaSizeCheckbox;
	private JSpinner deltaSizeSpinner;
	private JLabel deltaSizeLabel;
	private JRadioButton deltaOrButton;
	private JRadioButton deltaAndButton;
	private JCheckBox deltaExtCheckbox;
	private JTextField deltaExtTextField;
	/**
	 * Enabled and disabled together with deltaBlockCheckBox.
	 */
	private final JLabel deltaBlockNote = new InfoLabel("P_P_Delta_blocking_desc");

	/**
	 * Binary-patching controls; the spinner shows gigabytes but the setting is stored in blocks.
	 */
	private JCheckBox binaryPatchCheckBox;
	private JSpinner patchSizeSpinner;
	private JLabel patchSizeLabel;
	private final JLabel binaryPatchingNote = new InfoLabel("P_P_Desc");

	/**
	 * Reads the field each time it is evaluated, so rules built once still follow later
	 * streaming-backup changes.
	 */
	private final Expression<Boolean> streamingBackupNotEnabledExpression = new Expression<Boolean>(){
		public Boolean evaluate() {
			return !streamingBackupEnabled;
		}
	};

	/**
	 * Constructor.
	 * @param manager The manager.
	 * @param panelListener The option panel listener.
	 * @param settings The settings to edit.
	 * @param eventBus The global event bus to use.
	 */
	public PatchingPage(GuiManager manager, OptionPanelListener panelListener, Map<String, Object> settings, EventBus eventBus){
		// The superclass sets up the inherited manager, which the builder and rule factory below
		// cast to AccessorFactory and ComponentMap.
		super(manager, panelListener, settings);
		// Subscribes onStreamingBackupChanged to events posted on this bus.
		eventBus.register(this);

		// The initial streaming-backup state comes from BACKUP_MINIMIZE_DISKUSAGE in the settings
		// passed in.
		streamingBackupEnabled = UserSetting.BACKUP_MINIMIZE_DISKUSAGE.getBoolean(settings);

		// Configure the builder
		builder = new JComponentBuilder<JPanel>((AccessorFactory)this.manager, this);

		// Configure the rules
		rules = new RuleFactory<Component>((ComponentMap)this.manager, (AccessorFactory)this.manager) {
			// Returned instead of a real rule when the page is locked, so rules never re-enable
			// components on a locked page.
			private final Rule NO_RULE = new Rule(){
				public void apply() {
					// noop
				}
			};

			// locked is read when each rule is created, which happens during build(), so a locked
			// page gets no enabling rules at all.
			@Override
			public Rule setEnabled(Expression<Boolean> rule, String ... components) {
				return locked ? NO_RULE : super.setEnabled(rule, components);
			}

			// The argument-order overload gets the same lock guard.
			public Rule setEnabled(String component, Expression<Boolean> rule) {
				return locked ? NO_RULE : super.setEnabled(component, rule);
			}
		};

		// build() must come first: enableControls dereferences the component fields it creates.
		this.build();
		this.enableControls();
	}

	/**
	 * Adds the three sections in order, each spanning the full width of a single fill column.
	 */
	private void build(){
		builder.setLayout(new MigLayout("fillx, ins 0", "[fill]"));

		// Delta blocking
		buildDeltaBlockingPanel(builder.addSectionPanel("P_P_Delta_blocking", "span, growx, wrap"));

		// Binary patching
		buildBinaryPatchingPanel(builder.addSectionPanel("P_P_Binary_patching", "span, growx, wrap"));

		// Mandatory files
		mandatoryFilesPanel = new MandatoryFilesSection(builder.getComponent(), builder.addSectionPanel("M_F_P_Mandatory_files", "span, growx, wrap"));

		// Runs once, after all three sections have been added.
		manager.refreshComponents();
	}

	/**
	 * Lays out the abort checkbox, threshold spinner and suffix label on one line, with the
	 * description note underneath.
	 */
	@SuppressWarnings("unchecked")
	private void buildBinaryPatchingPanel(JComponentBuilder<JPanel> patchingPanel) {
		patchingPanel.setLayout(new MigLayout("fillx, ins 0"));
		// Profiling is checked once here and frozen into a constant expression, so this rule does
		// not follow later profile changes.
		boolean notProfiled = !Manager.getInstance().getCoreFactory().getUserSettings().isProfiled(UserSetting.PATCH_ABORT_BAD.getKey());

		// Rules
		Expression<Boolean> profile = rules.constant(notProfiled);
		// The threshold spinner and suffix label are enabled only while the abort checkbox is
		// selected, the setting is not profiled and streaming backup is off.
		Rule enable = rules.setEnabled(rules.selected(UserSetting.PATCH_ABORT_BAD.getKey()).and(profile).and(streamingBackupNotEnabledExpression), UserSetting.PATCH_BAD_BLOCK_THRESHOLD.getKey(), "#P_P_Abort_suffix");

		binaryPatchCheckBox = patchingPanel.addCheckBox(UserSetting.PATCH_ABORT_BAD, "P_P_Enable_patching_limits", "split 3")
			.addRule(rules.setEnabled(rules.not().profiled(UserSetting.PATCH_ABORT_BAD.getKey()).and(streamingBackupNotEnabledExpression), UserSetting.PATCH_ABORT_BAD.getKey()))
			.addRule(enable)
			.getComponent();

		// Values are in gigabytes: default 512 blocks = 512 * 2 / 1024 = 1.0, minimum 2 blocks =
		// 4/1024 ≈ 0.0039, maximum 512000 blocks = 1000.0, step 1.0.
		patchSizeSpinner = new JSpinner(new SpinnerNumberModel(blocksToGig(512), blocksToGig(2), blocksToGig(512000), 1.0));
		// Named with the setting key so rules and the manager can find the spinner by that key.
		patchSizeSpinner.setName(UserSetting.PATCH_BAD_BLOCK_THRESHOLD.getKey());
		patchingPanel.add(patchSizeSpinner, "");

		patchSizeLabel = patchingPanel.addLabel("P_P_Abort_suffix", "wrap").getComponent();

		// Indented by the "options.checkbox.inset" size, 21 by default.
		patchingPanel.add(binaryPatchingNote, "gapleft " + Shortcuts.$int("options.checkbox.inset", 21) + ", growx");
	}

	/**
	 * Adds the main delta-blocking checkbox, an indented panel holding the conditions, and the
	 * description note.
	 */
	@SuppressWarnings("unchecked")
	private void buildDeltaBlockingPanel(JComponentBuilder<JPanel> deltaPanel) {
		deltaPanel.setLayout(new MigLayout("fillx, ins 0", "[fill]"));

		// Rules
		Rule profile = rules.setEnabled(rules.not().profiled(UserSetting.PATCH_ENABLE_DELTA_BLOCKING.getKey()).and(streamingBackupNotEnabledExpression), UserSetting.PATCH_ENABLE_DELTA_BLOCKING.getKey());
		// The size and extension checkboxes follow both the selection and the enabled state of the
		// main checkbox.
		Rule enableCheckBoxes = rules.setEnabled(rules.selected(UserSetting.PATCH_ENABLE_DELTA_BLOCKING.getKey()).and().enabled(UserSetting.PATCH_ENABLE_DELTA_BLOCKING.getKey()), UserSetting.PATCH_DELTA_FILE_SIZE_ON.getKey(), UserSetting.PATCH_DELTA_FILE_EXT_ON.getKey());
		// The OR/AND choice only makes sense when both conditions are selected.
		Rule enableRadioButtons = rules.setEnabled(rules.selected(UserSetting.PATCH_ENABLE_DELTA_BLOCKING.getKey()).and().enabled(UserSetting.PATCH_ENABLE_DELTA_BLOCKING.getKey()).and().selected(UserSetting.PATCH_DELTA_FILE_SIZE_ON.getKey()).and().selected(UserSetting.PATCH_DELTA_FILE_EXT_ON.getKey()),RADIO_JOIN_OR, RADIO_JOIN_AND);
		Expression<Boolean> expr = rules.selected(UserSetting.PATCH_ENABLE_DELTA_BLOCKING.getKey()).and().selected(UserSetting.PATCH_DELTA_FILE_SIZE_ON.getKey());
		Rule enableSize = rules.setEnabled(expr, UserSetting.PATCH_NOCACHE_ALGO_START.getKey(), LABEL_MB);

		expr = rules.selected(UserSetting.PATCH_ENABLE_DELTA_BLOCKING.getKey()).and().selected(UserSetting.PATCH_DELTA_FILE_EXT_ON.getKey());
		Rule enableExt = rules.setEnabled(expr, UserSetting.PATCH_DELTA_FILE_EXT_STR.getKey());

		deltaBlockCheckBox = deltaPanel.addCheckBox(UserSetting.PATCH_ENABLE_DELTA_BLOCKING, "P_P_Enable_delta_blocking", "wrap").addRule(profile).addRule(enableCheckBoxes).addRule(enableRadioButtons).addRule(enableSize).addRule(enableExt).getComponent();

		// The nested condition panel is indented under the main checkbox.
		JComponentBuilder<JPanel> filePanel = deltaPanel.add(new JPanel(), "gapleft " + Shortcuts.$int("options.checkbox.inset", 21) + ", wrap");
		buildFileSizePanel(filePanel);

		deltaPanel.add(deltaBlockNote, "span 2, growx");
	}

	/**
	 * Setup the sub-panel with the delta blocking file size and file extension
	 * conditions and the OR/AND choice joining them.
	 *
	 * @param panel the builder wrapping the JPanel that this method will
	 *              populate with components.
	 */
	@SuppressWarnings("unchecked")
	private void buildFileSizePanel(JComponentBuilder<JPanel> panel) {
		panel.setLayout(new MigLayout("ins 0"));

		// Unlike the similar rule on the main checkbox, this one also requires streaming backup to
		// be off; it is attached to the size checkbox.
		Expression<Boolean> expr = rules.selected(UserSetting.PATCH_ENABLE_DELTA_BLOCKING.getKey()).and().selected(UserSetting.PATCH_DELTA_FILE_SIZE_ON.getKey()).and(streamingBackupNotEnabledExpression);
		Rule enableSize = rules.setEnabled(expr, UserSetting.PATCH_NOCACHE_ALGO_START.getKey(), LABEL_MB);

		// The extension field also requires its own checkbox to be enabled, not merely selected.
		expr = rules.selected(UserSetting.PATCH_ENABLE_DELTA_BLOCKING.getKey()).and().selected(UserSetting.PATCH_DELTA_FILE_EXT_ON.getKey()).and().enabled(UserSetting.PATCH_DELTA_FILE_EXT_ON.getKey());
		Rule enableExt = rules.setEnabled(expr, UserSetting.PATCH_DELTA_FILE_EXT_STR.getKey());

		// Both condition checkboxes must be selected and enabled, and streaming backup off, before
		// OR/AND can be chosen.
		Expression<Boolean> join = rules.selected(UserSetting.PATCH_DELTA_FILE_SIZE_ON.getKey()).and().enabled(UserSetting.PATCH_DELTA_FILE_SIZE_ON.getKey()).and().selected(UserSetting.PATCH_DELTA_FILE_EXT_ON.getKey()).and().enabled(UserSetting.PATCH_DELTA_FILE_EXT_ON.getKey()).and(streamingBackupNotEnabledExpression);
		Rule enableJoin = rules.setEnabled(join, RADIO_JOIN_OR, RADIO_JOIN_AND);

		// Toggling the size checkbox drives both its spinner and the OR/AND buttons.
		deltaSizeCheckbox = panel.addCheckBox(UserSetting.PATCH_DELTA_FILE_SIZE_ON, "P_P_Files_larger_than", "").addRule(enableSize).addRule(enableJoin).getComponent();

		// Values are in gigabytes: default 1024 MB = 1.0, minimum 2 MB = 0.00195, raised by
		// roundGig to 0.002, maximum 512000 MB = 500.0, step 1.0.
		deltaSizeSpinner = new JSpinner(new SpinnerNumberModel(sizeToGig(1024), sizeToGig(2), sizeToGig(512000), sizeToGig(1024)));
		deltaSizeSpinner.setName(UserSetting.PATCH_NOCACHE_ALGO_START.getKey());

		panel.add(deltaSizeSpinner, "split 2");
		// Named LABEL_MB so the rules that list that name affect this label.
		deltaSizeLabel = panel.addLabel("P_P_Files_size_suffix", "wrap").setName(LABEL_MB).getComponent();

		// The group makes OR and AND mutually exclusive.
		ButtonGroup bGroup = new ButtonGroup();
		deltaOrButton = panel.addRadioButton("P_P_Or", "gapbefore " + Shortcuts.$int("options.checkbox.inset", 21) + ", wrap").setName(RADIO_JOIN_OR).setButtonGroup(bGroup).getComponent();
		deltaAndButton = panel.addRadioButton("P_P_And", "gapbefore " + Shortcuts.$int("options.checkbox.inset", 21) + ", wrap").setName(RADIO_JOIN_AND).setButtonGroup(bGroup).getComponent();

		// Toggling the extension checkbox drives the text field and the OR/AND buttons.
		deltaExtCheckbox = panel.addCheckBox(UserSetting.PATCH_DELTA_FILE_EXT_ON, "P_P_Files_with_extension", "").addRule(enableExt).addRule(enableJoin).getComponent();
		deltaExtTextField = panel.addTextField(UserSetting.PATCH_DELTA_FILE_EXT_STR, "wrap").getComponent();
		// Sets the field's preferred width in columns.
		deltaExtTextField.setColumns(20);
	}

	@Subscribe
	public void onStreamingBackupChanged(StreamingBackupChangedEvent ev) {
		// The flag is updated before enableControls so the recomputed states use the new value.
		streamingBackupEnabled = ev.isStreamingBackupEnabled();
		enableControls();
	}

	/**
	 * Validate the users' changes. If the delta blocking checkbox is checked
	 * then either the size checkbox or the extension checkbox must be checked,
	 * the file size must be numeric and the extension specification must be
	 * given and valid.
	 *
	 * @throws ValidationException If a validation issue was found. The
	 *     component on which the issue was detected is given the focus.
	 *
	 */
	public void validateSettings() throws ValidationException {
		// Reads the current values of the components named by these keys, not the saved settings.
		boolean useDeltaBlocking = Cast.toBoolean(manager.getValue(UserSetting.PATCH_ENABLE_DELTA_BLOCKING.getKey()));
		boolean useDeltaFileSize = Cast.toBoolean(manager.getValue(UserSetting.PATCH_DELTA_FILE_SIZE_ON.getKey()));
		boolean useDeltaFileExt = Cast.toBoolean(manager.getValue(UserSetting.PATCH_DELTA_FILE_EXT_ON.getKey()));

		// Delta blocking needs at least one condition; focus goes to the size checkbox.
		if (useDeltaBlocking && !useDeltaFileSize && !useDeltaFileExt) {
			manager.requestFocus(UserSetting.PATCH_DELTA_FILE_SIZE_ON.getKey());
			throw new ValidationException(Shortcuts.$S("P_P_Select_size_or_ext_cond"));
		}

		// Ensure the file size is a valid integer
		if (useDeltaBlocking && useDeltaFileSize) {
			// The converted value is discarded; only the conversion's success matters.
			try {
				Cast.toInt(manager.getValue(UserSetting.PATCH_NOCACHE_ALGO_START.getKey()));
			}
			catch (NumberFormatException ex) {
				manager.requestFocus(UserSetting.PATCH_NOCACHE_ALGO_START.getKey());
				throw new ValidationException(Shortcuts.$S("P_P_Numeric_file_size"));
			}
			catch (ClassCastException ex) {
				manager.requestFocus(UserSetting.PATCH_NOCACHE_ALGO_START.getKey());
				throw new ValidationException(Shortcuts.$S("P_P_Numeric_file_size"));
			}
		}

		if (useDeltaBlocking && useDeltaFileExt) {
			String deltaFileExt = Cast.toString(manager.getValue(UserSetting.PATCH_DELTA_FILE_EXT_STR.getKey()));
			// Both extension checks are skipped while streaming backup is enabled.
			if (!streamingBackupEnabled && (deltaFileExt == null || deltaFileExt.trim().equals(""))) {
				manager.requestFocus(UserSetting.PATCH_DELTA_FILE_EXT_STR.getKey());
				throw new ValidationException(Shortcuts.$S("P_P_Specify_extension_specification"));
			}
			// Additionally, ensure it is in a valid format
			if (!streamingBackupEnabled && !Filter.isValidFilterSpec(deltaFileExt)) {
				manager.requestFocus(UserSetting.PATCH_DELTA_FILE_EXT_STR.getKey());
				throw new ValidationException(Shortcuts.$S("P_P_Invalid_file_filter_specification"));
			}
		}
	}

	/**
	 * Convert human-readable gigabytes to blocks
	 * @param num number of gigabytes
	 * @return number of blocks
	 */
	private double gigToBlocks(double num) {
		// Dividing by 2/1024 multiplies by 512: 1.5 GB → 768 blocks.
		return num / TWO_MEGABYTE_IN_GB;
	}

	/**
	 * Convert blocks to human-readable gigabytes
	 * @param num number of blocks
	 * @return number of gigabytes
	 */
	private double blocksToGig(double num) {
		// For example, 512 blocks → 1024/1024 = 1.0 GB.
		return roundMeg(num * (2.0 / 1024));
	}

	/**
	 * Round to the nearest megabyte
	 * @param num quantity in gigabytes
	 * @return number rounded to the nearest megabyte
	 */
	private double roundMeg(double num) {
		// Snaps to a multiple of 1/1024: 0.0029 GB → 2.9696 → 3 → 3/1024.
		double d = num * 1024;
		return (double)Math.round(d) / 1024;
	}

	/**
	 * Convert from file size megabytes to human-readable gigabytes
	 * @param num number of megabytes
	 * @return number of gigabytes
	 */
	private double sizeToGig(double num) {
		// For example, 1024 MB → 1.0 GB, and 1 MB → 0.00098, raised to 0.002.
		return roundGig(num * ONE_MEGABYTE_IN_GB);
	}

	/**
	 * Convert from human-readable gigabytes to file size megabytes
	 * @param num number of gigabytes
	 * @return number of megabytes
	 */
	private double gigToSize(double num) {
		// Multiplies by 1024: 0.5 GB → 512 MB.
		return num / ONE_MEGABYTE_IN_GB;
	}

	/**
	 * Ensure the quantity is at least 0.002 gigabytes
	 * @param gig quantity in gigabytes
	 * @return the quantity, but no less than 0.002
	 */
	private double roundGig(double gig) {
		// Keeps every size at or above the delta spinner's minimum of 0.002.
		return Math.max(gig, 0.002);
	}

	/**
	 * Get the values from the user interface controls.
	 * @return The user settings given by the user.
	 * @throws Exception
	 */
	public Map<String, Object> getValues() throws Exception {
		// A separate GuiManager over this panel reads all named components; the spinners' unit
		// conversions are then applied on top.
		GuiManager tempManager = new GuiManager(this, true);
		// The spinners hold Double values; the int casts truncate, so 0.002 GB → 2.048 MB → 2.
		Map<String, Object> result = tempManager.getValues();
		// gigabytes -> blocks
		result.put(UserSetting.PATCH_BAD_BLOCK_THRESHOLD.getKey(), (int)gigToBlocks((Double)patchSizeSpinner.getValue()));
		// gigabytes -> megabytes
		result.put(UserSetting.PATCH_NOCACHE_ALGO_START.getKey(), (int)gigToSize((Double)deltaSizeSpinner.getValue()));
		// OR is stored as "AND not selected".
		UserSetting.PATCH_DELTA_COND_OR.setValue(result, !Cast.toBoolean(tempManager.getValue(RADIO_JOIN_AND)));

		// If either checkbox is empty, it is always OR
		if (!deltaExtCheckbox.isSelected() || !deltaSizeCheckbox.isSelected()) {
			UserSetting.PATCH_DELTA_COND_OR.setValue(result, true);
		}

		// Add mandatory files
		result.putAll(mandatoryFilesPanel.getValues());

		// Mandatory-file values were merged last, so they replace any entries with the same keys.
		return result;
	}

	/**
	 * Set the options that this panel will display.
	 * @param settings The settings to set.
	 */
	public void setValues(Map<String, Object> settings) {
		// Fills all named components first, then sets the radio buttons and spinners, which need
		// special handling.
		GuiManager tempManager = new GuiManager(this, true);
		tempManager.setValues(settings);

		// Only one button is set true; the button group clears the other.
		boolean or = UserSetting.PATCH_DELTA_COND_OR.getBoolean(settings);
		if(or){
			tempManager.setValue(RADIO_JOIN_OR, Boolean.TRUE);
		}
		else{
			tempManager.setValue(RADIO_JOIN_AND, Boolean.TRUE);
		}

		// Blocks -> gigabytes
		int i = ((Integer)settings.get(UserSetting.PATCH_BAD_BLOCK_THRESHOLD.getKey())).intValue();
		// Expects an Integer under this key; the cast fails for any other type or a missing value.
		// For example, 1024 blocks → 2.0 GB.
		double gig = blocksToGig(i);
		patchSizeSpinner.setValue(Double.valueOf(gig));

		// Megabytes -> gigabytes
		i = ((Integer)settings.get(UserSetting.PATCH_NOCACHE_ALGO_START.getKey())).intValue();
		// Megabytes go through sizeToGig, so values below 2 MB show as 0.002.
		gig = sizeToGig(i);
		deltaSizeSpinner.setValue(Double.valueOf(gig));
		// Mandatory files are filled before enableControls so their controls are updated too.
		mandatoryFilesPanel.setValues(settings);

		// Update control state.
		this.enableControls();
	}

	/**
	 * Recomputes enabled state and tooltips for all three sections; called after construction,
	 * setValues and streaming-backup changes.
	 */
	public void enableControls(){
		mandatoryFilesPanel.enableControls();
		updateDeltaBlockControls();
		updateBinaryPatchControls();
	}

	/**
	 * Each update depends only on the flags and on checkbox selection, never on another control's
	 * enabled state.
	 */
	private void updateDeltaBlockControls() {
		updateDeltaBlockCheckBox();
		updateDeltaBlockSizeCheckBox();
		updateDeltaBlockSizeInputControl();
		updateDeltaBlockExtensionCheckBox();
		updateDeltaBlockExtensionInputControl();
		updateDeltaBlockLogicControl();
	}

	private void updateDeltaBlockCheckBox() {
		boolean profiled = Shortcuts.$isProfiled(UserSetting.PATCH_ENABLE_DELTA_BLOCKING);
		// Every control on the page is disabled while the page is locked, streaming backup is on
		// or its setting is profiled.
		boolean enabled = !locked && !streamingBackupEnabled && !profiled;
		// The tooltip explains which of those three conditions applies.
		String tooltip = OptionTooltips.getTooltipText(locked, profiled, streamingBackupEnabled);

		deltaBlockCheckBox.setEnabled(enabled);
		deltaBlockCheckBox.setToolTipText(tooltip);
		deltaBlockNote.setEnabled(enabled);
		deltaBlockNote.setToolTipText(tooltip);
	}

	private void updateDeltaBlockSizeCheckBox() {
		boolean profiled = Shortcuts.$isProfiled(UserSetting.PATCH_DELTA_FILE_SIZE_ON);
		// Also requires the main delta-blocking checkbox to be selected.
		boolean enabled = !locked && !streamingBackupEnabled && !profiled && deltaBlockCheckBox.isSelected();
		String tooltip = OptionTooltips.getTooltipText(locked, profiled, streamingBackupEnabled);

		deltaSizeCheckbox.setEnabled(enabled);
		deltaSizeCheckbox.setToolTipText(tooltip);
	}

	private void updateDeltaBlockSizeInputControl() {
		// The spinner uses the profiled state of the size checkbox's setting, not of its own
		// setting.
		boolean profiled = Shortcuts.$isProfiled(UserSetting.PATCH_DELTA_FILE_SIZE_ON);
		boolean enabled = !locked && !streamingBackupEnabled && !profiled && deltaBlockCheckBox.isSelected() && deltaSizeCheckbox.isSelected();
		String tooltip = OptionTooltips.getTooltipText(locked, profiled, streamingBackupEnabled);

		deltaSizeSpinner.setEnabled(enabled);
		deltaSizeSpinner.setToolTipText(tooltip);
		deltaSizeLabel.setEnabled(enabled);
		deltaSizeLabel.setToolTipText(tooltip);
	}

	private void updateDeltaBlockExtensionCheckBox() {
		boolean profiled = Shortcuts.$isProfiled(UserSetting.PATCH_DELTA_FILE_EXT_ON);
		boolean enabled = !locked && !streamingBackupEnabled && !profiled && deltaBlockCheckBox.isSelected();
		String tooltip = OptionTooltips.getTooltipText(locked, profiled, streamingBackupEnabled);

		deltaExtCheckbox.setEnabled(enabled);
		deltaExtCheckbox.setToolTipText(tooltip);
	}

	private void updateDeltaBlockExtensionInputControl() {
		// The text field uses the profiled state of the extension checkbox's setting.
		boolean profiled = Shortcuts.$isProfiled(UserSetting.PATCH_DELTA_FILE_EXT_ON);
		boolean enabled = !locked && !streamingBackupEnabled && !profiled && deltaBlockCheckBox.isSelected() && deltaExtCheckbox.isSelected();
		String tooltip = OptionTooltips.getTooltipText(locked, profiled, streamingBackupEnabled);

		deltaExtTextField.setEnabled(enabled);
		deltaExtTextField.setToolTipText(tooltip);
	}

	private void updateDeltaBlockLogicControl() {
		boolean profiled = Shortcuts.$isProfiled(UserSetting.PATCH_DELTA_COND_OR);
		// Enabled only when both conditions are selected, matching getValues, which forces OR
		// otherwise.
		boolean enabled = !locked && !streamingBackupEnabled && !profiled && deltaBlockCheckBox.isSelected() && deltaSizeCheckbox.isSelected() && deltaExtCheckbox.isSelected();
		String tooltip = OptionTooltips.getTooltipText(locked, profiled, streamingBackupEnabled);

		deltaOrButton.setEnabled(enabled);
		deltaOrButton.setToolTipText(tooltip);
		deltaAndButton.setEnabled(enabled);
		deltaAndButton.setToolTipText(tooltip);
	}

	private void updateBinaryPatchControls() {
		updateBinaryPatchCheckBox();
		updateBinaryPatchSizeInputControl();
	}

	private void updateBinaryPatchCheckBox() {
		boolean profiled = Shortcuts.$isProfiled(UserSetting.PATCH_ABORT_BAD);
		// Same rule as the delta checkbox, but for the abort-on-bad-blocks setting.
		boolean enabled = !locked && !streamingBackupEnabled && !profiled;
		String tooltip = OptionTooltips.getTooltipText(locked, profiled, streamingBackupEnabled);

		binaryPatchCheckBox.setEnabled(enabled);
		binaryPatchCheckBox.setToolTipText(tooltip);
		binaryPatchingNote.setEnabled(enabled);
		binaryPatchingNote.setToolTipText(tooltip);
	}

	private void updateBinaryPatchSizeInputControl() {
		boolean profiled = Shortcuts.$isProfiled(UserSetting.PATCH_BAD_BLOCK_THRESHOLD);
		// The threshold is editable only while the abort checkbox is selected.
		boolean enabled = !locked && !streamingBackupEnabled && !profiled && binaryPatchCheckBox.isSelected();
		String tooltip = OptionTooltips.getTooltipText(locked, profiled, streamingBackupEnabled);

		patchSizeSpinner.setEnabled(enabled);
		patchSizeSpinner.setToolTipText(tooltip);
		patchSizeLabel.setEnabled(enabled);
		patchSizeLabel.setToolTipText(tooltip);
	}

	/**
	 * Clean up old settings as settings are discarded.
	 * @param settings The settings to clean.
	 */
	public void cleanOldSettings(Map<String, Object> settings){
		// Only the mandatory-files section has old settings to clean.
		mandatoryFilesPanel.cleanOldSettings(settings);
	}

	/** The factory for creating a PatchingPage */
	public static OptionPanelFactory FACTORY = new AbstractOptionPageFactory ("A_O_D_Patching", "patchingpage.html"){

		// Each call builds a new page with the given manager, listener, settings and event bus.
		public JComponent createPanel(GuiManager manager, OptionPanelListener listener, UserSettings settings, EventBus eventBus) {
			return new PatchingPage (manager, listener, settings, eventBus);
		}
	};
}
