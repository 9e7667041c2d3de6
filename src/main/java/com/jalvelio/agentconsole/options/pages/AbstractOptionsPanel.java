/*
 * Shared base for options pages: a Swing panel holding a GUI manager, a rule factory, a change
 * listener, the user-settings map and a component builder, plus grid-bag constraints taken from
 * the options dialog's shared layout. When null is passed, the constructor substitutes a
 * self-owned GuiManager and a do-nothing listener, so subclasses can use those two without null
 * checks. Subclasses override the two special-settings hooks as needed. They use the profiling
 * helpers to disable settings fixed by a profile, either every profiled component under the panel
 * or a single registered component by name.
 */
package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentconsole.options.OptionsDialog;
import com.jalvelio.agentframework.gui.backupselectiontree.Dummy;
import com.jalvelio.agentframework.gui.options.OptionPanelEvent;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.ComponentMap;
import com.jalvelio.util.gui.GridBagConstraintsBuilder;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.gui.guimanager.RuleFactory;
import com.jalvelio.util.gui.xuml.controls.AccessorFactory;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractOptionsPanel extends JPanel {

    protected final GuiManager manager;

    protected final RuleFactory<Component> rules;

    protected final OptionPanelListener listener;

    protected final Map<String, Object> userSettings;

    protected final JComponentBuilder<JPanel> builder;

    /**
     * Layout and base constraints come from OptionsDialog, so pages lay out with the same grid-bag
     * settings; the three builders below are derived from gbc for end-of-line cells.
     */
    protected final GridBagLayout gbl = OptionsDialog.getSharedGridBag();
    protected final GridBagConstraintsBuilder gbc = OptionsDialog.getSharedConstraints();
    protected final GridBagConstraintsBuilder eoln = gbc.eoln();
    /**
     * eolnWide gives an end-of-line cell a small weight with horizontal fill; remainder gives
     * weight 2 in both directions and fills both ways, for a cell that takes the leftover space.
     */
    protected final GridBagConstraintsBuilder eolnWide = eoln.weight(0.5, 0.1).fill(GridBagConstraints.HORIZONTAL);
    protected final GridBagConstraintsBuilder remainder = eoln.weight(2,2).fill(GridBagConstraints.BOTH);

    /**
     * Read once when the panel is built, so lockdown changes made later are not reflected here.
     */
    protected final boolean locked = LockDown.isLocked("option");


    public AbstractOptionsPanel(GuiManager mgr, OptionPanelListener li, Map<String, Object> us) {
        // Without a supplied manager, the panel gets its own GuiManager bound to itself.
        manager = (mgr != null) ? mgr : new GuiManager(this, true);
        rules = new RuleFactory<Component>(manager, manager);
        // The fallback listener ignores change notifications and throws on password or plugin-list
        // requests.
        listener = (li != null) ? li : new DummyListener();
        userSettings = us;
        builder = new JComponentBuilder<JPanel>(mgr, this);
    }

    /**
     * No-op hook; subclasses override it to show settings that the regular controls don't cover.
     */
    public void displaySpecialSettings (GuiManager mgr, Map<String, Object> settings) {
        ;
    }

    /**
     * No-op hook; subclasses override it to write such settings back into the map.
     */
    public void updateSpecialSettings (GuiManager mgr, Map<String, Object> settings) {
        ;
    }

    /**  Disables settings that are profiled and cannot be changed here. */
    protected void disableProfiledSettings() {
        // Notifies the manager's change listeners first, then disables profiled components under
        // this panel with the profiling tooltip, passing false for enableWhenNotProfiled.
        manager.fireChangeEvent(this);
        OptionsPanelUtils.disableProfiledSettings(this, Shortcuts.$S("PROFILING_Tooltip"), false);
    }

    /** As {@link OptionsPanelUtils#disableProfiledSettings(JComponent, String, boolean)}, which this class's own overload hides from subclasses. */
    protected static void disableProfiledSettings(JComponent component, String profiledToolTip, boolean enableWhenNotProfiled) {
        OptionsPanelUtils.disableProfiledSettings(component, profiledToolTip, enableWhenNotProfiled);
    }

    /**
     *  Disables and changes tool-tip of a component previously registered in GUI Manager.
     */
    protected void disableProfiledComponent(final String name) {
        // A null name is rejected up front rather than being looked up in the manager.
        if (name == null) throw new IllegalArgumentException("name is required");
        final JComponent cmp = manager.getComponent(name);
        cmp.setEnabled(false);
        cmp.setToolTipText(Shortcuts.$S("PROFILING_Tooltip"));
    }

    /**
     * Null-object listener: the four change callbacks do nothing, and the two request methods
     * throw, so callers that need a password or plugin list get an explicit failure.
     */
    private static class DummyListener implements OptionPanelListener, Dummy {

        @Override
        public void passwordChanged (final OptionPanelEvent evt) {}

        @Override
        public void registrationChanged (final OptionPanelEvent evt) {}

        @Override
        public void securityLevelChanged (final OptionPanelEvent evt) {}

        @Override
        public void filtersChanged (final OptionPanelEvent evt) {}

        @Override
        public String requestPassword (final OptionPanelEvent evt) throws Exception {
            throw new Exception("Password not available.");
        }

        public List<Plugin> requestPluginList (final OptionPanelEvent evt) throws Exception {
            throw new Exception("Plugin list not available.");
        }
    }
}
