/*
 * Builds the advanced backup-performance options page: optional VSS and change-journal checkboxes,
 * a backup size limit with a segment spinner and a cycle checkbox, and, on the server edition,
 * heap-size spinners for the service and the client application. The constructor registers on the
 * event bus, builds the controls, loads the settings and only then marks the page initialized, so
 * update() ignores changes made during loading. getValues and setValues move values between the
 * form and a settings map, except the service heap, which goes to the service property store.
 * updateControls recomputes enabled state and tooltips from the locked, profiled and
 * streaming-backup flags after loading, on checkbox clicks, on lock changes and on
 * StreamingBackupChangedEvent.
 */
package com.jalvelio.agentconsole.options.pages;

import static com.jalvelio.agentconsole.options.OptionTooltips.getTooltipText;
import static com.jalvelio.agentconsole.options.pages.OptionsPanelUtils.disableProfiledSettings;
import static com.jalvelio.agentframework.settings.UserSetting.BACKUP_ENABLE_CHANGEJOURNAL;
import static com.jalvelio.agentframework.settings.UserSetting.BACKUP_ENABLE_VSS;
import static com.jalvelio.agentframework.settings.UserSetting.BACKUP_MINIMIZE_DISKUSAGE;
import static com.jalvelio.agentframework.settings.UserSetting.BACKUP_SEGMENTED_BACKUP;
import static com.jalvelio.agentframework.settings.UserSetting.BACKUP_SEGMENTED_LOOP;
import static com.jalvelio.agentframework.settings.UserSetting.BACKUP_SEGMENT_LIMIT;
import static com.jalvelio.agentframework.util.Shortcuts.$S;
import static com.jalvelio.agentframework.util.Shortcuts.$int;
import static com.jalvelio.agentframework.util.Shortcuts.$isProfiled;
import static com.jalvelio.util.gui.GuiUtils.createSpinnerNumberModel;

