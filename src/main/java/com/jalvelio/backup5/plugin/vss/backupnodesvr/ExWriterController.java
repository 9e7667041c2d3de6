/*
 * Takes Exchange writer settings from a node request, stores the integrity-check bypass flag in
 * the user settings and persists them, reporting the outcome as an ok or error response.
 */
package com.jalvelio.backup5.plugin.vss.backupnodesvr;

import com.jalvelio.agentframework.core.CoreFactory;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.todeprecate.NodeSvrResponse;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.backup5.plugin.vss.exchange.backup.VssExBackupOptions;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handles the Exchange writer configuration.  
 */
public class ExWriterController {
	
	private final Logger logger = Logger.getLogger("VSS-PLUGIN");	
    
	public ExWriterController() {
	}            
	
	/**
	 * Sets the backup options for the Exchange writer and saves them to the user settings.	 
	 * @param node
	 * @param params
	 * @return
	 */
	public NodeSvrResponse setDetailsAction(SelectionNode node, Map<String,String> params) {
	      
			try {
				logger.debug("Setting Exchange VSS Writer data");
				
				VssExBackupOptions ots = new VssExBackupOptions();
				String s =  params.get("bypassintegritycheck");
				logger.debug("Data: " + params); 
				// Boolean.valueOf is true only for "true" in any letter case, so an absent or
				// other value clears the bypass.
				ots.setIgnoreIntegrityCheck(Boolean.valueOf(s));
				
				CoreFactory cf = Manager.getInstance().getCoreFactory();
				UserSettings us = cf.getUserSettings();
				// The options go into the shared settings object first, then saveUserSettings
				// persists them; any exception along the way becomes an error response.
				ots.setInUserSettings(us);				
				cf.saveUserSettings();
			} catch(Exception e) {
			  logger.error("Error setting Exchange Backup Options",e);	
			  String s = "Error setting Exchange Backup Options" + e.getMessage();
			  return NodeSvrResponse.createErrorResponse(s);
			}
			return NodeSvrResponse.createOkResponse();      		
	}
	

}
