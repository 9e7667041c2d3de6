package com.jalvelio.backup5.plugin.vss;

import com.jalvelio.vss.WMComponent;

/**
 * Stores the information from the list of items inside a VSS component
 */
public class RestoreComponentNode extends VssRestoreNode {

	private RestoreWriterNode writer ;	
	private WMComponent vssComponent;	

	public RestoreComponentNode(RestoreWriterNode writer, String path) {
		super(path);
		this.writer = writer;
		
	}
	
	/**
	 * Null until setVssComponent is called.
	 */
	public WMComponent getVssComponent() {
		return vssComponent;
	}
	
	public void setVssComponent(WMComponent vssComponent) {
		this.vssComponent = vssComponent;
	}
			
}