import com.jalvelio.agentconsole.options.AbstractOptionPageFactory;
import com.jalvelio.agentconsole.options.events.StreamingBackupChangedEvent;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.gui.guimanager.JLabelBuilder;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.vss.VSSFactory;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class AdvancedPerformancePage extends AbstractOptionsPanel implements FormManagerI
{
    private static final Logger                  log4j = Logger.getLogger( AdvancedPerformancePage.class );
    /**
     * Stays false until the constructor has loaded the initial values; while false, update()
     * reports no change.
     */
    private boolean                              initialized        = false;

    private JSpinner                             segmentSpinner;
    private JLabelBuilder                        mbLabel;
    private JCheckBox                            loopCheckBox;
    private JCheckBox                            segmentCheckBox;

    /**
     * Both heap models run from 128 to 16384 MB in steps of 64. They are kept as fields because
     * getValues and setValues read and write them directly.
     */
    private final SpinnerNumberModel             serviceHeapSpinnerModel = new SpinnerNumberModel( 512, 128, 16384, 64 );
    private final JSpinner                       serviceHeapSpinner      = new JSpinner( serviceHeapSpinnerModel );
    private final SpinnerNumberModel             guiHeapSpinnerModel     = new SpinnerNumberModel( 512, 128, 16384, 64 );
    private final JSpinner                       guiHeapSpinner          = new JSpinner( guiHeapSpinnerModel );

    private InfoLabel                            cycleInfoPanel;

    /**
     * When true, the segment checkbox, limit spinner and cycle checkbox are all disabled. It
     * starts from BACKUP_MINIMIZE_DISKUSAGE and is then kept current by onStreamingBackupChanged.
     */
    private boolean                              streamingBackupEnabled;

    public AdvancedPerformancePage(GuiManager manager, OptionPanelListener listener, Map<String, Object> userSettings, EventBus eventBus)
    {
        super( manager, listener, userSettings );
        eventBus.register( this );
        this.streamingBackupEnabled = BACKUP_MINIMIZE_DISKUSAGE.getBoolean( userSettings );
        // build must run first because setValues and updateControls use the controls it creates.
        // initialized is set after loading, and updateControls runs last so the enabled states
        // match the loaded values.
        build();
        manager.setValues( userSettings, this );
        this.initialized = true;
        updateControls();
    }

    private void build()
    {
        builder.setLayout( new MigLayout( "fillx, ins 0" ) );

        // The VSS section appears only on Windows when VSSFactory reports VSS as available;
        // elsewhere it is never built.
        boolean showVssButtons = false;
        if( OperatingSystem.isWindows() )
        {
            showVssButtons = VSSFactory.isAvailable();
        }

        // The cycle checkbox is indented by this inset and its note by twice the inset, so the
        // default of 21 gives 21 and 42.
        final int checkboxInset = $int( "options.checkbox.inset", 21 );
        if( showVssButtons )
        {
            JComponentBuilder<JPanel> sectionPanel = builder.addSectionPanel( Manager.isServerEdition() ? "A_O_P_vss_heading_se" : "A_O_P_vss_heading_dl", "growx, wrap" );
            sectionPanel.setLayout( new MigLayout( "fillx, ins 0" ) );

            sectionPanel.addCheckBox( BACKUP_ENABLE_VSS, "A_O_P_Enable_VSS", "wrap" );

            // The change-journal checkbox is added only on the server edition, and only when the
            // RPC services report that change journals are supported.
            if( Manager.isServerEdition() && Manager.getInstance().getCoreFactory().getRpcServices().isChangeJournalSupported() )
                sectionPanel.addCheckBox( BACKUP_ENABLE_CHANGEJOURNAL, "A_O_P_Enable_CJ", "" );
        }

        JComponentBuilder<JPanel> sectionPanel = builder.addSectionPanel( "A_O_P_backup_limit_heading", "growx, wrap" );
        sectionPanel.getComponent().setLayout( new MigLayout( "fillx, ins 0" ) );

        // This checkbox is created by hand instead of through addCheckBox, so getValues and
        // setValues move its BACKUP_SEGMENTED_BACKUP value explicitly. Its listener reruns
        // updateControls so the spinner and cycle checkbox follow it at once.
        segmentCheckBox = new JCheckBox( $S( "A_O_P_restrict_backup_size_label" ) );
        segmentCheckBox.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateControls();
            }
        } );
        sectionPanel.add( segmentCheckBox );

        segmentSpinner = new JSpinner( createSpinnerNumberModel( BACKUP_SEGMENT_LIMIT ) );
        segmentSpinner.setName( BACKUP_SEGMENT_LIMIT.getKey() );
        sectionPanel.add( segmentSpinner, "" );
        mbLabel = sectionPanel.addLabel( "MB", "push, wrap" );

        loopCheckBox = sectionPanel.addCheckBox( BACKUP_SEGMENTED_LOOP, "A_O_P_cycle_backup_label", "gapleft " + checkboxInset + ", span, wrap" ).getComponent();
        cycleInfoPanel = sectionPanel.addInfoPanel( "A_O_P_cycle_backup_label_note", "gapleft " + checkboxInset * 2 + ", span, growx, wrap" ).getComponent();

        // The heap section exists only on the server edition. getValues still writes both heap
        // values on other editions, using whatever setValues loaded into the models.
        if( Manager.isServerEdition() )
        {
            sectionPanel = builder.addSectionPanel( "A_O_P_heap_size_heading", "growx, wrap" );
            sectionPanel.getComponent().setLayout( new MigLayout( "fillx, ins 0" ) );

            sectionPanel.addLabel( "A_O_P_service_label", "" );
            sectionPanel.add( serviceHeapSpinner );
            sectionPanel.addLabel( "MB", "push, wrap" );

            sectionPanel.addLabel( "A_O_P_client_app_label", "" );
            sectionPanel.add( guiHeapSpinner );
            sectionPanel.addLabel( "MB", "push, wrap" );

            sectionPanel.addInfoPanel( "A_O_P_heap_size_note", "gaptop 10, growx, span" );
        }
    }

    /**
     * The event bus calls this because the constructor registered the page. The new streaming flag
     * is applied to the segment controls immediately.
     */
    @Subscribe
    public void onStreamingBackupChanged(StreamingBackupChangedEvent event)
    {
        streamingBackupEnabled = event.isStreamingBackupEnabled();
        updateControls();
    }

    /**
     * Compares the stored value with the form value by their string forms and writes the form
     * value only when they differ. For example, a stored Integer 100 and a form value "100" count
     * as equal, so nothing is written and false is returned.
     */
    protected boolean update(Map<String, Object> userSettings, UserSetting setting)
    {
        if( !initialized )
        {
            return false;
        }

        final Object prev = setting.getValue( userSettings );
        final Object curr = manager.getValue( setting.getKey() );

        // null is turned into "", so a null setting and an empty field compare as equal.
        String sprev = (prev != null) ? prev.toString() : "";
        String scurr = (curr != null) ? curr.toString() : "";
        if( sprev == null )
        {
            sprev = "";
        }

        if( scurr == null )
        {
            scurr = "";
        }

        if( sprev.equals( scurr ) )
        {
            return false;
        }

        setting.setValue( userSettings, curr );
        return true;
    }

    /**
     * Each createPanel call builds a new page, passing the UserSettings where the constructor
     * expects a Map.
     */
    public static OptionPanelFactory FACTORY = new AbstractOptionPageFactory( "A_O_D_Advanced_options", "advancedperfpage.html" )
    {
        @Override
        public JComponent createPanel(GuiManager manager, OptionPanelListener listener, UserSettings settings, EventBus eventBus)
        {
            return new AdvancedPerformancePage( manager, listener, settings, eventBus );
        }
    };

    @Override
    public void cleanOldSettings(Map<String, Object> values)
    {
    }

    /**
     * A fresh GuiManager over this panel collects values from the bound controls. The segment
     * checkbox and the GUI heap, stored as a string under "application.memory", are then added to
     * the map. The service heap is not put in the map but written at once to the service property
     * store as "memory". If that write fails, the error is logged and the map is still returned.
     */
    @Override
    public Map<String, Object> getValues() throws Exception
    {
        GuiManager manager = new GuiManager( this, true );
        Map<String, Object> values = manager.getValues();
        values.put( BACKUP_SEGMENTED_BACKUP.getKey(), segmentCheckBox.isSelected() );
        values.put( "application.memory", guiHeapSpinnerModel.getValue().toString() );
        try
        {
            PropertyStore propertyStore = PropertyStore.getServicePropertyStore();
            Properties properties = propertyStore.getProperties();
            properties.setProperty( "memory", serviceHeapSpinnerModel.getValue().toString() );
            propertyStore.setProperties( properties );
        }
        catch( Exception e )
        {
            log4j.error( "Could not set service memory", e );
        }
        return values;
    }

    /**
     * Mirrors getValues. Bound controls are loaded through a GuiManager, the segment checkbox
     * comes from the map, the service heap comes from the property store and the GUI heap comes
     * from "application.memory".
     */
    @Override
    public void setValues(Map<String, Object> values)
    {
        GuiManager manager = new GuiManager( this, true );
        manager.setValues( values );

        boolean segmented = BACKUP_SEGMENTED_BACKUP.getBoolean( values );
        segmentCheckBox.setSelected( segmented );

        // The service heap falls back to 512 when the "memory" property is missing. Any exception,
        // including a failed parse, is logged and also leaves 512.
        int serviceHeapSizeMB = 512;
        try
        {
            PropertyStore propertyStore = PropertyStore.getServicePropertyStore();
            Properties properties = propertyStore.getProperties();
            String value = properties.getProperty( "memory" );
            if( value != null )
            {
                serviceHeapSizeMB = Integer.parseInt( value );
            }
        }
        catch( Exception e )
        {
            log4j.error( "Could not get service memory", e );
        }
        serviceHeapSpinnerModel.setValue( serviceHeapSizeMB );

        // The GUI heap defaults to 1024, not the model's initial 512, when "application.memory" is
        // absent. Only a NumberFormatException is caught here; for example, "abc" logs an error
        // and keeps 1024.
        int guiHeapSizeMB = 1024;
        try
        {
            Object value = values.get( "application.memory" );
            if( value != null )
            {
                guiHeapSizeMB = Integer.parseInt( value.toString() );
            }
        }
        catch( NumberFormatException ne )
        {
            log4j.error( "Heap size setting is not a number", ne );
        }
        guiHeapSpinnerModel.setValue( guiHeapSizeMB );

        updateControls();
    }

    /**
     * disableProfiledSettings applies the general profiling lock to the page. updateControls then
     * reapplies the segment rules, which also depend on the streaming flag and the segment
     * checkbox.
     */
    @Override
    public void enableControls()
    {
        disableProfiledSettings( this, $S( "PROFILING_Tooltip" ), !locked );
        updateControls();
    }

    /**
     * The segment checkbox is updated first; the spinner and cycle updates read its selection.
     */
    private void updateControls()
    {
        updateSegmentCheckBox();
        updateSegmentLimitSpinner();
        updateLoopCheckBox();
    }

    private void updateSegmentCheckBox()
    {
        final boolean profiled = $isProfiled( BACKUP_SEGMENTED_BACKUP );
        // For example, a checkbox that is not locked and not profiled is still disabled while
        // streaming backup is on. The tooltip is chosen from the same three flags.
        final boolean enabled = !locked && !streamingBackupEnabled && !profiled;
        final String tooltip = getTooltipText( locked, profiled, streamingBackupEnabled );
        segmentCheckBox.setEnabled( enabled );
        segmentCheckBox.setToolTipText( tooltip );
    }

    private void updateSegmentLimitSpinner()
    {
        final boolean profiled = $isProfiled( BACKUP_SEGMENT_LIMIT );
        // Beyond the checkbox rules, the spinner and its MB label also need the segment checkbox
        // to be selected. For example, with the page unlocked, streaming off and nothing profiled,
        // an unticked checkbox still disables both.
        final boolean enabled = !locked && !streamingBackupEnabled && !profiled && segmentCheckBox.isSelected();
        final String tooltip = getTooltipText( locked, profiled, streamingBackupEnabled );
        segmentSpinner.setEnabled( enabled );
        segmentSpinner.setToolTipText( tooltip );
        mbLabel.setEnabled( enabled );
        mbLabel.setToolTipText( tooltip );
    }

    private void updateLoopCheckBox()
    {
        final boolean profiled = $isProfiled( BACKUP_SEGMENTED_LOOP );
        // Same rule as the limit spinner, but the profiling check uses BACKUP_SEGMENTED_LOOP. The
        // cycle note is enabled and disabled together with the checkbox.
        final boolean enabled = !locked && !streamingBackupEnabled && !profiled && segmentCheckBox.isSelected();
        final String tooltip = getTooltipText( locked, profiled, streamingBackupEnabled );
        loopCheckBox.setEnabled( enabled );
        loopCheckBox.setToolTipText( tooltip );
        cycleInfoPanel.setEnabled( enabled );
        cycleInfoPanel.setToolTipText( tooltip );
    }
}
