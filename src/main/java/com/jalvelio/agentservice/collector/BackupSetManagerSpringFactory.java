/*
 * Exposes the shared manager from BackupSetManagerFactory as a Spring bean of type
 * BackupSetManagerI. It reports itself as a singleton, so Spring caches the object it returns.
 */
package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.selection.BackupSetManagerI;

import org.springframework.beans.factory.FactoryBean;

public class BackupSetManagerSpringFactory implements FactoryBean<BackupSetManagerI> {
	
	public BackupSetManagerSpringFactory() {
	}

	@Override
	public BackupSetManagerI getObject() throws Exception {
		return BackupSetManagerFactory.getInstance();
	}
	
	public Class<?> getObjectType() {
		return BackupSetManagerI.class;
	}
	
	public boolean isSingleton() {
		return true;
	}

}
