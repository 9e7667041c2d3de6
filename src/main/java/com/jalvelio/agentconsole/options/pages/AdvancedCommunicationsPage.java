/*
 * Builds the advanced communications options page. It holds an SSL checkbox, spinners for the
 * retry count, the retry delay and the socket timeout, then a pre-send section on the server
 * edition or a skipped-backups panel otherwise. getValues and setValues convert between the
 * controls and a settings map; the delay and timeout are stored in milliseconds but shown in
 * seconds. The page subscribes to the event bus, and a StreamingBackupChangedEvent updates a flag
 * that, together with lockdown and profiling, decides whether the pre-send controls are enabled.
 * Instances are created through the static FACTORY.
 */
package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentconsole.options.AbstractOptionPageFactory;
import com.jalvelio.agentconsole.options.OptionTooltips;
import com.jalvelio.agentconsole.options.events.StreamingBackupChangedEvent;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.exceptions.VetoException;
import com.jalvelio.util.gui.GuiUtils;
import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.gui.SectionPanel;
import com.jalvelio.util.gui.WarningLabel;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.ValidationException;
import com.jalvelio.util.gui.guimanager.Validator;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class AdvancedCommunicationsPage extends JPanel implements FormManagerI, Validator {

    // components
    private final JCheckBox sslCheckBox
            = new JCheckBox(Shortcuts.$S("ACP_ssl_checkbox_label"));

    private final WarningLabel sslWarningLabel
            = new WarningLabel("ACP_ssl_note");

    private final JLabel retryLabel
            = new JLabel(Shortcuts.$S("ACP_backup_restore_attempts_label"));

    private final SpinnerNumberModel retriesModel
            = GuiUtils.createSpinnerNumberModel(UserSetting.BACKUP_MAX_RETRY);

    private final JSpinner retriesSpinner
            = new JSpinner(retriesModel);

    /**
     * The spinner holds whole seconds for a millisecond-valued setting; getValues and setValues
     * convert by a factor of 1000, and the extra arguments 1 and 1d/1000 are passed to the model
     * factory alongside the setting.
     */
    private final SpinnerNumberModel durationModel
            = GuiUtils.createSpinnerNumberModel(UserSetting.CONNECTION_RETRIES_DELAY, 1, 1d/1000);

    private final JSpinner durationSpinner
            = new JSpinner(durationModel);

    private final SpinnerNumberModel socketTimeoutModel
            = GuiUtils.createSpinnerNumberModel(UserSetting.CONNECTION_TIMEOUT, 1, 1d/1000);

    private final JSpinner socketTimeoutSpinner
            = new JSpinner(socketTimeoutModel);

    private final JLabel durationLabel
            = new JLabel(Shortcuts.$S("ACP_duration_label"));

    private final JLabel secondsLabel1
            = new JLabel(Shortcuts.$S("ACP_seconds"));

    private final JLabel socketTimeoutLabel
            = new JLabel(Shortcuts.$S("ACP_socket_timout_label"));

    private final JLabel secondsLabel2
            = new JLabel(Shortcuts.$S("ACP_seconds"));

    private final JCheckBox preSendCheckBox
            = new JCheckBox(Shortcuts.$S("ACP_pre_send_label"));

    /**
     * Assigned in the constructor; updatePreSendControls touches it even on editions where it is
     * never added to the page.
     */
    private final JLabel preSendNote;

    /**
     * Starts from BACKUP_MINIMIZE_DISKUSAGE in the constructor's settings, then follows
     * StreamingBackupChangedEvent posts.
     */
    private boolean streamingBackupEnabled;

    private final SkippedBackupsPanel skippedBackupsPanel = new SkippedBackupsPanel();

    private final boolean locked = LockDown.isLocked("option");

    public AdvancedCommunicationsPage(Map<String, Object> settings, EventBus eventBus) {
        // Registration lets onStreamingBackupChanged receive events posted on this bus.
        eventBus.register(this);
        setLayout (new MigLayout("fillx, ins 0"));

        // Double-brace initializer: an anonymous SectionPanel subclass adds its children in its
        // own initializer.
        add (new SectionPanel("ACP_SSL_heading", new MigLayout("fillx, ins 0")) {{
            add (sslCheckBox, "wrap");

            // The SSL note is greyed out when options are locked down.
            sslWarningLabel.setEnabled(!locked);
            // Indents the note by the options.checkbox.inset value (21 by default) so it lines up
            // under the checkbox text.
            add (sslWarningLabel, "gapleft " + Shortcuts.$int("options.checkbox.inset", 21) + ", growx" );
        }}, "growx, wrap");


        add (new SectionPanel("ACP_retries_heading", new MigLayout("fillx, ins 0")) {{
            add (retryLabel);
            add (retriesSpinner, "growx, wrap");

            add (durationLabel);
            add (durationSpinner, "growx");
            add (secondsLabel1, "push, wrap");

            add (socketTimeoutLabel);
            add (socketTimeoutSpinner, "growx");
            add (secondsLabel2, "");
        }}, "growx, wrap");

        preSendNote = new InfoLabel(Shortcuts.$S("ACP_transfer_note"));

        // The two edition checks are mutually exclusive: the server edition shows the pre-send
        // section, and other editions show the skipped-backups panel.
        if(Manager.isServerEdition()) {
            add(new SectionPanel("ACP_transfer_heading", new MigLayout("fillx, ins 0")) {{
                add(preSendCheckBox, "wrap");

                add (preSendNote, "gapleft " + Shortcuts.$int("options.checkbox.inset", 21) + ", growx" );
            }}, "growx");
        }

        if (!Manager.isServerEdition()) {
            add(skippedBackupsPanel, "newline, growx");
        }

        streamingBackupEnabled = UserSetting.BACKUP_MINIMIZE_DISKUSAGE.getBoolean(settings);

        // Needed once at construction so the pre-send controls reflect the initial streaming flag
        // and lock state.
        updatePreSendControls();
    }

    @Override
    public Map<String, Object> getValues() throws Exception {
        // Starts from the skipped-backups panel's map, so any key this page also writes is
        // overwritten by this page's value.
        Map<String, Object> values = skippedBackupsPanel.getValues();

        values.put(UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED.getKey(), sslCheckBox.isSelected());
        values.put(UserSetting.BACKUP_MAX_RETRY.getKey(), retriesModel.getNumber().intValue());
        // Seconds to milliseconds: a spinner value of 30 is stored as 30000.
        values.put(UserSetting.CONNECTION_RETRIES_DELAY.getKey(), durationModel.getNumber().intValue() * 1000);
        values.put(UserSetting.CONNECTION_TIMEOUT.getKey(), socketTimeoutModel.getNumber().intValue() * 1000);
        // Inverted: a checked pre-send box stores BACKUP_FINISH_COMPRESSION as false.
        values.put(UserSetting.BACKUP_FINISH_COMPRESSION.getKey(), !preSendCheckBox.isSelected());

        return values;
    }

    @Override
    public void setValues(Map<String, Object> values) {
        sslCheckBox.setSelected(UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED.getBoolean(values));
        retriesModel.setValue(UserSetting.BACKUP_MAX_RETRY.getInt(values));
        // Integer division truncates: a stored 2500 ms shows as 2 seconds.
        durationModel.setValue(UserSetting.CONNECTION_RETRIES_DELAY.getInt(values) / 1000);
        socketTimeoutModel.setValue(UserSetting.CONNECTION_TIMEOUT.getInt(values) / 1000);
        preSendCheckBox.setSelected(!UserSetting.BACKUP_FINISH_COMPRESSION.getBoolean(values));
        skippedBackupsPanel.setValues(values);
        // Re-evaluated after loading so the pre-send controls match the current flag.
        updatePreSendControls();
    }

    @Override
    public void enableControls() {
        // Each call disables a setting's controls when the setting is profiled; the SSL setting
        // governs both the checkbox and its warning note.
        GuiUtils.profileDisable(UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED,
                new JComponent[]{ sslCheckBox});

        GuiUtils.profileDisable(UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED,
                new JComponent[]{ sslWarningLabel});

        GuiUtils.profileDisable(UserSetting.BACKUP_MAX_RETRY,
                new JComponent[] {retryLabel, retriesSpinner});

        GuiUtils.profileDisable(UserSetting.CONNECTION_RETRIES_DELAY,
                new JComponent[] {durationLabel, durationSpinner, secondsLabel1});

        GuiUtils.profileDisable(UserSetting.CONNECTION_TIMEOUT,
                new JComponent[] {socketTimeoutLabel, socketTimeoutSpinner, secondsLabel2});

        skippedBackupsPanel.enableControls();
        // Pre-send controls are handled apart from the profiling calls above, because their state
        // also depends on lockdown and the streaming flag.
        updatePreSendControls();
    }

    // Nothing - validation success
    public void validateSettings() throws ValidationException, VetoException {
    }

    @Override
    public void cleanOldSettings(Map<String, Object> settings) {
    }

    @Subscribe
    public void onStreamingBackupChanged (StreamingBackupChangedEvent ev) {
        streamingBackupEnabled = ev.isStreamingBackupEnabled();
        updatePreSendControls();
    }

    private void updatePreSendControls() {
        boolean profiled = Shortcuts.$isProfiled(UserSetting.BACKUP_FINISH_COMPRESSION);
        // Enabled only when options are not locked, streaming backup is off and the setting is not
        // profiled; for example, streaming on disables the controls regardless of the other two.
        boolean enabled = !locked && !streamingBackupEnabled && !profiled;
        // The tooltip is chosen from the same three conditions, so it explains why the controls
        // are disabled.
        String tooltip = OptionTooltips.getTooltipText(locked, profiled, streamingBackupEnabled);

        preSendCheckBox.setEnabled(enabled);
        preSendCheckBox.setToolTipText(tooltip);
        preSendNote.setEnabled(enabled);
        preSendNote.setToolTipText(tooltip);
    }

    /**
     * Registers the page under a title key and a help page; createPanel ignores the GuiManager and
     * listener and passes only the settings and the event bus.
     */
    public static OptionPanelFactory FACTORY = new AbstractOptionPageFactory(
            "A_O_D_Advanced_Communications",
            "advancedcommspage.html") {

        @Override
        public JComponent createPanel(GuiManager guiManager, OptionPanelListener listener, UserSettings settings, EventBus eventBus) {
            return new AdvancedCommunicationsPage(settings, eventBus);
        }
    };

}
