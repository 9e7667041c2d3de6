/*
 * Builds the backup CPU and disk-access options page and moves its values to and from a settings
 * map. The constructor picks one of three layouts from the OS background-thread support flag and
 * the server-edition flag. Those layouts fill the component arrays that enableControls walks.
 * getValues and setValues translate between the normal, background and custom radio buttons and
 * the three backing settings, since the radios carry no setting key themselves. enableControls
 * combines the lock state with which settings are profiled to decide enablement, tooltips and
 * whether the sliders panel is visible.
 */
package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentconsole.options.AbstractOptionPageFactory;
import com.jalvelio.agentconsole.options.OptionTooltips;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.gui.xuml.controls.AccessorFactory;
import com.jalvelio.util.os.OperatingSystem;
import com.google.common.eventbus.EventBus;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class BackupPriorityPage extends AbstractOptionsPanel implements FormManagerI {
    /**
     * Factory the options framework uses to create this page; the event bus it is handed is not
     * passed on to the page.
     */
    public static OptionPanelFactory FACTORY =
            new AbstractOptionPageFactory("A_O_D_Performance", "backupprioritypage.html") {
        @Override
        public JComponent createPanel(final GuiManager guiManager,
                final OptionPanelListener optionPanelListener,
                final UserSettings userSettings, final EventBus eventBus) {
            return new BackupPriorityPage(guiManager, optionPanelListener, userSettings);
        }
    };


    /**
     * Range of the disk-access slider; 0 is also the delay that normal and background priority
     * store.
     */
    private static final int BACKUP_IO_DELAY_MIN = 0;
    private static final int BACKUP_IO_DELAY_MAX = 100;
    /**
     * Upper end of the processor slider (1..6); THREAD_MAX_PRIORITY - 2 gives 4, the priority that
     * normal and background store.
     */
    private static final int THREAD_MAX_PRIORITY = 6;

    private final boolean locked;
    private final boolean backgroundFeaturePresent;
    private final boolean serverEdition;

    /**
     * Stays null in the background-only layout, which is why enableControls checks for null before
     * toggling its visibility.
     */
    private JComponentBuilder<JPanel> slidersPanel;
    /**
     * These start as empty arrays so the loops in enableControls run harmlessly for any group a
     * layout does not fill.
     */
    private JComponent[] normalComponents = {};
    private JComponent[] backgroundComponents = {};
    private JComponent[] customComponents = {};
    private JComponent[] processorUsageComponents = {};
    private JComponent[] diskAccessComponents = {};

    /**
     * The three radio buttons are created only in the server layout with background support; every
     * other use is guarded by the same two flags.
     */
    private JRadioButton normalPriorityRadioButton;
    private JRadioButton backgroundPriorityRadioButton;
    private JRadioButton customPriorityRadioButton;

    public BackupPriorityPage(final GuiManager guiManager,
            final OptionPanelListener optionPanelListener,
            final Map<String, Object> userSettings) {
        super(guiManager, optionPanelListener, userSettings);
        JComponentBuilder<JPanel> panel =
                new JComponentBuilder<JPanel>((AccessorFactory) guiManager, this);
        panel.setLayout(new MigLayout("fillx, ins 0"));
        JComponentBuilder<JPanel> sectionPanel =
                panel.addSectionPanel("P_P_cpu_disk_access_heading",
                "split, span, growx");
        // The three flags must be set before the build methods run, because those methods call
        // setEnabled(!locked) on the info panels.
        locked = LockDown.isLocked("option");
        backgroundFeaturePresent = OperatingSystem.isWinVistaPlus();
        serverEdition = Manager.isServerEdition();
        if (!backgroundFeaturePresent) {
            //No background thread support on the os; display sliders with info panel
            buildSlidersWithInfoPanel(sectionPanel);
        } else if (serverEdition) {
            //Server edition with background thread support: add normal,
            //background and custom radio buttons; sliders are shown for custom
            buildBackgroundAndSlidersPanel(sectionPanel);
        } else {
            //Client edition with background thread support;
            //only the background checkbox is offered
            buildBackgroundOnlyPanel(sectionPanel);
        }
        // Runs once, after whichever layout was chosen has been added to the panel.
        guiManager.refreshComponents();
    }

    /**
     * Without background support the setting is ignored and is treated as never profiled.
     */
    private boolean isBackgroundThreadingProfiled() {
        if (backgroundFeaturePresent) {
            return Shortcuts.$isProfiled(UserSetting.BACKUP_THREADING_BACKGROUND);
        } else {
            return false;
        }
    }

    private boolean isProcessorUsageProfiled() {
        return Shortcuts.$isProfiled(UserSetting.BACKUP_PRIORITY);
    }

    private boolean isDiskAccessProfiled() {
        return Shortcuts.$isProfiled(UserSetting.BACKUP_IO_DELAY);
    }

    private boolean isBackground() {
        return UserSetting.BACKUP_THREADING_BACKGROUND.getBoolean(userSettings);
    }

    /**
     * Returns true when either slider differs from the defaults. For example, priority 4 with
     * delay 0 is not custom, while priority 5, or delay 20, is.
     */
    private boolean isCustom() {
        return (UserSetting.BACKUP_PRIORITY.getInt(userSettings) != THREAD_MAX_PRIORITY - 2)
                || (UserSetting.BACKUP_IO_DELAY.getInt(userSettings)
                        != BACKUP_IO_DELAY_MIN);
    }

    /**
     * Server layout: three grouped radio buttons, then the sliders indented under the custom
     * choice, then the info note.
     */
    private void buildBackgroundAndSlidersPanel(
            final JComponentBuilder<JPanel> sectionPanel) {
        // With hidemode 2, a hidden component such as the sliders panel is laid out at zero size.
        sectionPanel.setLayout(new MigLayout("fillx, ins 0, hidemode 2"));
        // when a radio button is selected, the enablement of all
        // components is re-evaluated
        ButtonGroup priorityButtonGroup = new ButtonGroup();
        normalPriorityRadioButton = sectionPanel.addRadioButton(
                "P_P_Priority_normal",
                "wrap").setButtonGroup(priorityButtonGroup).getComponent();
        backgroundPriorityRadioButton =
                sectionPanel.addRadioButton("P_P_Priority_background",
                        "wrap").setButtonGroup(priorityButtonGroup).getComponent();
        customPriorityRadioButton =
                sectionPanel.addRadioButton("P_P_Priority_custom",
                        "wrap").setButtonGroup(priorityButtonGroup).getComponent();
        // The gapleft value comes from Shortcuts.$int, so the sliders line up under the radio
        // text.
        slidersPanel = sectionPanel.addPanelNoBorder("gapleft "
                + Shortcuts.$int("options.radiobutton.inset", 21)
                + ", growx, wrap");
        buildSlidersOnlyPanel(slidersPanel);
        sectionPanel.addInfoPanel("P_P__cpu_disk_access_note", "growx")
        .setEnabled(!locked);

        // Each radio triggers enableControls, because the selected radio decides whether the
        // sliders panel is shown.
        normalPriorityRadioButton.addActionListener(new AbstractAction() {
            @Override public void actionPerformed(final ActionEvent event) {
                enableControls();
            }
        });

        backgroundPriorityRadioButton.addActionListener(new AbstractAction() {
            @Override public void actionPerformed(final ActionEvent event) {
                enableControls();
            }
        });

        customPriorityRadioButton.addActionListener(new AbstractAction() {
            @Override public void actionPerformed(final ActionEvent event) {
                enableControls();
            }
        });

        // Each group is wrapped in a one-element array so enableControls can treat all layouts
        // with the same loops.
        normalComponents = new JComponent[] {
                normalPriorityRadioButton
        };

        backgroundComponents = new JComponent[] {
                backgroundPriorityRadioButton
        };

        customComponents = new JComponent[] {
                customPriorityRadioButton
        };
    }

    private void buildBackgroundOnlyPanel(
            final JComponentBuilder<JPanel> sectionPanel) {
        //no slider option; add background checkbox option
        sectionPanel.setLayout(new MigLayout("fillx, ins 0, hidemode 2", "[fill]"));
        // The checkbox is named with the setting key, so GuiManager reads and writes
        // BACKUP_THREADING_BACKGROUND directly; no radio mapping is needed in this layout.
        JCheckBox backgroundCheckbox = sectionPanel.addCheckBox(
                UserSetting.BACKUP_THREADING_BACKGROUND.getKey(),
                "P_P_Perform_backup_in_background", "wrap").getComponent();
        // A ChangeListener fires on any state change of the checkbox, including programmatic ones,
        // and each one re-runs enableControls.
        backgroundCheckbox.addChangeListener(new ChangeListener() {
            @Override public void stateChanged(final ChangeEvent event) {
                enableControls();
            }
        });

        sectionPanel.addInfoPanel("P_P__background_backup_note",
                "gapleft " + Shortcuts.$int("options.checkbox.inset", 21) + ", growx")
        .setEnabled(!locked);

        // Store for enable/disable
        backgroundComponents = new JComponent[] {
                backgroundCheckbox
        };
    }

    /**
     * Layout used without background support: only the sliders and the note, with no choice of
     * priority mode.
     */
    private void buildSlidersWithInfoPanel(
            final JComponentBuilder<JPanel> sectionPanel) {
        sectionPanel.setLayout(new MigLayout("fillx, ins 0, hidemode 2"));
        slidersPanel = sectionPanel.addPanelNoBorder("growx, wrap");
        buildSlidersOnlyPanel(slidersPanel);
        sectionPanel.addInfoPanel("P_P__cpu_disk_access_note", "growx")
        .setEnabled(!locked);
    }

    private void buildSlidersOnlyPanel(
            final JComponentBuilder<JPanel> sectionPanel) {
        // Four columns hold the row label, the Min label, the slider that takes the spare width,
        // and the Max label; there is a 20-pixel gap after the row label.
        sectionPanel.setLayout(
                new MigLayout("fillx, ins 0", "[pref!]20[pref!][fill][pref!]"));
        // With snap to ticks and a minor spacing of 1, the value lands on whole steps from 1 to 6;
        // major ticks fall every 2 steps.
        JSlider processorUsageSlider = new JSlider(
                1, THREAD_MAX_PRIORITY);
        processorUsageSlider.setMajorTickSpacing(2);
        processorUsageSlider.setMinorTickSpacing(1);
        processorUsageSlider.setPaintTicks(true);
        processorUsageSlider.setPaintLabels(false);
        processorUsageSlider.setSnapToTicks(true);
        // Each array keeps the labels together with the slider, so profiling a setting enables or
        // disables the whole row.
        processorUsageComponents = new JComponent[] {
            sectionPanel.addLabel("P_P_Processor_usage", "").getComponent(),
            sectionPanel.addLabel("P_P_Min", "").getComponent(),
            sectionPanel.add(processorUsageSlider, "growx")
                .setName(UserSetting.BACKUP_PRIORITY).getComponent(),
            sectionPanel.addLabel("P_P_Max", "wrap").getComponent()
        };

        JSlider diskAccessSlider = new JSlider(BACKUP_IO_DELAY_MIN,
                BACKUP_IO_DELAY_MAX);
        // The slider is inverted, so a larger IO delay sits toward the Min label and a delay of 0
        // sits at the Max end.
        diskAccessSlider.setInverted(true);
        diskAccessSlider.setMajorTickSpacing(20);
        diskAccessSlider.setMinorTickSpacing(10);
        diskAccessSlider.setPaintTicks(true);
        diskAccessSlider.setPaintLabels(false);
        diskAccessSlider.setSnapToTicks(true);
        diskAccessComponents = new JComponent[] {
                sectionPanel.addLabel("P_P_Disk_access", "").getComponent(),
                sectionPanel.addLabel("P_P_Min", "").getComponent(),
                sectionPanel.add(diskAccessSlider, "growx")
                    .setName(UserSetting.BACKUP_IO_DELAY)
                    .setEmptyBorder(0, 0, 10, 0).getComponent(),
                sectionPanel.addLabel("P_P_Max", "wrap").getComponent()
        };
    }

    @Override public Map<String, Object> getValues() throws Exception {
        // A fresh GuiManager over this panel collects the values of the named components, meaning
        // the sliders and the checkbox.
        final GuiManager manager = new GuiManager(this, true);
        Map<String, Object> result = manager.getValues();
        // In the server layout the radios have no key, so their state has to be written into the
        // result by hand.
        if (backgroundFeaturePresent && serverEdition) {
            UserSetting.BACKUP_THREADING_BACKGROUND.setValue(result,
                    backgroundPriorityRadioButton.isSelected());
            // For normal or background priority, the slider values are replaced by the defaults,
            // priority 4 and delay 0, so only custom keeps what the sliders show.
            if (normalPriorityRadioButton.isSelected()
                    || backgroundPriorityRadioButton.isSelected()) {
                //normal or background selected; use the default values.
                UserSetting.BACKUP_PRIORITY.setValue(result, 4);
                UserSetting.BACKUP_IO_DELAY.setValue(result, BACKUP_IO_DELAY_MIN);
            }
        }
        return result;
    }

    @Override
    public void cleanOldSettings(final Map<String, Object> values) {
    }

    @Override
    public void setValues(final Map<String, Object> values) {
        // Named components are filled first; the radio buttons are then derived from the same map.
        final GuiManager manager = new GuiManager(this, true);
        manager.setValues(values);
        if (backgroundFeaturePresent && serverEdition) {
            // The background flag takes precedence. Otherwise the defaults (priority 4, delay 0)
            // select normal, and any other pair, for example priority 2 with delay 0, selects
            // custom, which is the reverse of getValues.
            if (UserSetting.BACKUP_THREADING_BACKGROUND.getBoolean(values)) {
                backgroundPriorityRadioButton.setSelected(true);
            } else if (UserSetting.BACKUP_PRIORITY.getInt(values) == 4
                    && UserSetting.BACKUP_IO_DELAY.getInt(values)
                    == BACKUP_IO_DELAY_MIN) {
                normalPriorityRadioButton.setSelected(true);
            } else {
                customPriorityRadioButton.setSelected(true);
            }
        }
    }

    @Override
    public void enableControls() {
        // The profiled states are read once here and then used for every group below.
        boolean backgroundThreadingProfiled = isBackgroundThreadingProfiled();
        boolean processorUsageProfiled = isProcessorUsageProfiled();
        boolean diskAccessProfiled = isDiskAccessProfiled();

        // background components are enabled only when neither locked nor
        // profiled.
        boolean enableBackgroundComponents =
                !locked && !backgroundThreadingProfiled;
        for (JComponent component : backgroundComponents) {
            component.setEnabled(enableBackgroundComponents);
            component.setToolTipText(OptionTooltips.getTooltipText(
                    locked, backgroundThreadingProfiled));
        }

        // normal components are enabled when not locked, unless
        // profiling rules below say otherwise.
        boolean enableNormalComponents = !locked;
        //custom components are enabled when not locked, unless profiling
        //rules below say otherwise.
        boolean enableCustomComponents = !locked;
        boolean normalComponentsProfiled = false;
        boolean customComponentsProfiled = false;

        // The branches are checked in order. A profiled background setting that is true overrides
        // everything, and the slider-based rules apply only when both slider settings are
        // profiled.
        if (backgroundThreadingProfiled && isBackground()) {
            // background is profiled to true; normal and custom cannot be
            // chosen.
            enableNormalComponents = false;
            enableCustomComponents = false;
            normalComponentsProfiled = true;
            customComponentsProfiled = true;
        } else if (processorUsageProfiled && diskAccessProfiled) {
            // both priority and disk access are profiled.
            if (isCustom()) {
                // priority or disk access differs from the defaults;
                // normal cannot be chosen.
                enableNormalComponents = false;
                // Normal is marked profiled because profiled slider values that are not the
                // defaults cannot be reproduced by choosing normal.
                normalComponentsProfiled = true;
                // enable custom components only when background is not
                // profiled
                enableCustomComponents = !locked && !backgroundThreadingProfiled;
                // Custom stays selectable only if background is not also profiled; its tooltip
                // then reflects the background profiling.
                customComponentsProfiled = backgroundThreadingProfiled;
            } else {
                // priority and disk access has not been customized
                enableCustomComponents = false;
                // When both sliders are profiled at the defaults, custom would show nothing
                // different from normal, so it is locked out as profiled.
                customComponentsProfiled = true;
                // enable normal components only when background is not
                // profiled.
                enableNormalComponents = !locked && !backgroundThreadingProfiled;
                normalComponentsProfiled = backgroundThreadingProfiled;
            }
        }

        // set the enablement for normal and custom components.
        for (JComponent component : normalComponents) {
            component.setEnabled(enableNormalComponents);
            component.setToolTipText(OptionTooltips.getTooltipText(
                    locked, normalComponentsProfiled));
        }
        for (JComponent component : customComponents) {
            component.setEnabled(enableCustomComponents);
            component.setToolTipText(OptionTooltips.getTooltipText(
                    locked, customComponentsProfiled));
        }

        // the sliders panel is shown only when not locked; on a server
        // edition with background support, the custom radio button must
        // also be selected.
        boolean enableCustomPriority = !locked;
        // Only the server layout has a custom radio; in the sliders-only layout visibility depends
        // on the lock state alone.
        if (serverEdition && backgroundFeaturePresent) {
            enableCustomPriority = enableCustomPriority
                    && customPriorityRadioButton.isSelected();
        }
        for (final JComponent component : processorUsageComponents) {
            // Slider rows react to their own profiled setting only; the lock state is handled
            // through the panel visibility set below.
            component.setEnabled(!processorUsageProfiled);
            component.setToolTipText(
                    OptionTooltips.getTooltipText(locked, processorUsageProfiled));
        }
        for (final JComponent component : diskAccessComponents) {
            component.setEnabled(!diskAccessProfiled);
            component.setToolTipText(
                    OptionTooltips.getTooltipText(locked, diskAccessProfiled));
        }
        // Applied last, after the enablement of every group has been set; it hides the sliders
        // when locked or when custom is not selected.
        if (slidersPanel != null) {
            slidersPanel.getComponent().setVisible(enableCustomPriority);
        }
    }
}
