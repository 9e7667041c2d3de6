/*
 * Starts a backup at once through the service and logs that it started. It always reports true,
 * and does not catch exceptions.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentservice.ServiceImpl;

import org.apache.log4j.Logger;

public class StartBackup {

    private static Logger logger = Logger.getLogger(StartBackup.class);

    private ServiceImpl service;

    public StartBackup(ServiceImpl service) {
        this.service = service;
    }

    public boolean execute() {
        logger.info("Started backup");
        service.backupNow();
        return true;
    }
}
