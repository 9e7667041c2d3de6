/*
 * Collects the actions of all loaded plugins into one PluginActionSet. Plugins from the manager
 * context that are not ServicePlugin instances are skipped, as are null action arrays and null
 * entries. The remaining actions keep plugin order, then array order.
 */
package com.jalvelio.agentservice.plugin;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.todeprecate.PluginAction;
import com.jalvelio.agentframework.plugin.todeprecate.PluginActionSet;
import com.jalvelio.agentframework.plugin.todeprecate.ServicePlugin;

import java.util.ArrayList;
import java.util.List;

public class GetAllPluginActions
{
  public PluginActionSet execute() {
    List<Plugin> plugins = Manager.getInstance().getContext().getPluginList();
    // A null or empty plugin list returns an empty set, not null.
    if( plugins == null || plugins.size() == 0 ) {
      return new PluginActionSet(new PluginAction[0]);
    }
    
    List<PluginAction> actions = new ArrayList<PluginAction>();
    
    for(Plugin plugin : plugins) {
      if( !(plugin instanceof ServicePlugin) ) {
        continue;
      }
      
      ServicePlugin servicePlugin = (ServicePlugin) plugin;
      PluginAction[] tmpActions = servicePlugin.getPluginActions();
      if( tmpActions == null ) {
        continue;
      }
      
      for(PluginAction action : tmpActions) {
        if( action != null ) {
          actions.add(action);
        }
      }
    }
    
    return new PluginActionSet(actions);
  }
}
