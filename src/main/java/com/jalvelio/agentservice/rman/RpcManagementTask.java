package com.jalvelio.agentservice.rman;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.localcomms.ClientComms;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.logging.NullLogger;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;

import java.io.IOException;

/**
 * 
 * Task that starts, stops or restarts the rpc server through the
 * running service.
 *
 */
public class RpcManagementTask extends AbstractServiceTask {

    /**
     * Command codes passed to the constructors; any other value makes doTask connect and
     * disconnect without sending a command.
     */
    public final static int START = 0;
    public final static int STOP = 1;
    public final static int RESTART = 2;

    /**
     * One of START, STOP or RESTART; it selects which branches of doTask run.
     */
    private int command;

    private Logger logger;

    /**
     * Uses priority 999 and a NullLogger, so progress and errors reach only the task message and
     * subtask description.
     */
    public RpcManagementTask(int command) {
        this(new NullLogger(), 999, command);
    }

    public RpcManagementTask(Logger logger, int command) {
        this(logger, 999, command);
    }

    /**
     * All constructors end here; the priority goes to AbstractServiceTask.
     */
    public RpcManagementTask(Logger logger, int priority, int command) {
        super(priority);
        this.logger = logger;
        this.command = command;
    }

    @Override
    public void doTask() {

        ClientComms comms;
        try {
            logger.prlog("Connecting to service");
            this.setSubTaskDescription("Connecting to service");
            UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();

            // The host comes from user settings, but the port is always the local service's own
            // binary protocol port.
            String hostname = us.getString("service.address", "127.0.0.1");
            int port = Manager.getInstance().getService().getBinaryProtocolPort();
            // Any IOException from building the connection is treated as the service not running.
            comms = new ClientComms(hostname, port);
        } catch (IOException e) {
            logger.prlog("Service connection failed, the service is not running");
            logger.logError("Service connection failed: " + e.getMessage());
            this.setTaskMessage("Service not running");
            return;
        }
        // stop for restart or stop
        if (command == RESTART || command == STOP) {
            // For RESTART, a failed stop returns before the start branch, so the server is never
            // started twice.
            try {
                logger.prlog("Stopping management service");
                this.setSubTaskDescription("Stopping management service");
                comms.stopRPCServer();
                logger.prlog("Management service stopped");
                this.setSubTaskDescription("Management service stopped");
            } catch (IOException io) {
                logger.prlog("Could not stop remote management service");
                logger.logError("Service command failed: " + io.getMessage());
                this.setTaskMessage("Failed");
                return;
            }
        }
        // give a small break, then start for restart or start
        if (command == RESTART || command == START) {
            try {
                // This 3000 ms pause runs for plain START too, not only after a stop.
                Thread.sleep(3000L);
                logger.prlog("Starting management service");
                this.setSubTaskDescription("Starting management service");
                String result = comms.startRPCServer();

                // Only the exact reply "OK" counts as success; any other text is logged as the
                // failure reason.
                if (!result.equals("OK")) {
                    logger.prlogErr("Could not start management service:" + result);
                    this.setSubTaskDescription("Could not start management service");
                    this.setTaskMessage("Failed");
                    return;
                }
                logger.prlog("Started remote management service");
                this.setSubTaskDescription("Started remote management service");
            } catch (IOException io) {
                logger.prlog("Could not start remote management service");
                logger.logError("Service command failed: " + io.getMessage());
                this.setTaskMessage("Failed");
                return;
            } catch (InterruptedException ie) {
                this.setTaskMessage("Interrupted");
                return;
            }
        }
        comms.disconnect();
    }
}
