/*
 * Applies the backup type chosen on the plugin root node to the plugin's shared BackupOptions,
 * then writes it to the user settings and persists them.
 */
package com.jalvelio.backup5.plugin.vss.backupnodesvr;

import com.jalvelio.agentframework.core.CoreFactory;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.todeprecate.NodeSvrResponse;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.backup5.plugin.vss.BackupOptions;
import com.jalvelio.backup5.plugin.vss.SupportedVssBackupTypes;
import com.jalvelio.backup5.plugin.vss.VssPlugin;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handles the VSS plugin root configuration.  
 */
public class RootController {
	
	private final Logger logger = Logger.getLogger("VSS-PLUGIN");	
    
	public RootController() {
	}            
	
	/**
	 * Sets the backup type for VSS. Copy or Full.
	 * @param node
	 * @param params
	 * @return
	 */
	public NodeSvrResponse setDetailsAction(SelectionNode node, Map<String,String> params) {
      
		try {
			logger.debug("Setting VSS plugin root details. Params: " + params);
			
			// An absent "copytype" throws NullPointerException and an unknown name throws
			// IllegalArgumentException; both land in the catch and give an error response before
			// anything is changed.
			SupportedVssBackupTypes backupType = SupportedVssBackupTypes.valueOf(params.get("copytype").toUpperCase());
			BackupOptions options = VssPlugin.getInstance().getBackupOptions();
			// The shared options change before saving, so the new type stays in effect in memory
			// even if saving fails afterwards.
			options.setBackupType(backupType);
			CoreFactory cf = Manager.getInstance().getCoreFactory(); 			
			options.saveToUserSettings(cf.getUserSettings());			
			cf.saveUserSettings();
		} catch(Exception e) {
			String s = "Unable to set backup type: " + e.getMessage();
			logger.error("Unable to set backup type",e);			
			return NodeSvrResponse.createErrorResponse(s);
		}		
		return NodeSvrResponse.createOkResponse();      		
	}
}
