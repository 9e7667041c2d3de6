/*
 * Lazily creates the single BackupSetManager and runs its init on the first call, synchronized so
 * only one instance is ever built.
 */
package com.jalvelio.agentservice.collector;

public class BackupSetManagerFactory {
	
	private static BackupSetManager instance = null;
	
	public synchronized static BackupSetManager getInstance() {
		if(instance == null) {
			instance = new BackupSetManager();
			instance.init();
		}
		return instance;
	}
}
