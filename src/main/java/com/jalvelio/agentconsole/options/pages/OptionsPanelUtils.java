package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.text.StringUtils;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Utils class for options panel
 *
 */
public class OptionsPanelUtils
{
    private OptionsPanelUtils()
    {
    }
    
    /**
     * Disables any profiled settings found on the component
     *
     * @param component we assume the component has a name equal to the setting key
     * @param profiledToolTip tooltip to set on disabled setting
     * @param enableWhenNotProfiled enables the setting when it is not profiled
     */
    public static void disableProfiledSettings(JComponent component, String profiledToolTip, boolean enableWhenNotProfiled)
    {
        // A null component ends the recursion quietly.
        if(component == null)
        {
            return;
        }
        
        String name = component.getName();
        // Only a component named with a setting key is changed; any other component is just
        // searched for children.
        if(StringUtils.hasText(name))
        {
            try
            {
                UserSetting setting = UserSetting.valueOfKey(name);
                // valueOfKey may return null or throw UserSettingNotFoundException. Either way the
                // name is not a setting and the component is left alone.
                if(setting != null)
                {
                    // A profiled setting is always disabled, whatever enableWhenNotProfiled says.
                    if(Shortcuts.$isProfiled(name))
                    {
                        component.setEnabled(false);
                        if(profiledToolTip != null)
                        {
                            component.setToolTipText(profiledToolTip);
                        }
                    }
                    else
                    {
                        // A setting that is not profiled is never disabled here; it is only
                        // re-enabled when asked.
                        if(enableWhenNotProfiled)
                        {
                            component.setEnabled(true);
                        }
                        
                        String toolTip = component.getToolTipText();
                        // Only the profiled tooltip is cleared, so any other tooltip survives.
                        if((toolTip != null) && (profiledToolTip != null) && toolTip.equals(profiledToolTip))
                        {
                            component.setToolTipText(null);
                        }
                    }
                }
                
            }
            catch(UserSetting.UserSettingNotFoundException e)
            {
                // ignore
            }
        }
        
        // Children are visited even when the parent matched; children that are not JComponents are
        // skipped.
        for(Component child : component.getComponents())
        {
            if(child instanceof JComponent)
            {
                disableProfiledSettings((JComponent)child, profiledToolTip, enableWhenNotProfiled);
            }
        }
    }
}
